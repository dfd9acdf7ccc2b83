/*
 * Shows the user's tasks in state 1 in a pull-to-refresh list. It follows the same request and
 * parse flow as the finished-task list: refreshes use flag 0 to replace the list, and loading more
 * uses flag 1 to append. Here the empty path is chosen by code "2001" or a missing data object,
 * and the empty or changed check uses the task_state_1 count. The listener, task_type, Context and
 * current_count are static and shared by every instance, while usrid is an instance field re-read
 * from preferences whenever the fragment becomes visible.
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
import com.syvovio.camp.product.task.utils.TaskDialogFactory;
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

public class RunningFragment extends Fragment implements TaskListActivity.OnClickPopLinsenter{

	private LinearLayout headerView;
	private LayoutInflater headerInflater;
	private LinearLayout noticText;
    private String usrid;
	private static Bundle bundle;
	/**
	 * Shared by all instances; written by setTask_type and stateChanges and sent with each
	 * request.
	 */
	private static int task_type = 1;
	private PullToRefreshView pullToRefreshView;
	private int current_page = 1;
	private int count_per_page = 10;
	/**
	 * Fixed state sent as task_state; the response field task_state_1 is compared against it for
	 * emptiness.
	 */
	private int task_state = 1;
	private ListView rw_list;
	private Handler mHandler;
	private ArrayList<TaskDetailBean> list_data;

	private TaskListAdapter adapter;
	private int flag = 0;
	private static TaskCountChangedListener listener;
	/**
	 * Used only for the connectivity check, and set only by the two-argument newInstance that
	 * takes a Context.
	 */
	private static Context context;
	
	private String totalPages = "";

	public TaskCountChangedListener getListener() {
		return listener;
	}

	public void setListener(TaskCountChangedListener  listeners) {
		listener = listeners;
	}

	public int getTask_type() {
		return task_type;
	}

	public void setTask_type(int task_type) {
		RunningFragment.task_type = task_type;
	}


	/**
	 * Static, so a count recorded by one instance is compared by any other; -1 means no replace
	 * load has finished yet.
	 */
	private static int current_count = -1;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.rw_list_info, null);
		pullToRefreshView = (PullToRefreshView) view.findViewById(R.id.rw_pullToRefresh);
		rw_list = (ListView) view.findViewById(R.id.rw_list); 
		
		headerInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        headerView = (LinearLayout) headerInflater.inflate(R.layout.rw_list_isnull, null);
        noticText = (LinearLayout) headerView.findViewById(R.id.list_null);
        // The header is added before setAdapter, because older ListView versions refuse headers
        // after an adapter is set.
        rw_list.addHeaderView(headerView);               
		
	    list_data = new ArrayList<TaskDetailBean>();
		adapter = new TaskListAdapter(getActivity(),list_data,false);
		rw_list.setAdapter(adapter);
		
		mHandler = new Handler();
		
		usrid = SysUtil.getSp(getActivity()).getString("USER_ID", "");
		
		addListener();
		
		rw_list.setHeaderDividersEnabled(false); 
        rw_list.setFooterDividersEnabled(false);
		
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
							getListDataFromWeb(usrid,task_state,task_type,current_page,count_per_page,0);
							
							// The request is asynchronous, so the indicator closes right away.
							pullToRefreshView.onHeaderRefreshComplete();
				}
	
			});
	
			pullToRefreshView.setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {
	
				@Override
				public void onFooterRefresh(PullToRefreshView view) {
							// Example: with totalPages "2" on page 2, the next page 3 is clamped
							// to 2, and the repeated last id triggers the no-more toast.
							current_page +=1;
							if (!(totalPages.equals(""))) {
								if(current_page>=Integer.parseInt(totalPages)){
									current_page = Integer.parseInt(totalPages);
								}
							}
							
							getListDataFromWeb(usrid,task_state,task_type,current_page,count_per_page,1);
							pullToRefreshView.onFooterRefreshComplete();
				}
	
			});
	}
	
	/**
	 * Puts task_type into the arguments bundle (a static field) and replaces the shared listener;
	 * usrid is read later from preferences.
	 */
	public static RunningFragment newInstance(int task_type,TaskCountChangedListener listeners) {
		bundle = new Bundle();
		bundle.putInt("task_type", task_type);
		RunningFragment runningFragment = new RunningFragment();
		runningFragment.setArguments(bundle);
		listener = listeners;
		return runningFragment;
	}

	//保存的context用于检查网络连接
	public static RunningFragment newInstance(TaskCountChangedListener listeners,Context contor) {
		RunningFragment runningFragment = new RunningFragment();
		listener = listeners;
		context = contor;
		return runningFragment;
	}
	
	
	public void getListDataFromWeb(String userID,int task_state,int task_type,int current_page,int count_per_page,final int flag){
		Cst.showDialog(getActivity());
		// Uses the static context set by the two-argument newInstance rather than getActivity().
		// When there is no connection, zero counts are reported and the request is still sent.
		if (!Cst.isConnect(context)) {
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
				// Only a failed reload clears the rows; a failed append leaves them.
				if (flag == 0) {
					HideHeaderView();
				}
				listener.taskcountChanged("0", "0", "0", "0");
				Cst.hideDialog();
			}

			@Override
			public void onSuccess(ResponseInfo<String> arg0) {
				// Closes the dialog from TaskDialogFactory as well as the Cst dialog hidden below.
				TaskDialogFactory.getInstance().dismissDialog();
				getDataFromJson(arg0.result,flag);
				Cst.hideDialog();
			}
		});	
	}
	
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
			// Only "2001" or a missing data object takes the empty path. Any other code is parsed as data.
			if (obj.optString("code").equals("2001") || obj.optJSONObject("data") == null) {
				listener.taskcountChanged("0", "0", "0", "0");
				HideHeaderView();
			}else {
				JSONObject jsonData = obj.optJSONObject("data");
				String allCount = jsonData.optString("task_count");
				String runCount = jsonData.optString("task_state_1");
				String confirmCount = jsonData.optString("task_state_2");
				String finishCount = jsonData.optString("task_state_3");
				
				
				listener.taskcountChanged(runCount, confirmCount, finishCount, allCount);
				// String compare on the running count; an empty or missing value does not match
				// "0".
				if (runCount.equals("0")) {
					HideHeaderView();
				}else {
					// Kept for capping current_page the next time more is loaded.
					totalPages  = jsonData.optString("total_pages");
					JSONArray optJSONArray = jsonData.optJSONArray("TaskList");
					if (optJSONArray.length()==0) {
						
						HideHeaderView();
					}else {
						// Undoes HideHeaderView: clicks on, header removed, dividers shown.
						rw_list.setEnabled(true);
						rw_list.removeHeaderView(headerView);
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
						//flag为0时刷新整个列表，为1时追加加载更多的数据
						if (flag==0) {
							list_data.clear();
							list_data.addAll(data);
							adapter.notifyDataSetChanged();
							// Stores the running count for append loads; parseInt throws
							// NumberFormatException if the value is not numeric.
							current_count = Integer.parseInt(runCount);
						}else if (flag==1) {
							
							if (data.size()>0&&list_data!=null) {
								// The same last task id on both sides means this page is already
								// shown, so only the toast appears.
								if (!list_data.isEmpty() && data.get(data.size()-1).getTask_id().equals(list_data.get(list_data.size()-1).getTask_id())){ 
									
									Toast.makeText(getActivity(), "没有更多任务" , Toast.LENGTH_LONG).show();
								}else {
									// Example: current_count 5 and runCount "6" means the running
									// set changed, so the list reloads from page 1; a count of -1
									// or an equal count appends.
									if (!(current_count==-1) && !(current_count==Integer.parseInt(runCount))) {
										//任务总数与上次加载时不同，从第一页重新获取
										current_page = 1;
										getListDataFromWeb(usrid, task_state, task_type, current_page, count_per_page, 0);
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
		if (getUserVisibleHint()) {
			// Re-reads the user id before each visible reload, so a change in preferences is
			// picked up.
			usrid = SysUtil.getSp(getActivity()).getString("USER_ID", "");
			current_page = 1;
			getListDataFromWeb(usrid,task_state,task_type,current_page,count_per_page,0);
		}
	}
	
	@Override
	public void onResume() {
		// Reloads page 1 as a replace each time the fragment resumes.
		current_page = 1;
		getListDataFromWeb(usrid,task_state,task_type,current_page,count_per_page,0);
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
