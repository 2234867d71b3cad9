/*
 * Plays an embedded video from an iframe tag passed in the Intent, in a dialog-style screen
 * without a title bar. onCreate decodes the tag, scales its width and height to fit the screen,
 * adds an autoplay parameter to its src, and loads it into a WebView inside a black HTML page. Ten
 * seconds later a posted Runnable sends two taps to the WebView; onDestroy cancels that Runnable
 * and blanks the page. The close button and the back key both finish the activity.
 */
package com.calvabex.activity;

import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.calvabex.mflib_common.R;

public class YouTubeVideoPlayer extends MFActivity implements View.OnClickListener {

	private String iFrameHtmlTag;
	private WebView webkit;
	/**
	 * Kept so onDestroy can remove the same Runnable if the screen closes before the delay ends.
	 */
	private Runnable autoTap;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.youtube_video_dialog);
        
        try{
	        iFrameHtmlTag = getIntent().getStringExtra("iFrameHtmlTag");
	        iFrameHtmlTag = Uri.decode(iFrameHtmlTag);

	        //resize width/height in iFrameHtmlTag
	        int iWidth = 0, iHeight = 0;
	    	String strWidth = "width=";
	    	int idx = iFrameHtmlTag.indexOf(strWidth);
			if (idx >= 0) {
				// Skips past the opening quote, so for width="560" the text up to the next quote
				// is "560".
				idx += strWidth.length() + 1;
				try {
					String strSubWidth = iFrameHtmlTag.substring(idx, iFrameHtmlTag.indexOf('"', idx));
					iWidth = Integer.parseInt(strSubWidth);
				} catch(Exception ex) {}
			}
			
	    	String strHeight = "height=";
	    	idx = iFrameHtmlTag.indexOf(strHeight);
			if (idx >= 0) {
				idx += strHeight.length() + 1;
				try {
					String strSubHeight = iFrameHtmlTag.substring(idx, iFrameHtmlTag.indexOf('"', idx));
					iHeight = Integer.parseInt(strSubHeight);
				} catch(Exception ex) {}
			}
			
			webkit = (WebView)findViewById(R.id.webkit);
			// Resizing is skipped unless both sizes were parsed as positive numbers.
			if (iHeight > 0 && iWidth > 0) {
				DisplayMetrics metrics = getResources().getDisplayMetrics();
				int nWidth = metrics.widthPixels;
				if (nWidth > iWidth) {
					nWidth = iWidth;
				}
				//resize to widthpixels intact the aspect ratio
				int nHeight = nWidth*iHeight/iWidth;
				if (nHeight > metrics.heightPixels) {
					nHeight = metrics.heightPixels;
				}
				//replace with new width, height
				iFrameHtmlTag = iFrameHtmlTag.replaceAll("width=\"\\d+\"", "width=\"" + nWidth + "\"");
				iFrameHtmlTag = iFrameHtmlTag.replaceAll("height=\"\\d+\"", "height=\"" + nHeight + "\"");
			}

			//add autoplay parameter in src
		    idx = iFrameHtmlTag.indexOf("src=\"") + 5;
		    int idxEnd = iFrameHtmlTag.indexOf('\"', idx);
		    // The code adds "<iframe" and "></iframe>" around the text, so it treats the extra as
		    // attribute text; a src of "v/abc" becomes "v/abc?autoplay=1", or uses "&" if the URL
		    // already has a query.
		    iFrameHtmlTag = "<iframe" + iFrameHtmlTag.substring(0, idxEnd) +
		    					(iFrameHtmlTag.substring(idx, idxEnd).contains("?") ? "&" : "?") + "autoplay=1\"" +
		    					iFrameHtmlTag.substring(idxEnd+1) + "></iframe>";

	        findViewById(android.R.id.closeButton).setOnClickListener(this);
	        
			WebSettings webSettings = webkit.getSettings();
			webSettings.setJavaScriptEnabled(true);
			webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
				webSettings.setPluginState(WebSettings.PluginState.ON);
			webSettings.setAppCacheEnabled(false);
			webSettings.setDatabaseEnabled(false);
			webSettings.setDomStorageEnabled(false);
			webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
			webSettings.setUserAgentString("Mozilla/5.0 (Linux; U; Android 4.0.4; en-us; Droid Build/ESD20) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30");
			
			String strIframe = "<html><body bgcolor='#000000'><div style='width:100%;'>" + iFrameHtmlTag + "</div></body></html>";
	        // A file base URL is given so the HTML is loaded as if it came from a local asset
	        // page.
	        webkit.loadDataWithBaseURL("file:///android_asset/dummy.html", strIframe, null, "UTF-8", null);
	        
	        // simulate taps on the player after a delay to start playback
	        webkit.postDelayed(autoTap = new Runnable() {
				@Override
				public void run() {
					// Builds one down and one up event at (100, 100), about 10 ms apart, and sends
					// the pair twice; both events are recycled after dispatch.
					long downTime = SystemClock.uptimeMillis();
				    long eventTime = SystemClock.uptimeMillis();
				    MotionEvent motionEventDown = MotionEvent.obtain(downTime, eventTime+5,
				    		MotionEvent.ACTION_DOWN, 100, 100, 9, 9, 0, 1, 1, 0, 0);
				    MotionEvent motionEventUp = MotionEvent.obtain(downTime+10, eventTime+20,
				    		MotionEvent.ACTION_UP, 100, 100, 9, 9, 0, 1, 1, 0, 0);
			        webkit.dispatchTouchEvent(motionEventDown);
			        webkit.dispatchTouchEvent(motionEventUp);
			        webkit.dispatchTouchEvent(motionEventDown);
			        webkit.dispatchTouchEvent(motionEventUp);
			        motionEventDown.recycle();
			        motionEventUp.recycle();
				}
			}, 10*1000);
        } catch(Exception ex) {
        	ex.printStackTrace();
        }
	}
	
	@Override
	protected void onDestroy() {
		try {
			// webkit stays null if onCreate threw before the view was found; the catch covers that
			// case.
			webkit.removeCallbacks(autoTap);
			webkit.loadUrl("about:blank");
		} catch(Exception ex) { ex.printStackTrace(); }
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == android.R.id.closeButton)
			finish();
	}

}
