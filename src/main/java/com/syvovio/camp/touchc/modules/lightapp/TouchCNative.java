/*
 * Gives light apps running in a CHWebView access to host-side data through CHNative. getUserInfo
 * answers only for an app key that appears in the saved home grid data and has a PluginAppInfo row
 * in the TouchCV3.CHDB database. setCustomInfo stores a string on that row, and getUserInfo later
 * returns it as "custom". moneyDecrypt hands a value to HRSalaryInfoLogic together with the stored
 * user id and a month. Each method returns a JSON or plain string and logs failures rather than
 * throwing.
 */
package com.syvovio.camp.touchc.modules.lightapp;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.alibaba.fastjson.JSONObject;
import com.syvovio.camp.R;
import com.syvovio.camp.common.base.BaseApplication;
import com.syvovio.camp.common.utils.SysUtil;
import com.syvovio.camp.touchc.application.PluginAppInfo;
import com.syvovio.chmobile.CHWebView;
import com.syvovio.chmobile.intf.CHNative;
import com.syvovio.kcore.HRSalaryInfoLogic;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.util.LogUtils;

public class TouchCNative extends CHNative{

    /**
     * Kept so showNavigation can find the header view in this activity's layout.
     */
    private Activity baseActivity;

    public TouchCNative(Activity context, CHWebView chWebView) {
        super(context, chWebView);

        this.baseActivity = context;
    }

    /** 显示/隐藏标题栏.
     *
     * @param headerVisible
     *          true：显示标题栏
     *          false：隐藏标题栏
     */
    public void showNavigation(boolean headerVisible){
        // The activity's layout must contain rl_header, or header is null. GONE also frees the
        // header's space, unlike INVISIBLE.
        View header = this.baseActivity.findViewById(R.id.rl_header);
        header.setVisibility(headerVisible ? View.VISIBLE : View.GONE);
    }

    /** 获取指定轻应用的用户信息.
     *
     * @param appKey 轻应用的key
     *
     * @return 用户信息JSON字符串
     */
    @JavascriptInterface
    public String getUserInfo(String appKey){
        // The failure fields are set first, so any exception or unmatched key returns code 400
        // with this message.
        JSONObject outJson = new JSONObject();
        outJson.put("code", 400);
        outJson.put("message", "获取用户信息失败");
        outJson.put("platform", "android");
        outJson.put("appKey", appKey);

        try {
            DbUtils db = SysUtil.getDb("TouchCV3.CHDB");
            // The app key is used as the primary key of PluginAppInfo.
            PluginAppInfo app = db.findById(PluginAppInfo.class, appKey);
            SharedPreferences sp = BaseApplication.getInstance().getSharedPreferences("Touch_Home_Data", Context.MODE_PRIVATE);
            String gridData = sp.getString("GridData", "");
            // 首页配置中有此应用，并且数据库中存储了此信息，才返回用户数据
            if(gridData.contains(appKey) && app != null) {
                outJson.put("code", 200);
                outJson.put("message", "获取用户信息成功");

                // User fields are read from SysUtil's preferences, not from the home-data
                // preferences read above.
                sp = SysUtil.getSp();
                String identity = sp.getString("USER_IDENTITY", "USER");

                JSONObject userInfo = new JSONObject();

                userInfo.put("userPhoneNumber", sp.getString("CLOUD_USER_PHONENUMBER", ""));
                userInfo.put("userAddress", sp.getString("CLOUD_USER_ADRESS", ""));

                // The stored identity picks which keys supply userId and userName. For any value
                // other than CH_SSO or DCHF_CLOUD, userId falls back to the phone number with
                // default "0".
                if (identity.equals("CH_SSO")) {
                    userInfo.put("indentity", "CH_SSO");
                    userInfo.put("userId", sp.getString("USER_ID", "0"));
                    userInfo.put("userName", sp.getString("USER_NAME", ""));
                } else if (identity.equals("DCHF_CLOUD")) {
                    userInfo.put("indentity", "DCHF_CLOUD");
                    userInfo.put("userId", sp.getString("FCA_USER_ID", "0"));
                    userInfo.put("userName", sp.getString("FCA_USER_NAME", ""));
                } else {
                    userInfo.put("indentity", "USER");
                    userInfo.put("userId", sp.getString("CLOUD_USER_PHONENUMBER", "0"));
                    userInfo.put("userName", sp.getString("CLOUD_USER_NICKNAME", ""));
                }

                userInfo.put("token", SysUtil.getToken());
                // This is the value last written by setCustomInfo for this app key.
                userInfo.put("custom", app.getCustom());

                outJson.put("userInfo", userInfo);
            }
        }
        catch(Exception e){
            LogUtils.e(e.getMessage(), e);
        }

        // 不记录包含令牌的用户信息
        LogUtils.i("getUserInfo code:" + outJson.get("code"));

        return outJson.toJSONString();
    }

    /** 回写数据.
     *
     * @param appKey
     *          轻应用程序标识
     *
     * @param value
     *          回写的数据
     *
     * @return 返回成功失败 { "code": 400 } / {"code": 200 }
     */
    @JavascriptInterface
    public String setCustomInfo(String appKey, String value) {
        // Starts as a 400 result and becomes 200 only after the save succeeds.
        JSONObject outJson = new JSONObject();
        outJson.put("code", 400);
        outJson.put("message", "数据回写失败");
        outJson.put("appKey", appKey);
        outJson.put("value", value);

        try {
            DbUtils db = SysUtil.getDb("TouchCV3.CHDB");
            // An unknown appKey leaves app null, and the NullPointerException from setCustom is
            // caught, so the result stays 400.
            PluginAppInfo app = db.findById(PluginAppInfo.class, appKey);
            app.setCustom(value);
            db.saveOrUpdate(app);

            outJson.put("code", 200);
            outJson.put("message", "数据回写成功");
        } catch (Exception e) {
            LogUtils.e(e.getMessage(), e);
        }

        LogUtils.i(outJson.toJSONString());

        return outJson.toJSONString();
    }


    /**金额解密
     *
     * @param params
     * @param month
     * @return 解密后的金额
     */
    @JavascriptInterface
    public String moneyDecrypt(String params,String month){
        // Returns an empty string on any failure. For example, a non-numeric month makes
        // Integer.parseInt throw and "" is returned.
        String result="";
      try {
          // The stored USER_ID is passed with a default of "0" when none is saved.
          result += HRSalaryInfoLogic.Decryption(params,SysUtil.getSp().getString("USER_ID","0"),Integer.parseInt(month));//传入要解密的数字、用户ID和月份
          LogUtils.d("-----------------moneyDecrypt:"+result);
      } catch (Exception e) {
          LogUtils.e(e.getMessage(), e);
          result="";
      }
        return result;
    }
}
