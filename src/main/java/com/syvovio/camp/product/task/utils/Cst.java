/*
 * Holds the task module's shared constants and static helpers. These include request codes, intent
 * extra keys, and state, level and mode codes. Other helpers map those codes to string, drawable
 * and color resources, parse deadline strings and decide whether a reminder time is still ahead.
 * They also show toasts and one progress dialog. Date strings longer than 16 characters are parsed
 * with the seconds pattern and all others with the minutes pattern, because "yyyy-MM-dd HH:mm" is
 * exactly 16 characters. The two formatters and the dialog are static and shared by every caller.
 */
package com.syvovio.camp.product.task.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.syvovio.camp.R;
import com.syvovio.camp.kcore.modules.view.CProgressDialog;
import com.syvovio.camp.kcore.utils.NetWorkUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

@SuppressLint("SimpleDateFormat")
public class Cst {

	/** 服务器返回状态码 **/
	public static final int SUCCESS_CODE = 1000;//正常

	/** 设置通知栏提醒code **/
	public static final int REQUEST_ALARM_CODE = 1;

	/** 设置标签code **/
	public static final int REQUEST_TAG_CODE = 2;

	/** 设置子任务code **/
	public static final int REQUEST_SUBTASK_CODE = 3;

	/** 设置指派人code **/
	public static final int REQUEST_DISPATCHTASK_CODE = 4;

	/** 进入子任务列表code **/
	public static final int REQUEST_SUB_DETAIL_CODE = 5;
	
	/** 消息code **/
	public static final int REQUEST_MSG_CODE = 6;

	/** 每页页容 **/
	public static final int PER_PAGE = 10;

	/**
	 * Marks an unset value; getTaskStateText and getTaskStateBg use the same -1 for unknown codes.
	 */
	public static final int DEFAULT_VALUE = -1;

	public static final int TASK_TYPE_SEND = 1;

	public static final int TASK_TYPE_ACCEPT = 2;

	public static final String TASK_IS_MODIFY = "is_modify";
	public static final String TASK_ADD_SUB_TASK = "add_sub_task";
	public static final String SUB_TASK_DETAIL = "subTask_detail";
	public static final String MSG_LATEST = "msg_latest";

	public static final String TASK_END_DATE = "task_end_date";
	public static final String TASK_ID = "task_id";
	/**
	 * Value matches the "parentId" extra that TaskMessageService puts into its intents.
	 */
	public static final String TASK_PARENT_ID = "parentId";
	public static final String TASK_TYPE = "task_type";
	public static final String USER_ID = "user_id";
	public static final String TASK_NOTICE = "notice";

	/** 默认不需要指派 **/
	public static final int TASK_NOT_DISPATCH = 0;

	/** 需要指派 **/
	public static final int TASK_IS_DISPATCH = 1;

	/** 执行人 指派 **/
	public static final int TASK_IS_OPERATOR_DISPATCH = 0;

	/** 新建 **/
	public static final int TASK_STATE_NEW = 0;

	/** 执行中 **/
	public static final int TASK_STATE_RUNNING = 1;

	/** 已确认 **/
	public static final int TASK_STATE_CONFIRM = 2;

	/** 已完成 **/
	public static final int TASK_STATE_COMPLETE = 3;

	/** 已取消 **/
	public static final int TASK_STATE_CANCEL = 4;

	/**重要且紧急 **/
	public static final int TASK_LEVEL_IM_EM = 0;

	/** 重要不紧急 **/
	public static final int TASK_LEVEL_IM_UNEM = 1;

	/** 紧急不重要**/
	public static final int TASK_LEVEL_UNIM_EM = 2;

	/** 不紧急不重要 **/
	public static final int TASK_LEVEL_UNIM_UNEM = 3;

	public static final int TASK_MODE_SINGLE = 1;

	public static final int TASK_MODE_MULT = 2;

	public static final int TASK_MODE_CHILDREN = 3;

	private static Toast toast;
	/**
	 * Only one dialog is tracked, and showDialog dismisses it before creating the next one.
	 */
	private static CProgressDialog dialog;
	/**
	 * SDF reads and writes minute precision, and SDATESDF adds seconds; both are shared static
	 * instances.
	 */
	public static SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	public static SimpleDateFormat SDATESDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	public static void log(String str) {
		// Frame 3 skips the stack-walking frames and log itself, so the file and line reported are
		// those of the code that called log.
		String class_path = Thread.currentThread().getStackTrace()[3].getFileName();
		int line = Thread.currentThread().getStackTrace()[3].getLineNumber();
		Log.i("test", String.format("%s:%d:%s", class_path, line, str));
	}

	/** 显示加载 **/
	public static void showDialog(Context context) {
		if (dialog != null) {
			dialog.dismiss();
		}
		// The new dialog is tied to the given context, which the static field then keeps until the
		// next call.
		dialog = new CProgressDialog(context);
		dialog.show();
	}

	/** 隐藏加载 **/
	public static void hideDialog() {
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	/** 提示不能设置已经过期的提醒 **/
	public static void showAlarmToast(Context c) {
		showToast(c, "当前设置的提醒无效，请重新设置");
	}

	/** 判断时间是否已经过期 **/
	public static boolean isPassTime(String cur) {
		Date cur_date = Calendar.getInstance().getTime();
		try {
			Date date;
            // A 19-character value with seconds goes to SDATESDF, and a 16-character value goes to
            // SDF.
            if (cur.length() > 16){
            	 date = SDATESDF.parse(cur);
            }else{
            	  date = SDF.parse(cur);
            }
            if (date.before(cur_date)) {
				return true;
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 检测是否是一个有效的提醒
	 * @param end_date 截至时间
	 * @param remindStr 需要提前的时间
	 */
	public static boolean isValidAlarm(String end_date,String remindStr) {
		boolean result = false;
		// A deadline already in the past is never a valid reminder.
		if (!isPassTime(end_date)) {
			/** 截至时间的毫秒数 **/
			long end = 0;
			try {
				Date date;
				if (end_date.length() > 16){
					 date = SDATESDF.parse(end_date);
				}else{
					date = SDF.parse(end_date);
				}
				end = date.getTime();
				// Example: a deadline of 18:00 with "提前1小时" gives an end of 17:00, which is valid
				// only while the current time is before 17:00. Unrecognized labels leave end at
				// the deadline itself.
				if (remindStr.equals("提前一天")) {
					end -= 24 * 3600 * 1000;
				} else if (remindStr.equals("提前8小时")) {
					end -= 8 * 3600 * 1000;
				} else if (remindStr.equals("提前4小时")) {
					end -= 4 * 3600 * 1000;
				} else if (remindStr.equals("提前1小时")) {
					end -= 3600 * 1000;
				} else if (remindStr.equals("提前30分钟")) {
					end -= 30 * 60 * 1000;
				} else if (remindStr.equals("准时")) {
					end -= 0;
				} 
			} catch (ParseException e) {
				e.printStackTrace();
			}
			// If parsing failed, end is still 0, so the result stays false.
			if (end > System.currentTimeMillis()) {
				result = true;
			}
		}
		return result;
	}

	/** 提示提醒未保存：saveRemindTime 返回 -1 表示提醒时间无效 **/
	public static void showRemindToast(Context c, int result) {
		// Only -1 triggers the toast; any other result is ignored.
		if (result == -1) {
			showAlarmToast(c);
		}
	}

	/**
	 * 判断网络是否连接
	 */
	public static boolean isConnect(Context context) {
		boolean isConnect = true;
		// Shows the network error toast as a side effect before returning false.
		if (!NetWorkUtil.isConnect(context)) {
			String tips = context.getString(R.string.exception_network);
			showToast(context, tips);
			isConnect = false;
		}
		return isConnect;
	}

	/** 显示toast提示 **/
	public static void showToast(Context c, String text) {
		// The application context keeps the toast from holding on to an activity.
		toast = Toast.makeText(c.getApplicationContext(), text, Toast.LENGTH_SHORT);
		toast.show();
	}

	/** 获取任务状态 描述**/
	public static int getTaskStateText(int code) {
		// Unknown codes return -1, which is not a resource id, so callers must check before using
		// it.
		int text = -1;
		switch (code) {
		case TASK_STATE_NEW:
			text = R.string.rw_detail_new;
			break;
		case TASK_STATE_COMPLETE:
			text = R.string.rw_detail_task_complete;
			break;
		case TASK_STATE_CONFIRM:
			text = R.string.rw_detail_task_confirm;
			break;
		case TASK_STATE_RUNNING:
			text = R.string.rw_detail_task_running;
			break;
		case TASK_STATE_CANCEL:
			text = R.string.rw_detail_task_cancel;
			break;
		}
		return text;
	}

	/** 获取任务状态 背景 **/
	public static int getTaskStateBg(int code) {
		int bg = -1;
		switch (code) {
		case TASK_STATE_NEW:
			bg = R.drawable.rw_state_new;
			break;
		case TASK_STATE_COMPLETE:
			bg = R.drawable.rw_state_complete;
			break;
		case TASK_STATE_CONFIRM:
			bg = R.drawable.rw_state_confirm;
			break;
		case TASK_STATE_RUNNING:
			bg = R.drawable.rw_state_running;
			break;
		case TASK_STATE_CANCEL:
			bg = R.drawable.rw_state_cancel;
			break;
		}
		return bg;
	}

	/** 获取任务等级 背景**/
	public static int getTaskLevelColor(int code) {
		// Unknown levels fall back to white instead of -1.
		int color = R.color.white;
		switch (code) {
		case TASK_LEVEL_IM_EM:
			color = R.color.rw_important_emergent;
			break;
		case TASK_LEVEL_IM_UNEM:
			color = R.color.rw_important_unemergent;
			break;
		case TASK_LEVEL_UNIM_EM:
			color = R.color.rw_unimportant_emergent;
			break;
		case TASK_LEVEL_UNIM_UNEM:
			color = R.color.rw_unimportant_unemergent;
			break;
		}
		return color;
	}

	/** 获取任务等级 描述**/
	public static int getTaskLevelName(int code) {
		// Despite the variable name, the value is a string resource id, and -1 is returned for
		// unknown levels.
		int color = -1;
		switch (code) {
		case TASK_LEVEL_IM_EM:
			color = R.string.rw_new_rb1;
			break;
		case TASK_LEVEL_IM_UNEM:
			color = R.string.rw_new_rb2;
			break;
		case TASK_LEVEL_UNIM_EM:
			color = R.string.rw_new_rb3;
			break;
		case TASK_LEVEL_UNIM_UNEM:
			color = R.string.rw_new_rb4;
			break;
		}
		return color;
	}

	/** 获取时间描述 **/
	public static String getTimeString(String start) {
		if (start != null && !start.isEmpty()) {
			try {
				// Only the seconds form is shortened to minute precision; 16-character, null or
				// empty input is returned unchanged, and so is input that fails to parse.
				if (start.length() > 16){
					Date date = SDATESDF.parse(start);
					start = SDF.format(date);
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return start;
	}

	/** 获取时间描述 **/
	public static String getTimeString(String start, String end) {
		String start_can_use = getTimeString(start);
		String end_can_use = getTimeString(end);
		// The "<br/>" separator is meant for HTML-rendered text; with no end time, only the start
		// is returned.
		if (end_can_use != null && !end_can_use.isEmpty()) {
			start_can_use = start_can_use + "~<br/>" + end_can_use;
		}
		return start_can_use;
	}
}
