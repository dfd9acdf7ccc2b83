/*
 * Builds a non-cancelable dialog from the tc_dialog_update layout, with setters for its title,
 * content text and the two buttons' text and click listeners. The constructor inflates the layout
 * and caches the views, so every setter works right after construction and before show(). The
 * dialog attaches no click listeners of its own, so callers must supply them, including any
 * dismissal.
 */
package com.syvovio.camp.touchc.update;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.syvovio.camp.R;

public class UpdateDialog extends Dialog {
	
	private TextView tv_content;
	private TextView tv_title;
	//	更新弹框的按钮（更新、取消）
	private Button positiveButton, negativeButton;
	private String dialogTitle;

	public UpdateDialog(Context context, int theme) {
		super(context, theme);
		initProgressDialog(context);
	}
	public UpdateDialog(Context context) {
		super(context);
		initProgressDialog(context);
	}
		/**
		 * Cancelable is switched off here, so the back key cannot close the dialog unless a caller
		 * turns it back on.
		 */
		private void initProgressDialog(Context context) {
			setCancelable(false);
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.tc_dialog_update, null);
		
			positiveButton = (Button) layout.findViewById(R.id.positiveButton);
			negativeButton = (Button) layout.findViewById(R.id.negativeButton);
			tv_title = (TextView) layout.findViewById(R.id.title);
			tv_content = (TextView) layout.findViewById(R.id.edit_user);
			
			addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
			setContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		
    public void setNegativeButtonListener(View.OnClickListener listener) {
		negativeButton.setOnClickListener(listener);
	}
	
    public void setPostButtonListener(View.OnClickListener listener) {
		positiveButton.setOnClickListener(listener);
	}
	public String getDialogTitle() {
		return dialogTitle;
	}
	/**
	 * The title is stored as well as shown, so getDialogTitle returns the last value passed here,
	 * or null before the first call.
	 */
	public void setDialogTitle(String dialogTitle) {
		this.dialogTitle = dialogTitle;
		tv_title.setText(dialogTitle);
	}
	public void setDialogContent(String dialogContent) {
		tv_content.setText(dialogContent);
	}
	
	/**
	 * set positive button text
	*/
	public void setPositiveButtonContent(String positiveContent) {
		positiveButton.setText(positiveContent);
	}
	
	/**
	 * set negative button text
	 */
	public void setNegativeButtonContent(String negativeContent) {
		negativeButton.setText(negativeContent);
	}
	
	/**
	 * Exposed so callers can change the negative button beyond its text and listener, for example
	 * hiding it.
	 */
	public Button getNegativeButton() {
		return negativeButton;
	}
	
}
