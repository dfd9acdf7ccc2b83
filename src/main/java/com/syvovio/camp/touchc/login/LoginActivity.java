/*
 * Runs the account-and-password login screen. It fills the account field and avatar from saved
 * preferences, and can redirect to the gesture-lock screen. On submit it posts the credentials to
 * "ssoLogin", saves the returned identity, token and verify code, then calls bindDevice. Whether
 * bindDevice succeeds or fails, its result picks the next screen: lock setup, phone verification
 * or the main screen. The "LOCK_CONTROL" preferences are shared with the lock screens through the
 * LOGIN_WAY, LOGIN_ISLOCK and LOGIN_LOCK_KEY keys. The login button is disabled while a request is
 * running and re-enabled on every failure path.
 */
package com.syvovio.camp.touchc.login;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.syvovio.camp.R;
import com.syvovio.camp.common.base.BaseActivity;
import com.syvovio.camp.common.modules.CircleImage;
import com.syvovio.camp.common.modules.CustomClearEditText;
import com.syvovio.camp.common.utils.SysUtil;
import com.syvovio.camp.common.utils.UserUtil;
import com.syvovio.camp.kcore.utils.NetWorkUtil;
import com.syvovio.camp.kcore.utils.ToolsUtil;
import com.syvovio.camp.touchc.MainActivity;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

/**
 * LoginActivity 登录主界面
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {


    /**
     * Main preference store from SysUtil.getSp. It holds the saved account ids, passwords,
     * identity, token and avatar URL, and the login callbacks rewrite it.
     */
    private SharedPreferences sp;

    @ViewInject(R.id.login_userid_et)
    private CustomClearEditText login_userid_et;// 用户名

    @ViewInject(R.id.login_password_et)
    private CustomClearEditText login_password_et;// 密码

    @ViewInject(R.id.login_btn_text)
    private TextView login_btn_text;//登录按钮

    @ViewInject(R.id.sso_login_img)
    private ImageView sso_login_img;//sso图标

    @ViewInject(R.id.qq_login_img)
    private ImageView qq_login_img;// qq登录图标

    @ViewInject(R.id.weibo_login_img)
    private ImageView weibo_login_img;//微博 登录图标
    @ViewInject(R.id.weixin_login_img)
    private ImageView weixin_login_img;//微信 登录图标

    @ViewInject(R.id.login_by_gesture)
    private TextView login_by_gesture;//手势登录

    @ViewInject(R.id.login_by_cloud)
    private TextView login_by_cloud;//云服务登录
    /**
     * Cached value of LOCK_CONTROL/LOGIN_WAY, read in onResume and defaulting to 0. A value of 2
     * sends a resumed screen to LockConfirmActivity. After login, 0 leads to LockSetupActivity.
     * The bindDevice callbacks use this cached value; they do not re-read it.
     */
    private int login_way_flag;

    /**
     * Display name from USER_NAME, falling back to FCA_USER_NAME and then CLOUD_USER_NICKNAME. An
     * empty value stops the fallback avatar from being drawn.
     */
    String ssoUsername;//用户昵称
    private String ssoAccount;//sso用户名
    private String ssoPassword;//sso密码

    /**
     * Identity stored by the last successful login. "USER" leaves the account field blank on open.
     */
    private String indentity;//用户身份

    @ViewInject(R.id.zhqImage)
    private CircleImage cimg;
    @ViewInject(R.id.login_type_img)
    private ImageView login_type_img;
    /**
     * Static handle to the live instance so other code can reach this screen. It is cleared in
     * onDestroy.
     */
    public static LoginActivity instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tc_activity_login);
        sp = SysUtil.getSp(context);

        instance = this;
        // Each lookup nests its fallback: USER_ID first, then FCA_USER_ID, then SPM_USER_ID, then
        // "". Whichever identity logged in last supplies the prefill.
        ssoAccount = sp.getString("USER_ID", sp.getString("FCA_USER_ID", sp.getString("SPM_USER_ID", "")));
        ssoPassword = sp.getString("USER_PASSWORD", "");
        ssoUsername = sp.getString("USER_NAME", sp.getString("FCA_USER_NAME", sp.getString("CLOUD_USER_NICKNAME", "")));
        indentity = sp.getString("USER_IDENTITY", "");
        // The password field is always cleared. The account is prefilled for every saved identity
        // except "USER".
        if (indentity.equals("USER")) {
            login_userid_et.setText("");
            login_password_et.setText("");
        } else {
            login_userid_et.setText(ssoAccount);
            login_password_et.setText("");
        }

        // "null" is the default when no cloud avatar URL has been saved.
        String imgUrl = sp.getString("CLOUD_USER_HEADURL", "null");
        Log.i("tag", imgUrl);
        if (imgUrl != "null") {
            cimg.setVisibility(View.VISIBLE);
            login_type_img.setVisibility(View.GONE);
            // The same local drawable is shown while the remote avatar loads and if loading fails.
            BitmapUtils bitmapUtils = new BitmapUtils(context);
            bitmapUtils.configDefaultLoadFailedImage(getResources().getDrawable(R.drawable.tc_ic_login_ch));
            bitmapUtils.configDefaultLoadingImage(getResources().getDrawable(R.drawable.tc_ic_login_ch));
            bitmapUtils.display(cimg, imgUrl);
        } else {
            // With no avatar URL, a generated SSO icon is drawn only when a display name is known.
            if (!ssoUsername.equals("")) {
                cimg.setVisibility(View.VISIBLE);
                login_type_img.setVisibility(View.GONE);
                UserUtil.displaySSOUserIcon(context, cimg, ssoAccount, ssoUsername);
            }
        }

        login_btn_text.setOnClickListener(this);
        sso_login_img.setOnClickListener(this);
        qq_login_img.setOnClickListener(this);
        weibo_login_img.setOnClickListener(this);
        weixin_login_img.setOnClickListener(this);
        login_by_gesture.setOnClickListener(this);
        login_by_cloud.setOnClickListener(this);


        // Once the user edits the account field, the avatar of the previously saved account is
        // hidden and the generic login-type image returns.
        login_userid_et.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (cimg.getVisibility() != View.GONE) {
                    cimg.setVisibility(View.GONE);
                }
                if (login_type_img.getVisibility() != View.VISIBLE) {
                    login_type_img.setVisibility(View.VISIBLE);
                }
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-read on every resume, so returning from the lock or cloud-login screens picks up a
        // changed login way.
        login_way_flag = getSharedPreferences("LOCK_CONTROL", Context.MODE_PRIVATE).getInt("LOGIN_WAY", 0);
        // LOGIN_ISLOCK defaults to true, so a fresh install counts as lock-enabled.
        if (getSharedPreferences("LOCK_CONTROL", Context.MODE_PRIVATE).getBoolean("LOGIN_ISLOCK", true)) {
            LogUtils.i("flag==" + login_way_flag);
            String key = getSharedPreferences("LOCK_CONTROL", Context.MODE_PRIVATE).getString("LOGIN_LOCK_KEY", null);
            // The gesture lock redirects only when a lock key is saved and the last chosen way is
            // 2. Example: key "abc" with flag 2 redirects; key "abc" with flag 0 just shows the
            // gesture link.
            if (key != null && !key.equals("") && login_way_flag == 2) {

                startActivity(new Intent(LoginActivity.this, LockConfirmActivity.class));
                finish();
            }
            // This runs even after finish above. The gesture link is shown only when a lock key
            // exists.
            login_by_gesture.setVisibility(key == null || key.equals("") ? View.GONE : View.VISIBLE);
        } else {
            login_by_gesture.setVisibility(View.GONE);
        }
        // Restores the button text and clickability in case a previous login attempt left it
        // disabled.
        login_btn_text.setText("登录");
        login_btn_text.setClickable(true);
    }

    @Override
    protected void onDestroy() {
        // Only clears the static handle if it still points to this instance, so a newer instance
        // stays registered.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }


    @Override
    public void onClick(View v) {
        // Shared intent for the cloud-login cases; the gesture case builds its own.
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.login_btn_text:
                // The account is trimmed but the password is not, so spaces inside a password are
                // kept.
                String userName = login_userid_et.getText().toString().trim();
                String password = login_password_et.getText().toString();
                // Empty checks run in order. An empty account shakes its field and stops before
                // the password is checked.
                if (TextUtils.isEmpty(userName)) {
                    login_userid_et.setShakeAnimation();
                    ToolsUtil.showToast("用户名不能为空");
                } else if (TextUtils.isEmpty(password)) {
                    login_password_et.setShakeAnimation();
                    ToolsUtil.showToast("密码不能为空");
                } else {
                    login(userName, password);
                }
                break;
            case R.id.login_by_cloud:
                intent.setClass(LoginActivity.this, CloudLoginActivity.class);
                startActivity(intent);
                break;
            case R.id.login_by_gesture:
                // Persists LOGIN_WAY 2 so later resumes of a new login screen go straight to the
                // gesture check.
                getSharedPreferences("LOCK_CONTROL", Context.MODE_PRIVATE).edit().putInt("LOGIN_WAY", 2).commit();
                startActivity(new Intent(LoginActivity.this, LockConfirmActivity.class));
                finish();
                break;
            // Same destination as the cloud-login text link.
            case R.id.sso_login_img://云服务登录
                intent.setClass(LoginActivity.this, CloudLoginActivity.class);
                startActivity(intent);
                break;
            // The QQ, Weibo and WeChat icons only show a "not yet enabled" toast.
            case R.id.qq_login_img:
                Toast.makeText(context, "此功能尚未开通", Toast.LENGTH_SHORT).show();
                break;
            case R.id.weibo_login_img:
                Toast.makeText(context, "此功能尚未开通", Toast.LENGTH_SHORT).show();
                break;
            case R.id.weixin_login_img:
                Toast.makeText(context, "此功能尚未开通", Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * 登陆提交请求
     */
    private void login(final String account, final String password) {
        // Offline: returns before the button is disabled, so no reset is needed.
        if (!NetWorkUtil.isConnect(context)) {
            ToolsUtil.showToast(getResources().getString(R.string.exception_network));
            return;
        }
        // Disables the button so repeated taps cannot send parallel requests; every failure path
        // below re-enables it.
        login_btn_text.setText("登录中...");
        login_btn_text.setClickable(false);
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        HttpUtils httpUtils = SysUtil.getHttpUtils();
        JSONObject jsonObject = new JSONObject();
        // Body fields are "account", "passWord" and "deviceId", serialized by
        // SysUtil.getJsonParams.
        jsonObject.put("account", account);
        jsonObject.put("passWord", password);
        jsonObject.put("deviceId", tm.getDeviceId());
        RequestParams params = SysUtil.getJsonParams(jsonObject.toString());
        httpUtils.send(HttpRequest.HttpMethod.POST, SysUtil.getUrl("ssoLogin"), params, new RequestCallBack<String>() {
            @Override
            public void onFailure(HttpException arg0, String arg1) {
                // The default message is replaced by the server's "info" field when the error body
                // parses as JSON. The finally block restores the button and shows the toast either
                // way.
                String message = "登录失败，请稍后再试";
                try {
                    JSONObject object = JSONObject.parseObject(arg1);
                    message = object.getString("info");
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    login_btn_text.setText("重新登录");
                    login_btn_text.setClickable(true);
                    ToolsUtil.showToast(message);
                }
            }

            @Override
            public void onSuccess(ResponseInfo<String> arg0) {
                try {
                    // Any missing field or parse error lands in the catch below. A null identity,
                    // for example, throws at the equals call and is reported as a login failure.
                    JSONObject object = JSONObject.parseObject(arg0.result);
                    String identity = object.getString("identity");
                    LogUtils.i("identity==" + identity);
                    Boolean sync = object.getBoolean("sync");
                    String token = object.getString("token");
                    String verifyCode = object.getString("verifyCode");
                    SharedPreferences.Editor editor = sp.edit();
                    // Each identity keeps its own saved account key: USER_ID for CH_SSO,
                    // FCA_USER_ID for DCHF_CLOUD, SPM_USER_ID for SPM. Any other identity saves no
                    // account key, but still saves the token and identity below.
                    if (identity.equals("CH_SSO")) {
                        //重置账号==》清空首页和审批配置（账号不一致时）
                        if (!account.equals(sp.getString("USER_ID", ""))) {
                            // A different account wipes the main store, keeping only
                            // IS_FIRST_USE=false and this identity's password. It then clears the
                            // home, approval, FCA and lock stores, so the old account's settings
                            // and gesture lock do not carry over.
                            editor.clear().putBoolean("IS_FIRST_USE", false).putString("USER_EIAP_PASSWORD", password).commit();
                            getSharedPreferences("Touch_Home_Data", Context.MODE_PRIVATE).edit().clear().apply();
                            getSharedPreferences("Approval_Mobile_Shared", Context.MODE_PRIVATE).edit().clear().apply();
                            getSharedPreferences("FCA_Mobile_Shared", Context.MODE_PRIVATE).edit().clear().apply();
                            // Clearing LOCK_CONTROL removes LOGIN_ISLOCK, so bindDevice reads its
                            // default of true for a new account.
                            context.getSharedPreferences("LOCK_CONTROL", Context.MODE_PRIVATE).edit().clear().apply();
                        }
                        editor.putString("USER_ID", account);
                    } else if (identity.equals("DCHF_CLOUD")) {//云平台用户
                        //重置账号==》清空首页和审批配置（账号不一致时）
                        if (!account.equals(sp.getString("FCA_USER_ID", ""))) {
                            editor.clear().putBoolean("IS_FIRST_USE", false).putString("USER_FCA_PASSWORD", password).commit();
                            getSharedPreferences("Touch_Home_Data", Context.MODE_PRIVATE).edit().clear().apply();
                            getSharedPreferences("Approval_Mobile_Shared", Context.MODE_PRIVATE).edit().clear().apply();
                            getSharedPreferences("FCA_Mobile_Shared", Context.MODE_PRIVATE).edit().clear().apply();
                            context.getSharedPreferences("LOCK_CONTROL", Context.MODE_PRIVATE).edit().clear().apply();
                        }
                        editor.putString("FCA_USER_ID", account);
                    } else if (identity.equals("SPM")) {//SPM用户
                        //重置账号==》清空首页和审批配置（账号不一致时）
                        if (!account.equals(sp.getString("SPM_USER_ID", ""))) {
                            editor.clear().putBoolean("IS_FIRST_USE", false).putString("USER_SPM_PASSWORD", password).commit();
                            getSharedPreferences("Touch_Home_Data", Context.MODE_PRIVATE).edit().clear().apply();
                            getSharedPreferences("Approval_Mobile_Shared", Context.MODE_PRIVATE).edit().clear().apply();
                            getSharedPreferences("FCA_Mobile_Shared", Context.MODE_PRIVATE).edit().clear().apply();
                            context.getSharedPreferences("LOCK_CONTROL", Context.MODE_PRIVATE).edit().clear().apply();
                        }
                        editor.putString("SPM_USER_ID", account);
                        // Only the SPM branch also saves its identity-specific password for a
                        // returning account.
                        editor.putString("USER_SPM_PASSWORD", password);
                    }
                    // These four values are written for every identity and saved by the single
                    // commit below, before the device bind starts.
                    editor.putString("X-CH-TouchC-Token", token);// TC token
                    editor.putString("X_CH_TouchC_Token_VerifyCode", verifyCode);//验证码
                    editor.putString("USER_PASSWORD", password);// SSO密码
                    editor.putString("USER_IDENTITY", identity);//用户身份
                    editor.commit();
                    // The button stays disabled here; bindDevice's callbacks either leave the
                    // screen or re-enable it.
                    bindDevice(sync, identity); //登录成功，绑定设备接口
                } catch (Exception e) {
                    e.printStackTrace();
                    ToolsUtil.showToast("登录失败，请稍后再试");
                    login_btn_text.setText("重新登录");
                    login_btn_text.setClickable(true);
                }
            }
        });
    }

    /**
     * 登录成功，绑定设备接口
     */
    private void bindDevice(final Boolean sync, final String identity) {
        // Unlike login, the button is already disabled at this point, so the offline path must
        // restore it itself.
        if (!NetWorkUtil.isConnect(context)) {
            ToolsUtil.showToast(getResources().getString(R.string.exception_network));
            login_btn_text.setText("重新登录");
            login_btn_text.setClickable(true);
            return;
        }
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        HttpUtils httpUtils = SysUtil.getHttpUtils();
        JSONObject jsonObject = new JSONObject();
        // Sends the device id, model, a fixed "ANDROID" platform and the OS release string.
        jsonObject.put("deviceId", tm.getDeviceId());
        jsonObject.put("phoneModel", Build.MODEL);// 手机型号
        jsonObject.put("devicePlatform", "ANDROID");// 手机系统
        jsonObject.put("platformVersion", Build.VERSION.RELEASE);// 手机系统版本
        RequestParams params = SysUtil.getJsonParams(jsonObject.toString());
        httpUtils.send(HttpRequest.HttpMethod.POST, SysUtil.getUrl("bindDevice"), params, new RequestCallBack<String>() {
            @Override
            public void onFailure(HttpException arg0, String arg1) {
                String message = "登录失败，请稍后再试";
                try {
                    LogUtils.i("arg0.getExceptionCode()==" + arg0.getExceptionCode());
                    // An HTTP 400 from bindDevice takes the same navigation as a "201" success.
                    // Any other failure code restores the button and shows the generic message.
                    if (arg0.getExceptionCode() == 400) {
                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

                        // Routing: with the lock enabled and sync true, flag 0 opens
                        // LockSetupActivity and finishes. Any other flag opens MainActivity and
                        // keeps this screen. With sync false, VerifyPhoneNumActivity opens with
                        // the identity extra. With the lock disabled, MainActivity opens and this
                        // screen finishes.
                        if (getSharedPreferences("LOCK_CONTROL", Context.MODE_PRIVATE).getBoolean("LOGIN_ISLOCK", true)) {
                            if (sync) {

                                if (login_way_flag == 0) {//默认 手势
                                    startActivity(new Intent(context, LockSetupActivity.class));
                                    finish();
                                } else {
                                    startActivity(new Intent(context, MainActivity.class));
                                }

                            } else {
                                startActivity(new Intent(context, VerifyPhoneNumActivity.class).putExtra("identity", identity));
                            }
                        } else {
                            startActivity(new Intent(context, MainActivity.class));
                            finish();
                        }

                    } else {
                        login_btn_text.setText("重新登录");
                        login_btn_text.setClickable(true);
                        ToolsUtil.showToast(message);

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    login_btn_text.setText("重新登录");
                    login_btn_text.setClickable(true);
                    ToolsUtil.showToast(message);
                }
                // The exception is printed on every failure, after the branch above has run.
                arg0.printStackTrace();

            }

            @Override
            public void onSuccess(ResponseInfo<String> arg0) {
                try {
                    JSONObject object = JSONObject.parseObject(arg0.result);
                    LogUtils.i("object3===" + object);
                    // Only a body code of "201" counts as bound. Any other code, a missing code or
                    // a parse error re-enables the button with the failure toast.
                    if (object.getString("code").equals("201")) {
                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

                        // Same routing as the 400 path in onFailure: the login_way_flag cached in
                        // onResume plus the server's sync flag choose the next screen.
                        if (getSharedPreferences("LOCK_CONTROL", Context.MODE_PRIVATE).getBoolean("LOGIN_ISLOCK", true)) {
                            if (sync) {
                                if (login_way_flag == 0) {//默认 手势
                                    startActivity(new Intent(context, LockSetupActivity.class));
                                    finish();
                                } else {
                                    startActivity(new Intent(context, MainActivity.class));
                                }

                            } else {
                                startActivity(new Intent(context, VerifyPhoneNumActivity.class).putExtra("identity", identity));
                            }
                        } else {
                            startActivity(new Intent(context, MainActivity.class));
                            finish();
                        }
                    } else {
                        ToolsUtil.showToast("登录失败，请稍后再试");
                        login_btn_text.setText("重新登录");
                        login_btn_text.setClickable(true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ToolsUtil.showToast("登录失败，请稍后再试");
                    login_btn_text.setText("重新登录");
                    login_btn_text.setClickable(true);
                }
            }
        });

    }

}
