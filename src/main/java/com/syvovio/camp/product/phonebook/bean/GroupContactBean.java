/*
 * Row of the local GroupContact table, keyed by the PERNR column, with a name and two
 * organisation-unit fields held as strings. The xUtils DbUtils annotations map the class to that
 * table.
 */
package com.syvovio.camp.product.phonebook.bean;

import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

@Table(name = "GroupContact")
public class GroupContactBean {
    /**
     * Primary key column of the table, so saving a second bean with an existing PERNR targets the
     * same row.
     */
    @Id(column = "PERNR")
    private String PERNR;
    private String SNAME;
    private String OU_CODE;
    private String OU;

    public String getOU_CODE() {
        return OU_CODE;
    }

    public void setOU_CODE(String OU_CODE) {
        this.OU_CODE = OU_CODE;
    }

    public String getSNAME() {
        return SNAME;
    }

    public void setSNAME(String SNAME) {
        this.SNAME = SNAME;
    }

    public String getPERNR() {
        return PERNR;
    }

    public void setPERNR(String PERNR) {
        this.PERNR = PERNR;
    }

    public String getOU() {
        return OU;
    }

    public void setOU(String OU) {
        this.OU = OU;
    }
}
