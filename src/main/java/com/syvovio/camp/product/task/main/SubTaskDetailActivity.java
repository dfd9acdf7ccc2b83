/*
 * Shows one subtask's details and lets the user cancel it, change its deadline (only when
 * task_type is 1) and set a local reminder. The subtask normally comes in as a serialized extra.
 * If it is missing, onResume fetches the parent task by parentId and picks the subtask whose id
 * matches the task_id extra, then loadDataToView fills the views. Cancelling and deadline changes
 * are POSTed to the server. On a success code the bean is updated, the reminder stored through
 * DataHelper is deleted or re-saved, and setResultIntent reports is_modify to the caller. The
 * DataHelper opened in initUI is closed in onDestroy, after a reminder for a screen opened from a
 * message is cleared.
 */
package com.syvovio.camp.product.task.main;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.syvovio.camp.R;
import com.syvovio.camp.common.modules.CircleImage;
import com.syvovio.camp.common.utils.SysUtil;
import com.syvovio.camp.common.utils.UserUtil;
import com.syvovio.camp.product.task.bean.SubTaskDetailBean;
import com.syvovio.camp.product.task.bean.TaskDetailBean;
import com.syvovio.camp.product.task.callback.TimeChangeCallBack;
import com.syvovio.camp.product.task.db.DataHelper;
import com.syvovio.camp.product.task.utils.Cst;
import com.syvovio.camp.product.task.view.PopupTimePicker;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

/**
 * 子任务详情页
 *
 */
public class SubTaskDetailActivity extends Activity implements View.OnClickListener {
	
	private LinearLayout nameLayout, contentLayout;
	private RelativeLayout endTimeRlayout, alarmRlayout;
	private TextView timeView, alarmContent, cancelTv;
	private TextView stateView;
	
	/**
	 * Stays null until it is passed in or found by getSubTask; loadDataToView and every click
	 * handler dereference it.
	 */
	private SubTaskDetailBean subtaskInfo;
	private DataHelper db;
	/**
	 * Reminder text read from the local store; it is handed to TaskNoticeSettingActivity, replaced
	 * by that screen's result and saved with saveRemindTime.
	 */
	private String curNoteStr;
	
	/**
	 * Is -1 when the extra is absent; only 1 enables deadline editing and the lookup in
	 * getSubTask, and the value is also sent with state changes and saved with reminders.
	 */
	private int taskType;
	private String parentId;
	/**
	 * When true, onDestroy deletes this subtask's reminder; saveAlarm clears it once a new
	 * reminder is kept.
	 */
	private boolean isFromMessage;
	/**
	 * Becomes true after a successful server change and is returned through setResultIntent.
	 */
	private boolean isModify = false;
	private String userId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rw_subtask_detail);
		
		// Empty string when no user id is stored.
		userId = SysUtil.getSp().getString("USER_ID", "");
		subtaskInfo = (SubTaskDetailBean) getIntent().getSerializableExtra("subTask_detail");
		taskType = getIntent().getIntExtra("task_type", -1);
		parentId = getIntent().getStringExtra("parentId");
		// A restored bundle takes precedence over the intent, so a flag cleared by saveAlarm stays
		// cleared after the activity is recreated, even though the intent still says true.
		isFromMessage = savedInstanceState != null ? savedInstanceState.getBoolean("isFromMessage") : getIntent().getBooleanExtra("isFromMessage", false);
		
		initUI();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so the reminder text is re-read from the store each time the
		// screen returns to the front.
		if(subtaskInfo != null) {
			loadDataToView();
		} else {
			// With neither a bean nor a task_id extra, nothing is loaded and the views stay blank.
			String taskId = getIntent().getStringExtra("task_id");
			if(taskId != null) {
				getSubTask(taskId);
			}
		}
	}
	
	private void initUI() {
		findViewById(R.id.rw_subtask_detail_back).setOnClickListener(this);
		nameLayout = (LinearLayout) findViewById(R.id.rw_subtask_detail_name);
		contentLayout = (LinearLayout) findViewById(R.id.rw_subtask_detail_content);
		endTimeRlayout = (RelativeLayout) findViewById(R.id.rw_subtask_detail_end_time);
		cancelTv = (TextView) findViewById(R.id.rw_subtask_detail_cancel);
		
		alarmRlayout = (RelativeLayout) findViewById(R.id.rw_subtask_detail_alarm);
		//名称
		((TextView) nameLayout.findViewById(R.id.rw_detail_base_item_name)).setText(R.string.rw_detail_task_name);
		//内容
		((TextView) contentLayout.findViewById(R.id.rw_detail_base_item_name)).setText(R.string.rw_detail_task_content);
		//截至时间
		((TextView) endTimeRlayout.findViewById(R.id.rw_detail_set_item_label)).setText(R.string.rw_detail_deadline);
		timeView = (TextView) endTimeRlayout.findViewById(R.id.rw_detail_set_item_content);
		//到时提醒
		((TextView) alarmRlayout.findViewById(R.id.rw_detail_set_item_label)).setText(R.string.rw_detail_alarm);
		alarmContent = (TextView) alarmRlayout.findViewById(R.id.rw_detail_set_item_content);
		
		// Opened once here and used for the whole lifetime; onDestroy closes it.
		db = new DataHelper(this);
	}
	
	/**
	 * Click listeners are attached here rather than in initUI, so the rows respond only once
	 * subtask data exists.
	 */
	private void loadDataToView() {
		curNoteStr = db.getRemindString(subtaskInfo.getSubTask_id());
		alarmContent.setText(curNoteStr);
		
		int state = subtaskInfo.getSubtask_state();
		// For state 3 or 4 neither the cancel button nor the deadline row gets a listener and the
		// button is hidden; the alarm row is made clickable in every state.
		if(state == 3 || state == 4) { //已取消等不可再操作的状态
			cancelTv.setBackgroundColor(Color.GRAY);
			cancelTv.setVisibility(View.GONE);
		} else {
			cancelTv.setOnClickListener(this);
			if(taskType == 1) {
				endTimeRlayout.setOnClickListener(this);
			}
		}
		alarmRlayout.setOnClickListener(this);
		
		//执行人
		CircleImage img = (CircleImage) findViewById(R.id.rw_subtask_detail_executor_img);
		TextView nameView = (TextView) findViewById(R.id.rw_subtask_detail_executor_name);
		TextView locationView = (TextView) findViewById(R.id.rw_subtask_detail_executor_location);
		stateView = (TextView) findViewById(R.id.rw_subtask_detail_executor_state);
		String name = subtaskInfo.getTask_executor_name();
		// Name and executor id go to UserUtil for the avatar; the name is also substituted into
		// the rw_detail_executor format string below.
		UserUtil.displaySSOUserIcon(this, img, subtaskInfo.getTask_executor_id(), name);
		String sFormat = getResources().getString(R.string.rw_detail_executor);
		nameView.setText(String.format(sFormat, name));
		String address = subtaskInfo.getTask_executor_address();
		// A null or empty address hides the location line instead of leaving it blank.
		if(address != null && !address.isEmpty()) {
			locationView.setText(address);
		} else {
			locationView.setVisibility(View.GONE);
		}
		setTaskState();
		
		//名称
		TextView name_tv = (TextView) nameLayout.findViewById(R.id.rw_detail_base_item_info);
		name_tv.setText(subtaskInfo.getSubTask_title());
		
		//内容
		TextView content_tv = (TextView) contentLayout.findViewById(R.id.rw_detail_base_item_info);
		content_tv.setText(subtaskInfo.getSubTask_content());
		// The deadline is passed through Cst.getTimeString before it is shown, the same conversion
		// saveAlarm applies before storing.
		String time = Cst.getTimeString(subtaskInfo.getSubtask_endTime());
		((TextView) endTimeRlayout.findViewById(R.id.rw_detail_set_item_content)).setText(time);
	}
	
	/**
	 * Cst maps the state to a string resource; -1 means there is no label, so the view is hidden.
	 * The background is only replaced when Cst also returns a resource for that state.
	 */
	private void setTaskState() {
		int stateText = Cst.getTaskStateText(subtaskInfo.getSubtask_state());
		if(stateText != -1) {
			stateView.setText(stateText);
			if(Cst.getTaskStateBg(subtaskInfo.getSubtask_state()) != -1) {
				stateView.setBackgroundResource(Cst.getTaskStateBg(subtaskInfo.getSubtask_state()));
			}
			stateView.setVisibility(View.VISIBLE);
		} else {
			stateView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Does nothing when offline. On a success code it updates the bean, disables the controls,
	 * refreshes the label, sets the result and deletes the local reminder. A network failure shows
	 * the message as a toast; any other code is ignored silently, and parse errors are printed and
	 * swallowed.
	 */
	protected void changeTaskState(final int new_state) {
		//请求服务器，修改任务状态
		if(Cst.isConnect(SubTaskDetailActivity.this)) {
			HttpUtils httpUtils = SysUtil.getHttpUtils();
			JSONObject obj = new JSONObject();
			obj.put("task_id", subtaskInfo.getSubTask_id());
			obj.put("user_id", userId);
			obj.put("position_info", subtaskInfo.getTask_executor_address());
			obj.put("task_state", new_state);
			obj.put("task_type", taskType);
			RequestParams params = SysUtil.getJsonParams(obj.toString());
			httpUtils.send(HttpRequest.HttpMethod.POST, SysUtil.getUrl("rw_change_state"), params,
					new RequestCallBack<String>() {
				@Override
				public void onFailure(HttpException e, String msg) {
					Cst.showToast(SubTaskDetailActivity.this, msg);
				}
				
				@Override
				public void onSuccess(ResponseInfo<String> info) {
					try {
						Cst.log("changeTaskState:: result="+info.result);
						JSONObject jsonObject = JSONObject.parseObject(info.result);
						// Only the success code changes anything locally; the state stays as it
						// was otherwise.
						if(jsonObject.getIntValue("code") == Cst.SUCCESS_CODE) { //成功
							//请求返回成功， 更新子任务状态
							subtaskInfo.setSubtask_state(new_state);
							cancelTv.setEnabled(false);
							cancelTv.setBackgroundColor(Color.GRAY);
							cancelTv.setVisibility(View.GONE);
							// Disabled rows no longer fire their click listeners, so the deadline
							// picker and reminder screen cannot be reopened after cancelling.
							endTimeRlayout.setEnabled(false);
							alarmRlayout.setEnabled(false);

							setTaskState();
							isModify = true;
							// The result is set right away, so however the screen is later closed
							// the caller receives is_modify=true.
							setResultIntent();
							db.delRemindData(subtaskInfo.getSubTask_id()); //取消提醒
						}
					} catch(Exception e) {e.printStackTrace();}
				}
			});
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rw_subtask_detail_back:
			this.finish();
			break;
		case R.id.rw_subtask_detail_end_time: { //修改所在管理子任务截至时间
			// The picker is given timeView and the Cst.SDF format and reports the chosen time
			// through callBack, which sends it on to modifyTaskInfo.
			PopupTimePicker tp = new PopupTimePicker(this, callBack);
			FrameLayout layout = (FrameLayout) findViewById(R.id.rw_subtask_detail_time_layout);
			tp.addTimePicker(layout, timeView, Cst.SDF);
		}
			break;
		case R.id.rw_subtask_detail_alarm:
			Intent intent = new Intent().setClass(this, TaskNoticeSettingActivity.class);
			intent.putExtra("notice", curNoteStr);
			// Request code 1 is the only code onActivityResult handles.
			startActivityForResult(intent, 1);
			break;
		case R.id.rw_subtask_detail_cancel: {
			changeTaskState(4); //状态 已取消
		}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(db != null) {
			// isChangingConfigurations keeps the reminder through a rotation; it is deleted only
			// when the activity is really destroyed.
			if(isFromMessage && subtaskInfo != null && !isChangingConfigurations()) { //子任务提醒时点击的时候，清除提醒
				db.delRemindData(subtaskInfo.getSubTask_id());
			}
			// Closed only after the delete above, which still needs the open helper.
			db.Close();
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("isFromMessage", isFromMessage);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode == RESULT_OK) {
			switch (requestCode) {
			case 1:
				curNoteStr = data.getStringExtra("notice");
				// Cst.isValidAlarm checks the chosen reminder against the current deadline; an
				// invalid choice only shows a toast and nothing is saved.
				if(Cst.isValidAlarm(subtaskInfo.getSubtask_endTime(), curNoteStr)) {
					alarmContent.setText(curNoteStr);
					saveAlarm();
				} else {
					Cst.showAlarmToast(this);
				}
				break;
			}
		}
	}
	
	/**
	 * Re-saves the reminder under the deadline the bean already holds.
	 */
	private void saveAlarm() {
		saveAlarm(subtaskInfo.getSubtask_endTime());
	}
	
	private void saveAlarm(String deadline) {
		String timeString = Cst.getTimeString(deadline);
		// The normalized deadline is written back into the bean, so the bean and the saved
		// reminder keep the same time.
		subtaskInfo.setSubtask_endTime(timeString);
		int result = db.saveRemindTime(subtaskInfo.getSubTask_id(), 
				subtaskInfo.getSubTask_title(), 
				timeString, curNoteStr, taskType, parentId, userId);
		// Result 1 keeps the new reminder, so clearing isFromMessage stops onDestroy from deleting
		// it; every result is reported by showRemindToast.
		if(result == 1) { //新设的提醒保留，不再清除
			isFromMessage = false;
		}
		Cst.showRemindToast(this, result);
	}

	/**
	 * Connects the time picker to the server update: each chosen time becomes a modifyTaskInfo
	 * request.
	 */
	private TimeChangeCallBack callBack = new TimeChangeCallBack() {
		@Override
		public void timeChange(String time) {
			modifyTaskInfo(time);
		}
	};
	
	/**
	 * 修改任务信息
	 * @param time
	 */
	protected void modifyTaskInfo(final String time) {
		//请求服务器，修改任务信息
		if(Cst.isConnect(this)) {
			// Does nothing when offline. On success the new time goes through saveAlarm, which
			// updates the bean's deadline and re-saves the reminder, and then the result is set;
			// on another code the server's msg is shown if it has one.
			HttpUtils httpUtils = SysUtil.getHttpUtils();
			JSONObject obj = new JSONObject();
			obj.put("task_id", subtaskInfo.getSubTask_id());
			obj.put("user_id", userId);
			// A null or empty time leaves task_end_date out of the request.
			if(time != null && !time.isEmpty()) {
				obj.put("task_end_date", time); //选填
			}
			RequestParams params = SysUtil.getJsonParams(obj.toString());
			httpUtils.send(HttpRequest.HttpMethod.POST, SysUtil.getUrl("rw_modify_task"), params,
					new RequestCallBack<String>() {
				@Override
				public void onFailure(HttpException e, String msg) {
					Cst.showToast(SubTaskDetailActivity.this, msg);
				}
				
				@Override
				public void onSuccess(ResponseInfo<String> info) {
					try {
						Cst.log("modifyTaskInfo::result="+info.result);
						JSONObject jsonObject = JSONObject.parseObject(info.result);
						if(jsonObject.getIntValue("code") == Cst.SUCCESS_CODE) { //成功
							saveAlarm(time);
							isModify = true;
							setResultIntent();
						} else if(jsonObject.containsKey("msg")){
							Cst.showToast(SubTaskDetailActivity.this, jsonObject.getString("msg"));
						}
					} catch(Exception e) {e.printStackTrace();}
				}
			});
		}
	}
	
	/**
	 * Always RESULT_OK; only the is_modify extra carries whether anything changed.
	 */
	private void setResultIntent() {
		Intent it = new Intent();
		it.putExtra("is_modify", isModify);
		setResult(RESULT_OK, it);
	}
	
	/**
	 * 获取子任务详情
	 * @param taskId
	 */
	private void getSubTask(final String taskId) {
		// Requires a connection, task type 1 and a non-empty parentId, because the lookup requests
		// the parent task's details rather than the subtask itself.
		if(Cst.isConnect(SubTaskDetailActivity.this) && taskType == 1 && parentId != null && !parentId.isEmpty()) {
			String userId = SysUtil.getSp().getString("USER_ID", "");
			// The dialog is hidden in both the failure and the success callbacks.
			Cst.showDialog(SubTaskDetailActivity.this);
			HttpUtils httpUtils = SysUtil.getHttpUtils();
			JSONObject obj = new JSONObject();
			obj.put("task_id", parentId);
			obj.put("user_id", userId);
			RequestParams params = SysUtil.getJsonParams(obj.toString());
			httpUtils.send(HttpRequest.HttpMethod.POST, SysUtil.getUrl("rw_detail"), params,
					new RequestCallBack<String>() {
				@Override
				public void onFailure(HttpException e, String msg) {
					Cst.hideDialog();
					Cst.showToast(SubTaskDetailActivity.this, msg);
				}
				
				@Override
				public void onSuccess(ResponseInfo<String> info) {
					Cst.hideDialog();
					try {
						Cst.log("result="+info.result);
						JSONObject jsonObject = JSONObject.parseObject(info.result);
						if(jsonObject.getIntValue("code") == Cst.SUCCESS_CODE) { //成功
							JSONObject obj = jsonObject.getJSONObject("data");
							TaskDetailBean task = JSONObject.toJavaObject(obj, TaskDetailBean.class);
							// Only task_mode 3 is searched. The first subtask whose id equals
							// taskId becomes subtaskInfo and is rendered; with no match the screen
							// stays blank.
							if(task != null && task.getTask_mode() == 3) { 
								if(task.getSubtask_info() != null && !task.getSubtask_info().isEmpty()) {
									for(SubTaskDetailBean sub : task.getSubtask_info()) { //找到该子任务
										if(sub.getSubTask_id().equals(taskId)) {
											subtaskInfo = sub;
											loadDataToView();
											return;
										}
									}
								}
							}
						}
					} catch(Exception e) {e.printStackTrace();}
				}
			});
		}
	}
}
