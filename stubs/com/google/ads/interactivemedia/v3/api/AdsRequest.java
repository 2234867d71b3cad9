// Stand-in for the Google IMA v3 SDK (not served by any registry): an ad request (ad tag URL and display container).
package com.google.ads.interactivemedia.v3.api;

public class AdsRequest {
	private String mAdTagUrl;
	private AdDisplayContainer mContainer;

	public void setAdTagUrl(String adTagUrl) {
		mAdTagUrl = adTagUrl;
	}

	public String getAdTagUrl() {
		return mAdTagUrl;
	}

	public void setAdDisplayContainer(AdDisplayContainer container) {
		mContainer = container;
	}

	public AdDisplayContainer getAdDisplayContainer() {
		return mContainer;
	}
}
