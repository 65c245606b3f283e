/*
 * Lets the user edit one filter's name and query text, save it on a background task, and
 * optionally run a log-only refresh of the saved filter afterwards. onCreate takes the item from
 * the hosting FilterEditActivity, so the fragment and the activity hold the same object. initUI
 * fills the views from that item, and any later text change marks it dirty. Done and Test both
 * copy the view text into the item, validate it and start an AsyncChangeTask. On success the task
 * either calls the registered Callback or starts the test refresh. Pressing back with unsaved
 * changes asks for confirmation before the activity finishes.
 */
package com.vmware.beacon.ui.filter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.vmware.beacon.R;
import com.vmware.beacon.cache.CacheManager;
import com.vmware.beacon.model.FilterItem;
import com.vmware.beacon.model.LoadType;
import com.vmware.mobile.helper.AssetsHelper;
import com.vmware.mobile.helper.GlobalHelper;
import com.vmware.mobile.helper.ValidationHelper;
import com.vmware.mobile.helper.ViewHelper;
import com.vmware.mobile.share.Logger;
import com.vmware.mobile.share.base.StringUtil;
import com.vmware.mobile.ui.BaseFragment;
import com.vmware.mobile.ui.UiUtilities;

public class FilterEdit1Fragment extends BaseFragment {
    private static Logger _Logger = Logger.getLogger(FilterEdit1Fragment.class);

    /**
     * Starts as a no-op callback, so onSaved can always be invoked without a null check;
     * setCallback restores this default when it is given null.
     */
    private Callback _Callback = EmptyCallback.INSTANCE;
    private FilterItem _FilterItem;

    /**
     * Holds at most one save task; cancelChange drops any earlier one before a new task is stored
     * here.
     */
    private AsyncChangeTask _ChangeTask;

    public static FilterEdit1Fragment newInstance() {
        FilterEdit1Fragment instance = new FilterEdit1Fragment();
        return instance;
    }

    public FilterEdit1Fragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // The fragment must be attached to a FilterEditActivity before this runs, because initItem
        // casts the activity to that type.
        initItem();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Once per view: a return to the screen keeps the typed text and adds no more watchers.
        initUI();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        return view;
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
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Done saves and stops there; Test saves and then runs a refresh on the returned id; any
        // other item goes to the base class.
        boolean processed = true;
        switch (item.getItemId()) {
            case R.id.menuDone:
                startSave(false);
                break;
            case R.id.menuTestFilter:
                startSave(true);
                break;
            default:
                processed = super.onOptionsItemSelected(item);
        }
        return processed;
    }

    /**
     * The order is fixed: the name is recorded for autocomplete, then the view text is written
     * into the item and validated. A missing name or query throws a ValidationException before any
     * task starts, and the message is stored and passed to onFailed.
     */
    private void startSave(boolean runTest) {
        try {
            updateAutoComplete();
            updateItemFromUI(true);
            cancelChange();
            // cancelChange has just cleared the previous task, so only the newest save can report
            // back.
            _ChangeTask = new AsyncChangeTask(runTest);
            _ChangeTask.execute(_FilterItem);
        } catch (Exception ex) {
            setLastErrorMessage(ex.getMessage());
            onFailed(ex);
        }
    }

    private void startTest(long filterId) {
        try {
            // Passes the filter id with -1 for the second and fourth arguments and
            // LoadType.LogOnly, so the test covers just this filter.
            CacheManager.getInstance().hardRefresh(getActivity(),
                    -1, filterId, -1,
                    LoadType.LogOnly);
        } catch (CacheManager.SSOInvalidTokenException e) {
            ((FilterEditActivity) getActivity()).acquireSSO();
        } catch (Exception ex) {
            setLastErrorMessage(ex.getMessage());
            onFailed(ex);
        }
    }

    protected void cancelChange() {
        // A task that has already finished is not cancelled, but the field is cleared in every
        // case.
        if (_ChangeTask != null && (_ChangeTask.getStatus() !=
                AsyncTask.Status.FINISHED)) {
            _ChangeTask.cancel(true);
        }
        _ChangeTask = null;
    }

    private void saveItem(FilterItem item) throws Exception {
        CacheManager.getInstance().saveItem(getActivity(), item);
    }

    @Override
    public String getTitle() {
        // An item whose internal id is -1 gets the create title; any other item gets the edit
        // title, formatted with its current name.
        return !isEditing() ? getString(R.string.filterCreateTitle) : getString(R.string.filterEditTitleFmt, _FilterItem.getName());
    }

    @Override
    protected int getLayoutId() {
        return R.layout.filter_editor;
    }

    protected void initItem() {
        FilterEditActivity activity = (FilterEditActivity) getActivity();
        _FilterItem = activity.getFilterItem();
    }

    @Override
    protected int getMenuId() {
        return R.menu.filter_editor_menu;
    }

    @Override
    public boolean onBackKey(boolean systemBackKey) {
        boolean processed = true;
        // The dirty flag is set by any text change in either view and is never cleared here. An
        // edit typed back to the original text still prompts.
        if (_FilterItem.isDirty()) {
            String msg = getQuitMessage();
            // Only the positive button acts, and it finishes the activity without saving.
            ViewHelper.showAlertDialog(getActivity(), msg, _OnExitDialogClick);
        } else
            processed = super.onBackKey(systemBackKey);
        return processed;
    }

    private void initUI() {
        ViewHelper.setTextToView(getContentView(), R.id.filterName, _FilterItem.getName());
        String query = _FilterItem.getSearchTerm();
        // A new filter starts from the query text in the asset file instead of the item's own
        // search term.
        if (!isEditing())
            query = AssetsHelper.getTextFromAssets(getActivity(), "mo-alert-req.xml");
        ViewHelper.setTextToView(getContentView(), R.id.xquery, query);
        // Watchers are attached after both texts are set, so the initial fill does not mark the
        // item dirty.
        setupAutoComplete();
    }

    protected void setupAutoComplete() {
        // One watcher instance serves both the name and the query view.
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                setNeedsSaving(true);
            }
        };

        AutoCompleteTextView vName = (AutoCompleteTextView) UiUtilities.getView(getContentView(), R.id.filterName);
        vName.addTextChangedListener(watcher);

        TextView vQuery = (TextView) UiUtilities.getView(getContentView(), R.id.xquery);
        vQuery.addTextChangedListener(watcher);

        ViewHelper.setupAutoComplete(getActivity(), vName, "name_", ";;");
    }

    protected void updateAutoComplete() {
        AutoCompleteTextView vName = (AutoCompleteTextView) UiUtilities.getView(getContentView(), R.id.filterName);
        ViewHelper.updateAutoComplete(getActivity(), vName, "name_", ";;", ";;");
    }

    protected void setNeedsSaving(boolean needSaving) {
        _FilterItem.setDirty(needSaving);
    }

    protected void updateItemFromUI(boolean needValidate) throws Exception {
        // The name is read with a null default and the query with an empty-string default. With
        // needValidate false, the item takes the text unchecked.
        String name = ViewHelper.getTextFromView(getContentView(), R.id.filterName, null);
        _FilterItem.setName(name);
        String query = ViewHelper.getTextFromView(getContentView(), R.id.xquery, new String());
        _FilterItem.setSearchTerm(query);

        // Validation runs after both fields are written, so an item that fails still holds the
        // current view text.
        if (needValidate) {
            validateName(_FilterItem.getName());
            validateQuery(_FilterItem.getSearchTerm());
        }
    }

    private void validateName(String name) throws Exception {
        if (StringUtil.isNull(name)) {
            throw new ValidationHelper.ValidationException(getString(R.string.noFilterName));
        }
    }

    private void validateQuery(String query) throws Exception {
        if (StringUtil.isNull(query)) {
            throw new ValidationHelper.ValidationException(getString(R.string.noFilterQuery));
        }
    }

    public String getQuitMessage() {
        return getString(R.string.quitEditConfirm);
    }

    private boolean isEditing() {
        return _FilterItem.getInternalId() != -1;
    }

    /**
     * Saves on a background thread and returns the item's internal id, or -1 when saving threw.
     * The exception is kept so onPostExecute can report it on the UI thread.
     */
    private class AsyncChangeTask extends AsyncTask<FilterItem, Void, Long> {
        private boolean _RunTest;
        private Exception _LastException;

        public AsyncChangeTask(boolean runTest) {
            _RunTest = runTest;
        }

        protected void onPreExecute() {
        }

        protected void onPostExecute(Long newId) {
            if (_LastException != null) {
                Context ctx = getActivity();
                // The message combines the saveError string with details taken from the stored
                // exception.
                setLastErrorMessage(GlobalHelper.
                        constructErrorMessage(ctx, ctx.getString(R.string.saveError), _LastException));
                onFailed(_LastException);
            } else {
                // A save that throws nothing but leaves the internal id at -1 ends quietly, with
                // no callback and no test.
                if (newId != -1) {
                    if (_RunTest)
                        startTest(newId);
                    else
                        _Callback.onSaved();
                }
            }
        }

        @Override
        protected Long doInBackground(FilterItem... params) {
            try {
                FilterItem item = params[0];
                saveItem(item);
                // The id is read from the item after saveItem returns, so the test refresh uses
                // that value.
                return item.getInternalId();
            } catch (Exception ex) {
                _LastException = ex;
                return -1L;
            } finally {
                // Runs in the finally block on the background thread, after both success and
                // failure.
                setWorking(false);
            }
        }
    }

    public FilterItem getFilterItem() {
        return _FilterItem;
    }

    public void setFilterItem(FilterItem _FilterItem) {
        this._FilterItem = _FilterItem;
    }

    public interface Callback {
        public void onSaved();
    }

    public Callback getCallback() {
        return _Callback;
    }

    public void setCallback(Callback callback) {
        _Callback = (callback == null ? EmptyCallback.INSTANCE : callback);
    }

    private DialogInterface.OnClickListener _OnExitDialogClick = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                getActivity().finish();
            }
        }
    };

    /**
     * A single stateless instance is shared as the default for every fragment.
     */
    private static class EmptyCallback implements Callback {
        public static final Callback INSTANCE = new EmptyCallback();

        @Override
        public void onSaved() {
        }
    }
}
