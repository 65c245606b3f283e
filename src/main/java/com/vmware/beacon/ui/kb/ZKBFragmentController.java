/*
 * Drives the knowledge-base screen inside a one-pane activity, where either an article list
 * fragment or an article view fragment is installed at a time. onInstallFragment and
 * onUninstallFragment set and clear the two fragment fields and hook this controller in as each
 * fragment's callback. The title, home-menu, search and refresh methods read those fields,
 * checking the list first and then the view. Opening an article or a web search does not install a
 * fragment: it starts ZKBExtViewActivity for a result with request code 199.
 */
package com.vmware.beacon.ui.kb;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import com.vmware.beacon.contracts.VIMClientContract;
import com.vmware.beacon.model.ZAlertArticleItem;
import com.vmware.beacon.ui.ItemViewFragment;
import com.vmware.beacon.ui.MainMenu;
import com.vmware.beacon.ui.OnePaneActivity;
import com.vmware.beacon.ui.menu.FragmentController;
import com.vmware.mobile.db.DBHelper;
import com.vmware.mobile.share.Item;
import com.vmware.mobile.share.Logger;
import com.vmware.mobile.share.base.StringUtil;

public class ZKBFragmentController extends FragmentController
    implements ZKBListFragment.Callback, ItemViewFragment.Callback
{
    private static Logger _Logger = Logger.getLogger(ZKBFragmentController.class);

    /**
     * Non-null only between onInstallFragment and onUninstallFragment for this list fragment; its
     * presence makes the list the installed fragment.
     */
    private ZKBListFragment _ZKBListFragment;
    private ZKBViewFragment _ZKBViewFragment;

    public ZKBFragmentController(OnePaneActivity act)
    {
        super(act);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
    }

    protected final boolean isZKBListInstalled()
    {
        return _ZKBListFragment != null;
    }

    private ZKBListFragment getZKBListFragment()
    {
        return _ZKBListFragment;
    }


    protected final boolean isZKBViewInstalled()
    {
        return _ZKBViewFragment != null;
    }

    private ZKBViewFragment getZKBViewFragment()
    {
        return _ZKBViewFragment;
    }

    /**
     * Only an article view is reported as removable, so an installed list fragment is kept when
     * another fragment replaces it.
     */
    @Override
    public boolean shouldRemoveInstalled(Fragment installed)
    {
        return (installed instanceof ZKBViewFragment);
    }

    /**
     * Pops only when the inherited previous fragment exists, is not an article view and something
     * is currently installed; a previous article view throws, because the view must never sit on
     * the back stack.
     */
    @Override
    public boolean shouldPopFromBackStack(boolean isSystemBackKey)
    {
        boolean shouldPop = false;
        if (_PreviousFragment != null) {
            if (_PreviousFragment instanceof ZKBViewFragment) {
                throw new IllegalStateException("Message view should never be in backstack");
            } else {
                Fragment currentFragment = getInstalledFragment();
                if (currentFragment != null) {
                    if (_PreviousFragment instanceof ZKBListFragment) {
                    }
                    shouldPop = true;
                }
            }
        }
        return shouldPop;
    }

    /**
     * The list wins when both fields are set; returns null when neither fragment is installed.
     */
    @Override
    public Fragment getInstalledFragment()
    {
        Fragment installedFragment = null;
        if (_ZKBListFragment != null) {
            installedFragment = _ZKBListFragment;
        } else if (_ZKBViewFragment != null) {
            installedFragment = _ZKBViewFragment;
        }

        return installedFragment;
    }

    /**
     * Installs a fresh list only when the current fragment is not already a list, and returns
     * whether it did so.
     */
    @Override
    public boolean showDefaultFragment(Fragment currentFragment, boolean addToBackStack)
    {
        boolean handled = false;
        if (!(currentFragment instanceof ZKBListFragment)) {
            Fragment fragment = ZKBListFragment.newInstance();
            showFragment(fragment);
            handled = true;
        }

        return handled;
    }

    @Override
    public void initFragment(Bundle savedInstanceState)
    {
        super.initFragment(savedInstanceState);
        // Only install the default fragment on a fresh start. When restoring, the existing fragment
        // is tracked by the Activity, and installing it again would cause fragment overlap.
        if (savedInstanceState == null) {
            Fragment fragment = ZKBListFragment.newInstance();
            showFragment(fragment);
        }
    }

    /**
     * Registers this controller as the fragment's callback. A list that already holds a text
     * pattern puts the action bar back into search mode with that pattern, and an article view
     * leaves search mode. Any other fragment type throws.
     */
    @Override
    public void onInstallFragment(Fragment fragment)
    {
        if (fragment instanceof ZKBListFragment) {
            _ZKBListFragment = (ZKBListFragment) fragment;
            _ZKBListFragment.setCallback(this);
            String textPattern = _ZKBListFragment.getTextPattern();
            if (!StringUtil.isNull(textPattern)) {
                getActivity().getActionBarController().enterSearchMode(textPattern);
            }
        } else if (fragment instanceof ZKBViewFragment) {
            _ZKBViewFragment = (ZKBViewFragment) fragment;
            _ZKBViewFragment.setCallback(this);
            getActivity().getActionBarController().exitSearchMode();
        } else {
            throw new IllegalArgumentException("Tried to install unknown fragment");
        }
    }

    /**
     * Fragments are matched by identity, so passing a fragment that is not the currently held list
     * or view throws. The callback is detached before the field is nulled, so the outgoing
     * fragment stops calling back into this controller.
     */
    @Override
    public void onUninstallFragment(Fragment fragment)
    {
        _RemovedFragments.remove(fragment);

        if (fragment == _ZKBListFragment) {
            _ZKBListFragment.setCallback(null);
            _ZKBListFragment = null;
        } else if (fragment == _ZKBViewFragment) {
            _ZKBViewFragment.setCallback(null);
            _ZKBViewFragment = null;
        } else {
            throw new IllegalArgumentException("Tried to uninstall unknown fragment=" + fragment);
        }
    }

    /**
     * Returns null when neither fragment is installed.
     */
    @Override
    public String getHeaderTitle()
    {
        String title = null;
        if (isZKBListInstalled()) {
            title = getZKBListFragment().getTitle();
        } else if (isZKBViewInstalled()) {
            title = getZKBViewFragment().getTitle();
        }
        return title;
    }

    @Override
    public boolean canShowHomeMenu()
    {
        // The home menu is offered only while the list is installed.
        return (_ZKBListFragment != null);
    }

    @Override
    public boolean onMainMenu(MainMenu menu)
    {
        return (menu == MainMenu.KB);
    }

    /**
     * A submitted query is dropped when no list is installed.
     */
    @Override
    public void onSearchSubmit(String queryTerm)
    {
        if (isZKBListInstalled()) {
            _ZKBListFragment.startSearch(queryTerm);
        }
    }

    @Override
    public void onSearchChange(String queryTerm)
    {
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu, boolean drawerOpen)
    {
        super.onPrepareOptionsMenu(menu, drawerOpen);
    }

    /*********************Refresh*************************/
    @Override
    public void hardRefresh()
    {
        // With a list installed, it clears the list's refresh status and then starts a HARD
        // refresh. With an article view installed, it asks the refresh manager to refresh the
        // current article by its id, passing -1L as the first argument. Any exception is logged
        // and not rethrown.
        try {
            if (isZKBListInstalled()) {
                getZKBListFragment().onRefreshStatusChanged(false);
                getZKBListFragment().startRefresh(DBHelper.RefreshType.HARD);
            } else if (isZKBViewInstalled()) {
                long msgId = getZKBViewFragment().getCurrentItemId();
                getActivity().getRefreshManager().refreshZAlertArticle(-1L, msgId);
            }
        } catch (Exception e) {
            _Logger.infoCat("Uanble to refresh", e);
        }
    }

    /**
     * The list reports progress for its alert id, and the view reports progress for its current
     * article id; with nothing installed the result is false.
     */
    @Override
    public boolean isRefreshInProgress()
    {
        boolean refresh = false;
        if (isZKBListInstalled()) {
            long alertId = getZKBListFragment().getAlertId();
            refresh = getActivity().getRefreshManager().isZKBArticleListRefreshing(alertId);
        } else if (isZKBViewInstalled()) {
            long msgId = getZKBViewFragment().getCurrentItemId();
            refresh = getActivity().getRefreshManager().isZKBArticleRefreshing(msgId);
        }
        return refresh;
    }

    /*************Item view********************************/
    @Override
    public void onItemClicked(long id)
    {
    }

    @Override
    public void onItemNotExists()
    {
        // Article view should go back
        getActivity().onBackKey(false);
    }

    @Override
    public void onLoadItemStarted()
    {
    }

    @Override
    public void onLoadItemFinished()
    {
    }

    @Override
    public void onLoadItemError(String errorMessage)
    {
    }

    /**
     * Expects the item to be a ZAlertArticleItem. An article whose data is null is fetched by its
     * internal id. A failed cast or refresh is only logged, and the action bar is refreshed in
     * every case.
     */
    @Override
    public void onSetCurrentItem(Item item)
    {
        try {
            ZAlertArticleItem article = (ZAlertArticleItem) item;
            if (article.getData() == null) {
                // Download article content if not exist
                getActivity().getRefreshManager().refreshZAlertArticle(-1L, article.getInternalId());
            }
        } catch (Exception e) {
            _Logger.infoCat("Unexpected error", e);
        }
        // Refresh action bar title and sub-title
        getActivity().refreshActionBar();
    }

    @Override
    public void onEditItem(long id, Class editor)
    {
    }

    @Override
    public void onLoadListFinished()
    {
    }

    /**
     * Looks up the article row by id and passes its content URI, the parent alert id and the
     * article id as extras to the external view activity.
     */
    @Override
    public void onZKBOpen(long alertId, long id, int pos, String textPattern, long syncAfter)
    {
        VIMClientContract.ZAlertArticle article = VIMClientContract.ZAlertArticle.restoreZAlertArticleWithId(getActivity(), id);
        boolean open = true;
        if (open) {
            Intent intent = new Intent(getActivity(), ZKBExtViewActivity.class);
            intent.putExtra("parentId_", alertId);
            intent.putExtra("_id", id);
            intent.putExtra("_uri", article.getContentUri());
            _Logger.infoCat("----Open article, id=" + id + ", alertId=" + alertId + ", uri=" + article.getContentUri());
            getActivity().startActivityForResult(intent, 199);
        }
    }

    /**
     * Unlike onZKBOpen, no "_id" extra is set; the URI comes from KBUtil built from the text
     * pattern.
     */
    @Override
    public void onWebSearch(long alertId, String textPattern)
    {
        Intent intent = new Intent(getActivity(), ZKBExtViewActivity.class);
        intent.putExtra("parentId_", alertId);
        intent.putExtra("_uri", KBUtil.getWebSearchUri(textPattern));
        getActivity().startActivityForResult(intent, 199);
    }

    @Override
    public void enterSearch(String query)
    {
        getActivity().getActionBarController().enterSearchMode(query);
    }
}
