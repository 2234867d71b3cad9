// Stand-in for the Google IMA v3 SDK (not served by any registry): the event handed to AdEventListeners.
package com.google.ads.interactivemedia.v3.api;

public class AdEvent {
	public interface AdEventListener {
		void onAdEvent(AdEvent event);
	}

	public enum AdEventType {
		LOADED, CONTENT_PAUSE_REQUESTED, STARTED, PAUSED, RESUMED, COMPLETED, CONTENT_RESUME_REQUESTED, ALL_ADS_COMPLETED
	}

	private final AdEventType mType;

	public AdEvent(AdEventType type) {
		mType = type;
	}

	public AdEventType getType() {
		return mType;
	}
}
