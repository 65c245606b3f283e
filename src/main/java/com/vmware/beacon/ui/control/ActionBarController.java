/*
 * Drives a screen's action bar from a Callback. refresh is the one place that reapplies
 * everything: it reports a missing account once, sets the up, home, logo and title flags, and
 * picks one custom view. That view is the search box in search mode, the category spinner when the
 * mode asks for categories, or none. Categories come from a loader that starts on first need, and
 * each load calls refresh again. updateFilterList rebuilds the spinner around the filter the
 * callback reports, and text set by code is flagged so that only typing reaches onSearchChange.
 */
package com.vmware.beacon.ui.control;

import android.app.ActionBar;
import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.SearchView;
import android.widget.Spinner;

import com.vmware.beacon.R;
import com.vmware.beacon.cache.CacheManager;
import com.vmware.beacon.contracts.VIMClientContract;
import com.vmware.beacon.ui.VIMClientDrawerActivity;
import com.vmware.beacon.ui.helper.IconHelper;
import com.vmware.mobile.share.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps a screen's action bar in step with what the screen shows: title, up and home icons, the
 * category list that switches the shown list, and the search box. The screen supplies the
 * contents and receives the user's choices through the Callback. Works without an action bar
 * (null): search mode is then tracked without a search box.
 */
public class ActionBarController {
    private static Logger _Logger = Logger.getLogger(ActionBarController.class);

    /**
     * Bits of Callback.getTitleMode. TITLE shows the callback's title as text, HOME shows the home
     * icon, FILTERS shows the category list in place of the title (3 is a plain title screen, 18 a
     * list screen with categories).
     */
    private static final int TITLE_MODE_TITLE = 1;
    private static final int TITLE_MODE_HOME = 2;
    private static final int TITLE_MODE_FILTERS = 16;

    /**
     * All loaders of the given LoaderManager share one id space, so this id must differ from the
     * others it runs.
     */
    private static final int _LOADER_ID_FILTERS = VIMClientDrawerActivity.ACTION_BAR_CONTROLLER_LOADER_ID_BASE;

    /**
     * Id of the last entry of the category list, which opens the category editor.
     */
    private static final long _EDIT_FILTERS_ID = -2L;

    public interface Callback {
        /**
         * True when the screen works on one explicitly chosen account; its id then goes with a
         * category choice, otherwise -1 (the default account).
         */
        public boolean isAccountSelected();

        /**
         * The account shown; -1 when there is none, which is reported once through
         * onNoAccountsFound.
         */
        public long getUIAccountId();

        /**
         * The filter (category) shown; it is the selected entry of the category list.
         */
        public long getFilterId();

        public int getTitleMode();

        public String getTitle();

        /**
         * Logo resource shown in place of the icon; 0 for none.
         */
        public int getTitleIcon();

        /**
         * Icon resource; 0 keeps the application icon.
         */
        public int getHomeIcon();

        public boolean shouldShowUp();

        public void onAccountSelected(long accountId);

        public void onFilterSelected(long accountId, long filterId);

        public void onEditFilters();

        public void onNoAccountsFound();

        public Context getThemeContext();

        public String getSearchHint();

        public void onSearchStarted();

        public void onSearchSubmit(String queryTerm);

        public void onSearchChange(String queryTerm);

        public void onSearchExit();
    }

    private final LoaderManager mLoaderManager;
    private final ActionBar mActionBar;
    private final Callback mCallback;
    private final Context mContext;

    /**
     * True between enterSearchMode and exitSearchMode; while set, the search box replaces both the
     * title and the category list.
     */
    private boolean mSearchMode;
    /**
     * Set only for the length of setQuery, so the text listener can tell text set by code from
     * typing.
     */
    private boolean mSettingQuery;
    private SearchView mSearchView;

    private Spinner mFilterSpinner;
    private ArrayAdapter<FilterEntry> mFilterAdapter;
    /**
     * The categories as last loaded, without the shown-filter and editor entries that
     * updateFilterList adds.
     */
    private final List<FilterEntry> mCategories = new ArrayList<FilterEntry>();
    /**
     * Ensures initLoader is called at most once for this controller.
     */
    private boolean mFilterLoaderStarted;
    /**
     * Spinner position of the shown filter. Selection events at this position come from this class
     * and are ignored.
     */
    private int mExpectedFilterPosition = AdapterView.INVALID_POSITION;

    /**
     * Limits onNoAccountsFound to one call for each stretch without an account.
     */
    private boolean mNoAccountReported;

    public ActionBarController(Activity activity, LoaderManager loaderManager, ActionBar actionBar,
            Callback callback) {
        mLoaderManager = loaderManager;
        mActionBar = actionBar;
        mCallback = callback;
        // Views placed in the action bar use its themed context, so they match the bar.
        mContext = (actionBar != null) ? actionBar.getThemedContext() : activity;
    }

    /**
     * Reads the title, icons and mode from the callback again and shows them.
     */
    public void refresh() {
        long accountId = mCallback.getUIAccountId();
        // Example: refreshes that see account ids -1, -1, 5, -1 report twice, at the first and at
        // the fourth call.
        if (accountId == -1L) {
            if (!mNoAccountReported) {
                mNoAccountReported = true;
                mCallback.onNoAccountsFound();
            }
        } else {
            mNoAccountReported = false;
        }

        // Without an action bar only the account check runs; search mode is still tracked through
        // enterSearchMode and exitSearchMode.
        if (mActionBar == null) {
            return;
        }
        int mode = mCallback.getTitleMode();
        // Search mode hides the categories even on a list screen. For mode 18, 18 & 16 is not 0,
        // so categories show, and 18 & 1 is 0, so no title text.
        boolean showFilters = !mSearchMode && (mode & TITLE_MODE_FILTERS) != 0;

        mActionBar.setDisplayHomeAsUpEnabled(mCallback.shouldShowUp());
        mActionBar.setDisplayShowHomeEnabled((mode & TITLE_MODE_HOME) != 0);
        int homeIcon = mCallback.getHomeIcon();
        // A 0 icon leaves the current icon unchanged, and it is not reset to the application icon.
        if (homeIcon != 0) {
            mActionBar.setIcon(homeIcon);
        }
        int titleIcon = mCallback.getTitleIcon();
        if (titleIcon != 0) {
            mActionBar.setLogo(titleIcon);
        }
        mActionBar.setDisplayUseLogoEnabled(titleIcon != 0);

        mActionBar.setTitle(mCallback.getTitle());
        // Title text shows only when the TITLE bit is set and neither search nor categories take
        // its place. Mode 3 shows the title and the home icon.
        mActionBar.setDisplayShowTitleEnabled(!mSearchMode && !showFilters
                && (mode & TITLE_MODE_TITLE) != 0);

        if (mSearchMode) {
            showCustomView(getSearchView(), ViewGroup.LayoutParams.MATCH_PARENT);
        } else if (showFilters) {
            // Until the loader delivers, the list holds only the shown filter and the editor
            // entry.
            startFilterLoader();
            updateFilterList();
            showCustomView(getFilterSpinner(), ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            showCustomView(null, 0);
        }
    }

    /**
     * Gives the back key to the search box: in search mode it leaves search mode and returns
     * true; otherwise false.
     */
    public boolean onBackPressed(boolean isSystemBackKey) {
        if (mSearchMode) {
            exitSearchMode();
            return true;
        }
        return false;
    }

    /**
     * Shows the search box with the given text (null for empty). onSearchStarted is called when
     * search mode begins; calling again in search mode only replaces the text.
     */
    public void enterSearchMode(String initialQuery) {
        // Captured before the flag is set, so that onSearchStarted fires only on the change into
        // search mode.
        boolean starting = !mSearchMode;
        mSearchMode = true;
        SearchView searchView = getSearchView();
        searchView.setQueryHint(mCallback.getSearchHint());
        // Set under the setQuery guard, so the initial text never reaches onSearchChange.
        setQuery(initialQuery);
        if (starting) {
            mCallback.onSearchStarted();
        }
        // Swaps the custom view to the search box.
        refresh();
    }

    /**
     * Leaves search mode, clearing the text, and calls onSearchExit. Does nothing outside search
     * mode.
     */
    public void exitSearchMode() {
        if (mSearchMode) {
            mSearchMode = false;
            if (mSearchView != null) {
                // mSearchMode is already false, so clearing the text does not reach
                // onSearchChange.
                setQuery(null);
                mSearchView.clearFocus();
                hideSoftKeyboard();
            }
            // onSearchExit runs before refresh, so the title and mode the callback gives
            // afterwards are the ones shown.
            mCallback.onSearchExit();
            refresh();
        }
    }

    public boolean isInSearchMode() {
        return mSearchMode;
    }

    /**
     * Runs a search for the given text as if the user had typed and submitted it (used for
     * search intents).
     */
    public void submitSearch(String queryTerm) {
        if (!mSearchMode) {
            // Outside search mode, entering sets the text and calls onSearchStarted. Inside it,
            // only the text changes. In both cases onSearchSubmit follows exactly once.
            enterSearchMode(queryTerm);
        } else {
            setQuery(queryTerm);
        }
        mCallback.onSearchSubmit(queryTerm);
    }

    private void setQuery(String query) {
        // Text set here is not a user change, so onSearchChange is not called for it.
        mSettingQuery = true;
        try {
            // The false argument stops SearchView from submitting the text. Null becomes an empty
            // string.
            getSearchView().setQuery(query == null ? "" : query, false);
        } finally {
            // The flag is cleared even if setQuery throws, so later typing still reaches the
            // callback.
            mSettingQuery = false;
        }
    }

    private SearchView getSearchView() {
        // Built on first use with the bar's themed context and reused from then on.
        if (mSearchView == null) {
            mSearchView = new SearchView(mContext);
            // Shown expanded as a text field, not as a search icon.
            mSearchView.setIconifiedByDefault(false);
            mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Submitted text reaches the callback as it stands. Returning true tells
                    // SearchView that the submit is handled.
                    mCallback.onSearchSubmit(query);
                    hideSoftKeyboard();
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Changes outside search mode, or made by setQuery, are dropped.
                    if (mSearchMode && !mSettingQuery) {
                        mCallback.onSearchChange(newText);
                    }
                    return true;
                }
            });
        }
        return mSearchView;
    }

    private void hideSoftKeyboard() {
        // Nothing to hide when the box was never built or is not attached to a window.
        if (mSearchView != null && mSearchView.getWindowToken() != null) {
            InputMethodManager imm = (InputMethodManager) mCallback.getThemeContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
            }
        }
    }

    private void showCustomView(View view, int width) {
        if (view == null) {
            mActionBar.setDisplayShowCustomEnabled(false);
        } else {
            // The view is set only when it differs from the current one, so repeated refreshes do
            // not re-add the same view.
            if (mActionBar.getCustomView() != view) {
                // Width is MATCH_PARENT for the search box and WRAP_CONTENT for the spinner; the
                // height always wraps.
                mActionBar.setCustomView(view, new ActionBar.LayoutParams(width,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            mActionBar.setDisplayShowCustomEnabled(true);
        }
    }

    // ////////////////////////////////////////////////////////////////
    // Category list
    // ////////////////////////////////////////////////////////////////

    private Spinner getFilterSpinner() {
        if (mFilterSpinner == null) {
            mFilterAdapter = new ArrayAdapter<FilterEntry>(mContext,
                    android.R.layout.simple_spinner_item);
            mFilterAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mFilterSpinner = new Spinner(mContext);
            mFilterSpinner.setAdapter(mFilterAdapter);
            mFilterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The entry of the shown filter is selected by this class, not the user.
                    if (position == mExpectedFilterPosition || position >= mFilterAdapter.getCount()) {
                        return;
                    }
                    FilterEntry entry = mFilterAdapter.getItem(position);
                    if (entry.mId == _EDIT_FILTERS_ID) {
                        // The editor is a separate screen; the list goes back to the shown filter.
                        mFilterSpinner.setSelection(mExpectedFilterPosition);
                        mCallback.onEditFilters();
                    } else {
                        // Recorded before the callback, so that the selection event for this entry
                        // on the next rebuild is not taken as a user choice.
                        mExpectedFilterPosition = position;
                        // The account id goes along only when the screen works on an explicit
                        // account; otherwise it is -1.
                        long accountId = mCallback.isAccountSelected() ? mCallback.getUIAccountId() : -1L;
                        mCallback.onFilterSelected(accountId, entry.mId);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
        return mFilterSpinner;
    }

    /**
     * Fills the list with the categories, the shown filter first when it is no category, and the
     * editor entry last, then selects the shown filter.
     */
    private void updateFilterList() {
        getFilterSpinner();
        long filterId = mCallback.getFilterId();
        List<FilterEntry> entries = new ArrayList<FilterEntry>();
        // Example: with categories 10 Work and 11 Home and filter 11, the entries are Work, Home
        // and the editor, and selected is 1. With filter 7 they are filter 7 (under the callback's
        // title), Work, Home and the editor, and selected is 0.
        int selected = -1;
        for (FilterEntry entry : mCategories) {
            if (entry.mId == filterId) {
                selected = entries.size();
            }
            entries.add(entry);
        }
        if (selected < 0) {
            entries.add(0, new FilterEntry(filterId, mCallback.getTitle()));
            selected = 0;
        }
        entries.add(new FilterEntry(_EDIT_FILTERS_ID, mContext.getString(R.string.editCategories)));

        mExpectedFilterPosition = selected;
        // Change notifications are paused so that clear and addAll do not each redraw; one notify
        // follows.
        mFilterAdapter.setNotifyOnChange(false);
        mFilterAdapter.clear();
        mFilterAdapter.addAll(entries);
        mFilterAdapter.notifyDataSetChanged();
        // The false argument selects without animation.
        mFilterSpinner.setSelection(selected, false);
    }

    private void startFilterLoader() {
        // With a null LoaderManager categories never load, and the list shows only the shown
        // filter and the editor entry.
        if (!mFilterLoaderStarted && mLoaderManager != null) {
            mFilterLoaderStarted = true;
            mLoaderManager.initLoader(_LOADER_ID_FILTERS, null, mFilterLoaderCallbacks);
        }
    }

    private final LoaderManager.LoaderCallbacks<Cursor> mFilterLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // The category filters, in the order the category screens use.
            ThrottlingCursorLoader loader = new ThrottlingCursorLoader(mContext,
                    VIMClientContract.ZFilter.CONTENT_URI);
            // Only filters of category type are selected.
            loader.setSelection(VIMClientContract.ZFilter._FILTER_TYPE + "=?");
            loader.setSelectionArgs(new String[] {
                    String.valueOf(VIMClientContract.ZFilter._FILTER_TYPE_CATEGORY) });
            // The sort order comes from CacheManager.
            loader.setSortOrder(CacheManager.getInstance().getCategorySortOrder());
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            mCategories.clear();
            if (cursor != null) {
                // Rewinds first, so a cursor that is delivered again is read from its first row.
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    VIMClientContract.ZFilter filter = new VIMClientContract.ZFilter().restore(cursor);
                    mCategories.add(new FilterEntry(filter.getRowId(),
                            IconHelper.getCategoryTitle(mContext, filter)));
                }
            }
            _Logger.infoCat("----Action bar categories loaded, count=" + mCategories.size());
            // Redraws the bar with the new categories. The startFilterLoader call inside refresh
            // does nothing, because the flag is already set.
            refresh();
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // The list empties here, and the spinner shows the change at the next refresh.
            mCategories.clear();
        }
    };

    private static class FilterEntry {
        private final long mId;
        private final String mTitle;

        FilterEntry(long id, String title) {
            mId = id;
            mTitle = title;
        }

        @Override
        public String toString() {
            // ArrayAdapter shows toString.
            return mTitle == null ? "" : mTitle;
        }
    }
}
