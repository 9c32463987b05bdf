/*
 * Mutable record of an achievement linked to a plan by plan_id, with that plan's title and level
 * stored alongside. Every field has a setter except isDel, so on instances built here isDel reads
 * 0.
 */
package com.torvarel.zalmeto.bean;

/**
 * 成就
 */
public class Achievement {
	private int id;
	private int plan_id;
	/**
	 * String fields start as "" so their getters never return null unless null is passed to a
	 * setter.
	 */
	private String plan_title = "";
	private int plan_level;
	private String takeTime = "";
	private int versionNum;
	private int preVersionNum;
	/**
	 * serverId is held apart from id; each is set on its own, and nothing here keeps them related.
	 */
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

	public int getPlan_level() {
		return plan_level;
	}

	public void setPlan_level(int plan_level) {
		this.plan_level = plan_level;
	}

	public String getTakeTime() {
		return takeTime;
	}

	public void setTakeTime(String takeTime) {
		this.takeTime = takeTime;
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
