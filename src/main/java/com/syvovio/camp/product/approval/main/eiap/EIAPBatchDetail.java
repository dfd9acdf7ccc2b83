/*
 * An Android screen that fetches the current user's batch-approvable work items from a server and
 * shows them in a pull-to-refresh list. Each row can be ticked and, when the item has a next node,
 * given executors. A pull-down clears list_bd and calls LoadBatchDetail, which parses "WorkItems"
 * into EIAPBatchDetailBean objects and builds a new BatchDetailAdapter; the adapter's init seeds
 * three position-keyed maps. Row widgets write the user's choices into those maps, and SubmitBatch
 * reads them by the same index alongside list_bd to build one JSON payload, after which the list
 * is cleared and reloaded. Because the maps are keyed by list position, list_bd and the adapter
 * have to be rebuilt together.
 */
package com.syvovio.camp.product.approval.main.eiap;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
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
import com.syvovio.camp.common.modules.PullToRefreshView;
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

/**
 * Holds the fetched items in list_bd and the adapter built over them, and replaces the adapter
 * after every successful non-empty load.
 */
public class EIAPBatchDetail extends BaseActivity {
	@ViewInject(R.id.iv_back)
	private ImageView back;
	@ViewInject(R.id.navTitle)
	private TextView navTitle;
	@ViewInject(R.id.eiap_batchdetail_list)
	private ListView listview_bd;
	@ViewInject(R.id.ll_eiap_bd_progressbar)
	private LinearLayout bd_progressbar;
	@ViewInject(R.id.eiap_batchdetail_btn_batch)
	private Button btn_batch;
	@ViewInject(R.id.eiap_batchdetail_cb_all)
	private CheckBox choose_all;
	@ViewInject(R.id.eiap_batchdetail_footer)
	private RelativeLayout rl_footer;

	/**
	 * page and rowCount are sent as StartPage and RowCount in every load request, and no code in
	 * this class changes them, so each refresh asks for the first page of ten items.
	 */
	private int page = 1;
	private int rowCount = 10;
	/**
	 * Overwritten in onCreate from the launching Intent's extras and then sent unchanged with each
	 * load request; getStringExtra gives null when an extra is absent, which replaces these ""
	 * defaults.
	 */
	private String EntityTypeId = "";
	private String KeyValue = "";
	@ViewInject(R.id.emptyView)
	private ImageView emptyView;
	@ViewInject(R.id.nonetView)
	private ImageView nonetView;
	@ViewInject(R.id.failedView)
	private ImageView failedView;

	/**
	 * Shared by reference with the adapter, so its indices are also the keys of the adapter's
	 * maps; it is cleared before every reload so a new response replaces the old rows instead of
	 * appending to them.
	 */
	private List<EIAPBatchDetailBean> list_bd;

	private BatchDetailAdapter detailAdapter;
	private String taskName;
	@ViewInject(R.id.pullToRefreshView)
	private PullToRefreshView pullToRefreshView;

	private String taskId;
	private String businessFlowId;
	/**
	 * Source of the "token" header added to both the load and submit requests; an empty string is
	 * sent when no token has been stored.
	 */
	private SharedPreferences sharedPreferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.approve_eiap_batch_detail);
		sharedPreferences = getSharedPreferences("Approval_Mobile_Shared",
				Context.MODE_PRIVATE);
		// The back arrow and the hardware back key both return result code 4 with an empty Intent,
		// so the caller sees the same result either way.
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				setResult(4, intent);
				EIAPBatchDetail.this.finish();
			}
		});
		// Read before the refresh below is started, because LoadBatchDetail puts these values into
		// its request body.
		Intent intent = getIntent();
		KeyValue = intent.getStringExtra("KeyValue");
		EntityTypeId = intent.getStringExtra("EntityTypeId");

		LogUtils.i("KeyValue:" + KeyValue + ",EntityTypeId:" + EntityTypeId);
		Log.i("tag", "KeyValue:" + KeyValue + ",EntityTypeId:" + EntityTypeId);
		// Created before the refresh listener is registered, since that listener clears this list
		// before loading.
		list_bd = new ArrayList<EIAPBatchDetailBean>();
		// 强制隐藏底部那条加载更多的灰色条
		pullToRefreshView.setEnablePullLoadMoreDataStatus(false);
		pullToRefreshView
				.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {
					@Override
					public void onHeaderRefresh(PullToRefreshView view) {
						list_bd.clear();
						LoadBatchDetail();
					}
				});
		// Puts the view into its refreshing state on open; no other call in onCreate starts a
		// load.
		pullToRefreshView.headerRefreshing();
		// Sets every position in taskNameMap to the box's new state and redraws, so each row
		// checkbox follows it; detailAdapter exists only after a non-empty load has finished.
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

	/**
	 * Sets the same result as the back arrow before finishing, then still passes the key event on
	 * to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent();
			setResult(4, intent);
			this.finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * @Description:提交批量审批任务
	 */
	@SuppressWarnings("unused")
	private void SubmitBatch() {
		// With no connection a toast is shown and nothing is built or sent.
		if (!NetWorkUtil.isConnect(EIAPBatchDetail.this)) {
			Toast.makeText(EIAPBatchDetail.this, R.string.exception_network, Toast.LENGTH_SHORT)
					.show();
		} else {
			// Builds one object per ticked item holding its TaskId and, only when the item has
			// NextNodeInfo, a NextExecutors array.
			JSONObject ExecutorObject;
			JSONArray ExecutorsArray = new JSONArray();
			// 列表某项（第i项）
			for (int i = 0; i < list_bd.size(); i++) {
				// Unticked items add nothing to the payload.
				if (detailAdapter.taskNameMap.get(i) == true) {
					ExecutorObject = new JSONObject();
					ExecutorObject.put("TaskId", list_bd.get(i).getTaskId());
					if (list_bd.get(i).getNextNodeInfo() != null) {
						JSONArray NextExecutors = new JSONArray();
						JSONArray array = list_bd.get(i).getExecutors();

						// Multi-select: every executor whose flag in executorMap is true is added.
						if (list_bd.get(i).isMultiSelect()) {// 多选
							for (int j = 0; j < detailAdapter.executorMap.get(i)
									.size(); j++) {

								if (detailAdapter.executorMap.get(i).get(j) == true) {

									// When HasSameExecutor is true, each chosen executor is
									// expanded into one entry per task in Tasks, each tagged with
									// that task's "Key". For example, one chosen executor and
									// tasks keyed A and B give two entries, {TaskId:A, Executor:…}
									// and {TaskId:B, Executor:…}.
									if (list_bd.get(i).isHasSameExecutor()) {// true：为多条待办任务分配相同的执行人
										for (int k = 0; k < list_bd.get(i)
												.getTasks().size(); k++) {

											JSONObject ExecutorItem = (JSONObject) array
													.getJSONObject(j);
											// The "$id" and "TaskId" fields are stripped so they
											// do not travel with the entry; TaskId is then
											// replaced with the current task's Key.
											ExecutorItem.remove("$id");
											ExecutorItem.remove("TaskId");

											String Key = list_bd.get(i)
													.getTasks()
													.getJSONObject(k)
													.getString("Key");
											ExecutorItem.put("TaskId", Key);
											ExecutorItem
													.getJSONObject("Executor")
													.remove("$id");
											// Builds a fresh map holding only TaskId and Executor.
											// DisableCircularReferenceDetect makes fastjson write
											// the repeated Executor object out in full each time
											// rather than as a "$ref" reference. Parsing the text
											// back gives every entry its own JSONObject.
											Map<String, Object> map = new HashMap<String, Object>();
											map.put("TaskId", Key);
											map.put("Executor", ExecutorItem
													.getJSONObject("Executor"));
											String josn = JSON
													.toJSONString(
															map,
															SerializerFeature.DisableCircularReferenceDetect);
											NextExecutors.add(JSONObject
													.parseObject(josn));
										}
									} else {
										// Without HasSameExecutor, the chosen executor entry is
										// added as received from the server.
										NextExecutors.add(array
												.getJSONObject(j));
									}
								}
							}
							// After the loop, if no executor flag is true and the node needs a
							// user, the whole submit stops before anything is sent. The toast
							// numbers the item from 1, so the third item shows 第【3】项.
							if (detailAdapter.executorMap.get(i).contains(true)) {

							} else {
								if (list_bd.get(i).isNeedSelectUser()) {
									Toast.makeText(
											EIAPBatchDetail.this,
											"第【" + (i + 1) + "】项未选择执行人！",
											Toast.LENGTH_LONG).show();
									return;
								}
							}
						} else {// 单选
							// Single-select with several executors follows the same steps as
							// multi-select, but the flags come from the row's radio group.
							if (array.size() > 1) {// 多个执行人
								for (int j = 0; j < detailAdapter.executorMap
										.get(i).size(); j++) {

									if (detailAdapter.executorMap.get(i).get(j) == true) {
										LogUtils.i("单选==="
												+ detailAdapter.executorMap
														.get(i).get(j));
										if (list_bd.get(i).isHasSameExecutor()) {// true：为多条待办任务分配相同的执行人
											for (int k = 0; k < list_bd.get(i)
													.getTasks().size(); k++) {
												JSONObject ExecutorItem = (JSONObject) array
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
												map.put("TaskId", Key);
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
											NextExecutors.add(array
													.getJSONObject(j));
										}

									}
								}

								if (detailAdapter.executorMap.get(i).contains(
										true)) {

								} else {
									if (list_bd.get(i).isNeedSelectUser()) {
										Toast.makeText(
												EIAPBatchDetail.this,
												"第【" + (i + 1) + "】项未选择执行人！",
												Toast.LENGTH_LONG).show();
										return;
									}
								}
							} else if (array.size() == 1) {// 单个执行人
								if (list_bd.get(i).isHasSameExecutor()) {// true：为多条待办任务分配相同的执行人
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
										map.put("TaskId", Key);
										map.put("Executor",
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
									NextExecutors.add(array.getJSONObject(0));
								}

							}
						}

						// NextExecutors is attached even when empty, for example when no executor
						// was chosen and NeedSelectUser is false.
						ExecutorObject.put("NextExecutors", NextExecutors);
					}
					ExecutorsArray.add(ExecutorObject);
					LogUtils.i("ExecutorArray============"
							+ ExecutorsArray.toString());
				}
			}
			// When no item is ticked, a toast is shown and no request is made.
			if (ExecutorsArray.size() == 0) {
				Toast.makeText(EIAPBatchDetail.this, "尚未选择审批项目,请先选择！",
						Toast.LENGTH_LONG).show();
				return;
			} else {
				// The dialog is shown in onStart and dismissed at the start of both the failure
				// and the success callbacks.
				final ProgressDialog dialog = new CProgressDialog(
						EIAPBatchDetail.this);
				HttpUtils httpUtils = new HttpUtils();
				// The request body is the JSON text of the executors array, passed through
				// ToolUtils.getLoginJsonParams, with the stored token sent as a header.
				RequestParams params = ToolUtils
						.getLoginJsonParams(ExecutorsArray.toString());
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
									String arg1) {
								dialog.dismiss();
								exception.printStackTrace();
								// HTTP 401 gets a login message; every other failure code gets a
								// generic failure toast.
								if (exception.getExceptionCode() == 401) {
									Toast.makeText(EIAPBatchDetail.this,
											"你没有权限执行此操作,请先登录！", Toast.LENGTH_LONG)
											.show();
								} else {
									Toast.makeText(EIAPBatchDetail.this,
											"提交失败", Toast.LENGTH_LONG).show();
								}
							}

							@Override
							public void onSuccess(
									ResponseInfo<String> responseInfo) {
								dialog.dismiss();
								try {
									JSONObject jsonObject = JSONObject
											.parseObject(responseInfo.result);
									String message = jsonObject
											.getString("Message");
									boolean IsSuccessful = jsonObject
											.getBooleanValue("IsSuccessful");
									// Both a successful and an unsuccessful result clear list_bd
									// and reload, so the rows shown afterwards come from the
									// server's state after the batch.
									if (IsSuccessful == true) {
										Toast.makeText(EIAPBatchDetail.this,
												message, Toast.LENGTH_LONG)
												.show();
										list_bd.clear();
										LoadBatchDetail();
									} else {
										// Shows only the text up to the first full-width "！" and
										// appends that mark back, so "A！B" is shown as "A！".
										String str[] = message.split("！");
										Toast.makeText(EIAPBatchDetail.this,
												str[0] + "！", Toast.LENGTH_LONG).show();
										list_bd.clear();
										LoadBatchDetail();
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
			}
		}
	}

	/**
	 * @Description: 获取批量审批详情
	 */
	private void LoadBatchDetail() {
		// The footer stays hidden until a non-empty result has been bound.
		rl_footer.setVisibility(View.GONE);// 隐藏批量按钮
		// Redraws so the just-cleared list shows as empty while the request is in flight.
		if (detailAdapter != null) {
			detailAdapter.notifyDataSetChanged();
		}
		// Offline: shows the no-network image and ends the refresh indicator without sending
		// anything.
		if (!NetWorkUtil.isConnect(EIAPBatchDetail.this)) {
			Toast.makeText(EIAPBatchDetail.this, "网络不给力,请检查网络连接！",
					Toast.LENGTH_SHORT).show();
			nonetView.setVisibility(View.VISIBLE);
			pullToRefreshView.onHeaderRefreshComplete();
		} else {
			HttpUtils httpUtils = new HttpUtils();
			// The request body carries the Intent keys and the fixed page and row count.
			JSONObject obj = new JSONObject();
			obj.put("KeyValue", KeyValue);
			obj.put("StartPage", page);
			obj.put("RowCount", rowCount);
			obj.put("EntityTypeId", EntityTypeId);
			RequestParams params = ToolUtils.getLoginJsonParams(obj.toString());
			params.addHeader("token",
					sharedPreferences.getString("token", ""));
			httpUtils.send(HttpRequest.HttpMethod.POST,
					SysUtil.getUrl("eiap_GetBatchWorkItemsByCurrentUser"),
					params, new RequestCallBack<String>() {

						@Override
						public void onFailure(HttpException exception,
								String arg1) {
							LogUtils.i("获取批量审批详情失败" + exception.getExceptionCode());
							Log.i("tag",
									"获取批量审批详情失败"
											+ exception.getExceptionCode());
							exception.printStackTrace();
							// Codes 400, 401 and 500 each get their own toast, and other codes are
							// only logged; in every case the refresh ends, the footer is hidden
							// and the failure image is shown.
							if (exception.getExceptionCode() == 400) {
								Toast.makeText(EIAPBatchDetail.this, "获取数据失败！",
										Toast.LENGTH_LONG).show();
							} else if (exception.getExceptionCode() == 401) {
								Toast.makeText(EIAPBatchDetail.this,
										"你没有权限执行此操作,请先登录！", Toast.LENGTH_LONG)
										.show();
							} else if (exception.getExceptionCode() == 500) {
								Toast.makeText(EIAPBatchDetail.this,
										"获取数据失败,请在PC端查看！", Toast.LENGTH_LONG)
										.show();
							}
							pullToRefreshView.onHeaderRefreshComplete();
							rl_footer.setVisibility(View.GONE);
							failedView.setVisibility(View.VISIBLE);
						}

						@Override
						public void onSuccess(
								ResponseInfo<String> responseInfo) {
							// All three status images are hidden first, so only the one chosen
							// below becomes visible.
							emptyView.setVisibility(View.GONE);
							failedView.setVisibility(View.GONE);
							nonetView.setVisibility(View.GONE);
							try {
								String result = responseInfo.result;
								LogUtils.i("批量审批详情==========" + result);
								Log.i("tag", "批量审批详情==========" + result);
								JSONArray jsonArray = JSONObject.parseObject(
										result).getJSONArray("WorkItems");
								if (jsonArray != null) {
									if (jsonArray.size() != 0) {
										for (int i = 0; i < jsonArray.size(); i++) {
											JSONObject jsonObject1 = jsonArray
													.getJSONObject(i)
													.getJSONObject("ToDoWork");
											JSONObject jsonObject2 = jsonArray
													.getJSONObject(i)
													.getJSONObject(
															"NextNodeInfo");
											EIAPBatchDetailBean detailBean = new EIAPBatchDetailBean();
											detailBean.setId(jsonObject1
													.getString("Id"));
											detailBean.setEntityTypeName(jsonObject1
													.getString("EntityTypeName"));
											detailBean.setEntityId(jsonObject1
													.getString("EntityId"));
											detailBean.setFlowName(jsonObject1
													.getString("FlowName"));
											detailBean.setNodeName(jsonObject1
													.getString("NodeName"));
											detailBean.setWorkCaption(jsonObject1
													.getString("WorkCaption"));
											detailBean.setOrganizationName(jsonObject1
													.getString("OrganizationName"));
											detailBean.setAmountNote(jsonObject1
													.getString("AmountNote"));
											detailBean.setCreateTime(jsonObject1
													.getString("CreateTime"));
											detailBean.setEntityDisplyUrl(jsonObject1
													.getString("EntityDisplyUrl"));
											detailBean.setCanExecute(jsonObject1
													.getBoolean("IsCanExecute"));
											detailBean.setTaskId(jsonObject1
													.getString("TaskId"));
											detailBean.setTaskName(jsonObject1
													.getString("TaskName"));
											detailBean
													.setNextNodeInfo(jsonObject2);
											// The next-node fields are filled only when
											// NextNodeInfo is present; otherwise they keep the
											// bean's defaults, and init gives that position no
											// executorMap entry.
											if (jsonObject2 != null) {
												detailBean
														.setNeedSelectUser(jsonObject2
																.getBoolean("NeedSelectUser"));
												detailBean
														.setNextNodeName(jsonObject2
																.getString("NextNodeName"));
												detailBean
														.setMultiSelect(jsonObject2
																.getBoolean("IsMultiSelect"));
												detailBean
														.setDefaultSelectAll(jsonObject2
																.getBoolean("DefaultSelectAll"));
												detailBean
														.setHasSameExecutor(jsonObject2
																.getBoolean("HasSameExecutor"));
												detailBean.setTasks(jsonObject2
														.getJSONArray("Tasks"));
												detailBean
														.setExecutors(jsonObject2
																.getJSONArray("Executors"));
												detailBean
														.setStatus(jsonObject2
																.getString("Status"));
											}
											LogUtils.i("Executors========="
													+ detailBean.getExecutors());
											LogUtils.i("WorkCaption========="
													+ detailBean
															.getWorkCaption());
											list_bd.add(detailBean);
										}
										LogUtils.i("listsize:"
												+ list_bd.size());
										// A new adapter is built on each load, so init reseeds all
										// three maps for the whole list with every item ticked;
										// select-all is checked to match.
										detailAdapter = new BatchDetailAdapter(
												list_bd, EIAPBatchDetail.this);
										listview_bd.setAdapter(detailAdapter);
										detailAdapter.notifyDataSetChanged();

										rl_footer.setVisibility(View.VISIBLE);// 显示批量按钮
										choose_all.setChecked(true);
										pullToRefreshView
												.onHeaderRefreshComplete();

									} else {
										// A WorkItems array that is empty or missing shows the
										// empty image and a toast.
										emptyView.setVisibility(View.VISIBLE);
										Toast.makeText(EIAPBatchDetail.this,
												"暂无批量审批数据,请在PC端查看！",
												Toast.LENGTH_LONG).show();
										pullToRefreshView
												.onHeaderRefreshComplete();
									}
								} else {
									emptyView.setVisibility(View.VISIBLE);
									Toast.makeText(EIAPBatchDetail.this,
											"暂无批量审批数据,请在PC端查看！", Toast.LENGTH_LONG)
											.show();
									pullToRefreshView.onHeaderRefreshComplete();
								}

							} catch (Exception e) {
								// Parse errors here are only logged.
								e.printStackTrace();
							}
						}
					});
		}
	}

	/**
	 * Keeps per-position UI state in three maps so that recycled row views can be restored to the
	 * user's choices for whichever position they show.
	 */
	private class BatchDetailAdapter extends BaseAdapter {
		private List<EIAPBatchDetailBean> list;
		private Context context;
		public Map<Integer, Boolean> taskNameMap;// 保存任务名选框的状态
		public Map<Integer, Boolean> showMap;// 保存“更多操作人”选框的状态
		public HashMap<Integer, List<Boolean>> executorMap;// 保存执行人的状态(单选或多选的操作人的选择：true为选中，false为未选中)

		public BatchDetailAdapter(List<EIAPBatchDetailBean> list,
				Context context) {
			super();
			this.list = list;
			this.context = context;
			init();
		}

		/**
		 * Every position starts ticked with its executor list collapsed. The executor flags list
		 * has one entry per executor, all true when DefaultSelectAll is set and all false
		 * otherwise, so three executors without DefaultSelectAll give [false, false, false].
		 */
		void init() {
			taskNameMap = new HashMap<Integer, Boolean>();
			showMap = new HashMap<Integer, Boolean>();
			executorMap = new HashMap<Integer, List<Boolean>>();
			for (int i = 0; i < list.size(); i++) {
				taskNameMap.put(i, true);
				showMap.put(i, false);
				if (list.get(i).getNextNodeInfo() != null) {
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
			// The item id is simply its position.
			return position;
		}

		@SuppressWarnings({ "unchecked" })
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final ViewHolder holder;
			// A row view is inflated only when there is no recycled view; its child views are
			// cached in a ViewHolder stored as the view's tag.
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
				holder.divider = (View) convertView
						.findViewById(R.id.eiap_bd_divider);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.cb_taskName.setText((position + 1) + "."
					+ list.get(position).getTaskName());
			// The listener is replaced before setChecked at the next step, so a recycled view
			// stops writing into its old position, and the restoring setChecked only writes this
			// position's own value back.
			holder.cb_taskName
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							// Ticking checks select-all only when no position is still false;
							// unticking always clears it. setChecked on choose_all does not
							// trigger its click listener, so the other rows are left unchanged.
							if (isChecked) {
								taskNameMap.put(position, true);
								if (taskNameMap.containsValue(false)) {
									choose_all.setChecked(false);
								} else {
									choose_all.setChecked(true);
								}
							} else {
								taskNameMap.put(position, false);
								choose_all.setChecked(false);
							}
						}
					});
			holder.cb_taskName.setChecked(taskNameMap.get(position));
			holder.tv_organizationName.setText(list.get(position)
					.getOrganizationName());
			// A caption starting with a full-width 【 shows only the text between it and the first
			// 】, so "【Sales】Trip" shows as "Sales".
			if (list.get(position).getWorkCaption().charAt(0) == '【') {
				String dep = list.get(position).getWorkCaption().split("】")[0];

				String title = dep.substring(1);
				holder.tv_workCaption.setText(title);

			} else {
				holder.tv_workCaption.setText(list.get(position)
						.getWorkCaption());
			}
			String money = list.get(position).getAmountNote();

			if (money != null) {
				// Splits the amount note at the full-width colon: "金额：100" gives the tag "金额：" and
				// the value "100". With no colon, the whole note becomes the tag and the value
				// shows "-".
				String s[] = money.split("：");
				holder.tv_amountNote_tag.setText(s[0] + "：");// 单独获取“金额”和“￥数值”
				holder.tv_amountNote_money.setText(s.length > 1 ? s[1] : "-");
			} else {
				holder.tv_amountNote_tag.setText("金额：");
				holder.tv_amountNote_money.setText("-");
			}

			final JSONArray ExecutorsArray = list.get(position).getExecutors();
			// Items without a next node name hide the next-node section, the executor area and the
			// divider.
			if (list.get(position).getNextNodeName() == null) {// 没有nextNodeName
				holder.rl_nextNode.setVisibility(View.GONE);
				holder.ll_executor.setVisibility(View.GONE);
				holder.divider.setVisibility(View.GONE);
			} else {// 有nextNodeName
				holder.rl_nextNode.setVisibility(View.VISIBLE);
				holder.divider.setVisibility(View.VISIBLE);
				boolean IsMultiSelect = list.get(position).isMultiSelect();
				holder.tv_nextNodeName.setText("为（"
						+ list.get(position).getNextNodeName() + "）选择操作人");
				final ViewHolder holderRef = holder;
				// Registered before the stored state is restored at the next step, so a change in
				// the restored value also updates the executor area's visibility.
				holder.cb_showExecutors
						.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

							@Override
							public void onCheckedChanged(
									CompoundButton buttonView, boolean isChecked) {

								if (isChecked) {
									showMap.put(position, true);
									holderRef.ll_executor
											.setVisibility(View.VISIBLE);
								} else {
									showMap.put(position, false);
									holderRef.ll_executor
											.setVisibility(View.GONE);
								}
							}
						});
				holder.cb_showExecutors.setChecked(showMap.get(position));

				// 单选按钮的监听
				holder.rg_executors
						.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

							// Copies every radio button's checked state into executorMap by child
							// index, which relies on the children having been added in the same
							// order as Executors.
							@Override
							public void onCheckedChanged(RadioGroup group,
									int checkedId) {

								// checkedId:当前选中RadioButton的id
								// 获取所有的RadioButton的数量
								for (int i = 0; i < holderRef.rg_executors
										.getChildCount(); i++) {
									executorMap
											.get(position)
											.set(i,
													((RadioButton) holderRef.rg_executors
															.getChildAt(i))
															.isChecked());
									LogUtils.i("executorMap.get(position)"
											+ executorMap.get(position).get(i));
								}
							}
						});

				// Multi-select rows rebuild one checkbox per executor on every bind, attach
				// listeners, and then restore the checked states from executorMap.
				if (IsMultiSelect == true) {// 多选
					holder.rb_executor.setVisibility(View.GONE);
					holder.rg_executors.setVisibility(View.GONE);
					holder.ll_cb_executors.setVisibility(View.VISIBLE);
					holder.ll_cb_executors.removeAllViews();// 不删除，会刷新列表而导致多个重复！
					JSONObject jsonObject;
					for (int i = 0; i < ExecutorsArray.size(); i++) {
						jsonObject = ExecutorsArray.getJSONObject(i)
								.getJSONObject("Executor");
						CheckBox cbitem = (CheckBox) getLayoutInflater()
								.inflate(
										R.layout.approve_list_item_eiap_bd_cb_more,
										null);
						cbitem.setText(jsonObject.getString("UserName") + "（"
								+ jsonObject.getString("OrganizationName")
								+ "）");
						holder.ll_cb_executors.addView(cbitem);

					}
					for (int i = 0; i < holder.ll_cb_executors.getChildCount(); i++) {
						// temp fixes the child index for the listener, which writes that
						// checkbox's state into the same slot of executorMap.
						final int temp = i;
						final ViewHolder holderCopy = holder;
						((CheckBox) holder.ll_cb_executors.getChildAt(i))
								.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

									@Override
									public void onCheckedChanged(
											CompoundButton buttonView,
											boolean isChecked) {
										executorMap
												.get(position)
												.set(temp,
														((CheckBox) holderCopy.ll_cb_executors
																.getChildAt(temp))
																.isChecked());
										LogUtils.i("222executorMap.get(position)"
												+ executorMap.get(position)
														.get(temp));
									}
								});
					}
					LogUtils.i("多选");

					// The states are restored after the listeners are attached, so each restoring
					// change is also written back through them.
					for (int i = 0; i < executorMap.get(position).size(); i++) {
						LogUtils.i("多选" + executorMap.get(position).get(i));
						((CheckBox) holder.ll_cb_executors.getChildAt(i))
								.setChecked(executorMap.get(position).get(i));
					}
				} else {
					// A single executor is shown as a lone radio button whose state is not
					// tracked; SubmitBatch takes that executor directly.
					if (ExecutorsArray.size() == 1) {// 单选，1个执行人
						holder.rb_executor.setVisibility(View.VISIBLE);
						holder.rg_executors.setVisibility(View.GONE);
						holder.ll_cb_executors.setVisibility(View.GONE);
						final JSONObject jsonObject = ExecutorsArray
								.getJSONObject(0).getJSONObject("Executor");
						holder.rb_executor.setText(jsonObject
								.getString("UserName")
								+ "（"
								+ jsonObject.getString("OrganizationName") + "）");
					} else {// 单选，多个执行人
						holder.rb_executor.setVisibility(View.GONE);
						holder.rg_executors.setVisibility(View.VISIBLE);
						holder.ll_cb_executors.setVisibility(View.GONE);
						LogUtils.i("单选-多个执行人");
						// The radio group is emptied and refilled on each bind so that recycled
						// rows do not pile up buttons.
						holder.rg_executors.removeAllViews();
						JSONObject jsonObject;
						Log.i("tag", "ExecutorsArray.size():"
								+ ExecutorsArray.size());
						for (int i = 0; i < ExecutorsArray.size(); i++) {
							jsonObject = ExecutorsArray.getJSONObject(i)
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
						// Restores the radio states after the group listener has been set, so each
						// restoring change can also pass through that listener.
						for (int i = 0; i < executorMap.get(position).size(); i++) {
							((RadioButton) holder.rg_executors.getChildAt(i))
									.setChecked(executorMap.get(position).get(
											i));
							LogUtils.i("单选-多个执行人"
									+ executorMap.get(position).get(i));
						}
					}
				}
			}
			return convertView;
		}

		/**
		 * Caches the row's child views so getView can rebind a recycled row without looking them
		 * up again.
		 */
		class ViewHolder {
			private CheckBox cb_taskName;
			private CheckBox cb_showExecutors;
			private RadioButton rb_executor;
			private RadioGroup rg_executors;
			private LinearLayout ll_cb_executors;
			private LinearLayout ll_amountNote;
			private LinearLayout ll_executor;
			private TextView tv_organizationName;
			private TextView tv_workCaption;
			private TextView tv_amountNote_tag;
			private TextView tv_amountNote_money;
			private TextView tv_nextNodeName;
			private RelativeLayout rl_nextNode;
			private View divider;
		}
	}
}
