/*
 * Serializable page of task messages: total page count, total item count and the TaskMsgBean list
 * for the current page, each stored and returned unchanged.
 */
package com.syvovio.camp.product.task.bean;

import java.io.Serializable;
import java.util.List;

public class TaskMsgBoardBean implements Serializable {
	/**
	 * 消息面板
	 */
	private static final long serialVersionUID = 7393059910375562252L;

	/**总页数*/
	private int total_Pages;
	
	/**总条数*/
	private int total_Per;
	
	/**每页集合详情*/
	private List<TaskMsgBean> TaskList;
	
	public int getTotal_Pages() {
		return total_Pages;
	}

	public void setTotal_Pages(int total_Pages) {
		this.total_Pages = total_Pages;
	}

	public int getTotal_Per() {
		return total_Per;
	}

	public void setTotal_Per(int total_Per) {
		this.total_Per = total_Per;
	}

	/**
	 * Returns the held list reference itself, which is null until setTaskList is called.
	 */
	public List<TaskMsgBean> getTaskList() {
		return TaskList;
	}

	public void setTaskList(List<TaskMsgBean> TaskList) {
		this.TaskList = TaskList;
	}
	
}
