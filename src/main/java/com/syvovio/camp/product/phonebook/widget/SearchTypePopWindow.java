package com.syvovio.camp.product.phonebook.widget;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.syvovio.camp.R;

/**
 * Drop-down for the phonebook search type (layout pb_searchtype_popubwindow). Its TextViews
 * contact and struct carry the labels "联系人" and "组织"; the caller sets their click listeners
 * through getContentView() and closes the window with dismiss(). A tap outside also closes it.
 */
public class SearchTypePopWindow extends PopupWindow {

    public SearchTypePopWindow(Activity context) {
        this(context, R.layout.pb_searchtype_popubwindow);
    }

    /** The same drop-down showing another layout (the news detail page's MorePopWindow). */
    protected SearchTypePopWindow(Activity context, int layout) {
        super(LayoutInflater.from(context).inflate(layout, null),
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        setOutsideTouchable(true);
        // A background is needed for outside taps and the back key to close the window.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /** Shows the window under parent, or closes it when it is already showing. */
    public void showPopupWindow(View parent) {
        if (isShowing()) {
            dismiss();
        } else {
            showAsDropDown(parent);
        }
    }
}
