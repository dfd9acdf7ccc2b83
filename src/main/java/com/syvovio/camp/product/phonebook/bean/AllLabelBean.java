package com.syvovio.camp.product.phonebook.bean;

/**
 * One label group of the user (get_labelgrouplist), kept in PhoneBookV4.CHDB for offline use.
 * content and allContent hold the members as JSON text: [{openId, name}].
 */
public class AllLabelBean {
    private int id;
    private String name;
    private int count;
    private String content;
    private String allContent;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getAllContent() {
        return allContent;
    }

    public void setAllContent(String allContent) {
        this.allContent = allContent;
    }
}
