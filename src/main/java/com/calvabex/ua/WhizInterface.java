package com.calvabex.ua;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.ConfigPrefs;
import com.calvabex.utils.PlayServices;
import com.calvabex.utils.Utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.Set;

/**
 *
 * Interface implementation to whiz services
 */
public class WhizInterface {
	
	/**
	 * Every method below is static, so the stored application and the flags are shared by all
	 * callers for the whole process.
	 */
	private static final String LOG_TAG = "Whiz Push";

	
	
	// Used to avoid multiple connection events
	private static boolean initialized = false;
	private static boolean connectionStarted = false;
	/**
	 * Set by startUp before any other check; every preference getter and setter is a no-op or
	 * returns false or -1 until it is true.
	 */
	private static boolean started = false;
    private static Application mApplication = null;
    private static String gcmToken = null;
    
    
    /**
     * Backoff bounds in milliseconds; getNextSleep doubles from here, so the first wait is 2000 ms
     * and the cap of 300000 ms is reached after eight failures.
     */
    private static long START_SLEEP = 1000; // 1 sec
    private static long MAX_SLEEP = 300000; // 5 mins
    
    
	
	
	/**
	 * Enable or disable Push Reception on this device
	 *
	 * e.g. their schedule changes and they no longer wish to see push notifications
	 */
	public static void setPushEnabled(boolean enablePush) {
		// Calls made before startUp are silently dropped, since mApplication may still be null.
		if(started) {
			if(enablePush)
				(new ConfigPrefs.UserPrefs(mApplication)).setWhizPushEnabled(mApplication.getResources().getInteger(R.integer.pushEnabled));
			else
				(new ConfigPrefs.UserPrefs(mApplication)).setWhizPushEnabled(mApplication.getResources().getInteger(R.integer.pushDisabled));
		}
	}
	
	
	/**
	 * Check whether push has been enabled by the user.
	 * @return boolean true if push is enabled.
	 */
	public static boolean isEnablePush() {
		if(started) {
			int pref = new ConfigPrefs.UserPrefs(mApplication).getWhizPushEnabled();
			// A stored value matching neither resource integer falls through to false, so push is
			// off unless explicitly enabled.
			if(pref == mApplication.getResources().getInteger(R.integer.pushEnabled))
				return true;
			else if(pref == mApplication.getResources().getInteger(R.integer.pushDisabled))
				return false;
		}
		return false;
	}
	
	
	/**
	 * Set the channel tags.
	 * Not used by this app.
	 *
	 * @param channelTags
	 */
	public static void setTags(Set<String> channelTags) {
	}
	
	
	/**
	 * Check if notification sounds are enabled
	 * 
	 * @return true if user has not disabled sound notification
	 */
	public static boolean isEnableSound() {
		// Unlike isEnablePush, an unknown stored value means enabled here; only the not-started
		// case returns false.
		if(started) {
			int pref = new ConfigPrefs.UserPrefs(mApplication).getWhizPushSoundEnabled();
			if(pref == mApplication.getResources().getInteger(R.integer.pushEnabled))
				return true;
			else if(pref == mApplication.getResources().getInteger(R.integer.pushDisabled))
				return false;
			// Default is enabled
			else
				return true;
		}
		return false;
	}
	
	/**
	 * Check if notification vibrate is enabled
	 * 
	 * @return true if user has not disabled vibration notification
	 */
	public static boolean isEnableVibration() {
		if(started) {
			int pref = new ConfigPrefs.UserPrefs(mApplication).getWhizPushVibrationEnabled();
			if(pref == mApplication.getResources().getInteger(R.integer.pushEnabled))
				return true;
			else if(pref == mApplication.getResources().getInteger(R.integer.pushDisabled))
				return false;
			// Default is enabled
			else
				return true;
		}
		return false;
	}
	
	
	/**
	 * Turn sound notifications on or off
	 * 
	 * @param enableSound true: enable sound, false: disable sound
	 */
	public static void enableSound(boolean enableSound) {
		if(started) {
			if(enableSound)
				(new ConfigPrefs.UserPrefs(mApplication)).setWhizPushSoundEnabled(mApplication.getResources().getInteger(R.integer.pushEnabled));
			else
				(new ConfigPrefs.UserPrefs(mApplication)).setWhizPushSoundEnabled(mApplication.getResources().getInteger(R.integer.pushDisabled));
		}
	}
	
	
	/**
	 * Turn vibration notifications on or off
	 * 
	 * @param enableVibration true: enable vibration, false: disable vibration
	 */
	public static void enableVibration(boolean enableVibration) {
		if(started) {

			if(enableVibration)
				(new ConfigPrefs.UserPrefs(mApplication)).setWhizPushVibrationEnabled(mApplication.getResources().getInteger(R.integer.pushEnabled));
			else
				(new ConfigPrefs.UserPrefs(mApplication)).setWhizPushVibrationEnabled(mApplication.getResources().getInteger(R.integer.pushDisabled));
		}
	}
	
	/**
	 * Loads the Interface
	 *
	 * @param	application		Application pointer
	 */
	public static void startUp(Application application) {
    	// The application is replaced on every call, even when startup has already run.
    	mApplication = application;
		
		// Make sure we are only starting once
		if(!started) {
			// Set before the Play Services check, so a device without Play Services is still
			// marked started and the preference methods keep working.
			started = true;
			// No play services, no gcm
			if(!PlayServices.available(mApplication)) {
				Log.e(LOG_TAG, "No Play Services");
				return;
			}
			
			// kick off a background thread that will check pubId, register to gcm, register on whiz servers
			connectServers(true);
		}
	}
	

	


	/**
	 * Get next message id
	 * 
	 * @return next message id, -1: error
	 */
	public static int getNextMessageId() {
		// Not started yet
		if(!started)
			return -1;
		
		// A negative stored id restarts the sequence at 1; the value returned is the one read, and
		// the stored value moves one past it.
		int msgId = new ConfigPrefs.UserPrefs(mApplication).getWhizPushId();
		
		if(msgId < 0)
			msgId = 1;
		// increment id
		(new ConfigPrefs.UserPrefs(mApplication)).setWhizPushId(msgId+ 1);
		
		
		return msgId;
	}
	
	
	/**
	 * Example: 0 or a negative value gives 2000, then 4000, 8000, and so on up to 300000.
	 */
	static long getNextSleep(long lastSleep) {
		// Initial sleep
		if(lastSleep <= 0)
			lastSleep = START_SLEEP;
		
		// Double the last sleep
		lastSleep = 2 * lastSleep;
		
		if(lastSleep > MAX_SLEEP)
			lastSleep = MAX_SLEEP;
		
		return lastSleep;
	}
	

	// This method handles communications
	// with GCM server and must be run in a thread other than main thread
	static void connectToGcm(String senderId) {
		// Negative so the first call to getNextSleep starts from START_SLEEP.
		long sleep = -1;
		
		// We are in a thread, so sleep and try again if registration fails
		for(;;) {
			sleep = getNextSleep(sleep);
			
			// With no network the attempt is skipped but the wait still doubles, so an offline
			// device reaches the five-minute cap.
			if(NetworkHelper.isNetworkConnected(mApplication, false)) {
	            try {
	                InstanceID instanceId = InstanceID.getInstance(mApplication);
	                gcmToken = instanceId.getToken(senderId, "GCM");

	                // A null token counts as a failure and is retried after the sleep.
	                if(gcmToken != null) {
	                	Log.i(LOG_TAG, "Channel Id: " + gcmToken);
	                	
	                	return;
	                }
	            }
	            catch(Exception e) {
	                // Log the exception and continue on
	                Log.e(LOG_TAG, "connectToGcm failed: " + e.getMessage());
	            }
			}
			
			Log.i(LOG_TAG, "GCM registration failed, sleeping " + sleep/1000 + " seconds");
			
			// Try again later
            try {
            	// An interrupt only ends the current wait early; the loop keeps retrying until a
            	// token is obtained.
            	Thread.sleep(sleep);
            }
            catch(InterruptedException e) {
            }
		}
	}
	

	// This method handles communications
	// with Whiz server and must be run in a thread other than main thread
	static void registerWhizServer(String whizUrl, String pubId, String senderId) {
		
		OutputStreamWriter wr = null;
		BufferedReader reader = null;

    	String lastError = "";
		long sleep = -1;
		
        // Sent as the body in the order token;pubId;senderId. If the token is null it is written
        // as the text "null".
        String data = gcmToken + ";" + pubId + ";" + senderId;
        Log.i(LOG_TAG, data);
		
		// We are in a thread, so sleep and try again if registration fails
		for(;;) {
			sleep = getNextSleep(sleep);
			
			if(NetworkHelper.isNetworkConnected(mApplication, false)) {
				// Send the data
		        try {
		            // Defined URL  where to send data
		            URL url = new URL(whizUrl);

		            // Send POST data request

		            URLConnection conn = url.openConnection();
		            // Enabling output makes the request a POST. Reading the response is what
		            // completes the exchange; the response body itself is discarded.
		            conn.setDoOutput(true);
		            wr = new OutputStreamWriter(conn.getOutputStream());
		            wr.write(data);
		            wr.flush();

		            // Get the server response
			            
		            reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
		            StringBuilder sb = new StringBuilder();
		            String line = null;

		             // Read Server Response
		            while((line = reader.readLine()) != null) {
		                    // Append server response in string
		            	sb.append(line + "\n");
		            }
		            
		            // Any response that reads without an exception counts as success, whatever the
		            // content.
		            Log.i(LOG_TAG, "Whiz Server Registered");
		            return;
		        }
		        catch(Exception e) {
		        	lastError = e.getMessage();
		        	
		        	Log.e(LOG_TAG, "registerWhizServer failed: " + lastError);
		        }
		        finally {
		        	// Only the reader is closed here; the writer is left to the connection.
		        	if(reader != null) {
			        	try {
			        		reader.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
		        	}
		        }
			}
	        
			Log.e(LOG_TAG, "Whiz server registration failed, sleeping " + sleep/1000 + " seconds");
            
			// Try again later
            try {
            	Thread.sleep(sleep);
            }
            catch(Exception e) {
            }
		}
	}
	
	
	// Starts a server connection unless one has already been started
	public static void sendConnection() {
		connectServers(false);
	}
	
	
	/**
	 * A start call is skipped once initialized, but any call is skipped while a connection thread
	 * has already been launched.
	 */
	private static void connectServers(boolean start) {
		// only initialize if not already done
		if((start && initialized) || connectionStarted)
			return;
		
		if(start) {
			String storedGcmToken = new ConfigPrefs.AppPrefs(mApplication).getWhizGcmKey();
			// A stored token means an earlier registration finished, so the data is marked ready
			// without contacting either server.
			if(storedGcmToken != null && !storedGcmToken.contentEquals("")) {
            	PushNotificationData.setReady();
				initialized = true;
				return;
			}
		}
		
		// only happens once during app life
		connectionStarted = true;
		
       
        // kick off a background thread that will send two asynchronous posts to different servers
		new Thread(new Runnable() {
		     // Runs off the main thread because connectToGcm and registerWhizServer block and loop
		     // until they succeed.
		     public void run() {
	                String whUrl = mApplication.getResources().getString(R.string.whizPushUrl);
	                // Reads a string resource through an integer resource id.
	                String pubId = mApplication.getResources().getString(R.integer.pubId);
	                String senderID = mApplication.getResources().getString(R.string.whizGcmSender);
	                
	                // Missing configuration ends the thread quietly. connectionStarted stays true,
	                // so no later call will try again.
	                if(senderID == null || senderID.length() == 0)
	                	return;
	                
	                if(pubId == null || pubId.length() == 0)
	                	return;
	                
	                if(whUrl == null || whUrl.length() == 0)
	                	return;

	                // The cached token is loaded first; connectToGcm then overwrites it with a
	                // fresh one.
	                gcmToken = new ConfigPrefs.AppPrefs(mApplication).getWhizGcmKey();
	                
	                // get channel token from GCM.
	                // this call will block until registered, which is why we run on a separate thread
	        		connectToGcm(senderID);
	        		
	        		// Register with Whiz server
	        		registerWhizServer(whUrl, pubId, senderID);
	        			
	        		// Only reached after both registrations succeed; the token and app version are
	        		// stored after this, so they are persisted only on a complete registration.
	        		PushNotificationData.setReady();
	        		
	        		// All data posted, store off tokens
	        		(new ConfigPrefs.AppPrefs(mApplication)).setWhizPushVersion(Utils.getAppVersionCode(mApplication));
	        		(new ConfigPrefs.AppPrefs(mApplication)).setWhizGcmKey(gcmToken);

	        		initialized = true;
		     }
		 }).start();
	}
	
	
	/**
	 * Analytics start hook; currently does nothing
	 * 
	 * @param currActivity	Calling Activity
	 */
	public static void startAnalytics(Activity currActivity) {
	}
	
	
	/**
	 * Analytics stop hook; currently does nothing
	 * 
	 * @param currActivity	Calling Activity
	 */
	public static void stopAnalytics(Activity currActivity) {
	}
}
