package com.calvabex.analytics;

import static org.junit.Assert.assertTrue;

import com.calvabex.AppRunner;
import com.calvabex.activity.SectionFront;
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
		int flurryEvents = FlurryAgent.getEvents().size();
		int flurryViews = FlurryAgent.getPageViews();
		int webtrendsEvents = WebtrendsDataCollector.getInstance().getEvents().size();

		SectionFront front = AppRunner.launchToSectionFront();

		boolean sectionEvent = false;
		for (FlurryAgent.Event e : FlurryAgent.getEvents().subList(flurryEvents, FlurryAgent.getEvents().size())) {
			sectionEvent |= e.name.equals("Section Selected") && "Selection".equals(e.params.get("Section Selected"));
		}
		assertTrue("Flurry event", sectionEvent);
		assertTrue("Flurry page view", FlurryAgent.getPageViews() > flurryViews);
		assertTrue("Flurry session", FlurryAgent.isSessionActive());

		boolean section = false;
		boolean screen = false;
		for (WebtrendsDataCollector.Event e : WebtrendsDataCollector.getInstance().getEvents().subList(webtrendsEvents,
				WebtrendsDataCollector.getInstance().getEvents().size())) {
			section |= e.fields.contains("Section Selected") && "Selection".equals(e.customData.get("url"));
			screen |= e.kind.equals("ScreenView");
		}
		assertTrue("WebTrends event", section);
		assertTrue("WebTrends screen view", screen);

		boolean newsScreen = false;
		for (Tracker t : GoogleAnalytics.getInstance(RuntimeEnvironment.getApplication()).getTrackers()) {
			for (Map<String, String> hit : t.getSentHits()) {
				newsScreen |= "UA-00000000-1".equals(hit.get("&tid")) && "News".equals(hit.get("&cd"));
			}
		}
		assertTrue("Google Analytics screen view", newsScreen);

		assertTrue("push analytics", com.urbanairship.analytics.Analytics.getStartedActivities().contains(front));
	}
}
