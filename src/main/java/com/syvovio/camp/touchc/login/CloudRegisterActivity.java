/*
 * Registers a new account by phone number through a chain of server calls to one endpoint. Tapping
 * the code button runs phoneExist, which calls getVerifyCode only when the number is not yet
 * registered; a successful send starts a 60-second countdown on the button. Tapping register runs
 * checkAuthcode, which calls regByPhone only when the server accepts the code, and a successful
 * registration opens the login screen. Every request is a JSON object encrypted with TEA, and
 * every reply is TEA-decrypted and judged by its "code" field, where "0x0000" means success. The
 * isGettingCode flag, count and countDownHandler are shared between the send request and the
 * countdown ticks.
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

/**
 * onCreate uses the injected view fields right after setContentView, so they must already be bound
 * to the layout views by that point.
 */
public class CloudRegisterActivity extends BaseActivity implements View.OnClickListener{

    @ViewInject(R.id.navImgBack)
    private ImageView navImgBack;
    @ViewInject(R.id.code_obtain)
    private TextView code_obtain;
    @ViewInject(R.id.btn_register)
    private TextView btn_register;

    @ViewInject(R.id.input_phonenum_et)
    private CustomClearEditText input_phonenum_et;
    @ViewInject(R.id.input_verify_code)
    private CustomClearEditText input_verify_code;
    @ViewInject(R.id.input_password)
    private CustomClearEditText input_password;
    /**
     * All four requests use this endpoint, which onCreate resolves once from the "cloudUserApi"
     * key; it is null until onCreate runs.
     */
    private String url;

    /**
     * Blocks a second send request while one is in flight or a countdown is running. It is set
     * before sending and cleared on failure, on an error reply, on an exception, or when the
     * countdown ends.
     */
    private boolean isGettingCode=false;
    private boolean isSubmit = false;
    /**
     * Seconds left on the code button. It is reset to 60 on each successful send and decremented
     * once per tick.
     */
    private int count = 60;
    /**
     * Posting every countdown tick through this one handler lets onDestroy cancel all pending
     * ticks with a single call.
     */
    private final Handler countDownHandler = new Handler();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tc_activity_quick_register);
        url = SysUtil.getUrl("cloudUserApi");
        navImgBack.setOnClickListener(this);
        code_obtain.setOnClickListener(this);
        btn_register.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        // Passing null removes every pending tick, so no runnable changes views of a destroyed
        // activity.
        countDownHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        // The code button goes through phoneExist first, so a code is only sent for an
        // unregistered number. The register button starts with the code check, not with
        // registration.
        switch (view.getId()){
            case R.id.navImgBack:
                finish();
                break;
            case R.id.code_obtain:
                phoneExist();
                break;
            case R.id.btn_register:
                checkAuthcode();
                break;
        }
    }

    /**
     * Asks the server to text a code to the entered number and turns the code button into a
     * countdown on success; phoneExist is its only caller.
     */
    private void getVerifyCode(){
        //检查网络
        if(!NetWorkUtil.isConnect(context)){
            ToolsUtil.showToast(getResources().getString(R.string.exception_network));
        }else{
            // Returns without any message, so repeated taps during a request or countdown send
            // nothing.
            if(isGettingCode){
                return;
            }else{
                if(!SysUtil.isMobile(input_phonenum_et.getText().toString().trim())){
                    ToolsUtil.showToast("手机格式不正确");
                    return;
                }
                if(TextUtils.isEmpty(input_phonenum_et.getText().toString().trim())) {
                    input_phonenum_et.setShakeAnimation();
                    ToolsUtil.showToast("手机号不能为空");
                    return;
                }
                // The flag is set before the request goes out, so a tap while the reply is pending
                // is ignored.
                isGettingCode = true;
                code_obtain.setText("正在获取");
                JSONObject obj = new JSONObject();
                obj.put("action", "getSms");
                obj.put("phone", input_phonenum_et.getText().toString().trim());
                obj.put("pkgName","com.syvovio.camp");
                HttpUtils httpUtils = SysUtil.getHttpUtils();
                RequestParams params = SysUtil.getRequestParams();
                // Unlike the other three calls, this one uses GET and puts the encrypted JSON into
                // a "json" query parameter.
                params.addQueryStringParameter("json", TEA.encrypt(obj.toString()));
                httpUtils.send(HttpRequest.HttpMethod.GET, url, params, new RequestCallBack<String>() {
                    @Override
                    public void onFailure(HttpException error, String msg) {
                        // Clearing the flag and relabelling the button lets the user try again at
                        // once.
                        error.printStackTrace();
                        ToolsUtil.showToast("发送验证码失败");
                        isGettingCode = false;
                        code_obtain.setText("重新获取");
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        try {
                            // A reply that fails to decrypt or parse, or that has no "code" field,
                            // throws and ends in the catch block, which restores the button.
                            JSONObject object = JSONObject.parseObject(TEA.decrypt(responseInfo.result));
                            LogUtils.d("获取验证码:" + object);
                            String errorCode = object.getString("code");
                            String errorMsg = object.getString("msg");
                            if(errorCode.equals("0x0000")){
                                final Handler handler = countDownHandler;
                                count = 60;
                                // Each run either ends the countdown or decrements count and
                                // reposts itself one second later. The first run is immediate, so
                                // the label shows 59 at once and 1 after 58 seconds. The run after
                                // that sees count 1 and restores the button and flag.
                                Runnable runnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        if (count <= 1) {
                                            isGettingCode = false;
                                            code_obtain.setText(R.string.get_verify_code);
                                            code_obtain.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_btn_red));
                                        } else {
                                            count--;
                                            isGettingCode = true;
                                            code_obtain.setText("获取（" + count +"）");
                                            code_obtain.setBackgroundColor(getResources().getColor(R.color.verify_button_code_bg_press_color));
                                            handler.postDelayed(this, 1000);
                                        }
                                    }
                                };
                                // The first tick runs directly instead of being posted, so the
                                // label changes with no one-second delay.
                                runnable.run();
                            }else{
                                // Three server codes get their own message: invalid phone number,
                                // sending failed and daily SMS limit reached. Any other code gets
                                // a generic failure message.
                                String error="";
                                if(errorCode.equals("0x1011")){
                                    error = "手机号不合法";
                                } else if(errorCode.equals("0x0041")){
                                    error = "验证码发送失败";
                                } else if(errorCode.equals("0x1031")){
                                    error = "短信发送次数已达上限";
                                } else {
                                    error = "获取验证码失败";
                                }
                                //发送失败显示Toast并恢复原始状态
                                Toast.makeText(CloudRegisterActivity.this,error,Toast.LENGTH_SHORT).show();
                                // The button is reset just as it is when a countdown ends, so the
                                // next tap sends a new request.
                                isGettingCode = false;
                                code_obtain.setText(R.string.get_verify_code);
                                code_obtain.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_btn_red));
                            }
                        }catch(Exception e){
                            e.printStackTrace();
                            isGettingCode = false;
                            code_obtain.setText(R.string.get_verify_code);
                            code_obtain.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_btn_red));
                        }  
                    }
                });
            }
        }
    }
    
    /**
     * Asks the server whether the number is already registered. "0x0000" or "0x1013" leads to
     * getVerifyCode and "0x1012" shows an already-registered message. Any other code shows
     * nothing.
     */
    private void phoneExist(){
        //检查网络
        if(!NetWorkUtil.isConnect(context)){
            ToolsUtil.showToast(getResources().getString(R.string.exception_network));
        }else{
            String passwrodString = input_password.getText().toString();
            JSONObject obj = new JSONObject();
            obj.put("action","phoneExist");
            // The empty check runs before the format check, so a blank field gets its own message
            // and a shake animation.
            if(TextUtils.isEmpty(input_phonenum_et.getText().toString().trim())) {
                input_phonenum_et.setShakeAnimation();
                ToolsUtil.showToast("手机号不能为空");
                return;
            }
            if(!SysUtil.isMobile(input_phonenum_et.getText().toString().trim())){
                input_phonenum_et.setShakeAnimation();
                ToolsUtil.showToast("手机号格式不正确");
                return;
            }
            obj.put("phone", input_phonenum_et.getText().toString().trim());
            HttpUtils httpUtils = SysUtil.getHttpUtils();
            // The encrypted JSON is wrapped by getJsonParams and sent as a POST body.
            // checkAuthcode and regByPhone send their requests the same way.
            RequestParams params = SysUtil.getJsonParams(TEA.encrypt(obj.toString()));
            httpUtils.send(HttpRequest.HttpMethod.POST, url,params, new RequestCallBack<String>() {
                @Override
                public void onFailure(HttpException error, String msg) {
                    // isGettingCode is not set yet at this stage, so there is no button state to
                    // restore.
                    error.printStackTrace();
                    ToolsUtil.showToast("检测手机号是否注册失败，请稍后再试");
                }

                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    try {
                        JSONObject object = JSONObject.parseObject(TEA.decrypt(responseInfo.result));
                        LogUtils.d("Register phoneExist:" + object.toString());
                        String errorCode = object.getString("code");
                        String errorMsg = null;
                        if(errorCode.equals("0x0000")||errorCode.equals("0x1013")){
                            //手机号未注册，获取验证码
                            getVerifyCode();
                        }else if(errorCode.equals("0x1012")){
                            //手机号已被注册
                            errorMsg = "手机号已注册";
                        }
                        // Only the already-registered branch sets a message, so the success path
                        // and unknown codes show no toast.
                        if(errorMsg!=null){
                            ToolsUtil.showToast(errorMsg);
                            return;
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                        ToolsUtil.showToast("检测手机号是否注册失败，请稍后再试");
                        return;
                    }
                }
            });
        }
    }

    /**
     * Submits the registration. Its only caller is checkAuthcode, after the server has accepted
     * the code, and it receives the trimmed phone and code. The password is Blowfish-encrypted on
     * its own before the whole JSON object is TEA-encrypted.
     */
    private void regByPhone(final String phone,String authCode){
        //检查网络
        if(!NetWorkUtil.isConnect(context)){
            ToolsUtil.showToast(getResources().getString(R.string.exception_network));
        }else{
            JSONObject obj = new JSONObject();
            obj.put("action","regByPhoneOrEmail");
            if(!SysUtil.isMobile(input_phonenum_et.getText().toString().trim())){
                ToolsUtil.showToast("手机号格式不正确");
                return;
            }
            obj.put("phoneOrEmail", phone);
            if(TextUtils.isEmpty(input_phonenum_et.getText().toString().trim())) {
                input_phonenum_et.setShakeAnimation();
                ToolsUtil.showToast("手机号不能为空");
                return;
            }
            String password = input_password.getText().toString();
            // Length is measured on the untrimmed text, so spaces count. For example, 5 characters
            // are rejected, while 6 or 20 are accepted.
            if(password.length()<6||password.length()>20){
                ToolsUtil.showToast("密码必须为6~20位");
                return;
            }
            // The dialog is created only after every local check has passed, so an early return
            // never leaves it open. Both callbacks dismiss it.
            final CProgressDialog dialog = new CProgressDialog(context);
            dialog.show();
            obj.put("password", new Blowfish("BLOWFISH_KEY_PLACEHOLDER").encryptString(password));
            obj.put("authCode",authCode);
            obj.put("pkgName","com.syvovio.camp");
            obj.put("deviceType","1");
            HttpUtils httpUtils = SysUtil.getHttpUtils();
            RequestParams params = SysUtil.getJsonParams(TEA.encrypt(obj.toString()));
            httpUtils.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
                @Override
                public void onFailure(HttpException error, String msg) {
                    dialog.dismiss();
                    error.printStackTrace();
                    ToolsUtil.showToast("注册失败");
                }

                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    // Dismissing before the try block closes the dialog on every path, including a
                    // reply that fails to parse.
                    dialog.dismiss();
                    try {
                        JSONObject object = JSONObject.parseObject(TEA.decrypt(responseInfo.result));
                        LogUtils.d("regByPhone:" + object.toString());
                        String errorCode = object.getString("code");
                        String errormsg = object.getString("msg");
                        // The same two codes that phoneExist treats as not registered count as
                        // success here.
                        if(errorCode.equals("0x0000")||errorCode.equals("0x1013")){
                            ToolsUtil.showToast("注册成功");
                            //注册成功，转为登陆页面
                            Intent intent = new Intent(CloudRegisterActivity.this,CloudLoginActivity.class);
                            startActivity(intent);
                            finish();
                            return;
                        }else if(errorCode.equals("0x1012")){
                            ToolsUtil.showToast("手机号已注册");
                            return;
                        }else{
                            // Other codes show the server's "msg" text, or a generic failure
                            // message when that text is empty.
                            ToolsUtil.showToast(TextUtils.isEmpty(errormsg) ? "注册失败" : errormsg);
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                        ToolsUtil.showToast("注册失败");
                    }
                }
            });
        }
    }

    /**
     * Sends the phone number and the entered code for verification and starts registration only
     * when the server answers "0x0000".
     */
    private void checkAuthcode(){
        //检查网络
        if(!NetWorkUtil.isConnect(context)){
            ToolsUtil.showToast(getResources().getString(R.string.exception_network));
        }else{
            JSONObject obj = new JSONObject();
            obj.put("action", "checkAuthcode");
            // An empty number is caught first and shakes the field. A malformed number shows its
            // message without a shake.
            if (TextUtils.isEmpty(input_phonenum_et.getText().toString().trim())) {
                input_phonenum_et.setShakeAnimation();
                ToolsUtil.showToast("手机号不能为空");
                return;
            }else if(!SysUtil.isMobile(input_phonenum_et.getText().toString().trim())){
                ToolsUtil.showToast("手机号格式不正确");
                return;
            }
            obj.put("phone", input_phonenum_et.getText().toString().trim());
            if (TextUtils.isEmpty(input_verify_code.getText().toString().trim())) {
                input_verify_code.setShakeAnimation();
                ToolsUtil.showToast("验证码不能为空");
                return;
            }
            obj.put("authCode", input_verify_code.getText().toString().trim());
            HttpUtils httpUtils = SysUtil.getHttpUtils();
            RequestParams params = SysUtil.getJsonParams(TEA.encrypt(obj.toString()));
            httpUtils.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
                @Override
                public void onFailure(HttpException error, String msg) {
                    error.printStackTrace();
                    ToolsUtil.showToast("验证验证码失败，请重试");
                }

                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    try {
                        JSONObject object = JSONObject.parseObject(TEA.decrypt(responseInfo.result));
                        LogUtils.d("check authCode:" + object.toString());
                        String errorCode = object.getString("code");
                        String errMsg = object.getString("msg");
                        if(errorCode.equals("0x0000")){
                            //验证码校验成功，在提交校验注册状态，注册
                            regByPhone(input_phonenum_et.getText().toString().trim(),input_verify_code.getText().toString().trim());
                        }else{
                            // The message starts as the server's "msg" text. Four known codes
                            // replace it with fixed texts for an expired, missing, wrong or
                            // invalid code.
                            String error=errMsg;
                            if(errorCode.equals("0x0042")){
                                error="验证码过期";
                            } else if(errorCode.equals("0x0043")){
                                error="验证码不存在";
                            } else if(errorCode.equals("0x0044")){
                                error="验证码错误";
                            }else if(errorCode.equals("0x0045")){
                                error="验证码不合法";
                            }
                            // The shake points the user to the code field for every rejection,
                            // whatever the code.
                            input_verify_code.setShakeAnimation();
                            ToolsUtil.showToast(error);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                        ToolsUtil.showToast("验证验证码失败，请重试");
                    }
                }
            });
        }
    }
}
