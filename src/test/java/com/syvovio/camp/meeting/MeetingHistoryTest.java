/*
 * Drives the meeting history and rank screens from the meeting home, using the MeetingScreens
 * helpers (click, open, choose, tapRow, text) and the shared driver. The first test goes home →
 * history list → detail → back. It checks that saving a summary on the detail screen changes the
 * tag the list shows once the detail has closed. The second test opens the rank screen and reads
 * the bar values held by its StickView.
 */
package com.syvovio.camp.meeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.syvovio.camp.AppDriver;
import com.syvovio.camp.R;
import com.syvovio.camp.product.meeting.main.HomePageActivity;
import com.syvovio.camp.product.meeting.main.MeetingDetailActivity;
import com.syvovio.camp.product.meeting.main.MeetingHistoryListActivity;
import com.syvovio.camp.product.meeting.main.MeetingRankActivity;
import com.syvovio.camp.product.meeting.view.StickView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** Past meetings, received and sponsored, with the summary the sponsor writes afterwards; the monthly rank. */
@RunWith(RobolectricTestRunner.class)
public class MeetingHistoryTest extends MeetingScreens {

    @Test
    public void aSummaryWrittenForAPastMeetingClearsItsTagInMyRecords() {
        HomePageActivity home = driver.launch(HomePageActivity.class, null);
        click(home, R.id.history_liner);
        // open takes the activity the home has just started, so the click on history_liner must
        // come first. The list reference kept here is read again after the detail closes.
        MeetingHistoryListActivity history = open(home, MeetingHistoryListActivity.class);
        ListView list = history.findViewById(R.id.history_list);
        List<String> texts = AppDriver.texts(history);
        // The history screen opens on received meetings, a cancelled one among them, before the
        // drop-down switches it to sponsored ones.
        assertTrue(texts.toString(), texts.containsAll(List.of("我收到的会议", "年度规划会", "已取消", "部门分享会")));

        click(history, R.id.hy_my_history_click);
        choose("我发起的会议");
        // the meeting held an hour ago, then the four monthly meetings two months back, the last of them
        // without a summary either
        assertEquals(5, list.getCount());
        // getChildAt reads laid-out rows, so index 0 is the first visible row. Rows 0 and 1 still
        // lack a summary and carry the tag; row 2 has one and hides it.
        View held = list.getChildAt(0);
        assertEquals("值班交接", text(held, R.id.hy_title));
        assertEquals("待写纪要", text(held, R.id.hy_history_tag));
        assertEquals("待写纪要", text(list.getChildAt(1), R.id.hy_history_tag));
        assertEquals(View.INVISIBLE, list.getChildAt(2).findViewById(R.id.hy_history_tag).getVisibility());

        tapRow(list, "值班交接");
        MeetingDetailActivity detail = open(history, MeetingDetailActivity.class);
        // The answer buttons are hidden for a meeting the user sponsored, so only the summary part
        // of the detail is used.
        assertEquals(View.GONE, detail.findViewById(R.id.hy_detail_bottom_rg).getVisibility());
        click(detail, R.id.hy_summary_save_ll);
        // A save with an empty summary is refused by a toast, so the save has to be clicked again
        // after typing.
        assertEquals("请填写会议纪要", ShadowToast.getTextOfLatestToast().toString());
        AppDriver.type(detail, R.id.hy_summary_edit, "交接了本周的值班事项");
        click(detail, R.id.hy_summary_save_ll);
        assertEquals("会议纪要已保存", ShadowToast.getTextOfLatestToast().toString());
        assertEquals("交接了本周的值班事项", text(detail, R.id.hy_summary));
        detail.finish();
        // The same list object is read again after the detail has finished. Row 0 now hides its
        // tag, so returning to the history screen refreshes its rows.
        closed(detail);
        assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.hy_history_tag).getVisibility());
    }

    @Test
    public void rankShowsThisMonthsRankAndBarsScaledToTheRanksOfTheLastMonths() {
        HomePageActivity home = driver.launch(HomePageActivity.class, null);
        click(home, R.id.rank_relat);
        MeetingRankActivity rank = open(home, MeetingRankActivity.class);

        assertEquals(View.VISIBLE, rank.findViewById(R.id.rank_data_ll).getVisibility());
        // The rank on the home counter and the rank on the rank screen must be the same text.
        assertEquals(text(home, R.id.rank_count), text(rank, R.id.rank_tv));
        // last month 张三 ranks 14th of 15, the month before 1st: the scale runs from rank 20 (no bar) to 0
        int[] bars = ReflectionHelpers.getField((StickView) rank.findViewById(R.id.rank_stick_view), "progress");
        // progress is a private int array read by reflection. A rank r maps to (20 - r) * 100 /
        // 20: rank 14 gives 600 / 20 = 30, rank 1 gives 1900 / 20 = 95. Index 4 is last month and
        // index 3 the month before.
        assertEquals((20 - 14) * 100 / 20, bars[4]);
        assertEquals((20 - 1) * 100 / 20, bars[3]);
    }
}
