/*
 * Formats Dates as text with a caller-given pattern.
 */
package com.galroren.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

	/**
	 * Formats with a SimpleDateFormat pattern in the default time zone, e.g. "yyyy-MM-dd HH:mm:ss".
	 * A new format per call, since SimpleDateFormat is not thread-safe.
	 */
	public static String formatDate(Date date, String pattern) {
		// An invalid pattern or a null date makes this throw.
		return new SimpleDateFormat(pattern).format(date);
	}
}
