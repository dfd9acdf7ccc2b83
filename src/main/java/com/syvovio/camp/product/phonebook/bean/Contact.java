package com.syvovio.camp.product.phonebook.bean;

/**
 * One contact from the search service: id = PERNR, name = SNAME, positon = Postion,
 * dept_id = OU_CODE, dept_name = OU. The legacy entry clears its table in PhoneBookV4.CHDB
 * when the user changes.
 */
public class Contact {
    private String id;
    private String name;
    private String positon;
    private String dept_id;
    private String dept_name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPositon(String positon) {
        this.positon = positon;
    }

    public void setDept_id(String dept_id) {
        this.dept_id = dept_id;
    }

    public String getDept_name() {
        return dept_name;
    }

    public void setDept_name(String dept_name) {
        this.dept_name = dept_name;
    }
}
