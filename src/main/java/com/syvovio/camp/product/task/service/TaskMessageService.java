/*
 * Runs a started, unbound service whose worker thread polls the database once a minute and turns
 * each due reminder into a status-bar notification. onCreate gets the notification manager and
 * starts MessageThread, and onDestroy only clears the thread's flag. On each pass the thread
 * reloads remindList from a fresh DataHelper and posts one auto-cancelling notification per task,
 * using a custom RemoteViews layout. Each notification carries a PendingIntent to the sub-task or
 * task detail screen. messageNotificationID grows after every post, so reminders stack up instead
 * of replacing each other.
 */
package com.syvovio.camp.product.task.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.syvovio.camp.R;
import com.syvovio.camp.product.task.bean.TaskBean;
import com.syvovio.camp.product.task.db.DataHelper;
import com.syvovio.camp.product.task.main.SubTaskDetailActivity;
import com.syvovio.camp.product.task.main.TaskDetailActivity;
import com.lidroid.xutils.util.LogUtils;

import java.util.ArrayList;

public class TaskMessageService extends Service{

	/**
	 * Used both as the notification id and as the PendingIntent request code, then incremented, so
	 * each reminder gets its own slot and its own intent extras.
	 */
	private int messageNotificationID = 4000;
	/**
	 * Replaced wholesale on every polling pass; only the worker thread writes it.
	 */
	private ArrayList<TaskBean> remindList;
	private MessageThread messageThread = null;

	private NotificationManager messageNotificatioManager = null;

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service can only be started, not bound.
		return null;
	}

	@Override
	public void onCreate() {
		messageNotificatioManager = (NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE);

		messageThread = new MessageThread();
		messageThread.isRunning = true;
		messageThread.start();

		super.onCreate();
		LogUtils.d("onCreate()");
	}

	@Override
	public void onDestroy() {

		// The loop reads the flag only at the top of each pass, so the thread ends after its
		// current sleep and pass finish.
		this.messageThread.isRunning = false;

		super.onDestroy();
	}

	class MessageThread extends Thread {
		// 线程运行状态标志
		public boolean isRunning = true;

		public void run() {
			while (isRunning) {
				try {
					// Sleeping first means the first database check happens one minute after the
					// service starts, not at once.
					Thread.sleep(60000L);
					// A new helper is opened for each pass and closed at its end.
					DataHelper mDataHelper = new DataHelper(getBaseContext());
					remindList = mDataHelper.getRemindList();
					if (remindList != null && remindList.size() > 0) {

						for (int i = 0; i < remindList.size(); i++) {
							Notification messageNotification = new Notification();
							messageNotification.icon = R.drawable.ic_launcher;
							messageNotification.tickerText = "任务提醒";
							messageNotification.defaults = Notification.DEFAULT_SOUND;
							messageNotificatioManager = (NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE);
							// Auto-cancel removes the notification once the user taps it.
							messageNotification.flags |= Notification.FLAG_AUTO_CANCEL;

							RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.hy_notification);
							contentView.setImageViewResource(R.id.image, R.drawable.ic_launcher);
							contentView.setTextViewText(R.id.title, "任务提醒");
							contentView.setTextViewText(R.id.text, "请注意！您的任务" + remindList.get(i).getTaskTitle()
									+ "需在" + remindList.get(i).getTaskDeadline() + "之前完成.");
							messageNotification.contentView = contentView;

							// 类型为1且有父任务的打开子任务详情，其余打开任务详情
							final TaskBean task = remindList.get(i);
							Intent messageIntent;
							// Only type 1 with a non-empty parentId opens the sub-task screen; for
							// example, type 1 with an empty or null parentId opens
							// TaskDetailActivity.
							if (task.getTaskType() == 1 && task.getParentId() != null && !task.getParentId().isEmpty()) {
								messageIntent = new Intent(TaskMessageService.this, SubTaskDetailActivity.class);
							} else {
								messageIntent = new Intent(TaskMessageService.this, TaskDetailActivity.class);
							}
							// A service context has no activity task, so starting an activity from
							// this PendingIntent needs a new task.
							messageIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							// These keys match Cst.TASK_ID, Cst.TASK_TYPE and Cst.TASK_PARENT_ID.
							messageIntent.putExtra("task_id", remindList.get(i).getTaskId());
							messageIntent.putExtra("task_type", remindList.get(i).getTaskType());
							messageIntent.putExtra("parentId", remindList.get(i).getParentId());
							messageIntent.putExtra("isFromMessage", true);
							// Intent matching ignores extras, so a fresh request code per reminder
							// keeps each PendingIntent's task_id from being reused by another
							// reminder.
							PendingIntent messagePendingIntent = PendingIntent.getActivity(TaskMessageService.this, messageNotificationID, messageIntent, 0);
							messageNotification.contentIntent = messagePendingIntent;
							messageNotificatioManager.notify(messageNotificationID, messageNotification);
							messageNotificationID++;

						}
					}
					mDataHelper.Close();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
