package com.syvovio.camp.product.phonebook.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.syvovio.camp.product.approval.utils.MyListView;

/**
 * A ListView placed inside a ScrollView: the same as the approval module's MyListView.
 */
public class ListViewForScrollView extends MyListView {

    public ListViewForScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
