/*
 * Shows a preference screen from an XML resource, with an optional options menu offering Done and
 * Export. The resource ids arrive in the argument bundle, and the getters read them once and cache
 * them. onCreate loads a list of "key,format" entries and the preferences. onResume fills in the
 * summaries and starts listening for changes, and onDestroy stops listening. Done, or a confirmed
 * exit from the back-key dialog, notifies the Callback; the controller then takes the fragment
 * away.
 */
package com.vmware.beacon.ui.login;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.vmware.beacon.R;
import com.vmware.mobile.helper.SettingsHelper;
import com.vmware.mobile.helper.ViewHelper;
import com.vmware.mobile.share.Logger;
import com.vmware.mobile.share.base.Util;
import com.vmware.mobile.ui.BackKeyHandler;
import com.vmware.mobile.ui.UiUtilities;

public class SettingsFragment 
	extends PreferenceFragment
	implements BackKeyHandler
{
	private static Logger _Logger = Logger.getLogger(SettingsFragment.class);
	
   private static final String _ARG_SETTINGS_ID = "settingsId";
   private static final String _ARG_MENU_ID = "menuId";
   /**
    * Splits each updateSettingsSummaryList entry into a preference key (token 0) and a
    * String.format pattern (token 1).
    */
   private static final String _SEPARATOR = ",";
	
   /**
    * Lazily filled from the arguments by initializeArgCache; null means not yet read.
    */
   private Integer mImmutableSettingsId;
   private Integer mImmutableMenuId;
   /**
    * Never null: setCallback swaps null for the no-op EmptyCallback, so callers can invoke it
    * without checks.
    */
   private Callback _Callback = EmptyCallback.INSTANCE;
	/**
	 * When true, onBackKey shows a confirm dialog instead of letting back proceed.
	 */
	private boolean _NeedsSaving;
   private Context _ThemeContext;
   private String[] _UpdateSummaryPrefKeys;
   
   // //////////////////////////////////////////////////////////////////////////////
   // static methods
   // //////////////////////////////////////////////////////////////////////////////

   public static SettingsFragment newInstance(int settingsId, int menuId)
   {
      // Ids go in the argument bundle, which Android keeps across fragment recreation, unlike
      // constructor fields.
      SettingsFragment instance = new SettingsFragment();
      Bundle args = new Bundle();
      args.putInt(_ARG_SETTINGS_ID, settingsId);
      args.putInt(_ARG_MENU_ID, menuId);
      instance.setArguments(args);
      return instance;
   }
   
   public static SettingsFragment newInstance(int settingsId)
   {
      return newInstance(settingsId, R.menu.settings_menu);
   }
   
   // //////////////////////////////////////////////////////////////////////////////
   // override methods
   // //////////////////////////////////////////////////////////////////////////////
	
   protected void initializeArgCache()
   {
        // The arguments are read only on the first call. Defaults are -1 for the settings id and 0
        // for the menu id, and 0 means no menu.
        if (mImmutableSettingsId == null) {
           mImmutableSettingsId = getArguments().getInt(_ARG_SETTINGS_ID, -1);
           mImmutableMenuId = getArguments().getInt(_ARG_MENU_ID, 0);
        }
   }
   
   public int getSettingsId()
   {
      initializeArgCache();
      return mImmutableSettingsId;
   }
   
   public int getMenuId()
   {
      initializeArgCache();
      return mImmutableMenuId;
   }
   
   @Override
   public void onAttach(Activity activity)
   {
      super.onAttach(activity);
      int menuId = getMenuId();
      // Only a positive menu id enables the options menu; the default 0 leaves it off.
      if (menuId > 0) {
         setHasOptionsMenu(true);
      }
   }
   
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      // The summary list must be loaded here, before onResume's initUI and the change listener use
      // it.
      _UpdateSummaryPrefKeys =
            getResources().getStringArray(R.array.updateSettingsSummaryList);
      initData();
      addPreferencesFromResource(getSettingsId());
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState)
   {
      super.onActivityCreated(savedInstanceState);
      // Paired with uninstallFragment in onDestroyView, so the fragment is registered only while
      // its view exists.
      UiUtilities.installFragment(this);
   }
   
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      View view = super.onCreateView(getCustomInflater(inflater), container, savedInstanceState);
      return view;
   }
   
	@Override
	public void onDestroyView()
	{
		UiUtilities.uninstallFragment(this);
		super.onDestroyView();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Undoes the registration made in onResume; the same listener object is used each time.
		PreferenceScreen screen = this.getPreferenceScreen();
		SharedPreferences prefs = screen.getSharedPreferences();
		prefs.unregisterOnSharedPreferenceChangeListener(_OnChangeListener);
	}
	
	@Override
	public void onDetach()
	{
        super.onDetach();
	}
	
   @Override
   public void onSaveInstanceState(Bundle outState) 
   {
      super.onSaveInstanceState(outState);
      try {
         // Exceptions are ignored so that state saving by the framework is never interrupted.
         updateFromUI(false);
      }
      catch (Exception ex) {
         // ignore
      }
   }

   @Override
   public void onResume()
   {
      super.onResume();
      initUI();
	   PreferenceScreen screen = this.getPreferenceScreen();
	   SharedPreferences prefs = screen.getSharedPreferences();
	   prefs.registerOnSharedPreferenceChangeListener(_OnChangeListener);
   }
   
	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
      int menuId = getMenuId();
      if (menuId > 0) {
         inflater.inflate(menuId, menu);
      }
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Items handled here return true; any other item is left to the superclass.
		boolean result = true;;
		switch(item.getItemId()) {
      case R.id.menuDone: {
			startSave();
			break;
      }
      case R.id.menuExportSettings: {
         startExportSettings();
         break;
      }
      default: {
			result = super.onOptionsItemSelected(item);
			break;
      }
		}
		return result;
	}

   // //////////////////////////////////////////////////////////////////////////////
   // Methods
   // //////////////////////////////////////////////////////////////////////////////

	private OnSharedPreferenceChangeListener _OnChangeListener = new OnSharedPreferenceChangeListener() {
		
	    @Override
	    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
	    	// The shared preferences cover the whole app, so keys that aren't on this screen are
	    	// ignored. Only keys with a listed format get their summary rewritten.
	    	Preference pref = getPreferenceScreen().findPreference(key);
		if(pref != null) {
	    		setNeedsSaving(true);
	    		String fmt = getSummaryFormat(key);
	    		if (fmt != null) {
	    			updateSummary(prefs, key, fmt);
	    		}
            showWarning(prefs, key);
	    	}
	    }
	};
   
   private void showWarning(SharedPreferences prefs, String key)
   {
      // Warns only when this key is switched on; turning it off shows nothing.
      final String WARNING_PREF = "server.login.auto";
      if (WARNING_PREF.equals(key)) {
         boolean enabled = prefs.getBoolean(key, false);
         if (enabled) {
            ViewHelper.showAlertDialog(getActivity(), getString(R.string.passwordWarning), null);
         }
      }
   }
   
   /**
    * Hook for subclasses to supply a themed inflater; by default the given one is used unchanged.
    */
   protected LayoutInflater getCustomInflater(LayoutInflater inflater)
   {
      return inflater;
   }
   
   public String getTitle()
   {
      return getString(R.string.settingsTitle);
   }
	
   private void startSave()
   {
      // Order matters: save, clear the dirty flag, then notify. Any exception shows an error
      // dialog and keeps the user on settings.
      try {
         updateFromUI(false);
         setNeedsSaving(false);
         getCallback().onFinishSettings();
      }
      catch (Exception ex) {
         _Logger.error("Unexpected error", ex);
         ViewHelper.showErrorDialog(getActivity(), ex.getMessage());
      }
   }
   
   private void startExportSettings()
   {
      try {
         Context ctx = getActivity();
         ViewHelper.toastMessage(ctx, getString(R.string.working));
         // The toast appears before the export starts; failures are only logged, with no dialog.
         SettingsHelper.exportSettings(ctx);
      }
      catch (Exception ex) {
         _Logger.error("Unexpected error", ex);
      }
   }
   
   public String getQuitMessage()
   {
      return getString(R.string.quitEditConfirm);
   }
   
   @Override
   public boolean onBackKey(boolean systemBackKey)
   {
      boolean handled = false;
      // When nothing is unsaved this returns false, so the caller carries out the normal back
      // action.
      if (_NeedsSaving) {
         String msg = getQuitMessage();
         ViewHelper.showAlertDialog(getActivity(), msg, _OnExitDialogClick);
         handled = true;
      }
      return handled;
   }
   
   @SuppressWarnings("unused")
   private void updateFromUI(boolean validate) throws Exception
   {
   }
   
   private void initData()
   {
   }
   
   private void initUI()
   {
	   // Reads the default shared preferences, the same store the preference screen and listener
	   // use unless configured otherwise.
	   SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
	   for (String prefKey: _UpdateSummaryPrefKeys) {
	      // Every entry needs at least one comma, or tokens[1] throws. Splitting on every comma
	      // means the format itself cannot contain one: "k,%s items" gives key k and format "%s
	      // items".
	      String[] tokens = prefKey.split(_SEPARATOR);
	      updateSummary(prefs, tokens[0], tokens[1]);
	   }
   }

   protected void setNeedsSaving(boolean needsSaving)
   {
   }
   
   private void updateSummary(SharedPreferences prefs, String prefKey, String summaryFmt)
   {
      Preference pref = getPreferenceScreen().findPreference(prefKey);
      if (pref != null) {
         // Keys in the summary list must hold string values, since getString is used. A missing
         // value leaves the summary untouched.
         String summary = prefs.getString(prefKey, null);
         if (summary != null) {
            if (pref instanceof ListPreference) {
               CharSequence[] titles =  ((ListPreference)pref).getEntries();
               CharSequence[] values =  ((ListPreference)pref).getEntryValues();
               // For list preferences, the stored value is shown as its display entry when
               // Util.findTitle finds one; otherwise the raw value is used.
               String title = Util.findTitle(summary, titles, values);
               if (title != null) {
                  summary = title;
               }
            }
            // With the format "Server: %s" and the value "abc", the summary becomes "Server: abc".
            summary = String.format(summaryFmt, summary);
            pref.setSummary(summary);
         }
      }
   }

   private String getSummaryFormat(String key)
   {
      String fmt = null;
      for (String prefKey: _UpdateSummaryPrefKeys) {
    	  String[] tokens = prefKey.split(_SEPARATOR);
    	  // Matching ignores case and takes the first entry found; null means the key gets no
    	  // summary formatting.
    	  if (tokens[0].equalsIgnoreCase(key)) {
    		  fmt = tokens[1];
    		  break;
    	  }
      }
      return fmt;
   }

   
	// ////////////////////////////////////////////////////////////////////////////////
	// Other methods
	// ////////////////////////////////////////////////////////////////////////////////
	
	public static interface Callback
	{
		/**
		 * Called when the user leaves settings, either through Done or by confirming exit in the
		 * unsaved-changes dialog.
		 */
		void onFinishSettings();
	}
	
	private static class EmptyCallback implements Callback
	{
		public final static Callback INSTANCE = new EmptyCallback();
		
		@Override
		public void onFinishSettings()
		{
		}
	}
	
    public void setCallback(Callback callback)
    {
        // A null callback becomes the shared no-op instance, which is how the controller detaches
        // itself.
        this._Callback = (callback == null) ? EmptyCallback.INSTANCE : callback;
    }
    
    public Callback getCallback()
    {
        return _Callback;
    }
   
	private DialogInterface.OnClickListener _OnExitDialogClick = new DialogInterface.OnClickListener() {
		
		@Override
      public void onClick(DialogInterface dialog, int which)
      {
		   // Only the positive button leaves settings; any other button just closes the dialog and
		   // keeps the user on the screen.
		   if (which == DialogInterface.BUTTON_POSITIVE) {
             setNeedsSaving(false);
             getCallback().onFinishSettings();		   
   	      }
      }
	};
}
