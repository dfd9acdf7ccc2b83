/*
 * Shows messages through one reused, centered long toast. It also converts a reminder option and a
 * "yyyy-MM-dd HH:mm" deadline into the reminder time in epoch milliseconds.
 */
package com.syvovio.camp.product.task.utils;

import android.view.Gravity;
import android.widget.Toast;

import com.syvovio.camp.common.base.BaseApplication;
import com.lidroid.xutils.util.LogUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ToolUtils {
	/**
	 * Created once from the application context; later calls only change its text, so rapid
	 * messages replace each other instead of queuing.
	 */
	private static Toast mToast;
	
	public static void showToast(String message){
        if (mToast == null) {
        	mToast = Toast
        			.makeText(BaseApplication.getInstance()
                    .getApplicationContext(), message, Toast.LENGTH_LONG);
        	mToast.setGravity(Gravity.CENTER, 0, 0);
        } else {
        	mToast.setText(message);
        }
        mToast.show();
	}
	
	/** 获取提醒时间的毫秒数 */
	public static long getRemindTime(String type, String deadline){
		// Stays 0 for null input, for "不提醒" or when the deadline cannot be parsed.
		long rmindTime = 0;
		if(type != null && deadline != null){
			if (!type.equals("不提醒")) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm",
						Locale.getDefault());
				try {
					Date date = sdf.parse(deadline);
					rmindTime = date.getTime();
					// Example: a deadline of 09:00 with "提前30分钟" gives the milliseconds for 08:30.
					if (type.equals("提前一天")) {
						rmindTime -= 24 * 3600 * 1000;
					} else if (type.equals("提前8小时")) {
						rmindTime -= 8 * 3600 * 1000;
					} else if (type.equals("提前4小时")) {
						rmindTime -= 4 * 3600 * 1000;
					} else if (type.equals("提前1小时")) {
						rmindTime -= 3600 * 1000;
					} else if (type.equals("提前30分钟")) {
						rmindTime -= 30 * 60 * 1000;
					} else if (type.equals("准时")) {
					} else {
						// Any other label is read as an absolute time in the same pattern; if that
						// parse fails, the deadline's own time is kept.
						rmindTime = sdf.parse(type).getTime();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				LogUtils.d("Vera remindTime:" + rmindTime);
			} else
				rmindTime = 0;
		}
		return rmindTime;
	}

}
