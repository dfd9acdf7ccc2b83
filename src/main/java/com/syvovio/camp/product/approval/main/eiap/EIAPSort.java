/*
 * Lets the user pick a business entity type from a list fetched from the server and returns the
 * choice to the calling activity. onCreate seeds the list with a catch-all entry whose type id is
 * empty, then LoadSort sends a GET carrying the saved token. On success it appends one
 * EIAPSortBean per returned object, writes the sum of their work counts into the catch-all entry
 * and binds a SortAdapter over that same list. Tapping a row finishes with result code 2 plus the
 * chosen type's id and name; the back icon and the back key just finish with the push-up
 * animation.
 */
package com.syvovio.camp.product.approval.main.eiap;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syvovio.camp.R;
import com.syvovio.camp.common.base.BaseActivity;
import com.syvovio.camp.common.utils.SysUtil;
import com.syvovio.camp.product.approval.utils.NetWorkUtil;
import com.syvovio.camp.product.approval.utils.ToolUtils;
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

public class EIAPSort extends BaseActivity {
	@ViewInject(R.id.iv_back)
	private ImageView back;
	@ViewInject(R.id.ll_eiap_sort_progressbar)
	private LinearLayout ll_progressbar;
	@ViewInject(R.id.eiap_sort_list)
	private ListView sort_listview;
	private SortAdapter sortadapter;
	/**
	 * Index 0 always holds the catch-all entry from onCreate, and server entries follow in
	 * response order. SortAdapter keeps this same list object.
	 */
	private List<EIAPSortBean> list;
	private SharedPreferences sharedPreferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.approve_eiap_sort);
		sharedPreferences = getSharedPreferences("Approval_Mobile_Shared",
				MODE_PRIVATE);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
			}
		});
		// 添加默认项（全部分类）
		EIAPSortBean sortAll = new EIAPSortBean();
		// The empty id and type id mark the catch-all entry, so selecting it returns an empty
		// EntityTypeId. Its count starts at 0 and is replaced by the total only when the whole
		// response parses.
		sortAll.setId("");
		sortAll.setBusinessEntityTypeName("全部分类");
		sortAll.setBusinessEntityTypeId("");
		sortAll.setWorkCount("0");
		list = new ArrayList<EIAPSortBean>();
		list.add(sortAll);
		// LoadSort only starts the request and the list is filled later in the callback, so the
		// size logged next is still 1.
		LoadSort();
		LogUtils.i("list长度：" + list.size());

		sort_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				LogUtils.i("分类EntityTypeId："
						+ list.get(position).getBusinessEntityTypeId());
				Intent intent = new Intent();
				intent.putExtra("EntityTypeId", list.get(position)
						.getBusinessEntityTypeId());
				intent.putExtra("EntityTypeName", list.get(position)
						.getBusinessEntityTypeName());
				// Result code 2 carries the selection back to the caller; the catch-all entry
				// sends an empty EntityTypeId together with its display name.
				setResult(2, intent);
				finish();
				overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Shows the progress bar, then either warns and stops when offline or sends the type request.
	 * The offline path and both callbacks hide the bar again.
	 */
	private void LoadSort() {
		ll_progressbar.setVisibility(View.VISIBLE);
		if (!NetWorkUtil.isConnect(this)) {
			ll_progressbar.setVisibility(View.GONE);
			Toast.makeText(this, R.string.exception_network, Toast.LENGTH_SHORT)
					.show();
		} else {
			HttpUtils httpUtils = new HttpUtils();
			JSONObject json = new JSONObject();
			ToolUtils tu= new ToolUtils();
			RequestParams params = tu.getParams();
			// The token saved in shared preferences is sent as a header; if none was stored, an
			// empty string is sent.
			params.addHeader("token",sharedPreferences.getString("token",""));
			// Logs only whether a token is present, not its value.
			LogUtils.i("sort token set:" + (sharedPreferences.getString("token", "").length() > 0));
			httpUtils.send(HttpRequest.HttpMethod.GET, SysUtil.getUrl("eiap_getType"),
					params, new RequestCallBack<String>() {

						@Override
						public void onFailure(HttpException error, String msg) {
							LogUtils.i("获取分类失败");
							error.printStackTrace();
							// Codes 400 and 401 get the load-failed toast; any other code gets the
							// server-error toast.
							if (error.getExceptionCode() == 400
									|| error.getExceptionCode() == 401) {
								Toast.makeText(EIAPSort.this, "获取分类失败！",
										Toast.LENGTH_SHORT).show();
								ll_progressbar.setVisibility(View.GONE);
							} else {
								Toast.makeText(EIAPSort.this, "服务器访问出错！",
										Toast.LENGTH_SHORT).show();
								ll_progressbar.setVisibility(View.GONE);
							}
						}

						@Override
						public void onSuccess(ResponseInfo<String> response) {
							LogUtils.i("获取分类中");
							try {
								String result = response.result;
								LogUtils.i("分类:" + result);
								// The body must be a JSON array; anything else throws and ends in
								// the catch below.
								JSONArray jsonarray = JSONArray
										.parseArray(result);
								int totalnum = 0;
								for (int i = 0; i < jsonarray.size(); i++) {
									JSONObject json = jsonarray
											.getJSONObject(i);
									EIAPSortBean sortbean = new EIAPSortBean();
									sortbean.setId(json.getString("$id"));
									sortbean.setBusinessEntityTypeId(json
											.getString("BusinessEntityTypeId"));
									sortbean.setBusinessEntityTypeName(json
											.getString("BusinessEntityTypeName"));
									sortbean.setWorkCount(json
											.getString("WorkCount"));
									// WorkCount must parse as an int. Example: counts "3" and "5"
									// give a total of 8 for the catch-all entry. A non-numeric
									// value throws, leaving the entries added so far in the list
									// and the catch-all count at 0.
									totalnum+=Integer.parseInt(json
											.getString("WorkCount"));
									;//累加全部分类项的数量
									LogUtils.i(sortbean
											.getBusinessEntityTypeName());
									list.add(sortbean);
								}
								// Index 0 is the catch-all entry added in onCreate.
								list.get(0).setWorkCount(""+totalnum);
							} catch (Exception e) {
								Toast.makeText(EIAPSort.this, "获取分类失败！",
										Toast.LENGTH_SHORT).show();
								e.printStackTrace();
							}
							// This runs after the try, so the list is bound even when parsing
							// failed and shows whatever entries were added before the failure.
							sortadapter = new SortAdapter(list, context);
							sort_listview.setAdapter(sortadapter);// 更新sort_listview;

							ll_progressbar.setVisibility(View.GONE);
							((SortAdapter) sort_listview.getAdapter())
									.notifyDataSetChanged();
						}
					});
		}
	}

	private class SortAdapter extends BaseAdapter {
		List<EIAPSortBean> list;
		Context context;

		public SortAdapter(List<EIAPSortBean> list, Context context) {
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

		/**
		 * Inflates a row only when there is no view to recycle and stores its two text views in a
		 * ViewHolder tag. Recycled rows reuse that holder and only get new text.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh;
			if (convertView == null) {
				vh = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.approve_list_item_eiap_sort, null);
				vh.sort = (TextView) convertView.findViewById(R.id.eiap_sort_name);
				vh.num = (TextView) convertView.findViewById(R.id.eiap_sort_num);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			vh.sort.setText(list.get(position).getBusinessEntityTypeName());
			vh.num.setText("当前数据数：" + list.get(position).getWorkCount());

			return convertView;
		}

		class ViewHolder {
			private TextView sort;
			private TextView num;
		}
	}
}
