/*
 * Shows a paged list of OA approval items for the stored login user and opens an item's detail
 * screen when it is tapped. A pull on the header reloads page one and a pull on the footer appends
 * the next page; both go through loadData. loadData sends a GET, parses the XML reply with dom4j
 * into OABean rows and appends them to one list that the adapter also holds. A 400 reply whose
 * JSON code is "-1" shows a password dialog. MyReceiver takes that dialog's broadcast answer, then
 * either clears the list or retries with the typed password.
 */
package com.syvovio.camp.product.approval.main.fragment;

import android.app.Activity;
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
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.syvovio.camp.R;
import com.syvovio.camp.common.base.BaseFrament;
import com.syvovio.camp.common.modules.PullToRefreshView;
import com.syvovio.camp.common.utils.SysUtil;
import com.syvovio.camp.product.approval.MainActivity;
import com.syvovio.camp.product.approval.main.oa.OABean;
import com.syvovio.camp.product.approval.main.oa.OADetail;
import com.syvovio.camp.product.approval.utils.BrmLoginDialog;
import com.syvovio.camp.product.approval.utils.CustomToast;
import com.syvovio.camp.product.approval.utils.NetWorkUtil;
import com.syvovio.camp.product.approval.utils.ToolUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class FragmentOA extends BaseFrament {

    public View view;
    /**
     * 1-based index of the first record to request next; with pageSize 29, after one non-empty
     * page page becomes 2 and start becomes (2-1)*29+1 = 30.
     */
    private int start = 1;
    /**
     * Number of the page the next footer load will fetch; reset to 1 with start on every header
     * reload.
     */
    private int page = 1;
    //每页大小
    private int pageSize = 29;
    //总数
    private int totalCount;

    private SharedPreferences preferences;
    private String ssoAccount;
    /**
     * Sent as a query parameter on every request; replaced by the dialog's confirm broadcast and
     * written back to preferences only after a successful reply.
     */
    private String oapass;
    /**
     * The same instance is handed to DataAdapter, so adding to or clearing it followed by
     * notifyDataSetChanged is how the rows change.
     */
    private List<OABean> list;
    private Activity activity;
    private BrmLoginDialog dialog;
    //广播接收器
    private MyReceiver myReceiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = onCreateView(inflater, R.layout.approve_fragment_main_oa);
        activity = getActivity();

        preferences = activity.getSharedPreferences("Approval_Mobile_Shared",
                Context.MODE_PRIVATE);
        ssoAccount = preferences.getString("login_user", "");
        oapass = preferences.getString("OA_USER_PASSWORD", "");
        dialog = new BrmLoginDialog(getActivity(), R.style.custom_dialog_style, R.layout.approve_oa_cusom_dialog);
        dialog.setCancelable(false);

        //注册广播
        myReceiver = new MyReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("CUSTOM_DIALOG_CLICK_CANCLE_BUTTON");
        intentFilter.addAction("CUSTOM_DIALOG_CLICK_CONFIRM_BUTTON");
        // Registered on every view creation and unregistered in onDestroyView; the two calls must
        // stay paired or a second registration leaks or the unregister throws.
        context.registerReceiver(myReceiver, intentFilter);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentOA.this.getActivity().finish();
            }
        });

        // The refresh listeners must be in place before headerRefreshing at the end of this
        // method, since that call is what starts the first load.
        addListener();
        list = new ArrayList<OABean>();
        // The adapter keeps this exact list reference; reassigning list elsewhere would leave the
        // adapter showing the old one.
        DataAdapter adapater = new DataAdapter(list, context);
        oa_listview.setAdapter(adapater);

        oa_multi_choose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CustomToast.makeText(activity, R.drawable.approve_ic_custom_toast, "暂无可批处理单据", Toast.LENGTH_SHORT).show();
            }
        });

        oa_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                OABean task = list.get(position);

                // The detail screen gets the account and the row's action value as its detail URL,
                // plus step and due time; the Bundle added after is empty.
                Intent intent = new Intent().setClass(MainActivity.instance, OADetail.class);
                Bundle mBundle = new Bundle();

                intent.putExtra("ssoAccount", ssoAccount);
                intent.putExtra("detailUrl", list.get(position).getAction());
                intent.putExtra("activitiname", list.get(position).getStep());
                intent.putExtra("time", list.get(position).getTime());

                intent.putExtras(mBundle);
                // Request code 0; onActivityResult reloads page one only when the child returns
                // result code 200.
                startActivityForResult(intent, 0);
            }
        });
        // Fires the header listener, which calls loadData(true) for the initial page.
        pullToRefreshView.headerRefreshing();
        return view;
    }

    /**
     * 当前选中OA页时刷新列表
     */
    @Override
    public void onResume() {
        RadioButton rb = (RadioButton) getActivity().findViewById(R.id.radio01);
        if (rb.isChecked()) {
            // Runs on every resume while radio01 is checked, so coming back to this tab always
            // reloads from page one and drops appended pages.
            pullToRefreshView.headerRefreshing();
        }
        super.onResume();
    }

    private void addListener() {
        pullToRefreshView.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {
            @Override
            public void onHeaderRefresh(PullToRefreshView view) {
                loadData(true);
            }
        });
        pullToRefreshView.setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {
            @Override
            public void onFooterRefresh(PullToRefreshView view) {
                loadData(false);
            }
        });
    }

    /**
     * 获取数据
     *
     * @param isnew true 重新加载第一页, false 加载下一页
     */
    private void loadData(final boolean isnew) {

        HttpUtils httpUtils;
        // Offline: only the running refresh indicator is closed; start, page and the list stay as
        // they were, so the next pull retries the same page.
        if (!NetWorkUtil.isConnect(activity)) {
            if (isnew) {
                pullToRefreshView.onHeaderRefreshComplete();
            } else {
                pullToRefreshView.onFooterRefreshComplete();
            }
            Toast.makeText(activity, R.string.exception_network, Toast.LENGTH_SHORT).show();
        } else {
            // A footer load keeps start and page from the last non-empty reply, so it asks for the
            // record after the last one already appended.
            if (isnew) {
                start = 1;
                page = 1;
            }
            httpUtils = new HttpUtils();

            RequestParams params = ToolUtils.getParams();
            params.addQueryStringParameter("ssoAccount", ssoAccount);
            params.addQueryStringParameter("start", String.valueOf(start));
            params.addQueryStringParameter("oapass", oapass);
            httpUtils.send(HttpRequest.HttpMethod.GET, SysUtil.getUrl("oa_list"), params, new RequestCallBack<String>() {
                @Override
                public void onSuccess(ResponseInfo<String> response) {
                /** 登录成功 保存密码 */
                    preferences.edit().putString("OA_USER_PASSWORD", oapass).apply();
                    try {
                        String xmlString = response.result;
                        LogUtils.i("OA返回XML文件字符串:===" + xmlString);
                        // Clearing here rather than before the request keeps the old rows visible
                        // while waiting and after a network failure.
                        if (isnew) {
                            list.clear();
                        }
                        SAXReader reader = new SAXReader();
                        // 不解析外部实体
                        reader.setEntityResolver(new EntityResolver() {
                            @Override
                            public InputSource resolveEntity(String publicId, String systemId) {
                                // Any external entity or DTD the reply references is read as empty
                                // text, so parsing never opens another source.
                                return new InputSource(new StringReader(""));
                            }
                        });
                        Document document = reader.read(new StringReader(xmlString));
                        //得到root
                        Element root = document.getRootElement();
                        //得到总条数相关信息
                        Element pageinfo = root.element("pageinfo");
                        // Expects root/pageinfo/count and root/list with a size attribute and item
                        // children; a missing element gives a NullPointerException that the catch
                        // below turns into the failure toast.
                        Element count = pageinfo.element("count");
                        totalCount = Integer.parseInt(count.getText());
                        //得到具体信息
                        Element elem = root.element("list");
                        String size = elem.attributeValue("size");

                        List items = elem.elements("item");

                        OABean oaBean = null;
                        for (Iterator it = items.iterator(); it.hasNext(); ) {
                            Element item = (Element) it.next();
                            //获取具体数据
                            String title = item.elementTextTrim("name");
                            String time = item.elementTextTrim("dqsj");
                            String step = item.elementTextTrim("buzhou");
                            String preHandler = item.elementTextTrim("sybclr");
                            // Field order matches the OABean constructor: name, due time, step,
                            // previous handler, then the link used as detailUrl.
                            String action = item.elementTextTrim("ljurl");
                            oaBean = new OABean(title, time, step, preHandler, action);
                            list.add(oaBean);
                        }

                        // The adapter count equals list.size() because both share one list; an
                        // empty list hides the list background and shows the empty text.
                        if (oa_listview.getAdapter().getCount() == 0) {
                            oa_listview.getBackground().setAlpha(0);

                            emptyView.setVisibility(View.VISIBLE);
                            emptyView.setText("暂无数据");

                        } else {
                            emptyView.setVisibility(View.GONE);
                            oa_listview.getBackground().setAlpha(255);
                        }

                        DataAdapter temp = (DataAdapter) oa_listview.getAdapter();
                        temp.notifyDataSetChanged();
                        int countTotal = 0;
                        countTotal = totalCount / (page * pageSize);
                        // Paging advances only when the list size attribute is above 0; a reply
                        // with size 0 leaves start unchanged, so another footer pull asks for the
                        // same records again.
                        if (Integer.parseInt(size) > 0) {
                            page++;
                            start = (page - 1) * pageSize + 1;
                            LogUtils.i("OA page:" + page);
                        }
                    } catch (Exception e) {
                        // Rows already appended before the failure stay in the list; the empty
                        // text appears only if nothing is left.
                        e.printStackTrace();
                        Toast.makeText(activity, "数据加载失败！", Toast.LENGTH_SHORT).show();
                        ((DataAdapter) oa_listview.getAdapter()).notifyDataSetChanged();
                        if (list.isEmpty()) {
                            oa_listview.getBackground().setAlpha(0);
                            emptyView.setVisibility(View.VISIBLE);
                            emptyView.setText("暂无数据");
                        }
                    }

                    // Runs after both the parsed and the failed path; a footer load also scrolls
                    // to the last row so the newly appended page is in view.
                    if (isnew) {
                        pullToRefreshView.onHeaderRefreshComplete();
                    } else {
                        oa_listview.setSelection(oa_listview.getAdapter().getCount() - 1);
                        pullToRefreshView.onFooterRefreshComplete();
                    }
                }

                @Override
                public void onFailure(HttpException error, String msg) {
                    error.printStackTrace();
                    LogUtils.e("onFail");
                    try {
                        emptyView.setVisibility(View.VISIBLE);
                        // Only status 400 is inspected; other failures just show the empty view
                        // with whatever text it already had.
                        if (error.getExceptionCode() == 400) {
                            if (msg.contains("您没有访问oa系统权限，请联系sso及oa系统相关人员！")) {
                                emptyView.setText("您没有OA权限，请联系SSO或OA系统管理员");
                            } else {
                                emptyView.setText("暂无数据");
                            }
                            try {
                                // The message is expected to be JSON; if it is not, or it has no
                                // code, the exception is swallowed and no dialog appears.
                                JSONObject object = JSONObject.parseObject(msg);
                                String code = object.getString("code");
                                if (code.equals("-1")) {
                                    // The dialog is not cancelable, so it stays until MyReceiver
                                    // handles a confirm or cancel broadcast and dismisses it.
                                    dialog.show();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Closed here, even when the dialog opened, so the pull indicator never
                        // stays spinning after a failure.
                        if (isnew) {
                            pullToRefreshView.onHeaderRefreshComplete();
                        } else {
                            pullToRefreshView.onFooterRefreshComplete();
                        }
                        LogUtils.e("oa_listview.count===" + oa_listview.getAdapter().getCount());
                        if(oa_listview.getAdapter().getCount() == 0) {
                            oa_listview.getBackground().setAlpha(0);
                        } else {
                            oa_listview.getBackground().setAlpha(255);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    @Override
    public void onDestroyView() {
        // Unregistered before the base teardown, matching the register in onCreateView.
        context.unregisterReceiver(myReceiver);
        super.onDestroyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result, including a back press, leaves the list as it is.
        if (resultCode == 200) {
            pullToRefreshView.headerRefreshing();
        }
    }

    /**
     * Handles the password dialog's broadcast answers. Cancel empties the list, updates the
     * adapter, closes the header indicator and dismisses the dialog. Confirm takes the "password"
     * extra as the new oapass and starts a header refresh, which calls loadData(true) with it.
     * Both checks use endsWith on the action, so an action carrying a prefix before these names
     * also matches.
     */
    public class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Other screens' password dialogs send the same actions: only this one's answer counts.
            if (!dialog.isShowing()) {
                return;
            }
            String action = intent.getAction();
            if (action.endsWith("CUSTOM_DIALOG_CLICK_CANCLE_BUTTON")) {
                list.clear();
                ((DataAdapter) oa_listview.getAdapter()).notifyDataSetChanged();
                pullToRefreshView.onHeaderRefreshComplete();
                dialog.dismiss();
            }
            if (action.endsWith("CUSTOM_DIALOG_CLICK_CONFIRM_BUTTON")) {
                // Only kept in memory here; onSuccess writes it to preferences once the server
                // accepts a request made with it.
                oapass = intent.getStringExtra("password");
                pullToRefreshView.headerRefreshing();
                dialog.dismiss();
            }
        }
    }

    @ViewInject(R.id.iv_back)
    private ImageView back;

    @ViewInject(R.id.pullToRefreshView)
    PullToRefreshView pullToRefreshView;

    @ViewInject(R.id.oa_listview)
    private ListView oa_listview;

    @ViewInject(R.id.emptyView)
    private TextView emptyView;

    @ViewInject(R.id.oa_multi_choose)
    private ImageView oa_multi_choose;

    /**
     * Caches a row's two TextViews in the row's tag so recycled rows skip findViewById.
     */
    class ViewHolder {
        private TextView textViewName;
        private TextView time;
    }

    /**
     * Reads from the fragment's shared list, so it holds no data of its own; item ids are simply
     * positions.
     */
    private class DataAdapter extends BaseAdapter {
        List<OABean> list;
        Context context;

        public DataAdapter(List<OABean> list, Context context) {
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
        public View getView(int position, View convertView, ViewGroup viewGroup) {

            ViewHolder holder;
            // Only a new row is inflated and has its views looked up; a recycled row reuses the
            // holder stored in its tag.
            if (convertView == null) {
                holder = new ViewHolder();

                convertView = LayoutInflater.from(context).inflate(
                        R.layout.approve_oa_listview_item, null);
                holder.textViewName = (TextView) convertView.findViewById(R.id.home_item_name);
                holder.time = (TextView) convertView.findViewById(R.id.home_item_time);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            OABean info = list.get(position);
            holder.textViewName.setText(info.getTitle());
            // Only title and due time are shown per row; step, previous handler and link are used
            // only when the detail screen opens.
            holder.time.setText("到期时间:" + info.getTime());
            return convertView;
        }
    }
}
