/*
 * Row type for one received push notification in the message box, with fields mapped by name to
 * database columns. Several fields have setters only. title, content, updateTime and visit have
 * getters, which MessageInfoAdapter uses for the list display.
 */
package com.syvovio.camp.touchc.modules.messagebox;

/**
 * 消息盒子中的一条推送通知，存在 TouchCV3.CHDB，id 自增；
 * 按 userId 查询，按 updateTime（yyyy-MM-dd HH:mm:ss）倒序显示，visit 表示是否已读
 */
public class MessageInfo {
    private int id;
    /** 推送消息id */
    private long msgId;
    private String title;
    private String content;
    /** 推送的自定义内容（JSON） */
    private String customContent;
    private String activity;
    private int notificationActionType;
    /** 是否已读 */
    private boolean visit;
    /**
     * Kept as a fixed-pattern string, so sorting as text follows time order.
     */
    private String updateTime;
    /** 接收者：当前身份对应的用户id */
    private String userId;

    public void setMsgId(long msgId) {
        this.msgId = msgId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setCustomContent(String customContent) {
        this.customContent = customContent;
    }

    public void setActivity(String activity) {
        this.activity = activity;
    }

    public void setNotificationActionType(int notificationActionType) {
        this.notificationActionType = notificationActionType;
    }

    public boolean isVisit() {
        return visit;
    }

    public void setVisit(boolean visit) {
        this.visit = visit;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
