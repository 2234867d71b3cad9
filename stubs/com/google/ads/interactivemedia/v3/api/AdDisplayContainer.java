// Stand-in for the Google IMA v3 SDK (not served by any registry): holds the app's ad player and ad UI container.
package com.google.ads.interactivemedia.v3.api;

import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;

public class AdDisplayContainer {
	private VideoAdPlayer mPlayer;
	private ViewGroup mAdContainer;

	public void setPlayer(VideoAdPlayer player) {
		mPlayer = player;
	}

	public VideoAdPlayer getPlayer() {
		return mPlayer;
	}

	public void setAdContainer(ViewGroup container) {
		mAdContainer = container;
	}
}
