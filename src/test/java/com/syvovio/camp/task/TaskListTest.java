package com.syvovio.camp.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.syvovio.camp.R;
import com.syvovio.camp.product.task.bean.TaskDetailBean;
import com.syvovio.camp.product.task.main.SearchActivity;
import com.syvovio.camp.product.task.main.SearchListActivity;
import com.syvovio.camp.product.task.main.TaskDetailActivity;
import com.syvovio.camp.product.task.main.TaskHomepageActivity;
import com.syvovio.camp.product.task.main.TaskListActivity;
import com.syvovio.camp.product.task.view.WheelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Tasks by state in the four tabs, sent or received; the search by time, state and label. */
@RunWith(RobolectricTestRunner.class)
public class TaskListTest extends TaskScreens {

    @Test
    public void receivedAndSentTasksByState() {
        TaskHomepageActivity home = driver.launch(TaskHomepageActivity.class, null);
        click(home, R.id.running_group);
        TaskListActivity tabs = open(home, TaskListActivity.class);

        // received: 1 running, none to confirm, 7 done, 9 in all
        assertEquals("我接收的任务", text(tabs, R.id.list_title_sponsor));
        assertEquals("1", text(tabs, R.id.rw_first_msg_count));
        assertFalse(tabs.findViewById(R.id.rw_second_msg_count).isShown());
        assertEquals("7", text(tabs, R.id.rw_third_msg_count));
        assertEquals("9", text(tabs, R.id.rw_four_msg_count));
        ListView running = tab(tabs, 0);
        assertEquals(List.of("客户回访"), titles(running));
        running.performItemClick(running.getChildAt(0), 0, 0);
        Intent detail = shadowOf(tabs).getNextStartedActivity();
        assertEquals(TaskDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(2, detail.getIntExtra("task_type", 0));

        click(tabs, R.id.down_arrow);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.pop_sponsor).performClick();
        driver.settle();
        // sent: the confirm tab is shown first
        assertEquals("我发起的任务", text(tabs, R.id.list_title_sponsor));
        assertEquals(List.of("系统升级方案"), titles(tab(tabs, 1)));
        click(tabs, R.id.rw_four);
        assertEquals(6, titles(tab(tabs, 3)).size());
    }

    @Test
    public void tappingTheEmptyNoticeOfARunningTabOpensNothing() {
        signedInAs("20150004", "赵六");
        TaskListActivity tabs = driver.launch(TaskListActivity.class, new Intent().putExtra("task_type", 2));
        ListView running = tab(tabs, 0);
        assertEquals(1, running.getHeaderViewsCount());
        running.performItemClick(running.getChildAt(0), 0, 0);
        assertNull(shadowOf(tabs).getNextStartedActivity());
    }

    @Test
    public void searchByTimeStateAndLabel() {
        TaskListActivity tabs = driver.launch(TaskListActivity.class, new Intent().putExtra("task_type", 2));
        click(tabs, R.id.search);
        SearchActivity search = open(tabs, SearchActivity.class);

        click(search, R.id.choise_time);
        moveYear(search, -1);
        click(search, R.id.search_picker_text);
        moveYear(search, 2);
        click(search, R.id.search_picker_text);
        assertTrue(search.findViewById(R.id.start_time).isShown());
        String from = text(search, R.id.rw_start_time);
        String to = text(search, R.id.search_end_time);
        assertTrue(from + " ~ " + to, from.compareTo(to) < 0);
        click(search, R.id.new_state);
        click(search, R.id.run_state);
        tap(search.findViewById(R.id.rw_search_label), "周报");
        click(search, R.id.search_ok);

        SearchListActivity found = open(search, SearchListActivity.class);
        assertEquals(List.of("季度总结"), titles(found.findViewById(R.id.rw_search_list)));
    }

    @Test
    public void aLabelChosenAgainAfterClearingIsSearchedFor() {
        SearchActivity search = driver.launch(SearchActivity.class, new Intent().putExtra("task_type", 2));
        tap(search.findViewById(R.id.rw_search_label), "周报");
        click(search, R.id.remove);
        tap(search.findViewById(R.id.rw_search_label), "周报");
        click(search, R.id.search_ok);

        Intent results = shadowOf(search).getNextStartedActivity();
        assertEquals(1, results.getStringArrayListExtra("selected_lab").size());
    }

    /** The list of the tab at that position (opening it). */
    private ListView tab(TaskListActivity tabs, int position) {
        ((android.support.v4.view.ViewPager) tabs.findViewById(R.id.rw_list_vp)).setCurrentItem(position);
        driver.settle();
        View page = tabs.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.rw_list_vp + ":" + position).getView();
        return page.findViewById(R.id.rw_list);
    }

    private void moveYear(SearchActivity search, int years) {
        WheelView year = search.findViewById(R.id.year);
        year.setCurrentItem(year.getCurrentItem() + years);
    }

    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++) {
            titles.add(((TaskDetailBean) list.getItemAtPosition(i)).getTask_title());
        }
        return titles;
    }
}
