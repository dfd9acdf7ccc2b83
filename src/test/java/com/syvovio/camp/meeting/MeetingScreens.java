package com.syvovio.camp.meeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.syvovio.camp.R;
import com.syvovio.camp.product.phonebook.main.label.AddMemberActivity;
import com.syvovio.camp.task.TaskScreens;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import stubserver.BackendServer;

/** The meeting and calendar screens as 张三 (20150001) moves through them, on the task screens' helpers. */
public abstract class MeetingScreens extends TaskScreens {

    /**
     * Adds participants with the phonebook's member picker (AddMemberActivity, issue 11's): a touch on
     * the add button starts it for request 0, many members and both tabs, and it answers result 10
     * with the chosen members as "jsonarray", [{"name","id"}]. The picker is not in this build yet, so
     * its answer is handed back as it returns it.
     */
    void pickParticipants(Activity form, String jsonarray) {
        View add = form.findViewById(R.id.add_part).findViewById(R.id.circleImage);
        long time = SystemClock.uptimeMillis();
        add.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, 10, 0));
        ShadowActivity.IntentForResult picker = shadowOf(form).getNextStartedActivityForResult();
        shadowOf(form).getNextStartedActivity();
        assertEquals(AddMemberActivity.class.getName(), picker.intent.getComponent().getClassName());
        assertEquals(0, picker.requestCode);
        assertEquals(true, picker.intent.getBooleanExtra("flag", false));
        assertEquals(true, picker.intent.getBooleanExtra("tab", false));
        shadowOf(form).callOnActivityResult(0, 10, new Intent().putExtra("jsonarray", jsonarray));
        driver.settle();
    }

    /** Taps the entry of the drop-down shown last. */
    void choose(String text) {
        tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), text);
    }

    /** Taps the row of the list that shows this text (a row with its own listener, or as an item of the list). */
    void tapRow(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (find(row, text) != null) {
                int position = list.getFirstVisiblePosition() + i;
                if (!(row.hasOnClickListeners() && row.performClick())) {
                    list.performItemClick(row, position, list.getItemIdAtPosition(position));
                }
                driver.settle();
                return;
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    /** A finger drags the pull view by dy (down > 0 refreshes, up < 0 loads more) and lets go. */
    void drag(View pull, float dy) {
        float slop = 50 * pull.getResources().getDisplayMetrics().density;
        long time = SystemClock.uptimeMillis();
        float y = dy > 0 ? 10 : pull.getHeight() - 10;
        pull.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, y, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, 100, y + Math.signum(dy) * slop, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_MOVE, 100, y + dy, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(time, time + 150, MotionEvent.ACTION_UP, 100, y + dy, 0));
        driver.settle();
    }

    /** Another user organises a meeting through the stand-in's hy_save (as their app would); returns its id. */
    static String organised(String sponsorId, String sponsorName, String title, String start, String end,
                            String membersJson) throws Exception {
        String body = "{\"conference_title\":\"" + title + "\",\"conference_address\":\"三楼会议室\",\"conference_note\":\"\","
                + "\"sponsor_user_id\":\"" + sponsorId + "\",\"sponsor_user_name\":\"" + sponsorName + "\","
                + "\"conference_start_time\":\"" + start + "\",\"conference_end_time\":\"" + end + "\","
                + "\"conference_bg_color\":\"ff93da63\",\"conference_member\":" + membersJson + "}";
        HttpURLConnection http = (HttpURLConnection) new URL(BackendServer.BASE + "/hy_save").openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        try (OutputStream out = http.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        String answer = new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        String id = com.alibaba.fastjson.JSON.parseObject(answer).getString("data");
        assertNotNull(answer, id);
        return id;
    }
}
