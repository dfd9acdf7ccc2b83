/*
 * Keeps a static reference to the running Application and reads this package's PackageInfo at
 * startup for version queries. It also keeps a list of activities registered through addActivity.
 * exitAll finishes every registered activity. logout finishes all but those of the caller's class,
 * then sends the caller to VerifyDeviceActivity.
 */
package com.syvovio.camp.common.base;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.syvovio.camp.touchc.login.VerifyDeviceActivity;
import com.lidroid.xutils.util.LogUtils;

import java.util.LinkedList;
import java.util.List;

/**
 * Application管理类
 */
public class BaseApplication extends Application {
	/**
	 * Kept in insertion order with no duplicate check; removeActivity drops only the first
	 * matching entry.
	 */
	private List<Activity> activityList = new LinkedList<Activity>();
	private static BaseApplication instance;
	private PackageInfo packInfo;

	@Override
	public void onCreate() {
		super.onCreate();

		instance = this;

		try {
			// If the lookup fails, packInfo stays null and the two version getters below would
			// throw NullPointerException.
			packInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

	}

	public int getVersionCode() {
		return packInfo.versionCode;
	}

	public String getVersionName() {
		return packInfo.versionName;
	}

	/**
	 * 单例模式
	 */
	public synchronized static BaseApplication getInstance() {
		if (null == instance) {
			instance = new BaseApplication();
		}
		return instance;
	}

	/**
	 * 增加Activity
	 */
	public void addActivity(Activity activity) {
		activityList.add(activity);
	}

	/**
	 * 移除Activity
	 */
	public void removeActivity(Activity activity) {
		activityList.remove(activity);
	}

	/**
	 * 关闭全部
	 */
	public void exitAll() {
		try {
			// finish does not take activities out of the list; entries leave only through
			// removeActivity.
			for (Activity activity : activityList) {
				if (activity != null) {
					LogUtils.d("Finish: " + activity.getClass().getName());
					activity.finish();
				}
			}
		} catch (Exception e) {
			LogUtils.e(e.getMessage(), e);
		}
	}

	/**
	 * 注销
	 */
	public void logout(Activity curActivity) {
		try {
			for (Activity activity : activityList) {
				if (activity != null) {
					// Matching is by class name, so every registered instance of the caller's
					// class stays open, not only curActivity itself.
					if (!curActivity.getClass().getName()
							.equals(activity.getClass().getName())) {
						LogUtils.d("Finish: " + activity.getClass().getName());
						activity.finish();
					}
				}
			}
		} catch (Exception e) {
			LogUtils.e(e.getMessage(), e);
		} finally {
			// Placed in finally, so the verify screen opens and curActivity finishes even when the
			// loop throws.
			curActivity.startActivity(new Intent(curActivity, VerifyDeviceActivity.class));
			curActivity.finish();
		}
	}

}
