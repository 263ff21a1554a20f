// A plain stand-in for Google Analytics v3 (Fields), not the real library.
package com.google.analytics.tracking.android;

public class Fields {

	public static final String SCREEN_NAME = "&cd";

	public static String customDimension(int index) {
		return "&cd" + index;
	}
}
