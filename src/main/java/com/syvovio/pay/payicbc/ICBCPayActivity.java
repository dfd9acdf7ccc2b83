/*
 * Hosts the ICBC payment page in a WebView by loading a bundled HTML asset and injecting the JSON
 * payload once that page finishes loading. It also registers CHNative so the page can report
 * success. Pressing back passes CHNative.returnCode to ICBCPay.icbcPayResult, which finishes the
 * activity that launched this one.
 */
package com.syvovio.pay.payicbc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.syvovio.pay.utils.L;

import org.json.JSONException;
import org.json.JSONObject;

public class ICBCPayActivity extends Activity{
	private WebView wb;
	private String data;
	JSONObject obj;
	
	@SuppressLint("SetJavaScriptEnabled") 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		wb=new WebView(this);
		setContentView(wb);
		// Resets the shared code on each creation, so a back press with no success message from
		// the page reports 20496 rather than a value left by an earlier payment.
		CHNative.returnCode=20496;
		setProgressBarIndeterminateVisibility(true);
		data=getIntent().getStringExtra("data");
		L.i("测试", "工商银行支付数据（JSON格式）"+data);
        WebSettings settings=wb.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(false);
        settings.supportMultipleWindows();
        settings.setAllowFileAccess(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setDefaultTextEncodingName("utf-8");
        settings.setDomStorageEnabled(true);
        wb.setWebViewClient(new CHWebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Injects only when the bundled payment page has finished loading, not for other
				// pages the WebView navigates to.
				if (url != null && url.startsWith("file:///android_asset/paysdk/icbc_pay.html")) {
					wb.loadUrl("javascript:data("+toScriptArgument(data)+")");
				}
			}
		});
        wb.loadUrl("file:///android_asset/paysdk/icbc_pay.html");
        addNative(new CHNative(wb, this));
	}
	
	/**
	 * Re-serializes the payload so that only well-formed JSON object text reaches the script, and
	 * returns "null" for null or unparsable input. Percent signs are escaped because loadUrl
	 * decodes a javascript: URL. U+2028 and U+2029 are escaped because older JavaScript treats
	 * them as line breaks inside strings.
	 */
	private static String toScriptArgument(String json) {
		if (json == null) {
			return "null";
		}
		try {
			return new JSONObject(json).toString()
					.replace("%", "\\u0025")
					.replace("\u2028", "\\u2028")
					.replace("\u2029", "\\u2029");
		} catch (JSONException e) {
			return "null";
		}
	}

	/**
	 * 配置JS接口
	 * @param nav CHNative
	 */
	public void addNative(CHNative nav) {
		wb.addJavascriptInterface(nav, "Native");
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			ICBCPay.icbcPayResult(CHNative.returnCode);
		}
		return super.onKeyDown(keyCode, event);
	}
}
