package com.calvabex.utils;

import android.app.Application;
import android.content.Context;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.calvabex.ads.AdUtils;
import com.calvabex.analytics.WhizGoogleAnalytics;
import com.calvabex.database.Database;
import com.calvabex.logging.Logging;
import com.calvabex.mflib_common.R;
import com.calvabex.ua.PushNotification;

public class MFApp extends Application implements Database.DatabaseChangeListener {

	public static AdUtils.AdCodeProcessor bannerAdProcessor = null;
	public static AdUtils.AdCodeProcessor interstitialAdProcessor = null;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		Utils.log(this.getClass().getSimpleName() + "::onCreate()");
		
		/*
		 * Initialize the logcat
		 */
		Logging.initialize(this);
		
		/*
		 * Store the app context
		 */
		mContext = this;

		/*
		 * Initiating the location attribute
		 */
		final LocationHelper locationHelper = new LocationHelper();
		// The client is built and connected here; onConnected stores the fused last location.
		locationHelper.buildGoogleApiClient(this);

		/*
		 * Backward compatibility: if an old GCM id is stored, delete the old push related prefs:
		 * 1. deletePref("WHIZ_USER_PREFS","android_gcm_id") 
		 * 2. deletePref("WHIZ_USER_PREFS","android_ua_app_key") 
		 * 3. deletePref("WHIZ_USER_PREFS","android_ua_app_secret") 
		 * 4. deletePref("WHIZ_USER_PREFS","android_in_production")
		 */
		String oldGcmId = new ConfigPrefs.UserPrefs(MFApp.this).getString("WHIZ_USER_PREFS", "android_gcm_id");
		if (oldGcmId != null && oldGcmId.length() > 0) {
			ConfigPrefs.AppPrefs.deletePref("WHIZ_USER_PREFS", "android_gcm_id", this);
			ConfigPrefs.AppPrefs.deletePref("WHIZ_USER_PREFS", "android_ua_app_key", this);
			ConfigPrefs.AppPrefs.deletePref("WHIZ_USER_PREFS", "android_ua_app_secret", this);
			ConfigPrefs.AppPrefs.deletePref("WHIZ_USER_PREFS", "android_in_production", this);
		}

		// Observe for changes in the database tables
		Database.setDatabaseChangeListener(this);
		
		// Runs after the change listener is registered, so a change raised while the database
		// initializes already reaches onDatabaseChanged.
		initApp();
		
		/*
		 * Register in Urban Airship and performing startUp
		 */
		PushNotification.startUp(this);
	}
	
    /**
     * This method initialize the DB singleton for further usage, initializes the user
     * information for custom dimensions in Google Analytics and initiates the ImageLoader library
     */
    private void initApp() {
	    /*
	     * Initialize the database singleton instance
	     */
	    Database.initDatabase(this);

	    /*
	     * Initialize the custom dimensions for the user
	     */
	    WhizGoogleAnalytics.initCustomDimensions(this);
	    
	    initImageLoader(getApplicationContext());	    
    }
	
    /**
     * UIL initialization
     * @param context
     */
    private static void initImageLoader(Context context) {
    	// LIFO order makes the most recently requested images load first. With no executor given,
    	// the image loader builds its own (three threads each) with that order and priority.
    	ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
		.threadPriority(3)
		.denyCacheImageMultipleSizesInMemory()
		.diskCacheFileNameGenerator(new Md5FileNameGenerator())
		.diskCacheSize(50 * 1024 * 1024) // 50 Mb
		.tasksProcessingOrder(QueueProcessingType.LIFO)
		.writeDebugLogs()
		.build();
    	// Initialize ImageLoader with configuration.
    	ImageLoader.getInstance().init(config);
	}
    
    // If any change to one of the tables was identified, we should
    // delete the entries of the last modified, cache and last open category
	@Override
	public void onDatabaseChanged() {
		Utils.log(this.getClass().getSimpleName() + "::onDatabaseChanged()");
		// Clears the stored last-modified marker, the cache flag and the last open category so
		// stale state is not reused after a table change.
		ConfigPrefs.UserPrefs.deletePref("WHIZ_USER_PREFS", "LAST_MODIFIED", this);
		ConfigPrefs.UserPrefs.deletePref("WHIZ_USER_PREFS", "IS_CACHE_AVAILABLE", this);
		ConfigPrefs.UserPrefs.deletePref("WHIZ_USER_PREFS", "LAST_OPEN_CATEGORY_ID", this);
	}
	
	// Application context
	private static Context mContext = null;
	
	/**
	 * The device type of the app
	 */
	public static int getDeviceType() {
		 // mContext is set only in onCreate; calling this or the is* checks before then throws a
		 // NullPointerException.
		 return mContext.getResources().getInteger(R.integer.deviceType);
	}
	
	/**
	 * boolean == true if it is a phone, false otherwise
	 */
	public static boolean isPhone() {
		int currentDeviceType = getDeviceType();
		int typePhone = mContext.getResources().getInteger(R.integer.phone);
		// The device type and the phone/tablet markers are integer resources, so the result
		// depends on the resource qualifiers chosen at runtime.
		return (currentDeviceType == typePhone);
	}
	
	/**
	 * boolean == true if it is a 7" tablet false otherwise
	 */
	public static boolean is7InchTab() {
		int currentDeviceType = getDeviceType();
		int type7InchTab = mContext.getResources().getInteger(R.integer.tab7);
		return (currentDeviceType == type7InchTab);
		
	}
	
	/**
	 * boolean == true if it is a 10" tablet
	 */
	public static boolean is10InchTab() {
		int currentDeviceType = getDeviceType();
		int type10InchTab = mContext.getResources().getInteger(R.integer.tab10);
		return (currentDeviceType == type10InchTab);
	}
	
	/**
	 * Getter for the app context
	 */
	public static Context getMFAppContext() {
		// Null before onCreate has run.
		return mContext;
	}
}
