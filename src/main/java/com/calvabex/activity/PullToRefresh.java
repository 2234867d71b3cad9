package com.calvabex.activity;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

/**
 * The pull-to-refresh container around SectionFront's story list (swipe_container).
 */
public class PullToRefresh extends SwipeRefreshLayout
{
	/**
	 * Inflating swipe_container from XML calls this two-argument constructor.
	 */
	public PullToRefresh(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
