package com.syvovio.pay.payicbc;

/**
 * 工行支付页面的WebViewClient，与JS桥的CHWebViewClient相同
 */
public class CHWebViewClient extends com.syvovio.chmobile.CHWebViewClient {
}
