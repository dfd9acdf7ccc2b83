/*
 * Drives the app through pushed messages as a signed-in user and checks what they leave behind:
 * rows in the message box and a meeting reminder in local storage. Messages go in through
 * MessageCentreTest's push helper, which takes a title and a custom JSON payload. Results are read
 * both from the screens and from the TouchCV3.CHDB database that the box and its clear button
 * write.
 */
package com.syvovio.camp.message;

import static com.syvovio.camp.AppDriver.nextStarted;
import static com.syvovio.camp.message.MessageCentreTest.pullUp;
import static com.syvovio.camp.message.MessageCentreTest.push;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.lidroid.xutils.db.sqlite.Selector;
import com.syvovio.camp.AppDriver;
import com.syvovio.camp.R;
import com.syvovio.camp.common.utils.SysUtil;
import com.syvovio.camp.product.meeting.bean.MeetingMessageBean;
import com.syvovio.camp.product.meeting.db.DataHelper;
import com.syvovio.camp.product.subscription.FTNewsListActivity;
import com.syvovio.camp.touchc.MainActivity;
import com.syvovio.camp.touchc.modules.messagebox.MessageBoxActivity;
import com.syvovio.camp.touchc.modules.messagebox.MessageInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import stubserver.BackendServer;

/** Pushed messages, as the push service hands them to the app's receiver: the local message box, and a meeting's cancellation. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets its own driver and no
     * driver state carries over.
     */
    private final AppDriver driver = new AppDriver();

    @Before
    public void setUp() throws Exception {
        // The server is started and reset before the device is prepared and the app starts, so the
        // app's first requests reach a reset backend.
        BackendServer.start();
        BackendServer.reset();
        AppDriver.prepareDevice();
        // Emptying the MessageInfo table before the app starts means the counts below come only
        // from this test's pushes: 12 pushed, 10 on the first page.
        SysUtil.getDb("TouchCV3.CHDB").deleteAll(MessageInfo.class);
        driver.startApp();
    }

    @Test
    public void pushedMessagesFillTheMessageBoxWhichPagesMarksReadOpensFinanceNewsAndClears() throws Exception {
        MainActivity main = driver.signIn("20150001", "sso123");
        // Eleven plain notices plus one finance message make 12 rows, two more than a first page
        // of 10 holds, so paging can be seen.
        for (int i = 1; i <= 11; i++) {
            push(driver, "通知" + i, "{}");
        }
        push(driver, "【财税】新政解读", "{}");

        // radio03 is the tab that lists the app entries, where the box is reached by tapping its
        // entry.
        main.findViewById(R.id.radio03).performClick();
        driver.settle();
        driver.tapApp(main, "消息盒子");
        // nextStarted gives the intent the tap started, and the box is then launched from that
        // intent.
        Intent open = nextStarted();
        assertEquals(MessageBoxActivity.class.getName(), open.getComponent().getClassName());
        MessageBoxActivity box = driver.launch(MessageBoxActivity.class, open);
        ListView rows = box.findViewById(R.id.listview);
        assertEquals(10, rows.getAdapter().getCount());
        // Pulling the list up loads the second page: 10 + 2 = 12.
        pullUp(driver, box, R.id.listview);
        assertEquals(12, rows.getAdapter().getCount());

        // Every row is scanned and the index of the last title starting with 【财税】 is kept; only
        // one such message was pushed, so that is its row.
        int finance = -1;
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (((MessageInfo) rows.getAdapter().getItem(i)).getTitle().startsWith("【财税】")) {
                finance = i;
            }
        }
        // Tapping a finance message opens the finance news list and marks the stored row as
        // visited.
        rows.performItemClick(null, finance, finance);
        assertEquals(FTNewsListActivity.class.getName(), nextStarted().getComponent().getClassName());
        MessageInfo read = SysUtil.getDb("TouchCV3.CHDB").findFirst(Selector.from(MessageInfo.class).where("title", "=", "【财税】新政解读"));
        assertTrue(read.isVisit());

        // a push while the box is open reloads it from its first page
        push(driver, "通知12", "{}");
        // The count drops from 12 to 10 because the reload shows only the first page, though 13
        // messages are now stored.
        assertEquals(10, rows.getAdapter().getCount());

        // Clearing asks for confirmation in a dialog, and only the confirm button empties the box.
        box.findViewById(R.id.button_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        assertEquals(0, rows.getAdapter().getCount());
        assertEquals(View.VISIBLE, box.findViewById(R.id.txt_tip).getVisibility());
        // The rows of user 20150001 must be gone from the database, not only from the list.
        assertTrue(SysUtil.getDb("TouchCV3.CHDB").findAll(Selector.from(MessageInfo.class).where("userId", "=", "20150001")).isEmpty());
    }

    @Test
    public void aMeetingCancelledPushDropsTheMeetingsReminderAndAnotherMeetingPushKeepsIt() throws Exception {
        driver.signIn("20150001", "sso123");
        driver.waitFor(Duration.ofSeconds(1)); // the message tab keeps the boxes, 会议通知 among them
        // DataHelper gives direct access to the meeting reminders. The reminder saved here is for
        // conference 2000 and is due 600 000 ms (ten minutes) after now.
        DataHelper reminders = new DataHelper(RuntimeEnvironment.getApplication());
        MeetingMessageBean reminder = new MeetingMessageBean();
        reminder.setConferenceId("2000");
        reminder.setConferenceName("产品评审会");
        reminder.setMessageTime(System.currentTimeMillis() + 600_000);
        reminders.SaveMeetingMessageBean(reminder);

        // Both pushes carry the same payload, apiKey 20004 with data id 2000, so only their titles
        // differ and the title alone decides whether the reminder goes.
        String custom = "{\"apiKey\":\"20004\",\"data\":{\"id\":\"2000\"}}";
        push(driver, "会议变更通知", custom);
        // A change notice keeps the reminder. Checking this first shows that the removal below
        // comes from the cancellation.
        assertTrue(reminders.HaveMeetingMessageBean("2000"));
        push(driver, "取消会议通知", custom);
        assertFalse(reminders.HaveMeetingMessageBean("2000"));
        // Closes the helper's database connection.
        reminders.Close();
    }
}
