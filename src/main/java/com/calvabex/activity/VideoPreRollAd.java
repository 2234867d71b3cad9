package com.calvabex.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;
import com.calvabex.ima.PrerollAdPlayer;
import com.calvabex.ima.TrackingVideoView;
import com.calvabex.mflib_common.R;

/**
 * Plays one IMA preroll ad from the preroll_ad_url extra. It closes on ad error, on
 * ALL_ADS_COMPLETED, or on player completion.
 */
public class VideoPreRollAd extends MFActivity implements AdErrorEvent.AdErrorListener, AdsLoader.AdsLoadedListener, AdEvent.AdEventListener, TrackingVideoView.CompleteCallback {
	private String mPrerollAdUrl = null;
	
	private boolean isAdStarted;
	private boolean isAdPlaying;
	
	// The container for the ad's UI.
	private AdDisplayContainer container; 
	// The AdsLoader instance exposes the requestAds method.
	private AdsLoader adsLoader;
	// AdsManager exposes methods to control ad playback and listen to ad events.
	private AdsManager adsManager;

	// The SDK Factory to use throughout the application.
	private ImaSdkFactory sdkFactory;
	// The settings to use for the SDK.
	private ImaSdkSettings sdkSettings;

	private PrerollAdPlayer videoPlayer;
	private FrameLayout videoHolder;
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_preroll_ad);
		// Set up front so every exit reports OK, including ad errors. Only a back press reports
		// RESULT_USER_CANCELLED.
		setResult(RESULT_OK);
        mPrerollAdUrl = getIntent().getStringExtra("preroll_ad_url");
        initUi();
        
		sdkFactory = ImaSdkFactory.getInstance();
		// The loader must exist before requestAd uses it.
		createAdsLoader();
		requestAd();
    }
    
    @Override
    public void onBackPressed() {
    	setResult(VideoViewer.RESULT_USER_CANCELLED);
    	finish();
    }

    private void initUi() {
        videoHolder = (FrameLayout) findViewById(R.id.videoHolder);
        
		// Guard so only one player is created and the completion callback is registered once.
		if(videoPlayer == null) {
	        videoPlayer = new PrerollAdPlayer(this);
	        videoPlayer.setCompletionCallback(this);
		}
        videoHolder.addView(videoPlayer);
    }


	/**
	   Creates an AdsLoader to load ads and sets up all required listeners.
	   Also, make sure to call adsLoader.contentComplete() after
	   your final content video completes to ensure post-rolls play correctly.
	 */ 
	private void createAdsLoader() {
		adsLoader = sdkFactory.createAdsLoader(this, getImaSdkSettings());
		adsLoader.addAdErrorListener(this);
		adsLoader.addAdsLoadedListener(this);
	}

	private ImaSdkSettings getImaSdkSettings() {
		if (sdkSettings == null) {
			sdkSettings = sdkFactory.createImaSdkSettings();
		}
		return sdkSettings;
	}

	/**
	   Returns an instance of the SDK's request object with ad tag url set.
	   Use the SDK's AdsLoader instance from {@link #createAdsLoader()} to
	   make the request.
	 */
	private AdsRequest buildAdsRequest() {
		// Create the container for the ad's UI.
		container = sdkFactory.createAdDisplayContainer();
	
		// Populate the container with player and other information.
		container.setPlayer(videoPlayer);
		container.setAdContainer(videoPlayer.getUiContainer());
	
		// Build an ad request object and point it to the container created above.
		AdsRequest request = sdkFactory.createAdsRequest();
		request.setAdTagUrl(mPrerollAdUrl);
		request.setAdDisplayContainer(container);
	
		return request;
	}

	private void requestAd() {
		adsLoader.requestAds(buildAdsRequest());
	}
	

	@Override
	public void onAdError(AdErrorEvent adErrorEvent) {
		Log.d("VideoAd", adErrorEvent.getError().getMessage() + "\n");
		// Finishing on error keeps RESULT_OK, so the caller goes on to the content.
		finish();
	}

	@Override
	public void onAdsManagerLoaded(AdsManagerLoadedEvent adsManagerLoadedEvent) {
		Log.d("VideoAd", "Ads loaded!");
		adsManager = adsManagerLoadedEvent.getAdsManager();
		// Attach event and error event listeners.
		adsManager.addAdErrorListener(this);
		adsManager.addAdEventListener(this);
		Log.d("VideoAd", "Calling init.");
		// init leads to the LOADED event, where playback is started.
		adsManager.init();
		
	}
	

	@Override
	protected void onPause() {
		// Clearing isAdPlaying here is what lets onResume resume the ad.
		if(videoPlayer != null && isAdPlaying) {
			videoPlayer.pauseAd();
			isAdPlaying = false;
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Resume only once the ad has STARTED and is not already playing.
		if(videoPlayer != null && isAdStarted && !isAdPlaying) {
			videoPlayer.resumeAd();
			isAdPlaying = true;
		}
		super.onResume();
	}
	
	private void showBusyDialog(boolean show) {
		if(show) {
			findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
		}
		else {
			findViewById(R.id.progressBar).setVisibility(View.GONE);
		}
	}
	@Override
	public void onAdEvent(AdEvent event) {
		Log.d("VideoAd", "Event:"+ event.getType()); 
	    switch (event.getType()) {
	      case LOADED:
	        // AdEventType.LOADED will be fired when ads are ready to be played.
	        // AdsManager.start() begins ad playback. This method is ignored for VMAP or
	        //     ad rules playlists, as the SDK will automatically start executing the
	        //     playlist.
	    		Log.d("VideoAd", "Calling start.");
	    	  adsManager.start();  
	        break;
	      case STARTED:
	        isAdStarted = true;
	        isAdPlaying = true;
	        showBusyDialog(false);
	        break;
	      case ALL_ADS_COMPLETED:
	        isAdStarted = false;
	        isAdPlaying = false;
	        videoPlayer.stopAd();
	        finish();
	        break;
	      case PAUSED:
	        isAdPlaying = false;
	        break;
	      case RESUMED:
	        isAdPlaying = true;
	        break;
	      // A single ad ending only clears the flags; the activity closes on ALL_ADS_COMPLETED or
	      // player completion.
	      case COMPLETED:
	        isAdStarted = false;
	        isAdPlaying = false;
	        break;
	      default:
	        break;
	    }
	}
	@Override
	public void onComplete() {
		finish();
	}
	
	@Override
	public void finish() {
		try {
			// finish can run more than once (error, ALL_ADS_COMPLETED, onComplete). adsManager is
			// null if no ad loaded. Exceptions are swallowed so super.finish always runs.
			adsLoader.contentComplete();
			if(adsManager != null)
				adsManager.destroy();
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.finish();
	}
}
