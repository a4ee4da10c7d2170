/*
 * Formats millisecond intervals and dates in UTC, so time-zone offsets do not shift the fields. An
 * interval is loaded into a per-thread GregorianCalendar as an epoch time, and its hour, minute,
 * second and millisecond fields are read straight off. Because only the hour-of-day is read, hours
 * wrap every 24 hours. The HTTP date formatter is one shared SimpleDateFormat, reached only
 * through a synchronized method.
 */
package com.seltetec.srv.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Utility class for time/duration/formatting.
 */
public final class Time {

	public static final TimeZone UTC = TimeZone.getTimeZone("UTC");

	/**
	 * toDuration(0) returns this same object every time, so callers must not modify its public
	 * fields.
	 */
	public static final Duration ZERO_DURATION = new Duration();

	/**
	 * A time interval split into hours, minutes, seconds and milliseconds.
	 */
	public final static class Duration {
		public int hours, minutes, seconds, millis;
		
		public String getHours() {
			return two(hours);
		}

		public String getMinutes() {
			return two(minutes);
		}

		public String getSeconds() {
			return two(seconds);
		}

		public String getMillis() {
			// Pads to three digits, e.g. 7 gives 007 and 45 gives 045.
			if (millis < 10)
				return "00" + millis;
			else if (millis < 100)
				return "0" + millis;
			else return Integer.toString(millis);
		}
		
		public String getMillisFraction() {
			// Scales milliseconds to sixtieths of a second, e.g. 500 ms gives 0.5 × 60 = 30, so
			// "30".
			return two((int)(60 * (millis/1000.0)));
		}
		
		private static String two(int n) {
			return n<10 ? "0" + n : Integer.toString(n);
		}
	}

	private Time() {
	}

	public static String getDuration(long millis) {
		return getDuration(millis, true);
	}

	public static Duration toDuration(long millis) {
		if (millis == 0)
			return ZERO_DURATION;

		// Days drop out: 90061001 ms (1 day 1 h 1 min 1 s 1 ms) yields hours 1, minutes 1, seconds
		// 1, millis 1.
		Calendar cal = CALENDAR.get();
		cal.setTimeInMillis(millis);

		Duration d = new Duration();
		d.hours = cal.get(Calendar.HOUR_OF_DAY);
		d.minutes = cal.get(Calendar.MINUTE);
		d.seconds = cal.get(Calendar.SECOND);
		d.millis = cal.get(Calendar.MILLISECOND);

		return d;
	}

	/**
	 * Converts a positive time interval (long) to HH:mm:ss.SSS format.
	 */
	public static String getDuration(long millis, boolean withMillis) {
		return getDuration(millis, withMillis, false);
	}

	public static String getDuration(long millis, boolean withMillis, boolean twoDigitsHour) {
		// intervals shorter than one second give no text
		if (millis < 1000)
			return null;

		Calendar cal = CALENDAR.get();
		cal.setTimeInMillis(millis);

		StringBuilder sb = new StringBuilder();

		int u;

		// The hour is unpadded here, e.g. 3723000 ms with withMillis false gives 1:02:03.
		if (!twoDigitsHour) {
			sb.append(cal.get(Calendar.HOUR_OF_DAY));
		} else {
			twoDigit(sb, cal.get(Calendar.HOUR_OF_DAY));
		}
		sb.append(':');

		twoDigit(sb, cal.get(Calendar.MINUTE));
		sb.append(':');

		twoDigit(sb, cal.get(Calendar.SECOND));

		if (withMillis) {
			u = cal.get(Calendar.MILLISECOND);
			sb.append('.');
			// Pads milliseconds to three digits, so 5 becomes .005.
			if (u < 10)
				sb.append("00");
			else if (u < 100)
				sb.append("0");

			sb.append(u);
		}

		return sb.toString();

	}

	/**
	 * Prefixes a zero below 10 and returns the same builder so calls can be chained.
	 */
	public static StringBuilder twoDigit(StringBuilder sb, int i) {
		if (i < 10)
			sb.append('0');
		sb.append(i);
		return sb;
	}

	/**
	 * Calendar is mutable and reset on each call, so each thread gets its own instead of sharing
	 * one.
	 */
	private final static ThreadLocal<Calendar> CALENDAR = new ThreadLocal<Calendar>() {
		protected Calendar initialValue() {
			return new GregorianCalendar(UTC);
		}
	};

	// The HTTP server format.
	private static final SimpleDateFormat GMT_SERVER_FORMAT = new SimpleDateFormat(
			"EEE, dd MMM yyyy HH:mm:ss", Locale.US);
	
	static {
		// Without this the formatter would use the JVM default zone rather than UTC.
		GMT_SERVER_FORMAT.setTimeZone(UTC);
	}
	
	/**
	 * Formats date and time in UTC in the HTTP server format, without zone suffix.
	 */
	public synchronized static String getGmtServerFormat(Date date) {
		// Synchronized because SimpleDateFormat keeps internal state and is not thread-safe.
		return GMT_SERVER_FORMAT.format(date);
	}
	
}
