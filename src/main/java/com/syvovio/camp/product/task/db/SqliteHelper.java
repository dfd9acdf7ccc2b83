/*
 * Opens the reminder database through SQLiteOpenHelper, which calls onCreate on the first open of
 * a new file to create the taskReminds table.
 */
package com.syvovio.camp.product.task.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 任务提醒库 taskReminds。DataHelper 按列的位置读取，列的顺序不能改变：
 * 0 id, 1 taskId, 2 taskName, 3 taskRemindTime, 4 taskDeadline, 5 userId, 6 taskRemindStr, 7 taskType, 8 parentId
 */
public class SqliteHelper extends SQLiteOpenHelper {

	public SqliteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// IF NOT EXISTS makes a repeated create harmless. SQLite assigns id on insert, so inserts
		// leave column 0 out.
		db.execSQL("CREATE TABLE IF NOT EXISTS taskReminds (id INTEGER PRIMARY KEY AUTOINCREMENT, taskId TEXT,"
				+ " taskName TEXT, taskRemindTime INTEGER, taskDeadline TEXT, userId TEXT, taskRemindStr TEXT,"
				+ " taskType INTEGER, parentId TEXT)");
	}

	/**
	 * There is no migration, so raising the version leaves an existing table unchanged.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
