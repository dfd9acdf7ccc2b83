/*
 * Keeps string values as files in an ACache folder under the app cache directory, one file per
 * key, with the expiry time in epoch milliseconds on the first line and the value after it. put
 * writes that layout; getAsJSONObject reads it back, deletes a file found past due and parses the
 * rest as JSON.
 */
package com.melvitix.sh.util;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文件缓存：每个 key 一个文件，首行为过期时间（毫秒，0 为不过期），其后为内容
 */
public class ACache {
	private final File dir;

	private ACache(File dir) {
		this.dir = dir;
	}

	public static ACache get(Context context) {
		File dir = new File(context.getCacheDir(), "ACache");
		dir.mkdirs();
		return new ACache(dir);
	}

	/** saveTime 秒后过期；0 为一直保存 */
	public void put(String key, String value, int saveTime) {
		// Example: saveTime 60 gives now + 60000; the 1000L makes the product a long.
		long due = saveTime > 0 ? System.currentTimeMillis() + saveTime * 1000L : 0;
		try {
			Files.write(new File(dir, key).toPath(), (due + "\n" + value).getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** 缓存的 JSON 对象，没有、过期或不合法时返回 null */
	public JSONObject getAsJSONObject(String key) {
		File file = new File(dir, key);
		if (!file.isFile()) {
			return null;
		}
		try {
			String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
			int end = text.indexOf('\n');
			// A file with no newline gives end -1, so substring throws and the catch below returns
			// null.
			long due = Long.parseLong(text.substring(0, end));
			if (due != 0 && System.currentTimeMillis() > due) {
				file.delete();
				return null;
			}
			return new JSONObject(text.substring(end + 1));
		} catch (IOException | JSONException | RuntimeException e) {
			return null;
		}
	}
}
