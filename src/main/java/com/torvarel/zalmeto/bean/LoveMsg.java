/*
 * Record of a message with a flower count, sent from one user to another, plus the sender's
 * display details. Only toUid, message and flowerNum have setters, so on instances built here
 * every other field keeps its start value: 0 for numbers and "" for strings.
 */
package com.torvarel.zalmeto.bean;

/**
 * 爱心留言
 */
public class LoveMsg {
	private int id;
	private int fromUid;
	private int toUid;
	private String message = "";
	private int flowerNum;
	private long addTime;
	private String nickName = "";
	/**
	 * Three icon strings are kept side by side; none is derived from another here.
	 */
	private String userIcon = "";
	private String userIconS = "";
	private String userIconSUrl = "";
	private int sex;
	private int age;
	private int ifFirstPay;

	public int getId() {
		return id;
	}

	public int getFromUid() {
		return fromUid;
	}

	public int getToUid() {
		return toUid;
	}

	public void setToUid(int toUid) {
		this.toUid = toUid;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public int getFlowerNum() {
		return flowerNum;
	}

	public void setFlowerNum(int flowerNum) {
		this.flowerNum = flowerNum;
	}

	public long getAddTime() {
		return addTime;
	}

	public String getNickName() {
		return nickName;
	}

	public String getUserIcon() {
		return userIcon;
	}

	public String getUserIconS() {
		return userIconS;
	}

	public String getUserIconSUrl() {
		return userIconSUrl;
	}

	public int getSex() {
		return sex;
	}

	public int getAge() {
		return age;
	}

	public int getIfFirstPay() {
		return ifFirstPay;
	}
}
