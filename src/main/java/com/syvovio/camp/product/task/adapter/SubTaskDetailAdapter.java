/*
 * Binds a list of sub-task beans to rows showing the executor's avatar and name, the title, a
 * formatted end time and a state label. When taskType is 1, tapping a row opens
 * SubTaskDetailActivity for that bean, and rows in state 2 show a confirm button. The confirm
 * button POSTs a change to state 3 and, on a success code, updates the same bean and redraws the
 * list. The user id sent with that request is read once, at construction, from shared preferences.
 */
package com.syvovio.camp.product.task.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.syvovio.camp.R;
import com.syvovio.camp.common.modules.CircleImage;
import com.syvovio.camp.common.utils.SysUtil;
import com.syvovio.camp.common.utils.UserUtil;
import com.syvovio.camp.product.task.bean.SubTaskDetailBean;
import com.syvovio.camp.product.task.main.SubTaskDetailActivity;
import com.syvovio.camp.product.task.main.TaskDetailActivity;
import com.syvovio.camp.product.task.utils.Cst;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.List;

/**
 * 任务详情中子任务列表的adapter
 */
public class SubTaskDetailAdapter extends BaseAdapter {
	private Context mcontext;
	private List<SubTaskDetailBean> subTaskList;
	/**
	 * Read once in the constructor from the "USER_ID" preference, with an empty-string default,
	 * and sent as user_id in the state-change request.
	 */
	private String userId;
	/**
	 * Value 1 enables row clicks and the confirm button; any other value hides the confirm button
	 * with GONE.
	 */
	private int taskType;
	private String parentId;
	
	public SubTaskDetailAdapter(Context context, List<SubTaskDetailBean> data, int task_type, String parent_id){
		mcontext = context;
		subTaskList = data;
		taskType = task_type;
		parentId = parent_id;
		userId = SysUtil.getSp().getString("USER_ID", "");
		// The list passed in is cleared in place, so the caller's own list object also loses its
		// items; rows appear only after setNewList supplies data.
		if(taskType == 2 && subTaskList != null){
			subTaskList.clear();
		}
	}
	
	/**
	 * Stores the caller's list reference rather than a copy; null is accepted because getCount
	 * treats it as zero rows.
	 */
	public void setNewList( List<SubTaskDetailBean> data){
		subTaskList = data;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return subTaskList == null ? 0 : subTaskList.size();
	}

	@Override
	public Object getItem(int position) {
		// Out-of-range positions return null instead of throwing.
		return (position < 0 || position >= getCount()) ? null : subTaskList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The list is read directly here, which relies on the list view asking only for positions
		// below getCount.
		final SubTaskDetailBean task = subTaskList.get(position);
		if(convertView == null){
			ViewHolder viewHolder = new ViewHolder();
			convertView =LayoutInflater.from(mcontext).inflate(R.layout.rw_detail_sub_task_item, null);
			viewHolder.img = (CircleImage) convertView.findViewById(R.id.rw_detail_sub_task_item_img);
			viewHolder.name = (TextView) convertView.findViewById(R.id.rw_detail_sub_task_item_name);
			viewHolder.title = (TextView) convertView.findViewById(R.id.rw_detail_sub_task_item_title);
			viewHolder.time = (TextView) convertView.findViewById(R.id.rw_detail_sub_task_item_time);
			viewHolder.state = (TextView) convertView.findViewById(R.id.rw_detail_sub_task_item_state);
			viewHolder.confirm = (TextView) convertView.findViewById(R.id.rw_detail_sub_task_item_confirm);
			viewHolder.layout = (LinearLayout) convertView.findViewById(R.id.rw_detail_sub_task_item_layout);
			
			// Content is bound on both fresh and recycled rows, because a recycled row still shows
			// the previous bean.
			setItemContent( viewHolder, task);
			convertView.setTag(viewHolder);
		}else{
			ViewHolder viewHolder = (ViewHolder) convertView.getTag();
			setItemContent( viewHolder, task);
		}
		
		return convertView;
	}

	private void setItemContent(ViewHolder viewHolder, final SubTaskDetailBean task) {
		// The avatar is loaded only when an executor id exists; otherwise the image view is left
		// as it was.
		if(task.getTask_executor_id() != null){
	        UserUtil.displaySSOUserIcon(mcontext, viewHolder.img, task.getTask_executor_id(), task.getTask_executor_name());
	    }
        viewHolder.name.setText(task.getTask_executor_name());
        
        viewHolder.title.setText(task.getSubTask_title());
       
        String sFormat = mcontext.getResources().getString(R.string.rw_detail_subtask_endtime);
        // The resource string is a format pattern that receives the converted end time, so the
        // surrounding wording comes from resources.
        String time = String.format(sFormat, Cst.getTimeString(task.getSubtask_endTime()));
        viewHolder.time.setText(time);
        
        int state = task.getSubtask_state();
        // The label is forced visible, but its text and background change only when Cst returns
        // something other than -1; an unmapped state keeps whatever the row showed before.
        viewHolder.state.setVisibility(View.VISIBLE);
        if( Cst.getTaskStateText(state) != -1)
        	viewHolder.state.setText(Cst.getTaskStateText(state));
       
        if( Cst.getTaskStateBg(state) != -1)
        	viewHolder.state.setBackgroundResource(Cst.getTaskStateBg(state));
        
        // Listeners are attached again on every bind so that each one captures the bean now shown,
        // not the one a recycled row held earlier.
        if(taskType == 1){ //我分配的
        	viewHolder.layout.setOnClickListener(new View.OnClickListener() {	//点击列表条目，进入子任务详情
    			@Override
    			public void onClick(View v) {
    				enterSubTaskDetail(task);
    			}
    		});

        	// INVISIBLE keeps the button's space in rows with other states, while the else branch
        	// below uses GONE to remove it entirely.
        	if(task.getSubtask_state() == 2){	//待确认
        		viewHolder.confirm.setVisibility(View.VISIBLE);
        		viewHolder.confirm.setOnClickListener(new View.OnClickListener() {	//点击确认,子任务状态变为已完成
    	    			@Override
    	    			public void onClick(View v) {
    	    				changeTaskState(task);
    	    			}
    	    		});
        	} else
        		viewHolder.confirm.setVisibility(View.INVISIBLE);
        	
        }else {	//我的任务
        	viewHolder.confirm.setVisibility(View.GONE);
        }
        
	}

	/**
	 * 我分配的子任务，确认操作。
	 * @param subTask 要更新的子任务 
	 */
	protected void changeTaskState(final SubTaskDetailBean subTask){
		// Without a connection the method returns without sending anything and leaves the row as
		// it is.
		if(!Cst.isConnect(mcontext)){
			return;
		}
		
		HttpUtils httpUtils = SysUtil.getHttpUtils();
		JSONObject obj = new JSONObject();
		obj.put("task_id", subTask.getSubTask_id());	//要改变状态的任务id 
		obj.put("user_id", userId);
		obj.put("position_info", subTask.getTask_executor_address());	//执行人地点
		// The target state is fixed at 3 whatever the current state is.
		obj.put("task_state", 3);	//任务状态，确认，变为已完成 3
		obj.put("task_type", taskType);	//任务类型
		RequestParams params = SysUtil.getJsonParams(obj.toString());
		httpUtils.send(HttpRequest.HttpMethod.POST, SysUtil.getUrl("rw_change_state"), params, 
				new RequestCallBack<String>() {
	                @Override
	                public void onFailure(HttpException exception, String msg) {
	                	Cst.showToast(mcontext, "改变任务状态失败");
	                }
	                @Override
	                public void onSuccess(ResponseInfo<String> response) {
	                    try {
	                    	Cst.log(" result="+response.result);
	                    	JSONObject json = JSONObject.parseObject(response.result);
	                    	int rt = json.getIntValue("code");
	                    	// Only SUCCESS_CODE changes the bean; other codes and parse exceptions
	                    	// leave the row unchanged without a toast, and only transport failures
	                    	// show one.
	                    	if( rt == Cst.SUCCESS_CODE ){
	                    		// The bean is the same object held in the list, so the redraw
	                    		// shows the new state label and, as the state is no longer 2,
	                    		// hides the confirm button.
	                    		subTask.setSubtask_state(3);
	                    		notifyDataSetChanged();
	                    	}	
	                    } catch (Exception e) {
	                    	e.printStackTrace();
	                    }
	                }
	            });		
	}	
	
	
	/**
	 * 进入子任务详情页
	 * @param task
	 */
	protected void enterSubTaskDetail(SubTaskDetailBean task) {
		Intent it = new Intent();
		// Putting the bean in an Intent extra requires SubTaskDetailBean to be Serializable or
		// Parcelable.
		it.setClass(mcontext, SubTaskDetailActivity.class);
		it.putExtra("subTask_detail", task);
	 	it.putExtra("task_type", taskType);
	 	it.putExtra("parentId", parentId);
	 	// The activity is started only when the context is a TaskDetailActivity, so the result
	 	// with request code 5 returns there; from any other context the tap does nothing.
	 	if(mcontext instanceof TaskDetailActivity){
	 		((TaskDetailActivity)mcontext).startActivityForResult(it, 5);
	 	}
	}

	/**
	 * Cached view lookups, stored as the row's tag so recycled rows skip findViewById.
	 */
	class ViewHolder{
		CircleImage img;	//执行人头像
		TextView name;	//执行人姓名
		TextView title;	//子任务标题
		TextView time;	//任务结束时间
		TextView state;	//任务状态
		TextView confirm;	//确认按钮
		LinearLayout layout;	//子任务条目
	}
}
