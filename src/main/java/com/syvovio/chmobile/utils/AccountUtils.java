/*
 * Static helpers that read, test, write, remove and clear string values in a named SharedPrefUtils
 * store. Each call builds a fresh SharedPrefUtils for the given store name, so no state is kept
 * between calls. Empty names or keys are rejected up front and reported as false or, for writes,
 * as a JSON string.
 */
package com.syvovio.chmobile.utils;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountUtils {

	/**
	 * 判断是否有存在缓存
	 * @param name
	 * @return
	 */
	public static boolean isContains(Context context, String name, String key) {
		SharedPrefUtils sharedPrefUtils = new SharedPrefUtils(context, name);
		String value = sharedPrefUtils.getString(key, "");
		// A key stored with an empty string reads the same as a missing key, because both come
		// back as the "" default, so this returns false for either.
		return!TextUtils.isEmpty(value);
		
	}
	
	/**
	 * 获取缓存
	 * @param name
	 * @param key
	 * @return
	 */
	public static String getShareItem(Context context, String name, String key) {
		SharedPrefUtils sharedPrefUtils = new SharedPrefUtils(context, name);
		// A missing key yields the empty-string default rather than null.
		return sharedPrefUtils.getString(key, "");
	}

	/**
	 * 清除缓存
	 * @return
	 */
	public static boolean clearAllSharedCache(Context context, String name) {
		boolean result = false;
		// An empty or null name returns false without opening any store.
		if (!TextUtils.isEmpty(name)) {
			SharedPrefUtils sharedPrefUtils = new SharedPrefUtils(context, name);
			result = sharedPrefUtils.delEditShare();
		}
		return result;
	}
	
	/**
	 * 删除指定key的value
	 */
	public static boolean removeSharedValue(Context context, String spName, String key) {
		boolean result = false;
		if (!TextUtils.isEmpty(spName) && !TextUtils.isEmpty(key)) {
			SharedPrefUtils sharedPrefUtils = new SharedPrefUtils(context, spName);
			result = sharedPrefUtils.removeItem(key);
		}
		return result;
	}
	
	/**
	 * 保存缓存
	 * @param name
	 * @param key
	 * @param value
	 */
	public static String putShareItem(Context context, String name, String key, String value) {
		JSONObject resultJson = new JSONObject();
		// The name is checked first, so when both name and key are empty the message mentions only
		// the name.
		if (TextUtils.isEmpty(name) || TextUtils.isEmpty(key)) {
			try {
				resultJson.put("isSuccess", false);
				if (TextUtils.isEmpty(name)) {
					resultJson.put("msg", "Name can not be null");
				}else {
					resultJson.put("msg", "key can not be null");
				}
				
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			return resultJson.toString();
			
		}
		
		SharedPrefUtils sharedPrefUtils = new SharedPrefUtils(context, name);
		try {
			sharedPrefUtils.putString(key, value);
			resultJson.put("isSuccess", true);
			
		} catch (Exception e) {
			try {
				resultJson.put("isSuccess", false);
				resultJson.put("msg", e.getMessage());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			
		}
		return resultJson.toString();
	}
}
