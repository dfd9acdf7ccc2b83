/*
 * Runs one keyword search against the same "ftNewslist" endpoint as the main list, asking for a
 * single page of up to 100 items. Matches use the same row layout, item-click navigation and
 * favourite toggle. The keyword arrives in the "keys" intent extra, is shown in the header and is
 * sent as searchKey. Tapping the keyword or the back icon closes the screen. There is no paging or
 * refresh: onCreate sends the one request, and its callback replaces the contents of the list the
 * adapter reads. Favourites are read and written per row in the NewsStoreBean table.
 */
package com.syvovio.camp.product.subscription;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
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

public class FTNewsResultActivity extends BaseActivity {

    private DataAdapter adapter;
    private List<FTNewsBean> list;
    private int page = 1;
    /**
     * page never changes in this class, so only the first page of up to 100 matches is requested.
     */
    private int pageSize = 100;
    @ViewInject(R.id.search_result_lv)
    private ListView search_result_lv;
    @ViewInject(R.id.ft_search_key)
    private TextView ft_search_key;
    @ViewInject(R.id.iv_back)
    private ImageView iv_back;
    @ViewInject(R.id.empty)
    private TextView empty;
    /**
     * Keyword from the "keys" extra; null when the extra is absent.
     */
    private String key;

    private DbUtils dbUtils;
    private NewsStoreBean newsStoreBean;
    private SharedPreferences preferences;
    private String userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ft_news_search_result);
        preferences = SysUtil.getSp(context);
        userId = preferences.getString("USER_ID", "");
        dbUtils = SysUtil.getDb("TouchCV3.CHDB");
        key = getIntent().getStringExtra("keys");
        ft_search_key.setText(key);
        // The result handlers read list and the adapter, which are created on the next lines; the
        // no-network branch touches neither.
        loadData(key);
        list = new ArrayList<FTNewsBean>();
        adapter = new DataAdapter(list, context);
        search_result_lv.setAdapter(adapter);
        search_result_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(FTNewsResultActivity.this, FTNewsDetailWebActivity.class);
                intent.putExtra("id", list.get(position).getId());
                intent.putExtra("url", list.get(position).getDetailUrl());
                intent.putExtra("title", list.get(position).getTitle());
                intent.putExtra("time", list.get(position).getTime());
                startActivity(intent);
            }
        });
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Tapping the keyword closes the screen, the same as the back icon.
        ft_search_key.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-rendering makes getView re-read each row's favourite state from the database.
        adapter.notifyDataSetChanged();
    }

    /**
     * Caches a row's child views, stored as the row's tag for reuse.
     */
    class ViewHolder {
        private TextView title;
        private TextView time;
        private ImageView ic_store;
        private RelativeLayout store_rl;
    }

    /**
     * Without a connection only a toast is shown and no request is sent; unlike the main list
     * there is no refresh indicator to stop.
     */
    private void loadData(final String keys) {
        if (!NetWorkUtil.isConnect(this)) {// 无网络连接的情况
            Toast.makeText(context, R.string.exception_network, Toast.LENGTH_SHORT).show();
        } else {
            HttpUtils httpUtils = SysUtil.getHttpUtils();
            RequestParams params = new RequestParams();
            params.addQueryStringParameter("userId", userId);
            params.addQueryStringParameter("pageNum", String.valueOf(page));
            params.addQueryStringParameter("pageSize", String.valueOf(pageSize));
            params.addQueryStringParameter("searchKey", keys);
            httpUtils.send(HttpRequest.HttpMethod.GET, SysUtil.getUrl("ftNewslist"), params, new RequestCallBack<String>() {

                @Override
                public void onFailure(HttpException error, String msg) {
                    error.printStackTrace();
                    try {
                        /**设置listview背景 */
                        if (search_result_lv.getAdapter().getCount() == 0) {
                            search_result_lv.getBackground().setAlpha(0);
                        } else {
                            search_result_lv.getBackground().setAlpha(255);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    ToolsUtil.showToast("搜索失败，请重试");
                }

                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    try {
                        String response = responseInfo.result;
                        LogUtils.i("ft_news_list response:" + response);
                        // 服务端返回的是被再次编码成字符串的 JSON
                        String json = (String) JSONObject.parse(response);
                        LogUtils.i("json:" + json);
                        JSONObject jsonObject1 = JSONObject.parseObject(json);
                        JSONObject pagerinfo = jsonObject1.getJSONObject("PagerInfo");
                        // These results are discarded, but a missing or non-numeric field throws.
                        // Because list.clear comes after, a bad pager block leaves the previous
                        // rows in place.
                        Integer.parseInt(pagerinfo.getString("TotalRowCount"));
                        Integer.parseInt(pagerinfo.getString("PageSize"));
                        Integer.parseInt(pagerinfo.getString("StartIndex"));
                        Integer.parseInt(pagerinfo.getString("PageIndex"));
                        Integer.parseInt(pagerinfo.getString("TotalPageCount"));
                        list.clear();
                        JSONArray jsonArray = jsonObject1.getJSONArray("Data");
                        // For an empty result, htmlEncode escapes characters such as < and & in
                        // the keyword so Html.fromHtml shows them literally inside the red font
                        // tag. String.valueOf turns a null keyword into the text "null".
                        if (jsonArray.size() == 0) {
                            empty.setVisibility(View.VISIBLE);
                            empty.setText(Html.fromHtml("没有找到与" + "\"<font" + " color=\"#ff0000\">"
                                    + TextUtils.htmlEncode(String.valueOf(keys)) + "</font>\"" + "相关的资讯"));
                        } else {
                            for (int i = 0; i < jsonArray.size(); i++) {
                                JSONObject obj = jsonArray.getJSONObject(i);
                                String id = obj.getString("id");
                                String title = obj.getString("title");
                                String time = obj.getString("time");
                                String detailUrl = obj.getString("detailUrl");
                                FTNewsBean ftnewsBean = new FTNewsBean(id, title, time, detailUrl);
                                list.add(ftnewsBean);
                            }
                        }
                        /**设置listview背景 */
                        if (search_result_lv.getAdapter().getCount() == 0) {
                            search_result_lv.getBackground().setAlpha(0);
                        } else {
                            search_result_lv.getBackground().setAlpha(255);
                        }
                        ((DataAdapter) search_result_lv.getAdapter()).notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Renders FTNewsBean rows from the activity's list and toggles favourites, the same way as the
     * main list's adapter.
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
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder = null;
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
                holder.title.setText(info.getTitle());
                holder.time.setText(info.getTime());
                // A non-null record means this news id is a favourite, which selects the pressed
                // icon.
                newsStoreBean = dbUtils.findById(NewsStoreBean.class, info.getId());
                if (newsStoreBean == null) {
                    holder.ic_store.setImageResource(R.drawable.ic_ft_news_store_normal);
                } else {
                    holder.ic_store.setImageResource(R.drawable.ic_ft_news_store_press);
                }
                final ViewHolder finalHolder = holder;
                holder.store_rl.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Looked up again at tap time so the toggle follows the current
                            // database state.
                            newsStoreBean = dbUtils.findById(NewsStoreBean.class, info.getId());
                            if (newsStoreBean == null) {
                                newsStoreBean = new NewsStoreBean();
                                newsStoreBean.setId(info.getId());
                                newsStoreBean.setType("class");
                                newsStoreBean.setAction("com.syvovio.camp.product.subscription.FTNewsDetailWebActivity");
                                newsStoreBean.setStoreTime(new Date());
                                newsStoreBean.setNewsTime(info.getTime());
                                newsStoreBean.setNewsTitle(info.getTitle());
                                newsStoreBean.setCid(preferences.getString("CLOUD_USER_ID", ""));

                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("id", info.getId());
                                jsonObject.put("url", info.getDetailUrl());
                                jsonObject.put("title", info.getTitle());

                                newsStoreBean.setParamsJson(jsonObject.toString());
                                // Saving a record marks the item as a favourite; the else branch
                                // deletes it.
                                dbUtils.save(newsStoreBean);
                                finalHolder.ic_store.setImageResource(R.drawable.ic_ft_news_store_press);
                                ToolsUtil.showToast("收藏成功");
                            } else {
                                dbUtils.delete(newsStoreBean);
                                finalHolder.ic_store.setImageResource(R.drawable.ic_ft_news_store_normal);
                                ToolsUtil.showToast("取消收藏");
                            }
                        } catch (DbException e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (DbException e) {
                e.printStackTrace();
            }
            return view;
        }
    }

}
