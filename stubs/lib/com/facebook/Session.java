// A plain stand-in for the Facebook SDK 3.x (Session), not the real library: there is never an
// active session.
package com.facebook;

public class Session {

	public static Session getActiveSession() {
		return null;
	}

	public void closeAndClearTokenInformation() {
	}
}
