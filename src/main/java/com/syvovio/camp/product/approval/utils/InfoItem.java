/*
 * Serializable holder for one message or approval task shown in a list. It carries the item's
 * identity, display text and attachment, plus flags for importance, batch handling, checked state
 * and visibility. Two constructors set most fields at once, and the no-argument one leaves every
 * default in place; each field also has a plain getter and setter. taskInfo is left out of
 * serialization, so it must be set again after an item passes through a Bundle or a stream.
 */
package com.syvovio.camp.product.approval.utils;

import java.io.Serializable;

import org.json.JSONObject;

public class InfoItem implements Serializable {
	/**
	 * Changing this value makes previously serialized items fail to deserialize with
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;
	private String id; // 数据唯一标识ID
	private String source; // 消息来源
	private String title; // 消息标题信息
	private String content; // 显示内容信息
	private String time; // 消息CT时间
	/**
	 * Both booleans default to false when no constructor sets them.
	 */
	private boolean hasAnyFile; // 是否带有附件
	private String fileName; // 附件名称
	private boolean hasProcessFinish; // 是否带办结按钮
	/**
	 * Defaults to 0; any other value is stored and returned unchanged.
	 */
	private int important = 0; // 是否重要

	private String ordStr; // 数据json字符串
	private String taskid; // 打开二层url需要的id
	private int ordflag; // 本地对接数据标识
	private boolean isbatchabledo; // 是否可以批量操作
	private boolean isChecked = false; // 默认未选中
	private int isShow = 4; // 默认不可见（View.INVISIBLE）
	private String nextaction; // 转传行为的id值
	
	/**
	 * No constructor fills this; it is set only through its setter.
	 */
	private String standBy1; // 标志现在是哪个地方获取的数据

	/** 批量处理 **/
	private int isfalseDo = 0; // 本地对接标识

	public static long getSerialversionuid() {
		return serialVersionUID;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public boolean isHasAnyFile() {
		return hasAnyFile;
	}

	public void setHasAnyFile(boolean hasAnyFile) {
		this.hasAnyFile = hasAnyFile;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public boolean isHasProcessFinish() {
		return hasProcessFinish;
	}

	public void setHasProcessFinish(boolean hasProcessFinish) {
		this.hasProcessFinish = hasProcessFinish;
	}

	public int getImportant() {
		return important;
	}

	public void setImportant(int important) {
		this.important = important;
	}

	public String getOrdStr() {
		return ordStr;
	}

	public void setOrdStr(String ordStr) {
		this.ordStr = ordStr;
	}

	public int getOrdflag() {
		return ordflag;
	}

	public void setOrdflag(int ordflag) {
		this.ordflag = ordflag;
	}

	/**
	 * Returns isfalseDo as an int, not a boolean.
	 */
	public int isIsfalseDo() {
		return isfalseDo;
	}

	public void setIsfalseDo(int isfalseDo) {
		this.isfalseDo = isfalseDo;
	}

	public boolean isIsbatchabledo() {
		return isbatchabledo;
	}

	public void setIsbatchabledo(boolean isbatchabledo) {
		this.isbatchabledo = isbatchabledo;
	}

	public boolean isChecked() {
		return isChecked;
	}

	public void setChecked(boolean isChecked) {
		this.isChecked = isChecked;
	}

	public int getIsShow() {
		return isShow;
	}

	public void setIsShow(int isShow) {
		this.isShow = isShow;
	}
	
	public String getNextaction() {
		return nextaction;
	}

	public void setNextaction(String nextaction) {
		this.nextaction = nextaction;
	}

	/**
	 * taskInfo is transient because JSONObject does not implement Serializable; it is null after
	 * deserialization.
	 */
	private transient JSONObject taskInfo;

	public JSONObject getTaskInfo() {
		return taskInfo;
	}

	public void setTaskInfo(JSONObject taskInfo) {
		this.taskInfo = taskInfo;
	}

	public String getTaskid() {
		return taskid;
	}

	public void setTaskid(String taskid) {
		this.taskid = taskid;
	}

	/**
	 * 包含全部字段的构造函数
	 * 
	 * @param id
	 * @param source
	 * @param title
	 * @param content
	 * @param time
	 * @param hasAnyFile
	 * @param fileName
	 * @param hasProcessFinish
	 * @param important
	 * @param ordStr
	 * @param ordflag
	 * @param isfalseDo
	 * @param isbatchabledo
	 * @param isChecked
	 * @param isShow
	 */
	public InfoItem(String id, String source, String title, String content, String time, boolean hasAnyFile, String fileName, boolean hasProcessFinish,  int important,
			String ordStr, int ordflag, int isfalseDo, boolean isbatchabledo, boolean isChecked, int isShow) {
		super();
		// Sets the 15 listed fields; taskid, nextaction, standBy1 and taskInfo stay null.
		this.id = id;
		this.source = source;
		this.title = title;
		this.content = content;
		this.time = time;
		this.hasAnyFile = hasAnyFile;
		this.fileName = fileName;
		this.hasProcessFinish = hasProcessFinish;
		this.important = important;
		this.ordStr = ordStr;
		this.ordflag = ordflag;
		this.isfalseDo = isfalseDo;
		this.isbatchabledo = isbatchabledo;
		this.isChecked = isChecked;
		this.isShow = isShow;
	}

	public InfoItem() {
		// Leaves every default: strings null, booleans false, important and isfalseDo 0, isShow 4.
		super();
	}

	/**
	 * 不包括ordStr、ordflag、isbatchabledo字段的构造函数
	 * 
	 * @param id
	 * @param source
	 * @param title
	 * @param content
	 * @param time
	 * @param hasAnyFile
	 * @param fileName
	 * @param hasProcessFinish
	 * @param important
	 */
	public InfoItem(String id, String source, String title, String content, String time, boolean hasAnyFile, String fileName, boolean hasProcessFinish, int important) {
		super();
		// Besides ordStr, ordflag and isbatchabledo, this also leaves isfalseDo at 0, isChecked
		// false, isShow 4, and taskid, nextaction, standBy1 and taskInfo null.
		this.id = id;
		this.source = source;
		this.title = title;
		this.content = content;
		this.time = time;
		this.hasAnyFile = hasAnyFile;
		this.fileName = fileName;
		this.hasProcessFinish = hasProcessFinish;
		this.important = important;
	}

	public String getStandBy1() {
		return standBy1;
	}

	public void setStandBy1(String standBy1) {
		this.standBy1 = standBy1;
	}


}
