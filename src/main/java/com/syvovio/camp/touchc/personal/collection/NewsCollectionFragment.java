/*
 * Shows the current user's saved news items from the local database as a pull-to-refresh list
 * loaded ten rows at a time. Loading, paging and deletion follow the same steps as the message
 * collection: refreshes run getCollectionFromDB into a list shared with the adapter. Tapping a row
 * of type "class" starts the activity named by its action, with each key of its params JSON added
 * as a string extra. A row of type "web" only shows a toast, and rows of any other type do
 * nothing.
 */
package com.syvovio.camp.touchc.personal.collection;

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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.syvovio.camp.R;
import com.syvovio.camp.common.base.BaseFragment;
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
 * 新闻资讯
 */

public class NewsCollectionFragment extends BaseFragment {
	@ViewInject(R.id.lv_newscollection)
	private ListView listview;
	@ViewInject(R.id.pullToRefreshView)
	private PullToRefreshView pullToRefreshView;
	@ViewInject(R.id.txt_tip)
	private TextView txt_tip;
	private SharedPreferences sp;
	/**
	 * Read from the CLOUD_USER_ID preference, defaulting to "0", and matched against the cid
	 * column.
	 */
	private String cid; // 客户编号
	private int page = 0; // 当前页
	/**
	 * The adapter is given this same instance, so rows changed here appear after
	 * notifyDataSetChanged.
	 */
	List<NewsStoreBean> list;
	private Intent intent;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = onCreateView(inflater, R.layout.tc_fragment_newscollection);
		sp = SysUtil.getSp(context);
		cid = sp.getString("CLOUD_USER_ID", "0");
		list = new ArrayList<NewsStoreBean>();
		listview.setAdapter(new NewsCollectionAdapter(list, context));
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (list.get(position).getType().equals("class")) {
					// 获取指定类类型对象
					try {
						// getAction() must be a fully qualified class name. intent is a field, so
						// if the lookup fails, the click is ignored and nothing is started.
						intent = new Intent(context, Class
								.forName(list.get(position).getAction()));
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
						return;
					}
					try {
						// If the params JSON does not parse, the exception is caught below and the
						// activity is still started, just without extras.
						JSONObject js = new JSONObject(list.get(position)
								.getParamsJson());
						if (js instanceof JSONObject) {
							JSONObject jsonObject = js;
							// 遍历jsonObject数据，添加到intent
							Iterator<String> keyIter;
							try {
								keyIter = jsonObject.keys();
								while (keyIter.hasNext()) {
									String key = keyIter.next();
									// org.json getString turns non-string values into text, so
									// {"id":5} becomes the string extra "id" = "5".
									String value = jsonObject.getString(key);
									intent.putExtra(key, value);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					} catch (JSONException e1) {
						e1.printStackTrace();
					}

					// Reached whenever the class lookup succeeded, whether or not any extras were
					// added.
					startActivity(intent);
				} else if (list.get(position).getType().equals("web")) {
					Toast.makeText(context, "跳转类型为web", Toast.LENGTH_SHORT).show();
				}
			}
		});
		// The list was just created, so the tip stays visible until the first load fills it.
		if (listview.getAdapter().getCount() == 0) {
			txt_tip.setVisibility(View.VISIBLE);
		} else {
			txt_tip.setVisibility(View.GONE);
		}
		addListner();
		// Starts the first load. addListner must run before this so the header listener exists.
		pullToRefreshView.headerRefreshing();
		return view;
	}

	private void addListner() {
		pullToRefreshView
				.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {
					@Override
					public void onHeaderRefresh(PullToRefreshView view) {
						// Page zero makes getCollectionFromDB clear the list and rebuild it from
						// the first ten rows.
						page = 0;
						getCollectionFromDB();
					}
				});
		pullToRefreshView.setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {
					@Override
					public void onFooterRefresh(PullToRefreshView view) {
						// Appends the next ten rows. For example, page 2 reads with offset 20.
						page++;
						getCollectionFromDB();
					}
				});
	}

	/**
	 * 获取收藏信息
	 */
	private void getCollectionFromDB() {
		try {
			DbUtils db = SysUtil.getDb("TouchCV3.CHDB");
			// The filter column here is cid, while the message table uses cId. Results are in
			// descending storeTime order, ten per page.
			List<NewsStoreBean> list2 = db
					.findAll(Selector.from(NewsStoreBean.class)
							.where("cid", "=", cid).limit(10)
							.offset(page * 10).orderBy("storeTime", true));
			// Only a page-zero load clears the list. Later pages are appended.
			if (page == 0) {
				list.clear();
			}
			list.addAll(list2);
			((NewsCollectionAdapter) listview.getAdapter())
					.notifyDataSetChanged();
			if (listview.getAdapter().getCount() == 0) {
				txt_tip.setVisibility(View.VISIBLE);
			} else {
				txt_tip.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Both indicators are closed after 500 ms, because either a header or a footer refresh may
		// have started this load.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				pullToRefreshView.onHeaderRefreshComplete();
				pullToRefreshView.onFooterRefreshComplete();
			}
		}, 500);
	}

	private class NewsCollectionAdapter extends BaseAdapter {
		Context context;
		List<NewsStoreBean> data;

		public NewsCollectionAdapter(List<NewsStoreBean> data, Context context) {

			this.data = data;
			this.context = context;
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			// A new row inflates the layout and caches its views in a ViewHolder tag. A recycled
			// row reuses that holder.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.tc_newscollecttion_list_item, parent, false);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.time = (TextView) convertView.findViewById(R.id.time);
				holder.delete = (TextView) convertView.findViewById(R.id.delete);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final NewsStoreBean info = data.get(position);
			holder.title.setText(info.getNewsTitle());
			holder.time.setText(info.getNewsTime());
			// The listener is set again on every bind, so it always refers to the row's current
			// position.
			holder.delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						DbUtils db = SysUtil.getDb("TouchCV3.CHDB");
						// A DbException is only printed, and the row is still removed from the
						// in-memory list.
						db.delete(data.get(position));
					} catch (DbException e) {
						e.printStackTrace();
					}
					data.remove(position);
					NewsCollectionAdapter.this.notifyDataSetChanged();
					Toast.makeText(context, "取消收藏成功", Toast.LENGTH_SHORT).show();
					// Reloads page zero so the list matches the database after the deletion.
					pullToRefreshView.headerRefreshing();
				}
			});
			return convertView;
		}
		class ViewHolder {
			public TextView title;
			public TextView time;
			public TextView delete;
		}
	}

}
