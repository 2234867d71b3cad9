/*
 * Builds and holds the app's navigation list of news sections and loads their content.
 * initSections turns section-table rows into NewsSection objects and drops rows whose type is
 * unsupported or not shown on this device. It then adds virtual Timeline, Saved and Search entries
 * and fills each section's ad values, taking them first from the section, then from its parent,
 * then from the app-preference defaults. loadSection and loadSearchResults pick a source for a
 * section, which is an activity launch, the local cache, the network or a search. They push
 * results to one static OnSectionChangeListener between start and stop notifications. All state is
 * static, so initSections must run before the lookup methods, and a listener must be set before
 * loading or the load methods return false.
 */
package com.calvabex.utils;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.calvabex.activity.ISay;
import com.calvabex.activity.Webkit;
import com.calvabex.alertbar.BreakingNewsAlertBar;
import com.calvabex.analytics.Analytics;
import com.calvabex.analytics.WhizGoogleAnalytics;
import com.calvabex.database.ContentTable;
import com.calvabex.database.ContentTable.ContentItem;
import com.calvabex.database.SectionTable;
import com.calvabex.database.SectionTable.Section;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.timeline.TimeLine;
import com.calvabex.utils.ConfigPrefs.AppPrefs;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Vector;

public class SectionHandler 
{
	/**
	 * Serializable, so a section (with its sub-section list) can be stored in an Intent extra or
	 * Bundle.
	 */
	public static class NewsSection implements Serializable
	{
		private static final long serialVersionUID = 1L;
		/**
		 * Negative ids mark the virtual search and breaking-news sections; getSection checks
		 * BREAKING_NEWS_SECTION_ID before scanning the list and returns the alert bar's own
		 * section.
		 */
		public static int SEARCH_SECTION_ID = -99;
		public static int BREAKING_NEWS_SECTION_ID = -98;
		
		/**
		 * Stays UNKNOWN until initSections sets LIST, ISAY or WEBKIT from the row's a-type, or a
		 * virtual type for Saved and Search.
		 */
		public SectionType mSectionType = SectionType.UNKNOWN;
		public int mSectionId;
		public String mLabel;
		public String mParentLabel;
		/**
		 * Raw a-type text from the table, kept next to the parsed mSectionType; empty for Saved
		 * and Search.
		 */
		public String mAType;
		/**
		 * Filled only for webkit sections or sections whose parser type is "whiz_rss_stories";
		 * null for other table sections and empty for virtual ones.
		 */
		public String mUrl;
		public String mProductCode;
		public boolean mUseFeatureStory;
		public int mInlineAdFrequency;
		/**
		 * The three DFP fields are set only when the preferences enable DFP ads and are otherwise
		 * left null; mPrerollAdUrl is resolved either way.
		 */
		public String mDfpBannerAd;
		public String mDfpFullPageAdPortrait;
		public String mDfpFullPageAdLandscape;
		public String mPrerollAdUrl;
		
		/**
		 * loadSearchResults passes this to NetworkHelper.searchStories; nothing in this class
		 * assigns it.
		 */
		public String mSearchTerm = null; // Search section only
		
		/**
		 * Null until the sub-section pass of initSections, which gives every top-level entry it
		 * keeps a list, possibly empty.
		 */
		public List<NewsSection> mSubSectionList = null;
		
		@Override
		public String toString()
		{
			if (mParentLabel == null) // Top level section or virtual section
			{
				return mLabel;
			}
			else // Section is a sub section of a top level section
			{
				return "[" + mParentLabel + "] " + mLabel;
			}
		}
		
	};
	
	/**
	 * Replaced by a new list on each initSections call and null before the first one;
	 * getSectionList hands out this live list itself.
	 */
	protected static List<NewsSection> mMainSectionList;
	public static List<NewsSection> getSectionList() {return mMainSectionList;}
	
	public enum SectionType
	{
		UNKNOWN,
		LIST, // article list (bold links)
		SAVED, // Saved
		ISAY, // I Say
		WEBKIT, // Webkit
		SEARCH_RESULTS, // Search Results
		BREAKING_NEWS, // Breaking News
		TIMELINE, // Time Line
	};
	
	/**
	 * Called synchronously on the thread that runs loadSection or loadSearchResults.
	 */
	public interface OnSectionChangeListener
	{
		// Notifications
		public void onStartSectionUpdate(NewsSection section);
		public void onStopSectionUpdate();
		
		// Update from cache or server
		public void onUpdateSectionWithCachedData(NewsSection section, Vector<ContentItem> contentItemList, long lastupdated);
		public void onUpdateSectionWithNewData(NewsSection section, Vector<ContentItem> contentItemList, long lastupdated, String error);
	}

	/**
	 * One listener shared by the whole process; the setter below is an instance method but writes
	 * this static field, so the last caller wins.
	 */
	private static OnSectionChangeListener mOnSectionChangeListener = null;
	public void setOnSectionChangeListener(OnSectionChangeListener l) {mOnSectionChangeListener = l;}

	/**
	 * Never forces a network refresh, so with a null list the sections come from cache and no
	 * content is fetched.
	 */
	public static boolean initSections(Context context, List<Section> sectionList)
	{
		// 'sectionList' NULL => Load Sections From Cache
		return initSections(context, sectionList, false);
	}

	/**
	 * Returns true once mMainSectionList is rebuilt; returns false when there is no cached section
	 * list or when any step throws.
	 */
	public static boolean initSections(Context context, List<Section> sectionList, boolean forceUpdateSectionFromNetwork)
	{
		try
		{
			// A null list means "read from the section table"; it also decides below whether the
			// first section is fetched.
			boolean loadSectionsFromCache = (sectionList == null);
			
			// Load DFP ads information
			AppPrefs prefs                 = new AppPrefs(context);
			boolean useDFPAds              = prefs.useDfpAds();
			String defaultBannerDfp        = prefs.getDfpBannerAd();
			String defaultFullPageAdLand   = prefs.getDfpFullPageAdLandscape();
			String defaultFullPageAdPort   = prefs.getDfpFullPageAdPortrait();
			String defaultPrerollAd        = prefs.getPrerollAdUrl();
			
			// Passed to Section.canInclude so each row decides whether it belongs on phones,
			// tablets or both.
			boolean isTablet = !(MFApp.isPhone());

			// Assigned before any rows are read, so a failure later leaves a partial list in
			// place.
			mMainSectionList = new Vector<NewsSection>(0); // Updated list of sections

			if (loadSectionsFromCache)
			{
				// Load Section List
				if (sectionList == null)
				{
					SectionTable sTable = new SectionTable(); // Get list of sections from cache
					// "order" is double-quoted because ORDER is an SQL keyword.
					sectionList = sTable.getSectionList(-1, "\"order\"");
					if (sectionList == null) return false;
				}
			}

			// Populate "TimeLine" section, if available
			NewsSection timelineSection = TimeLine.getTimelineSection(context);
			if (timelineSection != null)
			{
				mMainSectionList.add(timelineSection);
			}

			// Copy sectionList to mMainSectionList with type conversion to NewsSection
			int topLevelSectionCount = sectionList.size();
			for (int i=0; i<topLevelSectionCount; i++)
			{
				Section section = sectionList.get(i);

				// Rows with a parent id of zero or less are top level; rows with a positive parent
				// id are matched later in the sub-section pass.
				if (section.getParentId() <= 0) // Top Level Section (Parent)
				{
					if (section.canInclude(isTablet)) // Section is available in this platform
					{
						// Only isay, webkit and list map to a type, matched case-insensitively;
						// any other a-type drops the row through the continue.
						String aType = section.getSectionAType();
						SectionType cType;

						if (aType.equalsIgnoreCase("isay"))
						{
							cType = SectionType.ISAY;
						}
						else if (aType.equalsIgnoreCase("webkit"))
						{
							cType = SectionType.WEBKIT;
						}
						else if (aType.equalsIgnoreCase("list"))
						{
							cType = SectionType.LIST;
						}
						else // Unsupported section type
						{
							continue;
						}
						NewsSection newsSection = new NewsSection();
						newsSection.mSectionId = section.getSectionId();
						newsSection.mLabel = section.getSectionLabel();
						newsSection.mParentLabel = null; // Top level section
						newsSection.mAType = section.getSectionAType();
						newsSection.mSectionType = cType;
						
						// Webkit section URL
						if (cType == SectionType.WEBKIT || 
								section.getParserType() != null && section.getParserType().equals("whiz_rss_stories"))
						{
							// Only webkit pages and "whiz_rss_stories" feeds carry their source
							// URI; other list sections get their URL elsewhere.
							newsSection.mUrl = section.getSourceUri();
						}
						else
						{
							newsSection.mUrl = null;
						}
						
						newsSection.mProductCode = section.getProductCode();
						newsSection.mUseFeatureStory = section.getUseFeatureStory();
						newsSection.mInlineAdFrequency = section.getInlineAdFrequency();
						// Each DFP field falls back to the app-wide default when the section's own
						// value is null or empty.
						if (useDFPAds)
						{
							newsSection.mDfpBannerAd = section.getDfpBannerAd();
							// Use default if not set
							if (newsSection.mDfpBannerAd == null || newsSection.mDfpBannerAd.length() == 0)
							{
								newsSection.mDfpBannerAd = defaultBannerDfp;
							}
							
							newsSection.mDfpFullPageAdPortrait = section.getDfpFullPageAdPortrait();
							if (TextUtils.isEmpty(newsSection.mDfpFullPageAdPortrait))
							{
								newsSection.mDfpFullPageAdPortrait = defaultFullPageAdPort;
							}
							
							newsSection.mDfpFullPageAdLandscape = section.getDfpFullPageAdLandscape();
							if (TextUtils.isEmpty(newsSection.mDfpFullPageAdLandscape))
							{
								newsSection.mDfpFullPageAdLandscape = defaultFullPageAdLand;
							}
						}
						
						// Preroll fallback runs even when DFP ads are off, unlike the three DFP
						// fields above.
						newsSection.mPrerollAdUrl = section.getPrerollAdUrl();
                        if (newsSection.mPrerollAdUrl == null || newsSection.mPrerollAdUrl.length() == 0)
                        {
                           newsSection.mPrerollAdUrl = defaultPrerollAd;
                        }

						mMainSectionList.add(newsSection);
					}
				}
			}

			// Create "Saved Stories" section
			NewsSection newsSection = new NewsSection();
			newsSection.mSectionId      = R.string.saved_stories; // use unique section id for saved stories
			newsSection.mLabel          = context.getString(R.string.saved_stories);
			newsSection.mParentLabel    = null; // Top level section
			newsSection.mAType          = "";
			newsSection.mUrl            = "";
			newsSection.mProductCode    = "";
			newsSection.mUseFeatureStory  = false;
			newsSection.mInlineAdFrequency    = 0;
			newsSection.mSectionType          = SectionType.SAVED;
			if (useDFPAds)
			{
				newsSection.mDfpBannerAd          = defaultBannerDfp;
				newsSection.mDfpFullPageAdPortrait  = defaultFullPageAdPort; 
				newsSection.mDfpFullPageAdLandscape = defaultFullPageAdLand;
			}
		
			mMainSectionList.add(newsSection);
				
			// Create "Search" section, if required
			if (!isTablet)
			{
				String searchUrl = prefs.getSearchUrl();
				if (searchUrl != null && searchUrl.length() > 0)
				{
					newsSection = new NewsSection();
					newsSection.mSectionId      = NewsSection.SEARCH_SECTION_ID;
					newsSection.mLabel          = context.getString(R.string.search_label);
					newsSection.mParentLabel    = null; // Top level section
					newsSection.mAType          = "";
					newsSection.mUrl            = "";
					newsSection.mProductCode    = prefs.getSearchProductCode();
					newsSection.mUseFeatureStory  = false;
					newsSection.mInlineAdFrequency    = 0;
					newsSection.mSectionType          = SectionType.SEARCH_RESULTS;
					if (useDFPAds)
					{
						newsSection.mDfpBannerAd          = defaultBannerDfp;
						newsSection.mDfpFullPageAdPortrait  = defaultFullPageAdPort; 
						newsSection.mDfpFullPageAdLandscape = defaultFullPageAdLand;
					}
				
					mMainSectionList.add(newsSection);
				}
			}

			
			// Load Sub Section list
			topLevelSectionCount = mMainSectionList.size();
			for (int i=0; i<topLevelSectionCount; i++)
			{
				String parentSectionLabel = mMainSectionList.get(i).mLabel;

				// Parent ad values are resolved again against the defaults, because virtual
				// sections and the non-DFP case leave them null.
				String parentBannerAd        = mMainSectionList.get(i).mDfpBannerAd;
				if (parentBannerAd == null || parentBannerAd.length() == 0)
				{
					parentBannerAd = defaultBannerDfp;
				}
				
				String parentFullPageAdPort  = mMainSectionList.get(i).mDfpFullPageAdPortrait;
				String parentFullPageAdLand  = mMainSectionList.get(i).mDfpFullPageAdLandscape;
				if (parentFullPageAdPort == null || parentFullPageAdPort.length() == 0)
				{
					parentFullPageAdPort = defaultFullPageAdPort;
				}
				if (parentFullPageAdLand == null || parentFullPageAdLand.length() == 0)
				{
					parentFullPageAdLand = defaultFullPageAdLand;
				}
		
				String parentPrerollAdUrl    = mMainSectionList.get(i).mPrerollAdUrl;
		        if (parentPrerollAdUrl == null || parentPrerollAdUrl.length() == 0)
		        {
		        	parentPrerollAdUrl = defaultPrerollAd;
		        }
		        
				List<NewsSection> subSectionList = new Vector<NewsSection>(0);
				boolean hasSubSections = false;
				boolean canSubsectionIncluded = false;
				// Sub rows are found by comparing their parent id with this entry's id, scanning
				// the whole original row list for each parent.
				int topSectionId = mMainSectionList.get(i).mSectionId;
				for (int j=0; j<sectionList.size(); j++)
				{
					Section section = sectionList.get(j);
					if (section.getParentId() == topSectionId) // Sub Section
					{						
						// Set for any child row, even one later skipped, so a parent whose
						// children are all hidden can be dropped.
						hasSubSections = true; // at least one subsection exists
						
						if (section.canInclude(isTablet)) // Section is available in this platform
						{
							String aType = section.getSectionAType();
							SectionType cType;

							if (aType.equalsIgnoreCase("isay"))
							{
								cType = SectionType.ISAY;
							}
							else if (aType.equalsIgnoreCase("webkit"))
							{
								cType = SectionType.WEBKIT;
							}
							else if (aType.equalsIgnoreCase("list"))
							{
								cType = SectionType.LIST;
							}
							else // Unsupported section type
							{
								// Skipping here leaves canSubsectionIncluded unchanged, so
								// children with unknown a-types count as unavailable.
								continue;
							}

							newsSection = new NewsSection();
							newsSection.mSectionId = section.getSectionId();
							newsSection.mLabel = section.getSectionLabel();
							// A non-null parent label is what makes toString show the bracketed
							// "[parent] label" form.
							newsSection.mParentLabel = parentSectionLabel;
							newsSection.mSectionType = cType;
							
							// Banner Ad for sub section
							if (useDFPAds)
							{
								// Child ad values override the parent's only when non-empty;
								// otherwise the parent value, itself already defaulted, is used.
								String subsectionBannerAd = section.getDfpBannerAd();
								if (subsectionBannerAd == null || subsectionBannerAd.length() == 0)
								{
									newsSection.mDfpBannerAd = parentBannerAd;
								}
								else
								{
									newsSection.mDfpBannerAd = section.getDfpBannerAd();
								}
								
								// Full page ad for sub section - Portrait
								String subsectionPortraitFullPageAd = section.getDfpFullPageAdPortrait();
								if (TextUtils.isEmpty(subsectionPortraitFullPageAd))
								{
									newsSection.mDfpFullPageAdPortrait = parentFullPageAdPort;
								}
								else
								{
									newsSection.mDfpFullPageAdPortrait = subsectionPortraitFullPageAd;
								}
								
								// Full page ad for sub section - Landscape
								String subsectionLandscapeFullPageAd = section.getDfpFullPageAdLandscape();
								if (TextUtils.isEmpty(subsectionLandscapeFullPageAd))
								{
									newsSection.mDfpFullPageAdLandscape = parentFullPageAdLand;
								}
								else
								{
									newsSection.mDfpFullPageAdLandscape = subsectionLandscapeFullPageAd;
								}
							}
							
							// Preroll ad for sub section
							newsSection.mPrerollAdUrl = section.getPrerollAdUrl();
							if (newsSection.mPrerollAdUrl == null || newsSection.mPrerollAdUrl.length() == 0)
							{
								newsSection.mPrerollAdUrl = parentPrerollAdUrl;
							}
							
							newsSection.mAType = section.getSectionAType();
							
							// Webkit section URL
							if (cType == SectionType.WEBKIT || 
									section.getParserType() != null && section.getParserType().equals("whiz_rss_stories"))
							{
								newsSection.mUrl = section.getSourceUri();
							}
							else
							{
								newsSection.mUrl = null;
							}
							
							newsSection.mProductCode = section.getProductCode();
							newsSection.mUseFeatureStory = section.getUseFeatureStory();
							newsSection.mInlineAdFrequency = section.getInlineAdFrequency();
							
							subSectionList.add(newsSection);
							
							canSubsectionIncluded = true;
						}
					}
				}
				
				// If none of the sub section is available then remove parent section
				if (hasSubSections && !canSubsectionIncluded)
				{
					// Removing shifts later entries left, so i and the count both step back; e.g.
					// with [A, B, C] and B removed at i=1, the next pass uses i=1 for C with a
					// count of 2.
					mMainSectionList.remove(i);
					--i;
					--topLevelSectionCount;
				}
				else
				{
					// Parents with no child rows at all are kept and get an empty list.
					mMainSectionList.get(i).mSubSectionList = subSectionList;
				}
			}
			
			// Get contents of 1st section/subsection
			NewsSection section = mMainSectionList.get(0);
			if (section.mSubSectionList != null && section.mSubSectionList.size() > 0) // 1st sub section
			{
				section = mMainSectionList.get(0).mSubSectionList.get(0);
			}
			
			// The first section is fetched only when rows were passed in or a refresh is forced;
			// Timeline content is never fetched here.
			if (!loadSectionsFromCache || forceUpdateSectionFromNetwork)
			{
				// Fetch 1st section content
				if (section.mSectionType != SectionType.TIMELINE)
				{
	                // Load Section from Network
	                NetworkHelper.getSectionContents(context, section, false);
				}
			}

			return true;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		return false;
	}

	/**
	 * Returns the first LIST section, or that section's first LIST sub section when it has
	 * children; null on failure.
	 */
	public static NewsSection getDefaultSection()
	{
		try
		{
			NewsSection defaultSection = null;
			NewsSection section = null;

			int mainListCount = mMainSectionList.size();
			// If no entry is LIST, section is left at the last entry, which is then used as the
			// candidate.
			for (int i=0; i<mainListCount; i++)
			{
				section = mMainSectionList.get(i);
				if (section.mSectionType == SectionType.LIST)
				{
					break;
				}
			}

			if (section != null)
			{
				// With no children the candidate itself is returned, whatever its type.
				if (section.mSubSectionList == null || section.mSubSectionList.size()==0)
				{
					defaultSection = section;
				}
				else
				{
					List<NewsSection> subList = section.mSubSectionList;
					int subListCount = subList.size();
					// If no child is LIST, defaultSection stays null even though the parent
					// exists.
					for (int i=0; i<subListCount; i++)
					{
						section = subList.get(i);
						if (section.mSectionType == SectionType.LIST)
						{
							defaultSection = section;
							break;
						}
					}
				}
			}

			return defaultSection;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		return null;
	}

	public static NewsSection getSection(long sectionId)
	{
		try
		{
			// Breaking news is not in mMainSectionList, so its section comes from the alert bar
			// instead.
			if (sectionId == NewsSection.BREAKING_NEWS_SECTION_ID)
			{
				return BreakingNewsAlertBar.getSection();
			}

			// Linear search, top level first and then each parent's children; the int ids widen to
			// long for the comparison.
			for (int i=0; i<mMainSectionList.size(); i++)
			{
				if (mMainSectionList.get(i).mSectionId == sectionId) return mMainSectionList.get(i);

				List<NewsSection> subCatList = mMainSectionList.get(i).mSubSectionList;

				if (subCatList != null)
				{
					int subCatCount = subCatList.size();
					for (int j=0; j<subCatCount; j++)
					{
						if (subCatList.get(j).mSectionId == sectionId) return subCatList.get(j);
					}
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Runs the search on the calling thread and reports through the listener; false when no
	 * listener is set or the search throws.
	 */
	public static boolean loadSearchResults(Context context, NewsSection section)
	{
		try
		{
			if (mOnSectionChangeListener == null) return false;

			Vector<ContentItem>contentList = NetworkHelper.searchStories(context, section.mSearchTerm);
			// An empty or null result is still delivered, with a fixed error message and a
			// timestamp of -1.
			if (contentList == null || contentList.size() == 0)
			{
				String errMsg = "No stories found matching your search criteria";
				mOnSectionChangeListener.onUpdateSectionWithNewData(section, contentList, -1, errMsg);
			}
			else
			{
				mOnSectionChangeListener.onUpdateSectionWithNewData(section, contentList, -1, null);
			}
			// Only stop is sent here; loadSection has already sent start for this section.
			mOnSectionChangeListener.onStopSectionUpdate();
			return true;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		return false;
	}

	// Handle special Sections
	private static boolean loadSpecialSection(Context context, NewsSection section)
	{
		// Returns true when the section needs no list loading here; loadSection then stops after
		// the start notification.
		try
		{
			// If it's a search results section make sure to fetch it after the screen is ready
			SectionType cType = section.mSectionType;
			// Search results are not loaded here; true only tells loadSection to stop so
			// loadSearchResults can run later.
			if (cType == SectionType.SEARCH_RESULTS)
			{
				return true;
			}

			// Load "I Say" page
			else if (cType == SectionType.ISAY)
			{
				Intent intent = new Intent(context, ISay.class);
				context.startActivity(intent);
				return true;
			}

			// Load "Webkit" page
			else if (cType == SectionType.WEBKIT)
			{
			    // The section URL and label go into the extras, and CLEAR_TOP reuses an existing
			    // Webkit activity in the task.
			    Intent webkitIntent = new Intent(context, Webkit.class);
				webkitIntent.putExtra("WebKitUrl", section.mUrl);
				webkitIntent.putExtra("Title", section.mLabel);
				webkitIntent.putExtra("WebkitSection", true);
				webkitIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(webkitIntent);
				return true;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		// LIST, SAVED, TIMELINE and UNKNOWN fall through to false, meaning normal loading.
		return false;
	}

    /**
     * Defaults forceReload to true, so cached content is shown and then always refreshed from the
     * network.
     */
    protected static boolean loadSection(Context context, NewsSection section)
	{
		return loadSection(context, section, true);
	}

	/**
	 * Returns true when any cached or new content was delivered; returns false for special
	 * sections, a missing listener, or failures.
	 */
	protected static boolean loadSection(Context context, NewsSection section, boolean forceReload)
	{
	    Log.w("", "SectionHandler::loadSection()");

		// Log analytics events
        Analytics.logEvent("Section Selected", "Selection", section.mLabel);
        // Analytics are logged before the listener check, so they are recorded even when nothing
        // loads.
        WhizGoogleAnalytics.logScreenView(section.mLabel, section.mLabel, null, null);

		try
		{
			// Handle "I Say", "Webkit", "Search", etc.
			if (mOnSectionChangeListener == null) return false;
			// Start is sent before the special-section check, and the finally block sends stop, so
			// special sections also get a matching stop.
			mOnSectionChangeListener.onStartSectionUpdate(section);
			if (loadSpecialSection(context, section)) return false;

			boolean result = false;
			Vector<ContentItem>contentList;

			// Timeline shows cached items first, then fetches fresh ones; either step alone can
			// make the result true.
			if (section.mSectionType == SectionType.TIMELINE)
			{
				// Get Timeline content from Cache and display immediately
				contentList = TimeLine.getTimelineContentFromCache(context);
				if (contentList != null && contentList.size() > 0)
				{
					mOnSectionChangeListener.onUpdateSectionWithCachedData(section, contentList, -1);
					result = true;
				}
				
				// Refresh Timeline feed and display immediately
				contentList = TimeLine.getTimelineContent(context);
				if (contentList != null && contentList.size() > 0)
				{
					mOnSectionChangeListener.onUpdateSectionWithNewData(section, contentList, -1, null);
					result = true;
				}
			}
			else if (section.mSectionType == SectionType.SAVED)
			{
				ContentTable dbTable = new ContentTable();
				contentList = dbTable.getSavedContentList();

				// Saved stories are read only from the local table; an empty or null list still
				// goes to the listener with the save-story hint message.
				if (mOnSectionChangeListener != null)
				{
					if (contentList != null && contentList.size() > 0)
					{
						mOnSectionChangeListener.onUpdateSectionWithNewData(section, contentList, -1, null);
						result = true;
					}
					else
					{
						String errMsg = context.getResources().getString(R.string.save_story_msg);
						mOnSectionChangeListener.onUpdateSectionWithNewData(section, contentList, -1, errMsg);
					}
				}
			}
			else
			{
			    // Load Section contents from cache
	            ContentTable dbTable = new ContentTable();
	            // Regular sections show cached items first, with the section table's last-update
	            // time.
	            contentList = dbTable.getAllContentList(section.mSectionId, false);
	            // Stays -1 when the cache is empty, which skips the staleness check and forces a
	            // network fetch.
	            long lastupdated = -1;
	            if (contentList != null && contentList.size() > 0)
	            {
	                SectionTable sTable = new SectionTable();
	                lastupdated = sTable.getLastUpdated(section.mSectionId);
	                mOnSectionChangeListener.onUpdateSectionWithCachedData(section, contentList, lastupdated);
	                result = true;
	            }

	            // Force update if the cached content is stale
	            Date date = new Date();
	            long now = date.getTime();
	            // Only a non-forced call with a timestamp consults Utils.isUpdateNeeded; e.g.
	            // forceReload false and a fresh cache means no fetch, while an empty cache still
	            // fetches.
	            if (lastupdated > 0 && !forceReload)
	            {
	                forceReload = Utils.isUpdateNeeded(lastupdated);
	            }
	            
	            // Load section from Network if it's forced or if contentList is NULL
	            if (forceReload || (contentList == null || contentList.size() == 0))
	            {
	                // The fetch time becomes the new timestamp passed with the fresh data.
	                lastupdated = now;

	                // Load Section from Network
	                contentList = NetworkHelper.getSectionContents(context, section, false);
	                if (contentList == null || contentList.size() == 0)
	                {
	                    String errMsg = context.getResources().getString(R.string.content_err_msg);
	                    // On a failed fetch the listener gets a null list plus the content error
	                    // message, while cached items already shown remain the result.
	                    mOnSectionChangeListener.onUpdateSectionWithNewData(section, null, -1, errMsg);
	                }
	                else
	                {
	                    mOnSectionChangeListener.onUpdateSectionWithNewData(section, contentList, lastupdated, null);
	                    result = true;
	                }
	            }
			}
			return result;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			// Runs after every path past the listener check, including the early return for
			// special sections and any exception.
			if (mOnSectionChangeListener != null)
			{
				mOnSectionChangeListener.onStopSectionUpdate();
			}
		}

		return false;
	}
    
	/**
	 * Uses cached content while it is still fresh; otherwise it fetches from the network with the
	 * app context and falls back to the cached list, stale or null, when nothing arrives.
	 */
	public static Vector<ContentItem> getSectionContent(int sectionId)
	{
		// Check in Cache
		ContentTable dbTable = new ContentTable();
		Vector<ContentItem> contentList = dbTable.getAllContentList(sectionId, false);
        if (contentList != null && contentList.size() > 0)
        {
            SectionTable sTable = new SectionTable();
            long lastUpdated = sTable.getLastUpdated(sectionId);
            // A timestamp of zero or less counts as unknown, so even cached content is refetched.
            if (lastUpdated > 0 && !Utils.isUpdateNeeded(lastUpdated)) // Cache is still fresh
            {
                return contentList;
            }
        }
        
		// Check in Server, fall back to cache if nothing was fetched
		NewsSection section = getSection(sectionId);
		// The section object comes from getSection, so it is null when the id is not in the
		// current list.
		Vector<ContentItem> newContentList = NetworkHelper.getSectionContents(MFApp.getMFAppContext(), section, false);
		if (newContentList != null && newContentList.size() > 0)
		{
			contentList = newContentList;
		}
		
		return contentList;
	}
}
