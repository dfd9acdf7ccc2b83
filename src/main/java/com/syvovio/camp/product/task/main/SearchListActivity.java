/*
 * Shows paged task search results for the filters that SearchActivity passes in its Bundle.
 * onCreate reads the filters, binds list_data to a TaskListAdapter and requests page 1. Pull-down
 * requests page 1 again and pull-up the next page, both through getListDataFromWeb, which posts
 * the filters and hands getDataFromJson a flag: 0 replaces the list, 1 appends. headerView, an
 * empty-result notice, is removed when tasks arrive and restored with list_data emptied on
 * failure, a non-1000 code or an empty page. Tapping a row opens TaskDetailActivity with its task
 * id and type.
 */
package com.syvovio.camp.product.task.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.syvovio.camp.R;
import com.syvovio.camp.common.modules.PullToRefreshView;
import com.syvovio.camp.common.utils.SysUtil;
import com.syvovio.camp.product.task.adapter.TaskListAdapter;
import com.syvovio.camp.product.task.bean.TaskDetailBean;
import com.syvovio.camp.product.task.utils.Cst;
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

public class SearchListActivity extends Activity implements View.OnClickListener {
	private ImageView back;
	private PullToRefreshView pullToRefreshView;
	private ListView rw_list;
	private ArrayList<TaskDetailBean> list_data;
	private TaskListAdapter adapter;
	private String userID;
	private LinearLayout headerView;// 没有任务提示的空视图
	private LayoutInflater headerInflater;
	private String start_time, end_time;
	private List<String> state_tag;
	private List<String> selected_lab;
	private Intent intent;
	/**
	 * Page counter shared by both refresh listeners and updated before each request.
	 */
	private int current_page = 1;
	private int count_per_page = 10; // 每页显示的数量
	private int task_type = 1; // 任务类型
	// 获取到的总页数
	private String totalPages = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_list);
		// 初始化组建
		initView();
		intent = getIntent();
		Bundle bundle = intent.getExtras();
		// These keys match those SearchActivity puts in its Bundle.
		task_type = bundle.getInt("task_type");
		start_time = bundle.getString("start_time");
		end_time = bundle.getString("end_time");
		state_tag = bundle.getStringArrayList("state_tag");
		selected_lab = bundle.getStringArrayList("selected_lab");
		list_data = new ArrayList<TaskDetailBean>();
		// 获取userID
		userID = SysUtil.getSp(this).getString("USER_ID", "");
		adapter = new TaskListAdapter(this, list_data, false);
		rw_list.setAdapter(adapter);
		getListDataFromWeb(userID, task_type, current_page, count_per_page,
				start_time, end_time, state_tag, selected_lab, 0);
		// 添加监听
		addListener();
	}

	/**
	 * 添加监听
	 */
	private void addListener() {
		// 下拉
		pullToRefreshView
				.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {

					@Override
					public void onHeaderRefresh(PullToRefreshView view) {
						// Pull-down returns to page 1 with flag 0, so the response replaces the
						// whole list.
						current_page = 1;
						getListDataFromWeb(userID, task_type, current_page,
								count_per_page, start_time, end_time,
								state_tag, selected_lab, 0);
						// Completion is signalled as soon as the request is sent, not when its
						// response arrives.
						pullToRefreshView.onHeaderRefreshComplete();
					}
				});
		// 上拉
		pullToRefreshView
				.setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {

					@Override
					public void onFooterRefresh(PullToRefreshView view) {
						// The page is advanced and then capped at total_pages from the last
						// response. For example, with total_pages "3" and current_page 3, pull-up
						// computes 4, caps it to 3 and fetches the last page again;
						// getDataFromJson then spots the repeat. Before any response totalPages is
						// "" and no cap applies.
						current_page = current_page + 1;
						if (!totalPages.equals("")) {
							if (current_page >= Integer.parseInt(totalPages)) {
								current_page = Integer.parseInt(totalPages);
							}

						}
						getListDataFromWeb(userID, task_type, current_page,
								count_per_page, start_time, end_time,
								state_tag, selected_lab, 1);
						pullToRefreshView.onFooterRefreshComplete();
					}
				});
	}

	/**
	 * 从后台获取数据
	 * 
	 * @param user_id
	 *            user_id
	 * @param task_type
	 *            任务类型
	 * @param current_page
	 *            当前页码
	 * @param count_per_page
	 *            每页显示的数量
	 * @param start_time
	 *            开始时间
	 * @param end_time
	 *            终止时间
	 * @param state_tag
	 *            任务状态
	 * @param selectedLab
	 *            任务标签
	 * @param flag
	 *            标识位，1--加载更多
	 */
	private void getListDataFromWeb(String user_id, int task_type,
			int current_page, int count_per_page, String start_time,
			String end_time, List<String> state_tag, List<String> selectedLab,
			final int flag) {
		// The progress dialog is shown first and hidden on every exit path: no connection,
		// failure, or success before parsing.
		Cst.showDialog(SearchListActivity.this);
		if (!Cst.isConnect(getApplicationContext())) {
			Cst.hideDialog();
		} else {
			HttpUtils httpUtils = SysUtil.getHttpUtils();
			JSONObject obj = new JSONObject();
			try {
				obj.put("user_id", user_id);
				obj.put("task_type", task_type);
				obj.put("current_page", current_page);
				obj.put("count_per_page", count_per_page);
				// The date range is sent only when both texts are non-empty; otherwise no date
				// filter is sent.
				if (!"".equals(start_time) && !"".equals(end_time)) {
					obj.put("task_begin_date", start_time);
					obj.put("task_end_date", end_time);
				}
				if (state_tag.size() != 0) {
					JSONArray array = new JSONArray();
					// Both branches build the same array, each code becoming {"task_state": n} as
					// an int, so "5" is sent as well when present.
					if (state_tag != null && state_tag.contains("5")) {
						for (int i = 0; i < state_tag.size(); i++) {
							JSONObject JOSNState = new JSONObject();
							JOSNState.put("task_state",
									Integer.parseInt(state_tag.get(i).trim()));
							array.put(i, JOSNState);
						}
					} else {
						for (int i = 0; i < state_tag.size(); i++) {
							JSONObject JOSNState = new JSONObject();
							JOSNState.put("task_state",
									Integer.parseInt(state_tag.get(i).trim()));
							array.put(i, JOSNState);
						}
					}
					obj.put("task_states", array);
				}
				// Selected label ids are sent as {"label_id": id} objects; the key is omitted when
				// no label is selected.
				if (selectedLab.size() != 0) {
					JSONArray lableArray = new JSONArray();
					if (selectedLab != null) {
						for (int i = 0; i < selectedLab.size(); i++) {
							JSONObject JOSNLable = new JSONObject();
							JOSNLable.put("label_id", selectedLab.get(i));
							lableArray.put(i, JOSNLable);
						}
					}
					obj.put("label_ids", lableArray);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			RequestParams params = SysUtil.getJsonParams(obj.toString());
			Log.i("lx", "search_list==obj.toString()====>" + obj.toString());
			httpUtils.send(HttpRequest.HttpMethod.POST, SysUtil.getUrl("rw_search_list"),
					params, new RequestCallBack<String>() {

						@Override
						public void onFailure(HttpException error, String msg) {
							HideHeaderView();
							Cst.hideDialog();
						}

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							Cst.hideDialog();
							getDataFromJson(responseInfo.result, flag);
						}

					});

		}
	}

	/**
	 * 初始化组件
	 */
	private void initView() {
		pullToRefreshView = (PullToRefreshView) findViewById(R.id.rw_pullToRefresh);
		rw_list = (ListView) findViewById(R.id.rw_search_list);
		back = (ImageView) findViewById(R.id.search_list_back);
		headerInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		headerView = (LinearLayout) headerInflater.inflate(
				R.layout.rw_list_isnull, null);
		// initView runs before setAdapter in onCreate, so the header is attached before the
		// adapter.
		rw_list.addHeaderView(headerView);
		rw_list.setHeaderDividersEnabled(false);
		rw_list.setFooterDividersEnabled(false);
		back.setOnClickListener(this);
		rw_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				Intent intent = new Intent(SearchListActivity.this,
						TaskDetailActivity.class);
				if (null != list_data && 0 != list_data.size()) {
					// position is used directly as a list_data index. This lines up because the
					// header is removed whenever tasks are shown, and the list is disabled while
					// the header is present.
					TaskDetailBean taskDetailBean = list_data.get(position);
					String task_id = taskDetailBean.getTask_id();
					intent.putExtra("task_id", task_id);
					intent.putExtra("task_type", task_type);
					SearchListActivity.this.startActivity(intent);
				}
			}
		});
	}

	private void getDataFromJson(String result, int flag) {
		Log.i("lx", "search_list==result)====>" + result);
		ArrayList<TaskDetailBean> data = new ArrayList<TaskDetailBean>();
		try {
			JSONObject obj = new JSONObject(result);
			String code = obj.optString("code");
			// Any code other than "1000" is treated as an empty result.
			if (!code.equals("1000")) {
				HideHeaderView();
			} else {
				JSONObject jsonData = obj.optJSONObject("data");
				// Kept as text for the pull-up page cap.
				totalPages = jsonData.optString("total_pages");
				JSONArray taskArray = jsonData.optJSONArray("TaskList");
				if (taskArray.length() == 0) {
					HideHeaderView();
				} else {
					rw_list.setEnabled(true);
					rw_list.removeHeaderView(headerView);
					rw_list.setDividerHeight(2);
					for (int i = 0; i < taskArray.length(); i++) {
						TaskDetailBean rwInfo = new TaskDetailBean();
						JSONObject taskObj = taskArray.getJSONObject(i);
						String task_id = taskObj.optString("task_id");
						rwInfo.setTask_id(task_id);
						int task_level = taskObj.optInt("task_level");
						rwInfo.setTask_level(task_level);
						String task_start_time = taskObj
								.optString("task_start_date");
						rwInfo.setTask_start_time(task_start_time);
						String task_end_time = taskObj
								.optString("task_end_date");
						rwInfo.setTask_end_time(task_end_time);
						int task_state = taskObj.optInt("task_state");
						rwInfo.setTask_state(task_state);
						String task_name = taskObj.optString("task_title");
						rwInfo.setTask_title(task_name);
						data.add(rwInfo);
					}
					// Flag 0 replaces the list with the new page.
					if (flag == 0) {
						list_data.clear();
						list_data.addAll(data);
						adapter.notifyDataSetChanged();
					} else if (flag == 1) {
						if (data.size() > 0 && null != list_data) {
							// For a load-more, a last task id matching the current last one means
							// the page is already shown, as happens after the page cap, so only a
							// toast appears. A matching first id replaces the list; otherwise the
							// page is appended.
							if (!list_data.isEmpty() && data.get(data.size() - 1).getTask_id()
									.equals(list_data.get(list_data.size() - 1)
											.getTask_id())) {
								Toast.makeText(getApplicationContext(),
										"没有更多任务", Toast.LENGTH_SHORT).show();
							} else {
								if (!list_data.isEmpty() && data.get(0).getTask_id()
										.equals(list_data.get(0).getTask_id())) {
									list_data.clear();
									list_data.addAll(data);
								} else {
									list_data.addAll(data);
								}
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@SuppressLint("SimpleDateFormat")
	public String getCurrentTime() {
		// This pattern separates the date parts with colons.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd: HH:mm:ss");
		return sdf.format(new Date());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search_list_back:
			this.finish();
			break;
		}
	}

	/**
	 * Shows the empty-result notice. Removing and then re-adding the header keeps exactly one
	 * copy, disabling the list stops taps from indexing empty data, and the cached results are
	 * cleared.
	 */
	private void HideHeaderView() {
		rw_list.setDividerHeight(0);
		rw_list.removeHeaderView(headerView);
		rw_list.addHeaderView(headerView);
		rw_list.setEnabled(false);
		list_data.clear();
		adapter.notifyDataSetChanged();
		rw_list.postInvalidate();
	}
}
