/*
 * Serializable task label with an id and a name, so it can travel in Intent extras. user_id has
 * only a setter, and foucsed records selection on the search page.
 */
package com.syvovio.camp.product.task.bean;

import java.io.Serializable;

/**
 * 任务标签：服务器的标签列表项，也是任务详情里 task_label 的元素
 */
public class Label implements Serializable {

	/**
	 * A fixed serial id keeps serialized labels readable after compatible field changes.
	 */
	private static final long serialVersionUID = 3205712817630584713L;

	/**标签id*/
	private String id;

	/**标签名称*/
	private String label_name;

	/**标签所属用户*/
	private String user_id;

	/**搜索页中是否已选中*/
	private boolean foucsed;

	/**
	 * Empty label whose fields are filled through the setters.
	 */
	public Label() {
	}

	public Label(String id, String label_name) {
		this.id = id;
		this.label_name = label_name;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getLabel_name() {
		return label_name;
	}

	public void setLabel_name(String label_name) {
		this.label_name = label_name;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}

	public boolean isFoucsed() {
		return foucsed;
	}

	public void setFoucsed(boolean foucsed) {
		this.foucsed = foucsed;
	}
}
