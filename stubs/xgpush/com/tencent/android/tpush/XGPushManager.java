// Stand-in for the XG push SDK (com.tencent.android.tpush): local registration (token = SHA-1 of the account) and click results read from intent extras.
package com.tencent.android.tpush;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class XGPushManager {
    /** The broadcast a push arrives with; the app's receiver filters it in the manifest. */
    public static final String ACTION_PUSH = "com.tencent.android.tpush.PUSH";
    /** Intent extras a (test or local) push uses; TYPE is one of TYPE_TEXT, TYPE_SHOWN, TYPE_CLICKED. */
    public static final String EXTRA_TYPE = "xg.type";
    public static final String EXTRA_MSG_ID = "xg.msgId";
    public static final String EXTRA_TITLE = "xg.title";
    public static final String EXTRA_CONTENT = "xg.content";
    public static final String EXTRA_CUSTOM_CONTENT = "xg.customContent";
    public static final String EXTRA_ACTION_TYPE = "xg.actionType";
    public static final String EXTRA_ACTIVITY = "xg.activity";
    public static final String TYPE_TEXT = "text";
    public static final String TYPE_SHOWN = "shown";
    public static final String TYPE_CLICKED = "clicked";

    private XGPushManager() {
    }

    /** Answers on the main looper, after this call returns, with a token derived from the account. */
    public static void registerPush(Context context, String account, final XGIOperateCallback callback) {
        final String token = tokenFor(String.valueOf(account));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onSuccess(token, 0);
                }
            }
        });
    }

    /** Nothing is registered with a server, so there is nothing to undo. */
    public static void unregisterPush(Context context) {
    }

    /** The click result the activity was started with, once; null when it was not started from a push click. */
    public static XGPushClickedResult onActivityStarted(Activity activity) {
        Intent intent = activity == null ? null : activity.getIntent();
        if (intent == null || !TYPE_CLICKED.equals(intent.getStringExtra(EXTRA_TYPE))) {
            return null;
        }
        XGPushClickedResult result = new XGPushClickedResult(intent.getStringExtra(EXTRA_TITLE),
                intent.getStringExtra(EXTRA_CONTENT), intent.getStringExtra(EXTRA_CUSTOM_CONTENT),
                intent.getLongExtra(EXTRA_ACTION_TYPE, 0L));
        intent.removeExtra(EXTRA_TYPE);
        return result;
    }

    static String tokenFor(String account) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(account.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
