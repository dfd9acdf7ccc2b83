/*
 * Plain data holder for one work item in a batch approval flow, with a getter and setter per field
 * and no logic of its own. Nested data such as executors, next node info and tasks stays as raw
 * fastjson JSONArray or JSONObject values rather than typed objects, so callers read their keys
 * directly.
 */
package com.syvovio.camp.product.approval.main.eiap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class EIAPBatchDetailBean  {

	/**
	 * Identifier of this entry, which the bean itself never checks or fills.
	 */
	private String id;
	private String entityTypeName;
	private String entityId;
	private String flowName;
	private String nodeName;
	private String workCaption;	//工作描述
	private String organizationName;
	private String amountNote;	//金额摘要
	private String createTime;
	private String entityDisplyUrl;
	/**
	 * Under JavaBean naming, the accessors isCanExecute and setCanExecute expose this field as the
	 * property canExecute, not isCanExecute, and the same holds for isMultiSelect.
	 */
	private boolean isCanExecute;
	private String taskId;
	private String taskName;
	private boolean needSelectUser;
	private String nextNodeName;
	private boolean isMultiSelect;
	private boolean defaultSelectAll;
	private boolean hasSameExecutor;
	/**
	 * Kept as the raw array, so the shape of its elements is set by whoever fills the bean.
	 */
	private JSONArray executors;
	private String status;
	/**
	 * Capitalized unlike the other fields, though its accessors still give the property name
	 * nextNodeInfo.
	 */
	private JSONObject NextNodeInfo;
	private JSONArray tasks;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getEntityTypeName() {
		return entityTypeName;
	}

	public void setEntityTypeName(String entityTypeName) {
		this.entityTypeName = entityTypeName;
	}

	public String getEntityId() {
		return entityId;
	}

	public void setEntityId(String entityId) {
		this.entityId = entityId;
	}

	public String getFlowName() {
		return flowName;
	}

	public void setFlowName(String flowName) {
		this.flowName = flowName;
	}

	public String getNodeName() {
		return nodeName;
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

	public String getOrganizationName() {
		return organizationName;
	}

	public void setOrganizationName(String organizationName) {
		this.organizationName = organizationName;
	}

	public String getAmountNote() {
		return amountNote;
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
		return isCanExecute;
	}

	/**
	 * The parameter has the field's name, so this. is needed to reach the field.
	 */
	public void setCanExecute(boolean isCanExecute) {
		this.isCanExecute = isCanExecute;
	}

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}
	

	public String getTaskName() {
		return taskName;
	}

	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}

	public boolean isNeedSelectUser() {
		return needSelectUser;
	}

	public void setNeedSelectUser(boolean needSelectUser) {
		this.needSelectUser = needSelectUser;
	}

	public String getNextNodeName() {
		return nextNodeName;
	}

	public void setNextNodeName(String nextNodeName) {
		this.nextNodeName = nextNodeName;
	}

	public boolean isMultiSelect() {
		return isMultiSelect;
	}

	public void setMultiSelect(boolean isMultiSelect) {
		this.isMultiSelect = isMultiSelect;
	}

	public boolean isDefaultSelectAll() {
		return defaultSelectAll;
	}

	public void setDefaultSelectAll(boolean defaultSelectAll) {
		this.defaultSelectAll = defaultSelectAll;
	}

	/**
	 * Boolean accessors use is rather than get, as JavaBean naming expects for boolean fields.
	 */
	public boolean isHasSameExecutor() {
		return hasSameExecutor;
	}

	public void setHasSameExecutor(boolean hasSameExecutor) {
		this.hasSameExecutor = hasSameExecutor;
	}

	public JSONArray getExecutors() {
		// Returns the stored reference itself, so changes made through it show up in the bean.
		return executors;
	}

	public void setExecutors(JSONArray executors) {
		// Stores the caller's array, not a copy, so later changes by the caller also reach the
		// bean.
		this.executors = executors;
	}
	
	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public JSONObject getNextNodeInfo() {
		return NextNodeInfo;
	}

	public void setNextNodeInfo(JSONObject nextNodeInfo) {
		// No this. is needed because the parameter starts in lower case and so differs from the
		// field.
		NextNodeInfo = nextNodeInfo;
	}
	
	public JSONArray getTasks() {
		return tasks;
	}

	public void setTasks(JSONArray tasks) {
		this.tasks = tasks;
	}


	
}
