/*
 * Data holder for one pending item, filled through setters. Id, entity id, flow name, node name,
 * organization name and amount note have setters only, while the other fields are read back
 * through getters. The tasks are kept as a raw JSON array with no conversion.
 */
package com.syvovio.camp.product.approval.main.eiap;

import com.alibaba.fastjson.JSONArray;

/**
 * EIAP待办列表的一条，字段与服务端ToDoWorks一致
 */
public class EIAPBean {
	private String id;
	private String entityTypeId;
	private String entityTypeName;
	private String entityId;
	private String flowName;
	private String nodeName;
	private String workCaption; // 工作描述
	private String organizationName;
	private String amountNote; // 金额摘要
	/**
	 * Stored as the raw string and never parsed here, so readers must parse it themselves.
	 */
	private String createTime; // 如 2015-06-01T10:20:30
	private String entityDisplyUrl; // 单据页面地址
	/**
	 * A primitive, so reads cannot return null.
	 */
	private boolean canExecute;
	private String errorMessage;
	/**
	 * getTasks returns this same array object, so changes made through it also affect this bean.
	 */
	private JSONArray tasks;

	public void setId(String id) {
		this.id = id;
	}

	public String getEntityTypeId() {
		return entityTypeId;
	}

	public void setEntityTypeId(String entityTypeId) {
		this.entityTypeId = entityTypeId;
	}

	public String getEntityTypeName() {
		return entityTypeName;
	}

	public void setEntityTypeName(String entityTypeName) {
		this.entityTypeName = entityTypeName;
	}

	public void setEntityId(String entityId) {
		this.entityId = entityId;
	}

	public void setFlowName(String flowName) {
		this.flowName = flowName;
	}

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	public String getWorkCaption() {
		return workCaption;
	}

	public void setWorkCaption(String workCaption) {
		this.workCaption = workCaption;
	}

	public void setOrganizationName(String organizationName) {
		this.organizationName = organizationName;
	}

	public void setAmountNote(String amountNote) {
		this.amountNote = amountNote;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public String getEntityDisplyUrl() {
		return entityDisplyUrl;
	}

	public void setEntityDisplyUrl(String entityDisplyUrl) {
		this.entityDisplyUrl = entityDisplyUrl;
	}

	public boolean isCanExecute() {
		return canExecute;
	}

	/** IsCanExecute缺省时按不可执行 */
	public void setCanExecute(Boolean canExecute) {
		// A boxed Boolean lets a missing value arrive as null without an unboxing error.
		this.canExecute = canExecute != null && canExecute;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public JSONArray getTasks() {
		return tasks;
	}

	public void setTasks(JSONArray tasks) {
		this.tasks = tasks;
	}
}
