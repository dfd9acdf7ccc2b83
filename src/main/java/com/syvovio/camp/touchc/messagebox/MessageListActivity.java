/*
 * Shows one message box as a paged list and opens whatever a message points to when it is tapped.
 * The box is chosen by the apiKey and name extras of the launching Intent. onCreate and
 * onNewIntent read those extras and call loadData, which fetches ten messages per page by GET and
 * either replaces or appends to the list shared with MessageListAdapter. Pull-down and pull-up
 * listeners reset or advance the page counter, and loadData rolls it back when a next-page load
 * brings nothing. Tapping an item parses its addition JSON and starts the matching screen, and
 * markAsRead reports message IDs to the server as read.
 */
package com.syvovio.camp.touchc.messagebox;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syvovio.camp.R;
import com.syvovio.camp.common.base.BaseActivity;
import com.syvovio.camp.common.modules.PullToRefreshView;
import com.syvovio.camp.common.utils.SysUtil;
import com.syvovio.camp.kcore.utils.NetWorkUtil;
import com.syvovio.camp.touchc.MainActivity;
import com.syvovio.camp.touchc.application.PluginAppInfo;
import com.syvovio.camp.touchc.modules.lightapp.LightWebAppActivity;
import com.syvovio.camp.touchc.modules.web.WebAppActivity;
import com.syvovio.camp.touchc.modules.web.WebContentActivity;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

public class MessageListActivity extends BaseActivity implements View.OnClickListener {

    @ViewInject(R.id.navTitle)
    private TextView navTitle;
    @ViewInject(R.id.iv_back)
    private ImageView iv_back;

    @ViewInject(R.id.message_list)
    private ListView message_list;

    @ViewInject(R.id.pullToRefreshView)
    private PullToRefreshView pullToRefreshView;

    /**
     * The adapter is built on this same instance in onCreate, so loadData clears and appends to it
     * in place and then calls notifyDataSetChanged. The click handler indexes it by list position.
     */
    private List<MessageBean> list = new ArrayList<MessageBean>();
    /**
     * Scratch buffer of message IDs held as strings and handed to markAsRead. It is cleared before
     * each use, both for a single tapped message and for the unread IDs collected from one loaded
     * page.
     */
    private List<String> notReadList = new ArrayList<String>();
    private MessageListAdapter messageAdapter;

    /**
     * 1-based page number sent as the page query parameter. A footer pull raises it before the
     * request, and a failed or empty append lowers it again, so it stays on the last page that
     * actually loaded.
     */
    private int page = 1;// messageList分页加载

    private SharedPreferences sp;
    /**
     * Picks which preference key supplies the receiver ID in loadData. It defaults to "" when
     * unset, which matches no branch there.
     */
    private String identity;
    /**
     * Used twice: substituted into the list URL, and used as the primary key of the ModulesBean
     * lookup when a message is tapped.
     */
    private String apiKey;// 消息模块的id
    private String title;// 消息箱名字

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_listactivity_layout);
        sp = SysUtil.getSp();
        identity = sp.getString("USER_IDENTITY", "");

        Intent intent = getIntent();
        apiKey = intent.getStringExtra("apiKey");
        title = intent.getStringExtra("name");
        navTitle.setText(title);

        // The adapter is attached before loadData runs because the request callbacks call
        // notifyDataSetChanged on it.
        messageAdapter = new MessageListAdapter(context, list);
        message_list.setAdapter(messageAdapter);
        initClick();
        loadData(true);

    }

    /**
     * Called when this Activity is reused. The box is switched to the new intent's extras and the
     * page is reset to 1, so the isNew load replaces the list once it succeeds.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        apiKey = intent.getStringExtra("apiKey");
        title = intent.getStringExtra("name");
        navTitle.setText(title);
        page = 1;
        loadData(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initClick() {

        iv_back.setOnClickListener(this);

        pullToRefreshView.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {

            // Pull-down always reloads from the first page and replaces the list.
            public void onHeaderRefresh(PullToRefreshView view) {
                page = 1;
                loadData(true);
            }
        });
        pullToRefreshView.setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {

            // The counter is raised before the request so that loadData asks for the next page.
            // For example, page 3 becomes 4, and if page 4 comes back empty or fails, loadData
            // sets it back to 3.
            public void onFooterRefresh(PullToRefreshView view) {
                page++;
                loadData(false);
            }
        });

        message_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // arg2 is the tapped row's position and is used directly as an index into list,
                // which backs the adapter.
                MessageBean msgBean = list.get(arg2);
                if (msgBean.getAddition() == null) {
                    Toast.makeText(context, "此消息无详情", Toast.LENGTH_SHORT).show();
                } else {
                    JSONObject json = null;
                    JSONObject object = null;
                    // Both the addition string and its data field must parse as JSON objects. If
                    // either parse throws, the item opens nothing and is not marked read.
                    try {
                        json = JSONObject.parseObject(msgBean.getAddition());
                        String str = json.getString("data");
                        object = JSONObject.parseObject(str);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                        Toast.makeText(context, "此消息无详情", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // fastjson's getIntValue gives 0 for a missing action, so such messages fall
                    // into the final else branch.
                    int action = json.getIntValue("action");
                    String data = json.getString("data");// 传打开模块的参数
                    // The module row is found in MsgCentre.CHDB by apiKey, and its appId is then
                    // matched against PluginAppInfo in TouchCV3.CHDB. Any exception during this
                    // lookup shows the same "no such module" toast as a missing app.
                    if (action == 2) {// 打开模块的消息点击类型
                        DbUtils db = SysUtil.getDb("TouchCV3.CHDB");
                        DbUtils dbUtils = SysUtil.getDb("MsgCentre.CHDB");
                        PluginAppInfo upInfo = null;
                        try {
                            ModulesBean module = dbUtils.findById(ModulesBean.class, apiKey);
                            LogUtils.i("点击消息模块缓存名称" + module.getName() + module.getApiKey());
                            upInfo = db.findFirst(Selector.from(PluginAppInfo.class).where("appId", "=", Integer.valueOf(module.getAppId())));
                            if (upInfo == null) {
                                Toast.makeText(context, "无此应用模块", Toast.LENGTH_SHORT).show();
                                return;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(context, "无此应用模块", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // appType picks the target screen. Any value other than WEB, NATIVE or
                        // LIGHT starts nothing but still falls through to the read marking below.
                        String appType = upInfo.getAppType();
                        if (appType.equals("WEB")) {
                            Intent intent;
                            try {
                                intent = new Intent(context, WebAppActivity.class);
                                intent.putExtra("appKey", upInfo.getAppKey());
                            } catch (Exception e) {
                                intent = new Intent(context, MainActivity.class);
                                intent.putExtra("radioFlag", 0);
                                e.printStackTrace();
                            }
                            startActivity(intent);
                        } else if (appType.equals("NATIVE")) {
                            Intent intent;
                            try {
                                // For NATIVE apps the entrance is a class name loaded by
                                // reflection. If it cannot be loaded, MainActivity is opened with
                                // radioFlag 0 instead.
                                intent = new Intent(context, Class.forName(upInfo.getEntrance()));
                            } catch (Exception e) {
                                intent = new Intent(context, MainActivity.class);
                                intent.putExtra("radioFlag", 0);
                                e.printStackTrace();
                            }
                            startActivity(intent);
                        } else if (appType.equals("LIGHT")) {
                            Intent intent = new Intent(context, LightWebAppActivity.class);
                            intent.putExtra("appKey", upInfo.getAppKey());
                            startActivity(intent);
                        }
                        // Only an unread message is reported. The buffer is cleared first so that
                        // only this one ID is sent.
                        if (!msgBean.getReadFlag()) {
                            notReadList.clear();
                            notReadList.add(msgBean.getID() + "");
                            markAsRead(notReadList);
                        }
                    } else if (action == 3) {//打开模块详情的消息点击类型
                        DbUtils db = SysUtil.getDb("TouchCV3.CHDB");
                        DbUtils dbUtils = SysUtil.getDb("MsgCentre.CHDB");
                        PluginAppInfo upInfo = null;
                        try {
                            ModulesBean module = dbUtils.findById(ModulesBean.class, apiKey);
                            upInfo = db.findFirst(Selector.from(PluginAppInfo.class).where("appId", "=", Integer.valueOf(module.getAppId())));
                            if (upInfo == null) {
                                Toast.makeText(context, "无此应用模块", Toast.LENGTH_SHORT).show();
                                return;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(context, "无此应用模块", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        String appType = upInfo.getAppType();
                        if (appType.equals("WEB")) {
                            Intent intent;
                            try {
                                intent = new Intent(context, WebAppActivity.class);
                                intent.putExtra("appKey", upInfo.getAppKey());
                                intent.putExtra("msgObject", data);
                            } catch (Exception e) {
                                intent = new Intent(context, MainActivity.class);
                                intent.putExtra("radioFlag", 0);
                                e.printStackTrace();
                            }
                            startActivity(intent);
                        } else if (appType.equals("NATIVE")) {
                            Intent intent;
                            try {
                                intent = new Intent(context, Class.forName(upInfo.getEntrance()));
                                intent.putExtra("msgObject", data);
                            } catch (Exception e) {
                                intent = new Intent(context, MainActivity.class);
                                intent.putExtra("radioFlag", 0);
                                e.printStackTrace();
                            }
                            startActivity(intent);
                        } else if (appType.equals("LIGHT")) {
                            Intent intent = new Intent(context, LightWebAppActivity.class);
                            intent.putExtra("appKey", upInfo.getAppKey());
                            intent.putExtra("msgObject", data);
                            startActivity(intent);
                        }
                        if (!msgBean.getReadFlag()) {
                            notReadList.clear();
                            notReadList.add(msgBean.getID() + "");
                            markAsRead(notReadList);
                        }
                    } else if (action == 4) {//打开H5网页
                        // The URL comes from the parsed data object. A null or empty URL opens
                        // nothing and sends nothing to the server.
                        String url = object.getString("url");
                        if (url != null && !url.equals("")) {
                            Intent intent = new Intent(context, WebContentActivity.class);
                            intent.putExtra("url", url);
                            // The web page title is the tapped message's businessModule.
                            intent.putExtra("title", list.get(arg2).getBusinessModule());
                            startActivity(intent);
                            if (!msgBean.getReadFlag()) {
                                notReadList.clear();
                                notReadList.add(msgBean.getID() + "");
                                markAsRead(notReadList);
                            }
                        }
                    } else {
                        Toast.makeText(context, "此消息无详情", Toast.LENGTH_SHORT).show();
                    }
                    // This runs after every branch that did not return early, so once the addition
                    // parses, the row is shown as read locally and redrawn.
                    if (!msgBean.getReadFlag()) {
                        msgBean.setReadFlag(true);
                        messageAdapter.notifyDataSetChanged();
                    }
                }
            }
        });

    }

    /**
     * Only the back arrow is wired to this listener, and it closes the screen.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;

            default:
                break;
        }
    }

    /**
     * isNew true replaces the list with page results; false appends them. This flag also decides
     * whether page is rolled back on failure.
     */
    private void loadData(final boolean isNew) {
        // Offline, both refresh indicators are stopped so neither spinner hangs, and an append
        // attempt returns page to its previous value.
        if (!NetWorkUtil.isConnect(context)) {
            pullToRefreshView.onHeaderRefreshComplete();
            pullToRefreshView.onFooterRefreshComplete();
            if (!isNew)
                page--;
            Toast.makeText(context, R.string.exception_network, Toast.LENGTH_SHORT).show();
        } else {
            HttpUtils httpUtils = new HttpUtils();
            RequestParams params = SysUtil.getRequestParams();
            params.addQueryStringParameter("page", page + "");
            params.addQueryStringParameter("pageSize", "10");
            // The receiver ID is read from a different preference key for each identity. An
            // unrecognised identity leaves it as "".
            String userID = "";
            if (identity.equals("USER")) {
                userID = sp.getString("CLOUD_USER_PHONENUMBER", "");
            } else if (identity.equals("CH_SSO")) {
                userID = sp.getString("USER_ID", "");
            } else if (identity.equals("DCHF_CLOUD")) {
                userID = sp.getString("FCA_USER_ID", "");
            } else if (identity.equals("SPM")) {
                userID = sp.getString("SPM_USER_ID", "");
            }
            // The configured msgsReceiver URL template holds {receiver} and {apiKey} placeholders,
            // which are filled in here. The paging values go as query parameters.
            String url = SysUtil.getUrl("msgsReceiver").replaceAll("\\{receiver\\}", userID).replaceAll("\\{apiKey\\}", apiKey);
            httpUtils.send(HttpRequest.HttpMethod.GET, url, params, new RequestCallBack<String>() {        //发送网络请求

                @Override
                public void onFailure(HttpException arg0, String msg) {            //请求错误
                    arg0.printStackTrace();
                    // The server's message is shown only for HTTP 400. Other failures are printed
                    // and silently end the refresh.
                    if (arg0.getExceptionCode() == 400) {
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                    }
                    pullToRefreshView.onHeaderRefreshComplete();
                    pullToRefreshView.onFooterRefreshComplete();
                    if (!isNew)
                        page--;
                }

                /**
                 * content结构：
                 {id:"",sender:"",receiver:"",readFlag:"",msg:"",title:"",time:"",businessModule:"",addition:{}}
                 addition结构：
                 {"action":,"data":"",}
                 action类型： 2:打开指定的本地应用模块  3:打开指定的模块详情  4:打开外部H5网页
                 */
                @Override
                public void onSuccess(ResponseInfo<String> response) {            //请求成功
                    try {
                        String result = response.result;
                        LogUtils.i("消息列表：>>>>>" + result);
                        // A refresh clears the list before parsing. If parsing then fails, the
                        // catch below redraws an empty list.
                        if (isNew) {
                            list.clear();
                        }
                        JSONArray jsonArray = JSONObject.parseObject(result).getJSONArray("content");
                        // An empty page ends here. For an append, the page counter is rolled back
                        // so that the next pull asks for the same page again.
                        if (jsonArray.size() == 0) {
                            Toast.makeText(context, "暂无更多数据", Toast.LENGTH_SHORT).show();
                            if (!isNew)
                                page--;
                            messageAdapter.notifyDataSetChanged();
                            pullToRefreshView.onHeaderRefreshComplete();
                            pullToRefreshView.onFooterRefreshComplete();
                            return;
                        }
                        // Reset so that the buffer holds only unread IDs from this page.
                        notReadList.clear();
                        for (int i = 0; i < jsonArray.size(); i++) {
                            JSONObject json = jsonArray.getJSONObject(i);
                            MessageBean msgBean = new MessageBean();
                            msgBean.setAddition(json.getString("addition"));
                            msgBean.setBusinessModule(json.getString("businessModule"));
                            msgBean.setID(json.getIntValue("id"));
                            msgBean.setMsg(json.getString("msg"));
                            msgBean.setReadFlag(json.getBooleanValue("readFlag"));
                            msgBean.setReceiver(json.getString("receiver"));
                            msgBean.setSender(json.getString("sender"));
                            msgBean.setTime(json.getString("time"));
                            msgBean.setTitle(json.getString("title"));
                            list.add(msgBean);
                            // Unread messages with no addition, or with action 0 or 1, are
                            // reported as read as soon as they are loaded. Ones with action 2, 3
                            // or 4, or with an addition that fails to parse, stay unread until
                            // tapped.
                            if (!msgBean.getReadFlag()) {
                                if (msgBean.getAddition() == null) {
                                    notReadList.add(msgBean.getID() + "");
                                } else {
                                    try {
                                        JSONObject addition = JSONObject.parseObject(msgBean.getAddition());
                                        int action = addition.getIntValue("action");
                                        LogUtils.i("消息详情action:>>>>>>" + action);
                                        if (action == 0 || action == 1) {
                                            notReadList.add(msgBean.getID() + "");
                                        }
                                    } catch (Exception e1) {
                                        e1.printStackTrace();
                                    }
                                }
                            }
                        }
                        // All collected IDs go in a single markAsRead request. The local readFlag
                        // values are not changed here.
                        if (notReadList.size() != 0) {//未读的消息进行标脏处理
                            markAsRead(notReadList);
                        }
                        messageAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (!isNew)
                            page--;
                        messageAdapter.notifyDataSetChanged();
                    }
                    // Both indicators are stopped after success and after a caught error. The
                    // empty-page path stopped them itself before returning.
                    pullToRefreshView.onHeaderRefreshComplete();
                    pullToRefreshView.onFooterRefreshComplete();
                }
            });
        }
    }

    /**
     * @Title: markAsRead
     * @Description: 消息标脏
     */
    private void markAsRead(List<String> ntList) {
        // Offline, only the header indicator is stopped and a toast is shown. The IDs are dropped,
        // not queued for a later try.
        if (!NetWorkUtil.isConnect(context)) {
            pullToRefreshView.onHeaderRefreshComplete();
            Toast.makeText(context, R.string.exception_network, Toast.LENGTH_SHORT).show();
        } else {
            // The POST body is {"ids":[...]}, with IDs sent as strings, for example
            // {"ids":["17","23"]}.
            JSONObject json = new JSONObject();
            json.put("ids", ntList);
            HttpUtils httpUtils = new HttpUtils();
            RequestParams params = SysUtil.getJsonParams(json.toJSONString());
            httpUtils.send(HttpRequest.HttpMethod.POST, SysUtil.getUrl("markAsRead"), params, new RequestCallBack<String>() {        //发送网络请求

                // A failure is only logged. A readFlag already set to true on the tapped item is
                // not reverted.
                @Override
                public void onFailure(HttpException arg0, String msg) {            //请求错误
                    arg0.printStackTrace();
                    LogUtils.i("消息状态修改失败：" + msg);
                }

                @Override
                public void onSuccess(ResponseInfo<String> response) {            //请求成功
                    // The response body is only logged. Nothing in the list depends on it.
                    try {
                        String result = response.result;
                        LogUtils.i("消息状态修改成功：" + result);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

}
