/*
 * Adds entity criteria to the shared ItemRule: server id, managed object type, category and a
 * group column. fromFilter copies a saved filter's flags and search text, and it turns on the
 * category fields only for category filters; other filters leave those fields at their defaults.
 */
package com.vmware.beacon.model;

import com.vmware.beacon.contracts.VIMClientContract;
import com.vmware.mobile.share.ItemRule;

/**
 * Selects entities (Items rows): by server id, type, VIP flag, category and text.
 */
public class ZEntityItemRule extends ItemRule
{
    private static final long serialVersionUID = 1L;

    /**
     * It has no setter, so it stays null on every rule this class builds.
     */
    private String _ServerId;
    private MOType _MOType;
    private boolean _UseCategory;
    /**
     * Defaults to the AllOnly category type and id -1, the values in force while no category
     * filter applies.
     */
    private int _CategoryType = VIMClientContract.CategoryType.AllOnly.ordinal();
    private long _CategoryId = -1;
    private String _GroupColumn;

    public ZEntityItemRule()
    {
    }

    /**
     * The rule of a filter: its flags (1 = VIP only) and search term; a category filter selects the
     * items of that category.
     */
    public static ZEntityItemRule fromFilter(VIMClientContract.ZFilter filter)
    {
        ZEntityItemRule rule = new ZEntityItemRule();
        if (filter != null)
        {
            rule.setFlags(filter.getFlags());
            rule.setTextPattern(filter.getSearchTerm());
            if (filter.getFilterType() == VIMClientContract.ZFilter._FILTER_TYPE_CATEGORY)
            {
                rule.setUseCategory(true);
                // The filter's own row id serves as the category id.
                rule.setCategoryId(filter.getRowId());
                rule.setCategoryType(filter.getCategoryType());
            }
        }
        return rule;
    }

    public String getServerId()
    {
        return _ServerId;
    }

    public MOType getMOType()
    {
        return _MOType;
    }

    public void setMOType(MOType moType)
    {
        _MOType = moType;
    }

    public boolean isUseCategory()
    {
        return _UseCategory;
    }

    public void setUseCategory(boolean useCategory)
    {
        _UseCategory = useCategory;
    }

    public int getCategoryType()
    {
        return _CategoryType;
    }

    public void setCategoryType(int categoryType)
    {
        _CategoryType = categoryType;
    }

    public long getCategoryId()
    {
        return _CategoryId;
    }

    public void setCategoryId(long categoryId)
    {
        _CategoryId = categoryId;
    }

    public String getGroupColumn()
    {
        return _GroupColumn;
    }

    public void setGroupColumn(String groupColumn)
    {
        _GroupColumn = groupColumn;
    }
}
