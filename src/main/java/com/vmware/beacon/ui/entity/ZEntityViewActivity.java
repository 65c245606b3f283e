/*
 * Shows one managed-object entity on a single-pane screen that hosts a ZEntityViewFragment, and
 * turns the fragment's callbacks into navigation. On first creation only, initFragment builds the
 * fragment from the launching intent's extras. onInstallFragment then records the fragment and
 * registers this activity as its callback, and onUninstallFragment undoes both, so every method
 * that needs the fragment checks isZEntityViewInstalled first. An error passes first through the
 * entity-specific handling in handleError, then to the fragment, then to the base activity. The
 * static open and edit helpers start other screens with request code 199, using the same extra
 * keys that initFragment and onCreate read.
 */
package com.vmware.beacon.ui.entity;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;

import com.vmware.beacon.R;
import com.vmware.beacon.cache.CacheManager;
import com.vmware.beacon.contracts.VIMClientContract;
import com.vmware.beacon.model.MOType;
import com.vmware.beacon.ui.OnePaneActivity;
import com.vmware.beacon.ui.alert.ZAlertViewActivity;
import com.vmware.beacon.vim.exception.Soap404Exception;
import com.vmware.mobile.helper.GlobalHelper;
import com.vmware.mobile.share.Item;
import com.vmware.mobile.share.Logger;

public class ZEntityViewActivity extends OnePaneActivity implements ZEntityViewFragment.Callback {


    private static Logger _Logger = Logger.getLogger(ZEntityViewActivity.class);

    private ZEntityViewFragment _EntityViewFragment;

    /**
     * Id of the alert this screen was opened from, taken from the "fromId_" extra; -1 when the
     * extra is missing. onZAlertOpen compares against it.
     */
    private long _FromAlertId = -1L;

    //------------------------------------------------------------------------------------------
    //   start of: basic activity overrides
    //------------------------------------------------------------------------------------------

    //call when creating
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Read on every creation, including recreation, because the value comes from the intent
        // rather than from saved state.
        _FromAlertId = intent.getLongExtra("fromId_", -1L);

    }

    // call when resuming
    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds the options menu each time the screen returns to the foreground, so menu items
        // reflect the current state rather than the state when the screen was left.
        this.invalidateOptionsMenu();

    }

    //call when search submit
    @Override
    protected void onSearchSubmit(String searchTerm){
        // A search submitted before the fragment is installed is dropped, not queued.
        if (isZEntityViewInstalled()) {
            ZEntityViewFragment f = getZEntityViewFragment();
            if (f != null) {
                f.startSearch(searchTerm);
            }
        }
    }

    //for error handling
    @Override
    protected boolean handleError(Exception e, long accountId, long filterId,
                                  long itemId, int whenRefresh) {
        // Handling applies only while the fragment is installed; otherwise the error goes straight
        // to the base activity.
        if (isZEntityViewInstalled()) {
            ZEntityViewFragment f = getZEntityViewFragment();

            String[] uuids = null;
            // Only not-found SOAP faults are mapped, through the cache manager, to the uuids of
            // the objects they refer to; any other exception leaves uuids null.
            if (e instanceof Soap404Exception) {
                CacheManager cacheManager = CacheManager.getInstance();
                uuids = cacheManager.getSoapErrorVM(this, (Soap404Exception) e);
            }

            // Once uuids are known, the error counts as handled here whether or not the shown item
            // is among them, and the fragment never sees it.
            if (uuids != null) {
                ContentResolver cr = getContentResolver();
                for (String uuid : uuids) {
                    long itemId_vm = VIMClientContract.ZItem.getItemId(cr, uuid);
                    // Each uuid is resolved to a local item id. For example, if the fault names
                    // two uuids and the second resolves to the fragment's item id, the screen
                    // closes with an error.
                    if (itemId_vm == getZEntityViewFragment().getItemId()) {
                        String terr = getString(R.string.item404Fmt, getZEntityViewFragment().getTitle());
                        // Keeps the fault code and object ids but replaces the message with one
                        // built from item404Fmt and the entity's title, so the user is told which
                        // item is gone.
                        e = new Soap404Exception(((Soap404Exception) e).getFaultCode(), terr, ((Soap404Exception) e).getFaultMOIds());

                        finishWithError(e);
                        // Stops at the first match because the screen is already finishing.
                        break;
                    }
                }

                // Stale cached items for every uuid in the fault are removed, matched or not,
                // before the error is reported as handled.
                CacheManager cacheManager = CacheManager.getInstance();
                cacheManager.cleanupStaleItems(GlobalHelper.getContext(), uuids);

                return true;
            }
            else if(f.handleError(e)){
                //handled by the fragment
                return true;
            }
        }

        //fall back to default
        return super.handleError(e, accountId, filterId, itemId, whenRefresh);
    }

    //for up indicator
    @Override
    protected boolean isShowHomeUp(){
        return true;
    }

    //refreshing when enabled and the shown item is being refreshed
    @Override
    public boolean isRefreshInProgress() {
        // Refresh is always enabled here, so the result depends only on whether a fragment is
        // installed and whether the refresh manager is refreshing that fragment's item.
        boolean isRefreshing = false;
        if (isRefreshEnabled() && isZEntityViewInstalled()) {
            ZEntityViewFragment f = getZEntityViewFragment();
            isRefreshing = getRefreshManager().isItemRefreshing(f.getItemId());
        }

        return isRefreshing;
    }

    //refresh is always enabled
    @Override
    public boolean isRefreshEnabled() {
        return true;
    }
    //------------------------------------------------------------------------------------------
    //   end of: basic activity overrides
    //------------------------------------------------------------------------------------------

    //------------------------------------------------------------------------------------------
    //   start of: one pane activity overrides
    //------------------------------------------------------------------------------------------
    protected final boolean isZEntityViewInstalled(){
        // The fragment reference is set only by onInstallFragment and cleared by
        // onUninstallFragment, so a non-null reference means installed.
        return _EntityViewFragment != null;
    }

    protected final ZEntityViewFragment getZEntityViewFragment() {
        return _EntityViewFragment;
    }

    @Override
    protected boolean shouldRemoveInstalled(Fragment installed) {
        //no single pane installment
        return false;
    }

    @Override
    protected boolean shouldPopFromBackStack(boolean isSystemBackKey) {
        //no backstack
        return false;
    }

    @Override
    protected Fragment getInstalledFragment() {
        return isZEntityViewInstalled() ? getZEntityViewFragment() : null;
    }

    @Override
    public void onInstallFragment(Fragment fragment) {
        // Only the entity fragment is tracked and wired for callbacks; any other fragment goes
        // only to the base class.
        if (fragment instanceof ZEntityViewFragment) {
            _EntityViewFragment = (ZEntityViewFragment) fragment;
            _EntityViewFragment.setCallback(this);
        }
        super.onInstallFragment(fragment);
    }

    @Override
    public void onUninstallFragment(Fragment fragment) {
        // Compared by identity. The callback is cleared so that a detached fragment can no longer
        // call back into this activity.
        if (fragment == _EntityViewFragment) {
            _EntityViewFragment.setCallback(null);
            _EntityViewFragment = null;
        }
        super.onUninstallFragment(fragment);
    }

    @Override
    public void hardRefresh() {
        //force refresh
        try {
            // Any failure in the fragment's refresh is logged and swallowed, so it never reaches
            // the caller.
            if (isZEntityViewInstalled()) {
                getZEntityViewFragment().hardRefresh();
            }
        } catch (Exception e) {
            _Logger.error("Unexpected error", e);
        }
    }
    //------------------------------------------------------------------------------------------
    //   end of: one pane activity overrides
    //------------------------------------------------------------------------------------------

    //------------------------------------------------------------------------------------------
    //   start of: base activity related overrides
    //------------------------------------------------------------------------------------------
    @Override
    protected void initData() {
        //do nothing
    }

    @Override
    protected void initFragment(Bundle savedInstanceState) {
        super.initFragment(savedInstanceState);

        // The fragment is built only on a fresh start; after recreation no new fragment is made
        // here, while the base initFragment runs in both cases.
        if (savedInstanceState==null) {
            Intent intent = getIntent();
            // Missing extras give defaults: "_id" and "_ro_id" fall back to -1, and "_view_mode"
            // and "_ro_type" fall back to null. openMO sets only "_id", so the view mode and
            // related type reach newInstance as null.
            long itemId = intent.getLongExtra("_id", -1L);
            ZEntityViewFragment.EntityViewMode viewMode = (ZEntityViewFragment.EntityViewMode)intent.getSerializableExtra("_view_mode");
            MOType roType = (MOType) intent.getSerializableExtra("_ro_type");
            long roId = intent.getLongExtra("_ro_id", -1L);

            ZEntityViewFragment fragment = ZEntityViewFragment.newInstance(itemId, viewMode, roType, roId);

            showFragment(fragment);
        }
    }

    @Override
    public String getHeaderTitle() {
        // Returns an empty string rather than null when no fragment is installed.
        return isZEntityViewInstalled()?getZEntityViewFragment().getTitle(): new String();
    }

    //------------------------------------------------------------------------------------------
    //   end of: base activity related overrides
    //------------------------------------------------------------------------------------------

    //------------------------------------------------------------------------------------------
    //   start of: callback methods
    //------------------------------------------------------------------------------------------
    @Override
    public void onItemClicked(long itemId) {
        // Clicking a listed item opens another instance of this activity on top of this one.
        openMO(this, itemId);
    }

    @Override
    public void onItemNotExists() {
        // When the shown item no longer exists, the screen behaves as if the user pressed back.
        performBackPressed();
    }

    @Override
    public void onLoadItemStarted() {
        //do nothing
    }

    @Override
    public void onLoadItemFinished() {
        //refresh when load item finished
        refreshActionBar();
    }

    @Override
    public void onLoadItemError(String errorMessage) {
        // Load errors are shown as a banner and leave the screen open.
        showErrorBanner(errorMessage);
    }

    @Override
    public void onSetCurrentItem(Item arg) {
        //dummy
    }

    @Override
    public void onEditItem(long itemId, Class zMOEditClass) {
        editMO(this, itemId, zMOEditClass);
    }

    @Override
    public void onZAlertOpen(long alertId, long entityId) {
        // If the requested alert is the one recorded in "fromId_" at creation, the screen finishes
        // instead of opening another alert screen for it; any other alert opens normally.
        if (alertId == _FromAlertId) {
            _Logger.infoCat("---Back to From alert="+alertId);
            finish();
        }
        else {
            openAlert(this, alertId, entityId);
        }
    }

    @Override
    public void onRelatedOpen(long itemId, MOType roType, long roId) {
        openRelatedMO(this, itemId, roType, roId);
    }
    //------------------------------------------------------------------------------------------
    //   end of: callback methods
    //------------------------------------------------------------------------------------------


    public static void editMO(Activity ctx, long itemId, Class editActivity) {
        // The caller chooses the edit activity class, and only the item id is passed to it.
        Intent intent = new Intent(ctx, editActivity);
        intent.putExtra("_id", itemId);

        ctx.startActivityForResult(intent, 199);
    }

    public static void openMO(Activity ctx, long itemId) {
        Intent intent = new Intent(ctx, ZEntityViewActivity.class);
        intent.putExtra("_id", itemId);

        ctx.startActivityForResult(intent, 199);
    }

    /**
     * The entity id is passed under "fromId_", the same key onCreate reads into _FromAlertId.
     */
    public static void openAlert(Activity ctx, long alertId, long entityId) {
        Intent intent = new Intent(ctx, ZAlertViewActivity.class);
        intent.putExtra("_id", alertId);
        intent.putExtra("fromId_", entityId);

        ctx.startActivityForResult(intent, 199);

    }

    /**
     * Sets the related-object type and id but no view mode, so initFragment hands newInstance a
     * null view mode.
     */
    public static void openRelatedMO(Activity ctx, long itemId, MOType roType, long roId) {
        Intent intent = new Intent(ctx, ZEntityViewActivity.class);
        intent.putExtra("_id", itemId);

        intent.putExtra("_ro_type", roType);
        intent.putExtra("_ro_id", roId);

        ctx.startActivityForResult(intent, 199);
    }


}
