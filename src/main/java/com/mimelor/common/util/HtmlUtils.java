package com.mimelor.common.util;

import java.util.Map;

/**
 *  Html编码工具类
 *
 */
public class HtmlUtils {
	private static String NBSP = "&nbsp;";

	/**
	 * 替换字符串中的指定子串
	 * @param str 待处理字符串
	 * @param token 被替换的子串
	 * @param replacement 替换成的字符串
	 * @return 替换后的字符串
	 */
	private static String replaceToken(String str, String token,
			String replacement) {
		// Returns str unchanged for null or empty str or token, or for a null replacement. Matches
		// do not overlap and are taken left to right, so "aaa" with token "aa" becomes replacement
		// + "a".
		if (str == null || str.length() == 0) {
			return str;
		}
		if (token == null || token.length() == 0) {
			return str;
		}
		if (replacement == null) {
			return str;
		}
		StringBuffer buf = new StringBuffer();
		int pos = 0;
		int end = 0;
		int len = token.length();
		while ((end = (str.indexOf(token, pos))) >= 0) {
			buf.append(str.substring(pos, end));
			buf.append(replacement);
			pos = end + len;
		}
		if (pos < str.length()) {
			buf.append(str.substring(pos));
		}
		return buf.toString();
	}

	/**
	 * 转换时间格式
				 * @details <li>将yyyy-MM-dd的格式转化为yyyy年MM月dd日</li>
	 * @param date 待转换时间
	 * @return 转换后的时间
	 *
	 */
	public static String convertChinaFormat(String date) {
		// Parts are not zero-padded, so month "05" prints as 5. Parts that cannot be parsed print
		// as 0.
		int[] part = parseDate(date);
		return part[0] + "年" + part[1] + "月" + part[2] + "日";
	}

				/**
				 * Escapes the five HTML-special characters and turns '\n' into <br>. '\r' is
				 * dropped so CRLF gives a single <br>. Null gives "".
				 */
				public static String filterForText(String result) {
		if (result == null)
	        	return "";
		char[] content = new char[result.length()];
		result.getChars(0, result.length(), content, 0);
		
		StringBuffer out = new StringBuffer(content.length + 50);
		for (int i = 0; i < content.length; i++) {
			switch (content[i]) {
				case '\n':
				out.append("<br>");
				break;
			case '<':
				out.append("&lt;");
				break;
			case '>':
				out.append("&gt;");
				break;
			case '&':
				out.append("&amp;");
				break;
			case '"':
				out.append("&quot;");
				break;
			case '\'':
				out.append("&#39;");
				break;
			case '\r':
				break;

			default:
				out.append(content[i]);
			}
		}
		return out.toString();
	}

				/**
				 * Any non-null value except "0" and "&nbsp;" counts as checked. "&nbsp;" is the
				 * placeholder getHtmlString returns for blank fields.
				 */
				public static String getCheckedStr(String fieldValue) {
		String result;
		if (fieldValue != null) {
			if (fieldValue.equals("0")) {
				result = "";
			} else {
			if (fieldValue.equals("&nbsp;"))
				result = "";
			else
				result = "checked";
			}
		} else {
			result = "";
		}
		return result;
	}

	public static String getChinaFormat(Map hash, String fieldName) {
		if ((hash == null) || (hash.get(fieldName) == null))
			return "";
		return convertChinaFormat((String)hash.get(fieldName));
	}

			/**
			 * Missing or blank values become "&nbsp;" so an empty table cell still renders.
			 */
			public static String getHtmlString(Map hash, String fieldName) {
		if ((hash == null) || (hash.get(fieldName) == null))
			return NBSP;
		String result = hash.get(fieldName).toString().trim();
		if ((result == null) || (result.length() <= 0)) {
			return NBSP;
		}
		result = filterForText(result);
		return result;
	}

				/**
				 * Escapes for a quoted JavaScript literal. '/' is escaped so a value containing
				 * "</script>" cannot end the script block. '\r' is dropped.
				 */
				public static String getScriptString(Map hash, String fieldName) {
		if ((hash == null) || (hash.get(fieldName) == null))
			return "";
		String str = hash.get(fieldName).toString();

		char[] content = new char[str.length()];
		str.getChars(0, str.length(), content, 0);

		StringBuffer out = new StringBuffer(content.length + 50);
		for (int i = 0; i < content.length; i++) {
			switch (content[i]) {
				case '\n':
				out.append("\\n");
				break;
			case '\\':
				out.append("\\\\");
				break;
			case '/':
				out.append("\\/");
				break;
			case '"':
				out.append("\\\"");
				break;
			case '\'':
				out.append("\\'");
				break;
			case '\r':
				break;

			default:
				out.append(content[i]);
			}
		}
		return out.toString();
	}

			public static String getString(Map hash, String fieldName) {
		if (hash == null)
			return "";
		String result = (String)hash.get(fieldName);
		if ((result == null) || (result.length() <= 0)) {
			return "";
		}
		return result;
	}

				/**
				 * The value is trimmed before escaping. Missing or blank values give "".
				 */
				public static String getTextString(Map hash, String fieldName) {
		if ((hash == null) || (hash.get(fieldName) == null))
			return "";
		String result = hash.get(fieldName).toString().trim();
		if ((result == null) || (result.length() <= 0)) {
			return "";
		}
		result = filterForText(result);
		return result;
	}

	
	/**
	 * 从yyyy-MM-dd HH:mm:ss的格式中取HH:mm:ss中的HH:mm
	 * @param hash 待处理的MAP
	 * @param fieldName 待处理的字段名
	 * @return 时间
	 *
	 */
	public static String getTimeStameString(Map hash, String fieldName) {
		// Returns the text from the first space up to the second colon, so "yyyy-MM-dd HH:mm:ss"
		// gives " HH:mm" with its leading space, and a value without a space is read from its
		// start. With fewer than two colons the whole value comes back.
		if ((hash == null) || (hash.get(fieldName) == null))
			return "";
		String result = hash.get(fieldName).toString();
		if (result == null || result.length() <= 0) {
			return "";
		}
		int indexStart = result.indexOf(" ");
		int indexEnd = 0;
		if (((indexEnd = result.indexOf(":")) > 0)
				&& ((indexEnd = result.indexOf(":", indexEnd + 1)) > 0)) {
			return result.substring(Math.max(indexStart, 0), indexEnd);
		}
		return result;
	}

	/**
	 * Cuts at the second colon, so "yyyy-MM-dd HH:mm:ss" gives "yyyy-MM-dd HH:mm".
	 */
	public static String getTimeString(Map hash, String fieldName) {
		if ((hash == null) || (hash.get(fieldName) == null))
			return "";
		String result = hash.get(fieldName).toString();
		if (result == null || result.length() <= 0) {
			return "";
		}
		int indexEnd = 0;
		if (((indexEnd = result.indexOf(":")) > 0)
				&& ((indexEnd = result.indexOf(":", indexEnd + 1)) > 0)) {
			return result.substring(0, indexEnd);
		}
		return result;
	}

				/**
				 * Accepts '-', '.' or '/' as the separator, with '.' checked first. Null or empty
				 * input gives {0,0,0}. On a NumberFormatException or a missing part, parts parsed
				 * before it keep their values and the rest stay 0.
				 */
				protected static int[] parseDate(String dateTime) {
		if (dateTime == null || dateTime.length() == 0) {
			return new int[3];
		}

		int year = 0;
		int month = 0;
		int day = 0;

		if (dateTime.indexOf(".") != -1) {
			dateTime = dateTime.replaceAll("\\.", "-");
		} else if (dateTime.indexOf("/") != -1) {
					dateTime = dateTime.replaceAll("/", "-");
		}

		try {
			String[] dateTimeA = dateTime.split("-");
	
			year = Integer.parseInt(dateTimeA[0]);
			month = Integer.parseInt(dateTimeA[1]);
			day = Integer.parseInt(dateTimeA[2]);
		} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {

		}
		int[] result = new int[3];
		result[0] = year;
		result[1] = month;
		result[2] = day;

		return result;
	}
}
