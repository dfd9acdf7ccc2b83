// Stand-in for the XG push SDK (com.tencent.android.tpush): receiver base that turns push broadcasts (XGPushManager.EXTRA_* extras) into callbacks.
package com.tencent.android.tpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class XGPushBaseReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String type = intent == null ? null : intent.getStringExtra(XGPushManager.EXTRA_TYPE);
        if (type == null) {
            return;
        }
        String title = intent.getStringExtra(XGPushManager.EXTRA_TITLE);
        String content = intent.getStringExtra(XGPushManager.EXTRA_CONTENT);
        String custom = intent.getStringExtra(XGPushManager.EXTRA_CUSTOM_CONTENT);
        switch (type) {
            case XGPushManager.TYPE_TEXT:
                onTextMessage(context, new XGPushTextMessage(title, content, custom));
                break;
            case XGPushManager.TYPE_SHOWN:
                onNotifactionShowedResult(context, new XGPushShowedResult(
                        intent.getLongExtra(XGPushManager.EXTRA_MSG_ID, 0L), title, content, custom,
                        (int) intent.getLongExtra(XGPushManager.EXTRA_ACTION_TYPE, 0L),
                        intent.getStringExtra(XGPushManager.EXTRA_ACTIVITY)));
                break;
            case XGPushManager.TYPE_CLICKED:
                onNotifactionClickedResult(context, new XGPushClickedResult(title, content, custom,
                        intent.getLongExtra(XGPushManager.EXTRA_ACTION_TYPE, 0L)));
                break;
            default:
                break;
        }
    }

    public abstract void onRegisterResult(Context context, int errorCode, XGPushRegisterResult result);

    public abstract void onUnregisterResult(Context context, int errorCode);

    public abstract void onSetTagResult(Context context, int errorCode, String tag);

    public abstract void onDeleteTagResult(Context context, int errorCode, String tag);

    public abstract void onTextMessage(Context context, XGPushTextMessage message);

    public abstract void onNotifactionClickedResult(Context context, XGPushClickedResult result);

    public abstract void onNotifactionShowedResult(Context context, XGPushShowedResult result);
}
