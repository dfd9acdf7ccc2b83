/*
 * Shows the user's label groups in a pull-to-refresh list, read from the local database when
 * offline and from the server when connected. onCreate wires the buttons and starts a header
 * refresh, whose listener clears the list and calls getGroupList. A successful fetch replaces the
 * stored AllLabelBean rows and builds a LabelGroupAdapter over the parsed items. LoadBitmap then
 * runs one background task per group member to fetch an avatar or draw a lettered placeholder, and
 * posts each bitmap to the main thread, where it is added to bitcache and the list redrawn.
 * Tapping a row opens EditLabelGroupActivity, and result code 10 from a launched screen triggers
 * another refresh.
 */
package com.syvovio.camp.product.phonebook.main.label;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syvovio.camp.R;
import com.syvovio.camp.common.base.BaseActivity;
import com.syvovio.camp.common.modules.PullToRefreshView;
import com.syvovio.camp.common.utils.SysUtil;
import com.syvovio.camp.kcore.utils.NetWorkUtil;
import com.syvovio.camp.product.phonebook.bean.AllLabelBean;
import com.syvovio.camp.product.phonebook.widget.CircularImageView;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LabelGroupListActivity extends BaseActivity implements
		OnClickListener {
	@ViewInject(R.id.iv_back)
	private ImageView back;
	@ViewInject(R.id.btn_addgroup)
	private ImageButton btn_addgroup;
	@ViewInject(R.id.btn_newlabel)
	private Button btn_newlabel;
	@ViewInject(R.id.pullToRefreshView)
	private PullToRefreshView pullToRefreshView;
	@ViewInject(R.id.tv_errormsg)
	private TextView tv_errormsg;
	@ViewInject(R.id.lv_labelgroup)
	private ListView lv_labelgroup;
	@ViewInject(R.id.divider)
	private View divider;
	/**
	 * Rows parsed from the server response; cleared on each pull refresh and appended to in
	 * onSuccess, so it backs the adapter only on the online path.
	 */
	private List<AllLabelBean> list_labelgroup;
	/**
	 * Rows read from the local database; onSuccess clears and refills it with the same beans so
	 * that saveAll stores exactly the fetched groups.
	 */
	private List<AllLabelBean> list_db;
	private String userId;
	private String getlisturl;
	/**
	 * Background colors for placeholder avatars, chosen by numeric openId modulo the array length,
	 * e.g. openId 14 gives index 14 % 6 = 2.
	 */
	private static int[] colors = { -9388809, -6953500, -93006,
			-7087517, -211392, -3371009
	};
	/**
	 * Created on the main thread; avatar tasks post through it so bitcache and the adapter are
	 * changed only on that thread.
	 */
	private Handler handler = new Handler();
	/**
	 * At most ten avatar downloads run at once and further tasks wait in the queue.
	 */
	private ExecutorService executorService = Executors.newFixedThreadPool(10);
	@ViewInject(R.id.ll_nolabellist)
     private LinearLayout ll_nolabellist;
	@ViewInject(R.id.btn_refreash)
	private Button btn_refreash;
	/**
	 * Maps a row position to the avatars collected so far for that group; a null value makes
	 * getView show the default head image.
	 */
	private Map<Integer, ArrayList<Bitmap>> bitcache;
	@ViewInject(R.id.ll_loadfailed)
     private LinearLayout ll_loadfailed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pb_activity_labelgrouplist);
		// Falls back to an empty string when no user id is stored, and that value is still put
		// into the URL.
		userId = SysUtil.getSp(this).getString("USER_ID", "");
		getlisturl = SysUtil.getUrl("get_labelgrouplist").replace("{openId}",
				userId);
		list_labelgroup = new ArrayList<AllLabelBean>();
		list_db = new ArrayList<AllLabelBean>();
		bitcache = new HashMap<Integer, ArrayList<Bitmap>>();
		back.setOnClickListener(this);
		btn_addgroup.setOnClickListener(this);
		btn_newlabel.setOnClickListener(this);
		btn_refreash.setOnClickListener(this);
		pullToRefreshView.setEnablePullLoadMoreDataStatus(false);
		pullToRefreshView
				.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {
					@Override
					public void onHeaderRefresh(PullToRefreshView view) {
						// onSuccess appends to list_labelgroup rather than replacing it, so
						// clearing here keeps a second refresh from duplicating rows; the notify
						// keeps the list in step with the emptied data.
						list_labelgroup.clear();
						if (groupAdapter != null) {
							groupAdapter.notifyDataSetChanged();
						}
						getGroupList();
					}
				});
		// Runs the header refresh through the listener above, which starts the first load.
		pullToRefreshView.headerRefreshing();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.btn_addgroup:
		// Both buttons open the member picker with the create-label class name and flag true;
		// request code 1 routes its result to onActivityResult.
		case R.id.btn_newlabel:
			Intent intent = new Intent(LabelGroupListActivity.this,
					AddMemberActivity.class);
			intent.putExtra("activity",
					"com.syvovio.camp.product.phonebook.main.label.CreateLabelGroupActivity");
			intent.putExtra("flag", true);
			startActivityForResult(intent, 1);
			break;
		case R.id.btn_refreash:
			// The list is made visible again before refreshing; the failure view stays shown until
			// a later onSuccess hides it.
			pullToRefreshView.setVisibility(View.VISIBLE);
			pullToRefreshView.headerRefreshing();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code 10 reloads the list; the request code is not checked.
		if (resultCode == 10) {
			pullToRefreshView.headerRefreshing();

		}
	}

	@Override
	protected void onDestroy() {
		// Drops queued avatar tasks and interrupts running ones once the activity goes away.
		executorService.shutdownNow();
		super.onDestroy();
	}

	private void getGroupList() {
		// 如果无网络连接，本地数据库中的信息，填充至标签组列表
		DbUtils dbUtils = SysUtil.getDb("PhoneBookV4.CHDB");
		try {
			list_db = dbUtils.findAll(AllLabelBean.class);
		} catch (DbException e1) {
			e1.printStackTrace();
		}
		// Three cases: offline with a null result shows the empty view, offline with stored rows
		// shows them, and online fetches from the server.
		if (!NetWorkUtil.isConnect(LabelGroupListActivity.this)
				&& list_db == null) {
			pullToRefreshView.setVisibility(View.GONE);
			ll_nolabellist.setVisibility(View.VISIBLE);
			btn_addgroup.setVisibility(View.GONE);
			Log.i("xyy", "111");

		} else if (!NetWorkUtil.isConnect(LabelGroupListActivity.this)
				&& list_db != null) {
			// An empty stored list gets the same empty view as a null one.
			if (list_db.size() == 0) {
				pullToRefreshView.setVisibility(View.GONE);
				ll_nolabellist.setVisibility(View.VISIBLE);
				btn_addgroup.setVisibility(View.GONE);
			} else {
				// Seeds every position with null so each row shows the default head until
				// LoadBitmap delivers images.
				for (int i = 0; i < list_db.size(); i++) {
					bitcache.put(i, null);
				}
				groupAdapter = new LabelGroupAdapter(context, list_db, bitcache);
				lv_labelgroup.setAdapter(groupAdapter);
				divider.setVisibility(View.VISIBLE);
				groupAdapter.notifyDataSetChanged();
				pullToRefreshView.onHeaderRefreshComplete();
				LoadBitmap(list_db);
				// 标签组列表，点击进入编辑标签组页面
				lv_labelgroup
						.setOnItemClickListener(new OnItemClickListener() {

							// position indexes list_db, the list this offline adapter was built
							// on.
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								Intent intent = new Intent(context,
										EditLabelGroupActivity.class);
								intent.putExtra("jsonarray", list_db
										.get(position).getAllContent());
								intent.putExtra("labelname", list_db
										.get(position).getName());
								intent.putExtra("labelid",
										list_db.get(position).getId());
								startActivityForResult(intent, 1);
							}
						});
				Log.i("xyy", "222");
			}

		} else if (NetWorkUtil.isConnect(LabelGroupListActivity.this)) {
			Log.i("xyy", "333");
			// The add button stays hidden until a non-empty response shows it.
			btn_addgroup.setVisibility(View.GONE);
			HttpUtils httpUtils = SysUtil.getHttpUtils();
			RequestParams params = new RequestParams();
			params.addHeader("Content-Type", "application/json");
			httpUtils.send(HttpMethod.GET, getlisturl, params,
					new RequestCallBack<String>() {

						@Override
						public void onFailure(HttpException arg0, String arg1) {
							// A failed request hides the list and shows the failure view that
							// holds the retry button.
							arg0.printStackTrace();
							LogUtils.i("code：" + arg0.getExceptionCode() + ",异常信息："
									+ arg1);
							Toast.makeText(LabelGroupListActivity.this,
									"获取标签组失败", Toast.LENGTH_LONG).show();
							pullToRefreshView.onHeaderRefreshComplete();
							pullToRefreshView.setVisibility(android.view.View.GONE);
							ll_loadfailed.setVisibility(View.VISIBLE);
						}

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							try {
								String result = responseInfo.result;
								Log.i("tag", "标签组：" + result);
								LogUtils.i("标签组：" + result);
								// A body that is not a JSON array, or is missing, ends in the
								// catch at the bottom and shows the failure view.
								JSONArray jsonArray = JSONArray
										.parseArray(result);
								ll_loadfailed.setVisibility(View.GONE);
								// An empty array shows the empty view; otherwise the list, divider
								// and add button are shown.
								if (jsonArray.size() == 0) {
									pullToRefreshView
											.setVisibility(android.view.View.GONE);
									ll_nolabellist
											.setVisibility(android.view.View.VISIBLE);
								} else {
									divider.setVisibility(View.VISIBLE);
									btn_addgroup
											.setVisibility(android.view.View.VISIBLE);
									pullToRefreshView
											.setVisibility(android.view.View.VISIBLE);
									ll_nolabellist
											.setVisibility(android.view.View.GONE);
								}
								// list_db can still be null here when the earlier database read
								// found nothing.
								if (list_db != null) {
									list_db.clear();
								} else {
									list_db = new ArrayList<AllLabelBean>();
								}
								// content and allContent are kept as JSON strings: LoadBitmap
								// later parses content for avatars, and allContent is handed to
								// the edit screen. A missing array makes toString throw, which
								// fails the whole load.
								for (int i = 0; i < jsonArray.size(); i++) {
									JSONObject object = jsonArray
											.getJSONObject(i);
									AllLabelBean labelGroup = new AllLabelBean();
									labelGroup.setId(object.getIntValue("id"));
									labelGroup.setName(object.getString("name"));
									labelGroup.setCount(object
											.getIntValue("count"));
									labelGroup.setContent(object.getJSONArray(
											"content").toString());
									labelGroup.setAllContent(object
											.getJSONArray("allContent")
											.toString());
									list_labelgroup.add(labelGroup);
									// The same bean instance goes into both lists.
									list_db.add(labelGroup);
								}
								DbUtils dbUtils = SysUtil
										.getDb("PhoneBookV4.CHDB");
								try {
									// Replaces the stored table with the fetched groups; a
									// database error is only logged and the list is still shown.
									dbUtils.createTableIfNotExist(AllLabelBean.class);
									dbUtils.deleteAll(AllLabelBean.class);
									dbUtils.saveAll(list_db);
									Log.i("xyy", "555");
								} catch (DbException e) {
									e.printStackTrace();
								}
								for (int i = 0; i < list_labelgroup.size(); i++) {
									bitcache.put(i, null);
								}
								// Each load builds a new adapter, which LoadBitmap captures so
								// that results from earlier loads can be recognised and dropped.
								groupAdapter = new LabelGroupAdapter(context,
										list_labelgroup, bitcache);
								lv_labelgroup.setAdapter(groupAdapter);
								groupAdapter.notifyDataSetChanged();
								pullToRefreshView.onHeaderRefreshComplete();
								LoadBitmap(list_labelgroup);

								// 标签组列表，点击进入编辑标签组页面
								lv_labelgroup
										.setOnItemClickListener(new OnItemClickListener() {

											@Override
											public void onItemClick(
													AdapterView<?> arg0,
													View arg1, int arg2,
													long arg3) {
												Intent intent = new Intent(
														context,
														EditLabelGroupActivity.class);
												intent.putExtra("jsonarray",
														list_labelgroup
																.get(arg2)
																.getAllContent()
																.toString());
												intent.putExtra("labelname",
														list_labelgroup
																.get(arg2)
																.getName());
												intent.putExtra("labelid",
														list_labelgroup
																.get(arg2)
																.getId());
												startActivityForResult(intent,
														1);
											}
										});
							} catch (Exception e) {
								e.printStackTrace();
								pullToRefreshView.onHeaderRefreshComplete();
								pullToRefreshView.setVisibility(android.view.View.GONE);
								ll_loadfailed.setVisibility(View.VISIBLE);
							}

						}
					});
		}

	}

	/**
	 * Renders each group's name, member count and a circular collage of the bitmaps held for its
	 * position in the shared cache.
	 */
	private class LabelGroupAdapter extends BaseAdapter {
		private Context context;
		/**
		 * The same map instance as the activity's bitcache, so posted avatars appear on the next
		 * getView.
		 */
		private Map<Integer, ArrayList<Bitmap>> cache = null;
		List<AllLabelBean> list;

		public LabelGroupAdapter(Context context, List<AllLabelBean> list,
				Map<Integer, ArrayList<Bitmap>> cache) {
			this.list = list;
			this.context = context;
			this.cache = cache;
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

		class ViewHolder {
			private CircularImageView im_icongroup;
			private TextView tv_groupname;
			private TextView tv_count;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Inflates a row once and keeps its views in a ViewHolder tag so that recycled rows
			// skip findViewById.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.pb_listitem_labelgroup, null);
				holder.im_icongroup = (CircularImageView) convertView
						.findViewById(R.id.im_icongroup);
				holder.tv_groupname = (TextView) convertView
						.findViewById(R.id.tv_groupname);
				holder.tv_count = (TextView) convertView
						.findViewById(R.id.tv_count);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();

			}
			holder.tv_groupname.setText(list.get(position).getName());
			holder.tv_count.setText(list.get(position).getCount() + "人");
			// With no cached bitmaps the default head resource is decoded again for every bind.
			if (cache.get(position) == null) {
				ArrayList<Bitmap> mBmps = new ArrayList<Bitmap>();
				mBmps.add(BitmapFactory.decodeResource(getResources(),
						R.drawable.user_head));
				holder.im_icongroup.setImageBitmaps(mBmps);
			} else {
				holder.im_icongroup.setImageBitmaps(cache.get(position));
			}
			return convertView;
		}
	}

	private LabelGroupAdapter groupAdapter;

	// 为每个标签组的成员加载头像，加载失败时用成员名生成默认头像
	private void LoadBitmap(final List<AllLabelBean> list) {
		// Holds the adapter current at this call; the posted check compares it with groupAdapter
		// so that bitmaps from a load replaced by a refresh are discarded.
		final LabelGroupAdapter adapter = groupAdapter;
		// The counter lives in a one-element array; position copies its value so that each task
		// keeps its own row index.
		for (final int[] i = { 0 }; i[0] < list.size(); i[0]++) {
			// One list per group, shared by all its member tasks; each finished task appends one
			// bitmap, so a three-member row grows from one to three images in completion order.
			final ArrayList<Bitmap> mBmps = new ArrayList<Bitmap>();
			final int position = i[0];
			final JSONArray json = JSONArray.parseArray(list.get(i[0])
					.getContent());
			for (int j = 0; j < json.size(); j++) {
				final JSONObject object = json.getJSONObject(j);
				final String openId = object.getString("openId");
				final String name = object.getString("name");
				executorService.submit(new Runnable() {

					@Override
					public void run() {

						final HashMap<String, Bitmap> temp = new HashMap<String, Bitmap>();
						InputStream in = null;
						try {
							// replaceAll takes a regex, hence the escaped braces around userId.
							String uri = SysUtil.getUrl("ssocucavatar")
									.replaceAll("\\{userId\\}", openId);
							in = new URL(uri).openStream();
							// If the stream cannot be decoded, createFromStream returns null and
							// drawableToBitmap throws, which also leads to the placeholder branch.
							temp.put("bitmap",
									drawableToBitmap(Drawable
											.createFromStream(
													in,
													"src")));
						} catch (Exception e) {
							// Any download or decode failure produces a 90 by 90 placeholder
							// instead.
							final Bitmap bitmaps;
							final int ww = 90;
							final int hh = 90;
							bitmaps = Bitmap
									.createBitmap(ww, hh, Config.ARGB_8888);
							Canvas canvas = new Canvas(bitmaps);
							// A non-numeric openId throws NumberFormatException and a negative one
							// gives a negative index; both fall back to the first color.
							try {
								canvas.drawColor(colors[Integer
										.parseInt(openId) % colors.length]);
							} catch (Exception e1) {
								canvas.drawColor(colors[0]);
							}
							Paint paint = new Paint();
							paint.setTextSize(30);
							// 字体
							paint.setTypeface(Typeface.DEFAULT);
							// 字体颜色
							paint.setColor(Color.WHITE);
							// 水平居中
							paint.setTextAlign(Align.CENTER);
							paint.setAntiAlias(true);// 设置画笔的锯齿效果
							canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
									Paint.ANTI_ALIAS_FLAG
											| Paint.FILTER_BITMAP_FLAG));

							// Draws the last two characters of the name, or the whole name if
							// shorter, centred at x 45 (half the width) on baseline 56; e.g. a
							// four-character name shows its final two.
							canvas.drawText(name.length() >= 2 ? name
									.substring(name.length() - 2) : name, 45,
									56, paint);
							canvas.save(Canvas.ALL_SAVE_FLAG);
							canvas.restore();
							final Bitmap b = bitmaps;
							temp.put("bitmap", b);
						} finally {
							if (in != null) {
								try {
									in.close();
								} catch (IOException e2) {
									e2.printStackTrace();
								}
							}
						}
						// The bitmap is handed to the main thread, since bitcache and the adapter
						// are only changed there.
						handler.post(new Runnable() {

							@Override
							public void run() {
								if (adapter != groupAdapter) {
									return;
								}
								mBmps.add(temp.get("bitmap"));
								Log.i("tag", "mBmps.size():" + mBmps.size());
								// Re-puts the same growing list so the row shows every avatar
								// finished so far.
								bitcache.put(position, mBmps);
								groupAdapter.notifyDataSetChanged();
							}
						});
					}
				});
			}
		}
	}

	// 从Drawable获取Bitmap
	public static Bitmap drawableToBitmap(Drawable drawable) {
		// Bitmap.createBitmap throws for a width or height of zero or less, such as the -1 a
		// drawable without an intrinsic size reports; in LoadBitmap that leads to the placeholder.
		int w = drawable.getIntrinsicWidth();
		int h = drawable.getIntrinsicHeight();
		// Non-opaque drawables get ARGB_8888 to keep alpha; opaque ones use RGB_565, which takes
		// half the memory.
		Bitmap bitmap = Bitmap.createBitmap(w, h,
				drawable.getOpacity() != PixelFormat.OPAQUE ? Config.ARGB_8888
						: Config.RGB_565);
		Canvas canvas = new Canvas(bitmap);
		// Without bounds the drawable would draw into an empty rectangle and leave the bitmap
		// blank.
		drawable.setBounds(0, 0, w, h);
		drawable.draw(canvas);

		return bitmap;
	}
}
