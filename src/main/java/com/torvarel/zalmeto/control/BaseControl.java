/*
 * Holds the server URLs and app version strings as shared static fields, and gives each control
 * object its context, a DbOpenHelper and the uid stored in the "userInfo" preferences. The two
 * network checks share getActiveNetworkInfo, and subclasses call isNetworkAvailable before making
 * a request.
 */
package com.torvarel.zalmeto.control;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.synobex.moudel_app_property.config.CommonStrings;
import com.torvarel.zalmeto.StudyPlan.BuildConfig;
import com.torvarel.zalmeto.db.DbOpenHelper;

/**
 * 控制类的基类：服务器地址、版本信息、本地数据库和当前用户
 */
public class BaseControl {
	/**
	 * These are static and not final, and basePath is computed once when the class loads, so
	 * changing baseWebUrl later does not change basePath.
	 */
	public static String baseWebUrl = CommonStrings.SERVER_BASE_IP;
	public static String basePath = baseWebUrl + CommonStrings.TO_INDEX;
	public static String version = BuildConfig.VERSION_NAME;
	public static String versionCode = String.valueOf(BuildConfig.VERSION_CODE);
	public static String appName = com.torvarel.zalmeto.common.CommonStrings.APP_NAME;

	protected Context activity;
	protected DbOpenHelper helper;
	protected SQLiteDatabase database;
	/**
	 * Read once in the constructor, 0 when absent; it follows later logins only when a subclass
	 * reads it again, as CommonUserControler.getuid does.
	 */
	protected int uid;

	public BaseControl(Context activity) {
		this.activity = activity;
		helper = new DbOpenHelper(activity);
		uid = activity.getSharedPreferences("userInfo", Context.MODE_PRIVATE).getInt("uid", 0);
	}

	/**
	 * 是否有可用网络
	 */
	public boolean isNetworkAvailable(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		return info != null && info.isConnected();
	}

	/**
	 * 是否连接了wifi
	 */
	public boolean isWifiConnected(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	private NetworkInfo getActiveNetworkInfo(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager is treated as no network, so both checks then return
		// false.
		return manager == null ? null : manager.getActiveNetworkInfo();
	}
}
