package com.syvovio.camp.product.task.bean;

import java.util.ArrayList;

/**
 * 任务排名接口的返回：code、msg 和按月份的排名列表（最近的月份在前）
 */
public class TaskRankIO {

	private String code;
	private String msg;
	private ArrayList<TaskRankBean> data;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public ArrayList<TaskRankBean> getData() {
		return data;
	}

	public void setData(ArrayList<TaskRankBean> data) {
		this.data = data;
	}
}
