/*
 * Serializable result extending BaseResult that carries a list of RankBean entries. The list stays
 * null until setData is called.
 */
package com.syvovio.camp.product.meeting.bean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * @FileName: RankIO.java
 * @Description: 数字档次列表
 */
public class RankIO extends BaseResult implements Serializable{

	private static final long serialVersionUID = 1L;
	
	private ArrayList<RankBean> data;

	public ArrayList<RankBean> getData() {
		return data;
	}

	public void setData(ArrayList<RankBean> data) {
		this.data = data;
	}
}
