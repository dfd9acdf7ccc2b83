/*
 * Serializable holder for the id, name and address of the person a task is handed over to. Each
 * field is a plain String, read and written through its own getter and setter with no checks.
 */
package com.syvovio.camp.product.task.bean;

import java.io.Serializable;

/**
 * The fixed serialVersionUID lets serialized instances stay readable while the fields remain
 * compatible.
 */
public class Reassign implements Serializable {
	/**
	 * 转派信息
	 */
	private static final long serialVersionUID = 698769486095898247L;

	/**被转派人id*/
	private String reapportionment_id;
	
	/**被转派人名称*/
	private String reapportionment_name;
	
	/**被转派人地址*/
	private String reapportionment_address;

	public String getReapportionment_id() {
		return reapportionment_id;
	}

	public void setReapportionment_id(String reapportionment_id) {
		this.reapportionment_id = reapportionment_id;
	}

	public String getReapportionment_name() {
		return reapportionment_name;
	}

	public void setReapportionment_name(String reapportionment_name) {
		this.reapportionment_name = reapportionment_name;
	}

	public String getReapportionment_address() {
		return reapportionment_address;
	}

	public void setReapportionment_address(String reapportionment_address) {
		this.reapportionment_address = reapportionment_address;
	}
}
