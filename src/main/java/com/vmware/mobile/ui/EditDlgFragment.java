/*
 * Abstract dialog fragment for edit screens that tracks unsaved changes and saves in the
 * background. A TextWatcher on auto-complete fields sets the need-saving flag and calls
 * validateFields. A system back key with unsaved changes opens a Save/Cancel dialog; its positive
 * button calls startSave(true) and any other button calls the callback's onDone. startSave(Object,
 * boolean) runs one AsyncSaveTask at a time: preSave on the UI thread, backgroundSave on a worker,
 * then postSave or onFailed. canSave decides whether the Done menu item is enabled.
 */
package com.vmware.mobile.ui;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.widget.AutoCompleteTextView;

import com.vmware.beacon.R;
import com.vmware.mobile.helper.GlobalHelper;
import com.vmware.mobile.helper.ViewHelper;
import com.vmware.mobile.share.Logger;
import com.vmware.mobile.share.base.StringUtil;

public abstract class EditDlgFragment
    extends BaseDlgFragment
{
    private static Logger _Logger = Logger.getLogger(EditDlgFragment.class);
    /**
     * Set by any text change in a watched field; only setNeedSaving clears it.
     */
    private boolean _NeedSaving;
    private AsyncSaveTask _SaveTask;
    /**
     * Null until setCallback runs, which substitutes the no-op EmptyCallback for null.
     */
    private Callback _Callback;

    @Override
    public boolean onBackKey(boolean systemBackKey)
    {
        _Logger.infoCat("---onBackKey, systemBackKey=" + systemBackKey);
        ViewHelper.hideSoftKeyboard(getActivity());
        // Only the system back key with pending edits is intercepted; returning true keeps the
        // host from closing the screen.
        if (isNeedSaving() && systemBackKey)
        {
            final String message = getQuitMessage();
            final String title = getString(R.string.alert);

            // Both buttons share one listener, which tells them apart by the which argument.
            ViewHelper.showDialog(getActivity(), R.style.MobileThemeDark, title, message,
                    R.string.save, _OnExitSaveDialogClick, R.string.cancel, _OnExitSaveDialogClick);
            return true;
        }
        return super.onBackKey(systemBackKey);
    }

    /**
     * exitAfterSave is true when the save comes from the exit dialog.
     */
    protected abstract void startSave(boolean exitAfterSave);

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        // Runs on each menu preparation, so the current value of canSave decides whether Done is
        // enabled.
        ViewHelper.enable(menu, R.id.menuDone, canSave());
        super.onPrepareOptionsMenu(menu);
    }

    protected boolean canSave()
    {
        return true;
    }

    public String getQuitMessage()
    {
        return getString(R.string.quitEditSaveConfirm);
    }

    private DialogInterface.OnClickListener _OnExitSaveDialogClick = new DialogInterface.OnClickListener()
    {
        public void onClick(DialogInterface dialog, int which)
        {
            // Any button other than the positive one discards the edits through onDone.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                startSave(true);
            }
            else {
                getCallback().onDone();
            }
        }
    };

    public class AsyncSaveTask
        extends AsyncTask<Object, Void, Boolean>
    {
        private Object _DataSet;
        private Exception _LastException;
        private boolean _ExitAfterSave;

        public AsyncSaveTask(boolean exitAfterSave)
        {
            _ExitAfterSave = exitAfterSave;
        }

        @Override
        protected void onPreExecute()
        {
            startWorking();
            preSave();
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            // An exception is reported with the save error text; otherwise a true result hands the
            // saved data and the exit flag to postSave.
            if (_LastException != null) {
                setLastErrorMessage(GlobalHelper.constructErrorMessage(getActivity(),
                        getString(R.string.errorSave), _LastException));
                onFailed();
            }
            else if (result) {
                postSave(_DataSet, _ExitAfterSave);
            }
        }

        @Override
        protected Boolean doInBackground(final Object... params)
        {
            try
            {
                // params[0] is the data that startSave passed to execute.
                _DataSet = backgroundSave(params[0]);
                return true;
            }
            catch (Exception ex)
            {
                _Logger.error("Save failed", ex);
                _LastException = ex;
                return false;
            }
            finally
            {
                // Clears the working flag on the worker thread before onPostExecute runs.
                setWorking(false);
            }
        }
    }

    protected void validateFields()
    {
    }

    private TextWatcher _Watcher = new TextWatcher()
    {
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after)
        {
        }

        public void onTextChanged(CharSequence charSequence, int start, int before, int count)
        {
            // Any edit, even one that restores the original text, marks the dialog as needing a
            // save.
            setNeedSaving(true);
        }

        public void afterTextChanged(Editable arg0)
        {
            validateFields();
        }
    };

    protected void setupAutoComplete(int id)
    {
        AutoCompleteTextView name = (AutoCompleteTextView) UiUtilities.getView(getContentView(), id);
        name.addTextChangedListener(_Watcher);

        ViewHelper.setupAutoComplete(getActivity(), getThemeContext(), name, "name_",
                ";;");
        int h = ViewHelper.getAutoCompleteItemHeight(getActivity());
        // The drop-down is three suggestion rows tall.
        name.setDropDownHeight(3 * h);
    }

    protected void updateAutoComplete(int id)
    {
        AutoCompleteTextView name = (AutoCompleteTextView) UiUtilities.getView(getContentView(), id);
        String txt = name.getText().toString();

        // Empty text is not added to the suggestions.
        if (!StringUtil.isNull(txt)) {
            ViewHelper.updateAutoComplete(getActivity(), name, "name_",
                    ";;",
                    ";;");
        }
    }

    protected TextWatcher getTextWatcher()
    {
        return _Watcher;
    }

    protected void startSave(Object data, boolean exitAfterSave)
    {
        // Cancels any earlier save, interrupting it if it is unfinished, so only the newest save
        // runs.
        cancelSave();
        _SaveTask = new AsyncSaveTask(exitAfterSave);
        _SaveTask.execute(data);
    }

    protected void cancelSave()
    {
        if ((_SaveTask == null) || (_SaveTask.getStatus() == AsyncTask.Status.FINISHED)) {
            // nothing running
        }
        else
        {
            _SaveTask.cancel(true);
        }
        _SaveTask = null;
    }

    protected void preSave()
    {
    }

    protected void postSave(Object dataSet, boolean exitAfterSave)
    {
    }

    protected Object backgroundSave(Object data)
        throws Exception
    {
        // By default the input passes through unchanged as the saved data set.
        return data;
    }

    public boolean isNeedSaving()
    {
        return _NeedSaving;
    }

    public void setNeedSaving(boolean needSaving)
    {
        this._NeedSaving = needSaving;
    }

    public Callback getCallback()
    {
        return _Callback;
    }

    public void setCallback(Callback _Callback)
    {
        // Substitutes the shared no-op instance, so a set callback is never null.
        this._Callback = (_Callback == null) ? EmptyCallback.INSTANCE : _Callback;
    }

    public interface Callback {
        void onDone();

        void onLoadItemFinished();
    }

    private static final class EmptyCallback
        implements Callback
    {

        public static final Callback INSTANCE = new EmptyCallback();

        @Override
        public void onDone()
        {
        }

        @Override
        public void onLoadItemFinished()
        {
        }

    }
}
