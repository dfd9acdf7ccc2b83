/*
 * Lists batch-approval summaries for one business entity type passed in the intent. They are
 * fetched with a GET to fca_GetBatchToDoWorkSummaries, sending the token from FCA_Mobile_Shared as
 * a header. Each JSON element becomes an EIAPBatchBean in list_batch, and BatchAdapter renders it
 * as the task name plus the work count. Tapping a row opens FCABatchDetail for that row's flow and
 * task; when that screen returns result code 2, the list is cleared and reloaded.
 */
package com.syvovio.camp.product.fca.main;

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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syvovio.camp.R;
import com.syvovio.camp.common.base.BaseActivity;
import com.syvovio.camp.common.utils.SysUtil;
import com.syvovio.camp.product.approval.main.eiap.EIAPBatchBean;
import com.syvovio.camp.product.approval.utils.NetWorkUtil;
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

public class FCABatchList extends BaseActivity {

	@ViewInject(R.id.ll_fca_batch_progressbar)
	private LinearLayout ll_progressbar;
	@ViewInject(R.id.fca_batch_list)
	private ListView batch_listview;
	@ViewInject(R.id.iv_back)
	private ImageView back;

	private String businessEntityTypeId;
	private BatchAdapter batchAdapter;
	private List<EIAPBatchBean> list_batch;
	private SharedPreferences sharedPreferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.fca_batch);
		sharedPreferences = getSharedPreferences("FCA_Mobile_Shared", MODE_PRIVATE);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// Returns result code 4 with an empty intent to the starting activity.
				setResult(4, intent);
				finish();
			}
		});

		businessEntityTypeId = getIntent().getStringExtra("businessEntityTypeId");
		LogUtils.i(businessEntityTypeId);
		// This list is created once and wrapped by every BatchAdapter built later, so a reload
		// must clear it first or the rows would be appended twice.
		list_batch = new ArrayList<EIAPBatchBean>();

		LoadBatch(businessEntityTypeId);

		batch_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				Intent intent = new Intent(FCABatchList.this,
						FCABatchDetail.class);
				// The position indexes straight into list_batch, which matches the rows on screen
				// because the adapter wraps this same list.
				intent.putExtra("businessFlowId",
						list_batch.get(position).getBusinessFlowId());
				intent.putExtra("taskId", list_batch.get(position).getTaskId());
				intent.putExtra("TaskName", list_batch.get(position).getTaskName());
				// Request code 1; onActivityResult checks only the result code, not this request
				// code.
				startActivityForResult(intent, 1);
			}

		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
									Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		LogUtils.i(resultCode + "");
		// The shared list is emptied and the current adapter notified, so stale rows disappear
		// before the new request finishes.
		if (resultCode == 2) {
			list_batch.clear();
			if (batchAdapter != null) {
				batchAdapter.notifyDataSetChanged();
			}
			LogUtils.i("list_batch.size"+list_batch.size()+"");
			LoadBatch(businessEntityTypeId);
		}
	}

	/**
	 * 加载数据
	 */
	private void LoadBatch(String businessEntityTypeId) {
		ll_progressbar.setVisibility(View.VISIBLE);
		// With no connection the spinner is hidden again and no request is sent, so after a
		// refresh the list stays empty.
		if (!NetWorkUtil.isConnect(this)) {
			ll_progressbar.setVisibility(View.GONE);
			Toast.makeText(this, "网络不给力，请检查网络连接！", Toast.LENGTH_SHORT).show();
		} else {
			HttpUtils httpUtils = new HttpUtils();
			RequestParams params = new RequestParams();
			params.addQueryStringParameter("businessEntityTypeId", businessEntityTypeId);
			params.addHeader("token", sharedPreferences.getString("token", ""));
			// The request is asynchronous, and both callbacks hide the progress bar.
			httpUtils.send(HttpRequest.HttpMethod.GET, SysUtil.getUrl("fca_GetBatchToDoWorkSummaries"), params,
					new RequestCallBack<String>() {
						@Override
						public void onFailure(HttpException exception, String msg) {
							LogUtils.i("获取批量审批失败");
							exception.printStackTrace();
							// Codes 400 and 401 get their own messages, and every other code gets
							// a generic server-access message; the progress bar is hidden in each
							// branch.
							if (exception.getExceptionCode() == 400) {
								Toast.makeText(FCABatchList.this, "获取数据失败！", Toast.LENGTH_LONG).show();
								ll_progressbar.setVisibility(View.GONE);
							} else if (exception.getExceptionCode() == 401) {
								Toast.makeText(FCABatchList.this, "你没有权限执行此操作，请先登录！",
										Toast.LENGTH_LONG).show();
								ll_progressbar.setVisibility(View.GONE);
							} else {
								Toast.makeText(FCABatchList.this, "服务器访问失败！", Toast.LENGTH_SHORT)
										.show();
								ll_progressbar.setVisibility(View.GONE);
							}
						}

						@Override
						public void onSuccess(ResponseInfo<String> arg0) {
							try {
								String result = arg0.result;
								LogUtils.i("批量审批数据:" + result);
								// The response must be a top-level JSON array. If parsing or any
								// element fails, the exception is caught after earlier elements
								// were already added, so a partial list is still shown.
								JSONArray jsonArray = JSONArray.parseArray(result);
								for (int i = 0; i < jsonArray.size(); i++) {
									EIAPBatchBean batchBean = new EIAPBatchBean();
									JSONObject jsonObject = jsonArray.getJSONObject(i);
									batchBean.setId(jsonObject.getString("$id"));
									batchBean.setBusinessFlowId(jsonObject
											.getString("BusinessFlowId"));
									batchBean.setBusinessFlowName(jsonObject.getString("BusinessFlowName"));
									batchBean.setNodeName(jsonObject.getString("NodeName"));
									batchBean.setTaskName(jsonObject.getString("TaskName"));
									batchBean.setTaskId(jsonObject.getString("TaskId"));
									// With fastjson, getIntValue gives 0 when WorkCount is absent,
									// so such rows show (0).
									batchBean.setWorkCount(jsonObject.getIntValue("WorkCount"));
									list_batch.add(batchBean);
								}
							} catch (Exception e) {
								Toast.makeText(FCABatchList.this, "获取数据失败！", Toast.LENGTH_SHORT).show();
								e.printStackTrace();
							}
							ll_progressbar.setVisibility(View.GONE);
							// A new adapter is built on every successful load, and each one wraps
							// the same list_batch instance.
							batchAdapter = new BatchAdapter(list_batch, context);
							batch_listview.setAdapter(batchAdapter);
							batchAdapter.notifyDataSetChanged();
						}

					});
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private class BatchAdapter extends BaseAdapter {

		Context context;
		List<EIAPBatchBean> list;

		public BatchAdapter(List<EIAPBatchBean> batchList,
									  Context context) {
			this.list = batchList;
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
			// Item ids are the row positions, so the same bean can get a different id after a
			// reload.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are recycled: a view and a ViewHolder are built only when convertView is null,
			// and otherwise the holder stored in the tag is reused.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.fca_listitem_batch, null);
				holder.batch = (TextView) convertView
						.findViewById(R.id.fca_batch_item);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// For a bean with task name Approve and work count 3, the row text is Approve(3).
			String batchitme = list.get(position).getTaskName() + "("
					+ list.get(position).getWorkCount()+")";
			holder.batch.setText(batchitme);

			return convertView;
		}

		class ViewHolder {
			private TextView batch;
		}
	}
}
