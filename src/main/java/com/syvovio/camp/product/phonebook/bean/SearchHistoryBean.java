package com.syvovio.camp.product.phonebook.bean;

import java.util.Date;

/**
 * One phonebook search keyword of a user, kept in TouchCV3.CHDB and listed newest first.
 * id is the row key DbUtils generates.
 */
public class SearchHistoryBean {
    private int id;
    private String userId;
    private String keyWord;
    private Date searchTime;

    public void setUserId(String userId) {
        this.userId = userId;
    }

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
