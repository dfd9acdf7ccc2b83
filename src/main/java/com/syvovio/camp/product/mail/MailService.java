/*
 * Counts the unread mails and broadcasts that count as tips, then stops itself. Each start sends
 * its own request and calls stopSelf with its own startId, so the service ends only after the most
 * recent start has finished.
 */
package com.syvovio.camp.product.mail;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.alibaba.fastjson.JSONArray;
import com.syvovio.camp.common.utils.SysUtil;
import com.syvovio.camp.touchc.modules.messagebox.EIAPMessage;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;

/**
 * 未读邮件刷新服务（MailMesssage → ServiceReceiver的FreshMailUnRead → 本服务）：
 * 取邮件列表(mailList)中未读的封数，以ACTION_MAIN_ITEM_TIPS（appKey "10001"）广播给消息中心，然后结束自身
 */
public class MailService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		SysUtil.getHttpUtils().send(HttpRequest.HttpMethod.GET, SysUtil.getUrl("mailList"), SysUtil.getRequestParams(),
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> response) {
						try {
							JSONArray mails = JSONArray.parseArray(response.result);
							int count = 0;
							for (int i = 0; i < mails.size(); i++) {
								// getBooleanValue gives false for a missing read key, so such a
								// mail counts as unread.
								if (!mails.getJSONObject(i).getBooleanValue("read")) {
									count++;
								}
							}
							// A parse or send exception is logged, and then no tips are broadcast
							// for this start.
							EIAPMessage.sendTips(MailService.this, "10001", "邮件", count);
						} catch (Exception e) {
							LogUtils.e("MailService", e);
						}
						// Runs whether the count succeeded or not, so a started service does not
						// keep running.
						stopSelf(startId);
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						LogUtils.e(msg, error);
						stopSelf(startId);
					}
				});
		// If the system kills the service, it is not restarted until the next explicit start.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// No binding is offered; the service is used only through start commands.
		return null;
	}
}
