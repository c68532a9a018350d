/*
 * Static text helpers: date formatting, phone, email and all-Chinese pattern checks, and a
 * three-level password strength.
 */
package com.ixberix.cmaflashcard.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

/**
 * 文本工具类
 */
public class TextUtil {

	/** 昵称中不允许出现的字符 */
	public static final String[] ILLEGALCHAR = { " ", "'", "\"", "<", ">",
			"&", "\\", "/", "%", ";", "=", "?", "#" };

	/** 日期格式：2014-05-20 13:45 */
	public static String getDateString(long time) {
		// A new formatter is made on each call, because SimpleDateFormat is not thread-safe; it
		// uses the device's default time zone.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		return format.format(new Date(time));
	}

	/** 11 位手机号，1 开头 */
	public static boolean isCellphone(String text) {
		// Pattern.matches requires the whole string to match: 11 digits, the first 1 and the
		// second 3 to 9. "13800138000" passes.
		return Pattern.matches("^1[3-9]\\d{9}$", text);
	}

	public static boolean isEmail(String text) {
		return Pattern.matches("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$", text);
	}

	/** 全部为汉字 */
	public static boolean isTextChinese(String text) {
		return Pattern.matches("^[\\u4e00-\\u9fa5]+$", text);
	}

	/**
	 * 密码强度：数字、字母、其他字符中含一类为弱，两类为中，三类为强；
	 * 与 R.string.weak、normal、strong 相同
	 */
	public static String checkPassword(String password) {
		// Counts how many of three classes appear. "demo123" has digits and letters, 2, giving
		// "中"; "new!pass1" adds "!", 3, giving "强"; an empty string counts 0 and gives "弱".
		int kinds = 0;
		if (Pattern.compile("\\d").matcher(password).find()) {
			kinds++;
		}
		if (Pattern.compile("[a-zA-Z]").matcher(password).find()) {
			kinds++;
		}
		if (Pattern.compile("[^a-zA-Z\\d]").matcher(password).find()) {
			kinds++;
		}
		if (kinds >= 3) {
			return "强";
		} else if (kinds == 2) {
			return "中";
		}
		return "弱";
	}
}
