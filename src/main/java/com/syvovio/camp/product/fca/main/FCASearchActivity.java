/*
 * Lets the user enter or pick a search keyword, backed by a list of up to ten recent keywords read
 * from the local database, with the clear-history button and divider shown only while that list
 * has entries. Typing shows or hides a clear-input button. Tapping search or a history row sends
 * the text through search, which trims it and rejects blank input. For a valid keyword it replaces
 * any stored row with the same keyword by one with a new timestamp, then finishes. The adapter
 * holds the same list instance the activity fills and clears, so notifyDataSetChanged is enough to
 * refresh it.
 */
package com.syvovio.camp.product.fca.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.syvovio.camp.R;
import com.syvovio.camp.common.base.BaseActivity;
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
 * Lets the user pick a search keyword and returns it as the activity result. History is kept in
 * the FCAV3.CHDB table for EIAPSearchHistoryBean.
 */
public class FCASearchActivity extends BaseActivity{
	@ViewInject(R.id.iv_back)
	private ImageView back;
	@ViewInject(R.id.fca_btn_search)
	private Button btn_search;
	@ViewInject(R.id.fca_edt_serach)
	private EditText  edt_serach;
	@ViewInject(R.id.fca_search_divider)
	private View divider;
	@ViewInject(R.id.fca_search_list)
	private MyListView history_listview;
	@ViewInject(R.id.fca_btn_clear_history)
	private Button btn_clear;
	@ViewInject(R.id.fca_btn_clearinput)
	private ImageButton btn_clearinput;
	/**
	 * Shared by reference with the adapter; changing it and then calling notifyDataSetChanged
	 * redraws the rows.
	 */
	private List<EIAPSearchHistoryBean> listhistory;
	private HistoryAdapter adapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fca_search);
		
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FCASearchActivity.this.finish();
			}
		});
		
		//历史列表
		listhistory=new ArrayList<EIAPSearchHistoryBean>();
		// The list view is bound to an empty list before the query runs, so it has an adapter even
		// if the load throws.
		adapter=new HistoryAdapter(listhistory, context);
		history_listview.setAdapter(adapter);
		try{
			// Selector.orderBy with true sorts searchTime descending, so limit(10) keeps the ten
			// newest keywords.
			List<EIAPSearchHistoryBean> listtemp=SysUtil.getDb("FCAV3.CHDB").findAll(
					Selector.from(EIAPSearchHistoryBean.class)
					.orderBy("searchTime",true)
					.limit(10));
			listhistory.addAll(listtemp);
			if(listhistory.size()>0){
				adapter.notifyDataSetChanged();
				divider.setVisibility(View.VISIBLE);
				btn_clear.setVisibility(View.VISIBLE);
			}else{
				divider.setVisibility(View.GONE);
				btn_clear.setVisibility(View.GONE);
			}
		}catch(Exception e){
			// On any failure the list stays empty and the divider and clear button keep their
			// layout defaults, since neither visibility branch ran.
			e.printStackTrace();
		}
		
		//清除历史
		btn_clear.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				try {
					// Empties both the shown list and every stored history row, then hides the
					// divider and button just as an empty load does.
					listhistory.clear();
					DbUtils db = SysUtil.getDb("FCAV3.CHDB");
					db.deleteAll(EIAPSearchHistoryBean.class);
					adapter.notifyDataSetChanged();
					divider.setVisibility(View.GONE);
					btn_clear.setVisibility(View.GONE);
				} catch (DbException e) {
					e.printStackTrace();
				}
			}
		});
		
		btn_search.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String keyValue=edt_serach.getText().toString();
				search(keyValue);
			}
		});
		
		//点击历史记录搜索
		history_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The keyword comes from the tapped row's ViewHolder text, which getView set from
				// that row's bean.
				HistoryAdapter.ViewHolder holder=(HistoryAdapter.ViewHolder)view.getTag();
				String keyValue=holder.keyword.getText().toString();
				search(keyValue);
				
			}
		});
		
		
		//针对搜索框，设置叉号出现变化
		TextWatcher watcher=new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
				// Any non-empty text, even one space, shows the clear button. Its click listener
				// is set again on each such edit.
				if(edt_serach.getText().toString()!=null&&!edt_serach.getText().toString().equals("")){
					btn_clearinput.setVisibility(View.VISIBLE);
					btn_clearinput.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Setting empty text fires afterTextChanged again, which then hides
							// the button.
							edt_serach.setText("");
						}
					});
				}else{
					btn_clearinput.setVisibility(View.GONE);
				}
				
			}
		};
			edt_serach.addTextChangedListener(watcher);
		
	}

	
	
	/**
	 * Input like "  abc " is stored and returned as "abc". Whitespace-only input shows a toast and
	 * leaves the activity open.
	 */
	private void search(String keyValue) {
		String s=keyValue.trim();
		if(!s.equals("")){			
			//存储历史记录
			try{
				DbUtils dbUtils=SysUtil.getDb("FCAV3.CHDB");
				// Deleting rows with the same keyword before saving keeps one entry per keyword,
				// now with the latest searchTime, so it sorts first on the next load.
				dbUtils.delete(EIAPSearchHistoryBean.class, WhereBuilder.b("keyWord", "=", s));
				EIAPSearchHistoryBean historyBean=new EIAPSearchHistoryBean();
				historyBean.setKeyWord(s);
				historyBean.setSearchTime(new Date());
				dbUtils.save(historyBean);
			}catch(Exception e){
				// A database failure is only logged; the keyword is still returned to the caller.
				e.printStackTrace();
			}
			
			Intent intent = new Intent();
			intent.putExtra("KeyValue", s);
			
			// The caller receives result code 3 and reads the trimmed keyword from the "KeyValue"
			// extra.
			setResult(3, intent);
			finish();
				
		}else{
			Toast.makeText(this, "请输入关键字！", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Shows one row per history bean with its keyword, reusing recycled rows through a ViewHolder
	 * kept in the view tag.
	 */
	private class HistoryAdapter extends BaseAdapter{

		List<EIAPSearchHistoryBean> list;
		Context context;
		
		
		public HistoryAdapter(List<EIAPSearchHistoryBean> list, Context context) {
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
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// New rows are inflated only when there is no recycled view; the tag set here is also
			// what the item click listener casts and reads.
			if(convertView==null){
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.fca_listitem_search, null);
				holder.keyword=(TextView)convertView.findViewById(R.id.fca_search_history);
				
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			holder.keyword.setText(list.get(position).getKeyWord());
			
			
			return convertView;
		}
		
		class ViewHolder{
			private TextView keyword;
		}
	}
	
}
