package com.melvitix.sh.web;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.syvovio.camp.AppDriver;
import com.syvovio.camp.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The sh container under test: what its tests hand it (the start intent of shexpress.StartActivity for the seed's
 * CH_SSO user), and its first page with the page's bridge and what the page was last sent.
 */
final class ShPages {
    final AppDriver driver;
    final NewWebViewActivity page;
    final WebView web;
    final NewWebViewActivity.MyJavaScriptInterface csii;

    /** Opens the container's first page as LoadingActivity opens it. */
    ShPages(AppDriver driver) {
        this.driver = driver;
        LoadingActivity loading = driver.launch(LoadingActivity.class, loading());
        page = driver.launch(NewWebViewActivity.class, shadowOf(loading).getNextStartedActivity());
        web = page.findViewById(R.id.menu_webView);
        csii = (NewWebViewActivity.MyJavaScriptInterface) shadowOf(web).getJavascriptInterface("CSII");
    }

    /** The userInfo extra, in the shape shexpress.StartActivity builds it (user 20150001, signed by shExpressSign). */
    static String userInfo() {
        String express = "20150001|13800000001|02|IC20150001|1700000000000";
        JSONObject info = new JSONObject(true);
        info.put("chName", "张三");
        info.put("chAcNo", "6222020200112233445");
        info.put("chMobile", "13800000001");
        info.put("chIdNo", "IC20150001");
        info.put("Express", express);
        info.put("Ciphertext", "c2lnbmVk");
        info.put("Pubkey", "cert");
        info.put("Mark", "1");
        info.put("userId", "20150001");
        info.put("timeStamp", "1700000000000");
        info.put("idType", "02");
        return info.toJSONString();
    }

    static Intent loading() {
        return new Intent(RuntimeEnvironment.getApplication(), LoadingActivity.class)
                .putExtra("Flag", "SYVOVIO").putExtra("userInfo", userInfo());
    }

    /** The message of the prompt in front (UserDefinedDialog), which must be showing. */
    static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(R.id.dialogcontent)).getText().toString();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The page's last loaded URL, once the main looper has run. */
    String loaded() {
        idle();
        return shadowOf(web).getLastLoadedUrl();
    }

    /** The page's last loaded URL, once the bank has answered. */
    String answered() {
        driver.settle();
        return shadowOf(web).getLastLoadedUrl();
    }

    /** The page's POST to the bank (SendRequest) and the answer it receives. */
    JSONObject post(String url, String data) throws Exception {
        csii.NativeCall_SendRequest(1, "{\"Method\":\"POST\",\"Url\":\"" + url + "\",\"Data\":" + data + "}", 0);
        String answer = answered();
        String head = "javascript:NativeCall.csii__data[1].receive(200,";
        assertTrue(answer, answer.startsWith(head));
        return JSON.parseObject(answer.substring(head.length(), answer.length() - 1));
    }
}
