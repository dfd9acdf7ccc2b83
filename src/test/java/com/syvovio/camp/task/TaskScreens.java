package com.syvovio.camp.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.syvovio.camp.AppDriver;
import com.syvovio.camp.R;
import com.syvovio.camp.common.utils.SysUtil;
import com.syvovio.camp.product.phonebook.main.label.AddMemberActivity;
import com.syvovio.camp.product.task.view.WheelView;

import com.syvovio.camp.message.MessageCentreTest;
import com.syvovio.camp.touchc.MainActivity;
import com.syvovio.camp.touchc.messagebox.MessageListActivity;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubserver.BackendServer;

/**
 * The task screens as a signed-in user moves through them: the stand-in reset, the user that sign-in
 * leaves in the preferences, and each screen opened from the one that started it, its result handed back.
 */
public abstract class TaskScreens {
    protected final AppDriver driver = new AppDriver();
    private final Map<Activity, ShadowActivity.IntentForResult> callers = new HashMap<>();
    private final Map<Activity, Activity> parents = new HashMap<>();

    @Before
    public void setUp() {
        BackendServer.start();
        BackendServer.reset();
        AppDriver.prepareDevice();
        driver.startApp();
        signedInAs("20150001", "张三");
    }

    /** The user sign-in stored (USER_ID, USER_NAME), as the task module reads it. */
    protected static void signedInAs(String id, String name) {
        SysUtil.getSp().edit().putString("USER_ID", id).putString("USER_NAME", name).commit();
    }

    /** Signs in as 张三 (20150001, the CH_SSO user), taps the app of that name in the app tab and opens its first screen. */
    protected <T extends Activity> T openApp(String name, Class<T> type) {
        MainActivity main = driver.signIn("20150001", "sso123");
        main.findViewById(R.id.radio03).performClick();
        driver.settle();
        driver.tapApp(main, name);
        return open(main, type);
    }

    /** Signs in as 张三, taps the box of that name in the message tab and its message of that title; returns what the message opens. */
    protected Intent openMessage(String box, String title) {
        MainActivity main = driver.signIn("20150001", "sso123");
        driver.waitFor(Duration.ofSeconds(1));
        MessageListActivity list = driver.launch(MessageListActivity.class, MessageCentreTest.tapBox(main, box));
        return MessageCentreTest.tapRow(list, title);
    }

    /** The class names of the services started since the last call. */
    protected static List<String> startedServices() {
        List<String> services = new ArrayList<>();
        for (Intent s; (s = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            services.add(s.getComponent().getClassName());
        }
        return services;
    }

    /**
     * Waits (in real time, up to maxMillis) for the reminder service's thread to post a notification,
     * then stops the service and its thread; returns the notifications shown.
     */
    protected static List<Notification> notified(ServiceController<? extends Service> service, long maxMillis)
            throws InterruptedException {
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        for (long end = System.currentTimeMillis() + maxMillis; shown.isEmpty() && System.currentTimeMillis() < end; ) {
            Thread.sleep(500);
            shown = shadowOf(notifications).getAllNotifications();
        }
        Object thread = ReflectionHelpers.getField(service.get(), "messageThread");
        service.destroy();
        ((Thread) thread).interrupt();
        return shown;
    }

    /** The screen `from` started last; one started for a result remembers the request. */
    protected <T extends Activity> T open(Activity from, Class<T> type) {
        ShadowActivity.IntentForResult forResult = shadowOf(from).peekNextStartedActivityForResult();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(type.getSimpleName() + " was not started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T screen = driver.launch(type, intent);
        if (forResult != null && forResult.intent.filterEquals(intent)) {
            shadowOf(from).getNextStartedActivityForResult();
            callers.put(screen, forResult);
            parents.put(screen, from);
        }
        return screen;
    }

    /** The screen has closed itself: its result goes to the screen that asked for it. */
    protected void closed(Activity screen) {
        assertTrue(screen.getClass().getSimpleName() + " is still open", screen.isFinishing());
        shadowOf(parents.get(screen)).callOnActivityResult(callers.get(screen).requestCode,
                shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        driver.settle();
    }

    /**
     * Adds members as the phonebook's member picker (AddMemberActivity) does: the form starts it for
     * request 4 and gets back result 10 with the chosen members as "jsonarray", [{"name","id"}], handed
     * back here as the picker returns it (pickFavourites goes through the picker itself).
     */
    void pickMembers(Activity form, boolean many, String jsonarray) {
        form.findViewById(R.id.rw_add_executor).findViewById(R.id.circleImage).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(form).getNextStartedActivityForResult();
        shadowOf(form).getNextStartedActivity();
        assertEquals(AddMemberActivity.class.getName(), picker.intent.getComponent().getClassName());
        assertEquals(4, picker.requestCode);
        assertEquals(many, picker.intent.getBooleanExtra("flag", !many));
        shadowOf(form).callOnActivityResult(4, 10, new Intent().putExtra("jsonarray", jsonarray));
        driver.settle();
    }

    /** In the member picker the form just started: taps these rows of the favourites, saves; the form gets them. */
    protected void pickFavourites(Activity form, int... rows) {
        AddMemberActivity picker = open(form, AddMemberActivity.class);
        for (int row : rows) {
            ((ListView) picker.findViewById(R.id.listview_common_contact)).performItemClick(null, row, row);
        }
        click(picker, R.id.iv_save);
        closed(picker);
    }

    /** Opens the date-time wheels of the screen (unless opener is 0), moves them one year on and confirms. */
    void pickNextYear(Activity screen, int opener) {
        if (opener != 0) {
            click(screen, opener);
        }
        WheelView year = screen.findViewById(R.id.year);
        year.setCurrentItem(year.getCurrentItem() + 1);
        click(screen, R.id.timepicker_done);
    }

    protected void click(Activity screen, int id) {
        assertTrue(screen.findViewById(id).performClick());
        driver.settle();
    }

    /** Taps the visible view (under root) that shows exactly this text. */
    protected void tap(View root, String text) {
        View view = find(root, text);
        assertNotNull("no view shows " + text, view);
        assertTrue(view.performClick());
        driver.settle();
    }

    protected static View find(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            View clickable = view;
            while (!clickable.isClickable() && clickable.getParent() instanceof View) {
                clickable = (View) clickable.getParent();
            }
            return clickable;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
