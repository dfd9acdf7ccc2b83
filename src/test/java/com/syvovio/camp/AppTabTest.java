/*
 * Robolectric tests drive the main screen's app tab against the stub backend and check what the
 * user sees and where each tap leads. Before each test the server and device are reset, the cached
 * PluginAppInfo rows and any downloaded plugin APK are removed, and the app is started through
 * AppDriver. openAppTab signs in and switches to the app tab. The tests then read the carousel and
 * grid views, tap cells or ads, and check the started intents, dialogs and the PluginAppInfo
 * table. Each step that triggers network or looper work is followed by driver.settle so the
 * assertions see the finished state.
 */
package com.syvovio.camp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvovio.camp.common.config.Constant;
import com.syvovio.camp.common.utils.SysUtil;
import com.syvovio.camp.kcore.modules.view.FlipperView;
import com.syvovio.camp.touchc.MainActivity;
import com.syvovio.camp.touchc.application.AdViewActivity;
import com.syvovio.camp.touchc.application.PluginAppInfo;
import com.syvovio.camp.touchc.modules.lightapp.LightWebAppActivity;
import com.syvovio.camp.touchc.modules.web.WebAppActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import stubserver.BackendServer;

/** The app tab of the main screen: the ad carousel, the app grid and how each kind of app is opened. */
@RunWith(RobolectricTestRunner.class)
public class AppTabTest {
    private final AppDriver driver = new AppDriver();

    @Before
    public void setUp() throws Exception {
        BackendServer.start();
        // Reset after start so that apps, devices or passwords set by an earlier test do not leak
        // into this one.
        BackendServer.reset();
        AppDriver.prepareDevice();
        // Emptying the app cache makes the row counts asserted later count only what this run
        // stored.
        SysUtil.getDb("TouchCV3.CHDB").deleteAll(PluginAppInfo.class);
        // Removing the APK lets the download test prove, through isFile, that the file came from
        // this run.
        new File(Constant.FilePath.DOWNLOAD_PATH, "plugin_express.apk").delete();
        driver.startApp();
    }

    @Test
    public void appTabShowsTheAdsAndTheAppsPaddedToFullRowsAndCachesTheApps() throws Exception {
        MainActivity main = openAppTab();

        FrameLayout adTop = main.findViewById(R.id.fl_adtop);
        // The ad area's first child is the page carousel and its second a row of views; both hold
        // three children, one for each ad served.
        assertEquals(3, ((FlipperView) adTop.getChildAt(0)).getChildCount());
        assertEquals(3, ((LinearLayout) adTop.getChildAt(1)).getChildCount());
        // the CH_SSO user sees the eighteen grid apps of his identity, padded with empty cells to five full rows
        assertEquals(Arrays.asList("新闻", "审批中心", "日程", "便签", "资讯", "报表", "任务", "会议", "公文", "订阅", "上行快线",
                "快递助手", "帮助", "会议插件", "通讯录", "快线入口", "消息盒子", "H5调试", "", ""), AppDriver.gridNames(main));
        List<String> texts = AppDriver.texts(main);
        // The flat text scan also expects the download label besides app names.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("新闻", "快递助手", "下载")));

        // every app of the answer, the information and report sections included, is kept by appKey
        List<PluginAppInfo> cached = SysUtil.getDb("TouchCV3.CHDB").findAll(PluginAppInfo.class);
        // Twenty-three rows against eighteen grid apps: the cache also keeps the apps of sections
        // that are not shown in the grid.
        assertEquals(23, cached.size());
        PluginAppInfo plugin = SysUtil.getDb("TouchCV3.CHDB").findById(PluginAppInfo.class, "plugin_express");
        assertEquals("5", plugin.getAppId());
        assertEquals("PLUGIN", plugin.getAppType());
        assertEquals("com.syvovio.plugin.express.START", plugin.getEntrance());
        assertEquals("NATIVE", SysUtil.getDb("TouchCV3.CHDB").findById(PluginAppInfo.class, "native_news").getAppType());
        // a light app's own settings are kept for its page
        assertEquals("{\"title\":\"便签\"}", SysUtil.getDb("TouchCV3.CHDB").findById(PluginAppInfo.class, "light_notes").getCustom());
    }

    @Test
    public void tappingAnAppOpensItByItsType() {
        MainActivity main = openAppTab();

        driver.tapApp(main, "新闻");
        // getNextStartedActivity removes the intent from the shadow's queue, so each tap below
        // reads only the intent it caused.
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(WebAppActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("web_news", web.getStringExtra("appKey"));

        driver.tapApp(main, "审批中心");
        assertEquals(com.syvovio.camp.product.approval.connect.StartActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        driver.tapApp(main, "便签");
        Intent light = shadowOf(main).getNextStartedActivity();
        assertEquals(LightWebAppActivity.class.getName(), light.getComponent().getClassName());
        assertEquals("light_notes", light.getStringExtra("appKey"));

        // the plugin is not installed on this phone: the app offers to download it
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        driver.tapApp(main, "快递助手");
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        assertEquals("应用未安装或不是最新版本，是否下载？", ((TextView) offer.findViewById(R.id.tv_message)).getText().toString());
        offer.findViewById(R.id.btn_confirm).performClick();
        driver.settle();
        assertFalse(offer.isShowing());
        // Confirming the dialog downloads the APK under the plugin's appKey into DOWNLOAD_PATH,
        // the same path setUp clears.
        assertTrue(new File(Constant.FilePath.DOWNLOAD_PATH, "plugin_express.apk").isFile());
    }

    @Test
    public void tappingAnAdOpensItByItsRedirectType() {
        MainActivity main = openAppTab();
        FlipperView pages = (FlipperView) ((FrameLayout) main.findViewById(R.id.fl_adtop)).getChildAt(0);

        // The first page is an ad of the inner type, opened in WebAppActivity with its URL as an
        // extra.
        tap(pages);
        Intent inner = shadowOf(main).getNextStartedActivity();
        assertEquals(WebAppActivity.class.getName(), inner.getComponent().getClassName());
        assertEquals(BackendServer.BASE + "/web/web_news", inner.getStringExtra("url"));

        driver.waitFor(Duration.ofSeconds(8)); // the carousel moves on by itself
        // The second page redirects outside the app, so the app hands its URL to the system with
        // ACTION_VIEW instead of naming a component.
        tap(pages);
        Intent outer = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outer.getAction());
        assertEquals(BackendServer.BASE + "/web/web_help", outer.getDataString());

        driver.waitFor(Duration.ofSeconds(8));
        tap(pages);
        Intent full = shadowOf(main).getNextStartedActivity();
        assertEquals(AdViewActivity.class.getName(), full.getComponent().getClassName());
        assertEquals(BackendServer.BASE + "/files/ad3.png", full.getStringExtra("url"));

        // Launching the full-screen ad from the captured intent checks that it loads the image URL
        // into its WebView and that its close button finishes it.
        AdViewActivity ad = driver.launch(AdViewActivity.class, full);
        assertEquals(BackendServer.BASE + "/files/ad3.png",
                shadowOf((WebView) ad.findViewById(R.id.webview)).getLastLoadedUrl());
        ad.findViewById(R.id.close).performClick();
        assertTrue(ad.isFinishing());
    }

    @Test
    public void pullingTheGridDownFetchesTheAppsAgain() throws Exception {
        MainActivity main = openAppTab();
        // The new app is published before the pull, so only a fresh fetch can put a nineteenth app
        // in the grid.
        BackendServer.publishApp("11", "考勤", "web_attend", "WEB", BackendServer.BASE + "/web/web_attend",
                "downclassifiedsection");

        View pull = main.findViewById(R.id.pull_refresh_view);
        // Fifty dp in pixels, used as the pull step; at density 1.0 the finger moves from y=10 to
        // 60 and then 160.
        float slop = 50 * main.getResources().getDisplayMetrics().density;
        long time = SystemClock.uptimeMillis();
        // All four events share one down time, so the view reads them as a single gesture that
        // ends with the finger lifted.
        pull.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 10, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, 100, 10 + slop, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_MOVE, 100, 10 + 3 * slop, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(time, time + 150, MotionEvent.ACTION_UP, 100, 10 + 3 * slop, 0));
        driver.settle();

        // nineteen apps, padded with an empty cell to five full rows
        assertEquals(Arrays.asList("新闻", "审批中心", "日程", "便签", "资讯", "报表", "任务", "会议", "公文", "订阅", "上行快线",
                "快递助手", "帮助", "会议插件", "通讯录", "快线入口", "消息盒子", "H5调试", "考勤", ""), AppDriver.gridNames(main));
        assertEquals("WEB", SysUtil.getDb("TouchCV3.CHDB").findById(PluginAppInfo.class, "web_attend").getAppType());
        // The header child showing its idle pull label means the refresh finished and the view
        // returned to its resting state.
        assertEquals("下拉刷新", ((TextView) ((ViewGroup) pull).getChildAt(0)).getText().toString()); // refresh over
    }

    /** Signs in as the CH_SSO user who had signed out before (no gesture step), then opens the app tab. */
    private MainActivity openAppTab() {
        // This account is the CH_SSO user whose eighteen grid apps the tests expect.
        MainActivity main = driver.signIn("20150001", "sso123");
        // radio03 is the bottom-bar button for the app tab.
        main.findViewById(R.id.radio03).performClick();
        driver.settle();
        return main;
    }

    private static void tap(View view) {
        long time = SystemClock.uptimeMillis();
        // The size floor of 2 keeps the tap inside a view that is not laid out yet: width 0 gives
        // x=1, while width 720 gives x=360.
        float x = Math.max(view.getWidth(), 2) / 2f;
        float y = Math.max(view.getHeight(), 2) / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        // Lifting 50 ms after the press keeps the gesture a plain tap rather than a long press.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
