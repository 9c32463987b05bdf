/*
 * Sends a form-encoded POST on a new thread and reports start, failure or the reply body to the
 * Handler given to the constructor. post stores url and params in fields and starts a thread on
 * this same object, so a second post on one instance overwrites fields that a running request may
 * still read. run builds the body, sends it, treats any status other than 200 as a failure and
 * decodes the reply as UTF-8.
 */
package com.synobex.moudle_app_http.http;

import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * 在后台线程发起POST请求，结果通过Handler返回：
 * what 0 开始，what 1 失败(obj为Exception)，what 2 成功(obj为返回内容)
 */
public class HttpConnectionUtils implements Runnable {
	/**
	 * Milliseconds, used for both the connect and the read timeout, so a stalled request can wait
	 * about 15 s at each stage.
	 */
	private static final int TIMEOUT = 15000;
	private Handler handler;
	private String url;
	private List<NameValuePair> params;

	public HttpConnectionUtils(Handler handler) {
		this.handler = handler;
	}

	public void post(String url, List<NameValuePair> params) {
		this.url = url;
		this.params = params;
		new Thread(this).start();
	}

	@Override
	public void run() {
		// The start message goes out before any work, so the handler sees it even when building
		// the body fails.
		handler.sendMessage(Message.obtain(handler, 0));
		try {
			StringBuilder body = new StringBuilder();
			if (params != null) {
				for (NameValuePair pair : params) {
					// An & goes before every pair but the first, so pairs a=1 and b=2 give
					// a=1&b=2; null or empty params send an empty body.
					if (body.length() > 0)
						body.append('&');
					body.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
							.append(URLEncoder.encode(pair.getValue() == null ? "" : pair.getValue(), "UTF-8"));
				}
			}
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = connection.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			int code = connection.getResponseCode();
			// Any status but 200, including other 2xx codes, is thrown here and reported through
			// the catch as what 1.
			if (code != HttpURLConnection.HTTP_OK)
				throw new Exception("http status " + code + " for " + url);
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream result = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			// Bytes are collected whole and decoded once at the end, so a multi-byte character
			// split across two 4096-byte reads stays intact.
			while ((n = in.read(buffer)) != -1)
				result.write(buffer, 0, n);
			in.close();
			connection.disconnect();
			handler.sendMessage(Message.obtain(handler, 2, result.toString("UTF-8")));
		} catch (Exception e) {
			// Every exception on the way, from encoding, connecting, the status check or reading,
			// arrives as what 1 with the exception as obj.
			handler.sendMessage(Message.obtain(handler, 1, e));
		}
	}
}
