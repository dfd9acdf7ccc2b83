/*
 * Reports whether the active network is connected, treating a missing connectivity service or no
 * active network as offline.
 */
package com.syvovio.camp.kcore.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态工具
 */
public class NetWorkUtil {

	/** 当前是否有可用网络连接 */
	public static boolean isConnect(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
