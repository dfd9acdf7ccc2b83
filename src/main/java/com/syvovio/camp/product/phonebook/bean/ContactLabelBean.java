package com.syvovio.camp.product.phonebook.bean;

/**
 * One label group a contact already belongs to (the "label" entries of labelJson).
 */
public class ContactLabelBean {
    private int id;
    private String name;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }
}
