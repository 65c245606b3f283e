package com.vmware.beacon.ui.control;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.vmware.beacon.cache.CacheManager;
import com.vmware.beacon.model.LoadType;
import com.vmware.beacon.vim.VIMClientController;
import com.vmware.beacon.vim.exception.InfoException;
import com.vmware.beacon.vim.exception.UserAbortException;
import com.vmware.mobile.share.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * This class represents a task manager/scheduler for refresh and sync operations
 */
public class RefreshManager {
    private static final boolean LOG_ENABLED = false;

    private static Logger _Logger = Logger.getLogger(RefreshManager.class);

    /**
     * 300000 ms is five minutes between automatic refreshes.
     */
    private static final long FILTER_LIST_AUTO_REFRESH_INTERVAL = 300000;
    private static final long FILTER_AUTO_REFRESH_INTERVAL = 300000;

    private static RefreshManager sInstance;
    private final Context mContext;
    private final Clock mClock;
    private Handler _Handler;

    private VIMClientController.ResultListener _ControllerListener;

    protected RefreshManager(Context context, Clock clock, Handler handler) {
        mClock = clock;
        // Only the application context is kept, so the singleton does not hold on to the activity
        // it was first created from.
        mContext = context.getApplicationContext();
        _Handler = handler;

        // Controller results are wrapped with the handler so that status updates run on that
        // handler's thread.
        _ControllerListener = new ControllerResultUiThreadWrapper<ControllerListener>(handler, new ControllerListener());
        VIMClientController.getInstance(mContext).addResultCallback(_ControllerListener);
    }

    public synchronized static RefreshManager getInstance(Context context) {
        if (sInstance == null) {
            // The handler is bound to the looper of the thread making the first call, so the first
            // call must come from a thread with a looper. The context from later calls is ignored.
            sInstance = new RefreshManager(context, Clock.INSTANCE, new Handler());
        }
        return sInstance;
    }

    public void cleanUpForTest() {
        VIMClientController.getInstance(mContext).removeResultCallback(_ControllerListener);
    }

    /**
     * Listener interface to get informed of refresh status changes.
     * Status changes are delivered through the manager's handler.
     */
    public interface Listener {
        // Argument filterId may be -1, indicating "any filter"
        public void onRefreshStatusChanged(long accountId, long filterId, long zimbraId);

        public void onMessagingError(long accountId, long filterId, long zimbraId, Exception result);
    }

    // Status change notifications are posted to the handler
    private final List<Listener> mListeners = Collections.synchronizedList(new ArrayList<Listener>());

    /**
     * Null listeners are rejected, and a listener that is already registered is not added again,
     * so each one is notified once per change.
     */
    public void registerListener(Listener listener) {
        if (listener == null) throw new IllegalArgumentException();
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void unregisterListener(Listener listener) {
        if (listener == null) throw new IllegalArgumentException();
        mListeners.remove(listener);
    }

    /**
     * Reset to the clean, initial state.  All refresh times to be set to "unknown".
     */
    public void reset() {
        try {
            mFilterListStatus.clear();
            mZEntityListStatus.clear();
            mZEntityStatus.clear();
            mZAlertArticleListStatus.clear();
            mZAlertArticleStatus.clear();
            mZAlertDefStatus.clear();
        } catch (Exception ex) {
            _Logger.error("Unable to clear status", ex);
        }
    }

    /**
     * Perform a hard refresh on an item
     * Will return immediately, results will be sent through the listener.
     * @return True on success, false if it can't be refreshed now.
     * @throws Exception when updates fail
     */
    public boolean refreshZEntity(long accountId, long itemId) throws Exception {
        return refreshZEntity(accountId, itemId, null);
    }

    /**
     * Perform a hard refresh on an item
     * Will return immediately.  Use @ref Listener to get informed of refresh status.
     * @return True if the refresh was started, false otherwise.
     * @throws Exception when updates fail
     */
    public boolean refreshZEntity(long accountId, long itemId, LoadType loadType) throws Exception {
        Status status = mZEntityStatus.get(itemId);
        // An entry counts as refreshing from the request until a callback with an exception or
        // progress 100 arrives, so a second request in between returns false.
        if (!status.canRefresh()) {
            return false;
        }

        status.onRefreshRequested();
        // A filterId of -1 tells listeners that the change is not tied to one filter.
        notifyRefreshStatusChanged(accountId, -1, itemId);
        try {
            CacheManager.getInstance().hardRefresh(mContext, accountId, -1, itemId, loadType);
            return true;
        }
        catch (Exception ex) {
            // Clearing the status before rethrowing lets a later call retry instead of being
            // blocked by a refresh that never started.
            status.onCallback(ex, 0, mClock);
            throw ex;
        }
    }

    /**
     * Perform a hard refresh on the filter list for an account
     * Will return immediately, results will be notified via Refresh Manager listener
     *
     * @return True on success (in which case, results will be notified via listener, otherwise
     *         returns false immediately)
     */
    public boolean refreshFilterList(long accountId) {
        Status status = mFilterListStatus.get(accountId);
        if (!status.canRefresh()) {
            return false;
        }
        status.onRefreshRequested();
        notifyRefreshStatusChanged(accountId, -1, -1);
        try {
            CacheManager.getInstance().hardRefresh(mContext, accountId, -1);
            // No sync runs for filter id -1, so no callback ends this refresh.
            status.onCallback(null, 100, mClock);
        } catch (Exception ex) {
            // Unlike the other refresh methods, this one logs a failed start and still returns
            // true.
            status.onCallback(ex, 0, mClock);
            _Logger.error("Unexpected error", ex);
        }
        return true;
    }

    private final RefreshStatusMap mFilterListStatus = new RefreshStatusMap();
    private final RefreshStatusMap mZEntityListStatus = new RefreshStatusMap();
    private final RefreshStatusMap mZEntityStatus = new RefreshStatusMap();
    private final RefreshStatusMap mZAlertArticleListStatus = new RefreshStatusMap();
    private final RefreshStatusMap mZAlertArticleStatus = new RefreshStatusMap();
    private final RefreshStatusMap mZAlertDefStatus = new RefreshStatusMap();

    /**
     * @return True if the list has gone stale and should be refreshed
     */
    public boolean isZEntityListStale(long filterId) {
        // A status that has never been refreshed has a last time of 0, so it is stale for any
        // clock reading of at least 300000. For example, a refresh at 1000000 goes stale at
        // 1300000. A failed refresh also sets the time, so the next automatic attempt is held off
        // for five minutes as well.
        long staleTimestamp = mZEntityListStatus.get(filterId).getLastRefreshTime()
                + FILTER_AUTO_REFRESH_INTERVAL;
        return mClock.getTime() >= staleTimestamp;
    }

    /**
     * @return True if the list of top-level filters has gone stale and should be refreshed
     */
    public boolean isFilterListStale(long accountId) {
        long staleTimestamp = mFilterListStatus.get(accountId).getLastRefreshTime()
                + FILTER_LIST_AUTO_REFRESH_INTERVAL;
        return mClock.getTime() >= staleTimestamp;
    }

    /**
     * Perform a hard refresh on the ZEntity list for a filter.
     * Will return immediately.
     * @return True if the refresh was started, false if already in progress.
     * @throws Exception when updates fail
     */
    public boolean refreshZEntityList(long accountId, long filterId, boolean userRequest, LoadType loadType) throws Exception {
        Status status = mZEntityListStatus.get(filterId);
        if (!status.canRefresh()) {
            return false;
        }

        status.onRefreshRequested();
        notifyRefreshStatusChanged(accountId, filterId, -1);

        try {
            CacheManager.getInstance().hardRefresh(mContext, accountId, filterId, loadType);
            return true;
        }
        catch (Exception ex) {
            status.onCallback(ex, 0, mClock);
            throw ex;
        }
    }

    /**
     * Perform a hard refresh on the ZAlert list for a filter.
     * Will return immediately.
     * @return True if the refresh was started, false otherwise.  False typically indicates
     *   that a refresh has already started for this filter.
     * @throws Exception when updates fail
     */
    public boolean refreshZAlertList(long accountId, long filterId, boolean userRequest) throws Exception {
        // Alert lists share the entity-list status for a filter, so an alert refresh and an
        // entity-list refresh of the same filter block each other.
        Status status = mZEntityListStatus.get(filterId);
        if (!status.canRefresh()) {
            return false;
        }

        status.onRefreshRequested();
        notifyRefreshStatusChanged(accountId, filterId, -1);
        try {
            CacheManager.getInstance().hardRefresh(mContext, accountId, filterId, LoadType.Alerts);
            return true;
        }
        catch (Exception ex) {
            status.onCallback(ex, 0, mClock);
            throw ex;
        }
    }

    /**
     * Perform a hard refresh on a ZAlert's KB articles
     * Will return immediately.
     * @return True if the refresh was started, false otherwise.  False typically indicates
     *   that a refresh has already started for this alert.
     * @throws Exception when updates fail
     */
    public boolean refreshZAlertArticleList(long accountId, long zimbraId) throws Exception {
        // These entries are keyed by zimbraId. The controller reports them through updateCallback
        // under the KB filter id, which routes them back into this map.
        Status status = mZAlertArticleListStatus.get(zimbraId);
        if (!status.canRefresh()) {
            return false;
        }

        long filterId = CacheManager.getInstance().getKBFilterId();
        status.onRefreshRequested();
        notifyRefreshStatusChanged(accountId, filterId, zimbraId);
        try {
            CacheManager.getInstance().hardRefresh(mContext, accountId, filterId, zimbraId, null);
            return true;
        }
        catch (Exception ex) {
            status.onCallback(ex, 0, mClock);
            throw ex;
        }
    }

    /**
     * Perform a hard refresh on a ZAlertArticle
     * Will return immediately.
     * @return True if the refresh was started, false otherwise.  False typically indicates
     *   that a refresh has already started for this item.
     * @throws Exception when updates fail
     */
    public boolean refreshZAlertArticle(long accountId, long itemId) throws Exception {
        Status status = mZAlertArticleStatus.get(itemId);
        if (!status.canRefresh()) {
            return false;
        }

        long filterId = CacheManager.getInstance().getKBFilterId();
        status.onRefreshRequested();
        notifyRefreshStatusChanged(accountId, filterId, itemId);
        try {
            CacheManager.getInstance().hardRefresh(mContext, accountId, filterId, itemId, LoadType.Full);
            return true;
        }
        catch (Exception ex) {
            status.onCallback(ex, 0, mClock);
            throw ex;
        }
    }

    public boolean refreshZAlertDef(long accountId, long itemId) throws Exception {
        Status status = mZAlertDefStatus.get(itemId);
        if (!status.canRefresh()) {
            return false;
        }

        long filterId = CacheManager.getInstance().getAlertDefFilterId();
        status.onRefreshRequested();
        notifyRefreshStatusChanged(accountId, filterId, itemId);
        try {
            CacheManager.getInstance().hardRefresh(mContext, accountId, filterId, itemId, LoadType.AlarmDef);
            return true;
        }
        catch (Exception ex) {
            status.onCallback(ex, 0, mClock);
            throw ex;
        }

    }

    /// Notifies listeners of a status change for the account; always returns true.
    public boolean sendPendingMessages(long accountId) {
        // This only posts a status change for the account and does nothing else.
        notifyRefreshStatusChanged(accountId, -1, -1);
        return true;
    }

    private class SendPendingMessagesForAllAccountsImpl extends Utility.ForEachAccount {
        public SendPendingMessagesForAllAccountsImpl() {
            super(mContext);
        }

        @Override
        protected void performAction(long accountId) {
            sendPendingMessages(accountId);
        }
    }

    public void sendPendingMessagesForAllAccounts() {
        // Iterating the accounts runs on the thread pool. Listeners are still called on the
        // handler thread, because notification is posted.
        new SendPendingMessagesForAllAccountsImpl().executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public long getLastFilterListRefreshTime(long accountId) {
        return mFilterListStatus.get(accountId).getLastRefreshTime();
    }

    public long getLastZEntityListRefreshTime(long filterId) {
        return mZEntityListStatus.get(filterId).getLastRefreshTime();
    }

    public long getLastItemRefreshTime(long itemId) {
        return mZEntityStatus.get(itemId).getLastRefreshTime();
    }

    // Return true if the filter list of this account is currently refreshing
    public boolean isFilterListRefreshing(long accountId) {
        return mFilterListStatus.get(accountId).isRefreshing();
    }

    public boolean isZEntityListRefreshing(long filterId) {
        return mZEntityListStatus.get(filterId).isRefreshing();
    }

    public int getZEntityListProgress(long filterId) {
        return mZEntityListStatus.get(filterId).getProgress();
    }

    public boolean isZKBArticleListRefreshing(long zimbraId) {
        return mZAlertArticleListStatus.get(zimbraId).isRefreshing();
    }

    public boolean isZAlertListRefreshing(long filterId) {
        return mZEntityListStatus.get(filterId).isRefreshing();
    }

    public boolean isZTaskListRefreshing(long filterId) {
        return mZEntityListStatus.get(filterId).isRefreshing();
    }

    public boolean isZKBArticleRefreshing(long itemId) {
        return mZAlertArticleStatus.get(itemId).isRefreshing();
    }

    public boolean isZAlertDefRefreshing(long itemId) {
        return mZAlertDefStatus.get(itemId).isRefreshing();
    }

    public boolean isItemRefreshing(long itemId) {
        return mZEntityStatus.get(itemId).isRefreshing();
    }

    public boolean isRefreshingAnyFilterListForTest() {
        return mFilterListStatus.isRefreshingAny();
    }

    public boolean isRefreshingAnyZEntityListForTest() {
        return mZEntityListStatus.isRefreshingAny();
    }

    /**
     * Returns the most recent error message reported by a callback, or null if there has
     * not been one.
     */
    public String getErrorMessage() {
        return mErrorMessage;
    }

    private String mErrorMessage;

    /**
     * Listeners are always called on the handler's thread. An exception from one listener is
     * logged, and the remaining listeners are skipped for this change.
     */
    private void notifyRefreshStatusChanged(final long accountId, final long filterId, final long zimbraId) {
        _Handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    for (Listener l : mListeners) {
                        l.onRefreshStatusChanged(accountId, filterId, zimbraId);
                    }
                }catch (Exception exx) {
                    _Logger.error("Unexpected error", exx);
                }
            }
        });
    }

    private void sendSyncStatus(final long typeId, Exception ex, int progress, int numNewItems) {

    }

    private void reportError(long accountId, long filterId, long zimbraId, Exception result) {
        try {
            // The message is stored before listeners run, so getErrorMessage already returns it
            // inside onMessagingError.
            mErrorMessage = result.getMessage();
            for (Listener l : mListeners) {
                l.onMessagingError(accountId, filterId, zimbraId, result);
            }
        }
        catch(Exception ex) {
            _Logger.error("Unexpected error", result);
        }
    }

    /**
     * Refresh state of one entry. A request marks it busy at once. Progress 0 without an error
     * means the refresh has started. An error or progress 100 ends it and stamps the time. Other
     * progress values only update mProgress.
     */
    static class Status {
        private boolean mIsRefreshRequested;
        private boolean mIsRefreshing;
        private long mLastRefreshTime;
        private int mProgress;

        public boolean isRefreshing() {
            return mIsRefreshRequested || mIsRefreshing;
        }

        public boolean canRefresh() {
            return !isRefreshing();
        }

        public void onRefreshRequested() {
            mIsRefreshRequested = true;
        }

        public long getLastRefreshTime() {
            return mLastRefreshTime;
        }

        public void onCallback(Exception ex, int progress, Clock clock) {
            mProgress = progress;

            if (ex == null && progress == 0) {
                /* Refresh started */
                mIsRefreshing = true;
            } else if (ex != null || progress == 100) {
                mIsRefreshing = false;
                mIsRefreshRequested = false;
                mLastRefreshTime = clock.getTime();
            }
        }

        public int getProgress() {
            return mProgress;
        }

    }

    private static class RefreshStatusMap {
        private final HashMap<Long, Status> mMap = new HashMap<Long, Status>();

        /**
         * Entries are created on first lookup, so getters never return null. Querying an id also
         * adds it to the map with a last refresh time of 0.
         */
        public Status get(long id) {
            Status s = mMap.get(id);
            if (s == null) {
                s = new Status();
                mMap.put(id, s);
            }
            return s;
        }

        public boolean isRefreshingAny() {
            for (Status s : mMap.values()) {
                if (s.isRefreshing()) {
                    return true;
                }
            }
            return false;
        }

        public void clear() {
            mMap.clear();
        }
    }

    /**
     * Receives controller callbacks and updates the refresh status.
     */
    public class ControllerListener extends VIMClientController.ResultListener {
        private CacheManager.ProgressListener _ProgressListener;
        private final Object _Monitor = new Object();
        private Exception _Exception;
        private boolean _UserAborted;
        private long _DownloadResourceId = -1;
        private long _DownloadItemId = -1;
        private int _Progress = 0;

        @Override
        public void updateCallback(Exception result, long accountId, long filterId, long zimbraId, int status, int numNewItems) {
            // Updates under the KB filter belong to alert article lists keyed by zimbraId. All
            // other updates are tracked per filter.
            if (filterId == CacheManager.getInstance().getKBFilterId()) {
                mZAlertArticleListStatus.get(zimbraId).onCallback(result, status, mClock);
            } else {
                mZEntityListStatus.get(filterId).onCallback(result, status, mClock);
            }

            processCallback(result, accountId, filterId, zimbraId, status, numNewItems);
        }

        @Override
        public void downloadCallback(Exception result, long accountId, long filterId, long zimbraId, int progress) {
            // The alert-def filter is checked before the KB filter, so if both ids are equal the
            // update goes to the alert-def status.
            if (filterId == CacheManager.getInstance().getAlertDefFilterId()) {
                mZAlertDefStatus.get(zimbraId).onCallback(result, progress, mClock);
            } else if (filterId == CacheManager.getInstance().getKBFilterId()) {
                mZAlertArticleStatus.get(zimbraId).onCallback(result, progress, mClock);
            } else {
                mZEntityStatus.get(zimbraId).onCallback(result, progress, mClock);
            }

            processCallback(result, accountId, filterId, zimbraId, progress, 0);
        }

        @Override
        public void changeCallback(Exception result, long accountId, long zimbraId, int progress) {
            _Logger.infoCat("Received change callback, account=" + accountId + ", item=" + zimbraId
                    + ", progress=" + progress);
            mZEntityStatus.get(zimbraId).onCallback(result, progress, mClock);
            // Change callbacks carry no filter, so listeners get -1 for the filter.
            processCallback(result, accountId, -1, zimbraId, progress, 0);
        }

        private void processCallback(Exception result, long accountId, long filterId, long zimbraId, int progress,
                               int numNewItems) {
            if (result != null) {
                // A user abort ends the refresh without being reported to listeners as an error.
                if (!(result instanceof UserAbortException)) {
                    reportError(accountId, filterId, zimbraId, result);
                }
            }

            notifyRefreshStatusChanged(accountId, filterId, zimbraId);
            // Info messages and user aborts are expected outcomes and are not logged as warnings.
            if (result == null || (result instanceof InfoException) || (result instanceof UserAbortException)) {
                return;
            }
            _Logger.warn("Sync Status, filter=" + filterId + ", itemId=" + zimbraId + ", exception=" + result.getMessage());
        }

        public void waitTillDone(long timeout) throws Exception {
            // The wait runs in 10000 ms steps. A timeout of 25000 allows two waits, and a timeout
            // under 10000 allows none. If the work has not completed by then, a timeout is
            // recorded instead of thrown.
            long maxTries = timeout / 10000;
            synchronized (_Monitor) {
                while (!isCompleted() && maxTries > 0 && _Exception == null) {
                    maxTries--;
                    _Monitor.wait(10000);
                }

                if (!isCompleted() && _Exception == null) {
                    _Exception = new Exception("Timed out");
                }
            }
        }

        public void cancel() {
            _Logger.infoCat("Canceling resource download, id=" + _DownloadResourceId);
            _UserAborted = true;
            // The exception is set before waking waiters, so the wait loop sees it and stops on
            // the next check.
            _Exception = new CacheManager.CanceledException();
            synchronized (_Monitor) {
                _Monitor.notifyAll();
            }

            if (_DownloadResourceId != -1 && _DownloadItemId != -1) {
            }

            _Logger.infoCat("Done Canceling");
        }

        public int getProgress() {
            return _Progress;
        }

        public Exception getException() {
            return _Exception;
        }

        public boolean isCompleted() {
            // Only a progress of exactly 100 counts as done.
            return _Progress == 100;
        }

        public CacheManager.ProgressListener getProgressListener() {
            return _ProgressListener;
        }

    }

}
