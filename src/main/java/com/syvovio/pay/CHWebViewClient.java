package com.syvovio.pay;

/**
 * 收银台页面的WebViewClient，与JS桥的CHWebViewClient相同
 */
public class CHWebViewClient extends com.syvovio.chmobile.CHWebViewClient {
}
