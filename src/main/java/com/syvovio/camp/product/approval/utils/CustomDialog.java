/*
 * Builds a confirmation dialog from a caller-chosen layout through the nested Builder. The Builder
 * only stores values; create() inflates the layout, fills the title and message views, binds both
 * buttons and sets the view with wrap-content size on a dialog in the MyDialog style. setLayout
 * must be called before create(), and the layout must contain the title, message, positiveButton
 * and negativeButton ids, or create() fails.
 */
package com.syvovio.camp.product.approval.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.syvovio.camp.R;

/**
 * 确认对话框，由Builder按布局（如approve_myspdialog：title、message、positiveButton、negativeButton）创建
 */
public class CustomDialog extends Dialog {

	/**
	 * Private, so dialogs are made only through Builder.create().
	 */
	private CustomDialog(Context context, int theme) {
		super(context, theme);
	}

	public static class Builder {
		private Context context;
		/**
		 * Left at 0 unless setLayout is called, and create() needs a real layout resource.
		 */
		private int layout;
		private String title;
		private String message;
		private String positiveButtonText;
		private String negativeButtonText;
		private DialogInterface.OnClickListener positiveButtonClickListener;
		private DialogInterface.OnClickListener negativeButtonClickListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setLayout(int layout) {
			this.layout = layout;
			return this;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setPositiveButton(String positiveButtonText, DialogInterface.OnClickListener listener) {
			this.positiveButtonText = positiveButtonText;
			this.positiveButtonClickListener = listener;
			return this;
		}

		public Builder setNegativeButton(String negativeButtonText, DialogInterface.OnClickListener listener) {
			this.negativeButtonText = negativeButtonText;
			this.negativeButtonClickListener = listener;
			return this;
		}

		public CustomDialog create() {
			final CustomDialog dialog = new CustomDialog(context, R.style.MyDialog);
			// Inflated with no parent, so the root's own layout params are dropped; setContentView
			// below supplies wrap-content params instead.
			View view = LayoutInflater.from(context).inflate(layout, null);
			((TextView) view.findViewById(R.id.title)).setText(title);
			((TextView) view.findViewById(R.id.message)).setText(message);
			// The which value passed back is DialogInterface.BUTTON_POSITIVE (-1) for this button
			// and BUTTON_NEGATIVE (-2) for the other.
			bindButton(dialog, (Button) view.findViewById(R.id.positiveButton), positiveButtonText,
					positiveButtonClickListener, DialogInterface.BUTTON_POSITIVE);
			bindButton(dialog, (Button) view.findViewById(R.id.negativeButton), negativeButtonText,
					negativeButtonClickListener, DialogInterface.BUTTON_NEGATIVE);
			dialog.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			return dialog;
		}

		/** 没有文字的按钮隐藏；点击时回调listener(dialog, which) */
		private void bindButton(final CustomDialog dialog, Button button, String text,
				final DialogInterface.OnClickListener listener, final int which) {
			// Only null text hides the button, so an unset button never appears.
			if (text == null) {
				button.setVisibility(View.GONE);
				return;
			}
			button.setText(text);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onClick(dialog, which);
					} else {
						dialog.dismiss();
					}
				}
			});
		}
	}
}
