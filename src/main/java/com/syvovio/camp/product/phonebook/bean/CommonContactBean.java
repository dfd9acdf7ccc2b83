package com.syvovio.camp.product.phonebook.bean;

import com.lidroid.xutils.db.annotation.Id;

/**
 * One favourite ("特别关注") of the logged-in user, as returned by GET commonContact{userId}/collections
 * and kept in PhoneBookV4.CHDB. The contact's PERNR (collectionId) is the key, so callers can
 * look a contact up with findById(CommonContactBean.class, PERNR). id is the server's record id.
 */
public class CommonContactBean {
    private int id;
    @Id(column = "collectionId")
    private String collectionId;
    private String collectionName;
    /** Department name; the server spells the field collectionDpartment. */
    private String collectionDpartment;

    public CommonContactBean() {
    }

    public CommonContactBean(int id, String collectionId, String collectionName, String collectionDpartment) {
        this.id = id;
        this.collectionId = collectionId;
        this.collectionName = collectionName;
        this.collectionDpartment = collectionDpartment;
    }

    public String getCollectionId() {
        return collectionId;
    }

    public void setCollectionId(String collectionId) {
        this.collectionId = collectionId;
    }

    public String getCollectionName() {
        return collectionName;
    }

    public void setCollectionName(String collectionName) {
        this.collectionName = collectionName;
    }

    public String getCollectionDpartment() {
        return collectionDpartment;
    }

    public void setCollectionDpartment(String collectionDpartment) {
        this.collectionDpartment = collectionDpartment;
    }
}
