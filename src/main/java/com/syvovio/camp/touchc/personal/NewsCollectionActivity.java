/*
 * Lists the news items the current user has saved. Items are read ten at a time from the local
 * "TouchCV3.CHDB" database and filtered by the cloud user id kept in shared preferences. A header
 * refresh reloads from page 0 and a footer refresh appends the next page. Both go through
 * getCollectionFromDB, which writes into the same list instance the adapter holds, keeping the
 * rows and the empty-state tip in step. Tapping an item opens the activity class it names, with
 * its stored parameters as extras. A row's cancel control deletes the item and reloads.
 */
package com.syvovio.camp.touchc.personal;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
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

import com.syvovio.camp.R;
import com.syvovio.camp.common.base.BaseActivity;
import com.syvovio.camp.common.modules.PullToRefreshView;
import com.syvovio.camp.common.utils.SysUtil;
import com.syvovio.camp.product.subscription.NewsStoreBean;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新闻推送收藏
 *
 */

public class NewsCollectionActivity extends BaseActivity{

    @ViewInject(R.id.navImgBack)
    private	ImageView navImgBack;
    @ViewInject(R.id.listview)
    private ListView listview;
    @ViewInject(R.id.pullToRefreshView)
    private PullToRefreshView pullToRefreshView;
    @ViewInject(R.id.txt_tip)
    private TextView txt_tip;

    /**
     * Zero-based page index; the database query skips page*10 rows.
     */
    private int page = 0;
    /**
     * Cloud user id from shared preferences, "0" when none is stored; only rows whose cid equals
     * it are listed.
     */
    private String cid;
    /**
     * Shared with the adapter by reference, so changes made here show after notifyDataSetChanged.
     */
    List<NewsStoreBean> list;
    /**
     * Reused for each item tap and rebuilt before every start.
     */
    private Intent intent;
    private SharedPreferences sp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tc_activity_newscollection);
        sp = SysUtil.getSp(context);
        cid = sp.getString("CLOUD_USER_ID", "0");
        list = new ArrayList<NewsStoreBean>();

        //初始化内容
        listview.setAdapter(new NewsCollectionAdapter(list,context));
        //设置点击事件监听
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // A "class" item's action must be a fully qualified class name; if it cannot be
                // loaded, the tap does nothing.
                if (list.get(position).getType().equals("class")) {
                    try {
                        intent = new Intent(context, Class.forName(list.get(position).getAction()));
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                        return;
                    }
                    try {
                        // Each key of the stored parameter JSON becomes a String extra, so
                        // {"id":"5"} gives extra "id" = "5". If the JSON cannot be parsed, the
                        // activity still starts without those extras.
                        JSONObject js = new JSONObject(list.get(position).getParamsJson());
                        if (js instanceof JSONObject) {
                            try {
                                Iterator<String> keyIter= js.keys();
                                while (keyIter.hasNext()) {
                                    String key = keyIter.next();
                                    String value = js.getString(key);
                                    intent.putExtra(key, value);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    startActivity(intent);
                } else if (list.get(position).getType().equals("web")) {
                    Toast.makeText(context, "跳转类型为web", Toast.LENGTH_SHORT).show();
                }

            }

        });

        // The list is still empty at this point, so the tip starts visible until a load fills it.
        if(listview.getAdapter().getCount() == 0){
            txt_tip.setVisibility(View.VISIBLE);
        }else{
            txt_tip.setVisibility(View.GONE);
        }

        // Registering the listeners first means a header refresh started on the next line already
        // has its handler.
        addListner();
        pullToRefreshView.headerRefreshing();

        //返回监听事件
        navImgBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }
    //设置下拉刷新和上拉加载监听
    private	void addListner(){
        pullToRefreshView.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener(){
            @Override
            public void onHeaderRefresh(PullToRefreshView view) {
                // A header refresh restarts at the first page; getCollectionFromDB clears the list
                // when page is 0.
                page = 0;
                getCollectionFromDB();
            }
        });
        pullToRefreshView.setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener(){
            @Override
            public void onFooterRefresh(PullToRefreshView view) {
                // A footer refresh advances one page and appends its rows; going from 1 to 2 moves
                // the offset to 20.
                page++;
                getCollectionFromDB();
            }
        });
    }

    private void getCollectionFromDB(){
        try {
            // Reads at most 10 rows for this cid, skipping page*10 of them, with the descending
            // flag on storeTime. Page 2 skips 20 rows and returns rows 21–30.
            List<NewsStoreBean> newslist = SysUtil.getDb("TouchCV3.CHDB").findAll(Selector.from(NewsStoreBean.class).where("cid", "=", cid).limit(10).offset(page*10).orderBy("storeTime", true));

            // Page 0 replaces the list; later pages append to it.
            if(page == 0){
                list.clear();
            }
            list.addAll(newslist);
            ((NewsCollectionAdapter)listview.getAdapter()).notifyDataSetChanged();

            // The tip shows only when nothing is listed after the load.
            if(listview.getAdapter().getCount() == 0){
                txt_tip.setVisibility(View.VISIBLE);
            }else{
                txt_tip.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Both refresh indicators are ended half a second later whether or not the load worked, so
        // neither is left running.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                pullToRefreshView.onHeaderRefreshComplete();
                pullToRefreshView.onFooterRefreshComplete();
            }
        }, 500);
    }

    //从其他页面返回刷新列表
    @Override
    protected void onResume() {
        // Returning here starts a header refresh, which resets to page 0 and drops pages added by
        // footer refreshes.
        super.onResume();
        pullToRefreshView.headerRefreshing();
    }

    /**
     * Binds each saved item to a row and lets the row remove it; data is the activity's list, not
     * a copy.
     */
    private class NewsCollectionAdapter extends BaseAdapter {

        List<NewsStoreBean> data;
        Context context;

        public NewsCollectionAdapter(List<NewsStoreBean> data, Context context) {
            this.data = data;
            this.context = context;
        }

        public int getCount() {
            return data.size();
        }

        public Object getItem(int position) {
            return data.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View contentView, ViewGroup viewGroup) {
            ViewHolder holder = null;
            // Inflates only when no recycled row is offered; the ViewHolder stored in the tag
            // avoids repeated findViewById calls.
            if (contentView == null) {
                holder = new ViewHolder();
                contentView = LayoutInflater.from(context).inflate(R.layout.ft_news_list_item, viewGroup, false);
                holder.title = (TextView) contentView.findViewById(R.id.title);
                holder.time = (TextView) contentView.findViewById(R.id.time);
                holder.store_rl = (RelativeLayout) contentView.findViewById(R.id.store_rl);
                holder.store = (ImageView) contentView.findViewById(R.id.store);
                holder.cancel = (TextView) contentView.findViewById(R.id.cancel);
                contentView.setTag(holder);
            } else {
                holder = (ViewHolder) contentView.getTag();
            }

            final NewsStoreBean info = data.get(position);
            holder.title.setText(info.getNewsTitle());
            holder.time.setText(info.getNewsTime());
            // Every listed row is a saved item, so the pressed icon and the cancel text are fixed
            // instead of being read from the item.
            holder.store.setImageResource(R.drawable.ic_ft_news_store_press);
            holder.cancel.setText("取消收藏");

            //取消收藏：从数据库删除并刷新列表
            holder.store_rl.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        DbUtils dbUtils = SysUtil.getDb("TouchCV3.CHDB");
                        // A failed delete is only logged; the row is still removed from the list
                        // below, and the following header refresh rereads the database.
                        dbUtils.delete(data.get(position));
                    } catch (DbException e) {
                        e.printStackTrace();
                    }
                    data.remove(position);
                    notifyDataSetChanged();
                    Toast.makeText(context, "取消收藏成功", Toast.LENGTH_SHORT).show();
                    // Reloads from page 0 so the list matches the database after the removal.
                    pullToRefreshView.headerRefreshing();
                }
            });

            return contentView;
        }

        class ViewHolder {
            public TextView title;
            public TextView time;
            public RelativeLayout store_rl;
            public ImageView store;
            public TextView cancel;
        }
    }
}
