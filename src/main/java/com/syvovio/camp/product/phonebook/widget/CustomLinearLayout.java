package com.syvovio.camp.product.phonebook.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Flow layout of the phonebook (members and label chips): the task module's flow layout. The
 * phonebook never sets a row height, so each pass takes the tallest child's natural height as
 * the row height (the task layout would otherwise squeeze every child to 0 px).
 */
public class CustomLinearLayout extends com.syvovio.camp.product.task.view.CustomLinearLayout {

    public CustomLinearLayout(Context context) {
        super(context);
    }

    public CustomLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int tallest = 0;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(0, 0);
            tallest = Math.max(tallest, getChildAt(i).getMeasuredHeight());
        }
        setMaxHeight(tallest);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
