/*
 * Stores and reads typed app settings in Android SharedPreferences files, each named by a file id
 * and a string key. The base class holds a Context and exposes typed setters that write one key
 * and commit synchronously, plus getters that check for the key first and return null, false or 0
 * when it is absent. The three nested subclasses each bind to one fixed file name and wrap the
 * base methods with fixed key strings, so callers never pass file ids or keys. Two static helpers
 * clear a whole file or remove one key without needing an instance.
 */
package com.calvabex.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.calvabex.mflib_common.R;

/**
 * Base for the typed wrappers; every instance method reopens the named private prefs file on each
 * call instead of caching a SharedPreferences object.
 */
public class ConfigPrefs {
	
	/**
	 * Set once by the constructor and read by every instance getter and setter; if it is null,
	 * those calls throw NullPointerException.
	 */
	protected Context mContext = null;
	
	public ConfigPrefs(Context context) {
		mContext = context;
	}
	
	/**
	 * Removes every key in the file named by prefId, for example AppPrefs.PREF_ID. It returns
	 * commit()'s result, which is true only when the write reached storage, and it blocks the
	 * calling thread until then.
	 */
	public static boolean clearAllPrefs (String prefId, Context ctx) {
		SharedPreferences settings = ctx.getSharedPreferences(prefId, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.clear();
		return editor.commit();
	}
	
	

	/**
	 * Removes the key only when it exists, so an absent key causes no editor or disk write. The
	 * commit result is discarded, so callers cannot see a failed write.
	 */
	public static void deletePref(String prefId, String key, Context ctx) {		
		SharedPreferences sp = ctx.getSharedPreferences(prefId, Context.MODE_PRIVATE);
		if (sp.contains(key)){			
			SharedPreferences.Editor editor = sp.edit();
			editor.remove(key);
			editor.commit();
		}
	}
	
	
	/**
	 * Passing null as val removes the key under SharedPreferences rules, so a later getString
	 * returns null either way. Returns commit()'s success flag; the void subclass wrappers drop
	 * it.
	 */
	public boolean setString(String prefId, String key, String val) {
		SharedPreferences settings = mContext.getSharedPreferences(prefId, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(key, val);
		return editor.commit();
	}

	/**
	 * Returns null when the key is absent. If the key holds a non-String value, SharedPreferences
	 * throws ClassCastException, so each key must always be written and read with the same type.
	 */
	protected String getString(String prefId, String key) {
		String val = null;
		
		SharedPreferences sp = mContext.getSharedPreferences(prefId, Context.MODE_PRIVATE);
		if (sp.contains(key)){
			val = sp.getString(key, null);
		}
		
		return val;
	}
	
	/**
	 * Writes synchronously through commit() and returns whether the write succeeded.
	 */
	protected boolean setBoolean(String prefId, String key, boolean val) {
		SharedPreferences settings = mContext.getSharedPreferences(prefId, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(key, val);
		return editor.commit();
	}
	
	/**
	 * An absent key and a stored false both return false; use isSaved when the two cases must be
	 * told apart.
	 */
	protected boolean getBoolean(String prefId, String key) {
		boolean val = false;
		
		SharedPreferences sp = mContext.getSharedPreferences(prefId, Context.MODE_PRIVATE);
		if (sp.contains(key)){
			val = sp.getBoolean(key, false);
		}
		
		return val;
	}
	
	/**
	 * Public, unlike setLong and setBoolean, so outside code can write ints directly into any file
	 * id.
	 */
	public boolean setInt(String prefId, String key, int val) {
		SharedPreferences settings = mContext.getSharedPreferences(prefId, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(key, val);
		return editor.commit();
	}
	
	/**
	 * Returns 0 for an absent key. For example, getSectionIdForWidget for a widget that was never
	 * configured gets 0, the same as a stored section id of 0.
	 */
	protected int getInt(String prefId, String key) {
		int val = 0;
		
		SharedPreferences sp = mContext.getSharedPreferences(prefId, Context.MODE_PRIVATE);
		if (sp.contains(key)){
			val = sp.getInt(key, 0);
		}
		
		return val;
	}
	
	protected boolean setLong(String prefId, String key, long val) {
		SharedPreferences settings = mContext.getSharedPreferences(prefId, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong(key, val);
		return editor.commit();
	}
	
	/**
	 * Returns 0L when absent, so a timestamp that was never set reads as the epoch.
	 */
	protected long getLong(String prefId, String key) {
		long val = 0;
		
		SharedPreferences sp = mContext.getSharedPreferences(prefId, Context.MODE_PRIVATE);
		if (sp.contains(key)){
			val = sp.getLong(key, 0L);
		}
		
		return val;
	}
	
	/**
	 * This is the only check here that separates a missing key from one holding the default value
	 * that the getters return.
	 */
	protected boolean isSaved(String prefId, String key) {
		SharedPreferences sp = mContext.getSharedPreferences(prefId, Context.MODE_PRIVATE);
		return sp.contains(key);
	}
	
	/**
	 * Per-widget settings in their own file, keyed by concatenating a prefix and the widget id;
	 * widget 42 uses "CID-42" for its section id and "TITLE-42" for its title.
	 */
	public static class WidgetPrefs extends ConfigPrefs {

		public static final String PREF_ID = "WHIZ_APP_WIDGET_PREFS";
		
		public WidgetPrefs(Context context) {
			super(context);
		}
		
		/**
		 * Discards setInt's commit result; a failed write is silent.
		 */
		public void setWidgetSectionId(int widgetId, int sectionId) {
			setInt(PREF_ID, "CID-"+widgetId, sectionId);
		}
		
		/**
		 * Returns 0 for a widget id with no stored section.
		 */
		public int getSectionIdForWidget(int widgetId) {
			return getInt(PREF_ID, "CID-"+widgetId);
		}
		
		public void setWidgetTitle(int widgetId, String title) {
			setString(PREF_ID, "TITLE-"+widgetId, title);
		}
		
		/**
		 * Returns null when no title was stored for this widget id.
		 */
		public String getWidgetTitle(int widgetId) {
			return getString(PREF_ID, "TITLE-"+widgetId);
		}		
		
	}
	
	/**
	 * App-wide configuration in the "WHIZ_APP_PREFS" file. Most members only read, so their values
	 * appear only once other code writes the same key strings through the base setters; until then
	 * they return null, 0 or false. Renaming a key string here leaves values already stored under
	 * the old key unreachable.
	 */
	public static class AppPrefs extends ConfigPrefs {
		
		public static final String PREF_ID = "WHIZ_APP_PREFS";

		public AppPrefs(Context context) {
			super(context);
		}
		
		/**
		 * The key name differs from the method name; readers and writers must use
		 * "video_ad_category_id" exactly.
		 */
		public int getVideoSectionId () {
			return getInt(PREF_ID, "video_ad_category_id");
		}
		
		public String getVideoAdKey() {
			return getString(PREF_ID, "video_ad_key");
		}
		
		public int getPhotosPerAd() {
			return getInt(PREF_ID, "photos_per_ad");
		}
		
		public int getVideosPerAd() {
			return getInt(PREF_ID, "videos_per_ad");
		}
		
		public String getFullPageAdScriptPathLandscape() {
			return getString(PREF_ID, "fullpage_landscape_adcode");
		}
		
		public String getFullPageAdScriptPathPortrait() {
			return getString(PREF_ID, "fullpage_portrait_adcode");
		}
		
		/**
		 * All four full-page size getters return 0 when the size key is absent, so a caller using
		 * them as dimensions gets a zero-sized area.
		 */
		public int getFullPageAdHeightLandscape() {
			return getInt(PREF_ID, "fullpage_landscape_height");
		}		
		
		public int getFullPageAdHeightPortrait() {
			return getInt(PREF_ID, "fullpage_portrait_height");
		}		
		
		public int getFullPageAdWidthLandscape() {
			return getInt(PREF_ID, "fullpage_landscape_width");
		}		
		
		public int getFullPageAdWidthPortrait() {
			return getInt(PREF_ID, "fullpage_portrait_width");
		}
						
		public String getBannerAdHTMLPath() {
			return getString(PREF_ID, "banner_ad_path");
		}
		
		public String getBannerAdScript() {
			return getString(PREF_ID, "banner_adcode");
		}		
		
		/**
		 * Banner width and height also default to 0 when unset.
		 */
		public int getBannerAdWidth () {
			return getInt(PREF_ID, "banner_ad_width");
		}
			
		public int getBannerAdHeight () {
			return getInt(PREF_ID, "banner_ad_height");
		}
		
		public String getTwitterHandle() {
			return getString(PREF_ID, "twitter_handle");
		}
		
		public String getPaperName() {
			return getString(PREF_ID, "paper_name");
		}
		
		/**
		 * Colors come back as the stored strings; no parsing happens here, and the result is null
		 * when the key is absent.
		 */
		public String getBannerBGColor() {
			return getString(PREF_ID, "banner_bg_color");
		}
		
		public String getBannerFontColor() {
			return getString(PREF_ID, "banner_font_color");
		}
		
		public String getListBGColor() {
			return getString(PREF_ID, "list_view_bg_color");
		}
		
		public String getListRowTitleTextColor() {
			return getString(PREF_ID, "list_view_font_color");
		}
		
		public String getListRowDetailTextColor() {
			return getString(PREF_ID, "list_view_detail_color");
		}

        public String getTitleBGColor() {
            return getString(PREF_ID, "title_bg_color");
        }

        public String getTitleFontColor() {
            return getString(PREF_ID, "title_font_color");
        }

        public String getAboutText(){
			return getString(PREF_ID, "about_text");
		}
		
		public int getFeatureStoryHeight() {
			return getInt(PREF_ID, "featured_story_height");
		}
		
		public String getPubWSMName() {
			return getString(PREF_ID, "publication_wsm_name");
		}
		
		public String getFlurryKey() {
			return getString(PREF_ID, "flurry_key_android");
		}
		
		public String getFeedbackEmailId() {
			return getString(PREF_ID, "feedback_email");
		}
		
		public String getTermsConditionsUrl() {
			return getString(PREF_ID, "terms_conditions_url");
		}
		
		public String getPrivacyPolicyUrl() {
			return getString(PREF_ID, "privacy_policy_url");
		}
		
		public String getZipCode() {
			return getString(PREF_ID, "zipcode");
		}	
		
		public String getLoginHtml() {
			return getString(PREF_ID, "login_stub_code");
		}
		
		public String getSubscribeHtml() {
			return getString(PREF_ID, "auth_stub_code");
		}
		
		public String getWeatherUrl() {
			return getString(PREF_ID, "weather_url");
		}
		
		public String getLoginUrl() {
			return getString(PREF_ID, "login_url");
		}
		
		public String getTimezone() {
			return getString(PREF_ID, "timezone");
		}
		
		public String getCopyrightText() {
			return getString(PREF_ID, "copyright");
		}
		
		public String getGoogleAnalyticsKey() {
			return getString(PREF_ID, "google_analytics_key_android");
		}

        public String getGoogleAnalyticsKeyRollup() {
            return getString(PREF_ID, "google_analytics_key_rollup");
        }
		
		public String getIsayEmailId() {
			return getString(PREF_ID, "isay_email");
		}
		
		public String getIsayTitle() {
			return getString(PREF_ID, "isay_title");
		}
		
		public String getSearchUrl() {
			return getString(PREF_ID, "search_url");
		}
		
		public String getSearchProductCode() {
			return getString(PREF_ID, "search_product_code");
		}
		
		/**
		 * Defaults to false when the flag was never stored.
		 */
		public boolean useInAppParsing() {
			return getBoolean(PREF_ID, "android_inapp_parsing");
		}

        /**
         * Also false when absent, so offline mode stays off until the key is written as true.
         */
        public boolean enableOfflineMode() {
            return getBoolean(PREF_ID, "offline_mode_enabled");
        }
		
		/**
		 * The only getter with a fallback. It returns the app resource string
		 * R.string.payMeterConfig when the key is absent or stored as an empty string; a stored ""
		 * therefore yields the resource text instead of "".
		 */
		public String getPayMeterConfig() {
			String payMeterConfig = getString(PREF_ID, "paymeter_config_android");
			
			// Both the null and the length checks are needed: null covers a missing key and length
			// 0 covers a stored empty value.
			if (payMeterConfig == null || payMeterConfig.length() == 0)
				payMeterConfig = mContext.getString(R.string.payMeterConfig);
			
			return payMeterConfig;
		}
		
		/**
		 * false when unset, so the DFP getters below are read only as the caller decides.
		 */
		public boolean useDfpAds () {
			return getBoolean(PREF_ID, "dfp_ads");
		}
		
		public String getDfpBannerAd () {
			return getString(PREF_ID, "dfp_banner");
		}
		
		public String getDfpFullPageAdLandscape () {
			return getString(PREF_ID, "dfp_fullpage_landscape");
		}

		public String getDfpFullPageAdPortrait () {
			return getString(PREF_ID, "dfp_fullpage_portrait");
		}
		
		public String getPrerollAdUrl() {
			return getString(PREF_ID, "preroll_url");
		}
		
		public String getNotificationJSON() {
			return getString(PREF_ID, "notification_config");
		}
		
		public String getNotificationJSONUrl() {
			return getString(PREF_ID, "notification_config_url");
		}
		
		/**
		 * Writes the same key that getNotificationJSON reads; the commit result is dropped.
		 */
		public void setNotificationJSON(String JSONText) {
			setString(PREF_ID, "notification_config", JSONText);
		}
		
		/**
		 * Despite the parameter name, this stores the URL string under "notification_config_url".
		 */
		public void setNotificationJSONUrl(String JSONText) {
			setString(PREF_ID, "notification_config_url", JSONText);
		}
		
		public String getDefaultNotificationTags() {
			return getString(PREF_ID, "default_notification_tags");
		}
		
		/**
		 * Pairs with getDefaultNotificationTags through the key "default_notification_tags".
		 */
		public void setDefaultNotificationTags(String tags) {
			setString(PREF_ID, "default_notification_tags", tags);
		}
		
		public String getBreakingNewsUrl() {
			return getString(PREF_ID, "breakingnews_url");
		}
		
		public String getLiveVideoUrl() {
			return getString(PREF_ID, "live_video_url");
		}
		
		public String getLiveVideoPrerollAd() {
			return getString(PREF_ID, "live_video_preroll_ad");
		}
		
		/**
		 * Get the last time app updated the list of live videos 
		 * @return long
		 */
		public long getLiveVideoUpdatedTimestamp() {
			// Returns 0 before the first setLiveVideoUpdatedTimestamp call, so any age computed
			// from it will be large.
			return getLong(PREF_ID, "live_video_timestamp");
		}
		
		/**
		 * Set the last updated time 
		 * @return whether store completed successfully
		 */
		public boolean setLiveVideoUpdatedTimestamp(long timestamp) {
			// The value is stored as given; the units are whatever the caller passes.
			return setLong(PREF_ID, "live_video_timestamp", timestamp);
		}
		
		/**
		 * Get Live Video RTSP URL 
		 * @return String
		 */
		public String getLiveVideoRTSPUrl() {
			return getString(PREF_ID, "live_video_rtsp_url");
		}
		
		/**
		 * Set the RTSP url 
		 * @return whether store completed successfully
		 */
		public boolean setLiveVideoRTSPUrl(String url) {
			// Overwrites any previous URL; a null url removes the key.
			return setString(PREF_ID, "live_video_rtsp_url", url);
		}		
		
		public String getBreakingNewsProductCode() {
			return getString(PREF_ID, "breakingnews_product_code");
		}
		
		public String getTimelineJSONString() {
			return getString(PREF_ID, "timeline");
		}
        public String getForgotPasswordUrl() {
            return getString(PREF_ID, "forgot_password_url");
        }

        public String getLoginHelpUrl() {
            return getString(PREF_ID, "login_help_url");
        }

        public String getFAQUrl() {
            return getString(PREF_ID, "faq_url");
        }
		
		public String getInAppConfig() {
			return getString(PREF_ID, "inapp_params");
		}
		
		/**
		 * Stored in the app file rather than the user file, so clearing UserPrefs.PREF_ID leaves
		 * it in place.
		 */
		public void setWhizGcmKey(String gcmKey) {
			setString(PREF_ID, "whiz_gcm_key", gcmKey);
		}
		
		public String getWhizGcmKey() {
			return getString(PREF_ID, "whiz_gcm_key");
		}

		/**
		 * The version is stored as an int; reading it back before any call returns 0.
		 */
		public void setWhizPushVersion(int version) {
			setInt(PREF_ID, "whiz_push_version", version);
		}
		
		public int getWhizPushVersion() {
			return getInt(PREF_ID, "whiz_push_version");
		}
		
		/**
		 * Set crash data
		 */
		public void setCrashData(String crashData){
			// Holds one crash record; each call replaces the previous value under "crash_data".
			setString(PREF_ID, "crash_data", crashData);
		}
		
		/**
		 * Get crash data
		 */
		public String getCrashData(){
			return getString(PREF_ID, "crash_data");
		}
	}
	
	/**
	 * Per-user state in the separate "WHIZ_USER_PREFS" file; clearAllPrefs(UserPrefs.PREF_ID, ctx)
	 * wipes every value below at once while leaving AppPrefs and WidgetPrefs files untouched.
	 */
	public static class UserPrefs extends ConfigPrefs {
		
		public static final String PREF_ID = "WHIZ_USER_PREFS";

		public UserPrefs(Context context) {
			super(context);
		}
		
		
		public long getLastModified() {
			return getLong(PREF_ID, "LAST_MODIFIED");
		}
		
		/**
		 * Returns the commit result so the caller can tell whether the timestamp was saved.
		 */
		public boolean setLastModified(long lastModified) {
			return setLong(PREF_ID, "LAST_MODIFIED", lastModified);
		}
		
		/**
		 * Returns 0 until setLastModifiedVersion has stored a version code.
		 */
		public int getLastModifiedVersion() {
			return getInt(PREF_ID, "LAST_MODIFIED_VERSION");
		}
		
		public boolean setLastModifiedVersion(int versionCode) {
			return setInt(PREF_ID, "LAST_MODIFIED_VERSION", versionCode);
		}
		
		/**
		 * false until setCacheAvailable(true) has been called.
		 */
		public boolean isCacheAvailable() {
			return getBoolean(PREF_ID, "IS_CACHE_AVAILABLE");
		}
		
		public void setCacheAvailable(boolean isCacheAvailable) {
			setBoolean(PREF_ID, "IS_CACHE_AVAILABLE", isCacheAvailable);
		}
		
		public String getUserName() {
			return getString(PREF_ID, "USER_NAME");
		}
		
		public void setUserName(String userName) {
			setString(PREF_ID, "USER_NAME", userName);
		}
		
		public String getUserPhone() {
			return getString(PREF_ID, "USER_PHONE");
		}		
		
		public void setUserPhone(String userPhone) {
			setString(PREF_ID, "USER_PHONE", userPhone);
		}
				
		public String getUserEmail() {
			return getString(PREF_ID, "USER_EMAIL");
		}
		
		public void setUserEmail(String userEmail) {
			setString(PREF_ID, "USER_EMAIL", userEmail);
		}
		
		/**
		 * Counters are plain ints; incrementing means reading, adding and writing back, and 0 is
		 * returned when nothing is stored.
		 */
		public int getStoryViewCount() {
			return getInt(PREF_ID, "STORY_VIEW_COUNT");
		}
		
		public void setStoryViewCount(int storyViewCount) {
			setInt(PREF_ID, "STORY_VIEW_COUNT", storyViewCount);
		}
		
		public int getVideoViewCount() {
			return getInt(PREF_ID, "VIDEO_PLAY_COUNT");
		}
		
		public void setVideoViewCount(int videoViewCount) {
			setInt(PREF_ID, "VIDEO_PLAY_COUNT", videoViewCount);
		}

        public int getFreeStoryViewedCount() {
            return getInt(PREF_ID, "FREE_STORY_VIEW_COUNT");
        }

        public void setFreeStoryViewedCount(int storyViewCount) {
            setInt(PREF_ID, "FREE_STORY_VIEW_COUNT", storyViewCount);
        }

        /**
         * Stored as an int and 0 when absent; this class does not check the range.
         */
        public int getLastFreeStoryViewedInMonth() {
            return getInt(PREF_ID, "LAST_FREE_STORY_VIEWED_IN_MONTH");
        }

        public void setLastFreeStoryViewedInMonth(int month) {
            setInt(PREF_ID, "LAST_FREE_STORY_VIEWED_IN_MONTH", month);
        }
				
		/**
		 * false when never stored, so a fresh install reads as logged out.
		 */
		public boolean isLoggedIn() {
			return getBoolean(PREF_ID, "LOGGED_IN");
		}
		
		public void setLoggedIn(boolean isLoggedIn) {
			setBoolean(PREF_ID, "LOGGED_IN", isLoggedIn);
		}


        public boolean isRestoreSubscription() {
            return getBoolean(PREF_ID, "RESTORE_SUB");
        }

        public void setRestoreSubscription(boolean isRestoreSub) {
            setBoolean(PREF_ID, "RESTORE_SUB", isRestoreSub);
        }

        public boolean isSubscribedToFreeContent() {
            return getBoolean(PREF_ID, "SUBSCRIBED_TO_FREE_CONTENT");
        }

        public void setSubscribedToFreeContent(boolean isSubscribedToFreeContent) {
            setBoolean(PREF_ID, "SUBSCRIBED_TO_FREE_CONTENT", isSubscribedToFreeContent);
        }

		public String getLinkedGoogleAccount() {
			return getString(PREF_ID, "LINKED_GOOGLE_ACCOUNT");
		}
		
		public void setLinkedGoogleAccount(String linkedGoogleAccount) {
			setString(PREF_ID, "LINKED_GOOGLE_ACCOUNT", linkedGoogleAccount);
		}
		
		public String getLoginName() {
			return getString(PREF_ID, "LOGIN_NAME");
		}
		
		public void setLoginName(String loginName) {
			setString(PREF_ID, "LOGIN_NAME", loginName);
		}		

		/**
		 * Returns the string exactly as setPassword stored it, or null.
		 */
		public String getPassword() {
			return getString(PREF_ID, "PASSWORD");
		}
		
		public void setPassword (String password) {
			setString(PREF_ID, "PASSWORD", password);
		}
		
		public boolean isLoggedInWithFacebook() {
			return getBoolean(PREF_ID, "LOGGED_IN_WITH_FACEBOOK");
		}
		
		public void setLoggedInWithFacebook(boolean isLoggedIn) {
			setBoolean(PREF_ID, "LOGGED_IN_WITH_FACEBOOK", isLoggedIn);
		}
		
		public void setGigyaAccountInfoJson(String responseJson) {
			setString(PREF_ID, "GIGYA_ACCOUNT_INFO", responseJson);
		}

        public String getGigyaAccountInfoJson() {
            return getString(PREF_ID, "GIGYA_ACCOUNT_INFO");
        }

        /**
         * The uid and suid use the short keys "UID" and "SUID", and age, gender and zip below use
         * lowercase keys unlike the rest of this file; all live in the same user file.
         */
        public void setGigyaUID(String uid) {
            setString(PREF_ID, "UID", uid);
        }

        public String getGigyaUID() {
            return getString(PREF_ID, "UID");
        }

        public void setGigyaSUID(String sUID) {
            setString(PREF_ID, "SUID", sUID);
        }

        public String getGigyaSUID() {
            return getString(PREF_ID, "SUID");
        }
        
        public void setGigyaAge(int age) {
            setInt(PREF_ID, "age", age);
        }

        /**
         * Returns 0 when no age was stored.
         */
        public int getGigyaAge() {
            return getInt(PREF_ID, "age");
        }
        
        public void setGigyaGender(String gender) {
            setString(PREF_ID, "gender", gender);
        }

        public String getGigyaGender() {
            return getString(PREF_ID, "gender");
        }
        
        public void setGigyaZip(String zip) {
            setString(PREF_ID, "zip", zip);
        }

        public String getGigyaZip() {
            return getString(PREF_ID, "zip");
        }

		public String getFacebookLoginName() {
			return getString(PREF_ID, "FACEBOOK_LOGIN_NAME");
		}
		
		public void setFacebookLoginName(String loginName) {
			setString(PREF_ID, "FACEBOOK_LOGIN_NAME", loginName);
		}		
		
		/**
		 * Returns 0 until a font size is stored.
		 */
		public int getFontSize() {
			return getInt(PREF_ID, "FONT_SIZE");
		}
		
		public void setFontSize(int fontSize) {
			setInt(PREF_ID, "FONT_SIZE", fontSize);
		}		
		
                
        public String getLastSearchText() {
            return getString(PREF_ID, "SEARCHTEXT");
        }

        public void setLastSearchText(String searchText) {
            setString(PREF_ID, "SEARCHTEXT", searchText);
        }

        /**
         * Returns 0 when no section has been recorded.
         */
        public int getLastOpenSectionId() {
            return getInt(PREF_ID, "LAST_OPEN_CATEGORY_ID");
        }

        public void setLastOpenSectionId(int sectionId) {
            setInt(PREF_ID, "LAST_OPEN_CATEGORY_ID", sectionId);
        }
        
        /**
         * An int whose meaning is left to the caller; 0 when unset.
         */
        public int getUserPrefsForPushNotifications() {
        	return getInt(PREF_ID, "PUSH_PREFS_VALUE");
        }
        
        public void setUserPrefsForPushNotifications(int pushPrefsValue) {
        	setInt(PREF_ID, "PUSH_PREFS_VALUE", pushPrefsValue);
        }
        
		/**
		 * The push flags are stored as ints, not booleans, so reading these keys with getBoolean
		 * would throw ClassCastException.
		 */
		public void setWhizPushEnabled(int enabled) {
			setInt(PREF_ID, "WHIZ_PUSH_ENABLED", enabled);
		}
	
		public void setWhizPushId(int id) {
			setInt(PREF_ID, "WHIZ_PUSH_ID", id);
		}
		
		public void setWhizPushSoundEnabled(int enabled) {
			setInt(PREF_ID, "WHIZ_PUSH_SOUND_ENABLED", enabled);
		}
		
		public void setWhizPushVibrationEnabled(int enabled) {
			setInt(PREF_ID, "WHIZ_PUSH_VIBRATION_ENABLED", enabled);
		}

		/**
		 * Returns 0 when never set, the same as a stored 0.
		 */
		public int getWhizPushEnabled() {
			return getInt(PREF_ID, "WHIZ_PUSH_ENABLED");
		}
	
		public int getWhizPushId() {
			return getInt(PREF_ID, "WHIZ_PUSH_ID");
		}
		
		public int getWhizPushSoundEnabled() {
			return getInt(PREF_ID, "WHIZ_PUSH_SOUND_ENABLED");
		}
		
		public int getWhizPushVibrationEnabled() {
			return getInt(PREF_ID, "WHIZ_PUSH_VIBRATION_ENABLED");
		}


        /**
         * Tags come back as the stored string, or null; no splitting happens here.
         */
        public String getEnabledNotificationTags(){
        	return getString(PREF_ID, "ENABLED_NOTIFICATION_TAGS");
        }

        public void setEnabledNotificationTags(String tags){
        	setString(PREF_ID, "ENABLED_NOTIFICATION_TAGS", tags);
        }

        public String getActionXSession() {
            return getString(PREF_ID, "ACTION_X_SESSION");
        }

        public void setActionXSession(String actionXSession) {
            setString(PREF_ID, "ACTION_X_SESSION", actionXSession);
        }

        /**
         * Returns false when the key was never written, so a first launch reads true only after
         * setIsFirstLaunch(true) has been called.
         */
        public boolean isFirstLaunch() {
            return getBoolean(PREF_ID, "FIRST_LAUNCH");
        }

        public void setIsFirstLaunch(boolean isFirstLaunch) {
            setBoolean(PREF_ID, "FIRST_LAUNCH", isFirstLaunch);
        }

        /**
         * Stored under "OFFLINE"; isOffline returns false until this is called with true.
         */
        public void setOffline(boolean isOffline) {
        	setBoolean(PREF_ID, "OFFLINE", isOffline);
        }
        public boolean isOffline() {
    		return getBoolean(PREF_ID, "OFFLINE");
    	}

        public void setUserSections(String selection) {
            setString(PREF_ID, "USER_SECTIONS", selection);
        }

        public String getUserSections() {
            return getString(PREF_ID, "USER_SECTIONS");
        }

        /**
         * Stored as a long; getTimelineLastUpdated returns 0 before the first call.
         */
        public void setTimelineLastUpdated(long lastUpdated) {
        	setLong(PREF_ID, "TIMELINE_LAST_UPDATED", lastUpdated);
        }
        public long getTimelineLastUpdated() {
    		return getLong(PREF_ID, "TIMELINE_LAST_UPDATED");
    	}
	}
}
