/*
 * Fetches this app's configuration for a tag and reports progress and the parsed JSON reply to a
 * ResponseFromServer. getConfigInfoFromServer stores the tag and the callback in fields, then
 * posts appName and tag through HttpConnectionUtils. The handler reads those same fields when the
 * reply arrives. A second call before the first reply overwrites both fields, so the earlier reply
 * goes to the newer callback with the newer tag.
 */
package com.synobex.moudel_app_property.config;

import android.content.Context;
import android.os.Handler;

import com.synobex.moudel_app_property.config.interf.ResponseFromServer;
import com.synobex.moudel_app_property.config.util.AppUtils;
import com.synobex.moudle_app_http.http.HttpConnectionUtils;
import com.synobex.moudle_app_http.http.HttpHandler;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 从服务器获取应用配置
 */
public class ConfigModule extends MoudleBase {
	private ResponseFromServer responseFromServer;
	private String tag;

	public ConfigModule(Context context) {
		super(context);
	}

	/**
	 * Field initializers run after super(context), so the handler is built with the context
	 * MoudleBase has already stored.
	 */
	private Handler configHandler = new HttpHandler(context) {
		@Override
		protected void failed(String code) {
			responseFromServer.failer();
			responseFromServer.loadingEnd();
		}

		@Override
		protected void succeed(String result) {
			// loadingEnd comes before parsing, so the loading state ends even when the body is not
			// JSON and failer follows.
			responseFromServer.loadingEnd();
			try {
				responseFromServer.finish(new JSONObject(result), tag);
			} catch (JSONException e) {
				e.printStackTrace();
				responseFromServer.failer();
			}
		}
	};

	public void getConfigInfoFromServer(String tag, ResponseFromServer responseFromServer) {
		this.tag = tag;
		this.responseFromServer = responseFromServer;
		if (isNetworkAvailable(context)) {
			responseFromServer.loading();
			List<NameValuePair> params = new ArrayList<>();
			params.add(new BasicNameValuePair("appName", AppUtils.getAppName(context)));
			params.add(new BasicNameValuePair("tag", tag));
			String toPostUrl = CommonStrings.SERVER_BASE_IP + CommonStrings.TO_INDEX + "AppConfig/getConfigInfo";
			new HttpConnectionUtils(configHandler).post(toPostUrl, params);
		} else {
			// Without a network only failer is called; loading and loadingEnd are not.
			responseFromServer.failer();
		}
	}
}
