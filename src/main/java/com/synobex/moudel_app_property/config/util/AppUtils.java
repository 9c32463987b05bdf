/*
 * Reads the app's display label from the package manager; ConfigModule sends it as the appName
 * parameter.
 */
package com.synobex.moudel_app_property.config.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public class AppUtils {
	/**
	 * 应用名称（清单中的 label）
	 */
	public static String getAppName(Context context) {
		ApplicationInfo info = context.getApplicationInfo();
		// getApplicationLabel returns a CharSequence, so it is converted with toString.
		return context.getPackageManager().getApplicationLabel(info).toString();
	}
}
