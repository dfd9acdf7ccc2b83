/*
 * Shows a task homepage: a list header with counts of new, awaiting-confirmation and running
 * tasks, above a paged list of new tasks fetched by POSTing the user id and page to the
 * "rw_homepage" endpoint. onCreate builds the views, may forward straight to TaskDetailActivity
 * when launched with a "msgObject" extra, reads the user id from shared preferences and starts
 * TaskMessageService. onResume and both pull-to-refresh gestures call getData, whose success
 * callback hands the response body to getDataFromJson. That method stores the counts in fields and
 * posts UPDATECOUNT so the handler renders them, then replaces (flag 0) or appends to (flag 1)
 * list_data, the list the adapter shows. Tapping a row opens its detail and drops it from the
 * list.
 */
package com.syvovio.camp.product.task.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.syvovio.camp.R;
import com.syvovio.camp.common.modules.PullToRefreshView;
import com.syvovio.camp.common.utils.SysUtil;
import com.syvovio.camp.product.task.adapter.TaskListAdapter;
import com.syvovio.camp.product.task.bean.TaskDetailBean;
import com.syvovio.camp.product.task.service.TaskMessageService;
import com.syvovio.camp.product.task.utils.Cst;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskHomepageActivity extends Activity implements View.OnClickListener {

    private ImageView back, create;
    private TextView rw_confirm_text, rw_confirm_count, rw_running_text, rw_running_count, rank_text;
    private LinearLayout notice, confirmGroup, runningGroup;
    private PullToRefreshView pullToRefreshView;
    private LinearLayout headerView;
    private LayoutInflater headerInflater;
    private ListView rw_list;
    private String userID;
    private TaskListAdapter adapter;
    /**
     * The same list object is given to the adapter in onCreate, so it is changed in place by
     * clear, addAll and remove rather than reassigned, and the adapter must be notified after each
     * change.
     */
    private List<TaskDetailBean> list_data = new ArrayList<TaskDetailBean>();
    private TextView ready;
    /**
     * current_page is reset to 1 on resume and on header refresh; count_per_page is sent unchanged
     * as the page size.
     */
    private int current_page = 1, count_per_page = 10;
    /**
     * Kept as the string from the last successful response; while it is empty the footer refresh
     * does not clamp the page number.
     */
    private String totalPages = "";
    /**
     * Nothing in this class assigns flag after its initializer, so onResume always asks for a
     * replacing load.
     */
    private int flag = 0;
    private Intent intent;
    private static final int UPDATECOUNT = 100;
    /**
     * The three counts are kept as the strings the server sent and parsed only when the handler
     * renders them; both error paths set all three to "0" first.
     */
    private String new_task_count;
    private String receive_ongoing_task_count;
    private String start_task_count;

    /**
     * Created on the main thread during field initialisation, so handleMessage runs there and may
     * touch the header views.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == UPDATECOUNT) {
                // Values above 100 show as "99+": for example "150" gives "新任务   ( 99+ )" and "42"
                // gives "新任务   ( 42 )".
                if (Integer.parseInt(new_task_count) > 100) {
                    ready.setText("新任务   ( 99+ )");
                } else {
                    ready.setText("新任务   ( " + new_task_count + " )");
                }
                if (Integer.parseInt(start_task_count) > 100) {
                    rw_confirm_count.setText("99+");
                } else {
                    rw_confirm_count.setText(start_task_count);
                }
                if (Integer.parseInt(receive_ongoing_task_count) > 100) {
                    rw_running_count.setText("99+");
                } else {
                    rw_running_count.setText(receive_ongoing_task_count);
                }
                ready.postInvalidate();
                rw_running_count.postInvalidate();
                rw_confirm_count.postInvalidate();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rw_homepage);
        initView();
        // Runs before userID and the adapter are set; when it forwards and calls finish(), the
        // rest of onCreate still runs.
        FromMsgToDetial();
        userID = SysUtil.getSp(this).getString("USER_ID", "");
        adapter = new TaskListAdapter(this, list_data, true);
        rw_list.setAdapter(adapter);
        addListener();
        // Started on every onCreate, so recreating the activity sends a new start request to the
        // service.
        startService(new Intent(this, TaskMessageService.class));
    }

    /**
     * Expects msgObject as JSON with "id" and "type"; missing keys give empty strings, and a
     * non-numeric type makes Integer.parseInt throw, which the catch turns into a log line,
     * leaving the homepage open.
     */
    private void FromMsgToDetial() {
        String msg = getIntent().getStringExtra("msgObject");
        if (msg != null) {
            try {
                JSONObject o = new JSONObject(msg);
                String id = o.optString("id");
                String type = o.optString("type");
                LogUtils.d("message:" + id + "," + type);
                if (id != null && type != null) {
                    startActivity(new Intent(this, TaskDetailActivity.class).putExtra("task_id", id).putExtra(
                            "task_type",
                            Integer.parseInt(type)));
                    finish();
                }
            } catch (Exception e) {
                LogUtils.e("parse task id error in TaskHomepageActivity");
            }
        }
    }

    /**
     * Set to the new-task count after each replacing load; -1 until the first one.
     */
    private int current_count = -1;

    private void addListener() {
        pullToRefreshView.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {

            @Override
            public void onHeaderRefresh(PullToRefreshView view) {
                // Header pull reloads page 1 with flag 0, so the list is replaced rather than
                // extended.
                current_page = 1;
                getData(userID, current_page, count_per_page, 0);
                // Called right after the asynchronous request is sent, so the pull indicator
                // closes before data arrives; the dialog from Cst covers the wait.
                pullToRefreshView.onHeaderRefreshComplete();
            }
        });
        pullToRefreshView.setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {

            @Override
            public void onFooterRefresh(PullToRefreshView view) {
                // Advances then clamps to total_pages: with "3" and current_page 3 it becomes 4,
                // then 3, so the last page is fetched again and getDataFromJson sees the repeated
                // last task id and shows the "no more tasks" toast.
                current_page++;
                if (!totalPages.equals("")) {
                    if (current_page >= Integer.parseInt(totalPages)) {
                        current_page = Integer.parseInt(totalPages);
                    }
                }
                getData(userID, current_page, count_per_page, 1);
                pullToRefreshView.onFooterRefreshComplete();
            }
        });
    }

    // 再次返回页面刷新数据
    @Override
    protected void onResume() {
        // Also runs right after onCreate, so it does the first load; on return from a detail
        // screen it refreshes the counts and the row removed on tap.
        current_page = 1;
        getData(userID, current_page, count_per_page, flag);
        super.onResume();
    }

    private void getData(String userID, int current_page, int count_per_page, final int flag) {
        Cst.showDialog(this);
        // Offline, the dialog is closed and list_data emptied without sending a request; the
        // counts keep their previous values.
        if (!Cst.isConnect(this)) {
            Cst.hideDialog();
            list_data.clear();
        } else {
            HttpUtils httpUtils = SysUtil.getHttpUtils();
            JSONObject obj = new JSONObject();
            try {
                obj.put("user_id", userID);
                obj.put("current_page", current_page);
                obj.put("count_per_page", count_per_page);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The JSON body is wrapped by SysUtil.getJsonParams and the URL is resolved from the
            // name "rw_homepage".
            RequestParams params = SysUtil.getJsonParams(obj.toString());
            httpUtils.send(HttpRequest.HttpMethod.POST, SysUtil.getUrl("rw_homepage"), params, new RequestCallBack<String>() {

                @Override
                public void onFailure(HttpException error, String message) {
                    Cst.hideDialog();
                    // A failed request shows the empty-state notice and renders all three counts
                    // as 0.
                    ShowHeaderView();
                    new_task_count = "0";
                    receive_ongoing_task_count = "0";
                    start_task_count = "0";
                    handler.sendEmptyMessage(UPDATECOUNT);
                }

                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    Cst.hideDialog();
                    // Hidden before parsing; getDataFromJson shows it again for an error code or
                    // an empty page.
                    notice.setVisibility(View.GONE);
                    getDataFromJson(responseInfo.result, flag);
                }
            });
        }
    }

    /**
     * Empty state: shows the notice in the header, hides dividers, disables row clicks and empties
     * the list, notifying the adapter at once.
     */
    private void ShowHeaderView() {
        notice.setVisibility(View.VISIBLE);
        rw_list.setDividerHeight(0);
        rw_list.setEnabled(false);
        list_data.clear();
        adapter.notifyDataSetChanged();
    }

    /**
     * Expects {"code", "data": {new_task_count, receive_ongoing_task_count, start_task_count,
     * total_pages, NewTaskList}}; only code "1000" is read as success, and any JSONException
     * leaves list and counts as they were at that point.
     */
    protected void getDataFromJson(String result, int flag) {
        List<TaskDetailBean> data = new ArrayList<TaskDetailBean>();
        try {
            JSONObject obj = new JSONObject(result);
            String code = obj.getString("code");
            if (!code.equals("1000")) {
                ShowHeaderView();
                new_task_count = "0";
                receive_ongoing_task_count = "0";
                start_task_count = "0";
                handler.sendEmptyMessage(UPDATECOUNT);
            } else {
                JSONObject jsonData = obj.optJSONObject("data");
                new_task_count = jsonData.optString("new_task_count");
                receive_ongoing_task_count = jsonData.optString("receive_ongoing_task_count");
                start_task_count = jsonData.optString("start_task_count");
                // A zero new-task count shows the empty state, but if NewTaskList still has rows
                // the branch below hides the notice and re-enables the list.
                if (new_task_count.equals("0")) {
                    ShowHeaderView();
                }
                totalPages = jsonData.optString("total_pages");

                JSONArray optJSONArray = jsonData.optJSONArray("NewTaskList");
                // Only queued here; the counts are drawn when the main-thread looper reaches the
                // message.
                handler.sendEmptyMessage(UPDATECOUNT);
                if (optJSONArray.length() == 0) {
                    ShowHeaderView();
                } else {
                    rw_list.setEnabled(true);
                    rw_list.setDividerHeight(2);
                    notice.setVisibility(View.GONE);
                    for (int i = 0; i < optJSONArray.length(); i++) {
                        TaskDetailBean rwInfo = new TaskDetailBean();
                        JSONObject obj2 = optJSONArray.getJSONObject(i);
                        String task_id = obj2.optString("task_id");
                        rwInfo.setTask_id(task_id);

                        int task_level = obj2.optInt("task_level");
                        rwInfo.setTask_level(task_level);
                        String task_start_time = obj2.optString("task_start_time");
                        rwInfo.setTask_start_time(task_start_time);
                        String task_end_time = obj2.optString("task_end_time");
                        rwInfo.setTask_end_time(task_end_time);
                        int task_state = obj2.optInt("task_state");
                        rwInfo.setTask_state(task_state);
                        String task_name = obj2.optString("task_title");
                        rwInfo.setTask_title(task_name);
                        data.add(rwInfo);

                    }
                    // A replacing load swaps the contents and delays the adapter refresh by 500 ms
                    // through the handler.
                    if (flag == 0) {
                        list_data.clear();
                        list_data.addAll(data);

                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                adapter.notifyDataSetChanged();
                            }
                        }, 500);

                        current_count = Integer.parseInt(new_task_count);
                    } else if (flag == 1) {

                        // Appends only when the new page ends on a different task id than the
                        // list; an equal last id means the clamped last page came back again, so a
                        // toast is shown instead.
                        if (data.size() > 0) {
                            if (list_data != null) {
                                if (!list_data.isEmpty() && data
                                        .get(data.size() - 1)
                                        .getTask_id()
                                        .equals(list_data.get(list_data.size() - 1).getTask_id())) {
                                    Toast.makeText(this, "没有更多任务", Toast.LENGTH_SHORT).show();
                                } else {

                                    list_data.addAll(data);
                                    adapter.notifyDataSetChanged();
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
     * The header is added in initView, which onCreate calls before setAdapter; older Android
     * versions require addHeaderView before an adapter is set.
     */
    private void initView() {
        back = (ImageView) findViewById(R.id.rw_back);
        create = (ImageView) findViewById(R.id.rw_homepage_create);
        pullToRefreshView = (PullToRefreshView) findViewById(R.id.rw_pullToRefresh);
        rw_list = (ListView) findViewById(R.id.rw_homepage_list);
        headerInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        headerView = (LinearLayout) headerInflater.inflate(R.layout.rw_homepage_main, null);
        rw_list.addHeaderView(headerView);
        rw_list.setHeaderDividersEnabled(false);
        rw_list.setFooterDividersEnabled(false);
        ready = (TextView) headerView.findViewById(R.id.rw_ready);
        rank_text = (TextView) headerView.findViewById(R.id.rw_rank_text);
        notice = (LinearLayout) headerView.findViewById(R.id.homepage_list_null);
        confirmGroup = (LinearLayout) headerView.findViewById(R.id.confirm_group);
        runningGroup = (LinearLayout) headerView.findViewById(R.id.running_group);
        rw_confirm_count = (TextView) headerView.findViewById(R.id.rw_confirm_count);
        rw_confirm_text = (TextView) headerView.findViewById(R.id.rw_confirm_text);
        rw_running_count = (TextView) headerView.findViewById(R.id.rw_running_count);
        rw_running_text = (TextView) headerView.findViewById(R.id.rw_running_text);
        back.setOnClickListener(this);
        create.setOnClickListener(this);
        rank_text.setOnClickListener(this);
        confirmGroup.setOnClickListener(this);
        runningGroup.setOnClickListener(this);
        rw_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                intent = new Intent(TaskHomepageActivity.this, TaskDetailActivity.class);
                // The header occupies position 0, so row i of list_data is at position i + 1:
                // tapping position 3 opens list_data.get(2).
                if (list_data == null)
                    return;
                if (list_data.size() == 0)
                    return;
                // position 0 is the list header
                if (position == 0)
                    return;
                TaskDetailBean taskDetailBean = list_data.get(position - 1);
                String task_id = taskDetailBean.getTask_id();
                intent.putExtra("task_id", task_id);
                // Rows opened from this list always pass task_type 2.
                intent.putExtra("task_type", 2);

                // The row is removed locally before the detail opens; onResume reloads page 1 on
                // return.
                list_data.remove(position - 1);
                adapter.notifyDataSetChanged();
                startActivity(intent);
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Dispatches by view id: the confirm group opens TaskListActivity with type 1 and the
        // running group with type 2.
        switch (id) {
            case R.id.rw_back:
                finish();
                break;
            case R.id.rw_homepage_create:
                startActivity(NewTaskActivity.class);
                break;

            case R.id.rw_rank_text:
                startActivity(TaskRankActivity.class);
                break;
            case R.id.confirm_group:
                startActivity(TaskListActivity.class, 1);
                break;
            case R.id.running_group:
                startActivity(TaskListActivity.class, 2);
                break;
            default:
                break;
        }
    }

    /**
     * Overloads taking a Class store the built intent in the intent field before starting it.
     */
    private void startActivity(Class clazz) {
        intent = new Intent(this, clazz);
        startActivity(intent);
    }

    private void startActivity(Class activityClass, int taskType) {
        intent = new Intent(this, activityClass);
        intent.putExtra("task_type", taskType);
        startActivity(intent);
    }

    /**
     * Formats the current device time with this colon-separated pattern, in the default locale and
     * time zone.
     */
    @SuppressLint("SimpleDateFormat")
    public String getCurrentTime() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd: HH:mm:ss");
        return sdf.format(new Date());
    }
}
