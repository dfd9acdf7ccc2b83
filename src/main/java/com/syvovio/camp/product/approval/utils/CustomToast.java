/*
 * Builds but does not show a toast with an icon and text, so callers still call show(). The view
 * is inflated from the given context, while the Toast object is made from the application context.
 */
package com.syvovio.camp.product.approval.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.syvovio.camp.R;

/**
 * 带图标的Toast，布局approve_custom_toast（image0图标、text0文字）
 */
public class CustomToast {

	public static Toast makeText(Context context, int iconRes, String text, int duration) {
		View layout = LayoutInflater.from(context).inflate(R.layout.approve_custom_toast, null);
		ImageView image = (ImageView) layout.findViewById(R.id.image0);
		TextView message = (TextView) layout.findViewById(R.id.text0);
		image.setImageResource(iconRes);
		message.setText(text);
		Toast toast = new Toast(context.getApplicationContext());
		toast.setView(layout);
		// The duration is passed through unchanged.
		toast.setDuration(duration);
		return toast;
	}
}
