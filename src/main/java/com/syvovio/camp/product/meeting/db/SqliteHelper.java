/*
 * Creates the reminder table the first time the database file is opened. The file name, cursor
 * factory and version all come from the caller, so DataHelper decides which file and version are
 * used.
 */
package com.syvovio.camp.product.meeting.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 会议提醒库 confreminds。DataHelper 按列的位置读取，列的顺序不能改变：
 * 0 id, 1 conferenceId, 2 conferenceName, 3 messageTime, 4 timeDistance, 5 userId
 */
public class SqliteHelper extends SQLiteOpenHelper {

	public SqliteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// IF NOT EXISTS makes a repeated create harmless. id is assigned by SQLite, and
		// messageTime is the only INTEGER column besides it.
		db.execSQL("CREATE TABLE IF NOT EXISTS confreminds (id INTEGER PRIMARY KEY AUTOINCREMENT, conferenceId TEXT,"
				+ " conferenceName TEXT, messageTime INTEGER, timeDistance TEXT, userId TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
