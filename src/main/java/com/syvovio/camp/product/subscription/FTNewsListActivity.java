/*
 * Shows a paged news list from the "ftNewslist" endpoint. Pulling down reloads from page one and
 * pulling up appends the next page. The user can open an item in FTNewsDetailWebActivity or mark
 * it as a favourite, which is stored in a local database. Both refresh gestures end in loadData,
 * whose HTTP callback fills the same list instance the adapter reads, so changes appear after
 * notifyDataSetChanged. Favourite state is not cached: each row render and each tap looks the item
 * up by id in the NewsStoreBean table. The search icon opens FTNewsSearchActivity.
 */
package com.syvovio.camp.product.subscription;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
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
import com.syvovio.camp.common.base.BaseActivity;
import com.syvovio.camp.common.modules.PullToRefreshView;
import com.syvovio.camp.common.utils.SysUtil;
import com.syvovio.camp.kcore.utils.NetWorkUtil;
import com.syvovio.camp.kcore.utils.ToolsUtil;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FTNewsListActivity extends BaseActivity implements View.OnClickListener {
    @ViewInject(R.id.ft_news_listview)
    private ListView ft_news_listview;

    @ViewInject(R.id.ft_news_pullToRefreshView)
    PullToRefreshView ft_news_pullToRefreshView;

    @ViewInject(R.id.ft_news_search)
    private ImageView ft_news_search;
    @ViewInject(R.id.iv_back)
    private ImageView iv_back;
    @ViewInject(R.id.empty_rl)
    private RelativeLayout empty_rl;
    private DataAdapter adapter;

    /**
     * Holds the rows; the same instance is handed to DataAdapter, so clearing or adding here
     * changes what the adapter shows.
     */
    private List<FTNewsBean> list;
    /**
     * One-based number of the next page to request; reset to 1 on a header refresh and advanced
     * only after a page is parsed successfully.
     */
    private int page = 1;
    private int pageSize = 10;
    private DbUtils dbUtils;
    /**
     * Scratch holder shared by getView and every row's click listener; each use reloads it from
     * the database first, so no value carries over between rows.
     */
    private NewsStoreBean newsStoreBean;

    private SharedPreferences preferences;
    private String userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tc_activity_ftnews_list);
        // Local database holding the favourite records that rows check and toggle.
        dbUtils = SysUtil.getDb("TouchCV3.CHDB");
        preferences = SysUtil.getSp(context);
        // Falls back to an empty string when no user id is stored, and is still sent as the userId
        // query parameter.
        userId = preferences.getString("USER_ID", "");
        iv_back.setOnClickListener(this);
        ft_news_search.setOnClickListener(this);
        addListener();
        list = new ArrayList<FTNewsBean>();
        // The adapter keeps a reference to list, not a copy, so the network callback only has to
        // mutate list and notify.
        adapter = new DataAdapter(list, context);
        ft_news_listview.setAdapter(adapter);
        ft_news_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent;
                intent = new Intent(FTNewsListActivity.this, FTNewsDetailWebActivity.class);
                // Position indexes list directly, the same way DataAdapter.getItem does, and the
                // four extras come from that row's bean.
                intent.putExtra("id", list.get(position).getId());
                intent.putExtra("url", list.get(position).getDetailUrl());
                intent.putExtra("title", list.get(position).getTitle());
                intent.putExtra("time", list.get(position).getTime());
                startActivity(intent);
            }
        });
        // Puts the pull-to-refresh view into its header-refreshing state; the header listener
        // registered in addListener calls loadData(true).
        ft_news_pullToRefreshView.headerRefreshing();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-rendering makes getView query the database again, so favourite icons reflect changes
        // made while this screen was hidden.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.ft_news_search:
                startActivity(new Intent(this, FTNewsSearchActivity.class));
                break;
        }
    }

    /**
     * Header pull maps to loadData(true), a reload from page 1; footer pull maps to
     * loadData(false), which appends the page held in page.
     */
    private void addListener() {
        ft_news_pullToRefreshView.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {
            @Override
            public void onHeaderRefresh(PullToRefreshView view) {
                loadData(true);
            }

        });
        ft_news_pullToRefreshView.setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {
            @Override
            public void onFooterRefresh(PullToRefreshView view) {
                loadData(false);
            }

        });
    }

    /**
     * isnew true replaces the list starting from page 1; false appends the current page. Every
     * path ends whichever refresh indicator started the call.
     */
    private void loadData(final boolean isnew) {
        if (!NetWorkUtil.isConnect(this)) {// 无网络连接的情况
            if (isnew) {
                // Without a connection no request is sent; the indicator is stopped and a toast
                // shown.
                ft_news_pullToRefreshView.onHeaderRefreshComplete();
            } else {
                ft_news_pullToRefreshView.onFooterRefreshComplete();
            }
            Toast.makeText(context, R.string.exception_network, Toast.LENGTH_SHORT).show();
        } else {
            if (isnew) {
                page = 1;
            }
            HttpUtils httpUtils = SysUtil.getHttpUtils();
            RequestParams params = new RequestParams();
            params.addQueryStringParameter("userId", userId);
            LogUtils.i("page:" + page);
            params.addQueryStringParameter("pageNum", String.valueOf(page));
            params.addQueryStringParameter("pageSize", String.valueOf(pageSize));
            // An empty searchKey is sent here; FTNewsResultActivity calls the same endpoint with
            // the typed keyword.
            params.addQueryStringParameter("searchKey", "");
            httpUtils.send(HttpRequest.HttpMethod.GET, SysUtil.getUrl("ftNewslist"), params, new RequestCallBack<String>() {

                @Override
                public void onFailure(HttpException error, String msg) {
                    error.printStackTrace();
                    try {
                        if (isnew) {
                            ft_news_pullToRefreshView.onHeaderRefreshComplete();
                        } else {
                            ft_news_pullToRefreshView.onFooterRefreshComplete();
                        }
                        /**设置listview背景 */
                        if (ft_news_listview.getAdapter().getCount() == 0) {
                            ft_news_listview.getBackground().setAlpha(0);
                        } else {
                            ft_news_listview.getBackground().setAlpha(255);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    try {
                        String response = responseInfo.result;
                        // The list is cleared before parsing. If parsing then throws, the list
                        // stays empty and the catch's notify shows no rows.
                        if (isnew) {
                            list.clear();
                        }

                        // 服务端返回的是被再次编码成字符串的 JSON
                        String json = (String) JSONObject.parse(response);
                        LogUtils.i("json:" + json);
                        JSONObject jsonObject1 = JSONObject.parseObject(json);
                        JSONObject pagerinfo = jsonObject1.getJSONObject("PagerInfo");
                        // totalcount is the only pager field that drives paging.
                        int totalcount = Integer.parseInt(pagerinfo.getString("TotalRowCount"));
                        // These results are discarded, but a missing or non-numeric field still
                        // throws here, which skips the rest of the success handling and jumps to
                        // the catch.
                        Integer.parseInt(pagerinfo.getString("PageSize"));
                        Integer.parseInt(pagerinfo.getString("StartIndex"));
                        Integer.parseInt(pagerinfo.getString("PageIndex"));
                        Integer.parseInt(pagerinfo.getString("TotalPageCount"));

                        JSONArray jsonArray = jsonObject1.getJSONArray("Data");
                        for (int i = 0; i < jsonArray.size(); i++) {
                            JSONObject obj = jsonArray.getJSONObject(i);

                            String id = obj.getString("id");
                            String title = obj.getString("title");
                            String time = obj.getString("time");
                            String detailUrl = obj.getString("detailUrl");

                            FTNewsBean ftnewsBean = new FTNewsBean(id, title, time, detailUrl);
                            list.add(ftnewsBean);
                        }
                        // Advances only while rows remain from this page's start. With pageSize 10
                        // and totalcount 25, pages 1, 2 and 3 each move page on (0, 10 and 20 are
                        // less than 25). At page 4, 30 is not less than 25, so page stays 4. With
                        // totalcount 0, page stays 1.
                        if ((page - 1) * pageSize < totalcount) {
                            page++;
                        }
                        // 列表为空时，显示空白底图
                        if (ft_news_listview.getAdapter().getCount() == 0) {
                            empty_rl.setVisibility(View.VISIBLE);

                        } else {
                            empty_rl.setVisibility(View.GONE);
                        }
                        ((DataAdapter) ft_news_listview.getAdapter()).notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                        adapter.notifyDataSetChanged();
                    }
                    // Runs after the try/catch, so the indicator is ended even when parsing
                    // failed.
                    if (isnew) {
                        ft_news_pullToRefreshView.onHeaderRefreshComplete();
                    } else {
                        // Scrolls to the last row after an append so the newly loaded items come
                        // into view.
                        ft_news_listview.setSelection(ft_news_listview.getAdapter().getCount() - 1);
                        ft_news_pullToRefreshView.onFooterRefreshComplete();
                    }
                }
            });
        }
    }

    /**
     * Caches the four child views of one row layout; stored as the row's tag so a recycled row
     * skips findViewById.
     */
    class ViewHolder {
        private TextView title;
        private TextView time;
        private ImageView ic_store;
        private RelativeLayout store_rl;
    }

    /**
     * Renders FTNewsBean rows from the activity's list and wires each row's favourite toggle.
     */
    private class DataAdapter extends BaseAdapter {

        List<FTNewsBean> list;
        Context context;

        public DataAdapter(List<FTNewsBean> list, Context context) {
            this.list = list;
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
            // The row position serves as the item id.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder = null;
            // A new row is inflated only when there is no recycled view; otherwise the holder is
            // read back from the tag.
            if (view == null) {
                holder = new ViewHolder();
                view = LayoutInflater.from(context).inflate(R.layout.ft_news_list_item, null);
                holder.title = (TextView) view.findViewById(R.id.title);
                holder.time = (TextView) view.findViewById(R.id.time);
                holder.ic_store = (ImageView) view.findViewById(R.id.store);
                holder.store_rl = (RelativeLayout) view.findViewById(R.id.store_rl);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            try {
                final FTNewsBean info = list.get(i);
                LogUtils.e("title:" + info.getTitle());
                holder.title.setText(info.getTitle());
                holder.time.setText(info.getTime());
                // A non-null result means the news id is already a favourite, which selects the
                // pressed icon.
                newsStoreBean = dbUtils.findById(NewsStoreBean.class, info.getId());
                if (newsStoreBean == null) {
                    holder.ic_store.setImageResource(R.drawable.ic_ft_news_store_normal);
                } else {
                    holder.ic_store.setImageResource(R.drawable.ic_ft_news_store_press);
                }
                final ViewHolder finalHolder = holder;
                // A new listener replaces the old one on every bind, so a recycled row's tap acts
                // on the bean now at this position, captured as info.
                holder.store_rl.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Looking the record up again at tap time makes the toggle follow the
                            // current database state, not the state when the row was drawn.
                            newsStoreBean = dbUtils.findById(NewsStoreBean.class, info.getId());
                            if (newsStoreBean == null) {
                                newsStoreBean = new NewsStoreBean();
                                newsStoreBean.setId(info.getId());
                                newsStoreBean.setType("class");
                                newsStoreBean.setAction("com.syvovio.camp.product.subscription.FTNewsDetailWebActivity");
                                newsStoreBean.setStoreTime(new Date());
                                newsStoreBean.setNewsTime(info.getTime());
                                newsStoreBean.setNewsTitle(info.getTitle());
                                // Stores the cloud user id from preferences, empty if absent.
                                newsStoreBean.setCid(preferences.getString("CLOUD_USER_ID", ""));

                                // The stored parameters hold the id, url and title keys, the same
                                // names item clicks pass as extras to FTNewsDetailWebActivity.
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("id", info.getId());
                                jsonObject.put("url", info.getDetailUrl());
                                jsonObject.put("title", info.getTitle());

                                newsStoreBean.setParamsJson(jsonObject.toString());
                                dbUtils.save(newsStoreBean);
                                finalHolder.ic_store.setImageResource(R.drawable.ic_ft_news_store_press);
                                ToolsUtil.showToast("收藏成功");
                            } else {
                                // Deletes the record found above, which turns the favourite off.
                                dbUtils.delete(newsStoreBean);
                                finalHolder.ic_store.setImageResource(R.drawable.ic_ft_news_store_normal);
                                ToolsUtil.showToast("取消收藏");
                            }
                        } catch (DbException e) {
                            e.printStackTrace();
                        }
                    }
                });
                view.setTag(holder);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return view;
        }
    }
}
