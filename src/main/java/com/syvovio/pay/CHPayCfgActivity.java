/*
 * Hosts a WebView that loads the payment page from the app's assets, and exposes a CHMobileNative
 * object to its script under the name Native. onCreate reads the app id, bill, callback URL and
 * payment-method reply from the launching Intent. The public getters return these values, some
 * filtered or checked first. Outcomes reported through onResp (type 5) or onActivityResult (result
 * 983040) end the activity with a result code.
 */
package com.syvovio.pay;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.syvovio.pay.intf.CHMobileNative;
import com.syvovio.pay.net.Constant;
import com.syvovio.pay.utils.L;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * 文件名: CHPayCfgActivity.java
 * <p>
 * Description: 支付配置页面
 */
@SuppressLint("SetJavaScriptEnabled")
public class CHPayCfgActivity extends Activity implements IWXAPIEventHandler {

    // 微信AppId
    private static final String WXAppid = "WX_APP_ID_PLACEHOLDER";
    // 微信支付API
    private IWXAPI api;
    /**
     * Created in onCreate and used as the whole content view.
     */
    private WebView wb = null;
    // 外部传入的应用id
    private String appId = "";
    // 外部传入的账单
    private String bill = "";
    // 调用者注册的最后回调地址
    private String payPostUrl = "";
    // 外部传入的开启的支付方式
    private String resultStr = "";
    // 账单金额
    private int amount = -1;
    // 账单订单号
    private String order_no = "";
    // 调用者传入商品信息 至JS使用
    private JSONArray display = null;
    public String payType;

    @SuppressWarnings("deprecation")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 微信支付接口
        api = WXAPIFactory.createWXAPI(this, WXAppid);
        // handleIntent is called here and again in onNewIntent, so a WeChat response in either
        // intent reaches onResp.
        api.handleIntent(getIntent(), this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_PROGRESS);
        // 创建WebView作为支付界面
        wb = new WebView(CHPayCfgActivity.this);
        setContentView(wb);

        // 获得传递过来的数据
        Bundle bundle = this.getIntent().getExtras();
        // The launching Intent must carry extras: bundle is used without a null check.
        appId = bundle.getString("appId");
        bill = bundle.getString("bill");
        try {
            JSONObject jsObject = new JSONObject(bill);
            // 在此获得数据 如果出现问题 直接关闭该页面
            amount = jsObject.optInt("amount");
            order_no = jsObject.optString("order_no");
            JSONObject displayObj = jsObject.optJSONObject("display");
            display = displayObj == null ? null : displayObj.optJSONArray(
                    "contents");
        } catch (JSONException e) {
            // 正常数据格式不会到达这里
            setResult(20483);
            this.finish();
            e.printStackTrace();
        }
        // Bundle.getString returns null when the key "url" is absent, so payPostUrl can be null.
        payPostUrl = bundle.getString("url");
        // 这里是支付方式的数据
        resultStr = bundle.getString("result");

        WebSettings settings = wb.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(false);
        settings.supportMultipleWindows();
        settings.setAllowFileAccess(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setDefaultTextEncodingName("utf-8");
        settings.setDomStorageEnabled(true);

        // Returning true consumes every long press, so the WebView shows no selection or context
        // menu.
        wb.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });

        wb.setWebViewClient(new CHWebViewClient());

        wb.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int progress) {
                // 进度条变更
                CHPayCfgActivity.this.setProgress(progress * 100);
            }
        });

        // The bridge is added before loadUrl, so it exists when the page's script first runs.
        wb.addJavascriptInterface(new CHMobileNative(wb, this, appId),
                "Native");
        // 加载URL
        wb.loadUrl("file:///android_asset/paysdk/pay.html");

    }

    /**
     * 当该Activity以SingleTask的形式启动的时候，就会调用这个方法，在这个方法中调用setIntent方法
     **/
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        api.handleIntent(intent, this);

    }

    /** 获取可用的支付方式 */
    public String getPayCfg() {
        String result = resultStr;
        String payTypeInvoke = "";
        JSONArray jsArray = new JSONArray();
        // resultStr must be a JSON array of objects with a type key. Only the seven listed types
        // pass, each at most once, and the output is an array of {name: type}. E.g.
        // [{type:ALIPAY},{type:ALIPAY},{type:CASH}] gives [{"name":"ALIPAY"}]. Any parse error
        // returns an empty string.
        try {
            JSONArray arr = new JSONArray(result);
            int length = arr.length();
            for (int i = 0; i < length; i++) {
                JSONObject js = new JSONObject();
                JSONObject str = arr.getJSONObject(i);
                // 使用type来判断支付方式
                String type = str.getString("type");
                if ("ICBC".equals(type) || "MOBAO".equals(type)
                        || "ALIPAY".equals(type) || "WXPAY".equals(type)
                        || "邮政储蓄".equals(type) || "建设银行".equals(type)
                        || "中国银行".equals(type)) {
                    // Seen types are kept as one concatenated string, so a type already contained
                    // in that text is skipped.
                    if (payTypeInvoke.contains(type)) {

                    } else {
                        payTypeInvoke += type;
                        js.put("name", type);
                        jsArray.put(js);
                    }
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        L.i(Constant.Tag, "支付方式的和是" + jsArray.toString());
        return jsArray.toString();
    }

    /** 获取账单中的商品信息 */
    public String getBill() {
        // A bill without display or contents finishes the activity and returns an empty string.
        if (display == null) {
            setResult(20483);
            CHPayCfgActivity.this.finish();
            return "";
        }
        String result = display.toString();
        return result;
    }

    public String getBillString() {
        return bill;
    }

    /** 获取回调地址 */
    public String getPayPostUrl() {
        return payPostUrl;
    }

    /** 获取订单号 */
    public String getOrderNub() {
        // An empty order number finishes the activity, yet the empty string is still returned.
        if (order_no.equals("")) {
            setResult(20483);
            CHPayCfgActivity.this.finish();
        }
        return order_no;
    }

    /** 获取账单金额 */
    public int gerAmount() {
        // Zero or less, including a missing or non-numeric amount that optInt turned into 0,
        // finishes the activity and returns -1.
        if (amount <= 0) {
            setResult(20504);
            CHPayCfgActivity.this.finish();
            return -1;
        }
        return amount;
    }

    // 支付结果返回
    @Override
    protected void onActivityResult(int arg0, int arg1, Intent arg2) {
        // Only result code 983040 is handled; any other code leaves the activity open.
        switch (arg1) {
            case 983040:
                this.setResult(20481);
                CHPayCfgActivity.this.finish();
                break;
        }
        super.onActivityResult(arg0, arg1, arg2);
    }

    @Override
    public void onReq(BaseReq req) {

    }

    @Override
    public void onResp(BaseResp resp) {
        // 微信支付的回调
        if (resp.getType() == 5) {
            if (resp.errCode == 0) {
                setResult(20481);
                this.finish();
            } else {
                setResult(20482);
                this.finish();
            }

        }
    }
}
