/*
 * Drives a news widget that shows one story of the default section at a time and rotates through
 * them. onUpdate pushes the base layout. A background thread then resolves the section, shows its
 * title, fetches the stories and shows the first. The same widget id is also sent to
 * NewsUpdaterService, which reruns that setup. Each id gets an UpdateTimeTask in the shared static
 * timerTasks that redraws the next story every 10 seconds. onDeleted cancels the tasks of removed
 * ids and onDisabled stops the service. The fetched list is shared with StoryView through static
 * fields, and a tap opens StoryView for that widget.
 */
package com.calvabex.appwidget;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.calvabex.activity.StoryView;
import com.calvabex.database.ContentTable;
import com.calvabex.database.Database;
import com.calvabex.database.SectionTable;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.ConfigPrefs;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.Utils;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class WidgetActivity extends AppWidgetProvider {
	/**
	 * Shared by the setup threads and the widget callbacks; each Vector call takes the Vector's
	 * lock, and setup also holds it while replacing a widget's task.
	 */
	private static final Vector<UpdateTimeTask> timerTasks = new Vector<WidgetActivity.UpdateTimeTask>(0);
	/**
	 * Holds the list from whichever widget's setup finished last.
	 */
	public static List<ContentTable.ContentItem> mContentList = null;

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		Log.w("MF", "onDisabled()");
		// Stop service when last widget will be removed.
		Intent updaterService = new Intent(context, NewsUpdaterService.class);
		context.stopService(updaterService);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
		// When user remove widget from home screen
		if (appWidgetIds.length > 0) {
			for (int widgetId : appWidgetIds) {
				// Removing at i shifts the next task down to i, so --i keeps it from being
				// skipped. Example: tasks [A(5), B(5)] and id 5: A is removed at i=0, i becomes -1
				// then 0, and B is checked and removed.
				for (int i = 0; i < timerTasks.size(); i++) {
					UpdateTimeTask task = timerTasks.get(i);
					int taskWidgetId = task.getWidgetId();
					if (taskWidgetId == widgetId) {
						task.cancel();
						timerTasks.remove(i);
						--i;
					}
				}
			}
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

		Log.w("MF", "onUpdate()");
		// Perform this loop procedure for each App Widget that belongs to this provider
		if (appWidgetIds.length > 0) {
			for (int widgetId : appWidgetIds) {
				Log.w("MF", "onUpdate() widgetID: " + widgetId);
				// Each id is set up twice: once here and again by the service started below.
				updateAppWidget(context, appWidgetManager, widgetId);

				// Start a service which will update widget.
				Intent updaterService = new Intent(context, NewsUpdaterService.class);
				// The service reads this extra and falls back to 0 when it is missing.
				updaterService.putExtra("WidgetId", widgetId);
				context.startService(updaterService);
			}
		}
	}

	private void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int widgetId) {
		Log.w("MF", "updateAppWidget()");
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);

		// Resets this id to the layout as declared before the slower setup thread fills in section
		// and story.
		appWidgetManager.updateAppWidget(widgetId, views);

		setupAppWidget(context, widgetId, views);
	}

	/**
	 * Takes the index of the last task whose id matches. The catch absorbs an index error if
	 * another thread removes a task between the size check and get.
	 */
	public static int getStoryIndexForAppWidget(int appWidgetId) {
		int storyIndex = 0;
		try {
			// A widget id has one task; 0 is returned when none match.
			for (int i = 0; i < timerTasks.size(); i++) {
				UpdateTimeTask task = timerTasks.get(i);
				int taskWidgetId = task.getWidgetId();
				if (taskWidgetId == appWidgetId) {
					storyIndex = task.getStoryIndex();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return storyIndex;
	}

	private void setupAppWidget(final Context context, final int widgetId, final RemoteViews views) {
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					Log.w("MF", "setupAppWidget()Thread");
					// If no default section is found this is null, and the field read below throws
					// into the catch. Setup then ends with only the base layout shown.
					SectionHandler.NewsSection newsSection = getDefaultSection(context);
					// A sub-section shows as its parent and label joined by " > ", e.g. "Sports >
					// Cricket"; a top-level section shows only its label.
					String sectionTitle = newsSection.mParentLabel == null ? newsSection.mLabel : new StringBuilder()
							.append(newsSection.mParentLabel).append(" > ").append(newsSection.mLabel).toString();
					views.setTextViewText(R.id.sectionName, sectionTitle);
					AppWidgetManager manager = AppWidgetManager.getInstance(context);
					manager.updateAppWidget(widgetId, views);

					// Runs after the title has been pushed, so the section name is visible while
					// the stories download.
					List<ContentTable.ContentItem> contentList = getLatestNews(context, newsSection.mSectionId);
					if (contentList != null && contentList.size() > 0) {
						// showStory starts its own thread, so the first story can reach the widget
						// before or after the click intent set below.
						showStory(context, contentList, widgetId, 0, views);
						// Schedule time to change story.
						UpdateTimeTask task = new UpdateTimeTask(context, widgetId, views);
						task.schedule();

						// A setup first stops the tasks that this widget id already has, so each id keeps
						// one rotating timer whichever setup ends last.
						synchronized (timerTasks) {
							onDeleted(context, new int[] { widgetId });
							timerTasks.add(task);
						}
						Log.w("MF", "timerTasks size in setup widget: " + timerTasks.size());

						int defaultSectionId = newsSection.mSectionId;
						new ConfigPrefs.UserPrefs(context).setLastOpenSectionId(defaultSectionId);
						/* Save this contents to each StoryView. */
						mContentList = contentList;
						StoryView.mContentList = contentList;
						StoryView.mSection = newsSection;
						Intent storyIntent = new Intent(context, StoryView.class);
						storyIntent.putExtra("AppWidgetId", widgetId);
						storyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						storyIntent.putExtra("isCallFromWidget", true);
						// The widget id as request code gives each widget its own PendingIntent and id.
						PendingIntent pIntent = PendingIntent.getActivity(context, widgetId, storyIntent,
								PendingIntent.FLAG_UPDATE_CURRENT);
						views.setOnClickPendingIntent(R.id.rowWithIcon, pIntent);
						manager.updateAppWidget(widgetId, views);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		thread.start();
	}

	/**
	 * Loads the sections from the network when the id is unknown, then fetches the section's
	 * contents. It falls back to the local content table when that fetch gives nothing. Returns
	 * null when no sections can be fetched or on any exception.
	 */
	private List<ContentTable.ContentItem> getLatestNews(Context context, int sectionId) {
		Log.w("MF", "getLatestNews()");
		List<ContentTable.ContentItem> contentList;
		try {
			Database.initDatabase(context);

			SectionHandler.NewsSection newsSection = SectionHandler.getSection(sectionId);
			if (newsSection == null) {
				Vector<SectionTable.Section> sectionsList = NetworkHelper.getSections(context);
				if (sectionsList == null || sectionsList.size() == 0)
					return null;
				SectionHandler.initSections(context, sectionsList);
				newsSection = SectionHandler.getSection(sectionId);
			}
			contentList = NetworkHelper.getSectionContents(context, newsSection, false);
			if (contentList == null || contentList.size() == 0)
				contentList = new ContentTable().getAllContentList(newsSection.mSectionId, false);
		} catch (Exception e) {
			contentList = null;
			e.printStackTrace();
		}
		return contentList;
	}

	private void showStory(final Context context, final List<ContentTable.ContentItem> contentList, final int widgetId,
			final int storyIndex, final RemoteViews views) {
		Thread thread = new Thread() {

			@Override
			public void run() {
				try {
					Log.w("MF", "showStory()Thread");
					// Stays hidden unless a bitmap loads below, so a story without an image shows
					// no icon.
					views.setViewVisibility(R.id.storyIcon, View.GONE);
					// An index outside the list throws, and the catch leaves the widget as it was.
					ContentTable.ContentItem newsItem = contentList.get(storyIndex);
					String iconUrl = newsItem.getIconPath();

					// The icon comes from the item's icon path first. Otherwise it is the first
					// media entry's thumbnail, then that entry's media URL unless its type is
					// video or audio. Example: [{type:video}] gives no icon; [{type:image,
					// media:u}] gives u.
					if (iconUrl == null || iconUrl.length() == 0) {
						String mediaList = newsItem.getMediaList();
						if (mediaList != null) {
							try {
								JSONArray jsonArray = new JSONArray(mediaList);
								if (jsonArray != null && jsonArray.length() > 0) {
									if (!jsonArray.isNull(0)) {
										JSONObject jsonObject = jsonArray.getJSONObject(0);
										String mediaType = jsonObject.optString("type");
										iconUrl = jsonObject.optString("thumbnail");
										if (TextUtils.isEmpty(iconUrl)
												&& (!mediaType.equalsIgnoreCase("video") && !mediaType
														.equalsIgnoreCase("audio"))) {
											iconUrl = jsonObject.optString("media");
										}
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					if (!TextUtils.isEmpty(iconUrl)) {
						DisplayImageOptions options = Utils.getImageOptions();
						ImageLoader imageLoader = ImageLoader.getInstance();
						Bitmap bitmap = imageLoader.loadImageSync(iconUrl, options);
						if (bitmap != null) {
							views.setImageViewBitmap(R.id.icon, bitmap);
							views.setViewVisibility(R.id.storyIcon, View.VISIBLE);
						}
					}
					String title = Utils.stripHTMLTags(newsItem.getTitle());
					views.setTextViewText(R.id.title, title);
					String description = Utils.stripHTMLTags(newsItem.getDescription());
					views.setTextViewText(R.id.description, description);
					AppWidgetManager manager = AppWidgetManager.getInstance(context);
					manager.updateAppWidget(widgetId, views);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		thread.start();
	}

	/**
	 * Tries the cached default section first. If that fails, it reinitialises the database and
	 * sections once and tries again. Returns null if both tries fail or anything throws, so
	 * callers must handle null.
	 */
	private SectionHandler.NewsSection getDefaultSection(Context context) {
		SectionHandler.NewsSection newsSection;
		try {
			newsSection = SectionHandler.getDefaultSection();
			if (newsSection == null) {
				Log.w("MF", "newsSection is NULL. Re-initializing everything...");
				Database.initDatabase(context);
				SectionHandler.initSections(context, null);
				newsSection = SectionHandler.getDefaultSection();
			}
			if (newsSection == null) {
				Log.w("MF", "OOPS!! newsSection is again NULL.");
			}
		} catch (Exception e) {
			newsSection = null;
			e.printStackTrace();
		}
		return newsSection;
	}

	private class UpdateTimeTask extends TimerTask {
		/**
		 * Each task owns its Timer and that Timer's thread; cancel below stops both.
		 */
		private final Timer timer = new Timer();

		private final Context mContext;
		private final int widgetId;
		private final RemoteViews remoteViews;
		/**
		 * In milliseconds, so stories change every 10 seconds.
		 */
		private static final int STORY_CHANGE_INTERVAL = 10000;
		/**
		 * Starts at 0 to match the first story that setup shows.
		 */
		private int storyIndex = 0;

		public UpdateTimeTask(Context context, int widgetId, RemoteViews remoteViews) {
			Log.w("MF", "UpdateTimeTask()Constructor");
			mContext = context;
			this.widgetId = widgetId;
			this.remoteViews = remoteViews;
		}

		public int getWidgetId() {
			return widgetId;
		}

		public int getStoryIndex() {
			return storyIndex;
		}
		
		public void schedule() {
			// First story will appear after STORY_CHANGE_INTERVAL
			timer.schedule(this, STORY_CHANGE_INTERVAL, STORY_CHANGE_INTERVAL);
		}

		@Override
		public boolean cancel() {
			// Cancelling the Timer ends its thread; super.cancel keeps this task from running
			// again.
			timer.cancel();
			return super.cancel();
		}

		@Override
		public void run() {
			Log.w("MF", "UpdateTimeTask.run()");
			SectionHandler.NewsSection defaultSection = getDefaultSection(mContext);
			List<ContentTable.ContentItem> storyList = null;
			// With no section or an id that is not positive, storyList stays null and the size call below
			// throws, which the catch swallows, so the story does not change.
			if (defaultSection != null && defaultSection.mSectionId > 0) {
				// Each tick reads the section's stories from the local content table, not from the
				// list that setup fetched.
				storyList = new ContentTable().getAllContentList(defaultSection.mSectionId, false);
			}

			try {
				// Wraps to 0 after the last story. Example: with 5 stories, index 2 goes to 3 and
				// index 4 goes to 0. With an empty list, size-1 is -1, so the index resets to 0
				// and get(0) then throws inside showStory's thread.
				if (storyIndex < storyList.size() - 1) {
					storyIndex++;
				} else {
					storyIndex = 0;
				}
				Log.w("MF", "UpdateTimeTask.run() " + storyIndex + "/" + storyList.size());
				// Each turn fills a copy of the setup's views, so the actions of the turns before
				// do not pile up in one RemoteViews.
				showStory(mContext, storyList, widgetId, storyIndex, remoteViews.clone());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static class NewsUpdaterService extends Service {
		@Override
		public int onStartCommand(Intent intent, int flags, int startId) {
			Log.w("MF", "NewsUpdaterService.onStartCommand()");
			// The provider has no instance fields, so a fresh instance runs the same setup as the
			// one the system created; a missing extra gives id 0.
			new WidgetActivity().updateAppWidget(getApplicationContext(),
					AppWidgetManager.getInstance(getApplicationContext()), intent.getIntExtra("WidgetId", 0));
			// Stops at once; the setup work goes on in the threads that updateAppWidget started.
			stopSelf();
			return START_REDELIVER_INTENT;
		}

		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}
	}
}
