package com.calvabex.alertbar;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import java.util.Timer;
import java.util.TimerTask;

public abstract class BaseAlertBar
{
	/**
	 * Refresh period in milliseconds. 120000 ms is 2 minutes.
	 */
	protected static final int UPDATE_INTERVAL = 120000;
	
	protected final Activity parent;
	protected final int alertBarResId;
	
	protected boolean isVisible = false;
	protected boolean isClosedByUser = false;
	private boolean isStopped = true;
	protected long lastUpdatedTimestamp = 0;
	protected boolean isUpdating = false;
	
	protected OnVisibilityChangedListener onVisibilityChangedListener;

	public abstract void destroy ( );
	
	protected BaseAlertBar ( Activity parent, int resId )
	{
		this.parent = parent;
		alertBarResId = resId;
	}
	
	public interface OnVisibilityChangedListener 
	{
		void onVisibilityChanged ( BaseAlertBar bar, int visibility );
	}
	
	public void setOnVisibilityChangedListener ( OnVisibilityChangedListener l )
	{
		onVisibilityChangedListener = l;
	}

	public Activity getParent() 
	{
		return parent;
	}
	
	/**
	 * Stops updates before hiding. With closeParent the enclosing ViewGroup is hidden too, which
	 * also hides any sibling bar in it.
	 */
	public void hide(boolean isClosedByUser, boolean closeParent) 
	{
		stopAlertBar();
		
		View alertBar = parent.findViewById(alertBarResId);
		alertBar.setVisibility(View.GONE);
		isVisible = false;
		this.isClosedByUser = isClosedByUser;
		
		if (closeParent) 
		{
			ViewGroup parent = (ViewGroup) alertBar.getParent();
			parent.setVisibility(View.GONE);
		}
	}
	
	public void show() 
	{
		View alertBar = parent.findViewById(alertBarResId);
		alertBar.setVisibility(View.VISIBLE);
		// The parent container is always made visible again, since hide may have set it GONE.
		ViewGroup parent = (ViewGroup) alertBar.getParent();
		parent.setVisibility(View.VISIBLE);
		
		isVisible = true;
	}
	
	public void bringToFront()
	{
		View alertBar = parent.findViewById(alertBarResId);
		alertBar.bringToFront();
	}
	
	// Automatically scheduleAutoUpdate is called.
	public void startAlertBar() 
	{
		isStopped = false;
		try 
		{
			scheduleAutoUpdate();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	// Turns off automatic updates.
	public void stopAlertBar() 
	{
		disableAutoUpdate();
		isStopped=true;
	}
	
	public boolean isStopped ()
	{
		return isStopped;
	}
	
	private TimerTask updaterTask = null;
	private Timer updateTimer = null;
	
	public void setUpdaterTask ( TimerTask task )
	{
		updaterTask = task;
	}
	
	/**
	 * Starts the periodic updater. setUpdaterTask() must have been called first.
	 */
	private void scheduleAutoUpdate() throws Exception 
	{
		// Calling this again while a timer exists does nothing, so repeated starts never schedule
		// twice.
		if ( updateTimer == null )
		{
			if ( updaterTask == null )
				throw new Exception
					( "Updater task not initialized. " +
					  "setUpdaterTask() must be called before " +
					  "scheduleAutoUpdate().");
				
			updateTimer = new Timer();
			// The first run happens at once, then every UPDATE_INTERVAL. A TimerTask can be
			// scheduled only once, so each start schedules a new task that runs the updater.
			final TimerTask task = updaterTask;
			updateTimer.schedule(new TimerTask() { public void run() { task.run(); } }, 0, UPDATE_INTERVAL);
		}
	}

	private void disableAutoUpdate() 
	{
		try
		{
			// Cancelling the timer cancels its task; the updater itself stays usable for the next
			// start.
			updateTimer.cancel();
			updateTimer = null;
		}
		catch ( Exception ex )
		{
			// Ignore Exception
		}
	}
}
