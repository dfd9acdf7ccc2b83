/*
 * Lets the user type or pick a keyword for searching approval items and returns it to the caller
 * with result code 3. Past keywords are stored as EIAPSearchHistoryBean rows in a local database.
 * onCreate shows the ten most recent. search() deletes rows that already hold the keyword and
 * saves it again with the current time, so a repeated keyword moves to the top instead of
 * appearing twice. The clear button empties both the table and the shown list.
 */
package com.syvovio.camp.product.approval.main.eiap;

import android.annotation.SuppressLint;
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
import com.syvovio.camp.product.approval.utils.MyListView;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EIAPSearch extends BaseActivity {
	@ViewInject(R.id.iv_back)
	private ImageView back;
	@ViewInject(R.id.eiap_btn_search)
	private Button btn_search;
	@ViewInject(R.id.eiap_btn_clear_history)
	private Button btn_clear;
	@ViewInject(R.id.eiap_edt_serach)
	private EditText edt_serach;
	@ViewInject(R.id.eiap_search_list)
	private MyListView history_listview;
	@ViewInject(R.id.eiap_search_divider)
	private View divider;
	@ViewInject(R.id.eiap_btn_clearinput)
	private ImageButton btn_clearinput;
	/**
	 * The adapter holds this same list, so changing it and calling notifyDataSetChanged refreshes
	 * the list view.
	 */
	private List<EIAPSearchHistoryBean> listhistory;
	private historyAdapter adapter;

	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.approve_eiap_search);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		listhistory = new ArrayList<EIAPSearchHistoryBean>();
		adapter = new historyAdapter(listhistory, context);
		history_listview.setAdapter(adapter);
		List<EIAPSearchHistoryBean> listtemp;
		try {
			// The true flag sorts by searchTime in descending order, newest first, and at most 10
			// rows are loaded; older rows stay in the table but are not shown.
			listtemp = SysUtil.getDb("ApprovalV3.CHDB").findAll(
					Selector.from(EIAPSearchHistoryBean.class)
							.orderBy("searchTime", true).limit(10));
			listhistory.addAll(listtemp);
			// The divider and clear button appear only when there is history to clear.
			if (listhistory.size() > 0) {
				adapter.notifyDataSetChanged();
				divider.setVisibility(View.VISIBLE);
				btn_clear.setVisibility(View.VISIBLE);
			} else {
				divider.setVisibility(View.GONE);
				btn_clear.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// 删除全部历史纪录
		btn_clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					listhistory.clear();
					DbUtils db = SysUtil.getDb("ApprovalV3.CHDB");
					db.deleteAll(EIAPSearchHistoryBean.class);
					adapter.notifyDataSetChanged();
					divider.setVisibility(View.GONE);
					btn_clear.setVisibility(View.GONE);
				} catch (DbException e) {
					e.printStackTrace();
				}
			}
		});
		// 点击搜索按钮
		btn_search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String keyValue = edt_serach.getText().toString();
				search(keyValue);
			}
		});
		// 点击历史记录进行搜索
		history_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The keyword is read from the tapped row's view holder text rather than looked up
				// in listhistory.
				historyAdapter.ViewHolder holder = (historyAdapter.ViewHolder) view.getTag();
				String keyValue = holder.keyword.getText().toString();
				search(keyValue);

			}
		});
		// 输入框内输入内容时，显示右侧的清除button
		TextWatcher watcher = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The clear-input button shows whenever the field has text, and its listener is
				// attached again on every change.
				if (edt_serach.getText().toString() != null
						&& !edt_serach.getText().toString().equals("")) {
					btn_clearinput.setVisibility(View.VISIBLE);
					// 设置输入框右侧按钮的点击事件
					btn_clearinput.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							edt_serach.setText("");
						}
					});
				} else {
					btn_clearinput.setVisibility(View.GONE);
				}

			}
		};
		edt_serach.addTextChangedListener(watcher);
	}

	/**
	 * Trims the keyword; blank input only shows a toast. Otherwise it replaces any stored row for
	 * the same keyword with a new one stamped now, then returns the trimmed keyword in extra
	 * "KeyValue" with result code 3 and finishes. For example, "  abc " is stored and returned as
	 * "abc". A database error is only logged and does not stop the result.
	 */
	private void search(String keyValue) {
		String s = keyValue.trim();
		if (!s.equals("")) {
			try {
				// 当关键字已经存在时删除表数据，确保没有同样的关键字
				DbUtils dbUtils = SysUtil.getDb("ApprovalV3.CHDB");
				dbUtils.delete(EIAPSearchHistoryBean.class,
						WhereBuilder.b("keyWord", "=", s));
				// 保存历史纪录
				EIAPSearchHistoryBean historyBean = new EIAPSearchHistoryBean();
				historyBean.setKeyWord(s);
				historyBean.setSearchTime(new Date());
				dbUtils.save(historyBean);
			} catch (Exception e) {
				e.printStackTrace();
			}
			Intent intent = new Intent();
			intent.putExtra("KeyValue", s);
			setResult(3, intent);
			finish();
		} else {
			Toast.makeText(EIAPSearch.this, "请输入关键字！", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Renders each bean's keyword in a recycled row and stores the ViewHolder as the view tag,
	 * which the item click handler reads back.
	 */
	private class historyAdapter extends BaseAdapter {
		Context context;
		List<EIAPSearchHistoryBean> list;

		public historyAdapter(List<EIAPSearchHistoryBean> list, Context context) {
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
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.approve_list_item_eiap_search, null);
				holder.keyword = (TextView) convertView
						.findViewById(R.id.eiap_search_history);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.keyword.setText(list.get(position).getKeyWord());
			return convertView;
		}

		class ViewHolder {
			private TextView keyword;
		}
	}

}
