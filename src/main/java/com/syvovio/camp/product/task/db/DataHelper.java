/*
 * Stores task reminders in the SQLite table taskReminds, through one writable handle opened in the
 * constructor and shared until Close. saveRemindTime turns a reminder choice into a timestamp with
 * ToolUtils.getRemindTime, then deletes, updates or inserts the row keyed by taskId. getRemindList
 * returns only reminders less than a minute away and purges rows more than a day overdue. Each
 * public read or write method first checks db.isOpen and returns null, false or 0 once the handle
 * is closed.
 */
package com.syvovio.camp.product.task.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.syvovio.camp.product.task.bean.TaskBean;
import com.syvovio.camp.product.task.utils.ToolUtils;
import com.lidroid.xutils.util.LogUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class DataHelper {
	private static String DB_NAME = "taskremind.db";
	private static int DB_VERSION = 1;
	private SQLiteDatabase db;
	private SqliteHelper dbHelper;

	public DataHelper(Context context) {
		dbHelper = new SqliteHelper(context, DB_NAME, null, DB_VERSION);
		db = dbHelper.getWritableDatabase();
	}

	/**
	 * After this, the isOpen checks make the public methods return their empty results instead of
	 * querying.
	 */
	public void Close() {
		db.close();
		dbHelper.close();
	}

	private long saveRemindData(String taskId, String taskName,
			String taskDeadline, long taskRemindTime, String taskRemindStr,
			int taskType, String parentId, String userId) {
		ContentValues newRow = new ContentValues();
		newRow.put("taskId", taskId);
		newRow.put("taskName", taskName);
		newRow.put("taskDeadline", taskDeadline);
		newRow.put("taskRemindTime", taskRemindTime);
		newRow.put("taskRemindStr", taskRemindStr);
		newRow.put("taskType", taskType);
		newRow.put("parentId", parentId);
		newRow.put("userId", userId);

		// insert returns the new row id, or -1 on failure; saveRemindTime counts any value of 0 or
		// more as success.
		long uid = db.insert("taskReminds", "id", newRow);
		LogUtils.d("Lena save:" + uid);
		return uid;
	}

	private int updateRemindData(String taskId, String taskName,
			String taskDeadline, long taskRemindTime, String taskRemindStr,
			int taskType, String parentId, String userId) {
		ContentValues newRow = new ContentValues();
		newRow.put("taskId", taskId);
		newRow.put("taskName", taskName);
		newRow.put("taskDeadline", taskDeadline);
		newRow.put("taskRemindTime", taskRemindTime);
		newRow.put("taskRemindStr", taskRemindStr);
		newRow.put("taskType", taskType);
		newRow.put("parentId", parentId);
		newRow.put("userId", userId);

		// Rewrites every column of all rows matching taskId and returns how many rows changed; 0
		// makes saveRemindTime end with 0.
		int id = db.update("taskReminds", newRow, "taskId=?",
				new String[] { taskId });
		LogUtils.e("Lena UpdateRemindData---->" + id);
		return id;
	}

	public ArrayList<TaskBean> getRemindList() {
		if (!db.isOpen()) {
			LogUtils.e("database has been closed!!!");
			return null;
		}

		Cursor c = null;
		ArrayList<TaskBean> taskList = new ArrayList<TaskBean>();
		// Columns are read by position (1 taskId, 2 title, 3 remind time, 4 deadline, 5 sponsor
		// id, 7 type, 8 parentId), so these indexes depend on the table's column order.
		c = db.query("taskReminds", null, null, null, null, null, null);

		c.moveToFirst();
		// 遇到taskId为空的记录即停止遍历
		while (!c.isAfterLast() && c.getString(1) != null) {
			// Example: a reminder at now plus 30 s gives leftTime 30000, under 60000, so it is
			// returned. At now minus 2 days it is below -86400000, so the row is deleted. Anything
			// in between is skipped.
			long leftTime = c.getLong(3) - System.currentTimeMillis();
			if (leftTime > 0) {
				if (leftTime < 60 * 1000) {// 当前时间距离提醒时间小于1分钟时返回
					TaskBean taskBean = new TaskBean();
					taskBean.setTaskId(c.getString(1));
					taskBean.setTaskTitle(c.getString(2));
					taskBean.setRemindTime(c.getLong(3));
					taskBean.setTaskDeadline(c.getString(4));
					taskBean.setSponsorUserId(c.getString(5));
					taskBean.setTaskType(c.getInt(7));
					taskBean.setParentId(c.getString(8));
					taskList.add(taskBean);
				}
			} else if (leftTime < -1 * 24 * 60 * 60 * 1000) {// 提醒时间已经过一天的删除数据
				delRemindData(c.getString(1));
			}
			c.moveToNext();
		}
		c.close();
		return taskList;
	}

	public String getRemindString(String taskId) {
		if (!db.isOpen()) {
			LogUtils.e("database has been closed!!!");
			return null;
		}
		Cursor c = null;
		String result = null;
		c = db.query("taskReminds", null, "taskId=?", new String[] { taskId },
				null, null, null);
		if (c.moveToFirst()) {
			result = c.getString(6); // 提醒字符串在第七列
		}
		c.close();
		// A missing row and a null column both give the fixed no-reminder text, the same value
		// saveRemindTime treats as a delete request.
		if (result == null)
			result = "不提醒";
		LogUtils.d("Lena result in getRemindString--->" + result);
		return result;
	}

	/**
	 * 方法功能: 传入任务id查询当前任务是否已经保存过数据 参数:taskId,任务id 返回值:Boolean,true为当前任务有数据,false没有
	 */
	public boolean haveData(String taskId) {
		if (!db.isOpen()) {
			LogUtils.e("database has been closed!!!");
			return false;
		}
		Cursor c = null;
		Boolean result = false;
		c = db.query("taskReminds", null, "taskId=?", new String[] { taskId },
				null, null, null);
		result = c.moveToFirst();
		LogUtils.d("Lena HaveTaskMessage---->" + result.toString());
		c.close();
		return result;
	}

	/**
	 * 方法功能: 传入taskId删除对应任务的提醒记录 参数:taskId 返回值:int,删除的数据记录条目
	 */
	public int delRemindData(String taskId) {
		if (!db.isOpen()) {
			LogUtils.e("database has been closed!!!");
			return 0;
		}
		int result = 0;
		result = db.delete("taskReminds", "taskId=?", new String[] { taskId });
		LogUtils.e("DelRemindData--->" + result);
		return result;
	}

	public int saveRemindTime(String taskId, String taskName,
			String taskDeadline, String taskRemindStr, int taskType,
			String userId) {
		if (!db.isOpen()) {
			LogUtils.e("database has been closed!!!");
			return 0;
		}
		// Delegates with a null parentId, so the stored row carries no parent.
		return saveRemindTime(taskId, taskName, taskDeadline, taskRemindStr,
				taskType, null, userId);
	}

	/**
	 * Returns 1 when saved and -1 when the remind time is not after now and before the deadline.
	 * Choosing no reminder returns the deleted row count, or 0 when no row exists.
	 */
	public int saveRemindTime(String taskId, String taskName,
			String taskDeadline, String taskRemindStr, int taskType,
			String parentId, String userId) {
		if (!db.isOpen()) {
			LogUtils.e("database has been closed!!!");
			return 0;
		}
		if (taskId == null)
			return 0;
		// equals is called on taskRemindStr, so a null reminder text throws here.
		if (taskRemindStr.equals("不提醒")) {
			if (haveData(taskId))
				return delRemindData(taskId);// 执行删除操作,其它的情况不去做任何操作
		} else {
			long remindTime = ToolUtils.getRemindTime(taskRemindStr,
					taskDeadline);
			LogUtils.d("Lena saveRemindTIme taskId:" + taskId + ", remindTime:"
					+ remindTime);

			// An unparsable deadline gives 0, which fails the remindTime < endTime test and leads
			// to -1.
			long endTime = getTime(taskDeadline);
			// 如果提醒时间大于当前时间并且小于任务的截止时间则向数据库中写入
			if (remindTime > System.currentTimeMillis()
					&& remindTime < endTime) {
				if (haveData(taskId)) {
					int result = updateRemindData(taskId, taskName,
							taskDeadline, remindTime, taskRemindStr, taskType,
							parentId, userId);
					if (result > 0)
						return 1;
				} else {
					if (saveRemindData(taskId, taskName, taskDeadline,
							remindTime, taskRemindStr, taskType, parentId,
							userId) >= 0) {
						return 1;
					}
				}
			} else {
				return -1;// 选择的时间属于无效时间
			}
		}
		return 0;
	}

	/**
	 * Parses minute-precision deadline strings in the default locale and time zone. A string that
	 * does not match returns 0 instead of throwing.
	 */
	private long getTime(String time) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm",
				Locale.getDefault());
		try {
			Date d = sdf.parse(time);
			return d.getTime();
		} catch (ParseException e) {
			LogUtils.d("parse time error in DataHelper of rw");
		}
		return 0;
	}
}
