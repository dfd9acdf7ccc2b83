/*
 * Shows the user's tasks in state 3 in a pull-to-refresh list, loaded page by page from the
 * "rw_list" endpoint. Becoming visible, resuming and pulling down all reset to page 1 and call
 * getListDataFromWeb with flag 0, while pulling up advances the page and calls it with flag 1.
 * Each response goes to getDataFromJson, which reports four task counts to the listener and then
 * either shows the empty header through HideHeaderView or replaces or appends list_data and
 * notifies the adapter. task_type, userid and listener are static, so every instance shares them,
 * and the newInstance factories and stateChanges write them.
 */
package com.syvovio.camp.product.task.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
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

public class FinishFragment extends Fragment implements TaskListActivity.OnClickPopLinsenter{
	
	/**
	 * Static, so a value set through stateChanges or setTask_type on one instance is seen by all;
	 * it is sent with every request and passed on to the detail screen.
	 */
	private static int task_type = 1;
	private LayoutInflater headerInflater;
	private LinearLayout noticText;
	private static String userid;
    private LinearLayout headerView;
	private int current_page = 1;
	private int count_per_page = 10;
	/**
	 * Fixed state sent as task_state; the response count task_state_3 decides whether the list is
	 * empty.
	 */
	private int task_state = 3;
	private int flag = 0;
	private PullToRefreshView pullToRefreshView;
	private ListView rw_list;
	private static Bundle bundle;
	private TaskListAdapter adapter;
	private ArrayList<TaskDetailBean> list_data;
	private Handler mHandler;
	/**
	 * Stays "" until a response reaches the non-zero branch; while set, it caps current_page when
	 * loading more.
	 */
	private String totalPages = "";

	private static TaskCountChangedListener listener;
	/**
	 * -1 until the first replace load; after that it holds the task_state_3 count from the last
	 * flag-0 load, which append loads compare against.
	 */
	private int current_count = -1;
	
	
	public TaskCountChangedListener getListener() {
		return listener;
	}

	public int getTask_type() {
		return task_type;
	}

	public void setTask_type(int task_type) {
		FinishFragment.task_type = task_type;
	}

	public void setListener(TaskCountChangedListener listener) {
		FinishFragment.listener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.rw_list_info, null);
		pullToRefreshView = (PullToRefreshView) view.findViewById(R.id.rw_pullToRefresh);
		rw_list = (ListView) view.findViewById(R.id.rw_list); 
		
		headerInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        headerView = (LinearLayout) headerInflater.inflate(R.layout.rw_list_isnull, null);
        noticText = (LinearLayout) headerView.findViewById(R.id.list_null);
        // The empty-state header is added before setAdapter, because older platform versions of
        // ListView accept headers only before an adapter is set.
        rw_list.addHeaderView(headerView);         
        rw_list.setHeaderDividersEnabled(false); 
        rw_list.setFooterDividersEnabled(false);
		
		mHandler = new Handler();
		// Read from shared preferences with "" as the default, which replaces any id given to
		// newInstance.
		userid = SysUtil.getSp(getActivity()).getString("USER_ID", "");
		list_data = new ArrayList<TaskDetailBean>();
		adapter = new TaskListAdapter(getActivity(),list_data,false);
		rw_list.setAdapter(adapter);
		
		
		addListener();
		
		rw_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				if (!(list_data==null||list_data.size()==0)) {
					Intent intent = new Intent(
							getActivity(),
							TaskDetailActivity.class);
					TaskDetailBean taskDetailBean = list_data.get(arg2);
					String task_id = taskDetailBean.getTask_id();
					intent.putExtra("task_id", task_id);
					intent.putExtra("task_type", task_type);
					startActivity(intent);
				}
			
			}
		});		
		
		
		
		return view;
	}
	

	
	
	private void addListener(){
		pullToRefreshView.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {
	
				@Override
				public void onHeaderRefresh(PullToRefreshView view) {
							current_page = 1;
							getListDataFromWeb(userid,task_state,task_type,current_page,count_per_page,0);
							
							// send is asynchronous, so the pull indicator closes before the
							// response arrives.
							pullToRefreshView.onHeaderRefreshComplete();
				}
	
			});
	
			pullToRefreshView.setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {
	
				@Override
				public void onFooterRefresh(PullToRefreshView view) {
							// Example: with totalPages "3" and current_page 3, the page becomes 4
							// and is clamped back to 3, so the last page is fetched again;
							// getDataFromJson then sees the repeated last task id and shows the
							// no-more toast.
							current_page +=1;
							if (!(totalPages.equals(""))) {
								if(current_page>=Integer.parseInt(totalPages)){
									current_page = Integer.parseInt(totalPages);
								}
							}
							
							getListDataFromWeb(userid,task_state,task_type,current_page,count_per_page,1);
							
							pullToRefreshView.onFooterRefreshComplete();
				}
	
			});
	}

	
	/**
	 * Both factories only set static fields; onCreateView later overwrites userid from
	 * preferences.
	 */
	public static FinishFragment newInstance(String user_id,TaskCountChangedListener listeners) {
		FinishFragment finishFragment = new FinishFragment();
		userid = user_id;
		listener = listeners;
		return finishFragment;
	}  
	
	public static FinishFragment newInstance(TaskCountChangedListener listeners) {
		FinishFragment finishFragment = new FinishFragment();
		listener = listeners;
		return finishFragment;
	}
	
	
	/**
	 * flag 0 replaces the list and flag 1 appends to it. When there is no connection, zero counts
	 * are reported and the dialog is hidden, and the request is still sent.
	 */
	public void getListDataFromWeb(String userID,int task_state,int task_type,int current_page,int count_per_page,final int flag){
		Cst.showDialog(getActivity());
		if (!Cst.isConnect(getActivity())) {
			listener.taskcountChanged("0", "0", "0", "0");
			Cst.hideDialog();
		}
		HttpUtils httpUtils = SysUtil.getHttpUtils();
		JSONObject obj = new JSONObject();
		try {
			obj.put("user_id", userID);
			obj.put("task_state", task_state);
			obj.put("task_type", task_type);
			obj.put("current_page", current_page);
			obj.put("count_per_page", count_per_page);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		RequestParams params = SysUtil.getJsonParams(obj.toString());
		httpUtils.send(HttpRequest.HttpMethod.POST, SysUtil.getUrl("rw_list"), params, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException arg0, String arg1) {
				// Only a failed reload empties the list; a failed append keeps the rows already
				// loaded.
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
	
	/**
	 * Empty state: a single header row with the notice, no dividers, clicks off and no data. It is
	 * used on a failed reload, on a non-success code, on a zero count and on an empty page.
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
	
	
	private void getDataFromJson(String result,int flag){
		ArrayList<TaskDetailBean> data = new ArrayList<TaskDetailBean>();
		try {
			JSONObject obj = new JSONObject(result);
			
			// Any code other than "1000", including a missing code, reports zero counts and shows
			// the empty state.
			if (!obj.optString("code").equals("1000")) {
				listener.taskcountChanged("0", "0", "0", "0");
				HideHeaderView();
			}else {
				JSONObject jsonData = obj.optJSONObject("data");
				String allCount = jsonData.optString("task_count");
				String runCount = jsonData.optString("task_state_1");
				String confirmCount = jsonData.optString("task_state_2");
				String finishCount = jsonData.optString("task_state_3");
				
				//回调各状态的任务个数
				listener.taskcountChanged(runCount, confirmCount, finishCount, allCount);
				// A string compare, so a count given as "00" or left empty does not take this
				// path.
				if (finishCount.equals("0")) {
					HideHeaderView();
				}else {
					  totalPages = jsonData.optString("total_pages");
					JSONArray optJSONArray = jsonData.optJSONArray("TaskList");
					if (optJSONArray.length()==0) {
						HideHeaderView();
					}else {
						// Removes the empty-state header, then turns clicks and dividers back on,
						// which undoes HideHeaderView.
						rw_list.removeHeaderView(headerView);
						rw_list.setEnabled(true);
						rw_list.setDividerHeight(2);
						
						for (int i = 0; i < optJSONArray.length(); i++) {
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
						if (flag==0) {
							list_data.clear();
							list_data.addAll(data);
							// Records the count from this replace load for later append loads to
							// compare against; parseInt throws NumberFormatException if the value
							// is not numeric.
							current_count = Integer.parseInt(finishCount);
							adapter.notifyDataSetChanged();
						}else if (flag==1) {
							if (data.size()>0&&list_data!=null) {
								
								// The fetched page ends with the same task id as the list does, so
								// it is taken as already shown and nothing is added.
								if (!list_data.isEmpty() && data.get(data.size()-1).getTask_id().equals(list_data.get(list_data.size()-1).getTask_id())){
									Toast.makeText(getActivity(), "没有更多任务", Toast.LENGTH_LONG).show();
								}else {
									// Example: the last reload counted 12 finished tasks and now
									// 13 are reported, so the list reloads from page 1 instead of
									// appending a page that may have shifted. While current_count
									// is -1, the page is simply appended.
									if (!(current_count==-1) && !(current_count==Integer.parseInt(finishCount))) {
										//任务总数与上次加载时不同，从第一页重新获取
										current_page = 1;
										getListDataFromWeb(userid, task_state, task_type, current_page, count_per_page, 0);
									} else {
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
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Reloads page 1 each time the fragment becomes visible, for example when its tab is
		// selected.
		if (getUserVisibleHint()) {
			current_page = 1;
			getListDataFromWeb(userid,task_state,task_type,current_page,count_per_page,0);
		}
	}
	
	/**
	 * Reloads the list from page 1, as a replace.
	 */
	@Override
	public void onResume() {
		current_page = 1;
		getListDataFromWeb(userid,task_state,task_type,current_page,count_per_page,0);
		super.onResume();
	}

	public String getCurrentTime() {
		// Formats the current time with colons between every field.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd: HH:mm:ss");
		return sdf.format(new Date());
	}

	@Override
	public void stateChanges(int type) {
		task_type = type;
	}
	
}
