/*
 * Fetches the approval to-do total and broadcasts it as a badge update. execute reads a saved
 * token and requests page 1 with one row, because only PagedInfo.TotalRowCount is needed. The
 * reply callback parses that count and calls sendTips. sendTips is static, so FCAMessage reuses
 * the same broadcast.
 */
package com.syvovio.camp.touchc.modules.messagebox;

import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.syvovio.camp.common.services.ServiceReceiver;
import com.syvovio.camp.common.utils.SysUtil;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;

/**
 * 审批待办数：查询 eiap_GetToDoWorkByCurrentUser 的总条数，广播到应用角标和消息盒子
 */
public class EIAPMessage {
	private Context context;

	public EIAPMessage(Context context) {
		this.context = context;
	}

	public void execute() {
		// A missing token falls back to an empty string, and the request is still sent.
		getNotHandleCount(context.getSharedPreferences("Approval_Mobile_Shared", Context.MODE_PRIVATE)
				.getString("token", ""), "", "1", "1");
	}

	public void getNotHandleCount(String token, String keyValue, String startPage, String rowCount) {
		JSONObject obj = new JSONObject();
		obj.put("KeyValue", keyValue);
		obj.put("StartPage", startPage);
		obj.put("RowCount", rowCount);
		obj.put("EntityTypeId", "");
		RequestParams params = SysUtil.getJsonParams(obj.toString());
		params.addHeader("token", token);
		SysUtil.getHttpUtils().send(HttpRequest.HttpMethod.POST, SysUtil.getUrl("eiap_GetToDoWorkByCurrentUser"),
				params, new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> response) {
						// Any parse error, such as a missing PagedInfo, is logged and no broadcast
						// is sent.
						try {
							int count = JSONObject.parseObject(response.result).getJSONObject("PagedInfo")
									.getIntValue("TotalRowCount");
							sendTips(context, "10002", "审批", count);
						} catch (Exception e) {
							LogUtils.e("EIAPMessage", e);
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						LogUtils.e(msg, error);
					}
				});
	}

	/** actionCode 0：应用未读数改变 */
	public static void sendTips(Context context, String appKey, String appName, int count) {
		Intent intent = new Intent(ServiceReceiver.ACTION_MAIN_ITEM_TIPS);
		intent.putExtra("actionCode", 0);
		intent.putExtra("appKey", appKey);
		intent.putExtra("appName", appName);
		intent.putExtra("notifyNUM", count);
		context.sendBroadcast(intent);
	}
}
