/*
 * Plain holder filled through setters; start and end times stay strings in whatever format the
 * caller gives, and nothing checks that the end follows the start. task_type defaults to 0, which
 * is not 1, so a row that never sets it counts as received.
 */
package com.syvovio.camp.product.calendar.bean;

/**
 * 日历下方列表的一行：会议或任务的id、标题、起止时间，任务另有类型（1=发起的 其他=接受的）
 */
public class MeetingTaskBean {

	private String id;
	private String title;
	private String startTime;
	private String endTime;
	private int task_type;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public int getTask_type() {
		return task_type;
	}

	public void setTask_type(int task_type) {
		this.task_type = task_type;
	}
}
