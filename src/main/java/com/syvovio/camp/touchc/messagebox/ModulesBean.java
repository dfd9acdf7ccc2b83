/*
 * Record for one message module, stored by the xUtils database layer with apiKey as the primary
 * key. msgCount and readCount hold the unread and read totals as separate fields, and nothing here
 * keeps them consistent. lastTitle and lastTime describe the newest message for list display.
 */
package com.syvovio.camp.touchc.messagebox;

import com.lidroid.xutils.db.annotation.Id;

/**
 * 消息模块，缓存在 MsgCentre.CHDB，主键 apiKey
 */
public class ModulesBean {
	/** 模块标识 */
	@Id(column = "apiKey")
	private String apiKey;
	private String name;
	/** BUSINESS/SPECIAL */
	private String moduleType;
	private String icon;
	/** 最后一条消息标题 */
	private String lastTitle;
	/** yyyy-MM-dd HH:mm:ss */
	private String lastTime;
	/** 未读数 */
	private int msgCount;
	/** 已读数 */
	private int readCount;
	/** 关联应用ID */
	private int appId;

	public String getApiKey() {
		return apiKey;
	}

	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getModuleType() {
		return moduleType;
	}

	public void setModuleType(String moduleType) {
		this.moduleType = moduleType;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getLastTitle() {
		return lastTitle;
	}

	public void setLastTitle(String lastTitle) {
		this.lastTitle = lastTitle;
	}

	public String getLastTime() {
		return lastTime;
	}

	public void setLastTime(String lastTime) {
		this.lastTime = lastTime;
	}

	public int getMsgCount() {
		return msgCount;
	}

	public void setMsgCount(int msgCount) {
		this.msgCount = msgCount;
	}

	public int getReadCount() {
		return readCount;
	}

	public void setReadCount(int readCount) {
		this.readCount = readCount;
	}

	public int getAppId() {
		return appId;
	}

	public void setAppId(int appId) {
		this.appId = appId;
	}
}
