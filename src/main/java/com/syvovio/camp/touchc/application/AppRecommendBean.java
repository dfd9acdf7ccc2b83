/*
 * Carries one recommended app from parsing to display. Every field is a string with a plain getter
 * and setter, and nothing here checks or converts the values.
 */
package com.syvovio.camp.touchc.application;

/**
 * 推荐应用
 */
public class AppRecommendBean {
	private String name;
	private String description;
	private String icon;
	/** 应用包名 */
	private String entrance;
	private String downloadUrl;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getEntrance() {
		return entrance;
	}

	public void setEntrance(String entrance) {
		this.entrance = entrance;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}
}
