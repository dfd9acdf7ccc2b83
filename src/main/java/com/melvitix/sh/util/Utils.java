/*
 * Static helpers with no state of their own; they read Constant for the log switch and the channel
 * id, and use the app's files directory for unpacked pages.
 */
package com.melvitix.sh.util;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

/**
 * 通用工具：日志、消息、本地文件与请求公共字段
 */
public class Utils {
	private static final String TAG = "sh";

	/** 打印日志（Constant.isNeedLog 打开时） */
	public static void printlnMessage(Object msg) {
		if (Constant.isNeedLog) {
			// String.valueOf turns a null msg into "null" instead of throwing.
			Log.i(TAG, String.valueOf(msg));
		}
	}

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/** 携带数据的 Handler 消息 */
	public static Message getMessage(int what, Bundle bundle) {
		Message msg = new Message();
		msg.what = what;
		msg.setData(bundle);
		return msg;
	}

	/**
	 * 读取已解压到本地的页面文件：url 是相对 Http_Url 的路径，本地对应 files 目录下同名文件；没有时返回 null
	 */
	public static String getNativeFile(String url, Context context) {
		// Example: url "a/b.html" reads files/a/b.html; a missing path or a directory gives null.
		File file = new File(context.getFilesDir(), url);
		if (!file.isFile()) {
			return null;
		}
		try {
			return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/** 每个上行请求都带的公共字段：请求方的身份标识 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static void prepareRequestCommFields(Map parameter) {
		// Replaces any _ChannelId already in the caller's map.
		parameter.put("_ChannelId", Constant.channelId);
	}
}
