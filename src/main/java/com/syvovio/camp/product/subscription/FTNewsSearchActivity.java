/*
 * Lets the user type a news search keyword or pick one from recent history, records each search in
 * a local database table, and opens the results screen with that keyword. onResume reloads the
 * newest saved rows into historyList, which the adapter shares, so the list on screen tracks that
 * list. searchFTNews replaces any earlier row for the same keyword with a new timestamped row,
 * then starts FTNewsResultActivity. The clear control empties both the in-memory list and the
 * table.
 */
package com.syvovio.camp.product.subscription;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvovio.camp.R;
import com.syvovio.camp.common.base.BaseActivity;
import com.syvovio.camp.common.modules.CustomClearEditText;
import com.syvovio.camp.common.utils.SysUtil;
import com.syvovio.camp.product.approval.main.eiap.EIAPSearchHistoryBean;
import com.syvovio.camp.product.approval.utils.MyListView;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Description: 读取搜索历史的搜索key
 */
public class FTNewsSearchActivity extends BaseActivity implements View.OnClickListener {
    @ViewInject(R.id.ft_news_search_text)
    private TextView ft_news_search_text;
    @ViewInject(R.id.iv_back)
    private ImageView iv_back;
    @ViewInject(R.id.search_history)
    private MyListView search_history;
    @ViewInject(R.id.ft_search_key_clear)
    private TextView ft_search_key_clear;
    @ViewInject(R.id.ft_news_search_key)
    private CustomClearEditText ft_news_search_key;//带有删除按钮的输入框

    private HistoryAdapter adapter;//显示搜索的历史
    private List<EIAPSearchHistoryBean> historyList;//存放数据的
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ft_news_search);
        iv_back.setOnClickListener(this);
        ft_news_search_text.setOnClickListener(this);
        ft_search_key_clear.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        //读取数据库
        historyList = new ArrayList<EIAPSearchHistoryBean>();
        // A new list and adapter are built on every resume, so searches saved while the results
        // screen was open show up on return. The adapter holds this same list object, so later
        // changes to historyList appear once notifyDataSetChanged is called.
        adapter = new HistoryAdapter(historyList, context);
        search_history.setAdapter(adapter);
        DbUtils db = null;
        try {
            db = SysUtil.getDb("TouchCV3.CHDB");
            // orderBy with true sorts searchTime descending, so limit(10) keeps the ten newest
            // searches with the latest first.
            List<EIAPSearchHistoryBean> listtemp = db.findAll(Selector.from(EIAPSearchHistoryBean.class).orderBy("searchTime", true).limit(10));
            historyList.addAll(listtemp);
            if (historyList.size() > 0) {//如果有搜索记录，就显示删除按钮，否则就隐藏
                // A notify is needed only here; in the empty case the new list already matches
                // what the adapter shows.
                adapter.notifyDataSetChanged();
                ft_search_key_clear.setVisibility(View.VISIBLE);
            }else{
                ft_search_key_clear.setVisibility(View.GONE);
            }
            // Position i indexes historyList, the list the adapter draws, so tapping row i
            // searches that row's keyword again.
            search_history.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    //点击历史的快捷方式搜索
                    String keyWords = historyList.get(i).getKeyWord();
                    searchFTNews(keyWords);
                }
            });
        } catch (Exception e) {
            // A failed database open or query is only logged. The list stays empty and no item
            // listener is set, because the listener is registered after the query inside the same
            // try block.
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.ft_news_search_text:
                // TextUtils.isEmpty checks only for null or zero length, so input made only of
                // spaces is searched as typed.
                String keyWords = ft_news_search_key.getText().toString();
                if (TextUtils.isEmpty(keyWords)){
                    // Empty input only shakes the field and returns, so nothing is saved and no
                    // screen opens.
                    ft_news_search_key.setShakeAnimation();
                    return;
                }
                searchFTNews(keyWords);
                break;
            //如果点击了那个 叉叉 将清除所有的历史记录
            case R.id.ft_search_key_clear:
                try {
                    // The in-memory list and every row of the table are emptied. The adapter is
                    // then notified and the clear control hidden, as in the empty case of
                    // onResume.
                    historyList.clear();
                    DbUtils db = SysUtil.getDb("TouchCV3.CHDB");
                    db.deleteAll(EIAPSearchHistoryBean.class);
                    adapter.notifyDataSetChanged();
                    ft_search_key_clear.setVisibility(View.GONE);
                } catch (DbException e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Deleting every row with this keyword before saving keeps one row per keyword with its latest
     * time. For example, if b then a were searched and b is searched again, the table holds a and
     * a new b, and onResume lists b first. A database failure also skips navigation, because the
     * intent is started in the same try block.
     */
    private void searchFTNews(String keyWords) {
        try {
            DbUtils db = SysUtil.getDb("TouchCV3.CHDB");//存储历史记录
            db.delete(EIAPSearchHistoryBean.class, WhereBuilder.b("keyWord", "=", keyWords));//删除所有相同的key
            EIAPSearchHistoryBean history=new EIAPSearchHistoryBean();
            history.setKeyWord(keyWords);
            history.setSearchTime(new Date());
            db.save(history);
            // The keyword reaches the results screen under the extra key "keys".
            Intent intent = new Intent(FTNewsSearchActivity.this, FTNewsResultActivity.class).putExtra("keys", keyWords);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws the list it was given, which is historyList itself, one keyword per row.
     */
    private class HistoryAdapter extends BaseAdapter {
        List<EIAPSearchHistoryBean> list;
        Context context;

        public HistoryAdapter(List<EIAPSearchHistoryBean> list, Context context) {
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
            // A recycled row reuses its holder from the tag, so the item layout is inflated only
            // for new rows.
            if (view == null) {
                holder = new ViewHolder();
                LayoutInflater inflater = LayoutInflater.from(context);
                view = inflater.inflate(R.layout.ft_search_key_item, null);
                holder.keyword = (TextView) view.findViewById(R.id.ft_search_history);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            holder.keyword.setText(list.get(i).getKeyWord());
            return view;
        }

        class ViewHolder {
            private TextView keyword;
        }
    }
}
