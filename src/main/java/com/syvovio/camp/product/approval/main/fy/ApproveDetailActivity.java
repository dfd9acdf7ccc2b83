/*
 * Shows the details of one approval task, taken from the launching intent's extras, fetches that
 * task's attachment list and approval history from the server, and lets the user agree or
 * disagree. Each button first asks the next-executors endpoint what comes next. Depending on the
 * reply it either submits the approval directly through applyApprove, or opens
 * NextExecutorActivity or DisagreeRessonActivity for a result. A successful approval, or a 200
 * result from those screens, passes 200 back to the caller and closes this screen. Every request
 * sends the token read in onCreate, so onCreate must run before any request.
 */
package com.syvovio.camp.product.approval.main.fy;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syvovio.camp.R;
import com.syvovio.camp.common.base.BaseActivity;
import com.syvovio.camp.common.utils.SysUtil;
import com.syvovio.camp.product.approval.utils.Constant;
import com.syvovio.camp.product.approval.utils.CustomProgress;
import com.syvovio.camp.product.approval.utils.CustomProgressDialog;
import com.syvovio.camp.product.approval.utils.CustomTipsDialog;
import com.syvovio.camp.product.approval.utils.FileHelper;
import com.syvovio.camp.product.approval.utils.ToolUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.entity.StringEntity;

/**
 * Detail screen that works as a small controller. onCreate fills the static fields and starts two
 * async loads. The button listeners then chain getFirstExecutorsAndApprove into applyApprove or a
 * child activity, and attachment rows chain into openAttach.
 */
public class ApproveDetailActivity extends BaseActivity {
    /**
     * Assigned in onCreate to the most recently created instance; nothing in this class resets it.
     */
    public static ApproveDetailActivity instance;
    @ViewInject(R.id.ll_spdetail_attach)
    LinearLayout ll_spdetail_attach;

    @ViewInject(R.id.ll_spdetail_history_content)
    LinearLayout ll_spdetail_history_content;
    @ViewInject(R.id.ll_spdetail_attach_content)
    LinearLayout ll_spdetail_attach_content;
    /**
     * Read from the extras in onCreate and forwarded unchanged into every approval request and
     * into the bundles for both child activities.
     */
    boolean isApproveNode;
    String taskId;
    @ViewInject(R.id.tv_spdetail_history_more)
    TextView tv_spdetail_history_more;
    @ViewInject(R.id.lv_spdetail_sphistorylist)
    LinearLayout lv_spdetail_sphistorylist;
    @ViewInject(R.id.tv_person_title)
    TextView tv_person_title;
    @ViewInject(R.id.tv_person)
    TextView tv_person;

    /**
     * Holds history entries in server order, appended by getApproveStatus; the expand/collapse
     * handler rebuilds the visible rows from this list rather than refetching.
     */
    List<JSONObject> spHistoryList = new ArrayList<JSONObject>();
    /**
     * Read once in onCreate with an empty-string default, then sent as the "token" header on every
     * request made here.
     */
    private String token;
    /**
     * Progress dialog shared by all attachment downloads; openAttach replaces its two button
     * listeners on each download so they act on the latest request.
     */
    private CustomProgressDialog cpd;

    private SharedPreferences preferences;
    private Button rb_agree;
    private Button rb_disagree;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.approve_activity_approvaldetail_new);
        preferences = getSharedPreferences("Approval_Mobile_Shared", MODE_PRIVATE);
        // Default false means the first tap on an attachment shows the confirmation dialog until
        // the user ticks its checkbox.
        isDownloadConfirm = preferences.getBoolean("isDownloadConfirm", false);
        cpd = new CustomProgressDialog(this, R.style.MyDialog);
        instance = this;
        progressDialog = new CustomProgress(this);
        // Same preferences file as above, opened again only to read the stored token.
        SharedPreferences sp = getSharedPreferences("Approval_Mobile_Shared", MODE_PRIVATE);
        token = sp.getString("token", "");
        // Both sections start hidden; each becomes visible only when its own response arrives with
        // at least one entry.
        ll_spdetail_attach_content.setVisibility(View.GONE);
        ll_spdetail_history_content.setVisibility(View.GONE);
        // Any exception here, such as a missing extra or a missing title, skips the rest of this
        // block only; the button wiring after the catch still runs.
        try {
            Bundle bundle = this.getIntent().getExtras();
            isApproveNode = bundle.getBoolean("isApproveNode");
            taskId = bundle.getString("taskId");
            String title = bundle.getString("title");
            // Titles containing "预算" hide the person label and value; INVISIBLE rather than GONE
            // keeps their space in the layout.
            if (title.contains("预算")){
                tv_person_title.setVisibility(View.INVISIBLE);
                tv_person.setVisibility(View.INVISIBLE);
            }
            // Both loads are asynchronous and independent, so their callbacks may arrive in either
            // order after onCreate returns.
            getAttachList(bundle.getString("businessEntityId"));
            getApproveStatus(bundle.getString("instanceId"));
            TextView tv_approve_code = (TextView) findViewById(R.id.tv_approve_code);
            tv_approve_code.setText(bundle.getString("displayNumber"));
            TextView tv_date = (TextView) findViewById(R.id.tv_date);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-DD-mm");
            try {
                // The date is parsed and formatted with the same pattern; on ParseException the
                // text view keeps its layout default and the remaining fields are still filled.
                tv_date.setText(sdf.format(sdf.parse(bundle.getString("arriveTime"))));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            TextView tv_sum = (TextView) findViewById(R.id.tv_sum);
            tv_sum.setText("￥" + bundle.getString("amount"));
            // Each element carries ConsumerName and an ItemDetialInfos array whose Amount values
            // are summed per consumer. For example, details of 12.5 and 7.5 for consumer A append
            // "A，" to the names and "A￥20.0；" to the detail text, since a Double concatenates with
            // one decimal place.
            JSONArray jsonArray = JSON.parseArray(bundle.getString("itemBriefInfo"));
            StringBuffer personNames = new StringBuffer();
            StringBuffer amountDetail = new StringBuffer();
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject itemBriefInfo = (JSONObject) jsonArray.get(i);
                JSONArray itemBriefInfos = itemBriefInfo.getJSONArray("ItemDetialInfos");
                Double amount = Double.valueOf(0);
                for (int j = 0; j < itemBriefInfos.size(); j++) {
                    JSONObject itemBriefInfoDetail = (JSONObject) itemBriefInfos.get(j);
                    amount += itemBriefInfoDetail.getDouble("Amount");
                }
                personNames.append(itemBriefInfo.getString("ConsumerName"));
                personNames.append("，");

                amountDetail.append(itemBriefInfo.getString("ConsumerName") + "￥" + amount);
                amountDetail.append("；");
            }
            // Drops the trailing "，". If itemBriefInfo is empty, lastIndexOf returns -1 and
            // substring throws. The outer catch then skips the rest of this block, leaving the
            // description empty.
            tv_person.setText(personNames.substring(0, personNames.lastIndexOf("，")));
            TextView tv_person_detail = (TextView) findViewById(R.id.tv_person_detail);
            // Same trailing-separator trim for the detail text: "A￥20.0；B￥5.0；" becomes
            // "A￥20.0；B￥5.0".
            tv_person_detail.setText(amountDetail.substring(0, amountDetail.lastIndexOf("；")));

            TextView tv_desc = (TextView) findViewById(R.id.tv_desc);
            tv_desc.setText(bundle.getString("caption"));

        } catch (Exception e) {
            e.printStackTrace();
        }
        Button iv_back = (Button) findViewById(R.id.iv_back);
        iv_back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        // The clicked button is made unclickable and the progress dialog is made non-cancelable,
        // so a second tap cannot send a duplicate request while one is pending. The failure
        // callbacks and onResume make the buttons clickable again.
        rb_agree = (Button) findViewById(R.id.rb_agree);
        rb_agree.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getFirstExecutorsAndApprove(taskId, true, isApproveNode);
                progressDialog.show();
                progressDialog.setCancelable(false);
                rb_agree.setClickable(false);
            }
        });
        rb_disagree = (Button) findViewById(R.id.rb_disagree);
        rb_disagree.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getFirstExecutorsAndApprove(taskId, false, isApproveNode);
                progressDialog.show();
                progressDialog.setCancelable(false);
                rb_disagree.setClickable(false);
            }
        });
    }

    /**
     * 获取审批后下一步执行人
     *
     * @param taskId
     * @param isAprove
     * @param isApproveNode
     */

    private void getFirstExecutorsAndApprove(String taskId, final boolean isAprove, final boolean isApproveNode) {
        // Posts TaskId, IsAgree and IsApproveNode as a JSON body to the getNextExecutorsUrl
        // endpoint with a 60000 ms timeout. The reply decides whether approval is submitted right
        // away or a child screen is opened.
        HttpUtils http = new HttpUtils(60000);
        RequestParams params = new RequestParams();
        String server_url = SysUtil.getUrl("getNextExecutorsUrl");
        params.addHeader("token", token);
        JSONObject parmObj = new JSONObject();
        parmObj.put("TaskId", taskId);
        parmObj.put("IsAgree", isAprove);
        parmObj.put("IsApproveNode", isApproveNode);
        try {
            // If building the entity fails, the exception is only logged and the request is still
            // sent, without a body.
            StringEntity entity = new StringEntity(parmObj.toString(), "UTF-8");
            entity.setContentType("application/json");
            params.setBodyEntity(entity);
        } catch (Exception e) {
            e.printStackTrace();
        }
        http.send(HttpRequest.HttpMethod.POST, server_url,
                params, new RequestCallBack<String>() {

                    @Override
                    public void onFailure(HttpException e, String arg1) {
                        // The dialog is cancelled and the buttons are made clickable again so the
                        // user can retry.
                        progressDialog.cancel();
                        rb_agree.setClickable(true);
                        rb_disagree.setClickable(true);
                        Toast.makeText(ApproveDetailActivity.this, "接口异常：" + e.getMessage(),
                                Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                        LogUtils.i("onFailure::::" + arg1);
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {

                        try {
                            JSONObject obj = JSONObject.parseObject(responseInfo.result);
                            JSONArray executorsJa = obj.getJSONArray("Executors");
                            // getBoolean yields a Boolean object, so a missing flag throws when it
                            // is unboxed here. The catch below then cancels the dialog and
                            // re-enables both buttons.
                            boolean isMultiSelect = obj.getBoolean("IsMultiSelect");
                            boolean needSelectUser = obj.getBoolean("NeedSelectUser");
                            // The agree path works as a table. More than one executor with single
                            // select opens the picker. Exactly one executor with NeedSelectUser
                            // submits with that executor. No executors without NeedSelectUser
                            // submits with the empty array. Anything else shows an error. For
                            // example, 3 executors with IsMultiSelect false open
                            // NextExecutorActivity, while 2 executors with IsMultiSelect true, or
                            // 1 executor with NeedSelectUser false, fall to the error toast.
                            if (isAprove) {
                                if (executorsJa.size() > 1 && !isMultiSelect) {
                                    Intent intent = new Intent(ApproveDetailActivity.this,
                                            NextExecutorActivity.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putString("executors", executorsJa.toString());
                                    bundle.putBoolean("isApproveNode", isApproveNode);
                                    bundle.putString("taskId", taskId);
                                    intent.putExtras(bundle);
                                    progressDialog.cancel();
                                    // Request code 0; onActivityResult looks only at the result
                                    // code, so any child finishing with 200 closes this screen as
                                    // well.
                                    startActivityForResult(intent, 0);
                                } else if (executorsJa.size() == 1 && needSelectUser) {

                                    applyApprove(isApproveNode, 1, taskId, "同意", executorsJa);
                                } else if (executorsJa.size() == 0 && !needSelectUser) {

                                    applyApprove(isApproveNode, 1, taskId, "同意", executorsJa);
                                } else {
                                    // On this path the clicked button stays unclickable until
                                    // onResume runs again.
                                    progressDialog.cancel();
                                    Toast.makeText(ApproveDetailActivity.this, "下一步执行人有误！", Toast.LENGTH_LONG).show();
                                }

                            } else {
                                // Disagree always goes to the reason screen whatever the executor
                                // data holds; the executors are passed along so that screen can
                                // use them.
                                Intent intent = new Intent(ApproveDetailActivity.this,
                                        DisagreeRessonActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putString("executors", executorsJa.toString());
                                bundle.putBoolean("isApproveNode", isApproveNode);
                                bundle.putString("taskId", taskId);
                                intent.putExtras(bundle);
                                progressDialog.cancel();
                                startActivityForResult(intent, 0);
                            }


                        } catch (Exception e) {
                            e.printStackTrace();
                            progressDialog.cancel();
                            rb_agree.setClickable(true);
                            rb_disagree.setClickable(true);
                        }
                    }

                });

    }

    /**
     * 审批
     *
     * @param isApproveNode  是否审批节点
     * @param ApproveStatus  同意为1
     * @param taskId
     * @param approveNote
     * @param executors
     */
    private void applyApprove(boolean isApproveNode, int ApproveStatus, String taskId, String approveNote, JSONArray executors) {
        RequestParams params = new RequestParams();
        String contentType = "application/json;charset=UTF-8";
        params.addHeader("token", token);
        // The JSON content type is set both as a request header and on the entity below.
        params.addHeader("Content-Type", contentType);
        JSONObject jb = new JSONObject();
        try {
            jb.put("IsApproveNode", isApproveNode);
            jb.put("ApproveStatus", ApproveStatus);
            jb.put("TaskId", taskId);
            jb.put("ApproveNote", approveNote);
            jb.put("FirstExecutors", executors);
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        try {
            StringEntity entity = new StringEntity(jb.toString(), "UTF-8");
            entity.setContentType("application/json");
            params.setBodyEntity(entity);
        } catch (Exception e) {
            e.printStackTrace();
        }

        HttpUtils http = new HttpUtils(60000);
        String server_url = SysUtil.getUrl("approveUrl");
        http.send(HttpRequest.HttpMethod.POST, server_url,
                params, new RequestCallBack<String>() {

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        progressDialog.cancel();
                        String response = responseInfo.result;
                        // An empty body counts as a network problem; the toast is shown without
                        // re-enabling the buttons.
                        if (response.length() == 0) {
                            Toast.makeText(ApproveDetailActivity.this, "网络异常", Toast.LENGTH_SHORT)
                                    .show();
                        } else {

                            try {
                                JSONObject rejson = JSONObject.parseObject(response);
                                // On IsSuccessful false the server's Message is shown and only the
                                // agree button is re-enabled, since only the agree path calls this
                                // method. On true, 200 is returned to the caller, the same as when
                                // a child activity reports 200.
                                if (!rejson.getBoolean("IsSuccessful")) {
                                    Toast.makeText(ApproveDetailActivity.this, "审批失败:\n\r" + rejson.get("Message"), Toast.LENGTH_LONG).show();
                                    rb_agree.setClickable(true);
                                } else {
                                    Toast.makeText(ApproveDetailActivity.this, "审批成功！", Toast.LENGTH_LONG).show();
                                    setResult(200);
                                    finish();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    }

                    @Override
                    public void onFailure(HttpException arg0, String arg1) {
                        progressDialog.cancel();
                        // The progress dialog is closed, but the buttons stay unclickable until
                        // onResume.
                        Toast.makeText(ApproveDetailActivity.this, "接口异常：" + arg1, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * The label text doubles as the expand state. If it reads "隐藏历史∧" the list is expanded, so a
     * tap collapses it to the first entry. Any other text, including the layout's initial label,
     * counts as collapsed, so a tap expands every entry from spHistoryList.
     */
    @OnClick(R.id.tv_spdetail_history_more)
    public void onClickTVSPDetailHistoryMore(View v) {
        try {
            // The rows are cleared first so that each toggle rebuilds the list instead of adding
            // duplicate rows.
            lv_spdetail_sphistorylist.removeAllViews();
            if (tv_spdetail_history_more.getText().equals("隐藏历史∧")) {
                tv_spdetail_history_more.setText("展开全部∨");
                if (spHistoryList.size() > 0) {
                    JSONObject o = spHistoryList.get(0);
                    View v2 = getLayoutInflater().inflate(
                            R.layout.approve_sp_detail_sphistoryitem, lv_spdetail_sphistorylist, false);
                    StringBuffer spnameBuffer = new StringBuffer();
                    // Each row shows grey "ExecutorName[TaskName]：" followed by the note in dark
                    // text, rendered through Html.fromHtml. The same markup is built in the expand
                    // branch and in getApproveStatus, so all three stay visually identical.
                    spnameBuffer.append("<font color='#777777'>").append(o.getString("ExecutorName")).append("[").append(o.getString("TaskName")).append("]：&nbsp;&nbsp;").append("</font>");
                    spnameBuffer.append("<font color='#333333'>").append(o.getString("Note")).append("</font>");
                    ((TextView) v2.findViewById(R.id.tv_spdetail_spname)).append(Html.fromHtml(spnameBuffer.toString()));
                    ((TextView) v2.findViewById(R.id.tv_spdetail_sptime)).setText(o
                            .getString("ExecuteTime").substring(0, 10));
                    lv_spdetail_sphistorylist.addView(v2);
                }
            } else {
                tv_spdetail_history_more.setText("隐藏历史∧");
                // Expanding inflates one row per stored entry in server order, so the first row
                // matches the single row shown while collapsed.
                for (JSONObject o : spHistoryList) {
                    View v2 = getLayoutInflater().inflate(
                            R.layout.approve_sp_detail_sphistoryitem, lv_spdetail_sphistorylist, false);
                    StringBuffer spnameBuffer = new StringBuffer();
                    spnameBuffer.append("<font color='#777777'>").append(o.getString("ExecutorName")).append("[").append(o.getString("TaskName")).append("]：&nbsp;&nbsp;").append("</font>");
                    spnameBuffer.append("<font color='#333333'>").append(o.getString("Note")).append("</font>");
                    ((TextView) v2.findViewById(R.id.tv_spdetail_spname)).append(Html.fromHtml(spnameBuffer.toString()));
                    ((TextView) v2.findViewById(R.id.tv_spdetail_sptime)).setText(o
                            .getString("ExecuteTime").substring(0, 10));
                    lv_spdetail_sphistorylist.addView(v2);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Posts the instance Id to the getApproveStatus endpoint using the ToolUtils request helpers.
     * It reads Histories from the reply and shows the history section only if that array is
     * non-empty.
     */
    private void getApproveStatus(String instanceId) {
        JSONObject object = new JSONObject();
        LogUtils.i("InstanceId:" + instanceId);
        object.put("Id", instanceId);

        RequestParams params = ToolUtils.getLoginJsonParams(object.toString());
        params.addHeader("token", token);
        HttpUtils http = ToolUtils.getHttpUtils();
        String server_url = SysUtil.getUrl("getApproveStatus");
        http.send(HttpRequest.HttpMethod.POST, server_url,
                params, new RequestCallBack<String>() {

                    @Override
                    public void onFailure(HttpException arg0, String arg1) {
                        arg0.printStackTrace();
                        Toast.makeText(context, "获取审批历史失败！", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        try {
                            JSONObject object = JSONObject.parseObject(responseInfo.result);
                            LogUtils.i("getApproveStatus::" + object.toString());
                            JSONArray jsonArray = object.getJSONArray("Histories");
                            // A null or empty Histories array keeps the section hidden; the loop
                            // below is also skipped for null.
                            ll_spdetail_history_content.setVisibility(((jsonArray == null || jsonArray.size() == 0) ? View.GONE
                                    : View.VISIBLE));
                            if (jsonArray != null) {
                                for (int i = 0; i < jsonArray.size(); i++) {
                                    JSONObject o = jsonArray.getJSONObject(i);
                                    // Every entry is stored for the later expand, but only index 0
                                    // is rendered now, which matches the collapsed state. The list
                                    // is not cleared here; onCreate calls this method once.
                                    spHistoryList.add(o);
                                    if (i == 0) {
                                        View v = getLayoutInflater().inflate(
                                                R.layout.approve_sp_detail_sphistoryitem, lv_spdetail_sphistorylist, false);
                                        StringBuffer spnameBuffer = new StringBuffer();
                                        spnameBuffer.append("<font color='#777777'>").append(o.getString("ExecutorName")).append("[").append(o.getString("TaskName")).append("]：&nbsp;&nbsp;").append("</font>");
                                        spnameBuffer.append("<font color='#333333'>").append(o.getString("Note")).append("</font>");
                                        ((TextView) v.findViewById(R.id.tv_spdetail_spname)).append(Html.fromHtml(spnameBuffer.toString()));
                                        ((TextView) v.findViewById(R.id.tv_spdetail_sptime)).setText(o
                                                .getString("ExecuteTime").substring(0, 10));
                                        lv_spdetail_sphistorylist.addView(v);
                                    }

                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(context, "获取审批历史失败！", Toast.LENGTH_SHORT).show();
                        }

                    }
                });
    }

    /**
     * Clears and hides the attachment section, then posts the business entity Id to the
     * getAttachList endpoint. The reply is a top-level JSON array with one row per element, each
     * showing an icon and the file name inside 《》.
     */
    private void getAttachList(String businessEntityId) {
        ll_spdetail_attach.removeAllViews();
        ll_spdetail_attach_content.setVisibility(View.GONE);
        JSONObject object = new JSONObject();
        object.put("Id", businessEntityId);

        RequestParams params = ToolUtils.getLoginJsonParams(object.toString());

        params.addHeader("token", token);

        HttpUtils http = ToolUtils.getHttpUtils();
        String server_url = SysUtil.getUrl("getAttachList");
        http.send(HttpRequest.HttpMethod.POST, server_url,
                params, new RequestCallBack<String>() {

                    @Override
                    public void onFailure(HttpException arg0, String arg1) {
                        Toast.makeText(context, "获取附件列表失败！", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        try {
                            JSONArray attachArray = JSONArray.parseArray(responseInfo.result);
                            LogUtils.i("getAttachList::" + attachArray.toString());
                            // The section becomes visible only when at least one attachment is
                            // returned.
                            ll_spdetail_attach_content.setVisibility((attachArray.size() == 0 ? View.GONE
                                    : View.VISIBLE));
                            for (int i = 0; i < attachArray.size(); i++) {
                                // Final so each row's click listener keeps its own attachment
                                // object for FileName and Id.
                                final JSONObject o = attachArray.getJSONObject(i);
                                LinearLayout linearLayout = new LinearLayout(context);
                                ImageView imageView = new ImageView(context);
                                TextView textView = new TextView(context);
                                imageView.setImageResource(R.drawable.approve_ic_attach);
                                textView.setText("《" + o.getString("FileName") + "》");
                                textView.setTextColor(context.getResources().getColor(
                                        R.color.history_font_color));
                                textView.setTextSize(15);
                                linearLayout.setGravity(Gravity.TOP);
                                linearLayout.addView(imageView);
                                linearLayout.addView(textView);
                                linearLayout.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        try {
                                            // Once the confirmation has been ticked, taps skip the
                                            // dialog and download at once. Both paths pass
                                            // needDownload true, so openAttach always fetches from
                                            // the server.
                                            if (isDownloadConfirm) {
                                                openAttach(o.getString("FileName"), true, o.getString("Id"));
                                            } else {
                                                // 自定义提示框
                                                final CustomTipsDialog dialog = new CustomTipsDialog(ApproveDetailActivity.this,
                                                        R.style.CustomTipsDialogStyle, R.layout.approve_dialog_tips_custom);
                                                // Non-cancelable, so the dialog only closes through
                                                // its cancel or confirm button.
                                                dialog.setCancelable(false);
                                                dialog.show();

                                                final SharedPreferences.Editor editor = preferences.edit();

                                                final CheckBox checkBox = (CheckBox) dialog.getWindow().findViewById(R.id.check);

                                                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                                                    @Override
                                                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                                        if (isChecked) {
                                                            checkBox.setChecked(true);
                                                        } else {
                                                            checkBox.setChecked(false);
                                                        }
                                                    }
                                                });

                                                dialog.getWindow().findViewById(R.id.btn_cancle).setOnClickListener(new View.OnClickListener() {

                                                    @Override
                                                    public void onClick(View v) {
                                                        // Cancel closes the dialog without saving the
                                                        // preference or downloading anything.
                                                        dialog.dismiss();
                                                    }
                                                });

                                                dialog.getWindow().findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {

                                                    @Override
                                                    public void onClick(View v) {
                                                        dialog.dismiss();
                                                        // The checkbox state is committed to preferences so
                                                        // later launches skip the dialog. The handler
                                                        // message updates the in-memory flag for this screen
                                                        // too; it is handled after this click returns, and
                                                        // openAttach below does not read the flag.
                                                        editor.putBoolean("isDownloadConfirm", checkBox.isChecked());
                                                        editor.commit();
                                                        if (checkBox.isChecked()) {// 选择后更改
                                                            handler.sendEmptyMessage(1);
                                                        } else {
                                                            handler.sendEmptyMessage(0);
                                                        }
                                                        openAttach(o.getString("FileName"), true, o.getString("Id"));
                                                    }
                                                });
                                            }


                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                                ll_spdetail_attach.addView(linearLayout);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(context, "获取附件列表失败！", Toast.LENGTH_SHORT).show();
                        }

                    }

                });
    }

    private CustomProgress progressDialog;
    private boolean isDownloadConfirm;

    /**
     * Created when the activity is constructed, on the main thread, so it runs on the main looper.
     * What 1 sets the confirm flag, what 0 clears it, and any other value leaves it unchanged.
     */
    public Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            if (msg.what == 1) {

                isDownloadConfirm = true;
            } else if (msg.what == 0) {

                isDownloadConfirm = false;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Builds the local path as the SP download folder plus "/(" + attachId + ")" + title. It opens
     * an existing file only when needDownload is false; otherwise it posts the Id to the
     * downloadAttach endpoint, writes the returned FileData over that path and opens it.
     */
    private void openAttach(String title, boolean needDownload,
                            String attachId) {

        try {
            final String downloadPath = Constant.phone.downloadPath_SP + "/(" + attachId + ")" + title;
            String tempPath = Constant.phone.downloadPath_Temp + "/(" + attachId + ")" + title;
            File downFile = new File(downloadPath);
            // The canonical-path check rejects titles that resolve outside the download folder,
            // and the method returns without any message. For example, with id 7 the title
            // "/../../a.txt" gives ".../(7)/../../a.txt", which resolves to the folder's parent
            // and is rejected.
            if (!isInsideFolder(new File(Constant.phone.downloadPath_SP), downFile)) {
                return;
            }
            if (downFile.exists() && downFile.isFile() && !needDownload) {
                try {
                    new FileHelper(this).openFile(downFile.getAbsolutePath());
                } catch (Exception e) {
                    Toast.makeText(context, "系统未安装打开此类型文件的软件", Toast.LENGTH_SHORT).show();
                }

            } else {
                JSONObject object = new JSONObject();
                object.put("Id", attachId);
                RequestParams params = ToolUtils.getLoginJsonParams(object.toString());
                params.addHeader("token", token);
                HttpUtils httpUtils = ToolUtils.getHttpUtils();
                // The request handle is kept so the cancel-download button can abort this
                // transfer; inside this method the name hides the Handler field.
                final HttpHandler<?> handler = httpUtils.send(HttpRequest.HttpMethod.POST, SysUtil.getUrl("downloadAttach"), params, new RequestCallBack<String>() {
                    @Override
                    public void onLoading(long total, long current, boolean isUploading) {

                        // Sizes are shown in megabytes rounded half up to two places; for example,
                        // a total of 3145728 bytes displays as "3.00M".
                        String sizeSum = new BigDecimal((double) total / 1024 / 1024).setScale(2, BigDecimal.ROUND_HALF_UP) + "M";
                        String sizeCurrent = new BigDecimal((double) current / 1024 / 1024).setScale(2, BigDecimal.ROUND_HALF_UP) + "M";
                        int bai = (int) ((current * 100) / total);
                        cpd.setTag("总大小：" + sizeSum + "已下载：" + sizeCurrent);
                        // Progress and max are set in raw bytes, so the bar's ratio equals the
                        // bytes received over the total.
                        cpd.setProgress((int) current);
                        cpd.setMax((int) total);
                    }

                    @Override
                    public void onStart() {
                        cpd.show();
                        super.onStart();
                    }

                    @Override
                    public void onFailure(HttpException e, String s) {
                        e.printStackTrace();
                        cpd.dismiss();
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        // The reply is a JSON object whose FileData field is read as bytes by
                        // fastjson's getBytes.
                        JSONObject object = JSONObject.parseObject(responseInfo.result);
                        try {
                            byte[] fileData = object.getBytes("FileData");
                            File file = new File(downloadPath);
                            if (!file.exists()) {
                                file.createNewFile();
                            }
                            // FileOutputStream truncates any existing file, so a repeated download
                            // replaces the earlier copy entirely.
                            FileOutputStream fos = new FileOutputStream(file);
                            fos.write(fileData, 0, fileData.length);
                            fos.flush();
                            fos.close();
                            // The file is opened on a new thread instead of the callback thread.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    new FileHelper(ApproveDetailActivity.this).openFile(downloadPath);
                                }
                            }).start();
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(context, "附件下载失败！", Toast.LENGTH_SHORT).show();
                        } finally {
                            // The dialog is dismissed on both success and failure of writing the
                            // file.
                            cpd.dismiss();
                        }

                    }
                });
                // "后台下载" only hides the dialog; the request keeps running, and its onSuccess still
                // writes and opens the file.
                cpd.setPostButtonListener("后台下载", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cpd.dismiss();
                    }
                });
                cpd.setNegativeButtonListener("取消下载", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Aborts the HTTP request through the handle returned by send, then hides
                        // the dialog.
                        handler.cancel();
                        cpd.dismiss();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any setup error, including an IOException from the canonical-path check, is logged
            // and the dialog is dismissed.
            cpd.dismiss();
        }
    }

    /**
     * Compares canonical paths so that "." and ".." segments are resolved before the prefix test.
     * A separator is appended to the folder path first, so a sibling such as ".../sp2" does not
     * pass as lying inside ".../sp".
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String folderPath = folder.getCanonicalPath();
        if (!folderPath.endsWith(File.separator)) {
            folderPath = folderPath + File.separator;
        }
        return file.getCanonicalPath().startsWith(folderPath);
    }

    public void WriteToFile1() throws Exception {

        String str = "xinxi";

        File file = new File("file\\userConfig.xml");

        if (!file.exists()) {

            file.createNewFile();
        }

        // 文件输出流用于将数据写入文件
        FileOutputStream fos = new FileOutputStream(file);

        byte[] bytes = str.getBytes();

        // The string is plain ASCII, so its character count equals the length of the byte array
        // from getBytes.
        int byteCount = str.length();

        fos.write(bytes, 0, byteCount); // 将 bytes 字节数组中从下标 0 开始，byteCount 个字节写入文件输出流

        fos.close(); // 关闭文件输出流

    }

    /**
     * Appends a line break and then "xinxi" to the relative file "userConfig.xml".
     */
    public void WriteToFile2() throws Exception {

        String str = "xinxi";

        // 与文件输出流类似

        FileWriter fw = new FileWriter("userConfig.xml", true);

        // 文件不存在则写入创建，文件存在则在尾部追加

        BufferedWriter bw = new BufferedWriter(fw);

        bw.newLine(); // 插入换行， windows 下为"\r\n"，linux 下换行为"\n"

        bw.write(str);

        bw.close(); // 关闭缓冲写入流

        fw.close(); // 关闭底层字符写入流，非必须，但建议关闭

    }

    /**
     * Any request code is accepted. Only result code 200 is forwarded to this screen's caller, and
     * then this screen closes; other results leave it open, and onResume re-enables the buttons.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 200) {
            setResult(200);
            finish();
        }

    }

    @Override
    protected void onResume() {
        // Runs after onCreate and again after each return from a child screen, so the buttons
        // become clickable again whenever a cancelled or failed step hands control back here.
        super.onResume();
        rb_disagree.setClickable(true);
        rb_agree.setClickable(true);
    }

}
