// Stand-in for the Google IMA v3 SDK (not served by any registry): plays the ad tag URL as a single linear ad through
// the app's VideoAdPlayer and turns the player's callbacks into the AdEvents the real manager fires.
package com.google.ads.interactivemedia.v3.api;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;

import java.util.ArrayList;
import java.util.List;

/**
 * Events follow one ad's life. The first onPlay fires CONTENT_PAUSE_REQUESTED and then STARTED,
 * and later plays fire RESUMED. Once onEnded, onError or destroy has set mDone, start and every
 * player callback do nothing, so an ad completes or fails at most once.
 */
public class AdsManager implements VideoAdPlayer.VideoAdPlayerCallback {
	private final AdsRequest mRequest;
	private final VideoAdPlayer mPlayer;
	private final List<AdErrorEvent.AdErrorListener> mErrorListeners = new ArrayList<AdErrorEvent.AdErrorListener>();
	private final List<AdEvent.AdEventListener> mEventListeners = new ArrayList<AdEvent.AdEventListener>();
	private boolean mStarted;
	private boolean mDone;

	AdsManager(AdsRequest request) {
		mRequest = request;
		AdDisplayContainer container = request.getAdDisplayContainer();
		mPlayer = container != null ? container.getPlayer() : null;
	}

	public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
		mErrorListeners.add(listener);
	}

	public void addAdEventListener(AdEvent.AdEventListener listener) {
		mEventListeners.add(listener);
	}

	public void init() {
		if (mPlayer == null) {
			fireError("No VideoAdPlayer in the AdDisplayContainer.");
			return;
		}
		mPlayer.addCallback(this);
		mPlayer.loadAd(mRequest.getAdTagUrl());
		fire(AdEvent.AdEventType.LOADED);
	}

	public void start() {
		if (mPlayer != null && !mDone)
			mPlayer.playAd();
	}

	public void destroy() {
		mDone = true;
		if (mPlayer != null)
			mPlayer.removeCallback(this);
		mErrorListeners.clear();
		mEventListeners.clear();
	}

	@Override
	public void onPlay() {
		if (mDone)
			return;
		if (!mStarted) {
			mStarted = true;
			fire(AdEvent.AdEventType.CONTENT_PAUSE_REQUESTED);
			fire(AdEvent.AdEventType.STARTED);
		} else {
			fire(AdEvent.AdEventType.RESUMED);
		}
	}

	@Override
	public void onPause() {
		if (!mDone && mStarted)
			fire(AdEvent.AdEventType.PAUSED);
	}

	@Override
	public void onResume() {
		if (!mDone && mStarted)
			fire(AdEvent.AdEventType.RESUMED);
	}

	@Override
	public void onEnded() {
		if (mDone)
			return;
		mDone = true;
		fire(AdEvent.AdEventType.COMPLETED);
		fire(AdEvent.AdEventType.CONTENT_RESUME_REQUESTED);
		fire(AdEvent.AdEventType.ALL_ADS_COMPLETED);
	}

	@Override
	public void onError() {
		if (mDone)
			return;
		mDone = true;
		fireError("The ad could not be played.");
		fire(AdEvent.AdEventType.CONTENT_RESUME_REQUESTED);
	}

	private void fire(AdEvent.AdEventType type) {
		AdEvent event = new AdEvent(type);
		for (AdEvent.AdEventListener l : new ArrayList<AdEvent.AdEventListener>(mEventListeners))
			l.onAdEvent(event);
	}

	private void fireError(String message) {
		AdErrorEvent event = new AdErrorEvent(new AdError(message));
		for (AdErrorEvent.AdErrorListener l : new ArrayList<AdErrorEvent.AdErrorListener>(mErrorListeners))
			l.onAdError(event);
	}
}
