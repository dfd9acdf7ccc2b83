/*
 * Builds a title-less message dialog whose style, layout and view ids are all looked up through
 * RUtil by name strings. The constructor only stores its arguments; the views are created and
 * wired in onCreate, which runs when the dialog is first shown.
 */
package com.melvitix.sh.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

/**
 * 自定义提示框：内容加确定按钮，有取消回调时再加取消按钮；按钮先关闭对话框再执行回调，回调为 null 时只关闭
 */
public class UserDefinedDialog extends Dialog {
	private final Context context;
	private final String msg;
	private final View.OnClickListener okListener;
	private final View.OnClickListener cancelListener;

	public UserDefinedDialog(Context context, String msg, View.OnClickListener okListener,
			View.OnClickListener cancelListener) {
		super(context, RUtil.getInstance().getStyleId(context, "shkx_Theme_Dialog"));
		this.context = context;
		this.msg = msg;
		this.okListener = okListener;
		this.cancelListener = cancelListener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView; requesting a window feature after content is set
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(RUtil.getInstance().getLayoutId(context, "shkx_alertdialog"));
		((TextView) findViewById(RUtil.getInstance().getId(context, "dialogcontent"))).setText(msg);
		// btnleft is the OK button and is wired even when okListener is null.
		bind((Button) findViewById(RUtil.getInstance().getId(context, "btnleft")), okListener);
		Button cancel = (Button) findViewById(RUtil.getInstance().getId(context, "btnright"));
		// GONE rather than INVISIBLE, so the hidden cancel button takes no layout space.
		if (cancelListener == null) {
			cancel.setVisibility(View.GONE);
		} else {
			bind(cancel, cancelListener);
		}
	}

	private void bind(Button button, final View.OnClickListener listener) {
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (listener != null) {
					listener.onClick(v);
				}
			}
		});
	}
}
