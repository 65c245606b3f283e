/*
 * Base for edit panes that track unsaved changes and run saves off the UI thread. A shared
 * TextWatcher marks the pane dirty on every text change and calls validateFields after each edit.
 * onBackKey reads that flag and, for the system back key, asks whether to save before leaving. A
 * save runs in this order: Callback.onSaveStart, cancel any earlier AsyncSaveTask, then a new
 * task. The task runs preSave on the UI thread, backgroundSave on a worker and then postSave or
 * onFailed. The Callback hears onSaveDone when the pane should close, after an exiting save or a
 * quit without saving.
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

/**
 * Represent an item edit pane
 * To support quit without save
 */
public abstract class EditFragment
extends BaseFragment
{
    private static Logger       _Logger = Logger.getLogger(EditFragment.class);
    /**
     * Set true by the text watcher on any edit and cleared only through setNeedSaving; onBackKey
     * uses it to decide whether to show the save dialog.
     */
    private boolean             _NeedSaving;
    /**
     * Receives save start and done events; setCallback stores a no-op instance in place of null.
     */
    private Callback            _Callback;
    /**
     * The save started last; startSave cancels it before replacing it, so only the newest save
     * goes on to postSave.
     */
    private AsyncSaveTask       _SaveTask;

    
    /**
     * Save item
     */
    protected abstract void startSave(boolean confirm);

    
    /**
     * Runs when the user picks Save in the quit dialog and hands over to the subclass's startSave
     * with confirm set to true.
     */
    protected void confirmSave()
    {
        startSave(true);
    }

    
    //
    //----Delegates
    //
    
    @Override
    public boolean onBackKey(boolean systemBackKey)
    {
        _Logger.infoCat("---onBackKey, systemBackKey=" + systemBackKey);
        // The keyboard is hidden first, so it does not stay over the dialog or the next screen.
        ViewHelper.hideSoftKeyboard(getActivity());
        boolean handled;
        
        //
        // Check for save, only for system back key
        //
        if (isNeedSaving() && systemBackKey)
        {
            // Subclasses can change this text by overriding getQuitMessage.
            String msg = getQuitMessage();
            String title = getString(R.string.alert);
            ViewHelper.showDialog(
                getActivity(),
                R.style.MobileTheme,
                title,
                msg, 
                R.string.save, 
                _OnExitSaveDialogClick,
                R.string.cancel, 
                _OnExitSaveDialogClick);
            // Consuming the key keeps the pane open until the user answers the dialog.
            handled = true;
        }
        else
        {
            // With no unsaved edits, or a back request not from the system key, default handling
            // runs, so edits are dropped without asking.
            handled = super.onBackKey(systemBackKey);
        }
        
        return handled;
    }

    
    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        // The Done item follows canSave and is checked again each time the menu is prepared.
        ViewHelper.enable(menu, R.id.menuDone, canSave());
        super.onPrepareOptionsMenu(menu);
    }
    
    
    /**
     * By default saving is always allowed; override to disable Done, for example while a required
     * field is empty.
     */
    protected boolean canSave()
    {
        return true;
    }
    
    
    /**
     * Can be overwritten
     */
    public String getQuitMessage()
    {
        return getString(R.string.quitEditSaveConfirm);
    }


    /**
     * Validate input data
     */
    protected void validateFields()
    {
    }
    
    
    /**
     * Both dialog buttons share this listener, and the button id tells them apart.
     */
    private DialogInterface.OnClickListener _OnExitSaveDialogClick = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(
            DialogInterface dialog, 
            int which)
        {
            if (which == DialogInterface.BUTTON_POSITIVE)
            {
                confirmSave();
            }
            else
            {
                // Cancel leaves without saving: onSaveDone is reported directly and no save task
                // runs.
                getCallback().onSaveDone();
            }
        }
    };

    
    //--------------------------------------------------------------------
    // Auto completion
    //--------------------------------------------------------------------
    
    /**
     * Setup auto complete
     */
    protected void setupAutoComplete(int viewId)
    {
        // The view must be an AutoCompleteTextView or the cast throws; the shared watcher is
        // attached so typing in it marks the pane dirty.
        AutoCompleteTextView vName = (AutoCompleteTextView)UiUtilities.getView(getContentView(), viewId);
        vName.addTextChangedListener(_Watcher);
        // updateAutoComplete passes the same prefix and separator, so both calls refer to the same
        // stored suggestions.
        ViewHelper.setupAutoComplete(getActivity(), getThemeContext(), vName, "name_", ";;");
    }

    
    /**
     * Remember auto complete
     */
    protected void updateAutoComplete(int viewId)
    {
        AutoCompleteTextView vName = (AutoCompleteTextView)UiUtilities.getView(getContentView(), viewId);
        String name = vName.getText().toString();
        // Blank names are not added to the suggestions.
        if (!StringUtil.isNull(name))
        {
            ViewHelper.updateAutoComplete(getActivity(), vName, "name_", ";;", ";;");
        }
    }
    

    //--------------------------------------------------------------------
    // Data changing monitor
    //--------------------------------------------------------------------

    private TextWatcher _Watcher = new TextWatcher()
    {
        @Override
        public void beforeTextChanged(
            CharSequence s, 
            int start, 
            int count, 
            int after)
        {
        }

        
        @Override
        public void onTextChanged(
            CharSequence s, 
            int start,
            int before,
            int count)
        {
            // Any change, including a setText made by code, marks the pane as needing a save.
            setNeedSaving(true);
        }

        
        @Override 
        public void afterTextChanged(
            Editable s)
        {
            // Runs after each change, so validation always sees the current text.
            validateFields();
        }
    };
    

    /**
     * Lets subclasses attach the same dirty tracking and validation to other fields.
     */
    protected TextWatcher getTextWatcher()
    {
        return _Watcher;
    }


    //--------------------------------------------------------------------
    // Save
    //--------------------------------------------------------------------

    protected void startSave(
        Object dataObj, 
        boolean exitAfterSave)
    {
        // The callback hears the start before any earlier task is cancelled or a new one begins.
        getCallback().onSaveStart();
        // A cancelled AsyncTask skips onPostExecute, so an older, unfinished save never reaches
        // postSave.
        cancelSave();
        _SaveTask = new AsyncSaveTask(exitAfterSave);
        // dataObj becomes params[0] in doInBackground.
        _SaveTask.execute(dataObj);
    }


    protected void cancelSave()
    {
        // The null check covers the first save; finished tasks need no cancel.
        if (_SaveTask != null && _SaveTask.getStatus() != AsyncTask.Status.FINISHED)
        {
            _SaveTask.cancel(true);
        }

        // Cleared in every case, so a finished task is never cancelled later.
        _SaveTask = null;
    }


    protected void preSave()
    {
    }


    protected void postSave(
        Object dataObj, 
        boolean exitAfterSave)
    {
        // Without exit the callback is not told, so the pane stays open after the save.
        if (exitAfterSave)
        {
            getCallback().onSaveDone();
        }
    }


    /**
     * Runs on the worker thread; its return value goes to postSave, and any exception it throws is
     * caught by the task and reported through onFailed.
     */
    protected Object backgroundSave(
        Object dataObj) throws Exception
    {
        return dataObj;
    }
    

    public boolean isNeedSaving()
    {
        return _NeedSaving;
    }


    public void setNeedSaving(boolean _NeedSaving)
    {
        this._NeedSaving = _NeedSaving;
    }


    public Callback getCallback()
    {
        return _Callback;
    }


    public void setCallback(Callback callback)
    {
        // A null callback becomes the shared no-op, so callers of setCallback(null) need no
        // checks.
        _Callback = callback == null ? EmptyCallback.INSTANCE : callback;
    }


    //--------------------------------------------------------------------
    // Save task
    //--------------------------------------------------------------------

    public class AsyncSaveTask 
    extends AsyncTask<Object, Void, Boolean> 
    {
        /**
         * Written on the worker and read in onPostExecute; if set, it overrides the success
         * result.
         */
        private Exception   _LastException;
        /**
         * Result of backgroundSave, handed to postSave.
         */
        private Object      _DataSet;
        private boolean     _ExitAfterSave;
        
        
        public AsyncSaveTask(
            boolean exitAfterSave)
        {
            _ExitAfterSave = exitAfterSave;
        }

        
        @Override
        protected void onPreExecute() 
        {
            // Runs on the UI thread before the worker starts: marks the pane busy, then calls the
            // preSave hook.
            startWorking();
            preSave();
        }

        
        @Override
        protected void onPostExecute(
            Boolean success) 
        {
            // Failure is checked first: the error message is built from the exception and postSave
            // is skipped.
            if (_LastException != null)
            {
                setLastErrorMessage(GlobalHelper.constructErrorMessage(
                    getActivity(),
                    getString(R.string.errorSave),
                    _LastException));
                onFailed(_LastException);
            }
            else if (success)
            {
                // postSave receives the result of backgroundSave, not the original input.
                postSave(_DataSet, _ExitAfterSave);
            }
        }
        
        
        @Override
        protected Boolean doInBackground(
            Object... params)
        {
            try
            {
                // Only the first parameter is used.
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
                // Runs on both paths, so the busy state is cleared after a failure too.
                setWorking(false);
            }
        }
        
    }
    
    
    //--------------------------------------------------------------------
    // Callback to exit the edit page, after save or quit without save
    //--------------------------------------------------------------------

    public interface Callback
    {
        /**
         * Called at the beginning of save
         * 
         */
        public void onSaveStart();
        
        
        /**
         * Called after save, or quit without save
         * 
         */
        public void onSaveDone();
        
        
        /**
         * Called after loading the item's data
         */
        public void onLoadItemFinished();
    }
    
    
    /**
     * Shared do-nothing callback used whenever none is set.
     */
    private final static class EmptyCallback 
    implements Callback
    {
        public final static Callback INSTANCE = new EmptyCallback();

        @Override public void onSaveStart(){}
        @Override public void onSaveDone(){}
        @Override public void onLoadItemFinished(){}
    }
    
}
