/*
 * Refreshes the unread mail count by asking ServiceUtil to start the mail unread service; it
 * computes and broadcasts nothing itself.
 */
package com.syvovio.camp.touchc.modules.messagebox;

import android.content.Context;

import com.syvovio.camp.common.utils.ServiceUtil;

/**
 * 邮件未读数：通过 ServiceReceiver 启动邮件服务刷新
 */
public class MailMesssage {
	private Context context;

	public MailMesssage(Context context) {
		this.context = context;
	}

	public void execute() {
		new ServiceUtil().startMailUnReadService(context);
	}
}
