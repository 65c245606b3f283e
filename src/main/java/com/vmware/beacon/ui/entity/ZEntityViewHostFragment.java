/*
 * Supplies the host-specific answers that the base ZEntityViewFragment asks for: which pages to
 * show, the property rows, which commands to offer, the message that goes with a command, and how
 * a chosen command starts. The pages and the properties depend on whether the host is connected.
 * The command list depends on the host's power, connection and maintenance state. Each command
 * passes through skipCommand before it is offered. The chosen one reaches startAction, which turns
 * sensor data into a related-object view and hands every other command to the base class.
 */
package com.vmware.beacon.ui.entity;

import android.content.Context;

import com.vmware.beacon.R;
import com.vmware.beacon.contracts.VIMClientContract;
import com.vmware.beacon.model.EntityCommand;
import com.vmware.beacon.model.HAState;
import com.vmware.beacon.model.MOType;
import com.vmware.beacon.model.ZEntityItem;
import com.vmware.beacon.ui.helper.DurationHelper;
import com.vmware.beacon.ui.helper.IconHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Detail of a host: its state reads as a connection state (connected, maintenance mode, not
 * responding, disconnected), its properties are the hardware and HA ones, and its commands are the
 * host commands (maintenance mode, reconnect, disconnect, reboot, shut down, sensors). A host has
 * no console, so there is no screenshot page.
 */
public class ZEntityViewHostFragment extends ZEntityViewFragment
{
	/**
	 * The icon is chosen from the power, connection and maintenance states together. The method is
	 * static, so it needs no fragment instance.
	 */
	public static IconHelper.IconDisplay getHostPowerIcon(ZEntityItem item)
	{
		return IconHelper.getConnectionIcon(item.getPowerState(), item.getConnectionState(), item.getMaintenanceState());
	}

	@Override
	public String getTitle()
	{
		return MOType.HS.getDisplayName(getActivity(), false);
	}

	@Override
	protected int[] getPageLayoutIds(ZEntityItem item)
	{
		// A host that is not connected keeps its commands page, to reconnect it
		return item != null && !item.isConnected() ? new int[] {R.layout.entity_metric_page1, R.layout.entity_metric_page3} :
			new int[] {R.layout.entity_metric_page1, R.layout.entity_metric_page3, R.layout.entity_metric_page5};
	}

	@Override
	protected List<PropertyItem> getPropertyList(Context ctx, ZEntityItem item)
	{
		// The item is dereferenced without a check, so it must be non-null here. Counts go through
		// String.valueOf, so a count of zero shows as "0".
		List<PropertyItem> itemList = new ArrayList<PropertyItem>();
		itemList.add(new PropertyItem(ctx.getString(R.string.entityHostVersionLabel), item.getVersion(), 0));
		itemList.add(new PropertyItem(ctx.getString(R.string.entityHostModelLabel), item.getModel(), 0));
		itemList.add(new PropertyItem(ctx.getString(R.string.entityHostProcessorLabel), item.getProcessor(), 0));
		itemList.add(new PropertyItem(ctx.getString(R.string.entityHostCoresLabel), String.valueOf(item.getCoreCount()), 0));
		itemList.add(new PropertyItem(ctx.getString(R.string.entityHostNicsLabel), String.valueOf(item.getNICCount()), 0));
		// On a host that is not connected, the list is the five hardware rows followed by the
		// note.
		if (item.isConnected())
		{
			itemList.add(new PropertyItem(ctx.getString(R.string.entityHostUptimeLabel), DurationHelper.formatLongDuration(ctx, item.getUptime()), 0));
			itemList.add(new PropertyItem(ctx.getString(R.string.entityHostHAStateLabel), HAState.getHAStateTitle(ctx, item.getHAState()), 0));
		}
		itemList.add(new PropertyItem(ctx.getString(R.string.noteLabel), item.getInfo(), 0));
		return itemList;
	}

	@Override
	protected String getSiblingTitle(int count)
	{
		return getString(R.string.roFmt, getString(R.string.siblingHostLabel), count);
	}

	@Override
	protected boolean skipCommand(VIMClientContract.ZItem item, EntityCommand cmd)
	{
		// A command of any other type is always hidden. Host commands are then filtered by the
		// host's power, connection and maintenance state.
		return cmd.getMOType() != MOType.HS
			|| EntityCommand.skipHostCommand(item.getPowerState(), item.getConnectionState(), item.isHostInMaintenance(), cmd);
	}

	@Override
	protected String getCommandMessage(EntityCommand cmd)
	{
		// Same warning as the list's command pane: VMs on a host out of maintenance are affected
		ZEntityItem item = getEntityItem();
		// A null result means no warning. An item that is not loaded yet still gets the warning.
		return item != null && item.isHostInMaintenance() ? null : getString(R.string.hostWarning);
	}

	@Override
	protected void startAction(EntityCommand cmd)
	{
		// Sensor data is not run as a command. It opens the related sensor view for this host,
		// passing -1 as the related id.
		if (cmd == EntityCommand.HostSensorData)
			((Callback)getCallback()).onRelatedOpen(getItemId(), MOType.SENSOR, -1);
		else super.startAction(cmd);
	}
}
