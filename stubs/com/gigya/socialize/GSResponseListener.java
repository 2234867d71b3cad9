// Stand-in for the Gigya socialize SDK (not served by any registry): receives a method's answer.
package com.gigya.socialize;

public interface GSResponseListener {
	void onGSResponse(String methodName, GSResponse response, Object context);
}
