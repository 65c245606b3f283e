/*
 * Lists knowledge-base articles, either as a grouped default listing or as the results of a text
 * search, and fills the list through the base class's refresh steps. startSearch records the
 * pattern and a start time and forces a HARD refresh. backgroundRefresh then resolves the pattern
 * to an alert id, builds an ItemRule and an order clause, and queries the articles. If the default
 * listing comes back empty, it falls back to the last search made in the process. postRefresh
 * binds the cursor to a grouped adapter and notifies the Callback, and postUIUpdate shows or hides
 * a result count. _AlertId, _Flags and _OrderBy hold the values of the latest refresh and are
 * handed to the Callback on item clicks.
 */
package com.vmware.beacon.ui.kb;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.vmware.beacon.R;
import com.vmware.beacon.cache.CacheManager;
import com.vmware.beacon.contracts.VIMClientContract;
import com.vmware.beacon.ui.ItemListFragment;
import com.vmware.beacon.ui.control.RefreshManager;
import com.vmware.mobile.db.DBHelper;
import com.vmware.mobile.db.DBHelper.RefreshType;
import com.vmware.mobile.helper.GlobalHelper;
import com.vmware.mobile.helper.ViewHelper;
import com.vmware.mobile.share.ItemRule;
import com.vmware.mobile.share.Logger;
import com.vmware.mobile.share.base.StringUtil;

/**
 * Manage knowledge base fragment.
 */
public class ZKBListFragment extends ItemListFragment {
    /** define log tag. */
    private static Logger _Logger = Logger.getLogger(ZKBListFragment.class);
    
    /** kb orderby when in search results. */
    protected static final String _KB_CUSTOM_SEARCH_ORDER = "kbFlags DESC , alertDefSyncId ASC , timeModified DESC  ";
    
    /** KB order by clause. */
    protected static final String _KB_GROUP_ORDER = "alertDefSyncId ASC , flags DESC , timeModified DESC  ";
    
    /** last custom alert id for optimization. */
    private static long _LastCustomAlertId = -1;

    /** show tha search result, save important options. */
    private String _TextPattern;
    
    /** km by alert id. */
    private long _AlertId = -1;
    
    /** search all by flag. */
    private int _Flags;

    /** custom order by clause. */
    private String _OrderBy;

    /** set if enter search mode after refresh. */
    private boolean _EnterSearchAfterRefresh;
    
    /** callback. */
    private Callback _Callback = EmptyCallback.INSTANCE;
    
    /** to track search performance. */
    private long _TimeSearchStart;

    /** define a cache for get all arguments from intent. */
    private Long mImmutableFilterId;

    /**
     * the kbFilterId to translate shortcuts to service Id
     */
    public static ZKBListFragment newInstance() {
        // Stores the current KB filter id from CacheManager under "_id", which getFilterId reads
        // lazily.
        ZKBListFragment fragment = new ZKBListFragment();
        Bundle args = new Bundle();
        args.putLong("_id", CacheManager.getInstance().getKBFilterId());
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Initialical argument cache. Do this in lazy way.
     */
    private void initializeArgCache() {
        // Reads the argument only once and reuses it on later calls; it is -1 when "_id" is
        // absent.
        if (mImmutableFilterId == null) {
            mImmutableFilterId = getArguments().getLong("_id", -1);
        }
    }

    /**
     * get the mFilterId.
     */
    public long getFilterId() {
        initializeArgCache(); // ensure cache before return
        return mImmutableFilterId;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _Logger.infoCat("======Creating ZKBListFragment");
        // Only the text pattern is restored; the alert id, flags and order are recomputed by the
        // next backgroundRefresh.
        if (savedInstanceState != null) {
            _TextPattern = savedInstanceState.getString("ZKBListFragment.textPattern");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("ZKBListFragment.textPattern", _TextPattern);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Armed on each activity creation so that the first refresh afterwards may switch the UI
        // into search mode when it falls back to the last search; backgroundRefresh clears the
        // flag, so at most one refresh per creation can do it.
        _EnterSearchAfterRefresh = true;
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        return rootView;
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
    public void onResume() {
        super.onResume();

        // Asks for a SMART refresh on every resume, but does not start a second one while a
        // refresh is already in progress.
        if (!isRefreshing()) {
            startRefresh(DBHelper.RefreshType.SMART);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(
            MenuItem item) {
        int id = item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    /**
     * start search.
     */
    @Override
    public void startSearch(String pattern) {
        // The start time lets backgroundRefresh, when offline mode is off, limit results to items
        // synced after this moment; HARD makes it reset the alert and request a sync.
        _TimeSearchStart = System.currentTimeMillis();
        _TextPattern = pattern;
        startRefresh(RefreshType.HARD);
    }

    @Override
    public void handleItemClick(View view, int position) {
        ZKBGroupArticleCursorAdapter adapter = (ZKBGroupArticleCursorAdapter) getCursorAdapter();
        // The web-search row only exists when the last refresh set an alert id (see
        // setShowWebSearch in postRefresh).
        if (adapter.isWebSearch(position)) {
            _Callback.onWebSearch(_AlertId, _TextPattern);
        } else {
            long id = adapter.getItemId(position);
            _Logger.infoCat("Article clicked, id=" + id);
            // Passes the alert id, flags and order clause of the latest refresh along with the
            // article id; the last argument is always 0 here.
            _Callback.onZKBOpen(_AlertId, id, _Flags, _OrderBy, 0);
        }
    }

    @Override
    protected void postUIUpdate() {
        // With no pattern the result bar is hidden; otherwise it shows the adapter's actual count
        // (0 if there is no adapter yet) and the options menu is rebuilt.
        if (StringUtil.isNull(_TextPattern)) {
            ViewHelper.gone(getContentView(), R.id.searchResults, true);
        } else {
            int count = 0;
            ZKBArticleCursorAdapter adapter = (ZKBArticleCursorAdapter) getCursorAdapter();
            if (adapter != null) {
                count = adapter.getActualCount();
            }
            ViewHelper.gone(getContentView(), R.id.searchResults, false);
            ViewHelper.setTextToView(getContentView(), R.id.searchResults, getString(R.string.searchResultsFmt, Integer.valueOf(count)));
            getActivity().invalidateOptionsMenu();
        }
    }

    @Override
    protected void onDataChanged() {
        postUIUpdate();
    }

    /**
     * check if refresh is needed.
     */
    @Override
    protected RefreshType checkRefresh() {
        // Leaves the decision to CacheManager, keyed by the current alert id and pattern.
        return CacheManager.getInstance().needRefresh(getActivity(), _AlertId, _TextPattern);
    }

    @Override
    protected void postRefresh(Object data) {
        Cursor cur = (Cursor) data;
        // A null cursor detaches the adapter both from the ListView and from the fragment.
        if (cur != null) {
            _Logger.infoCat("Article count=" + cur.getCount());
            ZKBGroupArticleCursorAdapter adapter = (ZKBGroupArticleCursorAdapter) getCursorAdapter();
            if (adapter == null) {
                // The adapter is created on the first non-null result and reused afterwards;
                // changeCursor swaps in the new data.
                adapter = new ZKBGroupArticleCursorAdapter(getActivity(), R.layout.kb_list_simple_item, createCursorHandler());
                setAdapter(adapter);
            }
            adapter.setShowWebSearch(_AlertId != -1);
            adapter.changeCursor(cur);
        } else {
            getListView().setAdapter(null);
            setAdapter(null);
        }
        // The Callback hears about the finished load on both branches, before super.postRefresh
        // updates the UI.
        _Callback.onLoadListFinished();
        // refresh UI.
        super.postRefresh(data);
    }

    /**
     * run the query.
     */
    @Override
    protected Object backgroundRefresh(RefreshType type) throws Exception {
        _Logger.infoCat("Refreshing alert articles, pattern=" + _TextPattern);
        Activity ctx = getActivity();

        // do the alert search.
        _AlertId = -1;
        // Every refresh starts from "no alert, flags -1, no order", so values from an earlier
        // search cannot carry over into the default listing.
        _Flags = -1;
        _OrderBy = null;
        ItemRule rule = new ItemRule();
        if (!StringUtil.isNull(_TextPattern)) {
            // The pattern is turned into an alert id, which is also kept in the static
            // _LastCustomAlertId, shared by all instances, for the empty-list fallback below.
            _AlertId = CacheManager.getInstance().checkAlertAndCreate(ctx, _TextPattern);
            _LastCustomAlertId = _AlertId;

            // do hard search ?
            if (type == RefreshType.HARD) {
                // reset the custom alert if refresh is forced
                if (!GlobalHelper.isOfflineEnabled()) {
                    // With offline mode off, a forced refresh resets the custom alert before
                    // requesting a sync of its article list; offline, the cached results are kept.
                    CacheManager.getInstance().resetCustomAlert(ctx, _AlertId);
                }
                // send sync message
                RefreshManager.getInstance(getActivity()).refreshZAlertArticleList(-1, _AlertId);
            }
            // define order by and flags.
            _OrderBy = _KB_CUSTOM_SEARCH_ORDER;
            // Search results use source 1 and _KB_CUSTOM_SEARCH_ORDER, and are limited to items
            // synced after _TimeSearchStart unless offline mode is on.
            rule.setSource(1);
            if (!GlobalHelper.isOfflineEnabled()) {
                rule.setSyncAfter(_TimeSearchStart);
            }
        } else {
            // define the flags and order by.
            _Flags = 2;
            // The default listing uses flags 2 with flags mask 2, group extras, and the group
            // order clause; the item id stays -1.
            _OrderBy = _KB_GROUP_ORDER;
            rule.setFlagsMask(2);
            rule.setGroupExtras(true);
        }
        // At this point the search branch has flags -1 with the alert id, and the default branch
        // has flags 2 with item id -1.
        rule.setFlags(_Flags);
        rule.setItemId(_AlertId);

        // do the query.
        Cursor cur = CacheManager.getInstance().queryAlertArticles(ctx, rule, _OrderBy);
        // Example: a search made alert 42; the pattern is then cleared, and the group query
        // returns 0 rows. The cursor is closed and the query reruns with item id 42 and flags -1,
        // using the overload without an order clause.
        if (cur.getCount() == 0 && _AlertId == -1 && _LastCustomAlertId != -1) {
            // fall back to the last custom search.
            cur.close();
            _Flags = -1;
            _AlertId = _LastCustomAlertId;
            VIMClientContract.ZAlert alert = VIMClientContract.ZAlert.restoreZAlertWithId(ctx, _AlertId);
            // Copied to a final local so the posted Runnable can use the restored alert's name.
            final String textPattern = alert.getName();
            rule.setFlags(_Flags);
            rule.setItemId(_AlertId);
            cur = CacheManager.getInstance().queryAlertArticles(ctx, rule);
            // Only the first refresh after onActivityCreated posts a task that asks the Callback
            // to enter search mode with the restored term; getCallback is read when the task runs.
            if (_EnterSearchAfterRefresh) {
                postTask(new Runnable() {
                    @Override
                    public void run() {
                        getCallback().enterSearch(textPattern);
                    }
                });
            }
        }

        // for next refresh, reset the flag.
        _EnterSearchAfterRefresh = false;
        return cur;
    }

    /**
     * get kb title.
     */
    @Override
    public String getTitle() {
        return getString(R.string.kbTitle);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.kb_list;
    }

    @Override
    protected int getMenuId() {
        return R.menu.kb_list_menu;
    }

    /**
     * set the callback.
     */
    public void setCallback(Callback callback) {
        // A null callback is replaced by EmptyCallback, so no call site needs a null check.
        _Callback = callback == null ? EmptyCallback.INSTANCE : callback;
    }

    /**
     * callback interface.
     * 
     */
    public static interface Callback {
        /** do the article open. */
        void onZKBOpen(long alertId, long opId, int flags, String orderBy, long timeSearchAfter);

        /**
         * Called when the web-search row is clicked, with the current alert id and pattern.
         */
        void onWebSearch(long alertId, String pattern);

        /**
         * Called after every postRefresh, including when the cursor is null.
         */
        void onLoadListFinished();

        /**
         * Called by the empty-list fallback with the name of the restored alert.
         */
        void enterSearch(String queryTerm);
    }

    /**
     * an empty callback.
     * 
     */
    private static final class EmptyCallback implements Callback {
        /** the instance of empty callback. */
        public static final Callback INSTANCE = new EmptyCallback();

        /** private constructor. */
        private EmptyCallback() {
        }

        /** do nothing. */
        @Override
        public void onZKBOpen(long alertId, long opId, int flags, String orderBy, long timeSearchAfter) {
            // do nothing.
        }

        @Override
        public void onWebSearch(long alertId, String pattern) {
        }

        @Override
        public void onLoadListFinished() {
        }

        @Override
        public void enterSearch(String queryTerm) {
        }
    }

    public String getTextPattern() {
        return _TextPattern;
    }

    /**
     * Only stores the pattern; it takes effect on the next refresh.
     */
    public void setTextPattern(String _TextPattern) {
        this._TextPattern = _TextPattern;
    }

    public long getAlertId() {
        return _AlertId;
    }

    /**
     * backgroundRefresh overwrites this value at its start, so it only lasts until the next
     * refresh.
     */
    public void setAlertId(long _AlertId) {
        this._AlertId = _AlertId;
    }

    public Callback getCallback() {
        return _Callback;
    }
}
