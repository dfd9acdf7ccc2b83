/*
 * Shows the ad page passed in the url extra full screen in a web view, and closes with a fade when
 * the close button is tapped.
 */
package com.syvovio.camp.touchc.application;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syvovio.camp.R;
import com.syvovio.camp.common.base.BaseActivity;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

/**
 * 全屏广告：整屏显示广告地址 url，点关闭返回
 */
public class AdViewActivity extends BaseActivity {
	@ViewInject(R.id.webview)
	private WebView webview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tc_activity_adview);
		// A plain WebViewClient keeps followed links loading inside this web view instead of
		// handing them to a browser.
		webview.setWebViewClient(new WebViewClient());
		webview.loadUrl(getIntent().getStringExtra("url"));
	}

	@OnClick(R.id.close)
	public void onClickClose(View view) {
		finish();
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}
}
