// Stand-in for the MoBao payment SDK (com.mobo.moboplus): the MoBao payment service app is not on this phone and its installer is not shipped, so it can't be installed and nothing is paid; only a test's own call may say it is installed.
package com.mobo.moboplus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.mobo.moboplus.params.DirectPayRequestParams;

import java.io.IOException;

public class MoboPlusService {
    /** The MoBao service's pay screen, started for a result with extra "params". */
    public static final String ACTION_DIRECT_PAY = "com.mobo.moboplus.DIRECT_PAY";
    private static boolean serverInstalled;

    public static boolean isServerInstalled(Context context) {
        return serverInstalled;
    }

    /** A test's own call: the MoBao service is (or is not) on the phone. */
    public static void setServerInstalled(boolean installed) {
        serverInstalled = installed;
    }

    public static void installServer(Context context, String apkAsset) throws IOException {
        throw new IOException("无法安装魔宝支付服务: " + apkAsset);
    }

    public static void directPay(Activity activity, DirectPayRequestParams params) {
        activity.startActivityForResult(new Intent(ACTION_DIRECT_PAY).putExtra("params", params), 0xF000);
    }
}
