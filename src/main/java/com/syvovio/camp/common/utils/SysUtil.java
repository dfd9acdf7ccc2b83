/*
 * Static helpers for app configuration, preferences, device information and request parameters for
 * the HTTP library. Configuration comes from a properties file that is loaded lazily and cached,
 * while the token placed in request headers is read from shared preferences on every call.
 */
package com.syvovio.camp.common.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import com.syvovio.camp.common.base.BaseApplication;
import com.syvovio.camp.common.config.Constant;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.http.RequestParams;

import org.apache.http.entity.StringEntity;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;
import java.util.regex.Pattern;

/**
 * 系统工具类：配置、存储、网络请求参数
 */
public class SysUtil {
	private static Properties properties;

	/**
	 * 读取StartActivity解密后的配置文件 DB_PATH/TouchC.Data
	 */
	private static synchronized Properties getProperties() {
		// Reloading whenever the cache is empty means a failed or empty read is tried again on the
		// next call rather than kept.
		if (properties == null || properties.isEmpty()) {
			properties = new Properties();
			try (InputStream in = new FileInputStream(Constant.FilePath.DB_PATH + "/TouchC.Data")) {
				// Reading through a UTF-8 reader keeps non-ASCII values intact, since loading from
				// a raw stream would assume ISO-8859-1.
				properties.load(new InputStreamReader(in, "UTF-8"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return properties;
	}

	/** 接口地址 */
	public static String getUrl(String key) {
		// A missing key gives an empty string, not null.
		return getProperties().getProperty(key, "");
	}

	/** 配置属性 */
	public static String getProperty(String key) {
		return getProperties().getProperty(key, "");
	}

	public static SharedPreferences getSp() {
		return getSp(BaseApplication.getInstance());
	}

	public static SharedPreferences getSp(Context context) {
		return context.getSharedPreferences(Constant.SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
	}

	public static HttpUtils getHttpUtils() {
		return new HttpUtils();
	}

	/** 带公共请求头的参数 */
	public static RequestParams getRequestParams() {
		RequestParams params = new RequestParams();
		// Read fresh for each request, so a login or logout takes effect on the next one; before
		// login it is the empty default.
		params.addHeader(Constant.User.X_CH_TouchC_Token, getToken());
		params.addHeader(Constant.Sys.X_CH_TouchC_OS, "ANDROID");
		params.addHeader(Constant.Sys.X_CH_TouchC_AppId, getProperty("AppKey"));
		return params;
	}

	/** JSON请求体参数，body为null时不设请求体 */
	public static RequestParams getJsonParams(String body) {
		RequestParams params = getRequestParams();
		params.addHeader("Content-Type", "application/json");
		if (body != null) {
			try {
				// An encoding failure is only logged, which leaves a request with headers but no
				// body.
				params.setBodyEntity(new StringEntity(body, "UTF-8"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return params;
	}

	public static DbUtils getDb(String dbName) {
		return DbUtils.create(BaseApplication.getInstance(), Constant.FilePath.DB_PATH, dbName);
	}

	public static String getToken() {
		return getSp().getString(Constant.User.X_CH_TouchC_Token, "");
	}

	/** 与TelephonyManager.getDeviceId()一致的设备号 */
	public static String getDeviceId() {
		TelephonyManager tm = (TelephonyManager) BaseApplication.getInstance()
				.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getDeviceId();
	}

	/** 手机号格式 */
	public static boolean isMobile(String mobile) {
		// Accepts exactly 11 digits that start with 1 and have 3 to 9 as the second digit; spaces
		// and a country prefix fail.
		return mobile != null && Pattern.matches("^1[3-9]\\d{9}$", mobile);
	}

	/** 邮箱格式 */
	public static boolean checkEmail(String email) {
		return email != null && Pattern.matches("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$", email);
	}
}
