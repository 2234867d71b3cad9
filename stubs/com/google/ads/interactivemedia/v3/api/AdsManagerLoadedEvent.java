// Stand-in for the Google IMA v3 SDK (not served by any registry): hands the loaded AdsManager to AdsLoadedListeners.
package com.google.ads.interactivemedia.v3.api;

public class AdsManagerLoadedEvent {
	private final AdsManager mAdsManager;

	AdsManagerLoadedEvent(AdsManager adsManager) {
		mAdsManager = adsManager;
	}

	public AdsManager getAdsManager() {
		return mAdsManager;
	}
}
