/*
 * Shows one snapshot in the related-object view. loadData restores the snapshot row whose id was
 * passed as roId. updateUI wraps it in a TreeSnapshotItem and fills the shared snapshot layout.
 * The static updateSnapshotUI also draws each row of the snapshot tree adapter, so the list and
 * this view show the same fields. It has no menu (id 0) and ignores the callback.
 */
package com.vmware.beacon.ui.snapshot;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.vmware.beacon.R;
import com.vmware.beacon.contracts.VIMClientContract;
import com.vmware.beacon.ui.entity.ZEntityViewRelatedOneFragment;
import com.vmware.beacon.ui.helper.IconHelper;
import com.vmware.mobile.helper.FormatHelper;
import com.vmware.mobile.helper.ViewHelper;
import com.vmware.mobile.ui.UiUtilities;

public class SnapshotViewer implements ZEntityViewRelatedOneFragment.MOViewer
{
    /**
     * Unit labels are loaded once from the first Context passed in and then kept statically. They
     * are indexed by the unit's ordinal, so their order must follow that enum's order.
     */
    private static String[] _ByteUnits;
    private Context _Context;
    private long _SnapshotId;
    private VIMClientContract.ZSnapshot _Snapshot;
    
    public SnapshotViewer(Context ctx, long itemId, long roId)
    {
        _Context = ctx;
        // The snapshot to show is identified by roId.
        _SnapshotId = roId;
    }
    
    @Override
    public int getMenuId()
    {
        return 0;
    }

    @Override
    public int getLayoutId()
    {
        return R.layout.snapshot_one_view;
    }

    @Override
    public void updateUI(View vparent)
    {
          // Depends on loadData having already set _Snapshot.
          updateSnapshotUI(_Context, UiUtilities.getView(vparent, R.id.snapshotContainer),
                new SnapshotTreeAdapter.TreeSnapshotItem(_Snapshot));
    }

    @Override
    public void loadData()
    {
        _Snapshot = VIMClientContract.ZSnapshot.restoreZSnapshotWithId(_Context, _SnapshotId);
    }

    @Override
    public String getTitle()
    {
        // Quantity 1 selects the singular form of the type name.
        String title = _Context.getResources().getQuantityString(R.plurals.typeSnapshot, 1);
        return title;
    }

    @Override
    public void setCallback(ZEntityViewRelatedOneFragment.MOViewerCallback callback)
    {
    }


    public static void updateSnapshotUI(Context ctx, View itemView, SnapshotTreeAdapter.TreeSnapshotItem item)
    {
        ViewHelper.setTextToView(itemView, R.id.name, item.getFullName());
        // For a row whose id is -1, only the name and icon show; time, disk size and info are
        // cleared.
        if (item.isHere())
        {
            ViewHelper.setTextToView(itemView, R.id.timeLong, null);
            ViewHelper.setTextToView(itemView, R.id.diskSize, null, true);
            ViewHelper.setTextToView(itemView, R.id.info, null, true);
        }
        else
        {
            ViewHelper.setTextToView(itemView, R.id.timeLong, FormatHelper.formatFullTime(ctx, item.getTimeStart(), true));
            ViewHelper.setTextToView(itemView, R.id.diskSize, formatDiskSize(ctx, item.getDiskUsage()), true);
            ViewHelper.setTextToView(itemView, R.id.info, item.getInfo(), true);
        }
        
        ImageView vItem = (ImageView) itemView.findViewById(R.id.itemIcon);
        int iconId = IconHelper.getSnapshotIcon(item);
        vItem.setImageResource(iconId);
    }
    
    private static String formatDiskSize(Context ctx, long diskSize)
    {
        if (_ByteUnits == null)
        {
            _ByteUnits = new String[] {
                    ctx.getString(R.string.TB),
                    ctx.getString(R.string.GB),
                    ctx.getString(R.string.MB),
                    ctx.getString(R.string.KB),
            };
        }
        // Scales the byte count to a unit, then combines the formatted number and its label using
        // the diskSizeFmt string.
        FormatHelper.FormatedValue value = FormatHelper.formatValue(diskSize, FormatHelper.UnitType.BYTE);
        return ctx.getString(R.string.diskSizeFmt,
                FormatHelper.formatValue2(value._Value, 100), _ByteUnits[value._Unit.ordinal()]);
    }
}
