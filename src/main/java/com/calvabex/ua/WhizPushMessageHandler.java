/*
 * Turns each incoming push intent into a system notification. onHandleIntent reads the "message"
 * and "whizurl" extras, calls showNotification only when a message is present, and then releases
 * the wake lock that WhizPushReceiver took. showNotification checks the push, sound and vibration
 * settings held by WhizInterface. It picks a launch target: the splash screen when MFActivity's
 * visibility count is zero, the story in the default section whose URI equals the push URL, or a
 * bare intent. It then posts the notification under a new message id.
 */
package com.calvabex.ua;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.calvabex.activity.MFActivity;
import com.calvabex.activity.SplashScreen;
import com.calvabex.activity.StoryView;
import com.calvabex.database.ContentTable;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.Utils;

import java.util.List;
import java.util.Vector;

public class WhizPushMessageHandler extends IntentService {
	/**
	 * Static list shared with StoryView; it is set only when a section item's URI matches the push
	 * URL and otherwise keeps its earlier value.
	 */
	public static List<ContentTable.ContentItem> mContentList = null;
    private final String LOG_TAG  = this.getClass().getSimpleName();
	String mes;
	public WhizPushMessageHandler() {
		super("WhizPushMessageHandler");
        Utils.log(LOG_TAG, "WhizPushMessageHandler");
	}
	@Override
	public void onCreate() {
		super.onCreate();
        Utils.log(LOG_TAG, "onCreate");
	}
	// Generate and post notification with the latest
	// intent received from WhizPushReceiver.
	private void showNotification(String message, String whizPushURL) {
        Utils.log(LOG_TAG, "Received notification");
        Utils.log(LOG_TAG, message == null?"":message);
		Intent notificationIntent = null;
        if(WhizInterface.isEnablePush()) {
            Utils.log(LOG_TAG, "creating notification");
            Log.e(LOG_TAG, "Received Push");
            Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.app_icon);
            // isEnablePush has already required WhizInterface to be started, so this is not -1.
            // The same id serves as the notification id and the PendingIntent request code.
            int messageId = WhizInterface.getNextMessageId();
            	// With a zero visibility count the tap opens the splash screen, so the app starts
            	// from its entry point instead of opening a story.
            	if(MFActivity.getVisibilityCount()==0){
            		notificationIntent = new Intent(this, SplashScreen.class);
            		notificationIntent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
            	}else{
            		if(!TextUtils.isEmpty(whizPushURL)){
            			SectionHandler.NewsSection curSection = SectionHandler.getDefaultSection();
            			// onHandleIntent runs on the IntentService worker thread, so this lookup
            			// may block without holding up the UI.
            			Vector<ContentTable.ContentItem> contentList = NetworkHelper.getSectionContents(this, curSection, false);
            			if(contentList != null){
            				for(int index=0; index < contentList.size();index++){
            					ContentTable.ContentItem item = contentList.get(index);
            					// The first exact URI match wins. Its index becomes
            					// ContentIdPosition, which points into the same list handed to
            					// StoryView through its static fields.
            					if(item.getUri().equals(whizPushURL)){
            						notificationIntent = new Intent(this,StoryView.class);
            						mContentList = contentList;
            						StoryView.mContentList = contentList;
            						StoryView.mSection = curSection;
                                    notificationIntent.putExtra("ContentIdPosition", index);
                                    notificationIntent.putExtra("isLaunchedFromUA", true);
                                    notificationIntent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
            						break;
            					}
            				}
            			}
            		}
            		// The visibility count is read again here, so it may have dropped to zero
            		// since the first check.
            		if(notificationIntent==null && MFActivity.getVisibilityCount()==0){
            			notificationIntent = new Intent(this, SplashScreen.class);
            			notificationIntent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
            		}else if(notificationIntent == null){
            			// An intent with no target is used when the visibility count is non-zero
            			// and no story matched the URL.
            			notificationIntent = new Intent();
                	}
            	}
            // These extras are added to whichever intent was chosen above.
            notificationIntent.putExtra("PushNotification", true);
			if(!TextUtils.isEmpty(whizPushURL)){
				notificationIntent.putExtra("WhizStoryUrl", whizPushURL);
				Log.e(LOG_TAG, "whizUrl: " + whizPushURL);
			}else{
				Log.e(LOG_TAG, "whizUrl: " + "NONE");
			}
            notificationIntent.putExtra("NotificationId", messageId);
            // The request code is the message id, so each notification keeps a PendingIntent, and
            // extras, of its own.
            PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 
                    messageId, notificationIntent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
            
            NotificationCompat.Builder mBuilder =
            		    new NotificationCompat.Builder(this);
            	mBuilder.setSmallIcon(R.drawable.ic_stat_name);
            	mBuilder.setLargeIcon(bm);
            	mBuilder.setContentTitle(getResources().getString(R.string.appName));
            	mBuilder.setContentText(message);
            	mBuilder.setContentIntent(contentIntent);

            	Notification notification = mBuilder.build();

        		// The sound and vibration settings count as enabled unless the stored value equals
        		// the disabled one.
        		if(WhizInterface.isEnableSound()) {
            		notification.defaults |= Notification.DEFAULT_SOUND;
        		}
        		
            	if(WhizInterface.isEnableVibration()) {
            		notification.defaults |= Notification.DEFAULT_VIBRATE;
        		}
            	
            	notification.defaults |= Notification.DEFAULT_LIGHTS;
            	notification.flags |= Notification.FLAG_SHOW_LIGHTS;
            	notification.flags |= Notification.FLAG_AUTO_CANCEL;
            	
            	NotificationManager mNotifyMgr =
            	        (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
 
            	// Each call gets a fresh id, so a new push adds a separate notification instead of
            	// replacing the previous one.
            	mNotifyMgr.notify(messageId, notification);
		}
	}
	@Override
	protected void onHandleIntent(Intent intent) {
        Utils.log(LOG_TAG, "onHandleIntent");
		Bundle extras = intent.getExtras();	
		String message = extras.getString("message");
		String whizPushURL = extras.getString("whizurl");
		
		// A push without a message posts nothing, but the wake lock below is still released.
		if(message != null){
			showNotification(message, whizPushURL);
		}
		// Release the wake lock taken by WhizPushReceiver
		WhizPushReceiver.completeWakefulIntent(intent);
	}
}
