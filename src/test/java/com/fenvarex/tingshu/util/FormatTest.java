/*
 * Checks the text the formatters give for elapsed times, byte sizes, play counts and clip lengths,
 * at values on each side of the points where the unit changes.
 */
package com.fenvarex.tingshu.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The dates, sizes, durations and counts the lists show, at their boundaries. */
@RunWith(RobolectricTestRunner.class)
public class FormatTest {
	/**
	 * Lengths of time in milliseconds, so 2 * D is two days.
	 */
	private static final long S = 1000, M = 60 * S, H = 60 * M, D = 24 * H;

	/**
	 * Turns an age in milliseconds into the timestamp that far in the past; a negative age gives a
	 * time in the future.
	 */
	private static String ago(long millis) {
		return RelativeDateFormat.format(System.currentTimeMillis() - millis);
	}

	@Test
	public void relativeDates() {
		// A time 5 s in the future still gets the just-now label.
		assertEquals("刚刚", ago(-5 * S));
		// Cases just below a boundary sit 2 s under it, so the moment that passes between the
		// test's clock read and the formatter's cannot carry them across.
		assertEquals("刚刚", ago(58 * S));
		assertEquals("1分钟前", ago(M));
		assertEquals("59分钟前", ago(H - 2 * S));
		assertEquals("1小时前", ago(H));
		assertEquals("23小时前", ago(D - 2 * S));
		// The one-day label covers ages from one day up to, but not including, two days; day
		// counts start at 2.
		assertEquals("昨天", ago(D));
		assertEquals("昨天", ago(2 * D - 2 * S));
		assertEquals("2天前", ago(2 * D));
		assertEquals("29天前", ago(30 * D - 2 * S));
		assertEquals("1个月前", ago(30 * D));
		assertEquals("1年前", ago(365 * D));
	}

	@Test
	public void sizesAndCounts() {
		assertEquals("0B", ConstantMethod.getFormatSize(0));
		assertEquals("1023B", ConstantMethod.getFormatSize(1023));
		assertEquals("1.00KB", ConstantMethod.getFormatSize(1024));
		// 376044 / 1024 = 367.2305, shown with two decimals.
		assertEquals("367.23KB", ConstantMethod.getFormatSize(376044));
		assertEquals("1.00MB", ConstantMethod.getFormatSize(1024 * 1024));
		assertEquals("1.50GB", ConstantMethod.getFormatSize(1.5 * 1024 * 1024 * 1024));
		assertEquals("9999", ConstantMethod.getFormatplayNumber(9999));
		// From 10000 up, the count is divided by 10000 and kept to one decimal: 123456 gives
		// 12.3456, shown as 12.3.
		assertEquals("1.0万", ConstantMethod.getFormatplayNumber(10000));
		assertEquals("12.3万", ConstantMethod.getFormatplayNumber(123456));
	}

	@Test
	public void durations() {
		int[] seconds = { 0, 59, 60, 3599, 3600, 3725 };
		// Under an hour, minutes and seconds are zero-padded. From 3600 on, the hours come first
		// without padding, so 3725 (1 h 2 min 5 s) reads 1:02:05.
		String[] shown = { "00:00", "00:59", "01:00", "59:59", "1:00:00", "1:02:05" };
		for (int i = 0; i < seconds.length; i++)
			assertEquals(shown[i], ConstantMethod.getTimeFromInt(seconds[i]));
	}
}
