/*
 * Shows the signed-in user's pending approval items as a paged list that can be filtered by
 * document type or keyword, and handles signing in again when the stored token is missing or
 * rejected. Pull-down and pull-up gestures call loadData, which posts the filters and paging
 * counters and appends the parsed rows to a list that the adapter shares. A missing token or a 401
 * reply sends control to startLogin. If login is refused, a password dialog reports back through
 * broadcasts. Sort, search, detail and batch screens are opened for a result, and onActivityResult
 * resets the filters and re-registers the refresh listeners.
 */
package com.syvovio.camp.product.fca.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syvovio.camp.R;
import com.syvovio.camp.common.base.BaseActivity;
import com.syvovio.camp.common.modules.PullToRefreshView;
import com.syvovio.camp.common.utils.SysUtil;
import com.syvovio.camp.product.fca.bean.FCABatchDetailBean;
import com.syvovio.camp.product.approval.utils.BrmLoginDialog;
import com.syvovio.camp.product.approval.utils.CustomProgress;
import com.syvovio.camp.product.approval.utils.CustomToast;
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
import java.util.List;

import org.apache.http.Header;

/**
 * Keeps the current filters, the paging counters and the login state in fields, so every network
 * callback reads and updates the same values.
 */
public class FCAMainActivity extends BaseActivity {

    @ViewInject(R.id.iv_back)
    private ImageView back;
    @ViewInject(R.id.fca_sort)
    private TextView fca_sort;
    @ViewInject(R.id.fca_main_search)
    private LinearLayout fca_search;
    @ViewInject(R.id.fca_multi_choose)//批量审批
    private ImageView fca_multi_choose;

    @ViewInject(R.id.emptyView)
    private ImageView emptyView;
    @ViewInject(R.id.fca_search_keyword)
    private TextView search_keyword;
    @ViewInject(R.id.fca_listview)
    private ListView fca_listview;
    @ViewInject(R.id.pullToRefreshView)
    PullToRefreshView pullToRefreshView;

    /**
     * This is the same instance the adapter holds, so clearing or adding here and then calling
     * notifyDataSetChanged is how the screen is updated.
     */
    private List<FCABatchDetailBean> list;

    /**
     * The page is 1-based and advances after each successful load; a refresh puts both counters
     * back to 1 and 10 before sending.
     */
    private int page = 1;
    private int rowCount = 10;
    /**
     * These two fields hold the active filters; the pull listeners work from copies captured by
     * addListener, so after changing them addListener must be called again.
     */
    private String EntityTypeId = "";//分类ID
    private String KeyValue = "";//搜索关键字

    private CustomProgress progressDialog;
    private BrmLoginDialog dialog;

    private String curPassword;
    private String userId;
    private SharedPreferences preferences;
    private MyReceiver myReceiver;

    /**
     * Set only when returning from the batch screen; while set, it hides the "no data for this
     * keyword" toast after the reload.
     */
    private boolean flag4 = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fca_activity_main);
        // The user name, password and token all come from one private preferences file; startLogin
        // writes the token and password back to it.
        preferences = getSharedPreferences("FCA_Mobile_Shared", MODE_PRIVATE);
        userId = preferences.getString("login_user", "");
        curPassword = preferences.getString("login_password", "");

        progressDialog = new CustomProgress(this);
        dialog = new BrmLoginDialog(this, R.style.custom_dialog_style, R.layout.fca_cusom_dialog);
        dialog.setCancelable(false);

        // The receiver listens for the two broadcasts from the password dialog and is unregistered
        // in onDestroy.
        myReceiver = new MyReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("CUSTOM_DIALOG_CLICK_CANCLE_BUTTON");
        intentFilter.addAction("CUSTOM_DIALOG_CLICK_CONFIRM_BUTTON");
        context.registerReceiver(myReceiver, intentFilter);
        // Registers the pull listeners with no type and no keyword, which lists every item.
        addListener("", "");
        list = new ArrayList<>();
        // The adapter gets the activity's list instance rather than a copy, so later changes show
        // up after a notify.
        FCADataAdapter adapter = new FCADataAdapter(list, FCAMainActivity.this);
        fca_listview.setAdapter(adapter);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //分类
        fca_sort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FCAMainActivity.this, FCASortActivity.class);
                startActivityForResult(intent, 1);
            }
        });

        //搜索
        fca_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FCAMainActivity.this, FCASearchActivity.class);
                startActivityForResult(intent, 1);
            }
        });
        //批量审批
        fca_multi_choose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoBatch();
            }
        });
        // Only rows the server marks as executable open the detail screen; the others show a toast
        // asking the user to handle the document on a PC.
        fca_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (list.get(position).isCanExecute()) {
                    Intent intent = new Intent(FCAMainActivity.this, FCADetailActivity.class);
                    intent.putExtra("url", list.get(position).getEntityDisplyUrl());
                    intent.putExtra("taskId", list.get(position).getTaskId());
                    intent.putExtra("flag", list.get(position).isCanExecute());
                    startActivityForResult(intent, 1);
                } else {
                    Toast.makeText(FCAMainActivity.this, "请在PC上处理该单据！", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Checks the batch endpoint for the selected document type first and opens FCABatchList only
     * when the server returns at least one summary.
     */
    private void GoBatch() {//获取批量审批数据
        // Batch work needs a document type; while none is chosen, the user is asked to pick one
        // and no request is sent.
        if (EntityTypeId == "" || EntityTypeId.equals("")) {
            CustomToast.makeText(this, R.drawable.fca_ic_custom_toast, "请先选择单据类型后\n才可以执行批量处理", Toast.LENGTH_LONG).show();
        } else {
            if (!NetWorkUtil.isConnect(FCAMainActivity.this)) {
                Toast.makeText(FCAMainActivity.this, "网络不给力，请检查网络连接！", Toast.LENGTH_SHORT).show();
            } else {
                HttpUtils httpUtils = new HttpUtils();
                RequestParams params = new RequestParams();
                // The type id goes in the query string and the stored token goes in a header, the
                // same header scheme loadData uses.
                params.addQueryStringParameter("businessEntityTypeId", EntityTypeId);
                params.addHeader("token", preferences.getString("token", ""));
                httpUtils.send(HttpRequest.HttpMethod.GET, SysUtil.getUrl("fca_GetBatchToDoWorkSummaries"), params, new RequestCallBack<String>() {
                    @Override
                    public void onStart() {
                        // The batch button stays unclickable until onFailure or onSuccess runs, so
                        // a second tap cannot start a parallel request.
                        fca_multi_choose.setClickable(false);
                        super.onStart();
                    }

                    @Override
                    public void onFailure(HttpException exception, String message) {
                        fca_multi_choose.setClickable(true);
                        LogUtils.i("获取批量审批失败");
                        exception.printStackTrace();
                        // A 401 means the token was rejected; unlike loadData, this path shows a
                        // toast and does not call startLogin.
                        if (exception.getExceptionCode() == 401) {
                            CustomToast.makeText(FCAMainActivity.this, R.drawable.fca_ic_custom_toast, "认证超时，请重新刷新！", Toast.LENGTH_SHORT).show();
                        } else {
                            CustomToast.makeText(FCAMainActivity.this, R.drawable.fca_ic_custom_toast, "获取数据失败", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> response) {
                        fca_multi_choose.setClickable(true);
                        try {
                            String result = response.result;
                            LogUtils.i("批量审批数据:" + result);
                            JSONArray jsonArray = JSONArray.parseArray(result);
                            // An empty JSON array means no batch work is waiting; any parse
                            // failure falls through to the catch and shows the generic failure
                            // toast.
                            if (jsonArray.size() <= 0) {
                                CustomToast.makeText(FCAMainActivity.this, R.drawable.fca_ic_custom_toast, "暂无批量审批数据", Toast.LENGTH_SHORT).show();
                            } else {
                                //转至批量审批页面
                                Intent intent = new Intent(FCAMainActivity.this, FCABatchList.class);
                                intent.putExtra("businessEntityTypeId", EntityTypeId);
                                startActivityForResult(intent, 1);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            CustomToast.makeText(FCAMainActivity.this, R.drawable.fca_ic_custom_toast, "获取数据失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

            }
        }

    }

    /**
     * Replaces both pull listeners so that they call loadData with these values; the parameters
     * shadow the fields with the same names.
     */
    private void addListener(final String EntityTypeId, final String KeyValue) {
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

    /**
     * 加载分页数据
     *
     * @param isnew true表示刷新 false表示加载更多数据
     */
    private void loadData(final boolean isnew, final String EntityTypeId, final String KeyValue) {
        // Each path ends the header or footer animation that matches isnew, so the pull view never
        // stays in its loading state.
        if (!NetWorkUtil.isConnect(FCAMainActivity.this)) {
            if (isnew) {
                pullToRefreshView.onHeaderRefreshComplete();
            } else {
                pullToRefreshView.onFooterRefreshComplete();
            }

            Toast.makeText(this, "网络不给力，请检查网络连接！", Toast.LENGTH_SHORT).show();
        } else if (preferences.getString("token", "").equals("")) {
            startLogin(curPassword);
        } else {
            // A refresh starts again from page 1; a footer load keeps the page value left by the
            // last success.
            if (isnew) {
                page = 1;
                rowCount = 10;
            }
            HttpUtils httpUtils = new HttpUtils();
            JSONObject obj = new JSONObject();
            obj.put("KeyValue", KeyValue);
            obj.put("StartPage", page);
            obj.put("RowCount", rowCount);
            obj.put("EntityTypeId", EntityTypeId);
            // The filter and paging fields are sent as one JSON string built by ToolUtils, and the
            // token goes in a header.
            RequestParams params = ToolUtils.getLoginJsonParams(obj.toString());
            params.addHeader("token", preferences.getString("token", ""));
            httpUtils.send(HttpRequest.HttpMethod.POST, SysUtil.getUrl("fca_GetAllByCurrentUser"), params, new RequestCallBack<String>() {

                @Override
                public void onFailure(HttpException exception, String msg) {
                    exception.printStackTrace();
                    if (exception.getExceptionCode() == 401) {
                        // On a 401 the stale rows are cleared before logging in again, so old
                        // results are not shown under a new session.
                        list.clear();
                        ((FCADataAdapter) fca_listview.getAdapter()).notifyDataSetChanged();
                        startLogin(curPassword);
                    } else {
                        Toast.makeText(FCAMainActivity.this, "获取列表失败！", Toast.LENGTH_SHORT).show();
                    }
                    if (isnew) {
                        pullToRefreshView.onHeaderRefreshComplete();
                    } else {
                        pullToRefreshView.onFooterRefreshComplete();
                    }
                    // When nothing is left to show, the list background is made fully transparent.
                    if (fca_listview.getAdapter().getCount() == 0) {
                        fca_listview.getBackground().setAlpha(0);
                    }

                }

                @Override
                public void onSuccess(ResponseInfo<String> response) {
                    try {
                        String result = response.result;
                        LogUtils.i("EIAP返回XML文件字符串:===" + result);
                        // Clearing happens only after the reply arrives, so on a refresh the old
                        // rows stay visible until new ones are ready.
                        if (isnew) {
                            list.clear();
                        }
                        JSONObject jsonObject = JSONObject.parseObject(result);

                        JSONArray jsonArray = jsonObject.getJSONArray("ToDoWorks");
                        for (int i = 0; i < jsonArray.size(); i++) {
                            JSONObject jsonObject2 = jsonArray.getJSONObject(i);
                            FCABatchDetailBean fcaListBean = new FCABatchDetailBean();
                            fcaListBean.setId(jsonObject2.getString("Id"));
                            fcaListBean.setEntityTypeName(jsonObject2.getString("EntityTypeName"));
                            fcaListBean.setEntityId(jsonObject2.getString("EntityId"));
                            fcaListBean.setFlowName(jsonObject2.getString("FlowName"));
                            fcaListBean.setNodeName(jsonObject2.getString("NodeName"));
                            fcaListBean.setWorkCaption(jsonObject2.getString("WorkCaption"));
                            fcaListBean.setCreateTime(jsonObject2.getString("CreateTime"));
                            fcaListBean.setEntityDisplyUrl(jsonObject2.getString("EntityDisplyUrl"));
                            // IsCanExecute drives both the lock icon in getView and whether a tap
                            // opens the detail screen.
                            fcaListBean.setCanExecute(jsonObject2.getBoolean("IsCanExecute"));
                            fcaListBean.setTaskId(jsonObject2.getString("TaskId"));
                            fcaListBean.setTaskName(jsonObject2.getString("TaskName"));
                            list.add(fcaListBean);
                        }
                        // The empty image appears only when the list is still empty after this
                        // page is added, so an empty footer page does not hide rows already shown.
                        if (fca_listview.getAdapter().getCount() == 0) {
                            fca_listview.getBackground().setAlpha(0);
                            emptyView.setVisibility(View.VISIBLE);
                        } else {
                            emptyView.setVisibility(View.GONE);

                        }

                        ((FCADataAdapter) fca_listview.getAdapter()).notifyDataSetChanged();
                        // PagedInfo.TotalRowCount is the server's full count across all pages and
                        // is used only to decide whether more pages remain.
                        JSONObject jsonObject1 = jsonObject.getJSONObject("PagedInfo");
                        int TotalRowCount = jsonObject1.getInteger("TotalRowCount");

                        // Example with 25 rows: after the first load page is 2 and 10 < 25; after
                        // the second, page is 3 and 20 < 25; after the third, page is 4 and 30 >=
                        // 25, so the "no more data" toast appears.
                        page++;
                        if ((page - 1) * rowCount < TotalRowCount) {
                            LogUtils.i("page" + page);

                        } else {
                            // A keyword search that matched nothing gets its own toast naming the
                            // keyword; every other case shows the plain "no more data" toast.
                            if (KeyValue.equals("") || TotalRowCount != 0) {
                                Toast.makeText(FCAMainActivity.this, "暂无更多数据！", Toast.LENGTH_SHORT).show();
                            } else {
                                if (!flag4) {
                                    Toast.makeText(FCAMainActivity.this, "没有“" + KeyValue + "”的相关数据！", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(FCAMainActivity.this, "获取列表失败！", Toast.LENGTH_SHORT).show();
                    }
                    if (isnew) {
                        pullToRefreshView.onHeaderRefreshComplete();
                    } else {
                        // After loading more, the list scrolls to its last row.
                        fca_listview.setSelection(fca_listview.getAdapter().getCount() - 1);
                        pullToRefreshView.onFooterRefreshComplete();
                    }

                }
            });

        }
    }

    /**
     * Posts LogonName and Password to the logon endpoint with a 30000 ms timeout while a modal
     * progress dialog is showing.
     */
    private void startLogin(final String password) {
        if (!NetWorkUtil.isConnect(FCAMainActivity.this)) {
            Toast.makeText(this, "网络不给力，请检查网络连接！", Toast.LENGTH_SHORT).show();
        } else {
            progressDialog.show();
            progressDialog.setCustomMessage("认证中...");
            progressDialog.setCancelable(false);
            // The password is kept so that later automatic logins, such as from onResume or a 401,
            // reuse it.
            curPassword = password;
            JSONObject object = new JSONObject();
            object.put("LogonName", userId);
            object.put("Password", curPassword);
            RequestParams params = ToolUtils.getLoginJsonParams(object.toString());

            HttpUtils http = new HttpUtils(30000);
            http.send(HttpRequest.HttpMethod.POST, SysUtil.getUrl("fca_AccountLogon"), params, new RequestCallBack<String>() {

                @Override
                public void onFailure(HttpException exception, String message) {
                    progressDialog.cancel();
                    exception.printStackTrace();

                    LogUtils.e("onFailure*****" + exception.getExceptionCode());
                    // A 400 or 401 is taken as bad credentials and opens the password dialog;
                    // other failures show a toast and end the header animation.
                    if (exception.getExceptionCode() == 401 || exception.getExceptionCode() == 400) {
                        dialog.show();
                    } else {
                        Toast.makeText(context, "登录认证失败，请稍重新刷新！", Toast.LENGTH_SHORT).show();
                        pullToRefreshView.onHeaderRefreshComplete();
                    }
                    // After any login failure the list is emptied, so no rows from an earlier
                    // session remain.
                    list.clear();
                    ((FCADataAdapter) fca_listview.getAdapter()).notifyDataSetChanged();
                }

                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    progressDialog.cancel();
                    try {
                        JSONObject result = JSONObject.parseObject(responseInfo.result);
                        LogUtils.e("onSuccess*****" + responseInfo.result);
                        // A reply without UserName means the account does not exist, so no token
                        // is stored.
                        if (result.get("UserName") == null) {
                            list.clear();
                            Toast.makeText(context, "您的账号在系统中不存在！", Toast.LENGTH_LONG).
                                    show();
                        } else {
                            // The new token is read from the response header, not the body.
                            Header head_token = responseInfo.getFirstHeader("token");
                            String taken = head_token.getValue();
                            // The login time, token and password that worked are saved together;
                            // apply writes them in the background.
                            preferences.edit().putLong("loginfca_time", System.currentTimeMillis()).putString("token", taken).putString("login_password", curPassword).apply();
                            dialog.dismiss();
                            // Calls headerRefreshing, the same call onResume makes when the list
                            // is empty, so the list reloads with the new token.
                            pullToRefreshView.headerRefreshing();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        list.clear();
                        ((FCADataAdapter) fca_listview.getAdapter()).notifyDataSetChanged();
                        pullToRefreshView.onHeaderRefreshComplete();
                        Toast.makeText(context, "认证失败，请稍重新刷新！", Toast.LENGTH_SHORT).show();
                    }

                }
            });


        }
    }

    /**
     * Result codes 2, 3 and 4 come from the sort, search and batch screens; any other code changes
     * no filter and only notifies the adapter.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtils.i("resultCode:" + resultCode);
        String EntityTypeName = "分类";
        // The flag is cleared on every return, so it only has an effect on the reload right after
        // the batch screen.
        flag4 = false;
        // Picking a type clears the keyword, so the type and keyword filters are never sent
        // together from here.
        if (resultCode == 2) {//分类页面
            list.clear();
            KeyValue = "";
            EntityTypeId = data.getStringExtra("EntityTypeId");
            EntityTypeName = data.getStringExtra("EntityTypeName");
            search_keyword.setText("请输入关键字");
            if (EntityTypeName.equals("全部分类")) {
                EntityTypeName = "分类";
            }
            fca_sort.setText(EntityTypeName);
            // The listeners are rebuilt with the new filters; the list is empty now, so onResume's
            // empty-list check starts the reload.
            addListener(EntityTypeId, KeyValue);
        } else if (resultCode == 3) {//搜索页面
            // A keyword search clears the type filter and puts the sort label back to its default
            // text.
            fca_sort.setText(EntityTypeName);
            list.clear();
            KeyValue = data.getStringExtra("KeyValue");
            EntityTypeId = "";
            search_keyword.setText(KeyValue);
            addListener(EntityTypeId, KeyValue);
        } else if (resultCode == 4) {//批量审批页面，处理完了返回的
            list.clear();
            addListener(EntityTypeId, KeyValue);
            // Filters are kept as they were; the rows are cleared so that onResume reloads the
            // list after batch processing.
            flag4 = true;
        }
        ((FCADataAdapter) fca_listview.getAdapter()).notifyDataSetChanged();
    }

    @Override
    protected void onResume() {
        preferences.getLong("loginfca_time", 0);

        // A missing token leads to login; otherwise the list is reloaded only when it is empty, so
        // returning from a detail screen leaves loaded rows alone.
        if (preferences.getString("token", "").equals("")) {
            startLogin(curPassword);
        } else if (list.size() == 0) {
            pullToRefreshView.headerRefreshing();
        }
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Balances the registerReceiver call in onCreate.
        unregisterReceiver(myReceiver);
        super.onDestroy();
    }

    /**
     * Both branches use endsWith, so any action ending with either suffix is handled.
     */
    public class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Cancelling the password dialog leaves the list empty and stops the header animation.
            if (action.endsWith("CUSTOM_DIALOG_CLICK_CANCLE_BUTTON")) {
                list.clear();
                pullToRefreshView.onHeaderRefreshComplete();
                dialog.dismiss();
            }
            // The confirm broadcast carries the typed password in its "password" extra, and this
            // login retries with it.
            if (action.endsWith("CUSTOM_DIALOG_CLICK_CONFIRM_BUTTON")) {
                curPassword = intent.getStringExtra("password");
                startLogin(curPassword);
                dialog.dismiss();
            }
        }
    }

    /**
     * Shows each pending item as a title, a formatted time, the type name and a lock icon for
     * items that cannot be executed here.
     */
    private class FCADataAdapter extends BaseAdapter {

        List<FCABatchDetailBean> list;

        Context context;

        public FCADataAdapter(List<FCABatchDetailBean> list, Context context) {
            super();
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
            // The row position doubles as the id; no id is taken from the bean.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // Inflated rows cache their child views in a ViewHolder tag, so recycled rows skip the
            // findViewById lookups.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.fca_listitem_main, null);
                holder.title = (TextView) convertView.findViewById(R.id.fca_title);
                holder.time = (TextView) convertView.findViewById(R.id.fca_time);
                holder.locked = (ImageView) convertView.findViewById(R.id.fca_locked);
                holder.type = (TextView) convertView.findViewById(R.id.fca_type);
                holder.rl_fca_main = (RelativeLayout) convertView.findViewById(R.id.rl_fca_main);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // A caption starting with '【' is shortened to the text inside the first bracket pair,
            // so "【Leave】 request" becomes "Leave"; other captions are shown whole.
            if (list.get(position).getWorkCaption().charAt(0) == '【') {
                String[] mtitle = list.get(position).getWorkCaption().split("】");
                String title = mtitle[0].substring(1);
                holder.title.setText(title);
            } else {
                holder.title.setText((list.get(position).getWorkCaption()));
            }
            // CreateTime is split at 'T' and then at ':', so "<day>T08:05:00" shows as "<day>
            // 08:05", with two spaces and no seconds.
            String[] subtime = list.get(position).getCreateTime().split("T");

            String[] subtime2 = subtime[1].split(":");
            String time = subtime[0] + "  " + subtime2[0] + ":" + subtime2[1];
            holder.time.setText(time);
            holder.type.setText(list.get(position).getEntityTypeName());

            // The lock icon shows exactly the rows that the item click listener refuses to open.
            if (list.get(position).isCanExecute()) {
                holder.locked.setVisibility(View.GONE);
            } else {
                holder.locked.setVisibility(View.VISIBLE);
            }
            return convertView;
        }

        /**
         * Holds the child views of one row; rl_fca_main is looked up but getView does not use it.
         */
        class ViewHolder {
            private TextView title;
            private TextView time;
            private TextView type;
            private ImageView locked;
            private RelativeLayout rl_fca_main;
        }

    }

}
