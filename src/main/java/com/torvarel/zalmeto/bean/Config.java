/*
 * Stores display and access flags plus a privacy-policy address as plain fields with getters and
 * setters; it reads and acts on nothing itself.
 */
package com.torvarel.zalmeto.bean;

/**
 * 控制显示项目
 * 
 * 1显示关于界面的使用帮助
 * 
 * 2显示关于界面的升级
 * 
 * 3显示关于界面关于我们
 * 
 * 4显示关于登录
 * 
 * 5显示登录界面和返回按钮
 * 
 * 6显示关于界面的设置
 * 
 */
public class Config {
	/*
	 * 1显示关于界面的使用帮助
	 */
	private int oneShow = 1;
	/*
	 * 2显示关于界面的升级
	 */
	private int twoShow = 1;
	/*
	 * 3显示关于界面关于我们
	 */
	private int threeShow = 0;
	/*
	 * 4显示关于界面登出
	 */
	private int fourShow = 1;
	/*
	 * 5显示登录界面和返回按钮
	 */
	private int fiveShow = 0;
	
	/*
	 * 6显示关于界面的设置
	 */
	private int sixShow = 1;
	/*
	 * 7一直可以使用
	 */
	private int alwaysCanUse = 0;
	/*
	 * 隐私政策
	 */
	private String privacyUrl = "http://blog.example/index.php?s=/Index/articleDetail/aid/268/ifMobile/5";
	
	/*
	 * 8帐号设置和退出登录
	 */
	private int toAccountFlag;

	/**
	 * The show flags start at 1 for the first, second, fourth and sixth items and at 0 for the
	 * third and fifth; the setters take any int unchecked.
	 */
	public int getOneShow() {
		return oneShow;
	}

	public void setOneShow(int oneShow) {
		this.oneShow = oneShow;
	}

	public int getTwoShow() {
		return twoShow;
	}

	public void setTwoShow(int twoShow) {
		this.twoShow = twoShow;
	}

	public int getThreeShow() {
		return threeShow;
	}

	public void setThreeShow(int threeShow) {
		this.threeShow = threeShow;
	}

	public int getFourShow() {
		return fourShow;
	}

	public void setFourShow(int fourShow) {
		this.fourShow = fourShow;
	}

	public int getFiveShow() {
		return fiveShow;
	}

	public void setFiveShow(int fiveShow) {
		this.fiveShow = fiveShow;
	}

	public int getSixShow() {
		return sixShow;
	}

	public void setSixShow(int sixShow) {
		this.sixShow = sixShow;
	}


	public int getAlwaysCanUse() {
		return alwaysCanUse;
	}

	public void setAlwaysCanUse(int alwaysCanUse) {
		this.alwaysCanUse = alwaysCanUse;
	}

	/**
	 * toAccountFlag has no initializer, so it reads 0 until setToAccountFlag is called.
	 */
	public int getToAccountFlag() {
		return toAccountFlag;
	}

	public void setToAccountFlag(int toAccountFlag) {
		this.toAccountFlag = toAccountFlag;
	}

	/**
	 * Returns the built-in address until setPrivacyUrl replaces it.
	 */
	public String getPrivacyUrl() {
		return privacyUrl;
	}

	public void setPrivacyUrl(String privacyUrl) {
		this.privacyUrl = privacyUrl;
	}
	
	

}
