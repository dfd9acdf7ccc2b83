/*
 * Holds one saved search entry; only the keyword has both a getter and a setter, the search time
 * has just a setter, and id has neither.
 */
package com.syvovio.camp.product.approval.main.eiap;

import java.util.Date;

/**
 * EIAP搜索历史，存于ApprovalV3.CHDB；id为DbUtils生成的行号，列keyWord、searchTime
 */
public class EIAPSearchHistoryBean {
	private int id;
	private String keyWord;
	private Date searchTime;

	public String getKeyWord() {
		return keyWord;
	}

	public void setKeyWord(String keyWord) {
		this.keyWord = keyWord;
	}

	public void setSearchTime(Date searchTime) {
		this.searchTime = searchTime;
	}
}
