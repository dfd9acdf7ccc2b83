/*
 * A subclass that adds nothing to ContentWebView. It has only the one- and two-argument
 * constructors, so it can be inflated from XML but cannot be given a default style.
 */
package com.syvovio.camp.product.approval.main.eiap;

import android.content.Context;
import android.util.AttributeSet;

import com.syvovio.camp.common.modules.ContentWebView;

/**
 * 显示EIAP单据页面的WebView：与通用的ContentWebView为同一实现
 */
public class EIAPContentWebView extends ContentWebView {

	public EIAPContentWebView(Context context) {
		super(context);
	}

	public EIAPContentWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
