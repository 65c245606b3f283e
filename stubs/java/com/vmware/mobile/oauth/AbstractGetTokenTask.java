// Stand-in for the sign-in service's token task (com.vmware.mobile.oauth is not served): fetches an
// access token off the main thread and hands it to the listener on the main thread, null when there is
// none (the callers then take their path without a token: CacheManager's cloud backup keeps a local copy).
package com.vmware.mobile.oauth;

import android.os.AsyncTask;
import android.util.Log;

public abstract class AbstractGetTokenTask extends AsyncTask<Void, Void, String> {
	private static final String TAG = "GetTokenTask";

	public interface OAuthTokenListener {
		void onSuccess(String token);
	}

	private final OAuthTokenListener mListener;

	protected AbstractGetTokenTask(OAuthTokenListener listener) {
		mListener = listener;
	}

	/** The token of the signed-in user, or null when nobody is signed in. */
	protected abstract String fetchToken() throws Exception;

	@Override
	protected String doInBackground(Void... params) {
		try {
			return fetchToken();
		} catch (Exception ex) {
			Log.e(TAG, "Unable to get a token", ex);
			return null;
		}
	}

	@Override
	protected void onPostExecute(String token) {
		if (token == null || token.length() == 0) {
			Log.w(TAG, "No token: not signed in");
		}
		mListener.onSuccess(token);
	}
}
