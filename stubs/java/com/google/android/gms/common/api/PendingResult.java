// Stand-in for Google Play services (common.api): the result of a data layer call, either waited
// for (await, off the main thread) or handed to a callback on the main thread.
package com.google.android.gms.common.api;

public interface PendingResult<R> {
	R await();

	void setResultCallback(ResultCallback<R> callback);
}
