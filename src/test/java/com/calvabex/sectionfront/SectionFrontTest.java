/*
 * Drives the section front through Robolectric on the content server's fixture data. Each test
 * starts on the default section that AppRunner launches to, acts through the views (selector rows,
 * the pull gesture, the search dialog, grid taps, dialogs) and then polls SectionFront's static
 * mSection and mContentList until the loaded section matches. Assertions read those static fields,
 * which hold what the activity last loaded. tearDown clears the contentserver.data property that
 * data copies point the server at, and destroys the AlertBar so the next test starts without it.
 */
package com.calvabex.sectionfront;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.calvabex.AppRunner;
import com.calvabex.activity.PhotoViewer;
import com.calvabex.activity.PullToRefresh;
import com.calvabex.activity.SectionFront;
import com.calvabex.alertbar.AlertBar;
import com.calvabex.database.ContentTable;
import com.calvabex.database.ContentTable.ContentItem;
import com.calvabex.network.JsonParser;
import com.calvabex.network.XmlParser;
import com.calvabex.utils.ConfigPrefs;
import com.calvabex.utils.SectionHandler.NewsSection;
import com.calvabex.waay.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

/** The section front's jobs: switch section, refresh, search, saved stories, gallery grid, push opt-in, back. */
@RunWith(RobolectricTestRunner.class)
public class SectionFrontTest {

	private SectionFront front;

	@Before
	public void setUp() {
		// Every test begins on the default section, which later checks expect to be News with four
		// stories.
		front = AppRunner.launchToSectionFront();
	}

	@After
	public void tearDown() {
		// Drops the data-copy override so one test's edited files do not reach the next test's
		// server.
		System.clearProperty("contentserver.data");
		AlertBar.destroy();
	}

	// ----- helpers -----

	private String sectionName() {
		// The header label, read as a string so it compares directly with section labels.
		return ((TextView) front.findViewById(R.id.sectionName)).getText().toString();
	}

	private void waitForSection(String label) {
		// The header, the static section and its label must all agree and the spinner must have
		// stopped, so the list read afterwards belongs to a load that has ended; gives up after 20
		// seconds.
		AppRunner.waitUntil(() -> label.equals(sectionName()) && SectionFront.mSection != null
				&& label.equals(SectionFront.mSection.mLabel) && !refreshing(), 20000);
	}

	private boolean refreshing() {
		return ((PullToRefresh) front.findViewById(R.id.swipe_container)).isRefreshing();
	}

	/** Opens the selector and taps the parent row with that label. */
	private void tapParent(String label) {
		// The selector has to be open first, because the list of parent sections lives inside
		// section_selector.
		front.findViewById(R.id.sectionSelector_button).performClick();
		ListView parents = (ListView) front.findViewById(R.id.section_selector).findViewById(android.R.id.list);
		for (int i = 0; i < parents.getAdapter().getCount(); i++) {
			// Rows are matched on the NewsSection label, the same label waitForSection compares.
			if (label.equals(((NewsSection) parents.getAdapter().getItem(i)).mLabel)) {
				// A null view still reaches the list's item click listener, with position and id
				// both i.
				parents.performItemClick(null, i, i);
				return;
			}
		}
		// An unknown label ends the test here rather than in a later timeout.
		throw new AssertionError("no section " + label);
	}

	private String title(int i) {
		return SectionFront.mContentList.get(i).getTitle();
	}

	private void search(String terms) {
		// Search is a selector row that shows a dialog instead of loading a list, so the helper
		// waits up to five seconds for the dialog to be showing.
		tapParent("Search");
		AppRunner.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000);
		Dialog box = ShadowDialog.getLatestDialog();
		((EditText) box.findViewById(R.id.searchText)).setText(terms);
		// Callers wait for the Search section themselves after this click.
		box.findViewById(R.id.searchGo).performClick();
	}


	// ----- jobs -----

	@Test
	public void switchSection_childListThenStoriesThenLogoBackToDefault() {
		// A parent with children opens its child list, with a back button labelled with the
		// parent, instead of loading content.
		tapParent("Lifestyle");
		Button back = (Button) front.findViewById(R.id.back);
		assertEquals("Lifestyle", back.getText().toString());
		ListView children = (ListView) front.findViewById(R.id.childList);
		assertEquals("Food", ((NewsSection) children.getAdapter().getItem(0)).mLabel);
		// Position 1 is Travel (position 0 is Food); picking a child loads it and hides the
		// selector.
		children.performItemClick(null, 1, 1);
		waitForSection("Travel");
		assertEquals("A weekend on the lake trail", title(0));
		assertEquals(View.GONE, front.findViewById(R.id.section_selector).getVisibility());

		// The banner logo leads back to the default section, whose four stories show it loaded
		// again.
		front.findViewById(R.id.bannerImage).performClick();
		waitForSection("News");
		assertEquals(4, SectionFront.mContentList.size());
	}

	@Test
	public void refresh_pullLoadsAStoryAddedSince() throws Exception {
		File data = AppRunner.dataCopy();
		// Clones the bakery story under id 1005 with a later date and a new title, so after a
		// refresh it is listed first.
		String story = new String(Files.readAllBytes(new File(data, "stories/1004-news-bakery.json").toPath()))
				.replace("1004", "1005").replace("2024-05-1", "2024-06-1")
				.replace("Local bakery marks fifty years on Market Street", "Late news: market square reopens");
		Files.write(new File(data, "stories/1005-news-late.json").toPath(), story.getBytes());

		PullToRefresh pull = (PullToRefresh) front.findViewById(R.id.swipe_container);
		// A downward drag from y 10 to y 900 at one x, sent as down, move and up events, is the
		// pull that starts a refresh.
		pull.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 10, 0));
		pull.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100, 900, 0));
		pull.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 100, 900, 0));
		// A fifth story means the added file was fetched; the spinner check makes sure the load
		// has ended.
		AppRunner.waitUntil(() -> SectionFront.mContentList.size() == 5 && !refreshing(), 20000);
		assertEquals("Late news: market square reopens", title(0));
	}

	@Test
	public void search_listsHitsAndRefreshRunsItAgain() {
		search("river bank");
		waitForSection("Search");
		assertEquals(2, SectionFront.mContentList.size());
		assertEquals("Valley council approves new riverside footbridge", title(0));
		// The hit count is reported in a toast.
		assertEquals("2 stories found...", ShadowToast.getTextOfLatestToast());

		// a pull on search results runs the search again and the spinner stops
		new ConfigPrefs.UserPrefs(front).setLastSearchText("river");
		PullToRefresh pull = (PullToRefresh) front.findViewById(R.id.swipe_container);
		pull.setRefreshing(true);
		// onRefresh is called directly with the spinner on, and the wait requires the spinner to
		// go off again.
		front.onRefresh();
		AppRunner.waitUntil(() -> SectionFront.mContentList.size() > 2 && !refreshing(), 20000);
	}

	@Test
	public void feeds_nullMediaValuesEntryItemsAndPaidWordsAreRead() throws Exception {
		String json = "{\"response\":{\"content\":[{\"id\":1,\"title\":\"Bridge\",\"media\":[{\"type\":\"image\",\"caption\":null,\"media\":\"a.png\"}]}]}}";
		Vector<ContentItem> stories = new JsonParser(front).parseContent(new ByteArrayInputStream(json.getBytes("UTF-8")), false);
		// The null caption is left out of the stored media list instead of being kept as null.
		assertEquals("[{\"type\":\"image\",\"media\":\"a.png\"}]", stories.get(0).getMediaList());

		// The feed mixes an entry and an item element; a padded 0 reads as not paid and yes as
		// paid.
		String rss = "<rss><channel><entry><title>One</title><paid> 0 </paid></entry><item><title>Two</title><paid>yes</paid></item></channel></rss>";
		Vector<ContentItem> hits = new XmlParser().parseContent(new ByteArrayInputStream(rss.getBytes("UTF-8")), new NewsSection());
		assertEquals(2, hits.size());
		assertFalse(hits.get(0).isPaid());
		assertTrue(hits.get(1).isPaid());
	}

	@Test
	public void search_noHitShowsMessage() {
		search("zeppelin");
		AppRunner.waitUntil(() -> "No stories found matching your search criteria".equals(ShadowToast.getTextOfLatestToast()), 20000);
		assertEquals("News", SectionFront.mSection.mLabel);
	}

	@Test
	public void saved_listsSavedStoriesOrSaysThereAreNone() {
		ContentTable table = new ContentTable();
		// An empty saved table makes the first tap give the no-saved-stories toast.
		table.deleteAllSavedContent();
		tapParent("Saved Stories");
		AppRunner.waitUntil(() -> "You have no saved stories.".equals(ShadowToast.getTextOfLatestToast()), 20000);

		// Saving one story makes the same row list exactly that story.
		table.saveStory("cd-1003", 101);
		tapParent("Saved Stories");
		waitForSection("Saved Stories");
		assertEquals(1, SectionFront.mContentList.size());
		assertEquals("Library extends weekend opening hours", title(0));
		table.deleteAllSavedContent();
	}

	@Test
	public void gallery_gridOfAlbumsAndTapOpensPhotoViewer() {
		tapParent("Photos");
		waitForSection("Photos");
		GridView grid = (GridView) front.findViewById(R.id.gridView);
		assertEquals(2, grid.getNumColumns());
		// The second cell is built straight from the adapter, so the check does not wait on grid
		// layout.
		View cell = grid.getAdapter().getView(1, null, grid);
		assertEquals("Blossom season", ((TextView) cell.findViewById(R.id.albumTitle)).getText().toString());
		assertEquals("2", ((TextView) cell.findViewById(R.id.photoCount)).getText().toString());

		// the first album holds its photos on the server (its items), fetched on the tap
		grid.performItemClick(null, 0, 0);
		// The viewer starts once the album's photos arrive; PhotoViewer's static list then holds
		// its three photos.
		Intent viewer = AppRunner.nextStartedActivity(20000);
		assertEquals(PhotoViewer.class.getName(), viewer.getComponent().getClassName());
		assertEquals("Harbour Festival in pictures", viewer.getStringExtra("AlbumTitle"));
		assertEquals(3, PhotoViewer.mPhotoList.size());
	}

	@Test
	public void pushOptIn_yesStoresTheChoice() {
		// The push opt-in prompt is shown at launch, so it is already the latest alert dialog.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRunner.waitUntil(() -> true, 0);
		// A yes is stored as 1.
		assertEquals(1, new ConfigPrefs.UserPrefs(front).getUserPrefsForPushNotifications());
	}

	@Test
	public void back_closesSelectorThenLeavesSavedThenLeavesApp() {
		front.findViewById(R.id.sectionSelector_button).performClick();
		// Back with the selector open only closes it.
		front.onBackPressed();
		assertEquals(View.GONE, front.findViewById(R.id.section_selector).getVisibility());

		search("river");
		waitForSection("Search");
		// From search results, back returns to the default section instead of finishing.
		front.onBackPressed();
		waitForSection("News");
		assertTrue(!front.isFinishing());

		// On the default section with nothing open, back finishes the activity.
		front.onBackPressed();
		assertTrue(front.isFinishing());
	}
}
