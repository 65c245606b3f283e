// Stand-in for Google Play services (common.api): names an API a GoogleApiClient is built for
// (only Wearable.API exists here).
package com.google.android.gms.common.api;

public final class Api {
	private final String mName;

	public Api(String name) {
		mName = name;
	}

	@Override
	public String toString() {
		return mName;
	}
}
