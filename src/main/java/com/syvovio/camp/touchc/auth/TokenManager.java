/*
 * Renews the stored session token, then runs a chain of requests that store the account's tokens
 * and profile in shared preferences, reporting each stage through a TokenCallBack. tokenPostpone
 * starts the chain. Based on the identity saved when the manager was built, it continues through
 * getORGUserInfo (and getFCAtoken for the DCHF_CLOUD identity), or it goes straight to
 * getCloudToken. Each step starts the next one only from its own success callback, so the steps
 * run strictly in order. Every networked path that succeeds ends in getCloudUserInfo, which fires
 * onSuccess, and a failing step calls onFailure and stops the chain.
 */
package com.syvovio.camp.touchc.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSONObject;
import com.syvovio.camp.common.utils.SysUtil;
import com.syvovio.camp.kcore.utils.NetWorkUtil;
import com.syvovio.camp.product.fca.utils.ToolUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;

import org.apache.http.Header;

/**
 * Token 工具类
 */

public class TokenManager {

    /**
     * Needed for the network check and for getFCAtoken's separately named preferences file.
     */
    private Context context;
    /**
     * Every step reads its inputs from these preferences and writes its results back to them, so
     * later steps depend on keys written by earlier ones.
     */
    private SharedPreferences sp;
    /**
     * 用户身份
     */
    private String userIdentity;

    /**
     * @param context 上下文 TokenManager
     */
    public TokenManager(Context context) {
        this.context = context;
        // The identity below is read only once, here, defaulting to USER when unset. A later
        // change to USER_IDENTITY is not seen by tokenPostpone on this instance.
        this.sp = SysUtil.getSp(context);
        //用户身份
        userIdentity = sp.getString("USER_IDENTITY", UserIdentity.USER);
    }

    /**
     * 延长校验码,并获取token
     */
    public void tokenPostpone(final TokenCallBack token) {
        // With no connection, no request is sent and every stage's success callback fires at once,
        // so callers carry on with whatever is already stored.
        if (!NetWorkUtil.isConnect(context)) {
            token.onSuccess();
            token.getCloudTokenSuccess();
            token.onTokenPostponeSuccess();
            token.getCloudUserInfoSuccess();
            token.getORGUserInfoSuccess();
        } else {
            LogUtils.i("tokenPostpone....");
            HttpUtils httpUtils = SysUtil.getHttpUtils();
            RequestParams params = SysUtil.getRequestParams();
            String tokenPostponeUrl = SysUtil.getUrl("tokenpostpone");

            // The braces are escaped because replaceAll takes a regular expression. The stored
            // verify code and the device id fill the two placeholders of the configured URL.
            tokenPostponeUrl = tokenPostponeUrl.replaceAll("\\{verifyCode\\}", SysUtil.getSp(context).getString("X_CH_TouchC_Token_VerifyCode", ""));
            tokenPostponeUrl = tokenPostponeUrl.replaceAll("\\{deviceId\\}", SysUtil.getDeviceId());
            LogUtils.i("tokenPostponeUrl:" + tokenPostponeUrl);
            // The PUT carries only the common request params. The renewed token comes back in the
            // response body.
            httpUtils.send(HttpRequest.HttpMethod.PUT,
                    tokenPostponeUrl,
                    params, new RequestCallBack<String>() {
                        @Override
                        public void onFailure(HttpException exception,
                                              String errorMsg) {
                            LogUtils.e("err...arg1.................." + errorMsg);
                            exception.printStackTrace();
                            token.onTokenPostponeFailure();
                            token.onFailure();
                        }

                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {
                            try {
                                // The new token replaces the stored one before any later step
                                // runs, so the following requests can use it.
                                JSONObject object = JSONObject.parseObject(responseInfo.result);
                                //更新token
                                sp.edit().putString("X-CH-TouchC-Token", object
                                        .getString("token")).apply();
                                token.onTokenPostponeSuccess();
                                //统一SSO和CeCloud统一判断登录方式
                                if (userIdentity.equals(UserIdentity.CHSSO)) {
                                    getORGUserInfo(token);
                                } else if (userIdentity.equals(UserIdentity.DCHFCLOUD)) {
                                    getORGUserInfo(token);
                                } else if (userIdentity.equals(UserIdentity.USER)) {
                                    getCloudToken(token);
                                } else {
                                    getCloudToken(token);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                token.onTokenPostponeFailure();
                                token.onFailure();
                            }
                        }
                    });
        }
    }

    /**
     * 获取云令牌;
     */
    public void getCloudToken(final TokenCallBack token) {
        LogUtils.i("getCloudToken....");
        // The request body holds the package name and a device type.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("pkgName", "com.syvovio.camp");
        jsonObject.put("deviceType", "1");

        RequestParams params = SysUtil.getJsonParams(jsonObject.toString());
        HttpUtils http = SysUtil.getHttpUtils();
        http.send(HttpRequest.HttpMethod.POST,
                SysUtil.getUrl("cucToken"), params,
                new RequestCallBack<String>() {
                    @Override
                    public void onFailure(HttpException exception, String msg) {
                        LogUtils.e(msg, exception);
                        exception.printStackTrace();
                        token.getCloudTokenFailure();
                        token.onFailure();
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        try {
                            JSONObject object = JSONObject.parseObject(responseInfo
                                    .result);
                            // The cloud token and the account's cid are saved in one apply call,
                            // so getCloudUserInfo can rely on both being present.
                            sp.edit().putString("CLOUD_USER_TOKEN", object
                                    .getString("token")).putString("CLOUD_USER_ID", object
                                    .getString("cid")).apply();
                            token.getCloudTokenSuccess();
                            // This step reports its own success first, then hands the same
                            // callback on so the chain can finish.
                            getCloudUserInfo(token);
                        } catch (Exception e) {
                            LogUtils.e("err", e);
                            token.getCloudTokenFailure();
                            token.onFailure();
                        }
                    }
                });
    }

    /**
     * 设置个人信息
     */
    private void getCloudUserInfo(final TokenCallBack token) {
        LogUtils.i("getCloudUserInfo....");
        //异步请求
        HttpUtils httpUtils = SysUtil.getHttpUtils();
        // Passing null sends no JSON body. The server is expected to identify the user from the
        // common params.
        RequestParams params = SysUtil.getJsonParams(null);
        httpUtils.send(HttpRequest.HttpMethod.GET, SysUtil.getUrl("cloud_userinfo"), params, new RequestCallBack<String>() {
            @Override
            public void onFailure(HttpException exception, String errorMsg) {
                LogUtils.e(errorMsg, exception);
                token.getCloudUserInfoFailure();
                token.onFailure();
            }

            @Override
            public void onSuccess(ResponseInfo<String> result) {
                try {
                    LogUtils.i("获取云账号信息成功");
                    JSONObject obj = JSONObject.parseObject(result.result);
                    LogUtils.i("个人信息==" + obj.toString());
                    // All profile fields go through one editor and one apply, so they are saved
                    // together. A field missing from the response yields null, and putString
                    // treats null as removing that key.
                    SharedPreferences.Editor editor = sp.edit();
                    String nickName = obj.getString("nickName");
                    editor.putString("CLOUD_USER_NICKNAME", nickName);
                    String email = obj.getString("email");
                    editor.putString("CLOUD_USER_EMAIL", email);
                    String phone = obj.getString("phone");
                    editor.putString("CLOUD_USER_PHONENUMBER", phone);
                    String location = obj.getString("location");
                    editor.putString("CLOUD_USER_ADRESS", location);
                    String headImg = obj.getString("iconURL");
                    editor.putString("CLOUD_USER_HEADURL", headImg);
                    editor.apply();
                    // The stage callback fires before onSuccess, and onSuccess here is the end of
                    // every networked path that succeeds.
                    token.getCloudUserInfoSuccess();
                    token.onSuccess();
                } catch (Exception e) {
                    LogUtils.e(e.getMessage(), e);
                    token.getCloudUserInfoFailure();
                    token.onFailure();
                }
            }
        });
    }

    /**
     * 获取sso用户信息
     */
    private void getORGUserInfo(final TokenCallBack token) {
        LogUtils.i("getORGUserInfo....");
        HttpUtils httpUtils = SysUtil.getHttpUtils();
        RequestParams params = SysUtil.getJsonParams(null);
        httpUtils.send(HttpRequest.HttpMethod.GET,
                SysUtil.getUrl("sso_fca_userinfo"), params,
                new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> info) {
                        try {
                            LogUtils.i("UserInfo-->received");
                            // The response is parsed twice: once for the nested message object
                            // holding the user fields, and once for the top-level identity string.
                            JSONObject message = JSONObject.parseObject(info.result).getJSONObject("message");
                            String identity = JSONObject.parseObject(info.result).getString("identity");
                            // The branch follows the identity the server returns, not the one
                            // stored in preferences, so the server decides which fields are saved
                            // and which token step comes next.
                            if (identity.equals(UserIdentity.CHSSO)) {
                                SharedPreferences.Editor editor = sp.edit();
                                editor.putString("USER_ID", message.getString("PERNR"));
                                editor.putString("USER_NAME", message.getString("SNAME"));
                                editor.putString("USER_EMAIL", message.getString("MAIL"));
                                editor.putString("USER_PHONENUMBER", message.getString("MOBILE"));
                                // USER_DEPTID is written only when OU_CODE is non-empty. A value
                                // of "[]" is saved as "", so an OU_CODE of "[]" clears the
                                // department id, while an empty OU_CODE leaves any earlier value
                                // in place.
                                if (!message.getString("OU_CODE").isEmpty())
                                    editor.putString("USER_DEPTID", message.getString("OU_CODE").equals("[]") ? "" : message.getString("OU_CODE"));
                                editor.putString("USER_DEPTNAME", message.getString("OU"));
                                editor.putString("USER_PLANS", message.getString("Postion"));
                                editor.putString("USER_ICNUM", message.getString("ICNUM"));
                                editor.putString("USER_CARD", message.getString("CARD"));
                                editor.putString("USER_BANK", message.getString("BANK"));
                                editor.apply();
                                // After the SSO profile is saved, the chain joins the ordinary
                                // cloud-token path.
                                getCloudToken(token);
                            } else if (identity.equals(UserIdentity.DCHFCLOUD)) {
                                SharedPreferences.Editor editor = sp.edit();
                                // The login name is trimmed because getFCAtoken sends it back as
                                // LogonName.
                                editor.putString("FCA_USER_ID", message.getString("LoginName").trim());
                                editor.putString("FCA_USER_NAME", message.getString("UserName"));
                                editor.putString("FCA_USER_EMAIL", message.getString("Email"));
                                editor.putString("FCA_USER_PHONENUMBER", message.getString("Mobile"));
                                editor.putString("FCA_USER_EMPLOYEE_CODE", message.getString("EmployeeCode"));
                                editor.putString("FCA_USER_ORGANIZATIONNAME", message.getString("OrganizationName"));
                                editor.apply();
                                // DCHF_CLOUD users must log on to the second service before the
                                // cloud token is fetched.
                                getFCAtoken(token);
                            } else {
                                // Any other identity stores nothing here and goes straight to the
                                // cloud token.
                                getCloudToken(token);
                            }
                        } catch (Exception e) {
                            LogUtils.e("err", e);
                            // Unlike the other steps, this one reports only onFailure, with no
                            // stage-specific failure callback.
                            token.onFailure();
                        }
                    }

                    @Override
                    public void onFailure(HttpException exception, String s) {
                        LogUtils.e(s, exception);
                        token.onFailure();
                    }
                });
    }

    private void getFCAtoken(final TokenCallBack token) {
        LogUtils.i("getFCAtoken....");
        JSONObject object = new JSONObject();
        // Both credentials come from preferences. FCA_USER_ID was just written by getORGUserInfo,
        // and the password is whatever was saved under USER_FCA_PASSWORD earlier.
        object.put("LogonName", sp.getString("FCA_USER_ID", ""));
        object.put("Password", sp.getString("USER_FCA_PASSWORD", ""));
        // The login body is built by ToolUtils rather than SysUtil, unlike the other requests
        // here.
        RequestParams params = ToolUtils.getLoginJsonParams(object.toString());

        HttpUtils httpUtils = SysUtil.getHttpUtils();
        httpUtils.send(HttpRequest.HttpMethod.POST,
                SysUtil.getUrl("fca_AccountLogon"), params, new RequestCallBack<String>() {
                    @Override
                    public void onFailure(HttpException exception, String s) {
                        exception.printStackTrace();
                        LogUtils.e("onFailure*****" + exception.getExceptionCode());
                        token.onFailure();
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> response) {
                        try {
                            JSONObject json = JSONObject.parseObject(response.result);
                            LogUtils.i("onSuccessAll*****" + response.result);
                            // A missing UserName in the body counts as a failed logon, even when
                            // the HTTP status is a success.
                            if (json.get("UserName") == null) {
                                token.onFailure();
                            } else {
                                // This service returns its token in a response header, not in the
                                // body.
                                Header head_token = response.getFirstHeader("token");
                                String taken = head_token.getValue();
                                // This local sp hides the field, so the token goes to the private
                                // FCA_Mobile_Shared file instead of the preferences used by the
                                // other steps.
                                SharedPreferences sp = context.getSharedPreferences("FCA_Mobile_Shared", Context.MODE_PRIVATE);
                                sp.edit().putString("token", taken).apply();
                                getCloudToken(token);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            token.onFailure();
                        }
                    }
                });
    }
}
