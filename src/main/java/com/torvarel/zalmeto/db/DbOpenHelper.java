/*
 * Defines the app's SQLite schema: tables plan, duration, achievement and article, with the five
 * columns versionNum, preVersionNum, serverId, uid and isDel added to the first three.
 * SQLiteOpenHelper calls onCreate for a new database and onUpgrade when the stored version is
 * below the version field. onUpgrade does not branch on the old or new version. It tries to add
 * every extra column and skips the ones that already exist, so older plan, duration and
 * achievement tables reach the same column set.
 */
package com.torvarel.zalmeto.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbOpenHelper extends SQLiteOpenHelper {

	private static String name = "gplan.db";
	/**
	 * Raising this number makes existing installs run onUpgrade on the next open; new installs run
	 * only onCreate.
	 */
	private static int version = 10;


	/**
	 * Being volatile lets the double-checked null test in getInstance see a fully built helper
	 * from another thread.
	 */
	private static volatile DbOpenHelper helper;
	public DbOpenHelper(Context context) {
		super(context, name, null, version);
	}
	/**
	 * Lazily builds one shared helper. Only the first call's context is kept, and later contexts
	 * are ignored. The constructor stays public, and DbConnect and DbService each build their own
	 * helper instead.
	 */
	public static DbOpenHelper getInstance(Context context){
		if(helper==null){
			synchronized(DbOpenHelper.class){
				if(helper==null){
					helper = new DbOpenHelper(context);
			    }
			}
		}
		return helper;
	}
	@Override
	public void onCreate(SQLiteDatabase database) {
		// SQLite does not enforce the varchar or int lengths; they only set type affinity.
		database.execSQL("CREATE TABLE  IF NOT EXISTS `plan` ( "
				+ "`id` INTEGER  PRIMARY KEY AUTOINCREMENT, "
				+ "`title` varchar(64) NOT NULL DEFAULT '', "
				+ "`content` varchar(3000) NOT NULL DEFAULT '',"
				+ "`level` int(11) NOT NULL  DEFAULT 1,"
				+ "`addTime` varchar(64) NOT NULL DEFAULT ''"
				+ ")"
		);
		// These ALTERs must run after the plan CREATE. Columns added without a type are untyped,
		// so values are stored as given, with a default of 0. An exception here aborts onCreate,
		// since the helper runs it in a transaction.
		database.execSQL("alter table plan add isFinish DEFAULT 0");
		database.execSQL("alter table plan add toTime DEFAULT 0");
		database.execSQL("alter table plan add remarkType DEFAULT 0");
		database.execSQL("alter table plan add remarkDateTime DEFAULT 0");
		database.execSQL("alter table plan add isRemark DEFAULT 0");
		
		database.execSQL("CREATE TABLE  IF NOT EXISTS `duration` ( "
				+ "`id` INTEGER  PRIMARY KEY AUTOINCREMENT,"
				+ "`plan_id` int(11) NOT NULL  DEFAULT 0,"
				+ "`plan_title` varchar(64) NOT NULL  DEFAULT '',"
				+ "`duration` int(11) NOT NULL  DEFAULT 0,"
				+ "`percent` decimal(10,2) NOT NULL  DEFAULT 0.00,"
				+ " `datetime` varchar(64) NOT NULL DEFAULT ''"
				+ ")"
		);
		
		database.execSQL("CREATE TABLE  IF NOT EXISTS `achievement` ( "
				+ "`id` INTEGER  PRIMARY KEY AUTOINCREMENT,"
				+ "`plan_id` int(11) NOT NULL  DEFAULT 0,"
				+ "`plan_title` varchar(64) NOT NULL  DEFAULT '', "
				+ "`plan_level` int(11) NOT NULL DEFAULT 0, "
				+ "`takeTime` varchar(64) NOT NULL DEFAULT ''"
				+ ")"
		);
		
		// article has no primary key and no NOT NULL rules, so duplicate ids and null values are
		// accepted.
		database.execSQL("CREATE TABLE  IF NOT EXISTS `article` ( "
				+ "`id` INTEGER,"
				+ "`goUrl` varchar(64)  DEFAULT '',"
				+ "`ifMobile`  int(11)  DEFAULT 0, "
				+ "`title` varchar(64) DEFAULT ''"
				+ ")"
		);
		
		// The same five columns go onto plan, duration and achievement, each after its table
		// exists. onUpgrade repeats this list and must be kept in step with it.
		database.execSQL("alter table plan add versionNum DEFAULT 0");
		database.execSQL("alter table plan add preVersionNum DEFAULT 0");
		database.execSQL("alter table plan add serverId DEFAULT 0");
		database.execSQL("alter table plan add uid DEFAULT 0");
		database.execSQL("alter table plan add isDel DEFAULT 0");
		
		database.execSQL("alter table duration add versionNum  DEFAULT 0");
		database.execSQL("alter table duration add preVersionNum DEFAULT 0");
		database.execSQL("alter table duration add serverId DEFAULT 0");
		database.execSQL("alter table duration add uid DEFAULT 0");
		database.execSQL("alter table duration add isDel DEFAULT 0");
		
		database.execSQL("alter table achievement add versionNum DEFAULT 0");
		database.execSQL("alter table achievement add preVersionNum DEFAULT 0");
		database.execSQL("alter table achievement add serverId DEFAULT 0");
		database.execSQL("alter table achievement add uid DEFAULT 0");
		database.execSQL("alter table achievement add isDel DEFAULT 0");
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		// Each ALTER has its own try, so an existing column, which makes SQLite reject the ALTER,
		// is logged and skipped without stopping the rest. For example, a database that already
		// has isFinish through isRemark fails on those five and still gains versionNum through
		// isDel.
		try {
			database.execSQL("alter table plan add isFinish DEFAULT 0");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			database.execSQL("alter table plan add toTime DEFAULT 0");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			database.execSQL("alter table plan add remarkType DEFAULT 0");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			database.execSQL("alter table plan add remarkDateTime DEFAULT 0");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			database.execSQL("alter table plan add isRemark DEFAULT 0");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			database.execSQL("alter table plan add versionNum  DEFAULT 0");
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			database.execSQL("alter table plan add preVersionNum  DEFAULT 0");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			database.execSQL("alter table plan add serverId DEFAULT 0");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			database.execSQL("alter table plan add uid DEFAULT 0");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			database.execSQL("alter table plan add isDel DEFAULT 0");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// No table is created here, so these steps rely on duration and achievement having been
		// made by onCreate.
		try {
			database.execSQL("alter table duration add versionNum DEFAULT 0");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			database.execSQL("alter table duration add preVersionNum  DEFAULT 0");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			database.execSQL("alter table duration add serverId DEFAULT 0");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			database.execSQL("alter table duration add uid DEFAULT 0");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			database.execSQL("alter table duration add isDel DEFAULT 0");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			database.execSQL("alter table achievement add versionNum DEFAULT 0");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			database.execSQL("alter table achievement add preVersionNum  DEFAULT 0");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			database.execSQL("alter table achievement add serverId DEFAULT 0");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		try {
			database.execSQL("alter table achievement add uid DEFAULT 0");
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			database.execSQL("alter table achievement add isDel DEFAULT 0");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
