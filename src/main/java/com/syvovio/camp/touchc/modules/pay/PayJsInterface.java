/*
 * Exposes a payment entry point that JavaScript in a WebView can call. toCHPay parses the page's
 * JSON extra, points the pay library's static config URLs at app settings, then hands the
 * activity, package id and JSON to CHGetPayCfg. Any failure is sent back to the page's payCallback
 * along with the exception message.
 */
package com.syvovio.camp.touchc.modules.pay;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.syvovio.camp.common.utils.SysUtil;
import com.syvovio.pay.CHGetPayCfg;
import com.syvovio.pay.net.Constant;

import org.json.JSONObject;

public class PayJsInterface {

    private Activity activity;
    private WebView webView;

    public PayJsInterface(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    @JavascriptInterface
    public void toCHPay(String pkgId, String extra) {
        try {
            JSONObject payInfoJson = new JSONObject(extra);
            // the pay server's addresses come from the app's settings
            Constant.PAY_CFG_URL_FORMAL = SysUtil.getUrl("payModes");
            Constant.PAY_CFG_URL_TEST = SysUtil.getUrl("payModesTest");
            CHGetPayCfg payCfg = new CHGetPayCfg();
            payCfg.getPayCfg(activity, pkgId, payInfoJson);
        } catch (Exception e) {
            e.printStackTrace();
            // JavascriptInterface calls arrive off the UI thread, but WebView methods must run on
            // its own thread, so the callback is posted to the view.
            webView.post(new Runnable() {
                @Override
                public void run() {
                    // the message is passed as a quoted JS string literal
                    webView.loadUrl("javascript:payCallback(" + JSONObject.quote(e.getMessage()) + ");");
                }
            });
        }
    }
}
