/*
 * Mutable record of a plan with a getter and setter for every field; the three string fields start
 * as "" and all numeric ones start at 0.
 */
package com.torvarel.zalmeto.bean;

/**
 * 计划
 */
public class Plan {
	private int id;
	private String title = "";
	private String content = "";
	private int level;
	/**
	 * addTime is text, while toTime and remarkDateTime are long values, so the two kinds of time
	 * cannot be compared directly.
	 */
	private String addTime = "";
	private long toTime;
	/**
	 * remarkType is a long, not an int, in both its field and its accessors.
	 */
	private long remarkType;
	private long remarkDateTime;
	/**
	 * isRemark and isFinish are ints rather than booleans, and this class puts no limit on their
	 * values.
	 */
	private int isRemark;
	private int isFinish;
	/**
	 * versionNum and preVersionNum are separate fields; nothing here keeps one in step with the
	 * other.
	 */
	private int versionNum;
	private int preVersionNum;
	private int serverId;
	private int uid;
	/**
	 * Unlike Achievement and Duration, Plan has a setter for isDel.
	 */
	private int isDel;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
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

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public String getAddTime() {
		return addTime;
	}

	public void setAddTime(String addTime) {
		this.addTime = addTime;
	}

	public long getToTime() {
		return toTime;
	}

	public void setToTime(long toTime) {
		this.toTime = toTime;
	}

	public long getRemarkType() {
		return remarkType;
	}

	public void setRemarkType(long remarkType) {
		this.remarkType = remarkType;
	}

	public long getRemarkDateTime() {
		return remarkDateTime;
	}

	public void setRemarkDateTime(long remarkDateTime) {
		this.remarkDateTime = remarkDateTime;
	}

	public int getIsRemark() {
		return isRemark;
	}

	public void setIsRemark(int isRemark) {
		this.isRemark = isRemark;
	}

	public int getIsFinish() {
		return isFinish;
	}

	public void setIsFinish(int isFinish) {
		this.isFinish = isFinish;
	}

	public int getVersionNum() {
		return versionNum;
	}

	public void setVersionNum(int versionNum) {
		this.versionNum = versionNum;
	}

	public int getPreVersionNum() {
		return preVersionNum;
	}

	public void setPreVersionNum(int preVersionNum) {
		this.preVersionNum = preVersionNum;
	}

	public int getServerId() {
		return serverId;
	}

	public void setServerId(int serverId) {
		this.serverId = serverId;
	}

	public int getUid() {
		return uid;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public int getIsDel() {
		return isDel;
	}

	public void setIsDel(int isDel) {
		this.isDel = isDel;
	}
}
