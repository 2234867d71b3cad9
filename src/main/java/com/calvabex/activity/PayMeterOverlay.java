/*
 * Gates content behind a monthly free-view meter and shows the overlay activity that asks the user
 * to log in once the meter is hit. showOverlayIfRequired reads the meter config JSON from app
 * prefs and the per-user viewed count and month from user prefs. It resets the count when the
 * month changes, launches this activity for result when the count reaches a configured step, and
 * then increments the stored count. A static isShowing flag, set at the end of onCreate and
 * cleared in finish, keeps a second overlay from stacking on the first. finish reports
 * RESULT_ALL_FREE_USED when the stored count equals the total passed in the intent.
 */
package com.calvabex.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.calvabex.database.ContentTable;
import com.calvabex.loginmanager.Subscription;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.ConfigPrefs;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayMeterOverlay extends Activity implements android.view.View.OnClickListener {
    /**
     * Request code for the Settings login screen; its result is passed on unchanged as this
     * overlay's result in onActivityResult.
     */
    private final int LOGIN_REQUEST = 1;
    /**
     * Request code the caller gets back in its own onActivityResult when showOverlayIfRequired
     * starts this overlay.
     */
    public static final int PAYMETER_REQUEST = 153;
    /**
     * Static so it is shared by all instances and by the static helpers: true from a completed
     * onCreate until finish, and checked by onCreate, showOverlayIfRequired and
     * onConfigurationChanged.
     */
    private static boolean isShowing = false;
    /**
     * Total free views, taken from the last config entry; finish compares it against the stored
     * viewed count.
     */
    private int mTotalFreeCount;

    /**
     * Result code set by finish when the free views are used up; it differs from RESULT_OK and
     * RESULT_CANCELED.
     */
    public static final int RESULT_ALL_FREE_USED = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If already showing, then don't show another Overlay over it.
        if (isShowing) {
            // Calls super.finish() rather than finish(), because the override would clear
            // isShowing, and that flag belongs to the overlay already on screen.
            super.finish();
            return;
        }

        setContentView(R.layout.paymeter_overlay);
        findViewById(R.id.cancel).setOnClickListener(this);
        findViewById(R.id.login).setOnClickListener(this);

        Intent intent = getIntent();
        mTotalFreeCount = intent.getIntExtra("TotalFreeCount", 0);
        String message = intent.getStringExtra("Message");
        // A missing or empty message falls back to text built from the extras, e.g.
        // FreeViewedCount 3 and TotalFreeCount 5 give "You have read 3 of 5 free items for this
        // month. ..."
        if (message == null || message.length() == 0) {
            int freeViewedCount = intent.getIntExtra("FreeViewedCount", 0);
            message = "You have read " + freeViewedCount + " of "
                    + mTotalFreeCount
                    + " free items for this month." + " Please login to view complete story.";
        }

        TextView msg = (TextView) findViewById(R.id.message);
        msg.setText(message);

        isShowing = true;
    }

    /**
     * Returns true when no meter config is stored or when the viewed count has reached the count
     * of the last paymeter_config entry. Returns false below that total or when the config fails
     * to parse. With counts [3,5], 5 viewed gives true and 4 gives false. As a side effect, it
     * zeroes the stored count when the month changes.
     */
    public static boolean isPayMeterEnabled(Context context) {
        // Fail-Safe: Let user access the content.
        boolean result = true;

        try {
            ConfigPrefs.AppPrefs appPrefs = new ConfigPrefs.AppPrefs(context);
            String configString = appPrefs.getPayMeterConfig();
            if (configString == null || configString.length() == 0) {
                // If StoryViewConfiguration string is not available in AppPrefs
                // just let user view all the stories
                return result;
            }

            ConfigPrefs.UserPrefs prefs = new ConfigPrefs.UserPrefs(context);
            int freeViewedCount = prefs.getFreeStoryViewedCount();
            int month = prefs.getLastFreeStoryViewedInMonth();
            int currentMonth = Calendar.getInstance().get(Calendar.MONTH);
            // A stored month that differs from the current Calendar.MONTH starts a new period, so
            // the count is zeroed and saved together with the new month.
            if (month != currentMonth) {
                freeViewedCount = 0;
                prefs.setFreeStoryViewedCount(freeViewedCount);
                prefs.setLastFreeStoryViewedInMonth(currentMonth);
            }

            JSONObject jObject = new JSONObject(configString);
            JSONArray initialConfig = jObject.getJSONArray("paymeter_config");
            int totalFreeCount = initialConfig.getJSONObject(
                    initialConfig.length() - 1).getInt(
                    "count");

            if (freeViewedCount >= totalFreeCount) {
                return result;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

        return false;
    }

    /**
     *
     * @param callerActivity
     * @return true if overlay was actually shown to user. false otherwise
     */
    public static boolean showOverlayIfRequired(Activity callerActivity, ContentTable.ContentItem storyItem) {
        // When an overlay is already up, returns true without launching another, so the caller
        // still treats the content as blocked.
        try {
            if (isShowing)
                return true;

            if (Subscription.getStatus(callerActivity, storyItem) == Subscription.Status.SL_SUBSCRIBED) {
                /*
                 * If SL_SUBSCRIBED, then don't show paymeter. It may be
                 * Free/Paid content and showing / handling that is client's
                 * responsibility
                 */
                return false;
            }

            // Fail-Safe: Let user access the content if StoryViewConfiguration
            // string is unavilable
            ConfigPrefs.AppPrefs appPrefs = new ConfigPrefs.AppPrefs(callerActivity);
            String configString = appPrefs.getPayMeterConfig();
            // With no config there is no meter: the content opens and the count is not
            // incremented.
            if (configString == null || configString.length() == 0) {
                return false;
            }

            ConfigPrefs.UserPrefs prefs = new ConfigPrefs.UserPrefs(callerActivity);
            int freeViewedCount = prefs.getFreeStoryViewedCount();
            int month = prefs.getLastFreeStoryViewedInMonth();
            int currentMonth = Calendar.getInstance().get(Calendar.MONTH);
            if (month != currentMonth) {
                freeViewedCount = 0;
                prefs.setFreeStoryViewedCount(freeViewedCount);
                prefs.setLastFreeStoryViewedInMonth(currentMonth);
            }

            JSONObject jObject = new JSONObject(configString);
            JSONArray initialConfig = jObject.getJSONArray("paymeter_config");
            int configurationCount = initialConfig.length();
            int totalFreeCount = initialConfig.getJSONObject(configurationCount - 1).getInt(
                    "count");
            boolean preventViewingContent = false;
            // Each config entry is a step. The overlay fires on the view just before a step's
            // count, or on any view at or past the last step. With counts [3,5]: viewed 2 matches
            // 3, viewed 4 matches 5, viewed 7 matches the last entry, and viewed 0 matches
            // nothing, so the content opens. Null entries are skipped and the first match wins.
            for (int i = 0; i < configurationCount; i++) {
                if (initialConfig.isNull(i))
                    continue;
                JSONObject jObj = initialConfig.getJSONObject(i);
                int viewCount = jObj.getInt("count");
                if ((freeViewedCount == viewCount - 1) || ((i == configurationCount - 1) && (freeViewedCount >= viewCount))) {
                    /*
                     * We have found our next overlay. Whether it is our last
                     * overlay or not
                     */
                    String overlayUrl = jObj.optString("overlay_url");
                    String message = jObj.optString("message");

                    Intent intent = new Intent(callerActivity, PayMeterOverlay.class);
                    // Passes the step's count, not the stored count, so the default message reads
                    // "3 of 5" when the overlay fires on the third view.
                    intent.putExtra("FreeViewedCount", viewCount);
                    intent.putExtra("TotalFreeCount", totalFreeCount);
                    intent.putExtra("OverlayUrl", overlayUrl);
                    intent.putExtra("Message", message);
                    callerActivity.startActivityForResult(intent, PAYMETER_REQUEST);
                    preventViewingContent = true;
                    break;
                }
            }
            // The count rises on every call that gets past the subscription and config checks,
            // whether or not an overlay was started. After viewed 4 matches step 5, the stored
            // count becomes 5, which finish then finds equal to TotalFreeCount.
            freeViewedCount++;
            prefs.setFreeStoryViewedCount(freeViewedCount);
            prefs.setLastFreeStoryViewedInMonth(currentMonth);

            return preventViewingContent;

        } catch (JSONException e) {
            // Let user access the content.
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Runs when the activity handles the configuration change itself. The layout is rebuilt in
        // place, the message text is copied across, and both buttons are rebound, since the new
        // views have no listeners.
        if (isShowing) {
            // Recreate the overlay layout, keeping the current message
            TextView txtMsg = (TextView) findViewById(R.id.message);
            String msg = (String) txtMsg.getText();
            setContentView(R.layout.paymeter_overlay);
            findViewById(R.id.cancel).setOnClickListener(this);
            findViewById(R.id.login).setOnClickListener(this);
            TextView txtMsg1 = (TextView) findViewById(R.id.message);
            txtMsg1.setText(msg);
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.cancel) {
            setResult(Activity.RESULT_CANCELED);
            finish();
        } else if (viewId == R.id.login) {
            // Opens the login screen; whatever result it returns becomes this overlay's result
            // through onActivityResult.
            Intent intent = new Intent(this, Settings.class);
            intent.putExtra("CallerActivity", PayMeterOverlay.class);
            startActivityForResult(intent, LOGIN_REQUEST);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any returning request ends the overlay with the child's result code.
        setResult(resultCode);
        finish();
    }

    @Override
    public void finish() {
        ConfigPrefs.UserPrefs prefs = new ConfigPrefs.UserPrefs(this);
        int freeViewedCount = prefs.getFreeStoryViewedCount();
        // Runs on every exit path, including cancel and back, and overrides the result set there.
        // With TotalFreeCount 5 and a stored count of 5, the caller gets RESULT_ALL_FREE_USED
        // instead of RESULT_CANCELED. Only equality is tested, so a stored count past the total
        // keeps the earlier result.
        if (mTotalFreeCount == freeViewedCount) {
            setResult(RESULT_ALL_FREE_USED);
        }
        // Cleared here so the next showOverlayIfRequired call can launch a new overlay.
        isShowing = false;
        super.finish();
    }

    @Override
    public void onBackPressed() {
        // Back ends the overlay the same way as the cancel button.
        setResult(Activity.RESULT_CANCELED);
        finish();
    }
}
