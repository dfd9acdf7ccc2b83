/*
 * Formats a Calendar for display: the Chinese weekday name from its DAY_OF_WEEK field, and its
 * month and day as MM/dd.
 */
package com.syvovio.camp.product.approval.utils;

import android.text.format.DateFormat;

import java.util.Calendar;

public class DateUtil {

	/**
	 * 获取当前周信息
	 * 
	 * @param c
	 * @return
	 */
	@SuppressWarnings("deprecation")
	public static String getCurWeek(Calendar c) {
		String weekStr = "";
		int dayForWeek = c.get(Calendar.DAY_OF_WEEK);
		// Calendar numbers the days from SUNDAY = 1 to SATURDAY = 7, so case 1 is Sunday; the
		// default case also yields Sunday.
		switch (dayForWeek) {
		case 1:
			weekStr = "星期日";
			break;
		case 2:
			weekStr = "星期一";
			break;
		case 3:
			weekStr = "星期二";
			break;
		case 4:
			weekStr = "星期三";
			break;
		case 5:
			weekStr = "星期四";
			break;
		case 6:
			weekStr = "星期五";
			break;
		case 7:
			weekStr = "星期六";
			break;
		default:
			weekStr = "星期日";
		}
		return weekStr;
	}

	/**
	 * 获取当前日期（MM/dd）
	 * 
	 * @param c
	 * @return
	 */
	public static String getCurDate(Calendar c) {
		DateFormat format = new DateFormat();
		// For 5 March this returns "03/05"; the call through the instance reaches DateFormat's
		// static format method.
		return format.format("MM/dd", c).toString();
	}
}
