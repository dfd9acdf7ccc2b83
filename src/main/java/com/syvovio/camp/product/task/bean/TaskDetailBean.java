/*
 * Serializable snapshot of one task's details: title, content and remark, start and end times as
 * strings, and numeric state, level and mode. It also holds labels, sponsor and executor, two int
 * dispatch flags, a list of SubTaskDetailBean children and a TaskSrc parent. All accessors store
 * and return values unchanged, and toString builds a one-line dump for logging.
 */
package com.syvovio.camp.product.task.bean;

import java.io.Serializable;
import java.util.List;

/**
 * Java serialization of an instance reaches the nested Label, SubTaskDetailBean and TaskSrc
 * objects, so it succeeds only when the objects held there are serializable as well.
 */
public class TaskDetailBean implements Serializable {
	/**
	 * 任务详情
	 */
	private static final long serialVersionUID = -152124504730265309L;
	
	/**id*/
	private String task_id;
	
	/**任务标题*/
	private String task_title;
	
	/**任务开始时间*/
	private String task_start_time;
	
	/**任务结束时间*/
	private String task_end_time;
	
	/**任务状态*/
	private int task_state;
	
	/**任务级别*/
	private int task_level;
	
	/**任务内容*/
	private String task_content;
	
	/**任务备注*/
	private String task_remark;
	
	/**标签*/
	private List<Label> task_label;
	
	/**任务模式*/
	private int task_mode;
	
	/**任务发起人id*/
	private String task_sponsor_id;
	
	/**任务发起人名称*/
	private String task_sponsor_name;
	
	/**任务执行人id*/
	private String task_executor_id;
	
	/**任务执行人名称*/
	private String task_executor_name;
	
	/**是否需要转派*/
	private int is_dispatch;
	
	/**子任务是否需要转派*/
	private int is_operator_dispatch;
	
	/**任务执行人地址*/
	private String task_executor_address;
	
	/**子任务*/
	private List<SubTaskDetailBean> subtask_info;
	
	/**父任务*/
	private TaskSrc up_task_info;

	public String getTask_id() {
		return task_id;
	}

	public void setTask_id(String task_id) {
		this.task_id = task_id;
	}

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

	public int getTask_state() {
		return task_state;
	}

	/**
	 * Any int is accepted; the meaning of each state code is left to callers.
	 */
	public void setTask_state(int task_state) {
		this.task_state = task_state;
	}

	public int getTask_level() {
		return task_level;
	}

	public void setTask_level(int task_level) {
		this.task_level = task_level;
	}

	public String getTask_content() {
		return task_content;
	}

	public void setTask_content(String task_content) {
		this.task_content = task_content;
	}

	public String getTask_remark() {
		return task_remark;
	}

	public void setTask_remark(String task_remark) {
		this.task_remark = task_remark;
	}

	public List<Label> getTask_label() {
		return task_label;
	}

	public void setTask_label(List<Label> task_label) {
		this.task_label = task_label;
	}

	public int getTask_mode() {
		return task_mode;
	}

	public void setTask_mode(int task_mode) {
		this.task_mode = task_mode;
	}

	public String getTask_sponsor_id() {
		return task_sponsor_id;
	}

	public void setTask_sponsor_id(String task_sponsor_id) {
		this.task_sponsor_id = task_sponsor_id;
	}

	public String getTask_sponsor_name() {
		return task_sponsor_name;
	}

	public void setTask_sponsor_name(String task_sponsor_name) {
		this.task_sponsor_name = task_sponsor_name;
	}

	/**
	 * Returns the stored list itself rather than a copy, so callers that add or remove subtasks
	 * change this bean's contents directly.
	 */
	public List<SubTaskDetailBean> getSubtask_info() {
		return subtask_info;
	}

	public void setSubtask_info(List<SubTaskDetailBean> subtask_info) {
		this.subtask_info = subtask_info;
	}

	/**
	 * The flag is an int rather than a boolean, and the class never limits it to 0 or 1.
	 */
	public int getIs_dispatch() {
		return is_dispatch;
	}

	public void setIs_dispatch(int is_dispatch) {
		this.is_dispatch = is_dispatch;
	}

	public String getTask_executor_id() {
		return task_executor_id;
	}

	public void setTask_executor_id(String task_executor_id) {
		this.task_executor_id = task_executor_id;
	}

	public String getTask_executor_name() {
		return task_executor_name;
	}

	public void setTask_executor_name(String task_executor_name) {
		this.task_executor_name = task_executor_name;
	}

	public String getTask_executor_address() {
		return task_executor_address;
	}

	public void setTask_executor_address(String task_executor_address) {
		this.task_executor_address = task_executor_address;
	}

	@Override
	public String toString() {
		// Concatenation prints null fields as the text null and prints lists through their own
		// toString. task_executor_id, task_executor_name, is_operator_dispatch and up_task_info
		// are left out. Subtask elements print in SubTaskDetailBean's inherited Object.toString
		// form.
		return "TaskDetailBean [task_id=" + task_id + ", task_title="
				+ task_title + ", task_start_time=" + task_start_time
				+ ", task_end_time=" + task_end_time + ", task_state="
				+ task_state + ", task_level=" + task_level + ", task_content="
				+ task_content + ", task_remark=" + task_remark
				+ ", task_label=" + task_label + ", task_mode=" + task_mode
				+ ", task_sponsor_id=" + task_sponsor_id
				+ ", task_sponsor_name=" + task_sponsor_name + ", is_dispatch="
				+ is_dispatch + ", task_executor_address="
				+ task_executor_address + ", subtask_info=" + subtask_info
				+ "]";
	}
	
	/**
	 * Read and written only through this pair; unlike is_dispatch, it does not appear in toString.
	 */
	public int getIs_operator_dispatch() {
		return is_operator_dispatch;
	}

	public void setIs_operator_dispatch(int is_operator_dispatch) {
		this.is_operator_dispatch = is_operator_dispatch;
	}

	public TaskSrc getUp_task_info() {
		return up_task_info;
	}

	/**
	 * Stays null unless a caller sets it, and the reference is kept as passed.
	 */
	public void setUp_task_info(TaskSrc up_task_info) {
		this.up_task_info = up_task_info;
	}
}
