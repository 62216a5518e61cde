package com.samsung.util;

/**
 * Stand-in for the Samsung handset's backlight API: there is no light, so it only records until
 * when the light was asked to stay on.
 */
public class LCDLight {

	public static long litUntil;

	public static void on(int ms) {
		litUntil = System.currentTimeMillis() + ms;
	}
}
