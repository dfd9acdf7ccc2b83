/*
 * Provides one shared factory instance that shows confirm-style pop-up dialogs. A static field
 * keeps the single dialog currently shown. Each show call dismisses that dialog before creating a
 * new MeetingDialog, so at most one is tracked at a time. showmeetingDialog gives the caller's
 * listener to the positive button. showCancelDialog swaps the roles, so the caller's listener goes
 * on the negative button. In both dialogs the other button just dismisses.
 */
package com.syvovio.camp.product.meeting.utils;

import android.content.Context;
import android.view.View;

import com.syvovio.camp.R;

/**
 * 对话框工具类，用来生成各种不同对话框<br>
 * 初始化方法：
 * 
 * <pre>
 * MeetingDialogFactory meetingDialogFactory = MeetingDialogFactory.getInstance();
 * </pre>
 * 
 * 
 */
public class MeetingDialogFactory {

	private static MeetingDialogFactory fractory = null;
	/**
	 * The dialog last shown by either show method; dismissDialog and the built-in button handlers
	 * act on it.
	 */
	public static MeetingDialog meetingDialog = null;

	public static synchronized MeetingDialogFactory getInstance() {
		if (fractory == null)
			fractory = new MeetingDialogFactory();
		return fractory;
	}

	/**
	 * 显示对话框
	 * 
	 * @param context
	 * @param title
	 *            显示标题
	 * @param listener
	 *            点击“确认”按钮的监听
	 */
	public void showmeetingDialog(Context context, String title, View.OnClickListener listener) {

		// Dismisses the earlier dialog first, so replacing it does not leave it on screen.
		if (meetingDialog != null) {
			meetingDialog.dismiss();
		}
		// 1：双按钮对话框
		meetingDialog = new MeetingDialog(context, R.style.DownloadProgressDialogStyle, 1);
		meetingDialog.setDialogTitle(title);
		meetingDialog.setCanceledOnTouchOutside(false);
		// The negative button only dismisses; the caller's action is bound to the positive button
		// below.
		meetingDialog.setNegativeButtonListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				meetingDialog.dismiss();
			}
		});
		meetingDialog.setPostiveButtonListener(listener);
		meetingDialog.show();
	}
	
	public void dismissDialog(){
		if (meetingDialog != null)
			meetingDialog.dismiss();
	}

	public void showCancelDialog(Context context, String title, View.OnClickListener listener) {
		if (meetingDialog != null) {
			meetingDialog.dismiss();
		}
		// 3：取消类双按钮对话框
		meetingDialog = new MeetingDialog(context, R.style.DownloadProgressDialogStyle, 3);
		meetingDialog.setDialogTitle(title);
		meetingDialog.setCanceledOnTouchOutside(false);
		// Roles reversed from showmeetingDialog: the positive button only dismisses, and the
		// caller's listener runs on the negative button.
		meetingDialog.setPostiveButtonListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				meetingDialog.dismiss();
			}
		});
		meetingDialog.setNegativeButtonListener(listener);
		meetingDialog.show();
	}
}
