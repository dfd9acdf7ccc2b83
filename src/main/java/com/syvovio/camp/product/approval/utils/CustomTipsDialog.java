/*
 * A dialog that applies a caller-given layout resource when it is first created, in either the
 * default theme or a given one. The one-argument constructor leaves layoutRes at 0, so onCreate
 * then sets no content and the caller must supply it.
 */
package com.syvovio.camp.product.approval.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

public class CustomTipsDialog extends Dialog {

	Context context;
	int layoutRes;// 布局文件

	public CustomTipsDialog(Context context) {
		super(context);
		this.context = context;
	}

	public CustomTipsDialog(Context context, int layoutResId) {
		super(context);
		this.context = context;
		layoutRes = layoutResId;
	}

	/**
	 * 自定义布局的构造方法
	 * 
	 * @param context
	 * @param theme
	 * @param resLayout
	 */
	public CustomTipsDialog(Context context, int theme, int resLayout) {
		super(context, theme);
		this.context = context;
		layoutRes = resLayout;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Resource id 0 is never valid, so here it means that no layout was given.
		if (layoutRes != 0) {
			this.setContentView(layoutRes);
		}
	}
}
