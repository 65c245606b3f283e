/*
 * Base fragment that gives subclasses a lifecycle, a background refresh and status feedback;
 * subclasses supply a layout id, a menu id and refresh hooks. onCreate builds the handler and
 * refresh timer, and onCreateView inflates the layout (dark-themed when useLightTheme is false)
 * and keeps it as the content view. onResume and onPause track whether the fragment is on top.
 * startRefresh runs one AsyncRefreshTask at a time: backgroundRefresh on a worker thread, then
 * postRefresh or onFailed on the UI thread. Content observers either refresh on every change or
 * throttle through RefreshTimer, and handler posts route results to onOk and onFailed.
 */
package com.vmware.mobile.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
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
import com.vmware.mobile.db.DBHelper;
import com.vmware.mobile.helper.GlobalHelper;
import com.vmware.mobile.helper.ViewHelper;
import com.vmware.mobile.share.Logger;
import com.vmware.mobile.share.base.StringUtil;
import com.vmware.mobile.share.base.Util;
import com.vmware.mobile.ui.kk.ConversationListView;
import com.vmware.mobile.ui.kk.CustomSwipeRefreshLayout;

import java.util.Timer;
import java.util.TimerTask;

public class BaseFragment
    extends Fragment
    implements SearchView.OnQueryTextListener, BackKeyHandler
{
    private static Logger _Logger = Logger.getLogger(BaseFragment.class);
    /**
     * Minimum spacing in milliseconds between throttled refreshes, compared against
     * elapsedRealtime differences in _ThrottleContentObserver.
     */
    private static final long _REFRESH_INTERVAL = 1000;
    /**
     * Created in onCreate on the UI thread, so every post, postOk and postFailed runs its task on
     * the UI thread; it is null until onCreate has run.
     */
    private Handler _Handler;
    /**
     * Set by showError and by the refresh task, then read by onFailed and _FailedTask as the
     * dialog text.
     */
    private String _LastErrorMessage;
    /**
     * Latest toast from fireLongToast; setWorking(false) wakes its waiters and cancels it.
     */
    private Toast _Toast;
    /**
     * The single refresh in flight, or null when none was started or cancelRefresh cleared it;
     * isRefreshCanceled reports that null.
     */
    private AsyncRefreshTask _RefreshTask;
    /**
     * True between onResume and onPause; onFailed shows its error dialog only while this is set.
     */
    private boolean _OnTop;
    private Menu _Menu;
    /**
     * Set by startWorking and cleared from worker threads in the finally blocks of the async
     * tasks; it keeps startWorking from repeating its toast.
     */
    private boolean _Working;
    private RefreshTimer _RefreshTimer;
    /**
     * elapsedRealtime of the last throttled refresh, the base for the delay the throttle observer
     * computes.
     */
    private long _LastRefreshTime;
    private View _ContentView;
    /**
     * Theme wrapper built by getDarkThemeInflater; it stays null while the light theme is used.
     */
    private Context _ThemeContext;
    private boolean _ViewCreated;

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // Only subclasses that return a positive menu id receive onCreateOptionsMenu callbacks.
        if (getMenuId() > 0) {
            setHasOptionsMenu(true);
        }
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so the content view is already set when a layout exists; the
        // pull container is optional and getViewSafe allows it to be absent.
        UiUtilities.installFragment(this);
        CustomSwipeRefreshLayout pull = (CustomSwipeRefreshLayout) UiUtilities.getViewSafe(this.getContentView(), R.id.pullable_container);
        if (pull != null) {
            pull.init(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Set before inflation, so isViewCreated reports true even when getLayoutId returns 0 and
        // no view is built.
        _ViewCreated = true;
        View view = null;
        int layoutId = getLayoutId();
        // A layout id of 0 (the default) returns a null view, which Fragment treats as having no
        // UI.
        if (layoutId > 0)
        {
            _Logger.infoCat("Creating view, layoutId=" + layoutId);
            // getCustomInflater swaps in a dark-themed inflater when useLightTheme is false;
            // attachToRoot is false because the fragment manager adds the view to the container
            // itself.
            view = getCustomInflater(inflater).inflate(getLayoutId(), container, false);
            setContentView(view);
        }
        else
        {
            cleanupDetachedViews();
        }
        return view;
    }

    public void onDestroyView() {
        _ViewCreated = false;
        // Reverses the UiUtilities install done in onActivityCreated.
        UiUtilities.uninstallFragment(this);
        super.onDestroyView();
    }

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The timer and handler last as long as the fragment; onDestroy cancels the running
        // refresh and the timer.
        _RefreshTimer = new RefreshTimer();
        _Handler = new Handler();
    }

    private void cleanupDetachedViews()
    {
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Marks the fragment visible, so onFailed may show error dialogs.
        setOnTop(true);
    }

    @Override
    public void onPause()
    {
        // Cleared before super, so failures that arrive while paused complete the progress bar
        // without a dialog.
        setOnTop(false);
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        cleanupDetachedViews();
        super.onDestroy();
        // Cancels the pending refresh, then the timer, so no throttled refresh fires after
        // destroy.
        cancelRefresh();
        _RefreshTimer.cancel();
    }

    public void onHome()
    {
    }

    public boolean onBackKey(boolean systemBackKey)
    {
        // By default the back key is not consumed and the host handles it.
        return false;
    }

    public void onOk()
    {
        // 100 marks completion, which showProgress treats as finished.
        showProgress(100);
    }

    public void onFailed(Exception ex)
    {
        showProgress(100);
        // The dialog needs a non-null message and a resumed fragment; otherwise the failure only
        // completes the progress bar.
        if (!Util.isNull(_LastErrorMessage) && isOnTop()) {
            ViewHelper.showErrorDialog(getActivity(), _LastErrorMessage);
        }
    }

    public void onProgress(int progress)
    {
        showProgress(progress);
    }

    @Override
    public boolean onQueryTextChange(String newText)
    {
        // Reports text changes as handled; searching waits for submit.
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query)
    {
        startSearch(query);
        return true;
    }

    protected int getLayoutId()
    {
        // 0 means no layout, and onCreateView then returns null.
        return 0;
    }

    protected int getMenuId()
    {
        // 0 means no options menu; onAttach and onCreateOptionsMenu both test for a value above 0.
        return 0;
    }

    public void close()
    {
        getActivity().onBackPressed();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        int id = getMenuId();
        if (id > 0) {
            inflater.inflate(id, menu);
        }
        // Stored even when nothing was inflated, so getMenu returns the host's menu.
        this._Menu = menu;
    }

    protected String getSearchHint()
    {
        return getString(R.string.searchHint);
    }

    protected void startCertificateWarningDlg(Intent intent)
    {
        // Falls back to -1 when the intent carries no action id.
        long actionId = intent.getLongExtra("_action_id", -1);
        String text = intent.getStringExtra("_message");

        // Forwards the action id and message to the info activity as an alert with OK and Cancel
        // buttons.
        Intent in = new Intent("com.vmware.beacon.INFO");
        Uri data = Uri.parse("http://info/alert");
        in.setData(data);
        in.putExtra("_ok_title", R.string.ok);
        in.putExtra("_show_cancel", true);
        in.putExtra("_action_id", actionId);
        in.putExtra("_message", text);
        _Logger.infoCat(">>>>>Start User action....");
        getActivity().startActivity(in);
    }

    public boolean isSwipeRefreshDisallowed()
    {
        return false;
    }

    public void onRefreshStatusChanged(boolean refreshing)
    {
        // Both lookups use the same id: a CustomSwipeRefreshLayout is tried first, and otherwise
        // the view is tried as a ConversationListView.
        CustomSwipeRefreshLayout pull = (CustomSwipeRefreshLayout) UiUtilities.getViewSafe(this.getContentView(), R.id.pullable_container);
        if (pull != null) {
            pull.onRefreshStatusChanged(refreshing);
        }
        else {
            ConversationListView lv = (ConversationListView) UiUtilities.getViewSafe(this.getContentView(), R.id.pullable_container);
            if (lv != null) {
                lv.onRefreshStatusChanged(refreshing);
            }
        }
    }

    public boolean isAttached()
    {
        // Both checks must hold before refresh work touches the activity.
        return (this.isAdded() && this.getActivity() != null);
    }

    protected LayoutInflater getDarkThemeInflater(LayoutInflater inflater)
    {
        // Keeps the wrapper so getThemeContext can hand it out for widgets created later.
        _ThemeContext = new ContextThemeWrapper(getActivity(), R.style.MobileThemeDark);
        return inflater.cloneInContext(_ThemeContext);
    }

    protected LayoutInflater getCustomInflater(LayoutInflater inflater)
    {
        LayoutInflater custom = inflater;
        if (!useLightTheme())
        {
            custom = getDarkThemeInflater(inflater);
        }
        return custom;
    }

    protected Context getThemeContext()
    {
        // With the dark theme the wrapper is returned only when both the activity and
        // _ThemeContext exist; before any dark inflation it falls back to the activity, which is
        // null while detached.
        Context ctx;
        if (useLightTheme())
        {
            ctx = getActivity();
        }
        else
        {
            ctx = getActivity();
            if ((ctx == null) || (_ThemeContext == null)) {}
            else
            {
                ctx = _ThemeContext;
            }
        }
        return ctx;
    }

    protected boolean useLightTheme()
    {
        return true;
    }

    protected DBHelper.RefreshType checkRefresh()
    {
        return DBHelper.RefreshType.SMART;
    }

    protected void throttleRefresh()
    {
        // Recorded before refreshing, so a change within _REFRESH_INTERVAL of this moment is
        // delayed.
        _LastRefreshTime = SystemClock.elapsedRealtime();
        // Clearing the pending task lets the next observer change schedule a new one.
        _RefreshTimer.clear();
        // The timer can fire after detach, and the refresh is then skipped.
        if (isAttached()) {
            refreshView();
        }
    }

    public void refreshView()
    {
        startRefresh(DBHelper.RefreshType.SMART);
    }

    public void startSearch(String txt)
    {
    }

    public void showError(String operation, Throwable ex)
    {
        // With an exception, the message is built from the operation and the exception and then
        // logged; without one, the operation text itself becomes the message.
        if (ex != null)
        {
            setLastErrorMessage(GlobalHelper.constructErrorMessage(getActivity(), operation, ex));
            _Logger.error(getLastErrorMessage(), ex);
        }
        else
        {
            setLastErrorMessage(operation);
        }

        // onFailed runs later through the UI-thread handler, so showError may be called from a
        // worker thread.
        postFailed();
    }

    public void showProgress(int progress)
    {
        try
        {
            // A null content view throws here, and the catch below only logs it.
            ProgressBar pBar = ((ProgressBar) getContentView().findViewById(R.id.progressBar));
            if (pBar != null)
            {
                pBar.setProgress(progress);
                // Only exactly 100 counts as finished; 99, for example, passes false to
                // ViewHelper.gone.
                boolean finished = (progress == 100);
                ViewHelper.gone(getContentView(), R.id.progressBar, finished);
            }
        }
        catch (Exception ex)
        {
            _Logger.error("Unexpected error", ex);
        }
    }

    /**
     * Work for runAsyncTask; unlike Runnable it may throw checked exceptions, which are reported
     * through showError.
     */
    public interface RunnableTask
    {
        public void run() throws Exception;
    }

    /**
     * One refresh pass: startLoading and preRefresh on the UI thread, backgroundRefresh on a
     * worker, then postRefresh or onFailed back on the UI thread.
     */
    public class AsyncRefreshTask extends AsyncTask<DBHelper.RefreshType, Void, Boolean>
    {
        /**
         * Result of backgroundRefresh, handed to postRefresh.
         */
        private Object _DataSet;
        private Exception _LastException;

        @Override
        protected void onPreExecute()
        {
            startLoading();
            preRefresh();
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            // A stored exception is reported through onFailed; otherwise a true result passes the
            // data to postRefresh.
            if (_LastException != null)
            {
                setLastErrorMessage(GlobalHelper.constructErrorMessage(getActivity(), "Unable to refresh", _LastException));
                onFailed(_LastException);
            }
            else
            {
                if (result)
                {
                    postRefresh(_DataSet);
                }
            }
        }

        @Override
        protected Boolean doInBackground(final DBHelper.RefreshType... params)
        {
            try
            {
                // params[0] is the refresh type that startRefresh passed to execute.
                _DataSet = backgroundRefresh(params[0]);
                return true;
            }
            catch (Exception ex)
            {
                _Logger.error("Refresh failed", ex);
                _LastException = ex;
                return false;
            }
            finally
            {
                // Clears the working flag on the worker thread whether or not the refresh threw,
                // before onPostExecute runs.
                setWorking(false);
            }
        }
    }

    /**
     * Starts an activity and reports a failure through the context, which is cast to BaseActivity
     * on the error path.
     */
    public static class StartActivityTask
        implements Runnable
    {
        private Intent _Intent;
        private Context _Context;
        private String _ErrorMessage;

        public StartActivityTask(Context context, Intent intent)
        {
            _Intent = intent;
            _Context = context;
        }

        public StartActivityTask(Context context, Intent intent, String message)
        {
            this(context, intent);
            _ErrorMessage = message;
        }

        @Override
        public void run()
        {
            try
            {
                _Context.startActivity(_Intent);
            }
            catch (Exception ex)
            {
                // A supplied message replaces the exception text; without one, the exception
                // itself is passed to showError.
                if (_ErrorMessage != null) {
                    ((BaseActivity) _Context).showError(_ErrorMessage, null);
                }
                else {
                    ((BaseActivity) _Context).showError("Unable to start", ex);
                }
            }
        }
    }

    /**
     * One shared instance for every postOk call; exceptions from onOk are logged instead of
     * escaping into the handler loop.
     */
    private final Runnable _OkTask = new Runnable()
    {
        @Override
        public void run()
        {
            try
            {
                onOk();
            }
            catch (Exception ex)
            {
                _Logger.error("Unexpected error", ex);
            }
        }
    };

    private final Runnable _FailedTask = new Runnable()
    {
        @Override
        public void run()
        {
            try
            {
                // The exception carries only the stored message, not the original cause.
                onFailed(new Exception(getLastErrorMessage()));
            }
            catch (Exception ex)
            {
                _Logger.error("Unexpected error", ex);
            }
        }
    };

    public void postOk()
    {
        getHandler().post(_OkTask);
    }

    public void postOk(long delay)
    {
        // A zero or negative delay posts immediately.
        if (delay > 0) {
            getHandler().postDelayed(_OkTask, delay);
        }
        else {
            getHandler().post(_OkTask);
        }
    }

    public void postTask(Runnable task)
    {
        getHandler().post(task);
    }

    public void startLoading()
    {
        // A null work name sets the working flag without a toast.
        startWorking(null);
    }

    public void startWorking()
    {
        startWorking(getString(R.string.working));
    }

    public void startWorking(String workName)
    {
        // Only the first call shows the toast; later calls do nothing until setWorking(false).
        if (!isWorking())
        {
            setWorking(true);
            if (!StringUtil.isNull(workName)) {
                this.fireLongToast(workName);
            }
        }
    }

    protected void cancelRefresh()
    {
        // A missing or finished task needs no cancel, but the reference is still cleared below.
        if ((_RefreshTask == null) || (_RefreshTask.getStatus() == AsyncTask.Status.FINISHED)) {
            // nothing running
        }
        else
        {
            // When a subclass forbids cancelling, the early return leaves _RefreshTask set, so
            // startRefresh will not start a second task.
            if (!canCancelRefresh())
            {
                _Logger.warn("Not allowed to cancel refresh");
                return;
            }
            _Logger.warn("#######Cancel refresh, might cause cursor leak");
            // cancel(true) interrupts the worker, and AsyncTask then skips onPostExecute.
            _RefreshTask.cancel(true);
        }
        _RefreshTask = null;
    }

    public void postDelay(Runnable task, long delayMs)
    {
        getHandler().postDelayed(task, delayMs);
    }

    public void postFailed()
    {
        getHandler().post(_FailedTask);
    }

    public boolean isOnTop()
    {
        return _OnTop;
    }

    public void setOnTop(boolean onTop)
    {
        _OnTop = onTop;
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
        _LastErrorMessage = lastErrorMessage;
    }

    public boolean isWorking()
    {
        return _Working;
    }

    public void setWorking(final boolean working)
    {
        try
        {
            // Written from worker threads as well as from the UI thread.
            _Working = working;
            if (!_Working)
            {
                if (_Toast != null)
                {
                    // notifyAll needs the toast's monitor; it wakes any thread waiting on the
                    // toast before the toast is cancelled.
                    synchronized (_Toast) {
                        _Toast.notifyAll();
                    }
                    _Toast.cancel();
                }
            }
        }
        catch (Exception ex)
        {
            _Logger.error("Unexpected error", ex);
        }
    }

    public void fireLongToast(String text)
    {
        // Shown with LENGTH_SHORT; this reference is the one setWorking cancels.
        _Toast = Toast.makeText(getActivity().getApplicationContext(), (CharSequence) text, Toast.LENGTH_SHORT);
        _Toast.show();
    }

    protected void hideSoftKeyboard(int editTextId)
    {
        ViewHelper.hideSoftKeyboard(getActivity(), editTextId);
    }

    protected void delayHideSoftKeyboard()
    {
        // Posted so the keyboard hides after the current UI event has been handled.
        postTask(new Runnable() {
            @Override
            public void run()
            {
                ViewHelper.hideSoftKeyboard(getActivity());
            }
        });
    }

    public void runAsyncTask(final RunnableTask task)
    {
        // Only a warning: the new task still runs alongside the other one.
        if (isWorking()) {
            _Logger.warn("Other async is still running");
        }

        AsyncTask<Void, Void, Exception> asyncTask = new AsyncTask<Void, Void, Exception>()
        {
            @Override
            protected void onPreExecute()
            {
                // Shows the working toast unless work is already flagged.
                startWorking();
            }

            @Override
            protected void onPostExecute(Exception result)
            {
                if (result != null) {
                    // The default error text serves as the operation; showError builds the message
                    // and posts onFailed.
                    showError(getString(R.string.defaultErrorMessage), result);
                }
            }

            @Override
            protected Exception doInBackground(Void... params)
            {
                try
                {
                    task.run();
                }
                catch (Exception ex)
                {
                    // The exception becomes the result instead of escaping the worker, so
                    // onPostExecute reports it on the UI thread.
                    return ex;
                }
                finally
                {
                    setWorking(false);
                }
                return null;
            }
        };
        asyncTask.execute();
    }

    public void startRefresh(DBHelper.RefreshType type)
    {
        // A detached fragment never starts a refresh.
        if (!isAttached()) {
            return;
        }
        cancelRefresh();
        // cancelRefresh leaves the task set when canCancelRefresh is false, so this check skips
        // starting a second task while one runs.
        if (_RefreshTask == null)
        {
            _RefreshTask = new AsyncRefreshTask();
            _RefreshTask.execute(type);
        }
    }

    public void refresh()
    {
        startRefresh(DBHelper.RefreshType.SMART);
    }

    protected boolean isRefreshCanceled()
    {
        // True before any refresh and after cancelRefresh; a finished task that was never cleared
        // still counts as not cancelled.
        return _RefreshTask == null;
    }

    protected boolean canCancelRefresh()
    {
        return true;
    }

    public boolean isRefreshing()
    {
        return _RefreshTask != null &&
                _RefreshTask.getStatus() != AsyncTask.Status.FINISHED;
    }

    protected void preRefresh()
    {
    }

    protected void postRefresh(Object data)
    {
        // The default completion finishes the progress bar and ignores the data.
        onOk();
    }

    protected Object backgroundRefresh(DBHelper.RefreshType stype)
        throws Exception
    {
        // The default returns null, and postRefresh receives that null.
        return null;
    }

    /**
     * Runs on the timer thread, so it only posts throttleRefresh to the UI handler.
     */
    class RefreshTimerTask
        extends TimerTask
    {
        @Override
        public void run()
        {
            getHandler().post(new Runnable()
            {
                @Override
                public void run()
                {
                    throttleRefresh();
                }
            });
        }
    }

    class RefreshTimer
        extends Timer
    {
        /**
         * The pending task, or null when none is scheduled; schedule ignores requests while one is
         * pending, and throttleRefresh clears it.
         */
        private TimerTask timerTask = null;

        public RefreshTimer()
        {
            // The thread name combines the subclass name and the creation time.
            super(StringUtil.getClassName(BaseFragment.this.getClass()) + "-timer-"
                    + System.currentTimeMillis());
        }

        protected void clear()
        {
            this.timerTask = null;
        }

        protected synchronized void schedule(long delay)
        {
            if (this.timerTask == null)
            {
                // A negative delay means the interval has already passed, so the refresh runs now:
                // a last refresh 1500 ms ago gives 1000 - 1500 = -500, while one 300 ms ago gives
                // a 700 ms delay.
                if (delay < 0)
                {
                    throttleRefresh();
                }
                else
                {
                    timerTask = new RefreshTimerTask();
                    super.schedule(timerTask, delay);
                }
            }
        }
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

    public View getContentView()
    {
        return _ContentView;
    }

    public void setContentView(View _ContentView)
    {
        this._ContentView = _ContentView;
    }

    public boolean isViewCreated()
    {
        return _ViewCreated;
    }

    public void setViewCreated(boolean _ViewCreated)
    {
        this._ViewCreated = _ViewCreated;
    }

    public ContentObserver getThrottleContentObserver()
    {
        return _ThrottleContentObserver;
    }

    public ContentObserver getItemContentObserver()
    {
        return _ItemContentObserver;
    }

    /**
     * Starts a SMART refresh on every change, with no throttling.
     */
    private ContentObserver _ItemContentObserver = new ContentObserver(new Handler())
    {
        @Override
        public boolean deliverSelfNotifications()
        {
            // Returning true asks for change notifications that this process itself triggered as
            // well.
            return true;
        }

        @Override
        public void onChange(boolean selfChange)
        {
            _Logger.infoCat("----Content changed");
            startRefresh(DBHelper.RefreshType.SMART);
        }
    };

    private ContentObserver _ThrottleContentObserver = new ContentObserver(new Handler())
    {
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
            long time = SystemClock.elapsedRealtime();
            // Changes 100 ms and 400 ms after a refresh both arrive while the first scheduled task
            // is pending, so only one refresh runs, about 1000 ms after the last one.
            long diff = time - _LastRefreshTime;

            // refresh at most once per interval; negative delay refreshes immediately
            _RefreshTimer.schedule(_REFRESH_INTERVAL - diff);
        }
    };

}
