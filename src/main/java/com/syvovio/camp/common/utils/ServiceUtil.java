/*
 * Sends broadcasts that set one refresh flag for ServiceReceiver, and registers the device for
 * push delivery before reporting the resulting token to the server. The broadcast helpers are
 * instance methods that only build an intent with the shared SERVICE_RECEIVER action and one
 * boolean extra. Registration is static and runs asynchronously through two nested callbacks: push
 * registration first, then an HTTP POST whose outcome is only logged.
 */
package com.syvovio.camp.common.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import com.alibaba.fastjson.JSONObject;
import com.syvovio.camp.common.services.ServiceReceiver;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushManager;

/**
 * Function: <通知控制类>
 */
public class ServiceUtil {
    public void startMailUnReadService(Context context) {
        // When ServiceReceiver gets this action, the FreshMailUnRead extra makes it start
        // MailService.
        Intent intent = new Intent(ServiceReceiver.SERVICE_RECEIVER);
        intent.putExtra(ServiceReceiver.FreshMailUnRead, true);
        context.sendBroadcast(intent);
    }

    public void startEIAPUndoService(Context activity) {
        Intent intent = new Intent(ServiceReceiver.SERVICE_RECEIVER);
        intent.putExtra(ServiceReceiver.FreshEIAPUnDo, true);
        activity.sendBroadcast(intent);

    }


    /**
     * function:启动信鸽服务
     */
    public static void startXinGeService(final Context context) {
        SharedPreferences sharedPreferences = SysUtil.getSp(context);
        // Without a stored USER_ID, the account string "0000" is registered instead.
        final String userid = sharedPreferences.getString("USER_ID", "0000");
        // Registration completes asynchronously, and the token reaches the server only from
        // onSuccess, so nothing is bound when registration fails.
        XGPushManager.registerPush(context, userid, new XGIOperateCallback() {
            @Override
            public void onSuccess(Object data, int flag) {
                // The device id, the push token from data and a fixed platform name form the JSON
                // body, which is POSTed to the "xingetokenbind" URL that SysUtil supplies.
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                JSONObject object = new JSONObject();
                object.put("deviceid", tm.getDeviceId());
                object.put("deviceToken", data.toString());
                object.put("devicePlatform", "Android");
                LogUtils.i(object.toString());
                RequestParams params = SysUtil.getJsonParams(object.toString());
                HttpUtils http = SysUtil.getHttpUtils();
                // Both outcomes of the bind request are only logged, and nothing is retried.
                http.send(HttpRequest.HttpMethod.POST, SysUtil.getUrl("xingetokenbind"), params, new RequestCallBack<Object>() {
                    @Override
                    public void onSuccess(ResponseInfo<Object> objectResponseInfo) {
                        LogUtils.i("msgbind success!");
                    }

                    @Override
                    public void onFailure(HttpException e, String s) {
                        LogUtils.e("msgbind failure!", e);
                    }
                });
            }

            @Override
            public void onFail(Object data, int errCode, String msg) {
                LogUtils.d("注册失败，错误码：" + errCode + ",错误信息：" + msg);
            }
        });

    }

}
