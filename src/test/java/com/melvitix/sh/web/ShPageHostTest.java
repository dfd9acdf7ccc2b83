package com.melvitix.sh.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.syvovio.camp.AppDriver;
import com.syvovio.camp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.BackendServer;

/** The page host: navigation between pages, data requests to the bank and state the pages keep on the phone. */
@RunWith(RobolectricTestRunner.class)
public class ShPageHostTest {
    private final AppDriver driver = new AppDriver();
    private NewWebViewActivity page;
    private WebView web;
    private NewWebViewActivity.MyJavaScriptInterface csii;

    @Before
    public void setUp() {
        BackendServer.start();
        BackendServer.reset();
        AppDriver.prepareDevice();
        driver.startApp();
        page = ShPages.open(driver);
        web = page.findViewById(R.id.menu_webView);
        csii = (NewWebViewActivity.MyJavaScriptInterface) shadowOf(web).getJavascriptInterface("CSII");
    }

    @Test
    public void pagesCloseTheSplashOpenTheNextPageAndGoBack() {
        View splash = page.findViewById(R.id.menu_webview_loading_ll);
        assertTrue(splash.isShown());
        csii.NativeCall("CloseSplashScreen");
        idle();
        assertFalse(splash.isShown());

        // a call with data: the page is asked to hand it over, then opens the next page with it
        csii.NativeCall("gotoUrl", 2, 5);
        assertEquals("javascript:NativeCall.androidGetValue(\"CSII.NativeSetActionId(NativeCall.csii__data[5],2)\")", loaded());
        csii.NativeSetActionId("{\"url\":\"ProductDetail\",\"data\":\"P001\"}", 2);
        Intent next = shadowOf(page).getNextStartedActivity();
        NewWebViewActivity detail = driver.launch(NewWebViewActivity.class, next);
        WebView detailWeb = detail.findViewById(R.id.menu_webView);
        NewWebViewActivity.MyJavaScriptInterface detailCsii =
                (NewWebViewActivity.MyJavaScriptInterface) shadowOf(detailWeb).getJavascriptInterface("CSII");
        detailCsii.NativeCall("GetActionId", 3);
        idle();
        assertTrue(shadowOf(detailWeb).getLastLoadedUrl(),
                shadowOf(detailWeb).getLastLoadedUrl().startsWith("javascript:NativeCall.csii__callback[3]('ProductDetail','ProductDetail','{"));

        // the back key asks the page; a page that cannot go back is closed
        detailCsii.NativeCall("CloseSplashScreen");
        idle();
        detail.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        assertEquals("javascript:NativeCall.androidGetValue(\"CSII.CanGoBack(NativeCall.goBack())\")",
                shadowOf(detailWeb).getLastLoadedUrl());
        detailCsii.CanGoBack("true");
        assertFalse(detail.isFinishing());
        detailCsii.CanGoBack("false");
        assertTrue(detail.isFinishing());

        // FinishWeb closes the whole container: the page under it closes on the result
        detailCsii.NativeCall("FinishWeb");
        shadowOf(page).receiveResult(next, 11, null);
        assertTrue(page.isFinishing());
    }

    @Test
    public void linksOutsideTheBundleOpenInTheBrowser() {
        String inside = "file://" + page.getFilesDir() + "/samples/index.html?Page=Financial";
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, inside));
        assertEquals(inside, shadowOf(web).getLastLoadedUrl());

        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "file://" + page.getFilesDir() + "/samples/../version.xml");
        assertEquals(Intent.ACTION_VIEW, shadowOf(page).getNextStartedActivity().getAction());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://www.example.com/rates");
        assertEquals("https://www.example.com/rates", shadowOf(page).getNextStartedActivity().getDataString());
        assertEquals(inside, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void postsCarryTheSessionAndGetTheBankAnswerNormalised() throws Exception {
        JSONObject login = post("login.do", ShPages.userInfo());
        assertEquals("000000", login.getString("_RejCode"));
        String password = Base64.encodeToString("1700000000000:000000".getBytes(), Base64.NO_WRAP);
        String buy = "{\"PrdId\":\"P001\",\"Amount\":\"1000\",\"Password\":\"" + password + "\"}";

        // the page has not kept the session: the bank signs the user out
        JSONObject lost = post("buyProduct.do", buy);
        assertEquals("999990", lost.getString("_RejCode"));
        assertEquals("会话已失效，请重新进入", lost.getString("jsonError"));

        csii.NativeCall_PostLoginStatu("{\"sessionId\":\"" + login.getString("sessionId") + "\"}", 0);
        idle();
        JSONObject wrong = post("buyProduct.do", buy);
        assertEquals("999993", wrong.getString("_RejCode"));
        assertEquals("交易密码错误", wrong.getString("jsonError"));

        JSONObject unknown = post("queryProductDetail.do", "{\"PrdId\":\"P009\"}");
        assertEquals("999999", unknown.getString("_RejCode"));
        assertEquals("产品不存在", unknown.getString("jsonError"));
    }

    @Test
    public void getsReadTheBundleFirstThenTheBankAndMenusAreCached() throws Exception {
        csii.NativeCall_SendRequest(1, "{\"Method\":\"GET\",\"Url\":\"samples/json/help.json\"}", 0);
        assertEquals("javascript:NativeCall.csii__data[1].receive(200,unescape('%7B%22hotline%22%3A%20%2295599%22%7D%0A'))", loaded());

        csii.NativeCall_SendRequest(3, "{\"Method\":\"GET\",\"Url\":\"queryNotice.do\"}", 0);
        assertTrue(answered(), answered().startsWith("javascript:NativeCall.csii__data[3].receive(200,unescape('%7B%22_RejCode%22%3A%22000000%22"));
        assertTrue(loaded(), loaded().contains("%u4E0A%u884C%u5FEB%u7EBF2%u53F7"));

        csii.NativeCall_SendRequest(5, "{\"Method\":\"POST\",\"Url\":\"ServiceCheck.do\",\"Data\":{}}", 0);
        assertEquals("javascript:NativeCall.csii__data[5].receive(200,{'USERID':'ServiceCheck'})", loaded());

        assertEquals(2, post("queryMerchantMenuRule.do", "{\"Merchant\":\"SYVOVIO\"}").getJSONArray("Menus").size());
        // the menus are kept: asked again, the page gets them without the bank
        assertEquals(2, post("queryMerchantMenuRule.do", "{\"Merchant\":\"OTHER\"}").getJSONArray("Menus").size());
    }

    @Test
    public void pagesKeepThePhoneTheBankStatusAndTheSessionOnThePhone() {
        csii.NativeCall("GetNfb", 1);
        assertEquals("javascript:NativeCall.csii__callback[1]('2')", loaded());
        csii.NativeCall_PostNfb("1", 0);
        idle();
        csii.NativeCall("GetNfb", 2);
        assertEquals("javascript:NativeCall.csii__callback[2]('1')", loaded());

        csii.NativeCall_PostUserPhone("13800000001", 0);
        idle();
        csii.NativeCall("GetUserPhone", 3);
        assertEquals("javascript:NativeCall.csii__callback[3]('13800000001')", loaded());

        csii.NativeCall_PostLoginStatu("{\"sessionId\":\"s1\"}", 0);
        idle();
        csii.NativeCall("GetLoginStatu", 4);
        String statu = loaded();
        assertTrue(statu, statu.startsWith("javascript:NativeCall.csii__callback[4]('"));
        JSONObject kept = JSON.parseObject(statu.substring(statu.indexOf("('") + 2, statu.length() - 2));
        assertEquals("s1", kept.getString("sessionId"));
        assertEquals(AppDriver.DEVICE_ID, kept.getString("deviceId"));
        assertEquals("100000", kept.getString("appkey"));

        csii.NativeCall("getCHUserInfo", 5);
        String info = loaded();
        assertEquals("张三", JSON.parseObject(info.substring(info.indexOf("('") + 2, info.length() - 2)).getString("chName"));
        assertEquals("13800000001", page.getSharedPreferences("phone", Context.MODE_PRIVATE).getString("phone", null));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The page's last loaded URL, once the main looper has run. */
    private String loaded() {
        idle();
        return shadowOf(web).getLastLoadedUrl();
    }

    /** The page's last loaded URL, once the bank has answered. */
    private String answered() {
        driver.settle();
        return shadowOf(web).getLastLoadedUrl();
    }

    private JSONObject post(String url, String data) throws Exception {
        csii.NativeCall_SendRequest(1, "{\"Method\":\"POST\",\"Url\":\"" + url + "\",\"Data\":" + data + "}", 0);
        String answer = answered();
        String head = "javascript:NativeCall.csii__data[1].receive(200,";
        assertTrue(answer, answer.startsWith(head));
        return JSON.parseObject(answer.substring(head.length(), answer.length() - 1));
    }
}
