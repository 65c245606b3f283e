/*
 * Turns the entity item into a flat list of rows, one per related object, each followed by that
 * object's alert rows. The related type from getROType drives three things: what the cache loads,
 * which title is shown, and which of the item's lists is read. updateDetailsUI clears the details
 * container and refills it from getRelatedObjectList on every update, so a refresh replaces the
 * rows instead of adding to them.
 */
package com.vmware.beacon.ui.entity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vmware.beacon.R;
import com.vmware.beacon.cache.CacheManager;
import com.vmware.beacon.contracts.VIMClientContract;
import com.vmware.beacon.model.MOType;
import com.vmware.beacon.model.ZEntityItem;
import com.vmware.mobile.share.Item;
import com.vmware.mobile.ui.UiUtilities;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the objects of one type related to an entity, opened from the "n VMs", "n networks",
 * "n datastores" and sibling rows of the entity detail: a host's VMs, the other VMs on a VM's
 * host, the other hosts of a host's cluster, an entity's networks or datastores. Each object comes
 * with its alerts; VMs and hosts open their own detail.
 */
public class ZEntityViewRelatedFragment2 extends ZEntityViewFragment
{
	@Override
	protected Item getFullItem(long itemId)
			throws Exception
	{
		// Loads only the related objects the type needs
		return CacheManager.getInstance().getEntityItem(getActivity(), itemId, getROType());
	}

	@Override
	public String getTitle()
	{
		// Without a related type the base title is used. For example, a VM entity whose related
		// type is VM, or a host whose related type is HS, gets a sibling label, while a host with
		// related type VM gets the VM display name.
		MOType roType = getROType();
		if (roType == null)
			return super.getTitle();
		ZEntityItem item = getEntityItem();
		if (item != null && item.getMOType() == roType) // Siblings
			return getString(item.isHost() ? R.string.siblingHostLabel : R.string.siblingLabel);
		return roType.getDisplayName(getActivity(), true);
	}

	@Override
	public void updateDetailsUI(Context ctx, LayoutInflater inflater, View pview, ZEntityItem item, boolean infoOnly)
	{
		// A null item leaves the view as it is.
		if (item != null)
		{
			ViewGroup vcontainer = (ViewGroup)UiUtilities.getViewSafe(pview, R.id.detailsContainer);
			if (vcontainer != null)
				vcontainer.removeAllViews();
			updatePropertiesUI(ctx, inflater, vcontainer, getRelatedObjectList(ctx, item),
					R.layout.vm_sibling_list_icon_item, R.layout.vm_property_list_icon_item_secondary);
		}
	}

	/**
	 * One row per related object, each followed by its alerts.
	 */
	protected List<PropertyItem> getRelatedObjectList(Context ctx, ZEntityItem item)
	{
		List<PropertyItem> itemList = new ArrayList<PropertyItem>();
		MOType roType = getROType();
		if (roType == MOType.VM || roType == MOType.HS)
		{
			// Only a host asked for its VMs reads the host's own VM list. Every other VM or HS
			// case, meaning the VMs sharing a VM's host or the hosts sharing a cluster, comes from
			// the cache's sibling query.
			List<VIMClientContract.ZItem> mos = item.isHost() && roType == MOType.VM ? item.getHostVMs()
					: CacheManager.getInstance().getEntitySiblings(ctx, item, false);
			if (mos != null)
			{
				for (VIMClientContract.ZItem mo : mos)
				{
					MOType moType = mo.getMOType();
					// The row keeps the object's row id and type, so a tap can open that object's
					// detail.
					itemList.add(new PropertyItem(null, mo.getDisplayName(), moType.getIconId(), false, mo.getRowId(), moType, null));
					addMOAlertList(ctx, mo.getRowId(), moType, itemList);
				}
			}
		}
		else if (roType == MOType.NW || roType == MOType.DS)
		{
			// Network and datastore rows are built with the short constructor, without a row id or
			// type. Their alerts are still looked up by the object's row id.
			List<VIMClientContract.ZItemDetail> mos = roType == MOType.NW ? item.getNetworkMOs() : item.getStorageMOs();
			if (mos != null)
			{
				for (VIMClientContract.ZItemDetail mo : mos)
				{
					itemList.add(new PropertyItem(null, mo.getFullName(), roType.getIconId()));
					addMOAlertList(ctx, mo.getRowId(), roType, itemList);
				}
			}
		}
		// Any other related type, or a missing list, gives an empty list.
		return itemList;
	}
}
