// A plain stand-in for the AT Internet tagging library (ATParams), not the real one: it keeps the
// values in memory and sends nothing.
package com.at;

import java.util.HashMap;
import java.util.Map;

public class ATParams {

	public final Map<String, String> values = new HashMap<String, String>();

	public void setPage(String page) {
		values.put("p", page);
	}

	public void setLevel2(String level2) {
		values.put("s2", level2);
	}

	public void setCustomCritera(String index, String value) {
		values.put("x" + index, value);
	}

	public void xt_sendTag() {
	}
}
