/*
 * Shows a VM's snapshot tree and runs revert and delete on its snapshots. The first onResume asks
 * the server for the snapshots. The rows arrive in the cache and are announced through the content
 * observer, which leads to a refresh. In that refresh, backgroundRefresh builds the tree from the
 * cache by querying one parent at a time, postRefresh stores it in _Snapshots, and updateDetailsUI
 * hands it to the single SnapshotTreeAdapter. A command goes from a tap, through a quick-list
 * popup and a confirmation dialog, to AsyncSnapshotTask. That task changes the snapshot, reloads
 * the rows, and after _RESYNC_DELAY asks for them once more.
 */
package com.vmware.beacon.ui.snapshot;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListPopupWindow;
import android.widget.ListView;

import com.vmware.beacon.R;
import com.vmware.beacon.cache.CacheManager;
import com.vmware.beacon.contracts.VIMClientContract;
import com.vmware.beacon.model.EntityCommand;
import com.vmware.beacon.model.LoadType;
import com.vmware.beacon.model.MOType;
import com.vmware.beacon.model.ZEntityItem;
import com.vmware.beacon.ui.control.RefreshManager;
import com.vmware.beacon.ui.entity.ZEntityViewFragment;
import com.vmware.beacon.ui.viewer.QuickListAdapter;
import com.vmware.beacon.ui.viewer.QuickListPopup;
import com.vmware.mobile.db.DBHelper;
import com.vmware.mobile.helper.GlobalHelper;
import com.vmware.mobile.helper.ViewHelper;
import com.vmware.mobile.share.AnyItem;
import com.vmware.mobile.share.Logger;
import com.vmware.mobile.ui.UiUtilities;

import java.util.ArrayList;
import java.util.List;

/**
 * The snapshot tree of a VM. A tap on a snapshot offers to revert to it or delete it, its info
 * button opens it alone (_MSG_MO_INFO), and the row marked "here" is the VM's present state,
 * under the current snapshot.
 */
public class ZEntitySnapshotsFragment extends ZEntityViewFragment
{
    private static Logger _Logger = Logger.getLogger(ZEntitySnapshotsFragment.class);
    /**
     * Wait before the snapshots are read again from the server after a command, so the server's
     * task has time to finish.
     */
    private static final long _RESYNC_DELAY = 3000L;
    /**
     * Created once, on the first updateDetailsUI, and given a new list on later updates.
     */
    private SnapshotTreeAdapter _Adapter;
    /**
     * Holds only the root nodes, and each node holds its own children. It is replaced as a whole
     * in postRefresh.
     */
    private List<AnyItem> _Snapshots = new ArrayList<AnyItem>();
    /**
     * True until the snapshots are asked from the server, once per screen.
     */
    private boolean _NeedSync = true;

    private View.OnClickListener _OnExpandClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Each expand button's tag is its row's node. A button without a tag is ignored.
            // Toggling the flag has no visible effect until the adapter is told to redraw.
            SnapshotTreeAdapter.TreeSnapshotItem item = (SnapshotTreeAdapter.TreeSnapshotItem) v.getTag();
            if (item != null && _Adapter != null)
            {
                item.setExpanded(!item.isExpanded());
                _Adapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    public void onResume()
    {
        super.onResume();
        // The service writes snapshot rows in batches, announced once on the provider's root URI.
        // The base class unregisters the observer in onPause, which drops this registration too.
        getActivity().getContentResolver().registerContentObserver(VIMClientContract.CONTENT_URI, true,
                getThrottleContentObserver());
        // Asked only now, so the rows the server sends back are seen by the observer.
        if (_NeedSync)
        {
            // The flag is cleared before the request, so a later resume of the same fragment does
            // not ask again.
            _NeedSync = false;
            requestSnapshots();
        }
    }

    /**
     * Asks the server for the VM's snapshots in the background; the rows arrive through the
     * content observer.
     */
    private void requestSnapshots()
    {
        // The context and item id are read on the UI thread, before the background work starts. A
        // failure is only logged and is not shown to the user.
        final Context ctx = getActivity();
        final long itemId = getItemId();
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                try
                {
                    CacheManager.getInstance().loadItem(ctx, -1L, itemId, LoadType.Snapshots);
                }
                catch (Exception ex)
                {
                    _Logger.error("Unable to load snapshots, item=" + itemId, ex);
                }
                return null;
            }
        }.execute();
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.snapshot_list;
    }

    @Override
    protected int getMenuId()
    {
        return R.menu.snapshot_list_menu;
    }

    @Override
    public String getTitle()
    {
        return getString(R.string.manageSnapshots);
    }

    @Override
    public void hardRefresh() throws Exception
    {
        // Goes through RefreshManager with the snapshots load type instead of the base refresh.
        RefreshManager.getInstance(getActivity()).refreshZEntity(-1L, getItemId(), LoadType.Snapshots);
    }

    @Override
    protected Object backgroundRefresh(DBHelper.RefreshType refreshType) throws Exception
    {
        // The base result is dropped, and the tree takes its place as the data given to
        // postRefresh. Without an activity the result is null.
        super.backgroundRefresh(refreshType);
        Context ctx = getActivity();
        return ctx == null ? null : loadSnapshotTree(ctx);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void postRefresh(Object data)
    {
        if (data != null)
        {
            // A null result keeps the list from the previous refresh. A non-null result can only
            // be the list built by loadSnapshotTree, so the cast holds.
            _Snapshots = (List<AnyItem>) data;
        }
        super.postRefresh(data);
    }

    /**
     * Roots first, each followed by its children; the "here" row is the last child of the current
     * snapshot, or a root when no snapshot is current.
     */
    private List<AnyItem> loadSnapshotTree(Context ctx) throws Exception
    {
        List<AnyItem> roots = new ArrayList<AnyItem>();
        SnapshotTreeAdapter.TreeSnapshotItem here = new SnapshotTreeAdapter.TreeSnapshotItem();
        here.setFullName(ctx.getString(R.string.entity2_snapshotHere));
        // When no snapshot is current, including when there are none at all, "here" is added as
        // the last root. With no snapshots the whole list is just "here".
        if (!addSnapshots(ctx, null, roots, 0, here))
        {
            roots.add(here);
        }
        return roots;
    }

    /**
     * Adds the snapshots whose parent is the given one (roots for null), with their subtrees.
     * Returns whether the "here" row was placed.
     */
    private boolean addSnapshots(Context ctx, SnapshotTreeAdapter.TreeSnapshotItem parent, List<AnyItem> roots,
            int level, SnapshotTreeAdapter.TreeSnapshotItem here) throws Exception
    {
        // Walks the tree depth first, with one cache query per node. For example, root A with a
        // current child B: A goes into roots at level 0, B is added under A at level 1, B has no
        // children, and because B is current "here" is added under B at level 2. True is then
        // returned up to the root call.
        boolean placed = false;
        String parentSyncId = parent == null ? null : parent.getSyncId();
        List<VIMClientContract.ZSnapshot> list = CacheManager.getInstance().getSnapshots(ctx, getItemId(), parentSyncId);
        for (VIMClientContract.ZSnapshot snapshot : list)
        {
            SnapshotTreeAdapter.TreeSnapshotItem node = new SnapshotTreeAdapter.TreeSnapshotItem(snapshot);
            node.setLevel(level);
            if (parent == null)
            {
                roots.add(node);
            }
            else
            {
                parent.addChild(node);
            }
            // The recursion runs before the current check, so "here" comes after the current
            // snapshot's own children.
            placed |= addSnapshots(ctx, node, roots, level + 1, here);
            if (snapshot.isCurrent())
            {
                here.setLevel(level + 1);
                node.addChild(here);
                placed = true;
            }
        }
        return placed;
    }

    /**
     * In this view the details are the snapshot tree.
     */
    @Override
    public void updateDetailsUI(Context ctx, LayoutInflater inflater, View pview, ZEntityItem item, boolean infoOnly)
    {
        // getView is used rather than getViewSafe, so the layout must contain snapshotList.
        final ListView vlist = (ListView) UiUtilities.getView(pview, R.id.snapshotList);
        if (_Adapter == null)
        {
            _Adapter = new SnapshotTreeAdapter(getThemeContext(), R.layout.snapshot_list_item, _Snapshots,
                    new MessageHandler(this), _OnExpandClick);
        }
        else
        {
            _Adapter.setItemList(_Snapshots);
            _Adapter.notifyDataSetChanged();
        }
        // The adapter and its listeners are set on the first update only. Later updates go through
        // notifyDataSetChanged, which keeps the list's position.
        if (vlist.getAdapter() != _Adapter)
        {
            vlist.setAdapter(_Adapter);
            vlist.setOnItemClickListener(this);
            setupFling(vlist);
        }
    }

    /**
     * A sideways drag shifts the rows, so deep levels can be read on a narrow screen.
     */
    private void setupFling(final ListView vlist)
    {
        final GestureDetector detector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener()
        {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
            {
                // Only mainly horizontal drags shift the rows; vertical ones are left to the list.
                // onScroll's distanceX is the previous x minus the current x, so it is negated.
                // For example, a finger moving 10 px to the right gives distanceX -10, and fling
                // receives 10.
                if (Math.abs(distanceX) > Math.abs(distanceY))
                {
                    _Adapter.fling(vlist, (int) -distanceX);
                    return true;
                }
                return false;
            }
        });
        vlist.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Returning false lets the list still handle the same events, for vertical
                // scrolling and clicks.
                detector.onTouchEvent(event);
                return false;
            }
        });
    }

    /**
     * The info button opens the snapshot on its own as a related object of this VM.
     */
    @Override
    protected void handleMOInfoMessage(long moId)
    {
        ((Callback) getCallback()).onRelatedOpen(getItemId(), MOType.SNAPSHOT, moId);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
    {
        // Clicks on any other list go to the base class. The "here" row has no commands.
        if (parent.getId() == R.id.snapshotList)
        {
            SnapshotTreeAdapter.TreeSnapshotItem item = (SnapshotTreeAdapter.TreeSnapshotItem) _Adapter.getItem(pos);
            if (item != null && !item.isHere())
            {
                showSnapshotCommands(view, item);
            }
        }
        else
        {
            super.onItemClick(parent, view, pos, id);
        }
    }

    private void showSnapshotCommands(View vanchor, final SnapshotTreeAdapter.TreeSnapshotItem snapshot)
    {
        List<AnyItem> items = new ArrayList<AnyItem>();
        // Each entry carries its command as data, which the click handler reads back.
        items.add(new QuickListAdapter.QuickListItem(EntityCommand.RevertSnapshot.ordinal(),
                getString(R.string.entity2_snapshotRevert), null, -1, false, EntityCommand.RevertSnapshot));
        items.add(new QuickListAdapter.QuickListItem(EntityCommand.DeleteSnapshot.ordinal(),
                getString(R.string.entity2_snapshotDelete), null, -1, false, EntityCommand.DeleteSnapshot));
        ListPopupWindow popup = QuickListPopup.createQuickListPopup(getActivity(), vanchor, R.layout.quick_list_item, items,
                new QuickListPopup.QuickListItemClickedListener()
                {
                    @Override
                    public void onQuickListItemClicked(View view, AnyItem item)
                    {
                        confirmSnapshotCommand((EntityCommand) ((QuickListAdapter.QuickListItem) item).getData(), snapshot);
                    }
                });
        popup.show();
    }

    private void confirmSnapshotCommand(final EntityCommand cmd, final SnapshotTreeAdapter.TreeSnapshotItem snapshot)
    {
        // The message names the snapshot, which is also the dialog's title.
        int messageId = cmd == EntityCommand.RevertSnapshot
                ? R.string.entity2_snapshotRevertConfirmFmt : R.string.entity2_snapshotDeleteConfirmFmt;
        ViewHelper.showAlertDialog(getActivity(), snapshot.getFullName(), getString(messageId, snapshot.getFullName()),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Only confirming runs the command, using the snapshot's row id.
                        // Cancelling just closes the dialog.
                        new AsyncSnapshotTask(cmd, snapshot.getRowId()).execute();
                    }
                },
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });
    }

    /**
     * Sends RevertToSnapshot_Task or RemoveSnapshot_Task, then reads the tree again now and once
     * more after _RESYNC_DELAY.
     */
    private class AsyncSnapshotTask extends AsyncTask<Void, Void, Exception>
    {
        private final EntityCommand _Command;
        private final long _SnapshotId;
        /**
         * The context and item id are captured in the constructor on the UI thread, since the
         * background step must not rely on getActivity.
         */
        private final Context _Context;
        private final long _ItemId;

        AsyncSnapshotTask(EntityCommand cmd, long snapshotId)
        {
            _Command = cmd;
            _SnapshotId = snapshotId;
            _Context = getActivity();
            _ItemId = getItemId();
        }

        @Override
        protected void onPreExecute()
        {
            // The progress text is the chosen command's own title.
            startWorking(getString(_Command.getProgressTitleId()));
        }

        @Override
        protected Exception doInBackground(Void... params)
        {
            try
            {
                // The tree is read again right after the change. A second read follows after the
                // delay in onPostExecute.
                CacheManager.getInstance().changeSnapshot(_Context, -1L, _ItemId, _SnapshotId, _Command.getCommand());
                CacheManager.getInstance().loadItem(_Context, -1L, _ItemId, LoadType.Snapshots);
                return null;
            }
            catch (Exception ex)
            {
                return ex;
            }
            finally
            {
                // The working state ends whether the command succeeded or threw.
                setWorking(false);
            }
        }

        @Override
        protected void onPostExecute(Exception result)
        {
            if (result != null)
            {
                // The exception is logged, its message is kept as the last error, and it is passed
                // to onFailed.
                _Logger.error("Unable to change snapshot, cmd=" + _Command.getCommand(), result);
                setLastErrorMessage(GlobalHelper.constructErrorMessage(_Context, "Unable to change snapshot", result));
                onFailed(result);
            }
            else if (isAttached())
            {
                // The delayed request checks isAttached again, because the fragment may be
                // detached during the wait.
                postDelay(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (isAttached())
                        {
                            requestSnapshots();
                        }
                    }
                }, _RESYNC_DELAY);
            }
        }
    }
}
