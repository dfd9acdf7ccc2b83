/*
 * Fills a ListView with calendar rows of one kind, meetings or tasks, chosen by the type given to
 * the constructor. The adapter keeps its own list of beans, which resetList, addList and clear
 * replace, extend or empty before refreshing the view. getView inflates or reuses a row through a
 * ViewHolder, fills it in setItemContent, and attaches a click handler that opens the meeting or
 * task detail screen for that row's position. Time text comes from getTimeShowString, which drops
 * the repeated date when start and end fall on the same day.
 */
package com.syvovio.camp.product.calendar.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.syvovio.camp.R;
import com.syvovio.camp.product.calendar.bean.MeetingTaskBean;
import com.syvovio.camp.product.calendar.util.Cst;
import com.syvovio.camp.product.meeting.main.MeetingDetailActivity;
import com.syvovio.camp.product.task.main.TaskDetailActivity;

import java.util.ArrayList;
import java.util.List;

public class LvAdapter extends BaseAdapter {
	private Context cxt;
	/**
	 * The adapter owns this list. Callers' lists are copied in with addAll, so later changes to a
	 * caller's list only show up after resetList or addList.
	 */
	private List<MeetingTaskBean> mlist = new ArrayList<>();
	/**
	 * Compared with Cst.MEETING and Cst.TASK. For any other value the row content stays empty and
	 * clicks do nothing.
	 */
	private int type; // 1=会议 2=任务

	public LvAdapter(Context cxt, List<MeetingTaskBean> list, int type) {
		this.cxt = cxt;
		this.type = type;
		if (list != null) {
			mlist.addAll(list);
		}
	}

	/**
	 * Replaces every row with the given beans. A null list leaves the adapter empty.
	 */
	public void resetList(List<MeetingTaskBean> list) {
		mlist.clear();
		if (list != null) {
			mlist.addAll(list);
		}
		this.notifyDataSetChanged();
	}

	/**
	 * Appends without removing existing rows. CalendarActivity passes only the newly parsed page
	 * here, so earlier pages are not added twice.
	 */
	public void addList(List<MeetingTaskBean> list) {
		if (list != null) {
			mlist.addAll(list);
		}
		this.notifyDataSetChanged();
	}

	public void clear() {
		mlist.clear();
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder hold = null;
		if (convertView == null) {
			hold = new ViewHolder();
			convertView = LayoutInflater.from(cxt).inflate(R.layout.calendar_lv_item, null);
			hold.title = (TextView) convertView.findViewById(R.id.calendar_lv_item_title);
			hold.type = (TextView) convertView.findViewById(R.id.calendar_lv_item_type);
			hold.content = (TextView) convertView.findViewById(R.id.calendar_lv_item_content);
			convertView.setTag(hold);
		} else {
			hold = (ViewHolder) convertView.getTag();
		}
		setItemContent(position, hold);
		// The listener is set again on every bind, so a recycled row opens its current position,
		// not the position it was first created for.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickHandle(position);
			}
		});
		return convertView;
	}

	/**
	 * 设置item布局的内容
	 * 
	 * @param position
	 * @param hold
	 */
	@SuppressWarnings("deprecation")
	private void setItemContent(int position, ViewHolder hold) {
		MeetingTaskBean bean = mlist.get(position);
		hold.title.setText(bean.getTitle());
		String content = "";
		if (type == Cst.MEETING) { // 会议
			content = getTimeShowString(bean.getStartTime(), bean.getEndTime());
		} else if (type == Cst.TASK) { // 任务
			// A task with a null or empty end time shows only its start time, so getTimeShowString
			// is never called without an end.
			if (bean.getEndTime() == null || bean.getEndTime().isEmpty()) {
				content = bean.getStartTime();
			} else {
				content = getTimeShowString(bean.getStartTime(), bean.getEndTime());
			}
			// 任务要显示 接受的 与 发起的
			hold.type.setVisibility(View.VISIBLE);
			// Any task_type other than Cst.TASK_TYPE_SEND is shown with the accepted label and
			// background.
			if (bean.getTask_type() == Cst.TASK_TYPE_SEND) { // 1=发起的 其他=接受的
				hold.type.setText("发起的");
				hold.type.setBackgroundResource(R.drawable.calendar_send);
			} else {
				hold.type.setText("接受的");
				hold.type.setBackgroundResource(R.drawable.calendar_accept);
			}
		}
		hold.content.setText(content);
	}

	/**
	 * 生成时间显示文字内容
	 * 
	 * @param stime
	 * @param etime
	 * @return
	 */
	private String getTimeShowString(String stime, String etime) {
		String content = "";
		// Both strings are expected to start with a 10-character date followed by one separator.
		// If the end's date part matches, only the text from index 11 on is kept: start "<date>
		// 09:00" and end "<date> 10:30" give "<date> 09:00 ~ 10:30".
		if (stime.startsWith(etime.substring(0, 10))) {
			content = stime + " ~ " + etime.substring(11);
		} else {
			content = stime + " ~ " + etime;
		}
		return content;
	}

	/**
	 * 点击会议或者任务listview的item
	 * 
	 * @param position
	 */
	protected void clickHandle(int position) {
		// Meetings send their id under "MeetingId". Tasks send "task_id" together with
		// "task_type".
		MeetingTaskBean bean = mlist.get(position);
		if (type == Cst.MEETING) { // 会议
			Intent it = new Intent(cxt, MeetingDetailActivity.class);
			it.putExtra("MeetingId", bean.getId());
			cxt.startActivity(it);
		} else if (type == Cst.TASK) { // 任务
			Intent it = new Intent(cxt, TaskDetailActivity.class);
			it.putExtra("task_id", bean.getId());
			it.putExtra("task_type", bean.getTask_type());
			cxt.startActivity(it);
		}
	}

	/**
	 * Stored in the row's tag, so a recycled row skips the findViewById lookups.
	 */
	class ViewHolder {
		TextView title; // 标题
		TextView type; // 类型
		TextView content; // 内容
	}

}
