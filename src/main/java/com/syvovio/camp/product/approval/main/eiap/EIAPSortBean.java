/*
 * Plain holder for one selectable entity type: its id, type id, display name and work count, all
 * kept as strings as read from the server response.
 */
package com.syvovio.camp.product.approval.main.eiap;

public class EIAPSortBean {
	private String id;
	private String businessEntityTypeId;
	private String businessEntityTypeName;
	/**
	 * Stored as text; EIAPSort parses it with Integer.parseInt to build the total.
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
