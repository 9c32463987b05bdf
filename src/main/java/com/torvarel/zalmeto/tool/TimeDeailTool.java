/*
 * Converts between formatted date strings and Unix time in the device's default time zone, with
 * parsed values in whole seconds.
 */
package com.torvarel.zalmeto.tool;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 时间处理工具，时间戳单位为秒（getTimeToDates 传入毫秒）
 */
public class TimeDeailTool {

	/**
	 * "yyyy-MM-dd HH:mm:ss" 转为秒，无法解析时返回0
	 */
	public static long strtimeToLong(String time) {
		return parse("yyyy-MM-dd HH:mm:ss", time);
	}

	/**
	 * "yyyy-MM-dd" 转为秒，无法解析时返回0
	 */
	public static long strShortTimeToLong(String time) {
		return parse("yyyy-MM-dd", time);
	}

	/**
	 * 毫秒转为 "yyyy-MM-dd HH:mm:ss"
	 */
	public static String getTimeToDates(long millis) {
		// Takes milliseconds, unlike the parse helpers, which return seconds.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
	}

	/**
	 * 当前时间 "yyyy-MM-dd HH:mm:ss"
	 */
	public static String getNowTimeToDates() {
		return getTimeToDates(System.currentTimeMillis());
	}

	/**
	 * 当前时间（秒）
	 */
	public static long getNowTime() {
		// Truncates, so 1999 ms counts as 1 s.
		return System.currentTimeMillis() / 1000;
	}

	/**
	 * A new SimpleDateFormat is built on each call, so no formatter state is shared between calls.
	 * Dividing getTime by 1000 turns milliseconds into seconds.
	 */
	private static long parse(String pattern, String time) {
		try {
			return new SimpleDateFormat(pattern).parse(time).getTime() / 1000;
		} catch (ParseException e) {
			e.printStackTrace();
			return 0;
		}
	}
}
