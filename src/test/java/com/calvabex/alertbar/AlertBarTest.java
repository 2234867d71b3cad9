/*
 * Checks the section front's alert bar, which polls the test server's feeds and shows a
 * breaking-news ticker and a live-TV bar. setUp repeats the launch steps by hand so that it keeps
 * the ActivityController, which the tests use to pause, resume and recreate the screen. tearDown
 * clears the contentserver.data property and calls AlertBar.destroy, so the next test does not
 * begin with this test's bar or data. The bars show up asynchronously, so each test waits up to 20
 * seconds with AppRunner.waitUntil before it asserts.
 */
package com.calvabex.alertbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvabex.AppRunner;
import com.calvabex.activity.SectionFront;
import com.calvabex.activity.SplashScreen;
import com.calvabex.activity.StoryView;
import com.calvabex.activity.VideoViewer;
import com.calvabex.waay.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

/** The breaking-news and live-TV bars of the section front, fed by the server's RSS. */
@RunWith(RobolectricTestRunner.class)
public class AlertBarTest {

	private ActivityController<SectionFront> controller;
	private SectionFront front;

	@Before
	public void setUp() {
		AppRunner.newProcess();
		// as AppRunner.launchToSectionFront, keeping the controller to pause and resume the screen
		AppRunner.startServer();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(RuntimeEnvironment.getApplication(), SplashScreen.class.getName());
		AppRunner.run(SplashScreen.class, launcher);
		// SplashScreen starts SectionFront; the controller builds the activity from that intent,
		// waited for for up to 20 s, and setup carries it through create, start and resume.
		controller = Robolectric.buildActivity(SectionFront.class, AppRunner.nextStartedActivity(20000)).setup();
		front = controller.get();
		AppRunner.waitUntilLoaded(front);
	}

	@After
	public void tearDown() {
		System.clearProperty("contentserver.data");
		AlertBar.destroy();
	}

	/**
	 * Only VISIBLE counts as shown; INVISIBLE and GONE both read as hidden.
	 */
	private boolean visible(int id) {
		return front.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void breakingNews_showsFirstItemAndTapOpensStory() {
		LinearLayout ticker = (LinearLayout) front.findViewById(R.id.newsTickerLayout);
		// Waits until the breaking-news bar is shown with exactly one ticker row.
		AppRunner.waitUntil(() -> visible(R.id.breakingNewsLayout) && ticker.getChildCount() == 1, 20000);
		TextView item = (TextView) ticker.getChildAt(0).findViewById(R.id.newsTitle);
		assertEquals("Spring floods recede as river levels return to normal", item.getText().toString());

		// Tapping the headline starts StoryView at position 0 of a two-item content list taken
		// from the feed.
		item.performClick();
		Intent story = AppRunner.nextStartedActivity(5000);
		assertEquals(StoryView.class.getName(), story.getComponent().getClassName());
		assertEquals(0, story.getIntExtra("ContentIdPosition", -1));
		assertEquals(2, StoryView.mContentList.size());
	}

	@Test
	public void closeButton_hidesTheBars() {
		AppRunner.waitUntil(() -> visible(R.id.breakingNewsLayout) && visible(R.id.liveTVLayout), 20000);
		// The same close button hides one bar per click, live TV first; the second click also
		// hides the whole alertBarLayout.
		front.findViewById(android.R.id.closeButton).performClick();
		assertEquals(View.GONE, front.findViewById(R.id.liveTVLayout).getVisibility());
		front.findViewById(android.R.id.closeButton).performClick();
		assertEquals(View.GONE, front.findViewById(R.id.breakingNewsLayout).getVisibility());
		assertEquals(View.GONE, front.findViewById(R.id.alertBarLayout).getVisibility());
	}

	@Test
	public void pollingGoesOnAfterPauseAndAnEmptyFeedHidesTheBar() throws Exception {
		AppRunner.waitUntil(() -> visible(R.id.breakingNewsLayout) && visible(R.id.liveTVLayout), 20000);
		// Takes a copy of the server's data so it can be edited while the screen is paused.
		File data = AppRunner.dataCopy();
		controller.pause();
		Files.write(new File(data, "breakingnews.json").toPath(), "{\"stories\": []}".getBytes());
		// Zeroing the timestamp makes the resume poll at once instead of waiting out its interval.
		BreakingNewsAlertBar.newsAlertBar.lastUpdatedTimestamp = 0; // the next poll is due
		controller.resume();
		// An empty stories array hides the breaking-news bar, which shows that polling started
		// again after the resume.
		AppRunner.waitUntil(() -> !visible(R.id.breakingNewsLayout), 20000);
		// the live-TV bar, whose feed still has a stream, stays
		assertTrue(visible(R.id.alertBarLayout) && visible(R.id.liveTVLayout));
	}

	@Test
	public void theBarsShowOnTheScreenMadeAnewAfterARotation() {
		AppRunner.waitUntil(() -> visible(R.id.breakingNewsLayout) && visible(R.id.liveTVLayout), 20000);
		// recreate tears down the activity and builds a new one, as a configuration change would;
		// the bars and the live title must show again on the new instance.
		front = controller.recreate().get();
		AppRunner.waitUntil(() -> visible(R.id.breakingNewsLayout) && visible(R.id.liveTVLayout), 20000);
		assertEquals("Live: Valley council meeting", ((TextView) front.findViewById(android.R.id.title)).getText().toString());
	}

	@Test
	public void liveTV_showsTitleAndTapOpensLiveVideo() {
		AppRunner.waitUntil(() -> visible(R.id.liveTVLayout), 20000);
		assertEquals("Live: Valley council meeting", ((TextView) front.findViewById(android.R.id.title)).getText().toString());

		// Tapping the live bar starts VideoViewer, flagged as live, with the stream URL from the
		// feed.
		front.findViewById(R.id.liveTVLayout).performClick();
		Intent video = AppRunner.nextStartedActivity(5000);
		assertEquals(VideoViewer.class.getName(), video.getComponent().getClassName());
		assertTrue(video.getBooleanExtra("isLiveVideo", false));
		assertTrue(video.getStringExtra("video_url").endsWith("/files/video/clip.mp4"));
	}

}
