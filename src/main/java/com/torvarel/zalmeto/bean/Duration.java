/*
 * Mutable record of a duration and a percent for one plan and one datetime text, with the plan's
 * id and title copied in. Every field has a setter except isDel, which therefore reads 0 on
 * instances built here.
 */
package com.torvarel.zalmeto.bean;

/**
 * 计划每天的时长记录
 */
public class Duration {
	private int id;
	private int plan_id;
	private String plan_title = "";
	/**
	 * duration is an int and percent a float; nothing in this class checks their ranges or derives
	 * one from the other.
	 */
	private int duration;
	private float percent;
	/**
	 * The date and time are kept as text, starting as "".
	 */
	private String datetime = "";
	private int versionNum;
	private int preVersionNum;
	private int serverId;
	private int uid;
	private int isDel;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getPlan_id() {
		return plan_id;
	}

	public void setPlan_id(int plan_id) {
		this.plan_id = plan_id;
	}

	public String getPlan_title() {
		return plan_title;
	}

	public void setPlan_title(String plan_title) {
		this.plan_title = plan_title;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public float getPercent() {
		return percent;
	}

	public void setPercent(float percent) {
		this.percent = percent;
	}

	public String getDatetime() {
		return datetime;
	}

	public void setDatetime(String datetime) {
		this.datetime = datetime;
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
}
