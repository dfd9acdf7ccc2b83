/*
 * Shows the attachment URL from the "attachURL" intent extra in a JavaScript-enabled WebView,
 * falling back to about:blank when the extra is absent. A horizontal progress dialog appears when
 * each page starts, takes the load percentage from the chrome client and is dismissed when the
 * page finishes. Links open inside the same WebView. The back key first closes the dialog, then
 * goes back in history, then finishes the activity.
 */
package com.syvovio.camp.product.approval.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

import com.syvovio.camp.R;
import com.syvovio.camp.common.base.BaseActivity;
import com.syvovio.camp.kcore.modules.view.CProgressDialog;
import com.lidroid.xutils.view.annotation.ViewInject;

public class DetailViewAttachActivity extends BaseActivity {
	@ViewInject(R.id.wv_viewattach)
	WebView webview;
	// 返回按钮
	@ViewInject(R.id.ic_back)
	ImageView btn_back;
	private CProgressDialog pd;
	private String nowURL = "about:blank";

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.approve_sp_detail_viewattach);

		webview.getSettings().setJavaScriptEnabled(true);
		btn_back.setOnClickListener(new android.view.View.OnClickListener() {

			public void onClick(View v) {
				finish();
			}
		});
		
		final Activity activity = this;
		pd = new CProgressDialog(this);
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		webview.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				pd.setProgress(progress);
			}
		});
		webview.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading the link here and returning true keeps navigation inside this WebView
				// instead of handing the URL to another app.
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// Shows the error description as a short toast and changes neither the page nor
				// the dialog.
				Toast.makeText(activity, "Oh no! " + description, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				pd.dismiss();
				super.onPageFinished(view, url);
			}

			public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
				// Called for each navigation, including followed links, so the dialog reappears
				// for every new page.
				pd.show();
				super.onPageStarted(view, url, favicon);

			}
		});

		String attachURL = getIntent().getStringExtra("attachURL");
		attachURL = attachURL == null ? nowURL : attachURL;
		// nowURL keeps the URL that was actually loaded, which is the default only when no extra
		// was given.
		nowURL = attachURL;
		webview.loadUrl(nowURL);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes the progress dialog, then steps back through page history, and only
		// then finishes. Every other key goes to the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && pd != null && pd.isShowing()) {
			pd.dismiss();
		} else if ((keyCode == KeyEvent.KEYCODE_BACK) && webview.canGoBack()) {
			webview.goBack();
		} else if (keyCode == KeyEvent.KEYCODE_BACK)
			this.finish();
		else
			return super.onKeyDown(keyCode, event);

		return true;
	}
}
