/*
 * Follows the app from its launcher activity through splash, introduction and device check to the
 * login screen, recording the class of each activity driver.follow moves through within a time
 * limit. It also checks that the settings file is written in readable form at start and read back
 * through SysUtil, that the splash keeps its built-in drawable when the server has no splash
 * image, and that a destroyed IntroduceActivity can be garbage collected. setUp deletes the cached
 * Welcome.png so each test starts without a kept splash image.
 */
package com.syvovio.camp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import com.syvovio.camp.common.config.Constant;
import com.syvovio.camp.common.utils.SysUtil;
import com.syvovio.camp.touchc.login.IntroduceActivity;
import com.syvovio.camp.touchc.login.LoginActivity;
import com.syvovio.camp.touchc.login.VerifyDeviceActivity;
import com.syvovio.camp.touchc.login.WelcomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.BackendServer;

/** The start: launcher, settings, splash, introduction and device check up to the login screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final AppDriver driver = new AppDriver();
    /**
     * Filled by the follow callbacks with one class per screen seen; the first test checks it in
     * two parts.
     */
    private final List<Class<?>> screens = new ArrayList<>();

    @Before
    public void setUp() {
        BackendServer.start();
        BackendServer.reset();
        AppDriver.prepareDevice();
        new File(Constant.FilePath.TEMP_PATH, "Welcome.png").delete();
    }

    @Test
    public void firstStartShowsSplashAndIntroductionThenChecksTheDeviceAndAsksForLogin() {
        // follow is given up to eight seconds, calls the lambda for each screen it passes and
        // returns the last one.
        Activity current = driver.follow(driver.launch(StartActivity.class, null), Duration.ofSeconds(8),
                activity -> screens.add(activity.getClass()));
        assertEquals(Arrays.asList(StartActivity.class, WelcomeActivity.class, IntroduceActivity.class), screens);
        // the splash image named by the animation call is kept for the next start
        assertTrue(new File(Constant.FilePath.TEMP_PATH, "Welcome.png").isFile());
        assertEquals(BackendServer.BASE + "/files/welcome.png", SysUtil.getSp().getString("WELCOME_AD_IMG", ""));

        ViewPager pager = current.findViewById(R.id.introduce_viewpager);
        // Jumps to the last page without animation, where introduce_btn is clicked.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
        driver.settle();
        current.findViewById(R.id.introduce_btn).performClick();
        current = driver.follow(current, Duration.ofSeconds(3), activity -> screens.add(activity.getClass()));
        // subList skips the first three entries; the second follow reports IntroduceActivity again
        // as its starting screen.
        assertEquals(Arrays.asList(IntroduceActivity.class, VerifyDeviceActivity.class, LoginActivity.class),
                screens.subList(3, screens.size()));
        assertEquals(LoginActivity.class, current.getClass());
        // The default is true, so false proves the app stored the flag.
        assertFalse(SysUtil.getSp().getBoolean("IS_FIRST_USE", true));
    }

    @Test
    public void settingsAreDecryptedAtStartAndReadThroughSysUtil() throws Exception {
        // Deleting the file first proves the start writes it again.
        new File(Constant.FilePath.DB_PATH, "TouchC.Data").delete();
        driver.launch(StartActivity.class, null);

        String plain = new String(Files.readAllBytes(new File(Constant.FilePath.DB_PATH, "TouchC.Data").toPath()), "UTF-8");
        assertTrue(plain.contains("animation=" + BackendServer.BASE + "/animation"));
        assertEquals(BackendServer.BASE + "/animation", SysUtil.getUrl("animation"));
        assertEquals(BackendServer.BASE + "/device/{deviceId}", SysUtil.getUrl("device"));
        assertEquals("camp-android", SysUtil.getProperty("AppKey"));
        // An unknown key gives an empty string, not null.
        assertEquals("", SysUtil.getUrl("no_such_key"));
    }

    @Test
    public void splashKeepsItsBuiltInImageAndMovesOnWhenTheServerAnswersAnError() {
        BackendServer.removeSplash();
        // A one-element array lets the lambda hand the resource id back to the test.
        int[] splashImage = {0};
        Activity current = driver.follow(driver.launch(StartActivity.class, null), Duration.ofSeconds(8), activity -> {
            screens.add(activity.getClass());
            if (activity instanceof WelcomeActivity) {
                ImageView ad = activity.findViewById(R.id.ivAd);
                // getCreatedFromResId gives the resource id the shown drawable was built from,
                // which must be the built-in image.
                splashImage[0] = shadowOf(ad.getDrawable()).getCreatedFromResId();
            }
        });
        assertEquals(IntroduceActivity.class, current.getClass());
        assertEquals(R.drawable.tc_introduce_ad, splashImage[0]);
        assertFalse(new File(Constant.FilePath.TEMP_PATH, "Welcome.png").exists());
        assertEquals("", SysUtil.getSp().getString("WELCOME_AD_IMG", ""));
    }

    @Test
    public void theIntroductionOnceClosedIsNotKeptByTheApp() {
        // setup takes the activity through create, start and resume.
        ActivityController<IntroduceActivity> introduction = Robolectric.buildActivity(IntroduceActivity.class).setup();
        WeakReference<Activity> closed = new WeakReference<>(introduction.get());
        introduction.pause().stop().destroy();
        // Dropping the controller leaves the weak reference as the only path to the activity.
        introduction = null;
        // Up to 20 rounds, stopping early once the activity is collected; idling the main looper
        // runs pending messages that may still refer to it.
        for (int i = 0; i < 20 && closed.get() != null; i++) {
            System.gc();
            ShadowLooper.idleMainLooper();
        }
        assertNull(closed.get());
    }
}
