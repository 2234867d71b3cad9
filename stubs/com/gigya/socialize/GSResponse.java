// Stand-in for the Gigya socialize SDK (not served by any registry): a method's answer (data and error code).
package com.gigya.socialize;

public class GSResponse {
	private final GSObject mData;
	private final int mErrorCode;

	public GSResponse(GSObject data, int errorCode) {
		mData = data;
		mErrorCode = errorCode;
	}

	public GSObject getData() {
		return mData;
	}

	public int getErrorCode() {
		return mErrorCode;
	}
}
