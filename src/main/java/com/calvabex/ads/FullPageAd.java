/*
 * Shows a full-screen ad activity that takes one of two paths each time the layout is built, on
 * create and on a configuration change. When the app prefs choose DFP, it puts a Google Mobile Ads
 * AdView in the dfp_fullpage frame, using the portrait or landscape ad unit from the intent.
 * Otherwise it loads a local script file into the advt WebView, sized from stored prefs.
 * loadFullPageAds picks the path and orientation, and each loader hides the other container before
 * filling its own. Each layout build logs an impression, and the close button finishes the
 * activity.
 */
package com.calvabex.ads;

import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;
import com.calvabex.activity.MFActivity;
import com.calvabex.analytics.Analytics;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.ConfigPrefs;
import com.calvabex.utils.LocationHelper;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.Utils;

public class FullPageAd extends MFActivity
{
	/**
	 * Ad unit ids are read once in onCreate and reused after every orientation change. Either may
	 * be null or empty, and then no ad is loaded for that orientation, though the close button
	 * still works.
	 */
	private String adCodePortrait;
	private String adCodeLandscape;
	private ConfigPrefs.AppPrefs appPrefs;
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        // Must be set before loadFullPageAds, which reads it to choose between the DFP and script
        // paths.
        appPrefs = new ConfigPrefs.AppPrefs(this);
        Intent intent = getIntent();
        
        adCodeLandscape = intent.getStringExtra("AdCodeLandscape");
        adCodePortrait = intent.getStringExtra("AdCodePortrait");
        
        setContentView(R.layout.full_page_ad);
        
        Analytics.onAdImpressionEvent("FullPageAd", null);
        
        loadFullPageAds();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) 
    {
    	// Inflating the layout again drops the views the earlier ad was in, so the ad for the new
    	// orientation loads from scratch and a new impression is logged.
    	super.onConfigurationChanged(newConfig);
    	
		setContentView(R.layout.full_page_ad);
		
		Analytics.onAdImpressionEvent("FullPageAd", null);
		
		loadFullPageAds();
    }
    
    private void loadFullPageAds()
    {
    	if (appPrefs.useDfpAds())
    	{
    		// Only the ad unit for the current orientation is used, and the flag passed along
    		// picks the AdView size and the tap label.
    		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        	{
    			if (!TextUtils.isEmpty(adCodeLandscape))
    				loadDFPFullPageAd(adCodeLandscape, true);
        	}
    		else
    		{
    			if (!TextUtils.isEmpty(adCodePortrait))
    				loadDFPFullPageAd(adCodePortrait, false);
    		}
    	}
    	else
    	{
    		String fullPageAdScriptPath;
        	int adHeight, adWidth;
        	
        	boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        	
        	if(isLandscape)
        	{
        		fullPageAdScriptPath =
            			appPrefs.getFullPageAdScriptPathLandscape();
        		adHeight = appPrefs.getFullPageAdHeightLandscape();
            	adWidth = appPrefs.getFullPageAdWidthLandscape();
        	}
        	else
        	{
        		fullPageAdScriptPath =
            			appPrefs.getFullPageAdScriptPathPortrait();
        		adHeight = appPrefs.getFullPageAdHeightPortrait();
            	adWidth = appPrefs.getFullPageAdWidthPortrait();
        	}
        	
        	// Tablets accept only a stored 700x700 size: a 7-inch tablet shrinks it to 500x500, a
        	// 10-inch one keeps 700x700, and any other size, such as 320x480, closes the activity.
        	// Phones use the stored size as it is.
        	if (MFApp.is7InchTab() || MFApp.is10InchTab())
        	{
        		if (adHeight == 700 && adWidth == 700)
        		{
        			if(MFApp.is7InchTab())
        				adHeight = adWidth = 500;
        		}
        		else
        		{
        			// The return keeps showFullPageAd and the close listener from running after
        			// finish.
        			finish();
        			return;
        		}
        	}
        		
        	if (TextUtils.isEmpty(fullPageAdScriptPath))
        	{
        		finish();
        		return;
        	}
        	
        	showFullPageAd ( fullPageAdScriptPath, adHeight, adWidth ); 
    	}
		
    	// This is reached on both paths, even when the DFP unit was empty, so a blank screen can
    	// still be closed.
    	findViewById(R.id.closeButton).setOnClickListener ( new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		}); 
    }
    
    /**
     * Hides the WebView and adds a new AdView with a fixed size: 320x480 or 480x320 on phones,
     * 500x800 or 800x500 on other devices. Any exception is printed and swallowed, which leaves
     * the screen with no ad.
     */
    private void loadDFPFullPageAd(String dfpFullPageAdUnit, final boolean isLandscapeMode)
    {
    	try
    	{
            findViewById ( R.id.advt ).setVisibility(View.GONE);
            FrameLayout layout = (FrameLayout) findViewById(R.id.dfp_fullpage);
            layout.setVisibility(View.VISIBLE);
            
            final AdView adView = new AdView(this);
            adView.setAdUnitId(dfpFullPageAdUnit);
            
            if (MFApp.isPhone())
            {
            	if (isLandscapeMode)
            		adView.setAdSize(new AdSize(480, 320));
            	else
                	adView.setAdSize(new AdSize(320, 480));
            }
            else
            {
            	if (isLandscapeMode)
            		adView.setAdSize(new AdSize(800, 500));
            	else
                	adView.setAdSize(new AdSize(500, 800));
            }
            
            layout.addView(adView);

            Bundle bundle = new Bundle();
            bundle.putString("app", "true");
            bundle.putString("pos", "2");
            
            ConfigPrefs.UserPrefs userPrefs = new ConfigPrefs.UserPrefs(this);
            // sub is true when the user is logged in or subscribed to free content.
            bundle.putBoolean("sub", userPrefs.isLoggedIn() || userPrefs.isSubscribedToFreeContent());

            AdMobExtras extras = new AdMobExtras(bundle);
            AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
            adRequestBuilder.addNetworkExtras(extras);
            
            // Falls back to the last known location, and if both are null the request is sent
            // without one.
            Location loc = LocationHelper.getLocation();
            if (loc == null)
            	loc = LocationHelper.getLastKnownLocation(getApplicationContext());
            
            if (loc != null)
            	adRequestBuilder.setLocation(loc);
            
            AdRequest request = adRequestBuilder.build();
            adView.loadAd(request);
            
            // Fires for every touch event, so a single tap with down, move and up events can log
            // the tap more than once.
            adView.setOnTouchListener(new View.OnTouchListener() 
    		{
            	@Override
            	public boolean onTouch(View v, MotionEvent event) {
            		if (isLandscapeMode)
                    {
            			Analytics.logEvent("Advertisement Tapped", "Selection", "Article Landscape");
                    }
                    else
                    {
                    	Analytics.logEvent("Advertisement Tapped", "Selection", "Article Portrait");
                    }
            		
            		// Returning false leaves the event unconsumed, so the AdView still handles the
            		// click.
            		return false;
            	}
    		});
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    }
    
    private void showFullPageAd
    ( String fullPageAdScriptPath, 
      final int adHeight, final int adWidth )
    {    	
    	try
    	{
    		findViewById(R.id.dfp_fullpage).setVisibility(View.GONE);
    		
	    	WebView advtView = (WebView)findViewById ( R.id.advt );
	    	 
	    	// make the ad transparent
	    	advtView.setBackgroundColor ( 0x00000000 );
	    	
	    	advtView.setFocusable ( false );
	    	// Multiple windows are enabled below, so a page request for a new window comes here
	    	// and gets back a new WebView that is never added to the layout.
	    	advtView.setWebChromeClient(new WebChromeClient() {
	    		
	    	    @Override
	    	    public boolean onCreateWindow(WebView view, boolean isDialog,
	    	            boolean isUserGesture, Message resultMsg) 
	    	    {
	    	        WebView newWebView = new WebView(view.getContext());
	    	        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
	    	        transport.setWebView(newWebView);
	    	        resultMsg.sendToTarget();
	    	        
	    	        return true;
	    	    }
	    	    
	    	    @Override
	    	    public void onProgressChanged(WebView view, int newProgress) {
	    	        
	    	    	// Sizes are scaled with Utils.scalePixels only at full progress, and this can
	    	    	// run again on a later page load.
	    	    	if (newProgress == 100)
	    	        {
	    	            ViewGroup.LayoutParams lp = view.getLayoutParams();
	    	            lp.height = Utils.scalePixels(FullPageAd.this, adHeight);
	    	            lp.width = Utils.scalePixels(FullPageAd.this, adWidth);
	    	            view.setLayoutParams(lp);
	    	            
	    	            findViewById(R.id.busy).setVisibility(View.INVISIBLE);
	    	        }
	    	    }
	    	});
	    	
	    	advtView.setOnTouchListener(new View.OnTouchListener() 
	    	{
	    		@Override
	    		public boolean onTouch(View v, MotionEvent event) {
	    			// Consuming only ACTION_MOVE stops the page from scrolling by drag, while taps
	    			// still reach the WebView.
	    			return event.getAction() == MotionEvent.ACTION_MOVE;
	    		}
			});
			
			WebSettings advtViewSettings = advtView.getSettings();
			advtViewSettings.setSavePassword(false);
			advtViewSettings.setSaveFormData(false);
			advtViewSettings.setJavaScriptEnabled(true);
			advtViewSettings.setSupportZoom ( false );
			advtViewSettings.setSupportMultipleWindows(true);
			
			advtView.loadUrl("file://"+fullPageAdScriptPath); 
    	}
    	catch ( Exception ex ) 
    	{
    		ex.printStackTrace();
    	}
    }
}
