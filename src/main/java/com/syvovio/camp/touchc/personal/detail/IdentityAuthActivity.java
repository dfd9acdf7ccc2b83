/*
 * Collects an account name and password, posts them with the device id as plain JSON to the
 * "accountBind" endpoint, and on success saves the returned identity under USER_IDENTITY in the
 * "TouchC_Mobile_Shared" preferences before closing. onCreate opens those preferences and wires
 * the two clickable views, and onClick routes the commit tap to identityAuth. identityAuth checks
 * both fields, shows a progress dialog and sends the request. Its callbacks dismiss that dialog,
 * and the success path writes through the shared sp field.
 */
package com.syvovio.camp.touchc.personal.detail;

import android.content.SharedPreferences;
import android.os.Bundle;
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
import com.syvovio.camp.kcore.modules.view.CProgressDialog;
import com.syvovio.camp.kcore.utils.ToolsUtil;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

public class IdentityAuthActivity extends BaseActivity implements View.OnClickListener {

    @ViewInject(R.id.navImgBack)
    private ImageView navImgBack;
    @ViewInject(R.id.account)
    private CustomClearEditText account;
    @ViewInject(R.id.password)
    private CustomClearEditText password;
    @ViewInject(R.id.commit)
    private TextView commit;
    /**
     * Opened in onCreate and written only by the success callback, so it must be set before any
     * request can finish.
     */
    private SharedPreferences sp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tc_activity_identity_auth);
        sp = getSharedPreferences("TouchC_Mobile_Shared", MODE_PRIVATE);
        initClick();
    }

    private void initClick() {
        navImgBack.setOnClickListener(this);
        commit.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.navImgBack:
                finish();
                break;
            case R.id.commit:
                identityAuth();
                break;
        }
    }

    private void identityAuth() {
        // Account is checked before password, and only the first empty field gets the toast and
        // shake; nothing is sent. A field of only spaces passes, because TextUtils.isEmpty checks
        // length only.
        if (TextUtils.isEmpty(account.getText().toString())) {
            ToolsUtil.showToast("请输入用户名");
            account.setShakeAnimation();
        } else if (TextUtils.isEmpty(password.getText().toString())) {
            ToolsUtil.showToast("请输入密码");
            password.setShakeAnimation();
        } else {
            // Final so the anonymous callback can dismiss it; both callback paths dismiss it
            // before doing anything else.
            final CProgressDialog dialog = new CProgressDialog(context);
            dialog.show();

            HttpUtils http = SysUtil.getHttpUtils();
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("account", account.getText().toString());
            jsonObject.put("passWord", password.getText().toString());
            jsonObject.put("deviceId", SysUtil.getDeviceId());
            // Unlike the password change screen, this body is not TEA-encrypted before being
            // wrapped into request params.
            RequestParams params = SysUtil.getJsonParams(jsonObject.toString());
            http.send(HttpRequest.HttpMethod.POST, SysUtil.getUrl("accountBind"), params, new RequestCallBack<String>() {
                @Override
                public void onFailure(HttpException exception, String msg) {
                    dialog.dismiss();
                    LogUtils.i("result:>>>>>" + exception.getExceptionCode());
                    LogUtils.i("result:>>>>>" + msg);
                    // The generic failure toast always shows. A second toast with the server's
                    // "info" text follows only when msg parses as JSON; a null or non-JSON msg
                    // throws inside the try and is just printed.
                    ToolsUtil.showToast("认证失败");
                    try {
                        JSONObject jobj = JSONObject.parseObject(msg);
                        Toast.makeText(context, jobj.getString("info"), Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    dialog.dismiss();
                    LogUtils.i("result:>>>>>" + responseInfo.result);
                    try {
                        // If the body fails to parse, the exception is printed, no success toast
                        // appears and the activity stays open.
                        JSONObject jobj = JSONObject.parseObject(responseInfo.result);
                        sp.edit().putString("USER_IDENTITY", jobj.getString("identity")).commit();
                        ToolsUtil.showToast("认证成功");
                        finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }
}
