/*
 * Collects a non-empty reason from the user and posts it, with a fixed status value of 2, to the
 * approval endpoint. onCreate reads the saved token from shared preferences, and the task id,
 * approve-node flag and executor JSON from the launching intent's extras. The submit button passes
 * these values to applyApprove. applyApprove builds a JSON body and POSTs it with the token
 * header. Its callback always closes the progress dialog, and only a response whose IsSuccessful
 * is true sets result code 200 and finishes the activity.
 */
package com.syvovio.camp.product.approval.main.fy;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syvovio.camp.R;
import com.syvovio.camp.common.utils.SysUtil;
import com.syvovio.camp.product.approval.utils.CustomProgress;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import org.apache.http.entity.StringEntity;

public class DisagreeRessonActivity extends Activity{
	private CustomProgress progressDialog;
	private EditText disagreeReason;
	private String token;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.approve_activity_disagreeresson);
		progressDialog = new CustomProgress(this);
		SharedPreferences sp = getSharedPreferences(
				"Approval_Mobile_Shared", MODE_PRIVATE);
		// An empty string is used when no token is saved, and this value goes out as the token
		// header on the request.
		token = sp.getString("token", "");
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		String executorStr = bundle.getString("executors");
		final boolean isApproveNode = bundle.getBoolean("isApproveNode");
		final String taskId = bundle.getString("taskId");
		// Parsed once here and captured by the submit listener, then sent unchanged as
		// FirstExecutors.
		final JSONArray executorArray = JSONArray.parseArray(executorStr);
		Button iv_back = (Button) this.findViewById(R.id.iv_back);
		iv_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DisagreeRessonActivity.this.finish();
			}
		});
		this.disagreeReason = (EditText) this.findViewById(R.id.et_resson);
		Button rb_deal = (Button) this.findViewById(R.id.rb_deal);
		rb_deal.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String reason = DisagreeRessonActivity.this.disagreeReason
						.getText().toString();
				// Trimming makes a whitespace-only reason such as "   " count as empty, so only
				// the toast appears and no request is sent.
				if ("".equals(reason.trim())) {
					Toast.makeText(DisagreeRessonActivity.this, "原因不能为空！",
							Toast.LENGTH_SHORT).show();
				} else {
					progressDialog.show();
					// Once this is set, the back key cannot dismiss the dialog while the POST is
					// pending. Only the cancel() calls in the two callbacks close it.
					progressDialog.setCancelable(false);
					applyApprove(isApproveNode, 2, taskId,
							reason, executorArray);
				}
			}
		});

	}

	/* 操作审批 */
	private void applyApprove(boolean isApproveNode ,final int ApproveStatus, String taskId,
			String approveNote, JSONArray executors) {

		RequestParams params = new RequestParams();
		String CONTENT_TYPE = "application/json;charset=UTF-8";
		params.addHeader("token", token);
		params.addHeader("Content-Type", CONTENT_TYPE);

		JSONObject jb = new JSONObject();
		StringEntity entity;

		// If building the body throws, the exception is only logged and the request still goes out
		// with whatever fields were set.
		try {
			jb.put("IsApproveNode",isApproveNode);
			jb.put("ApproveStatus", ApproveStatus);
			jb.put("TaskId", taskId);
			jb.put("ApproveNote", approveNote);
			jb.put("FirstExecutors", executors);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// The body is encoded as UTF-8 so that non-ASCII text in the note matches the charset
			// declared in the header.
			entity = new StringEntity(jb.toString(), "UTF-8");
			entity.setContentType("application/json");
			params.setBodyEntity(entity);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The request uses a 60000 ms (60-second) timeout.
		HttpUtils http = new HttpUtils(60000);
		http.send(HttpRequest.HttpMethod.POST,
				SysUtil.getUrl("approveUrl"),
				params, new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						// The dialog is closed before any branch, so it never stays up after a
						// response arrives.
						progressDialog.cancel();
						String response = responseInfo.result;
						// An empty body is reported as a network error and is not parsed.
						if (response.length() == 0) {
							Toast.makeText(DisagreeRessonActivity.this,
									"网络异常", Toast.LENGTH_SHORT).show();
						} else {
							try {
								JSONObject rejson = JSONObject
										.parseObject(response);
								// getBoolean returns null when IsSuccessful is absent. Unboxing it
								// then throws, and the catch below handles it with a failure toast.
								if (rejson.getBoolean("IsSuccessful")) {
									Toast.makeText(DisagreeRessonActivity.this,
											"审批成功！", Toast.LENGTH_LONG).show();
									// Only this success path sets a result. The back button
									// finishes without one.
									setResult(200);
									DisagreeRessonActivity.this.finish();
								} else {
									Toast.makeText(
											DisagreeRessonActivity.this,
											"审批失败:\n\r"
													+ rejson.get("Message"),
											Toast.LENGTH_LONG).show();
								}
							} catch (Exception e) {
								e.printStackTrace();
								Toast.makeText(DisagreeRessonActivity.this,
										"审批失败", Toast.LENGTH_LONG).show();
							}
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						// msg is the library's failure text, shown after the prefix.
						progressDialog.cancel();
						Toast.makeText(DisagreeRessonActivity.this,
								"接口异常：" + msg, Toast.LENGTH_SHORT)
								.show();
					}
				});
	}
}
