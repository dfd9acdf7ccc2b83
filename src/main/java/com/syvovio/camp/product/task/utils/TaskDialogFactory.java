/*
 * Keeps at most one TaskDialog on screen through a lazily created singleton and the static
 * taskDialog field. Every show method dismisses the current dialog before building a new one with
 * DownloadProgressDialogStyle. Progress dialogs use type 2, and dialogWithOkCancel uses type 1 and
 * wires both buttons.
 */
package com.syvovio.camp.product.task.utils;

import android.content.Context;
import android.view.View;

import com.syvovio.camp.R;

public class TaskDialogFactory {
	private static TaskDialogFactory fractory = null;
	/**
	 * Public and static, so callers can reach the open dialog; it is replaced on every show call.
	 */
	public static TaskDialog taskDialog = null;
	
	public static synchronized TaskDialogFactory getInstance(){
		if(fractory == null)
			fractory = new TaskDialogFactory();
		return fractory;
	}
	
	public void dismissDialog(){
		if(taskDialog != null)
			taskDialog.dismiss();
	}
	
	public void showProgressDialog(Context context){
		if(taskDialog != null)
			taskDialog.dismiss();
		taskDialog = new TaskDialog(context,
				R.style.DownloadProgressDialogStyle,2);
		taskDialog.show();
	}
	
	public void showProgressDialog(Context context, String title){
		if(taskDialog != null)
			taskDialog.dismiss();
		taskDialog = new TaskDialog(context,
				R.style.DownloadProgressDialogStyle,2);
		// The text is set before show so the dialog appears with its message.
		taskDialog.setProgressText(title);
		taskDialog.show();
	}
	

	public void dialogWithOkCancel(final Context context,
			String title, final OnDialogBtnClickListener okListener, final OnDialogBtnClickListener cancelListener){
		if(taskDialog != null)
			taskDialog.dismiss();
		taskDialog = new TaskDialog(context,
				R.style.DownloadProgressDialogStyle,1);
		taskDialog.setDialogTitle(title);
		taskDialog.setCanceledOnTouchOutside(false);
		taskDialog.setNegativeButtonListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The dialog closes before the callback runs; a null listener makes the button
				// only close it.
				taskDialog.dismiss();
				if(cancelListener != null)
					cancelListener.handle();
			}
		});
		taskDialog.setPostiveButtonListener(new View.OnClickListener() {
			public void onClick(View v) {
				taskDialog.dismiss();
				if(okListener != null)
					okListener.handle();
			}
		});
		taskDialog.show();
	}
	
	public interface OnDialogBtnClickListener{
		public void handle();
	}
	
}
