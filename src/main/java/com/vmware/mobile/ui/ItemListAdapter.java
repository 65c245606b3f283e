/*
 * Adapter that reads items from the caller's List<AnyItem> instead of ArrayAdapter's own storage.
 * getCount and getItem go straight to that list, so callers change the list and then call
 * notifyDataSetChanged. add, insert and remove only log a warning. Item ids equal positions. It
 * also stores an inflater and layout id for subclasses' getView, and a selected position where -1
 * means none.
 */
package com.vmware.mobile.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.vmware.mobile.share.AnyItem;
import com.vmware.mobile.share.Logger;

import java.util.List;

/**
 * Adapt a list of AnyItem
 */
public class ItemListAdapter 
extends ArrayAdapter<AnyItem> 
{
    private static final Logger _Logger = Logger.getLogger(ItemListAdapter.class);
    private int                 _ListItemLayoutId;
    private LayoutInflater      _Inflator;
    private List<AnyItem>       _ItemList;
    /**
     * -1 means no row is selected.
     */
    private int                 _SelectedItemPosition = -1;
  
    
    protected ItemListAdapter(
        Context context,
        int textViewResourceId,
        List<AnyItem> objects)
    {
        // No objects go to the superclass, so ArrayAdapter's own list stays empty and every read
        // goes through the overrides.
        super(context, textViewResourceId);
        // The caller's list is stored as given, so later edits to it show up here.
        _ItemList = objects;
        _ListItemLayoutId = textViewResourceId;
        _Inflator = LayoutInflater.from(context);
    }
    

    /**
     * We are directly modifying the client's data
     */
    public List<AnyItem> getList()
    {
        return _ItemList;
    }

    
    @Override
    public View getView(
        int position, 
        View itemView, 
        ViewGroup parent)
    {
        return null;
    }
    
    
    public boolean areAllItemsSelectable()
    {
        return false;
    }

    
    @Override
    public boolean isEnabled(
        int position)
    {
        // Positions at or past the end of the list are disabled.
        return (position < getCount());
    }
    
    
    public boolean isSelectable(
        int position)
    {
        return (position < getCount());
    }
    
    
    @Override
    public long getItemId(
        int position)
    {
        // Ids follow position, so an item's id changes when items before it are added or removed.
        return position;
    }


    @Override
    public int getCount()
    {
        // The list must be non-null; an empty list gives zero rows.
        return _ItemList.size();
    }
    
    
    @Override
    public AnyItem getItem(
        int pos)
    {
        return _ItemList.get(pos);
    }
    
    
    @Override
    public void add(
        AnyItem object) 
    {
        // The list cannot be changed through the adapter; edit getList() and call
        // notifyDataSetChanged instead.
        _Logger.warn("Unsupported");
    }
    
    
    @Override
    public void insert(
        AnyItem object, 
        int pos) 
    {
        _Logger.warn("Unsupported");
    }

    
    @Override
    public void remove(
        AnyItem object) 
    {
        _Logger.warn("Unsupported");
    }

    
    public LayoutInflater getInflator()
    {
        return _Inflator;
    }


    public void setInflator(LayoutInflater inflator)
    {
        _Inflator = inflator;
    }


    public List<AnyItem> getItemList()
    {
        return _ItemList;
    }


    public void setItemList(List<AnyItem> itemList)
    {
        // Replacing the list takes effect on screen after notifyDataSetChanged.
        _ItemList = itemList;
    }
    
    
    public int getSelectedItemPosition()
    {
        return _SelectedItemPosition;
    }


    public void setSelectedItemPosition(int _SelectedItemPosition)
    {
        this._SelectedItemPosition = _SelectedItemPosition;
    }


    public int getListItemLayoutId()
    {
        return _ListItemLayoutId;
    }


    public void setListItemLayoutId(int _ListItemLayoutId)
    {
        this._ListItemLayoutId = _ListItemLayoutId;
    }
    
}
