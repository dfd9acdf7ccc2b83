/*
 * Shows the batch to-do summaries for one business entity type, which is taken from the intent
 * extra businessEntityTypeId. LoadBatch fetches them with a GET request and appends each JSON item
 * as an EIAPBatchBean to list_batch. The inner BatchAdapter reads that same list directly, so
 * changing the list and calling notifyDataSetChanged refreshes the ListView. Tapping a row opens a
 * detail screen for a result, and when that screen returns result code 2 the list is cleared and
 * loaded again. The back button returns result code 4 to the caller.
 */
package com.syvovio.camp.product.approval.main.eiap;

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

public class EIAPBatchList extends BaseActivity{
	/**
	 * These views are bound from the layout ids through the annotation rather than through
	 * findViewById.
	 */
	@ViewInject(R.id.eiap_batch_list)
	private ListView batch_listview;
	@ViewInject(R.id.iv_back)
	private ImageView back;
	@ViewInject(R.id.ll_eiap_batch_progressbar)
	private LinearLayout ll_progressbar;
	private BatchAdapter batchAdapter;
	/**
	 * The same instance is handed to BatchAdapter, so replacing it instead of changing it would
	 * leave the adapter showing the old list.
	 */
	private List<EIAPBatchBean> list_batch;
	private SharedPreferences sharedPreferences;
	private String businessEntityTypeId;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.approve_eiap_batch);
		
		sharedPreferences = getSharedPreferences("Approval_Mobile_Shared",
				Context.MODE_PRIVATE);
		
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent();  
				EIAPBatchList.this.setResult(4,i);  
				EIAPBatchList.this.finish();  
				
			}
		});
		businessEntityTypeId = getIntent().getStringExtra("businessEntityTypeId");
		LogUtils.i(businessEntityTypeId);
		list_batch = new ArrayList<EIAPBatchBean>();
		// context is inherited, not declared here, and the adapter uses it only to inflate rows.
		batchAdapter = new BatchAdapter(list_batch, context);
		batch_listview.setAdapter(batchAdapter);
		LoadBatch(businessEntityTypeId);
		
		batch_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent_batch_item = new Intent(EIAPBatchList.this, EIAPBatchDetail_old.class);
				// Positions map one to one onto list_batch because the adapter shows list.size()
				// rows in list order.
				intent_batch_item.putExtra("businessFlowId", list_batch.get(position).getBusinessFlowId());
				intent_batch_item.putExtra("taskId", list_batch.get(position).getTaskId());
				// The extra key TaskName is capitalized unlike the other two, so the receiving
				// screen must read it with that exact key.
				intent_batch_item.putExtra("TaskName", list_batch.get(position).getTaskName());
				startActivityForResult(intent_batch_item, 1);
			}
		});
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		LogUtils.i(""+resultCode);
		// Only result code 2 triggers a reload, whatever the request code. Clearing first matters
		// because onSuccess appends rather than replaces, so reloading without it would duplicate
		// every row.
		if (resultCode==2) {
			list_batch.clear();
			// Notifying right after clearing empties the view while the new request is pending.
			batchAdapter.notifyDataSetChanged();
			LogUtils.i("list_batch.size"+list_batch.size());
			LoadBatch(businessEntityTypeId);
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	private void LoadBatch(String businessEntityTypeId) {
		ll_progressbar.setVisibility(View.VISIBLE);
		// 判断是否有网络连接
		if (!NetWorkUtil.isConnect(this)) {
			ll_progressbar.setVisibility(View.GONE);
			Toast.makeText(this, R.string.exception_network,
					Toast.LENGTH_SHORT).show();
		} else {
			HttpUtils httpUtils = new HttpUtils();
			// 用HttpUtils发送请求
			RequestParams params = new RequestParams();
			params.addQueryStringParameter("businessEntityTypeId", businessEntityTypeId);
			// The token comes from the same store that StartActivity resets to empty at launch,
			// and a missing key also sends an empty header.
			params.addHeader("token", sharedPreferences.getString("token", ""));
			httpUtils.send(HttpRequest.HttpMethod.GET, SysUtil.getUrl("eiap_getBatchToDoWorkSummaries"), params,
					new RequestCallBack<String>() {
						@Override
						public void onFailure(HttpException queryBatch,
								String msg) {
							LogUtils.i("获取批量审批失败");
							queryBatch.printStackTrace();
							
							// Every branch hides the spinner and only the message differs: 400 and
							// 401 get their own text and every other code gets a generic one.
							if (queryBatch.getExceptionCode() == 400) {
		    					Toast.makeText(EIAPBatchList.this, "获取数据失败！", Toast.LENGTH_LONG).show();
		    					ll_progressbar.setVisibility(View.GONE);
		    				} else if (queryBatch.getExceptionCode() == 401) {
		    					Toast.makeText(EIAPBatchList.this, "你没有权限执行此操作，请先登录！", Toast.LENGTH_LONG).show();
		                    	ll_progressbar.setVisibility(View.GONE);
		    				} else {
		    					Toast.makeText(EIAPBatchList.this, "服务器访问出错！", Toast.LENGTH_SHORT).show();
		    					ll_progressbar.setVisibility(View.GONE);
		    				}

						}

						@Override
						public void onSuccess(ResponseInfo<String> queryBacth) {
							try {
								String SumeriesResult = queryBacth.result;
								LogUtils.i("批量审批数据:" + SumeriesResult);
								JSONArray result_query_batch = JSONArray
										.parseArray(SumeriesResult);
								// Each array element becomes one bean; a missing string key yields
								// null and a missing WorkCount yields 0.
								for (int i = 0; i < result_query_batch.size(); i++) {
									EIAPBatchBean batchBean = new EIAPBatchBean();
									
									JSONObject intem_batch = result_query_batch.getJSONObject(i);
									batchBean.setId(intem_batch.getString("$id"));
									batchBean.setBusinessFlowId(intem_batch.getString("BusinessFlowId"));
									batchBean.setBusinessFlowName(intem_batch.getString("BusinessFlowName"));
									batchBean.setNodeName(intem_batch.getString("NodeName"));
									batchBean.setTaskName(intem_batch.getString("TaskName"));
									batchBean.setTaskId(intem_batch.getString("TaskId"));
									batchBean.setWorkCount(intem_batch.getIntValue("WorkCount"));
									
									list_batch.add(batchBean);

								}
							} catch (Exception e) {
								// A parse or field error stops the loop, and beans added before it
								// stay in the list.
								Toast.makeText(EIAPBatchList.this,"获取数据失败！",Toast.LENGTH_SHORT).show();
								e.printStackTrace();
							}
							// This runs after both the normal path and the catch, so the spinner
							// hides once any successful response arrives.
							ll_progressbar.setVisibility(View.GONE);
							batchAdapter.notifyDataSetChanged();
						}
					});
		}
	}
	private class BatchAdapter extends BaseAdapter {
		List<EIAPBatchBean> list;
		Context context;
		
		public BatchAdapter(List<EIAPBatchBean> list_batch, Context context) {
			this.list = list_batch;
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
			// The position doubles as the id, so ids are not stable across reloads.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh;
			// A row is inflated only when no recycled view is offered, and its TextView is cached
			// in a ViewHolder tag so recycled rows skip findViewById.
			if (convertView == null) {
				vh = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.approve_list_item_eiap_batch, null);
				vh.batch = (TextView) convertView.findViewById(R.id.eiap_batch_item);
				
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			// Row text is the task name followed by the count in parentheses, so TaskName Pay with
			// WorkCount 3 gives Pay(3), and a null name shows as null(3).
			String batchitme = list.get(position).getTaskName()+
					"("+list.get(position).getWorkCount()+")";
			vh.batch.setText(batchitme);
			return convertView;
		}

		class ViewHolder {
			private TextView batch;
		}
	}
}
