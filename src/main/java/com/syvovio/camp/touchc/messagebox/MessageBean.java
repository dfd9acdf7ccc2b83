/*
 * Holds one business inbox message as parsed from a server reply; the class has no logic. The ID
 * is the value sent back to mark the message read, and readFlag drives the title colour in
 * MessageListAdapter.
 */
package com.syvovio.camp.touchc.messagebox;

/**
 * 业务消息箱中的一条消息（msgsReceiver 返回的 content 项），只在内存中使用
 */
public class MessageBean {
    /** 消息id，标记已读时提交 */
    private int ID;
    /**
     * sender and receiver have setters only, so nothing in this class reads them back.
     */
    private String sender;
    private String receiver;
    /** 是否已读 */
    private boolean readFlag;
    /** 消息正文 */
    private String msg;
    private String title;
    /**
     * The time is displayed as given, with no parsing or formatting here.
     */
    private String time;
    /** 所属业务模块名称 */
    private String businessModule;
    /** 附加信息，JSON 字符串 {action:int, data:"<json>"}，可为 null */
    private String addition;

    public int getID() {
        return ID;
    }

    public void setID(int ID) {
        this.ID = ID;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }

    public boolean getReadFlag() {
        return readFlag;
    }

    public void setReadFlag(boolean readFlag) {
        this.readFlag = readFlag;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getBusinessModule() {
        return businessModule;
    }

    public void setBusinessModule(String businessModule) {
        this.businessModule = businessModule;
    }

    public String getAddition() {
        return addition;
    }

    public void setAddition(String addition) {
        this.addition = addition;
    }
}
