package com.syvovio.camp.product.mail;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 未读邮件刷新服务（MailMesssage → ServiceReceiver的FreshMailUnRead → 本服务）。
 * 配置（TouchC.Data）中没有邮件服务器的地址，无处可取未读数，所以每次启动只结束自身；
 * 不可再调用MailMesssage，否则会循环启动本服务。
 */
public class MailService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
