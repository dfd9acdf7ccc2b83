/*
 * Holds constants for the approval module: a preferences file name, key names for user info, and
 * directory paths built under the common module's base path. FilePath nests its directories under
 * ROOT_DIR, and phone's download paths extend FilePath.DOWLOAD_PATH.
 */
package com.syvovio.camp.product.approval.utils;

import android.telephony.TelephonyManager;

public class Constant {
	// eiap配置文件分享数据保存文件文件名
		public static final String SHARED_PREFERENCE_NAME = "Approval_Mobile_Shared";
	
	public static final String ROOT_DIR = com.syvovio.camp.common.config.Constant.FilePath.BASE_PATH;

	/**
	 * 手机等硬件信息设置
	 */
	public static final class phone {
		/**
		 * Null until some caller assigns it; being static, it is shared across the whole process.
		 */
		public static TelephonyManager tm;
		// 下载的文件保存在SD卡的路径
		public static String downloadPath_SP = FilePath.DOWLOAD_PATH+"/SP";
		public static String downloadPath_ZX = FilePath.DOWLOAD_PATH+"/ZX";
		public static String downloadPath_Temp = FilePath.DOWLOAD_PATH+"/Temp";
	}

	/*****************
	 * 文件路径
	 ****************/
	public static final class FilePath {
		public static final String BASE_PATH = ROOT_DIR + "/approval";
		public static final String DB_PATH = BASE_PATH + "/db";
		public static final String TEMP_PATH = BASE_PATH + "/temp";
		public static final String DOWLOAD_PATH = BASE_PATH + "/download";
	}
	
	/**
	 * 用户信息键名
	 */
	public static final class User {
		public final static String USER_ID = "USER_ID";
		public final static String USER_EIAP_PASSWORD = "USER_EIAP_PASSWORD";
	}
	
}
