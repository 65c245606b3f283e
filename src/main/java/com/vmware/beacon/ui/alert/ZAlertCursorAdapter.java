/*
 * Binds each alert row of a cursor to a list item view: message, related VM name and icon, info
 * text, long and short times, severity icon, marked count and acknowledgement line. VM details are
 * looked up by id through VIMClientContract.ZItem and kept in a per-adapter map, which is emptied
 * whenever a new cursor is swapped in, so details from an older result set are not reused. The
 * highlighted row is the one whose id matches the value last passed to setCurrentItemId, checked
 * in each bindView call.
 */
package com.vmware.beacon.ui.alert;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.vmware.beacon.R;
import com.vmware.beacon.cache.CacheManager;
import com.vmware.beacon.contracts.VIMClientContract;
import com.vmware.beacon.model.MOType;
import com.vmware.beacon.ui.BaseCursorAdapter;
import com.vmware.beacon.ui.helper.IconHelper;
import com.vmware.mobile.helper.FormatHelper;
import com.vmware.mobile.helper.ViewHelper;
import com.vmware.mobile.share.Logger;
import com.vmware.mobile.ui.UiUtilities;
import com.vmware.mobile.ui.common.ListItemView;

import java.util.HashMap;
import java.util.Map;

public class ZAlertCursorAdapter extends BaseCursorAdapter {
	private static Logger _Logger = Logger.getLogger(ZAlertCursorAdapter.class);
	
	/**
	 * Id of the row drawn as selected; starts at -1 until setCurrentItemId is called.
	 */
	private long _CurrentItemId = -1;
	/**
	 * VM details keyed by VM id, filled lazily by getVMInfo and cleared in changeCursor; VMs that
	 * fail to load are not stored, so they are looked up again on the next bind.
	 */
	private Map<Long,VMInfo> _VMInfoMap = new HashMap<Long,VMInfo>();

	public ZAlertCursorAdapter(Context context, int textViewResourceId, Handler dbHandler) {
		super(context, textViewResourceId, dbHandler);		
	}

	@Override
	public void bindView(View view, Context ctx, Cursor cur) {
		ListItemView itemView = (ListItemView) view;
		// Column 0 is the row id; it is stored on the view and later compared with the current
		// item id to set the selected state.
		long id = cur.getLong(0);
		itemView.setItemId(id);
		
		String msg = cur.getString(15);
		ViewHelper.setTextToView(itemView, R.id.alertName, msg);
		
		// getViewSafe can return null when the layout lacks this view, in which case the VM name
		// and item icon are left untouched.
		TextView vVM = (TextView) UiUtilities.getViewSafe(itemView, R.id.vmName);
		if (vVM != null) {
			long vmId = cur.getLong(3);
			VMInfo mo = getVMInfo(ctx, vmId);
			if (mo != null) {
				vVM.setText(mo.getName());
				ViewHelper.setIconToImageView(itemView, R.id.itemIcon, mo.getIconId());
			} else {
				// Views are recycled, so the name is cleared rather than left over from a previous
				// row when no VM details could be loaded.
				vVM.setText(null);
			}
		}
		
		String info = cur.getString(17);
		ViewHelper.setTextToView(itemView, R.id.info, info);
		
		// One timestamp feeds both the long and the short time view, each set only when the layout
		// has it.
		long time = cur.getLong(7);
		TextView vtimeLong = (TextView) UiUtilities.getViewSafe(itemView, R.id.timeLong);
		if (vtimeLong != null) {
			vtimeLong.setText(FormatHelper.formatFullTime(ctx, time, true));
		}
		TextView vtimeShort = (TextView) UiUtilities.getViewSafe(itemView, R.id.timeShort);
		if (vtimeShort != null) {
			vtimeShort.setText(FormatHelper.formatShortTime(ctx, time));
		}
		
		int resId = IconHelper.getAlertIcon(cur.getInt(5));
		ViewHelper.setIconToImageView(itemView, R.id.alertIcon, resId);
		
		// Unlike the views above, the content container is used without a null check, so the
		// layout must contain it.
		View vcontent = UiUtilities.getView(itemView, R.id.contentContainer);
		vcontent.setSelected(getCurrentItemId() == id);
		
		// The count comes from CacheManager per alert id; a count of 0 hides the whole counter
		// container, any other value is shown as text.
		int markedCount = CacheManager.getInstance().getAlertMarkedCount(ctx, id);
		ViewHelper.gone(itemView, R.id.markedCountContainer, markedCount == 0);
		ViewHelper.setTextToView(itemView, R.id.markedCount, String.valueOf(markedCount));

		// The acknowledgement text is always formatted from column 10, but its container is hidden
		// when column 9 holds 0.
		ViewHelper.setTextToView(itemView, R.id.ackedUser, getContext().getString(R.string.ackedByFmt, cur.getString(10)));
		ViewHelper.gone(itemView, R.id.ackedContainer, cur.getInt(9) == 0);
	}

	@Override
	public void changeCursor(Cursor cur) {
		// The base class swaps the cursor first; the VM cache is then emptied so the next binds
		// reload details for the new rows.
		super.changeCursor(cur);
		if (_VMInfoMap != null) _VMInfoMap.clear();
	}
	
	/**
	 * Returns the cached VM info, loading it on first use; null if the VM is unknown.
	 */
	private VMInfo getVMInfo(Context ctx, long vmId) {
		VMInfo vm = _VMInfoMap.get(vmId);
		if (vm == null) {
			// On a cache miss the item is restored from the store; only its display name, category
			// id and type are copied into the cached entry.
			VIMClientContract.ZItem item = VIMClientContract.ZItem.restoreZItemWithId(ctx, vmId);
			if (item == null) {
				_Logger.warn("Alert has no associted VM, vmId="+vmId);
			} else {
				vm = new VMInfo();
				vm._Name = item.getDisplayName();
				vm._CategoryId = item.getCategoryId();
				vm._MOType = item.getMOType();
				_VMInfoMap.put(vmId, vm);
			}
		}
		return vm;
	}
	
	public long getCurrentItemId() {
		return _CurrentItemId;
	}
	
	public void setCurrentItemId(long id) {
		_CurrentItemId = id;
	}
	
	/**
	 * Snapshot of the few VM fields bindView needs, so the item is not restored again for every
	 * row that refers to it.
	 */
	private static class VMInfo {
		private String _Name;
		private long _CategoryId;
		private MOType _MOType;
		
		public String getName() {
			return _Name;
		}
		public long getCategoryId() {
			return _CategoryId;
		}
		public MOType getMOType() {
			return _MOType;
		}
		/**
		 * Only type VM gets the desktop icon; any other type, or a null type, gets the host icon.
		 */
		public int getIconId() {
			return (_MOType != null && _MOType == MOType.VM
				? R.drawable.ic_vm_desktop
				: R.drawable.ic_vm_host);
		}
	}
}
