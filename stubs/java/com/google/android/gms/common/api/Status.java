// Stand-in for Google Play services (common.api): status of a data layer call; code 0 is success,
// anything else a failure.
package com.google.android.gms.common.api;

public final class Status {
	private final int mStatusCode;
	private final String mMessage;

	public Status(int statusCode, String message) {
		mStatusCode = statusCode;
		mMessage = message;
	}

	public int getStatusCode() {
		return mStatusCode;
	}

	public boolean isSuccess() {
		// Only code 0 succeeds here; the library also treats negative codes as success.
		return mStatusCode == 0;
	}

	@Override
	public String toString() {
		return "Status{statusCode=" + mStatusCode + (mMessage == null ? "" : ", message=" + mMessage) + "}";
	}
}
