/*
 * Opens the app's SQLite database for writing when constructed, creating or upgrading its schema
 * as needed, and keeps it for subclasses.
 */
package com.torvarel.zalmeto.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class DbConnect {
	protected Context context =null;
	protected DbOpenHelper dbHelper = null;
	protected SQLiteDatabase datebase = null;
	
	public DbConnect(Context activity){
		context = activity;
		dbHelper = new DbOpenHelper(activity);
		datebase = dbHelper.getWritableDatabase();
	}
	
}
