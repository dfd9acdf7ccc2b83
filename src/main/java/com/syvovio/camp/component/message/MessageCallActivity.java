/*
 * Shows a tapped push notification and then routes the user onward. onResume asks the push library
 * for the click result, writes its title and content into two text views built in onCreate, and
 * hands the result to onClickNotificationItem_new. That method reads a JSON payload from the
 * custom content, looks up the named message module in a local database and picks a target
 * activity from the payload's action code. Each path either starts one activity and finishes this
 * one, or, on an exception, shows a toast and finishes. A static field exposes the live instance
 * to other code.
 */
package com.syvovio.camp.component.message;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.syvovio.camp.common.base.BaseActivity;
import com.syvovio.camp.common.utils.SysUtil;
import com.syvovio.camp.touchc.MainActivity;
import com.syvovio.camp.touchc.application.PluginAppInfo;
import com.syvovio.camp.touchc.messagebox.MessageListActivity;
import com.syvovio.camp.touchc.messagebox.ModulesBean;
import com.syvovio.camp.touchc.messagebox.SpecialListActivity;
import com.syvovio.camp.touchc.modules.lightapp.LightWebAppActivity;
import com.syvovio.camp.touchc.modules.web.WebAppActivity;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.util.LogUtils;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushManager;

import org.json.JSONException;

/*
 * 消息弹出界面
 */
public class MessageCallActivity extends BaseActivity {
    /**
     * Created in onCreate and filled in onResume, so they already exist by the time a click result
     * is shown.
     */
    private TextView txt_title, txt_content;
    private SharedPreferences sp;

    /**
     * Points at the most recently created instance; onDestroy clears it only if no newer instance
     * has replaced it.
     */
    public static MessageCallActivity instance = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the layout is built, so other code can reach this activity as soon as it
        // exists.
        instance = this;
        sp = SysUtil.getSp();

        // The layout is built in code: a vertical, vertically centred column holding the title
        // above the content.
        LinearLayout llLayout = new LinearLayout(context);
        setContentView(llLayout);
        llLayout.setOrientation(LinearLayout.VERTICAL);
        llLayout.setGravity(Gravity.CENTER_VERTICAL);

        // 标题
        txt_title = new TextView(context);
        txt_title.setTextSize(18);
        txt_title.setTextColor(Color.parseColor("#999999"));
        // 文本
        txt_content = new TextView(context);
        txt_content.setTextSize(18);
        txt_content.setTextColor(Color.parseColor("#999999"));
        // Only the content view gets margins (30 top, 50 left and right, in pixels); the title
        // uses plain wrap-content params.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        llLayout.addView(txt_title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        lp.topMargin = 30;
        lp.leftMargin = 50;
        lp.rightMargin = 50;
        llLayout.addView(txt_content, lp);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // If a second instance was created before this one is destroyed, instance already points
        // at the newer one and must not be cleared.
        if (instance == this) {
            instance = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returns the click result for this activity, or null, in which case the screen stays as
        // built with empty text.
        XGPushClickedResult message = XGPushManager.onActivityStarted(this);
        if (message != null) { // message可能为空
            // Only action type 0 is handled; any other type leaves the activity open with empty
            // text.
            if (message.getActionType() == 0L) { // 通知被点击
                try {
                    LogUtils.d("message Info :" + message.toString());
                    LogUtils.d("customContent:" + message.getCustomContent());
                    LogUtils.d("msgContent:" + message.getContent());

                    txt_title.setText("消息标题：" + message.getTitle());
                    txt_content.setText("消息正文：" + message.getContent());
                    onClickNotificationItem_new(message);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(context, "查看消息通知失败！", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }

        }
    }

    /**
     * Declares JSON and database exceptions, but onResume catches every exception, so a throw here
     * means toast and finish.
     */
    public void onClickNotificationItem_new(XGPushClickedResult message) throws JSONException, DbException {
        DbUtils db = SysUtil.getDb("MsgCentre.CHDB");
        // The custom content must be a JSON object carrying apiKey, action and data; a malformed
        // string throws and is handled by onResume.
        JSONObject jsonObject = JSONObject.parseObject(message.getCustomContent());
        // apiKey is the primary key of ModulesBean in the message-centre database; an unknown key
        // returns null.
        ModulesBean modules = db.findById(ModulesBean.class, jsonObject.getString("apiKey"));
        // Unknown modules fall back to the main screen with radioFlag 0, the same fallback the
        // failed branches below use.
        if (modules == null) {
            LogUtils.i("无此消息模块" + jsonObject.toJSONString());
            startActivity(new Intent(context, MainActivity.class).putExtra("radioFlag", 0));
            finish();
            return;
        }
        // getIntValue yields 0 when action is absent, so such a payload behaves like action 0 and
        // just opens the list.
        int action = jsonObject.getIntValue("action");
        String data = jsonObject.getString("data");
        // A null module type makes the equals calls in actions 0 and 1 throw, ending in onResume's
        // toast.
        String moduleType = modules.getModuleType();

        Intent intent;

        // Example: payload {"apiKey":"k","action":1} for a non-BUSINESS module opens
        // SpecialListActivity with apiKey and name, after storing msgCount 0 for that module.
        switch (action) {
            case 0:// 仅打开
                if (moduleType.equals("BUSINESS")) {
                    intent = new Intent(context, MessageListActivity.class);
                } else {
                    intent = new Intent(context, SpecialListActivity.class);
                }
                intent.putExtra("apiKey", modules.getApiKey());
                intent.putExtra("name", modules.getName());
                break;

            case 1:// 打开消息列表，非业务模块清零未读数
                if (moduleType.equals("BUSINESS")) {
                    intent = new Intent(context, MessageListActivity.class);
                } else {
                    intent = new Intent(context, SpecialListActivity.class);
                    // Only non-BUSINESS modules have their unread count zeroed, and saveOrUpdate
                    // writes it back so the stored count matches.
                    modules.setMsgCount(0);
                    db.saveOrUpdate(modules);
                }
                intent.putExtra("apiKey", modules.getApiKey());
                intent.putExtra("name", modules.getName());
                break;

            case 2:// 打开应用模块
                DbUtils db3 = SysUtil.getDb("TouchCV3.CHDB");
                PluginAppInfo upInfo3;
                try {
                    // appId is parsed with Integer.valueOf, so a non-numeric id throws
                    // NumberFormatException and is caught below like a missing app.
                    upInfo3 = db3.findFirst(Selector.from(PluginAppInfo.class).where("appId", "=", Integer.valueOf(modules.getAppId())));
                    // No app row for this appId, so there is nothing to open.
                    if (upInfo3 == null) {
                        Toast.makeText(context, "无此应用模块", Toast.LENGTH_SHORT).show();
                        startActivity(new Intent(context, MainActivity.class).putExtra("radioFlag", 0));
                        finish();
                        return;
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                    Toast.makeText(context, "无此应用模块", Toast.LENGTH_SHORT).show();
                    startActivity(new Intent(context, MainActivity.class).putExtra("radioFlag", 0));
                    finish();
                    return;
                }

                String appType3 = upInfo3.getAppType();
                // The app type picks the launcher: WEB and LIGHT pass appKey to a web activity,
                // NATIVE loads the class named by the entrance field, and any other type goes to
                // the main screen.
                if (appType3.equals("WEB")) {// Web应用模块
                    try {
                        intent = new Intent(context, WebAppActivity.class);
                        intent.putExtra("appKey", upInfo3.getAppKey());
                    } catch (Exception e) {
                        intent = new Intent(context, MainActivity.class);
                        intent.putExtra("radioFlag", 0);
                        e.printStackTrace();
                    }
                } else if (appType3.equals("NATIVE")) {// 原生应用模块
                    try {
                        // Class.forName throws if the entrance name does not resolve, and the
                        // catch then falls back to the main screen.
                        intent = new Intent(context, Class.forName(upInfo3.getEntrance()));

                    } catch (Exception e) {
                        intent = new Intent(context, MainActivity.class);
                        intent.putExtra("radioFlag", 0);
                        e.printStackTrace();
                    }
                } else if (appType3.equals("LIGHT")) {
                    intent = new Intent(context, LightWebAppActivity.class);
                    intent.putExtra("appKey", upInfo3.getAppKey());
                } else {
                    intent = new Intent(context, MainActivity.class);
                    intent.putExtra("radioFlag", 0);
                }
                break;

            case 3:// 打开应用模块并传递消息内容
                DbUtils db4 = SysUtil.getDb("TouchCV3.CHDB");
                PluginAppInfo upInfo4;
                try {
                    // Same lookup as action 2; the only difference is the message data added after
                    // the chain.
                    upInfo4 = db4.findFirst(Selector.from(PluginAppInfo.class).where("appId", "=", Integer.valueOf(modules.getAppId())));
                    if (upInfo4 == null) {
                        Toast.makeText(context, "无此应用模块", Toast.LENGTH_SHORT).show();
                        startActivity(new Intent(context, MainActivity.class).putExtra("radioFlag", 0));
                        finish();
                        return;
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                    Toast.makeText(context, "无此应用模块", Toast.LENGTH_SHORT).show();
                    startActivity(new Intent(context, MainActivity.class).putExtra("radioFlag", 0));
                    finish();
                    return;
                }

                String appType4 = upInfo4.getAppType();
                if (appType4.equals("WEB")) {// Web应用模块
                    try {
                        intent = new Intent(context, WebAppActivity.class);
                        intent.putExtra("appKey", upInfo4.getAppKey());
                    } catch (Exception e) {
                        intent = new Intent(context, MainActivity.class);
                        intent.putExtra("radioFlag", 0);
                        e.printStackTrace();
                    }
                } else if (appType4.equals("NATIVE")) {// 原生应用模块
                    try {
                        intent = new Intent(context, Class.forName(upInfo4.getEntrance()));

                    } catch (Exception e) {
                        intent = new Intent(context, MainActivity.class);
                        intent.putExtra("radioFlag", 0);
                        e.printStackTrace();
                    }
                } else if (appType4.equals("LIGHT")) {
                    intent = new Intent(context, LightWebAppActivity.class);
                    intent.putExtra("appKey", upInfo4.getAppKey());
                } else {
                    intent = new Intent(context, MainActivity.class);
                    intent.putExtra("radioFlag", 0);
                }
                // The raw data string from the payload is passed through unchanged for the target
                // to parse; it is null when the payload has no data.
                intent.putExtra("msgObject", data);
                break;

            case 4://web模块

                // Here data must itself be a JSON object string holding url, and the notification
                // title becomes the page title.
                String body = jsonObject.getString("data");
                JSONObject jb = JSONObject.parseObject(body);
                String url = jb.getString("url");
                // A missing or empty url falls back to the main screen.
                if (url != null && !url.equals("")) {
                    intent = new Intent(context, WebAppActivity.class);
                    intent.putExtra("url", url);
                    intent.putExtra("title", message.getTitle());
                } else {
                    intent = new Intent(context, MainActivity.class);
                    intent.putExtra("radioFlag", 0);
                }
                break;

            // Unknown action codes, such as 5 or -1, go to the main screen.
            default:
                intent = new Intent(context, MainActivity.class);
                intent.putExtra("radioFlag", 0);
                break;
        }

        // SINGLE_TOP makes Android reuse the target activity if it is already on top of the task,
        // rather than stacking a second copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        startActivity(intent);
        // This screen exists only to route, so it closes once the target is started.
        finish();
    }
}
