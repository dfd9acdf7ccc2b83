/*
 * Exposes a method to page script that records a success code in a static field. That field is
 * shared with ICBCPayActivity, which reads it when the user presses back.
 */
package com.syvovio.pay.payicbc;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/**
 * 提供给H5的 android映射结构
 */
public class CHNative {

	private static final String LogTag = "CHMobile";
	protected static int  returnCode;
	private SharedPreferences shareData = null;
	private WebView wb;
	private Context mContext;
	private String bill;

	public CHNative(WebView wb, Context mContext) {
		this.wb = wb;
		this.mContext = mContext;
	}
	
	public CHNative(WebView wb, Context mContext, String bill) {
		this.wb = wb;
		this.mContext = mContext;
		this.bill = bill;
	}

	@JavascriptInterface
	public void getWebData(String result) {
		// Only a message containing the success text sets 20481; any other message leaves
		// returnCode unchanged.
		if (result.contains("该笔订单交易成功")) {
			returnCode = 20481;
			}
}
}
