/*
 * Hosts the category list in a one-pane activity and returns a chosen category to the caller. On
 * first creation the list is shown in the mode given by the launch intent's "edit" extra, which
 * defaults to true. Fragment references are kept through the install and uninstall hooks, which
 * also attach and detach this activity as their callback; getInstalledFragment and getHeaderTitle
 * use the list fragment first when one is installed. Opening a category finishes with its id as
 * the result, and editing one opens the edit dialog instead of switching fragments. Refresh is
 * turned off and search does nothing.
 */
package com.vmware.beacon.ui.filter;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.provider.BaseColumns;

import com.vmware.beacon.ui.OnePaneActivity;
import com.vmware.mobile.share.Logger;
import com.vmware.mobile.ui.EditFragment;

public class CategoryEditActivity 
	extends OnePaneActivity 
	implements 	
	CategoryListFragment.Callback,		
	EditFragment.Callback
{
	private static Logger _Logger = Logger.getLogger(CategoryEditActivity.class);
	
	private CategoryListFragment _CategoryListFragment;
	private CategoryEditFragment _CategoryEditFragment;

    //----------------------------------------------------------------------------------------------------------------------- 
    // Activity Lifecycle
    //----------------------------------------------------------------------------------------------------------------------- 
    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

    //----------------------------------------------------------------------------------------------------------------------- 
    // Activity specific
    //----------------------------------------------------------------------------------------------------------------------- 

	@Override
	protected boolean shouldFinishOnError() { return false; }

	@Override
	protected boolean isShowHomeUp() { return true; } 

	//----------------------------------------------------------------------------------------------------------------------- 
	//action bar specific
	//----------------------------------------------------------------------------------------------------------------------- 

	@Override
	public void hardRefresh() {}
	
	@Override
	public boolean isRefreshInProgress() {
		// Both branches give false, so no refresh is ever reported as running.
		return !isRefreshEnabled() ? false : false;
	}
	
	@Override
	public boolean isRefreshEnabled() {
		return false;
	}

	@Override
	protected void onSearchSubmit(String queryTerm) {}

    //----------------------------------------------------------------------------------------------------------------------- 
    //fragments
    //----------------------------------------------------------------------------------------------------------------------- 
    /**
     * @return true if we can destroy fragment instead of caching it, according to the current logic of the activity
     */
    @Override
    protected boolean shouldRemoveInstalled(Fragment installed) {
    	// Only the edit fragment is dropped on uninstall; the list fragment may be kept for reuse.
    	if (installed instanceof CategoryEditFragment)
    		return true;
    	
        else
            return false;
    }
    
    /**
     * @return false if should exit activity
     */
	@Override
	protected boolean shouldPopFromBackStack(boolean isSystemBackKey) {
		// Stays false, which means leave the activity, unless there is a previous fragment, it is
		// not the edit fragment, and some fragment is installed.
		boolean result = false;
		
		if (_PreviousFragment != null) {
			
			// The edit fragment is never meant to be a back target, so finding it here is treated
			// as a broken state.
			if (_PreviousFragment instanceof CategoryEditFragment)
	    		throw new IllegalStateException("view should never be in backstack");

	    	else {
	    		Fragment installed = getInstalledFragment();
	    		if (installed != null) {
			    	
	    			if (_PreviousFragment instanceof CategoryListFragment) {
		    			//should show home logo
		    		}
		    		result = true;
	    		}	    		
	    	}
		}		
		return result;
	}
    
	@Override
	protected Fragment getInstalledFragment() {
        // The list fragment wins when both are set; the edit fragment is returned only when it
        // alone is installed, and null when neither is.
        return !isCategoryListInstalled() ? (!isCategoryEditInstalled() ? null : getCategoryEditFragment()) : getCategoryListFragment(); 
    }

    /**
     * we override this to hold references to fragments as we re-use them
     */
    @Override
    public void onInstallFragment(Fragment fragment) {

    	// The references are stored before the base class runs, so the installed-state checks are
    	// true by the time it acts.
    	if (fragment instanceof CategoryListFragment) {
    		_CategoryListFragment = (CategoryListFragment)fragment;
    		_CategoryListFragment.setCallback(this);
    	}
    	else if (fragment instanceof CategoryEditFragment) {
    		_CategoryEditFragment = (CategoryEditFragment)fragment;
    		_CategoryEditFragment.setCallback(this);
    	}
    	
        super.onInstallFragment(fragment);
    }
    
    /**
     * we override this to hold references to fragments as we re-use them
     */
    @Override
    public void onUninstallFragment(Fragment fragment) {

    	// Matched by identity, so only the fragment currently held is cleared and its callback
    	// unset.
    	if (fragment == _CategoryListFragment) {
    		_CategoryListFragment.setCallback(null);
    		_CategoryListFragment = null;
    	}
    	else if (fragment == _CategoryEditFragment) {
    		_CategoryEditFragment.setCallback(null);
    		_CategoryEditFragment = null;
    	}

    	super.onUninstallFragment(fragment);
    }
    
    /**
     * For now init is not needed
     */
    @Override
    protected void initData() {}

    @Override
    public boolean showDefaultFragment(Fragment current, boolean isSystemBackKey) {
    	
    	// Returns false when the list is already current, so the caller treats the default as
    	// reached; otherwise a new list in edit mode replaces the current fragment.
    	if (current instanceof CategoryListFragment)
    		return false;
    	else {
            showFragment(CategoryListFragment.newInstance(true));
            return true;
    	}
    }
    
    @Override
    protected void initFragment(Bundle savedInstanceState) {
    	super.initFragment(savedInstanceState);
    	
    	// After a restore the framework brings back the fragments, so a new list is only built on
    	// first creation.
    	if (savedInstanceState == null) {
    		boolean editMode = getIntent().getBooleanExtra("edit", true);
    		CategoryListFragment frag = CategoryListFragment.newInstance(editMode);
    		showFragment(frag);
    	}
    }
    
    protected final boolean isCategoryListInstalled() {
    	return _CategoryListFragment != null;
    }
    
    protected final boolean isCategoryEditInstalled() {
    	return _CategoryEditFragment != null;
    }

	//----------------------------------------------------------------------------------------------------------------------- 
    // access To Fragments/underlying
    //----------------------------------------------------------------------------------------------------------------------- 
	private CategoryListFragment getCategoryListFragment() {
		return _CategoryListFragment;
	}

	private CategoryEditFragment getCategoryEditFragment() {
		return _CategoryEditFragment;
	}

    @Override
    public String getHeaderTitle() {
    	// Prefers the list fragment's title and falls back to the edit fragment's.
    	return isCategoryListInstalled() ? getCategoryListFragment().getTitle() : getCategoryEditFragment().getTitle();
    }


	//----------------------------------------------------------------------------------------------------------------------- 
    // callback side: loading events
    //----------------------------------------------------------------------------------------------------------------------- 
	@Override
	public void onLoadListFinished() {
	}
	
	//----------------------------------------------------------------------------------------------------------------------- 
    // callback side: editing events for entire category
    //----------------------------------------------------------------------------------------------------------------------- 
	@Override
	public void onLoadItemFinished() {
	}

	@Override
	public void onSaveStart() {}

	@Override
	public void onSaveDone() {
		// Leaves the edit step after a save as a non-system back action.
		onBackKey(false);
	}

    //----------------------------------------------------------------------------------------------------------------------- 
    // callback side: override of open category
    //----------------------------------------------------------------------------------------------------------------------- 
	@Override
	public void onCategoryOpen(long filterId) {
	  	// The chosen id goes back under BaseColumns._ID with RESULT_OK, and the activity closes
	  	// right away.
	  	Intent data = new Intent();
        data.putExtra(BaseColumns._ID, filterId);
	  	setResult(RESULT_OK, data);
	  	finish();
	}

    //----------------------------------------------------------------------------------------------------------------------- 
    // callback side: editing events certain category
    //----------------------------------------------------------------------------------------------------------------- 
	@Override
	public void onEditCategory(long filterId) {
		// Editing runs in a dialog over the list, so the list fragment stays installed meanwhile.
		CategoryEditDlgFragment.showDialog(this, filterId);
	}
}
