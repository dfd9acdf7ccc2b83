/*
 * Holds a public list of conferences that starts empty. The no-argument constructor leaves it
 * empty, and the setter replaces it.
 */
package com.syvovio.camp.product.meeting.bean;

import java.util.ArrayList;

public class ParseConferenceList {
	public ArrayList<Conferencelist> conference_list = new ArrayList<Conferencelist>();
	
	public ParseConferenceList(){}

	public ArrayList<Conferencelist> getConference_list() {
		return conference_list;
	}

	public void setConference_list(ArrayList<Conferencelist> conference_list) {
		this.conference_list = conference_list;
	}
	

}
