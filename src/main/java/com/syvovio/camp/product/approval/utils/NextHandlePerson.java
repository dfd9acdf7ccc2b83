/*
 * Mutable holder for one next-handler candidate: user id, name and a checked flag that stays false
 * until setChecked is called.
 */
package com.syvovio.camp.product.approval.utils;

/**
 * 下一步处理人：userId、姓名及是否已选
 */
public class NextHandlePerson {
	private String userId;
	private String name;
	private boolean checked;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
