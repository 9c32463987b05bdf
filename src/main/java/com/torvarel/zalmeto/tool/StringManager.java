/*
 * Two string helpers: one strips whitespace, the other counts Han characters.
 */
package com.torvarel.zalmeto.tool;

/**
 * 字符串处理工具
 */
public class StringManager {

	/**
	 * 去除空格、制表符和换行
	 */
	public static String replaceBlank(String str) {
		// \s covers space, tab, newline, carriage return, form feed and vertical tab; null gives
		// "" instead of throwing.
		return str == null ? "" : str.replaceAll("\\s", "");
	}

	/**
	 * 字符串中汉字的个数
	 */
	public int chineseNum(String str) {
		int num = 0;
		for (int i = 0; i < str.length(); i++) {
			if (Character.UnicodeScript.of(str.codePointAt(i)) == Character.UnicodeScript.HAN)
				num++;
		}
		return num;
	}
}
