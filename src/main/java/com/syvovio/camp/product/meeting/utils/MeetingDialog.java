package com.syvovio.camp.product.meeting.utils;

import android.content.Context;

import com.syvovio.camp.product.task.utils.TaskDialog;

/**
 * 会议对话框：即任务模块的 TaskDialog（hy_dialog）。类型 3（取消类）与类型 1 一样显示标题和两个按钮，
 * 两个按钮的作用由 MeetingDialogFactory 对调
 */
public class MeetingDialog extends TaskDialog {

	public MeetingDialog(Context context, int theme, int dialogType) {
		super(context, theme, dialogType == 3 ? 1 : dialogType);
	}
}
