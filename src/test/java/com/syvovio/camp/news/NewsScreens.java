package com.syvovio.camp.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.syvovio.camp.AppDriver;
import com.syvovio.camp.R;
import com.syvovio.camp.common.utils.SysUtil;
import com.syvovio.camp.touchc.MainActivity;

import org.junit.Before;

import stubserver.BackendServer;

/**
 * The news, subscription and report screens as a user moves through them: the stand-in reset, the
 * signed-in user, each screen opened from the one that started it, and the finger on a list.
 */
public abstract class NewsScreens {
    final AppDriver driver = new AppDriver();

    @Before
    public void setUp() {
        BackendServer.start();
        BackendServer.reset();
        AppDriver.prepareDevice();
        driver.startApp();
    }

    /** Signs in as 张三 (CH_SSO) and opens the app tab. */
    MainActivity appTab() {
        MainActivity main = driver.signIn("20150001", "sso123");
        main.findViewById(R.id.radio03).performClick();
        driver.settle();
        return main;
    }

    /** The user sign-in stores (USER_ID, CLOUD_USER_ID), for a screen opened without signing in. */
    static void signedIn() {
        SysUtil.getSp().edit().putString("USER_ID", "20150001").putString("CLOUD_USER_ID", "c0001").commit();
    }

    /** The screen `from` (or anything of the app) started last, opened. */
    <T extends Activity> T open(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(type.getSimpleName() + " was not started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return driver.launch(type, intent);
    }

    /** Taps the visible text view (under root) that shows exactly this text. */
    void tap(View root, String text) {
        TextView view = find(root, text);
        assertNotNull("no view shows " + text, view);
        View clickable = view;
        while (!clickable.isClickable() && clickable.getParent() instanceof View) {
            clickable = (View) clickable.getParent();
        }
        assertTrue(clickable.performClick());
        driver.settle();
    }

    static TextView find(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A finger scrolls the list to its top (or end), pulls the refresh view down (its header) or up (its footer) and lets go. */
    void pull(ViewGroup view, boolean down) {
        ListView list = (ListView) view.getChildAt(1);
        list.setSelection(down ? 0 : list.getAdapter().getCount() - 1);
        driver.settle();
        list.scrollListBy(down ? 0 : list.getHeight());
        driver.settle();
        float step = (down ? 50 : -50) * view.getResources().getDisplayMetrics().density;
        float y = view.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, 100, y + step, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_MOVE, 100, y + 6 * step, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 150, MotionEvent.ACTION_UP, 100, y + 6 * step, 0));
        driver.settle();
    }
}
