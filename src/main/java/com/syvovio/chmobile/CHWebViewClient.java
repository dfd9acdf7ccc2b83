/*
 * Routes navigation: http, https, file, javascript, about and data URLs stay inside the WebView,
 * and any other scheme is sent to the system as a VIEW intent.
 */
package com.syvovio.chmobile;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 容器公用的WebViewClient：网页链接在当前WebView内打开，
 * tel:/mailto:/sms:等其它协议交给系统处理。宿主可继承并覆盖onPageStarted。
 */
public class CHWebViewClient extends WebViewClient {

    public CHWebViewClient() {
        super();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // A null URL, or one without a scheme, counts as in-page and is left to the WebView.
        String scheme = url == null ? null : Uri.parse(url).getScheme();
        if (scheme == null || scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")
                || scheme.equalsIgnoreCase("file") || scheme.equalsIgnoreCase("javascript")
                || scheme.equalsIgnoreCase("about") || scheme.equalsIgnoreCase("data")) {
            return false;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            view.getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
        // Returns true even when no app handled it, so the WebView never tries to load something
        // like a tel: link itself.
        return true;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
    }
}
