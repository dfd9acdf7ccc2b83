package com.syvovio.camp.product.document.utils;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The menu a row of a SwipeMenuListView shows when swiped: its items, made by the SwipeMenuCreator
 * for the row's view type.
 */
public class SwipeMenu {
    private final Context context;
    private final List<SwipeMenuItem> items = new ArrayList<SwipeMenuItem>();
    private int viewType;

    public SwipeMenu(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void addMenuItem(SwipeMenuItem item) {
        items.add(item);
    }

    public List<SwipeMenuItem> getMenuItems() {
        return items;
    }

    public int getViewType() {
        return viewType;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }
}
