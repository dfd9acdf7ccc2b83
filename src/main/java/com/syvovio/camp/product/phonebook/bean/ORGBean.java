package com.syvovio.camp.product.phonebook.bean;

import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

/**
 * One node of the organisation tree, stored in the "ORGBean" table of PhoneBookV4.CHDB (copied
 * from the bundled phonebook database, refreshed from the struct service). The same bean also
 * stands for a contact row in the tree: then org_id holds the PERNR, org_name the name,
 * dpt_name the department and mhasChild is false.
 * The remaining fields describe how the row is drawn in the tree (level, expanded, ...).
 */
@Table(name = "ORGBean")
public class ORGBean {
    @Id(column = "org_id")
    private String org_id;
    private String org_name;
    private String parent_id;
    private String dpt_name;
    private boolean expanded;
    private int level;
    private boolean mhasChild;
    private boolean mhasParent;
    private boolean collect;
    private boolean clickable;
    private boolean firstLevel;

    public String getOrg_id() {
        return org_id;
    }

    public void setOrg_id(String org_id) {
        this.org_id = org_id;
    }

    public String getOrg_name() {
        return org_name;
    }

    public void setOrg_name(String org_name) {
        this.org_name = org_name;
    }

    public String getParent_id() {
        return parent_id;
    }

    public void setParent_id(String parent_id) {
        this.parent_id = parent_id;
    }

    public String getDpt_name() {
        return dpt_name;
    }

    public void setDpt_name(String dpt_name) {
        this.dpt_name = dpt_name;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public boolean isMhasChild() {
        return mhasChild;
    }

    public void setMhasChild(boolean mhasChild) {
        this.mhasChild = mhasChild;
    }

    public void setMhasParent(boolean mhasParent) {
        this.mhasParent = mhasParent;
    }

    public boolean isCollect() {
        return collect;
    }

    public void setCollect(boolean collect) {
        this.collect = collect;
    }

    public boolean isClickable() {
        return clickable;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public void setFirstLevel(boolean firstLevel) {
        this.firstLevel = firstLevel;
    }
}
