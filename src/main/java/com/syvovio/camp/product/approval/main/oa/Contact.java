/*
 * Holds one person found by the contact search: a notes name, a display name, a department, and a
 * selected flag. The search screen raises the flag when the person is added to its selection. The
 * class is Serializable, so lists of it can travel between activities as Intent extras.
 */
package com.syvovio.camp.product.approval.main.oa;

import java.io.Serializable;

public class Contact implements Serializable {
	
    /**
     * The search parser passes false for isSelected, so the flag is only raised when the user
     * picks the person.
     */
    public Contact(String notesname, String name, String departmentname, boolean isSelected) {
        this.notesname = notesname;
        this.name = name;
        this.departmentname = departmentname;
        this.isSelected = isSelected;
    }
    public Contact() {
        // 无参数默认构造函数
    }
    public String getNotesname() {
        return notesname;
    }
    public void setNotesname(String notesname) {
        this.notesname = notesname;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getDepartmentname() {
        return departmentname;
    }
    public void setDepartmentname(String departmentname) {
        this.departmentname = departmentname;
    }
    public boolean isSelected() {
        return isSelected;
    }
    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    private String notesname;
    private String name;
    private String departmentname;
    private boolean isSelected;



}
