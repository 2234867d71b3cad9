/*
 * Forwards activity lifecycle calls to the news and live TV bars. update restarts auto updates
 * only for bars the user has not closed, pause stops both bars, updateUI shows again whichever
 * bars are marked visible, and close hides one bar per call. One shared listener keeps the TV bar
 * in front of the news bar and hides a bar's container only when the other bar is not showing.
 */
package com.calvabex.alertbar;

import android.app.Activity;
import android.view.View;

/**
 * Holds the two bars as static singletons of the activity that created them last. createAlertBars
 * replaces them, and destroy clears them.
 */
public class AlertBar implements BaseAlertBar.OnVisibilityChangedListener 
{
	private static BreakingNewsAlertBar newsAlertBar = null;
	private static LiveTVAlertBar tvAlertBar = null;

	public static void createAlertBars
	( Activity parentActivity, int newsBarResId, int liveTVBarResId ) 
	{
		newsAlertBar = BreakingNewsAlertBar.getInstance(parentActivity, newsBarResId);
		tvAlertBar = LiveTVAlertBar.getInstance(parentActivity , liveTVBarResId);
		// The listener keeps no state of its own and reads the static fields each time it runs, so
		// one instance serves both bars.
		AlertBar listener = new AlertBar();
		if (newsAlertBar != null) newsAlertBar.setOnVisibilityChangedListener(listener);
		if (tvAlertBar != null) tvAlertBar.setOnVisibilityChangedListener(listener);
	}
	
	public static void update () 
	{
		// Bars the user closed are skipped and stay stopped.
		if ( newsAlertBar != null && newsAlertBar.isClosedByUser == false ) 
		{
			newsAlertBar.startAlertBar();
		}
		
		if ( tvAlertBar != null && tvAlertBar.isClosedByUser == false ) 
		{
			tvAlertBar.startAlertBar();
		}
	}

	public static void updateUI() 
	{
		if (newsAlertBar!=null && 
		    newsAlertBar.isVisible) 
				newsAlertBar.show();

		if (tvAlertBar!=null && 
		    tvAlertBar.isVisible) 
				tvAlertBar.show();
	}

	public static void pause() 
	{
		if (newsAlertBar!=null) 
			newsAlertBar.stopAlertBar();
		
		if (tvAlertBar!=null) 
			tvAlertBar.stopAlertBar();
	}

	public static void close() 
	{
		// A visible TV bar is closed first, and the news bar is closed only when no TV bar is
		// visible.
		if (tvAlertBar!=null && 
		    tvAlertBar.isVisible) 
		{
			// The bar's container is hidden only when the news bar is missing or not visible, so a
			// visible news bar stays on screen.
			boolean closeParent =
				newsAlertBar==null || 
				newsAlertBar.isVisible==false;
			
			tvAlertBar.hide(true, closeParent);
		}
		else
			if (newsAlertBar!=null && 
			    newsAlertBar.isVisible) 
					newsAlertBar.hide(true, true);
	}
	
	public static void destroy () 
	{
		if ( newsAlertBar != null ) 
		{
			newsAlertBar.destroy();
			newsAlertBar = null;
		}
		
		if ( tvAlertBar != null ) 
		{
			tvAlertBar.destroy();
			tvAlertBar = null;
		}
	}

	@Override
	public void onVisibilityChanged ( BaseAlertBar bar, int visibility ) 
	{
		switch (visibility) 
		{
			case View.VISIBLE:
				// When the news bar appears while the TV bar is visible, the TV bar is raised so
				// it stays on top.
				if ( bar instanceof BreakingNewsAlertBar &&
					 tvAlertBar != null &&
					 tvAlertBar.isVisible ) 
				{
					tvAlertBar.bringToFront();
				}	
				break;
				
			case View.INVISIBLE:
			case View.GONE:
				if ( bar instanceof LiveTVAlertBar )
				{
					// The isVisible check leaves a bar that is already marked hidden alone.
					// Otherwise the bar is hidden as closed by the user, and its container is
					// hidden only if the other bar is not visible.
					if ( tvAlertBar != null && tvAlertBar.isVisible ) 
					{
						boolean closeParent =
							newsAlertBar==null || 
							newsAlertBar.isVisible==false;
						
						tvAlertBar.hide(true, closeParent);
					}
				}
				else 
				{
					if (bar instanceof BreakingNewsAlertBar && 
						newsAlertBar != null &&
					    newsAlertBar.isVisible ) 
					{
						newsAlertBar.hide(true, tvAlertBar == null || tvAlertBar.isVisible == false);
					}
				}

				break;
		}
	}
}
