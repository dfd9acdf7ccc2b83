/*
 * Shows a paged pull-to-refresh list of the user's tasks with task_state 2 and reports per-state
 * counts to a TaskCountChangedListener. onResume, pull-down and becoming visible (once the view
 * exists) each load page 1 with flag 0. Pull-up loads the next page with flag 1.
 * getListDataFromWeb sends user, state, type and page as JSON, and getDataFromJson replaces or
 * appends list_data from the reply. The task type comes from the fragment arguments in onCreate.
 * task_type and listener are static and shared by all instances. An inflated header shows the
 * empty notice until a load returns tasks, and HideHeaderView restores it.
 */
package com.syvovio.camp.product.task.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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

public class ConfirmFragment extends Fragment implements TaskListActivity.OnClickPopLinsenter {

    public static final String BUNDLE_TITLE = "title";
    private PullToRefreshView pullToRefreshView;
    private ListView rw_list;
    private int current_page = 1;
    private int count_per_page = 10;
    /**
     * Static, so all ConfirmFragments share it; onCreate overwrites it from the arguments and
     * stateChanges from the activity.
     */
    private static int task_type = 1;//任务类型
    private TaskListAdapter adapter;
    private ArrayList<TaskDetailBean> list_data;
    /**
     * Static; the last newInstance or setListener call decides which listener every instance
     * reports counts to.
     */
    private static TaskCountChangedListener listener;
    /**
     * Every request in this class sends this value. getDataFromJson declares a loop-local variable
     * with the same name, but the reload after the loop is outside that scope and uses this field.
     */
    private int task_state = 2;//待确认
    private LayoutInflater headerInflater;
    private LinearLayout headerView;
    private LinearLayout noticText;
    private int flag = 0;
    /**
     * Page count as text from the last response that had tasks; while it is empty, pull-up does
     * not clamp current_page.
     */
    private String totalPages = "";
    private static Bundle bundle;
    /**
     * Instance field, read in onCreateView and read again each time the fragment becomes visible.
     */
    private String usrid ;
    /**
     * task_state_2 count from the last full reload that returned tasks; -1 means none yet, which
     * turns off the count-change check during pull-up.
     */
    private int current_count =-1;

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


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The default passed to getInt is the current static value, so without a task_type key
            // nothing changes.
            task_type = getArguments().getInt("task_type", task_type);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rw_list_info, null);
        pullToRefreshView = (PullToRefreshView) view.findViewById(R.id.rw_pullToRefresh);
        rw_list = (ListView) view.findViewById(R.id.rw_list);
        headerInflater = (LayoutInflater) getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        headerView = (LinearLayout) headerInflater.inflate(
                R.layout.rw_list_isnull, null);
        noticText = (LinearLayout) headerView.findViewById(R.id.list_null);
        // The header carries the empty notice; it is detached once tasks arrive, so click
        // positions then match list_data indices.
        rw_list.addHeaderView(headerView);
        rw_list.setHeaderDividersEnabled(false);
        rw_list.setFooterDividersEnabled(false);
        // The stored USER_ID preference, or an empty string if none is saved.
        usrid = SysUtil.getSp(getActivity()).getString("USER_ID","");
        list_data = new ArrayList<TaskDetailBean>();
        adapter = new TaskListAdapter(getActivity(), list_data,false);
        rw_list.setAdapter(adapter);
        rw_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                    long arg3) {
                Intent intent = new Intent(getActivity(), TaskDetailActivity.class);
                
                if(list_data ==null || list_data.size() == 0){
                }else{
                	// arg2 indexes list_data directly, which works because the header is detached
                	// whenever there are rows.
                	TaskDetailBean taskDetailBean = list_data.get(arg2);
                	String task_id = taskDetailBean.getTask_id();
                	intent.putExtra("task_id", task_id);
                	intent.putExtra("task_type", task_type);
                	startActivity(intent);
                }
            }
        });
        // Registered after the adapter is set, so a pull can only start once list_data and adapter
        // exist.
        addListener();

        return view;

    }

    @Override
	public void onResume() {
    	// Every resume reloads page 1 with flag 0 and replaces the rows.
    	current_page = 1;
    	getListDataFromWeb(usrid,task_state,task_type,current_page,count_per_page,0);
		super.onResume();
	}
    
    private void addListener() {

        // 下拉刷新与上拉加载监听
        pullToRefreshView
                .setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {
                    @Override
                    public void onHeaderRefresh(PullToRefreshView view) {
                    	// Pull-down restarts at page 1 with flag 0 so the reply replaces the list.
                    	current_page = 1;
                    	getListDataFromWeb(usrid,task_state,task_type,current_page,count_per_page,0);
						// Signalled as soon as the request is queued, not when its reply arrives.
						pullToRefreshView.onHeaderRefreshComplete();
                    }
                });

        pullToRefreshView
                .setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {
                    @Override
                    public void onFooterRefresh(PullToRefreshView view) {
                    	// Example: with totalPages "2" and current_page 2, the increment gives 3
                    	// and the clamp resets it to 2. Page 2 is fetched again, its last task_id
                    	// matches the list's last one, and the no-more-tasks toast appears.
                    	current_page ++ ;
						if(!totalPages.equals("") ){
							if(current_page >= Integer.parseInt(totalPages)){
								current_page = Integer.parseInt(totalPages);
								
							}
						}
						getListDataFromWeb(usrid,task_state,task_type,current_page,count_per_page,1);
						pullToRefreshView.onFooterRefreshComplete();
                    }
                });

    }

    public static ConfirmFragment newInstance(int task_type, TaskCountChangedListener listeners) {
        // Also held in a static field, so each call replaces the bundle that field refers to.
        bundle = new Bundle();
        bundle.putInt("task_type", task_type);
        ConfirmFragment fragment = new ConfirmFragment();
        // Arguments are kept by the fragment, which lets onCreate read task_type back later.
        fragment.setArguments(bundle);
        listener = listeners;
        return fragment;
    }

    /**
     * Without arguments, onCreate leaves task_type at its current shared static value.
     */
    public static ConfirmFragment newInstance(TaskCountChangedListener listeners) {
        ConfirmFragment fragment = new ConfirmFragment();
        listener = listeners;
        return fragment;
    }

    /**
     * The server filters the list by task_state, so only tasks in that state come back, while the
     * counts cover every state.
     */
    public void getListDataFromWeb(String userID, int task_state, int task_type,int current_page,int count_per_page,int flag) {
        Cst.showDialog(getActivity());
        // Offline, the counts are zeroed and the dialog hidden; there is no return, so the request
        // below is still sent.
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
        Log.i("lx", "confirm  ==obj.toString()====>"+obj.toString());
        httpUtils.send(HttpRequest.HttpMethod.POST, SysUtil.getUrl("rw_list"), params,
                new RequestCallBack<String>() {
                    @Override
                    public void onFailure(HttpException arg0, String arg1) {
                        // A failed full reload empties the list; a failed pull-up keeps the rows
                        // already shown.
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

    private void getDataFromJson(String result,int flag) {

        ArrayList<TaskDetailBean> data = new ArrayList<TaskDetailBean>();
        Log.i("lx", "confirm  ==result====>"+result);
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
                // Counts go to the listener before the list is checked, so they update even when
                // this tab turns out empty.
                listener.taskcountChanged(runCount, confirmCount, finishCount, allCount);
                // This tab judges emptiness by the task_state_2 count rather than by task_count,
                // so the empty state follows the count of tasks in this state.
                if (confirmCount.equals("0")) {
                    HideHeaderView();
                } else {
                    totalPages = jsonData.optString("total_pages");
                    JSONArray optJSONArray = jsonData.optJSONArray("TaskList");
                    if (optJSONArray.length() == 0) {
                        HideHeaderView();

                    } else {
                        rw_list.setEnabled(true);
                        // Detaching the header keeps click positions equal to list_data indices.
                        rw_list.removeHeaderView(headerView);
                        rw_list.setDividerHeight(2);
                        // Requests a redraw so the restored divider and removed header appear at
                        // once.
                        rw_list.postInvalidate();
                        for (int i = 0; i < optJSONArray.length(); i++) {
                            TaskDetailBean rwInfo = new TaskDetailBean();
                            JSONObject obj2 = optJSONArray.getJSONObject(i);
                            String task_id = obj2.optString("task_id");
                            rwInfo.setTask_id(task_id);
                            int task_level = obj2.optInt("task_level");
                            rwInfo.setTask_level(task_level);
                            String task_start_time = obj2
                                    .optString("task_start_date");
                            rwInfo.setTask_start_time(task_start_time);
                            String task_end_time = obj2
                                    .optString("task_end_date");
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
							// Stored so a later pull-up can detect that tasks in this state were
							// added or removed in between.
							current_count = Integer.parseInt(confirmCount);
						}else if(flag == 1){//上拉加载下一页
							if(data.size()>0){
								if(list_data == null){

								}else{
									// A page whose last task_id equals the list's last one is
									// already shown, such as the clamped final page, so it is not
									// appended again.
									if(!list_data.isEmpty() && data.get(data.size()-1).getTask_id().equals(list_data.get(list_data.size()-1).getTask_id())){//如果已经是最后一页
										Toast.makeText(getActivity(), "没有更多任务", Toast.LENGTH_SHORT).show();
									}else if(current_count!=-1&&current_count!=Integer.parseInt(confirmCount)){//如果当前页处于上拉加载状态时数据个数发生改变
										current_page = 1;
										getListDataFromWeb(usrid,task_state,task_type,current_page,count_per_page,0);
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

    private void HideHeaderView() {
        rw_list.setDividerHeight(0);
        // Removing before adding leaves exactly one copy of the header whether or not it was
        // attached.
        rw_list.removeHeaderView(headerView);
        rw_list.addHeaderView(headerView);
        // The list is disabled and list_data cleared, so only the empty notice remains and clicks
        // open nothing.
        rw_list.setEnabled(false);
        list_data.clear();
        adapter.notifyDataSetChanged();
        rw_list.postInvalidate();
    }


    /**
     * 获取当前时间
     */
    public String getCurrentTime(){
        // Every field, including the day, is followed by a colon.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd: HH:mm:ss");
		return sdf.format(new Date());
	}

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // rw_list, headerView and adapter exist only after onCreateView, so a visibility change
        // before the view is built starts no load.
        if (this.getUserVisibleHint()==true && getView() != null) {
        	current_page =1;
        	Log.i("lx", "fragmet===>true");
        	 // The user id is read again here, so a USER_ID saved after onCreateView is used by
        	 // this load.
        	 usrid = SysUtil.getSp(getActivity()).getString("USER_ID","");
            getListDataFromWeb(usrid,task_state,task_type,current_page,count_per_page,0);
            Log.i("lx", "usrid===>"+usrid);
        }
    }

	@Override
	public void stateChanges(int type) {
		// Only records the type; the next load sends it, whether from onResume, a pull or a
		// visibility change.
		task_type = type;
		
	}
}
