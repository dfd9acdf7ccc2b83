/*
 * Shows the work items of one approval batch, lets the user pick items and next-step executors,
 * and submits them together. onCreate reads businessFlowId, taskId and the title from the
 * launching intent, then LoadBatchDetail fetches the items with a GET, turns each element into an
 * FCABatchDetailBean in list_bd, and only then builds BatchDetailAdapter. The adapter keeps three
 * maps keyed by list position: which items are selected, which executor panels are open, and one
 * flag per executor. SubmitBatch reads list_bd and those maps by the same index to build a JSON
 * array and POST it. The select-all box and the submit button depend on the adapter, which exists
 * only after a successful, non-empty load.
 */
package com.syvovio.camp.product.fca.main;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.syvovio.camp.R;
import com.syvovio.camp.common.base.BaseActivity;
import com.syvovio.camp.common.utils.SysUtil;
import com.syvovio.camp.product.fca.bean.FCABatchDetailBean;
import com.syvovio.camp.product.fca.utils.CProgressDialog;
import com.syvovio.camp.product.approval.utils.NetWorkUtil;
import com.syvovio.camp.product.fca.utils.ToolUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// 批量审批的二级页面
public class FCABatchDetail extends BaseActivity {

    @ViewInject(R.id.navTitle)
    private TextView navTitle;
    @ViewInject(R.id.iv_back)//返回按钮
    private ImageView back;
    /**
     * Progress area shown while the item list loads; it is hidden in the offline case and in both
     * the failure and success callbacks.
     */
    @ViewInject(R.id.ll_fca_bd_progressbar)
    private LinearLayout bd_progressbar;
    /**
     * Shown when the load fails, returns no items, or its response cannot be parsed; the success
     * path hides it first and shows it again only in those cases.
     */
    @ViewInject(R.id.emptyView)
    private ImageView emptyView;
    /**
     * Shown only when LoadBatchDetail finds no connection, in which case no request is made.
     */
    @ViewInject(R.id.nonetView)
    private ImageView nonetView;
    // 批量审批List
    @ViewInject(R.id.fca_batchdetail_list)// 批量审批List的ListView
    private ListView listview_bd;
    /**
     * Items in the order the server returned them; index i here is also the adapter position and
     * the key into all three adapter maps, which SubmitBatch relies on.
     */
    private List<FCABatchDetailBean> list_bd;
    private BatchDetailAdapter detailAdapter;// 批量审批Adapter
    /**
     * Footer with the batch controls; hidden on a failed load and made visible only after the
     * adapter has been set on the list.
     */
    @ViewInject(R.id.fca_batchdetail_footer)
    private RelativeLayout rl_footer;
    /**
     * Select-all box; its own click sets every row, and each row's check listener also sets or
     * clears it, so it tracks whether every item is selected.
     */
    @ViewInject(R.id.fca_batchdetail_cb_all)
    private CheckBox choose_all;
    /**
     * Starts SubmitBatch, which does nothing useful until the adapter and its maps exist.
     */
    @ViewInject(R.id.fca_batchdetail_btn_batch)
    private Button btn_batch;

    private String businessFlowId;// 二级页面的businessFlowId
    private String taskId;//二级页面的taskId
    /**
     * Read from the extra "TaskName" (capital T, unlike the two extras above) and shown as the
     * page title.
     */
    private String taskName;

    /**
     * Source of the "token" header sent with both requests; an empty string is sent when no token
     * is stored.
     */
    private SharedPreferences sharedPreferences;

    /**
     * Reads the intent extras, starts the asynchronous load, and wires the back, select-all and
     * submit controls; the list and adapter only appear later, when the load callback runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fca_batch_detail);
        // Private preferences file from which both requests read the login token.
        sharedPreferences = this.getSharedPreferences("FCA_Mobile_Shared",
                Context.MODE_PRIVATE);

        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Leaving with the back button returns result code 2 with an empty intent, the
                // same code both submit outcomes return, so the caller gets that code however the
                // page closes.
                Intent intent = new Intent();
                setResult(2, intent);
                FCABatchDetail.this.finish();
            }
        });

        Intent intent = getIntent();
        // businessFlowId and taskId are sent unchanged as query parameters of the detail request.
        businessFlowId = intent.getStringExtra("businessFlowId");
        taskId = intent.getStringExtra("taskId");
        taskName = intent.getStringExtra("TaskName");

        navTitle.setText(taskName);
        // 获取批量审批摘要信息
        list_bd = new ArrayList<FCABatchDetailBean>();
        // Asynchronous: list_bd is filled and detailAdapter assigned inside the request callback,
        // not before this method returns.
        LoadBatchDetail();

        // detailAdapter is assigned only after a successful, non-empty load, so this listener
        // relies on that load having finished.
        choose_all.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Every position 0..count-1 is set to the box's new state; for example, checking
                // it with three items gives {0:true, 1:true, 2:true}.
                if (choose_all.isChecked()) {
                    for (int i = 0; i < detailAdapter.getCount(); i++) {
                        detailAdapter.taskNameMap.put(i, true);
                    }
                } else {
                    for (int i = 0; i < detailAdapter.getCount(); i++) {
                        detailAdapter.taskNameMap.put(i, false);
                    }
                }

                // Redrawing the rows makes getView call setChecked with the new map values, so the
                // visible row boxes follow the map.
                detailAdapter.notifyDataSetChanged();
            }
        });

        // 批量审批btn
        btn_batch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // All checks and the request itself happen in SubmitBatch; the button stays
                // enabled while a submission is in progress.
                SubmitBatch();


            }
        });
    }

    // 提交审批数据
    private void SubmitBatch() {
        // Without a connection only a toast is shown; no JSON is built and nothing is sent.
        if (!NetWorkUtil.isConnect(this)) {
            Toast.makeText(this, "网络不给力,请检查网络连接！", Toast.LENGTH_SHORT).show();
        } else {

            // One object per selected item, each with TaskId and FromDevice, plus NextExecutors
            // when the item has next-node data; this array is the whole request body.
            JSONArray ExecutorsArray = new JSONArray();//输入的参数
            JSONObject ExecutorObject;
            // taskNameMap has an entry for every index because init fills it for each position, so
            // the unboxing get(i) below has a value for each item.
            for (int i = 0; i < list_bd.size(); i++) {

                // Only items whose row box is checked are sent.
                if (detailAdapter.taskNameMap.get(i)) {
                    ExecutorObject = new JSONObject();

                    ExecutorObject.put("TaskId", list_bd.get(i).getTaskId());
                    // The same fixed device label is sent with every item.
                    ExecutorObject.put("FromDevice", "移动设备");
                    // Items without NextNodeInfo send no NextExecutors key; init also creates no
                    // executorMap entry for them, which is why executorMap is read only inside
                    // this branch.
                    if (list_bd.get(i).getNextNodeInfo() != null) {
                        JSONArray NextExecutors = new JSONArray();
                        // Executors from the next-node data; index j here matches index j in
                        // executorMap.get(i), because init sized that list from this same array.
                        JSONArray array = list_bd.get(i).getExecutors();
                        // Three cases follow: multi-select uses the check-box flags, single-select
                        // with at most one executor takes index 0 directly, and single-select with
                        // several executors uses the radio flags.
                        if (list_bd.get(i).isMultiSelect()) {
                            // Each true flag at index j adds executor j of this item.
                            for (int j = 0; j < detailAdapter.executorMap.get(i).size(); j++) {
                                if (detailAdapter.executorMap.get(i).get(j)) {
                                    // With HasSameExecutor, one selected executor is repeated for
                                    // every entry in Tasks, each copy carrying that task's Key as
                                    // TaskId; for example, Tasks with keys A and B and executor j
                                    // selected add {TaskId:A, Executor} and {TaskId:B, Executor}.
                                    if (list_bd.get(i).isHasSameExecutor()) {
                                        for (int k = 0; k < list_bd.get(i).getTasks().size(); k++) {
                                            // This is the element held in the bean's Executors
                                            // array, so removing $id and TaskId and putting the
                                            // Key change the stored object; after the loop it
                                            // keeps the last Key.
                                            JSONObject ExecutorItem = array.getJSONObject(j);
                                            ExecutorItem.remove("$id");
                                            ExecutorItem.remove("TaskId");
                                            String Key = list_bd.get(i).getTasks().getJSONObject(k).getString("Key");
                                            ExecutorItem.put("TaskId", Key);
                                            // The nested Executor object also loses its "$id"
                                            // before it is copied below.
                                            ExecutorItem.getJSONObject("Executor").remove("$id");

                                            //取出后台返回的指定字段
                                            Map<String, Object> map = new HashMap<String, Object>();
                                            map.put("TaskId", Key);
                                            map.put("Executor", ExecutorItem.getJSONObject("Executor"));

                                            //进行拼装
                                            String josn = JSON.toJSONString(map, SerializerFeature.DisableCircularReferenceDetect);
                                            NextExecutors.add(JSONObject.parseObject(josn));

                                        }

                                    } else {
                                        // Without HasSameExecutor the executor item is sent as it
                                        // is, with its own TaskId.
                                        NextExecutors.add(array.getJSONObject(j));
                                    }

                                }
                            }
                            // The empty branch lets items with at least one chosen executor pass.
                            // When none is chosen and NeedSelectUser is set, a toast names the
                            // 1-based item number (the third item gives "第【3】项") and the whole
                            // submission stops, dropping the items built so far. When
                            // NeedSelectUser is not set, an empty NextExecutors array is sent.
                            if (detailAdapter.executorMap.get(i).contains(true)) {
                                ;
                            } else if (list_bd.get(i).isNeedSelectUser()) {

                                Toast.makeText(this, "第【" + (i + 1) + "】项未选择执行人！", Toast.LENGTH_LONG).show();
                                return;
                            }
                        } else {
                            // With a single-select item that has one executor, that executor is
                            // always taken and executorMap is not consulted; getView shows it as a
                            // lone radio button that is not linked to the map.
                            if (array.size() <= 1) {

                                if (list_bd.get(i).isHasSameExecutor()) {
                                    for (int k = 0; k < list_bd.get(i).getTasks().size(); k++) {
                                        // Same in-place rewrite and copying per Tasks Key as in
                                        // the multi-select branch, using executor 0.
                                        JSONObject ExecutorItem = array.getJSONObject(0);
                                        ExecutorItem.remove("$id");
                                        ExecutorItem.remove("TaskId");
                                        String Key = list_bd.get(i).getTasks().getJSONObject(k).getString("Key");
                                        ExecutorItem.put("TaskId", Key);
                                        ExecutorItem.getJSONObject("Executor").remove("$id");

                                        //取出后台返回的指定字段
                                        Map<String, Object> map = new HashMap<String, Object>();
                                        map.put("TaskId", Key);
                                        map.put("Executor", ExecutorItem.getJSONObject("Executor"));

                                        //进行拼装
                                        String josn = JSON.toJSONString(map, SerializerFeature.DisableCircularReferenceDetect);
                                        NextExecutors.add(JSONObject.parseObject(josn));

                                    }

                                } else {
                                    // The single executor is sent unchanged, with its own TaskId.
                                    NextExecutors.add(array.getJSONObject(0));
                                }
                            } else {
                                // With several executors the flags come from the radio group
                                // listener in getView, which copies each button's checked state
                                // into executorMap at the button's index.
                                for (int j = 0; j < detailAdapter.executorMap.get(i).size(); j++) {
                                    if (detailAdapter.executorMap.get(i).get(j)) {
                                        LogUtils.i("单选===" + detailAdapter.executorMap.get(i).get(j));
                                        // Same per-Key expansion as the other branches, using the
                                        // executor chosen by radio button.
                                        if (list_bd.get(i).isHasSameExecutor()) {
                                            for (int k = 0; k < list_bd.get(i).getTasks().size(); k++) {
                                                JSONObject ExecutorItem = array.getJSONObject(j);
                                                ExecutorItem.remove("$id");
                                                ExecutorItem.remove("TaskId");
                                                String Key = list_bd.get(i).getTasks().getJSONObject(k).getString("Key");
                                                ExecutorItem.put("TaskId", Key);
                                                ExecutorItem.getJSONObject("Executor").remove("$id");

                                                //取出后台返回的指定字段
                                                Map<String, Object> map = new HashMap<String, Object>();
                                                map.put("TaskId", Key);
                                                map.put("Executor", ExecutorItem.getJSONObject("Executor"));
                                                //进行拼装
                                                String josn = JSON.toJSONString(map, SerializerFeature.DisableCircularReferenceDetect);
                                                NextExecutors.add(JSONObject.parseObject(josn));

                                            }

                                        } else {
                                            NextExecutors.add(array.getJSONObject(j));
                                        }

                                    }

                                }

                                // Same rule as the multi-select branch: with no chosen executor
                                // and NeedSelectUser set, the item number is shown and nothing is
                                // sent.
                                if (detailAdapter.executorMap.get(i).contains(true)) {
                                    ;
                                } else if (list_bd.get(i).isNeedSelectUser()) {

                                    Toast.makeText(this, "第【" + (i + 1) + "】项未选择执行人！", Toast.LENGTH_LONG).show();
                                    return;
                                }

                            }

                        }

                        // NextExecutors is attached after every case has added its entries, and
                        // only for items with next-node data.
                        ExecutorObject.put("NextExecutors", NextExecutors);
                    }

                    // Added only after the item's executor checks have passed.
                    ExecutorsArray.add(ExecutorObject);
                    LogUtils.i("ExecutorArray============" + ExecutorsArray.toString());
                }


            }
            // No item selected means no request; only a prompt is shown.
            if (ExecutorsArray.size() == 0) {
                Toast.makeText(this, "尚未选择审批项目,请先选择！", Toast.LENGTH_LONG).show();

            } else {
                // The dialog is shown in onStart and dismissed first thing in both onFailure and
                // onSuccess.
                final ProgressDialog dialog = new CProgressDialog(this);
                HttpUtils httpUtils = new HttpUtils();
                // The JSON text of all selected items is packed into the request parameters by
                // ToolUtils.getLoginJsonParams, and the stored token is added as a header.
                RequestParams params = ToolUtils.getLoginJsonParams(ExecutorsArray
                        .toString());
                params.addHeader("token", sharedPreferences.getString("token", ""));
                // POST to the address SysUtil.getUrl returns for the "fca_BatchExecuteWorks" key.
                httpUtils.send(HttpRequest.HttpMethod.POST, SysUtil
                                .getUrl("fca_BatchExecuteWorks"), params,
                        new RequestCallBack<String>() {

                            @Override
                            public void onStart() {
                                super.onStart();
                                dialog.show();
                            }

                            @Override
                            public void onFailure(HttpException error, String content) {
                                dialog.dismiss();
                                error.printStackTrace();
                                // HTTP 401 gets a login prompt; every other failure gets a generic
                                // submit-failed message and the page stays open.
                                if (error.getExceptionCode() == 401) {
                                    Toast.makeText(FCABatchDetail.this,
                                            "你没有权限执行此操作,请先登录！", Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(FCABatchDetail.this, "提交失败", Toast.LENGTH_LONG).show();
                                }
                            }

                            @Override
                            public void onSuccess(ResponseInfo<String> response) {
                                dialog.dismiss();
                                try {
                                    // The response must be a JSON object with Message and
                                    // IsSuccessful; getBooleanValue returns false when
                                    // IsSuccessful is missing, which takes the failure branch.
                                    JSONObject jsonObject = JSONObject.parseObject(response.result);
                                    String message = jsonObject.getString("Message");
                                    boolean IsSuccessful = jsonObject.getBooleanValue("IsSuccessful");
                                    // On success the server's Message is shown and the page closes
                                    // with result code 2.
                                    if (IsSuccessful) {
                                        // 提示提交成功
                                        Toast.makeText(FCABatchDetail.this,
                                                message, Toast.LENGTH_LONG)
                                                .show();

                                        Intent intent = new Intent();
                                        setResult(2, intent);
                                        FCABatchDetail.this.finish();

                                    } else {
                                        // Only the text up to the first full-width "！" is shown,
                                        // with that mark added back; for example "A！B！" shows
                                        // "A！". The page then closes with result code 2, as on
                                        // success.
                                        String[] msg = message.split("！");
                                        Toast.makeText(FCABatchDetail.this,
                                                msg[0] + "！", Toast.LENGTH_LONG)
                                                .show();

                                        Intent intent = new Intent();
                                        setResult(2, intent);
                                        FCABatchDetail.this.finish();

                                    }

                                } catch (Exception e) {
                                    // A response that cannot be parsed, or a missing Message in
                                    // the failure branch, ends here: a generic toast is shown and
                                    // the page stays open.
                                    e.printStackTrace();
                                    Toast.makeText(FCABatchDetail.this, "提交失败", Toast.LENGTH_LONG).show();
                                }
                            }

                        });
            }
        }

    }

    // 调用fca_GetBatchWorkItems获取批量审批详情
    private void LoadBatchDetail() {
        // Offline: a toast is shown, the no-network image replaces the progress area, no request
        // is sent, and no adapter is created.
        if (!NetWorkUtil.isConnect(this)) {
            Toast.makeText(this, "网络不给力,请检查网络连接！", Toast.LENGTH_SHORT).show();
            nonetView.setVisibility(View.VISIBLE);
            bd_progressbar.setVisibility(View.GONE);
        } else {
            // GET with businessFlowId and taskId as query parameters and the stored token as a
            // header.
            HttpUtils httpUtils = new HttpUtils();
            RequestParams params = new RequestParams();
            params.addQueryStringParameter("businessFlowId", businessFlowId);
            params.addQueryStringParameter("taskId", taskId);
            params.addHeader("token", sharedPreferences.getString("token", ""));
            httpUtils.send(HttpRequest.HttpMethod.GET,
                    SysUtil.getUrl("fca_GetBatchWorkItems"), params,
                    new RequestCallBack<String>() {

                        @Override
                        public void onFailure(HttpException error, String content) {

                            LogUtils.i("获取批量审批详情失败");
                            error.printStackTrace();
                            // Only 400, 401 and 500 get a toast; any other failure code shows
                            // none, but every failure runs the three visibility changes below.
                            if (error.getExceptionCode() == 400) {
                                Toast.makeText(FCABatchDetail.this, "获取数据失败！",
                                        Toast.LENGTH_LONG).show();
                            } else if (error.getExceptionCode() == 401) {
                                Toast.makeText(FCABatchDetail.this,
                                        "你没有权限执行此操作,请先登录！", Toast.LENGTH_LONG).show();
                            } else if (error.getExceptionCode() == 500) {
                                Toast.makeText(FCABatchDetail.this,
                                        "获取数据失败,请在PC端查看！", Toast.LENGTH_LONG).show();
                            }
                            // On failure the footer is hidden, so select-all and submit are not
                            // available without an adapter.
                            rl_footer.setVisibility(View.GONE);
                            bd_progressbar.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);

                        }

                        @Override
                        public void onSuccess(ResponseInfo<String> response) {
                            // Progress and empty views are hidden first; the empty view is shown
                            // again below only for an empty result or a parse error.
                            bd_progressbar.setVisibility(View.GONE);
                            emptyView.setVisibility(View.GONE);
                            try {
                                String result = response.result;
                                LogUtils.i("批量审批详情==========" + result);
                                JSONArray jsonArray = JSONArray
                                        .parseArray(result);

                                // A null or empty array leaves list_bd empty, creates no adapter,
                                // and does not show the footer.
                                if (jsonArray == null
                                        || jsonArray.size() == 0) {
                                    emptyView.setVisibility(View.VISIBLE);
                                    Toast.makeText(FCABatchDetail.this,
                                            "暂无批量审批数据数据！", Toast.LENGTH_LONG)
                                            .show();
                                } else {
                                    // Each element becomes one bean, appended in server order so
                                    // that list index and adapter position match.
                                    for (int i = 0; i < jsonArray.size(); i++) {
                                        JSONObject jsonObject = jsonArray
                                                .getJSONObject(i).getJSONObject(
                                                        "ToDoWork");

                                        // NextNodeInfo may be null; the bean stores it as
                                        // returned, and the adapter and SubmitBatch treat null as
                                        // meaning no next step.
                                        JSONObject jsonObject2 = jsonArray
                                                .getJSONObject(i).getJSONObject(
                                                        "NextNodeInfo");

                                        FCABatchDetailBean detailBean = new FCABatchDetailBean();
                                        detailBean.setId(jsonObject
                                                .getString("Id"));
                                        detailBean.setEntityTypeName(jsonObject
                                                .getString("EntityTypeName"));
                                        detailBean.setEntityId(jsonObject
                                                .getString("EntityId"));
                                        detailBean.setFlowName(jsonObject
                                                .getString("FlowName"));
                                        detailBean.setNodeName(jsonObject
                                                .getString("NodeName"));
                                        detailBean.setWorkCaption(jsonObject
                                                .getString("WorkCaption"));
                                        detailBean.setOrganizationName(jsonObject
                                                .getString("OrganizationName"));
                                        detailBean.setAmountNote(jsonObject
                                                .getString("AmountNote"));
                                        detailBean.setCreateTime(jsonObject
                                                .getString("CreateTime"));
                                        detailBean.setEntityDisplyUrl(jsonObject
                                                .getString("EntityDisplyUrl"));
                                        detailBean.setCanExecute(jsonObject
                                                .getBoolean("IsCanExecute"));

                                        detailBean.setTaskId(jsonObject
                                                .getString("TaskId"));
                                        detailBean.setTaskName(jsonObject
                                                .getString("TaskName"));

                                        // Stored even when null, because init and SubmitBatch test
                                        // getNextNodeInfo() for null to decide whether executors
                                        // exist.
                                        detailBean.setNextNodeInfo(jsonObject2);

                                        // The next-node fields are set only when NextNodeInfo
                                        // exists; otherwise NextNodeName is not set, and getView
                                        // hides the executor section when it is null.
                                        if (jsonObject2 != null) {
                                            detailBean
                                                    .setNeedSelectUser(jsonObject2
                                                            .getBoolean("NeedSelectUser"));
                                            detailBean
                                                    .setNextNodeName(jsonObject2
                                                            .getString("NextNodeName"));
                                            detailBean.setMultiSelect(jsonObject2
                                                    .getBoolean("IsMultiSelect"));
                                            detailBean
                                                    .setDefaultSelectAll(jsonObject2
                                                            .getBoolean("DefaultSelectAll"));
                                            detailBean
                                                    .setHasSameExecutor(jsonObject2
                                                            .getBoolean("HasSameExecutor"));
                                            detailBean
                                                    .setTasks(jsonObject2
                                                            .getJSONArray("Tasks"));
                                            detailBean.setExecutors(jsonObject2
                                                    .getJSONArray("Executors"));
                                            detailBean.setStatus(jsonObject2
                                                    .getString("Status"));
                                        }

                                        // LoadBatchDetail is called only from onCreate, so the
                                        // list starts empty and is not cleared here.
                                        list_bd.add(detailBean);
                                    }
                                    LogUtils.i("listsize:" + list_bd.size());
                                    // The adapter is built after the whole list is filled, because
                                    // init sizes its maps from the list at construction; items
                                    // added later would have no map entries.
                                    detailAdapter = new BatchDetailAdapter(list_bd,
                                            FCABatchDetail.this);
                                    listview_bd.setAdapter(detailAdapter);
                                    detailAdapter.notifyDataSetChanged();

                                    // The footer is shown only once the adapter exists, so the
                                    // batch controls appear only with data to act on.
                                    rl_footer.setVisibility(View.VISIBLE);
                                }
                            } catch (Exception e) {
                                // A parse error shows the empty view and a toast; list_bd may then
                                // hold the items parsed before the error, but no adapter is
                                // created.
                                e.printStackTrace();
                                emptyView.setVisibility(View.VISIBLE);
                                Toast.makeText(FCABatchDetail.this, "获取数据失败！",
                                        Toast.LENGTH_LONG).show();
                            }
                        }

                    });

        }
    }

    // 批量审批的Adapter
    private class BatchDetailAdapter extends BaseAdapter {
        /**
         * Position to whether the item is selected for submission; init sets every position to
         * true, so all items start selected.
         */
        public Map<Integer, Boolean> taskNameMap;
        /**
         * Position to whether the item's executor panel is open; init sets every position to
         * false.
         */
        public Map<Integer, Boolean> showMap;
        /**
         * Position to one flag per executor, in the order of the bean's Executors array; there are
         * entries only for items with NextNodeInfo.
         */
        public HashMap<Integer, List<Boolean>> executorMap;
        /**
         * The same list object as list_bd, so positions here are the indices SubmitBatch reads.
         */
        private List<FCABatchDetailBean> list;
        private Context context;

        /**
         * init runs at once, so the maps always match the list size at construction.
         */
        public BatchDetailAdapter(List<FCABatchDetailBean> list, Context context) {
            this.list = list;
            this.context = context;
            init();
        }

        // 初始化三个map（父项是否被选中的map,子项是否展开的map,子项执行人的map）
        void init() {
            // All three maps are rebuilt from scratch. For example, two items where only the
            // second has NextNodeInfo with three executors and DefaultSelectAll false give
            // taskNameMap {0:true, 1:true}, showMap {0:false, 1:false} and executorMap {1:[false,
            // false, false]}.
            taskNameMap = new HashMap<Integer, Boolean>();
            showMap = new HashMap<Integer, Boolean>();
            executorMap = new HashMap<Integer, List<Boolean>>();
            for (int i = 0; i < list.size(); i++) {
                taskNameMap.put(i, true);
                showMap.put(i, false);
                if (list.get(i).getNextNodeInfo() != null) {
                    JSONArray jsonArray = list.get(i).getExecutors();
                    ArrayList<Boolean> listb = new ArrayList<Boolean>();
                    for (int j = 0; j < jsonArray.size(); j++) {
                        // DefaultSelectAll decides whether every executor of the item starts
                        // selected.
                        if (list.get(i).isDefaultSelectAll()) {
                            listb.add(true);
                        } else
                            listb.add(false);
                    }
                    executorMap.put(i, listb);
                }
            }
            LogUtils.i("taskNameMap.size():" + taskNameMap.size());
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position is used as the id; items have no other stable id here.
            return position;
        }

        /**
         * Binds one row. Recycled row views keep their earlier listeners and child views, so each
         * listener is replaced before state is applied and the executor buttons are rebuilt for
         * this position.
         */
        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            final ViewHolder holder;
            // The view holder is created once per inflated row view and kept as its tag, so later
            // binds skip the lookups.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.fca_listitem_batchdetail, null);
                holder.cb_taskName = (CheckBox) convertView
                        .findViewById(R.id.fca_cb_taskName);
                holder.cb_showExecutors = (CheckBox) convertView
                        .findViewById(R.id.fca_cb_showexecutors);
                holder.rb_executor = (RadioButton) convertView
                        .findViewById(R.id.fca_rb_executor);
                holder.rg_executors = (RadioGroup) convertView
                        .findViewById(R.id.fca_rg_executors);
                holder.ll_cb_executors = (LinearLayout) convertView
                        .findViewById(R.id.fca_ll_cb_executors);
                holder.ll_amountNote = (LinearLayout) convertView
                        .findViewById(R.id.fca_ll_amountNote);
                holder.ll_executor = (LinearLayout) convertView
                        .findViewById(R.id.fca_ll_executor);
                holder.tv_organizationName = (TextView) convertView
                        .findViewById(R.id.fca_tv_organizationName);
                holder.tv_workCaption = (TextView) convertView
                        .findViewById(R.id.fca_tv_workCaption);
                holder.tv_amountNote_tag = (TextView) convertView
                        .findViewById(R.id.fca_tv_amountNote_tag);
                holder.tv_amountNote_tag2 = (TextView) convertView
                        .findViewById(R.id.fca_tv_amountNote_tag2);
                holder.tv_amountNote_money = (TextView) convertView
                        .findViewById(R.id.fca_tv_amountNote_money);
                holder.tv_amountNote_money2 = (TextView) convertView
                        .findViewById(R.id.fca_tv_amountNote_money2);
                holder.tv_nextNodeName = (TextView) convertView
                        .findViewById(R.id.fca_tv_nextNodeName);
                holder.rl_nextNode = (RelativeLayout) convertView
                        .findViewById(R.id.fca_rl_nextNode);
                holder.divider = convertView.findViewById(R.id.fca_bd_divider);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Label is the 1-based position followed by the task name.
            holder.cb_taskName.setText((position + 1) + "."
                    + list.get(position).getTaskName());
            // Replaced on every bind so the listener writes to this position. Checking a row sets
            // select-all only when no false is left; for example, with three items and two
            // checked, checking the third checks select-all, while unchecking any row always
            // clears it.
            holder.cb_taskName
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(CompoundButton buttonView,
                                                     boolean isChecked) {
                            if (isChecked) {
                                taskNameMap.put(position, true);

                                if (taskNameMap.containsValue(false)) {
                                    choose_all.setChecked(false);
                                } else {
                                    choose_all.setChecked(true);

                                }

                            } else {
                                taskNameMap.put(position, false);
                                choose_all.setChecked(false);
                            }

                        }
                    });
            // Set after the listener so that, on a recycled view, a state change is written to
            // this position's entry rather than to an earlier one.
            holder.cb_taskName.setChecked(taskNameMap.get(position));

            holder.tv_organizationName.setText(list.get(position)
                    .getOrganizationName());
            // A caption starting with "【" shows only the text inside the first bracket pair;
            // "【Title】rest" shows "Title".
            if (list.get(position).getWorkCaption().charAt(0) == '【') {
                String title = list.get(position).getWorkCaption()
                        .split("】")[0].substring(1);
                holder.tv_workCaption.setText(title);
            } else {
                holder.tv_workCaption.setText(list.get(position)
                        .getWorkCaption());
            }

            // A null AmountNote falls to the else branch, which shows a default label with "-".
            String money = list.get(position).getAmountNote();
            if (money != null) {
                // AmountNote uses a full-width "；" between amounts and a full-width "：" between
                // label and value. Example: "X：100；Y：6" gives tag "X：", money "100", tag2 "Y：",
                // money2 "6". A part without "：" shows "-" as its value.
                String[] amount = money.split("；");
                // With more than two parts only the first two are shown.
                if (amount.length > 1) {
                    String[] amountNote = amount[0].split("：");
                    holder.tv_amountNote_tag.setText(amountNote[0] + "：");
                    holder.tv_amountNote_money.setText(amountNote.length > 1 ? amountNote[1] : "-");

                    String[] amountNote2 = amount[1].split("：");
                    holder.tv_amountNote_tag2.setText(amountNote2[0] + "：");
                    holder.tv_amountNote_money2.setText(amountNote2.length > 1 ? amountNote2[1] : "-");

                } else {
                    // The second pair is cleared so a recycled row does not keep the earlier
                    // item's second amount.
                    holder.tv_amountNote_tag2.setText("");
                    holder.tv_amountNote_money2.setText("");
                    String[] amountNote = money.split("：");
                    holder.tv_amountNote_tag.setText(amountNote[0] + "：");
                    holder.tv_amountNote_money.setText(amountNote.length > 1 ? amountNote[1] : "-");
                }

            } else {
                // Default display when there is no amount text; the second pair is cleared for the
                // same recycling reason.
                holder.tv_amountNote_tag.setText("金额：");
                holder.tv_amountNote_money.setText("-");
                holder.tv_amountNote_tag2.setText("");
                holder.tv_amountNote_money2.setText("");

            }


            // Final so the listeners below can read this row's executors.
            final JSONArray ExecutorsArray = list.get(position).getExecutors();
            // NextNodeName is set only when NextNodeInfo exists, so items without a next step hide
            // the next-node row, the executor panel and the divider.
            if (list.get(position).getNextNodeName() == null) {
                holder.rl_nextNode.setVisibility(View.GONE);
                holder.ll_executor.setVisibility(View.GONE);
                holder.divider.setVisibility(View.GONE);
            } else {
                final boolean IsMultiSelect = list.get(position).isMultiSelect();
                holder.rl_nextNode.setVisibility(View.VISIBLE);
                holder.divider.setVisibility(View.VISIBLE);
                // Prompt naming the next node, shown in the form "为（name）选择操作人".
                holder.tv_nextNodeName.setText("为（"
                        + list.get(position).getNextNodeName() + "）选择操作人");
                // Final copy of the holder for use inside the listeners.
                final ViewHolder holder1 = holder;
                // Opening or closing the panel records the state in showMap and shows or hides the
                // executor area.
                holder.cb_showExecutors
                        .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                            @Override
                            public void onCheckedChanged(
                                    CompoundButton buttonView, boolean isChecked) {
                                if (isChecked) {
                                    showMap.put(position, true);
                                    holder1.ll_executor.setVisibility(View.VISIBLE);
                                } else {
                                    showMap.put(position, false);
                                    holder1.ll_executor.setVisibility(View.GONE);
                                }
                            }
                        });
                // showMap has an entry for every position because init fills it.
                holder.cb_showExecutors.setChecked(showMap.get(position));
                // Visibility is also set directly because setChecked does not notify the listener
                // when the box is already in the requested state.
                holder.ll_executor.setVisibility(showMap.get(position) ? View.VISIBLE : View.GONE);

                // Set before the buttons are rebuilt; on each change it copies every child
                // button's checked state into this position's flag list at the same index.
                holder.rg_executors
                        .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                            @Override
                            public void onCheckedChanged(RadioGroup group,
                                                         final int checkedId) {
                                for (int i = 0; i < holder1.rg_executors
                                        .getChildCount(); i++) {

                                    executorMap
                                            .get(position)
                                            .set(i,
                                                    ((RadioButton) holder1.rg_executors
                                                            .getChildAt(i))
                                                            .isChecked());
                                    LogUtils.i("executorMap.get(position)"
                                            + executorMap.get(position).get(i)
                                            + "");
                                }

                            }
                        });
                // Multi-select items use a column of check boxes; the radio group and the lone
                // radio button are hidden.
                if (IsMultiSelect) {
                    holder.rb_executor.setVisibility(View.GONE);
                    holder.rg_executors.setVisibility(View.GONE);
                    // Shown even though the panel itself may be closed; ll_executor controls
                    // whether any of this is visible.
                    holder.ll_cb_executors.setVisibility(View.VISIBLE);
                    // The container is emptied and check boxes are built for this row's executors
                    // on each bind; their listeners and states are then reset.
                    holder.ll_cb_executors.removeAllViews();
                    // Always true after removeAllViews, so one box per executor is inflated,
                    // labelled "UserName（OrganizationName）", in Executors order.
                    if (holder.ll_cb_executors.getChildCount() == 0) {
                        for (int i = 0; i < ExecutorsArray.size(); i++) {
                            JSONObject jsonObject = ExecutorsArray.getJSONObject(
                                    i).getJSONObject("Executor");
                            CheckBox cbitem = (CheckBox) getLayoutInflater()
                                    .inflate(
                                            R.layout.approve_list_item_eiap_bd_cb_more,
                                            null);
                            cbitem.setText(jsonObject.getString("UserName")
                                    + "（"
                                    + jsonObject.getString("OrganizationName")
                                    + "）");
                            holder.ll_cb_executors.addView(cbitem);
                        }
                    }

                    // Each box writes its own state into the flag list at its index; temp fixes
                    // that index for the listener.
                    for (int i = 0; i < holder.ll_cb_executors.getChildCount(); i++) {
                        final int temp = i;
                        final ViewHolder holder2 = holder;
                        ((CheckBox) holder.ll_cb_executors.getChildAt(i))
                                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                                    @Override
                                    public void onCheckedChanged(
                                            CompoundButton buttonView,
                                            boolean isChecked) {
                                        executorMap.get(position).set(
                                                temp,
                                                ((CheckBox) holder2.ll_cb_executors
                                                        .getChildAt(temp))
                                                        .isChecked());
                                        LogUtils.i("executorMap.get(position)"
                                                + executorMap.get(position).get(
                                                temp)
                                                + "");
                                    }
                                });

                    }
                    LogUtils.i("多选");
                    // Restores the saved flags; the listeners are already attached, so each
                    // restore writes the same value back into the map.
                    for (int i = 0; i < executorMap.get(position).size(); i++) {
                        LogUtils.i("多选" + executorMap.get(position).get(i));
                        ((CheckBox) holder.ll_cb_executors.getChildAt(i))
                                .setChecked((executorMap.get(position).get(i)));

                    }

                } else {
                    // ExecutorsArray.size()<=1 IsMultiSelect =false
                    if (ExecutorsArray.size() <= 1) {
                        // A single executor appears as one radio button filled from index 0; it
                        // has no listener, and SubmitBatch sends index 0 without reading flags for
                        // this case.
                        holder.rb_executor.setVisibility(View.VISIBLE);
                        holder.rg_executors.setVisibility(View.GONE);
                        holder.ll_cb_executors.setVisibility(View.GONE);
                        JSONObject jsonObject = ExecutorsArray.getJSONObject(0)
                                .getJSONObject("Executor");
                        holder.rb_executor.setText(jsonObject
                                .getString("UserName")
                                + "（"
                                + jsonObject.getString("OrganizationName") + "）");
                    } else {
                        // Several executors on a single-select item: the radio group is shown, and
                        // at most one button in it can be checked at a time.
                        holder.rb_executor.setVisibility(View.GONE);
                        holder.rg_executors.setVisibility(View.VISIBLE);
                        holder.ll_cb_executors.setVisibility(View.GONE);
                        // 单选，多个执行人
                        LogUtils.i("单选-多个执行人");

                        // Radio buttons are rebuilt on each bind, in Executors order, which the
                        // executorMap indices rely on.
                        holder.rg_executors.removeAllViews();
                        // Always true after removeAllViews; the buttons are added in Executors
                        // order, so child index i matches flag index i.
                        if (holder.rg_executors.getChildCount() == 0) {
                            for (int i = 0; i < ExecutorsArray.size(); i++) {
                                JSONObject jsonObject = ExecutorsArray
                                        .getJSONObject(i).getJSONObject(
                                                "Executor");
                                RadioButton rbitem = (RadioButton) getLayoutInflater()
                                        .inflate(
                                                R.layout.approve_list_item_eiap_bd_rb_more,
                                                null);
                                rbitem.setText(jsonObject.getString("UserName")
                                        + "（"
                                        + jsonObject
                                        .getString("OrganizationName")
                                        + "）");
                                holder.rg_executors.addView(rbitem);
                                LogUtils.i("单选-添加执行人");

                            }
                        }

                        // Restores flags into the buttons. A change to a button's state goes
                        // through the group listener, which rewrites the whole flag list from the
                        // buttons' current states, so the list can change while this loop reads
                        // it.
                        for (int i = 0; i < executorMap.get(position).size(); i++) {
                            ((RadioButton) holder.rg_executors.getChildAt(i))
                                    .setChecked((executorMap.get(position)
                                            .get(i)));
                            LogUtils.i("单选-多个执行人"
                                    + executorMap.get(position).get(i));
                        }

                    }
                }

            }

            // The same view is returned whether it was inflated here or recycled.
            return convertView;
        }

        /**
         * Holds the row's child views so they are looked up once per inflated row view and then
         * reached through the view's tag.
         */
        class ViewHolder {
            private CheckBox cb_taskName;
            private CheckBox cb_showExecutors;
            private RadioButton rb_executor;
            private RadioGroup rg_executors;
            private LinearLayout ll_cb_executors;
            private TextView tv_organizationName;
            private TextView tv_workCaption;
            private TextView tv_amountNote_tag;
            private TextView tv_amountNote_tag2;
            private TextView tv_amountNote_money;
            private TextView tv_amountNote_money2;
            private TextView tv_nextNodeName;
            private RelativeLayout rl_nextNode;
            private LinearLayout ll_executor;
            private LinearLayout ll_amountNote;
            private View divider;

        }
    }

}
