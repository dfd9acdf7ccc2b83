package com.syvovio.camp;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.syvovio.camp.touchc.MainActivity;
import com.syvovio.camp.touchc.login.IntroduceActivity;
import com.syvovio.camp.touchc.login.LockSetupActivity;
import com.syvovio.camp.touchc.login.LoginActivity;
import com.syvovio.camp.touchc.messagebox.ModulesBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import stubserver.BackendServer;

/**
 * The start command (see README): starts the backend stand-in, launches the manifest's launcher
 * activity and follows the app as a user would, printing each screen's texts and writing a PNG of
 * it under target/start/, until the app waits for input. With -Dtour.account=ACCOUNT:PASSWORD it
 * goes on as that user: signs in, sets the lock pattern and opens the four tabs of the main screen, then a box of
 * articles of the message centre and its first article, and each screen of the personal tab; with -Dtour.app=NAME it
 * taps that app in the app tab instead and follows its first screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTour {
    private final AppDriver driver = new AppDriver();
    private int screens;

    @Test
    public void tour() {
        BackendServer.start();
        AppDriver.prepareDevice();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(org.robolectric.RuntimeEnvironment.getApplication(), StartActivity.class);
        Activity current = driver.follow(driver.launch(StartActivity.class, launcher), Duration.ofSeconds(8), this::show);
        if (current instanceof IntroduceActivity) {
            ViewPager pager = current.findViewById(R.id.introduce_viewpager);
            for (int page = 1; page < pager.getAdapter().getCount(); page++) {
                pager.setCurrentItem(page, false);
                driver.settle();
                show(current, "page " + (page + 1));
            }
            current.findViewById(R.id.introduce_btn).performClick();
            current = driver.follow(current, Duration.ofSeconds(3), this::show);
        }
        String account = System.getProperty("tour.account", "");
        if (!account.isEmpty() && current instanceof LoginActivity) {
            String[] userAndPassword = account.split(":", 2);
            AppDriver.type(current, R.id.login_userid_et, userAndPassword[0]);
            AppDriver.type(current, R.id.login_password_et, userAndPassword[1]);
            show(current, "filled in");
            current.findViewById(R.id.login_btn_text).performClick();
            current = driver.follow(current, Duration.ofSeconds(3), this::show);
            if (current instanceof LockSetupActivity) {
                for (int time = 0; time < 2; time++) {
                    AppDriver.drawPattern(current.findViewById(R.id.lock_pattern), 0, 3, 6, 7, 8);
                    driver.settle();
                    show(current, "pattern drawn " + (time + 1));
                }
                current = driver.follow(current, Duration.ofSeconds(3), this::show);
            }
            if (current instanceof MainActivity) {
                int[] tabs = {R.id.radio01, R.id.radio02, R.id.radio03, R.id.radio04};
                for (int tab = 0; tab < tabs.length; tab++) {
                    View radio = current.findViewById(tabs[tab]);
                    if (radio.isShown()) {
                        radio.performClick();
                        driver.waitFor(Duration.ofSeconds(2));
                        show(current, "tab " + (tab + 1) + " " + ((android.widget.TextView) radio).getText());
                    }
                }
                String app = System.getProperty("tour.app", "");
                if (!app.isEmpty()) {
                    current.findViewById(R.id.radio03).performClick();
                    driver.settle();
                    driver.tapApp(current, app);
                    current = driver.follow(current, Duration.ofSeconds(3), this::show);
                } else {
                    // the message centre's box of articles and its first article, then the personal tab's screens
                    current.findViewById(R.id.radio01).performClick();
                    ListView boxes = current.findViewById(R.id.message_list);
                    for (int i = 0; i < boxes.getAdapter().getCount(); i++) {
                        if ("SPECIAL".equals(((ModulesBean) boxes.getAdapter().getItem(i)).getModuleType())) {
                            boxes.performItemClick(null, i, i);
                            ListView articles = open(current).findViewById(R.id.message_list);
                            articles.performItemClick(null, 0, 0);
                            open(current);
                            break;
                        }
                    }
                    current.findViewById(R.id.radio04).performClick();
                    int[] entries = {R.id.rl_header, R.id.ll_myfiles, R.id.ll_news_collection, R.id.ll_scan, R.id.ll_probe,
                            R.id.ll_feedback, R.id.ll_setting, R.id.ll_about};
                    for (int entry : entries) {
                        current.findViewById(entry).performClick();
                        open(current);
                    }
                }
            }
        }
        System.out.println("== waiting for the user on " + current.getClass().getSimpleName());
    }

    private void show(Activity activity) {
        show(activity, null);
    }

    /** Opens and shows the screen the app has just started (from the given one or another). */
    private Activity open(Activity from) {
        Intent next = AppDriver.nextStarted();
        next = next != null ? next : org.robolectric.Shadows.shadowOf(from).getNextStartedActivity();
        Activity opened = driver.launch(AppDriver.activityClass(next), next);
        driver.settle();
        show(opened);
        return opened;
    }

    private void show(Activity activity, String step) {
        screens++;
        String name = activity.getClass().getSimpleName() + (step == null ? "" : " (" + step + ")");
        File png = AppDriver.screenshot(activity, new File(String.format("target/start/%02d-%s.png", screens,
                name.replaceAll("[^A-Za-z0-9]+", "-"))));
        System.out.println("== " + screens + " " + name + "  ->  " + png);
        for (String text : AppDriver.texts(activity)) {
            System.out.println("   " + text);
        }
        View web = activity.findViewById(R.id.webView);
        web = web != null ? web : activity.findViewById(R.id.menu_webView); // the sh container's page
        if (web instanceof android.webkit.WebView) { // a page: where it was loaded from
            org.robolectric.shadows.ShadowWebView page = org.robolectric.Shadows.shadowOf((android.webkit.WebView) web);
            System.out.println("   page: " + (page.getLastLoadedUrl() != null ? page.getLastLoadedUrl()
                    : page.getLastLoadDataWithBaseURL() == null ? "" : page.getLastLoadDataWithBaseURL().data
                    .replaceAll("(?s).*location\\.href=\"?([^\";]*).*", "$1").replace("\\/", "/")));
        }
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        if (toast != null) {
            System.out.println("   toast: " + toast);
        }
    }
}
