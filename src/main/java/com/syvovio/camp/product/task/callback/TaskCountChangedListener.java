/*
 * Callback reporting a group's total, finished and waiting task counts as strings.
 */
package com.syvovio.camp.product.task.callback;

public interface TaskCountChangedListener {
	void taskcountChanged(String groupName, String allTaskCount ,
    		 String finishedTask ,String waitingTask);
}
