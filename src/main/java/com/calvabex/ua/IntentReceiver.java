/*
 * Receives push library callbacks. Registration events and incoming pushes are only logged. A
 * tapped notification that carries a "whizurl" extra opens that story: if no MFActivity is counted
 * as visible, the URL goes to SplashScreen in a new task. Otherwise a worker thread expands the
 * URL, loads the default section's contents and opens StoryView at the matching item.
 */
package com.calvabex.ua;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.urbanairship.UAirship;
import com.urbanairship.push.BaseIntentReceiver;
import com.urbanairship.push.PushMessage;
import com.calvabex.activity.MFActivity;
import com.calvabex.activity.SplashScreen;
import com.calvabex.activity.StoryView;
import com.calvabex.database.ContentTable;
import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.Utils;

import java.util.Vector;

public class IntentReceiver extends BaseIntentReceiver {

    private static final String TAG = "Push";


    @Override
    protected void onChannelRegistrationSucceeded(Context context, String channelId) {
        Log.i(TAG, "Channel registration updated. Channel Id: " + channelId);
    }

    @Override
    protected void onChannelRegistrationFailed(Context context) {
        Log.i(TAG, "Channel registration failed.");
    }

    @Override
    protected void onPushReceived(Context context, PushMessage message, int notificationId) {
        Log.i(TAG, "Received push notification. Alert: " + message.getAlert() + ". Notification ID: " + notificationId);
    }

    @Override
    protected void onBackgroundPushReceived(Context context, PushMessage message) {

        Log.i(TAG, "Received background push message: " + message);
    }

    @Override
    protected boolean onNotificationOpened(Context context, PushMessage message, int notificationId) {
        // The story URL is a string extra named "whizurl" in the push payload; a payload without
        // it gives null and skips story handling.
        String storyUrl = message.getPushBundle().getString("whizurl");
        if(storyUrl != null) {
            Log.i(TAG, "User clicked notification. Alert: " + message.getAlert() + " Url: " + storyUrl);
            handleNotificationOpened(context, storyUrl);
        } else {

            Log.i(TAG, "User clicked notification. Alert: " + message.getAlert());
        }
        // Without a URL, false leaves the library to launch the app.
        return storyUrl != null;
    }


    @Override
    protected boolean onNotificationActionOpened(Context context, PushMessage message, int notificationId, String buttonId, boolean isForeground) {
        Log.i(TAG, "User clicked notification button. Button ID: " + buttonId + " Alert: " + message.getAlert());
        // Returning true, like the URL case above, reports the button tap as handled, so the
        // library does not launch the app for it.
        return true;
    }


    private void handleNotificationOpened(final Context context, final String storyUrl) {
        try {
            // A zero count is taken as the app not being on screen, so the story cannot be shown
            // in place and the app is started through its splash screen instead.
            if(MFActivity.getVisibilityCount() == 0) {
                Intent launch = new Intent(Intent.ACTION_MAIN);
                launch.setClass(UAirship.getApplicationContext(), SplashScreen.class);
                // storyUrl is non-null here, but an empty string leaves the StoryURL extra off;
                // PushNotification is always set so the launched screen can tell it came from a
                // tap.
                if (!TextUtils.isEmpty(storyUrl)) {
                    launch.putExtra("StoryURL", storyUrl);
                }
                launch.putExtra("PushNotification", true);
                // NEW_TASK is required because the start comes from the application context, not
                // from an Activity.
                launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                UAirship.getApplicationContext().startActivity(launch);
            } else {

                Log.e("PUSH", "Already Running "+storyUrl);
                // URL expansion and the section fetch run on a new thread so this callback returns
                // at once; any failure there is caught and only printed.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                            try{
                                Log.e("PUSH", "Running new thread");
                                String expandedStoryUrl = null;
                                expandedStoryUrl = Utils.getExpandedBitlyURL(context, storyUrl);
                                if (!TextUtils.isEmpty(expandedStoryUrl)) {
                                    SectionHandler.NewsSection defaultSection = SectionHandler.getDefaultSection();
                                    // If sections were never loaded in this process, initialising
                                    // them first gives a default section to search.
                                    if (defaultSection == null) {
                                        SectionHandler.initSections(MFApp.getMFAppContext(), null);
                                        defaultSection = SectionHandler.getDefaultSection();
                                    }
                                    Vector<ContentTable.ContentItem> contentList =
                                            NetworkHelper.getSectionContents(MFApp.getMFAppContext(),
                                                    defaultSection, false);
                                    if (contentList != null) {
                                        for (int i = 0; i < contentList.size(); i++) {
                                            // Items are matched by exact equality with the
                                            // expanded URL, so a story outside the default
                                            // section's list, or a null list, opens nothing; only
                                            // the first match is used.
                                            if (contentList.get(i).getUri().equals(expandedStoryUrl)) {
                                                // The list and section are handed over through
                                                // StoryView's static fields, set before the start so
                                                // that ContentIdPosition i indexes into this same
                                                // list.
                                                StoryView.mContentList = contentList;
                                                StoryView.mSection = defaultSection;
                                                Intent storyIntent = new Intent(context, StoryView.class);
                                                storyIntent.putExtra("ContentIdPosition", i);
                                                storyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                UAirship.getApplicationContext().startActivity(storyIntent);
                                                break;
                                            }
                                        }
                                    }
                                }
                            }catch(Exception e){
                                e.printStackTrace();
                            }

                    }
                }).start();
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

}
