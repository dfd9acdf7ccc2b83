/*
 * Shows a paged list of IMS tasks for the logged-in user, loaded through pull-to-refresh, and
 * opens a task's detail screen on tap. A header refresh reloads from the first page and replaces
 * the rows, while a footer refresh appends the next page. The page index lives in start and
 * advances only after a non-empty page. Each successful load reports totalCounts to MainActivity's
 * handler and switches between the list and the empty view. The row list is shared with
 * DataAdapter, so changes appear after notifyDataSetChanged, and a detail screen returning result
 * code 202 starts a fresh header refresh.
 */
package com.syvovio.camp.product.approval.main.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syvovio.camp.R;
import com.syvovio.camp.common.base.BaseFrament;
import com.syvovio.camp.common.modules.PullToRefreshView;
import com.syvovio.camp.common.utils.SysUtil;
import com.syvovio.camp.product.approval.MainActivity;
import com.syvovio.camp.product.approval.main.ims.IMSDetail;
import com.syvovio.camp.product.approval.main.ims.IMSInfoItem;
import com.syvovio.camp.product.approval.utils.CustomToast;
import com.syvovio.camp.product.approval.utils.NetWorkUtil;
import com.syvovio.camp.product.approval.utils.ToolUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

public class FragmentIMS extends BaseFrament {

	@ViewInject(R.id.iv_back)
	private ImageView back;
	@ViewInject(R.id.ims_multi_choose)
	private ImageView ims_multi_choose;
	@ViewInject(R.id.ims_listview)
	private ListView ims_listview;
	@ViewInject(R.id.emptyView)
	private TextView emptyView;
	@ViewInject(R.id.pullToRefreshView)
	private PullToRefreshView pullToRefreshView;

	public View view;
	private Activity activity;
	private SharedPreferences preferences;
	private String username;
	private List<IMSInfoItem> list;
	/**
	 * Page index, not a row offset: the request sends start * limit. After two non-empty pages
	 * start is 2, so the next footer load asks for offset 40 with limit 20.
	 */
	private int start = 0;
	private int limit = 20;
	/**
	 * Latest totalCounts from the server, forwarded to MainActivity.
	 */
	private int totalNum;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = onCreateView(inflater, R.layout.approve_fragment_main_ims);
		activity = getActivity();
		preferences = activity.getSharedPreferences("Approval_Mobile_Shared",
				Activity.MODE_PRIVATE);
		// Sent as the username query parameter and passed on to the detail screen; it is empty if
		// no login was stored.
		username = preferences.getString("login_user", "");

		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentIMS.this.getActivity().finish();

			}
		});

		addListener();
		// 申明数据集合
		list = new ArrayList<IMSInfoItem>();
		// The adapter keeps this same list object, so loadData changes it in place instead of
		// replacing it.
		DataAdapter dataAdapter = new DataAdapter(list, context);
		ims_listview.setAdapter(dataAdapter);
		// 多选处理
		ims_multi_choose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The multi-select button only shows a notice toast; no batch action runs.
				CustomToast
						.makeText(activity, R.drawable.approve_ic_custom_toast,
								"暂无可批处理单据", Toast.LENGTH_SHORT).show();
			}
		});
		ims_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position,
					long id) {
				// Position indexes the list directly because the adapter is backed by the same
				// list.
				IMSInfoItem imsinfoitem = list.get(position);
				Intent intent = new Intent().setClass(MainActivity.instance,
						IMSDetail.class);
				intent.putExtra("taskId", imsinfoitem.getTaskId());
				intent.putExtra("executionId", imsinfoitem.getExecutionId());
				intent.putExtra("userId", username);
				// Request code 2; onActivityResult reloads only when the detail screen returns
				// result code 202.
				FragmentIMS.this.startActivityForResult(intent, 2);
			}
		});
		// Starts the header refresh when the view is created. onActivityResult uses the same call
		// to reload the list.
		pullToRefreshView.headerRefreshing();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * A header pull reloads from the first page, and a footer pull appends the next page.
	 */
	private void addListener() {
		pullToRefreshView
				.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {
					@Override
					public void onHeaderRefresh(PullToRefreshView view) {
						loadData(true);
					}
				});
		pullToRefreshView
				.setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {
					@Override
					public void onFooterRefresh(PullToRefreshView view) {
						loadData(false);
					}
				});
	}

	/**
	 * isNew chooses between a reload and an append and decides which refresh indicator to
	 * complete. The offline path and both callbacks call the matching complete method.
	 */
	private void loadData(final boolean isNew) {
		if (!NetWorkUtil.isConnect(activity)) {
			Toast.makeText(activity, R.string.exception_network,
					Toast.LENGTH_SHORT).show();
			if (isNew) {
				pullToRefreshView.onHeaderRefreshComplete();
			} else {
				pullToRefreshView.onFooterRefreshComplete();
			}
		} else {
			if (isNew) {
				// A reload restarts at page 0, but the rows are cleared only when a good response
				// arrives, so a failed reload keeps the old rows.
				start = 0;
			}
			HttpUtils httpUtils = new HttpUtils();
			RequestParams params = ToolUtils.getParams();
			params.addQueryStringParameter("username", username);
			params.addQueryStringParameter("start", String.valueOf(start
					* limit));
			params.addQueryStringParameter("limit", String.valueOf(limit));
			params.addQueryStringParameter("sort", "");
			params.addQueryStringParameter("dir", "");
			httpUtils.send(HttpRequest.HttpMethod.GET, SysUtil.getUrl("ims_list"),
			    params, new RequestCallBack<String>() {
							@Override
							public void onFailure(HttpException error, String msg) {
								error.printStackTrace();
								try {
									emptyView.setVisibility(View.VISIBLE);
									// Only a 400 changes the text. The permission message gets the
									// no-access text and any other 400 gets the no-data text.
									// Other codes keep the previous text but still show the empty
									// view.
									if (error.getExceptionCode() == 400) {
										if (msg.contains("您没有访问IMS系统权限，请联系sso及ims系统相关人员！")) {
											emptyView.setText("您没有OA权限，请联系SSO或IMS系统管理员");
										} else {
											emptyView.setText("暂无数据");
										}

									}
									if (isNew) {
										pullToRefreshView.onHeaderRefreshComplete();
									} else {
										pullToRefreshView.onFooterRefreshComplete();
									}
									// The list background is hidden (alpha 0) when there are no
									// rows and fully shown (alpha 255) otherwise.
									if (ims_listview.getAdapter().getCount() == 0) {
										ims_listview.getBackground().setAlpha(0);
									} else {
										ims_listview.getBackground().setAlpha(255);
									}
								} catch (Exception e) {
									e.printStackTrace();

									emptyView.setVisibility(View.VISIBLE);
									Toast.makeText(activity, "数据请求异常,请稍后再试！",
											Toast.LENGTH_SHORT).show();
								}
							}

							@Override
							public void onSuccess(ResponseInfo<String> result) {
								try {
									JSONObject json = JSONObject.parseObject(result.result);
									// When success is false, the list is left unchanged and only
									// the empty view is adjusted.
									if (json.getBoolean("success")) {
										totalNum = json.getIntValue("totalCounts");
										// 通知MainActivity
										Message msg = Message.obtain();
										msg.what = totalNum;
										msg.obj = "ims";
										// handleMessage is called directly, so MainActivity
										// handles the count right away in this callback rather
										// than through the message queue. The what field carries
										// the count and obj tags the source as "ims".
										MainActivity.instance.mainhandler.handleMessage(msg);
										JSONArray jsonArray = json.getJSONArray("result");
										if (isNew) {
											// Clearing happens here, after a good response, so a
											// reload replaces the rows while a footer load appends
											// to them.
											list.clear();
										}
										for (int i = 0; i < jsonArray.size(); i++) {
											JSONObject temp = jsonArray.getJSONObject(i);
											String executionId = temp.getString("executionId");
											String startDate = temp.getString("startDate");
											String taskId = temp.getString("taskId");
											String subject = temp.getString("subject");

											IMSInfoItem item = new IMSInfoItem(executionId,
													startDate, taskId, subject);
											list.add(item);
										}
										// The empty view is shown only when the list has no rows
										// after this page is added.
										if (ims_listview.getAdapter().getCount() == 0) {
											ims_listview.getBackground().setAlpha(0);
											emptyView.setVisibility(View.VISIBLE);
										} else {
											ims_listview.getBackground().setAlpha(255);
											emptyView.setVisibility(View.GONE);
										}
										((DataAdapter) ims_listview.getAdapter())
												.notifyDataSetChanged();

										if (jsonArray.size() > 0) {
											// start advances only on a non-empty page, so pulling
											// the footer at the end asks for the same offset again
											// instead of skipping ahead.
											start++;
										}
									} else {
										// success==false
										if (json.getString("msg").contains("您没有ims系统操作权限!")) {
											ims_listview.getBackground().setAlpha(0);
											emptyView.setVisibility(View.VISIBLE);
											emptyView.setText(json.getString("msg"));
										} else if (ims_listview.getAdapter().getCount() == 0) {
											ims_listview.getBackground().setAlpha(0);
											emptyView.setVisibility(View.VISIBLE);
										} else {
											ims_listview.getBackground().setAlpha(255);
											emptyView.setVisibility(View.GONE);
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
									// json解析失败
								}

								// This is outside the try, so the indicator is completed even when
								// parsing failed. A footer load also scrolls to the last row.
								if (isNew) {
									pullToRefreshView.onHeaderRefreshComplete();
								} else {
									ims_listview.setSelection(ims_listview.getAdapter()
											.getCount() - 1);
									pullToRefreshView.onFooterRefreshComplete();
								}

							}
						});
		}
	}

	class ViewHolder {
		private TextView textViewName;
		private TextView time;
		private ImageView falsedoImageView;
		private ImageView important_flag;
	}

	private class DataAdapter extends BaseAdapter {
		List<IMSInfoItem> list;
		Context context;

		public DataAdapter(List<IMSInfoItem> list, Context context) {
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

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh;
			if (convertView == null) {
				vh = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.approve_home_listview_item, null);
				vh.falsedoImageView = (ImageView) convertView
						.findViewById(R.id.item_falsedo);
				// Both flag icons are hidden once, when the row is inflated. Nothing shows them
				// again, so recycled rows keep them hidden.
				vh.falsedoImageView.setVisibility(View.INVISIBLE);
				vh.important_flag = (ImageView) convertView
						.findViewById(R.id.item_important);
				vh.important_flag.setVisibility(View.GONE);
				vh.textViewName = (TextView) convertView
						.findViewById(R.id.home_item_name);
				vh.time = (TextView) convertView.findViewById(R.id.home_item_time);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			// Only the subject and the start date are displayed; taskId and executionId are read
			// from the list when a row is tapped.
			IMSInfoItem infoitem = list.get(position);
			vh.textViewName.setText(infoitem.getSubject());
			vh.time.setText(infoitem.getStartDate());
			return convertView;
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result code 202 from the detail screen reloads the list from the first page.
		if (resultCode == 202) {
			pullToRefreshView.headerRefreshing();
		}
	}
}
