package com.calvabex.pager;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * The story pager's scroller: every page change scrolls in the same fixed time.
 */
public class FixedSpeedScroller extends Scroller
{
	/**
	 * In milliseconds, the unit Scroller uses.
	 */
	private static final int DURATION = 400;

	public FixedSpeedScroller(Context context, Interpolator interpolator)
	{
		super(context, interpolator);
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy, int duration)
	{
		// The requested duration is ignored, so every scroll, short or long, takes 400 ms.
		super.startScroll(startX, startY, dx, dy, DURATION);
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy)
	{
		super.startScroll(startX, startY, dx, dy, DURATION);
	}
}
