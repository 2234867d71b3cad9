// Stand-in for the Gigya socialize SDK (not served by any registry): receives the events of the social login screen.
package com.gigya.socialize.android.event;

import com.gigya.socialize.GSObject;
import com.gigya.socialize.GSResponse;

public interface GSLoginUIListener {
	void onLoad(Object context);
	void onLogin(String provider, GSObject user, Object context);
	void onError(GSResponse response, Object context);
	void onClose(boolean canceled, Object context);
}
