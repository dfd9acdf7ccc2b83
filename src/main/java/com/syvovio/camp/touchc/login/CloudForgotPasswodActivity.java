/*
 * Runs the first step of cloud-account password recovery. Tapping the code button first asks the
 * server whether the phone is registered (phoneExist). If it is, getAuthCode sends an SMS code and
 * runs a countdown on the button, and isGettingCode blocks repeat requests while a request or
 * countdown is in progress. Submitting checks the phone and code locally, then checkAuthcode
 * verifies them with the server and, on success, opens CloudSetPasswordActivity with both values.
 * Every request is TEA-encrypted JSON sent to the same cloudUserApi URL, and every response is
 * TEA-decrypted before parsing.
 */
package com.syvovio.camp.touchc.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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

/**
 * 忘记密码
 */
public class CloudForgotPasswodActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Set in onCreate and shared by all three requests, which differ only in their action field.
     */
    private String url;

    @ViewInject(R.id.input_phonenum_et)
    private CustomClearEditText input_phonenum_et;
    @ViewInject(R.id.input_verify_code)
    private CustomClearEditText input_verify_code;
    @ViewInject(R.id.commit)
    private TextView commit;
    @ViewInject(R.id.navImgBack)
    private ImageView navImgBack;
    @ViewInject(R.id.code_obtain)
    private TextView code_obtain;

    /**
     * True from the moment an SMS request is sent until its countdown ends or the request fails,
     * so taps during that window send nothing.
     */
    private boolean isGettingCode = false;
    private boolean isSubmit = false;
    /**
     * Seconds left on the button countdown, reset to 60 each time an SMS is sent.
     */
    private int count = 60;
    /**
     * Held as a field so onDestroy can cancel pending countdown ticks.
     */
    private final Handler countdownHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tc_activity_forgot_password);
        url = SysUtil.getUrl("cloudUserApi");
        commit.setOnClickListener(this);
        navImgBack.setOnClickListener(this);
        code_obtain.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        // Cancelling all pending ticks keeps the countdown runnable from updating views after the
        // activity is gone.
        countdownHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.navImgBack:
                finish();
                break;
            case R.id.code_obtain:
                // The code button never requests an SMS directly. The registration check must pass
                // first.
                phoneExist();
                break;
            case R.id.commit:
                // Both fields are trimmed, so input made only of spaces counts as empty.
                String phoneNum = input_phonenum_et.getText().toString().trim();
                String authCode = input_verify_code.getText().toString().trim();
                if (TextUtils.isEmpty(phoneNum)) {
                    input_phonenum_et.setShakeAnimation();
                    ToolsUtil.showToast("手机号不能为空");
                } else if (!SysUtil.isMobile(phoneNum)) {
                    ToolsUtil.showToast("手机号格式不正确");
                } else if (TextUtils.isEmpty(authCode)) {
                    input_verify_code.setShakeAnimation();
                    ToolsUtil.showToast("验证码不能为空");
                } else {
                    // The phone and code are checked locally in this order: phone present, phone
                    // format, code present. Only after all three pass does the server check run.
                    checkAuthcode(phoneNum, authCode);
                }
                break;
        }
    }

    /**
     * 判断手机号是否注册
     */
    private void phoneExist() {
        if (!NetWorkUtil.isConnect(context)) {
            ToolsUtil.showToast(getResources().getString(R.string.exception_network));
        } else {
            JSONObject obj = new JSONObject();
            obj.put("action", "phoneExist");
            // Only the phone field shakes. A badly formatted number just shows a toast.
            if (TextUtils.isEmpty(input_phonenum_et.getText().toString().trim())) {
                input_phonenum_et.setShakeAnimation();
                ToolsUtil.showToast("手机号不能为空");
            } else if (SysUtil.isMobile(input_phonenum_et.getText().toString().trim())) {
                obj.put("phone", input_phonenum_et.getText().toString().trim());

                HttpUtils httpUtils = SysUtil.getHttpUtils();
                // The action and phone are encrypted as one JSON string and sent as the request
                // body.
                RequestParams params = SysUtil.getJsonParams(TEA.encrypt(obj.toString()));
                httpUtils.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
                    @Override
                    public void onFailure(HttpException exception, String errorMsg) {
                        exception.printStackTrace();
                        ToolsUtil.showToast("检测手机号是否注册失败，请稍后再试");
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        try {
                            JSONObject result = JSONObject.parseObject(TEA.decrypt(responseInfo.result));
                            LogUtils.d("forgot phoneExist:" + result.toString());
                            String code = result.getString("code");
                            // 0x1012 moves on to sending the SMS code and 0x1013 shows that the
                            // number is not registered. Any other code shows nothing.
                            if (code.equals("0x1012")) {
                                getAuthCode();
                            } else if (code.equals("0x1013")) {
                                String msg = "手机号不存在";
                                if (msg != null) {
                                    ToolsUtil.showToast(msg);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            ToolsUtil.showToast("检测手机号是否注册失败，请稍后再试");
                        }
                    }
                });
            } else {
                Toast.makeText(CloudForgotPasswodActivity.this, "手机号格式不正确", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * 获取验证码
     */
    private void getAuthCode() {
        if (!NetWorkUtil.isConnect(context)) {
            ToolsUtil.showToast(getResources().getString(R.string.exception_network));
        } else if (!isGettingCode) {
            if (TextUtils.isEmpty(input_phonenum_et.getText().toString().trim())) {
                input_phonenum_et.setShakeAnimation();
                ToolsUtil.showToast("手机号不能为空");
            } else {
                // The flag is set before the request so that a second tap cannot start another one
                // while this one is in progress.
                isGettingCode = true;
                code_obtain.setText("正在获取");

                JSONObject obj = new JSONObject();
                obj.put("action", "getSms");
                obj.put("phone", input_phonenum_et.getText().toString().trim());
                obj.put("pkgName", "com.syvovio.camp");

                HttpUtils httpUtils = SysUtil.getHttpUtils();
                RequestParams params = SysUtil.getRequestParams();
                // Unlike the other two requests, this one is a GET with the encrypted JSON in a
                // json query parameter instead of the body.
                params.addQueryStringParameter("json", TEA.encrypt(obj.toString()));

                httpUtils.send(HttpRequest.HttpMethod.GET, url, params, new RequestCallBack<String>() {
                    @Override
                    public void onFailure(HttpException exception, String errorMsg) {
                        // Clearing the flag on failure lets the user retry at once.
                        isGettingCode = false;
                        exception.printStackTrace();
                        ToolsUtil.showToast("发送验证码失败");
                        code_obtain.setText("重新获取");
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        try {
                            JSONObject object = JSONObject.parseObject(TEA.decrypt(responseInfo.result));
                            LogUtils.d("获取验证码:" + object);
                            String code = object.getString("code");
                            String msg = object.getString("msg");
                            if (code.equals("0x0000")) {
                                // Trace: the first run happens immediately, taking count from 60
                                // to 59 and showing 59. Each later run, one second apart, lowers
                                // the count by one until 1 is shown. The next run sees count == 1
                                // and restores the button, so the button is usable again after
                                // about 59 seconds.
                                final Handler handler = countdownHandler;
                                count = 60;
                                // 每秒刷新一次倒计时，结束后恢复按钮
                                final Runnable runnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        if (count == 1) {
                                            isGettingCode = false;
                                            code_obtain.setText(R.string.get_verify_code);
                                            code_obtain.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_btn_red));
                                        } else {
                                            count--;
                                            isGettingCode = true;
                                            code_obtain.setText("获取（" + count + "）");
                                            code_obtain.setBackgroundColor(getResources().getColor(R.color.verify_button_code_bg_press_color));
                                            handler.postDelayed(this, 1000);
                                        }
                                    }
                                };
                                runnable.run();
                            } else {
                                // The server's msg is shown unless the code is one of the three
                                // known ones, in which case a local message replaces it.
                                isGettingCode = false;
                                if (code.equals("0x1011")) {
                                    msg = "手机号不合法";
                                } else if (code.equals("0x0041")) {
                                    msg = "验证码发送失败";
                                } else if (code.equals("0x1031")) {
                                    msg = "短信发送次数已达上限";
                                }
                                Toast.makeText(CloudForgotPasswodActivity.this, msg, Toast.LENGTH_SHORT).show();
                                code_obtain.setText(R.string.get_verify_code);
                                code_obtain.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_btn_red));
                            }
                        } catch (Exception e) {
                            // A response that cannot be decrypted or parsed resets the button with
                            // no toast.
                            isGettingCode = false;
                            e.printStackTrace();
                            code_obtain.setText(R.string.get_verify_code);
                            code_obtain.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_btn_red));
                        }
                    }
                });
            }
        }
    }

    /**
     * 验证验证码
     */
    private void checkAuthcode(final String phoneNum, final String authCode) {
        if (!NetWorkUtil.isConnect(context)) {
            ToolsUtil.showToast(getResources().getString(R.string.exception_network));
        } else {
            // The dialog is dismissed in both callbacks before any parsing, so it never stays open
            // after a response or failure.
            final CProgressDialog dialog = new CProgressDialog(context);
            dialog.show();
            JSONObject obj = new JSONObject();
            obj.put("action", "checkAuthcode");
            obj.put("phone", phoneNum);
            obj.put("authCode", authCode);

            HttpUtils httpUtils = SysUtil.getHttpUtils();
            RequestParams params = SysUtil.getJsonParams(TEA.encrypt(obj.toString()));
            httpUtils.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
                @Override
                public void onFailure(HttpException exception, String errorMsg) {
                    dialog.dismiss();
                    exception.printStackTrace();
                    ToolsUtil.showToast("验证验证码失败，请重试");
                }

                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    dialog.dismiss();
                    try {
                        JSONObject result = JSONObject.parseObject(TEA.decrypt(responseInfo.result));
                        LogUtils.d("check authCode:" + result.toString());
                        String code = result.getString("code");
                        String msg = result.getString("msg");
                        // On success the phone and code go to the next screen, which needs both to
                        // set the password. This screen finishes so Back skips it.
                        if (code.equals("0x0000")) {
                            Intent intent = new Intent();
                            intent.setClass(CloudForgotPasswodActivity.this, CloudSetPasswordActivity.class);
                            intent.putExtra("phone", phoneNum);
                            intent.putExtra("authCode", authCode);
                            startActivity(intent);
                            finish();
                        } else {
                            // The server's msg is always replaced: four known codes get specific
                            // local messages, and any other code gets a generic failure message.
                            if (code.equals("0x0042")) {
                                msg = "验证码过期";
                            } else if (code.equals("0x0043")) {
                                msg = "验证码不存在";
                            } else if (code.equals("0x0044")) {
                                msg = "验证码错误";
                            } else if (code.equals("0x0045")) {
                                msg = "验证码不合法";
                            } else {
                                msg = "验证验证码失败";
                            }
                            input_verify_code.setShakeAnimation();
                            ToolsUtil.showToast(msg);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToolsUtil.showToast("验证验证码失败，请重试");
                    }
                }
            });
        }
    }
}
