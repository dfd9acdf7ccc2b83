/*
 * Serializable record of one conference: times, title, address, type, rank, cancel and history
 * status, sponsor, summary, cancel reason, badge color, member list and conflict markers.
 * MeetingHistoryAdapter reads the times, title, address, color, members, cancel flag, sponsor ID
 * and summary to fill a row. ConferenceConflictBean and ParseConferenceList hold lists of it.
 * Getters and setters only store and return values, and toString prints every field.
 */
package com.syvovio.camp.product.meeting.bean;

import java.io.Serializable;
import java.util.ArrayList;

/** 
* @ClassName: Conferencelist 
* @Description: 会议列表  
*  
*/
public class Conferencelist implements Serializable {
	/**
	 * Start and end times are strings that MeetingHistoryAdapter parses with the pattern
	 * yyyy-MM-dd HH:mm. Any other format renders as an empty time text.
	 */
	private String conference_end_time ;
	private String conference_start_time ;
	private String conference_id ;
	private String conference_title ;
	private String conference_addr ;
	private long duration;
	public String getCance_reson() {
		return cance_reson;
	}
	public void setCance_reson(String cance_reson) {
		this.cance_reson = cance_reson;
	}
	private int rank ;
	private int conference_type;
	private String create_time ;	
	private String conference_note ;
	private int count;
	/**
	 * The adapter treats 1 as cancelled and 0 as active. Any other value shows no status tag.
	 */
	private int is_cancelled;
	private String is_history ;
	public String getSponsor_user_id() {
		return sponsor_user_id;
	}
	public void setSponsor_user_id(String sponsor_user_id) {
		this.sponsor_user_id = sponsor_user_id;
	}
	public String getSponsor_user_name() {
		return sponsor_user_name;
	}
	public void setSponsor_user_name(String sponsor_user_name) {
		this.sponsor_user_name = sponsor_user_name;
	}
	public String getConference_summary() {
		return conference_summary;
	}
	public void setConference_summary(String conference_summary) {
		this.conference_summary = conference_summary;
	}
	/**
	 * Compared with the stored USER_ID to decide whether the current user sponsored the
	 * conference.
	 */
	private String sponsor_user_id;
	private String sponsor_user_name;
	/**
	 * Null means no summary yet, which makes the adapter show the summary hint to the sponsor.
	 */
	private String conference_summary;
	private String cance_reson;
	/**
	 * Hex color digits without a leading '#'. The adapter prepends '#' and falls back to a fixed
	 * color when parsing fails.
	 */
	private String conference_bg_color;
	/**
	 * Starts as an empty list, so the adapter's size checks need no null check unless a setter
	 * passes null. Its elements must stay Serializable for the whole bean to serialize.
	 */
	private ArrayList<ConferenceMember> conference_member = new ArrayList<ConferenceMember>();
	private int isConflict;
	private int conflictId;
	public int getConference_type() {
		return conference_type;
	}
	public void setConference_type(int conference_type) {
		this.conference_type = conference_type;
	}
	public int getCount() {
		return count;
	}
	public void setCount(int count) {
		this.count = count;
	}
	public String getConference_addr() {
		return conference_addr;
	}
	public void setConference_addr(String conference_addr) {
		this.conference_addr = conference_addr;
	}
	
	public String getConference_bg_color() {
		return conference_bg_color;
	}
	public void setConference_bg_color(String conference_bg_color) {
		this.conference_bg_color = conference_bg_color;
	}
	public String getConference_end_time() {
		return conference_end_time;
	}
	public void setConference_end_time(String conference_end_time) {
		this.conference_end_time = conference_end_time;
	}
	public String getConference_id() {
		return conference_id;
	}
	public void setConference_id(String conference_id) {
		this.conference_id = conference_id;
	}

	public ArrayList<ConferenceMember> getConference_member() {
		return conference_member;
	}
	public void setConference_member(ArrayList<ConferenceMember> conference_member) {
		this.conference_member = conference_member;
	}

	public String getConference_note() {
		return conference_note;
	}
	public void setConference_note(String conference_note) {
		this.conference_note = conference_note;
	}

	public String getConference_start_time() {
		return conference_start_time;
	}
	public void setConference_start_time(String conference_start_time) {
		this.conference_start_time = conference_start_time;
	}
	public String getConference_title() {
		return conference_title;
	}
	public void setConference_title(String conference_title) {
		this.conference_title = conference_title;
	}
	public int getConflictId() {
		return conflictId;
	}
	public void setConflictId(int conflictId) {
		this.conflictId = conflictId;
	}
	public String getCreate_time() {
		return create_time;
	}
	public void setCreate_time(String create_time) {
		this.create_time = create_time;
	}
	public int getIsConflict() {
		return isConflict;
	}
	public void setIsConflict(int isConflict) {
		this.isConflict = isConflict;
	}
	public int getIs_cancelled() {
		return is_cancelled;
	}
	public void setIs_cancelled(int is_cancelled) {
		this.is_cancelled = is_cancelled;
	}
	public int getRank() {
		return rank;
	}
	public void setRank(int rank) {
		this.rank = rank;
	}
	
	public void setDuration(long duration) {
		this.duration = duration;
	}
	public long getDuration(){
		return duration;
	}
	
	public String getIs_history() {
		return is_history;
	}
	public void setIs_history(String is_history) {
		this.is_history = is_history;
	}

	@Override
	public String toString() {
		return "Conferencelist [conference_addr=" + conference_addr
				+ ", conference_bg_color=" + conference_bg_color
				+ ", conference_end_time=" + conference_end_time
				+ ", conference_id=" + conference_id + ", conference_member="
				+ conference_member + ", conference_note=" + conference_note
				+ ", conference_start_time=" + conference_start_time
				+ ", conference_title=" + conference_title
				+ ", conference_type=" + conference_type + ", count=" + count
				+ ", conflictId=" + conflictId + ", create_time=" + create_time
				+ ", is_history=" + is_history + ", isConflict=" + isConflict
				+ ", is_cancelled=" + is_cancelled + ", rank=" + rank
				+ ", duration=" + duration
				+ ", sponsor_user_id=" + sponsor_user_id
				+ ", sponsor_user_name=" + sponsor_user_name
				+ ", conference_summary=" + conference_summary
				+ ", cance_reson=" + cance_reson + "]";
	}
	

}
