/*
 * Response type extending BaseResult whose data field holds a MeetingHowToJoinIO, exposed through
 * differently named accessors.
 */
package com.syvovio.camp.product.meeting.bean;

public class MeetingHowToJoin extends BaseResult{
	public MeetingHowToJoinIO data;

	public MeetingHowToJoinIO getMeetingHowToJoinIO() {
		return data;
	}

	public void setMeetingHowToJoinIO(MeetingHowToJoinIO data) {
		this.data = data;
	}
	
	
}
