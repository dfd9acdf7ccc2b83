/*
 * Holds one IMS to-do entry: execution id, start date, task id and subject, set once in the
 * constructor and readable only through getters.
 */
package com.syvovio.camp.product.approval.main.ims;

/**
 * IMS待办列表的一条
 */
public class IMSInfoItem {
	private String executionId;
	private String startDate;
	private String taskId;
	private String subject;

	public IMSInfoItem(String executionId, String startDate, String taskId, String subject) {
		this.executionId = executionId;
		this.startDate = startDate;
		this.taskId = taskId;
		this.subject = subject;
	}

	public String getExecutionId() {
		return executionId;
	}

	public String getStartDate() {
		return startDate;
	}

	public String getTaskId() {
		return taskId;
	}

	public String getSubject() {
		return subject;
	}
}
