/*
 * Serializable message record about a conference. Each stored field has a public string constant
 * whose value equals the field name, such as CONFERENCEID for conferenceId, for use as a key.
 * messageTime is a long, while the other fields are strings.
 */
package com.syvovio.camp.product.meeting.bean;

import java.io.Serializable;

/** 
* @ClassName: MeetingMessageBean 
* @Description: 会议消息数据
*  
*/
public class MeetingMessageBean implements Serializable{
	/**
	 * A fixed ID keeps the class's serialized identity from changing when the class is edited, as
	 * long as the fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;
	
	public static final String ID = "id";		//KEY值
	private String id;
	public static final String CONFERENCEID = "conferenceId";		//KEY值
	private String conferenceId;	//会议ID
	public static final String CONFERENCENAME = "conferenceName";	//KEY值
	private String conferenceName;	//会议主题
	public static final String MESSAGETIME = "messageTime";		//KEY值
	private long messageTime;
	public static final String TIMEDISTANCE = "timeDistance";	//KEY值
	private String timeDistance;

	public static final String USERID = "userId";	//KEY值
	private String userId;
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getConferenceId() {
		return conferenceId;
	}
	public void setConferenceId(String conferenceId) {
		this.conferenceId = conferenceId;
	}
	public String getConferenceName() {
		return conferenceName;
	}
	public void setConferenceName(String conferenceName) {
		this.conferenceName = conferenceName;
	}
	public long getMessageTime() {
		return messageTime;
	}
	public void setMessageTime(long messageTime) {
		this.messageTime = messageTime;
	}
	public String getTimeDistance() {
		return timeDistance;
	}
	public void setTimeDistance(String timeDistance) {
		this.timeDistance = timeDistance;
	}
	
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}

}
