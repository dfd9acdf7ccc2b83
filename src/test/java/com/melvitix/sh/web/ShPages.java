package com.melvitix.sh.web;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.syvovio.camp.AppDriver;

import org.robolectric.RuntimeEnvironment;

/** What the sh container's tests hand it: the start intent of shexpress.StartActivity for the seed's CH_SSO user. */
final class ShPages {
    private ShPages() {
    }

    /** The userInfo extra, in the shape shexpress.StartActivity builds it (user 20150001, signed by shExpressSign). */
    static String userInfo() {
        String express = "20150001|13800000001|02|IC20150001|1700000000000";
        JSONObject info = new JSONObject(true);
        info.put("chName", "张三");
        info.put("chAcNo", "6222000000000001");
        info.put("chMobile", "13800000001");
        info.put("chIdNo", "IC20150001");
        info.put("Express", express);
        info.put("Ciphertext", "c2lnbmVk");
        info.put("Pubkey", "cert");
        info.put("Mark", "1");
        info.put("userId", "20150001");
        info.put("timeStamp", "1700000000000");
        info.put("idType", "02");
        return info.toJSONString();
    }

    static Intent loading() {
        return new Intent(RuntimeEnvironment.getApplication(), LoadingActivity.class)
                .putExtra("Flag", "SYVOVIO").putExtra("userInfo", userInfo());
    }

    /** The container's first page, opened as LoadingActivity opens it. */
    static NewWebViewActivity open(AppDriver driver) {
        LoadingActivity loading = driver.launch(LoadingActivity.class, loading());
        return driver.launch(NewWebViewActivity.class, shadowOf(loading).getNextStartedActivity());
    }
}
