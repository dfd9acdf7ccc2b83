/*
 * Plain mutable holder for one business entity type entry that pairs its id and name with a count;
 * every field is a String with an unchecked getter and setter.
 */
package com.syvovio.camp.product.fca.bean;

public class FCASortBean {
	private String id;
	private String businessEntityTypeId;
	private String businessEntityTypeName;
	/**
	 * The count is kept as a String, so a caller must parse it before doing arithmetic or numeric
	 * sorting.
	 */
	private String workCount;
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	
	public String getBusinessEntityTypeId() {
		return businessEntityTypeId;
	}
	public void setBusinessEntityTypeId(String businessEntityTypeId) {
		this.businessEntityTypeId = businessEntityTypeId;
	}
	public String getBusinessEntityTypeName() {
		return businessEntityTypeName;
	}
	public void setBusinessEntityTypeName(String businessEntityTypeName) {
		this.businessEntityTypeName = businessEntityTypeName;
	}
	public String getWorkCount() {
		return workCount;
	}
	public void setWorkCount(String workCount) {
		this.workCount = workCount;
	}
	
}
