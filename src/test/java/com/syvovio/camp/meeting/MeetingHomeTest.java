/*
 * Checks the meeting home reached three ways: from the app tab, from a meeting message, and
 * launched directly through the driver. The tests read the two counters and conference_list. They
 * switch the list between meetings to attend and sponsored meetings through the sponsor drop-down
 * and the waiting counter, and load a further page by dragging the pull view. Meetings of other
 * users are created with organised before the launch, so the home fetches them on its first load.
 */
package com.syvovio.camp.meeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import com.syvovio.camp.AppDriver;
import com.syvovio.camp.R;
import com.syvovio.camp.product.meeting.main.HomePageActivity;
import com.syvovio.camp.product.meeting.main.MeetingDetailActivity;
import com.syvovio.camp.product.meeting.service.MeetingMessageService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The meeting home: reached from the app tab and from a message, its counters, its two lists and loading more. */
@RunWith(RobolectricTestRunner.class)
public class MeetingHomeTest extends MeetingScreens {

    @Test
    public void appTabOpensTheHomeWithTheCountersAndTheMeetingsToAttend() {
        // Opening through the app tab must also start MeetingMessageService, which is checked by
        // class name among the started services.
        HomePageActivity home = openApp("会议", HomePageActivity.class);

        List<String> services = startedServices();
        assertTrue(services.toString(), services.contains(MeetingMessageService.class.getName()));
        // three invitations not answered, one accepted meeting to attend
        assertEquals("3", text(home, R.id.invited_count));
        assertEquals("1", text(home, R.id.waitting_count));
        assertEquals("等待参加的会议", text(home, R.id.sponsor));
        List<String> texts = AppDriver.texts(home);
        assertTrue(texts.toString(), texts.contains("客户需求会") && texts.contains("二楼洽谈室"));

        // tapRow finds the laid-out row by its text. The initiator shown on the detail is that
        // meeting's sponsor, 周八, not the user who opened it.
        tapRow(home.findViewById(R.id.conference_list), "客户需求会");
        MeetingDetailActivity detail = open(home, MeetingDetailActivity.class);
        assertEquals("客户需求会", text(detail, R.id.hy_title));
        assertEquals("周八", text(detail, R.id.hy_initiator_name));
    }

    @Test
    public void aMeetingMessageOpensItsDetailInsteadOfTheHome() {
        // openMessage gives the intent the message box starts for that meeting message, and it
        // targets the home rather than the detail.
        Intent fromMessage = openMessage("会议通知", "预算沟通会邀请");
        assertEquals(HomePageActivity.class.getName(), fromMessage.getComponent().getClassName());
        // the home finishes in onCreate, so the system neither starts nor resumes it
        HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class, fromMessage).create().get();

        // Only create() is run. A home that finishes in onCreate must still have started the
        // detail of the message's meeting.
        assertTrue(home.isFinishing());
        MeetingDetailActivity detail = open(home, MeetingDetailActivity.class);
        assertEquals("预算沟通会", text(detail, R.id.hy_title));
    }

    @Test
    public void theDropDownAndTheWaitingCounterSwitchBetweenSponsoredAndWaitingMeetings() {
        HomePageActivity home = driver.launch(HomePageActivity.class, null);
        ListView list = home.findViewById(R.id.conference_list);
        // The drop-down switches the list to meetings the user sponsored, and its label follows
        // the choice.
        click(home, R.id.sponsor);
        choose("我发起的会议");
        assertEquals("我发起的会议", text(home, R.id.sponsor));
        assertTrue(AppDriver.texts(home).contains("季度总结会"));

        // the waiting counter goes back to the meetings to attend, and says so
        click(home, R.id.waitting_relat);
        // settle lets the reload finish before the label and the rows are read.
        driver.settle();
        assertEquals("等待参加的会议", text(home, R.id.sponsor));
        assertTrue(AppDriver.texts(home).contains("客户需求会"));
        click(home, R.id.sponsor);
        choose("我发起的会议");
        assertTrue(AppDriver.texts(home).contains("季度总结会"));
        assertEquals(1 + 1, list.getCount()); // the header and the one sponsored meeting
    }

    @Test
    public void loadingMoreAddsTheNextPageToTheMeetingsShown() throws Exception {
        // Ten more sponsored meetings, one per day, each with one invitee. With the existing
        // sponsored meeting there are eleven, one more than the first page shows.
        for (int i = 1; i <= 10; i++) {
            // The day is i + 10 padded to two digits, so i = 1 gives 2030-01-11 09:00:00 to
            // 10:00:00 and i = 10 gives 2030-01-20.
            organised("20150001", "张三", "例会" + i, "2030-01-" + String.format("%02d", i + 10) + " 09:00:00",
                    "2030-01-" + String.format("%02d", i + 10) + " 10:00:00", "[{\"user_id\":\"20150002\",\"user_name\":\"孙七\"}]");
        }
        HomePageActivity home = driver.launch(HomePageActivity.class, null);
        click(home, R.id.sponsor);
        choose("我发起的会议");
        ListView list = home.findViewById(R.id.conference_list);
        // The header plus a first page of ten meetings, although eleven exist.
        assertEquals(1 + 10, list.getCount());

        // Selecting the last row scrolls the list to its end before the drag, and settle lets the
        // scroll apply.
        list.setSelection(list.getCount() - 1);
        driver.settle();
        // A negative dy drags upward, which loads the next page; the one meeting left over is
        // appended.
        drag(home.findViewById(R.id.pullToRefresh), -600);
        assertEquals(1 + 11, list.getCount());
        // Position 11 is the appended row. It is 例会10, the latest of the ten, so it came after the
        // others on the first page.
        assertEquals("例会10", ((com.syvovio.camp.product.meeting.bean.Conferencelist) list.getItemAtPosition(11))
                .getConference_title());
    }
}
