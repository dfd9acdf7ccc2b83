/*
 * An adapter that shows each string of an array resource as a plain text row. The count and the
 * row text are read from the resource on every call, and each row is a freshly built TextView.
 * getItem returns null and getItemId returns 0, so click handlers must work from the position.
 */
package com.syvovio.camp.product.approval.utils;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lidroid.xutils.util.LogUtils;

public class DialogListItemAdapter extends BaseAdapter {
	private Context context;
	private int resid;
	private String text;

	public DialogListItemAdapter(Context context, int resid) {
		this.context = context;
		this.resid = resid;
	}

	public int getCount() {
		return context.getResources().getStringArray(resid).length;
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View contentView, ViewGroup parent) {
		TextView tv = new TextView(context);
		LogUtils.i(resid+"=============");
		// text holds only the string of the most recently built row.
		text = context.getResources().getStringArray(resid)[position];
		tv.setText(text);
		// The text size of 18 is in sp; the minimum height and the paddings below are in pixels.
		tv.setTextSize(18);
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(
				android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		tv.setLayoutParams(params);
		tv.setGravity(Gravity.CENTER_VERTICAL);
		tv.setMinHeight(65);
		tv.setTextColor(0xff333333);
		tv.setPadding(15, 0, 15, 0);
		tv.setCompoundDrawablePadding(15);

		return tv;
	}

}
