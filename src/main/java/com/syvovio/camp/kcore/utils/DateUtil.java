/*
 * Formats a Calendar for display, giving its Chinese weekday name, or month and day as MM/dd; for
 * example, 5 March gives "03/05".
 */
package com.syvovio.camp.kcore.utils;

import android.text.format.DateFormat;

import java.util.Calendar;

public class DateUtil {
    public static String getCurWeek(Calendar c){
        switch (c.get(Calendar.DAY_OF_WEEK)){
            case Calendar.SUNDAY: return "星期日";
            case Calendar.MONDAY: return "星期一";
            case Calendar.TUESDAY: return "星期二";
            case Calendar.WEDNESDAY: return "星期三";
            case Calendar.THURSDAY: return "星期四";
            case Calendar.FRIDAY: return "星期五";
            case Calendar.SATURDAY: return "星期六";
            // Only reached for a value outside SUNDAY..SATURDAY, which then falls back to Sunday's
            // name.
            default: return "星期日";
        }
    }
    public static String getCurDate(Calendar c){
        return DateFormat.format("MM/dd",c).toString();
    }
}
