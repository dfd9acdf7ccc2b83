/*
 * A serializable holder for two paging counters, set and read through accessors. toString prints
 * both values.
 */
package com.syvovio.camp.product.calendar.bean;

import java.io.Serializable;

/**
 * 列表分页信息：总页数、每页数目
 */
public class ListInfoBean implements Serializable {
	/**
	 * A fixed serialVersionUID keeps serialized instances readable as long as the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 2229915499791916097L;
	private int total_Pages;
	private int total_Per;
	
	public int getTotal_Pages() {
		return total_Pages;
	}
	public void setTotal_Pages(int total_Pages) {
		this.total_Pages = total_Pages;
	}
	public int getTotal_Per() {
		return total_Per;
	}
	public void setTotal_Per(int total_Per) {
		this.total_Per = total_Per;
	}
	@Override
	public String toString() {
		return "total_page = " + total_Pages + ";; total_num=" + total_Per;
	}
}
