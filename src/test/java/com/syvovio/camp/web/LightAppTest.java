package com.syvovio.camp.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import com.alibaba.fastjson.JSONObject;
import com.syvovio.camp.common.config.Constant;
import com.syvovio.camp.common.utils.SysUtil;
import com.syvovio.camp.product.smmp.SmmpJsInterface;
import com.syvovio.camp.touchc.application.PluginAppInfo;
import com.syvovio.camp.touchc.modules.lightapp.LightWebAppActivity;
import com.syvovio.camp.touchc.modules.lightapp.TouchCNative;
import com.syvovio.camp.touchc.modules.pay.PayJsInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import static org.robolectric.Shadows.shadowOf;

/** The light app host: the app's package fetched and unpacked, its page loaded, and the host's own bridges. */
@RunWith(RobolectricTestRunner.class)
public class LightAppTest {
    private final PageHost page = new PageHost();

    @Test
    public void notesOpenFromTheAppTabWithTheirPackageUnpackedAndThePageGetsItsUser() throws Exception {
        LightWebAppActivity host = (LightWebAppActivity) page.open("便签");

        File index = new File(Constant.FilePath.WEBVIEW_PATH + "/light_notes/index.html");
        assertEquals("file://" + index.getPath(), page.lastUrl());
        assertTrue(new String(Files.readAllBytes(index.toPath()), "UTF-8").contains("N.getUserInfo(APP)"));
        PluginAppInfo app = SysUtil.getDb("TouchCV3.CHDB").findById(PluginAppInfo.class, "light_notes");
        assertEquals("1.0", app.getLocalVersionName());
        assertTrue(page.bridge("Native") instanceof TouchCNative);
        assertTrue(page.bridge("PayUtil") instanceof PayJsInterface);
        assertTrue(page.bridge("Crypt") instanceof SmmpJsInterface);
        assertTrue(page.bridge("spm") != null && page.bridge("Fca") != null);

        TouchCNative bridge = page.bridge("Native");
        JSONObject user = JSONObject.parseObject(page.call(() -> bridge.getUserInfo("light_notes")));
        assertEquals(200, user.getIntValue("code"));
        assertEquals("android", user.getString("platform"));
        JSONObject info = user.getJSONObject("userInfo");
        assertEquals("CH_SSO", info.getString("indentity"));
        assertEquals("20150001", info.getString("userId"));
        assertEquals("张三", info.getString("userName"));
        assertEquals("13800000001", info.getString("userPhoneNumber"));
        assertEquals(SysUtil.getToken(), info.getString("token"));
        assertEquals("{\"title\":\"便签\"}", info.getString("custom"));

        String custom = "{\"title\":\"便签\",\"color\":\"yellow\"}";
        assertEquals(200, JSONObject.parseObject(page.call(() -> bridge.setCustomInfo("light_notes", custom))).getIntValue("code"));
        assertEquals(custom, JSONObject.parseObject(page.call(() -> bridge.getUserInfo("light_notes")))
                .getJSONObject("userInfo").getString("custom"));
        // a key the app tab does not hold gets no user
        assertEquals(400, JSONObject.parseObject(page.call(() -> bridge.getUserInfo("light_other"))).getIntValue("code"));
        assertEquals(400, JSONObject.parseObject(page.call(() -> bridge.setCustomInfo("light_other", custom))).getIntValue("code"));
        // the salary figure the page shows, decrypted for this user and month
        assertEquals("1332.0", page.call(() -> bridge.moneyDecrypt("MMRRZZ.00", "11")));
    }
}
