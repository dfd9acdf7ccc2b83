/*
 * Signs in, opens the personal tab and drives its entry screens: about and feedback, saved news,
 * recommended apps, settings, and changing the lock, which asks for the password again. Before
 * each test the stub backend is started and reset, the device prepared, the saved-news table
 * emptied and the app started, so counts and preferences begin the same every time. personalTab
 * sets the main field that open taps, so it must run first. Results are read back from shared
 * preferences, the local database, files and the intents each screen queues.
 */
package com.syvovio.camp.personal;

import static com.syvovio.camp.AppDriver.nextStarted;
import static com.syvovio.camp.AppDriver.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.syvovio.camp.AppDriver;
import com.syvovio.camp.R;
import com.syvovio.camp.common.config.Constant;
import com.syvovio.camp.common.utils.SysUtil;
import com.syvovio.camp.product.subscription.NewsStoreBean;
import com.syvovio.camp.touchc.MainActivity;
import com.syvovio.camp.touchc.login.LockSetupActivity;
import com.syvovio.camp.touchc.login.VerifyDeviceActivity;
import com.syvovio.camp.touchc.modules.scan.ScanActivity;
import com.syvovio.camp.touchc.modules.web.WebContentActivity;
import com.syvovio.camp.touchc.personal.detail.DeviceManageActivity;
import com.syvovio.camp.touchc.update.UpdateDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Date;
import java.util.List;

import stubserver.BackendServer;

/** The personal tab's general screens: about, feedback, saved news, explore apps, settings and the lock re-login. */
@RunWith(RobolectricTestRunner.class)
public class PersonalCentreTest {
    private final AppDriver driver = new AppDriver();
    /**
     * Set by personalTab; open and the logout check use it.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        BackendServer.start();
        BackendServer.reset();
        AppDriver.prepareDevice();
        // Saved news live in this local database, which would otherwise carry rows from earlier
        // tests into the collection counts.
        SysUtil.getDb("TouchCV3.CHDB").deleteAll(NewsStoreBean.class);
        driver.startApp();
    }

    @Test
    public void aboutShowsItsPageAndFeedbackIsSent() {
        personalTab("20150001", "sso123");
        Activity about = open(R.id.ll_about);
        // The about page loads the backend's aboutURL into its web view.
        assertEquals(BackendServer.BASE + "/aboutURL", shadowOf((WebView) about.findViewById(R.id.contentWebView)).getLastLoadedUrl());
        about.findViewById(R.id.txt_back).performClick();
        assertTrue(about.isFinishing());

        Activity feedback = open(R.id.ll_feedback);
        // Whitespace alone counts as empty feedback and is refused with a toast.
        type(feedback, R.id.et_content, "  ");
        feedback.findViewById(R.id.txt_submit).performClick();
        assertEquals(feedback.getString(R.string.exception_feedback_content_empty), ShadowToast.getTextOfLatestToast());
        type(feedback, R.id.et_content, "希望增加夜间模式");
        feedback.findViewById(R.id.txt_submit).performClick();
        driver.settle();
        // Once the backend accepts the text, the success toast shows and the screen closes.
        assertEquals(feedback.getString(R.string.exception_feedback_success), ShadowToast.getTextOfLatestToast());
        assertTrue(feedback.isFinishing());
    }

    @Test
    public void savedNewsOpenTheirScreenAndAreRemovedFromTheCollections() throws Exception {
        personalTab("20150001", "sso123");
        // A class item names a screen and carries its extras as JSON, while a web item carries a
        // link.
        keep("1", "class", WebContentActivity.class.getName(), "{\"url\":\"http://127.0.0.1:18080/web/web_news\",\"title\":\"新闻\"}",
                "季度经营分析会召开", 2);
        keep("2", "web", "http://127.0.0.1:18080/web/web_news", "{}", "新产品发布", 1);
        Activity collections = open(R.id.ll_news_collection); // 我的收藏, on its news tab
        ListView list = collections.findViewById(R.id.lv_newscollection);
        assertEquals(2, list.getAdapter().getCount());
        // Sorted by stored time, newest first: the item kept one day ago comes before the one kept
        // two days ago.
        assertEquals("新产品发布", ((NewsStoreBean) list.getAdapter().getItem(0)).getNewsTitle()); // newest first

        // Row 1 is the class item, so its screen starts with the title taken from the params JSON.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent opened = nextStarted();
        assertEquals(WebContentActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("新闻", opened.getStringExtra("title"));
        list.performItemClick(list.getChildAt(0), 0, 0);
        // A web item starts nothing and only shows a toast naming its type.
        assertEquals("跳转类型为web", ShadowToast.getTextOfLatestToast());

        // The row's own delete button removes the item from both the list and the database.
        list.getChildAt(0).findViewById(R.id.delete).performClick();
        driver.settle();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(1, SysUtil.getDb("TouchCV3.CHDB").findAll(NewsStoreBean.class).size());
    }

    @Test
    public void aSavedNewsWhoseScreenIsGoneOpensNothing() throws Exception {
        personalTab("20150001", "sso123");
        keep("1", "class", WebContentActivity.class.getName(), "{\"title\":\"新闻\"}", "季度经营分析会召开", 2);
        // Names a screen class that the tap below does not open.
        keep("2", "class", "com.syvovio.camp.touchc.personal.OldNewsActivity", "{\"title\":\"旧版\"}", "新产品发布", 1);
        Activity collections = open(R.id.ll_news_collection);
        ListView list = collections.findViewById(R.id.lv_newscollection);

        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals(WebContentActivity.class.getName(), nextStarted().getComponent().getClassName());
        list.performItemClick(list.getChildAt(0), 0, 0);
        // A class item whose screen cannot be found starts nothing.
        assertNull(nextStarted());
    }

    @Test
    public void exploreListsTheRecommendedAppsDownloadsAMissingOneAndStartsAnInstalledOne() {
        personalTab("20150001", "sso123");
        Activity probe = open(R.id.ll_probe);
        List<String> texts = AppDriver.texts(probe);
        // The recommended apps and their descriptions come from the backend.
        assertTrue(texts.toString(), texts.containsAll(List.of("移动考勤", "上下班打卡与请假", "差旅助手", "企业云盘")));
        ListView apps = probe.findViewById(R.id.lv_applist);

        // The first app is not installed, so a tap offers a download. Confirming stores its apk in
        // the download folder under the package name.
        apps.performItemClick(apps.getChildAt(0), 0, 0);
        Dialog offer = ShadowDialog.getLatestDialog();
        offer.findViewById(R.id.btn_confirm).performClick();
        driver.settle();
        assertTrue(new File(Constant.FilePath.DOWNLOAD_PATH, "com.syvovio.attend.apk").isFile());

        // Registers the second app as installed, with a launcher activity, so the screen's lookup
        // for that package finds HomeActivity.
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.syvovio.travel";
        shadowOf(probe.getPackageManager()).installPackage(installed);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.syvovio.travel";
        launcher.activityInfo.name = "com.syvovio.travel.HomeActivity";
        shadowOf(probe.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.syvovio.travel"), launcher);
        // An installed app starts directly, with no download offer.
        apps.performItemClick(apps.getChildAt(1), 1, 1);
        Intent started = shadowOf(probe).getNextStartedActivity();
        assertEquals("com.syvovio.travel.HomeActivity", started.getComponent().getClassName());
    }

    @Test
    public void settingsTurnPushOffClearTheCacheCheckForUpdatesOpenScanAndDevicesAndLogOut() throws Exception {
        personalTab("20150001", "sso123");
        Activity settings = open(R.id.ll_setting);
        // The settings screen shows the app version.
        assertTrue(AppDriver.texts(settings).contains("1.0.0"));

        settings.findViewById(R.id.setting_message).performClick();
        // Each tap flips MESSAGE_ISOPEN. Each read uses a default opposite to the expected value,
        // so a key that was never written fails the check.
        assertFalse(SysUtil.getSp().getBoolean("MESSAGE_ISOPEN", true));
        settings.findViewById(R.id.setting_message).performClick();
        assertTrue(SysUtil.getSp().getBoolean("MESSAGE_ISOPEN", false));

        File cached = new File(settings.getCacheDir(), "page.html");
        // A file is placed in the cache directory so the clear action has something to remove.
        cached.createNewFile();
        cached.setLastModified(System.currentTimeMillis() - 60000);
        settings.findViewById(R.id.setting_clear).performClick();
        // Clearing has to be confirmed in a dialog first. The toast and the deletion follow
        // straight away, without settle.
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        assertEquals("清理缓存成功！", ShadowToast.getTextOfLatestToast());
        assertFalse(cached.exists());

        settings.findViewById(R.id.check_version).performClick();
        driver.settle();
        // Checking the version against the backend brings up an update dialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof UpdateDialog);
        ShadowDialog.getLatestDialog().dismiss();

        settings.findViewById(R.id.setting_scan).performClick();
        assertEquals(ScanActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        settings.findViewById(R.id.setting_divice).performClick();
        assertEquals(DeviceManageActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        settings.findViewById(R.id.btn_logout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        driver.settle();
        // After logout LOGIN_WAY is 1, the device check screen is started, and both the settings
        // and main screens close.
        assertEquals(1, settings.getSharedPreferences("LOCK_CONTROL", Context.MODE_PRIVATE).getInt("LOGIN_WAY", 0));
        assertEquals(VerifyDeviceActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertTrue(settings.isFinishing());
        assertTrue(main.isFinishing());
    }

    @Test
    public void lockTurnedOffHidesItsChangeAndTurnedOnSignsOutForANewPattern() {
        personalTab("20150001", "sso123");
        Activity settings = open(R.id.ll_setting);
        CheckBox lock = settings.findViewById(R.id.setting_lock);
        // The lock starts on for this account.
        assertTrue(lock.isChecked());
        lock.performClick();
        // Turning it off hides the change-lock row.
        assertEquals(View.GONE, settings.findViewById(R.id.change_lock).getVisibility());
        lock.performClick();
        // Turning it back on sets LOGIN_ISLOCK and LOGIN_WAY 0, clears the sign-in token and
        // closes settings, signing the user out.
        SharedPreferences control = settings.getSharedPreferences("LOCK_CONTROL", Context.MODE_PRIVATE);
        assertTrue(control.getBoolean("LOGIN_ISLOCK", false));
        assertEquals(0, control.getInt("LOGIN_WAY", 1));
        // The default x only comes back when the key is missing, so an empty result shows the
        // token was cleared and not merely absent.
        assertEquals("", SysUtil.getSp().getString("X-CH-TouchC-Token", "x"));
        assertTrue(settings.isFinishing());
    }

    @Test
    public void changingTheLockAsksTheGroupUsersPasswordAgain() {
        personalTab("20150001", "sso123");
        Activity settings = open(R.id.ll_setting);
        settings.findViewById(R.id.change_lock).performClick();
        Dialog password = ShadowDialog.getLatestDialog();
        // The dialog shows the signed-in account, so only the password is typed.
        assertEquals("20150001", ((TextView) password.findViewById(R.id.tv_userid)).getText().toString());
        confirm(password, "wrong");
        assertEquals("密码验证失败", ShadowToast.getTextOfLatestToast());
        // The token is read after the failed try, so the comparison below shows that only the
        // correct password issued a new one.
        String token = SysUtil.getSp().getString("X-CH-TouchC-Token", "");
        confirm(password, "sso123");
        // A correct password signs in again and starts the lock setup screen.
        assertEquals(LockSetupActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertFalse(token.equals(SysUtil.getSp().getString("X-CH-TouchC-Token", "")));
    }

    @Test
    public void changingTheLockAsksTheCloudUsersPasswordAgain() {
        personalTab("13800000004", "user123");
        Activity settings = open(R.id.ll_setting);
        settings.findViewById(R.id.change_lock).performClick();
        Dialog password = ShadowDialog.getLatestDialog();
        assertEquals("13800000004", ((TextView) password.findViewById(R.id.tv_userid)).getText().toString());
        confirm(password, "wrong");
        // Cloud accounts get a different wrong-password message from group accounts.
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
        String token = SysUtil.getSp().getString("CLOUD_USER_TOKEN", "");
        confirm(password, "user123");
        assertEquals(LockSetupActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        // A cloud account keeps its token under CLOUD_USER_TOKEN, and signing in again marks the
        // identity as USER.
        assertFalse(token.equals(SysUtil.getSp().getString("CLOUD_USER_TOKEN", "")));
        assertEquals("USER", SysUtil.getSp().getString("USER_IDENTITY", ""));
    }

    @Test
    public void changingTheLockKeepsTheCloudUsersPhoneNumber() {
        personalTab("13800000004", "user123");
        Activity settings = open(R.id.ll_setting);
        settings.findViewById(R.id.change_lock).performClick();
        confirm(ShadowDialog.getLatestDialog(), "user123");
        // Signing in again keeps the cloud account's stored mobile.
        assertEquals("13800000004", SysUtil.getSp().getString("CLOUD_USER_PHONENUMBER", ""));
    }

    /** Signs in and opens the personal tab. */
    private void personalTab(String account, String password) {
        main = driver.signIn(account, password);
        driver.waitFor(Duration.ofSeconds(1));
        // radio04 is the personal tab; settle lets it finish loading before its entries are
        // tapped.
        main.findViewById(R.id.radio04).performClick();
        driver.settle();
    }

    /** Taps the personal tab's entry and opens the screen it starts. */
    private Activity open(int entry) {
        main.findViewById(entry).performClick();
        // The tapped entry's intent supplies both the class to launch and the extras it is
        // launched with.
        Intent started = nextStarted();
        return driver.launch(AppDriver.activityClass(started), started);
    }

    /** Types the password into the lock dialog and confirms. */
    private void confirm(Dialog dialog, String password) {
        ((TextView) dialog.findViewById(R.id.et_password)).setText(password);
        // settle lets the backend's password check answer before the caller reads the toast or the
        // started screen.
        dialog.findViewById(R.id.btn_confirm).performClick();
        driver.settle();
    }

    /** A news item kept by the news screen for the signed-in cloud user, stored the given days ago. */
    private static void keep(String id, String kind, String action, String params, String title, int daysAgo) throws Exception {
        NewsStoreBean news = new NewsStoreBean();
        news.setId(id);
        news.setType(kind);
        news.setAction(action);
        news.setParamsJson(params);
        news.setNewsTitle(title);
        // The news time ends with the id, so it only keeps its day format for one-character ids.
        news.setNewsTime("2024-01-0" + id);
        // The owner is read from preferences at the time of saving, so keep is called after
        // personalTab.
        news.setCid(SysUtil.getSp().getString("CLOUD_USER_ID", ""));
        // Stored daysAgo days before now; this time decides the collection's order.
        news.setStoreTime(new Date(System.currentTimeMillis() - daysAgo * 86400000L));
        SysUtil.getDb("TouchCV3.CHDB").save(news);
    }
}
