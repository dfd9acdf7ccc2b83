/*
 * Adds nothing to the kcore progress dialog; the constructor only forwards the context.
 */
package com.syvovio.camp.product.fca.utils;

import android.content.Context;

/**
 * 加载中对话框：与kcore的CProgressDialog为同一实现
 */
public class CProgressDialog extends com.syvovio.camp.kcore.modules.view.CProgressDialog {

	public CProgressDialog(Context context) {
		super(context);
	}
}
