/*
 * Shows a waiting dialog whose message can be changed at any time after construction, since the
 * message view is looked up once in the constructor.
 */
package com.syvovio.camp.product.approval.utils;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.syvovio.camp.R;

/**
 * 等待对话框，布局approve_dialog_progress；setCustomMessage改变提示文字（tv_message）
 */
public class CustomProgress extends Dialog {
	private TextView tv_message;

	public CustomProgress(Context context) {
		super(context, R.style.Dialog);
		setContentView(R.layout.approve_dialog_progress);
		tv_message = (TextView) findViewById(R.id.tv_message);
	}

	public void setCustomMessage(String message) {
		tv_message.setText(message);
	}
}
