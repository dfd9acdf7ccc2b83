/*
 * Robolectric tests of the container's first page. Each test drives the CSII JavaScript bridge
 * directly and reads what was sent back to the page from the WebView's last loaded URL. setUp
 * starts and resets BackendServer, prepares the device and runs the app's start, then ShPages
 * opens the page with the same userInfo extra. Bridge results reach the page on the main looper,
 * so a bridge call is followed by ShPages.idle, loaded or answered before anything is asserted.
 * answered also waits through driver.settle for requests that run on background threads.
 */
package com.melvitix.sh.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.syvovio.camp.AppDriver;
import com.syvovio.camp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import stubserver.BackendServer;

/**
 * The page host: navigation between pages, data requests to the bank, state the pages keep on the phone, and what
 * pages ask of the phone: native dialogs, the secure password entry, agreements and features, sharing.
 */
@RunWith(RobolectricTestRunner.class)
public class ShPageTest {
    /**
     * Prefix for the agreement, feature and share URLs; the tests expect BackendServer to answer
     * under it.
     */
    private static final String BANK = "https://127.0.0.1:18443/bweb/";
    /**
     * One driver per test instance; it keeps the controllers of the activities it launched.
     */
    private final AppDriver driver = new AppDriver();
    private ShPages pages;
    private NewWebViewActivity page;
    private WebView web;
    /**
     * The object registered as CSII on the page's WebView; the tests call its methods as the
     * page's JavaScript would.
     */
    private NewWebViewActivity.MyJavaScriptInterface csii;

    @Before
    public void setUp() {
        // Called before every test, after start, so each test runs against the state that reset
        // leaves.
        BackendServer.start();
        BackendServer.reset();
        // The device id set here is what the page later reports as deviceId, so it has to be in
        // place before the app and the page start.
        AppDriver.prepareDevice();
        driver.startApp();
        pages = new ShPages(driver);
        page = pages.page;
        web = pages.web;
        csii = pages.csii;
    }

    @Test
    public void pagesCloseTheSplashOpenTheNextPageAndGoBack() {
        View splash = page.findViewById(R.id.menu_webview_loading_ll);
        assertTrue(splash.isShown());
        // The splash is hidden on the main looper, so the check only holds after idle.
        csii.NativeCall("CloseSplashScreen");
        ShPages.idle();
        assertFalse(splash.isShown());

        // a call with data: the page is asked to hand it over, then opens the next page with it
        csii.NativeCall("gotoUrl", 2, 5);
        // gotoUrl with 2 and 5 does not navigate yet: it loads a script asking the page to pass
        // csii__data[5] back through NativeSetActionId with id 2.
        assertEquals("javascript:NativeCall.androidGetValue(\"CSII.NativeSetActionId(NativeCall.csii__data[5],2)\")", pages.loaded());
        // The page's answer names ProductDetail with data P001, and that answer starts the next
        // NewWebViewActivity.
        csii.NativeSetActionId("{\"url\":\"ProductDetail\",\"data\":\"P001\"}", 2);
        Intent next = shadowOf(page).getNextStartedActivity();
        // Robolectric only records the started intent, so it is launched by hand to get the detail
        // page and its own bridge.
        NewWebViewActivity detail = driver.launch(NewWebViewActivity.class, next);
        WebView detailWeb = detail.findViewById(R.id.menu_webView);
        NewWebViewActivity.MyJavaScriptInterface detailCsii =
                (NewWebViewActivity.MyJavaScriptInterface) shadowOf(detailWeb).getJavascriptInterface("CSII");
        // GetActionId answers callback 3 with the action id twice and then a JSON string, as the
        // expected prefix shows.
        detailCsii.NativeCall("GetActionId", 3);
        ShPages.idle();
        assertTrue(shadowOf(detailWeb).getLastLoadedUrl(),
                shadowOf(detailWeb).getLastLoadedUrl().startsWith("javascript:NativeCall.csii__callback[3]('ProductDetail','ProductDetail','{"));

        // the back key asks the page; a page that cannot go back is closed
        detailCsii.NativeCall("CloseSplashScreen");
        ShPages.idle();
        // The back key does not close the page directly: it asks the page through
        // NativeCall.goBack and waits for CanGoBack.
        detail.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShPages.idle();
        assertEquals("javascript:NativeCall.androidGetValue(\"CSII.CanGoBack(NativeCall.goBack())\")",
                shadowOf(detailWeb).getLastLoadedUrl());
        // "true" means the page went back itself and the activity stays; "false" finishes it.
        detailCsii.CanGoBack("true");
        assertFalse(detail.isFinishing());
        detailCsii.CanGoBack("false");
        assertTrue(detail.isFinishing());

        // FinishWeb closes the whole container: the page under it closes on the result
        detailCsii.NativeCall("FinishWeb");
        // Robolectric does not pass results between launched activities, so result code 11 is
        // delivered to the opening page by hand; on that result the opener finishes.
        shadowOf(page).receiveResult(next, 11, null);
        assertTrue(page.isFinishing());
    }

    @Test
    public void linksOutsideTheBundleOpenInTheBrowser() {
        // A page inside the unpacked bundle under files/samples.
        String inside = "file://" + page.getFilesDir() + "/samples/index.html?Page=Financial";
        // true means the client handled the URL itself, here by loading it in the same WebView.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, inside));
        assertEquals(inside, shadowOf(web).getLastLoadedUrl());

        // A path that leaves samples through ".." counts as outside the bundle and is sent to an
        // ACTION_VIEW intent instead of the WebView.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "file://" + page.getFilesDir() + "/samples/../version.xml");
        assertEquals(Intent.ACTION_VIEW, shadowOf(page).getNextStartedActivity().getAction());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://www.example.com/rates");
        assertEquals("https://www.example.com/rates", shadowOf(page).getNextStartedActivity().getDataString());
        // Neither outside link changed what the WebView shows.
        assertEquals(inside, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void postsCarryTheSessionAndGetTheBankAnswerNormalised() throws Exception {
        JSONObject login = pages.post("login.do", ShPages.userInfo());
        assertEquals("000000", login.getString("_RejCode"));
        // The Password field as a page would send it: Base64 of "timestamp:digits". With digits
        // 000000 the bank rejects it once the session is kept.
        String password = Base64.encodeToString("1700000000000:000000".getBytes(), Base64.NO_WRAP);
        String buy = "{\"PrdId\":\"P001\",\"Amount\":\"1000\",\"Password\":\"" + password + "\"}";

        // the page has not kept the session: the bank signs the user out
        JSONObject lost = pages.post("buyProduct.do", buy);
        assertEquals("999990", lost.getString("_RejCode"));
        assertEquals("会话已失效，请重新进入", lost.getString("jsonError"));

        // Keeping the login's sessionId makes later posts carry it; idle runs the posted work
        // before the next request.
        csii.NativeCall_PostLoginStatu("{\"sessionId\":\"" + login.getString("sessionId") + "\"}", 0);
        ShPages.idle();
        JSONObject wrong = pages.post("buyProduct.do", buy);
        assertEquals("999993", wrong.getString("_RejCode"));
        assertEquals("交易密码错误", wrong.getString("jsonError"));

        // The session is valid here, so this rejection comes from the unknown product id alone.
        JSONObject unknown = pages.post("queryProductDetail.do", "{\"PrdId\":\"P009\"}");
        assertEquals("999999", unknown.getString("_RejCode"));
        assertEquals("产品不存在", unknown.getString("jsonError"));
    }

    @Test
    public void getsReadTheBundleFirstThenTheBankAndMenusAreCached() throws Exception {
        // A GET for a bundle path is answered from the unpacked files; the answer is expected
        // right after the main looper idles, with the body URL-escaped inside unescape.
        csii.NativeCall_SendRequest(1, "{\"Method\":\"GET\",\"Url\":\"samples/json/help.json\"}", 0);
        assertEquals("javascript:NativeCall.csii__data[1].receive(200,unescape('%7B%22hotline%22%3A%20%2295599%22%7D%0A'))", pages.loaded());

        // queryNotice.do is not a bundle file, so it goes to the bank, and answered waits for the
        // background request.
        csii.NativeCall_SendRequest(3, "{\"Method\":\"GET\",\"Url\":\"queryNotice.do\"}", 0);
        assertTrue(pages.answered(), pages.answered().startsWith("javascript:NativeCall.csii__data[3].receive(200,unescape('%7B%22_RejCode%22%3A%22000000%22"));
        // Non-ASCII text in the answer is escaped as %uXXXX.
        assertTrue(pages.loaded(), pages.loaded().contains("%u4E0A%u884C%u5FEB%u7EBF2%u53F7"));

        // ServiceCheck.do gets a fixed object naming the method, expected right after the main
        // looper idles.
        csii.NativeCall_SendRequest(5, "{\"Method\":\"POST\",\"Url\":\"ServiceCheck.do\",\"Data\":{}}", 0);
        assertEquals("javascript:NativeCall.csii__data[5].receive(200,{'USERID':'ServiceCheck'})", pages.loaded());

        // The first request asks the bank for the SYVOVIO merchant's two menus.
        assertEquals(2, pages.post("queryMerchantMenuRule.do", "{\"Merchant\":\"SYVOVIO\"}").getJSONArray("Menus").size());
        // the menus are kept: asked again, the page gets them without the bank
        assertEquals(2, pages.post("queryMerchantMenuRule.do", "{\"Merchant\":\"OTHER\"}").getJSONArray("Menus").size());
    }

    @Test
    public void aGetTheBankAnswersLeavesThePagesMaskUp() throws Exception {
        // ShowMask puts up a dialog over the page, taken from ShadowDialog as the latest one.
        csii.NativeCall("ShowMask");
        ShPages.idle();
        Dialog mask = ShadowDialog.getLatestDialog();
        assertTrue(mask.isShowing());
        // The GET completes and its answer is loaded, yet the mask is expected to stay up.
        csii.NativeCall_SendRequest(3, "{\"Method\":\"GET\",\"Url\":\"queryNotice.do\"}", 0);
        assertTrue(pages.answered(), pages.answered().startsWith("javascript:NativeCall.csii__data[3].receive(200,"));
        assertTrue(mask.isShowing());
    }

    @Test
    public void pagesKeepThePhoneTheBankStatusAndTheSessionOnThePhone() {
        // Before any PostNfb the page reads '2'.
        csii.NativeCall("GetNfb", 1);
        assertEquals("javascript:NativeCall.csii__callback[1]('2')", pages.loaded());
        // The stored value replaces the default on the next GetNfb; idle lets the store run first.
        csii.NativeCall_PostNfb("1", 0);
        ShPages.idle();
        csii.NativeCall("GetNfb", 2);
        assertEquals("javascript:NativeCall.csii__callback[2]('1')", pages.loaded());

        csii.NativeCall_PostUserPhone("13800000001", 0);
        ShPages.idle();
        csii.NativeCall("GetUserPhone", 3);
        assertEquals("javascript:NativeCall.csii__callback[3]('13800000001')", pages.loaded());

        csii.NativeCall_PostLoginStatu("{\"sessionId\":\"s1\"}", 0);
        ShPages.idle();
        csii.NativeCall("GetLoginStatu", 4);
        String statu = pages.loaded();
        assertTrue(statu, statu.startsWith("javascript:NativeCall.csii__callback[4]('"));
        // The callback head and the trailing "')" are cut off to parse the JSON. The kept status
        // holds the page's sessionId plus deviceId and appkey added by the container.
        JSONObject kept = JSON.parseObject(statu.substring(statu.indexOf("('") + 2, statu.length() - 2));
        assertEquals("s1", kept.getString("sessionId"));
        assertEquals(AppDriver.DEVICE_ID, kept.getString("deviceId"));
        assertEquals("100000", kept.getString("appkey"));

        // getCHUserInfo answers with the userInfo the container was started with, so chName is the
        // name from ShPages.userInfo.
        csii.NativeCall("getCHUserInfo", 5);
        String info = pages.loaded();
        assertEquals("张三", JSON.parseObject(info.substring(info.indexOf("('") + 2, info.length() - 2)).getString("chName"));
        // The phone posted by the page is also kept in the "phone" preferences under the key
        // "phone".
        assertEquals("13800000001", page.getSharedPreferences("phone", Context.MODE_PRIVATE).getString("phone", null));
    }

    @Test
    public void nativeDialogsAnswerThePage() {
        csii.NativeCall_Alert("请先登录");
        ShPages.idle();
        assertEquals("请先登录", ShPages.dialogText());

        // Confirm with 7 and 2 registers callback 7 first; the dialog opened by NativeCall_Confirm
        // answers into it.
        csii.NativeCall("Confirm", 7, 2);
        csii.NativeCall_Confirm("{\"title\":\"购买确认\",\"message\":\"购买 1000 元？\"}");
        ShPages.idle();
        assertEquals("购买 1000 元？", ShPages.dialogText());
        // The right button answers 'No', and the left button answers 'Yes' below.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnright).performClick();
        assertEquals("javascript:NativeCall.csii__callback[7]('No')", pages.loaded());
        // A message without a title still opens the same prompt.
        csii.NativeCall_Confirm("{\"message\":\"购买 1000 元？\"}");
        ShPages.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnleft).performClick();
        assertEquals("javascript:NativeCall.csii__callback[7]('Yes')", pages.loaded());

        // DatePicker months are zero-based: 2024-03-05 opens at month 2, and updateDate(2024, 3,
        // 10) is April 10, returned as '2024-04-10' with two-digit month and day.
        csii.NativeCall_DatePicker("2024-03-05", 9);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, picker.getDatePicker().getMonth());
        picker.updateDate(2024, 3, 10);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("javascript:NativeCall.csii__callback[9]('2024-04-10')", pages.loaded());

        // The phone prompt shows the number as its message; its left button starts ACTION_CALL
        // with a tel: URI built from that number.
        csii.NativeCall_Confirm_CallPhone("{\"title\":\"客服电话\",\"message\":\"95599\"}");
        ShPages.idle();
        assertEquals("95599", ShPages.dialogText());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnleft).performClick();
        Intent call = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:95599", call.getDataString());

        // The toast is checked without idling, so it is shown straight from the bridge call.
        csii.NativeCall_Toast("购买成功");
        assertEquals("购买成功", ShadowToast.getTextOfLatestToast());

        // The left button of this dialog finishes the page.
        csii.NativeCall_Dialog("会话已失效", 3);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnleft).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void thePasswordTypedOnTheSecureFieldBuysTheProduct() throws Exception {
        // The purchase needs a session, so the login's sessionId is kept first, as in the earlier
        // post test.
        JSONObject login = pages.post("login.do", ShPages.userInfo());
        csii.NativeCall_PostLoginStatu("{\"sessionId\":\"" + login.getString("sessionId") + "\"}", 0);
        ShPages.idle();

        // The password is typed on the secure field; its output goes into the buy request as the
        // page would send it.
        String password = authenticate(6, "135790");
        JSONObject bought = pages.post("buyProduct.do", "{\"PrdId\":\"P001\",\"Amount\":\"1000\",\"Password\":\"" + password + "\"}");
        assertEquals("000000", bought.getString("_RejCode"));
        // The expected numbers all follow the 1000 purchase: a 49000 balance here, then 1000 held
        // and 999000 quota left.
        assertEquals(49000, bought.getIntValue("Balance"));
        JSONObject detail = pages.post("queryProductDetail.do", "{\"PrdId\":\"P001\"}");
        assertEquals(1000, detail.getIntValue("Holding"));
        assertEquals(999000, detail.getIntValue("Quota"));

        // A different six digits produce a password the bank rejects with the same 999993 code as
        // before.
        String wrong = authenticate(7, "246801");
        assertEquals("999993", pages.post("buyProduct.do", "{\"PrdId\":\"P001\",\"Amount\":\"1000\",\"Password\":\"" + wrong + "\"}")
                .getString("_RejCode"));
    }

    @Test
    public void thePasswordFieldWantsSixDigitsTypedAndTheMessageCallShowsIt() {
        // Confirming an empty field gives the empty-password toast and leaves the dialog open.
        csii.NativeCall("Authenticate", 4);
        ShPages.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.dialog_password_confirm_btn).performClick();
        assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        csii.NativeCall("Authenticate", 4);
        ShPages.idle();
        // Four digits are too short, which gives the six-digit length toast.
        type(ShadowDialog.getLatestDialog(), "1357");
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_password_confirm_btn).performClick();
        assertEquals("密码长度不能小于6位", ShadowToast.getTextOfLatestToast());

        // a page that asks for the password with a message gets the same secure dialog
        shadowOf(page.getApplication()).checkActivities(true);
        Dialog before = ShadowDialog.getLatestDialog();
        // Authenticatemsg with 5 and 1 registers callback 5, which the secure dialog below
        // answers.
        csii.NativeCall("Authenticatemsg", 5, 1);
        csii.NativeCall_Authenticatemsg("请输入交易密码", 5);
        ShPages.idle();
        // A new dialog, not the one left from the previous step.
        assertNotSame(before, ShadowDialog.getLatestDialog());
        type(ShadowDialog.getLatestDialog(), "135790");
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_password_confirm_btn).performClick();
        assertTrue(pages.loaded(), pages.loaded().startsWith("javascript:NativeCall.csii__callback[5]('{\"password\":"));
    }

    @Test
    public void agreementsOpenOverThePageAndFeaturesComeFromTheirServer() throws Exception {
        View treaty = page.findViewById(R.id.menu_webView_open);
        // An HTML agreement opens in the menu_webView_open overlay on top of the page.
        csii.NativeCall_OpenTreaty(BANK + "samples/index.html?Page=Treaty");
        ShPages.idle();
        assertTrue(treaty.isShown());
        assertEquals(BANK + "samples/index.html?Page=Treaty", shadowOf((WebView) treaty).getLastLoadedUrl());
        csii.NativeCall("CloseTreaty");
        ShPages.idle();
        assertFalse(treaty.isShown());

        // A .pdf agreement is downloaded in the background (settle waits for it) to external
        // storage and handed to an intent typed application/pdf.
        csii.NativeCall_OpenTreaty(BANK + "treaty/P001.pdf");
        driver.settle();
        Intent pdf = shadowOf(page).getNextStartedActivity();
        assertEquals("application/pdf", pdf.getType());
        File file = new File(pdf.getData().getPath());
        assertTrue(file.getPath().startsWith(Environment.getExternalStorageDirectory().getPath()));
        // The saved file holds the bank's text for product P001.
        assertTrue(Files.readString(file.toPath()).contains("(P001 3.50% 90 days)"));

        // The product traits are fetched from the server and put into the same overlay with
        // loadData, which is why getLastLoadData holds the text instead of a loaded URL.
        csii.NativeCall_ShowProdtrait(BANK + "prod/trait.do?PrdId=P002");
        driver.settle();
        assertTrue(treaty.isShown());
        assertTrue(shadowOf((WebView) treaty).getLastLoadData().data.contains("稳健收益，可提前赎回"));
    }

    @Test
    public void aProductIsSharedToWeChatAndTheMenuJumpKeepsThePage() {
        // Sharing starts a chooser; the share intent it wraps in EXTRA_INTENT carries the product
        // URL as EXTRA_TEXT.
        csii.NativeCall_ShareWeixin(BANK + "samples/index.html?Page=ProductDetail&PrdId=P001");
        ShPages.idle();
        Intent chooser = shadowOf(page).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(BANK + "samples/index.html?Page=ProductDetail&PrdId=P001", share.getStringExtra(Intent.EXTRA_TEXT));

        // A menu jump is expected to leave the current page open.
        csii.NativeCall_ZYMenu("{\"menu\":\"理财产品\"}");
        ShPages.idle();
        assertFalse(page.isFinishing());
    }

    /** The page asks for the password (Authenticate); the user types it on the secure field; the page gets its value. */
    private String authenticate(int index, String digits) {
        csii.NativeCall("Authenticate", index);
        ShPages.idle();
        type(ShadowDialog.getLatestDialog(), digits);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_password_confirm_btn).performClick();
        String answer = pages.loaded();
        // The callback answer is "head" + JSON + "')", so the JSON lies between the head and the
        // last two characters.
        String head = "javascript:NativeCall.csii__callback[" + index + "]('";
        assertTrue(answer, answer.startsWith(head));
        return JSON.parseObject(answer.substring(head.length(), answer.length() - 2)).getString("password");
    }

    private static void type(Dialog dialog, String digits) {
        EditText field = dialog.findViewById(R.id.dialog_password_dealpassword_edit);
        // The field gets focus first, as a tap would give it, before the digits are set.
        field.requestFocus();
        field.setText(digits);
    }
}
