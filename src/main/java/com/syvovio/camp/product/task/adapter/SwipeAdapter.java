/*
 * Binds SubTaskDetailBean items to rw_subtask_item rows. The title goes in one text, and the end
 * time followed by two spaces and the executor's name goes in the other. Each row's item_right
 * area is sized to rightWidth pixels, and a tap on it is passed with the row position to the
 * listener set through setOnRightItemClickListener.
 */
package com.syvovio.camp.product.task.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvovio.camp.R;
import com.syvovio.camp.product.task.bean.SubTaskDetailBean;
import com.syvovio.camp.product.task.utils.Cst;

import java.util.List;

/**
 * 新建任务的子任务列表：左边是子任务（标题、截止时间和执行人），右边是滑开后才看见的删除按钮
 */
public class SwipeAdapter extends BaseAdapter {
	private final Context context;
	private final List<SubTaskDetailBean> data;
	/**
	 * Width in pixels given to the right area of every row.
	 */
	private final int rightWidth;
	/**
	 * May be null. Taps on the right area are then ignored.
	 */
	private onRightItemClickListener listener;

	public SwipeAdapter(Context context, List<SubTaskDetailBean> data, int rightWidth) {
		this.context = context;
		this.data = data;
		this.rightWidth = rightWidth;
	}

	public void setOnRightItemClickListener(onRightItemClickListener listener) {
		this.listener = listener;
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
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.rw_subtask_item, parent, false);
		}
		// Resets the scroll so that a recycled row that was swiped open shows closed again.
		convertView.scrollTo(0, 0);
		View right = convertView.findViewById(R.id.item_right);
		// Set on every bind so the right area keeps rightWidth and the full row height. These
		// LinearLayout params require item_right's parent to be a LinearLayout.
		right.setLayoutParams(new LinearLayout.LayoutParams(rightWidth, LinearLayout.LayoutParams.MATCH_PARENT));
		SubTaskDetailBean subTask = data.get(position);
		((TextView) convertView.findViewById(R.id.title)).setText(subTask.getSubTask_title());
		((TextView) convertView.findViewById(R.id.deadline_str)).setText(
				Cst.getTimeString(subTask.getSubtask_endTime()) + "  " + subTask.getTask_executor_name());
		// A new listener on each bind captures this call's position, so a recycled row reports its
		// current position and not the one it was first built for.
		right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onRightItemClick(v, position);
				}
			}
		});
		return convertView;
	}

	public interface onRightItemClickListener {
		void onRightItemClick(View v, int position);
	}
}
