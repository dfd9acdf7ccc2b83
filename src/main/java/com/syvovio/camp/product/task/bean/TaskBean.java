package com.syvovio.camp.product.task.bean;

import java.util.List;

/**
 * Task record used when building reminders. Unlike the other beans here it is not Serializable.
 */
public class TaskBean {
	/**
	 * 任务
	 */
	/**id*/
	private String taskId;
	
	/**任务标题*/
	private String taskTitle;
	
	/**任务内容*/
	private String taskContent;
	
	/**任务等级*/
	private int taskLevel;
	
	/**任务标签*/
	private String taskLabel;
	
	/**任务备注*/
	private String taskRemark;
	
	/**任务截止时间*/
	private String taskDeadline;
	
	/**任务模式*/
	private int taskMode;
	
	/**发起人id*/
	private String sponsorUserId;
	
	/**发起人名称*/
	private String sponsorUserName;
	
	/**子任务信息*/
	private List<?> subTaskInfo;
	
	/**执行人信息*/
	private List<?> executors;
	
	/**提醒时间*/
	private long remindTime;
	
	/**任务类型*/
	private int taskType;
	
	/**父任务id*/
	private String parentId;
	
	
	/**
	 * 设置id
	 * @param id
	 */
	public void setTaskId(String id){
		this.taskId = id;
	}
	
	/**
	 * 获取id
	 * @return
	 */
	public String getTaskId(){
		return this.taskId;
	}
	
	/**
	 * 设置标题
	 * @param title
	 */
	public void setTaskTitle(String title){
		this.taskTitle = title;
	}
	
	/**
	 * 获取标题
	 * @return
	 */
	public String getTaskTitle(){
		return this.taskTitle;
	}
	
	/**
	 * 设置内容
	 * @param content
	 */
	public void setTaskContent(String content){
		this.taskContent = content;
	}
	
	/**
	 * 获取内容
	 * @return
	 */
	public String getTaskContent(){
		return this.taskContent;
	}
	
	/**
	 * 设置优先级
	 * @param level
	 */
	public void setTaskLevel(int level){
		this.taskLevel = level;
	}
	
	/**
	 * 获取优先级
	 * @return
	 */
	public int getTaskLevel(){
		return this.taskLevel;
	}
	
	/**
	 * 设置标签
	 * @param label
	 */
	public void setTaskLabel(String label){
		this.taskLabel = label;
	}
	
	/**
	 * 获取标签
	 * @return
	 */
	public String getTaskLabel(){
		return this.taskLabel;
	}
	
	/**
	 * 设置备注
	 * @param remark
	 */
	public void setTaskRemark(String remark){
		this.taskRemark = remark;
	}
	
	/**
	 * 获取备注
	 * @return
	 */
	public String getTaskRemark(){
		return this.taskRemark;
	}
	
	/**
	 * 设置截止时间
	 * @param deadline
	 */
	public void setTaskDeadline(String deadline){
		// DataHelper parses this with the pattern "yyyy-MM-dd HH:mm", so other formats make its
		// reminder check fail.
		this.taskDeadline = deadline;
	}
	
	/**
	 * 获取截止时间
	 * @return
	 */
	public String getTaskDeadline(){
		return this.taskDeadline;
	}
	
	/**
	 * 设置模式
	 * @param mode
	 */
	public void setTaskMode(int mode){
		this.taskMode = mode;
	}
	
	/**
	 * 获取模式
	 * @return
	 */
	public int getTaskMode(){
		return this.taskMode;
	}
	
	/**
	 * 设置发起人id
	 * @param id
	 */
	public void setSponsorUserId(String id){
		this.sponsorUserId = id;
	}
	
	/**
	 * 获取发起人id
	 * @return
	 */
	public String getSponsorUserId(){
		return this.sponsorUserId;
	}
	
	/**
	 * 设置发起人名称
	 * @param name
	 */
	public void setSponsorUserName(String name){
		this.sponsorUserName = name;
	}
	
	/**
	 * 获取发起人名称
	 * @return
	 */
	public String getSponsorUserName(){
		return this.sponsorUserName;
	}
	
	/**
	 * 设置提醒日期
	 * @param remindTime
	 */
	public void setRemindTime(long remindTime){
		// Milliseconds since the epoch. DataHelper compares this against
		// System.currentTimeMillis().
		this.remindTime = remindTime;
	}
	
	/**
	 * 获取提醒日期
	 * @return
	 */
	public long getRemindTime(){
		return this.remindTime;
	}
	
	/**
	 * 设置类型
	 * @param taskType
	 */
	public void setTaskType(int taskType){
		this.taskType = taskType;
	}
	
	/**
	 * 获取类型
	 * @return
	 */
	public int getTaskType(){
		return this.taskType;
	}
	
	/**
	 * 设置parentId
	 * @param parentId
	 */
	public void setParentId(String parentId){
		// DataHelper's six-argument saveRemindTime stores null here, so readers must allow a null
		// parent.
		this.parentId = parentId;
	}
	
	/**
	 * 获取parentId
	 * @return
	 */
	public String getParentId(){
		return this.parentId;
	}
	
}
