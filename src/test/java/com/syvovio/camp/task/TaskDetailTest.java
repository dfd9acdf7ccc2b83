/*
 * Drives the task detail screen under Robolectric against the backend data that TaskScreens resets
 * before each test. Each test launches TaskDetailActivity with a task id and a task_type: 1 when
 * the signed-in user is the sponsor, 2 when the user is the executor. A test changes the task from
 * one side, and most then relaunch the detail for the same id to check that the change was stored
 * and not only shown. Sub-screens are opened from the detail with open, and their results are
 * handed back with closed, so those two calls must come in that order.
 */
package com.syvovio.camp.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.syvovio.camp.AppDriver;
import com.syvovio.camp.R;
import com.syvovio.camp.product.task.bean.TaskMsgBean;
import com.syvovio.camp.product.task.db.DataHelper;
import com.syvovio.camp.product.task.main.MsgBoardActivity;
import com.syvovio.camp.product.task.main.NewSubTaskActivity;
import com.syvovio.camp.product.task.main.SubTaskDetailActivity;
import com.syvovio.camp.product.task.main.TaskDetailActivity;
import com.syvovio.camp.product.task.main.TaskLabelSettingActivity;
import com.syvovio.camp.product.task.main.TaskNoticeSettingActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * A task's detail and what its executor and its sponsor do there; its subtasks and message board.
 * Seed tasks: 1002 季度总结 (new, from 孙七 to 张三, label 周报, two messages), 1004 系统升级方案 (from 张三
 * to 孙七, to be confirmed), 1005 年会筹备 (张三's, subtasks 1006 场地预订 孙七 to confirm, 1007 节目排练 周八 running).
 */
@RunWith(RobolectricTestRunner.class)
public class TaskDetailTest extends TaskScreens {

    /**
     * Runs after every test. LocationClient.setLocation is called statically, so without this
     * reset the fix set by one test would still be present in the tests that follow.
     */
    @After
    public void noLocation() {
        LocationClient.setLocation(null);
    }

    @Test
    public void executorTakesOnATaskWhereHeIsAndDoesItThenTheSponsorConfirms() {
        // A network-type BDLocation fix with an address string. Completing the task as executor is
        // expected to record this address, and the sponsor's view later shows it under the
        // executor's location.
        BDLocation here = new BDLocation();
        here.setLocType(BDLocation.TypeNetWorkLocation);
        here.setAddrStr("上海市浦东新区世纪大道100号");
        LocationClient.setLocation(here);
        // Default user 20150001 opens task 1002 as its executor. The detail is expected to show
        // the task running as soon as it opens.
        TaskDetailActivity detail = detail("1002", 2);
        assertEquals("进行中", text(detail, R.id.rw_detail_task_state1));
        assertEquals("发起人：孙七", text(detail, R.id.rw_detail_executor_info_name));
        // Completing moves the task to waiting for confirmation, and the bottom action bar is then
        // expected to be hidden.
        click(detail, R.id.rw_detail_complete);
        assertEquals("待确认", text(detail, R.id.rw_detail_task_state1));
        assertFalse(detail.findViewById(R.id.rw_detail_bottom).isShown());

        // Switches the stored user to 20150002, the sponsor, and opens the same task as type 1.
        // The sponsor sees the executor's name and the address captured at completion, and the
        // sponsor's complete button confirms the task to done.
        signedInAs("20150002", "孙七");
        TaskDetailActivity sponsor = detail("1002", 1);
        assertEquals("待确认", text(sponsor, R.id.rw_detail_task_state1));
        assertEquals("执行人：张三", text(sponsor, R.id.rw_detail_executor_info_name));
        assertEquals("上海市浦东新区世纪大道100号", text(sponsor, R.id.rw_detail_executor_info_location));
        click(sponsor, R.id.rw_detail_complete);
        assertEquals("已完成", text(sponsor, R.id.rw_detail_task_state1));
        assertFalse(sponsor.findViewById(R.id.rw_detail_bottom).isShown());
    }

    @Test
    public void sponsorMovesTheDeadlineThenCancels() {
        TaskDetailActivity detail = detail("1004", 1);
        // The first four characters of the deadline row are later parsed as the year, so this
        // check depends on the row's text starting with a four-digit year.
        String before = text(detail.findViewById(R.id.rw_detail_task_end_time), R.id.rw_detail_set_item_content);
        // pickNextYear clicks the end-time row to open the wheels, moves the year wheel one item
        // and confirms. The toast shows the change was accepted.
        pickNextYear(detail, R.id.rw_detail_task_end_time);
        assertEquals("修改成功！", ShadowToast.getTextOfLatestToast().toString());
        // A fresh launch reads the deadline from the backend again, so this compares the stored
        // value and not the row already on screen. A year of N must come back as N+1.
        String after = text(detail(("1004"), 1).findViewById(R.id.rw_detail_task_end_time), R.id.rw_detail_set_item_content);
        assertEquals(Integer.parseInt(before.substring(0, 4)) + 1, Integer.parseInt(after.substring(0, 4)));

        // The function button opens a confirmation dialog. Clicking its positive button and
        // settling lets the cancel request finish before the state is read.
        click(detail, R.id.rw_detail_function);
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        driver.settle();
        assertEquals("已取消", text(detail, R.id.rw_detail_task_state1));
        assertFalse(detail.findViewById(R.id.rw_detail_bottom).isShown());
    }

    @Test
    public void clearingATasksLabelsIsKept() {
        TaskDetailActivity detail = detail("1002", 2);
        View tags = detail.findViewById(R.id.rw_detail_task_tag);
        assertEquals("周报", text(tags, R.id.rw_detail_set_item_content));
        // Tapping the row starts the label screen for a result. Tapping the one chosen label and
        // saving leaves no labels chosen.
        tags.performClick();
        TaskLabelSettingActivity labels = open(detail, TaskLabelSettingActivity.class);
        tap(labels.findViewById(R.id.rw_add_label), "周报");
        click(labels, R.id.rw_save);
        // closed hands the label screen's result back to the detail, and that result is what
        // updates the row to an empty text.
        closed(labels);
        assertEquals("", text(tags, R.id.rw_detail_set_item_content));

        // Relaunching shows that the empty label set was stored, not just displayed.
        assertEquals("", text(detail("1002", 2).findViewById(R.id.rw_detail_task_tag), R.id.rw_detail_set_item_content));
    }

    @Test
    public void reminderIsKeptOnThePhoneAndOneAfterTheDeadlineIsRefused() {
        TaskDetailActivity detail = detail("1002", 2);
        View alarm = detail.findViewById(R.id.rw_detail_task_alarm);
        // The seeded task has no reminder set.
        assertEquals("不提醒", text(alarm, R.id.rw_detail_set_item_content));
        alarm.performClick();
        TaskNoticeSettingActivity notice = open(detail, TaskNoticeSettingActivity.class);
        // Choosing a preset closes the reminder screen by itself, with no save click.
        tap(notice.findViewById(R.id.rw_add_label), "提前1小时");
        closed(notice);
        assertEquals("提前1小时", text(alarm, R.id.rw_detail_set_item_content));
        // storedReminder reads the local reminder database, so this checks that the reminder was
        // written on the phone.
        assertEquals("提前1小时", storedReminder("1002"));

        // a custom time a year on, after the task's deadline
        alarm.performClick();
        // On the second visit, choosing the custom option shows the date-time wheels directly,
        // which is why pickNextYear gets opener 0 and clicks nothing first.
        notice = open(detail, TaskNoticeSettingActivity.class);
        tap(notice.findViewById(R.id.rw_add_label), "自定义");
        pickNextYear(notice, 0);
        // The label texts in child order. The second-to-last one is tapped to accept the custom
        // time; with five labels, that is index 3.
        String[] choices = choices(notice);
        tap(notice.findViewById(R.id.rw_add_label), choices[choices.length - 2]);
        closed(notice);
        // The custom time is refused with a toast, and the reminder stored earlier stays
        // unchanged.
        assertEquals("当前设置的提醒无效，请重新设置", ShadowToast.getTextOfLatestToast().toString());
        assertEquals("提前1小时", storedReminder("1002"));
    }

    @Test
    public void sponsorAddsConfirmsAndCancelsSubtasks() {
        // Task 1005 opened by its sponsor. The header counts the two seeded subtasks.
        TaskDetailActivity detail = detail("1005", 1);
        ListView subTasks = detail.findViewById(R.id.rw_detail_subtask_listview);
        assertTrue(AppDriver.texts(detail).contains("子任务（2）"));

        // The add entry is a row in the subtask list. The new-subtask form then gets a name,
        // content, one executor picked with many=false, and a deadline one year on.
        tap(subTasks, "添加子任务");
        NewSubTaskActivity sub = open(detail, NewSubTaskActivity.class);
        AppDriver.type(sub, R.id.rw_new_name, "礼品采购");
        AppDriver.type(sub, R.id.rw_new_content, "采购抽奖礼品");
        pickMembers(sub, false, "[{\"name\":\"赵六\",\"id\":\"13800000004\"}]");
        pickNextYear(sub, R.id.rw_deadline_btn);
        click(sub, R.id.rw_new_start);
        // Starting the subtask closes the form. Its result reloads the list, so the count becomes
        // 3 and the new title appears.
        closed(sub);
        assertTrue(AppDriver.texts(detail).contains("子任务（3）"));
        assertTrue(AppDriver.texts(detail).contains("礼品采购"));

        // tap takes the first visible view that shows exactly this text, so this line relies on
        // only one subtask row showing a confirm button.
        tap(subTasks, "确认"); // 场地预订 is done: its sponsor confirms it
        tap(subTasks, "节目排练");
        SubTaskDetailActivity subDetail = open(detail, SubTaskDetailActivity.class);
        assertEquals("执行人：周八", text(subDetail, R.id.rw_subtask_detail_executor_name));
        assertEquals("进行中", text(subDetail, R.id.rw_subtask_detail_executor_state));
        // Cancelling from the subtask's own detail updates its state on that screen at once.
        click(subDetail, R.id.rw_subtask_detail_cancel);
        assertEquals("已取消", text(subDetail, R.id.rw_subtask_detail_executor_state));
        // The subtask screen is finished here by the test. closed then hands its result to the
        // detail so the parent's list refreshes.
        subDetail.finish();
        closed(subDetail);

        // Texts are read in view order, and each subtask's state is expected two entries after its
        // title. The checks below break if the row layout changes that order.
        List<String> texts = AppDriver.texts(detail);
        assertEquals("已完成", texts.get(texts.indexOf("场地预订") + 2));
        assertEquals("已取消", texts.get(texts.indexOf("节目排练") + 2));
        assertEquals("新任务", texts.get(texts.indexOf("礼品采购") + 2));
    }

    @Test
    public void aSubtasksDeadlineRowShowsItsOwnDeadline() {
        // User 20150003, the executor of subtask 1007, opens it through the ordinary task detail
        // with type 2.
        signedInAs("20150003", "周八");
        TaskDetailActivity detail = detail("1007", 2);
        assertEquals("节目排练", text(detail, R.id.rw_detail_task_title));
        String period = text(detail.findViewById(R.id.rw_detail_task_time), R.id.rw_detail_base_item_info);
        String deadline = text(detail.findViewById(R.id.rw_detail_task_end_time), R.id.rw_detail_set_item_content);
        // The period row must end with the same non-empty deadline that the end-time row shows. On
        // failure, the message prints both values.
        assertTrue(period + " / " + deadline, !deadline.isEmpty() && period.endsWith(deadline));
    }

    @Test
    public void messageBoardShowsTheLatestTwoAndTakesANewMessage() {
        // The detail lists only the latest two messages, and the seed has exactly two.
        TaskDetailActivity detail = detail("1002", 2);
        assertEquals(List.of("周五前交给我", "好的"), messages(detail));
        click(detail, R.id.rw_detail_msg_more_layout);
        MsgBoardActivity board = open(detail, MsgBoardActivity.class);
        // The input bar is shown, so this user can post a message.
        assertTrue(board.findViewById(R.id.rw_detail_msg_board_bot).isShown());
        AppDriver.type(board, R.id.rw_detail_editText, "已开始整理");
        click(board, R.id.rw_detail_message_send);
        assertEquals("发送成功", ShadowToast.getTextOfLatestToast().toString());
        // The board lists all three messages, oldest first.
        assertEquals(List.of("周五前交给我", "好的", "已开始整理"), messages(board));
        click(board, R.id.rw_message_board_back);
        closed(board);

        // After returning from the board, the detail keeps the newest two and drops the oldest. A
        // relaunch reads the same two from the backend.
        assertEquals(List.of("好的", "已开始整理"), messages(detail));
        assertEquals(List.of("好的", "已开始整理"), messages(detail("1002", 2)));
    }

    /**
     * Launches the detail with the extras it reads: task_id as a string and task_type as an int.
     */
    private TaskDetailActivity detail(String id, int type) {
        return driver.launch(TaskDetailActivity.class, new Intent().putExtra("task_id", id).putExtra("task_type", type));
    }

    /**
     * Reads the message texts from the list's adapter. A null adapter, when nothing is loaded,
     * stops the loop at once and gives an empty list.
     */
    private static List<String> messages(android.app.Activity screen) {
        ListAdapter adapter = ((ListView) screen.findViewById(R.id.rw_detail_msg_board_lv)).getAdapter();
        List<String> messages = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            messages.add(((TaskMsgBean) adapter.getItem(i)).getMsg_content());
        }
        return messages;
    }

    /**
     * Collects each child's label_text from the reminder choice group, in child order, so a choice
     * can be picked by position.
     */
    private static String[] choices(TaskNoticeSettingActivity notice) {
        android.view.ViewGroup flow = notice.findViewById(R.id.rw_add_label);
        String[] texts = new String[flow.getChildCount()];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = text(flow.getChildAt(i), R.id.label_text);
        }
        return texts;
    }

    /**
     * Opens the reminder DataHelper on the application context. The finally block closes it even
     * if the read throws.
     */
    private static String storedReminder(String taskId) {
        DataHelper reminders = new DataHelper(RuntimeEnvironment.getApplication());
        try {
            return reminders.getRemindString(taskId);
        } finally {
            reminders.Close();
        }
    }
}
