// A plain stand-in for the AT Internet tagging library (ATTag), not the real one: it sends nothing.
package com.at;

import android.content.Context;

public class ATTag {

	private static ATTag instance;

	public static ATTag init(Context context, String subdomain, String siteId, String subsite) {
		if (instance == null) instance = new ATTag();
		return instance;
	}
}
