/*
 * Changes the cloud account password. The user types the old password and the new one twice.
 * commit validates them, encrypts each password with Blowfish, puts them into a JSON request with
 * the stored user id and token, TEA-encrypts the whole body and posts it to "cloudUserApi". The
 * reply is TEA-decrypted, and its "code" field selects success, a specific error toast or a
 * generic failure message. The activity closes only on the success code.
 */
package com.syvovio.camp.touchc.personal.detail;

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
import com.syvovio.camp.kcore.modules.cloudencrypt.Blowfish;
import com.syvovio.camp.kcore.modules.cloudencrypt.TEA;
import com.syvovio.camp.kcore.modules.view.CProgressDialog;
import com.syvovio.camp.kcore.utils.NetWorkUtil;
import com.syvovio.camp.kcore.utils.ToolsUtil;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

public class ModifyPasswordActivity extends BaseActivity implements View.OnClickListener {

    @ViewInject(R.id.navImgBack)
    private ImageView navImgBack;
    @ViewInject(R.id.old_password)
    private CustomClearEditText old_password;
    @ViewInject(R.id.new_password)
    private CustomClearEditText new_password;
    @ViewInject(R.id.new_password_again)
    private CustomClearEditText new_password_again;
    @ViewInject(R.id.commit)
    private TextView commit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tc_activity_modify_password);
        navImgBack.setOnClickListener(this);
        commit.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.navImgBack:
                finish();
                break;
            case R.id.commit:
                commit();
                break;
        }
    }

    /**
     * Checks run in a fixed order and stop at the first failure: network, then empty old password,
     * then new password length, then the two new entries matching.
     */
    private void commit() {
        if (!NetWorkUtil.isConnect(context)) {
            Toast.makeText(ModifyPasswordActivity.this, R.string.exception_network, Toast.LENGTH_SHORT).show();
        } else {
            String oldpwd = old_password.getText().toString();
            String newpwd = new_password.getText().toString();
            String newpwda = new_password_again.getText().toString();
            if (TextUtils.isEmpty(oldpwd)) {
                old_password.setShakeAnimation();
                ToolsUtil.showToast("请输入原密码");
            } else if (newpwd.length() < 6 || newpwd.length() > 20) {
                new_password.setShakeAnimation();
                ToolsUtil.showToast("新密码必须为6~20位");
            } else if (!newpwd.equals(newpwda)) {
                Toast.makeText(context, "新密码两次输入不一致", Toast.LENGTH_SHORT).show();
            } else {
                CProgressDialog dialog = new CProgressDialog(context);
                dialog.show();
                // Each password is encrypted separately here, and the whole JSON is encrypted
                // again with TEA below, so the server must undo both layers.
                Blowfish blowfish = new Blowfish("BLOWFISH_KEY_PLACEHOLDER");

                final JSONObject jsonObject = new JSONObject();
                jsonObject.put("action", "updatePassword");
                // Id and token come from the shared preferences and default to an empty string
                // when absent; the request is still sent, leaving the server to report the problem
                // through its code.
                jsonObject.put("cid", SysUtil.getSp(context).getString("CLOUD_USER_ID", ""));
                jsonObject.put("userToken", SysUtil.getSp(context).getString("CLOUD_USER_TOKEN", ""));
                jsonObject.put("oldPwd", blowfish.encryptString(oldpwd));
                jsonObject.put("newPwd", blowfish.encryptString(newpwd));
                jsonObject.put("pkgName", "com.syvovio.camp");
                jsonObject.put("deviceType", "1");

                HttpUtils http = SysUtil.getHttpUtils();

                // The response is decrypted with the same TEA helper in onSuccess, so request and
                // reply use one scheme.
                RequestParams params = SysUtil.getJsonParams(TEA.encrypt(jsonObject.toString()));
                http.send(HttpRequest.HttpMethod.POST, SysUtil.getUrl("cloudUserApi"), params, new RequestCallBack<String>() {
                    @Override
                    public void onFailure(HttpException exception, String msg) {
                        // The activity stays open after a transport failure, so the user can tap
                        // commit again with the fields intact.
                        exception.printStackTrace();
                        dialog.dismiss();
                        ToolsUtil.showToast("修改失败,请稍后再试");
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        dialog.dismiss();
                        try {
                            JSONObject jobj = JSONObject.parseObject(TEA.decrypt(responseInfo.result));
                            LogUtils.d("modifyPassword:" + jobj.toString());
                            // If the reply has no "code", getString returns null and the equals
                            // call below throws; the catch turns that into the generic failure
                            // toast.
                            String code = jobj.getString("code");
                            String msg = null;
                            // Only this code counts as success and is the only path that calls
                            // finish.
                            if (code.equals("0x0000")) {
                                Toast.makeText(ModifyPasswordActivity.this.context, "修改密码成功", Toast.LENGTH_SHORT).show();
                                finish();
                            } else {
                                // Each listed code picks its own message; any other code leaves
                                // msg null and falls through to the generic toast, e.g. an unknown
                                // "0x9999" shows the retry message.
                                if (code.equals("0x2002")) {
                                    msg = "登录账号不存在";
                                } else if (code.equals("0x2022")) {
                                    msg = "令牌为空";
                                } else if (code.equals("0x2023")) {
                                    msg = "令牌不合法";
                                } else if (code.equals("0x2031")) {
                                    msg = "用户ID为空";
                                } else if (code.equals("0x2051")) {
                                    msg = "更新密码失败";
                                } else if (code.equals("0x2004")) {
                                    msg = "密码错误";
                                }
                                if (msg != null) {
                                    Toast.makeText(ModifyPasswordActivity.this, msg, Toast.LENGTH_SHORT).show();
                                } else {
                                    ToolsUtil.showToast("修改失败,请稍后再试");
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            ToolsUtil.showToast("修改失败,请稍后再试");
                        }
                    }
                });
            }
        }
    }


}
