/*
 * Static helpers around SimpleDateFormat. formatDate and parseDate default to the pattern
 * "yyyyMMdd HH:mm:ss", and formatNow defaults to "yyyyMMddHHmmss". Each call builds a new
 * formatter, so no formatter instance is shared between threads.
 */
package com.welneto.maomao.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils{
	public static String formatNow() {
		return formatNow(null);
	}
	public static String formatNow(String pattern) {
		// A null pattern picks the compact default; for example, 5 minutes past 14:00 gives text
		// ending in "140500".
		SimpleDateFormat format = pattern == null ? new SimpleDateFormat("yyyyMMddHHmmss") : new SimpleDateFormat(pattern);
		return format.format(new Date());
	}

	/**
	 * A null date returns null instead of throwing; BaseInfoVO's constructor relies on this.
	 */
	public static String formatDate(Date date) {
		return date == null ? null : formatDate(date, "yyyyMMdd HH:mm:ss");
	}

	public static String formatDate(Date date, String pattern) {
		return date == null ? null : new SimpleDateFormat(pattern).format(date);
	}
	
	public static Date parseDate(String date, String pattern){
		SimpleDateFormat sdf=new SimpleDateFormat(pattern);
		// SimpleDateFormat 转化为 Date，解析失败时返回当前时间
		 Date d = new Date();
		try {
			d = sdf.parse(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// Callers cannot tell a failed parse from a successful one, since both return a Date.
		return d;
	}
	
	public static Date parseDate(String date) {
		// A null input is caught here and returns null before the two-argument overload runs.
		return date == null ? null : parseDate(date, "yyyyMMdd HH:mm:ss");
	}
}
