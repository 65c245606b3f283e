/*
 * Orders alert levels from most to least severe, so an ascending sort on the stored ordinal, as
 * SortType.Alert does on alarmLevel, lists Red first. findLevel compares constant names without
 * regard to case.
 */
package com.vmware.beacon.model;

/**
 * Alert levels; the ordinal is stored (alertLevel, alarmLevel), lower is more severe and the
 * levels before Green are alarms.
 */
public enum ZAlertLevel
{
    Red,
    Orange,
    Yellow,
    Green,
    Gray;

    /**
     * Level of an overallStatus text ("red", "yellow", "green", "gray"), ignoring case. A null or
     * unknown text gives Gray.
     */
    public static ZAlertLevel findLevel(String status)
    {
        for (ZAlertLevel level : values())
        {
            if (level.name().equalsIgnoreCase(status))
            {
                return level;
            }
        }
        return Gray;
    }
}
