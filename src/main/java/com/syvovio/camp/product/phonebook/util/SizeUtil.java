package com.syvovio.camp.product.phonebook.util;

import android.content.Context;

import com.syvovio.camp.product.task.view.TaskRankView;

/**
 * Size conversions for the phonebook screens; the dp conversion is the task module's one.
 */
public class SizeUtil {

    /** dp to px, rounded: 15 dp at density 2 gives 30 px. */
    public static int dipTopx(Context context, int dipValue) {
        return TaskRankView.dip2px(context, dipValue);
    }
}
