/*
 * Opens SQLite databases by path, runs SQL against them and closes them, reporting each outcome as
 * JSON with isSuccess and, on failure, msg. Open handles are kept in a static map keyed by path,
 * and mDatabase holds the current one. mDatabase is set by createDataBase and by each execSql call
 * that names a path. createDataBase must run for a path before execSql or closeDataBase can use
 * it. All state is static, so every caller in the process shares it.
 */
package com.syvovio.chmobile.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import com.syvovio.chmobile.CHWebView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SQLiteUtils {
	private static String sQLite_DB_Path = "";
	/**
	 * Current handle. getDataBase returns it, and execSql falls back to it when dbPath is empty.
	 */
	private static SQLiteDatabase mDatabase;
	private static HashMap<String, SQLiteDatabase> sqlHashMap = new HashMap<String, SQLiteDatabase>();

	public static String createDataBase(Context context, String path) {
		JSONObject result = new JSONObject();
		try {
			// The path only has to contain .db somewhere, so both a.db and a.dbx pass.
			if (!TextUtils.isEmpty(path) && path.contains(".db")) {
				mDatabase = context.openOrCreateDatabase(path,
						Context.MODE_PRIVATE, null);
				if (sqlHashMap != null) {
					// Opening a path again replaces its map entry. The previous handle is closed
					// if it is a different object that is still open.
					SQLiteDatabase previous = sqlHashMap.put(path, mDatabase);
					if (previous != null && previous != mDatabase && previous.isOpen())
						previous.close();
				}
				result.put("isSuccess", true);
			} else {
				result.put("isSuccess", false);
				result.put("msg", "path is not meet the specifications");
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				result.put("isSuccess", false);
				result.put("msg", e.getMessage());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		return result.toString();
	}

	public static SQLiteDatabase getDataBase(CHWebView webView) {
		return mDatabase;
	}

	/**
	 * Runs the given SQL on the database opened for dbPath; SELECT rows are
	 * put into result as "result".
	 */
	public static void execSql(Context context, String dbPath, String sql,
			JSONObject result) {
		JSONArray oJsonArray = new JSONArray();
		if (!TextUtils.isEmpty(dbPath)) {
			// A dbPath that was never opened sets mDatabase to null here. That also changes what
			// getDataBase returns until the next open.
			mDatabase = sqlHashMap.get(dbPath);
		}
		if (mDatabase == null || TextUtils.isEmpty(sql)) {
			try {
				if (mDatabase == null)
					result.put("msg", "DataBase not open.");
				else
					result.put("msg", "SQL is empty.");
				result.put("isSuccess", false);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return;
		}
		Cursor cursor = null;
		try {
			// Only the first word decides the branch, case-insensitively. "  select * from t" runs
			// as a query and returns rows, while any other statement, including one starting with
			// WITH, goes through execSQL and returns no rows.
			String[] sqlLists = sql.trim().split("\\s+");

			if (!TextUtils.isEmpty(sql) && sqlLists.length > 0
					&& sqlLists[0].equalsIgnoreCase("select")) {
				cursor = mDatabase.rawQuery(sql, null);
				ArrayList<HashMap<String, Object>> sqList = new ArrayList<HashMap<String, Object>>();
				while (cursor.moveToNext()) {
					HashMap<String, Object> hashMap = new HashMap<String, Object>();
					// 不区分类型
					JSONObject oJsonObject = new JSONObject();
					// Every column is read with getString, so numbers arrive as strings. A NULL
					// column gives null, and put with null leaves that key out of the row object.
					// Duplicate column names keep the last value.
					for (int i = 0; i < cursor.getColumnCount(); i++) {
						hashMap.put(cursor.getColumnNames()[i],
								cursor.getString(i));
						oJsonObject.put(cursor.getColumnNames()[i],
								cursor.getString(i));
					}
					oJsonArray.put(oJsonObject);
					sqList.add(hashMap);
				}
				cursor.close();
				result.put("result", oJsonArray);
			} else {
				mDatabase.execSQL(sql);
			}
			result.put("isSuccess", true);
		} catch (Exception e) {
			// The cursor is closed here too because an exception while reading rows skips the
			// close above.
			if (cursor != null)
				cursor.close();
			try {
				result.put("msg", e.getMessage());
				result.put("isSuccess", false);
			} catch (JSONException e1) {

				e1.printStackTrace();
			}
		}
	}

	/**
	 * Closes the database opened for dbPath.
	 */
	public static String closeDataBase(String dbPath) {
		JSONObject result = new JSONObject();
		// The entry stays in the map after closing. A later execSql for this path reaches a closed
		// handle and fails with its exception message, and a second close reports not open.
		SQLiteDatabase database = sqlHashMap.get(dbPath);
		if (database == null || !database.isOpen()) {
			try {
				result.put("isSuccess", false);
				result.put("msg", "DB is not open or exist!");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return result.toString();
		}
		try {
			database.close();
			result.put("isSuccess", true);
		} catch (Exception e) {
			try {
				result.put("isSuccess", false);
				result.put("msg", e.getMessage());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		return result.toString();
	}

	/**
	 * Caches the files directory path on first use, then ensures a directory exists at that path
	 * plus DB_NAME.
	 */
	private static void initPath(Context context, String DB_NAME) {
		if (TextUtils.isEmpty(sQLite_DB_Path)) {
			sQLite_DB_Path = context.getFilesDir().getAbsolutePath() + "/";
		}
		File file = new File(sQLite_DB_Path + DB_NAME);
		if (!file.exists()) {
			file.mkdirs();
		}
	}

	/**
	 * Creates the path for the database in the package's databases
	 * directory if missing and points sQLite_DB_Path there.
	 */
	private static void checkDataBase(Context myContext, String DB_NAME) {

		try {
			// for package dir.
			String myPath = (myContext.getFilesDir().getAbsolutePath()
					.replace("files", "databases"))
					+ File.separator + DB_NAME;

			File dbfile = new File(myPath);
			if (!dbfile.exists()) {
				dbfile.mkdirs();
			}

			// for package dir.
			sQLite_DB_Path = (myContext.getFilesDir().getAbsolutePath()
					.replace("files", "databases"))
					+ File.separator;

		} catch (SQLiteException e) {

			System.out.println("Database doesn't exist");

		}
	}
}
