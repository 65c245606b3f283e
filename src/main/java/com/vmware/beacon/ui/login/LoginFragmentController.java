/*
 * Controls a one-pane activity that shows either a LoginFragment or a SettingsFragment, keeping a
 * reference to each one while it is installed. Fragments come and go through onInstallFragment and
 * onUninstallFragment, where the controller sets or clears itself as their callback. A fresh start
 * shows the login screen. The login callback opens settings, and settings close through the
 * activity's back-key path. Header title, back-stack popping and the default screen are all worked
 * out from which of the two references is set, with settings taking priority for the title.
 */
package com.vmware.beacon.ui.login;

import android.app.Fragment;
import android.os.Bundle;
import android.view.Menu;

import com.vmware.beacon.R;
import com.vmware.beacon.contracts.VIMClientContract;
import com.vmware.beacon.ui.MainMenu;
import com.vmware.beacon.ui.OnePaneActivity;
import com.vmware.beacon.ui.OnePaneDrawerActivity;
import com.vmware.beacon.ui.menu.FragmentController;
import com.vmware.mobile.helper.ViewHelper;
import com.vmware.mobile.share.Logger;

public class LoginFragmentController 
   extends FragmentController implements LoginFragment.Callback, SettingsFragment.Callback
{
   private static Logger _Logger = Logger.getLogger(LoginFragmentController.class);
   
   private LoginFragment _LoginFragment;
   private SettingsFragment _SettingsFragment;
   
   public LoginFragmentController(OnePaneActivity act)
   {
	   super(act);
   }
   
   protected final boolean isLoginInstalled()
   {
	   return _LoginFragment != null;
   }
   
   protected final boolean isSettingsInstalled()
   {
	   return _SettingsFragment != null;
   }
   
   protected final LoginFragment getLoginFragment()
   {
	   return _LoginFragment;
   }
   
   protected final SettingsFragment getSettingsFragment()
   {
	   return _SettingsFragment;
   }
   
   @Override
   public boolean shouldRemoveInstalled(Fragment installed)
   {
	   // Returns true only for a SettingsFragment, telling the base controller to remove it rather
	   // than keep it when another fragment replaces it; shouldPopFromBackStack relies on this.
	   boolean remove = installed instanceof SettingsFragment;
	return remove;
   }

   @Override
   public boolean shouldPopFromBackStack(boolean isSystemBackKey)
   {
	   boolean pop = false;
	   // Pops only when there is a previous fragment and something is currently installed; with
	   // nothing installed, back is not consumed here.
	   if (_PreviousFragment != null) {
		   if (_PreviousFragment instanceof SettingsFragment) { 
			   // Settings are always removed on replacement (see shouldRemoveInstalled), so
			   // finding one as the previous fragment breaks the controller's invariant.
			   throw new IllegalStateException("Settings should never be in backstack");
		   }
		   Fragment installed = getInstalledFragment();
		   if (installed != null) {
			   if (_PreviousFragment instanceof LoginFragment) {
				   // LoginFragment is a special case, we should go back
				   // only if Logged In 
			   }
			   // Reached for any previous fragment type, including LoginFragment, whenever a
			   // fragment is installed.
			   pop = true;
		   }
	   }
       return pop;
   }

   @Override
   public Fragment getInstalledFragment()
   {
	   // Login wins if both references are somehow set; returns null when neither is installed.
	   return _LoginFragment != null ? _LoginFragment : (_SettingsFragment != null ? _SettingsFragment : null);
   }

   @Override
   public boolean showDefaultFragment(Fragment current, boolean isSystemBackKey)
   {
	   // Returns false when login is already the current screen, so nothing changes; otherwise it
	   // shows a new login fragment and returns true.
	   boolean pop = true;
	   if (current instanceof LoginFragment) {
		   // already showed
		   pop = false;
	   } else {
		   // Passes true here, while the first start passes false; what the flag means is defined
		   // in LoginFragment.
		   showFragment(LoginFragment.newInstance(true, null));
	   }
	   return pop;
   }

   @Override
   public void initData()
   {
   }
   
   @Override
   public void initFragment(Bundle savedInstanceState)
   {
	   super.initFragment(savedInstanceState);
       // Only on a fresh start; after recreation Android restores the existing fragments, and
       // adding another login fragment would stack a duplicate.
       if (savedInstanceState == null) {
    	   showFragment(LoginFragment.newInstance(false, null));
       }
   }
   
   @Override
   public void onInstallFragment(Fragment fragment)
   {
	   // Only the two known fragment types are accepted, and the controller becomes each one's
	   // callback so their events arrive here.
	   if (fragment instanceof LoginFragment) {
		   _LoginFragment = (LoginFragment)fragment;
		   _LoginFragment.setCallback(this);
	   } else if (fragment instanceof SettingsFragment) {
		   _SettingsFragment = (SettingsFragment)fragment;
		   _SettingsFragment.setCallback(this);
	   } else {
		   throw new IllegalArgumentException("Tried to install unknown fragment");
	   }
   }
   
   @Override
   public void onUninstallFragment(Fragment fragment)
   {
	   // The fragment is dropped from the inherited _RemovedFragments set before its reference is
	   // cleared. Passing null to setCallback detaches this controller; SettingsFragment turns
	   // that null into a no-op callback.
	   _RemovedFragments.remove(fragment);
	   if (fragment == _LoginFragment) {
		   _LoginFragment.setCallback(null);
		   _LoginFragment = null;
	   } else if (fragment == _SettingsFragment) {
		   _SettingsFragment.setCallback(null);
		   _SettingsFragment = null;
	   } else {
		   throw new IllegalArgumentException("Tried to uninstall unknown fragment=" +
				   fragment);
	   }
   }

	@Override
   public String getHeaderTitle()
   {
	   // Settings title first, then login title, else an empty string when neither is installed.
	   String header = isSettingsInstalled() ? getSettingsFragment().getTitle() : 
		    (isLoginInstalled() ? getLoginFragment().getTitle() : new String()); 
	   return header;
   }

   @Override
   public boolean canShowHomeMenu()
   {
	   return false;
   }
   
   @Override
   public boolean onMainMenu(MainMenu menu)
   {   
	   // Handles only the Logout item, so selecting it while on login or settings is consumed
	   // without further action.
	   return (menu == MainMenu.Logout);
   }
   
   @Override
   public void onPrepareOptionsMenu(Menu menu, boolean drawerOpen)
   {
	   // The settings item is hidden while the drawer is open and shown otherwise.
	   ViewHelper.show(menu, R.id.menuSettings, !drawerOpen);
	   super.onPrepareOptionsMenu(menu, drawerOpen);
   }

   // ////////////////////////////////////////////////
   // SettingsFragment/Callback methods
   // ////////////////////////////////////////////////
	
   @Override
   public void onFinishSettings()
   {
	   // Leaves settings through the activity's back handling, with false meaning not the system
	   // key, so settings close the same way as a Back press.
	   getActivity().onBackKey(false);
   }

   // ////////////////////////////////////////////////
   // LoginFragment/Callback methods
   // ////////////////////////////////////////////////

   @Override
   public void onError(Exception ex, VIMClientContract.ZAccount acct)
   {
   }

   @Override
   public void onOpenSettings()
   {
	   // Opens the server settings XML with the default settings menu.
	   showFragment(SettingsFragment.newInstance(R.xml.server_settings));
   }
   
   /**
    * Switches the drawer to the VM menu item; the cast requires the host activity to be an
    * OnePaneDrawerActivity, or a ClassCastException is thrown.
    */
   @Override
   public void onFinishLogin()
   {	  
	   ((OnePaneDrawerActivity)getActivity()).selectItemByCommand(MainMenu.VM.ordinal());
   }

   @Override
   public void onSearchSubmit(String queryTerm)
   {
   }

   @Override
   public void hardRefresh()
   {
   }

   @Override
   public boolean isRefreshInProgress()
   {
	   // This controller never runs a refresh, so it always reports none in progress.
	   return false;
   }

}
