/*
 * Maps model values from the VIM client contracts to drawable, string and color resource ids for
 * the UI. A static initializer builds two tables once at class load: one keyed by long values that
 * mixes shifted alert levels with entity kinds, and one keyed by lowercase alert color names. The
 * alert and entity lookups fall back to a default resource and log a warning when a key is absent.
 * The other methods pick a resource by testing states in a fixed order, so the first match wins,
 * and the category helpers resolve a category id through ZFilter and pass its icon URL to
 * ViewHelper.
 */
package com.vmware.beacon.ui.helper;

import android.content.Context;
import android.view.View;

import com.vmware.beacon.R;
import com.vmware.beacon.contracts.VIMClientContract.CategoryType;
import com.vmware.beacon.contracts.VIMClientContract.ZAlertArticle;
import com.vmware.beacon.contracts.VIMClientContract.ZFilter;
import com.vmware.beacon.contracts.VIMClientContract.ZItem;
import com.vmware.beacon.contracts.VIMClientContract.ZTaskEvent;
import com.vmware.beacon.model.EnumHelper;
import com.vmware.beacon.model.MOType;
import com.vmware.beacon.model.ZAlertLevel;
import com.vmware.beacon.model.cim.SensorState;
import com.vmware.beacon.model.cim.SensorType;
import com.vmware.beacon.ui.cim.SensorDataTreeAdapter.TreeSensorDataItem;
import com.vmware.beacon.ui.snapshot.SnapshotTreeAdapter.TreeSnapshotItem;
import com.vmware.mobile.helper.ViewHelper;
import com.vmware.mobile.share.Logger;
import com.vmware.mobile.share.base.StringUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class IconHelper
{
    private  static Logger _Logger = Logger.getLogger(IconHelper.class);

    /**
     * Alert levels are counted from one and shifted 8 bits, entity kinds not at all, so both share one
     * key map. For example, alert level 2 becomes key 768 while entity kind 2 stays key 2.
     */
    private static final int _ALERT_KEY_SHIFT = 8;
    private static final int _ENTITY_KEY_SHIFT = 0;

    /**
     * The static block puts alert-level and entity keys here.
     */
    private static Map<Long, Integer> _KeyIconMap = new HashMap<Long, Integer>();
    /**
     * Keys are lowercase color names taken from AlertBkgIcon, matched against lowercased
     * ZAlertLevel names in getAlertBkgIcon.
     */
    private static Map<String, Integer> _NameIconMap;
    /**
     * Total number of stars drawn by getRatingString.
     */
    private static final int _MAX_RATING = 5;

    /**
     * Ordinals serve as entity kinds in the key map, and names are matched exactly against MOType
     * system names. A constant with no matching MOType gets no entry, so lookups for it use the
     * default icon.
     */
    private enum EntityType
    {
         World
        ,VirtualCenter
        ,VirtualMachine
        ,HostSystem
        ,Datacenter
        ,Datastore
        ,Network
        ,ResourcePool
        ,Unknown

    }

    /**
     * Levels are ZAlertLevel ordinals; Yellow is given the same drawable as Orange.
     */
    private enum AlertIcon
    {
        Red( ZAlertLevel.Red.ordinal(), R.drawable.ic_alert_red_small)
       ,Orange(ZAlertLevel.Orange.ordinal(), R.drawable.ic_alert_orange_small)
       ,Yellow(ZAlertLevel.Yellow.ordinal(), R.drawable.ic_alert_orange_small)
       ,Green(ZAlertLevel.Green.ordinal(), R.drawable.ic_alert_green_small)
       ;


        AlertIcon( int level, int iconId )
        {
            _IconId = iconId;
            _Level = level;
        }

        public int getIconId()
        {
            return _IconId;
        }

        public int getLevel()
        {
            return _Level;
        }

        private int _IconId;
        private int _Level;

    }

    /**
     * Status strings must equal the lowercased ZAlertLevel names for getAlertBkgIcon to find them.
     */
    private enum AlertBkgIcon
    {
        Red("red", R.drawable.oval_red)
       ,Orange("orange", R.drawable.oval_orange)
       ,Yellow("yellow", R.drawable.oval_yellow)
       ,Green("green", R.drawable.oval_green)
       ;


        AlertBkgIcon( String status, int iconId )
        {
            _IconId = iconId;
            _Status = status;
        }

        public int getIconId()
        {
            return _IconId;
        }

        public String getStatus()
        {
            return _Status;
        }

        private int _IconId;
        private String _Status;

    }

    static
    {
        // build static icon maps for alert and alert background icons
        {   // alerts
            AlertIcon[] alertArray = AlertIcon.values();
            for( AlertIcon alert : alertArray )
            {
                // Alert keys are (level + 1) shifted left by 8, so they are multiples of 256 from
                // 256 upward and cannot collide with the small entity ordinals.
                _KeyIconMap.put(alertKey(alert.getLevel()), alert.getIconId());
            }
        }

        {   // entity icons: the managed object type of the same vim25 name gives the icon
            for( EntityType type : EntityType.values() )
            {
                // Every MOType is compared for each EntityType; if several share a name, the last
                // one iterated sets the icon.
                for( MOType mo : MOType.values() )
                {
                    if( mo.getSystemName().equals(type.name()) )
                        _KeyIconMap.put(entityKey(type.ordinal()), mo.getIconId());
                }
            }
        }

        {   // alert bkg icons
            _NameIconMap = new HashMap<String, Integer>();
            AlertBkgIcon[] alertArray = AlertBkgIcon.values();
            for( AlertBkgIcon alert : alertArray )
            {
                _NameIconMap.put(alert.getStatus(), alert.getIconId());
            }
        }
    }

    //-----------------------------------------

    public static int getEntityIcon( String typeName )
    {
        int type = EntityType.Unknown.ordinal();
        try
        {
            // valueOf is case-sensitive and throws for null or unmatched names; the exception is
            // swallowed and the Unknown ordinal is used instead.
            type = EntityType.valueOf(typeName).ordinal();
        }
        catch( Exception ex )
        {
        }
        return getEntityIcon(type);
    }

    public static int getEntityIcon( int kind )
    {
        int iconId = R.drawable.ic_resource_default;

        // With a shift of 0 the key is just the kind, so any int kind not filled in the static
        // block falls back to the default icon.
        long key = entityKey(kind);
        Integer id = _KeyIconMap.get(key);
        if( id != null )
        {
            iconId = id.intValue();
        }
        else
        {
            _Logger.warn("Entity Icon not found, kind=" + kind);
        }
        return iconId;
    }

    private static long entityKey( int kind )
    {
        return ((long) kind << _ENTITY_KEY_SHIFT);
    }

    public static int getAlertIcon( int level )
    {
        int iconId = R.drawable.ic_alert_green_small;

        // level is expected as a ZAlertLevel ordinal; a level with no entry yields the green icon.
        long key = alertKey(level);
        Integer id = _KeyIconMap.get(key);
        if( id != null )
        {
            iconId = id.intValue();
        }
        else
        {
            _Logger.warn("Alert Icon not found, level=" + level);
        }
        return iconId;
    }

    public static String getAlertLevelTitle( Context ctx, int level )
    {
        String[] levels = ctx.getResources().getStringArray(R.array.alertLevelList);
        // Levels past the end of the array are clamped to its last entry; only that upper bound is
        // checked.
        return levels[level >= levels.length ? (levels.length-1) : level];
    }

    public static String getAlertTitleColor( Context ctx, int level )
    {
        String[] levels = ctx.getResources().getStringArray(R.array.alertColorList);
        return levels[level >= levels.length ? (levels.length-1) : level];
    }


    /**
     * _BkgId holds the oval drawable and _TextId the color resource for text drawn on it.
     */
    public static class AlertIconColor
    {
        public int _TextId;
        public int _BkgId;
    }

    public static AlertIconColor getAlertBkgIcon( int status )
    {
        AlertIconColor alertIcon = new AlertIconColor();
        int iconId = R.drawable.oval_orange;

        Integer id = null;
        // Finds the ZAlertLevel whose ordinal equals status and lowercases its name with
        // Locale.US, so the device locale cannot alter the letters. No match leaves id null and
        // the orange oval is used.
        for( ZAlertLevel level : ZAlertLevel.values() )
            if( level.ordinal() == status )
                id = _NameIconMap.get(level.name().toLowerCase(Locale.US));
        if( id != null )
        {
            iconId = id.intValue();
        }
        else
        {
            _Logger.warn("Bkg Icon not found, status=" + status);
        }

        alertIcon._BkgId = iconId;

        // Black text is chosen only for the yellow oval, white for all others.
        if( iconId == R.drawable.oval_yellow )
            alertIcon._TextId = R.color.black;
        else
            alertIcon._TextId = R.color.white;

        return alertIcon;
    }

    private static long alertKey( int level )
    {
        return ((long) (level + 1) << _ALERT_KEY_SHIFT);
    }


    /**
     * get rating string
     * @param rating rating
     * @return  rating string
     */
    public static String getRatingString( int rating )
    {
        StringBuffer strbuf = new StringBuffer();
        int irate;
        // Fills rating black stars, then white stars up to five; for example rating 3 gives three
        // filled and two hollow. Ratings above five give only filled stars, and zero or below
        // gives five hollow.
        for( irate = 0; irate < rating; irate++ )
            strbuf.append('\u2605');
        for( ; irate < _MAX_RATING; irate++ )
            strbuf.append('\u2606');
        return strbuf.toString();
    }

    /**
     * Fields are private but are set directly by getPowerIcon and getConnectionIcon, which the
     * enclosing class may do.
     */
    public static class IconDisplay
    {
        public int getIconId()
        {
            return _IconId;
        }

        public int getMessageId()
        {
            return _MessageId;
        }

        private int _MessageId;

        private int _IconId;
    }

    public static IconDisplay getPowerIcon( String powerState, String connState, int status )
    {
        IconDisplay disp = new IconDisplay();
        int resId = R.drawable.ic_status_blank;
        int strId = R.string.poweredOff;
        // A disconnected connection wins over any power state. The default is a blank icon with
        // the powered-off text, and an unknown power state changes only the text.
        if( ZItem.isDisconnectedState(connState) )
        {
            resId = R.drawable.ic_status_unknown;
            strId = R.string.disconnected;
        }
        else if( ZItem.isPowerOnState(powerState) )
        {
            resId = R.drawable.ic_power_on;
            strId = R.string.poweredOn;
        }
        else if( ZItem.isPowerSuspendedState(powerState) )
        {
            resId = R.drawable.ic_power_suspend;
            strId = R.string.poweredSuspend;
        }
        else if( ZItem.isPowerUnknownState(powerState) )
        {
            strId = R.string.poweredUnknown;
        }

        disp._IconId = resId;
        disp._MessageId = strId;
        return disp;
    }

    public static IconDisplay getConnectionIcon( String powerState, String connState, String maintMode )
    {
        IconDisplay disp = new IconDisplay();
        int resId = R.drawable.ic_status_unknown;
        int strId = R.string.notResponding;
        // Powered-off items report not responding, the same as the default used when the
        // connection state matches neither connected nor disconnected.
        if( ZItem.isPowerOffState(powerState) )
        {
            resId = R.drawable.ic_status_unknown;
            strId = R.string.notResponding;
        }
        else if( ZItem.isConnectedState(connState) )
        {
            // A connected host in maintenance mode shows the blank icon with the maintenance text
            // instead of the connected one.
            if( ZItem.isInMaintenanceState(maintMode) )
            {
                resId = R.drawable.ic_status_blank;
                strId = R.string.maintenanceMode;
            }
            else
            {
                resId = R.drawable.ic_power_on;
                strId = R.string.connected;
            }
        }
        else if( ZItem.isDisconnectedState(connState) )
        {
            resId = R.drawable.ic_status_disconnected;
            strId = R.string.disconnected;
        }

        disp._IconId = resId;
        disp._MessageId = strId;
        return disp;
    }

    public static void setCategoryIcon( Context ctx, View view, ZItem item )
    {
        setCategoryIcon(ctx, view, item.getCategoryId());
    }

    public static void setCategoryIcon( Context ctx, View view, long categoryId )
    {
        setCategoryIcon(ctx, view, categoryId, false);
    }

    public static void setCategoryIcon( Context ctx, View view, ZItem item, boolean noneIsNull )
    {
        setCategoryIcon(ctx, view, item.getCategoryId(), noneIsNull);
    }

    public static void setCategoryIcon( Context ctx, View view, long categoryId, boolean noneIsNull )
    {
        ZFilter cat = null;
        // -1 marks no category, so no ZFilter is restored and cat stays null.
        if( categoryId != -1L )
        {
            cat = ZFilter.restoreZFilterWithId(ctx, categoryId);
        }
        setCategoryIcon(ctx, view, cat, noneIsNull);
    }

    public static void setCategoryIcon( Context ctx, View view, ZFilter cat, boolean noneIsNull )
    {
        String iconUrl = (cat == null) ? null : cat.getIcon();
        // When noneIsNull is set and there is no icon URL, the icon view is passed to
        // ViewHelper.gone with true. Otherwise gone gets false when noneIsNull is set, and the URL
        // is loaded with the blank category icon as the fallback.
        if( StringUtil.isNull(iconUrl) && noneIsNull )
        {
            ViewHelper.gone(view, R.id.categoryIcon, true);
        }
        else
        {
            int nullIcon = R.drawable.ic_cat_blank;
            if( noneIsNull )
                ViewHelper.gone(view, R.id.categoryIcon, false);
            ViewHelper.setIconToImageView(ctx, view, R.id.categoryIcon, iconUrl, nullIcon);
        }
    }

    public static int getKBIcon(int flags)
    {
        boolean marked = ZAlertArticle.isFlagsMarked(flags);
        boolean mapped = false;
        int iconId = -1;
        // With mapped fixed at false, the test reduces to marked, so only marked flags yield the
        // marked icon and all others return -1.
        if( marked && !(mapped && marked) )
            iconId = R.drawable.ic_kb_marked_grad;
        return iconId;
    }

    public static String getCategoryTitle( Context ctx, ZFilter filter )
    {
        return (filter == null)
                ? getCategoryTitle(ctx, null, CategoryType.NullOnly.ordinal())
                : getCategoryTitle(ctx, filter.getCategory(), filter.getCategoryType());
    }

    public static String getCategoryTitle( Context ctx, String categoryName, int categoryType )
    {
        String cat = categoryName;
        // Non-null names are returned unchanged; a null name becomes the "all" text only for the
        // AllOnly type.
        if( cat == null )
        {
            if( categoryType == CategoryType.AllOnly.ordinal() )
                cat = ctx.getString(R.string.allVIP);
            else
                cat = ctx.getString(R.string.noCategory);
        }
        return cat;
    }

    public static int getTaskIcon( String state, String error )
    {
        // The error check runs first, then the state is compared case-insensitively; unrecognized
        // states return -1. Literal-first equalsIgnoreCase makes a null state match none of them.
        return ZTaskEvent.hasError(state, error)
                ? R.drawable.ic_task_error
                : "success".equalsIgnoreCase(state)
                ? R.drawable.ic_task_success
                : "running".equalsIgnoreCase(state)
                ? R.drawable.ic_task_running
                : "queued".equalsIgnoreCase(state)
                ? R.drawable.ic_task_queued
                : -1;
    }

    public static int getSnapshotIcon( TreeSnapshotItem snapshotItem )
    {
        // Priority is the current snapshot, then powered on, then suspended; anything else gets
        // the plain snapshot icon.
        return snapshotItem.isHere()
                ? R.drawable.ic_snapshot_here
                : snapshotItem.isPoweredOn()
                ? R.drawable.ic_snapshot_on
                : snapshotItem.isSuspended()
                ? R.drawable.ic_snapshot_suspend
                : R.drawable.ic_snapshot;
    }

    public static int getEventIcon( String category )
    {
        // Categories are compared case-insensitively, and anything not error, warning or user,
        // including null, shows the info icon.
        return "ev.error".equalsIgnoreCase(category)
                ? R.drawable.ic_event_error
                : "ev.warning".equalsIgnoreCase(category)
                ? R.drawable.ic_event_warning
                : "ev.user".equalsIgnoreCase(category)
                ? R.drawable.ic_event_user
                : R.drawable.ic_event_info;
    }

    public static int getSensorDataIcon( TreeSensorDataItem sensorDataItem )
    {

        String group = sensorDataItem.getGroup();
        // Spaces and slashes are removed before the enum lookup, so "Fan / Cooling" is looked up
        // as "FanCooling"; names that match no SensorType map to Other.
        group = group.replaceAll("[ /]+", new String());
        SensorType type = EnumHelper.valueOf(SensorType.class, group, SensorType.Other);
        return type.getIconId();
    }

    public static int getSensorStateIcon( TreeSensorDataItem sensorDataItem )
    {
        SensorState state = SensorState.fromString(sensorDataItem.getHealthState(), sensorDataItem.getCurrentState());
        return state.getIconId();
    }
}
