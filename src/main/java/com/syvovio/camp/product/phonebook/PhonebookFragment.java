/*
 * Shows the signed-in user's department entry and their favourite ("special attention") contacts,
 * kept in a local database copied from the app's assets. onCreateView copies that database if it
 * is missing, reads the user and department IDs from shared preferences, and clears the cached
 * favourites when a different user is signed in. onActivityCreated wires the views, loads the
 * department name, and either starts a pull-to-refresh or reads the local table when offline. A
 * refresh fetches the favourites from the server, SaveOrUpdataAll replaces the table with them,
 * and GetCommonContactTask then reads the table back into commonContactList, the same list the
 * adapter draws. The broadcast receiver repeats only that last local read.
 */
package com.syvovio.camp.product.phonebook;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syvovio.camp.R;
import com.syvovio.camp.common.base.BaseFragment;
import com.syvovio.camp.common.config.Constant;
import com.syvovio.camp.common.modules.CircleImage;
import com.syvovio.camp.common.modules.PullToRefreshView;
import com.syvovio.camp.common.utils.SysUtil;
import com.syvovio.camp.common.utils.UserUtil;
import com.syvovio.camp.kcore.utils.NetWorkUtil;
import com.syvovio.camp.product.phonebook.bean.CommonContactBean;
import com.syvovio.camp.product.phonebook.main.contact.ContactDetailActivity;
import com.syvovio.camp.product.phonebook.main.group.GroupContactActivity;
import com.syvovio.camp.product.phonebook.main.label.LabelGroupListActivity;
import com.syvovio.camp.product.phonebook.main.search.SearchActivity;
import com.syvovio.camp.product.phonebook.widget.ListViewForScrollView;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PhonebookFragment extends BaseFragment implements View.OnClickListener {

    @ViewInject(R.id.iv_search)
    private ImageView iv_search;
    @ViewInject(R.id.tv_department_name)
    private TextView tv_department_name;
    @ViewInject(R.id.pb_loading)
    private ProgressBar pb_loading;
    @ViewInject(R.id.pullToRefreshView)
    PullToRefreshView pullToRefreshView;
    @ViewInject(R.id.listview_common_contact)
    private ListViewForScrollView listview_common_contact;
    @ViewInject(R.id.tv_common_contact)
    private TextView tv_common_contact;
    @ViewInject(R.id.rl_department)
    private RelativeLayout rl_department;
    @ViewInject(R.id.rl_label)
    private RelativeLayout rl_label;
    private SharedPreferences preferences;
    private SharedPreferences sp;
    private String groupName_sp;
    private String groupId_sp;
    private DbUtils dbUtils;
    private String groupId;
    private CommonContactAdapter commonContactAdapter;
    /**
     * The one list the adapter holds by reference; GetCommonContactTask and the refresh callback
     * change it in place and then call notifyDataSetChanged.
     */
    private List<CommonContactBean> commonContactList;
    private JSONArray commonContactArray = new JSONArray();           //特别关注的集合
    private MyReciver myReciver;
    /**
     * Row offset for GetCommonContactTask is page * pageSize. Every caller resets page to 0 and
     * load-more is off, so the query always covers rows 0 to 199.
     */
    private int page = 0;
    private final int pageSize = 200;
    private String depId;     //部门iD
    private String userId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // copyDb runs before SysUtil.getDb below, so the asset copy is in place before the
        // database named PhoneBookV4.CHDB is requested.
        View view = onCreateView(inflater, R.layout.pb_fragment);
        copyDb();
        preferences = context.getSharedPreferences("TouchC_Mobile_Shared", Context.MODE_PRIVATE);
        depId = preferences.getString("USER_DEPTID", "");//部门ID
        Log.i("xyy", "depId===" + depId);
        userId = preferences.getString("USER_ID", "");
        Log.i("xyy", "userId===" + userId);
        sp = context.getSharedPreferences("TouchC_Mobile_Contacts_Shared", Context.MODE_PRIVATE);
        Log.i("xyy", "userId111===" + sp.getString("USERID", ""));
        dbUtils = SysUtil.getDb("PhoneBookV4.CHDB");
        // USERID holds the last user seen on this device. If it differs from the current USER_ID,
        // cached favourites are deleted so another user's rows never show. The first launch
        // compares against "" and also clears. A failed delete is only logged.
        if(!userId.equals(sp.getString("USERID", ""))) {
            try {
                dbUtils.deleteAll(CommonContactBean.class);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        // The current user is saved after the check, so the next start compares against this user.
        SharedPreferences.Editor editor1 = sp.edit();
        editor1.putString("USERID", userId);
        editor1.apply();
        Log.i("xyy", "userId222===" + sp.getString("USERID", ""));
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        listview_common_contact.setFocusable(false);
        iv_search.setOnClickListener(this);
        rl_department.setOnClickListener(this);
        rl_label.setOnClickListener(this);
        groupName_sp = preferences.getString("GROUP_NAME", "");
        groupId_sp = preferences.getString("GROUP_ID", "");
        Log.i("xyy", "名称===" + groupName_sp + "ID===" + groupId_sp);
        // With no cached name or ID, the spinner stays up until getGroupName answers. With both
        // cached, the cached name shows at once and getGroupName still runs to refresh it.
        if(groupName_sp.equals("") || groupId_sp.equals("")) {
            getGroupName();
        } else {
            tv_department_name.setText(groupName_sp);
            groupId = groupId_sp;
            pb_loading.setVisibility(View.GONE);
            getGroupName();
        }
        commonContactList = new ArrayList<>();
        commonContactAdapter = new CommonContactAdapter(commonContactList, context);
        listview_common_contact.setDivider(null);
        listview_common_contact.setDividerHeight(0);
        listview_common_contact.setAdapter(commonContactAdapter);
        listview_common_contact.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(context, ContactDetailActivity.class);
                // position indexes commonContactList directly, since the adapter draws that same
                // list in order.
                intent.putExtra("PERNR", commonContactList.get(position).getCollectionId());
                intent.putExtra("PERNRNAME", commonContactList.get(position).getCollectionName());
                startActivity(intent);
            }
        });
        // Only the header refresh is enabled, matching the single-page loading above.
        pullToRefreshView.setEnablePullLoadMoreDataStatus(false);
        pullToRefreshView.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {
            @Override
            public void onHeaderRefresh(PullToRefreshView view) {
                getCommonContactFromServer();  //获取特别关注的数据
                getGroupName();                //获取部门名称
            }
        });
        // With a network, the pull-to-refresh header is set refreshing. Offline, the list comes
        // straight from the local table.
        if(NetWorkUtil.isConnect(context)) {
            pullToRefreshView.headerRefreshing();
        } else {
            page = 0;
            new GetCommonContactTask().execute();
        }
        //注册广播接收特别关注数据源数据变化通知
        myReciver = new MyReciver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("UPDATE_COMMON_CONTACT_DATA");
        context.registerReceiver(myReciver, intentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        context.unregisterReceiver(myReciver);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
        case R.id.iv_search:
            Intent intent1 = new Intent(context, SearchActivity.class);
            // Passes the last server favourites as a JSON string. It stays "[]" until a refresh
            // parses a body.
            intent1.putExtra("commonContactArray", commonContactArray.toString());
            startActivity(intent1);
            break;
        case R.id.rl_department:
            // An empty department name means getGroupName has not succeeded, so the tap only hides
            // the spinner and opens nothing.
            if(tv_department_name.getText().toString().equals("")) {
                pb_loading.setVisibility(View.GONE);
            } else {
                pb_loading.setVisibility(View.GONE);
                Intent intent2 = new Intent(context, GroupContactActivity.class);
                intent2.putExtra("groupName", tv_department_name.getText().toString());
                intent2.putExtra("groupId", groupId);
                intent2.putExtra("commonContactArray", commonContactArray.toString());
                startActivity(intent2);
            }
            break;
        case R.id.rl_label:
            Intent intent3 = new Intent(context, LabelGroupListActivity.class);
            startActivity(intent3);
            break;
        }
    }

    //获取部门名称
    private void getGroupName() {
        // Offline, a toast shows and the spinner is hidden; the cached name, if any, stays on
        // screen.
        if(!NetWorkUtil.isConnect(context)) {
            Toast.makeText(context, R.string.exception_network, Toast.LENGTH_SHORT).show();
            pb_loading.setVisibility(View.GONE);
        } else {
            HttpUtils httpUtils = SysUtil.getHttpUtils();
            RequestParams params = new RequestParams();
            params.addHeader("Content-Type", "application/json");
            // The request URL is the configured "groupName" prefix, then depId, then
            // "/department". The JSON reply's name and id fields become the shown name and
            // groupId.
            httpUtils.send(HttpRequest.HttpMethod.GET,
                    SysUtil.getUrl("groupName") + depId + "/department",
                    params, new RequestCallBack<String>() {
                        @Override
                        public void onFailure(HttpException e, String s) {
                            e.printStackTrace();
                            try {
                                Toast.makeText(context, "请求数据失败，请稍后重试", Toast.LENGTH_SHORT).show();
                                pb_loading.setVisibility(View.GONE);
                            } catch(Exception e1) {
                                e1.printStackTrace();
                            }
                        }

                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {
                            // The spinner is hidden before parsing, so a malformed body leaves no
                            // spinner but also changes no name.
                            pb_loading.setVisibility(View.GONE);
                            try {
                                JSONObject jo = JSONObject.parseObject(responseInfo.result);
                                tv_department_name.setText(jo.getString("name"));
                                groupId = jo.getString("id");
                                // The new name and ID are stored under GROUP_NAME and GROUP_ID,
                                // which onActivityCreated reads on the next start.
                                SharedPreferences.Editor editor = preferences.edit();
                                if(jo.getString("name") != groupName_sp) {
                                    editor.putString("GROUP_NAME", jo.getString("name"));
                                }
                                if(jo.getString("id") != groupId_sp) {
                                    editor.putString("GROUP_ID", jo.getString("id"));
                                }
                                editor.apply();
                            } catch(Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
        }
    }

    //获取特别关注的数据
    private void getCommonContactFromServer() {
        // Without a network, the header refresh is ended at once so it does not keep spinning.
        if(!NetWorkUtil.isConnect(context)) {
            pullToRefreshView.onHeaderRefreshComplete();
            Toast.makeText(context, R.string.exception_network, Toast.LENGTH_SHORT).show();
        } else {
            Log.i("xyy", "333");
            HttpUtils httpUtils = SysUtil.getHttpUtils();
            RequestParams params = new RequestParams();
            params.addHeader("Content-Type", "application/json");

            // The favourites URL is the "commonContact" prefix, then userId, then "/collections".
            // A successful body is expected to be a JSON array of favourite objects.
            httpUtils.send(HttpRequest.HttpMethod.GET,
                    SysUtil.getUrl("commonContact") + userId + "/collections",
                    params, new RequestCallBack<String>() {
                        @Override
                        public void onFailure(HttpException e, String s) {
                            e.printStackTrace();
                            try {
                                pullToRefreshView.onHeaderRefreshComplete();
                                Toast.makeText(context, "请求数据失败，请稍后重试", Toast.LENGTH_SHORT).show();
                            } catch(Exception e1) {
                                e1.printStackTrace();
                            }
                        }

                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {
                            try {
                                JSONArray ja = JSONArray.parseArray(responseInfo.result);
                                // An empty body parses to null; it ends the refresh in the catch
                                // below.
                                if(ja == null) {
                                    throw new IllegalStateException("no favourites array");
                                }
                                // The list is emptied once the body parsed, before the server rows
                                // are saved; SaveOrUpdataAll builds its own list, so the saved
                                // table holds only the fresh entries.
                                commonContactList.clear();
                                commonContactAdapter.notifyDataSetChanged();
                                // commonContactArray is replaced only after a successful parse, so
                                // a failed refresh keeps the previous array for the search and
                                // group screens.
                                commonContactArray = ja;
                                // The header refresh is not ended here. It ends when
                                // GetCommonContactTask, started after the save, finishes loading.
                                new SaveOrUpdataAll().execute(ja);
                            } catch(Exception e) {
                                e.printStackTrace();
                                pullToRefreshView.onHeaderRefreshComplete();
                            }
                        }
                    });
        }
    }

    //复制数据库到指定目录
    public void copyDb() {
        // Copies the bundled PhoneBook.CHDB to DB_PATH/PhoneBookV4.CHDB only when the target file
        // does not exist, so later starts reuse the saved data.
        String file = Constant.FilePath.DB_PATH + "/PhoneBookV4.CHDB";
        File file1 = new File(file);
        if(!file1.exists()) {
            InputStream mInputStream = null;
            FileOutputStream fos = null;
            try {
                mInputStream = getResources().getAssets().open("PhoneBook.CHDB");
                File dir = new File(Constant.FilePath.DB_PATH);
                // The directory is created first, because FileOutputStream fails when the parent
                // folder is missing.
                if(!dir.exists() && !dir.isDirectory()) {
                    dir.mkdirs();
                }
                fos = new FileOutputStream(file);
                int i = -1;
                byte[] buffer = new byte[512];
                // Copies in 512-byte chunks until read returns -1 at the end of the stream.
                while((i = mInputStream.read(buffer)) > 0) {
                    fos.write(buffer, 0, i);
                }

                fos.flush();
                fos.close();
                mInputStream.close();
            } catch(Exception e) {
                e.printStackTrace();
                // A partly written file is removed, so the next start copies again.
                file1.delete();
            } finally {
                try {
                    // Closing again in finally covers the exception path. On success the streams
                    // were already closed above.
                    if(fos != null) fos.close();
                    if(mInputStream != null) mInputStream.close();
                } catch(IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Caches a row's three child views in the row's tag, so recycled rows skip findViewById.
     */
    private class ViewHolder {
        private CircleImage circleImage;
        private TextView tv_name;
        private TextView tv_department;
    }

    /**
     * Draws each CommonContactBean as a row with avatar, name and department. Item IDs are just
     * positions.
     */
    private class CommonContactAdapter extends BaseAdapter {
        List<CommonContactBean> list;
        Context context;

        public CommonContactAdapter(List<CommonContactBean> list, Context context) {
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
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A null convertView means a new row must be inflated. Otherwise the holder is taken
            // from the recycled view's tag.
            if(convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.pb_fragment_common_contact_list_item, parent, false);
                holder.circleImage = (CircleImage) convertView.findViewById(R.id.circleImage);
                holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
                holder.tv_department = (TextView) convertView.findViewById(R.id.tv_department);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // A row that fails to bind is logged and returned as is, so one bad entry does not
            // stop the list from drawing.
            try {
                CommonContactBean jo = list.get(position);
                holder.tv_name.setText(jo.getCollectionName());
                holder.tv_department.setText(jo.getCollectionDpartment());
                UserUtil.displaySSOUserIcon(holder.circleImage,jo.getCollectionId(),jo.getCollectionName());
            } catch(Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }
    }

    /**
     * This task parses the server favourites into a new list and replaces the table with
     * them.
     */
    private class SaveOrUpdataAll extends AsyncTask<JSONArray, Object, Object> {

        @Override
        protected Object doInBackground(JSONArray... params) {
            try {
                JSONArray ja = params[0];
                int id;
                String pernr;
                String pernrname;
                String department;
                List<CommonContactBean> beans = new ArrayList<>();

                // Each array element becomes one bean from its id, collectionId, collectionName
                // and collectionDpartment fields. The id string must be a decimal integer for
                // Integer.parseInt.
                for(int i = 0; i < ja.size(); i++) {
                    JSONObject jo1 = ja.getJSONObject(i);
                    id = Integer.parseInt(jo1.getString("id"));
                    pernr = jo1.getString("collectionId");
                    pernrname = jo1.getString("collectionName");
                    department = jo1.getString("collectionDpartment");
                    CommonContactBean commonContactBean = new CommonContactBean(id, pernr, pernrname, department);
                    beans.add(commonContactBean);
                }
                // The table is created first, so the deleteAll below also works on the first run
                // after a fresh copy.
                dbUtils.createTableIfNotExist(CommonContactBean.class);//表不存在时穿件表
                // Deleting before saving leaves exactly the server list in the table. Favourites
                // removed on the server disappear locally too.
                dbUtils.deleteAll(CommonContactBean.class);
                dbUtils.saveOrUpdateAll(beans);
            } catch(DbException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            // Runs on the UI thread after the save, whether or not it threw a DbException. It
            // reloads the first page from the table into the list.
            page = 0;
            new GetCommonContactTask().execute();
        }
    }

    /**
     * Reads favourites from the local table in the background and then fills commonContactList on
     * the UI thread. A full read gives the total shown in the header; a limited read gives the
     * rows for the current page.
     */
    private class GetCommonContactTask extends AsyncTask<Object, Object, Object> {

        @Override
        protected Object doInBackground(Object[] params) {
            Map<String, Object> map = null;
            try {
                List<CommonContactBean> listAll = dbUtils.findAll(CommonContactBean.class);
                // With page 0 and pageSize 200, this takes rows 0 to 199. With 250 saved
                // favourites, 200 rows are listed while the header count reads 250.
                List<CommonContactBean> lists = dbUtils.findAll(Selector.from(CommonContactBean.class).limit(pageSize).offset(page * pageSize));
                map = new HashMap<>();
                map.put("count", listAll.size());
                map.put("lists", lists);
            } catch(Exception e) {
                // Any query failure returns null. onPostExecute then changes nothing and leaves
                // the refresh header as it was.
                map = null;
            }

            return map;
        }

        @Override
        protected void onPostExecute(Object o) {
            if(o != null) {
                try {
                    Map<String, Object> map1 = (Map<String, Object>) o;
                    List<CommonContactBean> lists = (List<CommonContactBean>) map1.get("lists");
                    // count is read back through toString because the map stores it as an Object.
                    int count = Integer.parseInt(map1.get("count").toString());
                    // Page 0 replaces the list. Any later page would be appended to the rows
                    // already shown.
                    if(page == 0) {
                        commonContactList.clear();
                    }
                    commonContactList.addAll(lists);
                    tv_common_contact.setText("特别关注（" + count + "人）");
                    commonContactAdapter.notifyDataSetChanged();
                    // Ends a header refresh started by the pull or by onActivityCreated. When no
                    // refresh is running, the list is only redrawn.
                    pullToRefreshView.onHeaderRefreshComplete();
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    //广播接收者
    public class MyReciver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Reloads only from the local table, with no network request, so it reflects whatever
            // another screen has already written there.
            if(intent.getAction().equals("UPDATE_COMMON_CONTACT_DATA")) {
                page = 0;
                new GetCommonContactTask().execute();
            }
        }
    }
}
