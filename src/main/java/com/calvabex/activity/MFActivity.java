/*
 * Base activity shared by the app's screens. It logs each lifecycle step and goes full screen on
 * Kindle Fire. On resume it logs a page view under the title, and on start and stop it switches
 * analytics tracking and, when push is enabled, push analytics. A static count of started
 * activities is shared with MFFragmentActivity.
 */
package com.calvabex.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.calvabex.analytics.Analytics;
import com.calvabex.ua.PushNotificationData;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.Utils;

public class MFActivity extends Activity
{
	/**
	 * Raised in onStart and lowered in onStop by this class and MFFragmentActivity, so it counts
	 * the started activities of both kinds; zero means none is visible.
	 */
	private static int mVisibleActivityCount = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Utils.log(getClass().getSimpleName() + "::onCreate()");
		
		if(UIUtils.isKindleFire())
		{
			// requestWindowFeature must run before content is set; subclasses call setContentView
			// after super.onCreate, so the order holds.
			requestWindowFeature(Window.FEATURE_NO_TITLE);  
		    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		Utils.log(getClass().getSimpleName() + "::onResume()");
		
		// The page is logged under the title as it stands after the subclass's own onResume work,
		// which is why ISay sets its title first.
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
	
	@Override
	protected void onPause()
	{
		super.onPause();
		Utils.log(getClass().getSimpleName() + "::onPause()");
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		Utils.log(getClass().getSimpleName() + "::onDestroy()");
	}
	
	/**
	 * Only isVisible changes the count: true adds one and false subtracts one.
	 */
	public static void setVisible(Activity activity, boolean isVisible)
	{
		if(isVisible)
			mVisibleActivityCount++;
		else
			mVisibleActivityCount--;
	}
	
	public static int getVisibilityCount()
	{
		return mVisibleActivityCount;
	}
	
	public void showToast(String msg)
	{
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Posts the toast to the UI thread so worker threads can call it.
	 */
	public void showToastOnUiThread(final String msg)
	{
		final MFActivity activity = MFActivity.this;
		runOnUiThread(new Runnable() 
		{
			public void run() 
			{
				Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
			}
		});
	}
}
