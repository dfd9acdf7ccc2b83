/*
 * Sends a connector-list result back to the page: callbac may be called from any thread, switches
 * to the UI thread, packs isSuccess, successKey, failKey and, when not null, the result array into
 * one JSON object, and loads it as a javascript:commonCallback URL.
 */
package com.syvovio.chmobile.intf.io;

import com.syvovio.chmobile.CHWebView;
import com.syvovio.chmobile.utils.TaskExecutor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用于获取接插件后回调函数
 */
public class ConnecterListJSCallback implements ChNativeIO.IConnecterListJSCallback {
    private CHWebView nativeWebView = null;

    public ConnecterListJSCallback(CHWebView nativeWebView) {
        this.nativeWebView = nativeWebView;
    }

    @Override
    public void callbac(final String successKey, final String failedKey, final boolean isSuccess, final JSONArray result) {
        TaskExecutor.runTaskOnUiThread(new Runnable() {

            @Override
            public void run() {
                JSONObject obj = new JSONObject();
                try {
                    obj.put("isSuccess", isSuccess);
                    obj.put("successKey", successKey);
                    obj.put("failKey", failedKey);
                    // A null result is left out of the object entirely rather than sent as null.
                    if (result != null) {
                        obj.put("result", result);
                    }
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
