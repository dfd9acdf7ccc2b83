/*
 * Serializable holder of the source task's title and its start and end times, all kept as plain
 * strings without parsing.
 */
package com.syvovio.camp.product.task.bean;

import java.io.Serializable;

/**
 * 再分派任务的任务源（任务详情的 up_task_info）
 */
public class TaskSrc implements Serializable {

	/**
	 * A fixed serial id keeps serialized values readable after compatible changes.
	 */
	private static final long serialVersionUID = 4920117562280931756L;

	private String task_title;
	private String task_start_time;
	private String task_end_time;

	public String getTask_title() {
		return task_title;
	}

	public void setTask_title(String task_title) {
		this.task_title = task_title;
	}

	public String getTask_start_time() {
		return task_start_time;
	}

	public void setTask_start_time(String task_start_time) {
		this.task_start_time = task_start_time;
	}

	public String getTask_end_time() {
		return task_end_time;
	}

	public void setTask_end_time(String task_end_time) {
		this.task_end_time = task_end_time;
	}
}
