/*
 * Shows a paged list of approval to-do items from a remote service, with filtering by document
 * type or keyword and entry points to batch approval. onCreateView reads the stored user id and
 * password, wires the buttons and a broadcast receiver for the re-login dialog, and installs
 * pull-to-refresh listeners through addListener, which call loadData. loadData checks the network,
 * the stored token and a six-hour session age kept in SharedPreferences. A missing token leads to
 * startLogin, an expired session shows the password dialog, and otherwise one page is requested
 * and its items are appended to the list that DataAdapter renders. startLogin saves a new token
 * and login time, then starts a header refresh that reloads from page one. Filters returned by
 * child screens reset the list and rebind the refresh listeners through onActivityResult.
 */
package com.syvovio.camp.product.approval.main.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syvovio.camp.R;
import com.syvovio.camp.common.base.BaseFrament;
import com.syvovio.camp.common.modules.PullToRefreshView;
import com.syvovio.camp.common.utils.SysUtil;
import com.syvovio.camp.product.approval.main.eiap.EIAPBatchDetail;
import com.syvovio.camp.product.approval.main.eiap.EIAPBatchList;
import com.syvovio.camp.product.approval.main.eiap.EIAPBean;
import com.syvovio.camp.product.approval.main.eiap.EIAPDetail;
import com.syvovio.camp.product.approval.main.eiap.EIAPSearch;
import com.syvovio.camp.product.approval.main.eiap.EIAPSort;
import com.syvovio.camp.product.approval.utils.BrmLoginDialog;
import com.syvovio.camp.product.approval.utils.CustomProgress;
import com.syvovio.camp.product.approval.utils.CustomToast;
import com.syvovio.camp.product.approval.utils.NetWorkUtil;
import com.syvovio.camp.product.approval.utils.ToolUtils;
import com.syvovio.camp.touchc.modules.messagebox.EIAPMessage;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

public class FragmentEIAP extends BaseFrament {
    // 返回箭头，关闭该activity
    @ViewInject(R.id.iv_back)
    private ImageView back;
    // 搜索
    @ViewInject(R.id.eiap_main_search)
    private LinearLayout eiap_search;
    // 分类
    @ViewInject(R.id.eiap_sort)
    private TextView eiap_sort;
    // 批量操作
    @ViewInject(R.id.eiap_multi_choose)
    private ImageView eiap_multi_choose;
    // ListView
    @ViewInject(R.id.eiap_listview)
    private ListView eiap_listview;
    @ViewInject(R.id.emptyView)
    private ImageView emptyView;
    // 刷新
    @ViewInject(R.id.pullToRefreshView)
    PullToRefreshView pullToRefreshView;
    // 搜索框
    @ViewInject(R.id.eiap_search_keyword)
    private TextView search_keyword;

    /**
     * Next page number to request. A header refresh resets it to 1, and each successful response
     * increments it, so a footer refresh asks for the following page.
     */
    private int page = 1;
    public View view;
    private SharedPreferences preferences;
    private String curPassword;
    private String userId;
    private Activity activity;
    /**
     * Current document-type filter; an empty string means no type is selected. GoBatch needs it to
     * be non-empty before it will run.
     */
    private String EntityTypeId = "";
    /**
     * Current keyword filter; an empty string means no keyword. The refresh listeners use the
     * copies passed to addListener, so a change here affects loading only after addListener is
     * called again.
     */
    private String KeyValue = "";
    private CustomProgress progressDialog;
    private BrmLoginDialog dialog;
    /**
     * Registered in onCreateView and unregistered in onDestroyView; the two calls must stay
     * paired, one per view lifetime.
     */
    MyReceiver myReceiver;
    /**
     * The same list object is handed to DataAdapter, so clearing or adding here followed by
     * notifyDataSetChanged updates the rows on screen.
     */
    private List<EIAPBean> list;
    /**
     * Page size sent as RowCount. It is also used in the has-more-pages check, so both must stay
     * in step.
     */
    private int rowCount = 10;
    /**
     * Session lifetime, 6 × 60 × 60 × 1000 = 21,600,000 ms. It is compared with the stored
     * "logineiap_time" to decide when to ask for the password again.
     */
    private static final long duration = 1000 * 60 * 60 * 6; // 6小时的毫秒数
    /**
     * When true, suppresses the "no data for this keyword" toast. onActivityResult sets it only
     * for result code 4, a reload after the user acted on an item.
     */
    private boolean flag4 = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // ----------------------初始化------------------------
        view = onCreateView(inflater, R.layout.approve_fragment_main_eiap);
        activity = getActivity();
        // 获取SharedPreferences对象
        preferences = activity.getSharedPreferences("Approval_Mobile_Shared", Context.MODE_PRIVATE);
        // Stored credentials; startLogin sends userId, and curPassword is replaced by whatever the
        // password dialog returns.
        userId = preferences.getString("login_user", "");
        curPassword = preferences.getString("login_password", "");

        progressDialog = new CustomProgress(getActivity());
        // The dialog cannot be dismissed by the back key, so the user has to answer with its
        // buttons. Those clicks arrive as broadcasts handled by MyReceiver.
        dialog = new BrmLoginDialog(getActivity(), R.style.custom_dialog_style, R.layout.approve_cusom_dialog);
        dialog.setCancelable(false);

        // 注册监听器
        myReceiver = new MyReceiver();
        // The dialog reports its cancel and confirm clicks through these two broadcast actions.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("CUSTOM_DIALOG_CLICK_CANCLE_BUTTON");
        intentFilter.addAction("CUSTOM_DIALOG_CLICK_CONFIRM_BUTTON");
        context.registerReceiver(myReceiver, intentFilter);
        // -------------------------------------------------
        // 关闭该activity
        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        // 启动分类activity
        eiap_sort.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, EIAPSort.class);
                // Every child screen uses request code 1. onActivityResult tells them apart by
                // result code alone.
                startActivityForResult(intent, 1);
                activity.overridePendingTransition(R.anim.push_bottom_in, R.anim.push_bottom_out);
            }
        });
        // 启动关键字查询activity
        eiap_search.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, EIAPSearch.class);
                startActivityForResult(intent, 1);

            }
        });
        // 启动批量处理activity
        eiap_multi_choose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                GoNewBatch();
            }
        });
        // 长按：按流程节点分组的批量审批（需先选择单据类型）
        eiap_multi_choose.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                GoBatch();
                return true;
            }
        });

        // Binds the refresh listeners with no filter. No request is sent until a header refresh is
        // triggered, for example from onResume.
        addListener("", "");

        list = new ArrayList<EIAPBean>();
        DataAdapter adapter = new DataAdapter(list, context);
        eiap_listview.setAdapter(adapter);
        // 详细信息
        eiap_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Items the server marks as not executable cannot be opened here; the user is told
                // to handle them on a PC instead.
                if (list.get(position).isCanExecute()) {
                    if (list.get(position).getErrorMessage() != null) {
                        Toast.makeText(activity, "异常信息：" + list.get(position).getErrorMessage(), Toast.LENGTH_SHORT).show();
                    }
                    Intent intent = new Intent(activity, EIAPDetail.class);
                    intent.putExtra("url", list.get(position).getEntityDisplyUrl());
                    // The item's Tasks JSON array is passed to the detail screen as its string
                    // form.
                    intent.putExtra("tasks", list.get(position).getTasks().toString());
                    intent.putExtra("flag", list.get(position).isCanExecute());
                    FragmentEIAP.this.startActivityForResult(intent, 1);
                } else {
                    Toast.makeText(activity, "请在PC上处理该单据！", Toast.LENGTH_SHORT).show();
                }

            }
        });

        return view;
    }

    @Override
    public void onResume() {

        // Acts only while this tab's radio button is checked in the host activity. Checks run in
        // order: expired session, then missing token, then empty list. With no stored login time
        // the default is 0, so now − 0 exceeds 21,600,000 ms and the password dialog is shown
        // rather than a silent login.
        if (((RadioButton) getActivity().findViewById(R.id.radio04)).isChecked()) {
            long lastlogintime = preferences.getLong("logineiap_time", 0);
            if ((System.currentTimeMillis() - lastlogintime) > duration) {
                pullToRefreshView.onHeaderRefreshComplete();
                pullToRefreshView.onFooterRefreshComplete();
                list.clear();
                ((DataAdapter) eiap_listview.getAdapter()).notifyDataSetChanged();
                dialog.show();
            } else if (preferences.getString("token", "").equals("")) {
                startLogin(curPassword);
            } else if (list.size() == 0) {
                // Starting the header refresh calls onHeaderRefresh, which runs loadData(true,
                // ...). This is also how a list cleared in onActivityResult gets reloaded when
                // this screen resumes.
                pullToRefreshView.headerRefreshing();
            }

        }
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        // Matches the registration in onCreateView; without it a new receiver would pile up each
        // time the view is recreated.
        context.unregisterReceiver(myReceiver);
        super.onDestroyView();
    }

    // EIAPSort返回调用 get typeoid or keyword
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        LogUtils.i("resultCode:" + resultCode);
        String EntityTypeName = "全部";
        // Reset on every return, so only result code 4 suppresses the keyword toast on the next
        // load.
        flag4 = false;
        // Code 2 comes from the type picker and sets a type while clearing the keyword; "全部分类" is
        // shown as the shorter "全部". Code 3 comes from the keyword search and clears the type,
        // resetting the label to "全部". Code 4 reloads with the current filters. Any other code
        // changes nothing, and in each case the actual reload happens through onResume once the
        // list is empty.
        if (resultCode == 2) {
            list.clear();
            KeyValue = "";
            EntityTypeId = data.getStringExtra("EntityTypeId");
            EntityTypeName = data.getStringExtra("EntityTypeName");
            LogUtils.i("EntityTypeId:" + EntityTypeId);
            Log.i("tag", "EntityTypeId:" + EntityTypeId);
            search_keyword.setText("请输入关键字");
            if (EntityTypeName.equals("全部分类")) {
                EntityTypeName = "全部";
            }
            eiap_sort.setText(EntityTypeName);
            addListener(EntityTypeId, KeyValue);
        } else if (resultCode == 3) {
            eiap_sort.setText(EntityTypeName);
            list.clear();
            KeyValue = data.getStringExtra("KeyValue");
            EntityTypeId = "";
            search_keyword.setText(KeyValue);
            addListener(EntityTypeId, KeyValue);
        } else if (resultCode == 4) {
            list.clear();
            addListener(EntityTypeId, KeyValue);
            flag4 = true;
        }

    }

    // 获取批量审批数据
    @SuppressWarnings("deprecation")
    private void GoBatch() {
        // Batch summaries are grouped per document type, so a type must be chosen first. Otherwise
        // a long toast asks for it.
        if (!EntityTypeId.equals("")) {
            if (!NetWorkUtil.isConnect(activity)) {
                Toast.makeText(activity, R.string.exception_network, Toast.LENGTH_SHORT).show();
            } else {
                HttpUtils http = new HttpUtils();
                RequestParams params = new RequestParams();
                params.addQueryStringParameter("businessEntityTypeId", EntityTypeId);
                params.addHeader("token", preferences.getString("token", ""));
                // GET with the type id as a query parameter and the token as a header. The batch
                // button is made unclickable in onStart and clickable again in both onFailure and
                // onSuccess, so repeated taps cannot start overlapping requests.
                http.send(HttpRequest.HttpMethod.GET, SysUtil.getUrl("eiap_getBatchToDoWorkSummaries"), params,
                        new RequestCallBack<String>() {

                            @Override
                            public void onStart() {
                                eiap_multi_choose.setClickable(false);
                                super.onStart();
                            }

                            @Override
                            public void onFailure(HttpException exception, String message) {
                                LogUtils.e("获取批量审批失败");
                                eiap_multi_choose.setClickable(true);
                                exception.printStackTrace();
                                if (exception.getExceptionCode() == 400) {
                                    CustomToast.makeText(activity, R.drawable.approve_ic_custom_toast, "获取数据失败", Toast.LENGTH_SHORT).show();
                                } else if (exception.getExceptionCode() == 401) {
                                    list.clear();
                                    ((DataAdapter) eiap_listview.getAdapter()).notifyDataSetChanged();
                                    dialog.show();
                                } else if (exception.getExceptionCode() == 500 || exception.getExceptionCode() == 404) {
                                    CustomToast.makeText(activity, R.drawable.approve_ic_custom_toast, "服务器访问失败", Toast.LENGTH_SHORT).show();
                                } else {
                                    CustomToast.makeText(activity, R.drawable.approve_ic_custom_toast, "获取批量审批数据失败", Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onSuccess(ResponseInfo<String> response) {
                                eiap_multi_choose.setClickable(true);
                                try {

                                    String result = response.result;
                                    LogUtils.i("批量审批数据:" + result);
                                    // The response must be a JSON array. An empty array only shows
                                    // a toast; a non-empty one opens the batch list for the
                                    // selected type. A parse error falls into the catch below.
                                    JSONArray jsonArray = JSONArray.parseArray(result);
                                    if (jsonArray.size() <= 0) {
                                        CustomToast.makeText(activity, R.drawable.approve_ic_custom_toast, "暂无批量审批数据", Toast.LENGTH_SHORT).show();
                                    } else {
                                        Intent intent = new Intent(activity, EIAPBatchList.class);
                                        intent.putExtra("businessEntityTypeId", EntityTypeId);
                                        startActivityForResult(intent, 1);
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                    CustomToast.makeText(activity, R.drawable.approve_ic_custom_toast, "获取批量审批数据失败", Toast.LENGTH_SHORT).show();
                                }

                            }
                        });
            }
        } else {
            CustomToast.makeText(activity, R.drawable.approve_ic_custom_toast, "请先选择单据类型后\n才可以执行批量处理", Toast.LENGTH_LONG).show();
        }
    }

    // 启动新的批量审批activity
    private void GoNewBatch() {
        // Unlike GoBatch, no type is required; the current type and keyword, possibly empty, are
        // passed to the batch screen.
        if (!NetWorkUtil.isConnect(activity)) {
            Toast.makeText(activity, R.string.exception_network, Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent(activity, EIAPBatchDetail.class);
            intent.putExtra("EntityTypeId", EntityTypeId);
            intent.putExtra("KeyValue", KeyValue);
            startActivityForResult(intent, 1);
        }
    }

    // 刷新监听
    private void addListener(final String EntityTypeId, final String KeyValue) {
        // The parameters shadow the fields of the same names and are captured as they are now.
        // Later changes to the fields need another addListener call before refreshes use them.
        pullToRefreshView.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {

            @Override
            public void onHeaderRefresh(PullToRefreshView view) {
                loadData(true, EntityTypeId, KeyValue);
            }
        });
        pullToRefreshView.setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {

            @Override
            public void onFooterRefresh(PullToRefreshView view) {
                loadData(false, EntityTypeId, KeyValue);
            }
        });
    }

    @SuppressWarnings("deprecation")
    private void loadData(final boolean isnew, final String EntityTypeId, final String KeyValue) {

        // Offline: ends whichever refresh indicator is running, since no callback will arrive to
        // end it.
        if (!NetWorkUtil.isConnect(activity)) {

            if (isnew) {
                pullToRefreshView.onHeaderRefreshComplete();
            } else {
                pullToRefreshView.onFooterRefreshComplete();
            }
            Toast.makeText(activity, R.string.exception_network, Toast.LENGTH_SHORT).show();
        } else {
            // Here a missing token is checked before session age, the reverse of onResume. A
            // tokenless state therefore goes straight to startLogin, even with an old login time.
            if (preferences.getString("token", "").equals("")) {
                startLogin(curPassword);
            } else if ((System.currentTimeMillis() - preferences.getLong("logineiap_time", 0)) > duration) {
                pullToRefreshView.onHeaderRefreshComplete();
                pullToRefreshView.onFooterRefreshComplete();
                list.clear();
                ((DataAdapter) eiap_listview.getAdapter()).notifyDataSetChanged();
                dialog.show();
            } else {
                // A header refresh restarts paging; a footer refresh keeps the page advanced by
                // the previous success.
                if (isnew) {
                    page = 1;
                    rowCount = 10;
                }
                // 带token请求待办数据
                HttpUtils http = new HttpUtils();
                JSONObject obj = new JSONObject();
                obj.put("KeyValue", KeyValue);
                obj.put("StartPage", page);
                obj.put("RowCount", rowCount);
                obj.put("EntityTypeId", EntityTypeId);
                // The filters and paging values go as a JSON body built by ToolUtils, with the
                // token in a header.
                RequestParams params = ToolUtils.getLoginJsonParams(obj.toString());
                LogUtils.i("token present:" + !preferences.getString("token", "").equals(""));
                params.addHeader("token", preferences.getString("token", ""));
                http.send(HttpRequest.HttpMethod.POST, SysUtil.getUrl("eiap_GetToDoWorkByCurrentUser"), params, new RequestCallBack<String>() {

                    @Override
                    public void onFailure(HttpException exception, String msg) {
                        LogUtils.i("失败,code:" + exception.getExceptionCode());
                        Log.i("tag", "失败" + exception.getExceptionCode());
                        exception.printStackTrace();
                        if (exception.getExceptionCode() == 400) {
                            Toast.makeText(activity, "加载失败！", Toast.LENGTH_SHORT).show();
                        } else if (exception.getExceptionCode() == 401) {
                            list.clear();
                            ((DataAdapter) eiap_listview.getAdapter()).notifyDataSetChanged();
                            dialog.show();
                            // For a 401, the failure message is parsed as JSON, and its "Message"
                            // field is shown to the user.
                            String str = JSONObject.parseObject(msg).getString("Message");
                            Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(activity, "数据加载失败！", Toast.LENGTH_SHORT).show();
                        }
                        if (isnew) {
                            pullToRefreshView.onHeaderRefreshComplete();
                        } else {
                            pullToRefreshView.onFooterRefreshComplete();
                        }
                        // With no rows, the list background is made fully transparent.
                        if (eiap_listview.getAdapter().getCount() == 0) {
                            eiap_listview.getBackground().setAlpha(0);
                        }
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> response) {
                        LogUtils.i("成功");
                        Log.i("tag", "成功");
                        try {

                            String result = response.result;
                            LogUtils.i("EIAP返回XML文件字符串:" + "===" + result);
                            Log.i("tag", "EIAP返回XML文件字符串:" + "===" + result);
                            // On a header refresh the old rows are cleared only when the new page
                            // arrives, so they stay visible while loading. The not-handled count
                            // is also re-requested with the same token.
                            if (isnew) {
                                list.clear();
                                new EIAPMessage(context).getNotHandleCount(preferences.getString("token", ""), "", "1", "1");

                            }

                            JSONObject jsonObject = JSONObject.parseObject(result);
                            JSONArray jsonArray = jsonObject.getJSONArray("ToDoWorks");
                            for (int i = 0; i < jsonArray.size(); i++) {
                                JSONObject jsonObject2 = jsonArray.getJSONObject(i);
                                EIAPBean eiapBean = new EIAPBean();
                                eiapBean.setId(jsonObject2.getString("Id"));// 编码
                                eiapBean.setEntityTypeId(jsonObject2.getString("EntityTypeId"));
                                eiapBean.setEntityTypeName(jsonObject2.getString("EntityTypeName"));
                                eiapBean.setEntityId(jsonObject2.getString("EntityId"));
                                eiapBean.setFlowName(jsonObject2.getString("FlowName"));
                                eiapBean.setNodeName(jsonObject2.getString("NodeName"));
                                eiapBean.setWorkCaption(jsonObject2.getString("WorkCaption"));
                                eiapBean.setOrganizationName(jsonObject2.getString("OrganizationName"));
                                eiapBean.setAmountNote(jsonObject2.getString("AmountNote"));
                                eiapBean.setCreateTime(jsonObject2.getString("CreateTime"));
                                eiapBean.setEntityDisplyUrl(jsonObject2.getString("EntityDisplyUrl"));
                                eiapBean.setCanExecute(jsonObject2.getBoolean("IsCanExecute"));
                                eiapBean.setErrorMessage(jsonObject2.getString("ErrorMessage"));
                                Log.i("tag", "ErrorMessage:" + eiapBean.getErrorMessage());
                                eiapBean.setTasks(jsonObject2.getJSONArray("Tasks"));

                                // 将对象保存到集合中
                                list.add(eiapBean);
                            }
                            // getCount reads list.size() directly, so this already sees the rows
                            // just added even before notifyDataSetChanged.
                            if (eiap_listview.getAdapter().getCount() == 0) {
                                eiap_listview.getBackground().setAlpha(0);
                                emptyView.setVisibility(View.VISIBLE);
                            } else {
                                emptyView.setVisibility(View.GONE);
                            }
                            ((DataAdapter) eiap_listview.getAdapter()).notifyDataSetChanged();
                            // Example with TotalRowCount 25 and rowCount 10: after page 1, page
                            // becomes 2 and 10 < 25, so more remain. After page 3, page becomes 4
                            // and 30 ≥ 25, so "no more data" is shown. With a keyword and a total
                            // of 0, the keyword-specific toast is shown instead, unless flag4 is
                            // set.
                            int TotalRowCount = jsonObject.getJSONObject("PagedInfo").getInteger("TotalRowCount");
                            LogUtils.i("TotalRowCount:" + TotalRowCount);
                            page++;
                            if ((page - 1) * rowCount < TotalRowCount) {
                                LogUtils.i("page:" + page);
                            } else {
                                LogUtils.i("暂无更多数据");
                                if (!KeyValue.equals("") && TotalRowCount == 0) {
                                    if (!flag4)
                                        Toast.makeText(activity, "没有“" + KeyValue + "”的相关数据！", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(activity, "暂无更多数据！", Toast.LENGTH_SHORT).show();
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            ((DataAdapter) eiap_listview.getAdapter()).notifyDataSetChanged();
                            Toast.makeText(activity, "数据加载失败！", Toast.LENGTH_SHORT).show();
                        }

                        // Both paths end the running indicator. After a footer load, the last row
                        // is scrolled into view so the newly appended items can be seen.
                        if (isnew) {
                            pullToRefreshView.onHeaderRefreshComplete();
                        } else {
                            eiap_listview.setSelection(eiap_listview.getAdapter().getCount() - 1);// 设置选中位置并使其可见
                            pullToRefreshView.onFooterRefreshComplete();
                        }
                    }
                });
            }
        }
    }

    /**
     *startLogin 开始认证
     *@param passwd 登录密码
     */
    @SuppressWarnings("deprecation")
    private void startLogin(String passwd) {
        // Offline only shows a toast; the dialog and refresh state are left as they are.
        if (!NetWorkUtil.isConnect(activity)) {
            Toast.makeText(activity, R.string.exception_network, Toast.LENGTH_SHORT).show();
        } else {
            // The progress dialog cannot be cancelled, which blocks input until the login request
            // finishes either way.
            progressDialog.show();
            progressDialog.setCustomMessage("认证中...");
            progressDialog.setCancelable(false);
            curPassword = passwd;
            JSONObject object = new JSONObject();
            object.put("LogonName", userId);
            object.put("Password", curPassword);
            RequestParams params = ToolUtils.getLoginJsonParams(object.toString());
            // Request timeout of 5 × 1000 × 6 = 30,000 ms.
            HttpUtils http = new HttpUtils(5 * 1000 * 6);

            http.send(HttpRequest.HttpMethod.POST, SysUtil.getUrl("eiap_login"), params, new RequestCallBack<String>() {

                @Override
                public void onFailure(HttpException exception, String message) {
                    progressDialog.cancel();
                    exception.printStackTrace();
                    LogUtils.e("onFailure*****" + exception.getExceptionCode());
                    Log.e("tag", "onFailure*****" + exception.getExceptionCode());
                    // A 401 shows the server's "Message" text. Other errors show a generic text
                    // and end a running header refresh. Either way the list is emptied and the
                    // password dialog reopened.
                    if (exception.getExceptionCode() == 401) {
                        String msg = JSONObject.parseObject(message).getString("Message");
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, "登录认证失败，请稍后重新刷新！", Toast.LENGTH_SHORT).show();
                        pullToRefreshView.onHeaderRefreshComplete();
                    }
                    list.clear();
                    ((DataAdapter) eiap_listview.getAdapter()).notifyDataSetChanged();
                    dialog.show();
                }

                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    progressDialog.cancel();
                    try {
                        JSONObject result = JSONObject.parseObject(responseInfo.result);
                        LogUtils.e("onSuccess*****" + responseInfo.result);
                        // A response without "UserName" means the account is unknown to the
                        // server, so the dialog is shown again.
                        if (result.get("UserName") == null) {
                            list.clear();
                            Toast.makeText(context, "您的账号在系统中不存在！", Toast.LENGTH_LONG).show();
                            dialog.show();
                        } else {
                            // The token comes from the "token" response header, not the body. It
                            // is saved together with a fresh login time, which restarts the
                            // six-hour window, and the password that worked. The write uses apply,
                            // so it is asynchronous.
                            Header head_token = responseInfo.getFirstHeader("token");
                            String taken = head_token.getValue();
                            preferences.edit().putLong("logineiap_time", System.currentTimeMillis())
                                    .putString("token", taken).putString("login_password", curPassword)
                                    .apply();
                            dialog.dismiss();

                            // Triggers onHeaderRefresh, so loadData(true, ...) reloads page one
                            // with the new token.
                            pullToRefreshView.headerRefreshing();

                        }
                    } catch (Exception e) {
                        // Reached when parsing fails or the token header is absent; the user is
                        // asked for the password again.
                        e.printStackTrace();
                        list.clear();
                        dialog.show();
                        Toast.makeText(context, "认证失败，请稍后重新刷新！", Toast.LENGTH_SHORT).show();
                    }
                }
            });

        }

    }

    // 广播接收器，监听对话框点击事件
    public class MyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Other screens' password dialogs send the same actions: only this one's answer counts.
            if (!dialog.isShowing()) {
                return;
            }
            String action = intent.getAction();
            // Cancel empties the list and stops any running header refresh, leaving the screen
            // empty until a later refresh.
            if (action.endsWith("CUSTOM_DIALOG_CLICK_CANCLE_BUTTON")) {
                list.clear();
                ((DataAdapter) eiap_listview.getAdapter()).notifyDataSetChanged();
                pullToRefreshView.onHeaderRefreshComplete();
                dialog.dismiss();
            }
            // Confirm takes the typed password from the broadcast's "password" extra and starts a
            // new login. The dialog is dismissed right after, while the progress dialog takes
            // over.
            if (action.endsWith("CUSTOM_DIALOG_CLICK_CONFIRM_BUTTON")) {
                list.clear();
                ((DataAdapter) eiap_listview.getAdapter()).notifyDataSetChanged();
                curPassword = intent.getStringExtra("password");
                startLogin(curPassword);
                dialog.dismiss();
            }
        }
    }


    /* 自定义适配器DataAdapter */
    private class DataAdapter extends BaseAdapter {
        List<EIAPBean> list;
        Context context;

        public DataAdapter(List<EIAPBean> list, Context context) {
            this.list = list;
            this.context = context;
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

            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // New rows inflate the item layout once and cache child views in a ViewHolder tag;
            // recycled rows reuse the cached views.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.approve_list_item_eiap, null);
                holder.title = (TextView) convertView.findViewById(R.id.eiap_title);
                holder.time = (TextView) convertView.findViewById(R.id.eiap_time);
                holder.locked = (ImageView) convertView.findViewById(R.id.eiap_locked);
                holder.warning = (ImageView) convertView.findViewById(R.id.eiap_warning);
                holder.type = (TextView) convertView.findViewById(R.id.eiap_type);
                holder.rl_eiap_main = (RelativeLayout) convertView.findViewById(R.id.rl_eiap_main);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // 标题
            if (list.get(position).getWorkCaption().charAt(0) == '【') {
                String title = list.get(position).getWorkCaption().split("】")[0].substring(1);
                if (title.length() > 0) {
                    holder.title.setText(title);
                } else {
                    holder.title.setText(list.get(position).getWorkCaption());
                }
            } else {
                holder.title.setText(list.get(position).getWorkCaption());
            }
            // 日期
            String[] subtime = list.get(position).getCreateTime().split("T");
            String[] subtime2 = subtime[1].split(":");
            String time = subtime[0] + "  " + subtime2[0] + ":" + subtime2[1];
            holder.time.setText(time);// 日期
            holder.type.setText(list.get(position).getEntityTypeName());
            // Tapping a row's type label filters the list by that type. Name and id are read
            // before list.clear(), since afterwards list.get(position) would have no element. The
            // keyword is cleared, the listeners are rebound and a header refresh starts at page
            // one.
            holder.type.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    String EntityTypeName = list.get(position).getEntityTypeName();
                    EntityTypeId = list.get(position).getEntityTypeId();
                    list.clear();
                    KeyValue = "";
                    LogUtils.i("EntityTypeId:" + EntityTypeId);
                    search_keyword.setText("请输入关键字");
                    eiap_sort.setText(EntityTypeName);
                    addListener(EntityTypeId, KeyValue);
                    pullToRefreshView.headerRefreshing();
                }
            });
            // 锁定和警告
            if (list.get(position).isCanExecute()) {
                holder.locked.setVisibility(View.GONE);
                if (list.get(position).getErrorMessage() == null || list.get(position).getErrorMessage().equals("")) {
                    holder.warning.setVisibility(View.GONE);
                } else {
                    holder.warning.setVisibility(View.VISIBLE);
                }
            } else {
                holder.locked.setVisibility(View.VISIBLE);
                holder.warning.setVisibility(View.GONE);
            }
            // Set again on every bind, because a recycled row may now show a different position.
            holder.warning.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Toast.makeText(activity, "异常信息：" + list.get(position).getErrorMessage(), Toast.LENGTH_LONG).show();
                }
            });
            return convertView;
        }

        /**
         * Holds one row's child views so getView avoids repeated findViewById calls.
         */
        class ViewHolder {
            private TextView title;
            private TextView time;
            private TextView type;
            private ImageView locked;
            private ImageView warning;
            private RelativeLayout rl_eiap_main;
        }
    }


}
