package com.syvovio.camp.approval;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.syvovio.camp.AppDriver;
import com.syvovio.camp.product.approval.MainActivity;
import com.syvovio.camp.product.approval.connect.StartActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubserver.BackendServer;

/** Drives the approval centre: the user 20150001 signs in, opens it, and works its screens. */
public class ApprovalDriver extends AppDriver {
    private final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();

    /** Fresh stand-in data, the phone, and the app's settings. */
    public ApprovalDriver() {
        BackendServer.start();
        BackendServer.reset();
        prepareDevice();
        startApp();
    }

    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("Approval_Mobile_Shared", Context.MODE_PRIVATE);
    }

    /** Signs in and enters the approval centre by its entrance, as the app tab does; returns its home. */
    public MainActivity home() {
        return enter(signIn("20150001", "sso123"));
    }

    /** Enters the approval centre from the signed-in main screen. */
    public MainActivity enter(Activity main) {
        launch(StartActivity.class, new Intent(main, StartActivity.class));
        return (MainActivity) started();
    }

    /** Launches the activity the app asked for last (dropping earlier requests). */
    public Activity started() {
        Intent last = null;
        for (Intent next = nextStarted(); next != null; next = nextStarted()) {
            last = next;
        }
        assertNotNull("no activity started", last);
        return launch(activityClass(last), last);
    }

    /** Launches the activity an activity (or one of its fragments) started for a result. */
    public Activity startedFrom(Activity parent) {
        Intent next = shadowOf(parent).getNextStartedActivity();
        assertNotNull("no activity started", next);
        return launch(activityClass(next), next);
    }

    @Override
    public <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        controllers.put(controller.get(), controller);
        settle();
        return controller.get();
    }

    /** Hands the finished child's result back to the activity (and fragment) that started it, which resumes. */
    public void returnResult(Activity parent, Activity child) {
        controllers.get(parent).pause();
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        controllers.get(parent).resume();
        settle();
    }

    public void tab(Activity home, int radioId) {
        home.findViewById(radioId).performClick();
        settle();
    }

    /** Waits out the approval screens' loading dialogs (they close a second after the answer). */
    public void pause() {
        waitFor(Duration.ofSeconds(2));
    }

    public void click(View view) {
        view.performClick();
        settle();
    }

    public void clickItem(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        settle();
    }

    /** Scrolls the list to its end, drags its pull-to-refresh view up and lets go: the next page loads. */
    public void pullUp(ListView list) {
        list.setSelection(list.getCount() - 1);
        settle();
        View pullToRefreshView = (View) list.getParent();
        float slop = 50 * pullToRefreshView.getResources().getDisplayMetrics().density;
        float y = pullToRefreshView.getHeight() - 10;
        long t = SystemClock.uptimeMillis();
        pullToRefreshView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y, 0));
        pullToRefreshView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, y - slop, 0));
        pullToRefreshView.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, y - 3 * slop, 0));
        pullToRefreshView.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, y - 3 * slop, 0));
        settle();
    }

    public static void type(View field, String text) {
        ((EditText) field).setText(text);
    }

    public static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** The latest toast's text, that of the approval centre's own toast view included. */
    public static String toast() {
        android.widget.Toast latest = ShadowToast.getLatestToast();
        if (latest != null && latest.getView() != null && latest.getView().findViewById(com.syvovio.camp.R.id.text0) != null) {
            return text(latest.getView().findViewById(com.syvovio.camp.R.id.text0));
        }
        CharSequence t = ShadowToast.getTextOfLatestToast();
        return t == null ? null : t.toString();
    }

    /** The texts a list's rows show, row by row. */
    public static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            List<String> texts = new ArrayList<>();
            collectTexts(list.getAdapter().getView(i, null, list), texts);
            rows.add(String.join(" ", texts));
        }
        return rows;
    }

    /** The texts of a view tree, hidden views included. */
    public static void collectTexts(View view, List<String> texts) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    public static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", d);
        return d;
    }

    /** Answers the latest password dialog (EIAP's or OA's). */
    public void answerPassword(String password) {
        type(dialog().findViewById(com.syvovio.camp.R.id.et_password), password);
        clickInDialog(com.syvovio.camp.R.id.btn_confirm);
        pause();
    }

    /** The home's EIAP tab, signed in to EIAP through its password dialog. */
    public void eiapTab(Activity home) {
        tab(home, com.syvovio.camp.R.id.radio04);
        answerPassword("sso123");
    }

    /** The file was downloaded and handed to a viewer app. */
    public static void assertOpened(Activity activity, File file) {
        assertTrue(file + " downloaded", file.isFile());
        assertEquals(file.getAbsolutePath(), shadowOf(activity).getNextStartedActivity().getData().getPath());
    }

    /** Clicks the view of that id in the latest dialog. */
    public void clickInDialog(int id) {
        dialog().findViewById(id).performClick();
        settle();
    }

    public static void assertShown(View view, boolean shown) {
        assertEquals(view + " shown", shown, view.getVisibility() == View.VISIBLE);
    }
}
