package com.calvabex.media;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.VideoView;

import com.calvabex.AppRunner;
import com.calvabex.activity.SectionFront;
import com.calvabex.database.ContentTable;
import com.calvabex.utils.SectionHandler;
import com.calvabex.waay.R;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Helpers of the photo and video tests: the start to a given section, and the listeners a real VideoView would call. */
final class MediaSupport {

	/**
	 * Starts the app as Android does, then loads the section through SectionHandler.loadSection as the section selector
	 * does (on this thread: the selector's worker thread touches SectionFront's views) and waits for its list.
	 */
	static SectionFront openSection(final int sectionId) throws Exception {
		SectionFront front = AppRunner.launchToSectionFront();
		// loadSection is private, so it is reached by reflection.
		Method load = SectionHandler.class.getDeclaredMethod("loadSection", Context.class, SectionHandler.NewsSection.class, boolean.class);
		load.setAccessible(true);
		load.invoke(null, front, SectionHandler.getSection(sectionId), false);
		final GridView grid = (GridView) front.findViewById(R.id.gridView);
		// The list must be the requested section's, checked by section id and by the first item,
		// and the grid must have rows, or the launch's own list would pass.
		AppRunner.waitUntil(() -> SectionFront.mSection != null && SectionFront.mSection.mSectionId == sectionId
				&& SectionFront.mContentList != null && SectionFront.mContentList.get(0).getSectionID() == sectionId
				&& grid.getAdapter() != null && grid.getAdapter().getCount() > 0, 20000);
		return front;
	}

	/** Position of the story with that asset id in the section front's list. */
	static int indexOf(String assetId) {
		// Throws when the story is missing rather than returning -1.
		for (int i = 0; i < SectionFront.mContentList.size(); i++) {
			if (assetId.equals(SectionFront.mContentList.get(i).getAssetId())) return i;
		}
		throw new AssertionError(assetId + " not listed");
	}

	static ContentTable.ContentItem item(String assetId) {
		return SectionFront.mContentList.get(indexOf(assetId));
	}

	/** Taps the story as the grid does. */
	static void tap(SectionFront front, String assetId) {
		GridView grid = (GridView) front.findViewById(R.id.gridView);
		// The index is only taken once the refresh has ended, from the list it leaves.
		AppRunner.waitUntil(() -> !((android.support.v4.widget.SwipeRefreshLayout) front.findViewById(R.id.swipe_container)).isRefreshing(), 20000);
		int i = indexOf(assetId);
		// The grid's row view is not needed here; the position doubles as the row id.
		front.onItemClick(grid, null, i, i);
	}

	/** Like AppRunner.waitUntil, but lets the main looper's clock run on, so that delayed posts are run too. */
	static void waitWithClock(BooleanSupplier condition, long timeoutMs) {
		// The timeout runs on the wall clock, while each round moves the looper's clock on by 100
		// ms, so delayed posts come due sooner than in real time.
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
			try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
		}
	}

	/** What a real VideoView does once its media is ready: calls the OnPreparedListener with a player of that size. */
	static void prepared(VideoView video, final int width, final int height, final int durationMs) {
		// Only the size and duration the listener reads are given; the rest is a plain
		// MediaPlayer.
		MediaPlayer mp = new MediaPlayer() {
			@Override public int getVideoWidth() { return width; }
			@Override public int getVideoHeight() { return height; }
			@Override public int getDuration() { return durationMs; }
		};
		shadowOf(video).getOnPreparedListener().onPrepared(mp);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** What a real VideoView does at the end of its media. */
	static void completed(VideoView video) {
		// The listener is given no player, so it must not need one.
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A tap on the view: a finger down, then lifted. */
	static void tapOn(View v) {
		// A finger down at time 0 and up at 50 ms on the same point: a short tap with no move.
		MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0);
		MotionEvent up = MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10, 10, 0);
		v.dispatchTouchEvent(down);
		v.dispatchTouchEvent(up);
		down.recycle();
		up.recycle();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private MediaSupport() {}
}
