/*
 * Shows one approval item's detail page in a web view, loads its approval history and submits an
 * approve or reject decision. onCreate reads the page URL, the task list and an executable flag
 * from the launching intent. initView then starts the page load, checks the page's HTTP status on
 * a background thread, registers a receiver for the task dialog's broadcasts, and fetches history
 * when a task id exists. The status check reports back through MyHandler, which shows the task
 * button only when the page answered 200 and the flag is set. The dialog's submit broadcast
 * carries the decision JSON to submitExecut, which posts it and, on success, finishes with result
 * code 4.
 */
package com.syvovio.camp.product.approval.main.eiap;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.syvovio.camp.R;
import com.syvovio.camp.common.base.BaseActivity;
import com.syvovio.camp.common.utils.SysUtil;
import com.syvovio.camp.kcore.modules.view.CProgressDialog;
import com.syvovio.camp.product.approval.utils.TaskDialog;
import com.syvovio.camp.product.approval.utils.ToolUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.DefaultHttpClient;

public class EIAPDetail extends BaseActivity {

    private EIAPContentWebView webView;
    private ImageView back;
    private RadioButton agree, disagree;
    private RadioGroup rg_btn;
    private LinearLayout ll_execute;
    private TextView ok, cancel;
    private EditText note;
    private LinearLayout ll_executor, ll_executor_dis;
    private TableLayout tbl_history;
    private RelativeLayout open_rl;
    private TextView open_tv, lishi_title, tv_noexe;
    private ImageView open_img;
    private RelativeLayout rl_history;
    private boolean isHave, isHave_dis;
    private boolean NeedSelectUser, NeedSelectUser_dis;
    private boolean IsMultiSelect, IsMultiSelect_dis;
    private boolean DefaultSelectAll, DefaultSelectAll_dis;
    private TaskDialog taskDialog;
    MyReceiver myReceiver;
    /**
     * Whether the extra history rows in tbl_history are expanded; it starts collapsed and only
     * open_rl's click handler flips it.
     */
    private boolean isOpen = false;
    @ViewInject(R.id.btn_task)
    private Button btn_task;
    @ViewInject(R.id.divider_history)
    private ImageView divider_history;

    private List<HashMap<String, String>> list = new ArrayList<>();
    private List<HashMap<String, String>> list_dis = new ArrayList<>();
    private List<String> keyList = new ArrayList<>();
    private List<String> keyList_dis = new ArrayList<>();
    /**
     * TaskId of the first entry in tasks; it stays null when tasks is empty, which disables the
     * task button and skips the history request.
     */
    private String taskId;
    /**
     * Parsed from the "tasks" intent extra and also handed to TaskDialog, which builds the
     * decision JSON from it.
     */
    private JSONArray tasks;
    private String url;
    private String isAgree;
    private SharedPreferences sharedPreferences;
    /**
     * Intent extra "flag", default false; while false the task button stays hidden and tv_noexe is
     * shown, whatever the page status.
     */
    private boolean flag;

    /**
     * Built during activity construction on the main thread, so messages posted by the
     * status-check thread are handled where views may be touched.
     */
    MyHandler handler = new MyHandler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.approve_eiap_detail);
        sharedPreferences = getSharedPreferences("Approval_Mobile_Shared",
                Context.MODE_PRIVATE);
        // Every match of u1 in the intent's URL is replaced with u2, sending the page load and the
        // status check to the second base address; replaceAll treats u1 as a regular expression,
        // so its dots match any character.
        String u1 = "http://approval.example/EIAP.Mobile.WebApp";
        String u2 = "https://mobile.example:10087/EIAP.Mobile.WebApp";
        url = getIntent().getStringExtra("url").replaceAll(u1, u2);
        tasks = JSONArray.parseArray(getIntent().getStringExtra("tasks"));
        // Only the first task's TaskId is used, even when several tasks are passed.
        if (tasks.size() > 0) {
            taskId = tasks.getJSONObject(0).getString("TaskId");
        }

        flag = getIntent().getBooleanExtra("flag", false);
        // initView must run before initClick, because initClick attaches listeners to the views
        // that initView looks up.
        initView();
        initClick();
    }

    private void initView() {
        webView = (EIAPContentWebView) findViewById(R.id.webView);
        // The web view load and the HEAD check below run independently; the check's result only
        // drives the error toast and the task button.
        webView.loadUrl(url);
        // Network calls cannot run on the main thread, so the check runs on a plain thread and
        // posts its outcome to handler: 200 for an OK status, -10 for anything else, including the
        // -1 returned on an I/O error.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = new Message();
                if (getRespStatus(url) != 200) {
                    msg.what = -10;
                } else {
                    msg.what = 200;
                }
                handler.sendMessage(msg);
            }
        }).start();
        tv_noexe = (TextView) findViewById(R.id.tv_noexe);
        back = (ImageView) findViewById(R.id.ic_back);
        agree = (RadioButton) findViewById(R.id.agree);
        disagree = (RadioButton) findViewById(R.id.disagree);
        rg_btn = (RadioGroup) findViewById(R.id.rg_btn);
        ll_execute = (LinearLayout) findViewById(R.id.ll_execute);
        ok = (TextView) findViewById(R.id.ok);
        cancel = (TextView) findViewById(R.id.cancel);
        note = (EditText) findViewById(R.id.note);
        ll_executor = (LinearLayout) findViewById(R.id.ll_executor_agree);
        ll_executor_dis = (LinearLayout) findViewById(R.id.ll_executor_disagree);
        tbl_history = (TableLayout) findViewById(R.id.tbl_history);
        open_rl = (RelativeLayout) findViewById(R.id.open_rl);
        open_tv = (TextView) findViewById(R.id.open_tv);
        open_img = (ImageView) findViewById(R.id.open_img);
        lishi_title = (TextView) findViewById(R.id.lishi_title);
        rl_history = (RelativeLayout) findViewById(R.id.rl_history);
        // The dialog reports its buttons through broadcasts caught by myReceiver rather than
        // through direct callbacks.
        taskDialog = new TaskDialog(this, R.style.task_dialog_style, tasks);
        myReceiver = new MyReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("TASK_DIALOG_CLICK_SUBMIT_BUTTON");
        intentFilter.addAction("TASK_DIALOG_CLICK_CANCLE_BUTTON");
        // Only senders holding this permission can deliver the two dialog actions to the receiver;
        // it is unregistered in onDestroy.
        context.registerReceiver(myReceiver, intentFilter, "com.syvovio.camp.permission.TASK_DIALOG", null);
        // Without a task id nothing can be approved, so the history header and expander are hidden
        // and the task button is disabled.
        if (taskId != null && !taskId.equals("")) {
            loadData();
        } else {//如果不能获取taskid则不能审批
            lishi_title.setVisibility(View.GONE);
            open_rl.setVisibility(View.GONE);
            btn_task.setEnabled(false);
        }

        // MyHandler checks flag again, so a later 200 status does not show the button while flag
        // is false.
        if (!flag) {
            tv_noexe.setVisibility(View.VISIBLE);
            btn_task.setVisibility(View.GONE);
        }
    }

    /**
     * Sends a HEAD request to uri with a new client and returns the status code, or -1 if
     * execution throws IOException. The connection manager is shut down in both cases, so each
     * call releases its connections. It blocks, so it is only called off the main thread.
     */
    private int getRespStatus(String uri) {
        int code = -1;
        HttpClient httpClient = new DefaultHttpClient();
        try {
            HttpHead head = new HttpHead(uri);
            HttpResponse response = httpClient.execute(head);
            code = response.getStatusLine().getStatusCode();
        } catch (IOException e) {
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
        Log.i("tag", "webview status:" + code);
        LogUtils.i("webview status:" + code);
        return code;
    }

    /**
     * Fetches the approval history for taskId with a GET carrying the stored token header, and
     * shows a progress dialog until either callback runs. Entry 0 fills the views already in the
     * layout. Each later entry inflates an item row and appends it to tbl_history, which open_rl
     * expands or collapses.
     */
    private void loadData() {
        HttpUtils http = new HttpUtils();
        final CProgressDialog dialog = new CProgressDialog(this);
        dialog.show();
        RequestParams params = new RequestParams();
        params.addQueryStringParameter("taskId", taskId);

        // The token comes from the shared preferences; an empty string is sent when none is
        // stored.
        params.addHeader("token", sharedPreferences.getString("token", ""));
        http.send(HttpRequest.HttpMethod.GET, SysUtil.getUrl("eiap_getHistories"), params,
                new RequestCallBack<String>() {

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        // On failure only the toast appears, and the history section keeps the
                        // visibility set in the layout.
                        dialog.dismiss();
                        error.printStackTrace();
                        Toast.makeText(EIAPDetail.this, "获取审批历史失败！",
                                Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> arg0) {
                        dialog.dismiss();
                        try {
                            JSONObject jsonObject = JSONObject
                                    .parseObject(arg0.result);
                            // A null parse result, for example from an empty body, leaves the
                            // screen unchanged.
                            if (jsonObject != null) {
                                LogUtils.i("listresult:" + jsonObject);
                                LogUtils.i("Histories:"
                                        + jsonObject.getString("Histories"));
                                JSONArray jsonArray = jsonObject
                                        .getJSONArray("Histories");
                                // With no history entries the whole history section, header and
                                // expander included, is hidden.
                                if (jsonArray == null
                                        || jsonArray.size() == 0) {
                                    lishi_title.setVisibility(View.GONE);
                                    open_rl.setVisibility(View.GONE);
                                    rl_history.setVisibility(View.GONE);
                                } else {
                                    // One entry leaves nothing to expand, so the expander and
                                    // divider are hidden; two or more show them. For 3 entries,
                                    // entry 0 goes into the fixed views and entries 1 and 2 become
                                    // appended rows.
                                    if (jsonArray.size() == 1) {
                                        lishi_title.setVisibility(View.VISIBLE);
                                        rl_history
                                                .setVisibility(View.VISIBLE);
                                        open_rl.setVisibility(View.GONE);
                                        divider_history
                                                .setVisibility(View.GONE);
                                    } else if (jsonArray.size() > 1) {
                                        lishi_title.setVisibility(View.VISIBLE);
                                        rl_history
                                                .setVisibility(View.VISIBLE);
                                        open_rl.setVisibility(View.VISIBLE);
                                        divider_history
                                                .setVisibility(View.VISIBLE);
                                    }
                                    for (int i = 0; i < jsonArray.size(); i++) {

                                        JSONObject json = jsonArray
                                                .getJSONObject(i);
                                        // The newest entry is taken to be first, since it is the
                                        // one always visible above the collapsible table.
                                        if (i == 0) {
                                            TextView executorName = (TextView) findViewById(R.id.ExecutorName);
                                            TextView executeTime = (TextView) findViewById(R.id.ExecuteTime);
                                            TextView Note = (TextView) findViewById(R.id.Note);
                                            executorName
                                                    .setText(json
                                                            .getString("ExecutorName")
                                                            + "    "
                                                            + json.getString("TaskName"));
                                            Note.setText(json
                                                    .getString("Note"));
                                            executeTime.setText(json
                                                    .getString("ExecuteTime")
                                                    + "    "
                                                    + json.getString("ElapsedTime"));
                                        } else {
                                            LinearLayout tbr = (LinearLayout) getLayoutInflater()
                                                    .inflate(
                                                            R.layout.approve_eiap_item_history,
                                                            null);
                                            TextView executorName = (TextView) tbr
                                                    .findViewById(R.id.ExecutorName);
                                            TextView executeTime = (TextView) tbr
                                                    .findViewById(R.id.ExecuteTime);
                                            TextView Note = (TextView) tbr
                                                    .findViewById(R.id.Note);
                                            executorName
                                                    .setText(json
                                                            .getString("ExecutorName")
                                                            + "    "
                                                            + json.getString("TaskName"));
                                            Note.setText(json
                                                    .getString("Note"));
                                            executeTime.setText(json
                                                    .getString("ExecuteTime")
                                                    + "    "
                                                    + json.getString("ElapsedTime"));
                                            // Rows accumulate in tbl_history; this loop is the
                                            // only place that fills it.
                                            tbl_history.addView(tbr);
                                        }
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Back first steps through the web view's own history, and the activity finishes only when no
     * earlier page remains.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView.canGoBack()) {
                webView.goBack();
                return true;
            } else {
                finish();
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    private void initClick() {
        // The toolbar back icon works like the hardware back key: earlier web pages first, then
        // finish.
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
            }
        });

        open_rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isOpen) {
                    tbl_history.setVisibility(View.GONE);
                    open_tv.setText("全部展开");
                    open_img.setBackgroundResource(R.drawable.approve_eiap_open);
                } else {
                    tbl_history.setVisibility(View.VISIBLE);
                    open_tv.setText("全部收起");
                    open_img.setBackgroundResource(R.drawable.approve_eiap_close);
                }
                // isOpen is flipped after the views change, so the branch above reads the state
                // from before the click.
                isOpen = !isOpen ? true : false;
            }
        });

        btn_task.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog only opens here; its result comes back through MyReceiver broadcasts.
                taskDialog.show();
            }
        });
    }

    /**
     * Posts the decision JSON built by the task dialog, wrapped by ToolUtils, with the token
     * header. The progress dialog shows in onStart and closes in both callbacks. The server's
     * Message is always toasted. When IsSuccessful is true the activity returns result code 4 with
     * an empty intent and finishes; otherwise it stays open, so the user can submit again.
     */
    private void submitExecut(String Executejson) {
        final ProgressDialog dialog = new CProgressDialog(this);
        HttpUtils http = new HttpUtils();
        RequestParams params = ToolUtils.getLoginJsonParams(Executejson);
        LogUtils.i("提交审批json：" + Executejson);
        params.addHeader("token", sharedPreferences.getString("token", ""));
        http.send(HttpRequest.HttpMethod.POST, SysUtil.getUrl("eiap_executeWorkflow"),
                params, new RequestCallBack<String>() {

                    @Override
                    public void onStart() {
                        super.onStart();
                        dialog.show();
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        dialog.dismiss();
                        error.printStackTrace();
                        LogUtils.e("审批提交失败，code：" + error.getExceptionCode()
                                + "," + msg);
                        Toast.makeText(EIAPDetail.this, "提交失败！",
                                Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> arg0) {
                        dialog.dismiss();
                        try {
                            JSONObject jsonObject = JSONObject
                                    .parseObject(arg0.result);
                            LogUtils.i("listresult:" + jsonObject);
                            // A response that parses to null is treated as a failed submission.
                            if (jsonObject == null) {
                                Toast.makeText(EIAPDetail.this, "提交失败！",
                                        Toast.LENGTH_LONG).show();
                                return;
                            }
                            Toast.makeText(EIAPDetail.this,
                                    jsonObject.getString("Message"),
                                    Toast.LENGTH_LONG).show();
                            // getBooleanValue yields false when the key is absent, so a missing
                            // IsSuccessful keeps the activity open.
                            if (jsonObject.getBooleanValue("IsSuccessful")) {
                                Intent intent = new Intent();
                                setResult(4, intent);
                                finish();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    @Override
    protected void onDestroy() {
        // This pairs with the registration in initView.
        unregisterReceiver(myReceiver);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles the task dialog's two broadcasts, matching actions by their suffix. Cancel only
     * closes the dialog. Submit reads the "Executejson" extra, starts the upload and closes the
     * dialog without waiting for the server's answer.
     */
    public class MyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.endsWith("TASK_DIALOG_CLICK_CANCLE_BUTTON")) {
                taskDialog.dismiss();
            }
            if (action.endsWith("TASK_DIALOG_CLICK_SUBMIT_BUTTON")) {
                String Executejson = intent.getStringExtra("Executejson");
                submitExecut(Executejson);
                taskDialog.dismiss();
            }
        }
    }

    /**
     * Turns the status check's code into UI: -10 shows a toast that the detail page is
     * unavailable, and 200 shows the task button only when flag is set. Other codes are ignored.
     */
    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case -10:
                    Toast.makeText(EIAPDetail.this.context,
                            "系统故障，无法获取详情页面，请稍后重试!", Toast.LENGTH_LONG).show();
                    break;
                case 200:
                    if (flag) {
                        btn_task.setVisibility(View.VISIBLE);
                    }
                    break;
            }
        }
    }
}
