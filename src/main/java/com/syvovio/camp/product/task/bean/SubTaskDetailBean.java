/*
 * Serializable value holder for one subtask: id, title and content, plus start, end and remind
 * times kept as unparsed strings. It also holds labels, a numeric completion state and the
 * executor's id, name and address. Every accessor stores and returns its value as given, with no
 * validation. TaskDetailBean carries a list of these as its subtasks.
 */
package com.syvovio.camp.product.task.bean;

import java.io.Serializable;
import java.util.List;

public class SubTaskDetailBean implements Serializable {

	/**
	 * 子任务详情
	 */
	private static final long serialVersionUID = -273167800667740138L;

	/**子任务id*/
	private String subTask_id;
	
	/**子任务标题*/
	private String subTask_title;
	
	/**子任务内容*/
	private String subTask_content;
	
	/**开始时间*/
	private String subtask_startTime;
	
	/**结束时间*/
	private String subtask_endTime;
	
	/**任务提醒时间*/
	private String subtask_remind;
	
	/**标签*/
	private List<Label> task_label;
	
	/**子任务完成状态*/
	private int subtask_state;
	
	/**子任务执行人id*/
	private String task_executor_id;
	
	/**子任务执行人名称*/
	private String task_executor_name;
	
	/**子任务执行人地址*/
	private String task_executor_address;
	
	/**子任务标识*/
	private String subtask_flag;
	
	
	public String getSubTask_id() {
		return subTask_id;
	}

	public void setSubTask_id(String subTask_id) {
		this.subTask_id = subTask_id;
	}

	public String getSubTask_title() {
		return subTask_title;
	}

	public void setSubTask_title(String subTask_title) {
		this.subTask_title = subTask_title;
	}

	/**
	 * Start and end times are plain strings, so nothing here enforces a format or that start comes
	 * before end.
	 */
	public String getSubtask_startTime() {
		return subtask_startTime;
	}

	public void setSubtask_startTime(String subtask_startTime) {
		this.subtask_startTime = subtask_startTime;
	}

	public String getSubtask_endTime() {
		return subtask_endTime;
	}

	public void setSubtask_endTime(String subtask_endTime) {
		this.subtask_endTime = subtask_endTime;
	}

	public String getTask_executor_id() {
		return task_executor_id;
	}

	/**
	 * The parameter is named for the subtask, but the value goes into task_executor_id, the same
	 * field the getter above reads.
	 */
	public void setTask_executor_id(String subtask_executor_id) {
		this.task_executor_id = subtask_executor_id;
	}

	public String getTask_executor_name() {
		return task_executor_name;
	}

	public void setTask_executor_name(String subtask_executor_name) {
		this.task_executor_name = subtask_executor_name;
	}

	public String getSubtask_flag() {
		return subtask_flag;
	}

	public void setSubtask_flag(String subtask_flag) {
		this.subtask_flag = subtask_flag;
	}

	public String getSubtask_remind() {
		return subtask_remind;
	}

	public void setSubtask_remind(String remind) {
		this.subtask_remind = remind;
	}
	
	public String getTask_executor_address() {
		return task_executor_address;
	}

	public void setTask_executor_address(String task_executor_address) {
		this.task_executor_address = task_executor_address;
	}

	/**
	 * Any int is accepted, and the state stays 0 until set; this class gives the codes no meaning.
	 */
	public int getSubtask_state() {
		return subtask_state;
	}

	public void setSubtask_state(int subtask_state) {
		this.subtask_state = subtask_state;
	}
	
	public String getSubTask_content() {
		return subTask_content;
	}

	public void setSubTask_content(String subTask_content) {
		this.subTask_content = subTask_content;
	}

	public List<Label> getTask_label() {
		return task_label;
	}

	/**
	 * Keeps the caller's list reference itself, so later changes to that list show through
	 * getTask_label.
	 */
	public void setTask_label(List<Label> task_label) {
		this.task_label = task_label;
	}
}
