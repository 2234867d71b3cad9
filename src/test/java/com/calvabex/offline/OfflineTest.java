/*
 * Runs an offline download end to end: the section selector opens OfflineOptions, a download with
 * full galleries is started, and the test waits for the completion notification. It then checks
 * the stored story counts per section and that images sit in the image loader's disk cache,
 * removes the network, and opens Sports from what was stored. AlertBar is torn down after the
 * test.
 */
package com.calvabex.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.CheckBox;
import android.widget.ListView;

import com.calvabex.AppRunner;
import com.calvabex.activity.SectionFront;
import com.calvabex.alertbar.AlertBar;
import com.calvabex.database.ContentTable;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler.NewsSection;
import com.calvabex.waay.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.List;

/** Offline download from the selector: every section's stories and images stored, read back with no network. */
@RunWith(RobolectricTestRunner.class)
public class OfflineTest {

	@After
	public void tearDown() {
		AlertBar.destroy();
	}

	/**
	 * Gives an empty string when nothing is posted yet, so the waiting check can poll before the
	 * first notification appears.
	 */
	private static String notificationText(NotificationManager nm) {
		List<Notification> all = shadowOf(nm).getAllNotifications();
		return all.isEmpty() ? "" : String.valueOf(all.get(0).extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	@Test
	public void download_storesEverySectionForReadingWithoutNetwork() throws Exception {
		// the image loader is a process-wide singleton: bind its disk cache to this test's app folder again
		ImageLoader.getInstance().destroy();
		// The loader setup is a private static method, so it is called by reflection with a null
		// receiver and this test's application.
		Method init = MFApp.class.getDeclaredMethod("initImageLoader", Context.class);
		init.setAccessible(true);
		init.invoke(null, RuntimeEnvironment.getApplication());
		SectionFront front = AppRunner.launchToSectionFront();
		front.findViewById(R.id.sectionSelector_button).performClick();
		front.findViewById(R.id.offline).performClick();
		Intent intent = AppRunner.nextStartedActivity(5000);
		assertEquals(OfflineOptions.class.getName(), intent.getComponent().getClassName());

		OfflineOptions options = AppRunner.run(OfflineOptions.class, intent);
		((CheckBox) options.findViewById(R.id.chkFullGalleries)).setChecked(true);
		options.findViewById(R.id.btnDownload).performClick();
		NotificationManager nm = (NotificationManager) front.getSystemService(Context.NOTIFICATION_SERVICE);
		AppRunner.waitUntil(() -> "Download complete".equals(notificationText(nm)), 60000);

		ContentTable table = new ContentTable();
		// Pairs of section id and expected story count; the rows are polled up to 10 s each
		// because they may still be written after the notification.
		int[][] expected = {{101, 4}, {102, 5}, {104, 2}, {105, 2}, {106, 2}, {107, 2}};
		for (int[] e : expected) {
			AppRunner.waitUntil(() -> table.getAllContentList(e[0], false) != null
					&& table.getAllContentList(e[0], false).size() == e[1], 10000);
		}
		// The first stored story of section 102 must have its icon file in the disk cache.
		assertTrue(ImageLoader.getInstance().getDiskCache().get(table.getAllContentList(102, false).get(0).getIconPath()).isFile());
		// the photos of an album whose media the list holds, with galleries chosen
		assertTrue(ImageLoader.getInstance().getDiskCache().get(AppRunner.startServer() + "files/images/photo-plum.png").isFile());

		// no network: Sports reads from what was stored
		shadowOf((ConnectivityManager) front.getSystemService(Context.CONNECTIVITY_SERVICE)).clearAllNetworks();
		// Both calls are made so the app finds no active network at all.
		shadowOf((ConnectivityManager) front.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		front.findViewById(R.id.sectionSelector_button).performClick();
		ListView parents = (ListView) front.findViewById(R.id.section_selector).findViewById(android.R.id.list);
		for (int i = 0; i < parents.getAdapter().getCount(); i++) {
			// The Sports entry is found by its label rather than a fixed position in the list.
			if ("Sports".equals(((NewsSection) parents.getAdapter().getItem(i)).mLabel)) parents.performItemClick(null, i, i);
		}
		AppRunner.waitUntil(() -> "Sports".equals(SectionFront.mSection.mLabel), 20000);
		// The 5 stories here can only come from storage, since no network is left.
		assertEquals(5, SectionFront.mContentList.size());
	}
}
