/*
 * Exercises StoryView as the section front starts it: the pager of story pages, moving between
 * them, the landscape story list, font size, saving, sharing, comments, in-story links and the
 * full-screen toggle. Most tests enter through openFirstRow, which launches the front once per
 * test, empties saved stories and taps the first row. The helpers reach the current page through
 * the pager's FragmentStatePagerAdapter and read the HTML the shadow WebView recorded. The page
 * index and current item come from StoryView's static content list, and one test sets that list
 * and section directly to build a mixed list.
 */
package com.calvabex.story;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calvabex.AppRunner;
import com.calvabex.activity.MediaViewer;
import com.calvabex.activity.SectionFront;
import com.calvabex.activity.Settings;
import com.calvabex.activity.StoryView;
import com.calvabex.activity.Webkit;
import com.calvabex.activity.YouTubeVideoPlayer;
import com.calvabex.database.ContentTable;
import com.calvabex.database.ContentTable.ContentItem;
import com.calvabex.pager.GalleryDetailFragment;
import com.calvabex.pager.StoryDetailFragment;
import com.calvabex.pager.VideoDetailFragment;
import com.calvabex.shareintentutils.SharingHelper;
import com.calvabex.ui.SectionSelector;
import com.calvabex.utils.ConfigPrefs;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.SectionHandler.SectionType;
import com.calvabex.waay.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** StoryView as SectionFront opens it on a row tap, on the served sections. */
@RunWith(RobolectricTestRunner.class)
public class StoryViewTest {

	/**
	 * Kept within a test so a second openFirstRow taps the same front instead of launching again.
	 */
	private SectionFront mFront;

	/** Launches to SectionFront, taps the grid's first row and runs the StoryView it starts. */
	private StoryView openFirstRow() {
		// Only the first call launches and clears saved stories; a test that sets mFront itself
		// skips both.
		if (mFront == null) {
			mFront = AppRunner.launchToSectionFront();
			new ContentTable().deleteAllSavedContent();
		}
		return AppRunner.tapRow(mFront, 0);
	}

	private static ViewPager pager(StoryView story) {
		return (ViewPager) story.findViewById(R.id.pager);
	}

	/** The WebView of the pager's current page. */
	private static WebView currentWeb(StoryView story) {
		ViewPager pager = pager(story);
		// For a position it already holds, FragmentStatePagerAdapter.instantiateItem returns the
		// existing fragment, so this reads the live page rather than a new one.
		StoryDetailFragment f = (StoryDetailFragment) ((android.support.v4.app.FragmentStatePagerAdapter) pager.getAdapter())
				.instantiateItem(pager, pager.getCurrentItem());
		return (WebView) f.getView().findViewById(R.id.webView);
	}

	private static String html(StoryView story) {
		// The HTML last passed to loadDataWithBaseURL; a rebuilt page replaces it.
		return shadowOf(currentWeb(story)).getLastLoadDataWithBaseURL().data;
	}

	private static String index(StoryView story) {
		// The header's position text, in the form "k of n".
		return ((TextView) story.findViewById(R.id.storyIndex)).getText().toString();
	}

	private static ContentItem current(StoryView story) {
		return StoryView.getContentList().get(pager(story).getCurrentItem());
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		// Idling the main looper runs what the click posted, so the assertions see its effect.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-xxhdpi")
	public void readStory() {
		StoryView story = openFirstRow();
		// Runs the posted layout passes before measuring the pager.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(pager(story).getHeight() > 1000); // a phone's screen: the pager fills what the header and option bar leave
		ContentItem item = current(story);
		String html = html(story);
		assertTrue(html.contains(item.getTitle()));
		assertTrue(html.contains("Mara Lindqvist"));                         // author (stories/1001)
		assertTrue(html.contains("The valley council voted"));               // the body
		assertTrue(html.contains("Advertisement: Calvabex Valley Market")); // inline ad (News: every 2nd paragraph)
		assertTrue(html.contains("Copyright 2024 Calvabex Daily"));          // footer
		assertEquals("1 of " + StoryView.getContentList().size(), index(story));
	}

	@Test
	public void galleryAndVideoItemsGetTheirPages() {
		// Opening a row loads the sections and their content; that story is closed because the
		// test starts its own.
		openFirstRow().finish();
		// A list mixing the Photos and Video sections' items, as a timeline or saved list holds them.
		List<ContentItem> list = new ArrayList<ContentItem>(SectionHandler.getSectionContent(106));
		list.addAll(SectionHandler.getSectionContent(107));
		// StoryView reads its list and section from these static fields, so setting them before
		// launch gives it the mixed list.
		StoryView.mContentList = list;
		StoryView.mSection = SectionHandler.getSection(106);
		// ContentIdPosition 0 makes the first item the page shown.
		StoryView story = AppRunner.run(StoryView.class, new Intent(RuntimeEnvironment.getApplication(), StoryView.class).putExtra("ContentIdPosition", 0));
		shadowOf(Looper.getMainLooper()).idle();
		ViewPager pager = pager(story);
		Object page = ((android.support.v4.app.FragmentStatePagerAdapter) pager.getAdapter()).instantiateItem(pager, 0);
		// The first item comes from the Photos section and gets a gallery page titled with the
		// item's title.
		assertTrue(page instanceof GalleryDetailFragment);
		assertEquals(list.get(0).getTitle(), ((TextView) ((GalleryDetailFragment) page).getView().findViewById(R.id.title)).getText().toString());
		pager.setCurrentItem(list.size() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		page = ((android.support.v4.app.FragmentStatePagerAdapter) pager.getAdapter()).instantiateItem(pager, list.size() - 1);
		// The last item comes from the Video section and gets a video page.
		assertTrue(page instanceof VideoDetailFragment);
		assertEquals(list.size() + " of " + list.size(), index(story));
	}

	@Test
	public void moveBetweenStories() {
		StoryView story = openFirstRow();
		int n = StoryView.getContentList().size();
		click(story, R.id.prev); // dimmed at the start: stays
		assertEquals("1 of " + n, index(story));
		click(story, R.id.next);
		assertEquals("2 of " + n, index(story));
		assertTrue(html(story).contains(current(story).getTitle()));
		pager(story).setCurrentItem(n - 1); // a swipe to the end
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(n + " of " + n, index(story));
		click(story, R.id.next);
		// At the last story, next leaves the index as it is.
		assertEquals(n + " of " + n, index(story));
		click(story, R.id.prev);
		// prev moves back one from the end.
		assertEquals((n - 1) + " of " + n, index(story));
	}

	@Test
	public void storyListInLandscape() {
		// Adding landscape to the qualifiers before launch brings in the side list of stories.
		RuntimeEnvironment.setQualifiers("+land");
		StoryView story = openFirstRow();
		ListView list = (ListView) story.findViewById(R.id.storylist);
		// One row per story in the pager's list.
		assertEquals(StoryView.getContentList().size(), list.getAdapter().getCount());
		// Row 2 is the third story, so the index reads 3 of n.
		list.performItemClick(null, 2, 2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("3 of " + StoryView.getContentList().size(), index(story));
	}

	@Test
	public void noInlineAdBlockWithoutABannerScript() {
		mFront = AppRunner.launchToSectionFront();
		// mFront is set first so openFirstRow reuses it; the empty banner ad code is stored before
		// the story builds its page, which keeps the body but drops the inline ad block.
		mFront.getSharedPreferences(ConfigPrefs.AppPrefs.PREF_ID, 0).edit().putString("banner_adcode", "").commit();
		String html = html(openFirstRow());
		assertTrue(html.contains("The valley council voted"));
		assertFalse(html.contains("<div style='width:90%;'>"));
	}

	@Test
	public void fontSize() {
		StoryView story = openFirstRow();
		// One step up reaches 4, so the story opens at size 3.
		click(story, R.id.fplus);
		assertEquals(4, new ConfigPrefs.UserPrefs(story).getFontSize());
		assertEquals(140, currentWeb(story).getSettings().getTextZoom()); // the page built again at size 4
		// Five more taps stop at 6 and eight taps down stop at 1, the bounds of the size range.
		for (int i = 0; i < 5; i++) click(story, R.id.fplus);
		assertEquals(6, new ConfigPrefs.UserPrefs(story).getFontSize());
		for (int i = 0; i < 8; i++) click(story, R.id.fminus);
		assertEquals(1, new ConfigPrefs.UserPrefs(story).getFontSize());
		// From size 1 to size 4 the text zoom rises from 80 to 140.
		assertEquals(80, currentWeb(story).getSettings().getTextZoom());
	}

	@Test
	public void saveAndUnsave() {
		StoryView story = openFirstRow();
		ImageView save = (ImageView) story.findViewById(R.id.save);
		// The save button toggles; its toast and icon show which state the story is in.
		click(story, R.id.save);
		assertEquals("Saved current story", ShadowToast.getTextOfLatestToast());
		// getCreatedFromResId tells which drawable resource the icon was built from.
		assertEquals(R.drawable.saved, shadowOf(save.getDrawable()).getCreatedFromResId());
		click(story, R.id.save);
		assertEquals("Removed from saved stories", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.unsaved, shadowOf(save.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void unsavingTheLastSavedStoryReturnsToTheDefaultSection() {
		StoryView story = openFirstRow();
		// Saving the first story makes the saved section hold exactly one.
		click(story, R.id.save);
		story.finish();
		// Switches the front to saved stories through the selector, using the saved-stories string
		// resource.
		new SectionSelector(mFront).setCurrentSection(com.calvabex.mflib_common.R.string.saved_stories);
		AppRunner.waitUntil(() -> SectionFront.mSection != null && SectionFront.mSection.mSectionType == SectionType.SAVED
				&& SectionFront.mContentList != null && SectionFront.mContentList.size() == 1, 10000);
		AppRunner.waitUntilLoaded(mFront);
		StoryView saved = AppRunner.tapRow(mFront, 0);
		// Unsaving the only saved story finishes StoryView with AllRemoved set in its result.
		click(saved, R.id.save);
		assertEquals("Removed from saved stories", ShadowToast.getTextOfLatestToast());
		assertTrue(saved.isFinishing());
		Intent result = shadowOf(saved).getResultIntent();
		assertTrue(result.getBooleanExtra("AllRemoved", false));
		// The result is handed to the front by hand, paired with the intent it started for result.
		shadowOf(mFront).receiveResult(shadowOf(mFront).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
		// With nothing saved left, the front returns to the default list section.
		AppRunner.waitUntil(() -> SectionFront.mSection.mSectionType == SectionType.LIST, 10000);
		assertEquals("News", SectionFront.mSection.mLabel);
	}

	@Test
	public void shareListsTextAppsInOrderAndSendsTheLink() {
		// Three apps that accept a text/plain send are registered with the package manager.
		addShareApp("com.whatsapp", "WhatsApp");
		addShareApp("com.facebook.katana", "Facebook");
		addShareApp("org.example.notes", "Notes"); // takes text/plain but is not in the app's list
		StoryView story = openFirstRow();
		click(story, R.id.share);
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView apps = (ListView) dialog.findViewById(R.id.custom_share_list);
		// Only two apps are listed, and the one added second comes first, so the list follows the
		// app's own order rather than install order.
		assertEquals(2, apps.getAdapter().getCount());
		assertEquals("Facebook", ((com.calvabex.shareintentutils.App) apps.getAdapter().getItem(0)).getTitle());
		// Row 1 is the other listed app; the send intent names its package directly.
		apps.performItemClick(null, 1, 1);
		Intent sent = AppRunner.nextStartedActivity(5000);
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("com.whatsapp", sent.getPackage());
		String text = sent.getStringExtra(Intent.EXTRA_TEXT);
		// The text carries the story's title and share URL.
		assertTrue(text.contains(current(story).getTitle()));
		assertTrue(text.contains(current(story).getShareUrl()));

		// A feed item without share_url shares its uri.
		current(story).setShareUrl(null);
		// The live item now has no share URL, so this share falls back to its uri on a Link line.
		click(story, R.id.share);
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.custom_share_list)).performItemClick(null, 1, 1);
		text = AppRunner.nextStartedActivity(5000).getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.contains("Link:\n" + current(story).getUri() + "\n"));

		// SectionFront's share buttons go through SharingHelper the same way.
		new SharingHelper(mFront, "Front title", "http://127.0.0.1:18765/story/cd-1002").getSharingChoice();
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.custom_share_list)).performItemClick(null, 0, 0);
		// Row 0 of the same kind of dialog is the first listed app.
		sent = AppRunner.nextStartedActivity(5000);
		assertEquals("com.facebook.katana", sent.getPackage());
		assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("http://127.0.0.1:18765/story/cd-1002"));
	}

	private static void addShareApp(String pkg, String label) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = pkg;
		info.activityInfo.name = pkg + ".Share";
		info.nonLocalizedLabel = label;
		// The label is set on both the resolve info and its activity info.
		info.activityInfo.nonLocalizedLabel = label;
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
		// Registered for a text/plain ACTION_SEND intent, which the share list is built from.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(send, info);
	}

	@Test
	public void commentsOpenWebkitForAnEntitledReader() {
		StoryView story = openFirstRow();
		// The first row's story shows the comments button.
		assertEquals(View.VISIBLE, story.findViewById(R.id.comments).getVisibility());
		click(story, R.id.comments);
		Intent next = shadowOf(story).getNextStartedActivity();
		assertEquals(Webkit.class.getName(), next.getComponent().getClassName());
		// Webkit opens on the item's own comments URL.
		assertEquals(current(story).getCommentsUrl(), next.getStringExtra("WebKitUrl"));
	}

	@Test
	public void commentsOfAPaidStoryAskALockedOutReaderToLogIn() {
		StoryView story = openFirstRow();
		// A paid story in a section with a product code puts the comments behind the entitlement
		// check.
		current(story).setIsPaid(true);
		SectionHandler.getSection(current(story).getSectionID()).mProductCode = "premium";
		// the month's free views are used up
		new com.calvabex.utils.ConfigPrefs.UserPrefs(story).setFreeStoryViewedCount(99);
		// Storing the current month makes the used-up count apply to this month.
		new com.calvabex.utils.ConfigPrefs.UserPrefs(story).setLastFreeStoryViewedInMonth(java.util.Calendar.getInstance().get(java.util.Calendar.MONTH));
		click(story, R.id.comments);
		android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		// The prompt's positive button leads to Settings to log in.
		dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent login = shadowOf(story).getNextStartedActivity();
		assertEquals(Settings.class.getName(), login.getComponent().getClassName());
		// Puts the section's product code back to empty for tests that read the same section.
		SectionHandler.getSection(current(story).getSectionID()).mProductCode = "";
	}

	@Test
	public void linksInAStory() {
		StoryView story = openFirstRow();
		WebView web = currentWeb(story);
		// The story's own WebViewClient, called directly to see how each link is routed.
		WebViewClient client = shadowOf(web).getWebViewClient();
		// Each pair is a link and the activity it should start: a media link with the story's
		// asset id, an iframe link and the login link.
		String[][] links = {
				{ "whiz:mf-" + current(story).getAssetId(), MediaViewer.class.getName() },
				{ "whiz:iframe-<iframe src='x'>", YouTubeVideoPlayer.class.getName() },
				{ "http://127.0.0.1:18765/_login_activity_", Settings.class.getName() } };
		for (String[] link : links) {
			// A true return means the WebView does not load the link itself.
			assertTrue(client.shouldOverrideUrlLoading(web, link[0]));
			assertEquals(link[1], shadowOf(story).getNextStartedActivity().getComponent().getClassName());
		}
		// A mailto link becomes a send intent with the address as the first recipient.
		assertTrue(client.shouldOverrideUrlLoading(web, "mailto:desk@calvabex-daily.example?subject=Hi"));
		Intent mail = shadowOf(story).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("desk@calvabex-daily.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		// An ordinary web link goes out in a view intent with the URL as its data.
		assertTrue(client.shouldOverrideUrlLoading(web, "http://127.0.0.1:18765/story/cd-1002"));
		Intent view = shadowOf(story).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://127.0.0.1:18765/story/cd-1002", view.getDataString());
	}

	@Test
	public void tapTogglesFullScreen() {
		StoryView story = openFirstRow();
		View header = story.findViewById(R.id.header);
		// A single tap hides the header and option bar; the second tap shows them again.
		story.onSingleTapUp(null);
		// The change is animated, so the screen is drawn while time passes before visibility is
		// checked.
		runAnimations(story);
		assertEquals(View.GONE, header.getVisibility());
		assertEquals(View.GONE, story.findViewById(R.id.optionButtons).getVisibility());
		story.onSingleTapUp(null);
		runAnimations(story);
		assertEquals(View.VISIBLE, header.getVisibility());
		assertEquals(View.VISIBLE, story.findViewById(R.id.optionButtons).getVisibility());
	}

	/** Draws the screen while the clock moves on, so the started animations run to their end. */
	private static void runAnimations(Activity a) {
		// Lays out and draws the screen at 480 by 800 twelve times with 100 ms of main looper time
		// between draws, 1.2 seconds in all.
		View screen = a.getWindow().getDecorView();
		android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(480, 800, android.graphics.Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 12; i++) {
			screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			screen.layout(0, 0, 480, 800);
			screen.draw(canvas);
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
		}
	}
}
