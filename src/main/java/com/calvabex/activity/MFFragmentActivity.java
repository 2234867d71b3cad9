/*
 * Gives FragmentActivity screens the same base behavior as MFActivity: lifecycle logging, full
 * screen on Kindle Fire, a page view on resume, and analytics and push tracking on start and stop.
 * It shares MFActivity's static visibility count.
 */
package com.calvabex.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.calvabex.analytics.Analytics;
import com.calvabex.ua.PushNotificationData;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.Utils;

public class MFFragmentActivity extends FragmentActivity
{	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Utils.log(getClass().getSimpleName() + "::onCreate()");
		
		if(UIUtils.isKindleFire())
		{
			// Must run before content is set; subclasses set their layout after super.onCreate.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		Utils.log(getClass().getSimpleName() + "::onResume()");
		
		// The page view is logged under the current title.
		String activityLabel = (String) getTitle();
		Analytics.logPageView(activityLabel);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		Utils.log(getClass().getSimpleName() + "::onStart()");
		
		if (Utils.shallUsePush(this))
		{
			PushNotificationData.startAnalytics(this);
		}
		
		// Uses MFActivity's counter so fragment and plain activities are counted together.
		MFActivity.setVisible(this, true);
		Analytics.startTracking(this);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		Utils.log(getClass().getSimpleName() + "::onStop()");
		
		if (Utils.shallUsePush(this))
		{
			PushNotificationData.stopAnalytics(this);
		}
		
		MFActivity.setVisible(this, false);
		Analytics.stopTracking(this);
	}
	
	public void showToast(String msg)
	{
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Posts the toast to the UI thread so it can be called from background threads.
	 */
	public void showToastOnUiThread(final String msg)
	{
		final MFFragmentActivity activity = MFFragmentActivity.this;
		runOnUiThread(new Runnable() 
		{
			public void run() 
			{
				Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
			}
		});
	}
}
