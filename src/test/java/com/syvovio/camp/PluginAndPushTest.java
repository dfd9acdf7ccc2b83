/*
 * Exercises two entry points used by other apps: AuthActivity, launched by a plugin with its app
 * id and version extras, and MessageCallActivity, the router opened for a tapped push
 * notification. Each test signs in through the driver first so the user's credentials, modules
 * and, after a visit to the app tab, apps are stored. setUp empties the PluginAppInfo and
 * ModulesBean tables before the app starts, so only rows written during the test are present.
 * Results are read from Robolectric shadows: the result code and intent AuthActivity set, and the
 * next activity the router started.
 */
package com.syvovio.camp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.syvovio.camp.common.utils.SysUtil;
import com.syvovio.camp.component.message.MessageCallActivity;
import com.syvovio.camp.touchc.MainActivity;
import com.syvovio.camp.touchc.application.PluginAppInfo;
import com.syvovio.camp.touchc.auth.AuthActivity;
import com.syvovio.camp.touchc.messagebox.MessageListActivity;
import com.syvovio.camp.touchc.messagebox.ModulesBean;
import com.syvovio.camp.touchc.messagebox.SpecialListActivity;
import com.tencent.android.tpush.XGPushManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.BackendServer;

/** What other apps hand to this one: a plugin asking for authorisation, and a tapped push notification. */
@RunWith(RobolectricTestRunner.class)
public class PluginAndPushTest {
    private final AppDriver driver = new AppDriver();

    @Before
    public void setUp() throws Exception {
        BackendServer.start();
        BackendServer.reset();
        AppDriver.prepareDevice();
        // Cleared before startApp so no app or module row from an earlier test is found by the
        // router or the auth screen.
        SysUtil.getDb("TouchCV3.CHDB").deleteAll(PluginAppInfo.class);
        SysUtil.getDb("MsgCentre.CHDB").deleteAll(ModulesBean.class);
        driver.startApp();
    }

    @Test
    public void pluginOfTheServersVersionGetsTheUsersCredentialsAnOutdatedOneIsOfferedTheDownload() {
        driver.signIn("20150001", "sso123"); // the CH_SSO user, signed out before (no gesture step)

        AuthActivity auth = driver.launch(AuthActivity.class, pluginRequest("1.0"));
        // 200 is the granting result; the outdated plugin below ends with 401.
        assertEquals(200, shadowOf(auth).getResultCode());
        Intent granted = shadowOf(auth).getResultIntent();
        // The result intent echoes the plugin's app id and installed version name and adds the
        // password and department of the user who signed in.
        assertEquals("5", granted.getStringExtra("APP_ID"));
        assertEquals("1.0", granted.getStringExtra("PLUGIN_CUR_VERSION_NAME"));
        assertEquals("sso123", granted.getStringExtra("USER_PASSWORD"));
        assertEquals("D100", granted.getStringExtra("USER_DEPTID"));
        assertTrue(auth.isFinishing());

        // Installed version name 0.9 against the server's 1.0 makes the auth screen show a
        // download dialog instead of answering at once.
        AuthActivity outdated = driver.launch(AuthActivity.class, pluginRequest("0.9"));
        Dialog tips = ShadowDialog.getLatestDialog();
        assertTrue(tips.isShowing());
        assertEquals("应用未安装或不是最新版本，是否下载？", ((TextView) tips.findViewById(R.id.tv_message)).getText().toString());
        // Declining the download refuses the plugin with 401 and closes the auth screen.
        tips.findViewById(R.id.btn_cancle).performClick();
        assertEquals(401, shadowOf(outdated).getResultCode());
        assertTrue(outdated.isFinishing());
    }

    @Test
    public void tappedNotificationOpensItsModulesListOrAppAndAnUnknownModuleTheMainScreen() throws Exception {
        MainActivity main = driver.signIn("20150001", "sso123"); // the message tab keeps the modules of the user
        main.findViewById(R.id.radio03).performClick(); // the app tab keeps the apps
        driver.settle();

        // Action 0 opens the module's message list; the name extra comes from the module row kept
        // while the message tab loaded.
        Intent list = tap("{\"apiKey\":\"20001\",\"action\":0}");
        assertEquals(MessageListActivity.class.getName(), list.getComponent().getClassName());
        assertEquals("20001", list.getStringExtra("apiKey"));
        assertEquals("系统通知", list.getStringExtra("name"));

        // a non-business module opened with action 1 has its unread count cleared
        assertEquals(1, SysUtil.getDb("MsgCentre.CHDB").findById(ModulesBean.class, "20002").getMsgCount());
        Intent special = tap("{\"apiKey\":\"20002\",\"action\":1}");
        assertEquals(SpecialListActivity.class.getName(), special.getComponent().getClassName());
        assertEquals(0, SysUtil.getDb("MsgCentre.CHDB").findById(ModulesBean.class, "20002").getMsgCount());

        // module 20003 belongs to app 2, the native approval centre
        Intent app = tap("{\"apiKey\":\"20003\",\"action\":2,\"data\":\"\"}");
        assertEquals(com.syvovio.camp.product.approval.connect.StartActivity.class.getName(), app.getComponent().getClassName());

        // An unknown module key falls back to the main screen; the -1 default would reveal a
        // missing radioFlag extra.
        Intent home = tap("{\"apiKey\":\"99999\",\"action\":0}");
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(0, home.getIntExtra("radioFlag", -1));
    }

    @Test
    public void tappedNotificationOfAnAppNotYetKeptOpensTheMainScreen() {
        driver.signIn("20150001", "sso123"); // the app tab is not opened: no app is kept yet

        // App 2 is not yet kept because the app tab was never opened, so the router toasts and
        // goes to the main screen on its message tab.
        Intent home = tap("{\"apiKey\":\"20003\",\"action\":2,\"data\":\"\"}");
        assertEquals("无此应用模块", ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(0, home.getIntExtra("radioFlag", -1));
    }

    /** A plugin app of server version 1 / 1.0 (the express plugin, app 5) asking to be let in. */
    private static Intent pluginRequest(String installedVersionName) {
        // Server and installed version codes are both 1, so the tests differ only in the installed
        // version name.
        return new Intent(RuntimeEnvironment.getApplication(), AuthActivity.class)
                .putExtra("APP_ID", "5")
                .putExtra("PLUGIN_VERSION_CODE", "1").putExtra("PLUGIN_VERSION_NAME", "1.0")
                .putExtra("PLUGIN_CUR_VERSION_CODE", "1").putExtra("PLUGIN_CUR_VERSION_NAME", installedVersionName);
    }

    /** The push service opens the router for a tapped notification; returns the screen it starts. */
    private Intent tap(String customContent) {
        // The click type marks the notification as tapped; the custom content JSON carries the
        // apiKey and action that choose where the router goes.
        Intent click = new Intent(RuntimeEnvironment.getApplication(), MessageCallActivity.class)
                .putExtra(XGPushManager.EXTRA_TYPE, XGPushManager.TYPE_CLICKED)
                .putExtra(XGPushManager.EXTRA_TITLE, "新消息").putExtra(XGPushManager.EXTRA_CONTENT, "您有一条新消息")
                .putExtra(XGPushManager.EXTRA_CUSTOM_CONTENT, customContent)
                .putExtra(XGPushManager.EXTRA_ACTION_TYPE, 0L);
        MessageCallActivity router = driver.launch(MessageCallActivity.class, click);
        // The router finishes right after forwarding; it shows nothing of its own.
        assertTrue(router.isFinishing());
        // Read from the router's shadow, so it is the screen this tap started.
        return shadowOf(router).getNextStartedActivity();
    }
}
