/*
 * Validates a bill, fetches the enabled payment methods for an app key over HTTP, and on a usable
 * reply starts the package's .wxapi.WXPayEntryActivity. That activity gets the reply, app key and
 * bill in a Bundle. The static isTestEnvironment flag chooses between the test and live
 * configuration URL and livemode value, so it must be set before getPayCfg is called. A null
 * argument returns silently, and a bill outside the limits only shows a toast. A failed or
 * unusable reply shows a toast and closes the progress dialog.
 */
package com.syvovio.pay;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.syvovio.pay.net.Constant;
import com.syvovio.pay.net.PayHttpNetTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <p>
 * 文件名: CHGetPayCfg.java
 * </p>
 */
public class CHGetPayCfg {
    
    /* 判断是否是测试环境 */
    public static boolean isTestEnvironment = false;
    /**
     * 被外部调用时候,获取支付配置
     * @param activity 外部调用进来时候的Activity
     * @param appId 开发者注册的appid
     * @param bill 一单账单
     */
    public void getPayCfg(final Activity activity , final String appId ,final JSONObject bill) {
        if(activity==null || appId==null || bill==null){
            return;
        }
        if(!checkParamsIsRight(bill)){
            Toast.makeText(activity, "数据出错了", Toast.LENGTH_SHORT).show();
            return;
        }
        // 真实地址
        String getAppCfgUrl = Constant.PAY_CFG_URL_FORMAL + "?appkey=" + appId + "&livemode=true";
        // 试验地址
        if(isTestEnvironment){
            getAppCfgUrl = Constant.PAY_CFG_URL_TEST + "?appkey="+appId+"&livemode=false";
        }

        final ProgressDialog dialog = ProgressDialog.show(activity, null, "加载中...");
        // Cancelable so the user can dismiss the dialog; nothing here cancels the request, which
        // still delivers its callback.
        dialog.setCancelable(true);
        // The string "GET" is passed in the first argument, the slot where MoBaoPay passes the
        // bill as body.
        PayHttpNetTask payNet = new PayHttpNetTask("GET", getAppCfgUrl, "GET",
                new PayHttpNetTask.HttpOnStatus() {
                    @Override
                    public void onSuccess(final String result) {
                        // Only a substring check is done: a reply without the text "type" anywhere
                        // is rejected, and no JSON is parsed here.
                        if (!result.contains("type")) {
                            Toast.makeText(activity, "获取支付方式出错", Toast.LENGTH_SHORT).show();
                            dialog.cancel();
                        } else {
                            Bundle bundle = new Bundle();
                            bundle.putString("result", result);
                            bundle.putString("appId", appId);
                            bundle.putString("bill", bill.toString());
                            Intent intent = new Intent();
                            String packageName = activity.getPackageName();
                            final ComponentName componentName = new ComponentName(
                                    packageName, packageName
                                            + ".wxapi.WXPayEntryActivity");
                            intent.setComponent(componentName);
                            intent.putExtras(bundle);
                            // Request code 0; the outcome returns to the calling activity's
                            // onActivityResult.
                            activity.startActivityForResult(intent, 0);
                            dialog.cancel();
                        }
                    }

                    @Override
                    public void onFail() {
                        Toast.makeText(activity, "访问服务器失败", Toast.LENGTH_SHORT).show();
                        dialog.cancel();
                    }
                });

        payNet.execute();
    }
    /**
     * 判断各个字段是否在规定长度内
     * @param bill 账单
     * @return is_ok 合法为true
     */
    private boolean checkParamsIsRight(JSONObject bill){
        // Every check runs even after one fails. The result is false if any limit is broken, or if
        // a required key is missing or has the wrong type, which throws and is caught. E.g. amount
        // 0 or an order_no of 31 characters gives false.
        try {
            boolean isRight = true;
            int amount = bill.getInt("amount");
            if(amount<1 || amount>999999999){
                isRight = false;
            }
            String order_no = bill.getString("order_no");
            if(order_no.length()>30){
                isRight = false;
            }
            String signurl = bill.getString("signurl");
            if(signurl.length()>100){
                isRight = false;
            }
            JSONObject display = bill.getJSONObject("display");
            // These limits measure the JSON text length, quotes and brackets included, not the
            // number of fields.
            if(display.toString().length()>1050){
                isRight = false;
            }
            String name = display.getString("name");
            if(name.length()>32){
                isRight = false;
            }
            JSONArray contents = display.getJSONArray("contents");
            if(contents.toString().length()>1000){
                isRight = false;
            }
            for(int i=0;i<contents.length();i++){
                JSONObject content = contents.getJSONObject(i);
                // Each contents item needs an integer count from 1 to 99999. An item without count
                // throws, and the whole bill is rejected.
                int count = content.getInt("count");
                if(count<1 || count > 99999){
                    isRight = false;
                }
            }
            return isRight;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    
    
}
