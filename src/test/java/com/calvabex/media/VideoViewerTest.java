/*
 * Drives VideoViewer in Robolectric from the video section's grid through its pre-roll ad request
 * into playback, checking the controls, the seek bar's background ticker, pause across the
 * lifecycle, live mode, captions, sharing and the pay meter. Every open and every clip change asks
 * for an ad for a result, so adEnds has to answer it before the viewer plays anything.
 * MediaSupport supplies the prepared and completed player callbacks that the shadow VideoView
 * never fires, and openFromSection and adEnds are shared with VideoPreRollAdTest.
 */
package com.calvabex.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.calvabex.AppRunner;
import com.calvabex.activity.PayMeterOverlay;
import com.calvabex.activity.SectionFront;
import com.calvabex.activity.VideoPreRollAd;
import com.calvabex.activity.VideoViewer;
import com.calvabex.utils.ConfigPrefs;
import com.calvabex.waay.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class VideoViewerTest {

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static VideoView video(Activity a) {
		return (VideoView) a.findViewById(R.id.video);
	}

	/** The section's pre-roll ad is asked for first; the ad screen's OK plays the video. */
	static void adEnds(VideoViewer viewer) {
		// Takes the viewer's next pending start for a result, so each call has to follow exactly
		// one ad request; the empty RESULT_OK that comes back is what starts the clip.
		ShadowActivity.IntentForResult ad = shadowOf(viewer).getNextStartedActivityForResult();
		assertEquals(VideoPreRollAd.class.getName(), ad.intent.getComponent().getClassName());
		assertTrue(ad.intent.getStringExtra("preroll_ad_url").endsWith("/files/video/ad.mp4"));
		shadowOf(viewer).receiveResult(ad.intent, Activity.RESULT_OK, null);
	}

	/** Opens the video section's story from the grid as SectionFront does. */
	static VideoViewer openFromSection(String assetId) throws Exception {
		SectionFront front = MediaSupport.openSection(107);
		MediaSupport.tap(front, assetId);
		Intent intent = AppRunner.nextStartedActivity(20000);
		assertEquals(VideoViewer.class.getName(), intent.getComponent().getClassName());
		return AppRunner.run(VideoViewer.class, intent);
	}

	/**
	 * Looks the field up on VideoView.class rather than the object's class, because the private
	 * seek flags are declared there.
	 */
	private static void setField(Object o, String name, Object value) throws Exception {
		Field f = VideoView.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, value);
	}

	@Test
	public void sectionVideoPlaysTheListWithItsControls() throws Exception {
		VideoViewer viewer = openFromSection("cd-1501");
		adEnds(viewer);
		VideoView video = video(viewer);
		assertTrue(shadowOf(video).getVideoURIString().endsWith("/files/video/clip.mp4"));
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
		assertEquals("Highlights: Rovers lift the trophy", text(viewer, R.id.title));

		// Prepared at 320x180 and 65000 ms: 65 s shows as 01:05, and a seek bar max of 65 shows
		// that the bar counts whole seconds.
		MediaSupport.prepared(video, 320, 180, 65000);
		assertEquals("01:05", text(viewer, R.id.duration));
		assertEquals(65, ((SeekBar) viewer.findViewById(R.id.seekBar)).getMax());
		// The first mode fits the screen's height; scaleVideo switches to the clip's own 320x180
		// and a second click switches back.
		int screenHeight = viewer.getResources().getDisplayMetrics().heightPixels;
		assertEquals(screenHeight, video.getLayoutParams().height); // fit
		viewer.findViewById(R.id.scaleVideo).performClick();
		assertEquals(320, video.getLayoutParams().width); // native
		assertEquals(180, video.getLayoutParams().height);
		viewer.findViewById(R.id.scaleVideo).performClick();
		assertEquals(screenHeight, video.getLayoutParams().height);

		viewer.findViewById(R.id.playPause).performClick();
		assertEquals(ShadowVideoView.PAUSE, shadowOf(video).getCurrentVideoState());
		viewer.findViewById(R.id.playPause).performClick();
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());

		// A prepared VideoView can seek (the real one learns it from its player).
		setField(video, "mCanSeekBack", true);
		setField(video, "mCanSeekForward", true);
		// From 10000 ms, forward gives 13000 (plus 3 s) and rewind then gives 8000 (minus 5 s), so
		// the two steps are not the same size.
		video.seekTo(10000);
		viewer.findViewById(R.id.forward).performClick();
		assertEquals(13000, video.getCurrentPosition());
		viewer.findViewById(R.id.rewind).performClick();
		assertEquals(8000, video.getCurrentPosition());

		SeekBar volume = (SeekBar) viewer.findViewById(R.id.volumeBar);
		viewer.findViewById(R.id.volumeMax).performClick();
		assertEquals(volume.getMax(), volume.getProgress());
		viewer.findViewById(R.id.volumeMin).performClick();
		assertEquals(0, volume.getProgress());

		// The controls hide after 10 s; a tap shows them.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		assertEquals(View.INVISIBLE, viewer.findViewById(R.id.controller).getVisibility());
		MediaSupport.tapOn(viewer.findViewById(R.id.mainView));
		assertEquals(View.VISIBLE, viewer.findViewById(R.id.controller).getVisibility());

		// Next and prev each load another clip, and each load asks for a new ad first.
		viewer.findViewById(R.id.next).performClick();
		adEnds(viewer);
		assertTrue(shadowOf(video).getVideoURIString().endsWith("/files/video/clip2.mp4"));
		assertEquals("Valley marathon: the last mile", text(viewer, R.id.title));
		viewer.findViewById(R.id.prev).performClick();
		adEnds(viewer);
		assertTrue(shadowOf(video).getVideoURIString().endsWith("/files/video/clip.mp4"));

		// At its end the next one plays; after the last one the viewer closes.
		MediaSupport.completed(video);
		adEnds(viewer);
		// The view is looked up again, and completing clip2, the last clip, finishes the viewer
		// instead of asking for another ad.
		assertTrue(shadowOf(video(viewer)).getVideoURIString().endsWith("/files/video/clip2.mp4"));
		assertFalse(viewer.isFinishing());
		MediaSupport.completed(video(viewer));
		assertTrue(viewer.isFinishing());
	}

	/** The threads running the seek bar's ticker (VideoViewer's updateSeekBar body). */
	private static List<Thread> tickers(VideoViewer viewer) throws Exception {
		// The runtime class of the updateSeekBar field names the ticker, and a live thread counts
		// once (the break) if any frame of its stack runs that class.
		Field f = VideoViewer.class.getDeclaredField("updateSeekBar");
		f.setAccessible(true);
		String ticker = f.get(viewer).getClass().getName();
		List<Thread> found = new ArrayList<Thread>();
		for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement e : t.getValue()) {
				if (e.getClassName().equals(ticker) && t.getKey().isAlive()) {
					found.add(t.getKey());
					break;
				}
			}
		}
		return found;
	}

	private static boolean tickersAre(VideoViewer viewer, int count) {
		try {
			return tickers(viewer).size() == count;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The seek bar's ticker sleeps while the video is paused, and stops when the next video is prepared and when the viewer is left. */
	@Test
	public void seekBarTickerStopsWithItsVideo() throws Exception {
		VideoViewer viewer = openFromSection("cd-1501");
		adEnds(viewer);
		VideoView video = video(viewer);
		shadowOf(video).setDuration(65000);
		MediaSupport.prepared(video, 320, 180, 65000);
		viewer.findViewById(R.id.playPause).performClick();
		// The pause click is a toggle; the test only needs one ticker to exist, and it waits up to
		// 5 s for that.
		AppRunner.waitUntil(() -> tickersAre(viewer, 1), 5000);
		Thread paused = tickers(viewer).get(0);
		// After 1.5 s the ticker has left its last playing turn, so TIMED_WAITING shows it
		// sleeping while paused rather than finishing a tick.
		Thread.sleep(1500); // past the sleep of its last playing turn
		AppRunner.waitUntil(() -> paused.getState() == Thread.State.TIMED_WAITING, 5000);

		viewer.findViewById(R.id.next).performClick();
		adEnds(viewer);
		MediaSupport.prepared(video, 320, 180, 65000);
		// Preparing the next clip must end the paused thread and leave exactly one new ticker;
		// done must then leave none.
		AppRunner.waitUntil(() -> !paused.isAlive() && tickersAre(viewer, 1), 5000);
		viewer.findViewById(R.id.done).performClick();
		AppRunner.waitUntil(() -> tickersAre(viewer, 0), 5000);
	}

	/** Paused by its button, a video stays paused at its place when the viewer comes back from the background. */
	@Test
	public void userPauseOutlastsTheBackground() throws Exception {
		SectionFront front = MediaSupport.openSection(107);
		MediaSupport.tap(front, "cd-1501");
		ActivityController<VideoViewer> controller = Robolectric.buildActivity(VideoViewer.class, AppRunner.nextStartedActivity(20000)).setup();
		VideoViewer viewer = controller.get();
		adEnds(viewer);
		VideoView video = video(viewer);
		// A duration of 0 is enough here; the position is set to 12000 and paused by the button
		// before the full background and return cycle.
		MediaSupport.prepared(video, 320, 180, 0);
		video.seekTo(12000);
		viewer.findViewById(R.id.playPause).performClick();
		controller.pause().stop().restart().start().resume();
		assertEquals(ShadowVideoView.PAUSE, shadowOf(video).getCurrentVideoState());
		assertEquals(12000, video.getCurrentPosition());
	}

	@Test
	public void doneCloses() throws Exception {
		VideoViewer viewer = openFromSection("cd-1502");
		adEnds(viewer);
		viewer.findViewById(R.id.done).performClick();
		assertTrue(viewer.isFinishing());
	}

	/** Live TV as the live-TV bar opens it: one item, no seeking, closes at its end. */
	@Test
	public void liveVideoHidesSeekingAndClosesAtItsEnd() throws Exception {
		// The server's base URL ends with a slash, as the concatenations below rely on.
		String base = AppRunner.startServer();
		Intent i = new Intent(RuntimeEnvironment.getApplication(), VideoViewer.class);
		i.putExtra("isLiveVideo", true);
		i.putExtra("section_label", "Live TV");
		// With an empty ad URL the viewer plays at once, with no ad request to answer before the
		// URI check.
		i.putExtra("preroll_ad_url", "");
		i.putExtra("video_title", "Valley TV live");
		i.putExtra("video_url", base + "files/video/clip.mp4");
		i.putExtra("share_url", base + "story/cd-1501");
		i.putExtra("media_type", "video");
		VideoViewer viewer = AppRunner.run(VideoViewer.class, i);
		VideoView video = video(viewer);
		assertEquals(base + "files/video/clip.mp4", shadowOf(video).getVideoURIString());
		assertEquals(View.GONE, viewer.findViewById(R.id.seekBar).getVisibility());
		assertEquals(View.GONE, viewer.findViewById(R.id.rewind).getVisibility());
		assertEquals(View.GONE, viewer.findViewById(R.id.forward).getVisibility());
		assertFalse(viewer.findViewById(R.id.next).isEnabled());
		// Live mode has only one item, so its completion closes the viewer rather than moving on.
		MediaSupport.prepared(video, 320, 180, 0);
		MediaSupport.completed(video);
		assertTrue(viewer.isFinishing());
	}

	/** Captions: the item's DFXP file is read, and each caption shows while the position is inside its span. */
	@Test
	public void captionsFollowThePosition() throws Exception {
		VideoViewer viewer = openFromSection("cd-1501");
		adEnds(viewer);
		VideoView video = video(viewer);
		// The spans: at 2500 ms a two-line caption, at 5500 ms one line with the second hidden, at
		// 7500 ms none; waitWithClock gives the caption reader time to catch up.
		MediaSupport.prepared(video, 320, 180, 8000);
		final TextView line1 = (TextView) viewer.findViewById(R.id.caption1);
		final TextView line2 = (TextView) viewer.findViewById(R.id.caption2);
		video.seekTo(2500);
		MediaSupport.waitWithClock(() -> "Brandt equalises".equals(line1.getText().toString()), 10000);
		assertEquals("on the hour.", line2.getText().toString());
		assertEquals(View.VISIBLE, line2.getVisibility());
		video.seekTo(5500);
		MediaSupport.waitWithClock(() -> "Ortiz heads the winner.".equals(line1.getText().toString()), 5000);
		assertEquals(View.INVISIBLE, line2.getVisibility());
		video.seekTo(7500);
		MediaSupport.waitWithClock(() -> line1.getVisibility() == View.INVISIBLE, 5000);

		// The next clip has no captions: none of the previous clip's show over it.
		video.seekTo(2500);
		MediaSupport.waitWithClock(() -> "Brandt equalises".equals(line1.getText().toString()), 5000);
		viewer.findViewById(R.id.next).performClick();
		adEnds(viewer);
		MediaSupport.prepared(video, 320, 180, 8000);
		// At 2000 ms the first clip had no caption of its own to show either; the check is that
		// nothing is left over, with the line both hidden and empty.
		video.seekTo(2000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.INVISIBLE, line1.getVisibility());
		assertEquals("", line1.getText().toString());
	}

	/** Share: the dialog of apps, then ACTION_SEND with the title and the (https) link. */
	@Test
	public void shareSendsTitleAndLink() throws Exception {
		// Registers one activity for ACTION_SEND with text/plain, so the share dialog must list
		// exactly one app.
		ComponentName gmail = new ComponentName("com.google.android.gm", "com.google.android.gm.Compose");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(gmail);
		IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
		send.addCategory(Intent.CATEGORY_DEFAULT);
		send.addDataType("text/plain");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(gmail, send);

		VideoViewer viewer = openFromSection("cd-1502");
		adEnds(viewer);
		View share = viewer.findViewById(R.id.share);
		assertEquals(View.VISIBLE, share.getVisibility());
		share.performClick();
		ListView apps = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.custom_share_list);
		assertEquals(1, apps.getAdapter().getCount());
		apps.performItemClick(null, 0, 0);
		// Other activities may be started before the send, so started intents are skipped until
		// the ACTION_SEND one.
		Intent sent = AppRunner.nextStartedActivity(10000);
		while (!Intent.ACTION_SEND.equals(sent.getAction())) sent = AppRunner.nextStartedActivity(10000);
		assertEquals("com.google.android.gm", sent.getPackage());
		// The text is a fixed layout of title, link and sign-off; the link is built with https
		// even though the test server is local.
		assertEquals("Title:\nValley marathon: the last mile\n\nLink:\nhttps://calvabex-daily.example/video/cd-1502"
				+ "\n\n(Sent from Calvabex Daily)", sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	/** A paid section's video (Subscriber Stories): the pay meter's overlay comes first; its result decides the play. */
	@Test
	public void paidSectionVideoShowsThePayMeterFirst() throws Exception {
		SectionFront front = MediaSupport.openSection(110);
		ConfigPrefs.UserPrefs prefs = new ConfigPrefs.UserPrefs(front);
		// The current month is stored with the count so it counts as this month's use; with one of
		// three free views used, this story triggers the overlay.
		prefs.setFreeStoryViewedCount(1); // one free view used: this one meets the first overlay
		prefs.setLastFreeStoryViewedInMonth(Calendar.getInstance().get(Calendar.MONTH));
		MediaSupport.tap(front, "cd-1603");
		Intent intent = AppRunner.nextStartedActivity(20000);
		assertEquals(VideoViewer.class.getName(), intent.getComponent().getClassName());
		VideoViewer viewer = AppRunner.run(VideoViewer.class, intent);

		ShadowActivity.IntentForResult overlay = shadowOf(viewer).getNextStartedActivityForResult();
		assertEquals(PayMeterOverlay.class.getName(), overlay.intent.getComponent().getClassName());
		// Until the overlay answers, no URI is set on the video, which the null check below
		// confirms.
		assertEquals(PayMeterOverlay.PAYMETER_REQUEST, overlay.requestCode);
		assertEquals("You have one free subscriber story left this month. Log in to read them all.",
				overlay.intent.getStringExtra("Message"));
		assertEquals(null, shadowOf(video(viewer)).getVideoURIString());

		// Free views remain (2 of 3), so the overlay's cancel lets the video play.
		shadowOf(viewer).receiveResult(overlay.intent, Activity.RESULT_CANCELED, null);
		assertTrue(shadowOf(video(viewer)).getVideoURIString().endsWith("/files/video/clip.mp4"));
		assertEquals("Ferry crossing at dusk (video)", text(viewer, R.id.title));
		assertFalse(viewer.isFinishing());
	}
}
