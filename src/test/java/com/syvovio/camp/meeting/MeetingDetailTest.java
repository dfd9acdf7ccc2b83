/*
 * Covers the actions on a meeting's detail screen against seeded meetings with ids 2000, 2003 and
 * 2005, and against one organised in the test. Each test acts in the detail and then relaunches a
 * list screen, which has to show the server's new state. The reminder test reads the phone's own
 * reminder store directly. The last test fills a member grid with 15 people and scrolls it, to
 * check that rows drawn again show their own member.
 */
package com.syvovio.camp.meeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import com.syvovio.camp.AppDriver;
import com.syvovio.camp.R;
import com.syvovio.camp.product.meeting.bean.ConferenceMember;
import com.syvovio.camp.product.meeting.bean.MeetingMessageBean;
import com.syvovio.camp.product.meeting.db.DataHelper;
import com.syvovio.camp.product.meeting.main.HomePageActivity;
import com.syvovio.camp.product.meeting.main.InvitedConference;
import com.syvovio.camp.product.meeting.main.MeetingDetailActivity;
import com.syvovio.camp.product.meeting.main.MeetingRemindPopWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** A meeting's detail: answering an invitation, cancelling as its sponsor, and the reminder before it starts. */
@RunWith(RobolectricTestRunner.class)
public class MeetingDetailTest extends MeetingScreens {

    @Test
    public void anInvitationAcceptedInItsDetailIsAMeetingToAttend() {
        InvitedConference invited = driver.launch(InvitedConference.class, null);
        tapRow(invited.findViewById(R.id.invited_list), "预算沟通会");
        MeetingDetailActivity detail = open(invited, MeetingDetailActivity.class);
        assertEquals("孙七", text(detail, R.id.hy_initiator_name));
        // Before any answer the one invitee is waiting, refusing is offered and a reminder is not.
        assertEquals("未接受（1）", text(detail, R.id.hy_wait_title));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.hy_detail_refuse_rb).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.hy_detail_remind_rb).getVisibility());

        // Accepting moves the invitee from waiting to accepted, hides the accept button and offers
        // a reminder instead.
        click(detail, R.id.hy_detail_conf_rb);
        assertEquals("已接受该会议", ShadowToast.getTextOfLatestToast().toString());
        assertEquals("已接受（1）", text(detail, R.id.hy_accepter_title));
        GridView accepted = detail.findViewById(R.id.hy_accpter_gridview);
        assertEquals("张三", ((ConferenceMember) accepted.getItemAtPosition(0)).getUser_name());
        assertEquals(View.GONE, detail.findViewById(R.id.hy_detail_conf_rb).getVisibility());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.hy_detail_remind_rb).getVisibility());

        HomePageActivity home = driver.launch(HomePageActivity.class, null);
        // Both counts on the home page already include the meeting just accepted.
        assertEquals("2", text(home, R.id.invited_count));
        assertEquals("2", text(home, R.id.waitting_count));
        assertTrue(AppDriver.texts(home).contains("预算沟通会"));
    }

    @Test
    public void anInvitationRefusedAfterTheQuestionIsARefusedMeeting() {
        // Meeting 2000 is 产品评审会, as the list checks below show.
        MeetingDetailActivity detail = driver.launch(MeetingDetailActivity.class, new Intent().putExtra("MeetingId", "2000"));
        click(detail, R.id.hy_detail_refuse_rb);
        assertEquals("确定拒绝该会议？", text(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_view), R.id.title));
        // performClick returns true only when the button has a click listener, so this also checks
        // that one is set.
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick());
        driver.settle();
        assertEquals("已拒绝该会议", ShadowToast.getTextOfLatestToast().toString());
        assertEquals(View.GONE, detail.findViewById(R.id.hy_detail_refuse_rb).getVisibility());

        InvitedConference invited = driver.launch(InvitedConference.class, null);
        // Once refused, the meeting leaves the invitations and shows up only under the refused
        // drop-down entry.
        assertTrue(!AppDriver.texts(invited).contains("产品评审会"));
        click(invited, R.id.refuse_meeting);
        choose("我拒绝的会议");
        assertTrue(AppDriver.texts(invited).contains("产品评审会"));
    }

    @Test
    public void theSponsorCancelsAMeetingWithTheDialogsCancelButton() {
        MeetingDetailActivity detail = driver.launch(MeetingDetailActivity.class, new Intent().putExtra("MeetingId", "2005"));
        assertEquals("季度总结会", text(detail, R.id.hy_title));
        assertEquals(View.GONE, detail.findViewById(R.id.hy_detail_conf_rb).getVisibility());
        click(detail, R.id.hy_detail_cancel_rb);
        View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_view);
        // In the sponsor's cancel dialog the positive button means back, so the cancel is done
        // with the negative button.
        assertEquals("返回", text(dialog, R.id.positiveButton));
        assertTrue(dialog.findViewById(R.id.negativeButton).performClick());
        driver.settle();

        assertEquals("会议已取消", ShadowToast.getTextOfLatestToast().toString());
        // A cancelled meeting shows its cancel notice and hides every action at the bottom.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.hy_cancel_ll).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.hy_detail_bottom_rg).getVisibility());
        HomePageActivity home = driver.launch(HomePageActivity.class, null);
        click(home, R.id.sponsor);
        choose("我发起的会议");
        // The cancelled meeting drops out of the sponsor's own list.
        assertTrue(!AppDriver.texts(home).contains("季度总结会"));
    }

    @Test
    public void aReminderChosenBeforeTheMeetingIsKeptOnThePhoneOnceAMeeting() {
        MeetingDetailActivity detail = driver.launch(MeetingDetailActivity.class, new Intent().putExtra("MeetingId", "2003"));
        click(detail, R.id.hy_detail_remind_rb);
        MeetingRemindPopWindow pop = open(detail, MeetingRemindPopWindow.class);
        // The 30-minute choice is offered, which this test relies on for its second pick.
        assertEquals(View.VISIBLE, pop.findViewById(R.id.hy_remind_30).getVisibility());
        click(pop, R.id.hy_remind_10);
        closed(pop);
        // The first choice sets a reminder; the second, below, is reported as an update.
        assertEquals("已设置会议提醒", ShadowToast.getTextOfLatestToast().toString());

        click(detail, R.id.hy_detail_remind_rb);
        pop = open(detail, MeetingRemindPopWindow.class);
        click(pop, R.id.hy_remind_30);
        closed(pop);
        assertEquals("已更新会议提醒", ShadowToast.getTextOfLatestToast().toString());
        // The store is read and closed before asserting, so a failing assertion does not leave it
        // open.
        DataHelper reminders = new DataHelper(RuntimeEnvironment.getApplication());
        List<MeetingMessageBean> kept = reminders.GetMessageList();
        reminders.Close();
        // Choosing twice leaves one row holding the later choice of 30 minutes, not two rows.
        assertEquals(1, kept.size());
        assertEquals("2003", kept.get(0).getConferenceId());
        assertEquals("30", kept.get(0).getTimeDistance());
        assertEquals("20150001", kept.get(0).getUserId());
    }

    @Test
    public void eachCellOfAScrolledMemberGridShowsItsOwnMember() throws Exception {
        StringBuilder members = new StringBuilder("[{\"user_id\":\"20150001\",\"user_name\":\"张三\"}");
        for (int i = 1; i <= 14; i++) {
            // Adds 同事01 to 同事14 with ids 20150101 to 20150114, so the grid holds 15 waiting
            // members with 张三 first.
            members.append(String.format(",{\"user_id\":\"201501%02d\",\"user_name\":\"同事%02d\"}", i, i));
        }
        String id = organised("20150002", "孙七", "全员大会", "2030-01-10 09:00:00", "2030-01-10 10:00:00", members + "]");
        MeetingDetailActivity detail = driver.launch(MeetingDetailActivity.class, new Intent().putExtra("MeetingId", id));
        GridView waiting = detail.findViewById(R.id.hy_wait_gridview);
        assertEquals(15, waiting.getCount());

        // Scrolling to the last member makes the grid draw rows again; the first visible position
        // being past 0 proves the scroll happened.
        waiting.setSelection(14);
        driver.settle();
        assertTrue(waiting.getFirstVisiblePosition() > 0);
        for (int i = 0; i < waiting.getChildCount(); i++) {
            // Child i shows the item at first visible position plus i, so every cell on screen is
            // compared with its own member.
            String name = ((ConferenceMember) waiting.getItemAtPosition(waiting.getFirstVisiblePosition() + i)).getUser_name();
            assertEquals(name, text(waiting.getChildAt(i), R.id.hy_detail_conf_member_name));
        }
    }
}
