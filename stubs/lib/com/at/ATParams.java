// A plain stand-in for the AT Internet tagging library (ATParams), not the real one: it keeps and
// sends nothing.
package com.at;

public class ATParams {

	public void setPage(String page) {
	}

	public void setLevel2(String level2) {
	}

	public void setCustomCritera(String index, String value) {
	}

	public void xt_sendTag() {
	}
}
