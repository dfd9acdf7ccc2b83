/*
 * Each constructor installs a new CHWebViewClient after the CHWebView setup, so instances created
 * from code or from a layout all get the same kind of client; a later setWebViewClient call
 * replaces it.
 */
package com.syvovio.camp.common.modules;

import android.content.Context;
import android.util.AttributeSet;

import com.syvovio.chmobile.CHWebView;
import com.syvovio.chmobile.CHWebViewClient;

/**
 * 内容页WebView（关于、资讯、推广等）：即CHWebView，并让页面跳转留在本WebView内
 */
public class ContentWebView extends CHWebView {

    public ContentWebView(Context context) {
        super(context);
        setWebViewClient(new CHWebViewClient());
    }

    public ContentWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWebViewClient(new CHWebViewClient());
    }

    public ContentWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWebViewClient(new CHWebViewClient());
    }
}
