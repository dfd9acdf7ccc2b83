package com.syvovio.camp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.syvovio.camp.common.modules.LockPatternView;
import com.syvovio.camp.touchc.application.PluginAppInfo;
import com.syvovio.camp.touchc.MainActivity;
import com.syvovio.camp.touchc.login.LoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives the app under Robolectric as a user would see it: the device it runs on, the activities
 * it starts one after another, the looper it waits on, and what each screen shows.
 */
public class AppDriver {
    public static final String DEVICE_ID = "860000000000001";
    private final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();

    /** The phone: a device id, mounted storage, and the permissions granted at install. */
    public static void prepareDevice() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(DEVICE_ID);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    public <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        controllers.add(controller);
        settle();
        return controller.get();
    }

    /** Launches StartActivity (it decrypts the settings) and drops the activities it asks for: the splash is not followed. */
    public void startApp() {
        launch(StartActivity.class, null);
        while (nextStarted() != null) {
            // dropped
        }
    }

    /** A user who signed out before (LOGIN_WAY 1: no lock pattern) signs in on the login screen and reaches the main screen. */
    public MainActivity signIn(String account, String password) {
        RuntimeEnvironment.getApplication().getSharedPreferences("LOCK_CONTROL", Context.MODE_PRIVATE).edit()
                .putInt("LOGIN_WAY", 1).commit();
        LoginActivity login = launch(LoginActivity.class, null);
        type(login, R.id.login_userid_et, account);
        type(login, R.id.login_password_et, password);
        login.findViewById(R.id.login_btn_text).performClick();
        Activity current = follow(login, Duration.ofSeconds(2), activity -> { });
        assertEquals(MainActivity.class, current.getClass());
        return (MainActivity) current;
    }

    /**
     * Runs the main looper until background callbacks stop arriving for a while (a second: room
     * for a loaded two-core machine to answer a request to the stand-in).
     */
    public void settle() {
        long quietSince = System.currentTimeMillis();
        long end = quietSince + 15000;
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 1000) {
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
                quietSince = System.currentTimeMillis();
            }
            sleep(20);
        }
    }

    /** Lets the app's clock run, as a user waiting on a screen, then settles. */
    public void waitFor(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        settle();
    }

    /**
     * Follows the activities the app starts, giving timed screens up to maxWait of app time, and
     * returns the one left waiting for the user.
     */
    public Activity follow(Activity current, Duration maxWait, Screen onScreen) {
        onScreen.show(current);
        Duration waited = Duration.ZERO;
        while (true) {
            Intent next = nextStarted();
            if (next == null && current != null) {
                next = shadowOf(current).getNextStartedActivity();
            }
            if (next == null) {
                if (waited.compareTo(maxWait) >= 0) {
                    return current;
                }
                waitFor(Duration.ofSeconds(1));
                waited = waited.plusSeconds(1);
                continue;
            }
            current = launch(activityClass(next), next);
            waited = Duration.ZERO;
            onScreen.show(current);
        }
    }

    /** The application's next started activity intent, or null. */
    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The activity class an intent names. */
    @SuppressWarnings("unchecked")
    public static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The names of the apps in the app tab's grid, in order. */
    public static List<String> gridNames(Activity main) {
        GridView grid = main.findViewById(R.id.gv_office);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            names.add(((PluginAppInfo) grid.getAdapter().getItem(i)).getAppName());
        }
        return names;
    }

    /** Taps the app of that name in the app tab's grid (the tab shown), as a user would. */
    public void tapApp(Activity main, String name) {
        GridView grid = main.findViewById(R.id.gv_office);
        int position = gridNames(main).indexOf(name);
        grid.setSelection(position); // scrolled into view first, as a finger would
        settle();
        View cell = grid.getChildAt(position - grid.getFirstVisiblePosition());
        grid.performItemClick(cell, position, grid.getAdapter().getItemId(position));
        settle();
    }

    /** Types the text into the activity's edit field. */
    public static void type(Activity activity, int viewId, String text) {
        ((EditText) activity.findViewById(viewId)).setText(text);
    }

    /** Touches the cells (row * 3 + column) in order, as a finger would. */
    public static void drawPattern(LockPatternView view, int... cells) {
        long time = SystemClock.uptimeMillis();
        for (int i = 0; i < cells.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 50, action, x(view, cells[i]), y(view, cells[i]), 0));
        }
        int last = cells[cells.length - 1];
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + cells.length * 50, MotionEvent.ACTION_UP,
                x(view, last), y(view, last), 0));
    }

    private static float x(View view, int cell) {
        float width = (view.getWidth() - view.getPaddingLeft() - view.getPaddingRight()) / 3f;
        return view.getPaddingLeft() + (cell % 3 + 0.5f) * width;
    }

    private static float y(View view, int cell) {
        float height = (view.getHeight() - view.getPaddingTop() - view.getPaddingBottom()) / 3f;
        return view.getPaddingTop() + (cell / 3 + 0.5f) * height;
    }

    /** Every text a user can see on the screen, in layout order, hints of empty fields included. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof EditText && ((EditText) view).getText().length() == 0
                && ((EditText) view).getHint() != null) {
            texts.add("[" + ((EditText) view).getHint() + "]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Draws the activity's window into a PNG. */
    public static File screenshot(Activity activity, File file) {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return file;
    }

    public interface Screen {
        void show(Activity activity);
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
