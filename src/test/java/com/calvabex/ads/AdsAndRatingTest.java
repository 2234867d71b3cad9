/*
 * Drives the app under Robolectric from the section front into StoryView and checks its ads and
 * rating prompt: the banner slot, the full-page ad that interrupts paging, and the rating dialogs
 * that lead into one another through their buttons. Each test relaunches with
 * AppRunner.launchToSectionFront and opens the first row. After each tap it idles the main looper,
 * so posted work, started activities and dialog fragments are in place before it asserts. The
 * rating tests seed the saved story-view count one below AdUtils.RATE_PROMPT_VIEWS, so that
 * opening a single story reaches the threshold.
 */
package com.calvabex.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.calvabex.AppRunner;
import com.calvabex.activity.SectionFront;
import com.calvabex.activity.StoryView;
import com.calvabex.utils.ConfigPrefs;
import com.calvabex.waay.R;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Banner and full-page ads, and the rating prompt, as StoryView (opened from SectionFront) shows them. */
@RunWith(RobolectricTestRunner.class)
public class AdsAndRatingTest {

	/**
	 * Taps row 0, then drains the main looper so StoryView's posted setup, such as the ad
	 * container and any rating dialog, has run before the caller looks.
	 */
	private static StoryView openFirstStory(SectionFront front) {
		StoryView story = AppRunner.tapRow(front, 0);
		shadowOf(Looper.getMainLooper()).idle();
		return story;
	}

	/**
	 * Drains the looper after the click so that any activity the click starts, or dialog it shows,
	 * is already queued when the caller asserts.
	 */
	private static void click(StoryView story, int id) {
		story.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void bannerAdIsTheBannerHtmlFileOrTheAdServiceView() {
		SectionFront front = AppRunner.launchToSectionFront();
		StoryView story = openFirstStory(front);
		// The banner is the first child of adContainer; with the default prefs it is a WebView
		// showing the bundled banner HTML from a file URL.
		ViewGroup container = (ViewGroup) story.findViewById(R.id.adContainer);
		WebView banner = (WebView) container.getChildAt(0);
		String url = shadowOf(banner).getLastLoadedUrl();
		assertTrue(url, url.startsWith("file://") && url.endsWith("bannerAd.html"));

		// Turning on dfp_ads with a banner unit and reloading puts an AdView for that unit in the
		// banner slot; commit writes the prefs before loadBannerAd reads them.
		story.getSharedPreferences(ConfigPrefs.AppPrefs.PREF_ID, 0).edit()
				.putBoolean("dfp_ads", true).putString("dfp_banner", "/6499/calvabex/banner").commit();
		AdUtils.loadBannerAd(story, StoryView.mSection);
		AdView adView = (AdView) container.getChildAt(0);
		assertEquals("/6499/calvabex/banner", adView.getAdUnitId());
	}

	@Test
	public void fullPageAdEveryPhotosPerAdStoryViewsAndItsCloseButton() {
		SectionFront front = AppRunner.launchToSectionFront();
		// There are five story views per full-page ad here, and the counting below depends on that
		// value.
		assertEquals(5, new ConfigPrefs.AppPrefs(front).getPhotosPerAd());
		StoryView story = openFirstStory(front); // view 1
		// None of the three Next taps may start an activity, so no ad appears before the fifth
		// view.
		int[] moves = { R.id.next, R.id.next, R.id.next }; // views 2..4
		for (int id : moves) {
			click(story, id);
			assertNull(shadowOf(story).getNextStartedActivity());
		}
		// The fifth view is reached with Prev, so views count whichever way the reader moves; this
		// view starts FullPageAd with both a portrait and a landscape ad code.
		click(story, R.id.prev); // view 5
		Intent ad = shadowOf(story).getNextStartedActivity();
		assertEquals(FullPageAd.class.getName(), ad.getComponent().getClassName());
		assertTrue(ad.hasExtra("AdCodePortrait") && ad.hasExtra("AdCodeLandscape"));

		// Running FullPageAd with the captured intent shows the bundled full-page ad HTML in its
		// WebView, and its close button finishes the activity.
		FullPageAd page = AppRunner.run(FullPageAd.class, ad);
		String url = shadowOf((WebView) page.findViewById(R.id.advt)).getLastLoadedUrl();
		assertTrue(url, url.startsWith("file://") && url.endsWith("fullPageAd.html"));
		page.findViewById(R.id.closeButton).performClick();
		assertTrue(page.isFinishing());
	}

	/**
	 * Idles first because a DialogFragment is shown through a posted commit; returns null when no
	 * fragment has that tag.
	 */
	private static DialogFragment dialog(StoryView story, String tag) {
		shadowOf(Looper.getMainLooper()).idle();
		return (DialogFragment) story.getFragmentManager().findFragmentByTag(tag);
	}

	@Test
	public void tenthStoryViewAsksForARatingThenTheStore() {
		SectionFront front = AppRunner.launchToSectionFront();
		// Opening the first story takes the seeded count up to RATE_PROMPT_VIEWS, which shows the
		// RateLike dialog.
		new ConfigPrefs.UserPrefs(front).setStoryViewCount(AdUtils.RATE_PROMPT_VIEWS - 1);
		StoryView story = openFirstStory(front);
		DialogFragment like = dialog(story, "RateLike");
		assertNotNull(like);
		// Yes leads to RateStore, and its rate button tries to open the store; that cannot be done
		// under the test, so the app's failure toast shows.
		like.getView().findViewById(R.id.rateYes).performClick();
		DialogFragment store = dialog(story, "RateStore");
		store.getView().findViewById(R.id.rateButton).performClick();
		assertEquals("Can't open PlayStore", ShadowToast.getTextOfLatestToast());
		// Once the prompt has been answered, it does not come back when the count passes the
		// threshold.
		click(story, R.id.next); // the 11th view asks no more
		assertNull(dialog(story, "RateLike"));
	}

	@Test
	public void notLovingItLeadsToTheFeedbackMail() {
		SectionFront front = AppRunner.launchToSectionFront();
		new ConfigPrefs.UserPrefs(front).setStoryViewCount(AdUtils.RATE_PROMPT_VIEWS - 1);
		StoryView story = openFirstStory(front);
		// No leads to RateFeedback; the typed text goes out as an ACTION_SEND mail whose body
		// starts with that text and whose first recipient is the app's feedback address.
		dialog(story, "RateLike").getView().findViewById(R.id.rateNo).performClick();
		DialogFragment feedback = dialog(story, "RateFeedback");
		((EditText) feedback.getView().findViewById(R.id.ratingFeedback)).setText("Bigger photos, please");
		feedback.getView().findViewById(R.id.rateSend).performClick();
		Intent mail = shadowOf(story).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("feedback@calvabex-daily.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("Bigger photos, please"));
	}
}
