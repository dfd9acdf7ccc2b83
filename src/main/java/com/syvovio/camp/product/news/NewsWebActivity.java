/*
 * Shows one web page in a ContentWebView, taking its URL and title from the starting Intent's
 * "url" and "title" extras. The page is loaded with a token header from SysUtil and an OS header.
 * The back buttons and the hardware back key first step back through the web view's history and
 * leave the screen only when no earlier page exists, while the close button leaves at once.
 */
package com.syvovio.camp.product.news;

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
import java.util.Map;

public class NewsWebActivity extends BaseActivity {

    @ViewInject(R.id.navTitle)
    TextView navTitle;
    @ViewInject(R.id.webView)
    ContentWebView contentWebView;

    private String url;// 要加载的URL
    private String title;// 标题
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tc_activity_webview);

        Intent intent = getIntent();
        url = intent.getStringExtra("url");
        LogUtils.e(url);
        title = intent.getStringExtra("title");

        navTitle.setText(title);

        Map<String, String> headers = new HashMap<String, String>();
        headers.put("X-CH-TouchC-Token",SysUtil.getToken());
        headers.put("X-CH-TouchC-OS","ANDROID");
        // The headers are passed to this first load call.
        contentWebView.loadUrl(url , headers);

    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps any options menu from being shown.
        return false;
    }

    @OnClick({R.id.navImgBack, R.id.navBack})
    public void onClickBack(View view)
    {
        // The web view goes back only when an earlier history step exists. Otherwise the screen
        // closes.
        if (contentWebView.canGoBackOrForward(-1)) {
            contentWebView.goBack();
        } else {
            finish();
        }
    }

    @OnClick(R.id.navClose)
    public void onClickClose(View view)
    {
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = true;
        // Only the back key with an earlier history step is consumed here; every other key goes to
        // the default handling, whose result is returned.
        if (keyCode == KeyEvent.KEYCODE_BACK && contentWebView.canGoBackOrForward(-1)) {
            contentWebView.goBack();
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }
    private String getHtml()
    {
        StringBuffer html = new StringBuffer();
        html.append("<html><head>"
                        + "<meta name='viewport' content='initial-scale=1.0, maximum-scale=1.0, minimum-scale=1.0, user-scalable=no, width=device-width'>"
                        + "</head><body style='text-align:center;'>"
        );

        html.append("<div style='text-align:center;margin: 180px auto;'>"
                + "<img src='file:///android_asset/html/images/loading.gif' alt='loading' style='width:33px;height:33px'/>"
                + "</div>"
        );

        html.append("</body><script type='text/javascript'>window.location.href='" + url + "';</script></html>");

        return html.toString();
    }

}
