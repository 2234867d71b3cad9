// Stand-in for the Google IMA v3 SDK (not served by any registry): an ad load or play error.
package com.google.ads.interactivemedia.v3.api;

public class AdError extends Exception {
	public AdError(String message) {
		super(message);
	}
}
