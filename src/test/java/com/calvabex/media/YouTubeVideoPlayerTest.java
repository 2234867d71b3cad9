/*
 * Tests YouTubeVideoPlayer, which takes a story iframe's encoded attributes, loads a page with an
 * autoplaying iframe sized to the screen into its WebView, and closes on its close button or on
 * back. openerIntent builds the extra the way the story screen hands it over, and the test works
 * out the expected size from the display metrics.
 */
package com.calvabex.media;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.DisplayMetrics;
import android.webkit.WebView;

import com.calvabex.AppRunner;
import com.calvabex.activity.YouTubeVideoPlayer;
import com.calvabex.waay.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class YouTubeVideoPlayerTest {

	/** The link StoryHtmlBuilder makes of a story's YouTube iframe, as the story's WebView hands it over (encoded). */
	private static Intent openerIntent(int width, int height) {
		String attributes = " width=\"" + width + "\" height=\"" + height + "\" src=\"https://www.youtube.com/embed/vid123\" frameborder=\"0\"";
		// Spaces become %20 and quotes %22; substring(12) strips the 12-character whiz:iframe-
		// prefix, so the extra begins with %20width=.
		String url = "whiz:iframe-" + attributes.replace(" ", "%20").replace("\"", "%22");
		// StoryDetailFragment
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), YouTubeVideoPlayer.class);
		intent.putExtra("iFrameHtmlTag", url.substring(12));
		return intent;
	}

	/** The iframe fitted to the screen's width, keeping its aspect: a 560x315 frame and a wider 1280x720 one. */
	@Test
	public void buildsTheIframeAtTheScreensSizeAndCloses() {
		for (int[] size : new int[][] {{560, 315}, {1280, 720}}) {
			YouTubeVideoPlayer player = AppRunner.run(YouTubeVideoPlayer.class, openerIntent(size[0], size[1]));
			DisplayMetrics dm = player.getResources().getDisplayMetrics();
			// Width is capped at the screen width, then height follows the aspect with integer
			// division and is capped at the screen height, e.g. 560x315 on a screen at least 560
			// wide stays 560x315.
			int width = Math.min(size[0], dm.widthPixels);
			int height = Math.min(width * size[1] / size[0], dm.heightPixels);
			// The page is passed as the assertion message, so a failure prints what was actually
			// loaded.
			String page = shadowOf((WebView) player.findViewById(R.id.webkit)).getLastLoadDataWithBaseURL().data;
			assertTrue(page, page.contains("<iframe width=\"" + width + "\" height=\"" + height
					+ "\" src=\"https://www.youtube.com/embed/vid123?autoplay=1\" frameborder=\"0\"></iframe>"));
			player.findViewById(android.R.id.closeButton).performClick();
			assertTrue(player.isFinishing());
		}
	}

	@Test
	public void backCloses() {
		YouTubeVideoPlayer player = AppRunner.run(YouTubeVideoPlayer.class, openerIntent(560, 315));
		player.onBackPressed();
		assertTrue(player.isFinishing());
	}
}
