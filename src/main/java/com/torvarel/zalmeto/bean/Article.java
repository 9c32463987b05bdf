/*
 * Mutable record of an article's id, title, link and ifMobile flag; title and goUrl start as ""
 * instead of null.
 */
package com.torvarel.zalmeto.bean;

/**
 * 文章
 */
public class Article {
	private int id;
	private String title = "";
	private String goUrl = "";
	private int ifMobile;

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

	public String getGoUrl() {
		return goUrl;
	}

	public void setGoUrl(String goUrl) {
		this.goUrl = goUrl;
	}

	public int getIfMobile() {
		return ifMobile;
	}

	public void setIfMobile(int ifMobile) {
		this.ifMobile = ifMobile;
	}
}
