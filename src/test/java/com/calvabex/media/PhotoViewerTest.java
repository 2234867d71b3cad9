package com.calvabex.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvabex.AppRunner;
import com.calvabex.activity.PhotoViewer;
import com.calvabex.activity.SectionFront;
import com.calvabex.waay.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PhotoViewerTest {

	@Before
	public void setUp() throws Exception {
		// mPhotoList is static and outlives each test, so it is cleared before each one; otherwise
		// a viewer could show an earlier test's photos instead of the ones its own intent asks
		// for.
		PhotoViewer.mPhotoList = null;
	}

	private static String text(PhotoViewer v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** A gallery of the grid whose photos the server gives: pager, strip, "N of M", description, next/prev, full screen, share. */
	@Test
	public void galleryFromTheGridShowsItsPhotos() throws Exception {
		SectionFront front = MediaSupport.openSection(106);
		MediaSupport.tap(front, "cd-1401");
		Intent intent = AppRunner.nextStartedActivity(20000);
		assertEquals(PhotoViewer.class.getName(), intent.getComponent().getClassName());
		assertEquals("Harbour Festival in pictures", intent.getStringExtra("AlbumTitle"));

		PhotoViewer viewer = AppRunner.run(PhotoViewer.class, intent);
		ViewPager pager = (ViewPager) viewer.findViewById(R.id.imagepager);
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals("Harbour Festival in pictures", text(viewer, R.id.title));
		assertEquals("1 of 3", text(viewer, R.id.imageIndex));
		assertEquals("Boats line up for the parade at noon.", text(viewer, R.id.imageDesc));
		LinearLayout strip = (LinearLayout) viewer.findViewById(R.id.thumbnails);
		assertEquals(6, strip.getChildCount()); // a thumbnail and a gap per photo

		viewer.findViewById(R.id.next).performClick();
		assertEquals(1, pager.getCurrentItem());
		assertEquals("2 of 3", text(viewer, R.id.imageIndex));
		viewer.findViewById(R.id.prev).performClick();
		assertEquals("1 of 3", text(viewer, R.id.imageIndex));
		// Thumbnails sit at even indices and gaps at odd ones, so photo n (from 0) is child 2n.
		// Child 4 is photo 2, shown as "3 of 3".
		strip.getChildAt(4).performClick(); // the third thumbnail
		assertEquals("3 of 3", text(viewer, R.id.imageIndex));

		// A tap on the photo hides the bars once their fade has run.
		MediaSupport.tapOn(pager);
		// The fade runs on the main looper's clock. Advancing it 1 s lets the fade finish; without
		// that, the bars would still be visible.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.GONE, viewer.findViewById(R.id.topBanner).getVisibility());
		assertEquals(View.GONE, viewer.findViewById(R.id.navBar).getVisibility());

		// The photo has a link: share offers the apps.
		View share = viewer.findViewById(R.id.share);
		assertEquals(View.VISIBLE, share.getVisibility());
		share.performClick();
		// Share opens the dialog of apps rather than sending at once; the dialog must be both
		// created and showing.
		assertNotNull(ShadowDialog.getLatestDialog());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	/** A gallery whose photos come inline in the feed: no links, so no share. */
	@Test
	public void inlineGalleryHasNoShare() throws Exception {
		SectionFront front = MediaSupport.openSection(106);
		MediaSupport.tap(front, "cd-1402");
		PhotoViewer viewer = AppRunner.run(PhotoViewer.class, AppRunner.nextStartedActivity(20000));
		assertEquals("1 of 2", text(viewer, R.id.imageIndex));
		assertEquals("Cherry blossom above Eastwater.", text(viewer, R.id.imageDesc));
		assertEquals(View.INVISIBLE, viewer.findViewById(R.id.share).getVisibility());
	}

	/** The shared gesture detector goes with its viewer: a newer viewer's own stays, and none is kept once both are gone. */
	@Test
	public void closedViewerIsNotKeptByTheGestureDetector() throws Exception {
		SectionFront front = MediaSupport.openSection(106);
		MediaSupport.tap(front, "cd-1402");
		Intent intent = AppRunner.nextStartedActivity(20000);
		// Two viewers are built from the same intent, so each one makes its own gesture detector,
		// in turn, into the same static field.
		ActivityController<PhotoViewer> first = Robolectric.buildActivity(PhotoViewer.class, intent).setup();
		ActivityController<PhotoViewer> second = Robolectric.buildActivity(PhotoViewer.class, intent).setup();
		// Destroying the older viewer must leave the newer viewer's detector in place.
		first.pause().stop().destroy();
		assertNotNull(PhotoViewer.mGestureScanner);
		second.pause().stop().destroy();
		// Once the last viewer is destroyed, the static field holds nothing, so no closed viewer
		// is kept alive through it.
		assertNull(PhotoViewer.mGestureScanner);
	}
}
