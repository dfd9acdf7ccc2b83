package com.syvovio.camp.product.subscription;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.syvovio.camp.R;

/**
 * The "more" menu of the news detail page (layout more_popup_dialog): its TextViews share_pop,
 * fontsize_pop and store_pop get their listeners from the caller through getContentView().
 */
public class MorePopWindow extends PopupWindow {

    public MorePopWindow(Activity context) {
        super(LayoutInflater.from(context).inflate(R.layout.more_popup_dialog, null),
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        setOutsideTouchable(true);
        // A background is needed for outside taps and the back key to close the window.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /** Shows the menu under the button, or closes it when it is already showing. */
    public void showPopupWindow(View parent) {
        if (isShowing()) {
            dismiss();
        } else {
            showAsDropDown(parent);
        }
    }
}
