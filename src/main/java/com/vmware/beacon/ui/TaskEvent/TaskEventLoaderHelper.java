/*
 * Drives the task and event list shown inside an entity fragment. One TaskEventViewOptions object,
 * holding the type plus filter flags and read from settings at construction, is shared with a
 * cursor loader run through the fragment's LoaderManager. startTaskEventLoading must run first
 * because it sets the list, adapter and loader. After that, changeType, toggleFilter and
 * refreshTaskEventLoader change the options, save them, push them into the loader and force a
 * reload. Each finished load swaps the adapter's cursor, attaches the adapter to the list if it
 * has none, redraws the header, and reports the type and row count to the callback.
 */
package com.vmware.beacon.ui.TaskEvent;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.vmware.beacon.R;
import com.vmware.beacon.model.MOType;
import com.vmware.beacon.ui.entity.ZEntityViewFragment;
import com.vmware.mobile.helper.ViewHelper;
import com.vmware.mobile.share.Logger;
import com.vmware.mobile.ui.UiUtilities;

public class TaskEventLoaderHelper
{
    private static Logger _Logger = Logger.getLogger(TaskEventLoaderHelper.class);

    /**
     * Identifies this loader in the fragment's LoaderManager, so initLoader hands back the
     * existing loader for this id instead of creating a second one.
     */
    private final static int _LOADER_ID_TASKEVENT_LOADER = 100;

    private ZEntityViewFragment _Frag;
    private ZTaskEventCursorAdapter _TaskEventAdapter;
    private ZTaskEventCursorAdapter.TaskEventCursorLoader _TaskEventLoader;
    private String _TaskEventTextPattern;
    private TaskEventViewer.TaskEventViewOptions _TaskEventOptions;
    private LoaderHelperCallback _Callback;
    private ListView _ListView;
    /**
     * refreshTaskEventLoader does nothing while this is true, and onLoadFinished clears it.
     */
    private boolean _IsFirstLoad;

    public interface LoaderHelperCallback
    {
        void onLoadFinished(MOType type, int count);
    }

    public TaskEventLoaderHelper(ZEntityViewFragment frag, LoaderHelperCallback callback)
    {
        _Frag = frag;
        _TaskEventOptions = TaskEventViewer.TaskEventViewOptions.fromSettings(frag.getActivity());
        _Callback = callback;
    }

    public void startTaskEventLoading(ListView vlist)
    {
        _ListView = vlist;
        // Reuses an adapter already set on the list. A new adapter is not attached here;
        // onLoadFinished attaches it once the first cursor arrives.
        _TaskEventAdapter = (ZTaskEventCursorAdapter) vlist.getAdapter();
        if (_TaskEventAdapter == null)
        {
            _TaskEventAdapter = new ZTaskEventCursorAdapter(
                                                                   _Frag.getActivity(),
                                                                   _Frag.getItemId(),
                                                                   R.layout.task_event_list_item,
                                                                   new TaskEventHandler(_Frag));
        }
        if (_TaskEventLoader == null)
        {
            // First time, we request the loader
            LoaderManager lm = _Frag.getLoaderManager();
            // The loader will load the task event data, and add the adapter to
            // the listview
            _TaskEventLoader = (ZTaskEventCursorAdapter.TaskEventCursorLoader) lm.initLoader(_LOADER_ID_TASKEVENT_LOADER,
                                                                                          null,
                                                                                          _LoaderCallback);
        }
        else
        {
            // Loader already exists, refresh it directly
            refreshTaskEventLoader(false);
        }
    }

    /**
     * Maps a list position to a row id through the adapter, so startTaskEventLoading must have run
     * first.
     */
    public long getTaskEventId(int pos)
    {
        return _TaskEventAdapter.getId(pos);
    }

    /**
     * Requires startTaskEventLoading to have set the loader and list. The options are saved and
     * pushed into the loader, together with the text pattern, before onContentChanged, so the
     * reload uses the new values. resetScroll jumps the list back to its first row.
     */
    public void refreshTaskEventLoader(boolean resetScroll)
    {
        if (!_IsFirstLoad)
        {
            // Save settings
            _TaskEventOptions.save(_Frag.getActivity());

            // Then reload
            _TaskEventLoader.setTextPattern(_TaskEventTextPattern);
            _TaskEventLoader.setOptions(_TaskEventOptions);
            // On a started Loader this forces a reload; on a stopped one it only marks the content
            // as changed.
            _TaskEventLoader.onContentChanged();
            if (resetScroll) {
                _ListView.setSelection(0);
            }
        }
    }

    public String getTaskEventTextPattern()
    {
        return _TaskEventTextPattern;
    }

    /**
     * Only stores the pattern; it reaches the loader on the next refreshTaskEventLoader call.
     */
    public void setTaskEventTextPattern(String _TaskEventTextPattern)
    {
        this._TaskEventTextPattern = _TaskEventTextPattern;
    }

    public TaskEventViewer.TaskEventViewOptions getOptions()
    {
        return _TaskEventOptions;
    }

    /**
     * Replaces the shared options object without reloading or saving; both happen on the next
     * refresh.
     */
    public void setOptions(TaskEventViewer.TaskEventViewOptions _TaskEventType)
    {
        this._TaskEventOptions = _TaskEventType;
    }

    /**
     * A null type means tasks and events together. This is what the combined header button sends,
     * because its tag is null.
     */
    public void changeType(MOType type)
    {
        _TaskEventOptions.setType(type);
        refreshTaskEventLoader(true);
    }

    /**
     * Flips the one flag matching the menu id. Unknown ids change nothing but still cause a reload
     * and a scroll to the top.
     */
    public void toggleFilter(int filterId)
    {
        switch (filterId)
        {
            case R.id.menuTaskError:
                _TaskEventOptions.setTaskError(!_TaskEventOptions.isTaskError());
                break;
            case R.id.menuTaskComplete:
                _TaskEventOptions.setTaskSuccess(!_TaskEventOptions.isTaskSuccess());
                break;
            case R.id.menuTaskQueued:
                _TaskEventOptions.setTaskQueued(!_TaskEventOptions.isTaskQueued());
                break;
            case R.id.menuTaskRunning:
                _TaskEventOptions.setTaskRunning(!_TaskEventOptions.isTaskRunning());
                break;
            case R.id.menuEventError:
                _TaskEventOptions.setEventError(!_TaskEventOptions.isEventError());
                break;
            case R.id.menuEventWarning:
                _TaskEventOptions.setEventWarning(!_TaskEventOptions.isEventWarning());
                break;
            case R.id.menuEventInfo:
                _TaskEventOptions.setEventInfo(!_TaskEventOptions.isEventInfo());
                break;
            case R.id.menuEventUser:
                _TaskEventOptions.setEventUser(!_TaskEventOptions.isEventUser());
                break;
        }
        refreshTaskEventLoader(true);
    }

    private final LoaderManager.LoaderCallbacks<Cursor> _LoaderCallback
    = new LoaderManager.LoaderCallbacks<Cursor>()
    {
        // Builds the loader from the current options and the fragment's item id.
        public Loader<Cursor> onCreateLoader(int id, Bundle args)
        {
            // Create a new CursorLoader with the following query parameters.
            return ZTaskEventCursorAdapter.createLoader(_Frag.getActivity(),
                                                                       _Frag.getItemId(),
                                                                       _TaskEventOptions);
        }

        public void onLoadFinished(Loader<Cursor> loader, Cursor newCursor)
        {
            // Refresh is disabled on the adapter while the fragment reports a pending command.
            _TaskEventAdapter.setRefreshEnabled(!_Frag.isCommandPending());
            _TaskEventAdapter.swapCursor(newCursor);

            if (_ListView != null)
            {
                ListAdapter adapter = _ListView.getAdapter();
                // Attaches the adapter only when the list has none, so later loads just swap
                // cursors.
                if (adapter == null)
                {
                    _ListView.setAdapter(_TaskEventAdapter);
                }
            }
            _IsFirstLoad = false;
            // Updates the header from the options' type and the new row count, for example a label
            // built from "Task" and 12.
            updateHeaderUI(_Frag.getActivity(), _Frag.getContentView(), _TaskEventOptions.getType(), _TaskEventAdapter.getCount());
            if (_Callback != null)
            {
                _Callback.onLoadFinished(_TaskEventOptions.getType(), _TaskEventAdapter.getCount());
            }
        }

        // Drops the adapter's reference to the cursor the loader is about to close.
        public void onLoaderReset(Loader<Cursor> loader)
        {
            // This is called when the last Cursor provided to onLoadFinished()
            // above is about to be closed.  We need to make sure we are no
            // longer using it.
            _TaskEventAdapter.swapCursor(null);
        }
    };

    /**
     * The clicked view's tag carries its MOType; a null tag switches to tasks and events together.
     */
    private View.OnClickListener _TypeOnClickListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            changeType((MOType) v.getTag());
        }
    };

    /**
     * Does nothing when no header container is found under vparent.
     */
    private void updateHeaderUI(Context ctx, View vparent, MOType type, int count)
    {
        View vheader = UiUtilities.getViewSafe(vparent, R.id.taskEventHeaderContainer);
        if (vheader != null)
        {
            TextView vTaskEvent = (TextView) UiUtilities.getView(vheader, R.id.buttonTaskAndEvent);
            TextView vTask = (TextView) UiUtilities.getView(vheader, R.id.buttonTaskOnly);
            TextView vEvent = (TextView) UiUtilities.getView(vheader, R.id.buttonEventOnly);

            // vTask's tag marks whether listeners are already wired. vTaskEvent cannot serve as
            // the marker because its tag stays null on purpose.
            if (vTask.getTag() == null)
            {

                // First setup
                vTaskEvent.setTag(null);
                vTask.setTag(MOType.TASK);
                vEvent.setTag(MOType.EVENT);
                vTask.setOnClickListener(_TypeOnClickListener);
                vEvent.setOnClickListener(_TypeOnClickListener);
                vTaskEvent.setOnClickListener(_TypeOnClickListener);
            }

            TextView[] vtypes = new TextView[]{vTaskEvent, vTask, vEvent};
            for (TextView vtype : vtypes)
            {
                // Tags are compared by identity. A null tag equals a null type, so the combined
                // button is highlighted when both kinds are shown.
                if ((MOType)vtype.getTag() == type)
                {
                    vtype.setSelected(true);
                    vtype.setTextColor(ctx.getResources().getColor(R.color.white));
                }
                else
                {
                    vtype.setSelected(false);
                    vtype.setTextColor(ctx.getResources().getColor(R.color.page_header_text_secondary));
                }
            }

            final String typeStr;
            if (type != null)
            {
                typeStr = type.getDisplayName(ctx, true);
            }
            else
            {
                // With no type selected, the label joins both display names, for example "Task &
                // Event".
                typeStr = MOType.TASK.getDisplayName(ctx, true) + " & " + MOType.EVENT.getDisplayName(ctx, true);
            }
            ViewHelper.setTextToView(vparent, R.id.taskEventLabel, ctx.getString(R.string.roFmt, typeStr, count));
        }
    }

    /**
     * As a static nested class it keeps no reference to the helper, only to the fragment it
     * forwards to.
     */
    static class TaskEventHandler extends Handler
    {
        private ZEntityViewFragment _Frag;

        public TaskEventHandler(ZEntityViewFragment frag)
        {
            _Frag = frag;
        }

        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                // Cancel task request, obj holds the task id
                case 2002:
                    // obj must be a Long; any other type throws a ClassCastException.
                    _Frag.startCancelTask((Long)msg.obj);
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }
}
