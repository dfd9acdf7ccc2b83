/*
 * Shows a batch of approval work items fetched from the server, lets the user pick which items to
 * approve and which next-node executors receive each one, then posts the choices back in one
 * request. LoadBatchDetail fills list_bd from a GET response, and only then builds
 * BatchDetailAdapter over that list. The adapter keeps the per-row selection state in three maps
 * keyed by list position. SubmitBatch reads list_bd and those maps together by the same index to
 * build the JSON array it POSTs. Both finishing paths return result code 2 to the calling screen.
 */
package com.syvovio.camp.product.approval.main.eiap;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.syvovio.camp.R;
import com.syvovio.camp.common.base.BaseActivity;
import com.syvovio.camp.common.utils.SysUtil;
import com.syvovio.camp.kcore.modules.view.CProgressDialog;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EIAPBatchDetail_old extends BaseActivity {

	@ViewInject(R.id.iv_back)
	private ImageView back;
	@ViewInject(R.id.emptyView)
	private ImageView emptyView;
	@ViewInject(R.id.nonetView)
	private ImageView nonetView;
	@ViewInject(R.id.navTitle)
	private TextView navTitle;
	@ViewInject(R.id.eiap_batchdetail_list)
	private ListView listview_bd;
	@ViewInject(R.id.eiap_batchdetail_cb_all)
	private CheckBox choose_all;
	@ViewInject(R.id.eiap_batchdetail_footer)
	private RelativeLayout rl_footer;
	@ViewInject(R.id.eiap_batchdetail_btn_batch)
	private Button btn_batch;
	@ViewInject(R.id.ll_eiap_bd_progressbar)
	private LinearLayout bd_progressbar;
	/**
	 * Rows in server order; index i here is the same key i used in every adapter map, so list_bd
	 * and detailAdapter must stay in step.
	 */
	private List<EIAPBatchDetailBean> list_bd;
	private String taskId;
	private String businessFlowId;
	private String taskName;
	/**
	 * Stays null until a load succeeds with at least one item, so the select-all and submit
	 * handlers only work after that point.
	 */
	private BatchDetailAdapter detailAdapter;
	private SharedPreferences sharedPreferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.approve_eiap_batch_detail);
		// Holds the login token that both the GET and the POST send as a "token" header.
		sharedPreferences = getSharedPreferences("Approval_Mobile_Shared",
				Context.MODE_PRIVATE);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// Result code 2 is the same code sent after a submission, so the caller handles
				// leaving by back and after submitting alike.
				setResult(2, intent);
				finish();
			}
		});
		Intent intent = getIntent();
		businessFlowId = intent.getStringExtra("businessFlowId");
		taskId = intent.getStringExtra("taskId");
		taskName = intent.getStringExtra("TaskName");
		navTitle.setText(taskName);
		list_bd = new ArrayList<EIAPBatchDetailBean>();
		// Starts an asynchronous request; the listeners below are registered before its callback
		// builds detailAdapter.
		LoadBatchDetail();

		// Writes the same checked value into every row's taskNameMap entry, then
		// notifyDataSetChanged rebinds the visible rows so their checkboxes show the new state.
		choose_all.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (choose_all.isChecked()) {
					for (int i = 0; i < detailAdapter.getCount(); i++) {
						detailAdapter.taskNameMap.put(i, true);
					}
				} else {
					for (int i = 0; i < detailAdapter.getCount(); i++) {
						detailAdapter.taskNameMap.put(i, false);
					}
				}
				detailAdapter.notifyDataSetChanged();
			}
		});

		btn_batch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SubmitBatch();
			}
		});

	}

	// 提交批量审批
	private void SubmitBatch() {
		if (!NetWorkUtil.isConnect(EIAPBatchDetail_old.this)) {
			Toast.makeText(EIAPBatchDetail_old.this,
					R.string.exception_network, Toast.LENGTH_SHORT).show();
		} else {
			// Collects one object per checked row; a row contributes {"TaskId": ...} plus, when it
			// has a next node, a "NextExecutors" array.
			JSONArray ExecutorsArray = new JSONArray();
			for (int i = 0; i < list_bd.size(); i++) {
				// Unboxes the stored Boolean; every index has an entry because init puts one per
				// list position.
				if (detailAdapter.taskNameMap.get(i) == true) {// 项目被选中
					JSONObject ExecutorObject = new JSONObject();

					ExecutorObject.put("TaskId", list_bd.get(i).getTaskId());
					// 判断是否有下一节点
					if (list_bd.get(i).getNextNodeInfo() != null) {
						// 有下一节点
						JSONArray NextExecutors = new JSONArray();
						// The executors come straight from the bean, so the edits made below on
						// these objects change the bean's own JSON.
						JSONArray array = list_bd.get(i).getExecutors();
						// 判断是多选还是单选
						if (list_bd.get(i).isMultiSelect()) {// 多选
							// Each executorMap entry holds one flag per executor in the same order
							// as array, so flag j selects array element j.
							for (int j = 0; j < detailAdapter.executorMap.get(i)
									.size(); j++) {
								if (detailAdapter.executorMap.get(i).get(j) == true) {
									// 对于HasSameExecutor为true的情况
									if (list_bd.get(i).isHasSameExecutor()) {
										// With a shared executor the chosen person is repeated
										// once per entry in Tasks, each copy carrying that task's
										// "Key" as its TaskId; e.g. two tasks with keys A and B
										// yield two NextExecutors entries for A and B.
										for (int k = 0; k < list_bd.get(i)
												.getTasks().size(); k++) {

											JSONObject ExecutorItem = array
													.getJSONObject(j);
											// Drops the server's "$id" reference markers and the
											// old TaskId before the per-task TaskId is set.
											ExecutorItem.remove("$id");
											ExecutorItem.remove("TaskId");
											String Key = list_bd.get(i)
													.getTasks().getJSONObject(k)
													.getString("Key");
											ExecutorItem.put("TaskId", Key);
											ExecutorItem.getJSONObject(
													"Executor").remove("$id");

											Map<String, Object> map = new HashMap<String, Object>();
											map.put("TaskId", Key);// 根据每个Task的Key值赋TaskId值
											map.put(
													"Executor",
													ExecutorItem
															.getJSONObject("Executor"));
											// ExecutorItem is the same object on every k pass, so
											// it is written to a string and parsed back to give
											// each task its own copy;
											// DisableCircularReferenceDetect keeps fastjson from
											// writing "$ref" for the repeated Executor object.
											String josn = JSON
													.toJSONString(
															map,
															SerializerFeature.DisableCircularReferenceDetect);
											NextExecutors.add(JSONObject
													.parseObject(josn));

										}
									}
									// 对于HasSameExecutor为false的情况
									else {
										// Without a shared executor the executor object is added
										// unchanged, with whatever TaskId it already holds.
										NextExecutors.add(array
												.getJSONObject(j));
									}
								}
							}
							// Runs after the loop: if no executor flag is set and the node needs a
							// user, the toast gives the 1-based row number and the whole
							// submission stops, so nothing is sent.
							if (detailAdapter.executorMap.get(i)
									.contains(true) == false
									&& list_bd.get(i).isNeedSelectUser() == true) {
								Toast.makeText(
										EIAPBatchDetail_old.this,
										"第【" + (i + 1) + "】项未选择执行人！", Toast.LENGTH_LONG)
										.show();
								return;
							}

						} else {// 单选
							// With one executor the row shows a plain radio button, so
							// executorMap is not read here; index 0 is submitted directly.
							if (array.size() == 1) {// 单个执行人
								// 对于HasSameExecutor为true的情况
								if (list_bd.get(i).isHasSameExecutor()) {
									// Same per-task expansion as the multi-select branch, always
									// using executor 0.
									for (int k = 0; k < list_bd.get(i)
											.getTasks().size(); k++) {
										JSONObject ExecutorItem = array
												.getJSONObject(0);
										ExecutorItem.remove("$id");
										ExecutorItem.remove("TaskId");
										String Key = list_bd.get(i).getTasks()
												.getJSONObject(k)
												.getString("Key");
										ExecutorItem.put("TaskId", Key);
										ExecutorItem.getJSONObject("Executor")
												.remove("$id");

										Map<String, Object> map = new HashMap<String, Object>();
										map.put("TaskId", Key);// 根据每个Task的Key值赋TaskId值
										map.put(
												"Executor",
												ExecutorItem
														.getJSONObject("Executor"));
										String josn = JSON
												.toJSONString(
														map,
														SerializerFeature.DisableCircularReferenceDetect);
										NextExecutors.add(JSONObject
												.parseObject(josn));

									}
								} else {
									// 对于HasSameExecutor为false的情况
									NextExecutors.add(array.getJSONObject(0));
								}
							} else {// 多个执行人
								// A radio group with several executors records one flag per button
								// in executorMap, so the same flag scan as multi-select finds the
								// chosen one.
								for (int j = 0; j < detailAdapter.executorMap
										.get(i).size(); j++) {
									if (detailAdapter.executorMap.get(i).get(j) == true) {
										LogUtils.i("单选==="
												+ detailAdapter.executorMap
														.get(i).get(j));

										// 对于HasSameExecutor为true的情况
										if (list_bd.get(i).isHasSameExecutor()) {
											for (int k = 0; k < list_bd.get(i)
													.getTasks().size(); k++) {

												JSONObject ExecutorItem = array
														.getJSONObject(j);
												ExecutorItem.remove("$id");
												ExecutorItem.remove("TaskId");
												String Key = list_bd.get(i)
														.getTasks()
														.getJSONObject(k)
														.getString("Key");
												ExecutorItem.put("TaskId", Key);
												ExecutorItem.getJSONObject(
														"Executor").remove(
														"$id");

												Map<String, Object> map = new HashMap<String, Object>();
												map.put("TaskId", Key);// 根据每个Task的Key值赋TaskId值
												map.put(
														"Executor",
														ExecutorItem
																.getJSONObject("Executor"));
												String josn = JSON
														.toJSONString(
																map,
																SerializerFeature.DisableCircularReferenceDetect);
												NextExecutors.add(JSONObject
														.parseObject(josn));
											}
										}
										// 对于HasSameExecutor为false的情况
										else {
											NextExecutors.add(array
													.getJSONObject(j));
										}

									}
								}
								// Same stop rule as the multi-select case; the one-executor radio
								// case never reaches such a check.
								if (detailAdapter.executorMap.get(i).contains(
										true) == false
										&& list_bd.get(i).isNeedSelectUser()) {
									Toast.makeText(
											EIAPBatchDetail_old.this,
											"第【" + (i + 1) + "】项未选择执行人！", Toast.LENGTH_LONG)
											.show();
									return;
								}
							}
						}
						// Rows without NextNodeInfo send only their TaskId.
						ExecutorObject.put("NextExecutors", NextExecutors);
					}

					// Only checked rows are added; unchecked rows leave no trace in the request.
					ExecutorsArray.add(ExecutorObject);
					LogUtils.i("ExecutorArray============"
							+ ExecutorsArray.toString());
				}
			}
			// An empty array means no row was checked (or every checked row was skipped), so no
			// request is made.
			if (ExecutorsArray.size() == 0) {
				Toast.makeText(this, "尚未选择审批项目,请先选择！", Toast.LENGTH_LONG).show();
			} else {
				// The dialog is shown in onStart and dismissed in both outcome callbacks.
				final ProgressDialog dialog = new CProgressDialog(
						EIAPBatchDetail_old.this);
				HttpUtils httpUtils = new HttpUtils();
				// The serialized executors array is handed to ToolUtils.getLoginJsonParams to form
				// the POST parameters.
				RequestParams params = ToolUtils
						.getLoginJsonParams(ExecutorsArray.toString());
				// Sends an empty token when none is stored.
				params.addHeader("token",
						sharedPreferences.getString("token", ""));
				httpUtils.send(HttpRequest.HttpMethod.POST,
						SysUtil.getUrl("eiap_BatchExecuteWorks"), params,
						new RequestCallBack<String>() {
							@Override
							public void onStart() {
								super.onStart();
								dialog.show();
							}

							@Override
							public void onFailure(HttpException exception,
									String message) {
								dialog.dismiss();
								exception.printStackTrace();
								// A 401 gets a login prompt; any other failure code gets the
								// generic failure toast and the screen stays open.
								if (exception.getExceptionCode() == 401) {
									Toast.makeText(EIAPBatchDetail_old.this,
											"你没有权限执行此操作,请先登录！", Toast.LENGTH_LONG).show();
								} else {
									Toast.makeText(EIAPBatchDetail_old.this,
											"提交失败", Toast.LENGTH_LONG).show();
								}
							}

							@Override
							public void onSuccess(ResponseInfo<String> response) {
								dialog.dismiss();
								// 接收返回结果
								JSONObject jsonObject;
								try {
									jsonObject = JSONObject
											.parseObject(response.result);
									String message = jsonObject
											.getString("Message");
									boolean IsSuccessful = jsonObject
											.getBooleanValue("IsSuccessful");
									// Both server outcomes close the screen with result 2; only
									// the toast text differs.
									if (IsSuccessful) {
										Toast.makeText(EIAPBatchDetail_old.this,
												message, Toast.LENGTH_LONG).show();
										Intent intent = new Intent();
										setResult(2, intent);
										finish();
									} else {
										// Keeps the text before the first full-width "！" and adds
										// it back, e.g. "审批失败！原因" shows "审批失败！"; a message without
										// "！" is shown whole with "！" appended. A missing Message
										// throws here and ends in the catch toast.
										String[] msg = message.split("！");
										Toast.makeText(EIAPBatchDetail_old.this,
												msg[0] + "！", Toast.LENGTH_LONG).show();
										Intent intent = new Intent();
										setResult(2, intent);
										finish();
									}
								} catch (Exception e) {
									// A response that is not a JSON object lands here and leaves
									// the screen open.
									e.printStackTrace();
									Toast.makeText(EIAPBatchDetail_old.this,
											"提交失败", Toast.LENGTH_LONG).show();
								}
							}
						});
			}
		}
	}

	// 加载批量审批详情
	private void LoadBatchDetail() {
		// With no network the request is never sent, so detailAdapter stays null and the
		// no-network image replaces the spinner.
		if (!NetWorkUtil.isConnect(this)) {
			Toast.makeText(this, R.string.exception_network, Toast.LENGTH_SHORT)
					.show();
			nonetView.setVisibility(View.VISIBLE);
			bd_progressbar.setVisibility(View.GONE);
		} else {
			HttpUtils httpUtils = new HttpUtils();
			RequestParams params = new RequestParams();

			// Both ids come from the launching intent and may be null if the caller left them out.
			params.addQueryStringParameter("businessFlowId", businessFlowId);
			params.addQueryStringParameter("taskId", taskId);
			params.addHeader("token",
					sharedPreferences.getString("token", ""));
			httpUtils.send(HttpRequest.HttpMethod.GET,
					SysUtil.getUrl("eiap_GetBatchWorkItems"), params,
					new RequestCallBack<String>() {
						@Override
						public void onFailure(HttpException exception,
								String message) {
							LogUtils.i("获取批量审批详情失败");
							exception.printStackTrace();
							// Only 400, 401 and 500 get a toast; every failure still hides the
							// footer and spinner and shows the empty image.
							if (exception.getExceptionCode() == 400) {
								Toast.makeText(EIAPBatchDetail_old.this,
										"获取数据失败！", Toast.LENGTH_LONG).show();
							} else if (exception.getExceptionCode() == 401) {
								Toast.makeText(EIAPBatchDetail_old.this,
										"你没有权限执行此操作,请先登录！", Toast.LENGTH_LONG).show();
							} else if (exception.getExceptionCode() == 500) {
								Toast.makeText(EIAPBatchDetail_old.this,
										"获取数据失败,请在PC端查看！", Toast.LENGTH_LONG).show();
							}
							rl_footer.setVisibility(View.GONE);
							bd_progressbar.setVisibility(View.GONE);
							emptyView.setVisibility(View.VISIBLE);
						}

						@Override
						public void onSuccess(ResponseInfo<String> response) {
							bd_progressbar.setVisibility(View.GONE);
							emptyView.setVisibility(View.GONE);
							try {
								String result = response.result;
								LogUtils.i("批量审批详情==========" + result);
								// A null or empty array shows the empty image and leaves the
								// footer hidden, so no adapter is created.
								JSONArray jsonArray = JSONArray
										.parseArray(result);
								if (jsonArray == null
										|| jsonArray.size() == 0) {
									emptyView.setVisibility(View.VISIBLE);
									Toast.makeText(
											EIAPBatchDetail_old.this,
											"暂无批量审批数据数据,请在PC端查看！", Toast.LENGTH_LONG)
											.show();
								} else {
									for (int i = 0; i < jsonArray.size(); i++) {
										JSONObject jsonObject1 = jsonArray
												.getJSONObject(i).getJSONObject(
														"ToDoWork");
										JSONObject jsonObject2 = jsonArray
												.getJSONObject(i)
												.getJSONObject("NextNodeInfo");

										EIAPBatchDetailBean detailBean = new EIAPBatchDetailBean();
										detailBean.setId(jsonObject1
												.getString("Id"));
										detailBean
												.setEntityTypeName(jsonObject1
														.getString("EntityTypeName"));
										detailBean.setEntityId(jsonObject1
												.getString("EntityId"));
										detailBean.setFlowName(jsonObject1
												.getString("FlowName"));
										detailBean.setNodeName(jsonObject1
												.getString("NodeName"));
										detailBean.setWorkCaption(jsonObject1
												.getString("WorkCaption"));
										detailBean
												.setOrganizationName(jsonObject1
														.getString("OrganizationName"));
										detailBean.setAmountNote(jsonObject1
												.getString("AmountNote"));
										detailBean.setCreateTime(jsonObject1
												.getString("CreateTime"));
										detailBean
												.setEntityDisplyUrl(jsonObject1
														.getString("EntityDisplyUrl"));
										detailBean.setCanExecute(jsonObject1
												.getBoolean("IsCanExecute"));
										detailBean.setTaskId(jsonObject1
												.getString("TaskId"));
										detailBean.setTaskName(jsonObject1
												.getString("TaskName"));
										detailBean.setNextNodeInfo(jsonObject2);
										// Without NextNodeInfo the next-node fields stay at the
										// bean's defaults, and both the adapter and SubmitBatch
										// treat the row as having no next step.
										if (jsonObject2 != null) {
											detailBean.setNeedSelectUser(jsonObject2
													.getBoolean("NeedSelectUser"));
											detailBean.setNextNodeName(jsonObject2
													.getString("NextNodeName"));
											detailBean.setMultiSelect(jsonObject2
													.getBoolean("IsMultiSelect"));
											detailBean
													.setDefaultSelectAll(jsonObject2
															.getBoolean("DefaultSelectAll"));
											detailBean
													.setHasSameExecutor(jsonObject2
															.getBoolean("HasSameExecutor"));
											// Tasks feeds the per-task expansion in SubmitBatch
											// when HasSameExecutor is true; Executors sets how
											// many flags init creates.
											detailBean.setTasks(jsonObject2
													.getJSONArray("Tasks"));
											detailBean
													.setExecutors(jsonObject2
															.getJSONArray("Executors"));
											detailBean.setStatus(jsonObject2
													.getString("Status"));
										}
										LogUtils.i("Executors========="
												+ detailBean.getExecutors());
										LogUtils.i("WorkCaption========="
												+ detailBean.getWorkCaption());
										list_bd.add(detailBean);
									}
									LogUtils.i("listsize:" + list_bd.size());
									// The adapter is built only after the list is complete, since
									// init sizes its maps from the list at that moment.
									detailAdapter = new BatchDetailAdapter(
											list_bd, EIAPBatchDetail_old.this);
									listview_bd.setAdapter(detailAdapter);
									detailAdapter.notifyDataSetChanged();
									// The footer holds the select-all box and submit button, so it
									// only appears once there is something to select.
									rl_footer.setVisibility(View.VISIBLE);
								}

							} catch (Exception e) {
								e.printStackTrace();
								emptyView.setVisibility(View.VISIBLE);
								Toast.makeText(EIAPBatchDetail_old.this,
										"获取数据失败！", Toast.LENGTH_LONG).show();
							}
						}
					});
		}
	}

	/**
	 * Binds each bean to a row and owns the selection state that SubmitBatch reads: taskNameMap,
	 * showMap and executorMap, all keyed by position.
	 */
	private class BatchDetailAdapter extends BaseAdapter {
		private List<EIAPBatchDetailBean> list;
		private Context context;

		public Map<Integer, Boolean> taskNameMap;// 存储项目状态
		public Map<Integer, Boolean> showMap;// 存储执行人选项显示隐藏的状态
		public HashMap<Integer, List<Boolean>> executorMap;// 存储执行人的状态

		/**
		 * Keeps the caller's list itself, so list_bd and this adapter see the same rows.
		 */
		public BatchDetailAdapter(List<EIAPBatchDetailBean> list, Context context) {
			this.list = list;
			this.context = context;
			init();
		}

		/**
		 * Every row starts checked with its executor panel collapsed; rows with NextNodeInfo get
		 * one flag per executor, all true when DefaultSelectAll is set and all false otherwise,
		 * e.g. three executors without it give [false, false, false].
		 */
		void init() {
			taskNameMap = new HashMap<Integer, Boolean>();
			showMap = new HashMap<Integer, Boolean>();
			executorMap = new HashMap<Integer, List<Boolean>>();
			for (int i = 0; i < list.size(); i++) {
				taskNameMap.put(i, true);
				showMap.put(i, false);
				// Rows without NextNodeInfo get no executorMap entry, so code that reads
				// executorMap must only run for rows that have a next node.
				if (list.get(i).getNextNodeInfo() != null) {
					// 是否默认选中所有执行人
					JSONArray jsonArray = list.get(i).getExecutors();
					ArrayList<Boolean> listb = new ArrayList<Boolean>();
					for (int j = 0; j < jsonArray.size(); j++) {
						if (list.get(i).isDefaultSelectAll()) {
							listb.add(true);
						} else {
							listb.add(false);
						}
					}
					executorMap.put(i, listb);
				}
			}
			LogUtils.i("taskNameMap.size():" + taskNameMap.size());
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
		 * Rows are recycled, so every bind first replaces the listeners for this position and then
		 * pushes the stored state into the widgets; the stored maps, not the views, are the source
		 * of truth.
		 */
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final ViewHolder holder;
			// A new row inflates the layout and caches its child views in a ViewHolder kept as the
			// view tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.approve_list_item_eiap_batchdetail, null);
				holder.cb_taskName = (CheckBox) convertView
						.findViewById(R.id.eiap_cb_taskName);
				holder.cb_showExecutors = (CheckBox) convertView
						.findViewById(R.id.eiap_cb_showexecutors);
				holder.rb_executor = (RadioButton) convertView
						.findViewById(R.id.eiap_rb_executor);
				holder.rg_executors = (RadioGroup) convertView
						.findViewById(R.id.eiap_rg_executors);
				holder.ll_cb_executors = (LinearLayout) convertView
						.findViewById(R.id.eiap_ll_cb_executors);
				holder.ll_amountNote = (LinearLayout) convertView
						.findViewById(R.id.eiap_ll_amountNote);
				holder.ll_executor = (LinearLayout) convertView
						.findViewById(R.id.eiap_ll_executor);
				holder.tv_organizationName = (TextView) convertView
						.findViewById(R.id.eiap_tv_organizationName);
				holder.tv_workCaption = (TextView) convertView
						.findViewById(R.id.eiap_tv_workCaption);
				holder.tv_amountNote_tag = (TextView) convertView
						.findViewById(R.id.eiap_tv_amountNote_tag);
				holder.tv_amountNote_money = (TextView) convertView
						.findViewById(R.id.eiap_tv_amountNote_money);
				holder.tv_nextNodeName = (TextView) convertView
						.findViewById(R.id.eiap_tv_nextNodeName);
				holder.rl_nextNode = (RelativeLayout) convertView
						.findViewById(R.id.eiap_rl_nextNode);
				holder.divider = convertView.findViewById(R.id.eiap_bd_divider);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.cb_taskName.setText((position + 1) + "."
					+ list.get(position).getTaskName());
			// The listener is replaced before setChecked below, so the change fired by binding
			// writes into this position rather than the one the recycled view showed before.
			holder.cb_taskName.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {

					if (isChecked) {
						// After marking this row, select-all is checked only if no row in the map
						// is still false.
						taskNameMap.put(position, true);
						// 判断是否是全部选中
						if (taskNameMap.containsValue(false)) {
							// 不是全选
							choose_all.setChecked(false);
						} else {
							// 全选
							choose_all.setChecked(true);
						}
					} else {
						taskNameMap.put(position, false);
						choose_all.setChecked(false);
					}
				}
			});
			// Setting the checkbox runs the listener above, which writes the same value back and
			// brings choose_all in line with the map.
			holder.cb_taskName.setChecked(taskNameMap.get(position));
			holder.tv_organizationName.setText(list.get(position)
					.getOrganizationName());

			// A caption starting with '【' shows only the text up to the first '】', e.g.
			// "【AB123】报销" shows "AB123".
			if (list.get(position).getWorkCaption().charAt(0) == '【') {
				String title = list.get(position).getWorkCaption()
						.split("】")[0].substring(1);
				holder.tv_workCaption.setText(title);
			} else {
				holder.tv_workCaption.setText(list.get(position)
						.getWorkCaption());
			}

			String money = list.get(position).getAmountNote();
			if (money != null) {
				// Splits on the full-width colon: "金额：100.00" gives tag "金额：" and amount "100.00";
				// text with no colon keeps itself as the tag and shows "-" as the amount.
				String[] amountNote = money.split("：");
				holder.tv_amountNote_tag.setText(amountNote[0] + "：");
				holder.tv_amountNote_money
						.setText(amountNote.length > 1 ? amountNote[1] : "-");
			} else {
				holder.tv_amountNote_tag.setText("金额：");
				holder.tv_amountNote_money.setText("-");
			}

			final JSONArray ExecutorsArray = list.get(position).getExecutors();
			// The next-node section is driven by NextNodeName, while SubmitBatch checks
			// NextNodeInfo instead.
			if (list.get(position).getNextNodeName() == null) {
				holder.rl_nextNode.setVisibility(View.GONE);
				holder.ll_executor.setVisibility(View.GONE);
				holder.divider.setVisibility(View.GONE);
			} else {
				holder.rl_nextNode.setVisibility(View.VISIBLE);
				holder.divider.setVisibility(View.VISIBLE);

				// 是否是多选
				final boolean IsMultiSelect = list.get(position)
						.isMultiSelect();

				// 默认下级节点
				holder.tv_nextNodeName.setText("为（"
						+ list.get(position).getNextNodeName() + "）选择操作人");

				// 对于是否展开执行人选项进行筛选
				final ViewHolder holder1 = holder;
				// The expand toggle records its state in showMap so a recycled row reopens or
				// collapses to match its own position.
				holder.cb_showExecutors
						.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(
									CompoundButton buttonView, boolean isChecked) {
								if (isChecked) {
									showMap.put(position, true);
									holder1.ll_executor
											.setVisibility(View.VISIBLE);
								} else {
									showMap.put(position, false);
									holder1.ll_executor
											.setVisibility(View.GONE);
								}
							}
						});
				holder.cb_showExecutors.setChecked(showMap.get(position));

				// Any change in the group copies the checked state of every radio child into
				// executorMap by index, so flag i tracks child i.
				holder.rg_executors
						.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(RadioGroup group,
									int checkedId) {
								for (int i = 0; i < holder1.rg_executors
										.getChildCount(); i++) {
									executorMap
											.get(position)
											.set(i,
													((RadioButton) holder1.rg_executors
															.getChildAt(i))
															.isChecked());
									LogUtils.i("executorMap.get(position)"
											+ String.valueOf(executorMap.get(
													position).get(i)));
								}
							}
						});

				// Multi-select rebuilds one checkbox per executor on every bind; removeAllViews
				// clears the buttons a recycled row held for another position.
				if (IsMultiSelect) {
					// 多选
					holder.rb_executor.setVisibility(View.GONE);
					holder.rg_executors.setVisibility(View.GONE);
					holder.ll_cb_executors.setVisibility(View.VISIBLE);
					holder.ll_cb_executors.removeAllViews();
					for (int i = 0; i < ExecutorsArray.size(); i++) {
						JSONObject jsonObject = ExecutorsArray
								.getJSONObject(i).getJSONObject("Executor");

						CheckBox cbitem = (CheckBox) getLayoutInflater()
								.inflate(
										R.layout.approve_list_item_eiap_bd_cb_more,
										null);
						cbitem.setText(jsonObject.getString("UserName") + "（"
								+ jsonObject.getString("OrganizationName")
								+ "）");
						holder.ll_cb_executors.addView(cbitem);
					}
					// Each checkbox gets a listener that writes its own index in this position's
					// flag list.
					for (int i = 0; i < holder.ll_cb_executors.getChildCount(); i++) {
						final int temp = i;
						final ViewHolder holder2 = holder;
						((CheckBox) holder.ll_cb_executors.getChildAt(i))
								.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

									@Override
									public void onCheckedChanged(
											CompoundButton buttonView,
											boolean isChecked) {
										executorMap
												.get(position)
												.set(temp,
														((CheckBox) holder2.ll_cb_executors
																.getChildAt(temp))
																.isChecked());
										LogUtils.i("222executorMap.get(position)"
												+ String.valueOf(executorMap
														.get(position)
														.get(temp)));
									}
								});
					}

					// Listeners are attached before the stored flags are restored, so restoring
					// triggers writes of the same values and leaves the map unchanged.
					LogUtils.i("多选");
					// 对于多选记录也需要判断
					for (int i = 0; i < executorMap.get(position).size(); i++) {
						LogUtils.i("多选"
								+ String.valueOf(executorMap.get(position).get(
										i)));
						((CheckBox) holder.ll_cb_executors.getChildAt(i))
								.setChecked(executorMap.get(position).get(i));
					}

				} else {
					// A single executor gets one plain radio button that is not tied to
					// executorMap; SubmitBatch always sends executor 0 in that case.
					if (ExecutorsArray.size() == 1) {
						// 单选
						holder.rb_executor.setVisibility(View.VISIBLE);
						holder.rg_executors.setVisibility(View.GONE);
						holder.ll_cb_executors.setVisibility(View.GONE);
						JSONObject jsonObject = ExecutorsArray.getJSONObject(
								0).getJSONObject("Executor");
						holder.rb_executor.setText(jsonObject
								.getString("UserName")
								+ "（"
								+ jsonObject.getString("OrganizationName") + "）");
					} else {
						// 单选-多个执行人
						holder.rb_executor.setVisibility(View.GONE);
						holder.rg_executors.setVisibility(View.VISIBLE);
						holder.ll_cb_executors.setVisibility(View.GONE);
						LogUtils.i("单选-多个执行人");
						// Several executors rebuild the group's radio buttons, which must match
						// executorMap one to one by index.
						holder.rg_executors.removeAllViews();
						Log.i("tag", "ExecutorsArray.size():" + ExecutorsArray.size());
						for (int i = 0; i < ExecutorsArray.size(); i++) {
							JSONObject jsonObject = ExecutorsArray
									.getJSONObject(i)
									.getJSONObject("Executor");

							RadioButton rbitem = (RadioButton) getLayoutInflater()
									.inflate(
											R.layout.approve_list_item_eiap_bd_rb_more,
											null);
							rbitem.setText(jsonObject.getString("UserName")
									+ "（"
									+ jsonObject.getString("OrganizationName")
									+ "）");
							holder.rg_executors.addView(rbitem);
							LogUtils.i("单选-添加执行人");
						}
						// 对于单选重新记录也需要判断
						for (int i = 0; i < executorMap.get(position).size(); i++) {
							// Restoring each flag through setChecked fires the group listener set
							// above, which copies the group's current states back into
							// executorMap.
							Log.i("tag", i + "单选-多个执行人"
									+ executorMap.get(position).get(i));
							
							((RadioButton) holder.rg_executors.getChildAt(i))
									.setChecked(executorMap.get(position).get(
											i));
						
							LogUtils.i("单选-多个执行人"
									+ String.valueOf(executorMap.get(position)
											.get(i)));
						}
					}
				}

			}
			return convertView;
		}

		/**
		 * Cached child views for one row, stored as the row's tag so recycled rows skip the
		 * findViewById calls.
		 */
		class ViewHolder {
			private CheckBox cb_taskName;// 任务名称
			private CheckBox cb_showExecutors;// 是否显示执行人
			private RelativeLayout rl_nextNode;// 下级节点
			private TextView tv_organizationName;// 来源
			private TextView tv_workCaption;// 单号
			private TextView tv_amountNote_tag;// 标签：金额/内部结算
			private TextView tv_amountNote_money;// 金额
			private TextView tv_nextNodeName;// 名称
			private LinearLayout ll_amountNote;// 金额布局
			private LinearLayout ll_executor;// 执行人
			private RadioButton rb_executor;// 只有一个默认选中
			private RadioGroup rg_executors;// 单选多个
			private LinearLayout ll_cb_executors;// 多选
			private View divider;// 分隔线

		}
	}

}
