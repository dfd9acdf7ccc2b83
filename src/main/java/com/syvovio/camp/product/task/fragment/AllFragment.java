/*
 * Shows a paged list of tasks in a pull-to-refresh ListView and reports per-state task counts to a
 * TaskCountChangedListener. Becoming visible, resuming and pulling down each call
 * getListDataFromWeb for page 1 with flag 0. Pulling up asks for the next page with flag 1. The
 * POST response goes to getDataFromJson, which either replaces or appends list_data and then
 * refreshes the adapter. An inflated header serves as the empty-list notice: HideHeaderView puts
 * it back and clears the rows, and a non-empty load removes it. task_type, listener and userid are
 * static, so every instance shares them.
 */
package com.syvovio.camp.product.task.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.syvovio.camp.R;
import com.syvovio.camp.common.modules.PullToRefreshView;
import com.syvovio.camp.common.utils.SysUtil;
import com.syvovio.camp.product.task.adapter.TaskListAdapter;
import com.syvovio.camp.product.task.bean.TaskDetailBean;
import com.syvovio.camp.product.task.callback.TaskCountChangedListener;
import com.syvovio.camp.product.task.main.TaskDetailActivity;
import com.syvovio.camp.product.task.main.TaskListActivity;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 
 * 
 * 任务中心  fragment all 
 */
public class AllFragment extends Fragment implements TaskListActivity.OnClickPopLinsenter   {

	private PullToRefreshView pullToRefreshView; 
	private ListView rw_list;
	/**
	 * 1-based page index sent to the server; every full reload resets it to 1 and each pull-up
	 * raises it.
	 */
	private int current_page=1;
	private int count_per_page=10;
	/**
	 * Static, so one value is shared by every AllFragment; stateChanges writes it and the next
	 * request sends it.
	 */
	private static int task_type = 1;
	private TaskListAdapter adapter;
	private ArrayList<TaskDetailBean> list_data;
	/**
	 * Static and shared by all instances, so the last newInstance or setListener call wins; the
	 * offline check, the failure callback and every response report counts through it.
	 */
	private static TaskCountChangedListener listener;
	private LayoutInflater headerInflater; 
	private LinearLayout headerView; 
	private LinearLayout noticText;
	/**
	 * setUserVisibleHint and onResume pass this as the flag argument; nothing in this class
	 * changes it, so those loads always replace the list.
	 */
	private int flag = 0;
	/**
	 * Server page count as text; it stays empty until a response with tasks arrives, and while it
	 * is empty pull-up does not clamp the page.
	 */
	private String totalPages="";
	/**
	 * Static; newInstance may set it, but onCreateView overwrites it with the stored USER_ID
	 * preference, which defaults to an empty string.
	 */
	private static String userid;
	boolean isVisible;
	private Handler mHandler;
	private static Bundle bundle;
	/**
	 * Total from the last full reload that returned tasks; -1 means no such reload yet, which
	 * turns off the count-change check in getDataFromJson.
	 */
	private int current_count=-1;

	public TaskCountChangedListener getListener() {
		return listener;
	}

	public void setListener(TaskCountChangedListener listener) {
		this.listener = listener;
	}

	public int getTask_type() {
		return task_type;
	}

	public void setTask_type(int task_type) {
		this.task_type = task_type;
	}

	private void addListener() {

		// 下拉刷新与上拉加载监听
		pullToRefreshView
				.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {
					@Override
					public void onHeaderRefresh(PullToRefreshView view) {
						// Pull-down always restarts at page 1 with flag 0, so the response
						// replaces the rows instead of appending.
						current_page = 1;
						getListDataFromWeb(userid,task_type,current_page,count_per_page,0);
						// Completion is signalled right after the asynchronous request is queued,
						// not when its response arrives.
						pullToRefreshView.onHeaderRefreshComplete();
					}
				});

		pullToRefreshView
				.setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {
					@Override
					public void onFooterRefresh(PullToRefreshView view) {
						// Example: with totalPages "3" and current_page 3, the increment gives 4
						// and the clamp sets it back to 3. Page 3 is fetched again,
						// getDataFromJson sees the same last task_id and shows the no-more-tasks
						// toast.
						current_page ++ ;
						if(!totalPages.equals("") ){
							if(current_page >= Integer.parseInt(totalPages)){
								current_page = Integer.parseInt(totalPages);
								
							}
						}
						getListDataFromWeb(userid,task_type,current_page,count_per_page,1);
						pullToRefreshView.onFooterRefreshComplete();
					}
				});

	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.rw_list_info, null);
		pullToRefreshView = (PullToRefreshView) view
				.findViewById(R.id.rw_pullToRefresh);
		rw_list = (ListView) view.findViewById(R.id.rw_list);
		
		headerInflater = (LayoutInflater) getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		headerView = (LinearLayout) headerInflater.inflate(
				R.layout.rw_list_isnull, null);
		noticText = (LinearLayout) headerView.findViewById(R.id.list_null);
		// The header carries the empty-list notice. It is attached at start and removed once a
		// load returns tasks, so while rows are shown list positions match list_data indices.
		rw_list.addHeaderView(headerView);
		rw_list.setHeaderDividersEnabled(false);
		rw_list.setFooterDividersEnabled(false);
		
		list_data = new ArrayList<TaskDetailBean>();
		adapter = new TaskListAdapter(getActivity(), list_data,false);
		// Runs after newInstance, so it replaces any id that call stored.
		userid = SysUtil.getSp(getActivity()).getString("USER_ID","");
		
		rw_list.setAdapter(adapter);
		
		addListener();
		rw_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				Intent intent = new Intent(getActivity(),TaskDetailActivity.class);
				
				// With no data loaded, only the empty-state header is present and a click starts
				// nothing.
				if(list_data ==null || list_data.size() == 0){
				}else{
					// arg2 is used directly as the index; this holds because the header is
					// detached whenever list_data has entries.
					TaskDetailBean taskDetailBean = list_data.get(arg2);
					String task_id = taskDetailBean.getTask_id();
					intent.putExtra("task_id", task_id);
					intent.putExtra("task_type", task_type);
					adapter.notifyDataSetChanged();
					startActivity(intent);
				}
			}
		});
		mHandler = new Handler();
		return view;
	}

	public static AllFragment newInstance(String user_id, TaskCountChangedListener listeners) {
		AllFragment fragment = new AllFragment();
		userid = user_id;
		listener = listeners;
		return fragment;
	}

	public static AllFragment newInstance(TaskCountChangedListener listeners) {
		AllFragment fragment = new AllFragment();
		listener = listeners;
		return fragment;
	}

	public void getListDataFromWeb(String userID, int task_type,int current_page,int count_per_page,int flag) {
	       Cst.showDialog(getActivity());
	       if (!Cst.isConnect(getActivity())) {
	       	// Offline, the counts are zeroed and the dialog hidden; there is no return, so the
	       	// request below is still built and sent.
	       	listener.taskcountChanged("0", "0", "0", "0");
	       	Cst.hideDialog();
	       }
       
		HttpUtils httpUtils = SysUtil.getHttpUtils();
		JSONObject obj = new JSONObject();
		try {
			obj.put("user_id", userID);
			obj.put("task_type", task_type);
			obj.put("current_page", current_page);
			obj.put("count_per_page", count_per_page);
			
			} catch (JSONException e) {
			e.printStackTrace();
		}
		RequestParams params = SysUtil.getJsonParams(obj.toString());
		Log.i("lx", "all  ==obj.toString()====>"+obj.toString());
		// The send is asynchronous; the callbacks use the flag parameter to choose between
		// replacing and appending.
		httpUtils.send(HttpRequest.HttpMethod.POST, SysUtil.getUrl("rw_list"), params,
				new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException arg0, String arg1) {
						// A failed full reload switches to the empty state; a failed pull-up keeps
						// the rows already shown.
						if (flag == 0) {
							HideHeaderView();
						}
						listener.taskcountChanged("0", "0", "0", "0");
						Cst.hideDialog();
					}

					@Override
					public void onSuccess(ResponseInfo<String> arg0) {
						getDataFromJson(arg0.result,flag);
						Cst.hideDialog();
					}
				});
	}
 

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Each time the fragment becomes visible it reloads page 1 and replaces the current rows.
		if (this.getUserVisibleHint()) {
			isVisible = true;
			current_page = 1;
			getListDataFromWeb(userid,task_type,current_page,count_per_page,flag);
		} else {
			isVisible = false;
		}
	}

	private void getDataFromJson(String result,int flag) {
		ArrayList<TaskDetailBean> data = new ArrayList<TaskDetailBean>();
		try {
			JSONObject obj = new JSONObject(result);
			// Any code other than "1000", including a missing code, zeroes the counts and shows
			// the empty state.
			if (!obj.optString("code").equals("1000")) {
				listener.taskcountChanged("0", "0", "0", "0");
				HideHeaderView();
			} else {
				JSONObject jsonData = obj.optJSONObject("data");
				String allCount = jsonData.optString("task_count");
				String runCount = jsonData.optString("task_state_1");
				String confirmCount = jsonData.optString("task_state_2");
				String finishCount = jsonData.optString("task_state_3");
				// Counts are reported before the list is examined, so the listener is updated even
				// when this list turns out empty.
				listener.taskcountChanged(runCount, confirmCount, finishCount, allCount);
				// This tab lists tasks of every state, so emptiness is judged by task_count.
				if (allCount.equals("0")) {
					HideHeaderView();
				
				} else {
					totalPages = jsonData.optString("total_pages");
					JSONArray optJSONArray = jsonData.optJSONArray("TaskList");
					if (optJSONArray.length() == 0) {
						HideHeaderView();

					} else {
						rw_list.setEnabled(true);
						// Detaching the notice keeps click positions aligned with list_data.
						rw_list.removeHeaderView(headerView);
						rw_list.setDividerHeight(2);
						for (int i =0;i<optJSONArray.length();i++) {
							TaskDetailBean rwInfo = new TaskDetailBean();
							JSONObject obj2 = optJSONArray.getJSONObject(i);
							String task_id = obj2.optString("task_id");
							rwInfo.setTask_id(task_id);
							int task_level = obj2.optInt("task_level");
							rwInfo.setTask_level(task_level);
							String task_start_time = obj2.optString("task_start_date");
							rwInfo.setTask_start_time(task_start_time);
							String task_end_time = obj2.optString("task_end_date");
							rwInfo.setTask_end_time(task_end_time);
							int task_state = obj2.optInt("task_state");
							rwInfo.setTask_state(task_state);
							String task_name = obj2.optString("task_title");
							rwInfo.setTask_title(task_name);
							data.add(rwInfo);
						}
						if(flag == 0){//第一次加载数据或者刷新时
							list_data.clear();
							list_data.addAll(data);
							adapter.notifyDataSetChanged();
							// Remembers the total so a later pull-up can tell whether tasks were
							// added or removed in between.
							current_count = Integer.parseInt(allCount);
						}else if(flag == 1){//上拉加载下一页
							if(data.size()>0){
								if(list_data == null){

								}else{
									// If the fetched page ends with the same task_id as the list,
									// that page is already shown (for example the clamped last
									// page), so nothing is appended.
									if(!list_data.isEmpty() && data.get(data.size()-1).getTask_id().equals(list_data.get(list_data.size()-1).getTask_id())){//如果已经是最后一页
										Toast.makeText(getActivity(), "没有更多任务", Toast.LENGTH_SHORT).show();
									}else if(current_count!=-1&&current_count!=Integer.parseInt(allCount)){//如果当前页处于上拉加载状态时数据个数发生改变
										current_page = 1;
										getListDataFromWeb(userid,task_type,current_page,count_per_page,0);
									}else{
										list_data.addAll(data);
										adapter.notifyDataSetChanged();
									}
								}

							}
						}
					}

				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * 获取当前时间
	 */
	@SuppressLint("SimpleDateFormat")
	public String getCurrentTime(){
		// Every field, including the day, is followed by a colon.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd: HH:mm:ss");
        return sdf.format(new Date());
	}

	@Override
	public void stateChanges(int type) {
		// Only records the type; the list changes on the next load, such as onResume, a visibility
		// change or a pull.
		task_type = type;
		
	}

	@Override
	public void onResume() {
		// Reloads page 1 on every resume, in addition to the load started by setUserVisibleHint.
		current_page = 1;
		getListDataFromWeb(userid,task_type,current_page,count_per_page,flag);
		super.onResume();
	}
    
	/**
	 * Removing the header before adding it leaves exactly one copy, whether or not it was
	 * attached. Disabling the list and clearing list_data leaves only the empty notice on screen.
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
