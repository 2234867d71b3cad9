/*
 * Shows a swipeable pager of content items (stories, galleries, video and audio) taken from a
 * shared static list, with a toolbar for previous/next, font size, save, comments and share, an
 * optional title list beside the pager, and a tap that toggles full screen on phones. onCreate
 * only inflates the layout; the first onResume finds its state missing and runs readPrefValues,
 * setupUI and initActivity, which ends in setupViews building the StoryWorker and
 * StoryPagerAdapter. After that each page change reaches updateIndexText, which refreshes the
 * counter, arrows, toolbar buttons, section, analytics and ads. getContentList picks the list from
 * this class, the widget, the push handler or the section front according to the static launch
 * flags, and the StoryDetailFragment text size is shared static state. setupUI must run before
 * setupViews, because setupViews dims the font buttons that setupUI looks up.
 */
package com.calvabex.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.webkit.WebSettings;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calvabex.actionx.ActionX;
import com.calvabex.ads.AdUtils;
import com.calvabex.analytics.Analytics;
import com.calvabex.analytics.WhizGoogleAnalytics;
import com.calvabex.appwidget.WidgetActivity;
import com.calvabex.database.ContentTable;
import com.calvabex.database.ContentTable.ContentItem;
import com.calvabex.loginmanager.Subscription;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.pager.FixedSpeedScroller;
import com.calvabex.pager.GalleryDetailFragment;
import com.calvabex.pager.Stories;
import com.calvabex.pager.StoryDetailFragment;
import com.calvabex.pager.StoryWorker;
import com.calvabex.pager.VideoDetailFragment;
import com.calvabex.shareintentutils.App;
import com.calvabex.shareintentutils.AppListAdapter;
import com.calvabex.ua.WhizPushMessageHandler;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.ConfigPrefs.AppPrefs;
import com.calvabex.utils.ConfigPrefs.UserPrefs;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.SectionHandler.NewsSection;
import com.calvabex.utils.SectionHandler.SectionType;
import com.calvabex.utils.Utils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class StoryView extends MFFragmentActivity implements OnClickListener, OnPageChangeListener, OnGestureListener, OnItemClickListener
{
	/**
	 * Public static copies of configuration values. They are overwritten each time readPrefValues
	 * runs.
	 */
	public static int bannerAdHeight;
	public static String htmlCopyrightText, timeZone, bannerAdScript, bannerBGColor, searchProductCode, breakingNewsProductCode,
	loginUrl, loginHtml, subscribeHtml;

	/**
	 * Copies each configuration value from AppPrefs into the static fields above. onResume calls
	 * it whenever the activity has to rebuild its state.
	 */
	public void readPrefValues()
	{
		AppPrefs appPreferences = new AppPrefs(this);

		bannerAdScript = appPreferences.getBannerAdScript();
		bannerAdHeight = appPreferences.getBannerAdHeight();
		bannerBGColor = appPreferences.getBannerBGColor();
		searchProductCode = appPreferences.getSearchProductCode();
		breakingNewsProductCode = appPreferences.getBreakingNewsProductCode();
		htmlCopyrightText = appPreferences.getCopyrightText();
		timeZone = appPreferences.getTimezone();
		loginUrl = appPreferences.getLoginUrl();
		loginHtml = appPreferences.getLoginHtml();
		subscribeHtml = appPreferences.getSubscribeHtml();
	}

	/**
	 * Request code that doLogin passes to startActivityForResult and that onActivityResult
	 * compares against the masked request code.
	 */
	public static final int LOGIN_REQUEST = 4;

	/**
	 * When non-null, getContentList returns this list ahead of every other source. initActivity
	 * sets it to the widget's list for widget launches.
	 */
	public static List<ContentItem> mContentList = null;
	/**
	 * Section of the current item. updateIndexText reassigns it through getSection on each page
	 * update, so in timeline mode it follows each item's own section. Analytics calls and
	 * goBackToSectionFront read it, and a null value makes onResume rebuild everything.
	 */
	public static NewsSection mSection = null;
	private StoryWorker mStoryWorker;
	private StoryPagerAdapter mAdapter;

	/**
	 * Launch-source flags are static, so they outlive this instance and steer getContentList even
	 * when no instance is running.
	 */
	private static boolean mIsCalledFromWidget = false;
	private  static boolean mIsLaunchedFromUA = false;
	/**
	 * Pager position. ListArrayAdapter highlights the row at this index, and updateIndexText
	 * scrolls the list to it.
	 */
	private static int mCurrentStoryIndex = 0;
	private boolean mbFullScreen = false;
	/**
	 * Refreshed on every onResume by querying for an activity that handles vnd.youtube: links.
	 */
	public static boolean isYouTubeAppInstalled = false;
	private ImageView mDecreaseFontButton = null;
	private ImageView mIncreaseFontButton = null;
	/**
	 * Set once a story is unsaved. Leaving through back or the banner then reports RESULT_OK to
	 * the caller.
	 */
	private boolean mIsSavedStatusChanged = false;
	/**
	 * Set from the "timeline" extra. When true, getSection looks up each item's own section
	 * instead of using mSection.
	 */
	private boolean mIsFromTimeline = false;
	/**
	 * Set when a result with code 2 arrives for request 153. The next updateIndexText rebuilds the
	 * pages, skips the analytics and ad block when isNewStory is false, and clears the flag.
	 */
	private boolean mNotifyDataSetChanged = false;

	private View mHeader;
	/**
	 * Null when the inflated layout has no storylist view; every use is guarded.
	 */
	private ListView mStoriesList;
	private ListArrayAdapter mStoryAdapter = null;
	private AppListAdapter mAppListAdapter;
	private ViewPager mPager;
	/**
	 * The font buttons apply text sizes to these settings. This class never assigns the field.
	 */
	public static WebSettings mWebSettings;
	/**
	 * Created in initActivity with this activity as listener. Only onSingleTapUp acts; a null
	 * value forces onResume to rebuild.
	 */
	public static GestureDetector mGestureHandler;

	@Override
	public void onCreate(Bundle icicle)
	{
		// Setup is left to onResume, which on first launch sees mSection and the adapters still
		// null and builds everything.
		super.onCreate(icicle);       
		setContentView(R.layout.story_view);
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		// The layout is re-inflated, so every view reference must be found again. setupUI rebinds
		// the buttons now, and setupViews rebuilds the pager half a second later.
		setContentView(R.layout.story_view);
		setupUI(false);

		if (mPager != null)
		{
			(new Handler()).postDelayed(new Runnable()
			{
				public void run() 
				{
					// The argument is read from the old pager before setupViews replaces mPager.
					// Passing isOnCreate false tags the new pager as an orientation change, so the
					// full-page ad and the pay overlay are skipped once.
					setupViews(false, mPager.getCurrentItem());
				}
			}, 500);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Checked on every resume, so installing or removing the player app is noticed on return.
		isYouTubeAppInstalled = isYouTubeAppInstalled();

		// Any missing piece triggers a full rebuild. A normal return with everything intact leaves
		// the pager and its position untouched.
		if (mSection == null || mAdapter == null || mStoryWorker == null || mPager == null || mHeader == null || mGestureHandler == null || getContentList() == null)
		{
			readPrefValues();
			setupUI(false);
			initActivity();
		}
	}

	private void initActivity()
	{
		mGestureHandler = new GestureDetector(getApplicationContext(), this);
		Intent intent = this.getIntent();

		// Defaults to 0 when the intent carries no widget id.
		int appWidgetId = intent.getIntExtra("AppWidgetId", 0);
		mIsCalledFromWidget = intent.getBooleanExtra("isCallFromWidget", false);
		mIsLaunchedFromUA = intent.getBooleanExtra("isLaunchedFromUA", false);//UA
		mIsFromTimeline = intent.getBooleanExtra("timeline", false);

		if(mIsCalledFromWidget){
			// When opened from a widget, the list is the widget's and the starting story comes from
			// that widget's stored index rather than from the intent.
			mContentList = WidgetActivity.mContentList;
			mCurrentStoryIndex = WidgetActivity.getStoryIndexForAppWidget(appWidgetId);
		}else{
			// Without the extra, the first item (index 0) is shown.
			mCurrentStoryIndex = intent.getIntExtra("ContentIdPosition", 0);
		}

		// isOnCreate true leaves the pager tag false, so the first page shown may get the
		// full-page ad and pay overlay.
		setupViews(true, mCurrentStoryIndex);

	}

	/**
	 * Finds the header, banner, divider, optional story list and option buttons, then routes their
	 * clicks to onClick. If any lookup fails, the exception is printed and the remaining wiring is
	 * not done.
	 */
	private void setupUI(boolean isOnCreate)
	{
		try
		{
			mHeader = findViewById(R.id.header);
			// Bringing the header to the front draws it above the pager content.
			mHeader.bringToFront();
			ImageView bannerImage = (ImageView)findViewById(R.id.bannerImage);

			UIUtils.paintBanner(bannerImage, mHeader);
			bannerImage.setOnClickListener(this);

			View divider = findViewById(R.id.divider);   
			divider.bringToFront();

			mStoriesList = (ListView)findViewById(R.id.storylist);

			// The list is set up only in layouts that contain the storylist view.
			if (mStoriesList != null)
			{
				mStoriesList.setDivider(new ColorDrawable(Color.WHITE));
				mStoriesList.setDividerHeight(1);
				findViewById(R.id.line1).setBackgroundColor(Color.BLACK);

				mStoriesList.setOnItemClickListener(this);
				// Selector Background - Gradient Color
				int start_color = 0x6600AAFF;
				int mid_color = 0x66A6D1FC;
				int end_color = 0x660088FF;
				final int padding = 60;

				GradientDrawable gradientDrawable = new GradientDrawable(
						GradientDrawable.Orientation.BOTTOM_TOP, new int[] { start_color,mid_color,
								end_color });
				gradientDrawable.setShape(GradientDrawable.RECTANGLE);
				// 60 × √2 gives a gradient radius of about 84.85 pixels.
				gradientDrawable.setGradientRadius((float) (padding * Math.sqrt(2)));
				// Only the pressed state gets the gradient; other states fall back to an empty
				// selector.
				StateListDrawable listSelector = new StateListDrawable();
				listSelector
				.addState(new int[] { android.R.attr.state_pressed }, gradientDrawable);
				mStoriesList.setSelector(listSelector);

				View buttonsBar = findViewById(R.id.optionButtons);
				// A clickable bar consumes touches on its empty areas instead of letting them
				// reach views underneath.
				buttonsBar.setClickable(true);
				buttonsBar.bringToFront();
			}

			mDecreaseFontButton = (ImageView)findViewById(R.id.fminus);
			mIncreaseFontButton = (ImageView)findViewById(R.id.fplus);

			mDecreaseFontButton.setOnClickListener(this);
			mIncreaseFontButton.setOnClickListener(this);
			findViewById(R.id.save).setOnClickListener(this);
			findViewById(R.id.prev).setOnClickListener(this);
			findViewById(R.id.next).setOnClickListener(this);
			findViewById(R.id.share).setOnClickListener(this);

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds the list adapter, StoryWorker, pager adapter and pager, then selects the given page
	 * and sets up the toolbar. The body runs on the UI thread, immediately when already there. Any
	 * exception is printed and stops the remaining steps.
	 */
	private void setupViews(final boolean isOnCreate, final int selectedStoryIndex)
	{
		
		this.runOnUiThread(new Runnable()
		{
			public void run()
			{
				try
				{					
					
						if (mStoriesList != null)
						{
							mStoryAdapter = new ListArrayAdapter(StoryView.this);
							mStoriesList.setAdapter(mStoryAdapter);
						}
					
                   
					// Initialize the Workers
					mStoryWorker = new StoryWorker(StoryView.this);
					// The page count is taken from the size of this shared adapter.
					mStoryWorker.setAdapter(Stories.storyWorkerUrlsAdapter);

					// Create the adapter that returns a fragment for each story.
					mAdapter = new StoryPagerAdapter(getSupportFragmentManager(), mStoryWorker.getAdapter().getSize());

					// Set up the ViewPager with the stories adapter.
					mPager = (ViewPager) findViewById(R.id.pager);
					// true means a rebuild after a configuration change. updateIndexText reads and
					// clears the tag so that only the first page update skips the full-page ad and
					// the pay overlay.
					mPager.setTag(!isOnCreate);

					try
					{
						Interpolator interpolator = new AccelerateInterpolator();
						FixedSpeedScroller scroller = new FixedSpeedScroller(
								mPager.getContext(), interpolator);
						// Reflection swaps the pager's private mScroller field for a
						// FixedSpeedScroller to control page animation. If the field cannot be
						// set, the exception is printed and the default scroller stays.
						Field scrollerField = ViewPager.class
								.getDeclaredField("mScroller");
						scrollerField.setAccessible(true);
						scrollerField.set(mPager, scroller);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					// Returning false lets the pager keep handling swipes itself.
					mPager.setOnTouchListener(new View.OnTouchListener()
					{
						public boolean onTouch(View v, MotionEvent event)
						{
							return false;
						}
					});

					mPager.setOnPageChangeListener(StoryView.this);
					mPager.setAdapter(mAdapter);					

					// -1 keeps the new adapter's default first page.
					if (selectedStoryIndex != -1)
					{
						mPager.setCurrentItem(selectedStoryIndex);
					}
					
					// A new adapter already sits at index 0, and ViewPager fires onPageSelected
					// only when the item changes. Page 0 therefore needs a direct call to refresh
					// the toolbar.
					if (selectedStoryIndex == 0) {
						updateIndexText(isOnCreate);
					}					

					// Only dims a button whose size limit is already reached; neither button is
					// re-enabled here.
					if (StoryDetailFragment.mTextSize == UIUtils.getWebViewMinTextSize()) {
						UIUtils.updateImageButton(mDecreaseFontButton, R.drawable.font_minus, false);
					} else if (StoryDetailFragment.mTextSize == UIUtils.getWebViewMaxTextSize()) {
						UIUtils.updateImageButton(mIncreaseFontButton, R.drawable.font_plus, false);
					}

					updateSharingButton();

					// Media items cannot be saved, so their save button is hidden.
					ContentItem item = getContentList().get(mPager.getCurrentItem());

					// Disable Save Article for media items
					if ( item.getType().equals("video") || item.getType().equals("audio") || item.getType().equals("gallery")) {
						findViewById(R.id.save).setVisibility(View.GONE);
					} else {
						findViewById(R.id.save).setVisibility(View.VISIBLE);
					}


				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
	}

	public StoryWorker getStoryWorker()
	{
		return mStoryWorker;
	}

	/**
	 * Dispatches on the clicked view's id after reading the current page. Any exception, such as a
	 * null pager, is printed and the click is ignored.
	 */
	@SuppressLint("NewApi")
	public void onClick(View v)
	{
		try
		{
			int id = v.getId();
			int currentPageIndex;
			currentPageIndex = mPager.getCurrentItem();

			if (id == R.id.back)
			{
				// RESULT_OK tells the caller that the saved-story set changed.
				if (mIsSavedStatusChanged)
				{
					setResult(RESULT_OK);			
				}
				// A normal launch just finishes back to the caller. Widget and push launches start
				// the section front instead.
				if(!mIsCalledFromWidget && !mIsLaunchedFromUA)
				{
					finish();
			
				}
				else{  
					goBackToSectionFront();
				}
			}
			else if(id == R.id.prev)
			{
				// Moves back only when the current page is not the first.
				if(currentPageIndex > 0)
				{
					Analytics.logEvent("Article User Actions", "Arrows Tapped", getStoryUrl());
					WhizGoogleAnalytics.logEvent("Article Interaction", "Arrows Tapped", getStoryUrl(), mSection.mLabel, getStoryUrl(), mSection.mSearchTerm);				
					
					mPager.setCurrentItem(currentPageIndex - 1, true);
				}
			}
			else if(id == R.id.next)
			{
				if(currentPageIndex < getContentList().size())
				{
					Analytics.logEvent("Article User Actions", "Arrows Tapped", getStoryUrl());
					WhizGoogleAnalytics.logEvent("Article Interaction", "Arrows Tapped", getStoryUrl(), mSection.mLabel, getStoryUrl(), mSection.mSearchTerm);	

					mPager.setCurrentItem(currentPageIndex + 1, true);
				}
			}
			else if(id == R.id.fplus)
			{
				Analytics.logEvent("Article User Actions", "Font Size", getStoryUrl());
				WhizGoogleAnalytics.logEvent("Article Interaction", "Font Size", getStoryUrl(), mSection.mLabel, getStoryUrl(), mSection.mSearchTerm);	

				// Each tap raises the shared size by one, up to the maximum. At the maximum the
				// plus button is dimmed; the minus button is always re-enabled. The size is stored
				// in UserPrefs, and notifyDataSetChanged recreates every page with it, because
				// getItemPosition returns POSITION_NONE.
				if (StoryDetailFragment.mTextSize < UIUtils.getWebViewMaxTextSize())
				{
					StoryDetailFragment.mTextSize++;
					if(StoryDetailFragment.mTextSize == UIUtils.getWebViewMaxTextSize()){
						UIUtils.updateImageButton(mIncreaseFontButton, R.drawable.font_plus, false);
					}
					UIUtils.updateImageButton(mDecreaseFontButton, R.drawable.font_minus_button, true);
					UIUtils.setWebViewTextSize(mWebSettings, StoryDetailFragment.mTextSize);
					new UserPrefs(this).setFontSize(StoryDetailFragment.mTextSize);
					mAdapter.notifyDataSetChanged();
				}
			}
			else if(id == R.id.fminus)
			{
				Analytics.logEvent("Article User Actions", "Font Size", getStoryUrl());

				WhizGoogleAnalytics.logEvent("Article Interaction", "Font Size", getStoryUrl(), mSection.mLabel, getStoryUrl(), mSection.mSearchTerm);

				// Mirror of the plus branch: the size goes down by one to the minimum, where the
				// minus button is dimmed.
				if(StoryDetailFragment.mTextSize > UIUtils.getWebViewMinTextSize())
				{
					StoryDetailFragment.mTextSize--;
					if(StoryDetailFragment.mTextSize == UIUtils.getWebViewMinTextSize()){
						UIUtils.updateImageButton(mDecreaseFontButton, R.drawable.font_minus, false);
					}
					UIUtils.updateImageButton(mIncreaseFontButton, R.drawable.font_plus_button, true);
					UIUtils.setWebViewTextSize(mWebSettings, StoryDetailFragment.mTextSize);
					new UserPrefs(this).setFontSize(StoryDetailFragment.mTextSize);
					mAdapter.notifyDataSetChanged();
				}
			}
			else if (id == R.id.save)
			{
				saveStory();
			}
			else if(id == R.id.comments)
			{
				// Nothing happens when the item has no comments URL.
				try{
					String url = getContentList().get(currentPageIndex).getCommentsUrl();
					if(url != null && url.length() > 0)
					{
						Subscription.Status status;
						// With the pay meter disabled every reader counts as subscribed. Otherwise
						// the status is checked for this particular item.
						if (!PayMeterOverlay.isPayMeterEnabled(this) ) {
							status = Subscription.Status.SL_SUBSCRIBED;
						} else {
							status = Subscription.getStatus(this, getContentList().get(currentPageIndex));
						}
						if (status != Subscription.Status.SL_SUBSCRIBED) {
							Runnable launchLoginActivity = new Runnable()
							{
								public void run()
								{
									doLogin();
								}
							};
							// Readers who are not subscribed get a dialog whose login button runs
							// doLogin. Its result returns through onActivityResult as
							// LOGIN_REQUEST.
							Utils.showDialog(this, R.string.locked_content, R.string.locked_content_msg, R.string.login, android.R.string.cancel, launchLoginActivity, null);

						} else {
							Analytics.logEvent("Article Comments Viewed", "Selection", getStoryUrl());

							WhizGoogleAnalytics.logEvent("Article Interaction", "Comments", getStoryUrl(), mSection.mLabel, null, mSection.mSearchTerm);

							Intent intent = new Intent(this, Webkit.class);
							intent.putExtra("WebKitUrl", url);
							intent.putExtra("Title", "Comments");
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
							overridePendingTransition(R.anim.fade, R.anim.fade_out);
						}
					}
				}
				catch (Exception e){
					e.printStackTrace();
				}
			}
			else if(id == R.id.share)
			{
				getSharingChoice();
			}
			else if(id == R.id.bannerImage)
			{
				if (mIsSavedStatusChanged)
				{
					setResult(RESULT_OK);			
				}
				if(!mIsCalledFromWidget && !mIsLaunchedFromUA)
				{
					finish();

				}
				else{
					goBackToSectionFront();
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Records the current section id in UserPrefs, starts SectionFront with CLEAR_TOP and finishes
	 * this activity. It needs a non-null mSection.
	 */
	private void goBackToSectionFront()
	{
		//open SectionFront screen with last open section..
		UserPrefs userPrefs = new UserPrefs(this);
		userPrefs.setLastOpenSectionId(mSection.mSectionId);

		Intent sectionfrontIntent = new Intent(this, SectionFront.class);
		sectionfrontIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(sectionfrontIntent);
		this.finish();
	}

	/**
	 * In timeline mode, returns the section of the item at the given position. Otherwise it
	 * returns the shared mSection.
	 */
	public NewsSection getSection(int position)
	{
		NewsSection section;
		if (mIsFromTimeline)
		{
			final long sectionId = getContentList().get(position).getSectionID();

			section = SectionHandler.getSection(sectionId);
		}
		else
		{
			section = mSection;
		}

		return section;
	}

	/**
	 * Media items without a share URL hide the share button. Stories always keep it, since
	 * sendToShareIntent falls back to the item's URI.
	 */
	private void updateSharingButton()
	{
		ContentItem item = getContentList().get(mPager.getCurrentItem());

		// Hide Share button for media items without a share URL
		if ( item.getType().equals("video") || item.getType().equals("audio") || item.getType().equals("gallery")) {
			if (TextUtils.isEmpty(item.getShareUrl())) {
				findViewById(R.id.share).setVisibility(View.GONE);
			} else {
				findViewById(R.id.share).setVisibility(View.VISIBLE);
			}
		} else {
			findViewById(R.id.share).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Brings the screen in line with the current page: counter, arrow states, list selection,
	 * toolbar buttons and section. It also runs analytics, the full-page ad, the pay overlay and
	 * the banner ad unless this is a deferred refresh of the same story. isNewStory is true from
	 * onPageSelected and after an unsave.
	 */
	private void updateIndexText(boolean isNewStory)
	{
		try
		{
			// Pending refresh requested by onActivityResult. Pages are recreated before they are
			// read.
			if (mNotifyDataSetChanged)
			{
				mAdapter.notifyDataSetChanged();
			}			
			
			int currentPageIndex = mPager.getCurrentItem();			
			mSection = getSection(currentPageIndex);
			ContentItem contentItem = getContentList().get(currentPageIndex);

			// The view logging, full-page ad and pay overlay are skipped only on a refresh pass
			// that is not for a new story.
			if (!mNotifyDataSetChanged || isNewStory)
			{
				WhizGoogleAnalytics.logScreenView(getStoryUrl(), mSection.mSearchTerm, null, null);
				
				Analytics.logEvent("Article Viewed","Selection", getStoryUrl());

				boolean isOrientationChange;

				// A null tag means a normal page change. true marks the first update after a
				// configuration-change rebuild, and clearing it limits the skip to that one
				// update.
				if (mPager.getTag() == null) {
					isOrientationChange = false;
				} else {
					isOrientationChange = (Boolean) mPager.getTag();
				}

				if (isOrientationChange)
				{
					mPager.setTag(null);
				}
				else
				{
					AdUtils.showFullPageAdIfRequired(this, mSection);
					PayMeterOverlay.showOverlayIfRequired(this, contentItem);
				}
			}				

			((TextView)findViewById(R.id.storyIndex)).setText((currentPageIndex + 1) + " of " + getContentList().size());

			ImageView arrowButton = (ImageView)findViewById(R.id.prev);

			if(currentPageIndex > 0)
			{	
				UIUtils.updateImageButton(arrowButton, R.drawable.back, true);
			}
			else
			{
				UIUtils.updateImageButton(arrowButton, R.drawable.back, false);
			}

			arrowButton = (ImageView)findViewById(R.id.next);

			// Next is enabled unless the page is the last one; with 10 items, index 9 disables it.
			if(currentPageIndex < getContentList().size() - 1)
			{
				UIUtils.updateImageButton(arrowButton, R.drawable.front, true);
			}
			else
			{
				UIUtils.updateImageButton(arrowButton, R.drawable.front, false);
			}		
			
			mCurrentStoryIndex = mPager.getCurrentItem();
			if(mStoriesList != null) {
				mStoryAdapter.notifyDataSetChanged();
				// Scrolls when the current row is at or above the first visible row, or past the
				// last visible row minus one. With rows 3 to 8 visible, indices 3 and 8 trigger it
				// and index 5 does not.
				if ( (mStoriesList.getFirstVisiblePosition() >= mCurrentStoryIndex) || ((mStoriesList.getLastVisiblePosition() - 1) < mCurrentStoryIndex))
				{
					mStoriesList.setSelection(mCurrentStoryIndex);
				}
			}	

			// Only items of type "story" (any case) get save, comments and font buttons. Every
			// other type hides all four.
			if (contentItem.getType().equalsIgnoreCase("story"))
			{
				String asset = contentItem.getAssetId();
				boolean isSaved = (new ContentTable()).isSaved(asset, contentItem.getSectionID());

				// Mark Current Story as Saved
				updateSaveButton(isSaved);
				View commentsButton = findViewById(R.id.comments);
				String commentsUrl = contentItem.getCommentsUrl();
				if (commentsUrl != null && commentsUrl.length() > 0) 
				{								
					commentsButton.setVisibility(View.VISIBLE);
				}
				else
				{
					// INVISIBLE keeps the button's space in the bar, while the non-story branch
					// uses GONE.
					commentsButton.setVisibility(View.INVISIBLE);
				}

				findViewById(R.id.fplus).setVisibility(View.VISIBLE);
				findViewById(R.id.fminus).setVisibility(View.VISIBLE);

			}
			else
			{
				findViewById(R.id.comments).setVisibility(View.GONE);
				findViewById(R.id.save).setVisibility(View.GONE);
				findViewById(R.id.fplus).setVisibility(View.GONE);
				findViewById(R.id.fminus).setVisibility(View.GONE);
			}

			updateSharingButton();

			// A refresh pass consumes the flag and does not count as a read or load a banner.
			// Every other pass logs the read and loads the banner ad for the section.
			if (mNotifyDataSetChanged)
			{
				mNotifyDataSetChanged = false;
			}
			else
			{			
				ActionX.logReadArticle(this, mSection.mLabel);
				
				AdUtils.loadBannerAd(this, mSection);
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	public void onPageScrollStateChanged(int state)
	{
	}
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{
	}
	/**
	 * Fires for every page change, including swipes, arrows, list taps and setCurrentItem calls.
	 */
	public void onPageSelected(int position)
	{
		updateIndexText(true);
	}

	/**
	 * Reports a changed saved set and leaves the same way as the back button, then passes the
	 * press on to the superclass.
	 */
	public void onBackPressed()
	{
		if (mIsSavedStatusChanged)
		{
			setResult(RESULT_OK);
		}
		if(!mIsCalledFromWidget && !mIsLaunchedFromUA)
		{
			finish();
		}
		else{
			Log.w("","StoryView::onBackPressed()");

			// Create and open section front here 
			goBackToSectionFront();
		}
		super.onBackPressed();
	}

	/**
	 * Shows the save button and picks the saved or unsaved image.
	 */
	private void updateSaveButton(boolean bSaved){
		try{
			ImageView saveButton = (ImageView)findViewById(R.id.save);
			saveButton.setVisibility(View.VISIBLE); 
			if (bSaved) {
				saveButton.setImageResource(R.drawable.saved);
			} else {
				saveButton.setImageResource(R.drawable.unsaved);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Toggles the saved state of the current item, keyed by its asset id and section id, and
	 * reports the outcome in a toast. A failed database call only shows an error toast and leaves
	 * the state unchanged.
	 */
	private void saveStory()
	{
		try{
			int currentPageIndex = mPager.getCurrentItem();
			String asset = getContentList().get(currentPageIndex).getAssetId();
			boolean isSaved = (new ContentTable()).isSaved(asset, getContentList().get(currentPageIndex).getSectionID());
			ContentTable table = new ContentTable();

			if (isSaved)
			{
				if (table.removeSavedStory(asset, getContentList().get(currentPageIndex).getSectionID()))
				{
					mIsSavedStatusChanged = true;
					isSaved = false;
					showToast("Removed from saved stories");
					
					Analytics.logEvent("Article UnSaved", "Selection", getStoryUrl());
					
					WhizGoogleAnalytics.logEvent("Article Interaction", "Unsave", getStoryUrl(), mSection.mLabel, null, mSection.mSearchTerm);

					// In the saved-stories section, unsaving removes the item from the shared
					// list. The pager adapter is rebuilt because its count is fixed.
					if (mSection.mSectionType == SectionType.SAVED)
					{
						getContentList().remove(currentPageIndex);
						int index = currentPageIndex;
						mStoryWorker.setAdapter(Stories.storyWorkerUrlsAdapter);

						mAdapter = new StoryPagerAdapter(getSupportFragmentManager(), mStoryWorker.getAdapter().getSize());
						mPager.setAdapter(mAdapter);
						if (getContentList().size() > 0)
						{
							Animation anim;
							// The pager stays on the same index, which now holds the next item, or
							// steps back when the last item was removed. With three items,
							// removing index 2 leaves two and selects index 1.
							if (index < getContentList().size())
							{
								anim = AnimationUtils.loadAnimation(this, R.anim.slide_right_to_middle);
								mPager.setAnimation(anim);
								mPager.setCurrentItem(index, true);
							}
							else
							{
								anim = AnimationUtils.loadAnimation(this, R.anim.slide_left_middle);
								mPager.setAnimation(anim);
								mPager.setCurrentItem(index - 1, true);
							}
							updateIndexText(true);
						}
						else
						{
							// When the list is empty, the caller is told through the AllRemoved
							// extra and this screen closes.
							Intent intent = new Intent();
							intent.putExtra("AllRemoved", true);
							setResult(RESULT_OK, intent);
							finish();
							overridePendingTransition(0, R.anim.fade_out);
						}
					}
					else
					{
						updateSaveButton(isSaved);
					}
				}else{
					showToast("Error removing current story");
				}
			}else{	//Save this content.		
				// A new save is recorded under the story's own section id, where isSaved looks.
				if(table.saveStory(asset, (int) getContentList().get(currentPageIndex).getSectionID()))
				{
					Analytics.logEvent("Article Saved", "Selection", getStoryUrl());
						
					WhizGoogleAnalytics.logEvent("Article Interaction", "Save", getStoryUrl(), mSection.mLabel, null, mSection.mSearchTerm);
					
					isSaved = true;
					showToast("Saved current story");
				}
				else{
					showToast("Error saving current story");
				}
				updateSaveButton(isSaved);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Reports whether any activity handles a vnd.youtube: view intent with MATCH_DEFAULT_ONLY. Any
	 * failure counts as not installed.
	 */
	private boolean isYouTubeAppInstalled()
	{
		try
		{
			Intent i = new Intent( android.content.Intent.ACTION_VIEW,Uri.parse("vnd.youtube:" + "dummyVideoId"));
			List<ResolveInfo> handlers = getPackageManager().queryIntentActivities(i,PackageManager.MATCH_DEFAULT_ONLY);

			if ( handlers.size() > 0 )
				return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Opens an untitled, undimmed dialog positioned from the top of the divider and listing the
	 * sharing apps from loadInstalledApps. Icons load in the background. Picking an app dismisses
	 * the dialog, shares the current item and logs a social event.
	 */
	public void getSharingChoice()
	{
		try
		{
			final Dialog choiceDialog = new Dialog(this);
			choiceDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			Window window = choiceDialog.getWindow();
			int y = findViewById(R.id.divider).getTop();
			WindowManager.LayoutParams lp = window.getAttributes();
			lp.y = y;
			lp.dimAmount=0.0f;
			lp.windowAnimations=android.R.anim.fade_in;
			window.setAttributes(lp);
			choiceDialog.setContentView(R.layout.custom_sharing_dialog);
			ListView appsList = (ListView) choiceDialog.findViewById(R.id.custom_share_list);
			List<App> apps = loadInstalledApps();
			mAppListAdapter = new AppListAdapter(this);
			mAppListAdapter.setListItems(apps);
			appsList.setAdapter(mAppListAdapter);
			// Icons are filled in after the dialog is shown; LoadIconsTask refreshes the list when
			// they are ready.
			new LoadIconsTask().execute(apps.toArray(new App[] {} ));

			appsList.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id)
				{ 					 
					String eventName = null;
					App app = (App) parent.getItemAtPosition(position);
					if (app.getPackageName().equals("com.twitter.android")) {
						choiceDialog.dismiss();
						// Sharing to com.twitter.android needs an account of that type on the
						// device. Without one, a toast is shown and no event is logged.
						if (isTwitterLoggedIn())
						{
							sendToShareIntent(app.getPackageName());
							eventName = "Twitter Share"; 
						} else {
							showToast("Please Sign In to Twitter account using native app.");
						}
					} else {
						choiceDialog.dismiss();
						sendToShareIntent(app.getPackageName());

						// Package names are matched by substring. com.android.email contains
						// "mail"; com.google.android.gm does not and is logged as a plain Share.
						if(app.getPackageName().contains("facebook"))
						{
							eventName = "Facebook Share";
						}
						else if(app.getPackageName().contains("mail"))//For Default Email client and Google mail client.
						{
							eventName = "Email Share";
						}
						else
						{
							eventName = "Share";
						}
					}

					if (eventName != null)
					{
						Analytics.logSocialEvent(eventName, getStoryUrl());
							
						WhizGoogleAnalytics.logSocialEvent(eventName, getStoryUrl(), mSection.mLabel, mSection.mSearchTerm);
					}
				}
			});

			choiceDialog.getWindow().getAttributes().windowAnimations = R.style.GrowDialog;
			choiceDialog.show();
			choiceDialog.setCancelable(true);
			choiceDialog.setCanceledOnTouchOutside(true);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * True when any device account's type contains the com.twitter.android string. Any exception,
	 * such as being unable to read accounts, yields false.
	 */
	protected boolean isTwitterLoggedIn()
	{
		boolean result = false;

		try 
		{
			AccountManager am = AccountManager.get(this);

			Account[] accounts = am.getAccounts();

			for (Account account : accounts) {
				if (account.type.contains("com.twitter.android")) {
					result = true;
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Returns the current item's URI, or null if the pager or list cannot be read.
	 */
	public String getStoryUrl()
	{
		String result = null;
		try 
		{
			result = getContentList().get(mPager.getCurrentItem()).getUri();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Builds a plain-text share intent for the current item and sends it straight to the given
	 * package. The short-URL request inside runs on this worker thread.
	 */
	private void sendToShareIntent(final String packageName)
	{
		// Built on a separate thread to keep the UI thread free.
		(new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					String paperName = new AppPrefs(StoryView.this).getPaperName();
					int currentPageIndex = mPager.getCurrentItem();
					String message = getContentList().get(currentPageIndex).getTitle();
					message = Utils.stripHTMLTags(message);
					String shareUrl = getContentList().get(currentPageIndex).getShareUrl();
					// Items without a share URL fall back to their URI.
					if (TextUtils.isEmpty(shareUrl))
						shareUrl = getContentList().get(currentPageIndex).getUri();
					String mailSubject;
					if(packageName.equals("com.twitter.android"))
					{
						// Long titles are cut to 80 characters plus "...", so a 100-character
						// title becomes 83 characters.
						if(message.length() > 80)
						{
							message = message.substring(0, 80)+"...";
						}

						String twitterHandleStr = new AppPrefs(StoryView.this).getTwitterHandle();

						// A missing handle becomes an empty string, so "null" is never appended.
						if(twitterHandleStr == null || twitterHandleStr.equals(""))
							twitterHandleStr = "";

						// Create Short URL
						String shortUrl = NetworkHelper.createShortUrl(shareUrl);
						// A failed shortening (null) keeps the full URL.
						if (shortUrl != null) shareUrl = shortUrl;

						message = message + " " + shareUrl + " "+ twitterHandleStr;
					}
					else
					{
						message = "Title:\n" + message + "\n\nLink:\n" + shareUrl + "\n\n(Sent from " + paperName + ")";
					}
					Intent targetedShareIntent = new Intent(Intent.ACTION_SEND);
					targetedShareIntent.setType("text/plain");

					// Only the stock email and Gmail packages get a subject line.
					if (StringUtils.equals(packageName, "com.android.email")
							|| StringUtils.equals(packageName, "com.google.android.gm"))
					{// for Gmail & Email
						mailSubject = "Article from " + paperName;
						targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT,mailSubject);
						targetedShareIntent.putExtra(Intent.EXTRA_TEXT, message);
					}
					else
					{
						targetedShareIntent.putExtra(Intent.EXTRA_TEXT, message);
					}
					targetedShareIntent.setPackage(packageName);
					startActivity(targetedShareIntent);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		})).start();
	}

	/**
	 * Lists the preferred share targets that handle a plain-text ACTION_SEND intent. The order
	 * follows appSequenceToDisplay, not the package manager. Returns null if anything throws.
	 */
	private List<App> loadInstalledApps()
	{
		try
		{
			List<App> apps = new ArrayList<App>();
			String[] appSequenceToDisplay = new String[]{
					"com.facebook.katana", 
					"com.twitter.android",
					"com.google.android.apps.plus", 
					"com.android.email",
					"com.google.android.gm",
					"com.android.mms", 
					"com.ideashower.readitlater.pro",
					"com.instapaper.android",
					"com.facebook.orca",
					"com.whatsapp"};
			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			List<ResolveInfo> resInfo= getPackageManager().queryIntentActivities(shareIntent, 0);
			App app;
			PackageManager packageManager = getPackageManager();
			for(String pkgName: appSequenceToDisplay){
				for (ResolveInfo ri : resInfo) {
					String packageName = ri.activityInfo.packageName;
					if(pkgName.equals(packageName)){
						app = new App();
						app.setTitle(ri.activityInfo.loadLabel(packageManager).toString());
						app.setPackageName(packageName);
						apps.add(app);
						// One entry per package, even when it exposes several share activities.
						break;
					}
				}
			}
			return apps;
		}
		catch (Exception e){
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Refreshes story pages after a login or other result. The request code is reduced to its low
	 * 16 bits, so 0x10004 becomes 4, which matches LOGIN_REQUEST.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		int requestId = requestCode & 0xffff;

		switch (resultCode)
		{
			case RESULT_OK:
			{
				switch (requestId)
				{
					case LOGIN_REQUEST:
					case 153:
						// With RESULT_OK, the pages are recreated at once.
						mAdapter.notifyDataSetChanged();
						break;
				}
			}
			break;

			case 2:
			{
				switch (requestId)
				{
					case 153:
						// With result code 2, the refresh is deferred to the next updateIndexText.
						mNotifyDataSetChanged = true;
						break;
				}
			}
			break;
		}
	}

	/** Called when full screen toggle button is pressed **/
	public void toggleFullScreen()
	{
		if (MFApp.isPhone())
		{
			mbFullScreen = !mbFullScreen;
			final int visibility = mbFullScreen ? View.GONE : View.VISIBLE;

			Animation headerAnimation, optionsAnimation;
			if (visibility == View.GONE)
			{
				headerAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out_toggle);
				optionsAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out_toggle);
			}
			else
			{
				headerAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in_toggle);
				optionsAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in_toggle);
			}

			headerAnimation.setAnimationListener(new AnimationListener()
			{
				@Override
				public void onAnimationStart(Animation animation)
				{
					if (visibility == View.GONE) 
					{
						findViewById(R.id.divider).setVisibility(View.GONE);
					}

					mHeader.setAnimation(headerAnimation);
				}

				@Override
				public void onAnimationRepeat(Animation animation)
				{
				}

				@Override
				public void onAnimationEnd(Animation animation)
				{
					mHeader.clearAnimation();

					if (visibility == View.GONE) 
					{
						mHeader.setVisibility(visibility);
					}
					else
					{
						findViewById(R.id.divider).setVisibility(View.VISIBLE);
						mHeader.setVisibility(visibility);
					}
				}
			});
			mHeader.startAnimation(headerAnimation);

			optionsAnimation.setAnimationListener(new AnimationListener()
			{
				@Override
				public void onAnimationStart(Animation animation)
				{
					if (visibility == View.GONE)
					{
						findViewById(R.id.line1).setVisibility(View.GONE);
						findViewById(R.id.line2).setVisibility(View.GONE);
					}

					findViewById(R.id.optionButtons).setAnimation(optionsAnimation);
				}

				@Override
				public void onAnimationRepeat(Animation animation)
				{
				}

				@Override
				public void onAnimationEnd(Animation animation)
				{
					findViewById(R.id.optionButtons).clearAnimation();

					if (visibility == View.GONE)
					{							
						findViewById(R.id.optionButtons).setVisibility(visibility);
					}
					else
					{
						findViewById(R.id.line1).setVisibility(View.VISIBLE);
						findViewById(R.id.line2).setVisibility(View.VISIBLE);
						findViewById(R.id.optionButtons).setVisibility(visibility);
					}
				}
			});
			findViewById(R.id.optionButtons).startAnimation(optionsAnimation);           
		}
	}

	/**
	 * Returns false, so the activity itself consumes none of the touches that reach it.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent me)
	{
		return false;		
	}

	@Override
	public boolean onDown(MotionEvent e)
	{
		return false;
	}
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY)
	{
		return false;
	}
	@Override
	public void onLongPress(MotionEvent e)
	{
	}
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY)
	{
		return false;
	}
	@Override
	public void onShowPress(MotionEvent e)
	{
	}

	/**
	 * A single tap toggles full screen; returning false still lets other handlers see the tap.
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent e)
	{
		//toggle full screen mode
		toggleFullScreen();
		return false;
	}

	/**
	 * Starts the subscription prompt when the useIAP resource is set and the device is not a
	 * Kindle Fire, and Settings otherwise. The activity is started for LOGIN_REQUEST, so
	 * onActivityResult refreshes the pages. Returns true only if the start did not throw.
	 */
	public boolean doLogin()
	{
		boolean isHandled = false;
		boolean useIAP = getResources().getBoolean(R.bool.useIAP) && !UIUtils.isKindleFire();

		Intent intent;
		if(useIAP)
			intent = new Intent(this, SubscriptionPromptWebview.class);
		else
			intent = new Intent(this, Settings.class);

		intent.putExtra("CallerActivity", StoryView.class);
		try
		{
			startActivityForResult(intent, LOGIN_REQUEST);
			isHandled = true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return isHandled;
	}

	/**
	 * Reloads the story pages. **/
	public void reloadStories()
	{ 
		mAdapter.notifyDataSetChanged();
	}
	/**
	 * A tap on a title row moves the pager there. onPageSelected then updates the toolbar if the
	 * page changed.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		mCurrentStoryIndex = position;
		mPager.setCurrentItem(position);
	}

	/**
	 * Pager adapter whose page count is fixed at construction. Items of type "gallery" get a
	 * GalleryDetailFragment, "video" and "audio" a VideoDetailFragment, and any other type a
	 * StoryDetailFragment. Each fragment receives only its position.
	 */
	private class StoryPagerAdapter extends FragmentStatePagerAdapter
	{
		private final int mSize;

		public StoryPagerAdapter(FragmentManager fm, int size)
		{
			super(fm);
			mSize = size;
		}

		@Override
		public int getCount()
		{
			return mSize;
		}

		@Override
		public Fragment getItem(int position)
		{

			ContentItem contentItem = getContentList().get(position);

			String type = contentItem.getType();

			Fragment f;

			if (type.equals("gallery"))
			{
				f = GalleryDetailFragment.newInstance(position);
			}
			else if (type.equals("video") || type.equals("audio"))
			{
				f = VideoDetailFragment.newInstance(position);
			}
			else
			{
				f = StoryDetailFragment.newInstance(position);                
			}

			return f;
		}

		@Override
		public int getItemPosition(Object object)
		{
			// POSITION_NONE makes notifyDataSetChanged destroy and recreate every page, which font
			// changes and login refreshes rely on.
			return POSITION_NONE;
		}
	}

	/**
	 * Title list for the side list. getCount reads the shared content list and is 0 when it is
	 * null. The -1 resource is never used, because getView inflates its own rows.
	 */
	private class ListArrayAdapter extends ArrayAdapter<ContentItem> {

		public ListArrayAdapter(Context context)
		{
			super(context, -1);
		}

		@Override
		public int getCount()
		{
			return getContentList() != null ? getContentList().size() : 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			View v = convertView;
			try
			{			
				// A fresh row is inflated on every call, so the highlight set for an earlier
				// current row never carries over to a recycled view.
				v = View.inflate(StoryView.this, R.layout.story_list_without_icon, null);   				    			
				TextView title = (TextView) v.findViewById(R.id.title);  
				ContentItem lstItem = null ; 
				lstItem = getContentList().get(position);
				if(lstItem != null)
				{				
					title.setText(Utils.stripHTMLTags(lstItem.getTitle()));
				}	
				if(position == mCurrentStoryIndex) {
					title.setBackgroundResource(R.drawable.bg_list_landscape);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			// An empty view is returned when inflation failed, so the list never gets null.
			if (v == null) {
				v = new View(StoryView.this);
			}	
			return v;
		}
	}

	/**
	 * Loads each app's launcher-activity icon off the UI thread. The icon is null when a package
	 * has no launch intent or the lookup fails. The map is keyed by package name, and the list is
	 * redrawn on the UI thread once it is ready.
	 */
	private class LoadIconsTask extends AsyncTask<App, Void, Void> {

		@Override
		protected Void doInBackground(App... apps) {
			Map<String, Drawable> icons = new HashMap<String, Drawable>();
			PackageManager manager = getApplicationContext().getPackageManager();
			for(App app: apps) {
				String pkgName = app.getPackageName();
				Drawable icon = null;

				try {

					Intent i = manager.getLaunchIntentForPackage(pkgName);
					if (i != null) {
						icon = manager.getActivityIcon(i);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				icons.put(app.getPackageName(), icon);
			}
			mAppListAdapter.setIcons(icons);
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			mAppListAdapter.notifyDataSetChanged();
		}
	}
	

	/**
	 * Picks the first available source: this class's list, then the widget's list, then the push
	 * handler's list, then the section front's list. With mContentList null and a push launch, the
	 * push handler's list is returned.
	 */
	public static List<ContentItem> getContentList()
	{
		return mContentList != null ? mContentList : (mIsCalledFromWidget ? WidgetActivity.mContentList : (mIsLaunchedFromUA ? WhizPushMessageHandler.mContentList : SectionFront.mContentList));
	}
}
