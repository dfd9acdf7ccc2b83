/*
 * Reads JSON without throwing: a null or empty string, invalid text or a null object all give
 * null.
 */
package com.melvitix.sh.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 容错的 JSON 读取：空或不合法的输入返回 null
 */
public class JSONUtil {

	public static JSONObject getJSONObject(String json) {
		if (json == null || json.length() == 0) {
			return null;
		}
		try {
			return new JSONObject(json);
		} catch (JSONException e) {
			return null;
		}
	}

	public static JSONObject getJSONObject(JSONObject obj, String key) {
		return obj == null ? null : obj.optJSONObject(key);
	}

	public static String getString(JSONObject obj, String key) {
		// optString gives "" for a missing key, so null comes only from a null object.
		return obj == null ? null : obj.optString(key);
	}
}
