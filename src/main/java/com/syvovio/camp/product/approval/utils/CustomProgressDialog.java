/*
 * Shows a download progress dialog with a fixed title and message, a progress bar, a tag line and
 * two buttons. Both constructors inflate the same layout and keep references to its bar, tag and
 * buttons, which the public setters then update directly. The constructors differ only in whether
 * a theme is passed. The buttons do nothing until a listener is set, and nothing here dismisses
 * the dialog on a click unless the given listener does.
 */
package com.syvovio.camp.product.approval.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvovio.camp.R;

public class CustomProgressDialog extends Dialog {

	private CustomProgressDialog dialog = this;
	private ProgressBar bar;
	private TextView tag;
	private Button positiveButton;// 确定按钮
	private Button negativeButton;// 取消按钮

	public CustomProgressDialog(Context context, int theme) {
		super(context, theme);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// 加载自定义的对话框布局
		View layout = inflater.inflate(R.layout.approve_progress_myspdialog, null);
		positiveButton = (Button) layout.findViewById(R.id.positiveButton);
		negativeButton = (Button) layout.findViewById(R.id.negativeButton);
		tag = (TextView) layout.findViewById(R.id.tag);
		bar = (ProgressBar) layout.findViewById(R.id.progressbar);
		TextView title = (TextView) layout.findViewById(R.id.title);
		TextView message = (TextView) layout.findViewById(R.id.message);

		title.setText("提示");
		message.setText("正在下载中");
		addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// setContentView clears the content area before adding, so the layout is attached once,
		// with wrap-content width and match-parent height.
		setContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public CustomProgressDialog(Context context) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// 加载自定义的对话框布局
		View layout = inflater.inflate(R.layout.approve_progress_myspdialog, null);
		positiveButton = (Button) layout.findViewById(R.id.positiveButton);
		negativeButton = (Button) layout.findViewById(R.id.negativeButton);
		bar = (ProgressBar) layout.findViewById(R.id.progressbar);
		tag = (TextView) layout.findViewById(R.id.tag);
		TextView title = (TextView) layout.findViewById(R.id.title);
		TextView message = (TextView) layout.findViewById(R.id.message);

		title.setText("提示");
		message.setText("正在下载中");
		addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
		setContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setNegativeButtonListener(String negativeButtonText, android.view.View.OnClickListener lis) {
		negativeButton.setText(negativeButtonText);
		negativeButton.setOnClickListener(lis);
	}

	/**
	 * Sets the positive button's label to negativeButtonText and its click handler to lis.
	 */
	public void setPostButtonListener(String negativeButtonText, android.view.View.OnClickListener lis) {
		positiveButton.setText(negativeButtonText);
		positiveButton.setOnClickListener(lis);
	}

	public void setMax(int max) {
		this.bar.setMax(max);
	}

	/**
	 * ProgressBar clamps the value to the range 0..max, so after setMax(200) a progress of 50
	 * fills a quarter of the bar and 250 fills all of it.
	 */
	public void setProgress(int progress) {
		this.bar.setProgress(progress);
	}

	/**
	 * Secondary progress is drawn behind the primary progress and is clamped to max in the same
	 * way.
	 */
	public void setSecondaryProgress(int secondaryProgress) {
		this.bar.setSecondaryProgress(secondaryProgress);
	}

	public void setTag(String tag) {

		// Writes to the tag TextView from the layout, not to the View tag object.
		this.tag.setText(tag);

	}
}
