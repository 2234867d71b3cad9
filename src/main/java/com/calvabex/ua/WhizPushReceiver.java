/*
 * Receives push broadcasts and points the same intent, with its extras, at WhizPushMessageHandler.
 * startWakefulService holds a wake lock until the handler calls completeWakefulIntent.
 */
package com.calvabex.ua;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.calvabex.utils.Utils;

public class WhizPushReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
        Utils.log(getClass().getSimpleName(), "onReceive");
        
    	ComponentName comp = new ComponentName(context.getPackageName(), 
    			WhizPushMessageHandler.class.getName());
        // Start the service, keeping the device awake while it is launching.
        startWakefulService(context, (intent.setComponent(comp)));
        setResultCode(Activity.RESULT_OK);
	}

}
