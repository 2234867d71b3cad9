/*
 * Builds flat and gradient backgrounds and registers them per view state. The DrawableStateList
 * overloads fill in defaults and end in one of two superclass calls: one with a flat
 * ColorDrawable, the other with a DrawableGradient whose stroke and corner radius are set just
 * before it is added. createGradientColorsArray supplies the three colors for the second
 * DrawableGradient constructor.
 */
package com.calvabex.utils;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;

/**
 * Utilities class for creating drawable objects
 * 
 */
public class DrawableUtils {

	/**
	 * Create a state drawable with the given colors for the different states
	 * 
	 */
	public static class DrawableStateList extends StateListDrawable {

		public void addState(int state) {
			addState(state, 0x66808080);
		}

		public void addState(int state, int color) {
			ColorDrawable d = new ColorDrawable(color);
			// Each entry is a single-state array, and StateListDrawable uses the first added entry
			// that matches, so add specific states before general ones.
			super.addState(new int[] { state }, d);
		}

		/**
		 * Passing zero corners and zero stroke width gives square edges and no border.
		 */
		public void addState(int state, int start, boolean circular) {
			addState(state, start, 0.0f, 0, 0, circular);
		}

		public void addState(int state, int start, float corners, boolean circular) {
			addState(state, start, corners, 0, 0, circular);
		}

		public void addState(int state, int start, int strokeWidth,
				int strokeColor, boolean circular) {
			addState(state, start, 0.0f, strokeWidth, strokeColor, circular);
		}

		public void addState(int state, int start, float corners,
				int strokeWidth, int strokeColor, boolean circular) {
			int[] colors;
			// The colors run top to bottom: start shifted down, start itself (with alpha added in
			// the circular case), then start shifted up. This is plain int arithmetic on the
			// packed ARGB value.
			if (circular)
				colors = new int[] { start - 0x66070707, 0x77000000 + start,
						start + 0xAA070707 };
			else
				colors = new int[] { start - 0x00333333, start, start + 0x00333333 };

			DrawableGradient d = new DrawableGradient(colors);
			addState(state, d, corners, strokeWidth, strokeColor);
		}

		public void addState(int state, int[] colors, float corners,
				int strokeWidth, int strokeColor) {
			DrawableGradient d = new DrawableGradient(colors);
			addState(state, d, corners, strokeWidth, strokeColor);
		}

		public void addState(int state, DrawableGradient d, float corners,
				int strokeWidth, int strokeColor) {
			// This changes the gradient that is passed in, so one reused across states keeps the
			// stroke and radius set last.
			d.setStroke(strokeWidth, strokeColor);
			d.setCornerRadius(corners);
			super.addState(new int[] { state }, d);
		}
	}

	/**
	 * Create a button-like drawable with the given color scheme
	 * 
	 */
	public static class DrawableGradient extends GradientDrawable {

		public DrawableGradient(int[] colors) {

			super(GradientDrawable.Orientation.TOP_BOTTOM, colors);

			setShape(GradientDrawable.RECTANGLE);
			setGradientRadius((float) (Math.sqrt(2.0) * 60));
		}

		public DrawableGradient(int start, boolean circular) {
			super(GradientDrawable.Orientation.TOP_BOTTOM,
					createGradientColorsArray(start, circular));

			setShape(GradientDrawable.RECTANGLE);
			setGradientRadius((float) (Math.sqrt(2.0) * 60));
		}

		public DrawableGradient setTransparency(int percentage) {
			// Converts a transparency percentage to alpha: 0 gives 255, 100 gives 0, and 40 gives
			// 255 - 10200/100 = 153.
			setAlpha(255 - (255 * percentage) / 100);
			return this;
		}
	}

	public static int[] createGradientColorsArray(int start, boolean circular) {
		if (circular)
			return new int[] { start - 0x66333333, 0x77000000 + start,
					start + 0xAA333333 };
		else
			return new int[] { start - 0x00222222, start, start + 0x00222222 };
	}

}
