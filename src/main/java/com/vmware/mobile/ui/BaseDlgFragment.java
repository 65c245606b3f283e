/*
 * Base dialog fragment that subclasses customize through overridable hooks for layout, menu,
 * search and background loading, while it handles refresh scheduling, progress display, error
 * reporting and a busy flag. onCreate must run before anything else uses the fragment, since it
 * creates the Handler that every post method uses and the timer that throttled refreshes go
 * through. A refresh cancels any earlier one, runs preRefresh and then backgroundRefresh on an
 * AsyncRefreshTask, and either hands the result to postRefresh (onOk by default) or stores an
 * error message and calls onFailed. Of the two content observers, one starts a refresh on every
 * change; the other sends changes through the timer, so a throttled refresh starts at least one
 * second after the previous one. onOk and onFailed both hide the progress bar, and onFailed shows
 * the stored error in a dialog only while the fragment is resumed.
 */
package com.vmware.mobile.ui;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.Toast;

import com.vmware.beacon.R;
import com.vmware.mobile.db.DBHelper.RefreshType;
import com.vmware.mobile.helper.GlobalHelper;
import com.vmware.mobile.helper.ViewHelper;
import com.vmware.mobile.share.Logger;
import com.vmware.mobile.share.base.StringUtil;
import com.vmware.mobile.share.base.Util;

import java.util.Timer;
import java.util.TimerTask;

public class BaseDlgFragment extends DialogFragment implements SearchView.OnQueryTextListener, BackKeyHandler
{
    /**
     * Unlike Runnable, run may throw checked exceptions; runAsyncTask catches them and reports
     * them through showError.
     */
    public static interface RunnableTask {
        public void run() throws Exception;
    }

    /**
     * Minimum spacing in milliseconds between throttled refreshes. The observer schedules 1000
     * minus the time since the last one: 300 ms ago gives a 700 ms delay, and 1500 ms ago gives
     * -500, which refreshes at once.
     */
    private static final long     _REFRESH_INTERVAL = 1000l;
    private static Logger         _Logger           = Logger.getLogger(BaseDlgFragment.class);
    /**
     * True between onResume and onPause; onFailed checks it before showing the error dialog.
     */
    private boolean               _OnTop;
    private Handler               _Handler;
    /**
     * Last toast shown by fireLongToast; cancelled when the working flag is cleared.
     */
    private Toast                 _Toast;

    private View             	  _ContentView;
    private boolean               _ViewCreated;
    /**
     * Busy flag set by startWorking and cleared in the finally blocks of the background tasks;
     * while set, runAsyncTask ignores new tasks.
     */
    private boolean               _Working;
    /**
     * Set by showError or by a failed refresh and shown by onFailed.
     */
    private String                _LastErrorMessage;

    private Menu                  _Menu;

    private RefreshTimer          _RefreshTimer;
    private AsyncRefreshTask      _RefreshTask;
    /**
     * Only getDarkThemeInflater sets this; getThemeContext prefers it to the activity.
     */
    private Context               _ThemeContext;
    /**
     * Elapsed-realtime stamp of the last throttleRefresh. It starts at 0, so elapsed time equals
     * uptime and the first throttled change normally refreshes at once.
     */
    private long                  _LastRefreshTime;

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        // An options menu is requested only when a subclass supplies a menu resource;
        // onCreateOptionsMenu then inflates it.
        if (getMenuId() > 0) {
            setHasOptionsMenu(true);
        }
    }

    // we need to get into activity list
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        UiUtilities.installFragment(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Set before the layout check, so it is true even when no view is inflated.
        _ViewCreated = true;

        View root = null;
        // With the default id of 0 the method returns null and the content view is not set;
        // showProgress then logs the resulting exception instead of failing.
        if (getLayoutId() > 0) {
            _Logger.infoCat("Creating view, layoutId=" + getLayoutId());

            // Hook that lets a subclass swap in a themed inflater, for example the one from
            // getDarkThemeInflater.
            inflater = getCustomInflater(inflater);
            // attachToRoot is false because the fragment framework attaches the returned view
            // itself.
            root = inflater.inflate(getLayoutId(), container, false);
            setContentView(root);
        }
        else {
            cleanupDetachedViews();
        }

        return root;
    }

    @Override
    public void onDestroyView()
    {
        _ViewCreated = false;

        // we need to remove from activity list
        UiUtilities.uninstallFragment(this);

        super.onDestroyView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The Handler binds to the looper of the thread running onCreate. Until this runs
        // getHandler returns null, so postOk, postTask and postFailed cannot be used earlier.
        this._RefreshTimer = new RefreshTimer();
        this._Handler = new Handler();
    }

    private void cleanupDetachedViews()
    {
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        setOnTop(true);
    }

    @Override
    public void onPause()
    {
        setOnTop(false);
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        cleanupDetachedViews();
        super.onDestroy();
        // Stops any in-flight refresh, then cancels the timer. A cancelled Timer throws on any
        // later schedule, which is why the throttle observer checks attachment first.
        cancelRefresh();
        _RefreshTimer.cancel();

        _Logger.info(this.getClass().getSimpleName() + " Destroyed");
    }

    public void onHome()
    {
    }

    @Override
    public boolean onBackKey(boolean systemBackKey)
    {
        return false;
    }

    // lifecycle methods
    public void onOk()
    {
        // 100 counts as complete, so the progress bar is hidden.
        showProgress(100);
    }

    public void onFailed()
    {
        showProgress(100);
        // The dialog needs both a non-empty message and a resumed fragment; otherwise only the
        // progress bar is hidden.
        if (!Util.isNull(_LastErrorMessage)) {
            if (isOnTop()) {
                ViewHelper.showErrorDialog(getActivity(), _LastErrorMessage);
            }
        }
    }

    public void onProgress(int progress)
    {
        showProgress(progress);
    }

    public boolean onQueryTextChange(String newText)
    {
        return true;
    }

    public boolean onQueryTextSubmit(String query)
    {
        // Returning true tells SearchView the query has been handled, so it does not run its
        // default search action.
        startSearch(query);
        return true;
    }

    public void close()
    {
        getActivity().onBackPressed();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);

        int menuId = getMenuId();
        if (menuId > 0) {
            inflater.inflate(menuId, menu);
        }

        // Stored even when no menu resource was inflated, so getMenu can return an empty menu.
        _Menu = menu;
    }

    // utility methods
    public boolean isAttached()
    {
        return isAdded() && getActivity() != null;
    }

    protected LayoutInflater getDarkThemeInflater(LayoutInflater inflater)
    {
        // override the app defined theme explicitly
        _ThemeContext = new ContextThemeWrapper(getActivity(), R.style.MobileThemeDark);
        // The cloned inflater uses the themed wrapper, so views it inflates get the dark style in
        // place of the activity theme.
        inflater = inflater.cloneInContext(_ThemeContext);

        return inflater;
    }

    protected LayoutInflater getCustomInflater(LayoutInflater inflater)
    {
        return inflater;
    }

    protected Context getThemeContext()
    {
        Context ctx = getActivity();

        // Falls back to the activity when no themed wrapper exists; returns null once the fragment
        // is detached.
        if (ctx != null && _ThemeContext != null) {
            ctx = _ThemeContext;
        }

        return ctx;
    }

    protected void throttleRefresh()
    {
        // The timestamp is recorded before refreshing so the next change measures its delay from
        // this moment.
        _LastRefreshTime = SystemClock.elapsedRealtime();
        // Empties the timer's pending slot so the next content change can schedule a new task.
        _RefreshTimer.clear();

        // A tick that arrives after detach still updates the timestamp but starts no refresh.
        if (isAttached()) {
            refreshView();
        }
    }

    protected void refreshView()
    {
        startRefresh(RefreshType.SMART);
    }

    public void startSearch(String txt)
    {
    }

    // runnables
    public static class StartActivityTask implements Runnable
    {
        /**
         * Runnable that starts an activity and reports a failure instead of throwing it.
         */
        private Intent  _Intent;
        private Context _Context;
        private String  _ErrorMessage;

        public StartActivityTask(Context ctx, Intent intent)
        {
            _Intent = intent;
            _Context = ctx;
        }

        public StartActivityTask(Context ctx, Intent intent, String errMsg)
        {
            this(ctx, intent);
            this._ErrorMessage = errMsg;
        }

        public void run()
        {
            try {
                _Context.startActivity(_Intent);
            }
            catch (Exception ex) {
                // The context must be a BaseActivity for the error to be shown. A custom message
                // replaces the exception details, which are passed only on the default path.
                if (_ErrorMessage != null) {
                    ((BaseActivity) _Context).showError(_ErrorMessage, null);
                }
                else {
                    ((BaseActivity) _Context).showError("Unable to start", ex);
                }
            }
        }
    }

    public void showError(String prefix, Throwable ex)
    {
        if (ex != null) {
            // With an exception the message is built by GlobalHelper and logged with the stack
            // trace; without one the prefix is used as it is.
            setLastErrorMessage(GlobalHelper.constructErrorMessage(getActivity(), prefix, ex));
            _Logger.error(getLastErrorMessage(), ex);
        }
        else {
            setLastErrorMessage(prefix);
        }

        // Posting means showError can be called off the main thread; onFailed then runs on the
        // handler's thread.
        postFailed();
    }

    public void showProgress(int percent)
    {
        try {
            // The bar is looked up in the content view on every call; a layout without it is
            // skipped, and any exception, including a null content view, is only logged.
            ProgressBar progressBar = (ProgressBar) getContentView().findViewById(R.id.progressBar);

            if (progressBar != null) {
                progressBar.setProgress(percent);
                
                // Only exactly 100 hides the bar; any other value, such as 50, keeps it visible.
                boolean hidden = percent == 100;
                
                ViewHelper.gone(getContentView(), R.id.progressBar, hidden);
            }
        }
        catch (Exception ex) {
            _Logger.error("Unexpected error", ex);
        }
    }

    // ---------------------------------------------------------------------
    //
    // Ok
    //
    // ---------------------------------------------------------------------
    private final Runnable _OkTask     = new Runnable() {
                                           public void run()
                                           {
                                               try {
                                                   onOk();
                                               }
                                               catch(Exception ex) {
                                                   _Logger.error("Unexpected error", ex);
                                               }
                                           }
                                       };

    public void postOk()
    {
        getHandler().post(_OkTask);
    }

    public void postOk(long delayMs)
    {
        // Zero or negative delays post at once instead of scheduling.
        if (delayMs > 0) {
            getHandler().postDelayed(_OkTask, delayMs);
        }
        else {
            getHandler().post(_OkTask);
        }
    }

    // ---------------------------------------------------------------------
    //
    // Task
    //
    // ---------------------------------------------------------------------
    public void postTask(Runnable r)
    {
        getHandler().post(r);
    }

    // ---------------------------------------------------------------------
    //
    // Working
    //
    // ---------------------------------------------------------------------
    public void startLoading()
    {
        // A null message sets the busy flag without showing a toast.
        startWorking(null);
    }

    public void startWorking()
    {
        startWorking(getString(R.string.working));
    }

    public void startWorking(String msg)
    {
        // Only the first call sets the flag and shows the toast; later calls do nothing until
        // setWorking(false).
        if(!isWorking()) {
            setWorking(true);

            if (!StringUtil.isNull(msg)) {
                fireLongToast(msg);
            }
        }
    }

    public void postFailed()
    {
        getHandler().post(_FailedTask);
    }

    private final Runnable _FailedTask = new Runnable() {
        public void run()
        {
            try {
                onFailed();
            }
            catch(Exception ex) {
                _Logger.error("Unexpected error", ex);
            }
        }
    };

    // accessors
    public boolean isOnTop()
    {
        return _OnTop;
    }

    public void setOnTop(boolean onTop)
    {
        this._OnTop = onTop;
    }

    public Handler getHandler()
    {
        return _Handler;
    }

    public String getLastErrorMessage()
    {
        return _LastErrorMessage;
    }

    public void setLastErrorMessage(String lastErrorMessage)
    {
        this._LastErrorMessage = lastErrorMessage;
    }

    public boolean isWorking()
    {
        return _Working;
    }

    public void setWorking(boolean working)
    {
        try {
            this._Working = working;

            // Clearing the flag wakes any thread waiting on the toast's monitor, which must be
            // held for notifyAll, and then dismisses the toast.
            if (!this._Working && _Toast != null) {
                synchronized (_Toast) {
                    _Toast.notifyAll();
                }

                _Toast.cancel();
            }
        }
        catch(Exception  ex) {
            _Logger.error("Unexpected error", ex);
        }
    }

    protected void fireLongToast(String msg)
    {
        _Toast = Toast.makeText(getActivity().getApplicationContext(), msg, Toast.LENGTH_SHORT);
        _Toast.show();
    }

    protected void hideSoftKeyboard(int txtViewId)
    {
        ViewHelper.hideSoftKeyboard(getActivity(), txtViewId);
    }

    protected void delayHideSoftKeyboard()
    {
        // Posting defers the hide until after the messages already queued on the handler.
        postTask(new Runnable() {
            @Override
            public void run()
            {
                ViewHelper.hideSoftKeyboard(getActivity());
            }
        });
    }

    /**
     * A one-shot task; RefreshTimer creates a new one for each scheduled tick.
     */
    class RefreshTimerTask extends TimerTask
    {
        @Override
        public void run()
        {
            // Runs on the Timer's own thread; the refresh itself is posted to the fragment's handler.
            getHandler().post(new Runnable() {
                public void run()
                {
                    throttleRefresh();
                }
            });
        }
    }

    class RefreshTimer extends Timer
    {
        private TimerTask timerTask = null;

        /**
         * Only frees the slot; a task already handed to the Timer still runs.
         */
        protected void clear()
        {
            timerTask = null;
        }

        /**
         * Coalesces changes: while a task is pending, further calls are ignored. Changes 200 and
         * 400 ms after a refresh schedule one tick at the 1000 ms mark and drop the second.
         */
        protected synchronized void schedule(long delayMs)
        {
            if (timerTask == null) {
                if (delayMs < 0) {
                    // fire immediately
                    throttleRefresh();
                }
                else {
                    timerTask = new RefreshTimerTask();
                    schedule(timerTask, delayMs);
                }
            }
        }
    }

    public void runAsyncTask(RunnableTask task)
    {
        // While another task is running, the new task is dropped without notice.
        if (!isWorking()) {
            final RunnableTask runningTask = task;

            AsyncTask<Void, Void, Exception> asyncTask = new AsyncTask<Void, Void, Exception>() {
                @Override
                protected void onPreExecute()
                {
                    // Runs on the UI thread before the background work, setting the flag and
                    // showing the working toast.
                    startWorking();
                }

                @Override
                protected void onPostExecute(Exception e)
                {
                    // Success has no callback; only failures are reported, under the default
                    // message prefix.
                    if (e != null) {
                        showError(getString(R.string.defaultErrorMessage), e);
                    }
                }

                @Override
                protected Exception doInBackground(Void... params)
                {
                    try {
                        runningTask.run();
                        return null;
                    }
                    catch (Exception e) {
                        return e;
                    }
                    finally {
                        // Clears the flag on the background thread before onPostExecute runs,
                        // whether the task failed or not.
                        setWorking(false);
                    }
                }
            };

            asyncTask.execute();
        }
    }

    // ////////////////////////////////////////////////////////////////////////
    //
    // Refresh API
    //
    // ////////////////////////////////////////////////////////////////////////
    public class AsyncRefreshTask extends AsyncTask<RefreshType, Void, Boolean>
    {
        /**
         * Result of backgroundRefresh, handed to postRefresh. _LastException is set only when
         * backgroundRefresh throws.
         */
        private Object    _DataSet;
        private Exception _LastException;

        @Override
        protected void onPreExecute()
        {
            // Does nothing when another task already holds the busy flag.
            startLoading();
            preRefresh();
        }

        @Override
        protected void onPostExecute(Boolean success)
        {
            // false is returned only together with a stored exception, so this branch covers every
            // failure.
            if (_LastException != null) {
                setLastErrorMessage(GlobalHelper.constructErrorMessage(getActivity(),
                        "Unable to refresh", _LastException));
                // Called directly rather than through postFailed, because onPostExecute already
                // runs on the UI thread.
                onFailed();
            }
            else {
                if (success) {
                    postRefresh(_DataSet);
                }
            }
        }

        @Override
        protected Boolean doInBackground(RefreshType... params)
        {
            try {
                // Only the first type is used; startRefresh always passes exactly one.
                _DataSet = backgroundRefresh(params[0]);
                return true;
            }
            catch (Exception ex) {
                _Logger.error("Refresh failed", ex);
                _LastException = ex;
                return false;
            }
            finally {
                setWorking(false);
            }
        }
    }

    public void startRefresh(RefreshType type)
    {
        if (isAttached()) {
            // Cancelling first lets only the latest refresh deliver a result, since a cancelled
            // AsyncTask skips onPostExecute.
            cancelRefresh();

            _RefreshTask = new AsyncRefreshTask();
            _RefreshTask.execute(type);
        }
    }

    public void refresh()
    {
        startRefresh(RefreshType.SMART);
    }

    protected void cancelRefresh()
    {
        // cancel(true) also interrupts the background thread if it is still running.
        if (_RefreshTask != null && _RefreshTask.getStatus() != AsyncTask.Status.FINISHED) {
            _RefreshTask.cancel(true);
        }

        _RefreshTask = null;
    }

    protected void preRefresh()
    {
    }

    protected void postRefresh(Object dataSet)
    {
        onOk();
    }

    protected Object backgroundRefresh(RefreshType type) throws Exception
    {
        return null;
    }

    protected int getLayoutId()
    {
        return 0;
    }

    protected int getMenuId()
    {
        return 0;
    }

    protected String getSearchHint()
    {
        return getString(R.string.searchHint);
    }

    protected RefreshType checkRefresh()
    {
        return RefreshType.SMART;
    }

    // utility methods
    public void postDelay(Runnable task, long delay)
    {
        getHandler().postDelayed(task, delay);
    }

    public boolean isRefreshing()
    {
        // True from execute until the task finishes; cancelRefresh resets it to false.
        return _RefreshTask != null &&
                _RefreshTask.getStatus() != AsyncTask.Status.FINISHED;
    }

    public String getTitle()
    {
        return new String();
    }

    public Menu getMenu()
    {
        return _Menu;
    }

    public void setMenu(Menu menu)
    {
        this._Menu = menu;
    }

    /**
     * Refreshes on every change with no throttling. Its Handler binds to the looper of the thread
     * that constructs the fragment.
     */
    private ContentObserver _ItemContentObserver = new ContentObserver(new Handler()) {
        @Override
        public boolean deliverSelfNotifications()
        {
            return true;
        }

        @Override
        public void onChange(boolean selfChange)
        {
            _Logger.infoCat("----Content changed");
            startRefresh(RefreshType.SMART);
        }
    };

    private ContentObserver _ThrottleContentObserver = new ContentObserver(new Handler()) {
        @Override
        public boolean deliverSelfNotifications()
        {
            return true;
        }

        @Override
        public void onChange(boolean selfChange)
        {
            // A change delivered after destroy finds the timer cancelled.
            if (!isAttached()) {
                return;
            }
            // Time since the last throttled refresh, measured on the same clock as
            // _LastRefreshTime.
            long now = SystemClock.elapsedRealtime();
            long elapsed = now - _LastRefreshTime;

            // Passes the remaining wait; a negative value means the interval has passed and the
            // refresh runs at once.
            _RefreshTimer.schedule(_REFRESH_INTERVAL - elapsed);
        }
    };

    public View getContentView()
    {
        return _ContentView;
    }

    public void setContentView(View root)
    {
        this._ContentView = root;
    }

    public boolean isViewCreated()
    {
        return _ViewCreated;
    }

    public void setViewCreated(boolean viewCreated)
    {
        this._ViewCreated = viewCreated;
    }

    public ContentObserver getThrottleContentObserver()
    {
        return _ThrottleContentObserver;
    }

    public ContentObserver getItemContentObserver()
    {
        return _ItemContentObserver;
    }
}
