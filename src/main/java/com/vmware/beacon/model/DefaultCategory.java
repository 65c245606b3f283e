/*
 * Built-in category constants, currently only Watch. Each bundles a title string resource, an icon
 * name, a category type and a sort order.
 */
package com.vmware.beacon.model;

import com.vmware.beacon.R;
import com.vmware.beacon.contracts.VIMClientContract;

public enum DefaultCategory
{
    Watch(R.string.watchList, "ic_cat_staging", VIMClientContract.CategoryType.None, 3);

    private int _Category;
    private String _Icon;
    private VIMClientContract.CategoryType _CategoryType;
    private int _SortOrder;

    private DefaultCategory(int cat, String icon, VIMClientContract.CategoryType type, int sortOrder)
    {
        _Category = cat;
        _Icon = icon;
        _CategoryType = type;
        _SortOrder = sortOrder;
    }

    public int getCategory()
    {
        return _Category;
    }

    public String getIcon()
    {
        return _Icon;
    }

    /**
     * Exact-case name check: valueOf throws for an unknown name and for null, and both are caught
     * to give false, so has("Watch") is true and has("watch") is false.
     */
    public static boolean has(String cat)
    {
        try
        {
            return valueOf(cat) != null;
        }
        catch (Exception ex)
        {
        }
        return false;
    }

    public VIMClientContract.CategoryType getCategoryType()
    {
        return _CategoryType;
    }

    /**
     * Setters change the singleton constant, so the new value is seen by every caller in the
     * process.
     */
    public void setCategoryType(VIMClientContract.CategoryType _CategoryType)
    {
        this._CategoryType = _CategoryType;
    }

    public int getSortOrder()
    {
        return _SortOrder;
    }

    public void setSortOrder(int _SortOrder)
    {
        this._SortOrder = _SortOrder;
    }
}
