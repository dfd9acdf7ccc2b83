/*
 * Shows a document list fetched as XML from the documentList endpoint, with pull-to-refresh, a
 * swipe action to mark an item read, and a tap that opens DocumentDetail. onCreate works out the
 * account and password and stores them in preferences. onResume replaces the list and adapter and
 * starts a header refresh, which addListener routes to loadData(true); dom4j then parses each item
 * into a DocumentBean in the shared list. A 400 response whose JSON code is "-1" shows a login
 * dialog, and the dialog's buttons send broadcasts that MyReceiver handles by clearing the list or
 * by storing a new password and reloading.
 */
package com.syvovio.camp.product.document;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.syvovio.camp.R;
import com.syvovio.camp.common.base.BaseActivity;
import com.syvovio.camp.common.modules.PullToRefreshView;
import com.syvovio.camp.common.utils.SysUtil;
import com.syvovio.camp.kcore.utils.NetWorkUtil;
import com.syvovio.camp.product.approval.utils.BrmLoginDialog;
import com.syvovio.camp.kcore.modules.view.CProgressDialog;
import com.syvovio.camp.product.document.utils.SwipeMenu;
import com.syvovio.camp.product.document.utils.SwipeMenuCreator;
import com.syvovio.camp.product.document.utils.SwipeMenuItem;
import com.syvovio.camp.product.document.utils.SwipeMenuListView;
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

public class DocumentList extends BaseActivity {

    @ViewInject(R.id.oa_listview)
    private SwipeMenuListView oa_listview;

    @ViewInject(R.id.pullToRefreshView)
    PullToRefreshView pullToRefreshView;

    @ViewInject(R.id.iv_back)
    private ImageView back;

    /**
     * The same object the adapter holds. loadData changes it in place and calls
     * notifyDataSetChanged, so replacing it also needs a new DataAdapter, as onResume does.
     */
    private List<DocumentBean> list;

    private DataAdapter dataAdapter;

    /**
     * Sent as query parameters with every list request. oapass can be replaced later by the login
     * dialog's confirm broadcast.
     */
    private String ssoAccount;
    private String oapass;

    public View view;

    private SharedPreferences sp;
    private SharedPreferences preferences;

    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    MyReceiver myReceiver;

    private BrmLoginDialog loginDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.document_main);

        preferences = getSharedPreferences("TouchC_Mobile_Shared",
                Context.MODE_PRIVATE);
        ssoAccount = preferences.getString("USER_ID", "");
        sp = getSharedPreferences("Approval_Mobile_Shared", Context.MODE_PRIVATE);
        String localuser = sp.getString("login_user", "");
        // When the signed-in account differs from the one last used here, the password is copied
        // over from the TouchC preferences. Otherwise the stored password, which may have been
        // typed into the login dialog, is kept. For example, if login_user was "a" and USER_ID is
        // now "b", login_password becomes USER_PASSWORD.
        if (!ssoAccount.equals(localuser)) {
            String password = preferences.getString("USER_PASSWORD", "");
            sp.edit().putString("login_password", password).apply();
        }
        oapass = sp.getString("login_password", "");
        // Records the current account so the next launch compares against it; commit writes
        // synchronously before continuing.
        sp.edit().putString("login_user", ssoAccount).commit();
        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        loginDialog = new BrmLoginDialog(context, R.style.custom_dialog_style, R.layout.document_login_dialog);
        // Not cancelable, so it closes only through its cancel or confirm buttons, whose
        // broadcasts are registered below.
        loginDialog.setCancelable(false);


        myReceiver = new MyReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("CUSTOM_DIALOG_CLICK_CANCLE_BUTTON");
        intentFilter.addAction("CUSTOM_DIALOG_CLICK_CONFIRM_BUTTON");
        // MyReceiver matches these two actions with endsWith.
        context.registerReceiver(myReceiver, intentFilter);

        addListener();

        // Unread items (view type 1) get a "mark as read" swipe action
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                // View types come from DataAdapter.getItemViewType: 0 for rows whose flag is "已读",
                // 1 for everything else. Type 0 gets an empty menu, so read rows offer no swipe
                // action.
                switch (menu.getViewType()) {
                    case 0:
                        createMenu1(menu);
                        break;
                    case 1:
                        createMenu2(menu);
                        break;
                }
            }

            private void createMenu1(SwipeMenu menu) {
            }

            private void createMenu2(SwipeMenu menu) {
                SwipeMenuItem openItem = new SwipeMenuItem(getApplicationContext());

                openItem.setBackground(new ColorDrawable(Color.rgb(201, 201, 206)));
                // 90 dp converted to pixels for the current screen density.
                openItem.setWidth(dp2px(90));
                openItem.setTitle("标为已读");
                openItem.setTitleSize(18);
                openItem.setTitleColor(Color.WHITE);
                menu.addMenuItem(openItem);

            }
        };


        oa_listview.setMenuCreator(creator);
        oa_listview.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {

            @Override
            public void onMenuItemClick(final int position, SwipeMenu menu, int index) {

                // Connectivity is checked before anything else; when offline only a toast is
                // shown.
                if (!NetWorkUtil.isConnect(context)) {
                    Toast.makeText(context, R.string.exception_network, Toast.LENGTH_SHORT).show();
                } else {
                    final DocumentBean infoitem = list.get(position);
                    // Rows already flagged "已读" do nothing.
                    if (!(infoitem.getRead().equals("已读"))) {
                        // A new dialog for each request; both callbacks dismiss it.
                        final CProgressDialog pd = new CProgressDialog(context);
                        pd.show();
                        HttpUtils httpUtils = new HttpUtils();
                        RequestParams params = SysUtil.getRequestParams();
                        params.addQueryStringParameter("ssoAccount", ssoAccount);
                        // Sends the item's action URL as detailUrl to the documentDetail endpoint.
                        params.addQueryStringParameter("detailUrl", infoitem.getAction());
                        httpUtils.send(HttpRequest.HttpMethod.GET,
                                SysUtil.getUrl("documentDetail"), params, new RequestCallBack<String>() {

                                    @Override
                                    public void onFailure(HttpException exception, String msg) {
                                        exception.printStackTrace();
                                        Toast.makeText(context, "网络连接超时，请稍后再试！", Toast.LENGTH_SHORT).show();
                                        pd.dismiss();
                                    }

                                    @Override
                                    public void onSuccess(ResponseInfo<String> response) {
                                        pd.dismiss();
                                        // On success, the list and adapter are rebuilt together
                                        // and a header refresh starts, so every item is reloaded
                                        // from the server instead of being edited locally.
                                        list = new ArrayList<>();
                                        dataAdapter = new DataAdapter(list, context);
                                        oa_listview.setAdapter(dataAdapter);
                                        pullToRefreshView.headerRefreshing();
                                    }
                                });
                    }
                }
            }
        });


        oa_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The click position indexes straight into the shared list that the adapter shows.
                DocumentBean infoitem = list.get(position);
                Intent intent = new Intent(DocumentList.this, DocumentDetail.class);
                Bundle mBundle = new Bundle();
                intent.putExtra("ssoAccount", ssoAccount);
                intent.putExtra("detailUrl", infoitem.getAction());
                intent.putExtra("time", infoitem.getTime());
                intent.putExtra("title", infoitem.getTitle());
                intent.putExtra("person", infoitem.getPerson());
                intent.putExtras(mBundle);
                startActivity(intent);
            }

        });

    }

    /**
     * Example: dp2px(90) at density 2.0 returns 180; the cast drops any fraction.
     */
    private int dp2px(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs each time the screen comes back into view, including on return from DocumentDetail,
        // so the list always starts empty and is fully reloaded.
        list = new ArrayList<>();
        dataAdapter = new DataAdapter(list, context);
        oa_listview.setAdapter(dataAdapter);
        // addListener maps the header refresh to loadData(true), which is how the reload is
        // started.
        pullToRefreshView.headerRefreshing();
    }

    @Override
    protected void onDestroy() {
        context.unregisterReceiver(myReceiver);
        super.onDestroy();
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
                // Footer pulls only end the indicator; no further page is requested.
                pullToRefreshView.onFooterRefreshComplete();

            }
        });
    }


    /**
     * isnew true clears the list before adding the parsed items. False would append them and
     * scroll to the last row. Each path ends the refresh indicator that matches isnew.
     */
    private void loadData(final boolean isnew) {
        if (!NetWorkUtil.isConnect(this)) {
            if (isnew) pullToRefreshView.onHeaderRefreshComplete();
            else pullToRefreshView.onFooterRefreshComplete();
            Toast.makeText(context, R.string.exception_network, Toast.LENGTH_SHORT).show();
        } else {
            HttpUtils httpUtils = new HttpUtils();

            RequestParams params = SysUtil.getRequestParams();
            params.addQueryStringParameter("ssoAccount", ssoAccount);
            params.addQueryStringParameter("oapass", oapass);
            LogUtils.i("oa ssoAccount :" + ssoAccount);
            httpUtils.send(HttpRequest.HttpMethod.GET,
                    SysUtil.getUrl("documentList"), params, new RequestCallBack<String>() {

                        @Override
                        public void onFailure(HttpException exception, String msg) {
                            exception.printStackTrace();

                            // Only a 400 status is inspected. Its message is shown and parsed as
                            // JSON, and a code of "-1" opens the login dialog. A body that is not
                            // JSON, or that has no code, is caught and only printed.
                            if (exception.getExceptionCode() == 400) {
                                Toast.makeText(DocumentList.this, msg, Toast.LENGTH_SHORT).show();
                                try {
                                    String CODE = JSONObject.parseObject(msg).getString("code");
                                    if (CODE.equals("-1")) {
                                        loginDialog.show();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }

                            if (isnew) {
                                pullToRefreshView.onHeaderRefreshComplete();
                            } else {
                                pullToRefreshView.onFooterRefreshComplete();
                            }
                            // The list background becomes fully transparent while the adapter is
                            // empty and opaque when it has rows.
                            if (oa_listview.getAdapter().getCount() == 0) {
                                oa_listview.getBackground().setAlpha(0);
                            } else {
                                oa_listview.getBackground().setAlpha(255);
                            }
                        }

                        @Override
                        public void onSuccess(ResponseInfo<String> response) {
                            Document doc;
                            Element root;
                            Element e_result;
                            Iterator<?> item;
                            try {
                                String result = response.result;
                                LogUtils.i("OA返回XML文件字符串:===" + result);
                                // The clear happens only after a successful response, so a failed
                                // request leaves the earlier items on screen.
                                if (isnew) list.clear();
                                SAXReader reader = new SAXReader();
                                // Never resolve external entities or DTDs from the response
                                reader.setEntityResolver(new EntityResolver() {
                                    @Override
                                    public InputSource resolveEntity(String publicId, String systemId) {
                                        // An empty input stands in for any DTD or external entity
                                        // the XML refers to.
                                        return new InputSource(new StringReader(""));
                                    }
                                });
                                doc = reader.read(new StringReader(result));
                                root = doc.getRootElement();
                                // The response is expected to be root, then list, then a series of
                                // item elements. A missing list element throws, which the catch
                                // below turns into the load-failure toast.
                                e_result = root.element("list");
                                e_result.attributeValue("size");
                                List<Element> mlist = e_result.elements("item");
                                LogUtils.i("OA返回XML文件字符串:===" + mlist.toString());
                                item = mlist.iterator();
                                while (item.hasNext()) {
                                    Element e_have = (Element) item.next();
                                    // elementTextTrim returns null when a child element is
                                    // missing, so a bean field can be null.
                                    String title = e_have.elementTextTrim("name");
                                    String time = e_have.elementTextTrim("time");
                                    String action = e_have.elementTextTrim("ljurl");
                                    String isRead = e_have.elementTextTrim("readflag");
                                    String person = e_have.elementTextTrim("fqperson");
                                    DocumentBean bean = new DocumentBean();
                                    bean.setAction(action);
                                    bean.setPerson(person);
                                    // readflag is stored unchanged; the adapter and the swipe menu
                                    // compare it with "已读" to decide whether a row is read.
                                    bean.setRead(isRead);
                                    bean.setTime(time);
                                    bean.setTitle(title);
                                    list.add(bean);
                                }
                                if (oa_listview.getAdapter().getCount() == 0) {
                                    oa_listview.getBackground().setAlpha(0);
                                } else {
                                    oa_listview.getBackground().setAlpha(255);
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(context, "数据加载失败，请稍后再试！", Toast.LENGTH_SHORT).show();
                            }
                            // Runs even after a parse failure, so items added before the error
                            // still show.
                            dataAdapter.notifyDataSetChanged();
                            if (isnew) {
                                pullToRefreshView.onHeaderRefreshComplete();
                            } else {
                                // For appended loads, scrolls to the last row.
                                oa_listview.setSelection(oa_listview.getAdapter().getCount() - 1);
                                pullToRefreshView.onFooterRefreshComplete();
                            }
                        }

                    });
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result code of 200 from a child activity starts a full reload.
        if (resultCode == 200) {
            pullToRefreshView.headerRefreshing();
        }
    }

    /**
     * Handles the two broadcasts sent by the login dialog's buttons.
     */
    public class MyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Cancel empties the list, ends the header indicator that loadData left running, and
            // closes the dialog.
            if (action.endsWith("CUSTOM_DIALOG_CLICK_CANCLE_BUTTON")) {
                list.clear();
                dataAdapter.notifyDataSetChanged();
                pullToRefreshView.onHeaderRefreshComplete();
                loginDialog.dismiss();
            }

            if (action.endsWith("CUSTOM_DIALOG_CLICK_CONFIRM_BUTTON")) {
                // Confirm takes the password extra and saves it as login_password, so later
                // launches reuse it, then reloads from scratch.
                oapass = intent.getStringExtra("password");
                sp.edit().putString("login_password", oapass).apply();
                loadData(true);
                loginDialog.dismiss();
            }

        }
    }

    /**
     * Wraps the activity's shared list by reference instead of copying it, so changes made in
     * loadData show after notifyDataSetChanged.
     */
    private class DataAdapter extends BaseAdapter {
        List<DocumentBean> list;
        Context context;

        public DataAdapter(List<DocumentBean> data, Context context) {
            this.list = data;
            this.context = context;
        }

        @Override
        public int getCount() {
            return list.size();


        }

        @Override
        public Object getItem(int i) {

            return list.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;

        }

        @Override
        public int getViewTypeCount() {
            // Must cover the range returned by getItemViewType, which is 0 or 1, so ListView
            // recycles read and unread rows separately.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            DocumentBean info = list.get(position);
            if (info.getRead().equals("已读")) {
                return 0;
            } else {
                return 1;
            }
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            ViewHolder holder = null;
            DocumentBean info;
            if (convertView == null) {
                holder = new ViewHolder();

                convertView = LayoutInflater.from(context).inflate(
                        R.layout.document_listview_item, null);
                holder.textViewName = (TextView) convertView.findViewById(R.id.home_item_name);
                holder.time = (TextView) convertView.findViewById(R.id.home_item_time);
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            info = list.get(i);
            holder.textViewName.setText(info.getTitle());
            holder.time.setText(info.getTime());
            if (info.getRead().equals("已读")) {
                holder.textViewName.setTextColor(getResources().getColor(R.color.color_text_gray));
                holder.time.setTextColor(getResources().getColor(R.color.color_text_gray));
            } else {
                holder.textViewName.setTextColor(getResources().getColor(R.color.color_text_content));
                holder.time.setTextColor(getResources().getColor(R.color.color_text_content));
            }

            return convertView;
        }

        class ViewHolder {
            private TextView textViewName;
            private TextView time;
        }
    }


}
