/*
 * Re-checks the user's credentials before opening ChangePhoneNumActivity, using one of two login
 * paths chosen by the "flag" intent extra. onCreate reads the stored identity from shared
 * preferences to fill in a read-only account field and its label. onClick checks that both fields
 * are non-empty and sends them to commitBySSO or commitByCloud. The SSO path posts plain JSON to
 * "ssoLogin" and stores the token it gets back. The cloud path sends a TEA-encrypted body with a
 * Blowfish-encrypted password, then calls exchangeToken to trade the returned cid and userToken
 * for the app token. Both paths write the token, verify code and identity into sp, and open the
 * next screen only after TokenManager.tokenPostpone succeeds.
 */
package com.syvovio.camp.touchc.personal.detail;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.syvovio.camp.R;
import com.syvovio.camp.common.base.BaseActivity;
import com.syvovio.camp.common.modules.CustomClearEditText;
import com.syvovio.camp.common.utils.SysUtil;
import com.syvovio.camp.kcore.modules.cloudencrypt.Blowfish;
import com.syvovio.camp.kcore.modules.cloudencrypt.TEA;
import com.syvovio.camp.kcore.modules.view.CProgressDialog;
import com.syvovio.camp.kcore.utils.NetWorkUtil;
import com.syvovio.camp.kcore.utils.ToolsUtil;
import com.syvovio.camp.touchc.auth.TokenCallBack;
import com.syvovio.camp.touchc.auth.TokenManager;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

public class ChangePhoneNumCHActivity extends BaseActivity implements
        View.OnClickListener {

    /**
     * Label showing which kind of account is being checked; onCreate sets it from flag.
     */
    @ViewInject(R.id.auth_type)            
    private TextView auth_type;
    /**
     * Filled from preferences in onCreate and made unfocusable, so the user confirms the stored
     * account instead of typing a new one.
     */
    @ViewInject(R.id.sso_account)
    private CustomClearEditText account_input;
    @ViewInject(R.id.sso_password)
    private CustomClearEditText password_input;
    @ViewInject(R.id.navImgBack)
    private ImageView navImgBack;//back
    @ViewInject(R.id.commit)
    private TextView commit;//确认
    /**
     * Preferences from SysUtil.getSp. onCreate reads them and every success handler writes them,
     * so the keys read here must match the keys the callbacks store.
     */
    private SharedPreferences sp;
    /**
     * Stored USER_IDENTITY, or "USER" when it is absent. On the sso path only "CH_SSO" and
     * "DCHF_CLOUD" fill in the account; any other value leaves the field empty.
     */
    private String indentity;
    /**
     * Intent extra: "sso" selects enterprise-account checking and any other value selects
     * phone-number checking. onCreate and onClick call equals on it directly, so the launching
     * intent must supply it.
     */
    private String flag;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tc_activity_change_account_ch);
        flag = getIntent().getStringExtra("flag");
        sp = SysUtil.getSp(context);
        indentity = sp.getString("USER_IDENTITY", "USER");
        LogUtils.d("flag:"+flag);
        // Typing into the account field is blocked. When the stored key is empty the field stays
        // blank, and commit then stops at the empty-account check.
        account_input.setFocusable(false);
        if (flag.equals("sso")) {
            auth_type.setText("企业账号");
            account_input.setHint("请输入企业账号");
            password_input.setHint("请输入密码");
            // Each identity keeps its account under its own key, matching the keys that
            // commitBySSO writes on success.
            if (indentity.equals("CH_SSO")) {//sso
                account_input.setText(sp.getString("USER_ID", ""));
            }else  if (indentity.equals("DCHF_CLOUD")) {//FCA
                account_input.setText(sp.getString("FCA_USER_ID", ""));
            }
        }else{
            auth_type.setText("手机号码");
            account_input.setHint("请输入手机号码");
            password_input.setHint("请输入密码");
            // Reads the same key that commitByCloud writes after a successful cloud login.
            account_input.setText(sp.getString("CLOUD_USER_PHONENUMBER", ""));
        }
        navImgBack.setOnClickListener(this);
        commit.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.navImgBack:// 返回
                finish();
                break;
            case R.id.commit:// 确认
                String account = account_input.getText().toString();
                String password = password_input.getText().toString();
                // The account is checked before the password, so when both are empty only the
                // account field shakes and only its message is shown.
                if (TextUtils.isEmpty(account)) {
                    account_input.setShakeAnimation();
                    ToolsUtil.showToast("账号不能为空");
                    return;
                } else if (TextUtils.isEmpty(password)) {
                    password_input.setShakeAnimation();
                    ToolsUtil.showToast("登录密码不能为空");
                    return;
                }else {
                    // The same flag value that picked the labels in onCreate picks the request, so
                    // the label and the endpoint always agree.
                    if (flag.equals("sso")) {
                        commitBySSO(account, password);
                    }else {
                        commitByCloud(account, password);
                    }
                    
                }
                break;
        }
    }
    /**
     * Checks an enterprise account against "ssoLogin". When offline it only shows a toast: no
     * dialog is shown and no request is sent. Otherwise the progress dialog shown here is
     * dismissed on each callback path below.
     */
    private void commitBySSO(final String userName, final String userPassword) {
        if (!NetWorkUtil.isConnect(context)) {
            Toast.makeText(ChangePhoneNumCHActivity.this, R.string.exception_network, Toast.LENGTH_SHORT).show();
        } else {
            final CProgressDialog dialog = new CProgressDialog(context);
            dialog.show();
            //开始验证
            TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
            HttpUtils httpUtils = SysUtil.getHttpUtils();
            JSONObject obj = new JSONObject();
            obj.put("account", userName);
            obj.put("passWord", userPassword);
            // The device id from TelephonyManager is sent along with the credentials.
            obj.put("deviceId", telephonyManager.getDeviceId());
            // The body is the plain JSON string, unlike the cloud path, which TEA-encrypts it
            // first.
            RequestParams params = SysUtil.getJsonParams(obj.toString());
            httpUtils.send(HttpRequest.HttpMethod.POST,SysUtil.getUrl("ssoLogin"), params,new RequestCallBack<String>() {

                @Override
                public void onFailure(HttpException exception, String message) {
                    // The error body is parsed as JSON and its "info" is shown. If it is not JSON,
                    // the exception is swallowed and no toast appears. The finally block still
                    // resets the button label and makes it clickable.
                    dialog.dismiss();
                    try {
                        JSONObject object = JSONObject.parseObject(message);
                        Toast.makeText(ChangePhoneNumCHActivity.this, object.getString("info"), Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }finally {
                        commit.setText("重新验证");
                        commit.setClickable(true);
                    }
                }

                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    try {
                        JSONObject object = JSONObject.parseObject(responseInfo.result);
                        LogUtils.d("验证:"+object.keySet());
                        // The server-reported identity decides which account key is updated. If it
                        // is missing, equals throws and the catch below resets the button.
                        String identityName = object.getString("identity");
                        object.getBoolean("sync");
                        String token = object.getString("token");
                        String verifyCode = object.getString("verifyCode");
                        SharedPreferences.Editor editor = sp.edit();
                        if (identityName.equals("CH_SSO")) {
                            editor.putString("USER_ID", userName);
                        }else if (identityName.equals("DCHF_CLOUD")) {
                            editor.putString("FCA_USER_ID", userName);
                        }
                        // The token and verify code are committed before tokenPostpone runs, so
                        // they are already in preferences when it is called.
                        editor.putString("X-CH-TouchC-Token", token);
                        editor.putString("X_CH_TouchC_Token_VerifyCode", verifyCode);
                        editor.putString("USER_PASSWORD", userPassword);
                        editor.putString("USER_IDENTITY", identityName);
                        // commit writes synchronously, so the values are saved before the next
                        // line starts the token call.
                        editor.commit();
                        // The next screen starts and this one finishes only when the postpone
                        // succeeds. On failure the dialog closes and a retry toast appears, but
                        // the credentials written above stay stored.
                        new TokenManager(context).tokenPostpone(new TokenCallBack() {
                            @Override
                            public void onSuccess() {
                                dialog.dismiss();
                                startActivity(new Intent(ChangePhoneNumCHActivity.this, ChangePhoneNumActivity.class));
                                finish();
                            }
                            @Override
                            public void onFailure() {
                                dialog.dismiss();
                                ToolsUtil.showToast("验证失败，请重试");
                            }
                        });
                    } catch (Exception e) {
                        // Reached when the response is not JSON or lacks a field. The dialog is
                        // closed and the button is reset so the user can try again.
                        dialog.dismiss();
                        e.printStackTrace();
                        commit.setText("重新验证");
                        commit.setClickable(true);
                    }
                }
            });
        }
    }
    /**
     * Checks a phone-number account against "cloudUserApi". Unlike the SSO path, success here
     * hands the dialog to exchangeToken instead of calling tokenPostpone directly.
     */
    private void commitByCloud(final String userName, final String userPassword)
    {
        if (!NetWorkUtil.isConnect(context)) {
            Toast.makeText(this, R.string.exception_network, Toast.LENGTH_SHORT).show();
        } else {
            final CProgressDialog dialog = new CProgressDialog(context);
            dialog.show();
            HttpUtils httpUtils = SysUtil.getHttpUtils();
            JSONObject obj = new JSONObject();
            // This Blowfish instance encrypts only the password value. The whole JSON is then
            // encrypted again with TEA.
            Blowfish blowfish = new Blowfish("BLOWFISH_KEY_PLACEHOLDER");
            obj.put("action", "login");
            obj.put("accountName", userName);
            obj.put("password", blowfish.encryptString(userPassword));
            // The package name and device type "1" are sent here, and exchangeToken sends the same
            // values later.
            obj.put("pkgName","com.syvovio.camp");
            obj.put("deviceType", "1");
            // The whole request body is TEA ciphertext, which is why the success body is
            // TEA-decrypted before it is parsed.
            RequestParams params = SysUtil.getJsonParams(TEA.encrypt(obj.toString()));
            httpUtils.send(HttpRequest.HttpMethod.POST,SysUtil.getUrl("cloudUserApi"), params,
                    new RequestCallBack<String>() {
                        @Override
                        public void onFailure(HttpException exception,
                                String message) {
                            dialog.dismiss();
                            try {
                                // The failure body is parsed as plain JSON without TEA decryption,
                                // unlike the success body.
                                JSONObject object = JSONObject.parseObject(message);
                                Toast.makeText(ChangePhoneNumCHActivity.this, object.getString("info"), Toast.LENGTH_SHORT).show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }finally {
                                commit.setText("重新验证");
                                commit.setClickable(true);
                            }

                        }

                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {
                            try {
                                JSONObject object = JSONObject.parseObject(TEA.decrypt(responseInfo.result));
                                LogUtils.d("验证:"+object.keySet());
                                String code = object.getString("code");          
                                String msg = null;
                    
                                // "0x0000" is the only code that leads to reading "data" and
                                // storing credentials.
                                if (code.equals("0x0000"))
                                {// 登录成功
                                    JSONObject data = object.getJSONObject("data");
                                    String userToken = data.getString("userToken");
                                    String cid = data.getString("cid");
                                    data.getString("phone");
                                    data.getString("email");
                                    String pkgName = "com.syvovio.camp";
                                    SharedPreferences.Editor editor = sp.edit();
                                    // CLOUD_USER_PHONENUMBER is the key onCreate uses to fill in
                                    // the phone path, so the next visit shows this number.
                                    editor.putString("CLOUD_USER_ID", cid);
                                    editor.putString("CLOUD_USER_PHONENUMBER", userName);
                                    editor.putString("CLOUD_USER_PASSWORD", userPassword);
                                    editor.putString("CLOUD_USER_TOKEN", userToken);
                                    editor.commit();
                                    // The open dialog is passed on, so it stays visible until
                                    // exchangeToken ends and dismisses it.
                                    exchangeToken(cid, userToken, pkgName, SysUtil.getDeviceId(),dialog);
                                }else {
                                    // Known codes map to messages; for example "0x2004" gives the
                                    // wrong-password message. An unlisted code leaves msg null, so
                                    // no toast appears and only the button label changes.
                                    dialog.dismiss();
                                    if (code.equals("0x2001")) {
                                        msg = "登录账号不合法";
                                    }
                                    else if (code.equals("0x2002")) {
                                        msg = "登录账号不存在";

                                    }
                                    else if (code.equals("0x2003")) {
                                        msg = "登录失败";

                                    }
                                    else if (code.equals("0x2004")) {
                                        msg = "密码错误";

                                    }
                                    else if (code.equals("0x1013")) {
                                        msg = "手机号不存在";
                                                   
                                    }
                                    if (msg !=null) {
                                        Toast.makeText(ChangePhoneNumCHActivity.this.context, msg, Toast.LENGTH_SHORT).show();
                                    }
                                    commit.setText("重新验证");
                                }
                                
                            } catch (Exception e) {
                                // Covers failed decryption, non-JSON text, a missing code, or a
                                // missing data field when the code is "0x0000".
                                dialog.dismiss();
                                e.printStackTrace();
                                commit.setText("重新验证");
                                commit.setClickable(true);
                            }

                        }
                    });
        }
    }
    /**
     * Trades the cloud cid and userToken for the app token at "exchangeToken". It takes over the
     * dialog from commitByCloud, and every path below dismisses it.
     */
    private void exchangeToken(String cid,String token,String pkgNamge,String deviceId,final CProgressDialog dialog)
    {
        // Dismisses the inherited dialog here because no callback will run to close it.
        if (!NetWorkUtil.isConnect(ChangePhoneNumCHActivity.this.context)) {
            dialog.dismiss();
            Toast.makeText(ChangePhoneNumCHActivity.this.context, R.string.exception_network,
                    Toast.LENGTH_SHORT).show();
        } else {
            HttpUtils httpUtils = SysUtil.getHttpUtils();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("cid", cid);
            jsonObject.put("token", token);
            jsonObject.put("pkgName",pkgNamge);
            jsonObject.put("deviceId",deviceId);
            jsonObject.put("deviceType", "1");
            // This body is plain JSON; only the "cloudUserApi" request is TEA-encrypted.
            RequestParams params = SysUtil.getJsonParams(jsonObject.toString());
            httpUtils.send(HttpRequest.HttpMethod.POST, SysUtil.getUrl("exchangeToken"), params, new RequestCallBack<String>() {
                @Override
                public void onFailure(HttpException exception, String message) {
                    // Starts with a generic message, which the server "info" replaces only when
                    // the HTTP code is 400 and the body parses. A 500 response, for example, keeps
                    // the generic text. The finally block makes sure some toast is always shown.
                    dialog.dismiss();
                    String msg ="验证失败，请稍后再试！";
                    try {
                        JSONObject object = JSONObject.parseObject(message);
                        if (exception.getExceptionCode() == 400) {
                            msg = object.getString("info");
                        } 
                    } catch (Exception e) {
                        e.printStackTrace();
                    }finally
                    {
                        Toast.makeText(ChangePhoneNumCHActivity.this.context, msg, Toast.LENGTH_SHORT)
                        .show();
                    }
                }
                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    try {
                        JSONObject object = JSONObject.parseObject(responseInfo.result);
                        LogUtils.d("exchangeToken:"+object.keySet());
                        String  token = object.getString("token");
                        String verifyCode = object.getString("verifyCode");
                        String identity = object.getString("identity");
                        
                        // Writes the same token keys as the SSO path and sets USER_IDENTITY from
                        // the server, so the next onCreate sees the new identity.
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putString("X-CH-TouchC-Token", token);
                        editor.putString("X_CH_TouchC_Token_VerifyCode", verifyCode);
                        editor.putString("USER_IDENTITY", identity);
                        editor.commit();
                        // Same ending as the SSO path: the next screen opens only when
                        // tokenPostpone succeeds.
                        new TokenManager(context).tokenPostpone(new TokenCallBack() {
                            @Override
                            public void onSuccess() {
                                dialog.dismiss();
                                startActivity(new Intent(ChangePhoneNumCHActivity.this, ChangePhoneNumActivity.class));
                                finish();
                            }
                            @Override
                            public void onFailure() {
                                dialog.dismiss();
                                ToolsUtil.showToast("验证失败，请重试");
                            }
                        });
                    } catch (Exception e) {
                        // A non-JSON success body or a missing field ends here with the generic
                        // failure toast.
                        dialog.dismiss();
                        e.printStackTrace();
                        Toast.makeText(ChangePhoneNumCHActivity.this.context, "验证失败，请稍后再试！", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }
}
