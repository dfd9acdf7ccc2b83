/*
 * Robolectric tests cover the lock pattern screens and the LOCK_CONTROL preferences they share.
 * LOGIN_LOCK_KEY holds the drawn cell indexes as a string, and LOGIN_WAY is read back as 0 after a
 * reset, 1 after choosing account login and 2 with a pattern set. launchSetup opens
 * LockSetupActivity directly. launchConfirm stores a cloud user and a pattern so that
 * LoginActivity forwards to LockConfirmActivity. draw feeds a cell sequence through
 * AppDriver.drawPattern and settles, so toasts, indicator text and started intents can be read
 * right after.
 */
package com.syvovio.camp;

import static com.syvovio.camp.AppDriver.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.syvovio.camp.common.modules.LockPatternView;
import com.syvovio.camp.common.utils.SysUtil;
import com.syvovio.camp.touchc.MainActivity;
import com.syvovio.camp.touchc.login.LockConfirmActivity;
import com.syvovio.camp.touchc.login.LockSetupActivity;
import com.syvovio.camp.touchc.login.LoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stubserver.BackendServer;

/** The lock pattern: setting it after login, and unlocking with it at the next start. */
@RunWith(RobolectricTestRunner.class)
public class LockPatternTest {
    /**
     * Cell indexes in drawing order; they are saved joined as one string, so this pattern is
     * stored as "03678".
     */
    private static final int[] PATTERN = {0, 3, 6, 7, 8};
    private final AppDriver driver = new AppDriver();
    private SharedPreferences lock;

    @Before
    public void setUp() {
        BackendServer.start();
        BackendServer.reset();
        AppDriver.prepareDevice();
        driver.startApp();
        lock = RuntimeEnvironment.getApplication().getSharedPreferences("LOCK_CONTROL", Context.MODE_PRIVATE);
    }

    @Test
    public void patternDrawnTwiceIsSavedAndOpensTheMainScreen() {
        // Stale values are stored first, so the asserts below prove the setup screen clears them
        // when it opens.
        lock.edit().putString("LOGIN_LOCK_KEY", "012").putInt("LOGIN_WAY", 2).commit();
        Activity setup = launchSetup();
        assertEquals("", lock.getString("LOGIN_LOCK_KEY", null));
        assertEquals(0, lock.getInt("LOGIN_WAY", -1));

        draw(setup, PATTERN);
        // A valid first drawing moves the indicator to the confirm step.
        assertEquals("第二步，确认手势锁", indicator(setup));
        draw(setup, PATTERN);
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(setup.isFinishing());
        assertEquals("03678", lock.getString("LOGIN_LOCK_KEY", null));
        // The second matching drawing writes the key and sets the pattern mode, 2.
        assertEquals(2, lock.getInt("LOGIN_WAY", -1));
    }

    @Test
    public void tooShortPatternIsRefusedAndAMismatchStartsOver() {
        Activity setup = launchSetup();
        // Two cells are too few: the screen shows its too-short toast and stays on the first step.
        draw(setup, 0, 1);
        assertEquals(setup.getString(R.string.lockpattern_recording_incorrect_too_short),
                ShadowToast.getTextOfLatestToast());
        assertEquals("第一步，设置手势锁", indicator(setup));

        draw(setup, PATTERN);
        // The same cells in reverse order count as a different pattern, since the key keeps the
        // drawing order.
        draw(setup, 8, 7, 6, 3, 0);
        assertEquals("两次手势密码设置不一致，请重新设置！", ShadowToast.getTextOfLatestToast());
        // The indicator is read after a second because the screen returns to the first step only
        // after a delay.
        driver.waitFor(Duration.ofSeconds(1));
        assertEquals("第一步，设置手势锁", indicator(setup));
        // the first pattern was dropped: the next one drawn twice is the key
        draw(setup, 2, 4, 6);
        draw(setup, 2, 4, 6);
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("246", lock.getString("LOGIN_LOCK_KEY", null));
    }

    @Test
    public void storedPatternUnlocksToTheMainScreen() {
        Activity confirm = launchConfirm();
        draw(confirm, PATTERN);
        Intent main = nextStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The main screen is told that it came from the lock check through the "from" extra.
        assertEquals("LockConfirmActivity", main.getStringExtra("from"));
        assertEquals("03678", lock.getString("LOGIN_LOCK_KEY", null));
    }

    @Test
    public void fourMissesClearThePatternAndAskForTheAccountLogin() {
        Activity confirm = launchConfirm();
        // Each miss lowers the remaining tries: misses 1, 2 and 3 show 3, 2 and 1, computed as 4 -
        // miss.
        for (int miss = 1; miss <= 3; miss++) {
            draw(confirm, 8, 7, 6, 3, 0);
            assertEquals("手势密码不对,还有" + (4 - miss) + "次机会！", ShadowToast.getTextOfLatestToast());
            // The pause lets the screen clear the wrong drawing before the next one.
            driver.waitFor(Duration.ofMillis(600));
        }
        assertNull(nextStarted());
        // The fourth miss clears the stored key and mode and sends the user to account login.
        draw(confirm, 2, 4, 6);
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("", lock.getString("LOGIN_LOCK_KEY", null));
        assertEquals(0, lock.getInt("LOGIN_WAY", -1));
    }

    @Test
    public void accountLoginChosenInsteadOfThePattern() {
        Activity confirm = launchConfirm();
        confirm.findViewById(R.id.login_way_input).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        // Choosing account login sets the mode to 1 but keeps the stored key.
        assertEquals(1, lock.getInt("LOGIN_WAY", -1));
        assertEquals("03678", lock.getString("LOGIN_LOCK_KEY", null));
    }

    /** LockSetupActivity as the app starts it after a login. */
    private Activity launchSetup() {
        return driver.launch(LockSetupActivity.class, new Intent(RuntimeEnvironment.getApplication(), LockSetupActivity.class));
    }

    /** A cloud user with a stored pattern comes back: the login screen hands over to LockConfirmActivity. */
    private Activity launchConfirm() {
        // These preferences make LoginActivity treat the user as a returning cloud user with a
        // pattern.
        SysUtil.getSp().edit().putString("USER_IDENTITY", "USER").putString("CLOUD_USER_PHONENUMBER", "13800000004")
                .putString("CLOUD_USER_NICKNAME", "赵六").commit();
        lock.edit().putString("LOGIN_LOCK_KEY", "03678").putInt("LOGIN_WAY", 2).commit();
        Activity login = driver.launch(LoginActivity.class, new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        // LoginActivity finishes itself after forwarding to the lock check.
        assertTrue(login.isFinishing());
        Intent intent = nextStarted();
        assertEquals(LockConfirmActivity.class.getName(), intent.getComponent().getClassName());
        return driver.launch(LockConfirmActivity.class, intent);
    }

    private static String indicator(Activity setup) {
        return ((TextView) setup.findViewById(R.id.indicatorTextView)).getText().toString();
    }

    private void draw(Activity activity, int... cells) {
        LockPatternView view = activity.findViewById(R.id.lock_pattern);
        // Drawing needs a laid-out view with a real size, so a zero-size view fails here rather
        // than inside the drawing.
        assertTrue(view.getWidth() > 0 && view.getHeight() > 0);
        AppDriver.drawPattern(view, cells);
        driver.settle();
    }
}
