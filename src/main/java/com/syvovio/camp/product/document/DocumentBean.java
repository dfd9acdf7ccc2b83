package com.syvovio.camp.product.document;

/**
 * One document of the OA list (documentList): title, time, action (the detail url), read ("已读"
 * when read) and person (the sender).
 */
public class DocumentBean {
    private String title;
    private String time;
    private String action;
    private String read;
    private String person;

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

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getRead() {
        return read;
    }

    public void setRead(String read) {
        this.read = read;
    }

    public String getPerson() {
        return person;
    }

    public void setPerson(String person) {
        this.person = person;
    }
}
