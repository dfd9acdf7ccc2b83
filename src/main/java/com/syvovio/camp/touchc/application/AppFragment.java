/*
 * Builds the applications page: a rotating ad banner above a grid of app entries, both first
 * filled from the "Touch_Home_Data" preferences cache and then refreshed from the server.
 * onCreateView shows the cached ads and grid, wires pull-to-refresh to requestAppList, starts both
 * network requests and registers a receiver that updates unread counts on grid items. Server
 * entries pass through formatPluginList, which merges them with records kept in the local
 * database, saves them back and starts message-count tasks. Ad and grid results are written to the
 * cache only when their JSON text differs from what is stored, and the receiver registered here is
 * unregistered in onDestroy.
 */
package com.syvovio.camp.touchc.application;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syvovio.camp.R;
import com.syvovio.camp.common.base.BaseFragment;
import com.syvovio.camp.common.modules.PullToGridRefreshView;
import com.syvovio.camp.common.utils.SysUtil;
import com.syvovio.camp.touchc.modules.messagebox.EIAPMessage;
import com.syvovio.camp.touchc.modules.messagebox.FCAMessage;
import com.syvovio.camp.touchc.modules.messagebox.MailMesssage;
import com.lidroid.xutils.DbUtils;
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

public class AppFragment extends BaseFragment {

    private AdFlipper adFlipper;
	@ViewInject(R.id.fl_adtop)
	FrameLayout fl_adtop;

	@ViewInject(R.id.gv_office)
	GridView gvOffice;

	@ViewInject(R.id.pull_refresh_view)
	PullToGridRefreshView pullToGridRefreshView;

	private AppGrid upGrid;
	/**
	 * Login preferences; the USER_IDENTITY value read from them decides which message tasks
	 * formatPluginList starts.
	 */
	private SharedPreferences sp;
	private String userIdentity;
	/**
	 * Private preferences file holding the last ad JSON under "AdData", the merged grid JSON under
	 * "GridData" and the raw app response under "Apps".
	 */
	private SharedPreferences cacheData;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = onCreateView(inflater, R.layout.fragment_application);
		sp = SysUtil.getSp(context);
		// "USER" is the fallback when no identity is stored, and formatPluginList starts no
		// message tasks for it.
		userIdentity = sp.getString("USER_IDENTITY", "USER");
        cacheData = context.getSharedPreferences("Touch_Home_Data", Context.MODE_PRIVATE);
		adFlipper = new AdFlipper(context, fl_adtop);
        // Cached ads are shown before any request; the "[]" default means a first launch builds
        // the flipper from an empty array.
        adFlipper.create(JSONArray.parseArray(cacheData.getString("AdData", "[]"))).repeat(8000L);
        upGrid = new AppGrid(context, gvOffice).create();
        // The grid is filled from cache only when cached entries exist; otherwise it stays empty
        // until requestAppList answers.
        if (JSONArray.parseArray(cacheData.getString("GridData", "[]")).size() > 0) {
            upGrid.fresh(formatPluginList(JSONArray.parseArray(cacheData.getString("GridData", "[]"))));
        }

		pullToGridRefreshView.setOnHeaderRefreshListener(new PullToGridRefreshView.OnHeaderRefreshListener() {

			@Override
			public void onHeaderRefresh(PullToGridRefreshView view) {
				requestAppList();
			}
		});
		loadAdView();
		requestAppList();

		IntentFilter gridItemFilter = new IntentFilter();
		gridItemFilter.addAction("com.syvovio.camp.ACTION_MAIN_ITEM_TIPS");
		// Unregistering an earlier receiver first keeps just one registered if the view is created
		// again while the fragment lives.
		if (gridItemReceiver != null)
			context.unregisterReceiver(gridItemReceiver);
		gridItemReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Finds the first grid item whose name equals the "appName" extra and sets its
				// count to "notifyNUM", which is 0 when the extra is missing. The grid is redrawn
				// only when the count changed, e.g. a broadcast of 3 for an item already holding 3
				// does nothing. Exceptions, such as an item with no name, are logged and dropped.
				try {
						int notifyNUM = intent.getIntExtra("notifyNUM", 0);
						String appName = intent.getStringExtra("appName");
						LogUtils.d(appName+":"+notifyNUM);
						List<PluginAppInfo> itemList = upGrid.getItemList();
						boolean isNeedFresh = false;
						for (PluginAppInfo item : itemList) {
							if (item.getAppName().equals(appName)){
								if (item.getNotifyNUM() != notifyNUM){
									isNeedFresh = true;
									item.setNotifyNUM(notifyNUM);
								}
							    // Stops at the first name match, so with duplicate names only the
							    // first item's count is updated.
							    break;
							}
						}
						if (isNeedFresh)
							upGrid.fresh();
				} catch (Exception e) {
					LogUtils.e(e.getMessage(), e);
				}
			}
		};
		context.registerReceiver(gridItemReceiver, gridItemFilter);

		return view;
	}

	private BroadcastReceiver gridItemReceiver;

	/**
	 * Requests the top ads with type=small. The flipper is rebuilt and the cache rewritten only
	 * when the returned array's JSON text differs from the cached "AdData", so an unchanged answer
	 * leaves the running banner as it is. Failures and parse errors are only logged.
	 */
	private void loadAdView() {
		HttpUtils http = SysUtil.getHttpUtils();
		RequestParams params = SysUtil.getRequestParams();
		params.addQueryStringParameter("type", "small");
		http.send(HttpRequest.HttpMethod.GET, SysUtil.getUrl("mainTopAds"), params, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException error, String msg) {
				LogUtils.e(msg,error);
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    LogUtils.i("loadAdView result:>>>>>" + responseInfo.result);
                    JSONArray jsonArray = JSONArray.parseArray(responseInfo.result);

                    if (!cacheData.getString("AdData", "").equals(jsonArray.toJSONString())) {
                        adFlipper.create(jsonArray).repeat(8000L);
                        cacheData.edit().putString("AdData",jsonArray.toJSONString()).apply();
                    }

                } catch (Exception e) {
                    LogUtils.e("loadAdView",e);
                }
			}
		});
	}

	/**
	 * Joins the "upclassifiedsection" and "downclassifiedsection" arrays, in that order, into one
	 * grid list, skipping any that are missing. Runs at start and on pull-to-refresh; the refresh
	 * header is closed on failure and, through finally, on every success path.
	 */
	private void requestAppList() {
		HttpUtils http = SysUtil.getHttpUtils();
		RequestParams params = SysUtil.getJsonParams(null);
		http.send(HttpRequest.HttpMethod.GET, SysUtil.getUrl("apps"), params, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException error, String msg) {
					LogUtils.e("lsj==" + msg,error);
					pullToGridRefreshView.onHeaderRefreshComplete();
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					LogUtils.i(responseInfo.result);
					JSONObject object = JSONObject.parseObject(responseInfo.result);
                    // The raw response is stored on every successful parse, before the sections
                    // are read.
                    cacheData.edit().putString("Apps",object.toJSONString()).apply();
					JSONArray array = new JSONArray();
					if (object.getJSONArray("upclassifiedsection") != null)
						array.addAll(object.getJSONArray("upclassifiedsection"));
					if (object.getJSONArray("downclassifiedsection") != null)
						array.addAll(object.getJSONArray("downclassifiedsection"));
					List<PluginAppInfo> gridList = formatPluginList(array);
                    // When the merged JSON matches the cache the grid keeps its current list and
                    // only pads and redraws; otherwise cache and grid are replaced.
                    // formatPluginList has already run either way, so database records and message
                    // tasks are refreshed in both cases.
                    if (!cacheData.getString("GridData", "").equals(array.toJSONString())) {
                        cacheData.edit().putString("GridData",array.toJSONString()).apply();
                        LogUtils.i("grid neet fresh!");
                        upGrid.fresh(gridList);
                    }else {
                        upGrid.fresh();
                    }

					// "information" and "reportform" entries are not shown in the grid; they pass
					// through formatPluginList so their records are saved and their message tasks
					// can start.
					JSONArray array2 = new JSONArray();
					if (object.getJSONArray("information") != null)
						array2.addAll(object.getJSONArray("information"));
					if (object.getJSONArray("reportform") != null)
						array2.addAll(object.getJSONArray("reportform"));
					formatPluginList(array2);
				} catch (Exception e) {
                    LogUtils.e("requestAppList",e);
				} finally {
					pullToGridRefreshView.onHeaderRefreshComplete();
				}
			}
		});
	}

	/**
	 * Turns server JSON entries into PluginAppInfo objects in the same order. Each starts from the
	 * record stored under its appKey, or a new object when none is found or the lookup throws, so
	 * fields the server doesn't send keep their stored values; server fields then overwrite it.
	 * All results are saved in one saveOrUpdateAll call whose failure is only printed. A null
	 * array yields an empty list.
	 */
	private List<PluginAppInfo> formatPluginList(JSONArray array) {
		List<PluginAppInfo> list = new ArrayList<PluginAppInfo>();
		PluginAppInfo upInfo;
		JSONObject object;
		DbUtils dbUtils = SysUtil.getDb("TouchCV3.CHDB");
		if (array != null)
			for (int i = 0; i < array.size(); i++) {
				object = array.getJSONObject(i);
				try {
					upInfo = dbUtils.findById(PluginAppInfo.class, object.getString("appKey"));
					if (upInfo == null)
						upInfo = new PluginAppInfo();
				} catch (Exception e) {
					e.printStackTrace();
					upInfo = new PluginAppInfo();
				}
				upInfo.setAppId(object.getString("id"));
				upInfo.setAppName(object.getString("name"));
				upInfo.setAppKey(object.getString("appKey"));
				upInfo.setIcon(object.getString("icon"));
                // An empty or missing "custom" keeps the stored value instead of clearing it.
                upInfo.setCustom(TextUtils.isEmpty(object.getString("custom"))
                        ?upInfo.getCustom():object.getString("custom"));
				upInfo.setAppType(object.getString("appType"));
				upInfo.setEntrance(object.getString("entrance"));
				upInfo.setVersionNumber(object.getString("versionNumber"));
				upInfo.setVersionName(object.getString("versionName"));
				// Counts start at 0 here; nonzero counts arrive later through the broadcast
				// receiver.
				upInfo.setNotifyNUM(0);
				list.add(upInfo);
				// 数字身份是
				if (userIdentity.equals("CH_SSO")) {
					// 有邮箱app
					if (object.getString("name").equals("邮箱") || object.getString("name").equals("长虹邮箱")) {
						//邮箱消息提醒
						MailMesssage ml = new MailMesssage(context);
						ml.execute();
					}else if (object.getString("name").equals("审批")) {
						EIAPMessage ieap = new EIAPMessage(context);
						ieap.execute();
					}
				} else if (userIdentity.equals("DCHF_CLOUD")) {
					// 有财务云app
					if (object.getString("name").equals("财务云") || object.getString("name").equals("审批")) {
						// For the "DCHF_CLOUD" identity either of the two listed names starts the
						// same FCAMessage task.
						FCAMessage fm = new FCAMessage(context);
						fm.execute();
					}
				}else if (userIdentity.equals("USER")) {
				}
			}
		try {
			dbUtils.saveOrUpdateAll(list);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	@Override
	public void onDestroy() {
		// Pairs with the registration made in onCreateView.
		context.unregisterReceiver(gridItemReceiver);
		super.onDestroy();
	}
}
