/*
 * Carries out display requests on top of a CHWebView, using its context to show toasts, start
 * activities or services by class name, write logs, play media and take pictures. openWindow and
 * startService load the class named by action with the context's class loader and pass parms under
 * the "Key" extra. They return false when the class can't be found. mediaPlaye runs on the
 * WebView's thread and answers the page's commonCallback, while choosePicture hands its work to
 * TaskExecutor.executeTask.
 */
package com.syvovio.chmobile.intf.display;

import android.content.Intent;
import android.util.Log;

import com.syvovio.chmobile.CHWebView;
import com.syvovio.chmobile.utils.DisplayUtils;
import com.syvovio.chmobile.utils.MediaUtils;
import com.syvovio.chmobile.utils.TaskExecutor;

import org.json.JSONException;
import org.json.JSONObject;

public class ChNatvieDisplay implements IChNativeDisplay {
    private CHWebView nativeWebView;
    
    public ChNatvieDisplay(CHWebView webView) {
        nativeWebView = webView;
    }

    @Override
    public void showMsg(String msg, String location, int time) {
        DisplayUtils.CHToast(nativeWebView.getContext(), msg, location, time);
    }

    @Override
    public boolean openWindow(String action, int windowType, String parms) {
        boolean res = false;
        Class<?> myclass;
        try {
            // action must be a fully qualified class name the loader can find;
            // ClassNotFoundException is printed and gives false, and other exceptions are not
            // caught here.
            myclass = nativeWebView.getContext().getClassLoader().loadClass(action);
            Intent intent = new Intent(nativeWebView.getContext(), myclass);
            intent.putExtra("Key", parms);
            nativeWebView.getContext().startActivity(intent);
            res = true;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return res;
    }

    @Override
    public boolean closeWindow() {
        return false;
    }

    @Override
    public boolean startService(String action, String parms) {
        boolean res = false;
        Class<?> myclass;
        try {
            myclass = nativeWebView.getContext().getClassLoader().loadClass(action);
            Intent intent = new Intent(nativeWebView.getContext(), myclass);
            intent.putExtra("Key", parms);
            nativeWebView.getContext().startService(intent);
            res = true;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return res;
    }

    @Override
    public void log(String TAG, String msg) {
        Log.v(TAG, msg);
    }

    /**
     * 播放多媒体回调
     */
    @Override
    public void mediaPlaye(final String path, final String type, final String successKey,
            final String failedKey) {
        // Posting queues the work on the WebView's UI thread, where loadUrl runs. The result
        // object goes through MediaUtils.mediaPlaye before it is serialized, so the page gets
        // whatever it holds after that call.
        nativeWebView.post(new Runnable() {
            @Override
            public void run() {
                JSONObject result = new JSONObject();
                try {
                    result.put("successKey", successKey);
                    result.put("failKey", failedKey);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                MediaUtils.mediaPlaye(nativeWebView.getContext(), path, type, result);
                nativeWebView.loadUrl("javascript:commonCallback(" + result
                        + ");");
            }
        });
    }

    @Override
    public void choosePicture(final boolean photograph,final boolean isClipping,
            final String successKey, final String failedKey) {
    	// MediaUtils.photograph takes isClipping before photograph, the reverse of this method's
    	// parameter order.
    	TaskExecutor.executeTask(new Runnable() {
            @Override
            public void run() {
                MediaUtils.photograph(nativeWebView.getContext(),isClipping,photograph);
            }
        });
    }

}
