package com.syvovio.camp.product.subscription;

import com.lidroid.xutils.db.annotation.Id;

import java.util.Date;

/**
 * One news item the user starred, kept in TouchCV3.CHDB under the news id and listed by cid
 * (the cloud user id), newest storeTime first. A row reopens its screen: type "class" means
 * action is an activity class name, started with every key of paramsJson as a String extra.
 */
public class NewsStoreBean {
    @Id
    private String id;
    private String type;
    private String action;
    private Date storeTime;
    private String newsTime;
    private String newsTitle;
    private String cid;
    private String paramsJson;

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setStoreTime(Date storeTime) {
        this.storeTime = storeTime;
    }

    public String getNewsTime() {
        return newsTime;
    }

    public void setNewsTime(String newsTime) {
        this.newsTime = newsTime;
    }

    public String getNewsTitle() {
        return newsTitle;
    }

    public void setNewsTitle(String newsTitle) {
        this.newsTitle = newsTitle;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public String getParamsJson() {
        return paramsJson;
    }

    public void setParamsJson(String paramsJson) {
        this.paramsJson = paramsJson;
    }
}
