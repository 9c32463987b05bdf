/*
 * Serializable record of a resource's display name, file name, download link and ifFree flag. It
 * has getters only, so an instance built here holds 0 and empty strings.
 */
package com.torvarel.zalmeto.bean;

import java.io.Serializable;

/**
 * 学习资源
 */
public class Resource implements Serializable {
	private int id;
	private String showName = "";
	private String fileName = "";
	private String downUrl = "";
	private int ifFree;

	public int getId() {
		return id;
	}

	public String getShowName() {
		return showName;
	}

	public String getFileName() {
		return fileName;
	}

	public String getDownUrl() {
		return downUrl;
	}

	public int getIfFree() {
		return ifFree;
	}
}
