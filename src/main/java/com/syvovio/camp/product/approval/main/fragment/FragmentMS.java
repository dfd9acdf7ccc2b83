/*
 * Shows a paged, pull-to-refresh list of approval documents with source "mmis", fetched for the
 * logged-in user by a POST to the "other_list" URL. A header pull reloads page 1 and a footer pull
 * appends the next page. Both go through loadData, which parses the JSON reply into InfoItem rows
 * in the shared list that DataAdapter draws, and hands the reply's total count to MainActivity's
 * handler. Tapping a row opens the detail screen, and the multi-choose button opens the batch
 * screen with every batchable row. A 201 result from either screen reloads the list.
 */
package com.syvovio.camp.product.approval.main.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syvovio.camp.R;
import com.syvovio.camp.common.base.BaseFrament;
import com.syvovio.camp.common.modules.PullToRefreshView;
import com.syvovio.camp.common.utils.SysUtil;
import com.syvovio.camp.product.approval.MainActivity;
import com.syvovio.camp.product.approval.main.mmis.MMISBatchActivity;
import com.syvovio.camp.product.approval.main.mmis.MMISDetail;
import com.syvovio.camp.product.approval.utils.CustomToast;
import com.syvovio.camp.product.approval.utils.InfoItem;
import com.syvovio.camp.product.approval.utils.NetWorkUtil;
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

public class FragmentMS extends BaseFrament{

    public  View view;
    @ViewInject(R.id.pullToRefreshView)
    PullToRefreshView pullToRefreshView;
    @ViewInject(R.id.ms_listview)
    ListView ms_listview;
    private Activity activity;
    /**
     * Rows on screen. DataAdapter is given this same list object, so loadData only changes this
     * list and then calls notifyDataSetChanged.
     */
    private List<InfoItem> list;

    @ViewInject(R.id.mmis_multi_choose)
    private ImageView mmis_multi_choose;
    @ViewInject(R.id.iv_back)
    private ImageView back;

    LayoutInflater inflater;
    private SharedPreferences preferences;
    private String userId;
    /**
     * Last totalCounts value from the server. It is only forwarded to the main handler and plays
     * no part in deciding when paging stops.
     */
    private int totalNum;

    /**
     * Next 1-based page to request. A header refresh resets it to 1, and it only advances after a
     * reply that has rows. For example, after two non-empty loads it is 3; if page 3 comes back
     * empty it stays 3, so the next footer pull asks for page 3 again.
     */
    private int page =1;
    /**
     * Rows asked for per request, sent as the pageSize body parameter.
     */
    private int pageSize =10;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = onCreateView(inflater, R.layout.approve_fragment_main_mmis);
        this.inflater = inflater;
        activity = getActivity();
        preferences = activity.getSharedPreferences("Approval_Mobile_Shared", Context.MODE_PRIVATE);
        // With no stored login the id is empty, and requests then send an empty userid.
        userId = preferences.getString("login_user", "");

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });
        addListener();
        list = new ArrayList<InfoItem>();
        // The adapter keeps a reference to list rather than a copy, so rows added to list later
        // appear once the adapter is notified.
        DataAdapter adapter= new DataAdapter(list, context);
        ms_listview.setAdapter(adapter);
        mmis_multi_choose.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                ArrayList<InfoItem> canBatchList = new ArrayList<InfoItem>();
                for (InfoItem infoItem : list) {
                    // Marks each batchable row as checked on the shared InfoItem itself, so the
                    // flag stays set on the row in list, not only on the copy passed on.
                    if (infoItem.isIsbatchabledo()) {
                        infoItem.setChecked(true);
                        canBatchList.add(infoItem);
                    }
                }
                // With no batchable rows, a toast is shown and the batch screen is not opened.
                if (canBatchList.size() < 1) {
                    CustomToast.makeText(activity, R.drawable.approve_ic_custom_toast, "暂无可批处理单据", Toast.LENGTH_SHORT).show();
                } else {
                    Intent i = new Intent(getActivity(), MMISBatchActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("canBatchList", canBatchList);
                    i.putExtras(bundle);
                    // Request code 1 is shared with the detail screen; onActivityResult checks
                    // only the result code, so a 201 from either screen reloads the list.
                    startActivityForResult(i, 1);
                }
            }
        });
        ms_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                InfoItem infoitem = list.get(position);
                // The detail screen gets the whole item serialized, plus its id and the current
                // userId as separate extras.
                Intent intent = new Intent().setClass(MainActivity.instance, MMISDetail.class);
                Bundle mBundle = new Bundle();
                mBundle.putSerializable("infoItem", infoitem); // 传值
                intent.putExtra("id", infoitem.getId());
                intent.putExtra("userId", userId);
                intent.putExtras(mBundle);
                startActivityForResult(intent, 1);

            }
        });
        // Asks for a header refresh once addListener has registered its listeners, the same path a
        // user pull takes to loadData(true).
        pullToRefreshView.headerRefreshing();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
            }

    private void addListener(){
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
     * Fetches one page and merges it into list: isnew true replaces the rows with page 1, false
     * appends the current page. Every path ends by closing the matching header or footer spinner,
     * so the pull view never stays in its loading state.
     */
    private void loadData(final boolean isnew) {
        // When offline, no request is made, page is left unchanged, and only the spinner that
        // started this load is closed.
        if(!NetWorkUtil.isConnect(activity)){
            Toast.makeText(activity, R.string.exception_network, Toast.LENGTH_SHORT).show();
            if (isnew) {
                pullToRefreshView.onHeaderRefreshComplete();
            } else {
                pullToRefreshView.onFooterRefreshComplete();
            }
            return;
        }
        // A header refresh restarts from page 1. The old rows stay until a reply replaces them.
        if (isnew) {
            page = 1;
        }
        HttpUtils httpUtils = new HttpUtils();
        RequestParams params = new RequestParams();
        params.addBodyParameter("userid", userId);
        params.addBodyParameter("pageNumber", String.valueOf(page));
        params.addBodyParameter("pageSize", String.valueOf(pageSize));
        // The source parameter fixes this list to mmis documents on the shared other_list
        // endpoint.
        params.addBodyParameter("source", "mmis");
        LogUtils.i(String.valueOf(page) + "," + String.valueOf(pageSize));
        httpUtils.send(HttpRequest.HttpMethod.POST,
                SysUtil.getUrl("other_list"),
                params,
                new RequestCallBack<String>() {

                    @Override
                    public void onFailure(HttpException exception, String msg) {
                        // On failure, list and page are left untouched, so the old rows stay and
                        // the same page is asked for next time.
                        exception.printStackTrace();

                        Toast.makeText(activity, "网络不给力，请检查网络连接", Toast.LENGTH_SHORT).show();
                        if (isnew) {
                            pullToRefreshView.onHeaderRefreshComplete();
                        } else {
                            pullToRefreshView.onFooterRefreshComplete();
                        }
                        // The list background is made fully transparent when there are no rows and
                        // fully opaque otherwise. The same rule runs after a successful load.
                        if (ms_listview.getAdapter().getCount() == 0) {
                            ms_listview.getBackground().setAlpha(0);
                        } else {
                            ms_listview.getBackground().setAlpha(255);
                        }
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> arg0) {
                        JSONArray array;
                        try {
                            LogUtils.i("MS刷新返回值:===" + arg0.result);
                            JSONObject obj = JSONObject.parseObject(arg0.result);
                            // totalCounts is read before the result array, so the count reaches
                            // the handler even if the array parsing below throws.
                            totalNum = obj.getIntValue("totalCounts");
                            Message message = Message.obtain();
                            message.what = totalNum;
                            message.obj = "mmis";
                            // Calling handleMessage directly runs the handler's code right away in
                            // this callback instead of queuing the message. what carries the total
                            // and obj tags it as mmis.
                            MainActivity.instance.mainhandler.handleMessage(message);
                            array = obj.getJSONArray("result");
                            // Rows are built into a separate list first, so a parse error part-way
                            // leaves list as it was.
                            List<InfoItem> items = new ArrayList<InfoItem>();
                            for (int i = 0; i < array.size(); i++) {
                                JSONObject json = array.getJSONObject(i);
                                InfoItem item;
                                // Only id, source, title, time, urgencylevel, processNum and
                                // batchable come from the JSON; the other constructor arguments
                                // are fixed values. nextaction, taskId and standBy1 are set on the
                                // item afterwards.
                                item = new InfoItem(
                                        json.getString("id"),
                                        json.getString("source"),
                                        json.getString("title"),
                                        "",
                                        json.getString("time"),
                                        false,
                                        null,
                                        false,
                                        json.getIntValue("urgencylevel"),
                                        "",
                                        0,
                                        json.getIntValue("processNum"),
                                        json.getBoolean("batchable"),
                                        false,
                                        4);
                                item.setNextaction(json.getString("nextaction"));
                                item.setTaskid(json.getString("taskId"));
                                item.setStandBy1(json.getString("standBy1"));
                                items.add(item);
                            }
                            // The list is cleared here, so the rows are replaced only once a
                            // successful reply has been fully read.
                            if (isnew) {
                                list.clear();
                            }
                            list.addAll(items);
                            if (ms_listview.getAdapter().getCount() == 0) {
                                ms_listview.getBackground().setAlpha(0);
                            } else {
                                ms_listview.getBackground().setAlpha(255);
                            }
                            ((DataAdapter) ms_listview.getAdapter()).notifyDataSetChanged();

                            // Advancing only on a non-empty page keeps a footer pull past the end
                            // from skipping a page number.
                            if (array.size() > 0) {
                                page++;
                            }
                        } catch (Exception e) {
                            // A parse error shows a toast but still falls through to the spinner
                            // close below; page is not advanced if the error comes before the
                            // increment.
                            e.printStackTrace();
                            Toast.makeText(activity, "数据加载失败", Toast.LENGTH_SHORT).show();
                        }

                        if (isnew) {
                            pullToRefreshView.onHeaderRefreshComplete();
                        } else {
                            // After an append, the list scrolls to its last row so the newly
                            // loaded rows come into view.
                            ms_listview.setSelection(ms_listview.getAdapter().getCount() - 1);
                            pullToRefreshView.onFooterRefreshComplete();
                        }
                    }
                });
    }

    /**
     * Caches the four views of one inflated row, so recycled rows skip the findViewById lookups.
     */
    class ViewHolder{

        private ImageView falsedoImageView;
        private ImageView important_flag;
        private TextView textViewName;
        private TextView time;
    }

    /**
     * Draws rows straight from the list it was given. getItemId returns the position, so ids are
     * not stable across reloads.
     */
    private class DataAdapter extends BaseAdapter {
        List<InfoItem> list1;
        Context context;

        public DataAdapter(List<InfoItem> list1, Context context) {
            this.list1 = list1;
            this.context = context;

        }

        @Override
        public int getCount() {
            return list1.size();
        }

        @Override
        public Object getItem(int position) {
            return list1.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row view is inflated only when there is none to reuse; otherwise the holder
            // stored in its tag is used.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.approve_home_listview_item, null);
                holder.falsedoImageView = (ImageView) convertView.findViewById(R.id.item_falsedo);
                holder.important_flag = (ImageView) convertView.findViewById(R.id.item_important);
                holder.textViewName = (TextView) convertView.findViewById(R.id.home_item_name);
                holder.time = (TextView) convertView.findViewById(R.id.home_item_time);
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            InfoItem item = list1.get(position);
            int isfalseDo = item.isIsfalseDo();
            // Any non-zero value shows the warning icon. The row is made INVISIBLE rather than
            // GONE, so its space is kept and titles stay aligned.
            if (isfalseDo != 0) {
                holder.falsedoImageView.setImageResource(R.drawable.approve_ic_warning);
                holder.falsedoImageView.setVisibility(View.VISIBLE);
            } else {
                holder.falsedoImageView.setVisibility(View.INVISIBLE);
            }
            int urgencylevel = item.getImportant();
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.important_flag.getLayoutParams();
            // The star's width is decoded from the drawable each time, and the flag is sized to
            // that width times the urgency level. For example, a 20 px star at level 3 gives 60
            // px, and level 0 gives width 0, which hides the flag.
            int width = BitmapFactory.decodeResource(activity.getResources(),R.drawable.approve_ic_star).getWidth();
            layoutParams.width = width*urgencylevel;
            holder.important_flag.setLayoutParams(layoutParams);
            holder.textViewName.setText(item.getTitle());
            holder.time.setText(item.getTime());

            return convertView;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 201 triggers a reload, done through a header refresh so the list
        // restarts from page 1.
        if(resultCode == 201) {
            pullToRefreshView.headerRefreshing();
        }
    }
}
