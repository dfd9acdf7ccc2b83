/*
 * Holds shared constants and two string formatters for the calendar feature; MEETING and TASK pick
 * a list title's icon, label and target screen, and DEFAULT marks that no day is selected.
 */
package com.syvovio.camp.product.calendar.util;

import android.annotation.SuppressLint;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Cst {

	public static final int TASK_TYPE_SEND = 1;
	public static final int PER_PAGE = 20;
	public static final int SUCCESS_CODE = 1000;
	public static String CALENDAR_USERID = "user_id";
	public static String CALENDAR_DATE = "date";
	public static String CALENDAR_PAGE = "current_page";
	public static String CALENDAR_PER_PAGE = "count_per_page";
	public static final int MEETING = 1;
	public static final int TASK = 2;
	public static int DEFAULT = -1;
	
	/**********************************格式化各种格式的时间******************************************/
	public static String Left_Add_Zero(int i) {

		// The "00" pattern pads to at least two digits: 5 gives "05", while 12 and 123 stay as
		// they are.
		DecimalFormat df = new DecimalFormat("00");
		return df.format(i);

	}

	// 格式化yyyy-MM-dd HH:mm时间
	@SuppressLint("SimpleDateFormat")
	public static String formatDate(Date date) {
		// A new formatter is made on each call, so no formatter instance is shared between
		// callers.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		return sdf.format(date);
	}	
	
	/**********************************************************************************************/
}
