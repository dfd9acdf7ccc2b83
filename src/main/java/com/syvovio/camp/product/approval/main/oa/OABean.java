/*
 * Carries one OA to-do row built in a single constructor call; title, time, step and action have
 * getters, while preHandler is only stored.
 */
package com.syvovio.camp.product.approval.main.oa;

/**
 * OA待办列表的一条：标题、到期时间、步骤、上一步处理人、明细地址
 */
public class OABean {
	private String title; // name
	private String time; // dqsj 到期时间
	private String step; // buzhou 当前步骤
	private String preHandler; // sybclr 上一步处理人
	private String action; // ljurl 明细地址

	public OABean(String title, String time, String step, String preHandler, String action) {
		this.title = title;
		this.time = time;
		this.step = step;
		this.preHandler = preHandler;
		this.action = action;
	}

	public String getTitle() {
		return title;
	}

	public String getTime() {
		return time;
	}

	public String getStep() {
		return step;
	}

	public String getAction() {
		return action;
	}
}
