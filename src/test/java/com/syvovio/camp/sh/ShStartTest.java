package com.syvovio.camp.sh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;

import com.melvitix.sh.web.LoadingActivity;
import com.melvitix.sh.web.NewWebViewActivity;
import com.syvovio.camp.AppDriver;
import com.syvovio.camp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import stubserver.BackendServer;

/** Start-up of the sh web container: the bundle's version check, its unpacking or update, and the first page. */
@RunWith(RobolectricTestRunner.class)
public class ShStartTest {
    private final AppDriver driver = new AppDriver();

    @Before
    public void setUp() {
        BackendServer.start();
        BackendServer.reset();
        AppDriver.prepareDevice();
        driver.startApp();
    }

    @Test
    public void firstStartUnpacksTheShippedBundleAndOpensTheFirstPage() {
        LoadingActivity loading = driver.launch(LoadingActivity.class, ShPages.loading());

        Intent next = shadowOf(loading).getNextStartedActivity();
        assertEquals(NewWebViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Financial", next.getStringExtra("ActionId"));
        assertEquals(ShPages.userInfo(), next.getStringExtra("userInfo"));
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        assertTrue(new File(files, "samples/js/native.js").isFile());
        SharedPreferences version = RuntimeEnvironment.getApplication().getSharedPreferences("version", Context.MODE_PRIVATE);
        assertEquals("1.0", version.getString("versionId", null));

        NewWebViewActivity page = driver.launch(NewWebViewActivity.class, next);
        assertEquals("file://" + files + "/samples/index.html?Page=Financial&Merchant=SYVOVIO&deviceId="
                + AppDriver.DEVICE_ID + "&appKey=100000", shadowOf((WebView) page.findViewById(R.id.menu_webView)).getLastLoadedUrl());
    }
}
