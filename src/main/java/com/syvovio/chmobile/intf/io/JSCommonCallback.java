/*
 * Passes a native operation's outcome to the page's commonCallback function: it moves to the UI
 * thread, packs isSuccess as a boolean with successKey, failKey and msg into one JSON object, and
 * loads it as a javascript: URL. ChNativeIO uses it for download and unzip results and for
 * rejected paths.
 */
package com.syvovio.chmobile.intf.io;

import com.syvovio.chmobile.CHWebView;
import com.syvovio.chmobile.utils.TaskExecutor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Native请求操作结果后,返回调用javascript的回调方法
 * <p/>
 * 参数说明：
 * <p/>
 * successKey  成功key
 * failedKey   失败key
 * isSuccess   是否成功
 * msg         成功或失败的提示信息
 */
public class JSCommonCallback implements ChNativeIO.IJSCommonCallback {

    private CHWebView nativeWebView = null;

    public JSCommonCallback(CHWebView nativeWebView) {
        this.nativeWebView = nativeWebView;
    }

    @Override
    public void callbac(final String successKey, final String failedKey, final boolean isSuccess, final String msg) {
        TaskExecutor.runTaskOnUiThread(new Runnable() {

            @Override
            public void run() {
                JSONObject obj = new JSONObject();
                try {
                    obj.put("isSuccess", isSuccess);
                    obj.put("successKey", successKey);
                    obj.put("failKey", failedKey);
                    obj.put("msg", msg);
                    // With a null web view the reply is dropped; a JSONException is printed and
                    // nothing is sent.
                    if (nativeWebView != null) {
                        nativeWebView.loadUrl("javascript:commonCallback(" + obj.toString() + ");");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }
}
