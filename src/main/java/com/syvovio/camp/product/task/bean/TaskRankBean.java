/*
 * Plain holder of one month's ranking, with a getter and a setter for each of its three fields.
 */
package com.syvovio.camp.product.task.bean;

/**
 * 一个月的任务排名：排名、任务数和月份（yyyy-MM）
 */
public class TaskRankBean {

	private int rank;
	private int num;
	private String yearMonth;

	public int getRank() {
		return rank;
	}

	public void setRank(int rank) {
		this.rank = rank;
	}

	public int getNum() {
		return num;
	}

	public void setNum(int num) {
		this.num = num;
	}

	public String getYearMonth() {
		return yearMonth;
	}

	public void setYearMonth(String yearMonth) {
		this.yearMonth = yearMonth;
	}
}
