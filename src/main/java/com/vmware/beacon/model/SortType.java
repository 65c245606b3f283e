/*
 * Turns each list order into SortRule keys; since name() is saved, renaming a constant loses the
 * stored choice.
 */
package com.vmware.beacon.model;

import com.vmware.mobile.share.SortRule;

import java.util.ArrayList;
import java.util.List;

/**
 * Orders of the entity list; name() is saved as a preference.
 */
public enum SortType
{
    Name,
    Alert;

    /**
     * Name sorts by display name; Alert puts the most severe alarm level first (Red is 0), then
     * by name.
     */
    public List<SortRule> constructSortRules()
    {
        List<SortRule> rules = new ArrayList<SortRule>();
        if (this == Alert)
        {
            rules.add(new SortRule("alarmLevel", SortRule.SortOrder.ASCENDING));
        }
        // Always the last key, so under Alert it only breaks ties between items of the same alarm
        // level.
        rules.add(new SortRule("displayName", SortRule.SortOrder.ASCENDING));
        return rules;
    }
}
