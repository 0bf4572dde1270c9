/*
 * Static string helpers: joining list elements with a separator, and re-reading GBK bytes as
 * ISO-8859-1.
 */
package com.mimelor.common.util;

import java.io.UnsupportedEncodingException;
import java.util.List;

/**
 * 字符串工具类
 */
public class StringUtils {

	/**
	 * 以separator连接列表中各元素的文本
	 */
	public static String StringArrayToString(List list, String separator) {
		// Each element goes through StringBuffer.append(Object), so a null element becomes the
		// text null. An empty list yields an empty string, and [a, b] with "," yields a,b.
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < list.size(); i++) {
			if (i > 0) {
				result.append(separator);
			}
			result.append(list.get(i));
		}
		return result.toString();
	}

	/**
	 * 将GBK文本的字节按ISO-8859-1重新读出，用于HTTP头
	 */
	public static String gb2iso(String text) throws UnsupportedEncodingException {
		if (text == null) {
			return null;
		}
		// Each GBK byte becomes one char, so a Chinese character of two GBK bytes turns into two
		// chars.
		return new String(text.getBytes("GBK"), "ISO-8859-1");
	}
}
