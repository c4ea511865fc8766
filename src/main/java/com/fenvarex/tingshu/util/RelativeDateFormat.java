/*
 * Picks the coarsest unit that fits the elapsed time and rounds down.
 */
package com.fenvarex.tingshu.util;

/** Describes a past moment relative to now: 刚刚, N分钟前, N小时前, 昨天, N天前, N个月前, N年前. */
public class RelativeDateFormat {
	private static final long MINUTE = 60000L;
	private static final long HOUR = 60 * MINUTE;
	private static final long DAY = 24 * HOUR;

	public static String format(long time) {
		long delta = System.currentTimeMillis() - time;
		// A time in the future gives a negative delta and so also reads as 刚刚.
		if (delta < MINUTE) {
			return "刚刚";
		}
		if (delta < HOUR) {
			return delta / MINUTE + "分钟前";
		}
		if (delta < DAY) {
			return delta / HOUR + "小时前";
		}
		// 30 hours gives 昨天; 50 hours gives 2天前.
		if (delta < 2 * DAY) {
			return "昨天";
		}
		if (delta < 30 * DAY) {
			return delta / DAY + "天前";
		}
		// Months count as 30 days and years as 365: 45 days gives 1个月前 and 400 days gives 1年前.
		if (delta < 365 * DAY) {
			return delta / (30 * DAY) + "个月前";
		}
		return delta / (365 * DAY) + "年前";
	}
}
