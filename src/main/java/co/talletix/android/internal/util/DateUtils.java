/*
 * Formats times for JSON request bodies, such as the redeem Time. Building a new formatter per
 * call means no formatter is shared between threads, and Locale.US keeps the digits ASCII.
 */
package co.talletix.android.internal.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class DateUtils {

	private DateUtils() {
	}

	/**
	 * ISO 8601 in UTC, whatever the device's locale and zone: for example "2026-12-15T19:40:48Z".
	 */
	public static String getFormattedDateString(Date date) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(date);
	}
}
