/*
 * Builds a pipe-separated plain-text string from user fields kept in shared preferences and posts
 * it to a signing service. For CH_SSO users it hands the returned sign and cert, together with the
 * user details, as a JSON extra to LoadingActivity. onCreate gathers the fields and then calls
 * Sign, which checks the network before sending. Each result of the request (launch, notice, parse
 * error or failure) ends by finishing this activity. The request handle is kept so that
 * onBackPressed can cancel it.
 */
package com.syvovio.camp.product.shexpress;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.syvovio.camp.R;
import com.syvovio.camp.common.base.BaseActivity;
import com.syvovio.camp.common.utils.SysUtil;
import com.syvovio.camp.kcore.utils.NetWorkUtil;
import com.melvitix.sh.web.LoadingActivity;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;

/**
 * 上海快线
 * */
public class StartActivity extends BaseActivity {
    private SharedPreferences sp;
    /**
     * Null until Sign sends the request, which is why onBackPressed checks it before cancelling.
     */
    private HttpHandler<?> httpHandler;

    private String userId;//用户Id
    private String chAcNo;//卡号
    private String chMobile;//手机号
    private String chIdNo;//证件号
    private String timeStamp;//时间戳
    private String express;//明文
    private String userIdentity;//用户身份标识
    private String chName;//用户名

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shkx_loading);
        sp = SysUtil.getSp(context);
        // With no stored identity this defaults to USER, which takes the last else branch.
        userIdentity = sp.getString("USER_IDENTITY","USER");
        // Only CH_SSO reads a card number; chAcNo stays null otherwise, and only the CH_SSO branch
        // in onSuccess uses it.
        if (userIdentity.equals("CH_SSO")) {
            userId = sp.getString("USER_ID", "");
            chAcNo = sp.getString("USER_CARD", "");
        }else if(userIdentity.equals("DCHF_CLOUD")){
            userId = sp.getString("CLOUD_USER_PHONENUMBER", "");
        }else{
            userId = sp.getString("CLOUD_USER_PHONENUMBER", "");
        }
        chMobile = sp.getString("CLOUD_USER_PHONENUMBER", "");
        chIdNo = sp.getString("USER_ICNUM", "");
        // The millisecond clock as decimal text; the same value goes into express and into the
        // JSON sent on later.
        timeStamp = System.currentTimeMillis()+"";
        // Fields are joined in a fixed order with the literal 02 third, for example
        // u1|m1|02|id1|t1; idType repeats that 02 later.
        express = userId+"|"+chMobile+"|"+"02"+"|"+chIdNo+"|"+timeStamp;
        Sign();
    }

    public void Sign() {
        // When offline, no request is sent and httpHandler stays null.
        if (!NetWorkUtil.isConnect(context)) {
            Toast.makeText(context, R.string.exception_network, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            HttpUtils httpUtils = SysUtil.getHttpUtils();
            //传递参数
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("data",express);
            RequestParams params = SysUtil.getJsonParams(jsonObject.toString());
            // The callback runs after onCreate has returned, so it reads the fields set there;
            // both callbacks end in finish.
            httpHandler = httpUtils.send(HttpRequest.HttpMethod.POST, SysUtil.getUrl("shExpressSign"), params, new RequestCallBack<String>() {
                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    try {
                        JSONObject jsonObject = JSONObject.parseObject(responseInfo.result);
                        // Only CH_SSO users are sent on; every other identity gets a notice, and
                        // both paths finish below.
                        if(userIdentity.equals("CH_SSO")) {
                            JSONObject userInfo = new JSONObject();
                            userInfo.put("chName", sp.getString("USER_NAME", ""));
                            userInfo.put("chAcNo", chAcNo);
                            userInfo.put("chMobile", chMobile);
                            userInfo.put("chIdNo", chIdNo);
                            userInfo.put("Express", express);
                            // sign and cert come from the service's JSON reply and are passed on
                            // under Ciphertext and Pubkey.
                            userInfo.put("Ciphertext", jsonObject.getString("sign"));
                            userInfo.put("Pubkey", jsonObject.getString("cert"));
                            userInfo.put("Mark", "1");
                            userInfo.put("userId", userId);
                            userInfo.put("timeStamp", timeStamp);
                            userInfo.put("idType", "02");
                            //跳走上海快线
                            String Flag = "SYVOVIO";
                            Intent intent = new Intent(context, LoadingActivity.class);
                            intent.putExtra("Flag", Flag);
                            intent.putExtra("userInfo", userInfo.toJSONString()); //参数是json格式
                            LogUtils.e("上行快线：userInfo：" + userInfo.toJSONString());
                            startActivity(intent);
                        }else{
                            Toast.makeText(context, "此功能即将开通", Toast.LENGTH_SHORT).show();
                        }
                        finish();
                        // Called right after finish so the closing transition uses these fade
                        // animations.
                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);//声明淡入淡出转场动画
                    } catch (Exception e) {
                        Toast.makeText(context, "启动失败，请稍后再试", Toast.LENGTH_SHORT).show();
                        LogUtils.e(e.getMessage(), e);
                        finish();
                    }
                }
                @Override
                public void onFailure(HttpException e, String s) {
                    Toast.makeText(context, "启动失败，请稍后再试", Toast.LENGTH_SHORT).show();
                    LogUtils.e(s, e);
                    finish();
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // Cancels only if Sign actually sent the request; offline runs never set the handle.
        if (httpHandler != null) {
            httpHandler.cancel();
        }
        LogUtils.e(">>>>>>>>>>onBackPressed.");
        finish();
    }
}
