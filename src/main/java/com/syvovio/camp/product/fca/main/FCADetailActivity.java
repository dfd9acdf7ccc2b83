/*
 * Shows one approval task: the page at the given url, the task's workflow history, and, when
 * allowed, an agree/disagree form that submits the decision with the chosen next executors.
 * onCreate reads the intent extras and initView starts up to three HTTP calls, each sending the
 * token stored in shared preferences. The history call fills the history views directly. The two
 * next-step calls (action 1 and action 2) each fill their own executor rows, lists, task keys and
 * flags, then message MyHandler to preselect or lock the checkboxes. commit reads that shared
 * state and the radio choice, posts the decision, and on success returns result 0x04 and closes.
 */
package com.syvovio.camp.product.fca.main;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.syvovio.camp.R;
import com.syvovio.camp.common.base.BaseActivity;
import com.syvovio.camp.common.utils.SysUtil;
import com.syvovio.camp.product.fca.utils.CProgressDialog;
import com.syvovio.camp.product.approval.main.eiap.EIAPContentWebView;
import com.syvovio.camp.product.fca.utils.ToolUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 审批详情
 */
public class FCADetailActivity extends BaseActivity {
	/**
	 * Preferences file whose "token" entry is sent as the "token" header on every request here; an
	 * empty string is sent when none is stored.
	 */
	private SharedPreferences sharedPreferences;
	@ViewInject(R.id.webView)
	private EIAPContentWebView webView;
	/**
	 * Page shown in the web view, taken from the "url" intent extra.
	 */
	private String url;
	/**
	 * From the "flag" extra; when false the decision buttons are hidden and the next-step requests
	 * are never made.
	 */
	private boolean flag;
	/**
	 * Progress dialog owned by the webViewClient callbacks; commit shows its own local dialog
	 * instead.
	 */
	private ProgressDialog dialog;
	@ViewInject(R.id.ic_back)
	private ImageView back;
	/**
	 * True while the extra history rows in tbl_history are expanded; starts collapsed, so the
	 * first tap on open_rl expands them.
	 */
	private boolean isOpen = false;
	/**
	 * Filled from the action-1 next-step response: whether executors exist, whether all are
	 * checked by default, whether more than one may be checked, and whether the user may change
	 * the choice.
	 */
	private boolean isHave, DefaultSelectAll, IsMultiSelect, NeedSelectUser;
	/**
	 * Same four values as the fields above, but for the action-2 response.
	 */
	private boolean isHave_dis, DefaultSelectAll_dis, IsMultiSelect_dis,
			NeedSelectUser_dis;
	@ViewInject(R.id.agree)
	private RadioButton agree;
	@ViewInject(R.id.disagree)
	private RadioButton disagree;
	@ViewInject(R.id.rg_btn)
	private RadioGroup rg_btn;
	@ViewInject(R.id.ll_execute)
	private LinearLayout ll_execute;
	@ViewInject(R.id.ll_executor_agree)
	private LinearLayout ll_executor;
	@ViewInject(R.id.ll_executor_disagree)
	private LinearLayout ll_executor_dis;
	@ViewInject(R.id.ll_btn)
	private LinearLayout ll_btn;
	@ViewInject(R.id.open_rl)
	private RelativeLayout open_rl;
	@ViewInject(R.id.open_img)
	private ImageView open_img;
	@ViewInject(R.id.open_tv)
	private TextView open_tv;
	@ViewInject(R.id.tbl_history)
	private TableLayout tbl_history;
	@ViewInject(R.id.note)
	private EditText note;
	@ViewInject(R.id.ok)
	private TextView ok;
	@ViewInject(R.id.cancel)
	private TextView cancel;
	@ViewInject(R.id.tv_noexe)
	private TextView tv_noexe;
	/**
	 * One map per next executor, in row order: "Executors" holds the executor JSON text and
	 * "executor" holds its UserName; index i matches the i-th checkbox row in ll_executor.
	 */
	private List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
	private List<HashMap<String, String>> list_dis = new ArrayList<HashMap<String, String>>();
	/**
	 * "Key" values from the response's Tasks array; every checked executor is sent once for each
	 * key.
	 */
	private List<String> keyList = new ArrayList<String>();
	private List<String> keyList_dis = new ArrayList<String>();
	/**
	 * "1" or "2" once a radio button is picked, and null until then; cancel leaves the last value
	 * in place.
	 */
	private String isAgree;
	private String taskId;
	@ViewInject(R.id.lishi_title)
	private TextView lishi_title;
	@ViewInject(R.id.rl_history)
	private RelativeLayout rl_history;
	@ViewInject(R.id.divider_history)
	private ImageView divider_history;
	/**
	 * Created with the activity on the main thread, so handleMessage runs there and may touch
	 * views after each next-step response.
	 */
	MyHandler handler = new MyHandler();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fca_detail);
		// Private-mode preferences shared by name with the rest of the app that stores the token.
		sharedPreferences = getSharedPreferences("FCA_Mobile_Shared",
				Context.MODE_PRIVATE);
		url = getIntent().getStringExtra("url");
		taskId = getIntent().getStringExtra("taskId");
		// Defaults to false when the extra is absent, which makes the screen read-only.
		flag = getIntent().getBooleanExtra("flag", false);
		initView();
		initClick();
	}

	/**
	 * Loads the page, then requests history only when taskId is non-empty, since the request needs
	 * it; otherwise the history title and expander are hidden.
	 */
	private void initView() {
		dialog = new CProgressDialog(this);
		webView.loadUrl(url);
		if (taskId != null && !taskId.equals("")) {
			loadData();
		} else {
			lishi_title.setVisibility(View.GONE);
			open_rl.setVisibility(View.GONE);
		}
		// Both next-step requests run at once and finish in either order; each writes only its own
		// set of fields and container.
		if (flag) {
			getNextAgree();
			getNextdisAgree();
		} else {
			ll_btn.setVisibility(View.GONE);
			tv_noexe.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * GETs the workflow history for taskId and builds the history section; a failure only shows a
	 * toast.
	 */
	private void loadData() {
		HttpUtils http = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("taskId", taskId);
		params.addHeader("token", sharedPreferences.getString("token", ""));
		http.send(HttpRequest.HttpMethod.GET,
				SysUtil.getUrl("fca_GetWorkflowHistories"), params,
				new RequestCallBack<String>() {
					@Override
					public void onStart() {
						super.onStart();
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						error.printStackTrace();
						Toast.makeText(FCADetailActivity.this, "获取审批历史失败！",
								Toast.LENGTH_LONG).show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> info) {
						JSONObject obj;
						try {
							obj = JSONObject.parseObject(info.result);
							if (obj != null) {
								LogUtils.i("listresult:" + obj);
								LogUtils.i("Histories:"
										+ obj.getString("Histories"));
								JSONArray array = obj.getJSONArray("Histories");
								// A null or empty Histories array hides the whole history section
								// in the else branch below.
								if (array != null && array.size() != 0) {
									// With one entry there is nothing to expand, so the expander
									// and its divider stay hidden.
									if(array.size() == 1){
										lishi_title.setVisibility(View.VISIBLE);
										rl_history.setVisibility(View.VISIBLE);
										open_rl.setVisibility(View.GONE);
										divider_history.setVisibility(View.GONE);
									}else if(array.size() > 1){
										lishi_title.setVisibility(View.VISIBLE);
										rl_history.setVisibility(View.VISIBLE);
										open_rl.setVisibility(View.VISIBLE);
										divider_history.setVisibility(View.VISIBLE);
									}
									for (int i = 0; i < array.size(); i++) {
										JSONObject obj_exe = array
												.getJSONObject(i);
										if (i == 0) {
											// the first entry fills the views already in the layout
											TextView executorName = (TextView) findViewById(R.id.ExecutorName);
											TextView executeTime = (TextView) findViewById(R.id.ExecuteTime);
											TextView Note = (TextView) findViewById(R.id.Note);
											// Joins name and task with four spaces, e.g. "Alice
											// Review"; the time line below joins ExecuteTime and
											// ElapsedTime the same way.
											executorName.setText(obj_exe
													.getString("ExecutorName")
													+ "    "
													+ obj_exe
															.getString("TaskName"));
											Note.setText(obj_exe
													.getString("Note"));
											executeTime.setText(obj_exe
													.getString("ExecuteTime")
													+ "    "
													+ obj_exe
															.getString("ElapsedTime"));
										} else {
											// Each later entry gets a freshly inflated row whose
											// TextViews share ids with the first entry's views, so
											// they are looked up inside the row and not on the
											// activity.
											LinearLayout tbr = (LinearLayout) getLayoutInflater()
													.inflate(
															R.layout.fca_item_history,
															null);
											TextView executorName = (TextView) tbr
													.findViewById(R.id.ExecutorName);
											TextView executeTime = (TextView) tbr
													.findViewById(R.id.ExecuteTime);
											TextView Note = (TextView) tbr
													.findViewById(R.id.Note);
											executorName.setText(obj_exe
													.getString("ExecutorName")
													+ "    "
													+ obj_exe
															.getString("TaskName"));
											Note.setText(obj_exe
													.getString("Note"));
											executeTime.setText(obj_exe
													.getString("ExecuteTime")
													+ "    "
													+ obj_exe
															.getString("ElapsedTime"));
											// Rows are appended in response order, so the expanded
											// list keeps the server's order after the first entry.
											tbl_history.addView(tbr);
										}
									}
								}else{
									// An empty history hides the title, expander and first-entry
									// block alike.
									lishi_title.setVisibility(View.GONE);
									open_rl.setVisibility(View.GONE);
									rl_history.setVisibility(View.GONE);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * 获取同意时下一步执行人
	 */
	private void getNextAgree() {
		// POSTs action "1" with an empty note to get the agree path's next step, and fills list,
		// keyList and ll_executor.
		HttpUtils http = new HttpUtils();
		JSONObject object = new JSONObject();
		object.put("TaskId", taskId);
		object.put("ActionValue", "1");
		object.put("ActionNote", "");
		RequestParams params = ToolUtils.getLoginJsonParams(object
				.toString());
		params.addHeader("token", sharedPreferences.getString("token", ""));
		http.send(HttpRequest.HttpMethod.POST,
				SysUtil.getUrl("fca_GetNextStepInfo"), params,
				new RequestCallBack<String>() {
					@Override
					public void onStart() {
						super.onStart();
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						error.printStackTrace();
						Toast.makeText(FCADetailActivity.this,
								"获取下一步执行人失败！", Toast.LENGTH_LONG).show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> info) {
						JSONObject obj;
						try {
							obj = JSONObject.parseObject(info.result);
							LogUtils.i("listresult:" + obj);
							// getBooleanValue yields false for a missing key, so an absent
							// NeedSelectUser later makes the boxes read-only.
							NeedSelectUser = obj
									.getBooleanValue("NeedSelectUser");
							IsMultiSelect = obj
									.getBooleanValue("IsMultiSelect");
							DefaultSelectAll = obj
									.getBooleanValue("DefaultSelectAll");
							JSONArray array = obj.getJSONArray("Executors");
							// No executors means isHave stays false, so commit sends no
							// NextExecutors for this action.
							if (array == null || array.size() == 0) {
								isHave = false;
								// Returning here also skips the handler message at the end, so no
								// defaults are applied when the list is empty.
								return;
							} else {
								isHave = true;
								for (int i = 0; i < array.size(); i++) {
									JSONObject obj_exe = array
											.getJSONObject(i).getJSONObject(
													"Executor");
									HashMap<String, String> map = new HashMap<String, String>();
									// The whole executor object is kept as text so commit can
									// parse it back and send it unchanged, apart from "$id".
									map.put("Executors", obj_exe.toString());
									map.put("executor",
											obj_exe.getString("UserName"));
									list.add(map);
									LinearLayout tbr = (LinearLayout) getLayoutInflater()
											.inflate(
													R.layout.fca_item_executor,
													null);
									CheckBox cb = (CheckBox) tbr
											.findViewById(R.id.cb_executor);
									cb.setText(obj_exe.getString("UserName"));
									// Only the last row gets 5 px of right padding.
									if (i == array.size() - 1) {
										tbr.setPadding(0, 0, 5, 0);
									}
									ll_executor.addView(tbr);
								}
								// Task keys are read only when executors exist; they pair with
								// every checked executor in commit.
								JSONArray array_Task = obj
										.getJSONArray("Tasks");
								for (int i = 0; i < array_Task.size(); i++) {
									String key = array_Task.getJSONObject(i)
											.getString("Key");
									keyList.add(key);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// Reached after a parse error too, so the handler may run with a partly
						// filled list.
						handler.sendEmptyMessage(0x00);
					}
				});
	}

	/**
	 * 获取不同意时下一步执行人
	 */
	private void getNextdisAgree() {
		// Same as getNextAgree but for action "2", filling list_dis, keyList_dis, ll_executor_dis
		// and the _dis flags, and signalling the handler with 0x01.
		HttpUtils http = new HttpUtils();
		JSONObject object = new JSONObject();
		object.put("TaskId", taskId);
		object.put("ActionValue", "2");
		object.put("ActionNote", "");
		RequestParams params = ToolUtils.getLoginJsonParams(object
				.toString());
		params.addHeader("token", sharedPreferences.getString("token", ""));
		http.send(HttpRequest.HttpMethod.POST,
				SysUtil.getUrl("fca_GetNextStepInfo"), params,
				new RequestCallBack<String>() {
					@Override
					public void onStart() {
						super.onStart();
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						error.printStackTrace();
						Toast.makeText(FCADetailActivity.this,
								"获取下一步执行人失败！", Toast.LENGTH_LONG).show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> info) {
						JSONObject obj;
						try {
							obj = JSONObject.parseObject(info.result);
							LogUtils.i("listresult:" + obj);
							NeedSelectUser_dis = obj
									.getBooleanValue("NeedSelectUser");
							IsMultiSelect_dis = obj
									.getBooleanValue("IsMultiSelect");
							DefaultSelectAll_dis = obj
									.getBooleanValue("DefaultSelectAll");
							JSONArray array = obj.getJSONArray("Executors");
							if (array == null || array.size() == 0) {
								isHave_dis = false;
								// As in the agree path, an empty list returns before the 0x01
								// message is sent.
								return;
							} else {
								isHave_dis = true;
								for (int i = 0; i < array.size(); i++) {
									JSONObject obj_exe = array
											.getJSONObject(i).getJSONObject(
													"Executor");
									HashMap<String, String> map = new HashMap<String, String>();
									map.put("Executors", obj_exe.toString());
									map.put("executor",
											obj_exe.getString("UserName"));
									list_dis.add(map);
									LinearLayout tbr = (LinearLayout) getLayoutInflater()
											.inflate(
													R.layout.fca_item_executor,
													null);
									CheckBox cb = (CheckBox) tbr
											.findViewById(R.id.cb_executor);
									cb.setText(obj_exe.getString("UserName"));
									if (i == array.size() - 1) {
										tbr.setPadding(0, 0, 5, 0);
									}
									ll_executor_dis.addView(tbr);
								}
								JSONArray array_Task = obj
										.getJSONArray("Tasks");
								for (int i = 0; i < array_Task.size(); i++) {
									String key = array_Task.getJSONObject(i)
											.getString("Key");
									keyList_dis.add(key);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						handler.sendEmptyMessage(0x01);
					}
				});
	}

	private void initClick() {
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Any change, including the -1 sent by clearCheck, first makes the execute panel visible;
		// only a real choice sets isAgree and shows the matching executor list.
		rg_btn.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				ll_execute.setVisibility(View.VISIBLE);
				switch (checkedId) {
				case R.id.agree:
					isAgree = "1";
					ll_executor.setVisibility(View.VISIBLE);
					ll_executor_dis.setVisibility(View.GONE);
					break;
				case R.id.disagree:
					isAgree = "2";
					ll_executor.setVisibility(View.GONE);
					ll_executor_dis.setVisibility(View.VISIBLE);
					break;
				default:
					break;
				}
			}
		});
		open_rl.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isOpen) {
					tbl_history.setVisibility(View.GONE);
					open_tv.setText("全部展开");
					open_img.setBackgroundResource(R.drawable.approve_eiap_open);
				} else {
					tbl_history.setVisibility(View.VISIBLE);
					open_tv.setText("全部收起");
					open_img.setBackgroundResource(R.drawable.approve_eiap_close);
				}
				// Flips the state after the views are switched, so the text and icon always
				// describe the next tap.
				isOpen = isOpen ? false : true;
			}
		});
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				commit();
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				note.setText("");
				// clearCheck fires the radio listener, which sets ll_execute visible, so hiding it
				// must come after this call.
				rg_btn.clearCheck();
				ll_execute.setVisibility(View.GONE);
				// Hides the keyboard left open by the note field.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(note.getWindowToken(), 0);
			}
		});
	}

	/**
	 * Builds and posts the decision for isAgree. Agree sends the note, or a default note when it
	 * is empty. Disagree refuses an empty note and adds FromDevice. Checked executors are paired
	 * with every task key: 2 checked and 3 keys give 6 NextExecutors entries while count is 2.
	 * With multi-select off, count 2 stops with a toast before any request.
	 */
	private void commit() {
		JSONArray NextExecutors = new JSONArray();
		// Counts checked executors, not JSON entries, so the single-select check ignores how many
		// task keys there are.
		int count = 0;
		if (isAgree.equals("1")) {
			final ProgressDialog dialog = new CProgressDialog(this);
			HttpUtils http = new HttpUtils();
			JSONObject object = new JSONObject();
			object.put("TaskId", taskId);
			object.put("ActionValue", isAgree);
			if (note.getText().toString().equals("")) {
				object.put("ActionNote", "同意");
			} else {
				object.put("ActionNote", note.getText().toString());
			}
			// NextExecutors is added to the payload only when the agree response listed executors.
			if (isHave) {
				// one entry per checked executor and next task key
				for (int i = 0; i < list.size(); i++) {
					// Relies on child i of ll_executor being the row inflated for list entry i.
					View view = ll_executor.getChildAt(i);
					CheckBox cb = (CheckBox) view
							.findViewById(R.id.cb_executor);
					if (cb.isChecked()) {
						count++;
						for (int k = 0; k < keyList.size(); k++) {
							String key = keyList.get(k);
							LogUtils.i("listresult:key>>>" + key);
							// Each pair gets its own parsed copy of the executor, so removing
							// "$id" never affects the stored text.
							JSONObject obj_exe = JSONObject.parseObject(list
									.get(i).get("Executors"));
							// Drops the "$id" field before the executor object is sent back.
							obj_exe.remove("$id");
							JSONObject obj = new JSONObject();
							obj.put("TaskId", key);
							obj.put("Executor", obj_exe);
							NextExecutors.add(obj);
						}
					}
				}
				// The check runs after the loop has built the array, and a rejected choice sends
				// nothing.
				if (!IsMultiSelect && count > 1) {
					Toast.makeText(FCADetailActivity.this, "只能选择一个执行人！",
							Toast.LENGTH_LONG).show();
					return;
				}
				object.put("NextExecutors", NextExecutors);
			}
			LogUtils.i("listresult:>>>" + object);
			RequestParams params = ToolUtils.getLoginJsonParams(object
					.toString());
			params.addHeader("token", sharedPreferences.getString("token", ""));
			http.send(HttpRequest.HttpMethod.POST,
					SysUtil.getUrl("fca_ExecuteWorkflow"), params,
					new RequestCallBack<String>() {
						@Override
						public void onStart() {
							super.onStart();
							dialog.show();
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							dialog.dismiss();
							error.printStackTrace();
							Toast.makeText(FCADetailActivity.this, "提交失败！",
									Toast.LENGTH_LONG).show();
						}

						@Override
						public void onSuccess(ResponseInfo<String> info) {
							dialog.dismiss();
							JSONObject obj;
							try {
								obj = JSONObject.parseObject(info.result);
								LogUtils.i("listresult:" + obj);
								Toast.makeText(FCADetailActivity.this,
										obj.getString("Message"),
										Toast.LENGTH_LONG).show();
								// The server Message is shown whatever the outcome; only
								// IsSuccessful true returns result 0x04 and closes the screen,
								// otherwise the form stays for another try.
								if (obj.getBooleanValue("IsSuccessful")) {
									Intent intent = new Intent();
									setResult(0x04, intent);
									finish();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
		} else {
			// Disagreeing needs a written note; with none, only a toast appears and nothing is
			// sent.
			if (note.getText().toString().equals("")) {
				Toast.makeText(FCADetailActivity.this, "请输入说明！",
						Toast.LENGTH_LONG).show();
			} else {
				final ProgressDialog dialog = new CProgressDialog(this);
				HttpUtils http = new HttpUtils();
				JSONObject object = new JSONObject();
				object.put("TaskId", taskId);
				object.put("ActionValue", isAgree);
				object.put("ActionNote", note.getText().toString());
				// Only the disagree payload carries this device field.
				object.put("FromDevice", "移动设备");
				// Same pairing and single-select check as the agree path, but using the _dis list,
				// keys and container.
				if (isHave_dis) {
					for (int i = 0; i < list_dis.size(); i++) {
						View view = ll_executor_dis.getChildAt(i);
						CheckBox cb = (CheckBox) view
								.findViewById(R.id.cb_executor);
						if (cb.isChecked()) {
							count++;
							for (int k = 0; k < keyList_dis.size(); k++) {
								String key = keyList_dis.get(k);
								LogUtils.i("listresult:key>>>" + key);
								JSONObject obj_exe = JSONObject
										.parseObject(list_dis.get(i).get(
												"Executors"));
								obj_exe.remove("$id");
								JSONObject obj = new JSONObject();
								obj.put("TaskId", key);
								obj.put("Executor", obj_exe);
								NextExecutors.add(obj);
							}
						}
					}
					// count is still 0 on entry here, since the agree branch was not taken.
					if (!IsMultiSelect_dis && count > 1) {
						Toast.makeText(FCADetailActivity.this, "只能选择一个执行人！",
								Toast.LENGTH_LONG).show();
						return;
					}
					object.put("NextExecutors", NextExecutors);
				}
				LogUtils.i("listresult:>>>" + object);
				RequestParams params = ToolUtils.getLoginJsonParams(object
						.toString());
				params.addHeader("token",
						sharedPreferences.getString("token", ""));
				http.send(HttpRequest.HttpMethod.POST,
						SysUtil.getUrl("fca_ExecuteWorkflow"),
						params, new RequestCallBack<String>() {
							@Override
							public void onStart() {
								super.onStart();
								dialog.show();
							}

							@Override
							public void onFailure(HttpException error,
									String msg) {
								dialog.dismiss();
								error.printStackTrace();
								Toast.makeText(FCADetailActivity.this,
										"提交失败！", Toast.LENGTH_LONG).show();
							}

							@Override
							public void onSuccess(ResponseInfo<String> info) {
								dialog.dismiss();
								JSONObject obj;
								try {
									obj = JSONObject.parseObject(info.result);
									LogUtils.i("listresult:" + obj);
									Toast.makeText(FCADetailActivity.this,
											obj.getString("Message"),
											Toast.LENGTH_LONG).show();
									if (obj.getBooleanValue("IsSuccessful")) {
										Intent intent = new Intent();
										setResult(0x04, intent);
										finish();
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						});
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * WebView client that shows the activity's dialog while a page loads and dismisses it when
	 * loading finishes or fails.
	 */
	private class webViewClient extends WebViewClient {
		/**
		 * Returning true after loading the url in the same view keeps link taps inside this
		 * WebView.
		 */
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}

		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			dialog.show();
		}

		public void onPageFinished(WebView view, String url) {
			dialog.dismiss();
		}

		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			dialog.dismiss();
		}
	}

	/**
	 * Applies checkbox defaults once a next-step response has added its rows: 0x00 for the agree
	 * list, 0x01 for the disagree list.
	 */
	private class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0x00:
				// A sole executor is checked automatically, whatever DefaultSelectAll says.
				if(list.size() == 1){
					View view = ll_executor.getChildAt(0);
					final CheckBox cb = (CheckBox) view
							.findViewById(R.id.cb_executor);
					cb.setChecked(true);
				}
				// Checks every row when the server asks for all to be preselected; the null check
				// only logs.
				if (DefaultSelectAll) {
					for (int i = 0; i < list.size(); i++) {
						View view = ll_executor.getChildAt(i);
						if (view == null) {
							LogUtils.i("listresult:" + i);
						}
						CheckBox cb = (CheckBox) view
								.findViewById(R.id.cb_executor);
						cb.setChecked(true);
					}
				}
				// When the server does not let the user choose, the boxes are locked in whatever
				// state the steps above left them.
				if (!NeedSelectUser) {
					for (int i = 0; i < list.size(); i++) {
						View view = ll_executor.getChildAt(i);
						CheckBox cb = (CheckBox) view
								.findViewById(R.id.cb_executor);
						cb.setClickable(false);
						cb.setEnabled(false);
					}
				}
				break;
			// Mirrors case 0x00 for the disagree rows and their _dis flags.
			case 0x01:
				if(list_dis.size() == 1){
					View view = ll_executor_dis.getChildAt(0);
					final CheckBox cb = (CheckBox) view
							.findViewById(R.id.cb_executor);
					cb.setChecked(true);
				}
				if (DefaultSelectAll_dis) {
					for (int i = 0; i < list_dis.size(); i++) {
						View view = ll_executor_dis.getChildAt(i);
						if (view == null) {
							LogUtils.i("listresult:" + i);
						}
						CheckBox cb = (CheckBox) view
								.findViewById(R.id.cb_executor);
						cb.setChecked(true);
					}
				}
				if (!NeedSelectUser_dis) {
					for (int i = 0; i < list_dis.size(); i++) {
						View view = ll_executor_dis.getChildAt(i);
						CheckBox cb = (CheckBox) view
								.findViewById(R.id.cb_executor);
						cb.setClickable(false);
						cb.setEnabled(false);
					}
				}
				break;
			default:
				break;
			}
		}
	}
}
