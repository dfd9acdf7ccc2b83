/*
 * Groups conflict data: a list of conflicting conferences, a selected index, a single conference
 * bean and an integer flag. They default to an empty list, 0, a new empty Conferencelist and 0.
 */
package com.syvovio.camp.product.meeting.bean;

import java.util.ArrayList;

/** 
* @ClassName: ConferenceConflictBean 
* @Description: 冲突会议数据
*  
*/
public class ConferenceConflictBean {
	//冲突会议列表
	private ArrayList<Conferencelist> list = new ArrayList<Conferencelist>();
	private int index = 0;    
	/**
	 * Starts as an empty instance, so getBean returns non-null unless setBean is given null.
	 */
	private Conferencelist bean = new Conferencelist();
	private int conflict_flag;
	public int getIndex() {
		return index;
	}
	public void setIndex(int index) {
		this.index = index;
	}
	public Conferencelist getBean() {
		return bean;
	}
	public void setBean(Conferencelist bean) {
		this.bean = bean;
	}
	public int getConflict_flag() {
		return conflict_flag;
	}
	public void setConflict_flag(int conflict_flag) {
		this.conflict_flag = conflict_flag;
	}
	public ArrayList<Conferencelist> getList() {
		return list;
	}
	public void setList(ArrayList<Conferencelist> list) {
		this.list = list;
	}
	@Override
	public String toString() {
		// The index field is left out of this string form.
		return "ConferenceConflictBean [bean=" + bean + ", conflict_flag="
				+ conflict_flag + ", list=" + list + "]";
	}

}
