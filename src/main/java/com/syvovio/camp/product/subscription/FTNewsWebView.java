package com.syvovio.camp.product.subscription;

import android.content.Context;
import android.util.AttributeSet;

import com.syvovio.camp.common.modules.ContentWebView;

/**
 * The web view of the news detail page (tc_ft_news_detail_webview): the common ContentWebView.
 */
public class FTNewsWebView extends ContentWebView {

    public FTNewsWebView(Context context) {
        super(context);
    }

    public FTNewsWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
