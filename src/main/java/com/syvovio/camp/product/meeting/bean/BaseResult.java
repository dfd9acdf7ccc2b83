/*
 * Plain bean filled by fastjson. MeetingDetailActivity.post maps each reply body onto it, treats
 * code "1000" as success and otherwise shows msg.
 */
package com.syvovio.camp.product.meeting.bean;

/**
 * 接口返回的公共部分：code（"1000" 为成功）与 msg
 */
public class BaseResult {

	private String code;
	private String msg;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}
}
