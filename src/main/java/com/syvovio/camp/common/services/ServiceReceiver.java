/*
 * Handles broadcasts that carry boolean refresh flags as extras, and starts MailService when
 * FreshMailUnRead is true. Its constants are shared with senders: ServiceUtil builds intents with
 * the SERVICE_RECEIVER action and these extra keys.
 */
package com.syvovio.camp.common.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.syvovio.camp.product.mail.MailService;

public class ServiceReceiver extends BroadcastReceiver {

    public static final String SERVICE_RECEIVER = "com.syvovio.camp.app.services.SERVICE_RECEIVER";

    public static final String FreshEIAPUnDo = "FreshEIAPUnDo";

    public static final String FreshToken = "FreshToken";
    public static final String FreshProxy = "FreshProxy";
    public static final String FreshMailUnRead = "FreshMailUnRead";

    /**
     * Each interval is a count of seconds times 1000: 5940 * 1000 = 5940000, 600 * 1000 = 600000
     * and 15 * 60 * 1000 = 900000.
     */
    public static final long FreshProxyAfterTime = 5940 * 1000;
    public static final long FreshTokenAfterTime = 600 * 1000;
    public static final long FreshMailUnReadAfterTime = 15 * 60 * 1000;

    public static final String ACTION_MAIN_FRESH = "com.syvovio.camp.ACTION_MAIN_FRESH";
    public static final String ACTION_MAIN_ITEM_TIPS = "com.syvovio.camp.ACTION_MAIN_ITEM_TIPS";
    public static final String MESSAGE_CENTRE_LIST = "com.syvovio.camp.MESSAGE_CENTRE_LIST";
    public static final String MESSAGE_MAIN_BOTTOM = "com.syvovio.camp.MESSAGE_MAIN_BOTTOM";
    public static final String MESSAGE_BOX_TIPS = "com.syvovio.camp.MESSAGE_BOX_TIPS";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getBooleanExtra(FreshToken, false)) {
        }

        if (intent.getBooleanExtra(FreshProxy, false)) {
        }
        // getBooleanExtra returns false when the extra is absent, so only an explicit true starts
        // MailService.
        if (intent.getBooleanExtra(FreshMailUnRead, false)) {
            Intent proxyIntent = new Intent(context, MailService.class);
            context.startService(proxyIntent);
        }

        if (intent.getBooleanExtra(FreshMailUnRead, false)) {
        }


    }
}
