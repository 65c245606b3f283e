/*
 * Base activity for a list of items in a folder. onCreate sets the subclass layout, resolves the
 * folder from the "_folder" extra, sends row clicks to handleItemClick and enables long-press
 * menus when getContextMenuId allows. The adapter is kept as a plain Object, since it may be a
 * list, cursor or expandable adapter; typed getters return null when it is of another kind. onOk
 * attaches the adapter the first time and later refreshes it. onResume either runs the refresh
 * that checkRefresh asks for or redraws current rows. Deleting, moving, marking, clicks and
 * context menus are hooks for subclasses.
 */
package com.vmware.mobile.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CursorAdapter;
import android.widget.CursorTreeAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;

import com.vmware.beacon.R;
import com.vmware.mobile.db.DBHelper;
import com.vmware.mobile.helper.ViewHelper;
import com.vmware.mobile.share.AnyItem;
import com.vmware.mobile.share.ItemFolder;
import com.vmware.mobile.share.Logger;
import com.vmware.mobile.thread.CustomThread;

import java.util.List;

/**
 * Item List view class
 */
public class ItemListActivity 
extends BaseActivity 
{
    private static final Logger _Logger = Logger.getLogger(ItemListActivity.class);
    /**
     * Held as Object because an ExpandableListAdapter is not a ListAdapter; setAdapter stores it
     * and onOk attaches it to the view.
     */
    private Object              _Adapter;
    /**
     * AbsListView so the layout can use a list, grid or expandable list under R.id.itemList.
     */
    private AbsListView         _ListView;
    /**
     * Never null once setupFolder has run.
     */
    private ItemFolder          _Folder;
    private boolean             _Stale;


    //--------------------------------------------------------------------
    // Lifecycle management
    //--------------------------------------------------------------------

    public void onCreate(
        Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        //
        // Set up view
        //
        setContentView(getLayoutId());
        // The folder is resolved before the list view is looked up.
        setupFolder();
        // The layout from getLayoutId must contain R.id.itemList.
        _ListView = (AbsListView)findViewById(R.id.itemList);
        _ListView.setOnItemClickListener(_OnItemClickListener);
        // Starts the list at its top.
        _ListView.scrollTo(0, 0);
        
        //
        // Register context menu
        //
        if (getContextMenuId(null) > 0)
        {
            // Checked with null menuInfo, so a subclass must return a positive id for null to get
            // long-press menus.
            registerForContextMenu(_ListView);
        }
    }


    @Override
    public void onOk()
    {
        super.onOk();
        // The first call finds no adapter attached and attaches _Adapter; later calls refresh an
        // ItemListAdapter instead.
        AbsListView listView = getListView();
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null)
        {
            // ExpandableListView needs its own setAdapter overload; the ListAdapter version throws
            // at runtime.
            if (listView instanceof ExpandableListView)
            {
                ((ExpandableListView)listView).setAdapter((ExpandableListAdapter)_Adapter);
            }
            else
            {
                listView.setAdapter((ListAdapter)_Adapter);
            }
        }
        else if (adapter instanceof ItemListAdapter)
        {
            ((ItemListAdapter)adapter).notifyDataSetChanged();
        }
    }


    @Override
    public void onFailed()
    {
        super.onFailed();
    }


    protected void onActivityResult(
        int requestCode, 
        int resultCode, 
        Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
    }


    public boolean onCreateOptionsMenu(
        Menu menu)
    {
        return super.onCreateOptionsMenu(menu);
    }
    
    
    /**
     * Allow people to create their own context menu
     */
    @Override
    public void onCreateContextMenu(
        ContextMenu menu, 
        View v,
        ContextMenu.ContextMenuInfo menuInfo) 
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        
        //
        // We can have up to 2 kinds of menu info: AdapterContextMenuInfo and ExpandableListContextMenuInfo
        //
        int menuId = getContextMenuId(menuInfo);
        View target;
        // Zero means no menu; otherwise the menu is inflated and the subclass can adjust it for
        // the pressed row.
        if (menuId > 0)
        {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(menuId, menu);
            
            // Flat lists and expandable lists supply different menu info types; both carry the row
            // view.
            if (menuInfo instanceof AdapterView.AdapterContextMenuInfo)
            {
                target = ((AdapterView.AdapterContextMenuInfo)menuInfo).targetView;
                prepareContextMenu(menu, target);
            }
            else if (menuInfo instanceof ExpandableListView.ExpandableListContextMenuInfo)
            {
                target = ((ExpandableListView.ExpandableListContextMenuInfo)menuInfo).targetView;
                prepareContextMenu(menu, target);
            }
        }
    }
    
    
    /**
     * Subclass can easily override this method
     */
    @Override
    public boolean onContextItemSelected(
        MenuItem item)
    {
        //
        // We can have up to 2 kinds of menu info: AdapterContextMenuInfo and ExpandableListContextMenuInfo
        //
        ContextMenu.ContextMenuInfo minfo = item.getMenuInfo();
        // Stays null for any other menu info type, which then goes to the default handling.
        Long pos = null;
        View view = null;
        
        if (minfo instanceof AdapterView.AdapterContextMenuInfo)
        {
            AdapterView.AdapterContextMenuInfo info;
            info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
            // Flat position of the row in the list.
            pos = new Long(info.position);
            view = info.targetView;
        }
        else if (minfo instanceof ExpandableListView.ExpandableListContextMenuInfo)
        {
            ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo)minfo;
            // Packed position that encodes group and child;
            // ExpandableListView.getPackedPositionGroup and getPackedPositionChild decode it.
            pos = new Long(info.packedPosition);
            view = info.targetView;
        }
        
        // The subclass sees the item only when a position was found.
        return (pos != null) ? 
            handleItemLongClick(item, view, pos) :
            super.onContextItemSelected(item);
    }

    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }


    @Override
    protected void onStart()
    {
        super.onStart();
    }


    @Override
    protected void onStop()
    {
        super.onStop();
    }


    @Override
    protected void onResume()
    {
        super.onResume();
        
        //
        // Refresh takes priority over anything else
        //
        DBHelper.RefreshType refreshType = checkRefresh();
        // NONE means no reload; existing rows are still redrawn so changes made elsewhere show up.
        if (refreshType != DBHelper.RefreshType.NONE)
        {
            refresh(refreshType);
        }
        else if (_Adapter != null && _Adapter instanceof BaseAdapter)
        {
            ((BaseAdapter)_Adapter).notifyDataSetChanged();
        }
    }

    
    @Override
    protected void onPause()
    {
        super.onPause();
    }

    
    //--------------------------------------------------------------------
    // Folder management
    //--------------------------------------------------------------------

    protected void handleFolderClick()
    {
    }


    protected void setupFolder()
    {
        //
        // Now we'd like to get the folder information
        //
        if (_Folder == null)
        {
            // Default empty folder when none has been set yet.
            _Folder = new ItemFolder();
        }
        
        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            // The "_folder" extra must be an ItemFolder or the cast throws; a missing extra keeps
            // the current folder.
            ItemFolder folder = (ItemFolder)extras.get("_folder");
            if (folder != null)
            {
                _Folder = folder;
            }
        }
    }
    
    
    //--------------------------------------------------------------------
    // Event processing
    //--------------------------------------------------------------------

    protected void startDelete()
    {
        // By default a confirmation is shown, and only its positive button runs deleteItems.
        if (isShowDeleteZEntity())
        {
            ViewHelper.showAlertDialog(
                this, 
                getDeleteZEntityMessage(), 
                new DeleteZEntityListener());
        }
        else 
        {
            deleteItems();
        }
    }
    
    
    protected boolean isShowDeleteZEntity()
    {
        return true;
    }
    
    
    /**
     * Dialog id 2 goes through the activity's managed dialog mechanism, onCreateDialog.
     */
    protected void startMove()
    {
        // Move-to-folder dialog
        showDialog(2);
    }
    
    
    protected void startMark()
    {
    }
    
    
    protected String getDeleteZEntityMessage()
    {
        return getString(R.string.deleteZEntityMessage);
    }
    
    
    protected void deleteItems()
    {
    }
    
    
    protected void moveItems(
        ItemFolder toFolder)
    {
    }


    /**
     * We are directly modifying the client's data
     */
    @SuppressWarnings("unchecked")
    protected List<AnyItem> getItemList()
    {
        // Returns the adapter's live list, so changes to it change what is shown; null for other
        // adapter kinds.
        return (_Adapter != null && _Adapter instanceof ItemListAdapter) ? ((ItemListAdapter)_Adapter).getList() : null;
    }

    
    
    public AnyItem getItem(int pos)
    {
        List<AnyItem> list = getItemList();
        // Null when there is no ItemListAdapter; an out-of-range pos throws.
        return (list != null) ? list.get(pos) : null;
    }
    
    
    /**
     * Get the context menu id, when you want to process the item long click
     */
    protected int getContextMenuId(
        ContextMenu.ContextMenuInfo menuInfo)
    {
        // Called with null in onCreate and with real menu info on long press; 0 disables the menu.
        return 0;
    }
    
    
    /**
     * Get the layout id
     */
    protected int getLayoutId()
    {
        return 0;
    }
    
    
    /**
     * Handle item click
     * 
     * @param view
     * @param pos
     * @param id
     */
    protected void handleItemClick(
        View view,
        long pos,
        long id)
    {
    }


    protected boolean handleItemLongClick(
        MenuItem menuItem,
        View view,
        long pos)
    {
        // False tells onContextItemSelected the selection was not handled.
        return false;
    }
    
    
    /**
     * Prepare the context menu for the target view
     * 
     * @param menu
     * @param view
     */
    protected void prepareContextMenu(
        ContextMenu menu, 
        View view)
    {
    }
    
    
    //--------------------------------------------------------------------
    // Refresh
    //--------------------------------------------------------------------

    protected void refresh(
        DBHelper.RefreshType refreshType)
    {
    }
    
    
    protected void deltaRefresh()
    {
        // Skipped while work is already running, so two refreshes never overlap.
        if (!isWorking())
        {
            startLoading();
            CustomThread worker = new CustomThread(new Runnable(){
                @Override
                public void run()
                {
                    // Runs on the worker thread and only clears the busy flag.
                    setWorking(false);
                }
            });
            worker.start();
        }
    }
    
    
    protected DBHelper.RefreshType checkRefresh()
    {
        // Default NONE makes onResume just redraw rows.
        return DBHelper.RefreshType.NONE;
    }
    
    
    protected String getInstanceName()
    {
        // The folder key names this list instance.
        return getFolder().key();
    }


    //--------------------------------------------------------------------
    //  Getter / Setter
    //--------------------------------------------------------------------

    public boolean isStale()
    {
        return _Stale;
    }


    public void setStale(boolean _Stale)
    {
        this._Stale = _Stale;
    }


    public ItemFolder getFolder()
    {
        return _Folder;
    }


    public void setFolder(ItemFolder folder)
    {
        _Folder = folder;
    }


    public Object getAdapter()
    {
        return _Adapter;
    }


    public ItemListAdapter getItemListAdapter()
    {
        // Each typed getter returns null when the adapter is of another kind.
        return (_Adapter != null && _Adapter instanceof ItemListAdapter) ? ((ItemListAdapter)_Adapter) : null;
    }


    public BaseAdapter getBaseAdapter()
    {
        return (_Adapter != null && _Adapter instanceof BaseAdapter) ? ((BaseAdapter)_Adapter) : null;
    }


    public CursorAdapter getCursorAdapter()
    {
        return (_Adapter != null && _Adapter instanceof CursorAdapter) ? ((CursorAdapter)_Adapter) : null;
    }


    public CursorTreeAdapter getCursorTreeAdapter()
    {
        return (_Adapter != null && _Adapter instanceof CursorTreeAdapter) ? ((CursorTreeAdapter)_Adapter) : null;
    }
    
    
    /**
     * Only stores the adapter; onOk attaches it to the view.
     */
    public void setAdapter(Object adapter)
    {
        _Adapter = adapter;
    }


    public AbsListView getListView()
    {
        return _ListView;
    }


    public AdapterView.OnItemClickListener getOnItemClickListener()
    {
        return _OnItemClickListener;
    }
    
    
//    ----------------------------------------------------------------
//    Call Back
//    ----------------------------------------------------------------

    private AdapterView.OnItemClickListener _OnItemClickListener = new AdapterView.OnItemClickListener()
    {
        public void onItemClick(
            AdapterView<?> parent, 
            View view, 
            int position,
            long id)
        {
            // The int position is widened to long for the hook.
            handleItemClick(view, position, id);
        }
    };

    
    
    private View.OnClickListener _OnDeleteClick = new View.OnClickListener()
    {
        @Override
        public void onClick(
            View v)
        {
            // Forwards a delete click to startDelete.
            startDelete();
        }
    };

    
    private View.OnClickListener _OnMoveClick = new View.OnClickListener()
    {
        @Override
        public void onClick(
            View v)
        {
            // Forwards a move click to startMove.
            startMove();
        }
    };

    
    private View.OnClickListener _OnMarkClick = new View.OnClickListener()
    {
        @Override
        public void onClick(
            View v)
        {
            // Forwards a mark click to startMark.
            startMark();
        }
    };
    
    
    private View.OnClickListener _OnFolderClick = new View.OnClickListener()
    {
        @Override
        public void onClick(
            View v)
        {
            // Forwards a folder click to handleFolderClick.
            handleFolderClick();
        }
    };
    
    
    private class DeleteZEntityListener 
    implements DialogInterface.OnClickListener 
    {
        public void onClick(
            DialogInterface dlg, 
            int buttonId)
        {
            // Any other button leaves the items untouched.
            if (buttonId == DialogInterface.BUTTON_POSITIVE)
            {
                deleteItems();
            }
        }
    }
}
