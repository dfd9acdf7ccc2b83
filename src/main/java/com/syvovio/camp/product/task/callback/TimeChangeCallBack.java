/*
 * Callback that receives a changed time as a string.
 */
package com.syvovio.camp.product.task.callback;

public interface TimeChangeCallBack {
	void timeChange(String timeStr);
}
