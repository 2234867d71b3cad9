/*
 * Shows a breaking-news alert bar for one activity: getInstance builds the bar only when a
 * breaking-news URL is configured, choosing a scrolling or a static variant from a boolean
 * resource. The updater task it registers calls updateNews, which fetches the section on a
 * background thread, compares asset ids with the stored list and, on the UI thread, either shows
 * and starts the bar or reports it as GONE to the visibility listener. The static instance, the
 * static section and mContentList are shared by the factory, the updater and the click handlers,
 * which copy the list and section into StoryView before opening a story.
 */
package com.calvabex.alertbar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.calvabex.activity.StoryView;
import com.calvabex.database.ContentTable;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.ConfigPrefs;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.Utils;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public abstract class BreakingNewsAlertBar extends BaseAlertBar {
	/**
	 * Single shared bar; it is replaced when getInstance is called with a different activity and
	 * cleared by destroy.
	 */
	static BreakingNewsAlertBar newsAlertBar = null;
	protected Vector<ContentTable.ContentItem> mContentList = null;
	/**
	 * Static so the nested click handlers and getSection can reach the section built by the last
	 * successful getInstance call.
	 */
	protected static SectionHandler.NewsSection bnSection = null;

	/*
	 * Private constructor to prevent outside instantiation
	 */
	private BreakingNewsAlertBar(Activity parentActivity, int alertBarResId) {
		super(parentActivity, alertBarResId);
	}

	public static SectionHandler.NewsSection getSection() {
		return bnSection;
	}
	
	/*
	 * Only one instance of BreakingNewsAlertBar should be created per
	 * activity life time; another activity gets a bar of its own.
	 */
	public static BreakingNewsAlertBar getInstance(Activity parentActivity, int alertBarResId) {
		try {
			// Reuses the existing bar only for the same activity; if the URL is not configured the
			// old bar, possibly bound to another activity, is returned unchanged.
			if (newsAlertBar == null || newsAlertBar.parent != parentActivity) {
				// This local shadows the static field; the static copy is only assigned after a
				// bar has been created.
				SectionHandler.NewsSection bnSection = getBreakingNewsSection(parentActivity);
				if (bnSection != null) {
					boolean useScrollingTicker = parentActivity.getResources().getBoolean(R.bool.useScrollingTicker);
					if(useScrollingTicker == true){
						newsAlertBar = new ScrollingAlertBar(parentActivity, alertBarResId);
					}else{
						newsAlertBar = new StaticAlertBar(parentActivity, alertBarResId);
					}
					BreakingNewsAlertBar.bnSection = bnSection;
					// The task reads the static field at run time, so it becomes a no-op after
					// destroy sets it to null.
					TimerTask updaterTask = new TimerTask() {

						@Override
						public void run() {
							if (newsAlertBar != null) {
								newsAlertBar.updateNews();
							}
						}

					};
					newsAlertBar.setUpdaterTask(updaterTask);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return newsAlertBar;
	}

	/*
	 * Create and return breaking news section based on AppPrefs
	 */
	private static SectionHandler.NewsSection getBreakingNewsSection(Context context) {
		SectionHandler.NewsSection bnSection = null;
		ConfigPrefs.AppPrefs appPrefs = new ConfigPrefs.AppPrefs(context);
		String breakingNewsUrl = appPrefs.getBreakingNewsUrl();
		Log.w("", "Breaking News URL: " + breakingNewsUrl);
		// An empty or null URL yields null, which getInstance treats as breaking news being turned
		// off.
		if (!TextUtils.isEmpty(breakingNewsUrl)) {
			bnSection = new SectionHandler.NewsSection();
			bnSection.mSectionId = SectionHandler.NewsSection.BREAKING_NEWS_SECTION_ID;
			bnSection.mUrl = breakingNewsUrl;
			bnSection.mProductCode = appPrefs.getBreakingNewsProductCode();

			// DFP ad slots are copied only when DFP ads are enabled; otherwise they keep the
			// NewsSection defaults.
			if(appPrefs.useDfpAds()){
				bnSection.mDfpBannerAd = appPrefs.getDfpBannerAd();
				bnSection.mDfpFullPageAdPortrait = appPrefs.getDfpFullPageAdPortrait();
				bnSection.mDfpFullPageAdLandscape = appPrefs.getDfpFullPageAdLandscape();
			}
			bnSection.mSectionType = SectionHandler.SectionType.BREAKING_NEWS;
			bnSection.mLabel = "Breaking News";
			
		}
		return bnSection;
	}

	private void updateNews() {

		if(isUpdating){
			// already updating.
			return;
		}
		
		// The interval throttle applies only after a successful show; once the user has closed the
		// bar it is skipped, so every tick fetches again to look for new stories.
		if(lastUpdatedTimestamp > 0 && isClosedByUser == false){
			// check if its time to update breaking news
			long now = new Date().getTime();
			// Example: last update at 1,000,000 ms with an interval of 60,000 ms means ticks
			// before 1,060,000 return here.
			if(lastUpdatedTimestamp + UPDATE_INTERVAL > now){
				return;
			}
		}
		
		Log.w("", "Checking breaking news...");
		new Thread() {
			@Override
			public void run() {
				// Set inside the thread, so a tick arriving before the thread starts can still
				// launch a second fetch.
				isUpdating = true;
				try {
					final Activity parentActivity = getParent();
					final Vector<ContentTable.ContentItem> contentList = NetworkHelper.getSectionContents(parentActivity, bnSection,
							false);
					// An unchanged list is ignored while the bar is visible or after the user
					// closed it; a null or empty fetch always counts as changed, so it replaces
					// the list and leads to the GONE branch.
					if (!isStoryListChanged(contentList)) {
						
						if(isVisible){
							// means no change in file and its already visible no
							// need to update
							return;
						} else if(isClosedByUser){
							// this alert bar has been visible sometime during this life cycle
							// and the user has closed it. There wont be any new news item.
							return;
						} else {
							mContentList = contentList;
						}
					} else {

						mContentList = contentList;
						
					}
					
					// Views may only be touched on the UI thread, so showing, starting and
					// timestamping are posted there.
					parentActivity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
						
							try {
								if(mContentList != null && mContentList.size() > 0){
									show();
									startAlertBar();
									// Stamped only after a non-empty show, so an empty or failed
									// fetch is retried on the next tick without waiting for the
									// interval.
									lastUpdatedTimestamp = new Date().getTime();
								} else {
									if(onVisibilityChangedListener != null){
										onVisibilityChangedListener.onVisibilityChanged(newsAlertBar, View.GONE);
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});

				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Runs even after the early returns above, so later ticks are not blocked.
					isUpdating = false;
				}

			}
		}.start();
	}

	/**
	 * Changed means the new list is empty or null, there is no old list, or some new asset id is
	 * missing from the old list. Example: old {A,B,C}, new {B,A} gives false, since removals are
	 * not counted; new {A,D} gives true because D is new. Lookup is a nested scan, O(n·m).
	 */
	private boolean isStoryListChanged(Vector<ContentTable.ContentItem> contentList) {

		if (contentList == null || contentList.size() == 0)
			return true;

		if (mContentList == null)
			return true;

		for (int i = 0; i < contentList.size(); i++) {
			String newAssetId = contentList.get(i).getAssetId();
			boolean matchFound = false;
			for (int j = 0; j < mContentList.size(); j++) {
				String oldAssetId = mContentList.get(j).getAssetId();
				if (newAssetId.equals(oldAssetId)) {
					matchFound = true;
					break;
				}
			}
			
			if (matchFound == false) {
				return true;
			}
		}

		return false;
	}

	public Vector<ContentTable.ContentItem> getNewsList() {
		return mContentList;
	}

	@Override
	public void destroy() {
		// Clears only the static reference; the updater task then does nothing, while the instance
		// fields keep their values.
		newsAlertBar = null;
	}
	
	/*
	 * An implementation content ticker which scrolls the content items horizontally
	 */
	public final static class ScrollingAlertBar extends BreakingNewsAlertBar {

		HorizontalScrollView horizontalScrollview;
		/**
		 * Farthest scroll offset: content width minus viewport width, computed after the first
		 * layout.
		 */
		int scrollMax;
		Button clickedButton = null;
		private Timer scrollTimer = null;
		private TimerTask scrollerSchedule;

		private ScrollingAlertBar(Activity parentActivity, int alertBarResId) {
			super(parentActivity, alertBarResId);
		}
		
		@Override
		public void show() {
			super.show();
			horizontalScrollview = (HorizontalScrollView) parent.findViewById(R.id.horiztonal_scrollview_id);
			horizontalScrollview.setHorizontalScrollBarEnabled(false);

			// disabling manual scrolling by consuming move events
			horizontalScrollview.setOnTouchListener(new View.OnTouchListener() {
				// Consuming move events stops the user from dragging the row, while taps still
				// reach the buttons.
				public boolean onTouch(View v, MotionEvent event) {
					return (event.getAction() == MotionEvent.ACTION_MOVE);
				}
			});

			final LinearLayout horizontalOuterLayout = (LinearLayout) parent
					.findViewById(R.id.horiztonal_outer_layout_id);
			
			addNewsItemsToAlertBar(horizontalOuterLayout);

			ViewTreeObserver vto = horizontalOuterLayout.getViewTreeObserver();
			// Widths are only known after layout, so scrollMax and the scroll timer wait for the
			// first global layout, after which the listener removes itself so it runs once per
			// show.
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				public void onGlobalLayout() {
					if (Build.VERSION.SDK_INT >= 16) {
						horizontalOuterLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					} else {
						horizontalOuterLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}
					// Example: content 1500 px wide in a 480 px viewport gives 1020, so one pass
					// takes about 1020 ticks, roughly 20 seconds.
					scrollMax = horizontalOuterLayout.getMeasuredWidth() - horizontalScrollview.getWidth();
					startAlertBar();
				}
			});
		}
		
		/*
		 * Start scrolling the news items in the alert bar
		 */
		@Override
		public void startAlertBar() {
			super.startAlertBar();
			// The null check keeps repeated starts, from updateNews and from the layout callback,
			// to a single timer; stopAlertBar nulls it so the next start can create a fresh one.
			if(isVisible && scrollTimer == null){

				scrollTimer = new Timer();
				final Runnable timerTick = new Runnable() {
					public void run() {
						moveScrollView();
					}
				};

				if (scrollerSchedule != null) {
					scrollerSchedule.cancel();
					scrollerSchedule = null;
				}
				scrollerSchedule = new TimerTask() {
					@Override
					public void run() {
						// Timer tasks run on the timer's own thread, so each tick is posted to the
						// UI thread before the view is scrolled.
						parent.runOnUiThread(timerTick);
					}
				};
				// starting delay 1000ms, then a tick every 20ms
				scrollTimer.schedule(scrollerSchedule, 1000, 20);
	
			}
		}

		final void moveScrollView() {	
			int scrollPos = horizontalScrollview.getScrollX() + 1;
			// When the content fits in the viewport, scrollMax is zero or negative and the
			// position resets to 0 on every tick, so nothing moves.
			if (scrollPos >= scrollMax) {
				scrollPos = 0;
			}
			horizontalScrollview.scrollTo(scrollPos, 0);
		}	
		
		/*
		 * Adds news items fetched from latest feed 
		 */
		private void addNewsItemsToAlertBar(LinearLayout horizontalOuterLayout) {
			// Remove all already present difference views if present
			horizontalOuterLayout.removeAllViews();
			
			// Assumes a non-null list; show is only reached from updateNews after a non-empty
			// check.
			Vector<ContentTable.ContentItem> contentList = newsAlertBar.mContentList;
			for (int i = 0; i < contentList.size(); i++) {
				View v = View.inflate(parent, R.layout.news_ticker_item, null);
				Button bnButton = (Button) v.findViewById(R.id.newsTitle);

				// The trailing spaces separate one title from the next in the running row.
				String strTitle = Utils.stripHTMLTags(contentList.get(i).getTitle()) + "    ";
				bnButton.setText(strTitle);
				// The tag stores the item's index so the click handler can open the matching
				// story.
				bnButton.setTag(i);
				bnButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						clickedButton = (Button) v;
						clickedButton.setSelected(true);
						
						// StoryView reads these static fields, so they must be set before the
						// activity starts.
						StoryView.mContentList = newsAlertBar.mContentList;
						StoryView.mSection = bnSection;
						
						int storyPosition = (Integer) clickedButton.getTag();
						Intent intent = new Intent(parent, StoryView.class);
						intent.putExtra("ContentIdPosition", storyPosition);	
						parent.startActivity(intent);
						parent.overridePendingTransition(R.anim.slide_right_to_middle, R.anim.fade_out);
						
					}
				});
				
				horizontalOuterLayout.addView(v);
			}
			
		}
		
		private void clearTimers(Timer timer) {
			if (timer != null) {
				timer.cancel();
			}
		}
		
		private void clearTimerTask(TimerTask timerTask) {
			if (timerTask != null) {
				timerTask.cancel();
			}
		}
		
		@Override
		public void stopAlertBar() {
			super.stopAlertBar();
			try{
				clearTimerTask(scrollerSchedule);
				// A cancelled java.util.Timer cannot be scheduled again, so both references are
				// nulled and startAlertBar builds new ones.
				clearTimers(scrollTimer);
				scrollerSchedule = null;
				scrollTimer = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/*
	 * An implementation content ticker which only shows up the latest breaking news
	 */
	public final static class StaticAlertBar extends BreakingNewsAlertBar {

		private StaticAlertBar(Activity parentActivity, int alertBarResId) {
			super(parentActivity, alertBarResId);
		}
		
		@Override
		public void show() {
			super.show();
			addNewsItemsToAlertBar();
		}
		
		/*
		 * Adds news items fetched from latest feed 
		 */
		private void addNewsItemsToAlertBar() {
			LinearLayout alertBarLayout = (LinearLayout) parent.findViewById(R.id.newsTickerLayout);
			
			// Remove all already present difference views if present
			alertBarLayout.removeAllViews();
			
			Vector<ContentTable.ContentItem> contentList = newsAlertBar.mContentList;
			
			if(contentList != null && contentList.size() > 0){

				View v = View.inflate(parent, R.layout.news_ticker_item, null);
				Button bnButton = (Button) v.findViewById(R.id.newsTitle);

				String strTitle = Utils.stripHTMLTags(contentList.get(0).getTitle());

				bnButton.setText(strTitle);
				bnButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						StoryView.mContentList = newsAlertBar.mContentList;
						StoryView.mSection = bnSection;
						
						Intent intent = new Intent(parent, StoryView.class);
						intent.putExtra("ContentIdPosition", 0);	
						parent.startActivity(intent);
						parent.overridePendingTransition(R.anim.slide_right_to_middle, R.anim.fade_out);
					}
				});

				alertBarLayout.addView(v);
			}
		}
	}


}
