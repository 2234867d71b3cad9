/*
 * Opens the media of stories in section 102 the way StoryView's page does, then runs MediaViewer
 * and VideoViewer on the intents that result. openMedia loads the section and copies its list and
 * section into StoryView's statics, as SectionFront.showStory does. It then builds the media list
 * with StoryHtmlBuilder.createMediaList and returns an intent carrying the section and the story
 * URL. The tests follow the activities started from there with AppRunner.nextStartedActivity and
 * drive the player through MediaSupport's listener calls.
 */
package com.calvabex.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.calvabex.AppRunner;
import com.calvabex.activity.MediaViewer;
import com.calvabex.activity.SectionFront;
import com.calvabex.activity.StoryHtmlBuilder;
import com.calvabex.activity.StoryView;
import com.calvabex.activity.VideoViewer;
import com.calvabex.database.ContentTable;
import com.calvabex.waay.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MediaViewerTest {

	@Before
	public void setUp() throws Exception {
		// mediaList is static; clearing it keeps a list left by an earlier test out of this one.
		MediaViewer.mediaList = null;
	}

	/** The story's media block link (whiz:mf-...) as StoryView's page handles it, on the sports section's story. */
	private static Intent openMedia(String assetId) throws Exception {
		MediaSupport.openSection(102);
		ContentTable.ContentItem story = MediaSupport.item(assetId);
		// SectionFront.showStory
		StoryView.mContentList = SectionFront.mContentList;
		StoryView.mSection = SectionFront.mSection;
		// StoryDetailFragment, whiz:mf- link
		StoryHtmlBuilder.createMediaList(StoryView.mSection, story.getAssetId());
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MediaViewer.class);
		intent.putExtra("section", StoryView.mSection);
		intent.putExtra("StoryUrl", story.getUri());
		return intent;
	}

	private static String text(MediaViewer v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void photoAndVideoOfAStory() throws Exception {
		Intent intent = openMedia("cd-1104");
		MediaViewer viewer = AppRunner.run(MediaViewer.class, intent);
		// Story cd-1104 has a photo and then a video; on the photo, play and prev are invisible.
		assertEquals("1 of 2", text(viewer, R.id.imageIndex));
		assertEquals("The start line on Mill Street.", text(viewer, R.id.imageDesc));
		assertEquals(View.INVISIBLE, viewer.findViewById(R.id.play).getVisibility());
		assertEquals(View.INVISIBLE, viewer.findViewById(R.id.prev).getVisibility());

		// Next moves to the second item, a video, so play becomes visible.
		viewer.findViewById(R.id.next).performClick();
		assertEquals("2 of 2", text(viewer, R.id.imageIndex));
		assertEquals("The last mile along the river.", text(viewer, R.id.imageDesc));
		assertEquals(View.VISIBLE, viewer.findViewById(R.id.play).getVisibility());

		// Play starts VideoViewer with the clip's URL and passes the story URL through.
		viewer.findViewById(R.id.play).performClick();
		Intent video = AppRunner.nextStartedActivity(5000);
		assertEquals(VideoViewer.class.getName(), video.getComponent().getClassName());
		assertTrue(video.getStringExtra("video_url").endsWith("/files/video/clip2.mp4"));
		assertEquals(intent.getStringExtra("StoryUrl"), video.getStringExtra("story_url"));

		// An article's video: one item, no prev/next, closes at its end.
		VideoViewer player = AppRunner.run(VideoViewer.class, video);
		VideoView view = (VideoView) player.findViewById(R.id.video);
		assertTrue(shadowOf(view).getVideoURIString().endsWith("/files/video/clip2.mp4"));
		assertEquals("The last mile along the river.", ((TextView) player.findViewById(R.id.title)).getText().toString());
		assertTrue(!player.findViewById(R.id.next).isEnabled());
		// Acts out a 320x180, 5000 ms clip getting ready and then ending; the single-video player
		// finishes itself on completion.
		MediaSupport.prepared(view, 320, 180, 5000);
		MediaSupport.completed(view);
		assertTrue(player.isFinishing());

		// A tap toggles full screen.
		MediaSupport.tapOn(viewer.findViewById(R.id.imagepager));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.GONE, viewer.findViewById(R.id.header).getVisibility());
	}

	@Test
	public void aStoryWithOnlyAVideoGoesStraightToThePlayer() throws Exception {
		Intent intent = openMedia("cd-1105");
		MediaViewer viewer = AppRunner.run(MediaViewer.class, intent);
		// When the only media item is a video, MediaViewer finishes at once and hands off to
		// VideoViewer with the title and the story URL.
		assertTrue(viewer.isFinishing());
		Intent video = AppRunner.nextStartedActivity(5000);
		assertEquals(VideoViewer.class.getName(), video.getComponent().getClassName());
		assertTrue(video.getStringExtra("video_url").endsWith("/files/video/clip.mp4"));
		assertEquals("Sam Ortiz on the winning goal.", video.getStringExtra("video_title"));
		assertEquals(intent.getStringExtra("StoryUrl"), video.getStringExtra("story_url"));
		// The pre-roll extra is present but null, so hasExtra holds even though there is no URL.
		assertTrue(video.hasExtra("preroll_ad_url"));
		assertNull(video.getStringExtra("preroll_ad_url")); // the sports section has no pre-roll ad
	}
}
