/*
 * Plays IMA video ads by passing each VideoAdPlayer call to a TrackingVideoView and stacking a
 * full-size FrameLayout above it for the ad UI. Every constructor runs init, so both child views
 * exist before any ad method is called. Pausing saves the playback position and resuming seeks
 * back to it. Ad player callbacks and the completion callback are handed straight to the video
 * view.
 */
package com.calvabex.ima;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;

/*
 * Custom video ad player with a container for the ad UI.
 */
public class PrerollAdPlayer extends RelativeLayout implements VideoAdPlayer {
    
	private FrameLayout adUiContainer;
	private TrackingVideoView video;
    /**
     * Playback position saved by pauseAd and restored by resumeAd. It starts at 0, so resuming
     * without an earlier pause seeks to the start.
     */
    private int currentPosition = 0;
    
    public PrerollAdPlayer(Context context) {
        super(context);
        init();
    }

    public PrerollAdPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PrerollAdPlayer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    
    private void init() {
    	
        RelativeLayout.LayoutParams videoLayoutParams = new RelativeLayout.LayoutParams(
	             RelativeLayout.LayoutParams.MATCH_PARENT,
	             RelativeLayout.LayoutParams.MATCH_PARENT);
        videoLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        videoLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        
        video = new TrackingVideoView(getContext());
        addView(video, videoLayoutParams);

        // The container is added after the video, so it is drawn above the video and ad controls
        // placed in it stay visible.
        adUiContainer = new FrameLayout(getContext());
        addView(adUiContainer, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        
    }
    
    public ViewGroup getUiContainer() {
        return adUiContainer;
    }
    
    /**
     * The completion callback goes to the video view, which owns playback.
     */
    public void setCompletionCallback(TrackingVideoView.CompleteCallback cb) {
    	video.setCompleteCallback(cb);	
    }

    /**
     * Starts the video in the same way as playAd, for callers outside the ad player interface.
     */
    public void play() {
    	video.start();
    }
    

     @Override
     /**
      * Starts the video ad.
      */
     public void playAd() {
    	 video.start();
     }
     
     @Override
     /**
      * Stops the video ad.
      */
     public void stopAd() {
    	 // Stopping does not reset currentPosition, so a later resumeAd seeks to the last paused
    	 // position.
    	 video.stopPlayback();
     }

     @Override
     /**
      * Loads the video ad.
      */
     public void loadAd(String videoUrl) {
    	 video.setVideoPath(videoUrl);
     }
        
     @Override
     /**
      * Pauses the video ad.
      */
     public void pauseAd() {
    	 // The position has to be read before pausing so that resumeAd can seek back to it.
    	 currentPosition = video.getCurrentPosition();
    	 video.pause();
     }
     
     @Override
     /**
      * Resumes the video ad.
      */
     public void resumeAd() {
    	 video.seekTo(currentPosition);
    	 video.start();
     }

     @Override
     /**
      * Adds a callback to the video ad player.
      */
     public void addCallback(VideoAdPlayerCallback callback) {
    	 video.addCallback(callback);
     }
    
     @Override
     /**
      * Removes a callback from the video ad player.
      */
     public void removeCallback(VideoAdPlayerCallback callback) {
    	 video.removeCallback(callback);
     }

     @Override
     /**
      * Gets an update on the progress of the video tracker.
      */
     public VideoProgressUpdate getProgress() {
    	 VideoProgressUpdate vpu;
    	 int duration = video.getDuration();
         // A duration of zero or less means no length is known yet, so the ad SDK is told the time
         // is not ready instead of getting a zero-length update.
         if (duration <= 0) {
             vpu = VideoProgressUpdate.VIDEO_TIME_NOT_READY;
         } else { 
        	 int currentTime = video.getCurrentPosition();
        	 // For example, a position of 5000 and a duration of 30000 give an update of 5 s
        	 // played out of 30 s.
        	 vpu =  new VideoProgressUpdate(currentTime, duration);
        	 Log.i("PLAYER", vpu.toString());
        	 }
        	 return  vpu; 
     }
}
