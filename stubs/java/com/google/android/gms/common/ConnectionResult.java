// Stand-in for Google Play services (common): the outcome of connecting a GoogleApiClient. The data
// layer it connects to is the in-process stand-in (see wearable/DataLayer), so only success and
// failure are told apart.
package com.google.android.gms.common;

public final class ConnectionResult {
	public static final int SUCCESS = 0;

	private final int mErrorCode;

	public ConnectionResult(int errorCode) {
		mErrorCode = errorCode;
	}

	public boolean isSuccess() {
		return mErrorCode == SUCCESS;
	}

	@Override
	public String toString() {
		return "ConnectionResult{errorCode=" + mErrorCode + "}";
	}
}
