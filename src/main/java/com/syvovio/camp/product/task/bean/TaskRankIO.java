/*
 * Response of the rank request: the BaseResult status fields plus data, a list of TaskRankBean
 * that is null until setData is called.
 */
package com.syvovio.camp.product.task.bean;

import com.syvovio.camp.product.meeting.bean.BaseResult;

import java.util.ArrayList;

/**
 * 任务排名接口的返回：code、msg（BaseResult）和按月份的排名列表（最近的月份在前）
 */
public class TaskRankIO extends BaseResult {

	private ArrayList<TaskRankBean> data;

	public ArrayList<TaskRankBean> getData() {
		return data;
	}

	public void setData(ArrayList<TaskRankBean> data) {
		this.data = data;
	}
}
