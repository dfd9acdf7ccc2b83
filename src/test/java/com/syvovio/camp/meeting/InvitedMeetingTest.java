/*
 * Checks the invitations screen. The first test opens it from the home page and finds conflicting
 * invitations merged into one row beside a standalone one. It then opens the conflicts' time line
 * and goes on to one meeting's detail. The second test switches the drop-down to the refused
 * meetings.
 */
package com.syvovio.camp.meeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.ListView;

import com.syvovio.camp.AppDriver;
import com.syvovio.camp.R;
import com.syvovio.camp.product.meeting.bean.ConferenceConflictBean;
import com.syvovio.camp.product.meeting.main.ConflictingMeetingActivity;
import com.syvovio.camp.product.meeting.main.HomePageActivity;
import com.syvovio.camp.product.meeting.main.InvitedConference;
import com.syvovio.camp.product.meeting.main.MeetingDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Invitations grouped by time conflicts, the conflicts' time line, and the refused meetings. */
@RunWith(RobolectricTestRunner.class)
public class InvitedMeetingTest extends MeetingScreens {

    @Test
    public void conflictingInvitationsAreOneGroupWhoseTimeLineOpensEachMeeting() {
        HomePageActivity home = driver.launch(HomePageActivity.class, null);
        click(home, R.id.invited_liner);
        InvitedConference invited = open(home, InvitedConference.class);
        ListView list = invited.findViewById(R.id.invited_list);
        // 产品评审会 10:00-11:00 and 项目周会 10:30-11:30 tomorrow conflict; 预算沟通会 stands alone
        assertEquals(2, list.getCount());
        List<String> texts = AppDriver.texts(invited);
        assertTrue(texts.toString(), texts.containsAll(List.of("产品评审会", "项目周会", "以上会议时间存在冲突,请进入查看", "预算沟通会")));

        // Row 0 is the conflict group, whose tap opens the time line instead of a detail.
        list.performItemClick(list.getChildAt(0), 0, 0);
        ConflictingMeetingActivity timeLine = open(invited, ConflictingMeetingActivity.class);
        ViewGroup items = timeLine.findViewById(R.id.cft_meeting_items);
        assertEquals("产品评审会", text(items.getChildAt(0), R.id.cft_item_name));
        assertEquals("10:30-11:30", text(items.getChildAt(1), R.id.cft_item_time));
        // Members are joined with a comma and no space.
        assertEquals("张三,孙七", text(items.getChildAt(1), R.id.cft_item_member));
        // the second meeting starts right of the first, at the conflict's start
        assertTrue(items.getChildAt(1).getLeft() > items.getChildAt(0).getLeft());

        items.getChildAt(1).performClick();
        MeetingDetailActivity detail = open(timeLine, MeetingDetailActivity.class);
        assertEquals("项目周会", text(detail, R.id.hy_title));
    }

    @Test
    public void theDropDownShowsTheRefusedMeetings() {
        // Launched directly with no intent, as the drop-down does not depend on the home page.
        InvitedConference invited = driver.launch(InvitedConference.class, null);
        click(invited, R.id.refuse_meeting);
        choose("我拒绝的会议");

        assertEquals("我拒绝的会议", text(invited, R.id.title));
        ListView list = invited.findViewById(R.id.invited_list);
        assertEquals(1, list.getCount());
        // Each row wraps its meeting in a bean, which is read here for the title.
        assertEquals("安全培训", ((ConferenceConflictBean) list.getItemAtPosition(0)).getBean().getConference_title());
    }
}
