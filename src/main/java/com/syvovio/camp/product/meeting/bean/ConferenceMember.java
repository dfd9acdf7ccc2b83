/*
 * One conference participant with name, ID, a participation flag, and proxy ID and name, all
 * strings. It is Serializable because the Serializable Conferencelist holds a list of these. The
 * history adapter reads only user_name.
 */
package com.syvovio.camp.product.meeting.bean;

import java.io.Serializable;

public class ConferenceMember implements Serializable{

	private String user_name;
	private String participate_flag;
	private String user_id;
	/**
	 * The proxy fields are public and also reachable through getters and setters, so either path
	 * changes the same value.
	 */
	public String conference_proxy_id;
	public String conference_proxy_name;


	public String getConference_proxy_id() {
		return conference_proxy_id;
	}

	public void setConference_proxy_id(String conference_proxy_id) {
		this.conference_proxy_id = conference_proxy_id;
	}

	public String getConference_proxy_name() {
		return conference_proxy_name;
	}

	public void setConference_proxy_name(String conference_proxy_name) {
		this.conference_proxy_name = conference_proxy_name;
	}

	public String getParticipate_flag() {
		return participate_flag;
	}

	public void setParticipate_flag(String participate_flag) {
		this.participate_flag = participate_flag;
	}

	public String getUser_id() {
		return user_id;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}

	public String getUser_name() {
		return user_name;
	}

	public void setUser_name(String user_name) {
		this.user_name = user_name;
	}

	@Override
	public String toString() {
		return "ConferenceMember [conference_proxy_id="
				+ conference_proxy_id + ", conference_proxy_name="
				+ conference_proxy_name + ", participate_flag="
				+ participate_flag + ", user_id=" + user_id + ", user_name="
				+ user_name + "]";
	}
	

}
