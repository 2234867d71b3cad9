// Stand-in for the Google IMA v3 SDK (not served by any registry): the player interface an app implements for the SDK.
package com.google.ads.interactivemedia.v3.api.player;

public interface VideoAdPlayer {
	interface VideoAdPlayerCallback {
		void onPlay();
		void onPause();
		void onResume();
		void onEnded();
		void onError();
	}

	void loadAd(String url);
	void playAd();
	void pauseAd();
	void resumeAd();
	void stopAd();
	void addCallback(VideoAdPlayerCallback callback);
	void removeCallback(VideoAdPlayerCallback callback);
	VideoProgressUpdate getProgress();
}
