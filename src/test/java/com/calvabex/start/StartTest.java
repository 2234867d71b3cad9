/*
 * Checks the start path from the splash screen to the section front: with a network it lists the
 * default section in the order the server serves it, and without one it falls back to cached
 * content or stops with an error toast. servedTitles and listedTitles turn the server's answer and
 * SectionFront's static list into title lists, so equality checks both content and order. Other
 * tests edit a copy of the publication data, mark the database with a later version or plant a GPS
 * fix before launching.
 */
package com.calvabex.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;

import com.calvabex.AppRunner;
import com.calvabex.activity.SectionFront;
import com.calvabex.activity.SplashScreen;
import com.calvabex.database.Database;
import com.calvabex.database.SectionTable;
import com.calvabex.utils.LocationHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@After
	public void tearDown() {
		System.clearProperty("contentserver.data");
	}

	private static List<String> servedTitles(int sectionId) throws Exception {
		// Fetches the category's JSON straight from the server AppRunner starts, bypassing the
		// app.
		try (InputStream in = new URL(AppRunner.startServer() + "category/" + sectionId).openStream()) {
			// The \A delimiter makes the Scanner return the whole stream as one token.
			String json = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
			List<String> titles = new ArrayList<String>();
			// Collects every title value in document order.
			Matcher m = Pattern.compile("\"title\":\"([^\"]*)\"").matcher(json);
			while (m.find()) titles.add(m.group(1));
			return titles;
		}
	}

	private static List<String> listedTitles() {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < SectionFront.mContentList.size(); i++) titles.add(SectionFront.mContentList.get(i).getTitle());
		return titles;
	}

	private static void goOffline() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Clearing both the active network and all networks leaves the app with no connection.
		shadowOf(cm).setActiveNetworkInfo(null);
		shadowOf(cm).clearAllNetworks();
	}

	private static void startSplash() {
		AppRunner.run(SplashScreen.class, new Intent(Intent.ACTION_MAIN));
	}

	@Test
	public void theStartEndsOnSectionFrontListingTheDefaultSectionAsServed() throws Exception {
		AppRunner.launchToSectionFront();
		assertEquals("News", SectionFront.mSection.mLabel);
		assertEquals(servedTitles(SectionFront.mSection.mSectionId), listedTitles());
	}

	@Test
	public void withNoNetworkTheCachedSectionsAreShown() throws Exception {
		AppRunner.launchToSectionFront();
		List<String> cached = listedTitles();
		// With the static list emptied, anything listed after the restart has to come from the
		// cache.
		SectionFront.mContentList = null;
		goOffline();
		startSplash();
		// The toast names the cached fallback, and the splash still starts the section front,
		// which the test then runs.
		assertEquals("Error fetching data from server. Loading app with cached data...", ShadowToast.getTextOfLatestToast());
		SectionFront front = AppRunner.run(SectionFront.class, AppRunner.nextStartedActivity(10000));
		AppRunner.waitUntilLoaded(front);
		assertEquals(cached, listedTitles());
	}

	@Test
	public void withNoNetworkAndNoCacheTheErrorToastShows() throws Exception {
		goOffline();
		startSplash();
		assertEquals("Error fetching data from server. Please try again later...", ShadowToast.getTextOfLatestToast());
		// Gives the splash time to act; with no cache it must start no activity.
		Thread.sleep(1000);
		AppRunner.waitUntil(() -> true, 0);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void aCategoryWithAnEmptyParentIdIsLeftOutAndTheOthersStart() throws Exception {
		Path pub = AppRunner.dataCopy().toPath().resolve("publication.json");
		// Empties the parent_id of the category whose fields match this text; the start leaves
		// that category out and keeps the rest.
		Files.write(pub, new String(Files.readAllBytes(pub)).replace("\"parent_id\": \"0\", \"my_mf\": \"0\", \"use_feature_story\": \"0\", \"prod_code\": \"PREMIUM\"",
				"\"parent_id\": \"\", \"my_mf\": \"0\", \"use_feature_story\": \"0\", \"prod_code\": \"PREMIUM\"").getBytes());
		AppRunner.launchToSectionFront();
		assertEquals("News", SectionFront.mSection.mLabel);
		// Nine sections remain in the table once the emptied one is left out.
		AppRunner.waitUntil(() -> new SectionTable().getSectionList(-1, "\"order\"").size() == 9, 5000);
	}

	@Test
	public void aDatabaseOfALaterVersionIsRebuiltAtTheNextStart() throws Exception {
		AppRunner.launchToSectionFront();
		// Marking the stored database as version 2 makes the next launch find a later version; it
		// rebuilds at version 1 and lists served content again.
		Database.getDB().setVersion(2);
		AppRunner.launchToSectionFront();
		assertEquals(1, Database.getDB().getVersion());
		assertEquals(servedTitles(SectionFront.mSection.mSectionId), listedTitles());
	}

	@Test
	public void theStartStoresTheFusedLastLocation() {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// A fresh GPS fix, set as the provider's last known location before launch.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(42.25);
		fix.setLongitude(-73.75);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		AppRunner.launchToSectionFront();
		// The start stores the fix, so LocationHelper returns its exact latitude.
		assertEquals(42.25, LocationHelper.getLocation().getLatitude(), 0);
	}
}
