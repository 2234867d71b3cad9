// Stand-in for the Google IMA v3 SDK (not served by any registry): the event handed to AdErrorListeners.
package com.google.ads.interactivemedia.v3.api;

public class AdErrorEvent {
	public interface AdErrorListener {
		void onAdError(AdErrorEvent adErrorEvent);
	}

	private final AdError mError;

	public AdErrorEvent(AdError error) {
		mError = error;
	}

	public AdError getError() {
		return mError;
	}
}
