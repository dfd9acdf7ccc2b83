/*
 * Shows a paged list of meeting records in one of two modes chosen from a popup: "my" meetings or
 * received meetings. Each mode has its own backing list, adapter and page counter. getData loads
 * page 1 of the active mode and replaces its list. The pull-to-refresh handlers call
 * loadRefreshData to reload page 1 or append the next page until totalPage is reached. Every
 * request posts user_id, a mode flag, the page and the page size to the "hy_list" endpoint, and a
 * row tap opens the meeting detail for a result that updates that row.
 */
package com.syvovio.camp.product.meeting.main;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.syvovio.camp.R;
import com.syvovio.camp.common.base.BaseActivity;
import com.syvovio.camp.common.modules.PullToRefreshView;
import com.syvovio.camp.common.utils.SysUtil;
import com.syvovio.camp.kcore.utils.NetWorkUtil;
import com.syvovio.camp.product.meeting.adapter.MeetingHistoryAdapter;
import com.syvovio.camp.product.meeting.bean.Conferencelist;
import com.syvovio.camp.product.meeting.bean.ParseConferenceList;
import com.syvovio.camp.product.task.utils.Cst;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;

/**
 * description:会议记录列表
 */
public class MeetingHistoryListActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * XIALA is passed by the header (pull-down) listener and reloads page 1; SHANGHUA comes from
	 * the footer (pull-up) listener and requests the page after the active mode's counter.
	 */
	public enum RefreshTag{
		XIALA, SHANGHUA;
	}
	@ViewInject(R.id.back_iv)
	ImageView back;
	@ViewInject(R.id.search_text)
	TextView search;
	@ViewInject(R.id.history_list)
	ListView historyList;
	@ViewInject(R.id.pull_refresh_view)
	PullToRefreshView pullToRefreshView;
	@ViewInject(R.id.hy_my_history_click)
	LinearLayout search_pop;
	private PopupWindow pop;
	private String userId;
	private TextView pop_sponsor,pop_recive;
	/**
	 * Mirrors the rows of historyAdapter so a tapped position can be mapped back to a meeting; it
	 * is replaced on a full reload and extended on a page append.
	 */
	private ArrayList<Conferencelist> dataList =  new ArrayList<Conferencelist>();
	/**
	 * Same role as dataList for the "my" mode, paired with myHistoryAdapter.
	 */
	private ArrayList<Conferencelist> myDataList = new ArrayList<Conferencelist>();
	/**
	 * Replaced in onCreate by an adapter built with this activity before anything is attached to
	 * the list.
	 */
	private MeetingHistoryAdapter historyAdapter= new MeetingHistoryAdapter(context, new ArrayList<Conferencelist>());
	/**
	 * Replaced whenever the "my" mode is picked from the popup, so each switch starts from an
	 * empty adapter.
	 */
	private MeetingHistoryAdapter myHistoryAdapter= new MeetingHistoryAdapter(context, new ArrayList<Conferencelist>());
	private static int PageSize = 10;//默认一页10条内容
	/**
	 * Sent as conference_flag: HISTORYFLAG for the received list, MYHISTORYFLAG whenever isMyFlag
	 * is true.
	 */
	private static int HISTORYFLAG = 4;
	private static int MYHISTORYFLAG = 6;
	/**
	 * Last page loaded per mode; set to 1 by each full load and advanced only after a non-empty
	 * page append, so a failed or empty append asks for the same page next time.
	 */
	private int currentHistoryPage = 1;
	private int currentMyHistoryPage = 1;
	/**
	 * Selects the active mode, which decides the list, adapter, counter and flag that requests and
	 * clicks use.
	 */
	private boolean isMyFlag = false;
	/**
	 * Taken from the "totalPages" field of a getData response and reset to 1 on a mode switch;
	 * loadRefreshData refuses any page above it, so a value of 0 blocks even a pull-down reload.
	 */
	private int totalPage = 1;
	/**
	 * Static, so it is shared by every instance of this activity; onActivityResult uses it to find
	 * the row opened last.
	 */
	public static int current_item = 0; //当前点击的列表项位置
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hy_history_list);
		// Falls back to "-1" when no user id has been stored.
		userId = SysUtil.getSp().getString("USER_ID", "-1");
		back.setOnClickListener(this);
		search_pop.setOnClickListener(this);
		historyAdapter = new MeetingHistoryAdapter(this,new ArrayList<Conferencelist>());
		historyList.setAdapter(historyAdapter);
		getData(isMyFlag);
		initPopupWindow();
		historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
									long id) {
				Conferencelist item = new Conferencelist();
				// The position indexes the active mode's list, which must stay the same length and
				// order as the attached adapter's rows.
				current_item = position;
				if(isMyFlag){
					item = myDataList.get(position);
				}else{
					item = dataList.get(position);
				}
				Intent intent = new Intent();
				intent.setClass(context, MeetingDetailActivity.class);
				intent.putExtra("MeetingId", item.getConference_id());
				// Request code 1000 is the one onActivityResult checks.
				startActivityForResult(intent, 1000);
			}
		});
		initFeshListener();
	}
	/**
	 * 弹出窗口
	 */
	private void initPopupWindow() {
		View view = getLayoutInflater().inflate(R.layout.hy_list_pop,null);
		pop = new PopupWindow(view, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
		pop.setOutsideTouchable(true);
		pop.setFocusable(true);
		// A background drawable is set so that, with outside touch enabled, a tap outside the
		// popup dismisses it.
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop_sponsor = (TextView)view.findViewById(R.id.pop_sponsor);
		// pop_sponsor selects the "my" mode and pop_recive the received mode; onClick compares
		// these same strings with the search text to tell which mode is showing.
		pop_sponsor.setText(R.string.hy_history_my);
		pop_recive = (TextView)view.findViewById(R.id.pop_recive);
		pop_recive.setText(R.string.hy_history_pop);
		pop_sponsor.setOnClickListener(this);
		pop_recive.setOnClickListener(this);
		pop.update();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK from the detail screen changes anything: the row at current_item in the
		// active list gets the literal summary "summary" and its adapter is notified, so the row
		// redraws without a reload. An empty list is skipped.
		if (requestCode == 1000) {
			switch (resultCode) {
				case RESULT_OK:
					Conferencelist conferencelist;
					if(isMyFlag){
						if(myDataList.size() == 0 || myDataList == null){
							break;
						}
						conferencelist = myDataList.get(current_item);
						conferencelist.setConference_summary("summary");
						myDataList.set(current_item, conferencelist);
						myHistoryAdapter.notifyDataSetChanged();

					}else{
						if(dataList.size() == 0 || dataList == null){
							break;
						}
						conferencelist = dataList.get(current_item);
						conferencelist.setConference_summary("summary");
						dataList.set(current_item, conferencelist);
						historyAdapter.notifyDataSetChanged();

					}
					break;
				default:
					break;
			}
		}
	}

	/**
	 * 获取会议历史列表数据
	 * @param isMyFlag 判断是否是我的请求
	 */
	private void getData(boolean isMyFlag){
		// The dialog is hidden on every path: right away when offline, otherwise in either
		// callback.
		Cst.showDialog(this);
		if(!NetWorkUtil.isConnect(context)){
			Toast.makeText(context,
					R.string.exception_network,
					Toast.LENGTH_SHORT).show();
			Cst.hideDialog();
		}else {
			HttpUtils httpUtils = SysUtil.getHttpUtils();
			JSONObject obj = new JSONObject();
			obj.put("user_id",userId);
			obj.put("conference_flag", isMyFlag ? MYHISTORYFLAG : HISTORYFLAG);
			// A full load always starts over, so the ternary below always sends page 1.
			if (isMyFlag) { currentMyHistoryPage = 1; } else { currentHistoryPage = 1; }
			obj.put("current_page", isMyFlag ? currentMyHistoryPage : currentHistoryPage);
			obj.put("count_per_page", PageSize);
			RequestParams params = SysUtil.getJsonParams(obj.toString());
			// The isMyFlag in this callback is the method parameter captured when the request was
			// made, so a response goes to the mode that asked for it even if the user switched
			// modes meanwhile.
			httpUtils.send(HttpRequest.HttpMethod.POST, SysUtil.getUrl("hy_list"), params, new RequestCallBack<String>() {
				@Override
				public void onFailure(HttpException error, String msg) {
					Toast.makeText(context, getResources().getString(R.string.hy_request_fail_msg), Toast.LENGTH_SHORT).show();
					Cst.hideDialog();
				}

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					Cst.hideDialog();
					ParseConferenceList getData = new ParseConferenceList();
					ArrayList<Conferencelist> getDataList = new ArrayList<Conferencelist>();
					try {
						// Any parse error, including a missing "data" object, is swallowed and
						// leaves getDataList empty, which the check below reports as no data;
						// totalPage changes only when "data" is present.
						JSONObject obj = JSONObject.parseObject(responseInfo.result);
						JSONObject dataObj = obj.getJSONObject("data");
						totalPage = dataObj.getIntValue("totalPages");
						getData = JSONObject.toJavaObject(dataObj,ParseConferenceList.class);
						getDataList = getData.getConference_list();
					} catch (Exception e) {
					}

					// On an empty result the current rows are kept and only a mode-specific "no
					// data" toast is shown.
					if(getDataList.size() == 0){
						if (isMyFlag) {
							Toast.makeText(context, getResources().getString(R.string.hy_request_no_my_history_data),
									Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(context, getResources().getString(R.string.hy_request_no_history_data),
									Toast.LENGTH_SHORT).show();
						}
					}else{
						if (isMyFlag) {
							myHistoryAdapter.addList(getDataList, true);
							myDataList = getDataList;
						} else {
							historyAdapter.addList(getDataList, true);
							dataList = getDataList;
						}
						((MeetingHistoryAdapter) historyList.getAdapter()).notifyDataSetChanged();
						historyList.setSelection(0);
					}
				}
			});
		}
	}
	
	/**
	 * 上拉加载更多、下拉刷新
	 * @param tag
	 */
	private void loadRefreshData(final RefreshTag tag){
		Cst.showDialog(this);
		if(!NetWorkUtil.isConnect(context)){
			pullToRefreshView.onHeaderRefreshComplete();// 下拉刷新
			pullToRefreshView.onFooterRefreshComplete();// 上拉加载更多
			Toast.makeText(context,
					R.string.exception_network,
					Toast.LENGTH_SHORT).show();
			Cst.hideDialog();
		}else {
			// Example: with currentHistoryPage 2 and totalPage 3, a pull-up asks for page 3; once
			// it arrives the counter becomes 3, and the next pull-up computes 4, which exceeds
			// totalPage and only shows the no-more-data toast.
			int refreshPage;
			if (tag == RefreshTag.XIALA) {
				refreshPage = 1;
			} else {
				if (isMyFlag) {
					refreshPage = currentMyHistoryPage + 1;
				} else {
					refreshPage = currentHistoryPage + 1;
				}
			}
			if (refreshPage > totalPage) {
				pullToRefreshView.onFooterRefreshComplete();// 上拉加载更多
				Toast.makeText(context, getResources().getString(R.string.hy_request_no_more_data),
						Toast.LENGTH_SHORT).show();
				Cst.hideDialog();
			} else {
				HttpUtils httpUtils = SysUtil.getHttpUtils();
				JSONObject obj = new JSONObject();
				// Same body as in getData except that current_page is the computed refreshPage;
				// this response does not update totalPage.
				obj.put("user_id",userId);
				obj.put("conference_flag", isMyFlag ? MYHISTORYFLAG : HISTORYFLAG);
				obj.put("current_page", refreshPage);
				obj.put("count_per_page", PageSize);
				RequestParams params = SysUtil.getJsonParams(obj.toString());
				httpUtils.send(HttpRequest.HttpMethod.POST, SysUtil.getUrl("hy_list"), params, new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException error, String msg) {
						Toast.makeText(context, getResources().getString(R.string.hy_request_fail_msg), Toast.LENGTH_SHORT).show();
						Cst.hideDialog();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						Cst.hideDialog();
						ParseConferenceList getData = new ParseConferenceList();
						ArrayList<Conferencelist> getDataList = new ArrayList<Conferencelist>();
						try {
							JSONObject obj = JSONObject.parseObject(responseInfo.result);
							JSONObject dataObj = obj.getJSONObject("data");
							getData = JSONObject.toJavaObject(dataObj,ParseConferenceList.class);
							getDataList = getData.getConference_list();
						} catch (Exception e) {
						}
						if(getDataList.size() == 0){
							if (isMyFlag) {
								Toast.makeText(context, getResources().getString(R.string.hy_request_no_my_history_data),
										Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(context, getResources().getString(R.string.hy_request_no_history_data),
										Toast.LENGTH_SHORT).show();
							}
						}else{
							if (isMyFlag) {
								// A pull-down resets the counter and replaces the list; a pull-up
								// advances the counter by one and appends, keeping the backing
								// list in step with the adapter.
								if (tag == RefreshTag.XIALA) {
									currentMyHistoryPage = 1;
									myHistoryAdapter.addList(getDataList, true);
									myDataList = getDataList;
								} else {
									currentMyHistoryPage++;
									myHistoryAdapter.addList(getDataList, false);
									myDataList.addAll(getDataList);
								}
							} else {
								if (tag == RefreshTag.XIALA) {
									currentHistoryPage = 1;
									historyAdapter.addList(getDataList, true);
									dataList = getDataList;
								} else {
									currentHistoryPage++;
									historyAdapter.addList(getDataList, false);
									dataList.addAll(getDataList);
								}
							}
							((MeetingHistoryAdapter) historyList.getAdapter()).notifyDataSetChanged();
						}
					}
				});
				// send returns before the response arrives, so both refresh indicators close as
				// soon as the request is queued, not when data comes back.
				pullToRefreshView.onFooterRefreshComplete();// 上拉加载更多
				pullToRefreshView.onHeaderRefreshComplete();// 下拉刷新
			}
		}
	}
	
	//加载刷新监听器
	private void initFeshListener() {
		pullToRefreshView.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {
			@Override
			public void onHeaderRefresh(PullToRefreshView view) {
				loadRefreshData(RefreshTag.XIALA);
			}
		});
		
		pullToRefreshView.setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {
			@Override
			public void onFooterRefresh(PullToRefreshView view) {
				loadRefreshData(RefreshTag.SHANGHUA);
			}
		});
	}

	@Override
	public void onClick(View v) {
	switch (v.getId()) {
	case R.id.back_iv:
		finish();
		break;
	case R.id.hy_my_history_click:
		// The popup toggles open and closed, dropping down below the search text view.
		if(pop.isShowing()){
			pop.dismiss();
		}else{
			pop.showAsDropDown(search);
		}
		break;
	case R.id.pop_sponsor:
		//我发起的
		//刷新页码
		// Picking the list already shown only closes the popup and does not reload.
		if(search.getText().toString().equals(getResources().getString(R.string.hy_history_my))){
			pop.dismiss();
		}else {
			// Switching mode resets totalPage and attaches a fresh empty adapter, so the old rows
			// vanish until the new mode's first page arrives; isMyFlag is set before getData
			// because the call passes it in.
			search.setText(R.string.hy_history_my);
			totalPage = 1;
			myHistoryAdapter= new MeetingHistoryAdapter(this, new ArrayList<Conferencelist>());
			historyList.setAdapter(myHistoryAdapter);
			isMyFlag = true;
			getData(isMyFlag);
			pop.dismiss();
		}
			break;
	case R.id.pop_recive:
		//我收到的
		if(search.getText().toString().equals(getResources().getString(R.string.hy_history_pop))){
			pop.dismiss();
		}else {
			// Mirror of the branch above for the received mode, replacing historyAdapter instead.
			search.setText(R.string.hy_history_pop);
			totalPage = 1;
			historyAdapter = new MeetingHistoryAdapter(this, new ArrayList<Conferencelist>());
			historyList.setAdapter(historyAdapter);
			isMyFlag = false;
			pop.dismiss();
			getData(isMyFlag);
		}
		break;
	default:
		break;
	}
	}


}
