/*
 * Runs the app's launch screen: it decides whether startup may proceed, records how the app was
 * opened, loads section data off the main thread and then opens the section front or a deep-linked
 * story before closing itself. onCreate checks Play Services when in-app billing is enabled,
 * clears the tapped notification and logs the launch source. When online it runs fetchData on a
 * worker thread; when offline it falls back to cached sections. Both paths end in finishSplash,
 * which may start the billing chain initIAB, setup listener, mGotInventoryListener; that chain
 * writes subscription state into UserPrefs and disposes the helper. Fields set in onCreate are
 * read later by worker threads and lifecycle callbacks.
 */
package com.calvabex.activity;

import android.app.NotificationManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.calvabex.actionx.ActionX;
import com.calvabex.analytics.Analytics;
import com.calvabex.analytics.WhizGoogleAnalytics;
import com.calvabex.database.ContentTable.ContentItem;
import com.calvabex.database.SectionTable.Section;
import com.calvabex.iap.IABConfig;
import com.calvabex.iap.IabHelper;
import com.calvabex.iap.IabResult;
import com.calvabex.iap.Inventory;
import com.calvabex.iap.Purchase;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.ConfigPrefs.UserPrefs;
import com.calvabex.utils.PlayServices;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.SectionHandler.NewsSection;
import com.calvabex.utils.Utils;

import java.util.Vector;

public class SplashScreen extends MFActivity
{
    // for in-app billing
    private IabHelper mHelper;
    /**
     * Set only by mGotInventoryListener: true when the monthly or yearly product has a purchase
     * with state 0 that passes verifyDeveloperPayload.
     */
    private boolean mSubscribedToFreeContent = false;
    /**
     * Null means there is no story to open; getStoryUrl fills it from the push intent, and the
     * finishSplash thread reads it to choose between the section front and a deep link.
     */
    private String mStoryUrlFromPush = null;
    /**
     * True only when billing is enabled, the device is not a Kindle Fire and Play Services is
     * unavailable. It blocks the startup path in onCreate, the layout reload in
     * onConfigurationChanged and the enter animation in onResume.
     */
    private boolean dontStartupApp = false;
    /**
     * Set together with dontStartupApp so the two agree; onResume reads it to show the error
     * toast.
     */
    private boolean playServicesMissing = false;

    @Override
    public void onStart()
    {
        Log.i("SplashScreen", "onStart");
        super.onStart();
    }

    /**
     * The error toast is shown centred, then a background thread sleeps 3.5 seconds so it can be
     * read before the activity closes. finish sits in finally so the activity still closes if the
     * sleep is interrupted.
     */
    private void displayPlayServicesToast()
    {
        Toast toast = Toast.makeText(getApplicationContext(), "Google Play Services Error: " + PlayServices.errorString(this), Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
        Thread thread = new Thread()
        {
            public void run()
            {
                try
                {
                    Thread.sleep(3500);
                } 
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                finally
                {
                	finish();
                }
            }
        };
        thread.start();
    }

    /**
     * A non-empty "WhizStoryUrl" extra wins and is used as-is. Otherwise a non-empty "StoryURL" is
     * passed through Utils.getExpandedBitlyURL. With neither extra the field stays null, which
     * finishSplash treats as no deep link.
     */
    private void getStoryUrl(Intent intent)
    {
        mStoryUrlFromPush = null;

        String storyUrl = intent.getStringExtra("WhizStoryUrl");
        if (!TextUtils.isEmpty(storyUrl))
        {
            mStoryUrlFromPush = storyUrl;
        } else
        {
            storyUrl = intent.getStringExtra("StoryURL");
            if (!TextUtils.isEmpty(storyUrl))
                mStoryUrlFromPush = Utils.getExpandedBitlyURL(this, storyUrl);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.i("SplashScreen", "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);

        // Play Services is checked only for billing builds on non-Kindle devices; otherwise both
        // flags keep their false defaults and startup continues.
        if (getResources().getBoolean(R.bool.useIAP) && !UIUtils.isKindleFire())
        {
        	playServicesMissing = !PlayServices.available(this);
        	dontStartupApp = playServicesMissing;
        }
        
        if(dontStartupApp)
        {
        	Log.e("SplashScreen", "Play Services Missing");
        }
        else
        {
        	repositionSpinner();
        	
	        // Each full startup resets the remembered open section to id 0.
	        new UserPrefs(this).setLastOpenSectionId(0);
	
	        int notificationId = -1;
	
	        boolean isPushNotification = false;
	
	        Intent intent = getIntent();
	        if (intent != null)
	        {
	            isPushNotification = intent.getBooleanExtra("PushNotification", false);
	            // The default of -1 means no notification id was passed; only ids of 0 or more are
	            // cancelled below.
	            notificationId = intent.getIntExtra("NotificationId", -1);
	        }
	
	        if (notificationId >= 0)
	        {
	            //Clear the notification from the notification manager
	            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	            notificationManager.cancel(notificationId);
	        }
	
	        // A push with no story URL logs "Push", a push with a URL logs "Deep Link" with that
	        // URL, and any other launch logs "Home Screen"; each event goes to both analytics
	        // trackers.
	        if (isPushNotification)
	        {
	            getStoryUrl(intent);
	            if (mStoryUrlFromPush == null)
	            {
	                Analytics.logEvent("Application Launch", "Push", null);
	                WhizGoogleAnalytics.logEvent("Application Launch", "Push", null);
	            } else
	            {
	                Analytics.logEvent("Application Launch", "Deep Link", mStoryUrlFromPush);
	                WhizGoogleAnalytics.logEvent("Application Launch", "Deep Link", mStoryUrlFromPush);
	            }
	        } else
	        {
	            Analytics.logEvent("Application Launch", "Home Screen", null);
	            WhizGoogleAnalytics.logEvent("Application Launch", "Home Screen", null);
	        }
	
	        // Without a network, a cache lets sections initialise from stored data (null list) and
	        // launch. Without a cache, finishSplash(false) only closes the activity after its
	        // delay.
	        if (NetworkHelper.isNetworkConnected(this, false))
	        {
	            ActionX.initActionXSession(this);
	            fetchData();
	        } else
	        {
	            if (!new UserPrefs(this).isCacheAvailable())
	            {
	                showToast("Error fetching data from server. Please try again later...");
	                finishSplash(false);
	            } else
	            {
	                showToast("Error fetching data from server. Loading app with cached data...");
	                SectionHandler.initSections(this, null);
	                finishSplash(true);
	            } 
	        } 
        }
    }

    /**
     * The resource value is a percentage of screen height. A value of 10 on a 1920-pixel tall
     * display puts the spinner 192 pixels above the bottom. Zero or negative keeps the layout as
     * inflated.
     */
    private void repositionSpinner()
    {
    	int marginBottom = getResources().getInteger(R.integer.splash_spinner_bottom_margin);
		if(marginBottom > 0)
		{		
			DisplayMetrics displaymetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
			// The multiply comes before the divide so integer math keeps precision; 10 / 100 first
			// would give 0.
			marginBottom = displaymetrics.heightPixels * marginBottom / 100;
			ProgressBar spinner = (ProgressBar)findViewById(android.R.id.progress);
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) spinner.getLayoutParams();
			lp.setMargins(0, 0, 0, marginBottom);
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			spinner.setLayoutParams(lp);
		}
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
    	Log.i("SplashScreen", "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
        // A fresh layout is inflated after the change, so the spinner has to be repositioned again
        // on its new layout params.
        if(!dontStartupApp)
        {
	        setContentView(R.layout.splash);
	        repositionSpinner();
        }
    }
    
    @Override
    protected void onResume()
    {
    	Log.i("SplashScreen", "onResume");
    	super.onResume();
    	try
        {
    		// The toast and its delayed finish run on each resume while the flag is set.
    		if(playServicesMissing)
    			displayPlayServicesToast();
    			
    		if(!dontStartupApp)
    			overridePendingTransition(R.anim.grow, 0);
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        	// The new exception carries no cause, so the caught one is printed first to keep its
        	// stack trace.
        	throw new RuntimeException();
        }
    }
    
    /**
     * Runs on a new thread. It sleeps 500 ms, then, if launchSectionFront is set, starts billing
     * setup where enabled and opens the next screen. Exceptions are only printed, and finish is
     * reached after the try/catch either way, so with false the activity just closes.
     */
    private void finishSplash(final boolean launchSectionFront)
    {
        Thread finishSplash = new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    Thread.sleep(500);
                    if (launchSectionFront)
                    {
                        if (getResources().getBoolean(R.bool.useIAP) && !UIUtils.isKindleFire())
                            initIAB();

                        // Null opens the section front, a non-empty URL tries the deep link, and
                        // an empty string, for example from the bitly expansion, also falls back
                        // to the section front.
                        if (mStoryUrlFromPush == null)
                        {
                            UIUtils.launchSectionFront(SplashScreen.this);
                        } 
                        else if (!TextUtils.isEmpty(mStoryUrlFromPush))
                        {
                            checkForDeepLinkingUA(mStoryUrlFromPush);
                        }
                        else
                            UIUtils.launchSectionFront(SplashScreen.this);
                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
                finish();
            }
        };
        finishSplash.start();
    }

    /*
     * Searches in the default Section for the story whose url is equals to param url
     * and starts the story in the StoryView if a matching story is found
     */
    private void checkForDeepLinkingUA(String expandedStoryUrl)
    {
        // Searches the default section's contents for an item whose URI equals the URL exactly.
        // The first match opens StoryView at that index; a null list or no match opens the section
        // front instead.
        NewsSection defaultSection = SectionHandler.getDefaultSection();
        Vector<ContentItem> contentList = NetworkHelper.getSectionContents(this, defaultSection, false);
        if (contentList != null)
        {
            int i;
            boolean storyFound = false;
            for (i = 0; i < contentList.size(); i++)
            {
                if (!contentList.get(i).getUri().equals(expandedStoryUrl))
                    continue;

                // StoryView takes the list and section through these static fields rather than
                // extras, so they must be set before startActivity.
                StoryView.mContentList = contentList;
                StoryView.mSection = defaultSection;
                Intent storyIntent = new Intent(this, StoryView.class);
                storyIntent.putExtra("ContentIdPosition", i);
                storyIntent.putExtra("isLaunchedFromUA", true);
                storyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
               	storyFound = true;
                startActivity(storyIntent);
                break;
            }
            if (!storyFound)
                UIUtils.launchSectionFront(this);
        } 
        else
            UIUtils.launchSectionFront(this);
    }

    /**
     * The worker thread is named "fetchData". A non-empty server section list initialises sections
     * and allows launch. A null or empty list falls back to the cache flag. If getSections or
     * initSections throws, launchSectionFront stays false because it is assigned after those
     * calls. finishSplash runs in every case.
     */
    private void fetchData()
    {
        Thread fetchData = new Thread("fetchData")
        {
            public void run()
            {
                boolean launchSectionFront = false;
                try
                {
                    //set the sections list and default section
                    Vector<Section> sectionList = NetworkHelper.getSections(SplashScreen.this);
                    if (sectionList != null && sectionList.size() > 0)
                    {
                        SectionHandler.initSections(SplashScreen.this, sectionList, true);
                        launchSectionFront = true;
                    } else
                    {
                        launchSectionFront = new UserPrefs(SplashScreen.this).isCacheAvailable();
                        if (launchSectionFront)
                            SectionHandler.initSections(SplashScreen.this, null);
                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
                finishSplash(launchSectionFront);
            }
        };
        fetchData.start();
    }

    private void initIAB()
    {
        Utils.log("Creating IAB helper.");
        // A null helper means billing cannot be used here, and setup is skipped.
        mHelper = Utils.getIabHelper(getApplicationContext());
        if (mHelper == null)
            return;

        mHelper.enableDebugLogging(false);

        Utils.log("Starting setup.");
        // Setup completes asynchronously. A failure only shows a toast, and a helper nulled in the
        // meantime stops the chain before the inventory query.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
        {
            public void onIabSetupFinished(IabResult result)
            {
                Utils.log("Setup finished.");

                if (!result.isSuccess())
                {
                    showToast("Problem setting up in-app billing: " + result);
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null) return;

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                Utils.log("Setup successful. Querying inventory.");
                mHelper.queryInventoryAsync(mGotInventoryListener);
            }
        });
    }

    /**
     * Shares mHelper with the setup callback. A failed query disposes the helper and leaves
     * UserPrefs unchanged. A successful one looks up the two configured product ids and updates
     * the stored subscription flags.
     */
    private final IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener()
    {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory)
        {
            Utils.log("Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) return;

            // Is it a failure?
            if (result.isFailure())
            {
                showToast("Failed to query inventory: " + result);
                mHelper.dispose();
                mHelper = null;
                return;
            }

            Utils.log("Query inventory was successful.");

            IABConfig iabConfig = new IABConfig(SplashScreen.this);
            String productId1M = iabConfig.getProductId1M();
            String productId1Y = iabConfig.getProductId1Y();

            Purchase premiumPurchase1M = inventory.getPurchase(productId1M);
            Purchase premiumPurchase1Y = inventory.getPurchase(productId1Y);

            // Purchase state 0 is the purchased state in Google Play billing. Either product alone
            // is enough; for example, a yearly purchase with state 0 and no monthly purchase gives
            // true.
            mSubscribedToFreeContent = (premiumPurchase1M != null && premiumPurchase1M.getPurchaseState() == 0 && verifyDeveloperPayload(premiumPurchase1M)) || (premiumPurchase1Y != null && premiumPurchase1Y.getPurchaseState() == 0 && verifyDeveloperPayload(premiumPurchase1Y));
            Utils.log("User " + (mSubscribedToFreeContent ? "HAS" : "DOES NOT HAVE") + " monthly/annual subscription.");

			UserPrefs userPrefs = new UserPrefs(SplashScreen.this);
            // With a subscription, the linked account is cleared when none is stored or when the
            // device's primary account is empty or differs. Restore is requested only when the
            // server-side free-content flag is not yet set.
            if(mSubscribedToFreeContent)
            {
                // We care for the linked google account only when we have subscription
                String linkedGooAccount = userPrefs.getLinkedGoogleAccount();

                if (TextUtils.isEmpty(linkedGooAccount))
                {
                    // We don't keep track of linked google account
                    userPrefs.setLinkedGoogleAccount(null);
                } 
                else
                {
                	// Check if the preferred account is same as that of linked google account
                    String currentAccount = Utils.getPrimaryGoogleAccount(SplashScreen.this);

                    if (TextUtils.isEmpty(currentAccount) || !currentAccount.equals(linkedGooAccount))
                    	// Preferred account is no longer the linked account
                        userPrefs.setLinkedGoogleAccount(null);
                }

                if(userPrefs.isSubscribedToFreeContent())
                {
                    // User must have subscribed to free content from the server
                    userPrefs.setRestoreSubscription(false);
                }
                else
                {
                    // Never subscribed to free content from the server
                    userPrefs.setRestoreSubscription(true);
                }
            }
            else // GetInventory returned not subscribed
            {
                // We don't keep track of linked google account
            	userPrefs.setLinkedGoogleAccount(null);
            	// Without a subscription, the linked account, the free-content flag and the
            	// restore request are all cleared.
            	userPrefs.setSubscribedToFreeContent(false);
            	userPrefs.setRestoreSubscription(false);
            }

            Utils.log("Initial inventory query finished; enabling main UI.");
            // The helper serves this single query and is then released, so a later billing step
            // has to create a new one.
            mHelper.dispose();
            mHelper = null;
        }
    };

    /** TODO: Verify the purchase payload. */
    boolean verifyDeveloperPayload(Purchase p)
    {
        return true;
    }
    
    @Override
    public void onDestroy()
    {
    	Log.i("SplashScreen", "onDestroy");
    	super.onDestroy();
    	if(dontStartupApp)
    	{
    		
    	}
    }
}
