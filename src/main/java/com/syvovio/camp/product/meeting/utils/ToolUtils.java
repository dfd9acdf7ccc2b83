/*
 * Adds a dp-to-pixel conversion to the inherited helpers.
 */
package com.syvovio.camp.product.meeting.utils;

import android.content.Context;

/**
 * 会议模块工具：showToast与任务模块的ToolUtils相同，另加dp转px
 */
public class ToolUtils extends com.syvovio.camp.product.task.utils.ToolUtils {

	public static int dp2px(Context context, float dp) {
		// Adding 0.5 before the cast rounds to the nearest pixel. For example, 3 dp at density 1.5
		// gives 4.5 + 0.5 = 5.0, which casts to 5.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
