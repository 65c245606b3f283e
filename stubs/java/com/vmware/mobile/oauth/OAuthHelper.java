// Stand-in for the sign-in service (com.vmware.mobile.oauth is not served). The service that signs
// the user in is not here, so this stand-in mints nothing: the access token is the one provisioned for
// this app under the setting TOKEN_KEY (by whoever runs it against a cloud file box). Without it
// the listener gets no token, as after a sign-in that did not happen.
package com.vmware.mobile.oauth;

import android.content.Context;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

public final class OAuthHelper {
	public static final String TOKEN_KEY = "oauth.token";

	private OAuthHelper() {
	}

	public static void getOAuthToken(Context ctx, AbstractGetTokenTask.OAuthTokenListener listener) {
		new ProvisionedTokenTask(ctx.getApplicationContext(), listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private static final class ProvisionedTokenTask extends AbstractGetTokenTask {
		private final Context mContext;

		ProvisionedTokenTask(Context ctx, OAuthTokenListener listener) {
			super(listener);
			mContext = ctx;
		}

		@Override
		protected String fetchToken() {
			return PreferenceManager.getDefaultSharedPreferences(mContext).getString(TOKEN_KEY, null);
		}
	}
}
