/*
 * Shows one task's details, fetched from the server using the id in the launching intent, and lets
 * the user change its state, deadline, labels and reminder, add subtasks or dispatch it again.
 * Data loads in onResume through getData. Its success handler calls parseOtherSubList,
 * fillTaskBaseInfo, loadRelatedTask and setNewStateAndLocation in that order, because each later
 * step reads curSubTask, sublist or subAdapter set by an earlier one. The integer taskType from
 * the intent (1 or 2) picks which rows, buttons and state values apply. Results from child screens
 * come back through onActivityResult under request codes 1 to 6. Reminders are kept locally
 * through DataHelper, which is opened in initUI and closed in onDestroy.
 */
package com.syvovio.camp.product.task.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.syvovio.camp.R;
import com.syvovio.camp.common.modules.CircleImage;
import com.syvovio.camp.common.utils.SysUtil;
import com.syvovio.camp.common.utils.UserUtil;
import com.syvovio.camp.product.task.adapter.SubTaskDetailAdapter;
import com.syvovio.camp.product.task.bean.Label;
import com.syvovio.camp.product.task.bean.SubTaskDetailBean;
import com.syvovio.camp.product.task.bean.TaskDetailBean;
import com.syvovio.camp.product.task.bean.TaskMsgBean;
import com.syvovio.camp.product.task.bean.TaskSrc;
import com.syvovio.camp.product.task.callback.TimeChangeCallBack;
import com.syvovio.camp.product.task.db.DataHelper;
import com.syvovio.camp.product.task.fragment.TaskMsgBoardFragment;
import com.syvovio.camp.product.task.utils.Cst;
import com.syvovio.camp.product.task.utils.LocationFactory;
import com.syvovio.camp.product.task.utils.TaskDialogFactory;
import com.syvovio.camp.product.task.utils.TaskDialogFactory.OnDialogBtnClickListener;
import com.syvovio.camp.product.task.view.NoScrollListView;
import com.syvovio.camp.product.task.view.PopupTimePicker;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;
import com.lidroid.xutils.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Most handlers read taskInfo without a null check, so they depend on getData having succeeded
 * first; that is why click listeners for the buttons, alarm and tag rows are attached only once
 * data has loaded.
 */
@SuppressLint("NewApi")
public class TaskDetailActivity extends Activity implements OnClickListener{
	/**
	 * taskId stays null when the intent has no "task_id" extra, and then onResume never loads
	 * anything.
	 */
	private String taskId,userId;
	private ScrollView sv;
	private RelativeLayout titleLayout;
	private TextView taskTitleTv,taskState1Tv,taskState2Tv;
	private LinearLayout levelLayout,contentLayout,bottomLayout,
			timeLayout,remarkLayout,relatedTaskLayout;
	private RelativeLayout alarmRlayout,tagRlayout,endTimeRlayout,executorRlayout;
	private TextView alarmContent,tagContent,timeContent;
	private TextView relatedTitleTv;
	private LinearLayout relatedNameLayout,relatedContentLayout;
	private TextView completeTv,functionTv;
	private NoScrollListView subListView;
	private SubTaskDetailAdapter subAdapter;
	/**
	 * Assigned only in getData's success handler; onResume fetches again only while this is still
	 * null.
	 */
	private TaskDetailBean taskInfo;
	private TaskMsgBoardFragment msgFragment;
	private DataHelper db;
	/**
	 * Reminder text for this task, read from the local database in fillTaskBaseInfo and replaced
	 * by the result of the notice settings screen.
	 */
	private String curNoteStr;
	/**
	 * When true, onDestroy deletes the local reminder stored for taskId.
	 */
	private boolean isFromMessage;
	/**
	 * "Add subtask" footer row; created only by the type 1 branch of loadRelatedTask, and only
	 * when the task state is neither 3 nor 4.
	 */
	private RelativeLayout footView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rw_detail);
		// Falls back to an empty user id when none is stored in shared preferences.
		userId = SysUtil.getSp().getString("USER_ID", "");
		if(getIntent().getStringExtra("task_id")!= null){			
			taskId = getIntent().getStringExtra("task_id");
		}
		// Defaults to 1 when the extra is missing; nearly every branch below compares it with 1 or
		// 2.
		taskType = getIntent().getIntExtra("task_type", 1);
		isFromMessage = getIntent().getBooleanExtra("isFromMessage",false);
		initUI();
		// Looked up after setContentView; getData later passes it the loaded task id, and request
		// code 6 refreshes its messages.
		msgFragment = (TaskMsgBoardFragment)getFragmentManager().findFragmentById(
				R.id.rw_detail_msg_fragment);
		
	}
	/**
	 * Returns -1 until the task has loaded.
	 */
	public int getTaskLevel(){
		return taskInfo!= null ? taskInfo.getTask_level() : -1;
	}
	private void initUI() {
		findViewById(R.id.rw_detail_back).setOnClickListener(this);
		sv = (ScrollView)findViewById(R.id.rw_detail_scrollview);
		titleLayout = (RelativeLayout)findViewById(R.id.rw_detail_title);
		taskTitleTv = (TextView)findViewById(R.id.rw_detail_task_title);
		taskState1Tv = (TextView)findViewById(R.id.rw_detail_task_state1);
		taskState2Tv = (TextView)findViewById(R.id.rw_detail_task_state2);
		levelLayout = (LinearLayout)findViewById(R.id.rw_detail_task_level);
		contentLayout = (LinearLayout)findViewById(R.id.rw_detail_task_content);
		timeLayout = (LinearLayout)findViewById(R.id.rw_detail_task_time);
		remarkLayout = (LinearLayout)findViewById(R.id.rw_detail_task_remark);
		alarmRlayout = (RelativeLayout)findViewById(R.id.rw_detail_task_alarm);
		tagRlayout = (RelativeLayout)findViewById(R.id.rw_detail_task_tag);
		endTimeRlayout = (RelativeLayout)findViewById(R.id.rw_detail_task_end_time);
		alarmContent = (TextView)alarmRlayout.findViewById(R.id.rw_detail_set_item_content);
		tagContent = (TextView)tagRlayout.findViewById(R.id.rw_detail_set_item_content);
		timeContent = (TextView)endTimeRlayout.findViewById(R.id.rw_detail_set_item_content);
		executorRlayout = (RelativeLayout)findViewById(R.id.rw_detail_task_executor);
		relatedTaskLayout = (LinearLayout)findViewById(R.id.rw_detail_related_task);
		relatedTitleTv = (TextView)findViewById(R.id.rw_detail_related_title);
		relatedNameLayout = (LinearLayout)findViewById(R.id.rw_detail_related_name);
		relatedContentLayout = (LinearLayout)findViewById(R.id.rw_detail_related_content);
		subListView = (NoScrollListView)findViewById(R.id.rw_detail_subtask_listview);
		completeTv = (TextView)findViewById(R.id.rw_detail_complete);
		functionTv = (TextView)findViewById(R.id.rw_detail_function);
		bottomLayout = (LinearLayout)findViewById(R.id.rw_detail_bottom);
		// Must run after the lookups above because it writes the fixed row labels into those
		// layouts.
		initFixedUI();
		// For type 2 the function button opens the new-task screen to dispatch the task again,
		// rather than cancelling it.
		if(taskType == 2){
			functionTv.setText("再分派");
		}
		// Opened here and closed in onDestroy; fillTaskBaseInfo, saveAlarm and
		// uploadStateAndLocation all use it.
		db = new DataHelper(this);
	}
	/**
	 * State a task or subtask has before anyone acts on it; setNewStateAndLocation reacts to it
	 * and createSubBean assigns it.
	 */
	private static final int TASK_STATE_NEW = 0;
	/**
	 * Re-renders the state badges and the bottom buttons; it runs on first load and again after
	 * every successful state upload. A dispatched task (is_dispatch 1) uses the first badge for
	 * the dispatch marker and moves the state text to the second badge.
	 */
	private void setTaskState(TaskDetailBean bean) {
		TextView txtView = taskState1Tv;
		if(bean.getIs_dispatch() == 1){
			txtView.setText("派");
			txtView.setBackgroundResource(R.drawable.rw_state_dispatch);
			taskState2Tv.setVisibility(View.VISIBLE);
			txtView = taskState2Tv;
		}
		// For type 2, states below 1 are shown as 1; for example, state 0 displays the text and
		// background of state 1.
		int state = getShowTaskState();
		if(taskType == 2 && state < 1){
			state = 1;
		}
		int txt = Cst.getTaskStateText(state);
		// Cst returns -1 when a state has no text, and in that case the badge is hidden.
		if(txt != -1){
			txtView.setText(txt);
			if(Cst.getTaskStateBg(state)!= -1 ){
				txtView.setBackgroundResource(Cst.getTaskStateBg(state));
			}
			txtView.setVisibility(View.VISIBLE);
		}else{
			txtView.setVisibility(View.GONE);
		}
		completeTv.setOnClickListener(this);
		// In type 2 without operator dispatch the function button is disabled and hidden, so it
		// never receives a listener.
		if(taskType == 2 && bean.getIs_operator_dispatch() == 0){
			functionTv.setEnabled(false);
			functionTv.setVisibility(View.GONE);
		}else{
			functionTv.setOnClickListener(this);
		}
		setBtnIsEnabled(state);
	}
	/**
	 * States 3 and 4 lock the page: both buttons are disabled, the bottom bar is hidden, the
	 * add-subtask footer is removed and the deadline row is disabled. Type 2 at state 2 only
	 * disables the buttons and hides the bar. Other states show the bar, but buttons disabled
	 * earlier stay disabled until refreshUI re-enables them.
	 */
	private void setBtnIsEnabled(int state) {
		if(state == 4 || state == 3){
			completeTv.setEnabled(false);
			functionTv.setEnabled(false);
			bottomLayout.setVisibility(View.GONE);
			// Guards removeFooterView so it runs only when a footer was actually added, which
			// happens only in the type 1 subtask list.
			if(subListView.getFooterViewsCount() > 0){
				subListView.removeFooterView(footView);
			}
			endTimeRlayout.setEnabled(false);
		}else if(taskType == 2 && state == 2){
			completeTv.setEnabled(false);
			functionTv.setEnabled(false);
			bottomLayout.setVisibility(View.GONE);
		}else{
			bottomLayout.setVisibility(View.VISIBLE);
		}
		// The tag row stays clickable in every state, including finished ones.
		tagRlayout.setOnClickListener(this);
	}
	/**
	 * Must run after parseOtherSubList, because curSubTask decides whether the task or one of its
	 * subtasks fills the rows.
	 */
	private void fillTaskBaseInfo(TaskDetailBean bean) {	
		titleLayout.setBackgroundResource(Cst.getTaskLevelColor(bean.getTask_level()));			
		setTaskState(bean);
		curNoteStr = db.getRemindString(taskId);
		int txt = Cst.getTaskLevelName(bean.getTask_level());
		if(txt != -1){
			((TextView)levelLayout.findViewById(R.id.rw_detail_base_item_info)).setText(txt);
		}
		String content = bean.getTask_content();
		String start_time = bean.getTask_start_time();
		String end_time = bean.getTask_end_time();
		taskTitleTv.setText(getShowTaskTitle());
		// When a subtask is shown, its content, end time and labels replace the task's and the
		// remark row is hidden. Its start time is used only when it is non-null; otherwise the
		// parent task's start time is kept.
		if(curSubTask != null){
			remarkLayout.setVisibility(View.GONE);
			content = curSubTask.getSubTask_content();
			if(curSubTask.getSubtask_startTime() != null){
				start_time = curSubTask.getSubtask_startTime();
			}
			end_time = curSubTask.getSubtask_endTime();
			setLabels(curSubTask.getTask_label());
		}else{
			if(bean.getTask_remark() != null && !bean.getTask_remark().isEmpty()){
				((TextView)remarkLayout.findViewById(R.id.rw_detail_base_item_info)).setText(bean.getTask_remark());
			}
			setLabels(bean.getTask_label());
		}
		
		((TextView)contentLayout.findViewById(R.id.rw_detail_base_item_info)).setText(content);
		((TextView)timeLayout.findViewById(R.id.rw_detail_base_item_info)).setText(Html.fromHtml(Cst.getTimeString(start_time, end_time)));
		
		alarmContent.setText(curNoteStr);
		// Mode 3 viewed as type 1 hides both the deadline and the alarm rows. Otherwise the alarm
		// row is clickable, and the deadline can be edited only for type 1.
		if(bean.getTask_mode() == 3 && taskType == 1){
			endTimeRlayout.setVisibility(View.GONE);
			alarmRlayout.setVisibility(View.GONE);
		}else{
			alarmRlayout.setOnClickListener(this);
			if(taskType == 1){
				endTimeRlayout.setOnClickListener(this);
			}
			String time = Cst.getTimeString(end_time);
			timeContent.setText(time);
		}
	}
	/**
	 * Joins label names with commas and trims the trailing comma; for example, labels "A" and "B"
	 * build "A,B," and display "A,B". A null or empty list clears the text.
	 */
	private void setLabels(List<Label> list) {
		if(list != null && !list.isEmpty()){
			String label = "";
			for(Label item : list){
				label += item.getLabel_name()+",";
			}
			if(label.endsWith(",")){
				label = label.substring(0, label.length() -1);
			}
			tagContent.setText(label);
		}else{
			tagContent.setText("");
		}
	}
	private void initFixedUI(){
		((TextView)levelLayout.findViewById(R.id.rw_detail_base_item_name)).setText(R.string.rw_detail_level);
		((TextView)contentLayout.findViewById(R.id.rw_detail_base_item_name)).setText(R.string.rw_detail_task_content);
		((TextView)timeLayout.findViewById(R.id.rw_detail_base_item_name)).setText(R.string.rw_detail_task_time);
		((TextView)remarkLayout.findViewById(R.id.rw_detail_base_item_name)).setText(R.string.rw_detail_remark);
		((TextView)alarmRlayout.findViewById(R.id.rw_detail_set_item_label)).setText(R.string.rw_detail_alarm);
		((TextView)tagRlayout.findViewById(R.id.rw_detail_set_item_label)).setText(R.string.rw_detail_tag);
		((TextView)endTimeRlayout.findViewById(R.id.rw_detail_set_item_label)).setText(R.string.rw_detail_deadline);
		((TextView)relatedNameLayout.findViewById(R.id.rw_detail_base_item_name)).setText(R.string.rw_detail_task_name);
		((TextView)relatedContentLayout.findViewById(R.id.rw_detail_base_item_name)).setText(R.string.rw_detail_task_content);
	}
	/**
	 * Returning from a child activity does not reload data, because taskInfo is already set;
	 * request code 5 calls getData explicitly when a reload is needed.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if(taskInfo == null && taskId != null && !taskId.isEmpty()){
			getData();
		}
	}
	/**
	 * Stops any pending location request, drops the reminder if the screen was opened from a
	 * message, then closes the database.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(locFactory != null){
			locFactory.stopLocation();
		}
		if(db != null){
			if(isFromMessage){
				db.delRemindData(taskId);
			}
			db.Close();
		}
	}
	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.rw_detail_back:
			finish();
			break;
		// Request 1: the result carries the new notice string, which is checked against the
		// deadline before it is saved.
		case R.id.rw_detail_task_alarm:
			intent = new Intent().setClass(this, TaskNoticeSettingActivity.class);
			intent.putExtra("task", taskInfo);
			intent.putExtra("notice", curNoteStr);
			startActivityForResult(intent, 1);
			break;
		// Request 2: sends a copy of the labels of the shown subtask, or of the task, as an
		// ArrayList so it can travel as a serializable extra.
		case R.id.rw_detail_task_tag:
			intent = new Intent().setClass(this, TaskLabelSettingActivity.class);
			ArrayList<Label> list = new ArrayList<>();
			if(curSubTask!= null){
				if(curSubTask.getTask_label() != null){
					list.addAll(curSubTask.getTask_label());
				}
			}else if(taskInfo != null && taskInfo.getTask_label() != null){
				list.addAll(taskInfo.getTask_label());
			}
			intent.putExtra("label", list);
			startActivityForResult(intent, 2);
			break;
		case R.id.rw_detail_task_end_time:
			// The picker writes the chosen time into timeContent and reports it through callBack,
			// which calls modifyTaskTime.
			PopupTimePicker tp = new PopupTimePicker(this, callBack);
			FrameLayout layout = (FrameLayout)findViewById(R.id.rw_detail_change_time_layout);
			tp.addTimePicker(layout, timeContent,Cst.SDF);
			break;
		// Type 2 reports state 2 and type 1 reports state 3. In mode 3, if the task state is not 2
		// yet, type 1 first asks the user to confirm.
		case R.id.rw_detail_complete:
			if(taskType == 2){
				uploadStateAndLocation(taskInfo,2,"");
			}else if(taskType == 1){
				if(taskInfo.getTask_mode() == 3 && taskInfo.getTask_state() != 2){
					TaskDialogFactory.getInstance().dialogWithOkCancel(this, "任务接收人还没有确认完成，是否确认完成？", new OnDialogBtnClickListener() {
						@Override
						public void handle() {
							uploadStateAndLocation(taskInfo,3,"");
						}
					}, null);
				}else{
					uploadStateAndLocation(taskInfo,3,"");
				}
			}
			break;
		// Type 2 opens the new-task screen under request 4, passing the subtask id as parent when
		// a subtask is shown; type 1 asks for confirmation and then uploads state 4.
		case R.id.rw_detail_function:
			if(taskType == 2){
				Intent it = new Intent(this, NewTaskActivity.class);
				String task_title = getShowTaskTitle();
				String task_content;
				if(curSubTask == null){
					task_content = taskInfo.getTask_content();
				}else{
					task_content = curSubTask.getSubTask_content();
				}
				String parentId = curSubTask == null ? taskInfo.getTask_id() : curSubTask.getSubTask_id();
				it.putExtra("task_title", task_title);
				it.putExtra("task_content", task_content);
				it.putExtra("task_level", taskInfo.getTask_level());
				it.putExtra("parent_id", parentId);
				startActivityForResult(it, 4);
			}else if(taskType == 1){
				//取消任务
				TaskDialogFactory.getInstance().dialogWithOkCancel(this, "是否确认取消任务？", new OnDialogBtnClickListener() {
					@Override
					public void handle() {
						uploadStateAndLocation(taskInfo,4,"");
					}
				}, null);
			}
			break;
		// Toggles the other-subtask list: an adapter with zero rows means the list is collapsed,
		// so sublist is refilled from otherSubList; otherwise sublist is cleared.
		case R.id.rw_other_tasks_head_arrow:
			if(subAdapter.getCount() == 0){
				((ImageView)v).setImageResource(R.drawable.rw_pack_up);
				sublist.addAll(otherSubList);
			}else{
				((ImageView)v).setImageResource(R.drawable.rw_pack_down);
				sublist.clear();
			}
			subAdapter.notifyDataSetChanged();
			break;
		default:
			break;
		}
		
	}
	/**
	 * Passes null labels, so only the deadline is sent.
	 */
	private void modifyTaskTime(String time){
		modifyTaskInfo(time,null);
	}
	/**
	 * The deadline is sent only when non-empty. A non-null label list is always sent, so an empty
	 * one clears the labels; on success it replaces the local labels.
	 */
	protected void modifyTaskInfo(String time,List<Label> labels) {
		// Does nothing while offline, and no message is shown.
		if(Cst.isConnect(this)){
			HttpUtils httpUtils = SysUtil.getHttpUtils();
			JSONObject obj = new JSONObject();
			obj.put("user_id", userId);
			obj.put("task_id", taskId);
			if(time != null && !time.isEmpty()){				
				obj.put("task_end_date", time);
			}
			if(labels != null){
				JSONArray jarr = new JSONArray();
				for(Label tmp : labels){
					JSONObject jobj = new JSONObject();
					jobj.put("task_label_id", tmp.getId());
					jarr.add(jobj);
				}
				obj.put("task_label", jarr);
			}
			RequestParams params = SysUtil.getJsonParams(obj.toString());
			Cst.log(obj.toString());
			httpUtils.send(HttpMethod.POST, SysUtil.getUrl("rw_modify_task"), params, new RequestCallBack<String>() {
				
				@Override
				public void onFailure(HttpException exception, String msg) {
					Cst.showToast(TaskDetailActivity.this, msg);
				}
				
				@Override
				public void onSuccess(ResponseInfo<String> response) {
					try {						
						Cst.log("result="+response.result);
						JSONObject jsonObject = JSONObject.parseObject(response.result);
						// On success a new deadline goes through saveAlarm, which updates the
						// local end time, the time row and the stored reminder, and the labels are
						// stored on the shown subtask or on the task.
						if (jsonObject.getIntValue("code") == Cst.SUCCESS_CODE) {
							if(time != null && !time.isEmpty()){								
								saveAlarm(time);
							}
							if(labels != null){
								if(curSubTask != null){
									curSubTask.setTask_label(labels);
								}else{									
									taskInfo.setTask_label(labels);
								}
							}
							Cst.showToast(TaskDetailActivity.this,"修改成功！");
						} else if (jsonObject.containsKey("msg")) {
							Cst.showToast(TaskDetailActivity.this, jsonObject.getString("msg"));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					
				}
			});
		}
		
	}
	/**
	 * Shows the progress dialog; both callbacks hide it before doing anything else.
	 */
	private void getData() {
		if(Cst.isConnect(this)){
			Cst.showDialog(this);
			HttpUtils httpUtils = SysUtil.getHttpUtils();
			JSONObject obj = new JSONObject();
			obj.put("task_id", taskId);
			obj.put("user_id", userId);
			RequestParams params = SysUtil.getJsonParams(obj.toString());
			httpUtils.send(HttpMethod.POST, SysUtil.getUrl("rw_detail"), params, new RequestCallBack<String>() {
				
				@Override
				public void onFailure(HttpException exception, String msg) {
					Cst.hideDialog();
					Cst.showToast(TaskDetailActivity.this, msg);
				}
				
				@Override
				public void onSuccess(ResponseInfo<String> response) {
					Cst.hideDialog();
					try {						
						Cst.log("result="+response.result);
						JSONObject jsonObject = JSONObject.parseObject(response.result);
						if (jsonObject.getIntValue("code") == Cst.SUCCESS_CODE) {
							JSONObject obj = jsonObject.getJSONObject("data");
							// If the payload cannot be converted, taskInfo stays null and onResume
							// will try again next time.
							taskInfo = JSONObject.toJavaObject(obj, TaskDetailBean.class);
							if(taskInfo != null){
								// Order matters: curSubTask and otherSubList must be set before
								// the rows and list are filled, and the automatic state upload
								// comes last because it reads the shown state.
								parseOtherSubList(taskInfo);
								fillTaskBaseInfo(taskInfo);
								loadRelatedTask(taskInfo);
								setNewStateAndLocation(taskInfo);
								msgFragment.setTaskId(taskInfo.getTask_id());
							}					
						} else if (jsonObject.containsKey("msg")) {
							Cst.showToast(TaskDetailActivity.this, jsonObject.getString("msg"));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					
				}
			});
		}
		
	}
	/**
	 * A type 2 item still at state 0 is marked state 1 at once using the stored executor address.
	 * A location listener is also created, and it uploads state 1 again with the address of a
	 * network-based fix.
	 */
	private void setNewStateAndLocation(TaskDetailBean bean) {
		int state = getShowTaskState();
		if(taskType == 2 && state == TASK_STATE_NEW){
			if(locFactory == null){
				locFactory = new LocationFactory(this, new MyLocationListener());
			}
			uploadStateAndLocation(taskInfo,1,"");
		}
		
	}
	/**
	 * Created only in setNewStateAndLocation; stopped after the first fix and again in onDestroy.
	 */
	private LocationFactory locFactory = null;
	/**
	 * Subtasks whose id differs from taskId; filled only for mode 3 when taskType is not 1.
	 */
	private ArrayList<SubTaskDetailBean> otherSubList = new ArrayList<SubTaskDetailBean>();
	/**
	 * Non-null when the intent's id names one of the task's subtasks; then title, state, content,
	 * times and labels are read from it instead of from taskInfo.
	 */
	private SubTaskDetailBean curSubTask = null;
	/**
	 * Example: subtasks a, b and c with taskId b give curSubTask b and otherSubList [a, c]. If no
	 * id matches, curSubTask stays null and every subtask goes into otherSubList.
	 */
	protected void parseOtherSubList(TaskDetailBean task) {
		curSubTask = null;
		otherSubList.clear();
		if(task.getTask_mode() == 3 && task.getSubtask_info() != null && !task.getSubtask_info().isEmpty()
				&& taskType != 1){
			for(SubTaskDetailBean sub : task.getSubtask_info()){
				if(sub.getSubTask_id().equals(taskId)){
					curSubTask = sub;
				}else{					
					otherSubList.add(sub);
				}
			}
		}
		
	}
	/**
	 * An empty position reuses the stored executor address, or sends an empty string if there is
	 * none; position must be non-null because isEmpty is called on it.
	 */
	protected void uploadStateAndLocation(TaskDetailBean bean,int new_state,String position) {
		if(Cst.isConnect(this)){
			HttpUtils httpUtils = SysUtil.getHttpUtils();
			JSONObject obj = new JSONObject();
			obj.put("task_id", taskId);
			obj.put("user_id", userId);
			//没有传入新位置时，沿用任务已有的执行人地址
			if(position.isEmpty()){
				if(bean.getTask_executor_address() == null ){
					obj.put("position_info", "");
				}else{
					obj.put("position_info", bean.getTask_executor_address());
				}
			}else{
				obj.put("position_info", position);
			}
			obj.put("task_state", new_state);
			obj.put("task_type", taskType);
			RequestParams params = SysUtil.getJsonParams(obj.toString());
			httpUtils.send(HttpMethod.POST, SysUtil.getUrl("rw_change_state"), params, new RequestCallBack<String>() {
				
				@Override
				public void onFailure(HttpException exception, String msg) {
					exception.printStackTrace();
					Cst.showToast(TaskDetailActivity.this, msg);
				}
				
				@Override
				public void onSuccess(ResponseInfo<String> response) {
					try {
						Cst.log("uploadStateAndLocation result="+response.result);
						JSONObject jsonObject = JSONObject.parseObject(response.result);
						if (jsonObject.getIntValue("code") == Cst.SUCCESS_CODE) {
							// Records the new address locally only when one was sent.
							if(!position.isEmpty()){
								taskInfo.setTask_executor_address(position);
							}
							// Changing the whole task in mode 3 also copies the new state to every
							// subtask and pushes the list to the adapter if one exists; when a
							// subtask is shown, only that subtask changes.
							if(curSubTask == null){
								taskInfo.setTask_state(new_state);
								if(taskInfo.getTask_mode() == 3 && taskInfo.getSubtask_info() != null){
									List<SubTaskDetailBean> list = taskInfo.getSubtask_info();
									for(SubTaskDetailBean item : list){
										item.setSubtask_state(new_state);
									}
									if(subAdapter != null){										
										subAdapter.setNewList(taskInfo.getSubtask_info());
									}
								}
							}else{
								curSubTask.setSubtask_state(new_state);
							}
							setTaskState(taskInfo);
							// Cancelling the task (state 4) also deletes its local reminder.
							if(new_state == 4){
								db.delRemindData(taskInfo.getTask_id());
							}
						} else if (jsonObject.containsKey("msg")) {
							Cst.showToast(TaskDetailActivity.this, jsonObject.getString("msg"));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					
				}
			});
		}
		
	}
	/**
	 * Type 2 shows the sponsor without a location line, and loads the icon only when both the
	 * sponsor id and name are present. For type 1, mode 3 hides the whole row; otherwise the
	 * executor is shown, and the location line appears only when an address is stored.
	 */
	private void setTaskExecutorInfo(TaskDetailBean bean) {
		CircleImage img = (CircleImage)executorRlayout.findViewById(R.id.rw_detail_executor_info_img);
		TextView nameView = (TextView)executorRlayout.findViewById(R.id.rw_detail_executor_info_name);
		TextView locationView = (TextView)executorRlayout.findViewById(R.id.rw_detail_executor_info_location);
		if(taskType == 2){
			locationView.setVisibility(View.GONE);
			if(bean.getTask_sponsor_id() != null && bean.getTask_sponsor_name() != null){
				UserUtil.displaySSOUserIcon(this, img, bean.getTask_sponsor_id(), bean.getTask_sponsor_name());
			}
			String sFormat = getResources().getString(R.string.rw_detail_sponsor);
			nameView.setText(String.format(sFormat, bean.getTask_sponsor_name()));
		}else{
			if(bean.getTask_mode() == 3){
				executorRlayout.setVisibility(View.GONE);
				return;
			}
			String name = bean.getTask_executor_name();
			UserUtil.displaySSOUserIcon(this, img, bean.getTask_executor_id(), name);
			String sFormat = getResources().getString(R.string.rw_detail_executor);
			nameView.setText(String.format(sFormat, name));
			if(bean.getTask_executor_address()!= null && !bean.getTask_executor_address().isEmpty()){				
				locationView.setText(bean.getTask_executor_address());
			}else{
				locationView.setVisibility(View.GONE);
			}
		}
	}
	/**
	 * Mode 3 viewed as type 2 shows the parent task's title and content. Otherwise a dispatched
	 * task shows its source task's title and, after relabelling the content row, the source's time
	 * range. In every other case the rows are left alone, and loadRelatedTask hides the section.
	 */
	private void setTaskParentInfo(TaskDetailBean bean){
		if(bean.getTask_mode() == 3 && taskType == 2){
			//主任务
			relatedTitleTv.setText("主任务");
			((TextView)relatedNameLayout.findViewById(R.id.rw_detail_base_item_info)).setText(bean.getTask_title());
			((TextView)relatedContentLayout.findViewById(R.id.rw_detail_base_item_info)).setText(bean.getTask_content());
		}else if(bean.getIs_dispatch() == 1){
			//任务源
			relatedTitleTv.setText("任务源");
			relatedTitleTv.setTextColor(Color.BLACK);
			TaskSrc srcTask = bean.getUp_task_info();
			if(srcTask != null){
				String title = srcTask.getTask_title();
				((TextView)relatedNameLayout.findViewById(R.id.rw_detail_base_item_info)).setText(title);
				String time = Cst.getTimeString(srcTask.getTask_start_time(), srcTask.getTask_end_time());
				((TextView)relatedContentLayout.findViewById(R.id.rw_detail_base_item_name)).setText(R.string.rw_detail_task_time);
				((TextView)relatedContentLayout.findViewById(R.id.rw_detail_base_item_info)).setText(Html.fromHtml(time));
			}
		}
	}
	/**
	 * Exists only after the type 1 subtask header is built; setSubCount needs it.
	 */
	private TextView subTaskCountTv;
	/**
	 * A non-zero header count tells a reload, such as after request 5, apart from the first build,
	 * so the header and footer are added only once and only the list contents are replaced.
	 */
	protected void loadRelatedTask(TaskDetailBean bean) {
		int size = 0;
		setTaskExecutorInfo(bean);
		setTaskParentInfo(bean);
		if(bean.getTask_mode() != 3){
			if(bean.getIs_dispatch() != 1){
				relatedTaskLayout.setVisibility(View.GONE);
			}
		}else{
			// Type 2 lists the sibling subtasks under a header with an arrow and disables the list
			// view itself.
			if(taskType == 2){
				if(bean.getIs_dispatch() == 1){
					functionTv.setVisibility(View.GONE);
				}
				if(otherSubList != null && !otherSubList.isEmpty()){
					if(subListView.getHeaderViewsCount()> 0){
						sublist.clear();
						sublist.addAll(otherSubList);
						subAdapter.setNewList(sublist);
					}else{	
						LinearLayout headLayout = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.rw_other_tasks_head, null);
						headLayout.findViewById(R.id.rw_other_tasks_head_arrow).setOnClickListener(this);
						subListView.addHeaderView(headLayout);
						sublist.clear();
						sublist.addAll(otherSubList);
						if(subAdapter == null){							
							subAdapter = new SubTaskDetailAdapter(this, sublist, taskType, taskInfo.getTask_id());
						}else{
							subAdapter.setNewList(sublist);
						}
					
						subListView.setAdapter(subAdapter);
					}
					subListView.setEnabled(false);
				}
				
			}else{
				// For type 1 the header shows the subtask count, and the add-subtask footer is
				// added only while the task state is neither 3 nor 4.
				if(bean.getIs_dispatch() != 1){
					findViewById(R.id.rw_detail_related_main).setVisibility(View.GONE);
				}
				if(bean.getSubtask_info() != null){
					size = bean.getSubtask_info().size();
				}
				if(subListView.getHeaderViewsCount() > 0){
					sublist.clear();
					if(bean.getSubtask_info() != null){						
						sublist.addAll(bean.getSubtask_info());
					}
					subAdapter.setNewList(sublist);
				}else{
					RelativeLayout headView = (RelativeLayout)LayoutInflater.from(this).inflate(R.layout.rw_detail_set_item, null);
					headView.findViewById(R.id.rw_detail_set_item_content).setVisibility(View.GONE);
					headView.findViewById(R.id.rw_detail_set_item_arrow).setVisibility(View.GONE);
					subTaskCountTv = (TextView)headView.findViewById(R.id.rw_detail_set_item_label);
					setSubCount(size);
					headView.setBackgroundResource(R.color.rw_detail_separate_color);
					subListView.addHeaderView(headView);
					
					if(bean.getTask_state() != 3 && bean.getTask_state() != 4){
						footView = (RelativeLayout)LayoutInflater.from(this).inflate(R.layout.rw_detail_set_item, null);
						footView.findViewById(R.id.rw_detail_set_item_content).setVisibility(View.GONE);
						((TextView)footView.findViewById(R.id.rw_detail_set_item_label)).setText(R.string.rw_detail_add_sub_task);
						footView.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								addNewSubTask();
							}
						});
						subListView.addFooterView(footView);
					}
					
					sublist.clear();
					if(bean.getSubtask_info() != null){
						sublist.addAll(bean.getSubtask_info());
					}
					if(subAdapter == null){	
						subAdapter = new SubTaskDetailAdapter(this, sublist, taskType,taskInfo.getTask_id());
					}else{
						subAdapter.setNewList(sublist);
					}
					subListView.setAdapter(subAdapter);	
				}
			}
		}
		// Scrolls back to the top after 200 ms, once the list and headers have been laid out.
		sv.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				sv.smoothScrollTo(0, 0);
			}
		}, 200l);
	}
	/**
	 * Request 3: the result is turned into a bean by createSubBean and posted by
	 * addNewSubTask(SubTaskDetailBean).
	 */
	protected void addNewSubTask() {
		Intent intent = new Intent().setClass(this, NewSubTaskActivity.class);
		startActivityForResult(intent, 3);
	}
	/**
	 * Posts the new subtask under the task's id. On success it takes the id the server returns,
	 * appends the bean to sublist, updates the count and re-enables both buttons. It relies on
	 * subAdapter and subTaskCountTv, which exist once the type 1 subtask header has been built.
	 */
	private void addNewSubTask(SubTaskDetailBean subBean) {
		if(Cst.isConnect(this)){
			HttpUtils httpUtils = SysUtil.getHttpUtils();
			JSONObject obj = new JSONObject();
			obj.put("super_task_id", taskInfo.getTask_id());
			obj.put("user_id", userId);
			obj.put("sub_task_name", subBean.getSubTask_title());
			obj.put("sub_task_content", subBean.getSubTask_content());
			obj.put("sub_task_end_date", subBean.getSubtask_endTime());
			obj.put("practitioner_id", subBean.getTask_executor_id());
			obj.put("practitioner_name", subBean.getTask_executor_name());
			RequestParams params = SysUtil.getJsonParams(obj.toString());
			httpUtils.send(HttpMethod.POST, SysUtil.getUrl("rw_add_sub_task"), params, new RequestCallBack<String>() {
				
				@Override
				public void onFailure(HttpException exception, String msg) {
					Cst.showToast(TaskDetailActivity.this, msg);
				}
				
				@Override
				public void onSuccess(ResponseInfo<String> response) {
					try{						
						Cst.log("result="+response.result);
						JSONObject jsonObject = JSONObject.parseObject(response.result);
						if (jsonObject.getIntValue("code") == Cst.SUCCESS_CODE) {
							JSONObject obj = jsonObject.getJSONObject("data");
							subBean.setSubTask_id(obj.getString("sub_task_id"));
							sublist.add(subBean);
							subAdapter.setNewList(sublist);
							refreshUI();
						} else if (jsonObject.containsKey("msg")) {
							Cst.showToast(TaskDetailActivity.this, jsonObject.getString("msg"));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					
				}
			});
		}
	}
	private void refreshUI() {
		setSubCount(sublist.size());
		completeTv.setEnabled(true);
		functionTv.setEnabled(true);
	}
	private void setSubCount(int size) {
		String sFormat = getResources().getString(R.string.rw_detail_sub_count);
		subTaskCountTv.setText(String.format(sFormat, size));
	}
	/**
	 * Prefers a serialized "subTask" extra; otherwise it builds the bean from separate extras. The
	 * state is reset to TASK_STATE_NEW in both cases.
	 */
	private SubTaskDetailBean createSubBean(Intent data) {
		SubTaskDetailBean sub = (SubTaskDetailBean)data.getSerializableExtra("subTask");
		if(sub == null){
			sub = new SubTaskDetailBean();
			sub.setSubTask_title(data.getStringExtra("title"));
			sub.setSubTask_content(data.getStringExtra("content"));
			sub.setSubtask_endTime(data.getStringExtra("deadline"));
			sub.setTask_executor_id(data.getStringExtra("id"));
			sub.setTask_executor_name(data.getStringExtra("name"));
		}
		sub.setSubtask_state(TASK_STATE_NEW);
		return sub;
	}
	private ArrayList<SubTaskDetailBean> sublist = new ArrayList<SubTaskDetailBean>();
	private TimeChangeCallBack callBack = new TimeChangeCallBack() {
		
		@Override
		public void timeChange(String time) {
			modifyTaskTime(time);
		}
	};
	private int taskType;
	/**
	 * Ignores every result except RESULT_OK.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Cst.log("resultCode="+resultCode+";  requestCode="+requestCode);
		if(resultCode == RESULT_OK ){
			switch (requestCode) {
				// The reminder is saved only when Cst.isValidAlarm accepts it for the shown item's
				// deadline; otherwise a warning toast is shown.
				case 1: 
					curNoteStr = data.getStringExtra("notice");
					String time;
					if(curSubTask == null){
						time = taskInfo.getTask_end_time();
					}else{
						time = curSubTask.getSubtask_endTime();
					}
					if(Cst.isValidAlarm(time, curNoteStr)){
						alarmContent.setText(curNoteStr);
						saveAlarm();
					}else{
						Cst.showAlarmToast(this);
					}
					break;
				// A non-empty selection is always sent. An empty selection is sent only when the
				// item currently has labels, which avoids a request that changes nothing.
				case 2:
					List<Label> list = (List<Label>) data.getSerializableExtra("labels");
					setLabels(list);
					if(list != null && !list.isEmpty()){
						modifyTaskInfo(null, list);
					}else{
						List<Label> task_label;
						if(curSubTask == null){
							task_label = taskInfo.getTask_label();
						}else{
							task_label = curSubTask.getTask_label();
						}
						if(task_label != null && !task_label.isEmpty()){
							modifyTaskInfo(null, list);
						}
					}
					break;
				case 3:
					addNewSubTask(createSubBean(data));
					break;
				// Once the new-task screen reports that dispatch happened, the function button is
				// disabled and hidden.
				case 4:
					if(data.getIntExtra("is_dispatch", 0)== 1){
						functionTv.setEnabled(false);
						functionTv.setVisibility(View.GONE);
					}
					break;
				// Reloads the whole page only when the editor reports a change.
				case 5:
					boolean is_modify = data.getBooleanExtra("is_modify", false);
					if(is_modify){
						getData();//修改成功 ，更新页面数据
					}
					break;
				// Hands the latest messages straight to the message board fragment.
				case 6:
					List<TaskMsgBean> msglist = (List<TaskMsgBean>) data.getSerializableExtra("msg_latest");
					msgFragment.refreshAdapter(msglist);
					break;
			default:
				break;
			}
		}
		
	}
	/**
	 * Uses the shown subtask's deadline when there is one, otherwise the task's.
	 */
	private void saveAlarm() {
		LogUtils.d("Nora curSubTask-->"+curSubTask);
		saveAlarm(curSubTask != null ? curSubTask.getSubtask_endTime() : taskInfo.getTask_end_time());
	}
	/**
	 * Normalizes the deadline through Cst.getTimeString and writes it into the subtask or the
	 * task. It takes the start time from the same source, re-renders the time row and stores the
	 * reminder; the toast depends on the result code returned by saveRemindTime.
	 */
	private void saveAlarm(String deadline) {
		deadline = Cst.getTimeString(deadline);
		String stime = taskInfo.getTask_start_time();
		if(curSubTask != null){
			curSubTask.setSubtask_endTime(deadline);
			stime = curSubTask.getSubtask_startTime();
		}else{
			taskInfo.setTask_end_time(deadline);
		}
		((TextView)timeLayout.findViewById(R.id.rw_detail_base_item_info)).setText(Html.fromHtml(Cst.getTimeString(stime,deadline)));
		String title = getShowTaskTitle();
		int result = db.saveRemindTime(taskId, title, deadline, curNoteStr,taskType,null,userId);
		Cst.showRemindToast(this,result);
		
	}
	/**
	 * The state of the shown subtask when one is selected, otherwise the task's; taskInfo must be
	 * loaded first.
	 */
	private int getShowTaskState() {
		return curSubTask == null ? taskInfo.getTask_state() : curSubTask.getSubtask_state();
	}
	private String getShowTaskTitle() {
		return curSubTask == null ? taskInfo.getTask_title() : curSubTask.getSubTask_title();
	}
	/**
	 * Builds a diagnostic text that is only logged. Only network-type fixes upload state 1 with
	 * their address, and location stops after the first non-null fix of any type.
	 */
	public class MyLocationListener implements BDLocationListener { 
		 @Override 
		 public void onReceiveLocation(BDLocation location) 
		 { 
	       if (location != null) 
	       { 
	         StringBuffer sb = new StringBuffer(256); 
	         sb.append("当前时间 : "); 
	         sb.append(location.getTime()); 
	         sb.append("\n错误码 : "); 
	         sb.append(location.getLocType()); 
	         sb.append("\n纬度 : "); 
	         sb.append(location.getLatitude()); 
	         sb.append("\n经度 : "); 
	         sb.append(location.getLongitude()); 
	         sb.append("\n半径 : "); 
	         sb.append(location.getRadius()); 
	         if (location.getLocType() == BDLocation.TypeGpsLocation) { 
	           sb.append("\n速度 : "); 
	           sb.append(location.getSpeed()); 
	           sb.append("\n卫星数 : "); 
	           sb.append(location.getSatelliteNumber()); 
	         } 
	         else if (location.getLocType() == BDLocation.TypeNetWorkLocation) { 
	           sb.append("\n地址 : "); 
	           sb.append(location.getAddrStr()); 
	           Cst.log("--------------addr = "+location.getAddrStr());
	           uploadStateAndLocation(taskInfo,1,location.getAddrStr());
	         } 
	         Cst.log("onReceiveLocation "+sb.toString());
	         locFactory.stopLocation();
	       } 
		 } 
	}
}
