/*
 * Runs the login screen: it keeps one account object (_LoginConfig) that the form is filled from
 * and written back to, and validates it against the server in a background task. onCreate calls
 * initData, which sets _LoginConfig from saved state or the default account before onResume calls
 * initUI to fill the fields from it, from login history and from the launching Uri. A login
 * attempt copies and checks the fields through updateFromUI, then AsyncValidateTask reads
 * _LoginConfig directly, stores the server UUID, saves the account and reports through the
 * Callback. Shared preferences hold the SSL and auto-login flags that both initData and
 * updateFromUI read.
 */
package com.vmware.beacon.ui.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.vmware.beacon.R;
import com.vmware.beacon.cache.CacheManager;
import com.vmware.beacon.contracts.VIMClientContract;
import com.vmware.beacon.contracts.VIMClientContract.ZAccount;
import com.vmware.beacon.model.ZAccountItem;
import com.vmware.beacon.vim.VIMClient;
import com.vmware.beacon.vim.VIMClientController;
import com.vmware.beacon.vim.exception.InvalidCredentialException;
import com.vmware.beacon.vim.exception.ServerCompatibilityException;
import com.vmware.mobile.helper.GlobalHelper;
import com.vmware.mobile.helper.SettingsHelper;
import com.vmware.mobile.helper.ValidationHelper;
import com.vmware.mobile.helper.ViewHelper;
import com.vmware.mobile.share.Logger;
import com.vmware.mobile.share.base.StringUtil;
import com.vmware.mobile.ui.BaseFragment;
import com.vmware.mobile.ui.UiUtilities;
import com.vmware.mobile.util.EncryptUtil;

public class LoginFragment extends BaseFragment {
	/**
	 * Argument keys written by newInstance and read back only once, by initializeArgCache.
	 */
	private static final String ARG_URI = "uri";
	private static final String ARG_KEEP_PREF = "keepPref";
	/**
	 * Bundle key under which onSaveInstanceState stores _LoginConfig and initData restores it.
	 */
	private static final String _KEY_LOGIN_CONFIG = "loginConfig";
	
	@SuppressWarnings("unused")
	private final static int PERMISSION_REQUEST_CODE = 1;
	
	/**
	 * Receives the login outcome. _OnLoginClick calls onError(null, null) before every attempt, so
	 * implementations must accept null for both arguments.
	 */
	public interface Callback {
		void onFinishLogin();
		void onError(Exception ex, ZAccount account);
		void onOpenSettings();
	}
	/**
	 * No-op Callback; setCallback maps null to this instance, so _Callback is never null.
	 */
	private static class EmptyCallback implements Callback {
		public static final Callback INSTANCE = new EmptyCallback();
		@Override
		public void onOpenSettings() {
		}
		@Override
		public void onFinishLogin() {
		}
		@Override
		public void onError(Exception ex, ZAccount account) {
		}
	}
	
	private static Logger _Logger = Logger.getLogger(LoginFragment.class);
	private Callback _Callback = EmptyCallback.INSTANCE;
	/**
	 * The account being edited: set in initData, overwritten from the fields by updateFromUI, read
	 * by AsyncValidateTask and saved by it on success.
	 */
	private ZAccountItem _LoginConfig;
	private AsyncValidateTask _ValidateTask;
	/**
	 * Server address that updateHistoryUsername last filled the username for; while it matches the
	 * field, unforced refills are skipped.
	 */
	private String _LastServerAddress;
	private Context mContext;
	
	public LoginFragment() {
		super();
	}


	/**
	 * Boxed so that null means the arguments have not been read yet.
	 */
	private Boolean mImmutableKeepPreference;
	private Uri mImmutableUri;
	
	public static LoginFragment newInstance(boolean keepPref, Uri uri){
        LoginFragment instance = new LoginFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_URI, uri);
        args.putBoolean(ARG_KEEP_PREF, keepPref);
        instance.setArguments(args);        
        return instance;
	}

	/**
	 * Reads both arguments on first use only. The arguments bundle must be set, as newInstance
	 * does, or getArguments() returns null and this throws.
	 */
	protected void initializeArgCache() {
    	if(mImmutableKeepPreference == null) {
	    	mImmutableKeepPreference = getArguments().getBoolean(ARG_KEEP_PREF);
	    	mImmutableUri = getArguments().getParcelable(ARG_URI);
    	}
	}
	
	private boolean isKeepPreference() {
		initializeArgCache();
		return mImmutableKeepPreference;
	}
	private Uri getUri() {
		initializeArgCache();
		return mImmutableUri;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_Logger.infoCat( "---creating LoginFragment");
		initData(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The base class inflates the layout named by getLayoutId, so the buttons are wired again
		// for each new view.
		View view = super.onCreateView(inflater, container, savedInstanceState);
		ViewHelper.setOnClickListener( view, R.id.buttonLogin, _OnLoginClick );
		ViewHelper.setOnClickListener( view, R.id.buttonSettings, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startSettings();
			}
		});
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		try {
			// get the value from the fields into _LoginConfig so that the rotation screen will not lose the content
			updateFromUI(false);		// save the current value
		} catch (Exception ex) {}
		// Stored even when updateFromUI threw, so the values copied before the failure are kept.
		outState.putSerializable(_KEY_LOGIN_CONFIG, _LoginConfig);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refills the fields from _LoginConfig and the Uri on every resume, which is why typed
		// values are first copied into _LoginConfig on save and before opening settings.
		initUI();
		// dismiss the autocomplete text dropdown
		View parent = getContentView();
		final AutoCompleteTextView vServer = UiUtilities.getView(parent, R.id.serverAddress);
		final AutoCompleteTextView vUsername = UiUtilities.getView(parent, R.id.username);
		// Filling the autocomplete fields can open their suggestion lists; the dismiss is posted
		// 100 ms later so it runs after those text changes.
		postDelay(new Runnable() { public void run() { vServer.dismissDropDown(); vUsername.dismissDropDown(); }}, 100);
		mContext = getActivity();
	}
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Only senders holding the given permission can reach the receiver; onStop unregisters it.
		getActivity().registerReceiver(_CertificateReceiver, new IntentFilter("com.vmware.beacon.USER_ACTION"),
				"com.vmware.beacon.permission.APP_BROADCAST", null);
	}
	
	@Override
	public void onStop() {
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered; that case is ignored.
		try {
			getActivity().unregisterReceiver(_CertificateReceiver);
		} catch(Exception ex) {}
		
		super.onStop();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean r;
		switch(item.getItemId()) {
			case R.id.menuSettings: {
				startSettings();
				r = true;
			}break;
			default: {
				r = super.onOptionsItemSelected(item);
			}
		}
		return r;
	}

	private void startSettings() {
		try {
			// get the value from the fields into _LoginConfig so that the rotation screen will not lose the content
			updateFromUI(false);		// save the current value
		} catch (Exception ex) {}
		_Callback.onOpenSettings();
	}
	
	@Override
	public String getTitle() {
		return new String();
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.login;
	}

	/**
	 * Order matters: restore saved state, then discard it if credentials must be updated, then
	 * load the default account, then sync preferences.
	 */
	protected void initData(Bundle savedInstanceState) {
		Activity ctx = getActivity();
		
		// restore from the saved state
		if( savedInstanceState != null && savedInstanceState.containsKey(_KEY_LOGIN_CONFIG) ) {
			try {
				_LoginConfig = (ZAccountItem)savedInstanceState.getSerializable(_KEY_LOGIN_CONFIG);
			} catch( Exception ex ) {
				_LoginConfig = null;
			}
		}

		// check if the credentials need update
		boolean credentialsUpdateRequired = PreferenceManager.
				getDefaultSharedPreferences(getActivity()).getBoolean("credentialsUpdateRequired", true);
		
		// clear credentials and old credentials if needed
		boolean clearCred = false;
		// The flag defaults to true, so without a stored value the credentials are cleared once
		// and the flag is then written as false below.
		if (credentialsUpdateRequired) {
			clearCred = true;
			_LoginConfig = null;
		}

		if( _LoginConfig == null ) {
			// load the default account
			_LoginConfig = CacheManager.getInstance().getDefaultAccount(ctx);
			
			if (clearCred) {
				try {
					// clear password and username
					_LoginConfig.setLogin(null);
					_LoginConfig.setPassword(null);
					if (SettingsHelper.isLoginAuto(ctx)) {
						// update login history
						_LoginConfig.updateHistory(_LoginConfig);
					}
				} catch (Exception ex) {}
				// save the flag back to shared preferences
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
				SharedPreferences.Editor editor = sp.edit();
				editor.putBoolean("credentialsUpdateRequired", false);
				editor.commit();
			}
			
			// set our preference settings from shared preferences
			SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(getActivity());
			// These two flags come from preferences only for a freshly loaded account; a restored
			// account keeps its saved values.
			_LoginConfig.setAcceptAll(preference.getBoolean("server.SSL.acceptAll", false));
			_LoginConfig.setLoginAuto(preference.getBoolean("server.login.auto", false));
		}
		
		// Unless keepPref is set, the account's SSL and auto-login settings are copied into the
		// preferences that updateFromUI later reads. With no server address nothing is written and
		// the commit changes nothing.
		if( !isKeepPreference() ) {
			// make sure we have applied the preferences as well
			_Logger.infoCat("---Init login preferences");
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
			SharedPreferences.Editor editor = sp.edit();
			String serverAddress = _LoginConfig.getServerAddress();
			if( !StringUtil.isNull(serverAddress) ) {
				// we have server address data from history, set preference data
				editor.putBoolean("server.SSL", _LoginConfig.isSecured());							// secure checkbox
				editor.putBoolean("server.SSL.acceptAll", _LoginConfig.isAcceptAll());				// accept all cert
				editor.putBoolean("server.login.auto", _LoginConfig.isLoginAuto());					// auto login
			}
			editor.commit();
		}
	}

	@Override
	protected int getMenuId() {
		return R.menu.login_menu;
	}

	@Override
	public boolean onBackKey(boolean systemBackKey) {
		return super.onBackKey(systemBackKey);
	}

	private View.OnClickListener _OnLoginClick = new View.OnClickListener() {
		public void onClick(View v) {
			getCallback().onError(null, null);
			startLogin();
		}
	};

	/**
	 * Only the positive button finishes the activity; any other button just closes the dialog.
	 */
	private DialogInterface.OnClickListener _OnExitDialogClick = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dlg, int which) {
			if(which==DialogInterface.BUTTON_POSITIVE) {
				getActivity().finish();
			}
		}
	};

	/**
	 * Initialize the UI according the configuration
	 */
	protected void initUI() {
		setupAutoComplete();
		View container = getContentView();
		
		// init with _LoginConfig
		ViewHelper.setTextToView(container, R.id.serverAddress, _LoginConfig.getServerAddress());
		// In auto mode the username and password are filled from history for the server address
		// just set.
		if (_LoginConfig.isLoginAuto()) {
			updateHistoryUsername(false);
		}
		
		// if we have valid information inside Uri, use them as default
		Uri uri = getUri();
		// Uri values are applied last, so they replace the address and history values set above.
		if (uri != null) {
			String server = uri.getQueryParameter("server");
			String user = uri.getQueryParameter("user");
			String pwd = uri.getQueryParameter("password");
			if (StringUtil.isNull(server)) {
				// a vsphere link to another server names it so (VIMClientDrawerActivity.processIntent)
				server = uri.getQueryParameter("vsphere");
			}
			if (!StringUtil.isNull(server)) {
				ViewHelper.setTextToView(container, R.id.serverAddress, server);
			}
			if (!StringUtil.isNull(user)) {
				ViewHelper.setTextToView(container, R.id.username, user);
			}
			if (!StringUtil.isNull(pwd)) {
				ViewHelper.setTextToView(container, R.id.password, pwd);
			}
		}
	}

	/**
	 * The SSL and auto-login flags come from preferences, not from the form. The password is
	 * stored encoded, while validation checks the plain text. Validation errors are thrown to the
	 * caller.
	 */
	protected void updateFromUI(boolean needValidate) throws Exception {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// get the input into _LoginConfig
		_LoginConfig.setSecured(sp.getBoolean("server.SSL", true));
		_LoginConfig.setAcceptAll(sp.getBoolean("server.SSL.acceptAll", false));
		_LoginConfig.setLoginAuto(sp.getBoolean("server.login.auto", false));
		_LoginConfig.setServerAddress(ViewHelper.getTextFromView(getContentView(), R.id.serverAddress, null));
		_LoginConfig.setLogin(ViewHelper.getTextFromView(getContentView(), R.id.username, null));
		String pwd = ViewHelper.getTextFromView(getContentView(), R.id.password, null);
		_LoginConfig.setPassword(EncryptUtil.base64Encrypt( pwd, true));

		// The fields are written into _LoginConfig before validation, so invalid input still
		// replaces the earlier values.
		if( needValidate ) {
			// validate input
			ValidationHelper.validateServerAddress(_LoginConfig.getServerAddress());
			ValidationHelper.validateUsername(_LoginConfig.getLogin());
			ValidationHelper.validatePassword(pwd);
		}
	}

	public String getQuitMessage() {
		return getString(R.string.quitEditConfirm);
	}

	protected void setupAutoComplete() {
		TextWatcher watcher = new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int before, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Every edit in the three fields calls setNeedsSaving, which is empty here and can
				// be overridden.
				setNeedsSaving(true);
			}
			public void afterTextChanged(Editable s) {}
		};
		Activity ctx = getActivity();
		AutoCompleteTextView vServer = UiUtilities.getView(getContentView(), R.id.serverAddress);
		vServer.addTextChangedListener(watcher);
		AutoCompleteTextView vUsername = UiUtilities.getView(getContentView(), R.id.username);
		vUsername.addTextChangedListener(watcher);
		// Focusing the username refills it from history only if the server address has changed
		// since the last fill.
		vUsername.setOnFocusChangeListener(new View.OnFocusChangeListener() { // update the last login user name
			@Override public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					updateHistoryUsername(false);
				}
			}
		});
		TextView vPassword = UiUtilities.getView(getContentView(), R.id.password);
		vPassword.addTextChangedListener(watcher);
		vPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() { // update the last login user password
			@Override public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					updateHistoryPassword();
				}
			}
		});
		vPassword.setOnEditorActionListener(_ActionListener);
		// updateAutoComplete uses the same preference key and separator to refresh these
		// suggestions after a successful login.
		ViewHelper.setupAutoComplete(ctx, getThemeContext(), vServer, "server.address", ";;");
		vServer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				onServerSelected();
			}
		});
	}
	
	protected void updateAutoComplete() {
		AutoCompleteTextView vServer = UiUtilities.getView(getContentView(), R.id.serverAddress);
		ViewHelper.updateAutoComplete(getActivity(), vServer, "server.address", ";;", ";;");
	}

	TextView.OnEditorActionListener _ActionListener = new TextView.OnEditorActionListener() {

		// callback for the action button on the keyboard
		@Override
		public boolean onEditorAction(TextView exampleView, int actionId, KeyEvent event) {
		    if (actionId == EditorInfo.IME_ACTION_GO) {
		    	startLogin();
		    }
		    // Returns true for every action, so the keyboard's default handling is consumed even
		    // when the action is not GO.
		    return true;
		}
	};
	
	/**
	 * The password is looked up from the current server and username fields, not from
	 * _LoginConfig.
	 */
	private void updateHistoryPassword() {
		if( isLoginAuto() ) {
			View container = getContentView();
			// auto mode, need to get the password
			String serverAddress = ViewHelper.getTextFromView(container, R.id.serverAddress, null);
			String login = ViewHelper.getTextFromView(container, R.id.username, null);
			String password = _LoginConfig.findHistoryPassword( serverAddress, login );
			ViewHelper.setTextToView(container, R.id.password, password);
		}
		// else leave the password field alone
	}

	private void onServerSelected() {
		// fill user name and password from history
		updateHistoryUsername(true);
		updateHistoryPassword();
	}

	private void updateHistoryUsername(boolean force) {
		View container = getContentView();
		// check if the server address is changed, if so, update the content. Otherwise, leave them along
		String serverAddress = ViewHelper.getTextFromView(container, R.id.serverAddress, null);
		// Example: the field reads "a" and _LastServerAddress is "a", so a focus-triggered call
		// with force false returns here and keeps a username the user edited.
		if ( StringUtil.equal(_LastServerAddress, serverAddress) && !force) {
			// they are the same
			return;
		}
		
		// update username and password field
		_LastServerAddress = serverAddress;
		// Outside auto mode, a change of server address always empties the username and password.
		if( isLoginAuto() ) {
			// auto mode, need to get the user name
			String username = _LoginConfig.findHistoryUsername( serverAddress );
			if( StringUtil.isNull(username) ) {
				// clean up the entry
				ViewHelper.setTextToView(container, R.id.username, null);
				ViewHelper.setTextToView(container, R.id.password, null);
			}
			else {
				// got a user name
				ViewHelper.setTextToView(container, R.id.username, username);
				updateHistoryPassword();
			}
		}
		else {
			// clean up the username and password field
			ViewHelper.setTextToView(container, R.id.username, null);
			ViewHelper.setTextToView(container, R.id.password, null);
		}
	}
	
	private boolean isLoginAuto() {
		return SettingsHelper.isLoginAuto( getActivity() );
	}

	// this is called when the data is changed on the UI
	protected void setNeedsSaving(boolean needSaving) {
	}

	/**
	 * Runs startLogin later through postTask instead of within the current call.
	 */
	private void delayLogin() {
		postTask( new Runnable() { public void run() { startLogin(); }} );
	}

	/**
	 * Ignores its parameters and reads _LoginConfig. onPreExecute and onPostExecute run on the
	 * main thread and doInBackground on a worker thread.
	 */
	private class AsyncValidateTask extends AsyncTask<VIMClientContract.ZAccount, Void, Boolean> {
		private VIMClient _VIMClient;
		private Exception _LastException;
		private boolean _UserAborting;
		private Dialog _WaitingDlg;
		
		@Override
		protected void onPreExecute() {
			// The login button stays hidden during the attempt and is shown again after an abort
			// or a failure.
			ViewHelper.show(getContentView(), R.id.buttonLogin, false);
			_WaitingDlg = ViewHelper.showTranslucentWaitingDialog(getActivity(), R.layout.translucent_waiting_dlg, getString(R.string.connecting));
			_WaitingDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// dismissWaitingDialog clears _WaitingDlg before dismissing, so a non-null
					// field here means the user closed the dialog, for example with Back, and the
					// attempt is treated as aborted.
					if( _WaitingDlg != null ) {
						_Logger.infoCat( "####Backkey pressed, canceling login" );
						_WaitingDlg = null;
						_UserAborting = true;
						ViewHelper.show(getContentView(), R.id.buttonLogin, true);
						// _VIMClient is null before validation starts and after it ends, so the
						// abort only targets a client that is still validating.
						VIMClientController.getInstance( getActivity() ).abort( _VIMClient );
					}
				}
			});
		}
		@Override
		protected void onPostExecute(Boolean success) {
			dismissWaitingDialog();
			// After a user abort any exception is dropped and no callback is made.
			if( _UserAborting ) {
				ViewHelper.show(getContentView(), R.id.buttonLogin, true);
				_LastException = null;
			}
			else if(_LastException!=null) {
				boolean showError = false;
				if(showError) ViewHelper.setTextToView(getContentView(), R.id.message, _LastException.getMessage());
				ViewHelper.show(getContentView(), R.id.buttonLogin, true);
				getCallback().onError(_LastException, _LoginConfig);
				onFailed(_LastException);
			}
			else {
				// On success the server suggestions are refreshed before the callback is told that
				// login finished.
				updateAutoComplete();
				getCallback().onFinishLogin();
			}
		}
		private void dismissWaitingDialog() {
			try {
				if( _WaitingDlg != null ) {
					// Clearing the field first keeps the dismiss listener from treating this
					// programmatic close as a user abort.
					Dialog dlg = _WaitingDlg;
					_WaitingDlg = null;
					dlg.dismiss();
				}
			}catch(Exception ex) {
				_Logger.error("Unable to close dialog", ex);
			}
		}
		@Override
		protected Boolean doInBackground(ZAccount... params) {
			try {

				Context ctx = getActivity();
				try {
					_VIMClient = new VIMClient(_LoginConfig, null);
					// validate returns the server UUID, which is stored in the account that is
					// saved below.
					String serverUuid = _VIMClient.validate();
					_LoginConfig.setServerUUID(serverUuid);
				} catch (Exception ex) {
					// In offline mode a failed validation is ignored and the account is saved
					// without a new UUID.
					if( GlobalHelper.isOfflineEnabled() ) {
						// offline mode, just go along
					} else {
						throw ex;
					}
				}
				finally {
					_VIMClient = null;
				}

				// An abort during validation skips saving the account and resetting the sync.
				if( !_UserAborting ) {
					CacheManager.getInstance().saveAccount( ctx, _LoginConfig );
					CacheManager.getInstance().resetSync(ctx);
				}
			}catch(InvalidCredentialException ex) {
				// Server errors are replaced with localized messages; the compatibility message
				// includes the version reported by the exception.
				_LastException = new InvalidCredentialException(getString(R.string.userError));
				return false;  
			}catch(ServerCompatibilityException ex){
				_LastException = new ServerCompatibilityException(getString(R.string.serverIncompatibleError,ex.getVersion()));
				return false;
			}catch(Exception ex) {
				_LastException = ex;
				return false;
			}
			finally {
				// Runs on every path, including the early returns from the catch blocks.
				setWorking(false);
			}
			return true;
		}
	}
	
	private void startLogin() {
		try {
			// Validation runs first; if it throws, its message is shown in an error dialog and no
			// task starts.
			updateFromUI(true);
			// AsyncTask does not call onPostExecute for a cancelled task, so only the newest
			// attempt reports a result.
			cancelValidate();
			_ValidateTask = new AsyncValidateTask();
			// The empty array only satisfies the signature; the task reads _LoginConfig.
			_ValidateTask.execute(new ZAccount[0]);
		}catch(Exception ex) {
			ViewHelper.showErrorDialog(getActivity(), ex.getMessage());
		}
	}

	protected void cancelValidate() {
		if(_ValidateTask!=null && _ValidateTask.getStatus()!=AsyncTask.Status.FINISHED) _ValidateTask.cancel(true);
		_ValidateTask = null;
	}

	public Callback getCallback() {
		return _Callback;
	}

	public void setCallback(Callback callback) {
		_Callback = (callback==null ? EmptyCallback.INSTANCE : callback);
	}

	/**
	 * Returns the field itself, so changes made by the caller affect this fragment's account.
	 */
	public ZAccount getLoginConfig() {
		return _LoginConfig;
	}

	/**
	 * Marks the broadcast as handled with RESULT_OK, then opens the certificate warning dialog
	 * built from the received intent.
	 */
	private BroadcastReceiver _CertificateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			setResultCode(Activity.RESULT_OK);
			startCertificateWarningDlg(intent);
		}
	};

	
	
}
