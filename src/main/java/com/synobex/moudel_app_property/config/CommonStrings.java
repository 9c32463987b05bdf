/*
 * Shared constants. ConfigModule builds its request URL as SERVER_BASE_IP plus TO_INDEX plus a
 * route such as AppConfig/getConfigInfo.
 */
package com.synobex.moudel_app_property.config;

public class CommonStrings {
	/**
	 * 服务器地址：所有请求地址都由此开始（BaseControl.baseWebUrl、basePath 也取自这里），指向本机的服务
	 */
	public static final String SERVER_BASE_IP = "http://127.0.0.1:18080";
	public static final String TO_INDEX = "/index.php/";
	public static final String SERVER_ACTION = "Goods";
	public static final int ACTIVITY_REQUEST_CODE = 100;
}
