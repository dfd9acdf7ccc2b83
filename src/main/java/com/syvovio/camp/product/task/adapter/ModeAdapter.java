/*
 * Feeds a ListView with mode rows. Each element of data is a map whose "title" and "info" entries
 * fill the two TextViews of an rw_mode_item row.
 */
package com.syvovio.camp.product.task.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.syvovio.camp.R;

import java.util.List;
import java.util.Map;

/**
 * 任务模式列表：每行一个模式的名称（title）和说明（info）；选中的行由单选列表标为已选
 */
public class ModeAdapter extends BaseAdapter {
	private final Context context;
	/**
	 * Kept by reference, so the caller's later changes appear after notifyDataSetChanged.
	 */
	private final List<Map<String, String>> data;

	public ModeAdapter(Context context, List<Map<String, String>> data) {
		this.context = context;
		this.data = data;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so ids follow rows and not modes when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// A view is inflated only when there is none to reuse. Both texts are set on every
			// call so that a recycled row never keeps another mode's text.
			convertView = LayoutInflater.from(context).inflate(R.layout.rw_mode_item, parent, false);
		}
		((TextView) convertView.findViewById(R.id.title)).setText(data.get(position).get("title"));
		((TextView) convertView.findViewById(R.id.info)).setText(data.get(position).get("info"));
		return convertView;
	}
}
