/*
 * Builds tasks through NewTaskActivity and its setting screens, using the driver and helpers
 * inherited from TaskScreens, then checks what arrives. Each setting screen is opened from the
 * form, filled, and asserted closed, and its choice then shows on the form's matching button.
 * After the form is submitted, signedInAs switches to an executor and TaskHomepageActivity is
 * launched again to read the task from the server's side. The same form also serves the hand-on of
 * a received task. That path opens from TaskDetailActivity with the title and level filled in.
 */
package com.syvovio.camp.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import com.syvovio.camp.AppDriver;
import com.syvovio.camp.R;
import com.syvovio.camp.product.task.bean.TaskDetailBean;
import com.syvovio.camp.product.task.db.DataHelper;
import com.syvovio.camp.product.task.main.NewSubTaskActivity;
import com.syvovio.camp.product.task.main.NewTaskActivity;
import com.syvovio.camp.product.task.main.SubTaskListActivity;
import com.syvovio.camp.product.task.main.TaskDetailActivity;
import com.syvovio.camp.product.task.main.TaskHomepageActivity;
import com.syvovio.camp.product.task.main.TaskLabelSettingActivity;
import com.syvovio.camp.product.task.main.TaskModeSettingActivity;
import com.syvovio.camp.product.task.main.TaskNoteSettingActivity;
import com.syvovio.camp.product.task.main.TaskNoticeSettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** A task created from the home: executors, labels, reminder, note, subtasks; and a received task handed on. */
@RunWith(RobolectricTestRunner.class)
public class NewTaskTest extends TaskScreens {

    @Test
    public void taskWithExecutorLabelReminderAndNoteReachesTheExecutor() {
        TaskHomepageActivity home = driver.launch(TaskHomepageActivity.class, null);
        click(home, R.id.rw_homepage_create);
        NewTaskActivity form = open(home, NewTaskActivity.class);
        AppDriver.type(form, R.id.rw_new_name, "周报汇总");
        AppDriver.type(form, R.id.rw_new_content, "汇总本周各组的周报");
        // radio2 is the choice that reaches the executor as task level 1.
        click(form, R.id.radio2);
        click(form, R.id.rw_new_start);
        // With no executor, submitting stops at the executor check before the deadline is looked
        // at.
        assertEquals("请至少添加一位执行人", ShadowToast.getTextOfLatestToast().toString());

        ViewGroup executors = form.findViewById(R.id.rw_add_executor);
        // The circle image in the executor row opens the member picker.
        executors.findViewById(R.id.circleImage).performClick();
        pickFavourites(form, 0); // 孙七
        assertEquals("孙七", text(executors.getChildAt(0), R.id.tv_name));
        click(form, R.id.rw_new_start);
        // An executor is now set, so the next check is reached: the deadline still left at its
        // default.
        assertEquals("请确认任务截止时间", ShadowToast.getTextOfLatestToast().toString()); // the deadline is still now
        pickNextYear(form, R.id.rw_deadline_btn);

        click(form, R.id.rw_label_btn);
        TaskLabelSettingActivity labels = open(form, TaskLabelSettingActivity.class);
        tap(labels.findViewById(R.id.rw_add_label), "重要客户");
        click(labels, R.id.rw_save);
        closed(labels);
        assertEquals("重要客户", text(form, R.id.rw_label_btn));

        click(form, R.id.rw_notice_btn);
        TaskNoticeSettingActivity notice = open(form, TaskNoticeSettingActivity.class);
        // There is no save step here; picking a reminder is enough for the screen to close.
        tap(notice.findViewById(R.id.rw_add_label), "提前1小时");
        closed(notice);
        assertEquals("提前1小时", text(form, R.id.rw_notice_btn));

        click(form, R.id.rw_note_btn);
        TaskNoteSettingActivity note = open(form, TaskNoteSettingActivity.class);
        AppDriver.type(note, R.id.rw_note_et, "周五下班前交");
        click(note, R.id.rw_note_save);
        closed(note);
        assertEquals("周五下班前交", text(form, R.id.rw_note_btn));

        click(form, R.id.rw_new_start);
        assertEquals("新建任务成功", ShadowToast.getTextOfLatestToast().toString());
        assertTrue(form.isFinishing());

        // the executor finds it among his new tasks; this phone keeps its reminder
        signedInAs("20150002", "孙七");
        // A fresh homepage launch after the user switch loads the executor's tasks.
        home = driver.launch(TaskHomepageActivity.class, null);
        ListView list = home.findViewById(R.id.rw_homepage_list);
        TaskDetailBean row = (TaskDetailBean) list.getItemAtPosition(1);
        assertEquals("周报汇总", row.getTask_title());
        assertEquals(1, row.getTask_level());
        // The reminder is kept in this phone's local DataHelper store, keyed by task id, and the
        // helper is closed after reading.
        DataHelper reminders = new DataHelper(RuntimeEnvironment.getApplication());
        assertEquals("提前1小时", reminders.getRemindString(row.getTask_id()));
        reminders.Close();
        list.performItemClick(list.getChildAt(1), 1, 1);
        TaskDetailActivity detail = open(home, TaskDetailActivity.class);
        assertEquals("重要客户", text(detail.findViewById(R.id.rw_detail_task_tag), R.id.rw_detail_set_item_content));
        assertEquals("周五下班前交", text(detail.findViewById(R.id.rw_detail_task_remark), R.id.rw_detail_base_item_info));
        // The detail names the creator, the user signed in when the task was made.
        assertEquals("发起人：张三", text(detail, R.id.rw_detail_executor_info_name));
    }

    @Test
    public void aTitleOfTheFullTwentyCharactersIsSentWhole() {
        // The title is 20 characters long; the executor must receive it with none cut off.
        String title = "第一季度各部门工作总结与下一季度计划汇报";
        NewTaskActivity form = driver.launch(NewTaskActivity.class, null);
        AppDriver.type(form, R.id.rw_new_name, title);
        AppDriver.type(form, R.id.rw_new_content, "汇总各部门的总结");
        pickMembers(form, true, "[{\"name\":\"孙七\",\"id\":\"20150002\"}]");
        pickNextYear(form, R.id.rw_deadline_btn);
        click(form, R.id.rw_new_start);
        assertEquals("新建任务成功", ShadowToast.getTextOfLatestToast().toString());

        signedInAs("20150002", "孙七");
        TaskHomepageActivity home = driver.launch(TaskHomepageActivity.class, null);
        assertEquals(title, ((TaskDetailBean) ((ListView) home.findViewById(R.id.rw_homepage_list))
                .getItemAtPosition(1)).getTask_title());
    }

    @Test
    public void executorsClearedInThePickerAreNotOfferedToItAgain() {
        NewTaskActivity form = driver.launch(NewTaskActivity.class, null);
        pickMembers(form, true, "[{\"name\":\"孙七\",\"id\":\"20150002\"}]");
        ViewGroup executors = form.findViewById(R.id.rw_add_executor);
        // The add button is the circle image in the last child of the executor row, after the
        // chosen executors.
        View add = executors.getChildAt(executors.getChildCount() - 1).findViewById(R.id.circleImage);
        add.performClick();
        // The picker is opened with the current executors as its "jsonarray" extra.
        assertEquals("[{\"name\":\"孙七\",\"id\":\"20150002\"}]", shadowOf(form).getNextStartedActivity().getStringExtra("jsonarray"));
        // Request 4 with the picker's result code 10 and an empty array stands for every executor
        // being cleared in the picker.
        shadowOf(form).callOnActivityResult(4, 10, new Intent().putExtra("jsonarray", "[]")); // 孙七 taken out in the picker
        driver.settle();

        add.performClick();
        // The cleared executor is not passed to the picker again.
        assertEquals("[]", shadowOf(form).getNextStartedActivity().getStringExtra("jsonarray"));
    }

    @Test
    public void labelsAreAddedOnceAndDeleted() {
        NewTaskActivity form = driver.launch(NewTaskActivity.class, null);
        click(form, R.id.rw_label_btn);
        TaskLabelSettingActivity labels = open(form, TaskLabelSettingActivity.class);
        ViewGroup flow = labels.findViewById(R.id.rw_add_label);
        // The text input is the last child of the label flow, after the existing labels.
        EditText input = (EditText) flow.getChildAt(flow.getChildCount() - 1);

        typeLabel(labels, input, "项目A");
        assertEquals("保存标签成功", ShadowToast.getTextOfLatestToast().toString());
        typeLabel(labels, input, "项目A");
        // The same name a second time is refused with a toast.
        assertEquals("已存在该标签", ShadowToast.getTextOfLatestToast().toString());

        View weekly = find(flow, "周报");
        // A long click shows the label's delete button.
        weekly.performLongClick();
        weekly.findViewById(R.id.label_del).performClick();
        driver.settle();
        assertEquals("删除标签成功", ShadowToast.getTextOfLatestToast().toString());
        assertNull(find(flow, "周报"));

        // A fresh label screen reads labels back from storage: the added one is kept and the
        // deleted one stays gone.
        TaskLabelSettingActivity again = driver.launch(TaskLabelSettingActivity.class, null);
        ViewGroup shown = again.findViewById(R.id.rw_add_label);
        assertTrue(find(shown, "重要客户") != null && find(shown, "项目A") != null);
        assertNull(find(shown, "周报"));
    }

    @Test
    public void subtasksComposedForTheTaskAndEditedFromTheForm() {
        NewTaskActivity form = driver.launch(NewTaskActivity.class, null);
        AppDriver.type(form, R.id.rw_new_name, "年度盘点");
        AppDriver.type(form, R.id.rw_new_content, "盘点部门固定资产");
        click(form, R.id.rw_mode_btn);
        TaskModeSettingActivity modes = open(form, TaskModeSettingActivity.class);
        ListView choices = modes.findViewById(R.id.rw_choose_mode);
        // Choosing the second mode opens the subtask list straight from the mode screen.
        choices.performItemClick(choices.getChildAt(1), 1, 1);
        driver.settle();
        SubTaskListActivity subTasks = open(modes, SubTaskListActivity.class);

        addSubTask(subTasks, "清点电脑", "20150002", "孙七", "提前30分钟");
        addSubTask(subTasks, "清点家具", "20150003", "周八", null);
        assertEquals(2, ((ListView) subTasks.findViewById(R.id.listview)).getCount());
        click(subTasks, R.id.save);
        closed(subTasks);
        closed(modes);
        assertEquals("子任务模式", text(form, R.id.rw_mode_btn));
        assertEquals("2", text(form, R.id.rw_subtask_btn));
        // In subtask mode the time extension row is hidden.
        assertFalse(form.findViewById(R.id.rw_time_ext).isShown());

        // the list opened again from the form: one subtask deleted, the list saved
        click(form, R.id.rw_subtask_btn);
        SubTaskListActivity again = open(form, SubTaskListActivity.class);
        ListView rows = again.findViewById(R.id.listview);
        // item_right on the second row deletes that subtask, leaving one.
        rows.getChildAt(1).findViewById(R.id.item_right).performClick();
        click(again, R.id.save);
        closed(again);
        assertEquals("1", text(form, R.id.rw_subtask_btn));

        click(form, R.id.rw_new_start);
        assertEquals("新建任务成功", ShadowToast.getTextOfLatestToast().toString());
        signedInAs("20150002", "孙七");
        TaskHomepageActivity home = driver.launch(TaskHomepageActivity.class, null);
        assertEquals("清点电脑", ((TaskDetailBean) ((ListView) home.findViewById(R.id.rw_homepage_list))
                .getItemAtPosition(1)).getTask_title());
        signedInAs("20150003", "周八");
        home = driver.launch(TaskHomepageActivity.class, null);
        // The second executor's subtask was deleted, so that executor has zero new tasks.
        assertEquals("新任务   ( 0 )", text(home, R.id.rw_ready));
    }

    @Test
    public void receivedTaskIsHandedOnToAnotherExecutor() {
        // 客户回访 (task 1003): received by 张三 and running
        TaskDetailActivity detail = driver.launch(TaskDetailActivity.class,
                new android.content.Intent().putExtra("task_id", "1003").putExtra("task_type", 2));
        // The function button opens the form in hand-on mode, filled with the received task's
        // title and level.
        click(detail, R.id.rw_detail_function);
        NewTaskActivity form = open(detail, NewTaskActivity.class);
        assertEquals("任务再分派", text(form, R.id.rw_header_title));
        assertEquals("客户回访", text(form, R.id.rw_new_name));
        assertTrue(((RadioButton) form.findViewById(R.id.radio2)).isChecked());
        pickMembers(form, true, "[{\"name\":\"孙七\",\"id\":\"20150002\"}]");
        pickNextYear(form, R.id.rw_deadline_btn);
        click(form, R.id.rw_new_start);
        assertEquals("再分派任务成功", ShadowToast.getTextOfLatestToast().toString());
        closed(form);
        // Once the task is handed on, the detail hides its function button.
        assertFalse(detail.findViewById(R.id.rw_detail_function).isShown());

        signedInAs("20150002", "孙七");
        TaskHomepageActivity home = driver.launch(TaskHomepageActivity.class, null);
        ListView list = home.findViewById(R.id.rw_homepage_list);
        list.performItemClick(list.getChildAt(1), 1, 1);
        TaskDetailActivity handedOn = open(home, TaskDetailActivity.class);
        assertEquals("派", text(handedOn, R.id.rw_detail_task_state1));
        assertEquals("任务源", text(handedOn, R.id.rw_detail_related_title));
        // The handed-on task links back to its source under the related section.
        assertEquals("客户回访", text(handedOn.findViewById(R.id.rw_detail_related_name), R.id.rw_detail_base_item_info));
    }

    /**
     * Each subtask takes one executor as a one-entry JSON array; the content is the title plus a
     * suffix, and a null reminder skips the reminder screen.
     */
    private void addSubTask(SubTaskListActivity list, String title, String id, String name, String reminder) {
        click(list, R.id.rw_new);
        NewSubTaskActivity sub = open(list, NewSubTaskActivity.class);
        AppDriver.type(sub, R.id.rw_new_name, title);
        AppDriver.type(sub, R.id.rw_new_content, title + "并登记");
        pickMembers(sub, false, "[{\"name\":\"" + name + "\",\"id\":\"" + id + "\"}]");
        pickNextYear(sub, R.id.rw_deadline_btn);
        if (reminder != null) {
            click(sub, R.id.rw_notice_btn);
            TaskNoticeSettingActivity notice = open(sub, TaskNoticeSettingActivity.class);
            tap(notice.findViewById(R.id.rw_add_label), reminder);
            closed(notice);
        }
        click(sub, R.id.rw_new_start);
        closed(sub);
    }

    private void typeLabel(TaskLabelSettingActivity labels, EditText input, String name) {
        long now = SystemClock.uptimeMillis();
        // A down/up touch pair at (5,5), 50 ms apart, taps the input like a finger before it is
        // focused.
        input.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        input.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        input.requestFocus();
        shadowOf(labels).setCurrentFocus(input); // Robolectric's activity reports only the focus it is told
        input.setText(name);
        // Save is clicked while the focused input holds the name.
        click(labels, R.id.rw_save);
    }
}
