package kd.macc.cad.common.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date helpers of the reports.
 */
public class DateUtils {

	/** Pattern that {@link #parseDate(String)} tries first. */
	private static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

	/** Pattern that {@link #parseDate(String)} falls back to. */
	private static final String DATE_PATTERN = "yyyy-MM-dd";

	/**
	 * The expiry date of records that never expire: 2999-12-31 00:00:00. Base data such as account
	 * tables carry it as their end date while they are in use.
	 */
	private static final String DEFAULT_EXP_DATE = "2999-12-31";

	private DateUtils() {
	}

	/** Formats a date with a {@link SimpleDateFormat} pattern; a null date gives null. */
	public static String formatDate(Date date, String pattern) {
		if (date == null) {
			return null;
		}
		// A new SimpleDateFormat per call, since one instance must not be shared across threads;
		// the JVM's default time zone and locale apply.
		return new SimpleDateFormat(pattern).format(date);
	}

	/**
	 * Parses "yyyy-MM-dd HH:mm:ss" or, failing that, "yyyy-MM-dd". Null or blank gives null; any
	 * other text that fits neither pattern throws {@link IllegalArgumentException}.
	 */
	public static Date parseDate(String text) {
		if (text == null || text.trim().isEmpty()) {
			return null;
		}
		String value = text.trim();
		// The longer pattern must come first: parse ignores trailing text, so "yyyy-MM-dd" alone
		// would read "2026-11-30 10:00:00" as midnight.
		for (String pattern : new String[] {DATE_TIME_PATTERN, DATE_PATTERN}) {
			SimpleDateFormat format = new SimpleDateFormat(pattern);
			// Non-lenient, so "2026-02-30" is rejected instead of rolling over into March.
			format.setLenient(false);
			try {
				return format.parse(value);
			} catch (ParseException e) {
				// try the next pattern
			}
		}
		throw new IllegalArgumentException("Not a date: " + text);
	}

	/** The same day at 00:00:00.000; null gives null. */
	public static Date getDayStartTime(Date date) {
		if (date == null) {
			return null;
		}
		// Midnight in the JVM's default time zone, not UTC.
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}

	/** The same day at 23:59:59.999; null gives null. */
	public static Date getDayEndTime(Date date) {
		if (date == null) {
			return null;
		}
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 59);
		cal.set(Calendar.SECOND, 59);
		// With 999 ms this is the last instant of the day, so a "<=" filter on it takes in the
		// whole day.
		cal.set(Calendar.MILLISECOND, 999);
		return cal.getTime();
	}

	/** The default expiry date (2999-12-31) that marks records without an end. */
	public static Date getDeFaultExpDate() {
		// Parsed on every call in the default time zone, so each caller gets its own Date.
		return parseDate(DEFAULT_EXP_DATE);
	}

	/**
	 * The date {@code days} days after {@code date}, same time of day (a negative count goes back);
	 * null gives null.
	 */
	public static Date getLastSeveralDay(Date date, int days) {
		if (date == null) {
			return null;
		}
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(Calendar.DAY_OF_MONTH, days);
		return cal.getTime();
	}
}
