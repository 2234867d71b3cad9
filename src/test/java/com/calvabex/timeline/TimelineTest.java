/*
 * Adds a timeline section to the config of a copied publication file before each launch, so the
 * front opens on the timeline, then checks the stories it gathers from the chosen sections, newest
 * first, and the filter panel that changes that choice. TimeLine keeps its section in a private
 * static field, which is cleared by reflection before launch and after each test so a section
 * built in an earlier test is not reused. Filter rows are toggled by their text, and only save
 * applies the toggles.
 */
package com.calvabex.timeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.calvabex.AppRunner;
import com.calvabex.activity.SectionFront;
import com.calvabex.activity.SplashScreen;
import com.calvabex.alertbar.AlertBar;
import com.calvabex.database.ContentTable.ContentItem;
import com.calvabex.waay.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The timeline (config key timeline, here added to a copy of the server's data): the stories of the chosen sections,
 * newest first, and the section filter that chooses them.
 */
@RunWith(RobolectricTestRunner.class)
public class TimelineTest {

	/**
	 * A config entry of type timeline with id 100; the trailing comma lets it sit in front of the
	 * existing entries.
	 */
	private static final String TIMELINE = "\"timeline\": {\"id\": \"100\", \"orderflag\": \"0\", \"parent_id\": \"0\", \"my_mf\": \"0\","
			+ " \"use_feature_story\": \"0\", \"prod_code\": \"\", \"name\": \"timeline\", \"label\": \"Timeline\","
			+ " \"ipad_label\": \"Timeline\", \"banner_ad_code\": \"\", \"banner_ad_width\": \"320\", \"banner_ad_height\": \"50\","
			+ " \"atype\": \"timeline\", \"parser_type\": \"\", \"uri\": \"\", \"device\": \"both\", \"ipad_catorder\": \"0\","
			+ " \"ipadtemplate\": \"\", \"inline_ad_frequency\": \"0\", \"icon_uri\": \"\"},";

	private SectionFront front;

	@Before
	public void setUp() throws Exception {
		Path pub = AppRunner.dataCopy().toPath().resolve("publication.json");
		// Inserting right after the opening brace makes the timeline the first entry of config.
		Files.write(pub, new String(Files.readAllBytes(pub)).replace("\"config\": {", "\"config\": {" + TIMELINE).getBytes());
		// Cleared before launch so the front builds the timeline from this data.
		resetTimelineSection();
		front = AppRunner.launchToSectionFront();
	}

	@After
	public void tearDown() throws Exception {
		System.clearProperty("contentserver.data");
		resetTimelineSection();
		AlertBar.destroy();
	}

	private static void resetTimelineSection() throws Exception {
		// The field is static, so setting it on a null instance clears it for the whole class.
		Field f = TimeLine.class.getDeclaredField("timelineNewsSection");
		f.setAccessible(true);
		f.set(null, null);
	}

	/** Taps the filter's row of that section (toggles it). */
	private void toggle(String label) {
		ListView list = (ListView) front.findViewById(R.id.section_filter).findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Rows are built from the adapter to read their text1 label, and the built row is
			// passed to the click.
			View row = list.getAdapter().getView(i, null, list);
			if (label.equals(((TextView) row.findViewById(android.R.id.text1)).getText().toString())) {
				list.performItemClick(row, i, i);
				return;
			}
		}
		// An unknown label ends the test at once.
		throw new AssertionError("no row " + label);
	}

	@Test
	public void timeline_newestFirstWithSectionAndTime_filterChangesIt() {
		// the default choice: the sections flagged my_mf (News and Sports)
		assertEquals("Timeline", SectionFront.mSection.mLabel);
		// The default choice gives nine stories, a News story first and a Sports story second.
		assertEquals(9, SectionFront.mContentList.size());
		assertEquals("Valley council approves new riverside footbridge", SectionFront.mContentList.get(0).getTitle());
		assertEquals("Calvabex Rovers clinch league title in final-day thriller", SectionFront.mContentList.get(1).getTitle());
		GridView grid = (GridView) front.findViewById(R.id.gridView);
		String when = ((TextView) grid.getAdapter().getView(1, null, grid).findViewById(R.id.pubDate)).getText().toString();
		// The date line of the second cell starts with its section name and a bullet.
		assertTrue(when, when.startsWith("Sports  \u2022  "));

		front.findViewById(R.id.timeline_settings).performClick();
		toggle("Food");
		// Cancel closes the filter and drops the Food toggle.
		front.findViewById(R.id.btn_cancel).performClick();
		assertEquals(View.GONE, front.findViewById(R.id.section_filter).getVisibility());

		front.findViewById(R.id.timeline_settings).performClick();
		assertEquals(View.VISIBLE, front.findViewById(R.id.section_filter).getVisibility());
		toggle("News");
		// Both default sections are now off, so nothing is chosen; save then shows a toast and
		// keeps the filter open.
		toggle("Sports");
		front.findViewById(R.id.btn_save).performClick();
		assertEquals("Please select at least one section for timeline", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, front.findViewById(R.id.section_filter).getVisibility());

		toggle("Travel");
		// With only Travel chosen, save closes the filter and the timeline reloads to Travel's two
		// stories, all from section 105.
		front.findViewById(R.id.btn_save).performClick();
		assertEquals(View.GONE, front.findViewById(R.id.section_filter).getVisibility());
		AppRunner.waitUntil(() -> SectionFront.mContentList.size() == 2, 20000);
		for (ContentItem item : SectionFront.mContentList) {
			assertEquals(105, item.getSectionID());
		}
	}

	@Test
	public void noSectionChosenYet_filterOpensAndSaveLoadsTheTimeline() throws Exception {
		// no section flagged my_mf and no choice stored: the timeline (the first section) opens the filter
		File data = new File(System.getProperty("contentserver.data"));
		Path pub = new File(data, "publication.json").toPath();
		// Clears every my_mf flag in the copy, and the stored user choice is emptied, so no
		// section is chosen by default.
		Files.write(pub, new String(Files.readAllBytes(pub)).replace("\"my_mf\": \"1\"", "\"my_mf\": \"0\"").getBytes());
		new com.calvabex.utils.ConfigPrefs.UserPrefs(front).setUserSections("");
		// A new process and a launcher start run the splash again on the edited data.
		AppRunner.newProcess();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(front, SplashScreen.class.getName());
		AppRunner.run(SplashScreen.class, launcher);
		front = AppRunner.run(SectionFront.class, AppRunner.nextStartedActivity(20000));
		// With nothing chosen, the front opens the filter instead of loading stories.
		AppRunner.waitUntil(() -> front.findViewById(R.id.section_filter).getVisibility() == View.VISIBLE, 20000);

		toggle("Food");
		front.findViewById(R.id.btn_save).performClick();
		// Saving with Food chosen loads a timeline of its two stories, from section 104.
		AppRunner.waitUntil(() -> SectionFront.mContentList != null && SectionFront.mContentList.size() == 2, 20000);
		assertEquals("Timeline", SectionFront.mSection.mLabel);
		assertEquals(104, SectionFront.mContentList.get(0).getSectionID());
	}
}
