package com.syvovio.camp.wxapi;

import com.syvovio.pay.CHPayCfgActivity;

/**
 * 收银台在应用包名下的入口：支付包按此名启动收银台，微信支付也回调此名
 */
public class WXPayEntryActivity extends CHPayCfgActivity {
}
