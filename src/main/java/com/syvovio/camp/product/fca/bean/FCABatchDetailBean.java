/*
 * Holds one item of batch work-flow detail as plain mutable properties: descriptive strings about
 * the entity and flow, task identifiers, a status, and next-node routing data. The next-node data
 * and the task and executor lists are kept as raw fastjson JSONObject and JSONArray values, so
 * their inner structure is whatever the caller stores. Every field has a getter and a setter with
 * no checks, and unset fields stay null or false.
 */
package com.syvovio.camp.product.fca.bean;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class FCABatchDetailBean {
	private String id;
	private String entityTypeName;
	private String entityId;
	private String flowName;
	private String nodeName;
	private String workCaption;
	private String organizationName;
	private String amountNote;
	private String createTime;
	private String entityDisplyUrl;
	/**
	 * The accessors are isCanExecute and setCanExecute, so by JavaBeans naming the property is
	 * canExecute, not isCanExecute; isMultiSelect maps to multiSelect the same way.
	 */
	private boolean isCanExecute;

	private String taskId;
	private String taskName;
	private String status;

	/**
	 * The field starts with a capital letter, but its accessors are getNextNodeInfo and
	 * setNextNodeInfo, so a bean-based mapper sees the property as nextNodeInfo. The setter needs
	 * no this. because the parameter name differs in case.
	 */
	private JSONObject NextNodeInfo;
	private boolean needSelectUser;
	private String nextNodeName;
	private boolean isMultiSelect;
	private boolean defaultSelectAll;
	private boolean hasSameExecutor;
	/**
	 * The setters store and the getters return the same JSONArray and JSONObject instances, so
	 * changes made through either side are seen by every holder.
	 */
	private JSONArray tasks;
	private JSONArray executors;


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

	public void setCanExecute(boolean canExecute) {
		isCanExecute = canExecute;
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

	public JSONObject getNextNodeInfo() {
		return NextNodeInfo;
	}

	public void setNextNodeInfo(JSONObject nextNodeInfo) {
		NextNodeInfo = nextNodeInfo;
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

	public void setMultiSelect(boolean multiSelect) {
		isMultiSelect = multiSelect;
	}

	public boolean isDefaultSelectAll() {
		return defaultSelectAll;
	}

	public void setDefaultSelectAll(boolean defaultSelectAll) {
		this.defaultSelectAll = defaultSelectAll;
	}

	public boolean isHasSameExecutor() {
		return hasSameExecutor;
	}

	public void setHasSameExecutor(boolean hasSameExecutor) {
		this.hasSameExecutor = hasSameExecutor;
	}

	public JSONArray getTasks() {
		return tasks;
	}

	public void setTasks(JSONArray tasks) {
		this.tasks = tasks;
	}

	public JSONArray getExecutors() {
		return executors;
	}

	public void setExecutors(JSONArray executors) {
		this.executors = executors;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
