/*
 * Drives the signed-in main screen through Robolectric against the local BackendServer. Each test
 * first calls signIn, which fills in and submits the login screen, keeps that login activity in a
 * field and returns the MainActivity intent the login screen started; the test then launches that
 * intent itself. The tests check what the token chain writes to the app's shared preferences, what
 * the tabs show once the loading or retry panel is gone, how back presses finish every open
 * screen, and which activity each personal-tab entry starts. Before every test, setUp starts and
 * resets the server, prepares the device and starts the app.
 */
package com.syvovio.camp;

import static com.syvovio.camp.AppDriver.nextStarted;
import static com.syvovio.camp.AppDriver.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;

import com.syvovio.camp.common.utils.SysUtil;
import com.syvovio.camp.touchc.MainActivity;
import com.syvovio.camp.touchc.login.LoginActivity;
import com.syvovio.camp.touchc.modules.myfiles.MyFilesActivity;
import com.syvovio.camp.touchc.modules.scan.ScanActivity;
import com.syvovio.camp.touchc.personal.AboutActivity;
import com.syvovio.camp.touchc.personal.FeedBackActivity;
import com.syvovio.camp.touchc.personal.ProbeActivity;
import com.syvovio.camp.touchc.personal.SettingActivity;
import com.syvovio.camp.touchc.personal.collection.MyCollectionActivity;
import com.syvovio.camp.touchc.personal.detail.PersonalInfoActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubserver.BackendServer;

/** The main screen after sign-in: the token chain, the four tabs, the retry panel, back to exit, the personal tab. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * One driver per test instance, used to launch screens and for the settle and waitFor steps
     * between actions.
     */
    private final AppDriver driver = new AppDriver();
    /**
     * Set by signIn, so the back-press test can check that the login screen left under the main
     * screen is finished too.
     */
    private Activity login;

    @Before
    public void setUp() {
        // The server is started and reset before the device is prepared and the app started, so
        // the app's first requests in each test reach a server in its reset state.
        BackendServer.start();
        BackendServer.reset();
        AppDriver.prepareDevice();
        driver.startApp();
    }

    @Test
    public void ssoUserGetsTheTokenChainStoredAndSeesEachTabsFirstScreen() {
        Intent toMain = signIn("20150001", "sso123");
        // Read right after sign-in and before MainActivity runs, so the later assertNotEquals
        // proves the main screen's token chain replaced the login-time token.
        String loginToken = SysUtil.getSp().getString("X-CH-TouchC-Token", "");
        MainActivity main = driver.launch(MainActivity.class, toMain);

        SharedPreferences sp = SysUtil.getSp();
        assertNotEquals(loginToken, sp.getString("X-CH-TouchC-Token", ""));
        assertEquals("张三", sp.getString("USER_NAME", ""));
        assertEquals("zhangsan@example.com", sp.getString("USER_EMAIL", ""));
        assertEquals("D100", sp.getString("USER_DEPTID", ""));
        assertEquals("信息技术部", sp.getString("USER_DEPTNAME", ""));
        assertEquals("工程师", sp.getString("USER_PLANS", ""));
        assertEquals("c0001", sp.getString("CLOUD_USER_ID", ""));
        assertFalse(sp.getString("CLOUD_USER_TOKEN", "").isEmpty());
        assertEquals("张三", sp.getString("CLOUD_USER_NICKNAME", ""));
        assertEquals("13800000001", sp.getString("CLOUD_USER_PHONENUMBER", ""));
        assertEquals(BackendServer.BASE + "/ssocucavatar/20150001", sp.getString("CLOUD_USER_HEADURL", ""));
        // the loading panel covers the tabs until the once-a-second check sees the token
        assertTrue(AppDriver.texts(main).contains("正在加载..."));
        // One second gives the once-a-second token check at least one run; after it the loading
        // panel must be hidden and the message texts shown.
        driver.waitFor(Duration.ofSeconds(1));

        assertEquals(View.GONE, main.findViewById(R.id.ll_tip).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.radio02).getVisibility());
        List<String> messages = AppDriver.texts(main);
        assertTrue(messages.toString(), messages.containsAll(List.of("待办提醒", "您有一条待审批的报销单", "系统通知",
                "系统将于周六维护", "新闻速递", "公司年度大会召开")));

        // tab returns the texts of the whole activity after the click, so the assertFalse shows
        // the message tab's texts are no longer among what is shown.
        List<String> phonebook = tab(main, R.id.radio02);
        assertTrue(phonebook.toString(), phonebook.containsAll(List.of("特别关注（2人）", "孙七", "周八", "信息技术部")));
        assertFalse(phonebook.contains("待办提醒"));
        List<String> apps = tab(main, R.id.radio03);
        assertTrue(apps.toString(), apps.containsAll(List.of("新闻", "审批中心", "日程", "便签", "快递助手")));
        List<String> personal = tab(main, R.id.radio04);
        assertTrue(personal.toString(), personal.containsAll(List.of("张三", "设置", "退出登录")));
    }

    @Test
    public void failingTokenChainShowsTheRetryPanelAndRetryRunsItAgain() {
        Intent toMain = signIn("20150001", "sso123");
        SharedPreferences sp = SysUtil.getSp();
        String loginToken = sp.getString("X-CH-TouchC-Token", "");
        // The real verify code is kept so it can be put back before the retry.
        String verifyCode = sp.getString("X_CH_TouchC_Token_VerifyCode", "");
        // a verify code the server does not know: tokenpostpone answers 401
        sp.edit().putString("X_CH_TouchC_Token_VerifyCode", "0000000000000000").commit();
        MainActivity main = driver.launch(MainActivity.class, toMain);
        // Two seconds lets the failing chain finish and the retry panel replace the loading text.
        driver.waitFor(Duration.ofSeconds(2));

        List<String> shown = AppDriver.texts(main);
        assertTrue(shown.toString(), shown.containsAll(List.of("加载失败，请检查网络后重试", "重试")));
        assertFalse(shown.contains("正在加载..."));
        assertEquals(View.GONE, main.findViewById(R.id.frameContent01).getVisibility());
        // An unchanged token shows the failed chain stored nothing.
        assertEquals(loginToken, sp.getString("X-CH-TouchC-Token", ""));

        // The good verify code must be restored before retry is clicked; clicking first would run
        // the chain with the unknown code and fail again.
        sp.edit().putString("X_CH_TouchC_Token_VerifyCode", verifyCode).commit();
        main.findViewById(R.id.retry).performClick();
        assertTrue(AppDriver.texts(main).contains("正在加载..."));
        // settle runs the retried chain's pending work, then the one-second wait lets the periodic
        // check see the new token and hide ll_tip.
        driver.settle();
        driver.waitFor(Duration.ofSeconds(1));
        assertNotEquals(loginToken, sp.getString("X-CH-TouchC-Token", ""));
        assertEquals(View.GONE, main.findViewById(R.id.ll_tip).getVisibility());
        assertTrue(AppDriver.texts(main).contains("您有一条待审批的报销单"));
    }

    @Test
    public void backTwiceWithinTwoSecondsClosesTheApp() throws InterruptedException {
        Intent toMain = signIn("20150001", "sso123");
        MainActivity main = driver.launch(MainActivity.class, toMain);
        driver.waitFor(Duration.ofSeconds(1));

        // A first press only shows the toast and leaves the screen open.
        pressBack(main);
        assertEquals("再按一次返回键关闭程序", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // the app times the presses on the wall clock, which runs in real time here
        Thread.sleep(2100);
        // More than two seconds after the first press, this press counts as a first press again,
        // so only the following press, within two seconds of it, closes the screen.
        pressBack(main);
        assertFalse(main.isFinishing());
        pressBack(main);
        assertTrue(main.isFinishing());
        // every screen still open goes too: the login screen was left under the main screen
        assertTrue(login.isFinishing());
    }

    @Test
    public void personalTabOpensThePersonalScreens() {
        MainActivity main = driver.launch(MainActivity.class, signIn("20150001", "sso123"));
        driver.waitFor(Duration.ofSeconds(1));
        tab(main, R.id.radio04);

        // LinkedHashMap keeps the entries in insertion order, so the screens are clicked in the
        // listed order and a failure names the first one that did not start.
        Map<Integer, Class<?>> screens = new LinkedHashMap<>();
        screens.put(R.id.rl_header, PersonalInfoActivity.class);
        screens.put(R.id.ll_myfiles, MyFilesActivity.class);
        screens.put(R.id.ll_news_collection, MyCollectionActivity.class);
        screens.put(R.id.ll_scan, ScanActivity.class);
        screens.put(R.id.ll_probe, ProbeActivity.class);
        screens.put(R.id.ll_feedback, FeedBackActivity.class);
        screens.put(R.id.ll_setting, SettingActivity.class);
        screens.put(R.id.ll_about, AboutActivity.class);
        for (Map.Entry<Integer, Class<?>> screen : screens.entrySet()) {
            main.findViewById(screen.getKey()).performClick();
            Intent started = nextStarted();
            // A null intent means the click started nothing; the message names the expected
            // screen.
            assertTrue("nothing started for " + screen.getValue().getSimpleName(), started != null);
            assertEquals(screen.getValue().getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void fcaUserGetsTheFcaTokenAndNoPhonebookTab() {
        MainActivity main = driver.launch(MainActivity.class, signIn("lisi", "fca123"));
        driver.waitFor(Duration.ofSeconds(1));

        SharedPreferences sp = SysUtil.getSp();
        assertEquals("lisi", sp.getString("FCA_USER_ID", ""));
        assertEquals("李四", sp.getString("FCA_USER_NAME", ""));
        assertEquals("财务共享中心", sp.getString("FCA_USER_ORGANIZATIONNAME", ""));
        assertEquals("c0002", sp.getString("CLOUD_USER_ID", ""));
        // fca_AccountLogon's token header
        String fcaToken = RuntimeEnvironment.getApplication().getSharedPreferences("FCA_Mobile_Shared",
                Context.MODE_PRIVATE).getString("token", "");
        // Only the length of the token is checked, not its value.
        assertEquals(32, fcaToken.length());
        // Hidden for this user, where the SSO user's test finds radio02 visible.
        assertEquals(View.GONE, main.findViewById(R.id.radio02).getVisibility());
        assertTrue(AppDriver.texts(main).contains("您有一条待审批的付款单"));
    }

    /** Signs in on the login screen as a user who signed out before (no lock pattern asked); returns the started screen. */
    private Intent signIn(String account, String password) {
        // Committed before the login screen is launched, so the value is already stored when that
        // screen starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("LOCK_CONTROL", Context.MODE_PRIVATE).edit()
                .putInt("LOGIN_WAY", 1).commit();
        login = driver.launch(LoginActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        type(login, R.id.login_userid_et, account);
        type(login, R.id.login_password_et, password);
        login.findViewById(R.id.login_btn_text).performClick();
        // settle runs the sign-in request and its callbacks before the started intent is read.
        driver.settle();
        Intent started = nextStarted();
        // On failure the message carries the latest toast, which shows what the login screen
        // reported.
        assertTrue("no screen started; toast: " + ShadowToast.getTextOfLatestToast(), started != null);
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        return started;
    }

    /**
     * Clicks a tab's radio button, settles, and returns every text of the whole activity, not only
     * those of the tab's panel.
     */
    private List<String> tab(Activity main, int radio) {
        main.findViewById(radio).performClick();
        driver.settle();
        return AppDriver.texts(main);
    }

    private static void pressBack(Activity activity) {
        // A down and then an up event, the pair a back key press sends.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }
}
