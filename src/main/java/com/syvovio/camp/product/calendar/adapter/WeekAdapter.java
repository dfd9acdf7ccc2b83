/*
 * Supplies the weekday label cells: one cell per array entry in array order, so the caller's array
 * sets both the count and the first weekday. Each cell is a centered TextView in opaque white.
 */
package com.syvovio.camp.product.calendar.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * 日历顶部的星期行，一格一个星期名
 */
public class WeekAdapter extends BaseAdapter {
	private Context cxt;
	private String[] weeks;

	public WeekAdapter(Context cxt, String[] weeks) {
		this.cxt = cxt;
		this.weeks = weeks;
	}

	@Override
	public int getCount() {
		return weeks.length;
	}

	@Override
	public Object getItem(int position) {
		return weeks[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The cast holds because this adapter only ever creates TextViews.
		TextView tv = convertView == null ? new TextView(cxt) : (TextView) convertView;
		tv.setGravity(Gravity.CENTER);
		tv.setTextColor(0xffffffff);
		tv.setText(weeks[position]);
		return tv;
	}
}
