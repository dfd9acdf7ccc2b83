/*
 * Classifies the device's active network connection as a short label: a mobile generation string,
 * the platform's type name for Wi-Fi, or NONE.
 */
package com.syvovio.chmobile.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class HttpVolleryUtils {

	/**
	 * Returns NONE when there is no active network, when it is not connected, or when its type is
	 * neither mobile nor Wi-Fi. It also returns NONE when the lookup throws, for instance without
	 * the network-state permission.
	 */
	public static String getNetWorkType(Context mContext) {
		String netWorkType = "NONE";
		try {
			ConnectivityManager conManager = (ConnectivityManager) mContext
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			// active network
			NetworkInfo mobNetInfo = conManager
					.getActiveNetworkInfo();
			if (mobNetInfo != null && mobNetInfo.isConnected()) {
				// Only a mobile connection is mapped through its subtype. Wi-Fi reports the type
				// name that the platform gives it.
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
		// Any subtype not listed below, including an unknown one, stays 2G. For example,
		// NETWORK_TYPE_LTE yields 4G and NETWORK_TYPE_HSPA yields 3G.
		String NetworkClass = "2G";
		switch (networkType) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_1xRTT:
		case TelephonyManager.NETWORK_TYPE_IDEN:
			// 2G
			NetworkClass = "2G";
			break;
		case TelephonyManager.NETWORK_TYPE_UMTS:
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
		case TelephonyManager.NETWORK_TYPE_HSDPA:
		case TelephonyManager.NETWORK_TYPE_HSUPA:
		case TelephonyManager.NETWORK_TYPE_HSPA:
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
		case TelephonyManager.NETWORK_TYPE_EHRPD:
		case TelephonyManager.NETWORK_TYPE_HSPAP:
		case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
			// 3G
			NetworkClass = "3G";
			break;
		case TelephonyManager.NETWORK_TYPE_LTE:
		case 19:
			// 4G
			NetworkClass = "4G";
			break;
		case TelephonyManager.NETWORK_TYPE_NR:
			// 5G
			NetworkClass = "5G";
			break;
		}
		return NetworkClass;
	}
}
