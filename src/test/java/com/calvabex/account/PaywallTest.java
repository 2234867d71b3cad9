/*
 * Checks the premium section, id 110, three ways: by building story HTML directly, by calling
 * PayMeterOverlay's static check, and by driving the screens from a row tap. Each test begins with
 * a fresh launch through AppRunner. launchWithPremiumLoaded fetches the section's items on the
 * test thread through NetworkHelper and copies the login settings into StoryView's statics. The
 * free views are marked as used by storing a count of 3 with the current month, in freeViewsUsed
 * or openPaidStory.
 */
package com.calvabex.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import com.calvabex.AppRunner;
import com.calvabex.activity.PayMeterOverlay;
import com.calvabex.activity.SectionFront;
import com.calvabex.activity.Settings;
import com.calvabex.activity.StoryHtmlBuilder;
import com.calvabex.activity.StoryView;
import com.calvabex.database.ContentTable.ContentItem;
import com.calvabex.loginmanager.LoginManager;
import com.calvabex.network.NetworkHelper;
import com.calvabex.ui.SectionSelector;
import com.calvabex.utils.ConfigPrefs;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.SectionHandler.NewsSection;
import com.calvabex.waay.R;

import java.util.Calendar;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The paid "Subscriber Stories" section (prod_code PREMIUM): the paywall, the pay meter and the locked dialog. */
@RunWith(RobolectricTestRunner.class)
public class PaywallTest {

	private SectionFront mFront;
	private NewsSection mPremium;
	/**
	 * The premium section's items as NetworkHelper returned them, searched by item().
	 */
	private Vector<ContentItem> mItems;

	private void launchWithPremiumLoaded() {
		mFront = AppRunner.launchToSectionFront();
		mPremium = SectionHandler.getSection(110);
		// Fetched on the test thread, so the items are ready before any check runs.
		mItems = NetworkHelper.getSectionContents(mFront, mPremium, false);
		// what StoryView reads from the config when it opens
		ConfigPrefs.AppPrefs app = new ConfigPrefs.AppPrefs(mFront);
		// These statics come from the same AppPrefs that the launch loaded.
		StoryView.loginUrl = app.getLoginUrl();
		StoryView.loginHtml = app.getLoginHtml();
		StoryView.subscribeHtml = app.getSubscribeHtml();
	}

	/**
	 * Throws an AssertionError naming the asset id when the section has no such item.
	 */
	private ContentItem item(String assetId) {
		for (ContentItem i : mItems)
			if (i.getAssetId().equals(assetId)) return i;
		throw new AssertionError(assetId);
	}

	private void freeViewsUsed(int count) {
		ConfigPrefs.UserPrefs prefs = new ConfigPrefs.UserPrefs(mFront);
		prefs.setFreeStoryViewedCount(count);
		// The count is stored together with the current month, both as UserPrefs keeps them.
		prefs.setLastFreeStoryViewedInMonth(Calendar.getInstance().get(Calendar.MONTH));
	}

	@Test
	public void aReaderWithoutTheProductGetsTheDescriptionAndTheLoginStub() {
		launchWithPremiumLoaded();
		freeViewsUsed(3);
		// With the free views used, the page for cd-1601 must hold the story's description and the
		// login link but none of the story's body.
		String html = new StoryHtmlBuilder(mFront, mPremium, "cd-1601").storyHtml;
		assertTrue(html.contains("Where the money for the new reservoir pipes will come from."));
		// the stub needs the story page's bool inlineYouTube (added with StoryView's resources, issue 5)
		assertTrue(html.contains("whiz:_login_activity_"));
		assertFalse(html.contains("borrow four million"));

		// After a login and the logged-in flag, the same builder must give the full body and no
		// login link.
		assertTrue(LoginManager.login(mFront, "reader", "valley-news", null));
		new ConfigPrefs.UserPrefs(mFront).setLoggedIn(true);
		html = new StoryHtmlBuilder(mFront, mPremium, "cd-1601").storyHtml;
		assertTrue(html.contains("borrow four million"));
		assertFalse(html.contains("whiz:_login_activity_"));
	}

	@Test
	public void thePayMeterCountsFreeViewsAndOffersLogin() {
		launchWithPremiumLoaded();
		ContentItem story = item("cd-1601");
		// Traced from a fresh count: the first call returns false and the second returns true with
		// the stored count at 2.
		assertFalse(PayMeterOverlay.showOverlayIfRequired(mFront, story)); // first free view
		assertTrue(PayMeterOverlay.showOverlayIfRequired(mFront, story));  // second: the first overlay
		assertEquals(2, new ConfigPrefs.UserPrefs(mFront).getFreeStoryViewedCount());
		Intent intent = shadowOf(mFront).getNextStartedActivity();
		assertEquals(PayMeterOverlay.class.getName(), intent.getComponent().getClassName());

		// Runs the overlay from the intent that the second call started, to read its message.
		PayMeterOverlay overlay = AppRunner.run(PayMeterOverlay.class, intent);
		assertEquals("You have one free subscriber story left this month. Log in to read them all.",
				((TextView) overlay.findViewById(R.id.message)).getText().toString());
		// a second overlay over the first one closes at once and leaves the first one showing
		PayMeterOverlay second = Robolectric.buildActivity(PayMeterOverlay.class, intent).create().get();
		// The second overlay finishes at once, and the check below still asks for an overlay.
		assertTrue(second.isFinishing());
		assertTrue(PayMeterOverlay.showOverlayIfRequired(mFront, story));

		overlay.findViewById(R.id.login).performClick();
		Intent login = shadowOf(overlay).getNextStartedActivity();
		assertEquals(Settings.class.getName(), login.getComponent().getClassName());
		// The login intent carries PayMeterOverlay's class as its CallerActivity extra.
		assertEquals(PayMeterOverlay.class, login.getSerializableExtra("CallerActivity"));
		overlay.findViewById(R.id.cancel).performClick();
		assertTrue(overlay.isFinishing());
		// Cancel closes the overlay with RESULT_CANCELED.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(overlay).getResultCode());
	}

	@Test
	public void withoutAPayMeterAPaidVideoGetsTheLockedDialog() {
		launchWithPremiumLoaded();
		// An empty paymeter_config_android value is what makes this test's premise: without a pay
		// meter, a paid video leads straight to the locked dialog.
		mFront.getSharedPreferences(ConfigPrefs.AppPrefs.PREF_ID, 0).edit().putString("paymeter_config_android", "").commit();
		// SectionFront's statics are pointed at the premium section and its items so the clicked
		// position picks out cd-1603.
		SectionFront.mSection = mPremium;
		SectionFront.mContentList = mItems;
		int video = mItems.indexOf(item("cd-1603"));
		// No parent or view is passed; the position and the id are both the item's index.
		mFront.onItemClick(null, null, video, video);

		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(mFront.getString(R.string.locked_content_msg), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Waits up to 5 seconds for the login screen that the dialog's positive button starts.
		Intent login = AppRunner.nextStartedActivity(5000);
		assertEquals(Settings.class.getName(), login.getComponent().getClassName());
	}

	static SectionFront launch() {
		return AppRunner.launchToSectionFront();
	}

	/** With the month's free views used up: picks the paid section, taps the story's row and runs the StoryView it starts. */
	static StoryView openPaidStory(SectionFront front, String assetId) {
		ConfigPrefs.UserPrefs prefs = new ConfigPrefs.UserPrefs(front);
		prefs.setFreeStoryViewedCount(3);
		prefs.setLastFreeStoryViewedInMonth(Calendar.getInstance().get(Calendar.MONTH));
		// Switching sections loads in the background, so the wait below holds until mSection is
		// 110 and the grid shows as many rows as mContentList holds.
		new SectionSelector(front).setCurrentSection(110);
		GridView grid = (GridView) front.findViewById(R.id.gridView);
		AppRunner.waitUntil(() -> SectionFront.mSection.mSectionId == 110
				&& grid.getAdapter().getCount() == SectionFront.mContentList.size(), 10000);
		int row = 0;
		while (!SectionFront.mContentList.get(row).getAssetId().equals(assetId)) row++;
		return AppRunner.tapRow(front, row);
	}

	/** The WebView of the pager's current page. */
	static WebView storyWeb(StoryView story) {
		android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) story.findViewById(R.id.pager);
		// For a page the pager already holds, instantiateItem returns that fragment, so this reads
		// the WebView currently on screen.
		android.support.v4.app.Fragment page = (android.support.v4.app.Fragment) ((android.support.v4.app.FragmentStatePagerAdapter) pager.getAdapter())
				.instantiateItem(pager, pager.getCurrentItem());
		return (WebView) page.getView().findViewById(R.id.webView);
	}

	@Test
	public void aPaidStorysGalleryGetsTheLockedDialog() {
		StoryView story = openPaidStory(launch(), "cd-1601");
		WebView web = storyWeb(story);
		// The page loaded through loadDataWithBaseURL must hold the login link.
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("whiz:_login_activity_"));
		// The page's client must handle a whiz: link for the story's own gallery itself (return
		// true), and doing so shows the locked dialog checked next.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "whiz:mf-cd-1601"));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(story.getString(R.string.locked_content_msg), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent login = AppRunner.nextStartedActivity(5000);
		assertEquals(Settings.class.getName(), login.getComponent().getClassName());
		// Here the login intent names StoryView as its CallerActivity.
		assertEquals(StoryView.class, login.getSerializableExtra("CallerActivity"));
	}
}
