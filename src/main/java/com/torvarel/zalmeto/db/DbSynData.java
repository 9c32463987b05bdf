/*
 * Holds one table's sync payload, which Gson serializes for the upload request. The two id fields
 * hold comma-joined serverIds with a trailing comma, and they default to "" so an unset field is
 * sent as empty. The add and update lists hold column maps from the local table. The type
 * parameter is never used by the class.
 */
package com.torvarel.zalmeto.db;

import java.util.ArrayList;
import java.util.List;

/**数据与服务器同步的数据包装类
 * 
 *
 * @param <T>
 */
public class DbSynData<T> {
	private String tableName;
	private String delServeIdList = "";
	private String dontNeedSynServeIdList = "";
	private List addList = new ArrayList();
	private List updateList = new ArrayList();
	public DbSynData(String tableName) {
		this.tableName = tableName;
	}
	public String getTableName() {
		return tableName;
	}
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}
	public String getDelServeIdList() {
		return delServeIdList;
	}
	public void setDelServeIdList(String delServeIdList) {
		this.delServeIdList = delServeIdList;
	}
	public void setDontNeedSynServeIdList(String dontNeedSynServeIdList) {
		this.dontNeedSynServeIdList = dontNeedSynServeIdList;
	}
	public List getAddList() {
		return addList;
	}
	public void setAddList(List addList) {
		this.addList = addList;
	}
	public List getUpdateList() {
		return updateList;
	}
	public void setUpdateList(List updateList) {
		this.updateList = updateList;
	}
	public String getDontNeedSynServeIdList() {
		return dontNeedSynServeIdList;
	}
}
