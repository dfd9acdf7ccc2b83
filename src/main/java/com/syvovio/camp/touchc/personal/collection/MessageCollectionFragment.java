/*
 * Shows the current user's saved special messages from the local database as a pull-to-refresh
 * list loaded ten rows at a time. onCreateView builds the list and adapter, registers the header
 * and footer listeners, then starts a header refresh. Each refresh runs getCollectionFromDB, which
 * fills the list field that the adapter reads directly. Tapping a row with a link opens
 * SpecialMsgActivity with the row's fields as extras. The row's delete button removes it from the
 * database and the list, then reloads from page zero.
 */
package com.syvovio.camp.touchc.personal.collection;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.syvovio.camp.R;
import com.syvovio.camp.common.base.BaseFragment;
import com.syvovio.camp.common.modules.PullToRefreshView;
import com.syvovio.camp.common.utils.SysUtil;
import com.syvovio.camp.touchc.messagebox.SpecialMsgActivity;
import com.syvovio.camp.touchc.messagebox.SpecialMsgBean;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的消息
 */

public class MessageCollectionFragment extends BaseFragment {
	@ViewInject(R.id.lv_messagecollection)
	private ListView listview;
	@ViewInject(R.id.pullToRefreshView)
	private PullToRefreshView pullToRefreshView;
	@ViewInject(R.id.txt_tip)
	private TextView txt_tip;
	private SharedPreferences sp;
	/**
	 * Read from the CLOUD_USER_ID preference, defaulting to "0", and matched against the cId
	 * column so that only this user's rows are listed.
	 */
	private String cid; // 客户编号
	/**
	 * Zero-based page index with ten rows per page, so the query offset is page * 10.
	 */
	private int page = 0; // 当前页
	/**
	 * The adapter is given this same instance, so rows added or removed here appear after
	 * notifyDataSetChanged.
	 */
	List<SpecialMsgBean> list;
	private Intent intent;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = onCreateView(inflater, R.layout.tc_fragment_messagecollection);
		sp = SysUtil.getSp(context);
		cid = sp.getString("CLOUD_USER_ID", "0");
		list = new ArrayList<SpecialMsgBean>();
		listview.setAdapter(new MessageCollectionAdapter(list, context));
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				SpecialMsgBean msgBean = list.get(position);
				String hreUrl = msgBean.getHrefUrl();
				// Rows whose hrefUrl is null or empty have no detail page and only show a toast.
				if(hreUrl != null && !hreUrl.equals("")){
					Intent intent = new Intent(context, SpecialMsgActivity.class);
					intent.putExtra("id", msgBean.getId());
					intent.putExtra("title", msgBean.getTitle());
					intent.putExtra("pictureUrl", msgBean.getPictureUrl());
					intent.putExtra("content", msgBean.getContent());
					intent.putExtra("hrefUrl", msgBean.getHrefUrl());
					intent.putExtra("published", msgBean.getPublished());
					intent.putExtra("updateTime", msgBean.getUpdateTime());
					intent.putExtra("name", msgBean.getName());
					intent.putExtra("specialId", msgBean.getSpecialId());
					intent.putExtra("nTitle", "我的收藏");
					context.startActivity(intent);
					((Activity) context).overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				}else{
					LogUtils.i("没有连接地址");
					Toast.makeText(context, "无详情页",Toast.LENGTH_SHORT).show();
				}
				
				
			}
		});
		
		addListner();
		// The header listener must already be registered by addListner above, or this first load
		// would not run.
		pullToRefreshView.headerRefreshing();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Each resume reloads from page zero. MyCollectionActivity also calls this directly when
		// its message tab is chosen again.
		pullToRefreshView.headerRefreshing();
	}

	private void addListner() {
		pullToRefreshView
				.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {
					@Override
					public void onHeaderRefresh(PullToRefreshView view) {
						// Resetting to page zero makes getCollectionFromDB clear the list before
						// adding, so the list is rebuilt rather than appended to.
						page = 0;
						getCollectionFromDB();
					}
				});
		pullToRefreshView.setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {
					@Override
					public void onFooterRefresh(PullToRefreshView view) {
						// Appends the next page. With page 0 showing rows 1 to 10, this sets page
						// to 1, offset 10, and adds rows 11 to 20.
						page++;
						getCollectionFromDB();
					}
				});
	}

	/**
	 * 获取收藏信息
	 */
	private void getCollectionFromDB(){
		try {
			// Any failure, including a DbException, is only printed and leaves the list unchanged.
			// The refresh indicators below are still closed.
			DbUtils db = SysUtil.getDb("TouchCV3.CHDB");
			// In xUtils, passing true to orderBy sorts storeTime in descending order, and
			// limit/offset take one ten-row slice.
			List<SpecialMsgBean> list2 = db
					.findAll(Selector.from(SpecialMsgBean.class)
							.where("cId", "=", cid).limit(10)
							.offset(page * 10).orderBy("storeTime", true));
			// Only a page-zero load clears the list. Later pages are appended after the rows
			// already shown.
			if (page == 0) {
				list.clear();
			}
			list.addAll(list2);
			((MessageCollectionAdapter) listview.getAdapter())
					.notifyDataSetChanged();
			// The tip is visible only when nothing has been loaded, for example when this user has
			// no saved messages.
			if (listview.getAdapter().getCount() == 0) {
				txt_tip.setVisibility(View.VISIBLE);
			} else {
				txt_tip.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Both indicators are closed after 500 ms, because this method runs for either a header or
		// a footer refresh.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				pullToRefreshView.onHeaderRefreshComplete();
				pullToRefreshView.onFooterRefreshComplete();
			}
		}, 500);
		
	}
	
	/**
	 * Binds the fragment's list directly, so the fragment and the adapter always see the same
	 * rows.
	 */
	private class MessageCollectionAdapter extends BaseAdapter {
		Context context;
		List<SpecialMsgBean> data;

		public MessageCollectionAdapter(List<SpecialMsgBean> data, Context context) {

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
			// A new row inflates the layout and caches its child views in a ViewHolder set as the
			// tag. A recycled row reuses that holder.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.tc_messagecollection_speciallist_item, parent, false);
				holder.picture = (ImageView) convertView
						.findViewById(R.id.picturl);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.time = (TextView) convertView.findViewById(R.id.time);
				holder.content = (TextView) convertView.findViewById(R.id.content);
				holder.delete = (TextView) convertView.findViewById(R.id.delete);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final SpecialMsgBean info = data.get(position);
			holder.title.setText(info.getTitle());
			holder.time.setText(info.getUpdateTime());
			holder.content.setText(info.getContent());
			// 判断图片是否为空,图片不为空的情况下才加载图片
			String pictureUrl = info.getPictureUrl();
			// A null pictureUrl shows the default drawable. A non-null one is loaded
			// asynchronously into this row's image.
			if (pictureUrl != null) {
				BitmapUtils bitmap = new BitmapUtils(context);
				bitmap.display(holder.picture, pictureUrl,
						new BitmapLoadCallBack<View>() {

							@Override
							public void onLoadCompleted(View container,
									String uri, Bitmap bitmap,
									BitmapDisplayConfig config, BitmapLoadFrom from) {
								holder.picture.setImageBitmap(bitmap);
							}

							@Override
							public void onLoadFailed(View container, String uri,
									Drawable drawable) {
								LogUtils.i("图片加载失败" + uri);
								// On failure the default drawable is set as the background, not as
								// the image bitmap.
								holder.picture
										.setBackgroundResource(R.drawable.a_01);
							}
						});

			} else {
				holder.picture.setImageResource(R.drawable.a_01);
			}
			// The listener is set again on every bind, so a recycled row deletes the item at its
			// current position.
			holder.delete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						DbUtils dbUtils = SysUtil.getDb("TouchCV3.CHDB");
						// If the delete fails, the exception is only printed and the row is still
						// removed from the list below.
						dbUtils.delete(data.get(position));
					} catch (DbException e) {
						e.printStackTrace();
					}

					data.remove(position);
					MessageCollectionAdapter.this.notifyDataSetChanged();
					Toast.makeText(context, "取消收藏成功", Toast.LENGTH_SHORT).show();
					// Reloads page zero from the database, so the list again matches the stored
					// rows after the removal.
					pullToRefreshView.headerRefreshing();
				}
			});

			return convertView;
		}

		class ViewHolder {
			public ImageView picture;
			public TextView content;
			public TextView title;
			public TextView time;
			public TextView delete;
		}
	}

}
