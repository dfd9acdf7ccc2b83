/*
 * A non-cancelable dialog with a title, one editable text field and two buttons, inflated from
 * tc_personal_modify_dialog by both constructors. Callers attach button listeners, set the title
 * and starting text, and read the typed text back through getInfo or the exposed edit view. The
 * dialog adds no button handling of its own, so dismissing it is left to the supplied listeners,
 * and setCancelable(false) keeps the back key from closing it.
 */
package com.syvovio.camp.touchc.personal.detail;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.syvovio.camp.R;
import com.syvovio.camp.common.modules.CustomClearEditText;

public class ModifyDialog extends Dialog {
    private Button positiveButton;
    private Button negativeButton;
    private String dialogTitle;
    private CustomClearEditText edit;
    private TextView tv_title;

    public ModifyDialog(Context context, int theme) {
        super(context, theme);
        initProgressDialog(context);
    }

    public ModifyDialog(Context context) {
        super(context);
        initProgressDialog(context);
    }

    /**
     * Runs from both constructors right after super, so every view field is set before any setter
     * or getter can be called.
     */
    private void initProgressDialog(Context context) {
        setCancelable(false);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.tc_personal_modify_dialog, null);// 得到加载view
        positiveButton = (Button) v.findViewById(R.id.positiveButton);
        negativeButton = (Button) v.findViewById(R.id.negativeButton);
        edit = (CustomClearEditText) v.findViewById(R.id.edit_user);
        tv_title = (TextView) v.findViewById(R.id.title);
        addContentView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.FILL_PARENT));
        setContentView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.FILL_PARENT));
    }

    public void setNegativeButtonListener(View.OnClickListener listener) {
        negativeButton.setOnClickListener(listener);
    }

    /**
     * Attaches to the positive button; the two listener setters are the only way buttons get
     * behaviour.
     */
    public void setPostButtonListener(View.OnClickListener listener) {
        positiveButton.setOnClickListener(listener);
    }

    public String getDialogTitle() {
        return dialogTitle;
    }

    /**
     * Keeps the string for getDialogTitle and shows it at once, so the stored and displayed titles
     * stay in sync.
     */
    public void setDialogTitle(String dialogTitle) {
        this.dialogTitle = dialogTitle;
        tv_title.setText(dialogTitle);
    }

    /**
     * Returns whatever is currently typed, including text the user changed after setInfo.
     */
    public String getInfo() {
        return edit.getText().toString();
    }

    public void setInfo(String info) {
        edit.setText(info);
    }

    public CustomClearEditText getEdit() {
        return edit;
    }
}
