/*
 * Data record for one app entry, mapped by the xUtils database layer with appKey as the primary
 * key column. It holds only getters and setters and no logic. The local version fields record what
 * has been unpacked on the device, next to the server's versionName and versionNumber, so callers
 * can compare the two.
 */
package com.syvovio.camp.touchc.application;

import com.lidroid.xutils.db.annotation.Id;

/**
 * 应用信息，缓存在 TouchCV3.CHDB，主键 appKey
 */
public class PluginAppInfo {
	/** 应用标识 */
	@Id(column = "appKey")
	private String appKey;
	/** 应用ID */
	private String appId;
	private String appName;
	private String icon;
	/** 自定义配置 */
	private String custom;
	/** WEB/NATIVE/LIGHT/PLUGIN/EMPTY */
	private String appType;
	/** 入口：地址、类名或插件Action */
	private String entrance;
	/**
	 * Version values are kept as strings, so no numeric comparison happens in this class.
	 */
	private String versionNumber;
	private String versionName;
	/** 角标数 */
	private int notifyNUM;
	/** 本地已解压的轻应用版本 */
	private String localVersionName;
	private String localVersionNumber;

	public String getAppKey() {
		return appKey;
	}

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getCustom() {
		return custom;
	}

	public void setCustom(String custom) {
		this.custom = custom;
	}

	public String getAppType() {
		return appType;
	}

	public void setAppType(String appType) {
		this.appType = appType;
	}

	public String getEntrance() {
		return entrance;
	}

	public void setEntrance(String entrance) {
		this.entrance = entrance;
	}

	public String getVersionNumber() {
		return versionNumber;
	}

	public void setVersionNumber(String versionNumber) {
		this.versionNumber = versionNumber;
	}

	public String getVersionName() {
		return versionName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public int getNotifyNUM() {
		return notifyNUM;
	}

	public void setNotifyNUM(int notifyNUM) {
		this.notifyNUM = notifyNUM;
	}

	public String getLocalVersionName() {
		return localVersionName;
	}

	public void setLocalVersionName(String localVersionName) {
		this.localVersionName = localVersionName;
	}

	public void setLocalVersionNumber(String localVersionNumber) {
		this.localVersionNumber = localVersionNumber;
	}
}
