/*
 * Draws the day cells of a month grid from a list of CalendarData, which the adapter copies and
 * resetList replaces wholesale. Each cell shows the day value through Cst.Left_Add_Zero. The text
 * is white for days in the current month and gray otherwise, with a selection image and a today
 * marker. All of these are set on every bind because grid cells are recycled.
 */
package com.syvovio.camp.product.calendar.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvovio.camp.R;
import com.syvovio.camp.product.calendar.bean.CalendarData;
import com.syvovio.camp.product.calendar.util.Cst;
import com.syvovio.camp.product.calendar.util.MyCalendarUtil;

import java.util.ArrayList;
import java.util.List;

public class MonthAdapter extends BaseAdapter {
	private List<CalendarData> mlist = new ArrayList<>();
	private Context cxt;
	/**
	 * A shared instance from getInstance, used only to test whether a cell's date is today.
	 */
	private MyCalendarUtil cutil = MyCalendarUtil.getInstance();

	public MonthAdapter(Context c, List<CalendarData> list) {
		cxt = c;
		if (list != null) {
			mlist.addAll(list);
		}
	}

	public void resetList(List<CalendarData> list) {
		mlist.clear();
		if (list != null) {
			mlist.addAll(list);
		}
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mlist.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CalendarData data = mlist.get(position);
		ViewHolder hold = null;
		if (convertView == null) {
			hold = new ViewHolder();
			convertView = LayoutInflater.from(cxt).inflate(R.layout.calendar_gv_item, null);
			hold.content = (TextView) convertView.findViewById(R.id.calendar_gv_item_name);
			hold.today = (ImageView) convertView.findViewById(R.id.calendar_gv_item_today);
			hold.selected = (ImageView) convertView.findViewById(R.id.calendar_gv_item_select);
			convertView.setTag(hold);
		} else {
			hold = (ViewHolder) convertView.getTag();
		}
		// Both branches are needed because a recycled cell may still show the selection image from
		// another day.
		if (data.isSelected()) {
			hold.selected.setImageResource(R.drawable.calendar_selected);
		} else {
			hold.selected.setImageDrawable(null);
		}
		hold.content.setText(Cst.Left_Add_Zero(data.getValue()));
		if (data.isCurMonth()) {
			// An opaque ARGB color, so days of the shown month appear in solid white.
			hold.content.setTextColor(0xffffffff); // 本月是白色
		} else {
			hold.content.setTextColor(cxt.getResources().getColor(R.color.calendar_date_gray)); // 非本月是灰色
		}
		// INVISIBLE rather than GONE keeps the marker's space reserved, so the cell layout does
		// not shift between today and other days.
		if (cutil.isToday(data.getDate())) { // 今天的标记  默认是隐藏的
			hold.today.setVisibility(View.VISIBLE);
		} else {
			hold.today.setVisibility(View.INVISIBLE);
		}
		return convertView;
	}

	class ViewHolder {
		ImageView today; // 今天
		ImageView selected; // 选择
		TextView content; // 内容
	}
}
