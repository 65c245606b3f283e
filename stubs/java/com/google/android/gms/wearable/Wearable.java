// Stand-in for Google Play services (wearable): entry points of the data layer, which here is the
// in-process DataLayer linking this app's phone end and watch end.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;

public final class Wearable {
	public static final Api API = new Api("Wearable.API");

	public static final DataApi DataApi = DataLayer.INSTANCE.dataApi;
	public static final MessageApi MessageApi = DataLayer.INSTANCE.messageApi;
	public static final NodeApi NodeApi = DataLayer.INSTANCE.nodeApi;

	private Wearable() {
	}
}
