/*
 * Runs a background thread that checks stored meeting reminders every 30 seconds. Each poll,
 * getDataFromDataBase collects the reminders due within the next minute into the shared remindList
 * and deletes the stale ones. The thread then posts a notification for each collected reminder
 * that belongs to the user saved in shared preferences, and deletes every collected reminder
 * whether or not it matched. Tapping a notification opens MeetingDetailActivity for that meeting.
 * onDestroy clears the thread's running flag so the loop ends after its current sleep.
 */
package com.syvovio.camp.product.meeting.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.syvovio.camp.R;
import com.syvovio.camp.common.utils.SysUtil;
import com.syvovio.camp.product.meeting.bean.MeetingMessageBean;
import com.syvovio.camp.product.meeting.db.DataHelper;
import com.syvovio.camp.product.meeting.main.MeetingDetailActivity;

import java.util.ArrayList;
import java.util.List;

public class MeetingMessageService extends Service {

	private MessageThread messageThread = null;

	/**
	 * Used both as the notification id and as the PendingIntent request code. It is incremented
	 * after each notification, so later ones do not replace earlier ones.
	 */
	private int messageNotificationID = 1000;

	private Context context;

	private NotificationManager messageNotificatioManager = null;

	/**
	 * Rebuilt on every call to getDataFromDataBase and then read by MessageThread right after the
	 * call returns.
	 */
	private ArrayList<MeetingMessageBean> remindList;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		messageNotificatioManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		context = this;
		messageThread = new MessageThread();
		messageThread.isRunning = true;
		messageThread.start();
		super.onCreate();
	}

	/**
	 * 待发提醒list，同时删除已过期的提醒
	 * 
	 * @return 一分钟内需要发出的提醒
	 */
	private ArrayList<MeetingMessageBean> getDataFromDataBase() {
		remindList = new ArrayList<MeetingMessageBean>();
		DataHelper helper = new DataHelper(getBaseContext());

		List<MeetingMessageBean> messageList = helper.GetMessageList();

		// leftTime is the milliseconds until the reminder's message time. Only reminders due
		// strictly within the next 60 seconds are collected.
		for (int i = 0; i < messageList.size(); i++) {

			long leftTime = Long.valueOf(messageList.get(i).getMessageTime()) - System.currentTimeMillis();
			if (leftTime > 0 && leftTime < 1 * 60 * 1000) {
				remindList.add(messageList.get(i));
			} else if (leftTime + Long.valueOf(messageList.get(i).getTimeDistance()) * 60 * 1000 < 0) {
				helper.DelMeetingMessageBean(messageList.get(i).getConferenceId());
			}
		}
		helper.Close();
		return remindList;
	}

	@Override
	public void onDestroy() {
		// The thread sees the cleared flag only after waking from its 30-second sleep, so it can
		// still run one more poll after destruction.
		messageThread.isRunning = false;
		super.onDestroy();
	}

	class MessageThread extends Thread {
		/**
		 * volatile so the flag written by onDestroy on the main thread is visible to this loop.
		 */
		public volatile boolean isRunning = true;

		@Override
		public void run() {
			while (isRunning) {
				try {
					// The 60-second due window is wider than this 30-second pause, so a due
					// reminder is normally caught by a poll. Deleting it afterwards keeps it from
					// firing twice.
					Thread.sleep(30 * 1000);

					getDataFromDataBase();

					if (remindList.size() > 0) {

						for (int i = 0; i < remindList.size(); i++) {
							// Only reminders created under the current USER_ID produce a
							// notification. The "-1" default applies when no user is stored.
							if (remindList.get(i).getUserId().equals(SysUtil.getSp().getString("USER_ID", "-1"))) {
								Notification messageNotification = new Notification();
								messageNotification.icon = R.drawable.ic_launcher;
								messageNotification.tickerText = "会议提醒";
								// 设置默认声音
								messageNotification.defaults = Notification.DEFAULT_SOUND;

								messageNotificatioManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

								// 点击后自动清除通知
								messageNotification.flags |= Notification.FLAG_AUTO_CANCEL;
								// 通知栏自定义布局
								RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.hy_notification);

								contentView.setImageViewResource(R.id.image, R.drawable.ic_launcher);
								contentView.setTextViewText(R.id.title, "会议提醒");
								contentView.setTextViewText(R.id.text, "您发起的会议" + remindList.get(i).getConferenceName()
										+ "还有" + remindList.get(i).getTimeDistance() + "分钟就开始了,请尽快做好参加准备.");

								messageNotification.contentView = contentView;
								Intent messageIntent = new Intent(context, MeetingDetailActivity.class);
								messageIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

								messageIntent.putExtra("MessageMeetingId", remindList.get(i).getConferenceId());
								// A distinct request code per notification keeps each
								// PendingIntent, and its meeting id extra, separate.
								PendingIntent messagePendingIntent = PendingIntent.getActivity(context,
										messageNotificationID, messageIntent, 0);
								// 指定内容意图
								messageNotification.contentIntent = messagePendingIntent;
								messageNotificatioManager.notify(messageNotificationID, messageNotification);
								messageNotificationID++;
							}
							// Runs for every collected reminder, including ones for another user,
							// so a reminder is handled at most once.
							DataHelper dataHelper = new DataHelper(getBaseContext());
							dataHelper.DelMeetingMessageBean(remindList.get(i).getConferenceId());
							dataHelper.Close();
						}
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
