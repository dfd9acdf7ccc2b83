package com.melvitix.sh.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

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

/** What pages ask of the phone: native dialogs, the secure password entry, agreements and features, sharing. */
@RunWith(RobolectricTestRunner.class)
public class ShPageActionsTest {
    private static final String BANK = "https://127.0.0.1:18443/bweb/";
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
    public void nativeDialogsAnswerThePage() {
        csii.NativeCall_Alert("请先登录");
        idle();
        assertEquals("请先登录", dialogText());

        csii.NativeCall("Confirm", 7, 2);
        csii.NativeCall_Confirm("{\"title\":\"购买确认\",\"message\":\"购买 1000 元？\"}");
        idle();
        assertEquals("购买 1000 元？", dialogText());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnright).performClick();
        assertEquals("javascript:NativeCall.csii__callback[7]('No')", loaded());
        csii.NativeCall_Confirm("{\"message\":\"购买 1000 元？\"}");
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnleft).performClick();
        assertEquals("javascript:NativeCall.csii__callback[7]('Yes')", loaded());

        csii.NativeCall_DatePicker("2024-03-05", 9);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, picker.getDatePicker().getMonth());
        picker.updateDate(2024, 3, 10);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("javascript:NativeCall.csii__callback[9]('2024-04-10')", loaded());

        csii.NativeCall_Confirm_CallPhone("{\"title\":\"客服电话\",\"message\":\"95599\"}");
        idle();
        assertEquals("95599", dialogText());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnleft).performClick();
        Intent call = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:95599", call.getDataString());

        csii.NativeCall_Toast("购买成功");
        assertEquals("购买成功", ShadowToast.getTextOfLatestToast());

        csii.NativeCall_Dialog("会话已失效", 3);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnleft).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void thePasswordTypedOnTheSecureFieldBuysTheProduct() throws Exception {
        JSONObject login = post("login.do", ShPages.userInfo());
        csii.NativeCall_PostLoginStatu("{\"sessionId\":\"" + login.getString("sessionId") + "\"}", 0);
        idle();

        String password = authenticate(6, "135790");
        JSONObject bought = post("buyProduct.do", "{\"PrdId\":\"P001\",\"Amount\":\"1000\",\"Password\":\"" + password + "\"}");
        assertEquals("000000", bought.getString("_RejCode"));
        assertEquals(49000, bought.getIntValue("Balance"));
        JSONObject detail = post("queryProductDetail.do", "{\"PrdId\":\"P001\"}");
        assertEquals(1000, detail.getIntValue("Holding"));
        assertEquals(999000, detail.getIntValue("Quota"));

        String wrong = authenticate(7, "246801");
        assertEquals("999993", post("buyProduct.do", "{\"PrdId\":\"P001\",\"Amount\":\"1000\",\"Password\":\"" + wrong + "\"}")
                .getString("_RejCode"));
    }

    @Test
    public void thePasswordFieldWantsSixDigitsTypedAndTheMessageCallShowsIt() {
        csii.NativeCall("Authenticate", 4);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.dialog_password_confirm_btn).performClick();
        assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());

        csii.NativeCall("Authenticate", 4);
        idle();
        type(ShadowDialog.getLatestDialog(), "1357");
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_password_confirm_btn).performClick();
        assertEquals("密码长度不能小于6位", ShadowToast.getTextOfLatestToast());

        // a page that asks for the password with a message gets the same secure dialog
        shadowOf(page.getApplication()).checkActivities(true);
        Dialog before = ShadowDialog.getLatestDialog();
        csii.NativeCall("Authenticatemsg", 5, 1);
        csii.NativeCall_Authenticatemsg("请输入交易密码", 5);
        idle();
        assertNotSame(before, ShadowDialog.getLatestDialog());
        type(ShadowDialog.getLatestDialog(), "135790");
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_password_confirm_btn).performClick();
        assertTrue(loaded(), loaded().startsWith("javascript:NativeCall.csii__callback[5]('{\"password\":"));
    }

    @Test
    public void agreementsOpenOverThePageAndFeaturesComeFromTheirServer() throws Exception {
        View treaty = page.findViewById(R.id.menu_webView_open);
        csii.NativeCall_OpenTreaty(BANK + "samples/index.html?Page=Treaty");
        idle();
        assertTrue(treaty.isShown());
        assertEquals(BANK + "samples/index.html?Page=Treaty", shadowOf((WebView) treaty).getLastLoadedUrl());
        csii.NativeCall("CloseTreaty");
        idle();
        assertFalse(treaty.isShown());

        csii.NativeCall_OpenTreaty(BANK + "treaty/P001.pdf");
        driver.settle();
        Intent pdf = shadowOf(page).getNextStartedActivity();
        assertEquals("application/pdf", pdf.getType());
        File file = new File(pdf.getData().getPath());
        assertTrue(file.getPath().startsWith(Environment.getExternalStorageDirectory().getPath()));
        assertTrue(Files.readString(file.toPath()).contains("(P001 3.50% 90 days)"));

        csii.NativeCall_ShowProdtrait(BANK + "prod/trait.do?PrdId=P002");
        driver.settle();
        assertTrue(treaty.isShown());
        assertTrue(shadowOf((WebView) treaty).getLastLoadData().data.contains("稳健收益，可提前赎回"));
    }

    @Test
    public void aProductIsSharedToWeChatAndTheMenuJumpKeepsThePage() {
        csii.NativeCall_ShareWeixin(BANK + "samples/index.html?Page=ProductDetail&PrdId=P001");
        idle();
        Intent chooser = shadowOf(page).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(BANK + "samples/index.html?Page=ProductDetail&PrdId=P001", share.getStringExtra(Intent.EXTRA_TEXT));

        csii.NativeCall_ZYMenu("{\"menu\":\"理财产品\"}");
        idle();
        assertFalse(page.isFinishing());
    }

    /** The page asks for the password (Authenticate); the user types it on the secure field; the page gets its value. */
    private String authenticate(int index, String digits) {
        csii.NativeCall("Authenticate", index);
        idle();
        type(ShadowDialog.getLatestDialog(), digits);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_password_confirm_btn).performClick();
        String answer = loaded();
        String head = "javascript:NativeCall.csii__callback[" + index + "]('";
        assertTrue(answer, answer.startsWith(head));
        return JSON.parseObject(answer.substring(head.length(), answer.length() - 2)).getString("password");
    }

    private static void type(Dialog dialog, String digits) {
        EditText field = dialog.findViewById(R.id.dialog_password_dealpassword_edit);
        field.requestFocus();
        field.setText(digits);
    }

    private String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(R.id.dialogcontent)).getText().toString();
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
