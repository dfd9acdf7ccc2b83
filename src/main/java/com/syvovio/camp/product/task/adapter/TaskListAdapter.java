/*
 * Shows task summary rows, each with a coloured grade badge for task level 0–3, a start–end date
 * range and a coloured state label. The state column is blanked when the constructor flag is true.
 * Dates are reformatted from dash-separated to dot-separated text.
 */
package com.syvovio.camp.product.task.adapter;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.syvovio.camp.R;
import com.syvovio.camp.product.task.bean.TaskDetailBean;

import java.util.List;

public class TaskListAdapter extends BaseAdapter {
	private Context context;
	private List<TaskDetailBean> list_data;
	private TaskDetailBean rwInfo;

	/**
	 * Entries 0–3 colour the grade badge for levels 0–3; entries 4–6 colour the state text for
	 * states 1–3.
	 */
	private int[] colors = new int[] { 0xfffe4442, 0xfffe94b2, 0xfffcc640,
			0xff93da63, 0xfffda1a1, 0xfffcc640, 0xff5ad8aa };
	private boolean flag = false;

	public TaskListAdapter(Context ctx, List<TaskDetailBean> list_data,
			boolean flag) {
		this.context = ctx;
		this.list_data = list_data;
		this.flag = flag;
	}

	/**
	 * The argument is ignored and the list is cleared without notifying, so the caller refreshes
	 * the view.
	 */
	public void removeList(List<TaskDetailBean> addData) {
		list_data.clear();
	}

	@Override
	public int getCount() {
		return list_data.size();
	}

	@Override
	public Object getItem(int position) {
		return list_data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	static class Holder {
		TextView grade; // 重要级别
		TextView title; // 任务标题
		TextView time; // 任务起始-结束时间
		TextView state; // 任务状态
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = new Holder();
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.rw_list_item, null);

			holder.grade = (TextView) convertView
					.findViewById(R.id.rw_list_item_grade);
			holder.title = (TextView) convertView
					.findViewById(R.id.rw_list_item_title);
			holder.time = (TextView) convertView
					.findViewById(R.id.rw_list_item_time);
			holder.state = (TextView) convertView
					.findViewById(R.id.rw_list_item_state);

			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		// The rwInfo field is overwritten on every bind, so outside getView it holds the last row
		// drawn.
		rwInfo = list_data.get(position);

		// 判断级别，设置颜色
		int task_level = rwInfo.getTask_level();
		// A level outside 0–3 leaves color at 0, which is fully transparent, and leaves the grade
		// text unchanged.
		int color = 0;
		switch (task_level) {
		case 0:
			color = colors[0];
			holder.grade.setText("重要\n紧急");
			break;
		case 1:
			color = colors[1];
			holder.grade.setText("重要\n不紧急");
			break;
		case 2:
			color = colors[2];
			holder.grade.setText("不重要\n紧急");
			break;
		case 3:
			holder.grade.setText("不重要\n不紧急");
			color = colors[3];
			break;
		}
		// mutate() gives this row its own drawable state, so recolouring one badge does not change
		// badges that share the background resource.
		GradientDrawable bgShape = (GradientDrawable) holder.grade
				.getBackground().mutate();
		bgShape.setColor(color);

		String start_time = "";
		// An empty start time skips formatting and shows nothing for that part.
		if (!"".equals(rwInfo.getTask_start_time())) {
			start_time = DateFormatString(rwInfo.getTask_start_time());
		}
		String end_time = "";
		if (!"".equals(rwInfo.getTask_end_time())) {
			// The "~" is added before splitting, so it stays on the year: "2020-01-01" and
			// "2020-01-05" display as "2020.01.01~2020.01.05".
			end_time = DateFormatString("~" + rwInfo.getTask_end_time());
		}
		holder.time.setText(start_time + end_time);

		holder.title.setText("" + rwInfo.getTask_title());

		int task_state = rwInfo.getTask_state();
		if (!flag) {
		
			switch (task_state) {
			case 0:
				holder.state.setTextColor(0xff4bbafa);
				holder.state.setText("新任务");
				break;
			case 1:
				holder.state.setTextColor(colors[4]);
				holder.state.setText("进行中");
				break;
			case 2:
				holder.state.setTextColor(colors[5]);
				holder.state.setText("待确认");
				break;
			case 3:
				holder.state.setTextColor(colors[6]);
				holder.state.setText("已完成");
				break;
			case 4:
				holder.state.setTextColor(0xffbcbcbc);
				holder.state.setText("已取消");
				break;
			}
		} else {
			holder.state.setText("");
		}

		return convertView;
	}

	/**
	 * Requires at least two dashes; only the first three parts are kept, so "2020-01-05 10:00"
	 * becomes "2020.01.05 10:00".
	 */
	public String DateFormatString(String time) {
		String[] str = time.split("-");
		String y = str[0]; // 年
		String m = str[1]; // 月
		String d = str[2]; // 日
		String formatTime = y + "." + m + "." + d;
		return formatTime;
	}
}
