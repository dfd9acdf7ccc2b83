/*
 * Receives push callbacks from the XG push SDK; only the notification-shown callback stores
 * anything. It rebroadcasts the notification's title, content and custom content as
 * MESSAGE_CENTRE_LIST with actionCode 1001. It then saves the notification as an unread
 * MessageInfo, with the current time and the user id chosen the same way as MessageBoxActivity,
 * and sends MESSAGE_BOX_TIPS so an open message box reloads. A meeting-cancellation notice from
 * the module with app id 152 also deletes the named meeting record.
 */
package com.syvovio.camp.touchc.modules.messagebox;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSONObject;
import com.syvovio.camp.common.utils.SysUtil;
import com.syvovio.camp.product.meeting.db.DataHelper;
import com.syvovio.camp.touchc.messagebox.ModulesBean;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.util.LogUtils;
import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * App应用消息接收器
 */
public class MessageReceiver extends XGPushBaseReceiver {
    // 反注册结果
    @Override
    public void onUnregisterResult(Context context, int errorCode) {
        LogUtils.i("onUnregisterResult:" + errorCode);
    }

    // 删除tag结果
    @Override
    public void onDeleteTagResult(Context context, int i, String s) {

    }

    // 注册结果
    @Override
    public void onRegisterResult(Context context, int errorCode, XGPushRegisterResult message) {
        // Nothing is logged when either argument is null.
        if (context == null || message == null) {
            return;
        }
        String text;
        if (errorCode == 0) {
            // An error code of 0 means success; any other code is appended to the failure text.
            text = message + "注册成功";
        } else {
            text = message + "注册失败，错误码：" + errorCode;
        }
        LogUtils.i(text);
        show(context, text);
    }

    // 设置tag结果
    @Override
    public void onSetTagResult(Context context, int i, String s) {
    }

    // 通知被展示
    @Override
    public void onNotifactionShowedResult(Context context,
                                          XGPushShowedResult notifiShowedRlt) {
        if (context == null || notifiShowedRlt == null) {
            return;
        }
        Intent intent = new Intent("com.syvovio.camp.MESSAGE_CENTRE_LIST");
        intent.putExtra("actionCode", 1001);
        intent.putExtra("title", notifiShowedRlt.getTitle());
        intent.putExtra("content", notifiShowedRlt.getContent());
        intent.putExtra("custom", notifiShowedRlt.getCustomContent());

        MessageInfo message = new MessageInfo();
        message.setMsgId(notifiShowedRlt.getMsgId());
        message.setTitle(notifiShowedRlt.getTitle());
        message.setContent(notifiShowedRlt.getContent());
        message.setCustomContent(notifiShowedRlt.getCustomContent());
        message.setActivity(notifiShowedRlt.getActivity());
        message.setNotificationActionType(notifiShowedRlt.getNotificationActionType());
        message.setVisit(false);
        // Fixed-width zero-padded fields let MessageBoxActivity sort this string by time with a
        // plain text ordering.
        message.setUpdateTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Calendar.getInstance().getTime()));
        //根据userid设置消息体
        SharedPreferences sp = SysUtil.getSp(context);
        String identity =  sp.getString("USER_IDENTITY", "USER");
        // Must match the mapping in MessageBoxActivity, or the saved row will not appear in that
        // user's list.
        if(identity.equals("CH_SSO")){
            message.setUserId(sp.getString("USER_ID", "0"));
        }else if(identity.equals("DCHF_CLOUD")){
            message.setUserId(sp.getString("FCA_USER_ID", "0"));
        }else {
            message.setUserId(sp.getString("CLOUD_USER_ID", "0"));
        }

        LogUtils.i("您有1条新消息, 通知被展示 ， " + notifiShowedRlt.toString());
        LogUtils.i("您有1条新消息, getNotificationActionType ， " + notifiShowedRlt.getNotificationActionType());
        show(context, "您有1条新消息, 通知被展示 ， " + notifiShowedRlt.toString());
        // Sent before the database save, so receivers of MESSAGE_CENTRE_LIST cannot assume the row
        // already exists.
        context.sendBroadcast(intent);

        try {
            // kept for the message box, which reloads on MESSAGE_BOX_TIPS
            SysUtil.getDb("TouchCV3.CHDB").save(message);
            // Reached only after the save succeeds; a DbException from the save skips this
            // broadcast and the cancellation handling.
            context.sendBroadcast(new Intent("com.syvovio.camp.MESSAGE_BOX_TIPS"));
            DbUtils dbUtils = SysUtil.getDb("MsgCentre.CHDB");
            // The custom content may not parse to an object, in which case customJson is null and
            // the module lookup is skipped.
            JSONObject customJson = JSONObject.parseObject(notifiShowedRlt.getCustomContent());
            // The apiKey from the custom content is the primary key of ModulesBean in the separate
            // MsgCentre database.
            ModulesBean moduls = customJson == null ? null : dbUtils.findById(ModulesBean.class, customJson.getString("apiKey"));
            // All three conditions must hold: a known module, app id 152 and the exact
            // cancellation title.
            if(moduls != null && moduls.getAppId() == 152 && notifiShowedRlt.getTitle().equals("取消会议通知")){
                LogUtils.i("收到取消会议的通知");
                // The data field is itself a JSON string, parsed a second time; its id names the
                // meeting record to delete.
                JSONObject jsonData = JSONObject.parseObject(customJson.getString("data"));
                DataHelper mDataHelper = new DataHelper(context);
                mDataHelper.DelMeetingMessageBean(jsonData.getString("id"));
                mDataHelper.Close();
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
    }


    // 收到消息
    @Override
    public void onTextMessage(Context context, XGPushTextMessage message) {
        // Pass-through text messages are only logged, never stored or broadcast.
        LogUtils.i("TC_MESSSAGE:---------------");
        LogUtils.i("TC_MESSSAGE:" + message.getTitle());
        LogUtils.i("TC_MESSSAGE:" + message.getContent());
        LogUtils.i("TC_MESSSAGE:" + message.getCustomContent());
        LogUtils.i("TC_MESSSAGE:---------------");
    }

    // 点击结果
    @Override
    public void onNotifactionClickedResult(Context context, XGPushClickedResult clickedResult) {
    }

    /**
     * Has an empty body, so every call to show has no effect.
     */
    private void show(Context context, String text) {
    }
}
