/*
 * Form for taking a snapshot of one item, whose id is passed in the arguments under "_id". Once
 * the activity exists it starts a refresh. backgroundRefresh loads the full item from
 * CacheManager, and postRefresh stores it, sets up the memory and quiesce toggles from the item's
 * power and tools state, adds text watchers and notifies the callback. Choosing Done packs name,
 * info and both toggles into a SnapshotParam and passes it to the base save flow. That flow's
 * backgroundSave asks CacheManager to take the snapshot. canSave only allows a save while the name
 * field is non-empty.
 */
package com.vmware.beacon.ui.snapshot;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.vmware.beacon.R;
import com.vmware.beacon.cache.CacheManager;
import com.vmware.beacon.model.SnapshotParam;
import com.vmware.beacon.model.ZEntityItem;
import com.vmware.beacon.ui.entity.ZEntityViewFragment;
import com.vmware.mobile.db.DBHelper;
import com.vmware.mobile.helper.ViewHelper;
import com.vmware.mobile.share.Logger;
import com.vmware.mobile.share.base.StringUtil;
import com.vmware.mobile.ui.EditFragment;
import com.vmware.mobile.ui.UiUtilities;

public class SnapshotEditFragment extends EditFragment
{
    private static Logger _Logger = Logger.getLogger(SnapshotEditFragment.class);
    /**
     * Boxed so that null means the argument has not been read yet; getItemId fills it on first
     * use.
     */
    private Long _ImmutableItemId;
    private ZEntityItem _Item;
    /**
     * Wall-clock milliseconds at the start of the latest save; reset to zero by handleError.
     */
    private long _TimeSaveStart;
    
    public SnapshotEditFragment()
    {
        super();
    }
    
    /**
     * The id goes into the fragment arguments, which Android keeps when it recreates the fragment.
     */
    public static SnapshotEditFragment newInstance(long itemId)
    {
        SnapshotEditFragment ret = new SnapshotEditFragment();
        Bundle args = new Bundle();
        args.putLong("_id", itemId);
        ret.setArguments(args);
        return ret;
    }
    
    private void initializeArgCache()
    {
        // Bundle.getLong returns 0 if the key is absent.
        if (_ImmutableItemId == null)
        {
            _ImmutableItemId = getArguments().getLong("_id");
        }
    }
    
    public long getItemId()
    {
        initializeArgCache();
        return _ImmutableItemId;
    }
    
    @Override
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Starts the item load once the activity exists, because the background load passes
        // getActivity() to CacheManager.
        startRefresh(checkRefresh());
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View vcontent = super.onCreateView(inflater, container, savedInstanceState);
        return vcontent;
    }
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int menuId = item.getItemId();
        boolean ret = true;
        switch (menuId)
        {
            case R.id.menuDone:
                // Done saves with exitAfterSave set to true. Every other item goes to the base
                // class.
                startSave(true);
                break;
                
            default:
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }
    
    public void handleError(Exception ex, long itemId)
    {
        _TimeSaveStart = 0;
    }

    @Override
    protected void startSave(boolean exitAfterSave)
    {
        // Records the start time before any field is read, so an error during this save clears a
        // fresh value.
        _TimeSaveStart = System.currentTimeMillis();
        ViewHelper.hideSoftKeyboard(getActivity());
        updateAutoComplete();
        View vcontainer = getContentView();
        // A null default is used when the view or its text is missing.
        String name = ViewHelper.getTextFromView(vcontainer, R.id.snapshotName, null);
        String info = ViewHelper.getTextFromView(vcontainer, R.id.snapshotInfo, null);
        boolean memory = ViewHelper.isChecked(vcontainer, R.id.buttonSaveMemory);
        boolean quiesce = ViewHelper.isChecked(vcontainer, R.id.buttonQuiesceFile);
        // The argument order is name, info, memory flag, quiesce flag.
        SnapshotParam param = new SnapshotParam(name, info, memory, quiesce);
        startSave(param, exitAfterSave);
    }
    
    @Override
    protected void postSave(Object dataObj, boolean exitAfterSave)
    {
        super.postSave(dataObj, exitAfterSave);
    }
    
    @Override
    protected Object backgroundSave(Object dataObj) throws Exception
    {
        // Returns the same param unchanged, so postSave gets the object that was saved.
        CacheManager.getInstance().takeSnapshot(getActivity(), -1, getItemId(), (SnapshotParam) dataObj);
        return dataObj;
    }

    @Override
    protected void postRefresh(Object dataSet)
    {
        // The loaded item may be null; postUIUpdate then treats the item as powered off with tools
        // not OK.
        _Item = (ZEntityItem) dataSet;
        postUIUpdate();
        onOk();
        // Tells the callback that loading is done; the edit activity responds by refreshing its
        // action bar.
        getCallback().onLoadItemFinished();
    }
    
    @Override
    protected Object backgroundRefresh(DBHelper.RefreshType type) throws Exception
    {
        ZEntityItem item = (ZEntityItem)CacheManager.getInstance().getFullItem(
                getActivity(), getItemId(), null, false);
        return item;
    }
    
    private void postUIUpdate()
    {
        View vcontainer = getContentView();
        // With a null item both flags are false, so both toggles end up disabled.
        boolean poweredOn = (_Item != null && _Item.isPowerOn());
        boolean toolOk = (_Item != null && _Item.isToolOk());
        
        // update header UI
        ZEntityViewFragment.updateHeaderUI(getActivity(), vcontainer, _Item);
        
        // update UI
        CompoundButton vmemory = (CompoundButton) UiUtilities.getView(vcontainer, R.id.buttonSaveMemory);
        CompoundButton vquiesce = (CompoundButton) UiUtilities.getView(vcontainer, R.id.buttonQuiesceFile);
        vmemory.setEnabled(poweredOn);
        // Quiesce needs the item powered on and its tools OK. For example, powered on with tools
        // not OK enables memory but disables quiesce.
        vquiesce.setEnabled(toolOk && poweredOn);

        // Unchecks each disabled toggle, so startSave reads false for any option greyed out here.
        if (!vmemory.isEnabled())
        {
            vmemory.setChecked(false);
        }
        if (!vquiesce.isEnabled())
        {
            vquiesce.setChecked(false);
        }
        
        setupAutoComplete();
        // Clears the dirty flag after filling the form, so loading alone does not count as an
        // unsaved edit.
        setNeedSaving(false);
    }

    @Override
    protected boolean canSave()
    {
        // Stays false when the content view does not exist yet or the name is empty. The info text
        // is optional.
        boolean validated = false;
        
        View vcontainer = getContentView();
        if (vcontainer != null)
        {
            String name = ViewHelper.getTextFromView(vcontainer, R.id.snapshotName, null);
            if (!StringUtil.isNull(name))
            {
                validated = true;
            }
        }

        return validated;
    }
    
    @Override
    protected void validateFields()
    {
        // Only rebuilds the options menu. No field is checked here.
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public String getTitle()
    {
        return getString(R.string.takeSnapshot);
    }
    
    @Override
    protected int getLayoutId()
    {
        return R.layout.snapshot_edit;
    }
    
    @Override
    protected int getMenuId()
    {
        return R.menu.snapshot_edit_menu;
    }
    
    protected void updateAutoComplete()
    {
        updateAutoComplete(R.id.snapshotName);
    }
    
    /**
     * Adds the base class's text watcher to both the name and the info fields, so an edit in
     * either one reaches the base class.
     */
    protected void setupAutoComplete()
    {
        super.setupAutoComplete(R.id.snapshotName);
        View parent = getContentView();
        AutoCompleteTextView vName = (AutoCompleteTextView) UiUtilities.getView(parent, R.id.snapshotName);
        vName.addTextChangedListener(getTextWatcher());
        EditText vInfo = (EditText) UiUtilities.getView(parent, R.id.snapshotInfo);
        vInfo.addTextChangedListener(getTextWatcher());
    }
}
