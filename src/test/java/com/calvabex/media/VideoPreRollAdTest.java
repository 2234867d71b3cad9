/*
 * Tests the pre-roll ad screen that VideoViewer starts for a result before its clip. openTheAd
 * opens a video story through VideoViewerTest.openFromSection, takes the viewer's ad request, runs
 * VideoPreRollAd on that intent and digs out the TrackingVideoView inside its PrerollAdPlayer.
 * Each test ends the ad one way (completion, error, back), then resultToViewer hands the ad's
 * result code back to the viewer so its reaction can be checked.
 */
package com.calvabex.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.calvabex.AppRunner;
import com.calvabex.activity.VideoPreRollAd;
import com.calvabex.activity.VideoViewer;
import com.calvabex.ima.PrerollAdPlayer;
import com.calvabex.ima.TrackingVideoView;
import com.calvabex.waay.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class VideoPreRollAdTest {

	/**
	 * Rebuilt by openTheAd before each test; request keeps the ad's intent so the result can be
	 * returned against that same request.
	 */
	private VideoViewer viewer;
	private ShadowActivity.IntentForResult request;
	private VideoPreRollAd ad;
	private TrackingVideoView adVideo;

	/** The video section's story opens VideoViewer, which asks for the section's pre-roll ad. */
	@Before
	public void openTheAd() throws Exception {
		viewer = VideoViewerTest.openFromSection("cd-1501");
		request = shadowOf(viewer).getNextStartedActivityForResult();
		assertEquals(VideoPreRollAd.class.getName(), request.intent.getComponent().getClassName());
		ad = AppRunner.run(VideoPreRollAd.class, request.intent);
		// Runs the work posted to the main looper during start-up before the player is looked up
		// in videoHolder.
		shadowOf(Looper.getMainLooper()).idle();
		// The player must be videoHolder's first child and the ad video the player's first child,
		// or these casts fail.
		PrerollAdPlayer player = (PrerollAdPlayer) ((FrameLayout) ad.findViewById(R.id.videoHolder)).getChildAt(0);
		adVideo = (TrackingVideoView) player.getChildAt(0);
		ViewGroup.LayoutParams ui = player.getUiContainer().getLayoutParams();
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, ui.width);
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, ui.height);
	}

	private void resultToViewer() {
		// Robolectric does not return an activity result by itself, so the ad's code is handed
		// back by hand, with null data: the viewer can act only on the code.
		shadowOf(viewer).receiveResult(request.intent, shadowOf(ad).getResultCode(), null);
	}

	private String videoPlayed() {
		return shadowOf((VideoView) viewer.findViewById(R.id.video)).getVideoURIString();
	}

	@Test
	public void adPlaysThenTheVideo() {
		assertEquals(request.intent.getStringExtra("preroll_ad_url"), shadowOf(adVideo).getVideoPath());
		assertEquals(ShadowVideoView.START, shadowOf(adVideo).getCurrentVideoState());
		assertEquals(View.GONE, ad.findViewById(R.id.progressBar).getVisibility());
		MediaSupport.completed(adVideo);
		assertTrue(ad.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(ad).getResultCode());
		resultToViewer();
		assertTrue(videoPlayed().endsWith("/files/video/clip.mp4"));
	}

	@Test
	public void adThatFailsStillPlaysTheVideo() {
		// Calls the ad video's error listener directly, as the player would on a failure; the ad
		// still finishes and the viewer then plays its clip.
		shadowOf(adVideo).getOnErrorListener().onError(null, 1, 0);
		assertTrue(ad.isFinishing());
		resultToViewer();
		assertTrue(videoPlayed().endsWith("/files/video/clip.mp4"));
	}

	@Test
	public void backClosesTheAdAndTheVideo() {
		ad.onBackPressed();
		// Back answers RESULT_USER_CANCELLED rather than a cancel code, and on that code the
		// viewer closes too.
		assertEquals(VideoViewer.RESULT_USER_CANCELLED, shadowOf(ad).getResultCode());
		resultToViewer();
		assertTrue(viewer.isFinishing());
	}
}
