/*
 * Shows the offline download options, with a checkbox for article images and one for full
 * galleries. Pressing Download reads both boxes, logs an analytics event and starts
 * Offline.downloadAllSections on a new thread, then shows a toast and closes the screen. On
 * tablets a configuration change rebuilds the layout and keeps the checkbox states.
 */
package com.calvabex.offline;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.calvabex.activity.MFActivity;
import com.calvabex.analytics.WhizGoogleAnalytics;
import com.calvabex.mflib_common.R;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.MFApp;

/**
 * The class for offline options which gets called when user taps on offline button
 *
 */
public class OfflineOptions extends MFActivity implements View.OnClickListener
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Phones get a full-screen light theme; other devices get a translucent one.
		if(MFApp.isPhone())
			super.setTheme(android.R.style.Theme_Holo_Light_NoActionBar);
		else
			super.setTheme(android.R.style.Theme_Translucent_NoTitleBar);
		
		// setTheme runs before setContentView, so the chosen theme applies to the views inflated
		// here.
		setContentView(R.layout.offline_options);
		
		View header = findViewById(R.id.header);
		ImageView bannerImage = (ImageView) findViewById(R.id.bannerImage);
		UIUtils.paintBanner(bannerImage, header);
		
		findViewById( R.id.btnCancel ).setOnClickListener( this );
		findViewById( R.id.btnDownload ).setOnClickListener( this );
	}	


	@Override
	public void onClick( View v )
	{
		if ( v.getId() == R.id.btnCancel )
		{
			finish();
		}
		else if ( v.getId() == R.id.btnDownload )
		{
			// These are final because the anonymous Thread below captures them.
			final boolean chkMainArticleImg = ( (CheckBox)findViewById( R.id.chkMainArticleImg ) ).isChecked();
			final boolean chkFullGalleries = ( (CheckBox)findViewById( R.id.chkFullGalleries ) ).isChecked();

			String eventLabel;
			// Only the article-image box separates the last two labels. With just galleries
			// checked, the label is "No Images", yet true is still passed as downloadGalleries.
			if(chkMainArticleImg && chkFullGalleries)
				eventLabel = "Article Images and Photo Galleries";
			else if(chkMainArticleImg)
				eventLabel = "Article Images Only";
			else
				eventLabel = "No Images";

			WhizGoogleAnalytics.logEvent("Offline Download", "Selection", eventLabel);

			Thread thread = new Thread("OfflineData")
			{
				@Override
				public void run() 
				{
					try
					{
						// The application context is passed because this activity calls finish()
						// right after starting the thread, while the download keeps running.
						Offline.downloadAllSections(OfflineOptions.this.getApplicationContext(), chkMainArticleImg, chkFullGalleries);
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}				
			};
			// The download runs off the UI thread because downloadAllSections makes network calls
			// and synchronous image loads for every section.
			thread.start();
			showToast("The app will download all the news sections as per your selected preferences. You can check the progress in notification bar.");
			finish();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		// Phones skip the rebuild. On other devices the checkbox states are read before
		// setContentView creates fresh views, then restored, and the click listeners are attached
		// again to the new buttons.
		if(!MFApp.isPhone())
		{
			boolean chkMainArticleImg = ( (CheckBox)findViewById( R.id.chkMainArticleImg ) ).isChecked();
			boolean chkFullGalleries = ( (CheckBox)findViewById( R.id.chkFullGalleries ) ).isChecked();
			
			super.setTheme(android.R.style.Theme_Translucent_NoTitleBar);
	
			setContentView(R.layout.offline_options);
			((CheckBox)findViewById( R.id.chkMainArticleImg)).setChecked(chkMainArticleImg);
			((CheckBox)findViewById( R.id.chkFullGalleries)).setChecked(chkFullGalleries);
			
			View header = findViewById(R.id.header);
			ImageView bannerImage = (ImageView) findViewById(R.id.bannerImage);
			UIUtils.paintBanner(bannerImage, header);
			
			findViewById( R.id.btnCancel ).setOnClickListener( this );
			findViewById( R.id.btnDownload ).setOnClickListener( this );
		}
		super.onConfigurationChanged(newConfig);
	}
}
