/*
 * Serializable record of one user-posted share: its text, one picture in two sizes, a like count,
 * a time value and the poster's profile fields. It also carries a list of attached comments.
 * Comments are appended through addComment into a raw ArrayList created with the object.
 * getAppCommonList returns that same list object, so anything added through it shows up in the
 * share. Most other fields keep their declared defaults until a setter runs.
 */
package com.torvarel.zalmeto.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class UserShare implements Serializable{
	
	/**
	 * The list is raw-typed, so readers must cast its elements; in this class only addComment puts
	 * AppComment objects into it.
	 */
	public ArrayList getAppCommonList() {
		return appCommonList;
	}

	/**
	 * Defaults to "" so the getter returns null only if a caller explicitly sets null.
	 */
	private String commentAreaText="";
	
	

	

	public String getCommentAreaText() {
		return commentAreaText;
	}

	public void setCommentAreaText(String commentAreaText) {
		this.commentAreaText = commentAreaText;
	}

	/**
	 * Appends at the end, so comments keep the order they were added. Duplicates are not checked,
	 * and a null argument is stored as it is.
	 */
	public void addComment(AppComment appComment){
		appCommonList.add(appComment);
	}

	private int ifFirstPay=1;

	public int getIfFirstPay() {
		return ifFirstPay;
	}

	public void setIfFirstPay(int ifFirstPay) {
		this.ifFirstPay = ifFirstPay;
	}
	
	/**
	 * toSid defaults to 0.
	 */
	private int toSid=0;
	
	public int getToSid() {
		return toSid;
	}

	public void setToSid(int toSid) {
		this.toSid = toSid;
	}

	private String userName="";
	

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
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
	
	private String userIconS;
	public String getUserIconS() {
		return userIconS;
	}

	public void setUserIconS(String userIconS) {
		this.userIconS = userIconS;
	}

	/**
	 * id, uid, content and loveNum start at 0 or "". pic1, pic1S and every URL field start as
	 * null.
	 */
	private int id=0;
	private int uid=0;
	private String content="";
	private int loveNum=0;
	private String pic1;
	private String pic1S;
	/**
	 * An int, so whatever time unit it holds must fit in 32 bits.
	 */
	private int addTime;
	
	private String userIconUrl;
	private String userIconSUrl;
	private String pic1Url;
	private String pic1SUrl;
	
	/**
	 * Created eagerly, so addComment works on a new instance with no setup.
	 */
	private ArrayList appCommonList = new ArrayList();
	
	
	
	
	

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getUid() {
		return uid;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getLoveNum() {
		return loveNum;
	}

	public void setLoveNum(int loveNum) {
		this.loveNum = loveNum;
	}



	public String getPic1() {
		return pic1;
	}

	public void setPic1(String pic1) {
		this.pic1 = pic1;
	}

	public String getPic1S() {
		return pic1S;
	}

	/**
	 * The parameter pic1s differs from the field pic1S only in case, so no this prefix is needed
	 * to assign the field.
	 */
	public void setPic1S(String pic1s) {
		pic1S = pic1s;
	}

	public int getAddTime() {
		return addTime;
	}

	public void setAddTime(int addTime) {
		this.addTime = addTime;
	}

	public String getUserIconUrl() {
		return userIconUrl;
	}

	public void setUserIconUrl(String userIconUrl) {
		this.userIconUrl = userIconUrl;
	}

	public String getUserIconSUrl() {
		return userIconSUrl;
	}

	public void setUserIconSUrl(String userIconSUrl) {
		this.userIconSUrl = userIconSUrl;
	}

	public String getPic1Url() {
		return pic1Url;
	}

	public void setPic1Url(String pic1Url) {
		this.pic1Url = pic1Url;
	}

	public String getPic1SUrl() {
		return pic1SUrl;
	}

	public void setPic1SUrl(String pic1SUrl) {
		this.pic1SUrl = pic1SUrl;
	}
	
	
}
