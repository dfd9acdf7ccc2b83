/*
 * Data holder for one batch of pending items, filled through setters. Only the flow id, task name,
 * task id and count can be read back here; id, flow name and node name have setters only.
 */
package com.syvovio.camp.product.approval.main.eiap;

/**
 * 可批量处理的一组待办（同一流程、同一任务）及其数量
 */
public class EIAPBatchBean {
	private String id;
	private String businessFlowId;
	private String businessFlowName;
	private String nodeName;
	private String taskName;
	private String taskId;
	/**
	 * Number of pending items in the batch; it stays 0 if it is never set.
	 */
	private int workCount;

	public void setId(String id) {
		this.id = id;
	}

	public String getBusinessFlowId() {
		return businessFlowId;
	}

	public void setBusinessFlowId(String businessFlowId) {
		this.businessFlowId = businessFlowId;
	}

	public void setBusinessFlowName(String businessFlowName) {
		this.businessFlowName = businessFlowName;
	}

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	public String getTaskName() {
		return taskName;
	}

	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public int getWorkCount() {
		return workCount;
	}

	public void setWorkCount(int workCount) {
		this.workCount = workCount;
	}
}
