/*
 * Lets the user pick several expense items and approve them in one request. onCreate takes the
 * serialized candidate list and the title from the intent and binds the list to
 * ExpenseBatchAdapter, which shares the same item objects and writes checkbox state into them. The
 * agree button collects the checked items into a JSON array and asks for confirmation.
 * batchApplyApprove then posts the array with the token header. On success the sent items are
 * removed from the shared list and the adapter is refreshed, so the screen stays open for more
 * batches. Closing the screen and pressing back both set result code 200.
 */
package com.syvovio.camp.product.approval.main.fy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syvovio.camp.R;
import com.syvovio.camp.common.utils.SysUtil;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;

import org.apache.http.entity.ByteArrayEntity;

public class ExpenseBatchActivity extends Activity {
	/**
	 * This is the list the adapter displays. Each item's checked flag lives on the item itself,
	 * and successful batches shrink the list.
	 */
	private ArrayList<ExpenseInfoItem> canBatchList;
	/**
	 * Replaced on every agree tap, so a success response removes whatever was selected at the most
	 * recent tap.
	 */
	private ArrayList<ExpenseInfoItem> batchList;
	private ListView fy_listview;
	private boolean didBatch = false;
	private String token;
	RadioButton rb_choseAll;
	RadioButton rb_revertChose;
	public BaseAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.approve_activity_fy_batch);
		SharedPreferences sp = getSharedPreferences(
				"Approval_Mobile_Shared", MODE_PRIVATE);
		this.token = sp.getString("token", "");
		fy_listview = (ListView) this.findViewById(R.id.fy_listview);
		// A failure here is only logged, and canBatchList keeps whatever was assigned before the
		// exception.
		try {
			Intent intent = getIntent();
			Bundle bundle = intent.getExtras();
			canBatchList = (ArrayList<ExpenseInfoItem>) bundle
					.getSerializable("canBatchList");
			TextView navTitle = (TextView) this.findViewById(R.id.navTitle);
			String title = bundle.getString("title");
			navTitle.setText(title);
		} catch (Exception e) {
			e.printStackTrace();
		}
		adapter = new ExpenseBatchAdapter(this.getLayoutInflater(),
				canBatchList);
		Button iv_close = (Button) this.findViewById(R.id.iv_close);
		iv_close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ExpenseBatchActivity.this.setResult(200);
				ExpenseBatchActivity.this.finish();
			}
		});

		Button rb_agree = (Button) this.findViewById(R.id.rb_agree);
		rb_agree.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final JSONArray parmArray = new JSONArray();
				batchList = new ArrayList<ExpenseInfoItem>();
				// Only checked items are added, and parmArray and batchList are filled in the same
				// order from the same items.
				for (ExpenseInfoItem info : canBatchList) {
					if (info.isChecked()) {
						JSONObject parmObj = new JSONObject();
						parmObj.put("IsApproveNode", info.isApproveNode());
						parmObj.put("TaskId", info.getTaskId());
						parmArray.add(parmObj);
						batchList.add(info);
					}
				}
				// With nothing checked, a toast is shown and no dialog or request is made.
				if (parmArray.size() >= 1) {

					new AlertDialog.Builder(ExpenseBatchActivity.this)
							.setTitle("批处理确认")
							.setMessage("确定要对选中条目进行批处理？")
							.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialogInterface,
												int i) {
											JSONObject parms = new JSONObject();
											// The array is wrapped under Data. For example, two
											// checked items give
											// {"Data":[{"IsApproveNode":..,"TaskId":..},{...}]}.
											parms.put("Data", parmArray);
											batchApplyApprove(parms);
										}
									}).setNegativeButton("取消", null).show();
				} else {
					Toast.makeText(ExpenseBatchActivity.this, "请选择单据！",
							Toast.LENGTH_LONG).show();
				}
			}
		});
		rb_choseAll = (RadioButton) this.findViewById(R.id.rb_choseAll);
		rb_revertChose = (RadioButton) this.findViewById(R.id.rb_revertChose);
		rb_choseAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				for (ExpenseInfoItem info : canBatchList) {
					// Each flag is set from the item's permissions, so this also unchecks any
					// greyed item that was checked.
					info.setChecked(info.isCanApprove() && info.isCanBatchApprove());
				}
				adapter.notifyDataSetChanged();
			}
		});
		rb_revertChose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Inverts each item's own flag, so a partial selection becomes its complement. A greyed
				// item (lacking either permission) is only ever unchecked.
				for (ExpenseInfoItem info : canBatchList) {
					if (info.isChecked()) {
						info.setChecked(false);
					} else if (info.isCanApprove() && info.isCanBatchApprove()) {
						info.setChecked(true);
					}
				}
				adapter.notifyDataSetChanged();
			}
		});
		fy_listview.setAdapter(adapter);
		// setChecked does not fire the click listener above, so the items keep whatever checked
		// flags arrived with the intent.
		rb_choseAll.setChecked(true);
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	private void batchApplyApprove(JSONObject parmBody) {
		RequestParams params = new RequestParams();
		String CONTENT_TYPE = "application/json;charset=UTF-8";
		params.addHeader("token", token);
		params.addHeader("Content-Type", CONTENT_TYPE);
		// getBytes() uses the platform default charset, which is UTF-8 on Android and matches the
		// charset in the header.
		byte[] jsonByte = parmBody.toString().getBytes();
		ByteArrayEntity arrayEntity = new ByteArrayEntity(jsonByte);
		params.setBodyEntity(arrayEntity);
		// Batch requests use a 30000 ms (30-second) timeout.
		HttpUtils http = new HttpUtils(30000);
		http.send(HttpRequest.HttpMethod.POST,
				SysUtil.getUrl("batchApproveUrl"),
				params, new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						String response = responseInfo.result;
						if (response.length() == 0) {
							Toast.makeText(ExpenseBatchActivity.this, "网络异常",
									Toast.LENGTH_SHORT).show();
						} else {
							try {
								JSONObject rejson = JSONObject
										.parseObject(response);
								if (rejson.getBoolean("IsSuccessful")) {
									Toast.makeText(ExpenseBatchActivity.this,
											"审批成功！", Toast.LENGTH_LONG).show();
									didBatch = true;
									// batchList holds the same object references taken from
									// canBatchList, so removeAll drops exactly the items that were
									// sent.
									canBatchList.removeAll(batchList);
									adapter.notifyDataSetChanged();
								} else {
									Toast.makeText(
											ExpenseBatchActivity.this,
											"审批失败:\n\r"
													+ rejson.get("Message"),
											Toast.LENGTH_LONG).show();
								}
							} catch (Exception e) {
								// A parse error or a missing IsSuccessful is only logged, and no
								// message is shown to the user.
								e.printStackTrace();
							}
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						Toast.makeText(ExpenseBatchActivity.this,
								"接口异常：" + msg, Toast.LENGTH_SHORT)
								.show();
					}
				});
	}

	@Override
	public void onBackPressed() {
		// The result is set before super finishes the activity, so back reports 200 just as the
		// close button does.
		setResult(200);
		super.onBackPressed();
	}

}
