// Stand-in for the Alipay client SDK (com.alipay.sdk.app): Alipay is not on this phone, so every payment ends unpaid, cancelled (resultStatus 6001).
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
    private final Activity activity;

    public PayTask(Activity activity) {
        this.activity = activity;
    }

    /** Pays a signed order (called off the main thread); answers in Alipay's form resultStatus={..};memo={..};result={..}. */
    public String pay(String orderInfo) {
        return "resultStatus={6001};memo={" + activity.getPackageName() + ": 未安装支付宝，支付已取消};result={}";
    }
}
