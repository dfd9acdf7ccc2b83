/*
 * Collects task search filters and launches SearchListActivity with them in a Bundle. The filters
 * are a date range chosen through SearchDataPicker, task-state codes toggled with TagText chips,
 * and labels fetched from the server into a TagView. onCreate reads the user id from shared
 * preferences and the task_type extra, builds the views, then posts the user id to the label-list
 * endpoint, and the response fills both labels and the TagView. onClick routes every chip and
 * button, with state_tag as the state shared by the state chips, the reset and the search launch.
 * The picker fills the two date fields through the getStartTime and getEndTime callbacks.
 */
package com.syvovio.camp.product.task.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syvovio.camp.R;
import com.syvovio.camp.common.utils.SysUtil;
import com.syvovio.camp.product.task.bean.Label;
import com.syvovio.camp.product.task.view.CustomLinearLayout;
import com.syvovio.camp.product.task.view.SearchDataPicker;
import com.syvovio.camp.product.task.view.TagText;
import com.syvovio.camp.product.task.view.TagView;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends Activity implements View.OnClickListener,
		SearchDataPicker.SearchDataPickerlistener {

	private TagText cancelState; // 已取消
	private TagText runState; // 进行中

	private TextView startTime;
	private TextView endTime;
	private LinearLayout start_time;
	private LinearLayout end_time;

	private RelativeLayout choise_time;
	private TagView LabelView;

	private CustomLinearLayout flowlayout;
	private ImageView back;
	private TextView ok;
	private TextView remove;

	private TagText allState; // 全选
	/**
	 * Selected task-state codes as strings: "0" to "4" for the single chips, plus "5" when the all
	 * chip is selected; forwarded to the result list as the state filter.
	 */
	private List<String> state_tag = new ArrayList<String>();
	private List<TagView> tag_list = new ArrayList<TagView>();
	/**
	 * Every label parsed from the server response, kept so clear() can rebuild the TagView without
	 * another request.
	 */
	private ArrayList<Label> labels = new ArrayList<Label>();
	/**
	 * Given to LabelView at setup and replaced by LabelView.getSelected() when a search is
	 * launched.
	 */
	private ArrayList<Label> selected = new ArrayList<Label>();
	private List<String> selected_lab = new ArrayList<String>();
	private TagText newState; // 新任务
	private TagText confirmState; // 已确认
	private TagText finishState; // 已完成
	private SearchDataPicker ctp;
	private FrameLayout bg ;

	private String userID;
	/**
	 * Stays 1 when the launching intent has no task_type extra, and is passed on unchanged to the
	 * result list.
	 */
	private int task_type = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rw_search_activity);
		userID = SysUtil.getSp(this).getString("USER_ID", "");
		Intent intent = getIntent();
		task_type = intent.getIntExtra("task_type", task_type);
		initView();
		// The request is sent after initView because its callback adds labels to LabelView, which
		// must already exist.
		getData(userID);

	}

	private void initView() {
		bg = (FrameLayout) findViewById(R.id.rw_search_bg);
		back = (ImageView) findViewById(R.id.search_back);
		ok = (TextView) findViewById(R.id.search_ok);
		choise_time = (RelativeLayout) findViewById(R.id.choise_time);
		start_time = (LinearLayout) findViewById(R.id.start_time);
		end_time = (LinearLayout) findViewById(R.id.end_time);
		startTime = (TextView) findViewById(R.id.rw_start_time);
		endTime = (TextView) findViewById(R.id.search_end_time);
		remove = (TextView) findViewById(R.id.remove);
		allState = (TagText) findViewById(R.id.all_state);// 全部
		runState = (TagText) findViewById(R.id.run_state); // 进行中
		newState = (TagText) findViewById(R.id.new_state); // 新任务
		confirmState = (TagText) findViewById(R.id.confirm_state);// 已确认
		finishState = (TagText) findViewById(R.id.finish_state); // 已完成
		cancelState = (TagText) findViewById(R.id.cancel_state); // 已取消
		flowlayout = (CustomLinearLayout) findViewById(R.id.rw_search_label);
		// LabelView draws its tags inside flowlayout and is given the same labels list this
		// activity fills.
		LabelView =new TagView (this,flowlayout,labels);
		
		
		LabelView.setSelectedList(selected);
		ctp = new SearchDataPicker(getApplication());
		// Dates picked later come back through getStartTime and getEndTime because this activity
		// is the registered listener.
		ctp.setPickerlistener(this);

		remove.setOnClickListener(this);
		back.setOnClickListener(this);
		choise_time.setOnClickListener(this);
		allState.setOnClickListener(this);
		newState.setOnClickListener(this);
		runState.setOnClickListener(this);
		confirmState.setOnClickListener(this);
		finishState.setOnClickListener(this);
		cancelState.setOnClickListener(this);
		startTime.setOnClickListener(this);
		endTime.setOnClickListener(this);
		ok.setOnClickListener(this);
	}

	private void getData(String userID) {
		HttpUtils httpUtils = SysUtil.getHttpUtils();
		JSONObject obj = new JSONObject();
		try {
			obj.put("user_id", userID);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		RequestParams params = SysUtil.getJsonParams(obj.toString());
		// onFailure does nothing, so a failed request leaves the label area empty with no message.
		httpUtils.send(HttpRequest.HttpMethod.POST, SysUtil.getUrl("rw_label_list"), params,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException error, String msg) {

					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						getDataFromJson(responseInfo.result);
					}

				});

	}

	private void getDataFromJson(String result) {
		try {
			JSONObject obj = new JSONObject(result);
			// getString throws when "msg" is absent, and the catch below then swallows it so no
			// labels appear; the server's no-task message produces a toast instead of parsing
			// data.
			if (obj.getString("msg").equals("没有任务信息")) {
				Toast.makeText(this, "暂无数据", Toast.LENGTH_SHORT).show();
			} else {
				JSONArray labelArray = obj.getJSONObject("data").getJSONArray("LabelList");
				for (int i = 0; i < labelArray.length(); i++) {
					JSONObject labelObj = labelArray.getJSONObject(i);
					// optString yields "" for a missing field, so an entry lacking a name or id is
					// still added.
					String label_name = labelObj.optString("label_name");
					String label_id = labelObj.optString("label_id");
					Label lable = new Label();
					lable.setId(label_id);
					lable.setLabel_name(label_name);
					labels.add(lable);
					// Each label goes into labels, for later resets, and into the view.
					LabelView.addView(lable);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search_back:
			finish();
			break;
		case R.id.remove:
			clear();
			break;
		case R.id.choise_time:
			// The picker is shown over bg; the chosen start and end values arrive later through
			// the callbacks rather than as a return value.
			ctp.addTimePicker(bg, startTime);
			break;
		case R.id.all_state:
			// The all chip's focused flag is its toggle: when unfocused every state is selected,
			// when focused all states are cleared.
			if (!allState.isFocused()) {
				SelectAllState();
			} else {
				ClearAllTaskState();
			}
			break;
		case R.id.new_state:
			// Each chip passes its own code, "0" to "4", which UpdateTaskStateUIState adds to or
			// removes from state_tag.
			UpdateTaskStateUIState(newState, "0");
			break;
		case R.id.run_state:
			UpdateTaskStateUIState(runState, "1");
			break;
		case R.id.confirm_state:
			UpdateTaskStateUIState(confirmState, "2");
			break;
		case R.id.finish_state:
			UpdateTaskStateUIState(finishState, "3");
			break;
		case R.id.cancel_state:
			UpdateTaskStateUIState(cancelState, "4");
			break;
		case R.id.search_ok:
			startActivity(SearchListActivity.class);
			break;
		default:
			break;
		}
	}

	// 清除选中状态
	private void ClearAllTaskState() {
		// All six chips get the plain background, black text and unfocused flag, and state_tag is
		// emptied, so the next search sends no state filter.
		allState.setBackgroundResource(R.drawable.rw_label_bg);
		runState.setBackgroundResource(R.drawable.rw_label_bg);
		newState.setBackgroundResource(R.drawable.rw_label_bg);
		confirmState.setBackgroundResource(R.drawable.rw_label_bg);
		finishState.setBackgroundResource(R.drawable.rw_label_bg);
		cancelState.setBackgroundResource(R.drawable.rw_label_bg);
		newState.setTextColor(Color.BLACK);
		runState.setTextColor(Color.BLACK);
		confirmState.setTextColor(Color.BLACK);
		finishState.setTextColor(Color.BLACK);
		allState.setTextColor(Color.BLACK);
		cancelState.setTextColor(Color.BLACK);
		allState.setFocused(false);
		confirmState.setFocused(false);
		runState.setFocused(false);
		finishState.setFocused(false);
		cancelState.setFocused(false);
		newState.setFocused(false);
		state_tag.clear();
	}

	// 全选状态
	private void SelectAllState() {
		allState.setBackgroundResource(R.drawable.rw_label_bg_selected);
		newState.setBackgroundResource(R.drawable.rw_label_bg_selected);
		runState.setBackgroundResource(R.drawable.rw_label_bg_selected);
		confirmState.setBackgroundResource(R.drawable.rw_label_bg_selected);
		finishState.setBackgroundResource(R.drawable.rw_label_bg_selected);
		cancelState.setBackgroundResource(R.drawable.rw_label_bg_selected);
		newState.setTextColor(Color.WHITE);
		runState.setTextColor(Color.WHITE);
		confirmState.setTextColor(Color.WHITE);
		finishState.setTextColor(Color.WHITE);
		allState.setTextColor(Color.WHITE);
		cancelState.setTextColor(Color.WHITE);
		allState.setFocused(true);
		confirmState.setFocused(true);
		runState.setFocused(true);
		finishState.setFocused(true);
		cancelState.setFocused(true);
		newState.setFocused(true);
		// Clearing first keeps duplicates out; the loop then adds the six codes "0" through "5".
		state_tag.clear();
		for (int i = 0; i <= 5; i++) {
			state_tag.add(i + "");
		}
	}
	
	/**
	 * Toggles one chip by its focused flag. Selecting adds the code only if absent; deselecting
	 * removes it and, if the all chip is on, also turns that chip off and drops "5". Example:
	 * after select-all, tapping the running chip leaves "0", "2", "3", "4".
	 */
	private void UpdateTaskStateUIState(TagText tagText, String id) {
		if (!tagText.isFocused()) {
			tagText.setBackgroundResource(R.drawable.rw_label_bg_selected);
			tagText.setFocused(true);
			tagText.setTextColor(Color.WHITE);
			if (!state_tag.contains(id + "")) {
				state_tag.add(id + "");
			}
		} else {
			tagText.setBackgroundResource(R.drawable.rw_label_bg);
			tagText.setFocused(false);
			tagText.setTextColor(Color.BLACK);
			if (allState.isFocused()) {
				allState.setBackgroundResource(R.drawable.rw_label_bg);
				allState.setFocused(false);
				// remove(Object) on a List of String drops the element "5", not the item at an
				// index.
				state_tag.remove("5");
				allState.setTextColor(Color.BLACK);
			}
			if (state_tag.contains(id + "")) {
				state_tag.remove(id + "");
			}
		}
	}

	/**
	 * Collects the ids of labels LabelView reports as selected, bundles both date texts,
	 * state_tag, selected_lab and task_type, then starts SearchListActivity only if the start text
	 * does not sort after the end text. This check is a plain string comparison: an empty start
	 * sorts before any end and passes, while a filled start with an empty end fails and shows the
	 * error toast.
	 */
	private void startActivity(Class clazz) {
		Intent intent = new Intent(SearchActivity.this,
				SearchListActivity.class);
		selected= LabelView.getSelected();
		selected_lab.clear();
		for (int i = 0; i < selected.size(); i++) {
			Label label = selected.get(i);
			selected_lab.add(label.getId());
		}
		Bundle bundle = new Bundle();
		bundle.putString("start_time", startTime.getText().toString());
		bundle.putString("end_time", endTime.getText().toString());
		// The casts hold because both fields are created as ArrayList instances.
		bundle.putStringArrayList("state_tag", (ArrayList<String>) state_tag);
		bundle.putStringArrayList("selected_lab",
				(ArrayList<String>) selected_lab);
		bundle.putInt("task_type", task_type);
		if (startTime.getText().toString()
				.compareTo(endTime.getText().toString()) > 0) {
			Toast.makeText(getApplicationContext(), "时间输入有误，请重新输入", Toast.LENGTH_SHORT).show();
		} else {
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}
	
	
	/**
	 * Hides both date rows, empties the date texts, resets the state chips, and rebuilds the label
	 * view from labels with every label's focus cleared, so no new request is needed.
	 */
	private void clear() {
		start_time.setVisibility(View.GONE);
		end_time.setVisibility(View.GONE);
		startTime.setText("");
		endTime.setText("");
		ClearAllTaskState();
		LabelView.RemoveAll();

		for(int i=0;i<labels.size();i++){
			labels.get(i).setFoucsed(false);
			LabelView.addView(labels.get(i));
		}
		
		tag_list.clear();
		selected_lab.clear();
	}

	@SuppressLint("SimpleDateFormat")
	public String getCurrentTime() {
		// The pattern puts two spaces between the date and the time.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd  HH:mm");
		return sdf.format(new Date());
	}

	@Override
	public void getStartTime(String start, boolean flag) {
		// When the picker reports a false flag the start field is left unchanged.
		if(flag){
		// The start row becomes visible only once a date arrives; clear() hides it again.
		start_time.setVisibility(View.VISIBLE);
		startTime.setText(start);
		startTime.postInvalidate();}
	}

	@Override
	public void getEndTime(String end, boolean flag) {
		// Same handling as the start date: a false flag leaves the end field and its hidden row
		// unchanged.
		if(flag){
			end_time.setVisibility(View.VISIBLE);
			endTime.setText(end);
			endTime.postInvalidate();
		}
	}
}
