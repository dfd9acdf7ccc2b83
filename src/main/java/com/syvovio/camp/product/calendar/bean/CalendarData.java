/*
 * Filled only through setters with no checks, so keeping week in 0 to 6 and value matching date is
 * up to the caller; week has a setter but no getter here.
 */
package com.syvovio.camp.product.calendar.bean;

import java.util.Date;

/**
 * 日历上的一格：日期、几号、星期几（0~6）、是否本月、是否选中
 */
public class CalendarData {

	private Date date;
	private int value;
	private int week;
	private boolean curMonth;
	private boolean selected;

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}

	public void setWeek(int week) {
		this.week = week;
	}

	public boolean isCurMonth() {
		return curMonth;
	}

	public void setCurMonth(boolean curMonth) {
		this.curMonth = curMonth;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
