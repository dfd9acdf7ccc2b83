/*
 * Maps dialog type 3 onto the parent's type 1 and then relabels the two buttons. Every other type
 * passes through unchanged.
 */
package com.syvovio.camp.product.meeting.utils;

import android.content.Context;
import android.widget.Button;

import com.syvovio.camp.R;
import com.syvovio.camp.product.task.utils.TaskDialog;

/**
 * 会议对话框：即任务模块的 TaskDialog（hy_dialog）。类型 3（取消类）与类型 1 一样显示标题和两个按钮，
 * 两个按钮的作用由 MeetingDialogFactory 对调，按钮上的字随之改为“返回”与“取消会议”
 */
public class MeetingDialog extends TaskDialog {

	public MeetingDialog(Context context, int theme, int dialogType) {
		// The type has to be rewritten inside the super call, since no statement can run before
		// it.
		super(context, theme, dialogType == 3 ? 1 : dialogType);
		if (dialogType == 3) {
			((Button) findViewById(R.id.positiveButton)).setText("返回");
			((Button) findViewById(R.id.negativeButton)).setText("取消会议");
		}
	}
}
