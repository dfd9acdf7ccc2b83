/*
 * Shows a notice layout with a title and two buttons in a dialog that cannot be cancelled. Callers
 * set the title and attach a click listener to each button; until they do, the buttons do nothing
 * and the dialog stays open.
 */
package com.syvovio.camp.touchc.application;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.syvovio.camp.R;

public class NoticeDialog extends Dialog {

	private Button positiveButton;
	private Button negativeButton;
	private String dialogTitle;
	private TextView tv_title;

	public NoticeDialog(Context context, int theme) {
		super(context, theme);
		initProgressDialog(context);

	}

	public NoticeDialog(Context context) {
		super(context);
		initProgressDialog(context);

	}

	/**
	 * setCancelable(false) stops the back key from closing the dialog, so any caller-supplied
	 * listener must dismiss it. The button and title views are kept for the setters below.
	 */
	private void initProgressDialog(Context context) {
		setCancelable(false);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.tc_dialog_notice, null);
		this.positiveButton = (Button) layout.findViewById(R.id.positiveButton);
		this.negativeButton = (Button) layout.findViewById(R.id.negativeButton);
		this.tv_title=(TextView)layout.findViewById(R.id.title);
		addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		setContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setNegativeButtonListener(View.OnClickListener listener) {
		this.negativeButton.setOnClickListener(listener);
	}

	/**
	 * Attaches the listener to the positive button.
	 */
	public void setPostButtonListener(View.OnClickListener listener) {
		this.positiveButton.setOnClickListener(listener);
	}


	public String getDialogTitle() {
		return dialogTitle;
	}

	/**
	 * Keeps the title for getDialogTitle and also displays it.
	 */
	public void setDialogTitle(String dialogTitle) {
		this.dialogTitle = dialogTitle;
		this.tv_title.setText(dialogTitle);
	}
}
