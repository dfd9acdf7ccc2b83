/*
 * Displays one web page given by the "url" extra, with the "title" extra shown in the nav bar. The
 * page is reached through a placeholder that shows a spinner and redirects by script. Back
 * navigation from the buttons or the hardware key steps through history before closing.
 */
package com.syvovio.camp.touchc.modules.web;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.syvovio.camp.R;
import com.syvovio.camp.common.base.BaseActivity;
import com.syvovio.camp.common.modules.ContentWebView;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import org.json.JSONObject;

public class WebContentActivity extends BaseActivity {
	@ViewInject(R.id.webView)
	ContentWebView contentWebView;
	
	@ViewInject(R.id.navTitle)
	TextView navTitle;
	
	private String url;
	private String title;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tc_activity_webview);
		Intent intent = this.getIntent();
		url = intent.getStringExtra("url");
		LogUtils.e(url);
		title = intent.getStringExtra("title");
		navTitle.setText(title);
		// Using the asset folder as base lets the placeholder load the bundled spinner image
		// before its script redirects to the real page.
		contentWebView.loadDataWithBaseURL("file:///android_asset/", getHtml(), "text/html", "utf-8", null);
	}
	
	private String getHtml() {
		StringBuffer html = new StringBuffer();
		html.append("<html><head>");
		html.append("<meta name='viewport' content='initial-scale=1.0, "
				+ "maximum-scale=1.0, minimum-scale=1.0, user-scalable=no, "
				+ "width=device-width'>");
		html.append("</head>");
		html.append("<body style='text-align:center;'>");
		html.append("<div style='text-align:center;margin: 180px auto;'>");
		html.append("<img src='file:///android_asset/html/images/loading.gif' alt='loading' style='width:33px;height:33px'/>");
		html.append("</div>");
		html.append("</body>");
		html.append("<script type='text/javascript'>");
		// quote escapes the URL into a JavaScript string literal, so its characters cannot break
		// the script.
		html.append("window.location.href=" + JSONObject.quote(url) + ";");
		html.append("</script>");
		html.append("</html>");
		return html.toString();
	}
	

	@OnClick({ R.id.back, R.id.btnBack })
	public void onClickBack(View view) {
		// Two earlier entries are required, so the redirecting placeholder is never returned to;
		// with fewer, the screen closes.
		if (contentWebView.canGoBackOrForward(-2)) {
			contentWebView.goBack();
		} else {
			finish();
		}
	}
	
	@OnClick({ R.id.close })
	public void onClickClose(View view) {
		finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		// Same rule for the hardware back key. Returning true consumes the event, so the activity
		// stays open.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& contentWebView.canGoBackOrForward(-2)) {
			contentWebView.goBack();
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false keeps any options menu from being shown.
		return false;
	}
}
