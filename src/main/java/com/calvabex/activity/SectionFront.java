/*
 * Shows one news section at a time as a grid of items and swaps that content whenever
 * SectionHandler reports a section change through this activity's listener callbacks. Each
 * callback stores the section and its items in the static mSection and mContentList, which outlive
 * the activity instance and are also handed to StoryView. It then picks one of three renderers:
 * the timeline adapter, the photo gallery adapter, or the inner ListArrayAdapter, which on tablets
 * can pull the first item out into a separate feature-story panel. Taps go to video, gallery or
 * story screens after a subscription check, and pull-to-refresh, the section selector and the
 * timeline filter all route back into the same section reload. The last open section id is saved
 * to user prefs so the next initActivity can reopen it.
 */
package com.calvabex.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.calvabex.actionx.ActionX;
import com.calvabex.ads.AdUtils;
import com.calvabex.alertbar.AlertBar;
import com.calvabex.analytics.Analytics;
import com.calvabex.analytics.AnalyticsData;
import com.calvabex.analytics.WhizGoogleAnalytics;
import com.calvabex.database.ContentTable;
import com.calvabex.database.ContentTable.ContentItem;
import com.calvabex.database.Database;
import com.calvabex.database.SectionTable;
import com.calvabex.loginmanager.Subscription;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.shareintentutils.SharingHelper;
import com.calvabex.timeline.SectionFilter;
import com.calvabex.timeline.TimeLine;
import com.calvabex.ua.PushNotification;
import com.calvabex.ui.SectionSelector;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.ArticleTimeStamp;
import com.calvabex.utils.ConfigPrefs;
import com.calvabex.utils.ConfigPrefs.AppPrefs;
import com.calvabex.utils.ConfigPrefs.UserPrefs;
import com.calvabex.utils.DrawableUtils;
import com.calvabex.utils.DrawableUtils.DrawableStateList;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.SectionHandler.NewsSection;
import com.calvabex.utils.SectionHandler.SectionType;
import com.calvabex.utils.Utils;
import com.calvabex.utils.Utils.ViewHolder;
import com.calvabex.utils.Utils.ViewHolder.RowType;
import com.calvabex.utils.Weather;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class SectionFront extends MFActivity implements OnClickListener,
SectionHandler.OnSectionChangeListener, AdapterView.OnItemClickListener,
OnRefreshListener, AbsListView.OnScrollListener, SectionFilter.TimelineSettingsChangeListener
{	
	//keeps the current section & its content list
	public static NewsSection   mSection      = null;
	/**
	 * Static, so the current section and its items survive activity recreation and can be read by
	 * other screens. Every section callback and every tap on a row indexes into this vector.
	 */
	public static Vector<ContentItem> mContentList = null;

	/**
	 * Static like the content fields. isInitNeeded treats either of these being null as a sign
	 * that the screen must be set up again.
	 */
	private static SectionSelector   mSectionSelector  = null;
	private static SectionFilter     mSectionFilter    = null;

	@Override
	public void onCreate(Bundle b)
	{
		super.onCreate(b);
		Log.w("", "SectionFront::onCreate()");

		setContentView(R.layout.section_front);
		overridePendingTransition(R.anim.slide_right_to_middle, R.anim.fade_out);

		// Both run on every creation, not only the first. The section content itself is loaded
		// later, from onResume.
		showUAConfigDialog();
		logActionXEvents();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.w("", "SectionFront::onNewIntent()");
	}

	private void logActionXEvents()
	{
		ConfigPrefs.UserPrefs userPrefs = new ConfigPrefs.UserPrefs(this);

		ActionX.startAppSession(this);

		// The install event is logged only while the stored flag reads false. Setting the flag
		// first means every later launch skips this branch.
		if (userPrefs.isFirstLaunch() == false) {
			userPrefs.setIsFirstLaunch(true);
			ActionX.logAppInstall(this);
		}
	}

	private void showUAConfigDialog()
	{
		try {
			if (Utils.shallUsePush(this)) {
				final Resources res = getResources();
				final SectionFront front = this;
				final AppPrefs appPrefs = new AppPrefs(this);
				final ConfigPrefs.UserPrefs userPrefs = new ConfigPrefs.UserPrefs(this);

				int enablePush = userPrefs.getUserPrefsForPushNotifications();

				// The stored push preference has three states. Only the not-configured state asks
				// the user; the other two re-initialize push with the stored choice and no prompt.
				if (enablePush == res.getInteger(R.integer.pushNotConfigured)) {
					final Runnable enableRunnable = new Runnable() {
						public void run() {
							userPrefs.setUserPrefsForPushNotifications(res.getInteger(R.integer.pushEnabled));
							PushNotification.initialize(front.getApplicationContext(), true, true);
						}
					};
					final Runnable disableRunnable = new Runnable() {
						public void run() {
							userPrefs.setUserPrefsForPushNotifications(res.getInteger(R.integer.pushDisabled));
							PushNotification.initialize(front.getApplicationContext(), true, false);
						}
					};

					// The two runnables save the user's answer before initializing push, so the
					// next launch takes the else branch and never asks again.
					Utils.showDialog(this, getString(R.string.push_dialog_title),
									appPrefs.getPaperName() + " " + getString(R.string.push_dialog_text), 
	        						"Yes", "No",
	        						enableRunnable, disableRunnable);
				} else {
					// This folds the stored value to 0 for disabled and 1 for anything else, then
					// turns it into the boolean flag. For example, a stored pushEnabled value
					// gives 1, which gives true.
					enablePush = (enablePush == res.getInteger(R.integer.pushDisabled) ? 0 : 1);
					PushNotification.initialize(getApplicationContext(), false, enablePush == 0 ? false : true);
				}
			}
		} catch (Exception e) { e.printStackTrace(); }
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		Log.w("", "SectionFront::onConfigurationChanged()");
		// Only tablets reload the layout and refill it for the new orientation. Phones keep their
		// current views and go straight to recreating the selector and filter.
		if (MFApp.isPhone() == false) {
			setContentView(R.layout.section_front);
			try {
				setupUI();

				// The content is redrawn with the same renderer the section callbacks would
				// choose: timeline first, then a list whose first item is a gallery, then the
				// plain list. Passing -1 makes the title bar read its timestamp from the database.
				if ((mSection != null) &&
						(mSection.mSectionType == SectionType.TIMELINE))
				{
					findViewById(R.id.timeline_settings).setVisibility(View.VISIBLE);
					loadTimelineContents();
				} else if ((mContentList != null) &&
						(mContentList.get(0).getType().equals("gallery")))
				{
					loadGalleryContent(-1);
				} else {
					updateListView(-1);	// -1 indicates pass lastupdated from database
				}

				Weather.setWeather(this, R.id.weatherLayout);
				AdUtils.loadBannerAd(this, mSection);
				AlertBar.updateUI();
			} catch (Exception e) { e.printStackTrace(); }
		}
		// Both are replaced on every configuration change, after any relayout above has finished.
		mSectionSelector = new SectionSelector(this);
		mSectionFilter   = new SectionFilter(this);
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * mGridView is an instance field, so it is null on any new activity instance. This forces a
	 * full init even when the static section fields survived from an earlier instance.
	 */
	private boolean isInitNeeded()
	{
		if (mGridView        == null ||
			mSection         == null ||
			mSectionSelector == null ||
			mSectionFilter   == null)
		{
			return true;
		}
		return false;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if (isInitNeeded()) {
			try {
				// Any failure here leaves the screen empty apart from the toast. Weather, the
				// banner ad and alert bars below are skipped because of the early return.
				if (SectionHandler.initSections(this, null) == false) {
					showToast("Something went wrong. Cannot load news. Please try again later");
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
				showToast("Something went wrong. Cannot load news. Please try again later");
				return;
			}

			// initActivity builds the UI and loads either the last saved section or the default
			// one.
			AlertBar.createAlertBars(this, R.id.breakingNewsLayout, R.id.liveTVLayout);
			initActivity();
		} else {
			try {
				// This branch only runs when isInitNeeded was false, so mSection is non-null here.
				// The timeline keeps its last-updated time in user prefs, and every other section
				// keeps it in SectionTable.
				long lastUpdated = -1;
				if ((mSection != null) &&
						(mSection.mSectionType == SectionType.TIMELINE)) {
					UserPrefs prefs = new UserPrefs(this);
					lastUpdated = prefs.getTimelineLastUpdated();
				} else {
					SectionTable st = new SectionTable();
					lastUpdated = st.getLastUpdated(mSection.mSectionId);
				}

				// The current section is reloaded only when Utils.isUpdateNeeded judges the
				// timestamp stale. Search results are never auto-reloaded because their term is
				// not part of the section table.
				if (Utils.isUpdateNeeded(lastUpdated) &&
					(mSection.mSectionType != SectionType.SEARCH_RESULTS))
				{
					mSectionSelector.reloadCurrentSection(true);
				}
			} catch (Exception e) { e.printStackTrace(); }
		}

		// These run on every resume, on both the init path and the already-initialized path.
		Weather.setWeather(this, R.id.weatherLayout);
		AdUtils.loadBannerAd(this, mSection);
		AlertBar.update();
	}

	@Override
	public void onPause()
	{
		Log.w("", "SectionFront::onPause()");
		AlertBar.pause();
		// setRefreshing returns early when the spinner is already off, so this is cheap on a
		// normal pause.
		setRefreshing(false);
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		Log.w("", "SectionFront::onDestroy()");
		super.onDestroy();
	}

	@Override
	public void finish()
	{
		Log.w("", "SectionFront::finish()");
		// Alert bars are torn down here, not in onDestroy, so this also runs when
		// super.onBackPressed finishes the activity.
		AlertBar.destroy();
		super.finish();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		Log.w("", "SectionFront::onSaveInstanceState()");
		try {
			if ((mSection == null) ||
					(mSection.mSectionType == SectionType.SEARCH_RESULTS) ||
					(mSection.mSectionType == SectionType.SAVED))
			{
				// Search results and saved stories are not restored; start with the default section
				UserPrefs prefs = new UserPrefs(this);
				prefs.setLastOpenSectionId(0);
			} else {
				UserPrefs prefs = new UserPrefs(this);
				// initActivity reads this id on the next full init. A stored value of 0 means that
				// init opens the default section.
				prefs.setLastOpenSectionId(mSection.mSectionId);
			}
		} catch (Exception e) { e.printStackTrace(); }

		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		Log.w("", "SectionFront::onRestoreInstanceState()");
	}

	/**
	 * Reopens the section saved by onSaveInstanceState when that id is greater than 0; otherwise
	 * loads the default section. The filter is created last, after the section load has started.
	 */
	private void initActivity() 
	{
		Log.w("", "SectionFront::initActivity()");
		int 		  lastOpenSectionId = 0;
		UserPrefs 		   prefs        = null;
		try {
			prefs = new UserPrefs(this);
			lastOpenSectionId = prefs.getLastOpenSectionId();
			// The saved id is cleared before use, so it is applied once only. Sections are
			// reinitialized so setCurrentSection can find that id.
			if (lastOpenSectionId > 0) {
				prefs.setLastOpenSectionId(0);
				if (SectionHandler.initSections(this, null) == false) {
					showToast("Something went wrong. Cannot load news. Please try again later");
					return;
				}
			}
		} catch (Exception e) { e.printStackTrace(); }

		try {
			setupUI();

			mSectionSelector = new SectionSelector(this);
			mSectionSelector.setOnSectionChangeListener(this);
			// Passing false means the reload starts without a forced refresh, unlike the true
			// passed from onResume and onRefresh.
			if (lastOpenSectionId > 0) {
				mSectionSelector.setCurrentSection(lastOpenSectionId);
				mSectionSelector.reloadCurrentSection(false);
			} else {
				mSectionSelector.loadDefaultSection(false);
			}

			mSectionFilter   = new SectionFilter(this);
		} catch (Exception e) { e.printStackTrace(); }
	}
	
	@Override
	public void onBackPressed()
	{
		Log.w("", "SectionFront::onBackPressed()");
		try {
			// In saved and search views, back first closes an open selector, and after that
			// returns to the default section instead of leaving the app.
			if ((mSection != null) && ((mSection.mSectionType == SectionType.SAVED) ||
				(mSection.mSectionType == SectionType.SEARCH_RESULTS)))
			{
				if (findViewById(R.id.section_selector).getVisibility() == View.VISIBLE) {
					mSectionSelector.show(false);
				} else {
					// Load the default section
					mSectionSelector.loadDefaultSection(false);
				}
			} else {
				if (findViewById(R.id.section_selector).getVisibility() == View.VISIBLE) {
					mSectionSelector.show(false);
				} else if (findViewById(R.id.section_filter).getVisibility() == View.VISIBLE) {
					mSectionFilter.show(false);
				} else {
					// Only here does back really leave the app. The session is ended and the saved
					// section is cleared, so the next launch starts on the default section.
					ActionX.endAppSession(this);
					UserPrefs prefs = new UserPrefs(this);
					prefs.setLastOpenSectionId(0);

					super.onBackPressed();
				}
			}
		} catch (Exception e) { e.printStackTrace(); 
			// If anything above throws, back still behaves normally instead of being swallowed.
			super.onBackPressed(); 
		}
	}

	private void showSectionSelector() {
		if (mSectionSelector == null)
			mSectionSelector = new SectionSelector(this);

		// On tablets in landscape, the overlay is fitted between the ad at the bottom and either
		// the breaking-news bar or the header at the top. It sits below breaking news only when
		// that bar is visible and no feature story is shown.
		if (MFApp.isPhone() == false && UIUtils.isLandscape()) {
			View sectionSelLayout = findViewById(R.id.section_selector_layout);
			RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) sectionSelLayout.getLayoutParams();
			p.addRule(RelativeLayout.ABOVE, R.id.adContainer);
			if ((findViewById(R.id.breakingNewsLayout).getVisibility() == View.VISIBLE) && isFeatureStoryAvailable() == false) {
				p.addRule(RelativeLayout.BELOW, R.id.breakingNewsLayout);
			} else {
				p.addRule(RelativeLayout.BELOW, R.id.header);
			}
			sectionSelLayout.setLayoutParams(p);
		}
		mSectionSelector.show(true);
	}

	private void showSectionFilter() {
		if (mSectionFilter == null)
			mSectionFilter = new SectionFilter(this);

		// The same placement as showSectionSelector, applied to the timeline filter container.
		if (MFApp.isPhone() == false && UIUtils.isLandscape()) {
			View sectionFilterLayout = findViewById(R.id.section_filter_container);
			RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) sectionFilterLayout.getLayoutParams();
			p.addRule(RelativeLayout.ABOVE, R.id.adContainer);
			if ((findViewById(R.id.breakingNewsLayout).getVisibility() == View.VISIBLE) && isFeatureStoryAvailable() == false) {
				p.addRule(RelativeLayout.BELOW, R.id.breakingNewsLayout);
			} else {
				p.addRule(RelativeLayout.BELOW, R.id.header);
			}
			sectionFilterLayout.setLayoutParams(p);
		}
		mSectionFilter.show(true);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.w("", "SectionFront::onActivityResult()");
		switch (requestCode) {
        	// Returning from a saved story where all saved items were removed leaves nothing to
        	// show, so the default section is loaded.
        	case SHOW_ARTICLE:
        		overridePendingTransition(R.anim.slide_left_middle,
							  R.anim.slide_middle_to_right);
				if ((mSection != null) && 
						(mSection.mSectionType == SectionType.SAVED) &&
						(resultCode == RESULT_OK)) 
				{
					if (mSectionSelector == null)
						mSectionSelector = new SectionSelector(this);

					if ((data != null) && data.getBooleanExtra("AllRemoved", false)) {
						// Open the default section if all saved stories are removed
						mSectionSelector.loadDefaultSection(false);
					}
				}
				break;
			// Any other request code uses a different transition and is passed to the superclass.
			// SHOW_ARTICLE results are handled entirely above.
			default:
				overridePendingTransition(R.anim.bounce_up, 0);
		        super.onActivityResult(requestCode, resultCode, data);
		        break;
        }
	}

	@Override
	public void onLowMemory() {
	    Log.w("", "onLowMemory()");
	    super.onLowMemory();
	}

	private PullToRefresh mRefreshLayout = null;
	/**
	 * Looked up lazily from the current content view. setupUI clears mRefreshLayout after a
	 * setContentView so this lookup finds the new view.
	 */
	private PullToRefresh getRefreshLayout()
	{
	    if (mRefreshLayout == null)
	    {
	        mRefreshLayout = (PullToRefresh) findViewById(R.id.swipe_container);
			mRefreshLayout.setOnRefreshListener(this);
	        mRefreshLayout.setColorSchemeResources(R.color.blue, R.color.green, R.color.orange, android.R.color.white);
	        mRefreshLayout.setProgressBackgroundColor(R.color.gray);

	        if (MFApp.isPhone() == false) {
	        	// use large progress image - only for tablet
	        	mRefreshLayout.setSize(SwipeRefreshLayout.LARGE);
	        }
	    }
	    return mRefreshLayout;
	}

	/**
	 * As a final field with a constant initializer it is a compile-time constant, which lets
	 * onActivityResult use it as a case label.
	 */
	private final int SHOW_ARTICLE = 1;
	
	/**
	 * Assigned in setupUI. Being non-static, its null state tells isInitNeeded that this instance
	 * has not built its UI yet.
	 */
	private GridView    mGridView     = null;
	
	/**
	 * Returns true when the section opts into a feature story and its first item can supply an
	 * image. That image is either the icon path, or the thumbnail (for video/audio) or media of
	 * the first media-list entry. Empty strings and the literal "null" count as missing. A null
	 * mSection or an empty list throws, which is caught, so the result is false.
	 */
	private boolean isFeatureStoryAvailable() {
		boolean isFeatureStoryAvailable = false;
		try {
			if (mSection.mUseFeatureStory && (mContentList != null)) {
				ContentItem lstItem = mContentList.get(0);
				String iconPath = lstItem.getIconPath();
				if (iconPath == null || iconPath.length() == 0 || iconPath.equalsIgnoreCase("null")) {
					String mediaList = lstItem.getMediaList();
					try {
						JSONArray arr = new JSONArray(mediaList);
						if ((arr != null && arr.length() > 0) && (arr.isNull(0) == false)) {
							JSONObject obj = arr.getJSONObject(0);
							String type = obj.optString("type");
							if (type.equalsIgnoreCase("video") || 
								type.equalsIgnoreCase("audio"))
							{
								iconPath = obj.optString("thumbnail");
							} else {
								iconPath = obj.optString("media");
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				if (iconPath != null && iconPath.length() > 0 && !iconPath.equalsIgnoreCase("null")) {
					isFeatureStoryAvailable = true;
				}
			}
		} catch (Exception e) { e.printStackTrace(); }

		return isFeatureStoryAvailable;
	}

	/**
	 * Fills the tablet feature-story panel from item 0, using the same icon fallback as
	 * isFeatureStoryAvailable. A video or audio media entry also turns on the type badge.
	 */
	private void setupFeatureStory()
	{
		try {
			ContentItem lstItem = mContentList.get(0);
			String iconPath = lstItem.getIconPath();
			boolean isVideo = false;
			if (iconPath == null || iconPath.length() == 0 || iconPath.equalsIgnoreCase("null")) {
				String mediaList = lstItem.getMediaList();
				JSONArray arr;
				try {
					arr = new JSONArray(mediaList);
					if ((arr != null && arr.length() > 0) && (arr.isNull(0) == false)) {
						JSONObject obj = arr.getJSONObject(0);
						String type = obj.optString("type");
						if (type.equalsIgnoreCase("video") || 
							type.equalsIgnoreCase("audio"))
						{
							iconPath = obj.optString("thumbnail");
							isVideo = true;
						} else {
							iconPath = obj.optString("media");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} 
			}

			ImageView imgView = (ImageView) findViewById(R.id.icon);
			View spinner = findViewById(R.id.busyIcon);
			// The spinner is stored as the image view's tag, the same way getView does for its
			// rows.
			imgView.setTag(spinner);

			SimpleImageLoadingListener listener = Utils.getImageListener();
			ImageLoader.getInstance().displayImage(iconPath, imgView, Utils.getImageOptions(), listener);			
				
			View contentType = findViewById(R.id.type);		
			if (isVideo || lstItem.getType().equals("video") || lstItem.getType().equals("audio")) {
				contentType.setVisibility(View.VISIBLE);
			} else {
				contentType.setVisibility(View.GONE);
			}

			// Show translucent background color for feature story
			findViewById(R.id.featureStory).setBackgroundColor(0x88000000);

			TextView title = (TextView) findViewById(R.id.title);
			title.setTextColor(0xFFFFFFFF);
			title.setBackgroundColor(0xE0000000);
			try {
				View parent = (View) title.getParent();
				parent.setBackgroundColor(0x88000000);
			} catch (Exception e) { e.printStackTrace(); Utils.log("DID NOT WORK!");}

			if ((title != null) && (lstItem.getTitle() != null)) {
				//strip HTML tags...				
				String strTitle = Utils.stripHTMLTags(lstItem.getTitle());

				// The paid icon needs four things: the resource flag is on, the item is paid, the
				// item's own section has a real product code, and a login URL is configured.
				boolean canUsePaidContentIcon = false;
				long sectionId  = lstItem.getSectionID();
				NewsSection sec = null;
				sec = SectionHandler.getSection(sectionId);
				boolean usePaidContentIcon = getResources().getBoolean(R.bool.usePaidContentIcon);
				if (usePaidContentIcon && lstItem.isPaid() && sec != null) {
					if (!StringUtils.isEmpty(sec.mProductCode) &&
						!sec.mProductCode.equalsIgnoreCase("null"))
					{
						AppPrefs mAppPrefs  = new ConfigPrefs.AppPrefs(this);
						String loginUrl = mAppPrefs.getLoginUrl();
						if (loginUrl != null && loginUrl.length() > 0 && !loginUrl.equalsIgnoreCase("null")) {
							canUsePaidContentIcon = true;
						}
					}
				}

				if (canUsePaidContentIcon) {
					ImageSpan span = new ImageSpan(SectionFront.this, R.drawable.paid_content_large, ImageSpan.ALIGN_BASELINE);
					// Two leading spaces: the span replaces the first character with the large
					// paid icon, and the second keeps it apart from the title text.
					SpannableString titleSpan   = new SpannableString("  " + strTitle);
					titleSpan.setSpan(span, 0, 1, 0);
					title.setText(titleSpan);
				} else {
					title.setText(strTitle);
				}
			}
		} catch (Exception e) { e.printStackTrace(); }
	}

	/**
	 * Wires click listeners and colours onto views of the current content view. It must run after
	 * every setContentView, because the new layout has fresh views with no listeners.
	 */
	private void setupUI()
	{
		try {
			TextView sectionName = (TextView) findViewById(R.id.sectionName);
			sectionName.bringToFront();
			sectionName.setClickable(true);
			sectionName.setOnClickListener(this);

			View lastUpdatedLabel = findViewById(R.id.lastUpdated);
			lastUpdatedLabel.bringToFront();

			// Feature-story parts and the refresh button only get listeners on tablets. On tablets
			// the label colours flip with orientation: black on white in landscape, white on black
			// in portrait.
			if (MFApp.isPhone() == false) {
				findViewById(R.id.featureStory).setOnClickListener(this);

				findViewById(R.id.icon).setOnClickListener(this);
				findViewById(R.id.type).setOnClickListener(this);
				findViewById(R.id.title).setOnClickListener(this);
				findViewById(R.id.refresh).setOnClickListener(this);

				int bgColor, textColor;
				if (UIUtils.isLandscape()) {
					textColor = Color.BLACK;
					bgColor   = Color.WHITE;
				} else {
					textColor = Color.WHITE;
					bgColor   = Color.BLACK;
				}

				lastUpdatedLabel.setBackgroundColor(bgColor);
				sectionName.setBackgroundColor(bgColor);
				sectionName.setTextColor(textColor);
			} else {
				sectionName.setBackgroundColor(Color.BLACK);
				sectionName.setTextColor(Color.WHITE);

				lastUpdatedLabel.setBackgroundColor(Color.BLACK);
			}

			View header = findViewById(R.id.header);
			ImageView bannerImage = (ImageView) findViewById(R.id.bannerImage);
			UIUtils.paintBanner(bannerImage, header);
			bannerImage.setOnClickListener(this);

			findViewById(R.id.weatherLayout).setOnClickListener(this);

			mRefreshLayout = null;
			getRefreshLayout(); // re-create the refresh layout from the current content view

			DrawableStateList listSelector = new DrawableUtils.DrawableStateList();
			listSelector.addState(android.R.attr.state_pressed);

			// From here on isInitNeeded can return false for this instance, as long as the section
			// fields are also set.
			mGridView = (GridView) findViewById(R.id.gridView);
			mGridView.setSelector(listSelector);
			mGridView.setBackgroundColor(Color.WHITE);
			mGridView.setOnItemClickListener(this);

			// Only tablets track scrolling. On phones, onScroll never toggles pull-to-refresh.
			if (MFApp.isPhone() == false) {
				mGridView.setOnScrollListener(this);
			}

			View sectionSelector = findViewById(R.id.sectionSelector_button);
			if (sectionSelector != null) {		
				if (getResources().getBoolean(R.bool.showMenuIconBorder) == false) {
					sectionSelector.setPadding(0, 0, 0, 0);
				}
				sectionSelector.setClickable(true);
				sectionSelector.setOnClickListener(this);
			}


			View sectionSelectorFrame = findViewById(R.id.sectionSelectorFrame);
			if (sectionSelectorFrame != null) {
				sectionSelectorFrame.setBackgroundColor(0x00000000);
				sectionSelectorFrame.setClickable(true);
				sectionSelectorFrame.setOnClickListener(this);
			}

			findViewById(R.id.timeline_settings).setOnClickListener(this);
		} catch (Exception e) { e.printStackTrace(); }
	}
	
	/**
	 * Switches the grid to several columns. In landscape the feature panel is hidden, and only
	 * timelines get gaps between cells.
	 */
	public void setupMultiColumnLayout(int numColumns) {
		if (UIUtils.isLandscape()) {
			findViewById(R.id.featureStory).setVisibility(View.GONE);
		}

		mGridView.setNumColumns(numColumns);
		mGridView.setColumnWidth(GridView.AUTO_FIT);
		mGridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);

		if (mSection.mSectionType == SectionType.TIMELINE) {
			final int sidePadding = (int) getResources().getDimension(R.dimen.timelineGridSpacing);
			mGridView.setVerticalSpacing(sidePadding);
			mGridView.setHorizontalSpacing(sidePadding);
		} else {
			mGridView.setVerticalSpacing(0);
			mGridView.setHorizontalSpacing(0);
		}

		// The ad is reset to full width, undoing any narrowing that updateListView applied when a
		// feature story was shown.
		View ad = findViewById(R.id.adContainer);
		ViewGroup.LayoutParams lp = ad.getLayoutParams();
		lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
		ad.setLayoutParams(lp);
	}

	@Override
	public void onClick(View v)
	{
		// Every tap is ignored while a refresh is running, so content is not opened or changed
		// mid-reload.
		if (v == null || getRefreshLayout().isRefreshing()) {
			return;
		}

		int id = v.getId();
		if (id == R.id.bannerImage) {
			Analytics.logEvent("Section Navigation", "Logo Tap", null);
			WhizGoogleAnalytics.logEvent("Section Navigation", "Logo Tap", "");
			if (mSectionSelector == null) {
				mSectionSelector = new SectionSelector(this);
			}
			// Load the default section
			mSectionSelector.loadDefaultSection(true);
		} else if (id == R.id.sectionSelector_button ||
				   id == R.id.sectionSelectorFrame ||
				   (MFApp.isPhone() == false && id == R.id.sectionName)) {
			Analytics.logEvent("Section Navigation", "Menu", null);
			WhizGoogleAnalytics.logEvent("Section Navigation", "Menu", "");
			showSectionSelector();
		} else if (id == R.id.refresh) {
			onRefresh();
		} else if (id == R.id.featureStory ||
				   id == R.id.icon ||
				   id == R.id.type ||
				   id == R.id.title) {
			// Every part of the feature panel opens item 0, the item that ListArrayAdapter skipped
			// through its index offset.
			launchContent(0);
		} else if (id == R.id.weatherLayout) {
			try {
				Analytics.logEvent("Weather", "Selection", null);
				WhizGoogleAnalytics.logScreenView("Weather", "Weather", null, null);
				if (Weather.weatherInfo.mWeatherDetailsUrl != null) {
					Intent intent = new Intent(this, Webkit.class);
					intent.putExtra("WebKitUrl", Weather.weatherInfo.mWeatherDetailsUrl);
					intent.putExtra("Title", "Weather");
					// Clear activities on top of it
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);

					overridePendingTransition(R.anim.slide_right_to_middle, R.anim.slide_middle_to_left);
				}
			} catch (Exception e) {}
		} else if (id == android.R.id.closeButton) {
			AlertBar.close();
		} else if (id == R.id.timeline_settings) {
			showSectionFilter();
		} else if (id == R.id.share) {
			try {
				// The share view's tag holds an index into mContentList. A negative index does
				// nothing, and a missing or non-Integer tag throws and is caught.
				int index = (Integer) v.getTag();
				if (index >= 0) {
					ContentItem item = mContentList.get(index);
					String title = item.getTitle();
					String url   = item.getShareUrl();

					SharingHelper sh = new SharingHelper(this, title, url);
					sh.getSharingChoice();
				}
			} catch (Exception e) { e.printStackTrace(); }
		} else {
			// Any other clicked view closes both overlays. Each close has its own try, so a
			// failure in one does not stop the other.
			try {
				mSectionSelector.show(false);
			} catch (Exception e) { e.printStackTrace(); }
			try {
				mSectionFilter.show(false);
			} catch (Exception e) { e.printStackTrace(); }
		}
	}
	
	/**
	 * Shows the stripped section label, plus an "Updated:" line for ordinary sections when
	 * updateTimestamp is true. Search and saved sections, or a failed lookup, leave the line
	 * empty.
	 */
	private void updateTitleBar(long lastUpdated, boolean updateTimestamp) {
		String sectionLabel = "";
		if (mSection != null) {
			sectionLabel = mSection.mLabel;
		}

		if (sectionLabel != null && sectionLabel.length() > 0) {
			TextView sectionName = (TextView) findViewById(R.id.sectionName);
			String sectionTitle = Utils.stripHTMLTags(sectionLabel);
			sectionName.setText(sectionTitle);

			TextView txtLastUpdated = (TextView) findViewById(R.id.lastUpdated);
			txtLastUpdated.setVisibility(View.VISIBLE);

			boolean isTimeStampSet = false;

			if (updateTimestamp && (mSection != null) &&
				(mSection.mSectionType != SectionType.SEARCH_RESULTS) &&
				(mSection.mSectionType != SectionType.SAVED))
			{
				Date lastUpdatedTimeStamp = null;
				try {
					// -1 means read the time from SectionTable for the current section; any other
					// value is used as epoch milliseconds.
					if (lastUpdated == -1) {
						SectionTable st = new SectionTable();
						long update = st.getLastUpdated(mSection.mSectionId);
						lastUpdatedTimeStamp = new Date(update);
					} else {
						lastUpdatedTimeStamp = new Date(lastUpdated);
					}
				} catch (Exception e) { e.printStackTrace(); }

				if (lastUpdatedTimeStamp != null) {
					// Formats as two-digit month, day and year followed by 12-hour time with
					// AM/PM, using the device locale.
					SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy h:mm a", Locale.getDefault());
					String lastUpdatedLabel = "Updated: " + sdf.format(lastUpdatedTimeStamp);

					txtLastUpdated.setText(lastUpdatedLabel);
					txtLastUpdated.bringToFront();
					isTimeStampSet = true;
				}
			}

			if (isTimeStampSet == false) {
				txtLastUpdated.setText("");
			}
		}
	}
	
	// the list is updated on the UI thread
	private void updateListView(final long lastUpdated)
	{
		// Everything runs inside runOnUiThread, because section callbacks can call this from any
		// thread. A null list only refreshes the title bar.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					if (mContentList != null) {
						// A new adapter is built for each update. Its constructor fixes the
						// feature-story offset and paid-icon flag from the section as it is at
						// this moment.
						mGridView.setAdapter(new ListArrayAdapter(SectionFront.this));

						if (mSection != null &&
							mSection.mSectionType == SectionType.SEARCH_RESULTS)
						{
							showToast(mContentList.size() + " stories found...");
						}

						mGridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
						mGridView.setHorizontalSpacing(0);
						mGridView.setVerticalSpacing(0);

						if (MFApp.isPhone()) {
							mGridView.setPadding(0, 0, 0, 0);
							mGridView.setNumColumns(1);
						} else {
							View featureStory = SectionFront.this.findViewById(R.id.featureStory);
							final int featureStoryWidth = (int) SectionFront.this.getResources().getDimension(R.dimen.featureStoryWidth);

							// On tablets in landscape, a feature story becomes a side panel with a
							// one-column list to its right. Without one, a three-column grid fills
							// the space between breaking news and the ad.
							if (UIUtils.isLandscape()) {
								if (isFeatureStoryAvailable()) {
									boolean useFullHeightGridView = false;
									DisplayMetrics dm = getResources().getDisplayMetrics();
									Utils.log("Density: " + dm.density + " - ht: " + dm.heightPixels + " wd: " + dm.widthPixels);
									// On a 7-inch tablet at default density, a width of 1280 px
									// gives 1280/1.7 ≈ 753, which is at least 600. The ad is then
									// narrowed to the feature width and the grid runs to full
									// height.
									if (MFApp.is7InchTab()) {
										if (dm.densityDpi == DisplayMetrics.DENSITY_DEFAULT &&
											(dm.widthPixels / 1.7) >= 600)
										{
											View ad = findViewById(R.id.adContainer);
											ViewGroup.LayoutParams lp = ad.getLayoutParams();
        									lp.width = featureStoryWidth;
        									ad.setLayoutParams(lp);
        									
        									useFullHeightGridView = true;
										}
									} else {
										// On other tablets, only at density 1.5 is the ad
										// narrowed, and only when width/1.75 is at least 728×1.5 =
										// 1092; for example, 1920/1.75 ≈ 1097 passes. The grid
										// still stops above the divider.
										if (dm.density == 1.5) {
											if ((dm.widthPixels / 1.75) >= (728 * dm.density)) {
												View ad = findViewById(R.id.adContainer);
												ViewGroup.LayoutParams lp = ad.getLayoutParams();
	        									lp.width = featureStoryWidth;
	        									ad.setLayoutParams(lp);
											}
										}
									}

									// The panel has to be visible and the grid placed beside it
									// before setupFeatureStory fills it in.
									featureStory.setVisibility(View.VISIBLE);
									mGridView.setNumColumns(1);

									GridView gridLayout = (GridView) findViewById(R.id.gridView);
									RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
										 ViewGroup.LayoutParams.MATCH_PARENT,
										 ViewGroup.LayoutParams.MATCH_PARENT);
									p.addRule(RelativeLayout.RIGHT_OF, R.id.featureStory);
									p.addRule(RelativeLayout.BELOW, R.id.breakingNewsLayout);
									if (!useFullHeightGridView) {
										p.addRule(RelativeLayout.ABOVE, R.id.divider);
									}
									p.setMargins(10, 0, 0, 0);
									gridLayout.setLayoutParams(p);

									setupFeatureStory();
								} else {
									// keep full height grid
									GridView gridLayout = (GridView) findViewById(R.id.gridView);
									RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
										 ViewGroup.LayoutParams.MATCH_PARENT,
										 ViewGroup.LayoutParams.MATCH_PARENT);
									p.addRule(RelativeLayout.ABOVE, R.id.adContainer);
									p.addRule(RelativeLayout.BELOW, R.id.breakingNewsLayout);
									gridLayout.setLayoutParams(p);

									setupMultiColumnLayout(3);
								}
							} else {
								// In portrait the feature panel sits above a two-column grid
								// whenever it is available.
								if (isFeatureStoryAvailable()) {
									featureStory.setVisibility(View.VISIBLE);
									setupFeatureStory();
								} else {
									featureStory.setVisibility(View.GONE);
								}
								setupMultiColumnLayout(2);
							}
						}
					}

					// An empty list passes false, which clears the "Updated:" line instead of
					// showing a time.
					boolean updateTimestamp = (mContentList != null && mContentList.size() > 0);
					updateTitleBar(lastUpdated, updateTimestamp);
				} catch(Exception e) { e.printStackTrace(); }
			}
		});
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
		if (getRefreshLayout().isRefreshing()) {
			return;
		}
		// id comes from ListArrayAdapter.getItemId and already includes the feature-story offset,
		// so it is a direct index into mContentList.
		launchContent((int) id);
	}

	/**
	 * A timeline mixes items from many sections, so the item's own section is looked up; for other
	 * section types the current section is used.
	 */
	private NewsSection getSection(int position) {
		NewsSection sec = null;
		if (mSection.mSectionType == SectionType.TIMELINE) {
			long sectionId = mContentList.get(position).getSectionID();
			sec = SectionHandler.getSection(sectionId);
		} else {
			sec = mSection;
		}
		return sec;
	}

	/**
	 * Returns true when the pay meter is off, the user is subscribed, or the pay-meter overlay
	 * handles the item. Otherwise it shows a locked-content dialog and returns false, so the
	 * caller opens nothing.
	 */
	private boolean isSubscribed(final int position)
	{
		Subscription.Status status;

		if (PayMeterOverlay.isPayMeterEnabled(this) == false) {
			status = Subscription.Status.SL_SUBSCRIBED;
		} else {
			status = Subscription.getStatus(this, mContentList.get(position));
		}

		if (status == Subscription.Status.SL_SUBSCRIBED)
			return true;

		// When the overlay is shown, the method returns true and the content is still launched.
		if (PayMeterOverlay.showOverlayIfRequired(this, mContentList.get(position)) == false) {

			Runnable runnable = new Runnable() {
				public void run() {
					boolean useIAP = getResources().getBoolean(R.bool.useIAP) &&
							 		 (UIUtils.isKindleFire() == false);
					Intent intent;
					if (useIAP) {
						intent   = new Intent(SectionFront.this, SubscriptionPromptWebview.class);
					} else {
						intent   = new Intent(SectionFront.this, Settings.class);
					}
					intent.putExtra("CallerActivity", StoryView.class);
					try {
						startActivity(intent);
					} catch (Exception e) { e.printStackTrace(); }
				}
			};

			// The login button opens the in-app purchase web view when useIAP is set and the
			// device is not a Kindle Fire, or the Settings screen otherwise.
			Utils.showDialog(this, R.string.locked_content, R.string.locked_content_msg,
			                 R.string.login, android.R.string.cancel, runnable, null);
		} else {
			return true;
		}


		return false;
	}

	/**
	 * The list position is sent as the video index, and the timeline flag tells the viewer that
	 * the items come from mixed sections.
	 */
	private void playVideo(int position)
	{
		if (isSubscribed(position)) {
			NewsSection sec = getSection(position);

			Intent videoIntent = new Intent(this, VideoViewer.class);
			videoIntent.putExtra("section_label", sec.mLabel);
			videoIntent.putExtra("selected_video_index", position);
			videoIntent.putExtra("preroll_ad_url", sec.mPrerollAdUrl);
			if (mSection.mSectionType == SectionType.TIMELINE)
				videoIntent.putExtra("timeline", true);
	
			startActivity(videoIntent);
		}
	}
	
	/**
	 * Builds the photo list from the item's media-list JSON: media becomes the url, thumbnail the
	 * icon and caption the description, and null entries are skipped. If there are no entries at
	 * all, the photos are fetched instead.
	 */
	private void showGallery(int position) 
	{
		try {
			if (isSubscribed(position)) {
				Vector<ContentItem> photoList = null;
				ContentItem gallery = mContentList.get(position);
				String mediaList = gallery.getMediaList();

				int count = 0;
				JSONArray arr = null;
				if (mediaList != null && mediaList.length() > 0) {
					arr = new JSONArray(mediaList);
					count = arr.length();
				}

				if (count > 0) {
					photoList = new Vector<ContentItem>(count);
					for (int i = 0; i < count; i++) {
						if (arr.isNull(i) == false) {
							ContentItem photo = new ContentItem();
							JSONObject obj = arr.getJSONObject(i);
							photo.setUrl(obj.optString("media"));
							photo.setIconPath(obj.optString("thumbnail"));
							photo.setDescription(obj.optString("caption"));
							photoList.add(photo);
						}
					}

					String albumTitle = mContentList.get(position).getTitle();
					launchPhotoViewer(albumTitle, photoList);
				} else {
					// This is reached both for an empty media list and for one that parses to zero
					// entries.
					getPhotosFromServer(mContentList.get(position));
				}
			}
		} catch (Exception e) { e.printStackTrace(); }
	}

	/**
	 * The photos are handed over through a static field, not the intent. An empty list only shows
	 * a toast.
	 */
	public void launchPhotoViewer(String albumTitle, Vector<ContentItem> photoList) 
	{
		try {
			if (photoList.size() != 0) {
				PhotoViewer.mPhotoList = photoList;
				Intent intent = new Intent(this, PhotoViewer.class);
				intent.putExtra("AlbumTitle", albumTitle);
				startActivity(intent);
			} else {
				showToast("Sorry! No images in selected album. Please check again later!");
			}
		} catch (Exception e) { e.printStackTrace(); }		
	}

	/**
	 * Runs the fetch on a background thread with the spinner on. The network result is tried
	 * first, then the cached gallery content in the database.
	 */
	private void getPhotosFromServer(final ContentItem gallery) 
	{
		setRefreshing(true);

		Thread galleryThread = new Thread( "getGalleryContents" ) {
		    public void run() {
		    	try {
					Vector<ContentItem> photoList = NetworkHelper.getGalleryContents(SectionFront.this, 
								  gallery.getSectionID(), gallery.getContentId());

					// The database is used as a fallback whenever the network returns null or no
					// photos.
					if (photoList == null || photoList.size() == 0) {
						ContentTable ct = new ContentTable();
						photoList = ct.getGalleryContent(Database.getDB(), gallery.getContentId(), SectionFront.this);
					}

					if (photoList != null && photoList.size() > 0) {
						launchPhotoViewer(gallery.getTitle(), photoList);
					} else {
						showToastOnUiThread("Sorry! No images in selected album. Please check again later!");
					}
		    	} catch (Exception e) { e.printStackTrace();
				} finally {
					// This runs on the worker thread; setRefreshing posts the change to the UI
					// thread itself.
					setRefreshing(false);
				}
		    }
		}; 

		galleryThread.start();
	}
	
	/**
	 * The list and section go to StoryView through its static fields, so the story screen pages
	 * through exactly this list starting at position.
	 */
	private void showStory(int position) {
        NewsSection sec = getSection(position);
		StoryView.mContentList = mContentList;
		StoryView.mSection = sec;		

		Intent intent = new Intent(this, StoryView.class);
		intent.putExtra("ContentIdPosition", position);
		if (mSection.mSectionType == SectionType.TIMELINE)
			intent.putExtra("timeline", true);

		// Started for a result so that onActivityResult can load the default section when every
		// saved story was removed.
		startActivityForResult(intent, SHOW_ARTICLE);
		overridePendingTransition(R.anim.slide_right_to_middle, R.anim.slide_middle_to_left);
	}

	/**
	 * Chooses the screen by the item's type string: video and audio go to the player, gallery to
	 * the photo viewer, and anything else to the story view. A bad index or null type throws and
	 * is caught.
	 */
	private void launchContent(int index) {
		try {
			String type = mContentList.get(index).getType();
			if ( type.equals("video") || type.equals("audio") )
				playVideo(index);
			else if ( type.equals("gallery") )
				showGallery(index);
			else 
				showStory(index);
		} catch (Exception e) { e.printStackTrace(); }
	}
	
	/* START: SectionHandler.OnSectionChangeListener */
	@Override
	public void onStartSectionUpdate(final NewsSection newSection) 
	{
		// Starts the spinner before loading. All view changes are posted through runOnUiThread, so
		// they run on the UI thread whichever thread calls this.
		Utils.log("onStartSectionUpdate()");
		WhizGoogleAnalytics.logScreenView(newSection.mLabel, newSection.mLabel, null, null);
		setRefreshing(true);

		if (newSection.mSectionType == SectionType.TIMELINE && !TimeLine.canLoadTimeline(this)) {
			// if the timeline section cannot be loaded yet, open SectionFilter
			runOnUiThread(new Runnable() { public void run() { showSectionFilter(); } });
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (newSection.mSectionType == SectionType.TIMELINE) {
						findViewById(R.id.timeline_settings).setVisibility(View.VISIBLE);
					}
				}
			});

			if (mSection == null) {
				// no section shown yet - set the section name right away
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						String sectionLabel = "";
						if (newSection != null) {
							sectionLabel = newSection.mLabel;
						}
						TextView sectionName = (TextView) findViewById(R.id.sectionName);
						String sectionTitle = Utils.stripHTMLTags(sectionLabel);
						sectionName.setText(sectionTitle);
					}
				});
			}

			// The ad and weather are refreshed for the new section as soon as loading starts,
			// before any content arrives.
			AdUtils.loadBannerAd(this, newSection);
			Weather.setWeather(this, R.id.weatherLayout);
		}
	}

	@Override
	public void onStopSectionUpdate() 
	{
		// Only the spinner is stopped; the content already shown stays as it is.
		Utils.log("onStopSectionUpdate()");
		runOnUiThread(new Runnable() {
			public void run() {
				setRefreshing(false);
			}
		});
	}

	@Override
	public void onUpdateSectionWithCachedData(final NewsSection newSection, 
											  final Vector<ContentItem> contentList,
											  final long lastUpdated)
	{
		// An empty or null cached list changes nothing, so the previous section stays on screen.
		Utils.log("onUpdateSectionWithCachedData()");
		AnalyticsData.setSection(newSection.mLabel);
		if (contentList != null && contentList.size() > 0) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					findViewById(R.id.refresh).setVisibility(View.VISIBLE);
					if (newSection.mSectionType != SectionType.TIMELINE) {
						findViewById(R.id.timeline_settings).setVisibility(View.GONE);
					}
				}
			});

			try {
				// The statics are assigned before loading because all three loaders read them, not
				// their parameters.
				mSection      = newSection;
				mContentList  = contentList;				

				// The same three-way choice as onConfigurationChanged. The gallery branch looks
				// only at the first item's type.
				if (newSection.mSectionType == SectionType.TIMELINE) {
					loadTimelineContents();
				} else if (contentList.get(0).getType().equals("gallery")) {
					loadGalleryContent(lastUpdated);
				} else {
					updateListView(lastUpdated);
				}
			} catch (Exception e) { e.printStackTrace(); }
		}
	}

	@Override
	public void onUpdateSectionWithNewData(final NewsSection newSection, 
											  final Vector<ContentItem> contentList,
											  final long lastUpdated,
											  final String errMsg)
	{
		Utils.log("onUpdateSectionWithNewData()");

		// On an error only the message is shown, and the previously shown section and items stay
		// in place.
		if (errMsg != null) {
			showToastOnUiThread(errMsg);
		} else {
			AnalyticsData.setSection(newSection.mLabel);
			if (contentList != null && contentList.size() > 0) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (newSection.mSectionType != SectionType.TIMELINE) {
							findViewById(R.id.timeline_settings).setVisibility(View.GONE);
						}

						// The refresh button is hidden for saved and search views; onRefresh
						// treats these specially instead of reloading the section.
						if (newSection.mSectionType == SectionType.SAVED ||
							newSection.mSectionType == SectionType.SEARCH_RESULTS)
						{
							findViewById(R.id.refresh).setVisibility(View.INVISIBLE);
						} else {
							findViewById(R.id.refresh).setVisibility(View.VISIBLE);
						}
					}
				});

				try {
					mSection      = newSection;
					mContentList  = contentList;

					if (newSection.mSectionType == SectionType.TIMELINE) {
						loadTimelineContents();
					} else if (contentList.get(0).getType().equals("gallery")) {
						loadGalleryContent(lastUpdated);
					} else {
						updateListView(lastUpdated);
					}
				} catch (Exception e) { e.printStackTrace(); }
			}
		}
	}
	/* END: SectionHandler.OnSectionChangeListener */

	@Override
	public void onRefresh() 
	{
		// Saved stories only stop the spinner. Search results repeat the last stored search term
		// on a worker thread. Every other section is reloaded with a forced update.
		if (mSectionSelector == null)
			mSectionSelector = new SectionSelector(this);

		if (mSection != null) {
			if (mSection.mSectionType == SectionType.SAVED) {
				setRefreshing(false);
			} else if ((mSection.mSectionType == SectionType.SEARCH_RESULTS)) {
				// The stored term is written into the shared mSection before the search is re-run.
				Thread searchThread = new Thread( "onRefresh" ) {
				    public void run() {
				    	try {
				    		UserPrefs prefs = new UserPrefs(SectionFront.this);
							mSection.mSearchTerm = prefs.getLastSearchText();
							SectionHandler.loadSearchResults(SectionFront.this, mSection);
				    	} catch (Exception e) { e.printStackTrace(); }
				    }
				}; 
				searchThread.start();
			} else {
				mSectionSelector.reloadCurrentSection(true);
			}
		}

		// Alert bars are rebuilt and updated on every refresh, including for saved stories.
		AlertBar.createAlertBars(this, R.id.breakingNewsLayout, R.id.liveTVLayout);
		AlertBar.update();
	}	

	/**
	 * Registered only on tablets. Pull-to-refresh is turned on and off here so a downward swipe in
	 * the middle of the list scrolls instead of refreshing.
	 */
	@Override
	public void onScroll(AbsListView list, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		if (firstVisibleItem == 0) {
			// Enable Pull to Refresh only when at the top of the list
			getRefreshLayout().setEnabled(true);
		} else {
			getRefreshLayout().setEnabled(false);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
	
	/**
	 * Row adapter for non-timeline, non-gallery sections. It reads mContentList directly, not
	 * ArrayAdapter's own (empty) storage, which is why getCount and getItemId are overridden.
	 */
	private class ListArrayAdapter extends ArrayAdapter<ContentItem>
	{
		private final Context mContext;
		private boolean 	  isTablet       = false;
		private int           listIndexOffset = 0;
		private boolean 	  canUsePaidContentIcon = false;
		private boolean 	  usePaidContentIcon = false;
		private String        timeZone = null;
    	private final DisplayImageOptions imgOptions = Utils.getImageOptions();

		public ListArrayAdapter(Context context) {
			// -1 is passed as the resource id; it is never used because getView is overridden and
			// inflates its own layouts.
			super(context, -1);
			this.mContext = context;
			isTablet = !MFApp.isPhone();
			// On tablets with a feature story, item 0 is shown in the side panel, so every row
			// index is shifted by one.
			listIndexOffset = (isTablet && isFeatureStoryAvailable() ? 1 : 0);	// add one for feature story
			canUsePaidContentIcon = canUsePaidContentIcon(mSection);
			usePaidContentIcon = SectionFront.this.getResources().getBoolean(R.bool.usePaidContentIcon);
			AppPrefs appPrefs = new AppPrefs(mContext);
			timeZone = appPrefs.getTimezone();
		}

		/**
		 * False for a null section or a missing product code, where empty and the literal "null"
		 * count as missing. Otherwise true when the force flag is set or a login URL is
		 * configured.
		 */
		private boolean canUsePaidContentIcon(NewsSection s) {
			if (s == null || 
				s.mProductCode == null || s.mProductCode.length() == 0 || 
				s.mProductCode.equalsIgnoreCase("null")) 
			{
				return false;
			}

			boolean forcePaidContentIcon = SectionFront.this.getResources().getBoolean(R.bool.forcePaidContentIcon);
			if (forcePaidContentIcon) {
				return true;	// Always force paid-content icon (even though user not logged in!)
			}			
			// Show the icon only when a login URL is configured
			AppPrefs mAppPrefs = new AppPrefs(SectionFront.this);
			String loginUrl = mAppPrefs.getLoginUrl();
			if (loginUrl != null && loginUrl.length() > 0 && 
				!loginUrl.equalsIgnoreCase("null")) 
			{
				return true;
			}

			return false;
		}

		/**
		 * For example, 10 items with a feature panel give 9 rows; an empty or null list gives 0
		 * without subtracting.
		 */
		public int getCount() {
			int count = 0;
			if (mContentList != null)
				count = mContentList.size();

			return (count > 0 ? (count - listIndexOffset) : count);		// reduce the total size
		}

		/**
		 * Maps a row back to its index in mContentList: with offset 1, row 0 returns 1.
		 */
		public long getItemId(int position) {
			return (listIndexOffset + position);
		}

		/**
		 * Picks one of three row layouts and reuses convertView only when its holder's row type
		 * matches. Any exception yields a blank View, so the grid never gets null.
		 */
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			ViewHolder holder = null;
			View v = null;
			try {
				ContentItem lstItem = mContentList.get(listIndexOffset + position);
				String iconPath = lstItem.getIconPath();
				boolean isVideo = false;
				// The same icon fallback as the feature story: the media-list thumbnail is used
				// for video or audio, and the media url for anything else.
				if (iconPath == null || iconPath.length() == 0 || iconPath.equalsIgnoreCase("null")) {
					String mediaList = lstItem.getMediaList();
					if (mediaList != null) {
						try {
							JSONArray arr = new JSONArray(mediaList);
							if ((arr != null && arr.length() > 0) && (arr.isNull(0) == false)) {
								JSONObject obj = arr.getJSONObject(0);
								String type = obj.optString("type");

								if (type.equalsIgnoreCase("video") ||
									type.equalsIgnoreCase("audio"))
								{
									iconPath = obj.optString("thumbnail");
									isVideo = true;
								} else {
									iconPath = obj.optString("media");
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

				boolean isIconAvailable = false;
				if (iconPath != null && iconPath.length() > 0 &&
					(!iconPath.equalsIgnoreCase("null")))
				{
					isIconAvailable = true;
				}

				// Phones show row 0 as a tall feature row when the section allows it, the item has
				// an image, and the view is not saved or search. On tablets this role belongs to
				// the side panel.
				if ( (isTablet == false) &&
					  mSection.mUseFeatureStory && 
					  (mSection.mSectionType != SectionType.SAVED) && 
					  (mSection.mSectionType != SectionType.SEARCH_RESULTS) &&
					  position == 0 && isIconAvailable) 
				{
					// A recycled row is reused only if it was built for the same row type;
					// otherwise a new one is inflated.
					if (convertView != null) {
						holder = (ViewHolder) convertView.getTag();
						if ((holder != null) && (holder.rowType == RowType.FEATURE_ROW)) {
							v = convertView;
						}
					}
					if (v == null) {
						v = View.inflate(SectionFront.this, R.layout.section_front_feature_story, null);
						holder = new ViewHolder();
						holder.rowType = RowType.FEATURE_ROW;
						holder.title   = (TextView) v.findViewById(R.id.title);
						holder.desc    = (TextView) v.findViewById(R.id.description);
						holder.desc.setVisibility(View.GONE);
						holder.icon    = (ImageView) v.findViewById(R.id.icon);
						holder.contentType = (ImageView) v.findViewById(R.id.type);
						holder.progressBar = (ProgressBar) v.findViewById(R.id.busyIcon);
						holder.icon.setTag(holder.progressBar);

						v.setTag(holder);
					}
					// The height is set on every bind, not only at inflation, and the icon is
					// given the same height so the image fills the row.
					int featureStoryHeight = (int) getResources().getDimension(R.dimen.sectionFrontFeatureRowHeight);
					AbsListView.LayoutParams lpView = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, featureStoryHeight);
					v.setLayoutParams(lpView);

					if ( isVideo || lstItem.getType().equals("video") || lstItem.getType().equals("audio") ) {
						holder.contentType.setVisibility(View.VISIBLE);
					} else {
						holder.contentType.setVisibility(View.GONE);
					}

					// Initialize layout parameters to ensure minimum defined size of ImageView
					ViewGroup.LayoutParams lpIcon = holder.icon.getLayoutParams();
					lpIcon.height = featureStoryHeight;
					holder.icon.setLayoutParams(lpIcon);

					holder.icon.setScaleType(ScaleType.CENTER_CROP);

					SimpleImageLoadingListener listener = Utils.getImageListener();
					ImageLoader.getInstance().displayImage(iconPath, holder.icon, imgOptions, listener);
				} else if (isIconAvailable) {
					if (convertView != null) {
						holder = (ViewHolder) convertView.getTag();
						if ((holder != null) && (holder.rowType == RowType.ROW_WITH_ICON)) {
							v = convertView;
							// A reused icon row is cleared and its spinner shown again before the
							// new image loads, so the old image is not left in place.
							holder.icon.setImageDrawable(new ColorDrawable(0xCCCCCC));
							holder.progressBar.setVisibility(View.VISIBLE);
						}
					}

					if (v == null) {
						v = View.inflate(SectionFront.this, R.layout.section_front_row_with_icon, null);
						holder = new ViewHolder();
						holder.rowType = RowType.ROW_WITH_ICON;
						holder.title   = (TextView) v.findViewById(R.id.title);
						holder.desc    = (TextView) v.findViewById(R.id.description);
						holder.icon    = (ImageView) v.findViewById(R.id.icon);
						holder.contentType = (ImageView) v.findViewById(R.id.type);
						holder.progressBar = (ProgressBar) v.findViewById(R.id.busyIcon);
						holder.icon.setTag(holder.progressBar);

						v.setTag(holder);

						int rowHeight = (int) getResources().getDimension(R.dimen.sectionFrontRowHeight);
						AbsListView.LayoutParams lpView = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight);
						v.setLayoutParams(lpView);
					}

					SimpleImageLoadingListener listener = Utils.getImageListener();
					ImageLoader.getInstance().displayImage(iconPath, holder.icon, imgOptions, listener);

					if ( isVideo || lstItem.getType().equals("video") || lstItem.getType().equals("audio") ) {
						holder.contentType.setVisibility(View.VISIBLE);
					} else {
						holder.contentType.setVisibility(View.GONE);
					}

				} else {
					if (convertView != null) {
						holder = (ViewHolder) convertView.getTag();
						if ((holder != null) && (holder.rowType == RowType.ROW_WITHOUT_ICON)) {
							v = convertView;
						}
					}
					if (v == null) {
						v = View.inflate(SectionFront.this, R.layout.section_front_row_without_icon, null);
						holder = new ViewHolder();
						holder.rowType = RowType.ROW_WITHOUT_ICON;
						holder.title   = (TextView) v.findViewById(R.id.title);
						holder.desc    = (TextView) v.findViewById(R.id.description);

						v.setTag(holder);

						// Text-only rows get a fixed height only on tablets; on phones they keep
						// the height from their layout.
						if (isTablet) {
							int rowHeight = (int) getResources().getDimension(R.dimen.sectionFrontRowHeight);
							AbsListView.LayoutParams lpView = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight);
							v.setLayoutParams(lpView);
						}
					}
				}

				v.setBackgroundColor(Color.WHITE);

				// This repeats the feature-row test so that the title and date text are light on
				// the dark feature row and dark on every other row.
				if ( (isTablet == false) &&
					  mSection.mUseFeatureStory && 
					  (mSection.mSectionType != SectionType.SAVED) && 
					  (mSection.mSectionType != SectionType.SEARCH_RESULTS) &&
					  position == 0 && isIconAvailable) 
				{
					holder.title.setTextColor(Color.WHITE);
					holder.desc.setTextColor(Color.LTGRAY);
				} else {
					holder.title.setTextColor(0xFF000000);
					holder.desc.setTextColor(0xFF444444);
				}

				if ((holder.title != null) && (lstItem.getTitle() != null)) {
					//strip HTML tags...
					String strTitle = Utils.stripHTMLTags(lstItem.getTitle());

					// In the saved view, items come from different sections, so the paid-icon
					// check runs again against each item's own section, and the result overwrites
					// the adapter field.
					if (usePaidContentIcon && lstItem.isPaid()) {
						if (mSection.mSectionType == SectionType.SAVED) {

							NewsSection sec = null;
							long sectionId = lstItem.getSectionID();
							sec = SectionHandler.getSection(sectionId);

							canUsePaidContentIcon = canUsePaidContentIcon(sec);
						}
						if (canUsePaidContentIcon) {
							ImageSpan span = new ImageSpan(SectionFront.this, R.drawable.paid_content);
							// As in setupFeatureStory, the first space carries the small paid icon
							// and the second separates it from the title.
							SpannableString titleSpan   = new SpannableString("  " + strTitle);
							titleSpan.setSpan(span, 0, 1, 0);

							holder.title.setText(titleSpan);
						} else {
							holder.title.setText(strTitle);
						}
					} else {
						holder.title.setText(strTitle);
					}
				}

				Timestamp date = lstItem.getPubDate();
				if ((holder.desc != null) && (date != null)) {
					// convert to local time when it is not RSS feed
					if (mSection.mUrl == null && 
						(timeZone != null && timeZone.length() > 0)) {
						date = ArticleTimeStamp.convertToLocalTime(date, timeZone);
					}
					// The timestamp text and its colour both come from ArticleTimeStamp for the
					// (possibly converted) publish date.
					int pubDateColor = Color.parseColor(ArticleTimeStamp.getTimeStampColor(mContext, date));
					String desc = ArticleTimeStamp.getTimeStamp(mContext, date, false);
					desc = Utils.stripHTMLTags(desc);
					holder.desc.setText(desc);
					holder.desc.setTextColor(pubDateColor);
				}
				// The holder records the row position it was last bound to.
				holder.position = position;

			} catch(Exception e) { e.printStackTrace(); }

			// Reached only when an exception happened before any view was chosen.
			if (v == null)
				v = new View(SectionFront.this);

			return v;
		}
	}

	/**
	 * Lays out the grid for the timeline, as one column on phones or 2–3 on tablets, and hands
	 * mContentList to TimeLine's own adapter. The "Updated" label is hidden because that adapter
	 * manages its own items.
	 */
	private void loadTimelineContents()
	{
		runOnUiThread(new Runnable() {
			public void run() {
				// Padding is reset because loadGalleryContent may have set gallery padding on this
				// same grid.
				mGridView.setPadding(0, 0, 0, 0);
				if (MFApp.isPhone()) {
					mGridView.setNumColumns(1);
					mGridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
					mGridView.setHorizontalSpacing(0);
					mGridView.setVerticalSpacing(0);
				} else {
					findViewById(R.id.featureStory).setVisibility(View.GONE);
					if (UIUtils.isLandscape()) {
						setupMultiColumnLayout(3);
					} else {
						setupMultiColumnLayout(2);
					}
				}

				NewsSection timelineSection = TimeLine.getTimelineSection(SectionFront.this);
				TextView sectionName = (TextView) findViewById(R.id.sectionName);
				sectionName.setText(timelineSection.mLabel);

				View lastUpdatedView = findViewById(R.id.lastUpdated);
				lastUpdatedView.setVisibility(View.GONE);

				TimeLine.ListArrayAdapter listAdapter = new TimeLine.ListArrayAdapter(SectionFront.this, mContentList);
				mGridView.setAdapter(listAdapter);
			}
		});
	}

	/**
	 * Called when the timeline filter settings change. Once the timeline can load, it is selected
	 * in the section selector; if it still cannot, the filter is opened again.
	 */
	@Override
	public void onTimelineSettingsChanged(boolean isLoadTimeline) {
		// close SectionFilter UI
		mSectionFilter.show(false);

		if (isLoadTimeline) {
			if (TimeLine.canLoadTimeline(this)) {
				mSectionSelector.setCurrentSection(TimeLine.getTimelineSection(this).mSectionId);
			} else {
				showSectionFilter();
			}
		}
	}

	//
	// If the method is called apart from UI thread, then it MUST do differently rather than 
	// just calling getRefreshLayout().setRefreshing().  Otherwise, the refresh view doesn't 
	// go off even after reloading is complete.
	//
	private void setRefreshing(final boolean refresh)
	{
		Utils.log("setRefreshing::1(" + refresh + ")");

		// Also refreshes the cached field through the lazy lookup. Asking for the state the
		// spinner already has returns at once.
		mRefreshLayout = getRefreshLayout();
		if (mRefreshLayout.isRefreshing() == refresh) {
			Utils.log("setRefreshing::already(" + refresh + ")");
			return;
		}

		if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
			Utils.log("setRefreshing::2(" + refresh + ")");
			mRefreshLayout.setRefreshing(refresh);
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Utils.log("setRefreshing::3(" + refresh + ")");
					mRefreshLayout.setRefreshing(refresh);
				}
			});
		}
	}

	/**
	 * Switches the shared grid to a padded photo-grid layout, with 2 columns on phones or 2–3 on
	 * tablets, logs the gallery as opened, and sets PhotoGalleryAdapter over the current items.
	 */
	private void loadGalleryContent(final long lastUpdated) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mGridView.setGravity(Gravity.CENTER);
				final int sidePadding = (int) getResources().getDimension(R.dimen.sidePadding);
				final int topPadding  = (int) getResources().getDimension(R.dimen.galleryTopPadding);
				mGridView.setPadding(sidePadding, topPadding, sidePadding, 4);
				mGridView.setHorizontalSpacing(sidePadding);
				mGridView.setVerticalSpacing(sidePadding);
				if (MFApp.isPhone()) {
					mGridView.setNumColumns(2);
				} else {
					findViewById(R.id.featureStory).setVisibility(View.GONE);
					if (UIUtils.isLandscape()) {
						mGridView.setNumColumns(3);
					} else {
						mGridView.setNumColumns(2);
					}
				}
				mGridView.setColumnWidth(GridView.AUTO_FIT);
				mGridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);


				String galleryTitle = Utils.stripHTMLTags(mSection.mLabel);
				WhizGoogleAnalytics.logScreenView(galleryTitle, galleryTitle, null, null);
				Analytics.logEvent("Photo Gallery Browser", "Selection", galleryTitle);
				WhizGoogleAnalytics.logEvent("Photo Interactions", "Gallery Opened", galleryTitle, 
											 galleryTitle, null, null);

				// Galleries always try to show a timestamp, where -1 again means read it from
				// SectionTable.
				updateTitleBar(lastUpdated, true);
				PhotoGalleryAdapter galleryAdapter = new PhotoGalleryAdapter(SectionFront.this, mContentList, mSection);
				mGridView.setAdapter(galleryAdapter);
			}
		});
	}
}
