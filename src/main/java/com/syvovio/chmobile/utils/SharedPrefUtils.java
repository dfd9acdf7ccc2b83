/*
 * Wraps one named, app-private SharedPreferences file. Values are read directly, and writes go
 * through a single Editor created once and reused. Each put commits synchronously, so the value is
 * stored when the call returns.
 */
package com.syvovio.chmobile.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

/**
 * SharedPrefreences工具类，简化对SharedPreferences数据的操作
 * 
 * @see SharedPreferences
 * 
 */
public class SharedPrefUtils {
	private String TAG = SharedPrefUtils.class.getSimpleName();
	private SharedPreferences mSharedPreferences;
	private SharedPreferences.Editor mSharedEditor;

	public SharedPrefUtils(Context context, String preferencesName) {
		mSharedPreferences = context.getSharedPreferences(preferencesName, 
				Context.MODE_PRIVATE);
		mSharedEditor = mSharedPreferences.edit();
	}

	/**
	 * Returns true unless clear or commit throws. Commit's own false result is ignored, so a
	 * failed write still returns true.
	 */
	public boolean delEditShare() {
		boolean result = false;
		try {
			mSharedEditor.clear().commit();
			result = true;
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Removing a key that is absent still commits and returns true.
	 */
	public boolean removeItem(String ItemName) {
		boolean result = false;
		try {
			mSharedEditor.remove(ItemName).commit();
			result = true;
		} catch (Exception e) {
		}
		return result;
	}

	public void putInt(String strKey, int iValue) {
		mSharedEditor.putInt(strKey, iValue);
		commit();
	}

	public void putBoolean(String strKey, boolean bValue) {
		mSharedEditor.putBoolean(strKey, bValue);
		commit();
	}

	public void putString(String strKey, String strValue) {
		mSharedEditor.putString(strKey, strValue);
		commit();
	}

	/**
	 * fValue is unboxed, so a null Float throws NullPointerException.
	 */
	public void putFloat(String strKey, Float fValue) {
		mSharedEditor.putFloat(strKey, fValue);
		commit();
	}

	public void commit() {
		mSharedEditor.commit();
	}

	public int getInt(String strKey, int defaultValue) {
		return mSharedPreferences.getInt(strKey, defaultValue);
	}

	public boolean getBoolean(String strKey, boolean defaultValue) {
		return mSharedPreferences.getBoolean(strKey, defaultValue);
	}

	public String getString(String strKey, String defaultValue) {
		return mSharedPreferences.getString(strKey, defaultValue);
	}

	/**
	 * getAll keeps each stored type and the cast is unchecked, so only entries written with
	 * putString are String instances.
	 */
	@SuppressWarnings("unchecked")
	public HashMap<String, String> getHashMap() {
		return (HashMap<String, String>) mSharedPreferences.getAll();
	}
}
