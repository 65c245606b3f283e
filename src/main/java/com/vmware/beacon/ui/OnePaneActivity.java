/*
 * Base activity that shows one fragment at a time in a single placeholder and adds shared UI
 * around it: an action bar controller, a tappable error banner, a refresh icon and search.
 * Subclasses supply the installed fragment, data setup, refresh and back decisions through
 * abstract hooks, and opt in to refresh and controller callbacks by overriding isRefreshEnabled
 * and listenForController, which onCreate checks first. showFragment and popFromBackStack keep one
 * detached previous fragment as a one-deep back stack, and _RemovedFragments stops the same
 * fragment being removed twice. Errors from the VIM controller and the refresh manager all go
 * through handleError, which shows a banner, later dismisses it on progress, or finishes the
 * activity with an exception result.
 */
package com.vmware.beacon.ui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.vmware.beacon.R;
import com.vmware.beacon.cache.CacheManager;
import com.vmware.beacon.contracts.VIMClientContract;
import com.vmware.beacon.providers.DataFileProvider;
import com.vmware.beacon.ui.control.ActionBarController;
import com.vmware.beacon.ui.control.ControllerResultUiThreadWrapper;
import com.vmware.beacon.ui.control.HeaderController;
import com.vmware.beacon.ui.control.RefreshManager;
import com.vmware.beacon.vim.VIMClientController;
import com.vmware.beacon.vim.exception.HttpException;
import com.vmware.beacon.vim.exception.InfoException;
import com.vmware.beacon.vim.exception.LoggedOutException;
import com.vmware.beacon.vim.exception.Soap404Exception;
import com.vmware.beacon.vim.exception.UserAbortException;
import com.vmware.mobile.helper.GlobalHelper;
import com.vmware.mobile.helper.ViewHelper;
import com.vmware.mobile.share.Logger;
import com.vmware.mobile.share.base.FileUtil;
import com.vmware.mobile.ui.BackKeyHandler;
import com.vmware.mobile.ui.BaseActivity;
import com.vmware.mobile.ui.BaseFragment;
import com.vmware.mobile.ui.FragmentInstallable;
import com.vmware.mobile.ui.HardRefreshable;
import com.vmware.mobile.ui.UiUtilities;
import com.vmware.mobile.util.NetUtil;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public abstract class OnePaneActivity extends BaseActivity implements FragmentInstallable, ActionBarInterface, HardRefreshable {
	protected FragmentManager _FragmentManager;
	/**
	 * The one fragment that showFragment detached instead of removing, so popFromBackStack can
	 * reattach it; null when there is nothing to go back to.
	 */
	protected Fragment _PreviousFragment;
	/**
	 * Fragments already removed in a transaction; removeFragment skips any fragment in this list,
	 * and onUninstallFragment takes it out again, so each fragment is removed at most once between
	 * those points.
	 */
	protected final List<Fragment> _RemovedFragments = new LinkedList<Fragment>();
	protected HeaderController _ErrorBanner;
	private ActionBarController _ActionBarController;
	private Context _DarkThemeContext;
	private TextToSpeech _Tts;

	private VIMClientController.ResultListener _ControllerListener;
	private RefreshManager _RefreshManager;
	private final RefreshListener _RefreshListener = new RefreshListener();

	/**
	 * Account id of the last error shown on the banner; handleError dismisses the banner only when
	 * progress arrives for this same account.
	 */
	private long _LastErrorAccountId;
	private static int _HKActivityCount;
	private static Logger _Logger = Logger.getLogger(OnePaneActivity.class);
	public static final int _REQUEST_CODE_CRITICAL_ERROR = 199;
	public static final int _REQUEST_CODE_EDIT_CATEGORIES = 299;
	private static final int _REQUEST_CODE_SSO = 99;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters: the layout must be set before the error container is looked up, and the
		// fragment manager, refresh manager and banner are all set before the subclass hooks
		// initData and initFragment run; the action bar controller is built after fragment setup.
		super.onCreate(savedInstanceState);
		setContentView(getlayoutId());
		_FragmentManager = getFragmentManager();
		if(isRefreshEnabled()){
			_RefreshManager = RefreshManager.getInstance(this);
		}

		if(listenForController()) {
			// A wrapper around the listener and a Handler on the thread running onCreate is
			// registered; onDestroy removes this same wrapped object.
			_ControllerListener = new ControllerResultUiThreadWrapper<VIMClientController.ResultListener>(
					new Handler(), new ControllerListener());
			VIMClientController.getInstance(this).addResultCallback(
					_ControllerListener);
		}
		View errorMessage = UiUtilities.getView(this, R.id.errorContainer);
		// Tapping anywhere on the error container dismisses the banner.
		errorMessage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismissErrorMessage();
			}

		});
		int errorBannerHeight = getResources().getDimensionPixelSize(
				R.dimen.error_message_height);
		_ErrorBanner = new HeaderController(this, errorMessage,
				errorBannerHeight);
		_DarkThemeContext = new ContextThemeWrapper(this,
				R.style.MobileThemeDark);

		initData();
		initFragment(savedInstanceState);
		createActionBarController();
		initTts();
	}

	@Override
	protected void onResume() {
		super.onResume();
		invalidateOptionsMenu();
		// Checked on every resume, so an account that became invalid while the activity was paused
		// ends it with a LoggedOutException result.
		checkAccount();
	}

	@Override
	protected void onDestroy() {
		// Set only when listenForController returned true in onCreate.
		if (_ControllerListener != null) {
			VIMClientController.getInstance(this).removeResultCallback(
					_ControllerListener);
		}
		freeTts();
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registration is paired with onStop, so refresh callbacks arrive only while the activity
		// is started; _RefreshManager is null unless isRefreshEnabled was true at creation.
		if(_RefreshManager != null){
			_RefreshManager.registerListener(_RefreshListener);
		}
	}

	@Override
	protected void onStop() {
		if(_RefreshManager != null){
			_RefreshManager.unregisterListener(_RefreshListener);
		}
		super.onStop();
	}

	@Override
	protected void onNewIntent(Intent intent){
		_Logger.infoCat("----New intent=" + intent.getAction());
		// Stores the new intent so getIntent returns the latest one; a search action is then
		// passed on to the action bar.
		setIntent(intent);

		handleSearchIntent(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The list variant of the refresh item is preferred; the plain refresh item is used only
		// when this menu lacks the list one.
		MenuItem mrefresh = menu.findItem(R.id.menuRefreshItemList);
		if(mrefresh == null){
			mrefresh = menu.findItem(R.id.menuRefreshItem);
		}
		if(mrefresh != null){
			// When refresh is disabled the listener's item is cleared, so later status changes
			// leave the menu alone.
			if(isRefreshEnabled()){
				_RefreshListener.setRefreshIcon(mrefresh);
			}else{
				_RefreshListener.setRefreshIcon(null);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// Ids not matched below go to the superclass, and its answer is returned.
		boolean processed = true;
		switch (itemId) {
		case R.id.menuRefreshItem:
		case R.id.menuRefreshItemList:
			hardRefresh();
			break;
		case R.id.menuSearchItemList:
		case R.id.menuSearchItemSubList:
			// Both search items open the action bar search box, prefilled with
			// getInitialSearchTerm.
			getActionBarController().enterSearchMode(getInitialSearchTerm());
			break;
		default:
			processed = super.onOptionsItemSelected(item);
			break;
		}
		return processed;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful result from the critical-error request is acted on; it is passed back
		// unchanged and this activity finishes, so the error result reaches whoever started it.
		if (resultCode == RESULT_OK) {
			if (requestCode == _REQUEST_CODE_CRITICAL_ERROR) {
				handleCriticalErrorResult(data);
			}
		}
	}

	/**
	 * this API should be used when you are constructing and showing a new
	 * fragment. make sure you add removed fragments to this API if you have not
	 * removed it.
	 */
	protected void showFragment(Fragment fragment) {
		final FragmentTransaction ft = _FragmentManager.beginTransaction();
		final Fragment installed = getInstalledFragment();

		// The fragment detached by an earlier showFragment is now removed for good, so at most one
		// previous fragment is ever kept.
		if (_PreviousFragment != null) {
			removeFragment(ft, _PreviousFragment);
			_PreviousFragment = null;
		}

		// Example: if shouldRemoveInstalled returns false for the current fragment, it is detached
		// and remembered so a back press can reattach it through popFromBackStack; if true, it is
		// removed and cannot be returned to.
		if (installed != null) {
			if (shouldRemoveInstalled(installed)) {
				ft.remove(installed);
			} else {
				_PreviousFragment = installed;
				ft.detach(_PreviousFragment);
			}
		}
		_Logger.infoCat("----ShowFragment: replacing with " + fragment);
		ft.replace(R.id.fragment_placeholder, fragment);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		commitFragmentTransaction(ft);
	}

	protected boolean showDefaultFragment(final Fragment current,
			boolean isSystemBackKey) {
		return false;
	}

	protected void popFromBackStack() {
		// Does nothing when no previous fragment was kept, so the current fragment stays in place.
		if (_PreviousFragment != null) {
			final FragmentTransaction ft = _FragmentManager.beginTransaction();
			final Fragment installed = getInstalledFragment();
			// Removed through removeFragment so the fragment is recorded and not removed a second
			// time.
			removeFragment(ft, installed);
			ft.attach(_PreviousFragment);

			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
			_PreviousFragment = null;
			commitFragmentTransaction(ft);
		}
	}

	/**
	 * Removes the fragment in the given transaction once and records it in
	 * the removal list.
	 */
	protected final void removeFragment(FragmentTransaction ft,
			Fragment fragment) {
		// A null fragment or one already listed is ignored.
		if (fragment != null && !_RemovedFragments.contains(fragment)) {
			try {
				ft.remove(fragment);
			} catch (IllegalStateException ie) {
				// suppressed if it is already marked removed;
			}
			// Recorded even when remove threw IllegalStateException, so the same fragment is not
			// tried again.
			addFragmentToRemovalList(fragment);
		}
	}

	protected void addFragmentToRemovalList(Fragment fragment) {
		if (fragment != null) {
			_RemovedFragments.add(fragment);
		}
	}

	protected void commitFragmentTransaction(FragmentTransaction ft) {
		// Empty transactions are not committed. commitAllowingStateLoss lets the change go through
		// after state has been saved, and executePendingTransactions runs it at once so
		// getInstalledFragment sees the new fragment as soon as this returns.
		if (!ft.isEmpty()) {
			ft.commitAllowingStateLoss();
			_FragmentManager.executePendingTransactions();
		}
	}

	@Override
	public void onInstallFragment(Fragment fragment) {
		refreshActionBar();
	}

	@Override
	public void onUninstallFragment(Fragment fragment) {
		// Once a fragment reports it is uninstalled it leaves the removal list, so it can be
		// removed again if it is installed later.
		_RemovedFragments.remove(fragment);
	}

	protected void checkAccount() {
		VIMClientContract.ZAccount account = CacheManager.getInstance().getDefaultAccount(this);
		// An invalid default account ends the activity; finishWithError wraps the
		// LoggedOutException into an HttpException.
		if (account.isInvalid()) {
			finishWithError(new LoggedOutException());
		}
	}

	protected abstract Fragment getInstalledFragment();

	protected abstract void initData();

	public abstract void hardRefresh();

	protected abstract boolean shouldRemoveInstalled(Fragment installed);

	protected void initFragment(Bundle savedInstanceState) {
		// Only clears the kept previous fragment; the saved state is not used here.
		_PreviousFragment = null;
	}

	protected abstract boolean shouldPopFromBackStack(boolean isSystemBackKey);

	@Override
	public boolean onBackKey(boolean isSystemBackKey) {
		// Back handling runs in order: the action bar controller, then the installed fragment if
		// it is a BackKeyHandler, then a pop to the kept previous fragment, and last
		// showDefaultFragment; the first step that handles the key ends the chain.
		boolean handled = false;
		if (_ActionBarController != null) {
			if (_ActionBarController.onBackPressed(isSystemBackKey)) {
				handled = true;
			}
		}

		if (!handled) {
			Fragment frag = getInstalledFragment();
			if (frag instanceof BackKeyHandler) {
				handled = ((BackKeyHandler) frag).onBackKey(isSystemBackKey);
			}
			if (!handled) {
				// The key counts as handled whenever the subclass asks for a pop, even if no
				// previous fragment is kept and popFromBackStack changes nothing.
				if (shouldPopFromBackStack(isSystemBackKey)) {
					_Logger.infoCat("backkey cause pop");
					popFromBackStack();
					handled = true;
				} else {
					handled = showDefaultFragment(frag, isSystemBackKey);
				}
			}
		}
		return handled;
	}

	protected void handleCriticalErrorResult(Intent data) {
		setResult(RESULT_OK, data);
		finish();
	}

	protected void finishWithError(Exception ex) {
		_Logger.error("Exiting with exception", ex);
		Intent result = new Intent();
		// Any other exception type is rebuilt as an HttpException carrying only its message, so
		// the "exception_" extra set here is always an HttpException and the original cause and
		// stack are not included.
		if (!(ex instanceof HttpException)) {
			ex = new HttpException(ex.getMessage());
		}
		result.putExtra("exception_", ex);
		setResult(RESULT_OK, result);
		finish();
	}

	public void showErrorBanner(String msg) {
		// Null, empty or whitespace-only messages are ignored; others are shown trimmed, e.g. "
		// Timeout \n" shows as "Timeout".
		if (msg != null) {
			String s = msg.trim();
			if (s.length() > 0) {
				_ErrorBanner.show(s);
			}
		}
	}

	public void dismissErrorMessage() {
		_ErrorBanner.dismiss();
	}

	/**
	 * initial term for the search input box. null is fine.
	 */
	protected String getInitialSearchTerm() {
		return null;
	}

	protected boolean isHouseKeepingAllowed() {
		return false;
	}

	protected boolean shouldFinishOnError() {
		// Finishing on a critical error happens only while offline mode is off.
		return !GlobalHelper.isOfflineEnabled();
	}

	public boolean isInSearchMode() {
		return getActionBarController().isInSearchMode();
	}

	protected int getlayoutId() {
		return R.layout.app_activity_one_pane;
	}

	private boolean handleSearchIntent(Intent intent) {
		boolean handled = false;
		final String action = intent.getAction();
		// Only ACTION_SEARCH, compared ignoring case, is handled; the query is spoken and
		// submitted to the action bar search.
		if (action != null
				&& action.equalsIgnoreCase(Intent.ACTION_SEARCH)) {
			final String textSearch = intent.getStringExtra(SearchManager.QUERY);
			speak("Searching " + textSearch);
			getActionBarController().submitSearch(textSearch);
			handled = true;
		}
		return handled;
	}

	@Override
	public boolean isHomeAsBack() {
		return isShowHomeUp();
	}

	protected boolean isShowHomeUp() {
		return false;
	}

	protected void showResponse(final String resp) {
		// The response is written and shared from a posted task, not within this call.
		postTask(new Runnable(){
			@Override
			public void run() {
				startShareResponse(resp);
			}
		});
	}
	
	private void startShareResponse(String resp) {
		try {
			// The XML goes to a temp file exposed through a DataFileProvider URI; if a text/xml
			// viewer exists it is opened with ACTION_VIEW in a new document, otherwise the file is
			// offered through ACTION_SEND with subject "response". Any failure, including no
			// activity for the intent, is logged and swallowed.
			File xmlFile = GlobalHelper.createTempFile("response-", ".xml");
			String xmlFilePath = xmlFile.getAbsolutePath();
			FileUtil.writeTextFile(xmlFilePath, resp);
			_Logger.infoCat("----Show response, xml path=" + xmlFilePath);
			Intent shareIntent;
			String mimeType = "text/xml";
			boolean fileViewerExist = ViewHelper
					.isViewerAvailable(this, mimeType);
			if (fileViewerExist) {
				shareIntent = new Intent(Intent.ACTION_VIEW);
				shareIntent.setDataAndType(
						DataFileProvider.buildDataFileUri(xmlFile), mimeType);
				shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
			} else {
				shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.putExtra(Intent.EXTRA_STREAM,
						DataFileProvider.buildDataFileUri(xmlFile));
				shareIntent.setType(mimeType);
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, "response");
			}
			startActivity(shareIntent);
		} catch (Exception ex) {
			_Logger.error("Unsupported", ex);
		}
	}

	public void acquireSSO() {
		// If the SSO app is not installed there is no launch intent and the call does nothing.
		final Intent launchIntent = getPackageManager()
				.getLaunchIntentForPackage("com.vmware.ssoclient");
		if (launchIntent != null) {
			startActivityForResult(launchIntent, _REQUEST_CODE_SSO);
		}
	}

	public boolean isRefreshInProgress() {
		return false;
	}
	
	public boolean isRefreshEnabled(){
		return false;
	}

	protected boolean listenForController() {
		return false;
	}

	public void reportCloudSync(long filterId, int percent) {
	}

	protected boolean handleError(Exception result, long accountId,
			long categoryId, long itemId, int progress) {
		// Calls with accountId -1 are ignored entirely.
		if (accountId != -1) {
			if (result != null) {
				// Decision order: an InfoException shows its message as an XML response; user
				// aborts, item 404 errors recognised by CacheManager and Soap404Exception are
				// dropped silently; any other error shows a banner only when offline mode is off,
				// the account can be restored and the error is not recoverable.
				if (result instanceof InfoException) {
					_Logger.infoCat("---Received InfoException");
					showResponse(result.getMessage());
				} else if (!(result instanceof UserAbortException)
						&& (CacheManager.getInstance().checkItem404Error(this,
								result) == null)
						&& !(result instanceof Soap404Exception)) {
					_Logger.warn("Exception from controller="
							+ result.getClass().getName());
					if (!GlobalHelper.isOfflineEnabled()) {
						VIMClientContract.ZAccount account = VIMClientContract.ZAccount.restoreZAccountWithId(this,
								accountId);
						if (account != null) {
							if (!NetUtil.isRecoverableErrorMessage(result)) {
								String msg = constructErrorMessage(this,
										account, result);
								showErrorBanner(msg);
								// Remembered so a later progress callback with a null result for
								// this same account clears the banner. Example: an error on
								// account 7 shows the banner, progress 10 for account 7 clears it,
								// but progress for account 8 leaves it.
								_LastErrorAccountId = accountId;

								// Only critical errors end the activity, and only when
								// shouldFinishOnError allows it.
								if (NetUtil.isCriticalError(result)
										&& shouldFinishOnError()) {
									finishWithError(result);
								}
							}
						}
					}
				}
			} else if (progress > 0 && _LastErrorAccountId == accountId) {
				dismissErrorMessage();
			}
		}
		// The result is always true, whatever branch ran.
		return true;
	}

	public static String constructErrorMessage(Context ctx, VIMClientContract.ZAccount account,
			Exception ex) {
		// IO errors get the localized IOError string; a LoggedOutException yields null, which
		// showErrorBanner ignores, so no banner appears for it; other exceptions keep their own
		// message.
		String msg = ex.getMessage();
		if (NetUtil.isIOErrorMessage(ex)) {
			msg = ctx.getString(R.string.IOError);
		} else if (ex instanceof LoggedOutException) {
			msg = null;
		}
		return msg;
	}

	/**
	 * Routes each controller callback to handleError: updates pass -1 as the item id, while
	 * downloads and changes pass -1 as the category id.
	 */
	public class ControllerListener extends VIMClientController.ResultListener {
		@Override
		public void updateCallback(Exception result, long accountId,
				long categoryId, long itemId, int progress, int updateCode) {
			handleError(result, accountId, categoryId, -1, progress);
		}

		@Override
		public void downloadCallback(Exception result, long accountId,
				long categoryId, long itemId, int progress) {
			handleError(result, accountId, -1, itemId, progress);
		}

		@Override
		public void changeCallback(Exception result, long accountId,
				long itemId, int progress) {
			handleError(result, accountId, -1, itemId, progress);
		}
	}
	
	public void startRefreshingIcon(){
		_RefreshListener.startRefreshingIcon();
	}
	public RefreshManager getRefreshManager(){
		return _RefreshManager;
	}

	public RefreshListener getRefreshListener(){
		return _RefreshListener;
	}

	protected class RefreshListener implements RefreshManager.Listener {
		/**
		 * The menu item whose action view becomes a spinner while refreshing; null when refresh is
		 * disabled or the menu has no refresh item.
		 */
		private MenuItem _RefreshIcon;

		@Override
		public void onMessagingError(long accountId, long categoryId, long itemId,
				Exception e) {
			updateRefreshIcon();
			// InfoException messages are shown as a response; other errors go to handleError with
			// progress 0, so they never take the banner dismissal path.
			if (e instanceof InfoException) {
				showResponse(e.getMessage());
			} else {
				handleError(e, accountId, categoryId, itemId, 0);
			}
		}

		@Override
		public void onRefreshStatusChanged(long accountId, long filterId, long itemId) {
			// For the cloud filter, progress is passed as a percentage to reportCloudSync, which
			// is empty in this class, and the icon is not updated; other filters notify the
			// installed fragment and update the icon.
			if (filterId == CacheManager.getInstance()
					.getCloudFilterId()) {
				int percent = getRefreshManager().getZEntityListProgress(filterId);
				reportCloudSync(filterId, percent);
			} else {
				OnePaneActivity.this.onStatusChanged(filterId, itemId);
				updateRefreshIcon();
			}
		}

		public void setRefreshIcon(final MenuItem icon) {
			_RefreshIcon = icon;
			updateRefreshIcon();
		}

		private void updateRefreshIcon() {
			if (_RefreshIcon != null) {
				// The spinner follows isRefreshInProgress, which is false in this class, so unless
				// a subclass overrides it the spinner is cleared here.
				if (OnePaneActivity.this.isRefreshInProgress()) {
					_RefreshIcon
							.setActionView(R.layout.action_bar_indeterminate_progress);
				} else {
					_RefreshIcon.setActionView(null);
				}
			}
		}

		/**
		 * Unlike updateRefreshIcon, this shows the spinner without checking isRefreshInProgress.
		 */
		public void startRefreshingIcon() {
			if (_RefreshIcon != null) {
				_RefreshIcon
						.setActionView(R.layout.action_bar_indeterminate_progress);
			}
		}
	}

	@Override
	public void requestRefresh(View actionBarView) {
		hardRefresh();
	}

	private class ActionBarControllerCallback implements
			ActionBarController.Callback {

		@Override
		public boolean isAccountSelected() {
			// Account selection is off here: this is always false and onAccountSelected does
			// nothing.
			return false;
		}

		@Override
		public long getUIAccountId() {
			return CacheManager.getInstance().getDefaultAccountId(
					OnePaneActivity.this);
		}

		@Override
		public long getFilterId() {
			return OnePaneActivity.this.getFilterId();
		}

		@Override
		public int getTitleMode() {
			return OnePaneActivity.this.getTitleMode();
		}

		@Override
		public String getTitle() {
			return OnePaneActivity.this.getHeaderTitle();
		}

		@Override
		public int getTitleIcon() {
			return 0;
		}

		@Override
		public int getHomeIcon() {
			return OnePaneActivity.this.getHomeIcon();
		}

		@Override
		public boolean shouldShowUp() {
			return OnePaneActivity.this.isShowHomeUp();
		}

		@Override
		public void onAccountSelected(long accountId) {
		}

		@Override
		public void onFilterSelected(long accountId, long filterId) {
			OnePaneActivity.this.onFilterSelected(accountId, filterId);
		}

		@Override
		public void onEditFilters() {
			OnePaneActivity.this.onEditFilters();
		}

		@Override
		public void onNoAccountsFound() {
		}

		@Override
		public Context getThemeContext() {
			return OnePaneActivity.this;
		}

		@Override
		public String getSearchHint() {
			return null;
		}

		@Override
		public void onSearchStarted() {
			invalidateOptionsMenu();
		}

		@Override
		public void onSearchSubmit(String queryTerm) {
			OnePaneActivity.this.onSearchSubmit(queryTerm);
		}

		@Override
		public void onSearchChange(String queryTerm) {
			OnePaneActivity.this.onSearchChange(queryTerm);
		}

		@Override
		public void onSearchExit() {
			// Leaving search passes a null query to onSearchSubmit, then rebuilds the menu.
			OnePaneActivity.this.onSearchSubmit(null);
			invalidateOptionsMenu();
		}
	}

	public abstract String getHeaderTitle();

	protected void onSearchSubmit(String queryTerm) {
	}

	/**
	 * By default every change to the search text is treated as a submit.
	 */
	protected void onSearchChange(String queryTerm) {
		onSearchSubmit(queryTerm);
	}

	protected int getHomeIcon() {
		return 0;
	}

	public void onFilterSelected(long accountId, long filterId) {
	}

	public void onEditFilters() {
	}

	public int getTitleMode() {
		return 3;
	}

	public long getFilterId() {
		return -1;
	}

	private void createActionBarController() {
		// The controller is created only when isShowActionBar is true; otherwise
		// getActionBarController returns null and refreshActionBar does nothing.
		if (isShowActionBar()) {
			_ActionBarController = new ActionBarController(this,
					getLoaderManager(), getActionBar(),
					new ActionBarControllerCallback());
		}
	}

	public void refreshActionBar() {
		if (_ActionBarController != null) {
			_ActionBarController.refresh();
		}
	}

	public ActionBarController getActionBarController() {
		return _ActionBarController;
	}

	public void speak(String text) {
		if (_Tts != null) {
			// Speech goes to the alarm audio stream, and QUEUE_FLUSH drops anything still queued;
			// nothing is spoken while _Tts is null.
			HashMap<String, String> hashAlarm = new HashMap<String, String>();
			hashAlarm.put(TextToSpeech.Engine.KEY_PARAM_STREAM,
					String.valueOf(AudioManager.STREAM_ALARM));
			_Tts.speak(text, TextToSpeech.QUEUE_FLUSH, hashAlarm);
		}
	}

	private TextToSpeech.OnInitListener _TtsListener = new TextToSpeech.OnInitListener() {
		@Override
		public void onInit(int status) {
		}
	};

	private void initTts() {
	}

	private void freeTts() {
		// Stops any speech and releases the engine; clearing the field makes repeated calls
		// harmless.
		if (_Tts != null) {
			_Tts.stop();
			_Tts.shutdown();
			_Tts = null;
		}
	}

	public Context getDarkThemeContext() {
		return _DarkThemeContext;
	}

	public void setDarkThemeContext(Context _DarkThemeContext) {
		this._DarkThemeContext = _DarkThemeContext;
	}
	@Override
	public void onStatusChanged(long filterId, long itemId) {
		// Only a BaseFragment is told whether a refresh is in progress; other fragments get no
		// notice.
		Fragment frag = getInstalledFragment();
		if(frag instanceof BaseFragment){
			((BaseFragment)frag).onRefreshStatusChanged(isRefreshInProgress());
		}
	}
}
