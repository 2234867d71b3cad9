/*
 * Launches the app once and checks that the start has been reported to each analytics library it
 * uses, then that a story event carries the story's URL in a Google Analytics custom dimension of
 * its own. Flurry and WebTrends event counts are taken before the launch, so that only entries
 * added after that point are searched. Each check folds a flag with |= over the recorded entries
 * and asserts it once the loop is done.
 */
package com.calvabex.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.calvabex.AppRunner;
import com.calvabex.activity.SectionFront;
import com.calvabex.activity.StoryView;
import com.calvabex.waay.R;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.webtrends.mobile.analytics.WebtrendsDataCollector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/** Job 8: the start's screen views and events reach the Flurry, WebTrends, Google Analytics and push-analytics stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

	@Test
	public void startReachesTheAnalyticsStandIns() {
		// These are the baselines: the subList calls below start at these sizes, so entries
		// recorded before the launch are skipped.
		int flurryEvents = FlurryAgent.getEvents().size();
		int flurryViews = FlurryAgent.getPageViews();
		int webtrendsEvents = WebtrendsDataCollector.getInstance().getEvents().size();

		SectionFront front = AppRunner.launchToSectionFront();

		boolean sectionEvent = false;
		for (FlurryAgent.Event e : FlurryAgent.getEvents().subList(flurryEvents, FlurryAgent.getEvents().size())) {
			// Looks for the Section Selected event whose selected section is Selection.
			sectionEvent |= e.name.equals("Section Selected") && "Selection".equals(e.params.get("Section Selected"));
		}
		assertTrue("Flurry event", sectionEvent);
		assertTrue("Flurry page view", FlurryAgent.getPageViews() > flurryViews);
		assertTrue("Flurry session", FlurryAgent.isSessionActive());

		boolean section = false;
		boolean screen = false;
		for (WebtrendsDataCollector.Event e : WebtrendsDataCollector.getInstance().getEvents().subList(webtrendsEvents,
				WebtrendsDataCollector.getInstance().getEvents().size())) {
			// WebTrends must record the same section event, with the section in customData's url,
			// and at least one ScreenView.
			section |= e.fields.contains("Section Selected") && "Selection".equals(e.customData.get("url"));
			screen |= e.kind.equals("ScreenView");
		}
		assertTrue("WebTrends event", section);
		assertTrue("WebTrends screen view", screen);

		boolean newsScreen = false;
		// Searches the sent hits of all trackers; a hit matches when its &tid is the configured
		// property and its &cd screen name is News.
		for (Tracker t : GoogleAnalytics.getInstance(RuntimeEnvironment.getApplication()).getTrackers()) {
			for (Map<String, String> hit : t.getSentHits()) {
				newsScreen |= "UA-00000000-1".equals(hit.get("&tid")) && "News".equals(hit.get("&cd"));
			}
		}
		assertTrue("Google Analytics screen view", newsScreen);

		// A story's event: the story URL has a dimension of its own beside logged-in (2) and subscriber status (3).
		StoryView story = AppRunner.tapRow(front, 0);
		// Clicking fplus is expected to send Font Size events, which the loop below picks out by
		// their &ea.
		story.findViewById(R.id.fplus).performClick();
		String url = StoryView.getContentList().get(0).getUri();
		int storyEvents = 0;
		for (Tracker t : GoogleAnalytics.getInstance(RuntimeEnvironment.getApplication()).getTrackers()) {
			for (Map<String, String> hit : t.getSentHits()) {
				if (!"Font Size".equals(hit.get("&ea"))) continue;
				storyEvents++;
				// The index of the story-URL dimension comes from the gaStoryUrl integer resource;
				// the URL must not show up in dimension 2 or 3 as well.
				assertEquals(url, hit.get("&cd" + story.getResources().getInteger(R.integer.gaStoryUrl)));
				assertNotEquals(url, hit.get("&cd2"));
				assertNotEquals(url, hit.get("&cd3"));
			}
		}
		assertTrue("Google Analytics story event", storyEvents > 0);

		// The push analytics must have recorded the section front as a started activity.
		assertTrue("push analytics", com.urbanairship.analytics.Analytics.getStartedActivities().contains(front));
	}
}
