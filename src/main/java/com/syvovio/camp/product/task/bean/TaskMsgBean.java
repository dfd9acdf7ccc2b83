/*
 * Serializable holder of one message: the author's id and name, the time string and the text. It
 * is built either empty and filled through the setters, or in one step with the four-argument
 * constructor.
 */
package com.syvovio.camp.product.task.bean;

import java.io.Serializable;

/**
 * 任务留言板的一条留言
 */
public class TaskMsgBean implements Serializable {

	/**
	 * A fixed serial id keeps serialized messages readable after compatible changes.
	 */
	private static final long serialVersionUID = -6517283094470216841L;

	private String user_id;
	private String user_name;
	/**留言时间 yyyy-MM-dd HH:mm:ss*/
	private String msg_time;
	private String msg_content;

	public TaskMsgBean() {
	}

	/**
	 * Arguments come in field order: user_id, user_name, msg_time, msg_content. All four are
	 * Strings, so swapped arguments still compile.
	 */
	public TaskMsgBean(String user_id, String user_name, String msg_time, String msg_content) {
		this.user_id = user_id;
		this.user_name = user_name;
		this.msg_time = msg_time;
		this.msg_content = msg_content;
	}

	public String getUser_id() {
		return user_id;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}

	public String getUser_name() {
		return user_name;
	}

	public void setUser_name(String user_name) {
		this.user_name = user_name;
	}

	public String getMsg_time() {
		return msg_time;
	}

	public void setMsg_time(String msg_time) {
		this.msg_time = msg_time;
	}

	public String getMsg_content() {
		return msg_content;
	}

	public void setMsg_content(String msg_content) {
		this.msg_content = msg_content;
	}
}
