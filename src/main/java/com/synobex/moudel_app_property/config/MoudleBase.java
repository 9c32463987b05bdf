/*
 * Base for modules: keeps the Context given to the constructor for subclasses and checks
 * connectivity before requests.
 */
package com.synobex.moudel_app_property.config;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 模块的基类
 */
public class MoudleBase {
	protected Context context;

	public MoudleBase(Context context) {
		this.context = context;
	}

	/**
	 * Returns false when there is no ConnectivityManager or no active network; otherwise returns
	 * true only if that network is connected.
	 */
	public boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager == null)
			return false;
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
