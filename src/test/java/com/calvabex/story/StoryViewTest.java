package com.calvabex.story;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import com.calvabex.AppRunner;
import com.calvabex.activity.SectionFront;
import com.calvabex.activity.StoryView;
import com.calvabex.pager.StoryDetailFragment;
import com.calvabex.waay.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** StoryView as SectionFront opens it on a row tap, on the served sections. */
@RunWith(RobolectricTestRunner.class)
public class StoryViewTest {

	@Before
	public void reset() {
		StoryView.mContentList = null;
		StoryView.mSection = null;
		SectionFront.mContentList = null;
	}

	/** Launches to SectionFront, taps the grid's first row and runs the StoryView it starts. */
	static StoryView openFirstRow() {
		SectionFront front = AppRunner.launchToSectionFront();
		GridView grid = (GridView) front.findViewById(R.id.gridView);
		grid.performItemClick(grid.getChildAt(0), 0, grid.getAdapter().getItemId(0));
		Intent intent = AppRunner.nextStartedActivity(5000);
		assertEquals(StoryView.class.getName(), intent.getComponent().getClassName());
		StoryView story = AppRunner.run(StoryView.class, intent);
		AppRunner.waitUntil(() -> story.findViewById(R.id.webView) != null, 5000);
		return story;
	}

	static String pageHtml(StoryView story) {
		WebView web = (WebView) story.findViewById(R.id.webView);
		return shadowOf(web).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void readStory() {
		StoryView story = openFirstRow();
		int position = story.getIntent().getIntExtra("ContentIdPosition", -1);
		String title = StoryView.getContentList().get(position).getTitle();
		String html = pageHtml(story);
		System.out.println("page: " + ((TextView) story.findViewById(R.id.storyIndex)).getText() + " " + title);
		assertTrue(html.contains(title));
		assertEquals((position + 1) + " of " + StoryView.getContentList().size(),
				((TextView) story.findViewById(R.id.storyIndex)).getText().toString());
	}
}
