/*
 * String test used by the push code: null, empty and whitespace-only strings such as "  " all
 * count as empty.
 */
package com.fenvarex.tingshu;

/** Helpers for the push message handling. */
public class ExampleUtil {
	public static boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}
}
