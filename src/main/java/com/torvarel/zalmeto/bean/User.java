/*
 * Mutable holder for one account's profile, counters and server-supplied flags, with one getter
 * and one setter per field and no logic of its own. ObjectSaveSharedPre.userSave reads it field by
 * field into SharedPreferences. That method builds the two icon URLs itself from userIcon and
 * userIconS and does not read the userIconUrl fields here. A field that is never set keeps the
 * default declared beside it.
 */
package com.torvarel.zalmeto.bean;

public class User {
	/**
	 * Starts at 0 and is saved by userSave under the key "flowerNum".
	 */
	private int flowerNum=0;
	public int getFlowerNum() {
		return flowerNum;
	}

	public void setFlowerNum(int flowerNum) {
		this.flowerNum = flowerNum;
	}


	private String nickName;
	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	private String userIcon;
	public String getUserIcon() {
		return userIcon;
	}

	public void setUserIcon(String userIcon) {
		this.userIcon = userIcon;
	}

	private String userIconUrl;
	public String getUserIconUrl() {
		return userIconUrl;
	}

	public void setUserIconUrl(String userIconUrl) {
		this.userIconUrl = userIconUrl;
	}
	private String userIconS;
	public String getUserIconS() {
		return userIconS;
	}

	public void setUserIconS(String userIconS) {
		this.userIconS = userIconS;
	}
	
	private String userIconSUrl;
	public String getUserIconSUrl() {
		return userIconSUrl;
	}

	public void setUserIconSUrl(String userIconSUrl) {
		this.userIconSUrl = userIconSUrl;
	}

	/**
	 * Defaults to -1 rather than 0, and userSave saves it unchanged as an int.
	 */
	private int sex=-1;
	
	
	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	private int age=0;
	
	public int getAge() {
		return age;
	}

	public void setAge(int age) {
		this.age = age;
	}

	/**
	 * userSave compares this value with the previously stored "loveMsgNum" to decide whether
	 * "imgUserCircleShow" is set. It also writes the value a second time under "trueLoveMsgNum".
	 */
	private int loveMsgNum=0;
	
	public int getLoveMsgNum() {
		return loveMsgNum;
	}

	public void setLoveMsgNum(int loveMsgNum) {
		this.loveMsgNum = loveMsgNum;
	}

	private int uid;


	public int getUid() {
		return uid;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}
	

	private String userName;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
		
	
	/**
	 * Holds the password as a plain String; userSave does not write this field to preferences.
	 */
	private String userPsw;
	
	public String getUserPsw() {
		return userPsw;
	}

	public void setUserPsw(String userPsw) {
		this.userPsw = userPsw;
	}

	
	/**
	 * userSave stores this value under the key "beMonitorCode", not under the field's own name.
	 */
	private String beMonitorUser;
	
	public String getBeMonitorUser() {
		return beMonitorUser;
	}

	public void setBeMonitorUser(String beMonitorUser) {
		this.beMonitorUser = beMonitorUser;
	}

	/**
	 * ifActiviate and ifPay both default to false and are saved as booleans.
	 */
	private boolean ifActiviate;

	private boolean ifPay;
	
	public boolean isIfActiviate() {
		return ifActiviate;
	}

	public void setIfActiviate(boolean ifActiviate) {
		this.ifActiviate = ifActiviate;
	}

	public boolean isIfPay() {
		return ifPay;
	}

	public void setIfPay(boolean ifPay) {
		this.ifPay = ifPay;
	}

	/**
	 * This is an int, but userSave stores it with putLong, so readers of that key must use
	 * getLong.
	 */
	private int toTime=0;

	public int getToTime() {
		return toTime;
	}

	public void setToTime(int toTime) {
		this.toTime = toTime;
	}

	private String driverCode;


	public String getDriverCode() {
		return driverCode;
	}

	public void setDriverCode(String driverCode) {
		this.driverCode = driverCode;
	}

	/**
	 * Narrowed to float when saved, so a value with more digits than a float holds comes back
	 * rounded.
	 */
	private double gold;
	
	public double getGold() {
		return gold;
	}

	public void setGold(double gold) {
		this.gold = gold;
	}

	/**
	 * goToWebUrl and guideUrl default to an empty string rather than null, so saving an untouched
	 * User writes "" for both.
	 */
	private String goToWebUrl="";
	
	public String getGoToWebUrl() {
		return goToWebUrl;
	}

	public void setGoToWebUrl(String goToWebUrl) {
		this.goToWebUrl = goToWebUrl;
	}

	
	/**
	 * A string flag that defaults to "1" and is saved with putString.
	 */
	private String isShowMore="1";

	public String getIsShowMore() {
		return isShowMore;
	}

	public void setIsShowMore(String isShowMore) {
		this.isShowMore = isShowMore;
	}

	
	private String guideUrl="";
	
	public String getGuideUrl() {
		return guideUrl;
	}

	public void setGuideUrl(String guideUrl) {
		this.guideUrl = guideUrl;
	}

	/**
	 * An int flag with a default of 1, not a boolean.
	 */
	private int ifFirstPay=1;
	
	public int getIfFirstPay() {
		return ifFirstPay;
	}

	public void setIfFirstPay(int ifFirstPay) {
		this.ifFirstPay = ifFirstPay;
	}

	//收藏数量
	private int collectNum;
	/**
	 * orderNum and collectNum are both saved under their own field names.
	 */
	private int orderNum;
	
	public int getCollectNum() {
		return collectNum;
	}

	public void setCollectNum(int collectNum) {
		this.collectNum = collectNum;
	}

	public int getOrderNum() {
		return orderNum;
	}

	public void setOrderNum(int orderNum) {
		this.orderNum = orderNum;
	}
	
	
	
	
}
