// Stand-in for the Google IMA v3 SDK (not served by any registry): a player's position and duration.
package com.google.ads.interactivemedia.v3.api.player;

public class VideoProgressUpdate {
	public static final VideoProgressUpdate VIDEO_TIME_NOT_READY = new VideoProgressUpdate(-1, -1);

	private final long mCurrentTimeMs;
	private final long mDurationMs;

	public VideoProgressUpdate(long currentTimeMs, long durationMs) {
		mCurrentTimeMs = currentTimeMs;
		mDurationMs = durationMs;
	}

	/** Position in seconds. */
	public float getCurrentTime() {
		return mCurrentTimeMs / 1000f;
	}

	/** Duration in seconds. */
	public float getDuration() {
		return mDurationMs / 1000f;
	}

	@Override
	public String toString() {
		return "VideoProgressUpdate [currentTime=" + getCurrentTime() + ", duration=" + getDuration() + "]";
	}
}
