/*
 * Checks the task home screen as reached from the app tab, from a task message, and by a direct
 * launch. Its counters and list come from the backend data reset before each test for user
 * 20150001. In the first test, the second launch of the home sees the change that opening a detail
 * made. A task message's intent targets the home, which is expected to finish itself and start
 * that task's detail instead.
 */
package com.syvovio.camp.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.syvovio.camp.AppDriver;
import com.syvovio.camp.R;
import com.syvovio.camp.product.task.main.TaskDetailActivity;
import com.syvovio.camp.product.task.main.TaskHomepageActivity;
import com.syvovio.camp.product.task.main.TaskRankActivity;
import com.syvovio.camp.product.task.service.TaskMessageService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The task home: reached from the app tab and from a message, its counters and new tasks, the rank chart. */
@RunWith(RobolectricTestRunner.class)
public class TaskHomeTest extends TaskScreens {

    @Test
    public void appTabOpensTheHomeWithTheNewTasksAndTheCounters() {
        // openApp signs in, switches to the app tab, taps the named app and returns the screen it
        // starts.
        TaskHomepageActivity home = openApp("任务", TaskHomepageActivity.class);

        // startedServices drains the queue of started services. The home is expected to have
        // started the message service.
        List<String> services = startedServices();
        assertTrue(services.toString(), services.contains(TaskMessageService.class.getName()));
        List<String> texts = AppDriver.texts(home);
        // one received task is new, one received task is running, one sent task waits to be confirmed
        assertEquals("新任务   ( 1 )", text(home, R.id.rw_ready));
        // The new-task label holds its count inside the text with fixed spacing, while the running
        // and confirm counters are bare numbers.
        assertEquals("1", text(home, R.id.rw_running_count));
        assertEquals("1", text(home, R.id.rw_confirm_count));
        assertTrue(texts.toString(), texts.contains("季度总结"));

        ListView list = home.findViewById(R.id.rw_homepage_list);
        // The click's intent is expected to open a received task: task_type 2 and a non-empty
        // task_id.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent detail = shadowOf(home).getNextStartedActivity();
        assertEquals(TaskDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(2, detail.getIntExtra("task_type", 0));
        String taskId = detail.getStringExtra("task_id");

        // back on the home the opened task is no longer new
        driver.launch(TaskDetailActivity.class, detail);
        // A second launch reloads the home. The opened task has moved from new to running, so new
        // reads 0, running reads 2 and the empty notice of the new-task list is visible.
        home = driver.launch(TaskHomepageActivity.class, null);
        assertEquals("新任务   ( 0 )", text(home, R.id.rw_ready));
        assertEquals("2", text(home, R.id.rw_running_count));
        assertEquals(View.VISIBLE, home.findViewById(R.id.homepage_list_null).getVisibility());
        assertTrue(taskId.length() > 0);
    }

    @Test
    public void aTaskMessageOpensItsDetailInsteadOfTheHome() {
        // openMessage returns the intent that the message row starts, without launching it.
        Intent fromMessage = openMessage("任务提醒", "季度总结待处理");
        assertEquals(TaskHomepageActivity.class.getName(), fromMessage.getComponent().getClassName());
        TaskHomepageActivity home = driver.launch(TaskHomepageActivity.class, fromMessage);

        // Given the message intent, the home finishes itself and starts the detail of the task
        // named in the message, which offers the reassign function.
        assertTrue(home.isFinishing());
        TaskDetailActivity detail = open(home, TaskDetailActivity.class);
        assertEquals("季度总结", text(detail, R.id.rw_detail_task_title));
        assertEquals("再分派", text(detail, R.id.rw_detail_function));
    }

    @Test
    public void rankShowsThisMonthsRankAndTaskCount() {
        TaskHomepageActivity home = driver.launch(TaskHomepageActivity.class, null);
        click(home, R.id.rw_rank_text);
        TaskRankActivity rank = open(home, TaskRankActivity.class);

        assertEquals(View.VISIBLE, rank.findViewById(R.id.rank_data_ll).getVisibility());
        // For this seed, both the rank and the rank_people_tv count read 1.
        assertEquals("1", text(rank, R.id.rank_tv));
        assertEquals("1", text(rank, R.id.rank_people_tv));
    }
}
