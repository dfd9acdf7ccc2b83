/*
 * Exercises the month calendar screen. The first test organises an all-day meeting for today,
 * opens the calendar from the app tab, and checks the day header and the meeting and task rows. It
 * then opens the screens behind a row and a section title, collapses the meeting section and picks
 * another day. The second test swipes forward with synthesised touch events. It predicts which
 * date a grid cell holds with small date helpers, on the assumption that each page starts on the
 * Sunday of the month's first week.
 */
package com.syvovio.camp.meeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.syvovio.camp.AppDriver;
import com.syvovio.camp.R;
import com.syvovio.camp.product.calendar.main.CalendarActivity;
import com.syvovio.camp.product.meeting.main.HomePageActivity;
import com.syvovio.camp.product.meeting.main.MeetingDetailActivity;
import com.syvovio.camp.product.task.main.TaskDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** The month calendar: the chosen day's meetings and tasks, opened from their rows and titles; other days and months. */
@RunWith(RobolectricTestRunner.class)
public class CalendarTest extends MeetingScreens {

    @Test
    public void appTabOpensTodaysMeetingsAndTasksAndADayChosenShowsItsOwn() throws Exception {
        // The header shows the same date with dots, which is why the dashes are replaced when it
        // is compared.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // Running from 00:00 to 23:59 today keeps the meeting on today's list whatever the time
        // the test runs, and it shows as "today 00:00 ~ 23:59".
        organised("20150002", "孙七", "全天值班", today + " 00:00:00", today + " 23:59:00",
                "[{\"user_id\":\"20150001\",\"user_name\":\"张三\"}]");
        CalendarActivity calendar = openApp("日程", CalendarActivity.class);

        assertEquals(today.replace('-', '.'), text(calendar, R.id.calendar_date));
        List<String> texts = AppDriver.texts(calendar);
        assertTrue(texts.toString(), texts.containsAll(List.of("全天值班", today + " 00:00 ~ 23:59", "系统升级方案", "发起的",
                "季度总结", "接受的")));
        tapRow(calendar.findViewById(R.id.calendar_meeting_lv), "全天值班");
        assertEquals(MeetingDetailActivity.class, open(calendar, MeetingDetailActivity.class).getClass());
        tapRow(calendar.findViewById(R.id.calendar_task_lv), "季度总结");
        TaskDetailActivity task = open(calendar, TaskDetailActivity.class);
        assertEquals("季度总结", text(task, R.id.rw_detail_task_title));

        // The first child of the meeting list is the section title, which carries the enter and
        // toggle buttons.
        View meetingTitle = ((ListView) calendar.findViewById(R.id.calendar_meeting_lv)).getChildAt(0);
        meetingTitle.findViewById(R.id.calendar_list_title_enter).performClick();
        open(calendar, HomePageActivity.class);
        // Toggling collapses the section, so the meeting's title is no longer among the screen's
        // texts.
        meetingTitle.findViewById(R.id.calendar_list_title_toggle).performClick();
        driver.settle();
        assertTrue(!AppDriver.texts(calendar).contains("全天值班"));

        GridView month = calendar.findViewById(R.id.calendar_month_gv);
        // Cell 0 is used unless today is the 1st, since a month starting on Sunday would put the
        // 1st in cell 0; then the last cell is taken, which is never the 1st of this month.
        int other = Calendar.getInstance().get(Calendar.DAY_OF_MONTH) == 1 ? month.getCount() - 1 : 0;
        month.performItemClick(month.getChildAt(other), other, other);
        driver.settle();
        assertTrue(!text(calendar, R.id.calendar_date).equals(today.replace('-', '.')));
        assertTrue(!AppDriver.texts(calendar).contains("全天值班"));
    }

    @Test
    public void aDayChosenAfterSwipingToAShorterMonthIsChosen() {
        CalendarActivity calendar = driver.launch(CalendarActivity.class, null);
        GridView month = calendar.findViewById(R.id.calendar_month_gv);
        // swipe on to a month whose last day sits beyond the cells of the month after it
        Calendar shown = Calendar.getInstance();
        shown.set(Calendar.DAY_OF_MONTH, 1);
        // Moves on until the shown month's last day lies beyond the next page's cells; e.g. a
        // 31-day month starting on Saturday has its last day in cell 36, while a 30-day month
        // starting on Tuesday has a page of only 35 cells.
        while (lastDayCell(shown) < cells((Calendar) nextMonth(shown))) {
            swipeLeft(month);
            shown = nextMonth(shown);
        }
        int last = lastDayCell(shown);
        // Chooses the last day, so that after the swipe the chosen cell index has no cell on the
        // new, shorter page.
        month.performItemClick(month.getChildAt(last), last, last);
        driver.settle();
        swipeLeft(month);

        month.performItemClick(month.getChildAt(10), 10, 10);
        driver.settle();
        Calendar chosen = nextMonth(shown);
        // Cell 10 holds day 11 minus the first weekday; e.g. a month starting on Tuesday (2) gives
        // day 9. As the weekday is at most 6, the day is at least 5 and always within the month.
        chosen.set(Calendar.DAY_OF_MONTH, 11 - firstWeekday(chosen));
        assertEquals(new SimpleDateFormat("yyyy.MM.dd").format(chosen.getTime()), text(calendar, R.id.calendar_date));
    }

    /** A finger flings right to left across the month. */
    private void swipeLeft(GridView month) {
        long time = SystemClock.uptimeMillis();
        float y = month.getHeight() / 2f;
        // Goes down at x 600, moves to 400 and lifts at 100 within 40 ms at mid-height; the
        // one-second wait lets the page change finish.
        month.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 600, y, 0));
        month.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_MOVE, 400, y, 0));
        month.dispatchTouchEvent(MotionEvent.obtain(time, time + 40, MotionEvent.ACTION_UP, 100, y, 0));
        driver.waitFor(Duration.ofSeconds(1));
    }

    private static Calendar nextMonth(Calendar c) {
        // Cloning leaves the caller's calendar unchanged, so the loop can still compare the shown
        // month with the next one.
        Calendar next = (Calendar) c.clone();
        next.add(Calendar.MONTH, 1);
        return next;
    }

    private static int firstWeekday(Calendar c) {
        Calendar first = (Calendar) c.clone();
        first.set(Calendar.DAY_OF_MONTH, 1);
        // Gives 0 for Sunday through 6 for Saturday, which is the cell index of day 1 on a page
        // that starts on Sunday.
        return first.get(Calendar.DAY_OF_WEEK) - 1;
    }

    private static int lastDayCell(Calendar c) {
        return firstWeekday(c) + c.getActualMaximum(Calendar.DAY_OF_MONTH) - 1;
    }

    /** Cells of a month's page: from Sunday of its first week to Saturday of its last. */
    private static int cells(Calendar c) {
        // Rounds the last day's cell up to whole weeks; e.g. a last cell of 31 gives (4 + 1) * 7 =
        // 35 cells.
        return (lastDayCell(c) / 7 + 1) * 7;
    }
}
