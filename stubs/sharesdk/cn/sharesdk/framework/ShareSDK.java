// Stand-in for ShareSDK (cn.sharesdk.framework): nothing to initialise; sharing goes through the system share sheet.
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {
    private ShareSDK() {
    }

    public static void initSDK(Context context) {
    }
}
