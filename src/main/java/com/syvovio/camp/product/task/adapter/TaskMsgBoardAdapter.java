/*
 * Holds task messages in its own list and shows each one as a chat bubble. The right-side layout
 * is used when the message's user id matches the given user id, and the left-side layout
 * otherwise. Single messages are appended and lists are prepended. getLatestTwoMessage returns the
 * last two entries.
 */
package com.syvovio.camp.product.task.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.syvovio.camp.R;
import com.syvovio.camp.common.modules.CircleImage;
import com.syvovio.camp.common.utils.UserUtil;
import com.syvovio.camp.product.task.bean.TaskMsgBean;
import com.syvovio.camp.product.task.utils.Cst;

import java.util.ArrayList;
import java.util.List;

public class TaskMsgBoardAdapter extends BaseAdapter {
	/**
	 * addData appends to the end while insertList puts entries at the front, so list order depends
	 * on which method fed it.
	 */
	private ArrayList<TaskMsgBean> msgList = new ArrayList<TaskMsgBean>();
	private Context mcontext;
	private String userId;

	/**
	 * userId is assigned after addData, which is harmless because the id is read only in getView.
	 */
	public TaskMsgBoardAdapter(Context context, TaskMsgBean data, String user_id) {
		mcontext = context;
		addData(data);
		userId = user_id;
	}
	
	public TaskMsgBoardAdapter(Context context, List<TaskMsgBean> list, String user_id) {
		mcontext = context;
		insertList(list);
		userId = user_id;
	}

	public void addData(TaskMsgBean bean) {
		msgList.add(bean);
		notifyDataSetChanged();	
	}
	
	public void insertList( List<TaskMsgBean> list){
		if(list != null)
			msgList.addAll(0, list);
		notifyDataSetChanged();	
	}
	
	public void clear(){
		msgList.clear();
		notifyDataSetChanged();	
	}

	@Override
	public int getCount() {
		return msgList.size();
	}

	@Override
	public Object getItem(int position) {
		return msgList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TaskMsgBean msg_item = msgList.get(position);
		// convertView is ignored and a new row is inflated each time, because the same position
		// may need either the left or the right layout.
		ViewHolder viewHolder = new ViewHolder();
		View view = null;
		// Assumes every message has a non-null user id.
		if (msg_item.getUser_id().equals(userId)) {
			view = LayoutInflater.from(mcontext).inflate(R.layout.rw_detail_msg_right, null);
		} else {
			view = LayoutInflater.from(mcontext).inflate(R.layout.rw_detail_msg_left, null);
		}

		viewHolder.img = (CircleImage) view.findViewById(R.id.rw_detail_msg_img);
		viewHolder.time = (TextView) view.findViewById(R.id.rw_detail_msg_time);
		viewHolder.msg = (TextView) view.findViewById(R.id.rw_detail_msg_content);
		setItemContent(viewHolder, msg_item);

		view.setTag(viewHolder);
		return view;
	}

	private void setItemContent(ViewHolder holder, TaskMsgBean item) {
	    // The avatar is loaded only when both the id and the name are present.
	    if(item.getUser_id() != null && item.getUser_name() != null){
	        UserUtil.displaySSOUserIcon(mcontext, holder.img, item.getUser_id(), item.getUser_name());
	    }
	    
		holder.time.setText(Cst.getTimeString(item.getMsg_time()));
		holder.msg.setText(item.getMsg_content());
	}

	/**
	 * 获得最新的两条留言
	 * @return
	 */
	public ArrayList<TaskMsgBean> getLatestTwoMessage(){
		ArrayList<TaskMsgBean> list = new ArrayList<TaskMsgBean>();
		if( msgList != null && !msgList.isEmpty()){
			int len = msgList.size();
			// With five messages, i is 3 and subList(3, 5) copies the last two; with two or fewer,
			// the whole list is copied.
			int i = len <= 2 ? 0 : (len -2) ;
			list.addAll( msgList.subList( i, len) );
		}
		Cst.log(list.toString());
		return list;
	}
	class ViewHolder {
		CircleImage img; // 头像
		TextView time; // 日期
		TextView msg; // 信息内容
	}

}
