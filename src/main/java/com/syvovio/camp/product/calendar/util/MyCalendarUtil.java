/*
 * Lazily created singleton that answers month-grid questions for the calendar view: how many days
 * a month has, which weekday it starts and ends on (0 = Sunday … 6 = Saturday), and how long the
 * previous month is. Date checks compare "yyyy-MM-dd" strings, so the time of day is ignored.
 */
package com.syvovio.camp.product.calendar.util;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/*
 * 日历的工具类
 */
@SuppressLint("SimpleDateFormat")
public class MyCalendarUtil{

	private static MyCalendarUtil instance =null;	
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	
	private MyCalendarUtil(){

	}
	
	public static MyCalendarUtil getInstance() {
	
		// The outer check skips the lock once the instance exists; the inner check stops two
		// threads that both passed the outer one from each creating an instance.
		if(instance == null) {
			synchronized(MyCalendarUtil.class){
				if(instance == null){
					instance = new MyCalendarUtil();
				}
			}
		}
		return instance;
	}
	
	
	// 判断是否公历同一天
	public boolean isSameDate(Calendar cal1, Calendar cal2) {
		
		String pre = sdf.format(cal1.getTime());
		String suf = sdf.format(cal2.getTime());
		return pre.equals(suf);		
	}	
	// 判断一个公历日期与今天是不是同一天
	public boolean isToday(Date date) {
		
		Date cur_date = Calendar.getInstance().getTime();
		String pre = sdf.format(cur_date);
		String suf = sdf.format(date);		
		return pre.equals(suf);		
	}	
	
	// 获取某月有几天
	public int getCurrentMonthEnd(Calendar c) {
		
		return c.getActualMaximum(Calendar.DAY_OF_MONTH);
	}
	// 获取某月第一天是星期几
	public int getFirstDayInWeek(Calendar c) {		

		Calendar tmp = Calendar.getInstance();
		tmp.setTime(c.getTime());
		tmp.set(Calendar.DAY_OF_MONTH, 1);
		// DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting 1 gives 0 for Sunday and 6 for
		// Saturday.
		return tmp.get(Calendar.DAY_OF_WEEK)-1;// 星期几就0~6
	}
	// 获取某月最后一天是星期几
	public int getEndDayInWeek(Calendar c) {		

		Calendar tmp = Calendar.getInstance();
		tmp.setTime(c.getTime());
		tmp.set(Calendar.DAY_OF_MONTH, 1);		
		tmp.set(Calendar.DAY_OF_MONTH, getCurrentMonthEnd(c));
		return tmp.get(Calendar.DAY_OF_WEEK)-1;// 星期几就0~6
	}	
	// 获取上月的最后一天是哪号
	public int getPreviousMonthEnd(Calendar c) {

		Calendar tmp = Calendar.getInstance();
		tmp.setTime(c.getTime());	
		// Day 1 is set before stepping back, so a 31st cannot overflow into the wrong month; for
		// January, month -1 rolls to December of the previous year in the lenient Calendar.
		tmp.set(Calendar.DAY_OF_MONTH, 1);
		tmp.set(Calendar.MONTH, c.get(Calendar.MONTH)-1);
		return tmp.getActualMaximum(Calendar.DAY_OF_MONTH);
	}
		
}
