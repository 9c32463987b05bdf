/*
 * Callbacks through which a module reports a request's start, its parsed JSON result with the tag,
 * a failure, and the end.
 */
package com.synobex.moudel_app_property.config.interf;

import org.json.JSONObject;

/**
 * 服务器请求回调
 */
public interface ResponseFromServer {
	void loading();

	void finish(JSONObject resJSON, String tag);

	void failer();

	void loadingEnd();
}
