/*
 * Plain bean: people is set and read only through its accessors, and every other field is
 * inherited from TaskRankBean.
 */
package com.syvovio.camp.product.meeting.bean;

import com.syvovio.camp.product.task.bean.TaskRankBean;

/**
 * 一个月的会议排名：即任务排名的一项，另有参加排名的人数
 */
public class RankBean extends TaskRankBean {

	private int people;

	public int getPeople() {
		return people;
	}

	public void setPeople(int people) {
		this.people = people;
	}
}
