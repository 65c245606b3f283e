/*
 * Base activity extended by the app's screens. onCreate creates a main-thread Handler and installs
 * an uncaught-exception handler, and onResume and onPause track whether the screen is on top. Back
 * and home presses go through the overridable onBackKey and onHome hooks. postOk and postFailed
 * post onOk or onFailed to the Handler, and onFailed shows the message saved by showError only
 * while the screen is on top. startRefresh runs an AsyncRefreshTask that calls preRefresh,
 * backgroundRefresh and postRefresh in order, with the working flag and its toast marking the busy
 * period.
 */
package com.vmware.mobile.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.Toast;

import com.vmware.beacon.R;
import com.vmware.mobile.db.DBHelper;
import com.vmware.mobile.helper.GlobalHelper;
import com.vmware.mobile.helper.ViewHelper;
import com.vmware.mobile.share.Logger;
import com.vmware.mobile.share.base.StringUtil;
import com.vmware.mobile.share.base.Util;
import com.vmware.mobile.thread.CustomExceptionHandler;

public class BaseActivity extends Activity implements SearchView.OnQueryTextListener {
	private static Logger _Logger = Logger.getLogger(BaseActivity.class);

	/**
	 * Created in onCreate on the main thread, so every post method runs its task on the UI thread;
	 * posting before onCreate would hit a null handler.
	 */
	private Handler _Handler;
	/**
	 * Written by showError or a failed refresh and read by onFailed, which shows it only when
	 * non-empty.
	 */
	private String _LastErrorMessage;
	private Toast _Toast;
	private Menu _Menu;
	/**
	 * Guards startWorking against repeat toasts; the refresh task clears it in its finally block.
	 */
	private boolean _Working;
	/**
	 * True between onResume and onPause; onFailed uses it to skip error dialogs while the screen
	 * is hidden.
	 */
	private boolean _OnTop;
	private AsyncRefreshTask _RefreshTask;

	/**
	 * Shared listener that forwards the clicked view and its id as the action code, with no result
	 * intent, to startCommonAction.
	 */
	private View.OnClickListener _OnCommonActionClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			_Logger.infoCat("Common action clicked=" + v.getId());
			startCommonAction(v, v.getId(), null);
		}
	};

	/**
	 * Single shared Runnable, so repeated posts queue the same object; exceptions from the hook
	 * are logged instead of reaching the main loop.
	 */
	private final Runnable _OkTask = new Runnable() {
		@Override
		public void run() {
			try {
				onOk();
			} catch (Exception ex) {
				_Logger.error("Unexpected error", ex);
			}
		}
	};

	private final Runnable _FailedTask = new Runnable() {
		@Override
		public void run() {
			try {
				onFailed();
			} catch (Exception ex) {
				_Logger.error("Unexpected error", ex);
			}
		}
	};

	public final Runnable _DismissDialogTask = new Runnable() {
		@Override
		public void run() {
			dismissLoadingDialog();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature must run before any content view is set, so it comes ahead of a
		// subclass's setContentView.
		if (!isShowActionBar()) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}

		_Handler = new Handler();

		// Replaces the default handler for every thread in the process each time any activity is
		// created.
		Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler());
	}

	@Override
	protected void onResume() {
		super.onResume();

		setOnTop(true);
	}

	@Override
	protected void onPause() {
		setOnTop(false);

		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Cancels an unfinished refresh so that AsyncTask calls onCancelled instead of
		// onPostExecute on a destroyed activity.
		cancelRefresh();

		_Logger.info(getClass().getSimpleName() + " Destroyed");
	}

	/**
	 * Defers back handling to a later main-loop pass, so it can be called from a listener or
	 * another thread.
	 */
	public void performBackPressed() {
		postTask(new Runnable() {
			@Override
			public void run() {
				onBackPressed();
			}
		});
	}

	@Override
	public void onBackPressed() {
		// A subclass returns true from onBackKey to consume the key; otherwise the default back
		// behaviour runs.
		if (!onBackKey(true)) {
			super.onBackPressed();
		}
	}

	public boolean onHome() {
		return false;
	}

	public boolean onBackKey(boolean systemBackKey) {
		_Logger.infoCat("back key, systemBackKey=" + systemBackKey);

		return false;
	}

	public void onOk() {
		showProgress(100);
	}

	public void onFailed() {
		showProgress(100);

		// The progress bar is hidden in every case, but the dialog appears only when a message
		// exists and the screen is on top.
		if (!Util.isNull(_LastErrorMessage) && isOnTop()) {
			ViewHelper.showErrorDialog(this, _LastErrorMessage);
		}
	}

	public void onProgress(int progress) {
		showProgress(progress);
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		startSearch(query);

		return true;
	}

	public void startSearch(String txt) {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		setMenu(menu);

		boolean result = true;

		int menuId = getMenuId();
		// A positive menu resource id inflates that menu; 0, the default, leaves the result to the
		// platform.
		if (menuId > 0) {
			super.onCreateOptionsMenu(menu);
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(menuId, menu);

			menu.findItem(R.id.menuSearch);
			menu.findItem(R.id.menuActionWaiting);
			menu.findItem(R.id.menuActionCommon);
		} else {
			result = super.onCreateOptionsMenu(menu);
		}

		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
		case android.R.id.home:
			_Logger.infoCat("---Home clicked");

			// Home acts as back only when onHome does not handle it and isHomeAsBack allows it.
			if (!onHome() && isHomeAsBack()) {
				handleHomeAsBack();
			} else {
				result = super.onOptionsItemSelected(item);
			}

			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

	protected boolean isShowActionBar() {
		return true;
	}

	public void handleHomeAsBack() {
		// Passes false so onBackKey can tell the action-bar home button from the hardware back
		// key; if unconsumed, the activity finishes.
		if (!onBackKey(false)) {
			finish();
		}
	}

	protected void startCommonAction(View vAction, int code, Intent result) {
	}

	private void dismissLoadingDialog() {
		try {
			// Exceptions, such as when no dialog with id 0 was shown, are ignored.
			dismissDialog(0);
		} catch (Exception ex) {
			// ignore
		}
	}

	public void showError(String prefix, Throwable ex) {
		if (ex != null) {
			// With a throwable, GlobalHelper combines the prefix and the exception into the
			// message, which is also logged; otherwise the prefix alone is used.
			setLastErrorMessage(GlobalHelper.constructErrorMessage(this, prefix, ex));
			_Logger.error(getLastErrorMessage(), ex);
		} else {
			setLastErrorMessage(prefix);
		}

		postFailed();
	}

	public void showProgress(int percent) {
		try {
			ProgressBar bar = (ProgressBar) findViewById(R.id.progressBar);
			if (bar != null) {
				bar.setProgress(percent);
				// Only a value of exactly 100, which onOk and onFailed pass, sets the flag given
				// to ViewHelper.gone.
				ViewHelper.gone(this, R.id.progressBar, percent == 100);
			}
		} catch (Exception ex) {
			_Logger.error("Unexpected error", ex);
		}
	}

	public void postOk() {
		getHandler().post(_OkTask);
	}

	public void postOk(long ms) {
		// A zero or negative delay posts at once.
		if (ms > 0) {
			getHandler().postDelayed(_OkTask, ms);
		} else {
			getHandler().post(_OkTask);
		}
	}

	public void postTask(Runnable task) {
		getHandler().post(task);
	}

	public void startLoading() {
		startWorking();
	}

	public void startWorking() {
		startWorking(getString(R.string.working));
	}

	public void startWorking(String msg) {
		// Calls made while already working do nothing; a null or empty message sets the flag
		// without a toast.
		if (!isWorking()) {
			setWorking(true);
			if (!StringUtil.isNull(msg)) {
				fireLongToast(msg);
			}
		}
	}

	public void postFailed() {
		getHandler().post(_FailedTask);
	}

	public boolean isOnTop() {
		return _OnTop;
	}

	public void setOnTop(boolean onTop) {
		this._OnTop = onTop;
	}

	public Handler getHandler() {
		return _Handler;
	}

	public String getLastErrorMessage() {
		return _LastErrorMessage;
	}

	public void setLastErrorMessage(String lastErrorMessage) {
		this._LastErrorMessage = lastErrorMessage;
	}

	public boolean isWorking() {
		return _Working;
	}

	public void setWorking(boolean working) {
		try {
			_Working = working;
			// notifyAll needs the toast's monitor held, so waiters are woken inside the
			// synchronized block before the toast is cancelled.
			if (!_Working && _Toast != null) {
				synchronized (_Toast) {
					_Toast.notifyAll();
				}

				_Toast.cancel();
			}
		} catch (Exception ex) {
			_Logger.error("Unexpected error", ex);
		}
	}

	protected void fireLongToast(String msg) {
		Context context = getApplicationContext();
		CharSequence text = msg;
		int duration = Toast.LENGTH_SHORT;

		// Each call replaces _Toast, so setWorking(false) cancels only the latest toast.
		_Toast = Toast.makeText(context, text, duration);
		_Toast.show();
	}

	protected void hideSoftKeyboard(int viewId) {
		ViewHelper.hideSoftKeyboard(this, viewId);
	}

	protected void startRefresh(DBHelper.RefreshType type) {
		// Any earlier task is cancelled first, so only one refresh runs at a time.
		cancelRefresh();

		_RefreshTask = new AsyncRefreshTask();
		_RefreshTask.execute(type);
	}

	protected void cancelRefresh() {
		if (_RefreshTask != null) {
			if (_RefreshTask.getStatus() != AsyncTask.Status.FINISHED) {
				_RefreshTask.cancel(true);
			}
		}
		_RefreshTask = null;
	}

	public class AsyncRefreshTask extends AsyncTask<DBHelper.RefreshType, Void, Boolean> {
		private Exception _LastException;

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground and sets the working flag before
			// preRefresh.
			startLoading();

			preRefresh();
		}

		@Override
		protected void onPostExecute(Boolean success) {
			// A stored exception wins, and onFailed is called directly because onPostExecute
			// already runs on the UI thread; postRefresh runs only on success.
			if (_LastException != null) {
				setLastErrorMessage(GlobalHelper.constructErrorMessage(BaseActivity.this, "Unable to refresh", _LastException));
				onFailed();
			} else if (success.booleanValue()) {
				postRefresh();
			}
		}

		@Override
		protected Boolean doInBackground(DBHelper.RefreshType... params) {
			try {
				// Only the first refresh type is used; an empty argument array throws and is
				// reported as a failure.
				backgroundRefresh(params[0]);

				return true;
			} catch (Exception ex) {
				_LastException = ex;
			} finally {
				// Runs on the background thread whether or not the refresh threw, and before
				// onPostExecute.
				setWorking(false);
			}

			return false;
		}
	}

	protected void preRefresh() {
	}

	protected void postRefresh() {
	}

	protected void backgroundRefresh(DBHelper.RefreshType refreshType) throws Exception {
	}

	protected int getMenuId() {
		return 0;
	}

	protected String getSearchHint() {
		return getString(R.string.searchHint);
	}

	public Menu getMenu() {
		return _Menu;
	}

	public void setMenu(Menu menu) {
		this._Menu = menu;
	}

	public boolean isHomeAsBack() {
		return true;
	}

	/**
	 * On failure it reports either the given message alone or a generic one with the exception, by
	 * casting the context to BaseActivity and calling showError.
	 */
	public static class StartActivityTask implements Runnable {
		private Intent _Intent;
		private Context _Context;
		private String _ErrorMessage;

		public StartActivityTask(Context ctx, Intent intent) {
			_Intent = intent;
			_Context = ctx;
		}

		public StartActivityTask(Context ctx, Intent intent, String errMsg) {
			this(ctx, intent);
			_ErrorMessage = errMsg;
		}

		@Override
		public void run() {
			try {
				_Context.startActivity(_Intent);
			} catch (Exception ex) {
				if (_ErrorMessage != null) {
					((BaseActivity) _Context).showError(_ErrorMessage, null);
				} else {
					((BaseActivity) _Context).showError("Unable to start", ex);
				}
			}
		}
	}
}
