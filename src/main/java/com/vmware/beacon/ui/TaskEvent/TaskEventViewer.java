/*
 * Shows the details of one task or event in a single-item view. The constructor restores the
 * parent item. loadData must run before getTitle or updateUI, because it restores the record and
 * takes its MOType from the stored type ordinal. updateUI builds a property list and inflates one
 * row for each property that has a value. Rows carrying an action id become links reported through
 * the callback. The file also defines the filter enum and TaskEventViewOptions, which keep the
 * selected type and eight filter flags in default shared preferences and turn them into filter
 * name lists for loaders.
 */
package com.vmware.beacon.ui.TaskEvent;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vmware.beacon.R;
import com.vmware.beacon.cache.CacheManager;
import com.vmware.beacon.contracts.VIMClientContract;
import com.vmware.beacon.model.MOType;
import com.vmware.beacon.ui.entity.ZEntityViewFragment;
import com.vmware.beacon.ui.entity.ZEntityViewRelatedOneFragment;
import com.vmware.beacon.ui.helper.IconHelper;
import com.vmware.mobile.helper.FormatHelper;
import com.vmware.mobile.helper.ViewHelper;
import com.vmware.mobile.share.Logger;
import com.vmware.mobile.share.base.StringUtil;
import com.vmware.mobile.ui.UiUtilities;

import java.util.ArrayList;
import java.util.List;

public class TaskEventViewer implements ZEntityViewRelatedOneFragment.MOViewer
{
    private static Logger _Logger = Logger.getLogger(TaskEventViewer.class);
    private Context _Context;
    private long _TaskEventId;
    private VIMClientContract.ZItem _Item;
    private VIMClientContract.ZTaskEvent _TaskEvent;
    private MOType _MOType;
    private ZEntityViewRelatedOneFragment.MOViewerCallback _Callback;
    /**
     * Loaded on the first link row and reused for every later one.
     */
    private ColorStateList _LinkTextColor;

    /**
     * roId is the row id of the task or event; the parent item is restored from itemId right away.
     */
    public TaskEventViewer(Context ctx, long itemId, long roId)
    {
        _Context = ctx;
        _TaskEventId = roId;
        _Item = VIMClientContract.ZItem.restoreZItemWithId(ctx, itemId);
    }

    @Override
    public int getMenuId()
    {
        return 0;
    }

    @Override
    public int getLayoutId()
    {
        return R.layout.task_event_one_view;
    }

    @Override
    public void updateUI(View vparent)
    {
        LayoutInflater inflater = LayoutInflater.from(_Context);
        ViewGroup vcontainer = (ViewGroup) UiUtilities.getView(vparent, R.id.moPropertiesContainer);
        // Clearing the container first keeps repeated updateUI calls from stacking duplicate rows.
        vcontainer.removeAllViews();
        List<ZEntityViewFragment.PropertyItem> props = getPropertyList();
        updatePropertiesUI(_Context, inflater, vcontainer, props, R.layout.vm_property_list_item, R.layout.vm_property_list_icon_item);
    }

    @Override
    public void loadData()
    {
        _TaskEvent = VIMClientContract.ZTaskEvent.restoreZTaskEventWithId(_Context, _TaskEventId);
        // The stored type is an MOType ordinal. A value outside the enum's range throws, and
        // reordering MOType changes what stored values mean.
        _MOType = MOType.values()[_TaskEvent.getType()];
    }

    @Override
    public String getTitle()
    {
        // Any type other than TASK gets the event title.
        return _MOType == MOType.TASK ? _Context.getResources().getQuantityString(R.plurals.typeTask, 1) : _Context.getResources().getQuantityString(R.plurals.typeEvent, 1);
    }

    @Override
    public void setCallback(ZEntityViewRelatedOneFragment.MOViewerCallback callback)
    {
        _Callback = callback;
    }

    private List<ZEntityViewFragment.PropertyItem> getPropertyList()
    {
        List<ZEntityViewFragment.PropertyItem> list = new ArrayList<ZEntityViewFragment.PropertyItem>();
        Context ctx = _Context;

        if (_MOType == MOType.TASK)
        {
            // Add name
            String status = _TaskEvent.getState();
            String error = _TaskEvent.getError();
            // The icon is chosen from both state and error before status may be replaced below.
            int iconId = IconHelper.getTaskIcon(status, error);
            String dispName = getDisplayName(_Item, _MOType, _TaskEvent.getName());
            list.add(new ZEntityViewFragment.PropertyItem(ctx.getString(R.string.nameLabel), dispName, iconId));

            if (VIMClientContract.ZTaskEvent.hasError(status, error))
            {
                // When the record has an error, the error text is shown in the status row instead
                // of the state.
                status = error;
            }
            // Add status
            list.add(new ZEntityViewFragment.PropertyItem(ctx.getString(R.string.statusLabel), status, 0));

            // Add initiator
            list.add(new ZEntityViewFragment.PropertyItem(ctx.getString(R.string.initiatorLabel), _TaskEvent.getUser(), 0));

            // Add start time
            String timeStartStr = FormatHelper.formatFullTime(ctx, _TaskEvent.getStartTimeUTC(), true);
            list.add(new ZEntityViewFragment.PropertyItem(ctx.getString(R.string.startTimeLabel), timeStartStr, 0));

            // The completion time is listed only when it is greater than zero, while the start
            // time is always listed for tasks.
            if (_TaskEvent.getCompleteTimeUTC() > 0)
            {
                list.add(new ZEntityViewFragment.PropertyItem(ctx.getString(R.string.completeTimeLabel), FormatHelper.formatFullTime(ctx, _TaskEvent.getCompleteTimeUTC(), true), 0));
            }
        }
        else
        {
            // Add name
            int iconId = IconHelper.getEventIcon(_TaskEvent.getState());
            String dispName = getDisplayName(_Item, _MOType, _TaskEvent.getName());
            list.add(new ZEntityViewFragment.PropertyItem(ctx.getString(R.string.nameLabel), dispName, iconId));

            // Description
            list.add(new ZEntityViewFragment.PropertyItem(ctx.getString(R.string.descriptionLabel), _TaskEvent.getInfo(), 0));

            // User
            list.add(new ZEntityViewFragment.PropertyItem(ctx.getString(R.string.userLabel), _TaskEvent.getUser(), 0));

            // Time
            if (_TaskEvent.getStartTimeUTC() > 0)
            {
                list.add(new ZEntityViewFragment.PropertyItem(ctx.getString(R.string.timeLabel), FormatHelper.formatFullTime(ctx, _TaskEvent.getStartTimeUTC(), true), 0));
            }

            if (_TaskEvent.isTaskEvent())
            {
                // The linked task is found by the event's item id and its other key; if none is
                // found, no task row is added.
                VIMClientContract.ZTaskEvent task = VIMClientContract.ZTaskEvent.restoreZTaskEventWithServerId(_Context, _TaskEvent.getItemId(), _TaskEvent.getOtherKey());
                if (task != null)
                {
                    // Now add the corresponding task
                    String taskName = getDisplayName(_Item, MOType.TASK, task.getName());
                    // An icon id of -1 selects the plain layout. The task's row id becomes the
                    // action id, which turns this value into a link.
                    list.add(new ZEntityViewFragment.PropertyItem(ctx.getString(R.string.taskLabel), taskName, -1, false, task.getRowId(), MOType.TASK, null));
                }
            }
        }

        return list;
    }

    /**
     * Skips properties whose value StringUtil.isNull rejects. iconLayoutId is used when the icon
     * id is greater than zero, and layoutId otherwise.
     */
    protected void updatePropertiesUI(Context ctx, LayoutInflater inflater, ViewGroup vcontainer, final List<ZEntityViewFragment.PropertyItem> props, final int layoutId, final int iconLayoutId)
    {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        for (ZEntityViewFragment.PropertyItem prop : props)
        {
            String value = prop.getValue();
            if (!StringUtil.isNull(value))
            {
                int iconId = prop.getIconId();
                // Inflates with no parent; layoutParams are applied when the row is added to the
                // container.
                View vprop = inflater.inflate(iconId > 0 ? iconLayoutId : layoutId, null);
                // The property name is passed through the labelFmt string resource.
                String label = ctx.getString(R.string.labelFmt, prop.getName());
                ViewHelper.setTextToView(vprop, R.id.name, label);
                TextView vvalue = (TextView)UiUtilities.getView(vprop, R.id.value);
                vvalue.setText(value);
                if (iconId > 0)
                {
                    ViewHelper.setIconToImageView(vprop, R.id.icon, iconId);
                }

                final long actionId = prop.getActionId();
                // -1 means the property has no action
                if (actionId != -1L && (_Callback != null))
                {
                    // Add clickable link
                    vvalue.setClickable(true);
                    vvalue.setOnClickListener(new View.OnClickListener() {
                        
                        @Override
                        public void onClick(View v)
                        {
                            // Always reports MOType.TASK, which matches the task row built in
                            // getPropertyList, the only row given an action id there.
                            _Callback.onClick(MOType.TASK, actionId);
                        }
                    });
                    
                    if (_LinkTextColor == null)
                    {
                        _LinkTextColor = ctx.getResources().getColorStateList(R.color.property_item_text_link);
                    }
                    vvalue.setTextColor(_LinkTextColor);

                    Drawable bkg = _Context.getResources().getDrawable(R.drawable.list_selector_holo_light);
                    vvalue.setBackgroundDrawable(bkg);
                }
                vcontainer.addView(vprop, layoutParams);
            }
        }
    }

    /**
     * For tasks, looks up the "<name>.label" property, passing name as the last argument. For
     * events on a VM item, it tries "<name>.formatOnVm" and puts the item's host name in place of
     * {host.name}. It falls back to "<name>.description" when that result is null-like or still
     * holds a brace pair. For example, "Moved to {host.name}" with host h1 becomes "Moved to h1"
     * and is kept, while a template that still has "{vm.name}" left falls back.
     */
    public static String getDisplayName(VIMClientContract.ZItem item, MOType roType, String name)
    {
        String dispName;
        if (roType == MOType.TASK)
        {
            dispName = CacheManager.getInstance().getVCProperty(roType, name + ".label", name);
        }
        else
        {
            dispName = null;
            if (item.isVM())
            {
                dispName = CacheManager.getInstance().getVCProperty(roType, name + ".formatOnVm", name);
                if (dispName != null)
                    dispName = dispName.replace("{host.name}", item.getHostName());
            }

            // The regex matches any text with a '{' that is later followed by a '}', so any
            // placeholder left unfilled triggers the description fallback.
            if (StringUtil.isNull(dispName) || dispName.matches(".*\\{.*\\}.*"))
            {
                dispName = CacheManager.getInstance().getVCProperty(roType, name + ".description", name);
            }
        }
        return dispName;
    }

    /**
     * The ordinal indexes the flag array and name() forms the preference key, so renaming a
     * constant loses its saved flag. _SystemName is the string getFilters returns.
     */
    public enum TaskEventFilter
    {
        TaskSuccess("success"),
        TaskError("error"),
        TaskQueued("queued"),
        TaskRunning("running"),
        EventError("ev.error"),
        EventWarning("ev.warning"),
        EventUser("ev.user"),
        EventInfo("ev.info");

        private String _SystemName;

        private TaskEventFilter(String name)
        {
            _SystemName = name;
        }
    }

    public static class TaskEventViewOptions
    {
        private MOType _Type;
        /**
         * One flag per filter, indexed by ordinal. A directly constructed instance starts with
         * every flag false and a null type, while fromSettings defaults every flag to true.
         */
        private boolean[] _Filters = new boolean[TaskEventFilter.values().length];

        private final static String _TYPE = "type";
        private final static String _FILTER = "filter.";

        public static TaskEventViewOptions fromSettings(Context ctx)
        {
            TaskEventViewOptions options = new TaskEventViewOptions();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
            // Keys look like "taskevent.type" and "taskevent.filter.TaskError". A missing or
            // negative type leaves _Type null, meaning tasks and events together.
            int type = prefs.getInt(getPrefKey(_TYPE), -1);
            if (type >= 0)
            {
                options._Type = MOType.values()[type];
            }

            // Load filters, all enabled by default
            for (TaskEventFilter filter : TaskEventFilter.values())
            {
                options._Filters[filter.ordinal()] = prefs.getBoolean(getPrefKey(_FILTER + filter.name()), true);
            }
            return options;
        }

        public void save(Context ctx)
        {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
            SharedPreferences.Editor editor = prefs.edit();

            // A null type is stored as -1, which fromSettings reads back as null. commit writes
            // synchronously.
            editor.putInt(getPrefKey(_TYPE), _Type==null ? -1 : _Type.ordinal());
            for (TaskEventFilter filter : TaskEventFilter.values())
            {
                editor.putBoolean(getPrefKey(_FILTER + filter.name()), _Filters[filter.ordinal()]);
            }
            editor.commit();
        }

        private static String getPrefKey(String pref)
        {
            return "taskevent." + pref;
        }

        /**
         * Returns the system names of the enabled filters, for example seven names when only
         * TaskError is off. When all eight are on it returns null, meaning no filtering, and when
         * none are on it returns an empty list.
         */
        public List<String> getFilters()
        {
            List<String> list = new ArrayList<String>();
            for (TaskEventFilter filter : TaskEventFilter.values())
            {
                if (_Filters[filter.ordinal()])
                {
                    list.add(filter._SystemName);
                }
            }

            if (list.size() == TaskEventFilter.values().length)
            {
                list = null;
            }

            return list;
        }

        public MOType getType()
        {
            return _Type;
        }

        /**
         * null selects tasks and events together.
         */
        public void setType(MOType _Type)
        {
            this._Type = _Type;
        }

        public boolean isTaskSuccess()
        {
            return _Filters[TaskEventFilter.TaskSuccess.ordinal()];
        }

        /**
         * Sets the TaskSuccess flag, which the menuTaskComplete item toggles.
         */
        public void setTaskSuccess(boolean _TaskCompleted)
        {
            this._Filters[TaskEventFilter.TaskSuccess.ordinal()] = _TaskCompleted;
        }

        public boolean isTaskError()
        {
            return _Filters[TaskEventFilter.TaskError.ordinal()];
        }

        public void setTaskError(boolean _TaskError)
        {
            this._Filters[TaskEventFilter.TaskError.ordinal()] = _TaskError;
        }

        public boolean isTaskRunning()
        {
            return _Filters[TaskEventFilter.TaskRunning.ordinal()];
        }

        public void setTaskRunning(boolean _TaskRunning)
        {
            this._Filters[TaskEventFilter.TaskRunning.ordinal()] = _TaskRunning;
        }

        public boolean isTaskQueued()
        {
            return _Filters[TaskEventFilter.TaskQueued.ordinal()];
        }

        public void setTaskQueued(boolean _TaskQueued)
        {
            this._Filters[TaskEventFilter.TaskQueued.ordinal()] = _TaskQueued;
        }

        public boolean isEventError()
        {
            return _Filters[TaskEventFilter.EventError.ordinal()];
        }

        public void setEventError(boolean _EventError)
        {
            this._Filters[TaskEventFilter.EventError.ordinal()] = _EventError;
        }

        public boolean isEventWarning()
        {
            return _Filters[TaskEventFilter.EventWarning.ordinal()];
        }

        public void setEventWarning(boolean _EventWarning)
        {
            this._Filters[TaskEventFilter.EventWarning.ordinal()] = _EventWarning;
        }

        public boolean isEventInfo()
        {
            return _Filters[TaskEventFilter.EventInfo.ordinal()];
        }

        public void setEventInfo(boolean _EventInfo)
        {
            this._Filters[TaskEventFilter.EventInfo.ordinal()] = _EventInfo;
        }

        public boolean isEventUser()
        {
            return _Filters[TaskEventFilter.EventUser.ordinal()];
        }

        public void setEventUser(boolean _EventUser)
        {
            this._Filters[TaskEventFilter.EventUser.ordinal()] = _EventUser;
        }
    }
}
