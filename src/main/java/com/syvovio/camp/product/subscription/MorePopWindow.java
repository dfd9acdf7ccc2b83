package com.syvovio.camp.product.subscription;

import android.app.Activity;

import com.syvovio.camp.R;
import com.syvovio.camp.product.phonebook.widget.SearchTypePopWindow;

/**
 * The "more" menu of the news detail page (layout more_popup_dialog): the phonebook's drop-down,
 * whose TextViews share_pop, fontsize_pop and store_pop get their listeners from the caller through
 * getContentView().
 */
public class MorePopWindow extends SearchTypePopWindow {

    public MorePopWindow(Activity context) {
        super(context, R.layout.more_popup_dialog);
    }
}
