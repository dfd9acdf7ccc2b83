/*
 * Shows one web page whose address and title come from the launching intent. The page loads with
 * two request headers: a token from SysUtil and an OS marker. The back controls and the hardware
 * back key step back through the web view's history before closing the screen, while the close
 * control always finishes it.
 */
package com.syvovio.camp.product.subscription.connectnews;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.syvovio.camp.R;
import com.syvovio.camp.common.base.BaseActivity;
import com.syvovio.camp.common.modules.ContentWebView;
import com.syvovio.camp.common.utils.SysUtil;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.HashMap;

public class NewsWebActivity extends BaseActivity {

    private String title;

    @ViewInject(R.id.webView)
    ContentWebView contentWebView;

    //页面标题
    @ViewInject(R.id.navTitle)
    TextView navTitle;

    private String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tc_activity_webview);

        Intent it = getIntent();
        url = it.getStringExtra("url");
        LogUtils.e(url);
        title = it.getStringExtra("title");
        navTitle.setText(title);

        /**
         * 加载webview
         */
        HashMap<String, String> map = new HashMap<>();
        // These headers are passed only with this first loadUrl call.
        map.put("X-CH-TouchC-Token", SysUtil.getToken());
        map.put("X-CH-TouchC-OS", "ANDROID");
        contentWebView.loadUrl(url, map);
    }

    /**
     * Builds a page that shows loading.gif from the app assets, then a script sets
     * window.location.href to url. url is inserted into the script string exactly as received.
     */
    private String getHtml() {
        StringBuffer sb = new StringBuffer();
        sb.append("<html><head><meta name='viewport' content='initial-scale=1.0, maximum-scale=1.0, minimum-scale=1.0, user-scalable=no, width=device-width'></head><body style='text-align:center;'>");
        sb.append("<div style='text-align:center;margin: 180px auto;'><img src='file:///android_asset/html/images/loading.gif' alt='loading' style='width:33px;height:33px'/></div>");
        sb.append("</body><script type='text/javascript'>window.location.href='" + url +"';</script></html>");
        return sb.toString();
    }

    /**
     * The web view steps back while an earlier history step exists. Otherwise the screen closes.
     */
    @OnClick({R.id.navImgBack, R.id.navBack})
    public void onClickBack(View view) {
        if (contentWebView.canGoBackOrForward(-1)) {
            contentWebView.goBack();
        } else {
            finish();
        }
    }

    @OnClick(R.id.navClose)
    public void onClickClose(View view) {
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && contentWebView.canGoBackOrForward(-1)) {// 点击的是返回键，并且webview能否返回
            contentWebView.goBack();// 返回上一页
            // Returning true consumes the key so the activity stays open while the web view goes
            // back.
            return true;
        }

        // With no earlier page, the default key handling runs.
        return super.onKeyDown(keyCode, event);
    }

    //屏蔽menu键
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }
}
