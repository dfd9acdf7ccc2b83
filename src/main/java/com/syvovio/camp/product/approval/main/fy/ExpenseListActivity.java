/*
 * Shows the pending expense documents from the to-do endpoint and hands them to a detail or batch
 * screen. loadData posts an empty JSON body with the stored token header, rebuilds the shared list
 * from the JSON array reply and notifies the adapter that onCreate built over that same list. A
 * tapped row that allows approval opens ApproveDetailActivity with its fields in a bundle, and the
 * batch button gathers rows that allow batch approval and opens ExpenseBatchActivity. When either
 * screen returns result code 200, the list is reloaded.
 */
package com.syvovio.camp.product.approval.main.fy;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syvovio.camp.R;
import com.syvovio.camp.common.base.BaseActivity;
import com.syvovio.camp.common.utils.SysUtil;
import com.syvovio.camp.product.approval.utils.ToolUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

/**
 * 费用单据待审列表：可审批的单据进入审批详情，批量按钮把可批量审批的单据交给批量审批
 */
public class ExpenseListActivity extends BaseActivity {
	@ViewInject(R.id.iv_back)
	private ImageView iv_back;
	@ViewInject(R.id.btn_batch)
	private Button btn_batch;
	@ViewInject(R.id.lv_application)
	private ListView lv_application;

	/**
	 * Passed to the adapter in onCreate; loadData clears and refills this instance in place and
	 * then calls notifyDataSetChanged.
	 */
	private List<ExpenseInfoItem> list = new ArrayList<ExpenseInfoItem>();
	private ExpenseAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.approve_fragment_main_fy);
		// The adapter exists before loadData runs, so the asynchronous reply always has an adapter
		// to notify.
		adapter = new ExpenseAdapter(list, this);
		lv_application.setAdapter(adapter);
		iv_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		lv_application.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes list directly; no header views are added to this ListView
				// here.
				ExpenseInfoItem info = list.get(position);
				// Rows that cannot be approved only show a toast asking to handle them on the PC
				// and open nothing.
				if (!info.isCanApprove()) {
					Toast.makeText(ExpenseListActivity.this, "请在PC上处理该单据！", Toast.LENGTH_SHORT).show();
					return;
				}
				Bundle bundle = new Bundle();
				bundle.putString("title", info.getExpenseTypeName());
				bundle.putString("businessEntityId", info.getBusinessEntityId());
				bundle.putString("instanceId", info.getInstanceId());
				bundle.putString("displayNumber", info.getDisplayNumber());
				bundle.putString("arriveTime", info.getArriveTime());
				// The detail screen receives the amount as text made by String.valueOf, not as a
				// number.
				bundle.putString("amount", String.valueOf(info.getAmount()));
				// The brief item array travels as its JSON text.
				bundle.putString("itemBriefInfo", info.getItemBriefInfo().toString());
				bundle.putString("caption", info.getCaption());
				bundle.putBoolean("isApproveNode", info.isApproveNode());
				bundle.putString("taskId", info.getTaskId());
				// The request code is not checked on return; only the result code decides whether
				// to reload.
				startActivityForResult(new Intent(ExpenseListActivity.this, ApproveDetailActivity.class).putExtras(bundle), 0);
			}
		});
		btn_batch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ArrayList<ExpenseInfoItem> canBatchList = new ArrayList<ExpenseInfoItem>();
				for (ExpenseInfoItem info : list) {
					if (info.isCanBatchApprove()) {
						// The flag is set on the items held in list itself, so those rows stay
						// checked here after the batch screen returns, until loadData builds new
						// items.
						info.setChecked(true);
						canBatchList.add(info);
					}
				}
				// With no batchable rows, a toast is shown and no screen opens.
				if (canBatchList.size() < 1) {
					Toast.makeText(ExpenseListActivity.this, "暂无可批处理单据", Toast.LENGTH_SHORT).show();
				} else {
					Bundle bundle = new Bundle();
					bundle.putSerializable("canBatchList", canBatchList);
					bundle.putString("title", "批量审批");
					startActivityForResult(new Intent(ExpenseListActivity.this, ExpenseBatchActivity.class).putExtras(bundle), 1);
				}
			}
		});
		loadData();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 200 is the only result that reloads; a cancel or any other code keeps the list as it is.
		if (resultCode == 200) {
			loadData();
		}
	}

	private void loadData() {
		RequestParams params = ToolUtils.getLoginJsonParams("{}");
		// When no token has been stored, the header is sent with an empty value.
		params.addHeader("token", getSharedPreferences("Approval_Mobile_Shared", MODE_PRIVATE).getString("token", ""));
		ToolUtils.getHttpUtils().send(HttpRequest.HttpMethod.POST, SysUtil.getUrl("getTodoListUrl"), params,
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						// The whole list is replaced by the reply, so documents that are no longer
						// pending drop out.
						list.clear();
						JSONArray array = JSONArray.parseArray(responseInfo.result);
						for (int i = 0; i < array.size(); i++) {
							JSONObject o = array.getJSONObject(i);
							// fastjson's getBooleanValue and getIntValue give false and 0 for a
							// missing key, while getDouble gives null.
							ExpenseInfoItem info = new ExpenseInfoItem(o.getString("ExpenseTypeName"), o.getString("Caption"),
									o.getString("ArriveTime"), o.getString("TaskId"), o.getString("DisplayNumber"),
									o.getString("FlowInitiator"), o.getBooleanValue("CanApprove"), o.getBooleanValue("CanBatchApprove"),
									o.getBooleanValue("IsApproveNode"), o.getDouble("Amount"), o.getDouble("BorrowAmount"),
									o.getIntValue("BussinessType"), o.getJSONArray("ItemBriefInfo"), false);
							// The business entity id and instance id are set after construction
							// because the constructor does not take them.
							info.setBusinessEntityId(o.getString("BusinessEntityId"));
							info.setInstanceId(o.getString("InstanceId"));
							list.add(info);
						}
						adapter.notifyDataSetChanged();
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						// A failure keeps the rows from the previous load.
						Toast.makeText(ExpenseListActivity.this, "获取单据失败！", Toast.LENGTH_SHORT).show();
					}
				});
	}
}
