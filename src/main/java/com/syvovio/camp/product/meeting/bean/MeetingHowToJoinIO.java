/*
 * Holds one integer result in a package-visible field, with a getter and setter.
 */
package com.syvovio.camp.product.meeting.bean;

public class MeetingHowToJoinIO {
	int result;

	public int getResult() {	
		return result;
	}

	public void setResult(int result) {
		this.result = result;
	}
}
