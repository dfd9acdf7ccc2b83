/*
 * Settings screen that restores and saves the login-lock and push-message switches, and wires
 * buttons for clearing the cache, checking for updates, scanning, device management and logout.
 * Two preference stores are shared: the app-wide `sp` from SysUtil and a separate "LOCK_CONTROL"
 * file. The change_lock text opens a password dialog that logs in again against one of two
 * endpoints, chosen by the stored USER_IDENTITY. Each route writes the returned tokens into `sp`
 * and then hands off to LockSetupActivity. For the "USER" identity, a successful login also calls
 * exchangeToken, which trades the cloud token for the app token in a second request.
 */
package com.syvovio.camp.touchc.personal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.syvovio.camp.R;
import com.syvovio.camp.common.base.BaseActivity;
import com.syvovio.camp.common.base.BaseApplication;
import com.syvovio.camp.common.config.Constant;
import com.syvovio.camp.common.utils.ServiceUtil;
import com.syvovio.camp.common.utils.SysUtil;
import com.syvovio.camp.common.utils.UserUtil;
import com.syvovio.camp.kcore.modules.cloudencrypt.TEA;
import com.syvovio.camp.kcore.modules.view.CProgressDialog;
import com.syvovio.camp.kcore.utils.NetWorkUtil;
import com.syvovio.camp.touchc.application.NoticeDialog;
import com.syvovio.camp.touchc.login.LockSetupActivity;
import com.syvovio.camp.touchc.modules.scan.ScanActivity;
import com.syvovio.camp.touchc.personal.detail.DeviceManageActivity;
import com.syvovio.camp.touchc.update.UpdateUtil;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.tencent.android.tpush.XGPushManager;

import java.io.File;

public class SettingActivity extends BaseActivity {

    @ViewInject(R.id.btn_logout)
    Button btn_logout;
    @ViewInject(R.id.tv_version)
    TextView tv_version;
    /**
     * App-wide preferences from SysUtil holding identity, account ids, tokens and the message
     * flag; lock settings live in the separate "LOCK_CONTROL" file instead.
     */
    private SharedPreferences sp;
    /**
     * Set each time the password dialog opens, from whichever key matches the stored identity; if
     * the identity matches none of the three cases it keeps its previous value (initially null)
     * and that is what gets sent as the account.
     */
    private String user_id;
    private String login_url;

    @Override
    protected void onCreate(Bundle saveInstance) {
        super.onCreate(saveInstance);
        setContentView(R.layout.tc_activity_setting);
        sp = SysUtil.getSp();
        String versionName = BaseApplication.getInstance().getVersionName();
        tv_version.setText(versionName);

        final CheckBox setting_lock = (CheckBox) findViewById(R.id.setting_lock);
        final CheckBox setting_message = (CheckBox) findViewById(R.id.setting_message);

        // The lock flag defaults to true when the key is absent, so a fresh install shows the lock
        // enabled and, at the next step, change_lock visible.
        setting_lock.setChecked(getSharedPreferences("LOCK_CONTROL", Context.MODE_PRIVATE).getBoolean("LOGIN_ISLOCK", true));
        setting_message.setChecked(sp.getBoolean("MESSAGE_ISOPEN", true));
        final TextView change_lock = (TextView) findViewById(R.id.change_lock);
        change_lock.setVisibility(getSharedPreferences("LOCK_CONTROL", Context.MODE_PRIVATE).getBoolean("LOGIN_ISLOCK", true) ? View.VISIBLE : View.GONE);

        setting_lock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // apply() updates the in-memory preferences at once, so the re-read on the next
                // line already sees the new value and the visibility follows the switch
                // immediately.
                getSharedPreferences("LOCK_CONTROL", Context.MODE_PRIVATE).edit().putBoolean("LOGIN_ISLOCK", isChecked).apply();
                change_lock.setVisibility(getSharedPreferences("LOCK_CONTROL", Context.MODE_PRIVATE).getBoolean("LOGIN_ISLOCK", true) ? View.VISIBLE : View.GONE);
                // Turning the lock on logs out through BaseApplication, blanks the stored password
                // and token, and resets the lock key and LOGIN_WAY to 0; turning it off only
                // stores the flag.
                if (isChecked) {
                    BaseApplication.getInstance().logout(SettingActivity.this);
                    sp.edit().putString("USER_PASSWORD", "").putString("X-CH-TouchC-Token", "").apply();
                    getSharedPreferences("LOCK_CONTROL", Context.MODE_PRIVATE).edit().putString("LOGIN_LOCK_KEY", "").putInt("LOGIN_WAY", 0).apply();

                }
            }
        });
        change_lock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LayoutInflater inflater = LayoutInflater.from(SettingActivity.this);
                View layout = inflater.inflate(R.layout.tc_dialog_user_password, null);
                final Dialog dialog = new Dialog(SettingActivity.this, R.style.dialog_pwd);
                dialog.setContentView(layout);
                dialog.show();

                // With cancel disabled, the back key cannot close the dialog; only btn_cancle or a
                // successful login that finishes the activity ends it.
                dialog.setCancelable(false);
                final TextView tv_userid = (TextView) layout.findViewById(R.id.tv_userid);
                final EditText et_password = (EditText) layout.findViewById(R.id.et_password);
                Button btn_cancle = (Button) layout.findViewById(R.id.btn_cancle);
                final Button btn_confirm = (Button) layout.findViewById(R.id.btn_confirm);
                // Identity picks the account shown and sent: "USER" uses CLOUD_USER_PHONENUMBER,
                // "CH_SSO" uses USER_ID, "DCHF_CLOUD" uses FCA_USER_ID; any other value leaves
                // tv_userid at its layout text.
                final String identity = sp.getString("USER_IDENTITY", "");
                LogUtils.i("identity==" + identity);
                if (identity.equals("USER")) {
                    user_id = sp.getString("CLOUD_USER_PHONENUMBER", "");
                    tv_userid.setText(sp.getString("CLOUD_USER_PHONENUMBER", ""));
                } else if (identity.equals("CH_SSO")) {
                    user_id = sp.getString("USER_ID", "");
                    tv_userid.setText(sp.getString("USER_ID", ""));
                } else if (identity.equals("DCHF_CLOUD")) {
                    user_id = sp.getString("FCA_USER_ID", "");
                    tv_userid.setText(sp.getString("FCA_USER_ID", ""));
                }

                btn_cancle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v2) {
                        dialog.dismiss();
                    }
                });

                btn_confirm.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        final HttpUtils httpUtils = SysUtil.getHttpUtils();
                        try {
                            String pwd = et_password.getText().toString().toString();
                            // An empty password only shows a prompt toast; no request is sent and
                            // the dialog stays open.
                            if (pwd.equals("")) {
                                Toast.makeText(context, "请输入密码", Toast.LENGTH_SHORT).show();
                            } else if (identity.equals("USER")) {
                                // This local name shadows the password Dialog, so dismiss() in the
                                // callbacks below closes only this progress spinner.
                                final CProgressDialog dialog = new CProgressDialog(context);
                                dialog.show();
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("action", "login");
                                jsonObject.put("accountName", user_id);
                                jsonObject.put("password", pwd);
                                jsonObject.put("pkgName", "com.syvovio.camp");
                                jsonObject.put("deviceType", "1");
                                RequestParams params = SysUtil.getJsonParams(TEA.encrypt(jsonObject.toString()));
                                httpUtils.send(HttpRequest.HttpMethod.POST, SysUtil.getUrl("ssoUser"), params, new RequestCallBack<String>() {
                                    @Override
                                    public void onSuccess(ResponseInfo<String> responseInfo) {
                                        dialog.dismiss();
                                        try {
                                            JSONObject jsonObject = JSONObject.parseObject(TEA.decrypt(responseInfo.result));
                                            LogUtils.i("login==" + jsonObject.getString("code"));


                                            String code = jsonObject.getString("code");
                                            String msg = null;
                                            // Only "0x0000" counts as success; cid and userToken
                                            // from "data" are stored under the CLOUD_* keys, with
                                            // commit() writing them synchronously before the token
                                            // exchange starts.
                                            if (code.equals("0x0000")) {
                                                JSONObject data = jsonObject.getJSONObject("data");
                                                String token = data.getString("userToken");
                                                String cid = data.getString("cid");
                                                String pkgName = "com.syvovio.camp";
                                                SharedPreferences.Editor editor = sp.edit();
                                                editor.putString("CLOUD_USER_ID", cid);
                                                editor.putString("CLOUD_USER_PHONENUMBER", user_id);
                                                editor.putString("CLOUD_USER_TOKEN", token);
                                                editor.commit();
                                                // exchangeToken runs asynchronously, so
                                                // LockSetupActivity is started and this screen
                                                // finished without waiting for the app token to
                                                // arrive.
                                                exchangeToken(cid, token, pkgName, SysUtil.getDeviceId());

                                                Intent intent = new Intent(context, LockSetupActivity.class);
                                                startActivity(intent);
                                                finish();
                                                SettingActivity.this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                            } else {
                                                // Known error codes map to a message; any other
                                                // non-success code shows no toast at all, and the
                                                // dialog simply stays open.
                                                if (code.equals("0x2001")) msg = "登录账号不合法";
                                                else if (code.equals("0x2002")) msg = "登录账号不存在";
                                                else if (code.equals("0x2003")) msg = "登录失败";
                                                else if (code.equals("0x2004")) msg = "密码错误";
                                                else if (code.equals("0x1013")) msg = "手机号不存在";
                                                if (msg != null) Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            et_password.setText("");
                                            Toast.makeText(context, "密码验证失败！", Toast.LENGTH_SHORT).show();
                                        }
                                    }

                                    @Override
                                    public void onFailure(HttpException error, String s) {

                                        dialog.dismiss();
                                        error.printStackTrace();
                                        Toast.makeText(context, "密码验证失败！", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            } else {
                                final CProgressDialog dialog = new CProgressDialog(context);
                                dialog.show();
                                // This route reads the device id from TelephonyManager, while
                                // exchangeToken is given SysUtil.getDeviceId().
                                final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("account", user_id);
                                jsonObject.put("passWord", pwd);
                                jsonObject.put("deviceId", tm.getDeviceId());


                                RequestParams params = SysUtil.getJsonParams(jsonObject.toString());

                                httpUtils.send(HttpRequest.HttpMethod.POST, SysUtil.getUrl("ssoLogin"), params, new RequestCallBack<String>() {
                                    @Override
                                    public void onSuccess(ResponseInfo<String> responseInfo) {
                                        dialog.dismiss();
                                        try {

                                            // The reply's token, verifyCode and identity are
                                            // stored; writing USER_IDENTITY here decides which
                                            // account key the next password dialog will use.
                                            JSONObject object = JSONObject.parseObject(responseInfo.result);
                                            LogUtils.i("object==" + object.getString("identity"));
                                            String Identity = object.getString("identity");

                                            String Token = object.getString("token");
                                            String VerifyCode = object.getString("verifyCode");
                                            SharedPreferences.Editor editor = sp.edit();
                                            editor.putString("X-CH-TouchC-Token", Token);
                                            editor.putString("X_CH_TouchC_Token_VerifyCode", VerifyCode);
                                            editor.putString("USER_IDENTITY", Identity);
                                            editor.commit();


                                            Intent intent = new Intent(context, LockSetupActivity.class);
                                            startActivity(intent);
                                            finish();
                                            SettingActivity.this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            et_password.setText("");
                                            Toast.makeText(context, "请重新输入密码", Toast.LENGTH_SHORT).show();
                                        }
                                    }

                                    @Override
                                    public void onFailure(HttpException e, String s) {
                                        dialog.dismiss();
                                        // Unlike the "USER" route's failure handler, this one also
                                        // clears the typed password.
                                        et_password.setText("");
                                        Toast.makeText(context, "密码验证失败", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        } catch (JSONException e) {
                            Toast.makeText(context, R.string.exception_data, Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }

                    }
                });
            }
        });


        // Stores the message flag, then either starts the push service or unregisters from push,
        // so the stored flag and the registration change together.
        setting_message.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sp.edit().putBoolean("MESSAGE_ISOPEN", isChecked).apply();
                if (isChecked) {
                    ServiceUtil.startXinGeService(context);
                } else {
                    XGPushManager.unregisterPush(context);
                }

            }
        });
        //缓存
        findViewById(R.id.setting_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens a confirmation dialog; nothing is cleared unless its positive button is
                // pressed.
                final NoticeDialog noticeDialog = new NoticeDialog(context, R.style.DownloadProgressDialogStyle);
                if (!noticeDialog.isShowing()) noticeDialog.show();
                noticeDialog.setPostButtonListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BitmapUtils bitmapUtils = new BitmapUtils(context);
                        bitmapUtils.clearCache();
                        // The current time is passed as the cutoff, so every file last modified
                        // before this moment is removed, e.g. a file written an hour ago has
                        // lastModified < now and is deleted.
                        clearCacheFolder(context.getCacheDir(), System.currentTimeMillis());
                        clearCacheFolder(new File(Constant.FilePath.WEBVIEW_PATH), System.currentTimeMillis());
                        clearCacheFolder(new File(Constant.FilePath.BASE_PATH + "/temp"), System.currentTimeMillis());
                        // Also drops the WebView databases and the in-memory UserUtil.iconMaps, so
                        // cached icons are reloaded on next use.
                        context.deleteDatabase("webview.db");
                        context.deleteDatabase("webviewCache.db");
                        UserUtil.iconMaps.clear();
                        noticeDialog.dismiss();
                        Toast.makeText(context, "清理缓存成功！", Toast.LENGTH_SHORT).show();
                    }
                });
                noticeDialog.setNegativeButtonListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        noticeDialog.dismiss();
                    }
                });
            }
        });
        //更新
        findViewById(R.id.check_version).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a connection only a toast is shown and UpdateUtil is never created.
                if (!NetWorkUtil.isConnect(context)) {
                    Toast.makeText(context, R.string.exception_network, Toast.LENGTH_SHORT).show();
                    return;
                }
                UpdateUtil updateUtil = new UpdateUtil(context);
                // Passes true to checkVersion; this call is made only from this button.
                updateUtil.checkVersion(true);
            }
        });
        //扫码
        findViewById(R.id.setting_scan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingActivity.this, ScanActivity.class);
                SettingActivity.this.startActivity(intent);
            }
        });
        //设备管理
        findViewById(R.id.setting_divice).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingActivity.this, DeviceManageActivity.class);
                SettingActivity.this.startActivity(intent);
            }
        });
        //用户退出
        btn_logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context)
                        .setTitle("温馨提示").setMessage("确认退出当前用户吗？");
                builder.setPositiveButton("确认退出", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // LOGIN_WAY is committed as 1 before logout, whereas enabling the lock
                        // sets it to 0; the push registration is removed before the session ends.
                        context.getSharedPreferences("LOCK_CONTROL", Context.MODE_PRIVATE).edit().putInt("LOGIN_WAY", 1).commit();
                        XGPushManager.unregisterPush(context);
                        BaseApplication.getInstance().logout((Activity) context);
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
            }
        });
    }

    /**
     * Both back controls share this handler and just finish the screen.
     */
    @OnClick({R.id.ib_back, R.id.btn_back})
    public void onClickBack(View v) {
        finish();
    }

    // Recursively deletes files last modified before the given timestamp
    private int clearCacheFolder(File dir, long numDays) {
        int deletedFiles = 0;
        if (dir != null && dir.isDirectory()) {
            try {
                for (File child : dir.listFiles()) {
                    if (child.isDirectory()) {
                        deletedFiles += clearCacheFolder(child, numDays);
                    }
                    if (child.lastModified() < numDays) {
                        if (child.delete()) {
                            deletedFiles++;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return deletedFiles;
    }

    /**
     * Offline, it shows a network toast and sends nothing. Otherwise it posts cid, token, pkgName,
     * deviceId and deviceType "1" as plain JSON to the exchangeToken endpoint.
     */
    private void exchangeToken(String cid, String token, String pkgNamge, String deviceId) {
        if (!NetWorkUtil.isConnect(context)) {
            Toast.makeText(context, R.string.exception_network, Toast.LENGTH_SHORT).show();
        } else {
            final HttpUtils httpUtils = SysUtil.getHttpUtils();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("cid", cid);
            jsonObject.put("token", token);
            jsonObject.put("pkgName", pkgNamge);
            jsonObject.put("deviceId", deviceId);
            jsonObject.put("deviceType", "1");
            RequestParams params = SysUtil.getJsonParams(jsonObject.toString());
            httpUtils.send(HttpRequest.HttpMethod.POST, SysUtil.getUrl("exchangeToken"), params, new RequestCallBack<String>() {
                @Override
                public void onFailure(HttpException error, String response) {
                    // The default message is kept unless the HTTP code is 400 and the body parses,
                    // in which case the server's "info" text replaces it; the finally block makes
                    // sure some toast always appears.
                    String msg = "登录失败，请稍后再试！";
                    try {
                        JSONObject jo = JSONObject.parseObject(response);

                        if (error.getExceptionCode() == 400) {
                            msg = jo.getString("info");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    try {
                        // Stores the same three keys as the ssoLogin route, so both login paths
                        // leave `sp` holding token, verifyCode and identity in the same shape.
                        JSONObject object = JSONObject.parseObject(responseInfo.result);
                        LogUtils.i("exchangeToken===" + object.getString("identity"));
                        String Token = object.getString("token");
                        String VerifyCode = object.getString("verifyCode");
                        String Identity = object.getString("identity");
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putString("X-CH-TouchC-Token", Token);
                        editor.putString("X_CH_TouchC_Token_VerifyCode", VerifyCode);
                        editor.putString("USER_IDENTITY", Identity);
                        editor.commit();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(context, "登录失败，请稍后再试！", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }
}
