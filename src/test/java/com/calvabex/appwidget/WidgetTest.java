package com.calvabex.appwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.calvabex.AppRunner;
import com.calvabex.activity.StoryView;
import com.calvabex.activity.Webkit;
import com.calvabex.database.ContentTable;
import com.calvabex.utils.Utils;
import com.calvabex.waay.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimerTask;

/** The two home-screen widgets, added after the app has run once. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/** Job 4: the section's name and its stories' titles in turn; a tap opens StoryView on the story shown. */
	@Test
	public void headlineWidgetShowsStoriesInTurnAndOpensOne() throws InterruptedException {
		AppRunner.launchToSectionFront();
		AppWidgetManager manager = AppWidgetManager.getInstance(app);
		// Adding the widget runs its onUpdate, which starts NewsUpdaterService; startedService
		// picks that intent out.
		int widgetId = shadowOf(manager).createWidget(WidgetActivity.class, R.layout.widget);
		Intent update = startedService(WidgetActivity.NewsUpdaterService.class);
		assertEquals(widgetId, update.getIntExtra("WidgetId", -1));
		// Robolectric only records started services, so the service is built and run here.
		Robolectric.buildService(WidgetActivity.NewsUpdaterService.class, update).create().startCommand(0, 1);

		View widget = shadowOf(manager).getViewFor(widgetId);
		TextView title = (TextView) widget.findViewById(R.id.title);
		// the title shows on showStory's thread, before the setup saves the widget's list
		AppRunner.waitUntil(() -> title.getText().length() > 0 && WidgetActivity.mContentList != null, 10000);
		assertEquals("News", ((TextView) widget.findViewById(R.id.sectionName)).getText().toString());
		String first = title.getText().toString();
		assertEquals(Utils.stripHTMLTags(WidgetActivity.mContentList.get(0).getTitle()), first);
		// The first turn: the title leaves the first story, within 15 s.
		AppRunner.waitUntil(() -> !title.getText().toString().equals(first), 15000);
		// The time of that turn, from which the second update below aims for halfway to the next
		// turn.
		long movedOn = System.currentTimeMillis();
		try {
			// the story whose title the widget shows (its timer turns on its own thread)
			int[] shown = new int[1];
			// Retried until title and index agree, since the timer may turn between reading the
			// one and the other.
			AppRunner.waitUntil(() -> title.getText().toString().equals(Utils.stripHTMLTags(WidgetActivity.mContentList
					.get(shown[0] = WidgetActivity.getStoryIndexForAppWidget(widgetId)).getTitle())), 15000);

			widget.findViewById(R.id.rowWithIcon).performClick();
			Intent story = shadowOf(app).getNextStartedActivity();
			assertEquals(StoryView.class.getName(), story.getComponent().getClassName());
			assertTrue(story.getBooleanExtra("isCallFromWidget", false));
			assertEquals(widgetId, story.getIntExtra("AppWidgetId", -1));
			// The tap's position names the shown story in the list StoryView is given.
			assertEquals(title.getText().toString(), Utils.stripHTMLTags(StoryView.mContentList.get(shown[0]).getTitle()));
			// The reader has since opened another list's story in the app: the widget's tap still opens the story shown.
			List<ContentTable.ContentItem> other = new ArrayList<ContentTable.ContentItem>(WidgetActivity.mContentList);
			// Reversed, so that the same position names a different story in StoryView's list.
			Collections.reverse(other);
			StoryView.mContentList = other;
			StoryView view = AppRunner.run(StoryView.class, story);
			ViewPager pager = (ViewPager) view.findViewById(R.id.pager);
			// assertSame: the opened StoryView must show the widget's story, not the one at that
			// position in the reversed list.
			assertSame(WidgetActivity.mContentList.get(pager.getCurrentItem()), StoryView.getContentList().get(pager.getCurrentItem()));

			// Halfway to the next turn the host updates the widget again: once it has moved on, the tap opens the story shown.
			Thread.sleep(Math.max(0, movedOn + 5000 - System.currentTimeMillis()));
			// A new update starts the widget over: its title returns to the first story (awaited
			// below) and then turns again.
			new WidgetActivity().onUpdate(app, manager, new int[] {widgetId});
			Robolectric.buildService(WidgetActivity.NewsUpdaterService.class, startedService(WidgetActivity.NewsUpdaterService.class))
					.create().startCommand(0, 1);
			AppRunner.waitUntil(() -> title.getText().toString().equals(first), 10000);
			AppRunner.waitUntil(() -> !title.getText().toString().equals(first), 15000);
			String shownNow = title.getText().toString();
			widget.findViewById(R.id.rowWithIcon).performClick();
			view = AppRunner.run(StoryView.class, shadowOf(app).getNextStartedActivity());
			pager = (ViewPager) view.findViewById(R.id.pager);
			assertEquals(shownNow, Utils.stripHTMLTags(StoryView.getContentList().get(pager.getCurrentItem()).getTitle()));
		} finally {
			new WidgetActivity().onDeleted(app, new int[] {widgetId}); // stops its timers
		}
	}

	/** A turn of the headline widget adds nothing to the views its setup keeps for the turns. */
	@Test
	public void headlineTurnsDoNotPileUpInTheSetupViews() throws Exception {
		AppRunner.launchToSectionFront();
		AppWidgetManager manager = AppWidgetManager.getInstance(app);
		int widgetId = shadowOf(manager).createWidget(WidgetActivity.class, R.layout.widget);
		TextView title = (TextView) shadowOf(manager).getViewFor(widgetId).findViewById(R.id.title);
		AppRunner.waitUntil(() -> title.getText().length() > 0 && WidgetActivity.mContentList != null, 10000);
		// timerTasks is private and static, one task per widget; with one widget, entry 0 is this
		// widget's.
		Field timerTasks = WidgetActivity.class.getDeclaredField("timerTasks");
		timerTasks.setAccessible(true);
		TimerTask task = (TimerTask) ((List<?>) timerTasks.get(null)).get(0);
		Field views = task.getClass().getDeclaredField("remoteViews");
		views.setAccessible(true);
		// mActions is the private list of actions queued on a RemoteViews; a turn that reused the
		// setup's views would make it grow.
		Field actions = RemoteViews.class.getDeclaredField("mActions");
		actions.setAccessible(true);
		List<?> setupActions = (List<?>) actions.get(views.get(task));
		int before = setupActions.size();
		try {
			task.run();
			// One run of the task moves the title on to the list's second story.
			AppRunner.waitUntil(() -> title.getText().toString().equals(Utils.stripHTMLTags(WidgetActivity.mContentList.get(1).getTitle())), 5000);
			assertEquals(before, setupActions.size());
		} finally {
			new WidgetActivity().onDeleted(app, new int[] {widgetId});
		}
	}

	/** With two headline widgets, each widget can be tapped as soon as it is set up, and its tap carries its own id. */
	@Test
	public void eachHeadlineWidgetTapCarriesItsId() throws ReflectiveOperationException {
		AppRunner.launchToSectionFront();
		AppWidgetManager manager = AppWidgetManager.getInstance(app);
		int[] ids;
		// Each widget shows its story before its setup sets the tap (as when the story has no icon to load):
		// the setups wait on the widgets' task list until then.
		Field timerTasks = WidgetActivity.class.getDeclaredField("timerTasks");
		timerTasks.setAccessible(true);
		// Holding the list's lock across both creations keeps both setups waiting until both
		// titles show.
		synchronized (timerTasks.get(null)) {
			ids = shadowOf(manager).createWidgets(WidgetActivity.class, R.layout.widget, 2);
			for (int id : ids) {
				TextView title = (TextView) shadowOf(manager).getViewFor(id).findViewById(R.id.title);
				AppRunner.waitUntil(() -> title.getText().length() > 0, 10000);
			}
		}
		try {
			for (int id : ids) {
				View row = shadowOf(manager).getViewFor(id).findViewById(R.id.rowWithIcon);
				// well before the first turn (10 s), which pushes the views again
				AppRunner.waitUntil(() -> { row.performClick(); return shadowOf(app).peekNextStartedActivity() != null; }, 3000);
				// Taken off the queue so that the next check reads this widget's tap only.
				shadowOf(app).getNextStartedActivity();
			}
			for (int id : ids) {
				shadowOf(manager).getViewFor(id).findViewById(R.id.rowWithIcon).performClick();
				// Each tap must carry its own widget's id, not the id of the other widget set up
				// beside it.
				assertEquals(id, shadowOf(app).getNextStartedActivity().getIntExtra("AppWidgetId", -1));
			}
		} finally {
			new WidgetActivity().onDeleted(app, ids);
		}
	}

	/** Job 5: the weather of weather_url; a tap opens Webkit on its link. */
	@Test
	@Config(shadows = WidgetHost.class)
	public void weatherWidgetShowsWeatherAndOpensItsLink() {
		String base = AppRunner.startServer();
		AppRunner.launchToSectionFront();
		AppWidgetManager manager = AppWidgetManager.getInstance(app);
		int widgetId = shadowOf(manager).createWidget(WeatherWidgetActivity.class, R.layout.widget_weather);
		Intent update = startedService(WeatherWidgetActivity.UpdateWeatherService.class);
		Robolectric.buildService(WeatherWidgetActivity.UpdateWeatherService.class, update).create().startCommand(0, 1);

		View widget = shadowOf(manager).getViewFor(widgetId);
		TextView temperature = (TextView) widget.findViewById(R.id.temperature_textview);
		View tap = widget.findViewById(R.id.weather_widget);
		// The tap is set along with the weather, so tapping until an activity starts also waits
		// for the load.
		AppRunner.waitUntil(() -> { tap.performClick(); return shadowOf(app).peekNextStartedActivity() != null; }, 10000);
		assertEquals(View.GONE, widget.findViewById(R.id.loading).getVisibility());
		assertEquals("64\u00B0", temperature.getText().toString());
		assertEquals("Calvabex", ((TextView) widget.findViewById(R.id.location_textview)).getText().toString());
		assertEquals("Partly cloudy", ((TextView) widget.findViewById(R.id.condition_textview)).getText().toString());

		Intent web = shadowOf(app).getNextStartedActivity();
		assertEquals(Webkit.class.getName(), web.getComponent().getClassName());
		// The link is the server's base plus the details path with its zip code.
		assertEquals(base + "weather/details?zip_code=12345", web.getStringExtra("WebKitUrl"));
		assertEquals("Weather", web.getStringExtra("Title"));
	}

	/**
	 * Robolectric's AppWidgetManager lacks updateAppWidget(ComponentName, RemoteViews), which the weather widget uses:
	 * as Android does, it updates every widget of that provider.
	 */
	@Implements(AppWidgetManager.class)
	public static class WidgetHost extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}

	/**
	 * Takes started services off the queue until one of that class turns up; those before it are
	 * dropped, so a later call sees only services started since. Throws when none matches.
	 */
	private Intent startedService(Class<?> cls) {
		Intent next;
		while ((next = shadowOf(app).getNextStartedService()) != null) {
			if (cls.getName().equals(next.getComponent().getClassName())) return next;
		}
		throw new AssertionError("not started: " + cls.getName());
	}
}
