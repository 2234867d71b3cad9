/*
 * Reports a VideoView's playback to the ad player's callbacks and tells an optional
 * CompleteCallback when a video has played to its end. The view registers itself as its own
 * completion and error listener, and the started flag lets start tell a first play (onPlay) from a
 * resume (onResume); stopPlayback, completion and errors clear the flag so the next start counts
 * as a new play.
 */
package com.calvabex.ima;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.widget.VideoView;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer.VideoAdPlayerCallback;

import java.util.ArrayList;
import java.util.List;

/*
 * A VideoView that tells the ad player's callbacks when the ad plays, pauses, resumes, ends or
 * fails, and the screen's CompleteCallback when it has played to its end.
 */
public class TrackingVideoView extends VideoView implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public interface CompleteCallback {
		void onComplete();
	}

	private final List<VideoAdPlayerCallback> adCallbacks = new ArrayList<VideoAdPlayerCallback>(1);
	private CompleteCallback completeCallback;
	/**
	 * True from the first start until stopPlayback, completion or an error.
	 */
	private boolean started;

	public TrackingVideoView(Context context) {
		super(context);
		init();
	}

	public TrackingVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		// Setting another completion or error listener on this view later would replace these and
		// stop the callbacks from being told.
		setOnCompletionListener(this);
		setOnErrorListener(this);
	}

	public void setCompleteCallback(CompleteCallback callback) {
		completeCallback = callback;
	}

	public void addCallback(VideoAdPlayerCallback callback) {
		adCallbacks.add(callback);
	}

	public void removeCallback(VideoAdPlayerCallback callback) {
		adCallbacks.remove(callback);
	}

	@Override
	public void start() {
		super.start();
		// Iterates over a copy so a callback that adds or removes callbacks while being called
		// does not break the loop.
		for (VideoAdPlayerCallback callback : new ArrayList<VideoAdPlayerCallback>(adCallbacks)) {
			if (started) {
				callback.onResume();
			} else {
				callback.onPlay();
			}
		}
		started = true;
	}

	@Override
	public void pause() {
		super.pause();
		for (VideoAdPlayerCallback callback : new ArrayList<VideoAdPlayerCallback>(adCallbacks)) {
			callback.onPause();
		}
	}

	@Override
	public void stopPlayback() {
		super.stopPlayback();
		started = false;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Cleared before the callbacks run, so replaying from here reports onPlay rather than
		// onResume.
		started = false;
		for (VideoAdPlayerCallback callback : new ArrayList<VideoAdPlayerCallback>(adCallbacks)) {
			callback.onEnded();
		}
		if (completeCallback != null) {
			completeCallback.onComplete();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		started = false;
		for (VideoAdPlayerCallback callback : new ArrayList<VideoAdPlayerCallback>(adCallbacks)) {
			callback.onError();
		}
		// Returning true marks the error handled, so VideoView shows no error dialog of its own
		// and does not go on to call onCompletion.
		return true;
	}
}
