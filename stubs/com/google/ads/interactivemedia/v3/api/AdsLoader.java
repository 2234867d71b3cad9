// Stand-in for the Google IMA v3 SDK (not served by any registry): answers a request on the main thread with an
// AdsManager that plays the ad tag URL through the app's player, or with an AdErrorEvent when there is no ad tag URL.
package com.google.ads.interactivemedia.v3.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class AdsLoader {
	public interface AdsLoadedListener {
		void onAdsManagerLoaded(AdsManagerLoadedEvent adsManagerLoadedEvent);
	}

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final List<AdErrorEvent.AdErrorListener> mErrorListeners = new ArrayList<AdErrorEvent.AdErrorListener>();
	private final List<AdsLoadedListener> mLoadedListeners = new ArrayList<AdsLoadedListener>();

	AdsLoader(Context context, ImaSdkSettings settings) {
	}

	public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
		mErrorListeners.add(listener);
	}

	public void addAdsLoadedListener(AdsLoadedListener listener) {
		mLoadedListeners.add(listener);
	}

	public void requestAds(final AdsRequest request) {
		mHandler.post(new Runnable() {
			public void run() {
				String url = request.getAdTagUrl();
				if (url == null || url.length() == 0) {
					AdErrorEvent event = new AdErrorEvent(new AdError("Ad tag url must be non-null and non-empty."));
					for (AdErrorEvent.AdErrorListener l : new ArrayList<AdErrorEvent.AdErrorListener>(mErrorListeners))
						l.onAdError(event);
					return;
				}
				AdsManagerLoadedEvent event = new AdsManagerLoadedEvent(new AdsManager(request));
				for (AdsLoadedListener l : new ArrayList<AdsLoadedListener>(mLoadedListeners))
					l.onAdsManagerLoaded(event);
			}
		});
	}

	/** Tells the loader the content has finished; this stand-in serves no post-rolls, so there is nothing to do. */
	public void contentComplete() {
	}
}
