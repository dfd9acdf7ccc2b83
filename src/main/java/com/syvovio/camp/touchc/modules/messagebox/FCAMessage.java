/*
 * Fetches the finance to-do summaries with the token saved in its own preferences. It sums
 * WorkCount over every entry and broadcasts the total through EIAPMessage.sendTips.
 */
package com.syvovio.camp.touchc.modules.messagebox;

import android.content.Context;

import com.alibaba.fastjson.JSONArray;
import com.syvovio.camp.common.utils.SysUtil;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;

/**
 * 财务云待办数：fca_GetToDoWorkSummaries 各分类 WorkCount 之和，广播到应用角标
 */
public class FCAMessage {
	private Context context;

	public FCAMessage(Context context) {
		this.context = context;
	}

	public void execute() {
		RequestParams params = SysUtil.getRequestParams();
		params.addHeader("token", context.getSharedPreferences("FCA_Mobile_Shared", Context.MODE_PRIVATE)
				.getString("token", ""));
		SysUtil.getHttpUtils().send(HttpRequest.HttpMethod.GET, SysUtil.getUrl("fca_GetToDoWorkSummaries"),
				params, new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> response) {
						try {
							JSONArray array = JSONArray.parseArray(response.result);
							// Entries with WorkCount 2, 0 and 5 give 7. An entry without WorkCount
							// adds 0, and an empty array broadcasts 0.
							int count = 0;
							for (int i = 0; i < array.size(); i++) {
								count += array.getJSONObject(i).getIntValue("WorkCount");
							}
							// An empty appKey is passed, so the broadcast is identified only by
							// the app name.
							EIAPMessage.sendTips(context, "", "财务云", count);
						} catch (Exception e) {
							// A null or non-array reply is logged, and nothing is broadcast.
							LogUtils.e("FCAMessage", e);
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						LogUtils.e(msg, error);
					}
				});
	}
}
