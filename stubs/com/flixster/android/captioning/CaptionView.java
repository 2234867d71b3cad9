// Stand-in for the captioning library (not to be had): a TextView that shows one line of the current caption.
package com.flixster.android.captioning;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class CaptionView extends TextView {
	public CaptionView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
