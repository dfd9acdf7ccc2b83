/*
 * Robolectric tests of the container's start-up through LoadingActivity. Covered: the first start
 * that unpacks the shipped bundle, a later bundle that BackendServer publishes and the user takes
 * or declines, a tampered or stale version record in the "version" preferences, an unknown
 * merchant, and entry from the app's main screen. Each test launches LoadingActivity with
 * ShPages.loading and checks the dialog in front, the activity it starts, the files dir and
 * version(). After a choice that starts a download, driver.settle waits for the background work
 * before the next prompt is read.
 */
package com.melvitix.sh.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.melvitix.sh.ui.MainActivity;
import com.syvovio.camp.AppDriver;
import com.syvovio.camp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import stubserver.BackendServer;
import stubserver.ShBankApi;

/** Start-up of the sh web container: the bundle's version check, its unpacking or update, and the first page. */
@RunWith(RobolectricTestRunner.class)
public class ShStartTest {
    /**
     * One driver per test instance; it keeps the controllers of the activities it launched.
     */
    private final AppDriver driver = new AppDriver();

    @Before
    public void setUp() {
        // Called before every test, after start, so each test runs against the state that reset
        // leaves.
        BackendServer.start();
        BackendServer.reset();
        AppDriver.prepareDevice();
        driver.startApp();
    }

    @Test
    public void firstStartUnpacksTheShippedBundleAndOpensTheFirstPage() {
        LoadingActivity loading = driver.launch(LoadingActivity.class, ShPages.loading());

        // With no bundle kept yet, the shipped one is unpacked and the page starts at once, with
        // no prompt.
        Intent next = shadowOf(loading).getNextStartedActivity();
        assertEquals(NewWebViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Financial", next.getStringExtra("ActionId"));
        assertEquals(ShPages.userInfo(), next.getStringExtra("userInfo"));
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        // The unpacked files land under files/samples, the same root the page URLs use.
        assertTrue(new File(files, "samples/js/native.js").isFile());
        assertEquals("1.0", version().getString("versionId", null));

        NewWebViewActivity page = driver.launch(NewWebViewActivity.class, next);
        // The first URL joins the bundle's index.html with Page from ActionId, Merchant from Flag,
        // the device id and appKey 100000.
        assertEquals("file://" + files + "/samples/index.html?Page=Financial&Merchant=SYVOVIO&deviceId="
                + AppDriver.DEVICE_ID + "&appKey=100000", shadowOf((WebView) page.findViewById(R.id.menu_webView)).getLastLoadedUrl());
    }

    @Test
    public void aLaterBundleIsOfferedDownloadedAndUnpackedThenKept() throws Exception {
        // The first launch installs 1.0; nextStarted takes its started activity off the
        // application's queue.
        driver.launch(LoadingActivity.class, ShPages.loading());
        AppDriver.nextStarted();
        // The bank now offers 1.1, with this notice text, that replaces help.json.
        ShBankApi.publishBundle("1.1", "N", "新增产品公告", Map.of("samples/json/help.json", "{\"hotline\": \"95588\"}"));

        LoadingActivity loading = driver.launch(LoadingActivity.class, ShPages.loading());
        // The notice text is shown as the prompt, and nothing starts yet.
        assertEquals("新增产品公告", ShPages.dialogText());
        // The left button accepts; the download runs in the background, so settle waits for it and
        // its success prompt.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnleft).performClick();
        driver.settle();
        assertEquals("更新成功!", ShPages.dialogText());
        // Confirming the success prompt is what starts the page.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnleft).performClick();
        ShPages.idle();

        File files = RuntimeEnvironment.getApplication().getFilesDir();
        // The downloaded file replaced the shipped one, and the kept version moved to 1.1.
        assertEquals("{\"hotline\": \"95588\"}", Files.readString(new File(files, "samples/json/help.json").toPath()));
        assertEquals("1.1", version().getString("versionId", null));
        assertEquals(NewWebViewActivity.class.getName(), shadowOf(loading).getNextStartedActivity().getComponent().getClassName());

        // the next start finds the downloaded bundle current: straight to the page
        LoadingActivity again = driver.launch(LoadingActivity.class, ShPages.loading());
        assertEquals(NewWebViewActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anOptionalBundleTheUserDeclinesLeavesTheKeptOneToOpen() {
        driver.launch(LoadingActivity.class, ShPages.loading());
        AppDriver.nextStarted();
        ShBankApi.publishBundle("1.1", "N", "新增产品公告", Map.of("samples/json/help.json", "{\"hotline\": \"95588\"}"));

        LoadingActivity loading = driver.launch(LoadingActivity.class, ShPages.loading());
        assertEquals("新增产品公告", ShPages.dialogText());
        // The right button declines: the page opens on the kept 1.0, and the version record is
        // unchanged.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnright).performClick();
        ShPages.idle();
        assertEquals(NewWebViewActivity.class.getName(), shadowOf(loading).getNextStartedActivity().getComponent().getClassName());
        assertEquals("1.0", version().getString("versionId", null));
    }

    @Test
    public void aChangedBundleIsDownloadedAgainOrTheStartIsLeft() {
        driver.launch(LoadingActivity.class, ShPages.loading());
        AppDriver.nextStarted();
        // Another md5MaxID value no longer matches the kept bundle, which start-up reports with
        // the tampering prompt.
        version().edit().putString("md5MaxID", "0123456789abcdef0123456789abcdef").commit();

        LoadingActivity leaving = driver.launch(LoadingActivity.class, ShPages.loading());
        assertEquals("当前版本已被篡改，请您重新下载最新版本!", ShPages.dialogText());
        // Declining that prompt leaves the start, and LoadingActivity finishes.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnright).performClick();
        assertTrue(leaving.isFinishing());

        // A lower versionId gives the version-check prompt instead; accepting it downloads again.
        version().edit().putString("versionId", "0.9").commit();
        LoadingActivity loading = driver.launch(LoadingActivity.class, ShPages.loading());
        assertEquals("版本校验错误，请您重新下载最新版本!", ShPages.dialogText());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnleft).performClick();
        driver.settle();
        assertEquals("更新成功!", ShPages.dialogText());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnleft).performClick();
        ShPages.idle();
        // The download restores 1.0, and the page opens after the success prompt.
        assertEquals("1.0", version().getString("versionId", null));
        assertEquals(NewWebViewActivity.class.getName(), shadowOf(loading).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aMerchantTheBankDoesNotKnowGetsItsMessage() {
        // Only the Flag extra changes; the bank's message for the unknown merchant is shown, and
        // no activity is started.
        LoadingActivity loading = driver.launch(LoadingActivity.class, ShPages.loading().putExtra("Flag", "OTHER"));

        assertEquals("商户不存在", ShPages.dialogText());
        assertNull(shadowOf(loading).getNextStartedActivity());
    }

    @Test
    public void standAloneEntryOpensTheContainerAndAsksBeforeLeaving() {
        // Entry from the app itself: sign in, open the tab behind radio03, and tap the grid app
        // named 快线入口.
        com.syvovio.camp.touchc.MainActivity main = driver.signIn("20150001", "sso123");
        main.findViewById(R.id.radio03).performClick();
        driver.settle();
        driver.tapApp(main, "快线入口");
        Intent toEntry = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), toEntry.getComponent().getClassName());
        MainActivity entry = driver.launch(MainActivity.class, toEntry);
        // bt_goto starts LoadingActivity with Flag SYVOVIO, the same start the other tests use.
        entry.findViewById(R.id.bt_goto).performClick();
        Intent loading = shadowOf(entry).getNextStartedActivity();
        assertEquals("SYVOVIO", loading.getStringExtra("Flag"));
        LoadingActivity started = driver.launch(LoadingActivity.class, loading);
        assertEquals(NewWebViewActivity.class.getName(), shadowOf(started).getNextStartedActivity().getComponent().getClassName());

        // Back on the entry screen asks before quitting; the right button cancels, so the entry
        // stays.
        entry.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("您确定要退出程序吗？", ShPages.dialogText());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnright).performClick();
        assertFalse(entry.isFinishing());
    }

    /**
     * The preferences where the container keeps versionId and md5MaxID.
     */
    private static SharedPreferences version() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("version", Context.MODE_PRIVATE);
    }
}
