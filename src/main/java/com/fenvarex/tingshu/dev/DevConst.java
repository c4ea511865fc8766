/*
 * Plain static fields that stay 0 until something assigns them.
 */
package com.fenvarex.tingshu.dev;

/** Screen metrics noted by LoginActivity. */
public class DevConst {
	public static float DENSITY;
	public static int SCREEN_WIDTH;
	public static int SCREEN_HEIGHHT;
}
