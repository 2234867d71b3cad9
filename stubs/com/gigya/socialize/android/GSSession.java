// Stand-in for the Gigya socialize SDK (not served by any registry): the signed-in session.
package com.gigya.socialize.android;

public class GSSession {
	private final boolean mValid;

	GSSession(boolean valid) {
		mValid = valid;
	}

	public boolean isValid() {
		return mValid;
	}
}
