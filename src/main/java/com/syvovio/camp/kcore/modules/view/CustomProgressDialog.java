/*
 * A Dialog that shows a download-style progress panel. Each constructor inflates the layout and
 * keeps references to its two buttons, tag label and progress bar. The public setters only forward
 * to those views, so they work as soon as the dialog is constructed, before show(). The title and
 * message texts are fixed in the constructors.
 */
package com.syvovio.camp.kcore.modules.view;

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
    private Button positiveButton;
    private Button negativeButton;
    private TextView tag;
    private ProgressBar bar;
    /**
     * Field initializers run before the constructor body, so dialog already equals this when the
     * constructors use it.
     */
    private CustomProgressDialog dialog=this;
    public CustomProgressDialog(Context context, int theme) {
        super(context, theme);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the layout's root layout attributes are dropped; the
        // explicit LayoutParams below supply the width and height instead.
        View layout = inflater.inflate(R.layout.document_progress_myspdialog, null);
        positiveButton  = (Button) layout.findViewById(R.id.positiveButton);
        negativeButton = (Button) layout.findViewById(R.id.negativeButton);
        tag = (TextView) layout.findViewById(R.id.tag);
        bar = (ProgressBar) layout.findViewById(R.id.progressbar);

        // Title and message are set only here; no method changes them later.
        TextView title = (TextView) layout.findViewById(R.id.title);
        title.setText("提示");
        TextView message = (TextView) layout.findViewById(R.id.message);
        message.setText("正在下载中");
        // The later setContentView leaves this layout as the dialog's whole content.
        dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        dialog.setContentView(layout,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
    /**
     * Does the same lookups and setup as the themed constructor, but uses the default dialog
     * theme.
     */
    public CustomProgressDialog(Context context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.document_progress_myspdialog, null);
        positiveButton  = (Button) layout.findViewById(R.id.positiveButton);
        negativeButton = (Button) layout.findViewById(R.id.negativeButton);
        bar = (ProgressBar) layout.findViewById(R.id.progressbar);
        tag = (TextView) layout.findViewById(R.id.tag);
        TextView title = (TextView) layout.findViewById(R.id.title);
        title.setText("提示");
        TextView message = (TextView) layout.findViewById(R.id.message);
        message.setText("正在下载中");
        dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        dialog.setContentView(layout,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
    /**
     * Each call replaces the earlier text and listener. A click does not close the dialog unless
     * the listener itself calls dismiss.
     */
    public  void setNegativeButtonListener(String name,View.OnClickListener listener){
        negativeButton.setText(name);
        negativeButton.setOnClickListener(listener);
    }
    public void setPostButtonListener(String name,View.OnClickListener listener){
        positiveButton.setText(name);
        positiveButton.setOnClickListener(listener);
    }
    /**
     * Progress values are read against this max, and ProgressBar clamps them to 0..max; for
     * example, with max 200, setProgress(50) fills a quarter of the bar.
     */
    public void setMax(int max){
        bar.setMax(max);
    }
    public void setProgress(int progress){
        bar.setProgress(progress);
    }
    /**
     * Drawn behind the primary progress and clamped to the same 0..max range.
     */
    public void setSecondaryProgress(int secondaryProgress){
        bar.setSecondaryProgress(secondaryProgress);
    }
    /**
     * Only changes the text of the tag label.
     */
    public void setTag(String s){
        tag.setText(s);
    }
}
