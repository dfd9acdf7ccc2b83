package com.syvovio.chmobile.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class HttpVolleryUtils {

	public static String getNetWorkType(Context mContext) {
		String netWorkType = "NONE";
		try {
			ConnectivityManager conManager = (ConnectivityManager) mContext
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			// active network
			NetworkInfo mobNetInfo = conManager
					.getActiveNetworkInfo();
			if (mobNetInfo != null && mobNetInfo.isConnected()) {
				int netType = mobNetInfo.getType();
				if (netType == ConnectivityManager.TYPE_MOBILE) {
					int networkType = mobNetInfo.getSubtype();
					netWorkType = getNetworkClassByType(networkType);
				} else if (netType == ConnectivityManager.TYPE_WIFI) {
					netWorkType = mobNetInfo.getTypeName();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return netWorkType;
	}

	/**
	 * 根据手机的网络类型获得其网络类型
	 */
	private static String getNetworkClassByType(int networkType) {
		String NetworkClass = "2G";
		switch (networkType) {
		case 1:
		case 2:
		case 4:
		case 7:
		case 11:
			// 2G
			NetworkClass = "2G";
			break;
		case 3:
		case 5:
		case 6:
		case 8:
		case 9:
		case 10:
		case 12:
		case 14:
		case 15:
		case 17:
			// 3G
			NetworkClass = "3G";
			break;
		case 13:
		case 19:
			// 4G
			NetworkClass = "4G";
			break;
		case 20:
			// 5G
			NetworkClass = "5G";
			break;
		}
		return NetworkClass;
	}
}
