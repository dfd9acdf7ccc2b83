/*
 * A progress dialog that the back key cannot dismiss. It is built once from the
 * common_progress_download layout, with a title, a message, a progress bar, a tag text line and
 * two buttons. Title and message are copied into their views during construction. The bar, the tag
 * line and the buttons are then driven from outside through setters, as DownLoadHelper does on
 * each loading callback.
 */
package com.syvovio.camp.common.modules;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvovio.camp.R;

/**
 * 下载进度条对话框
 */
public class DownLoadProgressDialog extends Dialog {
    /**
     * 对话框的标题
     */
    private String dialogTitle;
    /**
     * 对话框的消息
     */
    private String dialogMessage;

    /**
     * Both constructors set the title and message before initProgressDialog, because that method
     * copies them into the TextViews just once.
     */
    public DownLoadProgressDialog(Context context, int theme) {
        super(context, theme);
        this.setDialogTitle("温馨提示");
        this.setDialogMessage("资源下载中...");
        this.initProgressDialog(context);
    }

    public DownLoadProgressDialog(Context context) {
        super(context);
        this.setDialogTitle("温馨提示");
        this.setDialogMessage("资源下载中...");
        this.initProgressDialog(context);
    }

    private Button positiveButton, negativeButton;
    private ProgressBar bar;
    private TextView tag;

    /**
     * 初始化控件
     */
    private void initProgressDialog(Context context) {
        // Not cancelable, so the back key and outside touches leave it open; only the buttons or
        // code can dismiss it.
        this.setCancelable(false);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.common_progress_download, null);
        positiveButton = (Button) v.findViewById(R.id.positiveButton);
        negativeButton = (Button) v.findViewById(R.id.negativeButton);
        bar = (ProgressBar) v.findViewById(R.id.progressbar);
        tag = (TextView) v.findViewById(R.id.tag);
        TextView title = (TextView) v.findViewById(R.id.title);
        title.setText(this.getDialogTitle());
        TextView message = (TextView) v.findViewById(R.id.message);
        message.setText(this.getDialogMessage());

        // setContentView clears the content area before adding, so v ends up shown a single time,
        // with wrap-content width and fill-parent height.
        super.addContentView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.FILL_PARENT));
        super.setContentView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.FILL_PARENT));
    }

    /**
     * 设置取消按钮
     */
    public void setNegativeButtonListener(String negativeButtonText,
                                          View.OnClickListener listener) {
        // A null or empty label hides the button; otherwise the label and listener are set, and
        // the hide branch leaves any earlier listener in place.
        if (negativeButtonText == null || negativeButtonText.equals("")) {
            negativeButton.setVisibility(View.GONE);
        } else {
            negativeButton.setText(negativeButtonText);
            negativeButton.setOnClickListener(listener);
        }
    }

    /**
     * 设置确认按钮
     */
    public void setPostButtonListener(String negativeButtonText,
                                      View.OnClickListener listener) {
        // The text labels positiveButton despite the parameter name, and null or empty hides that
        // button.
        if (negativeButtonText == null || negativeButtonText.equals("")) {
            positiveButton.setVisibility(View.GONE);
        } else {
            positiveButton.setText(negativeButtonText);
            positiveButton.setOnClickListener(listener);
        }
    }

    /**
     * 设置Progress
     *
     * @param max 最大进度
     */
    public void setMax(int max) {
        // ProgressBar clamps any progress above the new max down to it.
        bar.setMax(max);
    }

    /**
     * 设置Progress
     *
     * @param progress Progress进度
     */
    public void setProgress(int progress) {
        // Values are measured in the same unit as setMax; DownLoadHelper passes raw byte counts
        // for both.
        bar.setProgress(progress);
    }

    /**
     * 设置辅助Progress
     *
     * @param secondaryProgress 辅助Progress进度
     */
    public void setSecondaryProgress(int secondaryProgress) {
        // Sets the bar's second, lighter level; DownLoadHelper does not call it.
        bar.setSecondaryProgress(secondaryProgress);
    }

    /**
     * 设置标记
     *
     * @param tag 标记
     */
    public void setTag(String tag) {
        // Replaces the whole text of the tag line; DownLoadHelper writes the total and downloaded
        // sizes here on each loading callback.
        this.tag.setText(tag);
    }

    public String getDialogTitle() {
        return dialogTitle;
    }

    /**
     * Changing the title after construction updates only this field, because the title view was
     * filled once in initProgressDialog.
     */
    public void setDialogTitle(String dialogTitle) {
        this.dialogTitle = dialogTitle;
    }

    public String getDialogMessage() {
        return dialogMessage;
    }

    /**
     * As with the title, a later change is not shown: the message view keeps the text copied
     * during construction.
     */
    public void setDialogMessage(String dialogMessage) {
        this.dialogMessage = dialogMessage;
    }
}
