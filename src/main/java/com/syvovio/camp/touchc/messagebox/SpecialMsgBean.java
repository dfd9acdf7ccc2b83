/*
 * Data for one topic article. It serves as a list item and, when saved as a favourite, as a
 * database row keyed by its id string. cId ties a saved row to the cloud user who saved it, and
 * storeTime records when it was saved, for ordering. Fields map one to one to columns, and the
 * class has no logic.
 */
package com.syvovio.camp.touchc.messagebox;

import com.lidroid.xutils.db.annotation.Id;

import java.util.Date;

/**
 * 专题消息（文章）。列表中只在内存里使用；收藏时存入 TouchCV3.CHDB，主键为消息 id，
 * 按 cId（云用户id）查询，按 storeTime 倒序显示
 */
public class SpecialMsgBean {
    /** 消息id（服务端的整数转成字符串） */
    @Id
    private String id;
    /** 收藏者的 CLOUD_USER_ID，未登录云账号时为 "0" */
    private String cId;
    private String content;
    /** 详情页地址，为空时没有详情 */
    private String hrefUrl;
    private String name;
    private String pictureUrl;
    /**
     * published is a boolean whose getter is named getPublished rather than isPublished.
     */
    private boolean published;
    private int specialId;
    private String title;
    private String updateTime;
    /** 收藏时间 */
    private Date storeTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setCId(String cId) {
        this.cId = cId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getHrefUrl() {
        return hrefUrl;
    }

    public void setHrefUrl(String hrefUrl) {
        this.hrefUrl = hrefUrl;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public void setPictureUrl(String pictureUrl) {
        this.pictureUrl = pictureUrl;
    }

    public boolean getPublished() {
        return published;
    }

    public void setPublished(boolean published) {
        this.published = published;
    }

    public int getSpecialId() {
        return specialId;
    }

    public void setSpecialId(int specialId) {
        this.specialId = specialId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public void setStoreTime(Date storeTime) {
        this.storeTime = storeTime;
    }
}
