/*
 * Wraps single SQLite operations: each method opens the database through its own DbOpenHelper,
 * runs one insert, delete, update or query, and closes the database in finally before returning.
 * Failures are logged and become false or an empty result rather than exceptions. Query results
 * come back as maps from column name to string, with SQL nulls turned into empty strings. The
 * database handle is a field shared by all methods, so concurrent calls on one instance share one
 * handle.
 */
package com.torvarel.zalmeto.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DbService {
	private DbOpenHelper helper = null;
	private SQLiteDatabase datebase = null;
	
	public DbService(Context context){
		helper = new DbOpenHelper(context);
	}
	
	public boolean add(String tableName, ContentValues values){
		boolean success = false;
		try {
			datebase = helper.getWritableDatabase();
			// insert returns the new row id, or -1 on failure.
			if(datebase.insert(tableName, null, values) != -1){
				success = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(datebase != null){
				datebase.close();
			}
		}
		return success;
	}
	
	public boolean delete(String tableName, String where, String[] values){
		boolean success = false;
		try {
			datebase = helper.getWritableDatabase();
			// True only when at least one row was removed; a null where deletes every row.
			if(datebase.delete(tableName, where, values)>0){
				success = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(datebase != null){
				datebase.close();
			}
		}
		return success;
	}
	
	public boolean update(String tableName, ContentValues values, String where, String[] valuesArr){
		boolean success = false;
		try {
			datebase = helper.getWritableDatabase();
			// Zero matching rows gives false even though no error occurred.
			if(datebase.update(tableName, values, where, valuesArr)>0){
				success = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(datebase != null){
				datebase.close();
			}
		}
		return success;
	}
	
	
	public Map<String, String> viewInfo(boolean isRepeat,
			String tableName, String selection,
			String[] selectionArgs, String groupBy,
			String having, String orderBy, String limit){
		Map<String, String> reMap = new HashMap<String, String>();
		try{
			datebase = helper.getReadableDatabase();
			// Runs DISTINCT over all columns. Each row writes into the same map, so the result
			// holds the last row's values: rows with id 1 and 2 leave id "2", and no rows gives an
			// empty map.
			Cursor cursor = datebase.query(true, tableName, null, selection, selectionArgs, groupBy, having, orderBy, limit);
			int count = cursor.getColumnCount();
			while(cursor.moveToNext()){
				for(int i=0;i<count;i++){
					String columnName = cursor.getColumnName(i);
					String value = cursor.getString(cursor.getColumnIndex(columnName));
					value = value==null?"":value;
					reMap.put(columnName, value);
				}
			}
			cursor.close();
		}catch(Exception e){e.printStackTrace();}
		finally{
			if(datebase != null){
				datebase.close();
			}
		}
		return reMap;
	}
	
	public List<Map<String, String>> listInfo(boolean isRepeat,
			String tableName, String[] columns, String selection,
			String[] selectionArgs, String groupBy,
			String having, String orderBy, String limit){
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		try{
			datebase = helper.getReadableDatabase();
			Cursor cursor = datebase.query(false, tableName, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
			int count = cursor.getColumnCount();
			while(cursor.moveToNext()){
				// One map per row, keyed by column name; a column name repeated in the result
				// keeps only one entry.
				Map<String, String> map = new HashMap<String, String>();
				for(int i=0;i<count;i++){
					String columnName = cursor.getColumnName(i);
					String value = cursor.getString(cursor.getColumnIndex(columnName));
					value = value==null?"":value;
					map.put(columnName, value);
				}
				list.add(map);
			}
			cursor.close();
		}catch(Exception e){e.printStackTrace();}
		finally{
			if(datebase != null){
				datebase.close();
			}
		}
		return list;
	}
	
	
	public List<Map<String, String>> checkManyDBInfo(String tableName, String where, Context context, String groupBy){
		// Uses a fresh DbService built from the given context rather than this instance, and reads
		// all columns grouped by groupBy.
		DbService databaseService = new DbService(context);
		List<Map<String, String>> list = databaseService.listInfo(false, tableName, null, where, null, groupBy, null, null, null);
		
		return list;
	}
	
	public List<Map<String, String>> getDataBySql(String sql, Context context){
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		try{
			datebase = helper.getReadableDatabase();
			// The SQL runs as given with no bind arguments, so any values must already be written
			// into the text.
			Cursor cursor = datebase.rawQuery(sql, null);
			int count = cursor.getColumnCount();
			while(cursor.moveToNext()){
				Map<String, String> map = new HashMap<String, String>();
				for(int i=0;i<count;i++){
					String columnName = cursor.getColumnName(i);
					String value = cursor.getString(cursor.getColumnIndex(columnName));
					value = value==null?"":value;
					map.put(columnName, value);
				}
				list.add(map);
			}
			cursor.close();
		}catch(Exception e){e.printStackTrace();}
		finally{
			if(datebase != null){
				datebase.close();
			}
		}
		return list;
	}
}
