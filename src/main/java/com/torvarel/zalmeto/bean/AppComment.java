/*
 * Serializable comment record. id, nickName and time have getters but no setters, so an instance
 * built here reads 0, "" and 0 for them; toaid, fromUid and content can be set.
 */
package com.torvarel.zalmeto.bean;

import java.io.Serializable;

/**
 * 评论
 */
public class AppComment implements Serializable {
	private int id;
	private int toaid;
	private int fromUid;
	private String nickName = "";
	private String content = "";
	private long time;

	public int getId() {
		return id;
	}

	public int getToaid() {
		return toaid;
	}

	public void setToaid(int toaid) {
		this.toaid = toaid;
	}

	public int getFromUid() {
		return fromUid;
	}

	public void setFromUid(int fromUid) {
		this.fromUid = fromUid;
	}

	public String getNickName() {
		return nickName;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public long getTime() {
		return time;
	}
}
