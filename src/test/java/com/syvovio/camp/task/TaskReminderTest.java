/*
 * Tests reminders kept in the local taskremind.db database and the message service that checks
 * them. The first test inserts a reminder row directly, starts the service, waits in real time for
 * its notification, then follows the notification's intent into the subtask detail. The second
 * test opens the subtask detail the way a notification would, sets a reminder and checks that it
 * survives a recreate and a destroy. DataHelper is always closed after use.
 */
package com.syvovio.camp.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.FrameLayout;

import com.syvovio.camp.R;
import com.syvovio.camp.product.task.db.DataHelper;
import com.syvovio.camp.product.task.main.SubTaskDetailActivity;
import com.syvovio.camp.product.task.main.TaskNoticeSettingActivity;
import com.syvovio.camp.product.task.service.TaskMessageService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

/** Reminders kept on the phone: the service's once-a-minute check notifies the ones due, the notification opens the task. */
@RunWith(RobolectricTestRunner.class)
public class TaskReminderTest extends TaskScreens {

    @Test
    public void aDueSubtaskReminderIsNotifiedAndOpensTheSubtask() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // the service's first check comes a minute after it starts; the sponsor's reminder for subtask
        // 1006 (场地预订 of 年会筹备 1005) is due 65 s from then on
        new DataHelper(app).Close();
        // The service is created before the row is inserted, which is possible because its first
        // check comes only later.
        ServiceController<TaskMessageService> service = Robolectric.buildService(TaskMessageService.class).create();
        // The database already exists because DataHelper was opened and closed just above. Flags 0
        // opens it read-write.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("taskremind.db").getPath(), null, 0);
        ContentValues row = new ContentValues();
        row.put("taskId", "1006");
        row.put("taskName", "场地预订");
        row.put("taskDeadline", "2030-01-10 18:00");
        // taskRemindTime is in epoch milliseconds. taskType 1, parentId 1005 and userId 20150001
        // make this the sponsor's reminder for subtask 1006.
        row.put("taskRemindTime", System.currentTimeMillis() + 65_000);
        row.put("taskRemindStr", "提前1小时");
        row.put("taskType", 1);
        row.put("parentId", "1005");
        row.put("userId", "20150001");
        db.insert("taskReminds", null, row);
        db.close();

        // notified polls every half second for up to 75 s, ten seconds past the due time, then
        // destroys the service and interrupts its thread.
        List<Notification> shown = notified(service, 75_000);

        assertEquals(1, shown.size());
        // The notification's RemoteViews are inflated into a frame so its text view can be read.
        View content = shown.get(0).contentView.apply(app, new FrameLayout(app));
        assertEquals("请注意！您的任务场地预订需在2030-01-10 18:00之前完成.", text(content, R.id.text));
        // The saved intent of the PendingIntent must open the subtask detail, flagged as coming
        // from a message.
        Intent open = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(SubTaskDetailActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("isFromMessage", false));

        // Launching that same intent shows the subtask with its executor and the reminder that
        // fired.
        ActivityController<SubTaskDetailActivity> subTask = Robolectric.buildActivity(SubTaskDetailActivity.class, open).setup();
        driver.settle();
        assertEquals("场地预订", text(subTask.get().findViewById(R.id.rw_subtask_detail_name), R.id.rw_detail_base_item_info));
        assertEquals("执行人：孙七", text(subTask.get(), R.id.rw_subtask_detail_executor_name));
        assertEquals("提前1小时", text(subTask.get().findViewById(R.id.rw_subtask_detail_alarm), R.id.rw_detail_set_item_content));
        // After this screen is torn down, the stored reminder reads 不提醒, the same text the detail
        // shows when no reminder is set.
        subTask.pause().stop().destroy();
        DataHelper reminders = new DataHelper(app);
        assertEquals("不提醒", reminders.getRemindString("1006"));
        reminders.Close();
    }

    @Test
    public void aReminderSetOnTheSubtaskOpenedFromItsNotificationOutlivesATurnAndTheExit() {
        // the intent the notification of subtask 1006's reminder carries (as in the case above)
        Intent open = new Intent(RuntimeEnvironment.getApplication(), SubTaskDetailActivity.class).putExtra("task_id", "1006")
                .putExtra("task_type", 1).putExtra("parentId", "1005").putExtra("isFromMessage", true);
        // setup runs create, start and resume with the extras the notification's intent carries.
        ActivityController<SubTaskDetailActivity> subTask = Robolectric.buildActivity(SubTaskDetailActivity.class, open).setup();
        driver.settle();
        subTask.get().findViewById(R.id.rw_subtask_detail_alarm).performClick();
        TaskNoticeSettingActivity notice = open(subTask.get(), TaskNoticeSettingActivity.class);
        // Choosing a preset closes the reminder screen, and closed hands the choice back to the
        // subtask.
        tap(notice.findViewById(R.id.rw_add_label), "提前1小时");
        closed(notice);

        subTask.recreate(); // the phone turned
        driver.settle();
        // The destroy follows a recreate, and unlike the fired-reminder case, the chosen preset
        // must stay stored.
        subTask.pause().stop().destroy();
        DataHelper reminders = new DataHelper(RuntimeEnvironment.getApplication());
        assertEquals("提前1小时", reminders.getRemindString("1006"));
        reminders.Close();
    }
}
