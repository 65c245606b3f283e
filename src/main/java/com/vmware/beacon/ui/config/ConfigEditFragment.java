/*
 * Edits a virtual machine's CPU count and memory size with two NumberPickers. onActivityCreated
 * starts a refresh, in which backgroundRefresh loads the item, its host and its config detail;
 * postRefresh then builds the pickers, bounded by host or config capacity, guest OS limits and VM
 * version limits. Picker changes recolour the value and invalidate the options menu, and canSave
 * enables saving only when a picker differs from the stored value. Done opens a confirmation; an
 * OK result calls startSave, which sends only the changed values as "numCPUs" and "memoryMB"
 * through CacheManager.configMO.
 */
package com.vmware.beacon.ui.config;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;

import com.vmware.beacon.R;
import com.vmware.beacon.cache.CacheManager;
import com.vmware.beacon.contracts.VIMClientContract;
import com.vmware.beacon.model.EntityCommand;
import com.vmware.beacon.model.EnumHelper;
import com.vmware.beacon.model.GuestOSDescriptor;
import com.vmware.beacon.model.LoadType;
import com.vmware.beacon.model.VMVersion;
import com.vmware.beacon.model.ZEntityItem;
import com.vmware.beacon.ui.entity.ZEntityViewFragment;
import com.vmware.mobile.db.DBHelper;
import com.vmware.mobile.helper.ViewHelper;
import com.vmware.mobile.share.Logger;
import com.vmware.mobile.share.base.Util;
import com.vmware.mobile.ui.EditFragment;
import com.vmware.mobile.ui.UiUtilities;
import com.vmware.mobile.ui.common.QuickWindowActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConfigEditFragment extends EditFragment
{

	private static Logger _Logger = Logger.getLogger(ConfigEditFragment.class);

	/**
	 * The step loops stop adding entries once a list reaches this size.
	 */
	private static final int _MAX_VALUE_COUNT = 128;
	/**
	 * Stays other until backgroundRefresh resolves the guest OS id, and also when the id matches
	 * no descriptor.
	 */
	private GuestOSDescriptor _GuestOSDescriptor = GuestOSDescriptor.other;
	/**
	 * Orange colour for a value that differs from the stored one, loaded the first time
	 * updateNewValue runs.
	 */
	private ColorStateList _ColorChanged;
	/**
	 * Text colours of the first picker field recoloured, captured once and reused to show
	 * unchanged values.
	 */
	private ColorStateList _ColorSaved;
	
	
	/**
	 * The "_id" argument, read on the first getItemId call and then reused.
	 */
	private Long _ImmutableItemId;
	private ZEntityItem _Host;
	/**
	 * Config detail found by the config sync id; when it is null, the target maxima come from the
	 * host's own figures.
	 */
	private VIMClientContract.ZItemDetail _Config;
	
	//members updated by backgroundRefresh()
	private ZEntityItem _Item;
	/**
	 * Save start time in milliseconds, set by startSave and reset to 0 by handleError.
	 */
	private long _TimeSaveStart;	
	
	/**
	 * Stores the id under "_id", the same key initializeArgCache reads.
	 */
	public static ConfigEditFragment newInstance(long zEntityId) {
		ConfigEditFragment fragment = new ConfigEditFragment();
		Bundle b = new Bundle();
		b.putLong("_id", zEntityId);
		fragment.setArguments(b);
		return fragment;
	}

	private void initializeArgCache() {
		if (_ImmutableItemId == null)
			_ImmutableItemId = getArguments().getLong("_id");
	}
	public long getItemId() {
		initializeArgCache();
		return _ImmutableItemId;
	}
		
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The refresh starts only once the activity exists, because backgroundRefresh takes its
		// context from getActivity.
		startRefresh(checkRefresh());
	}
	
	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
		View v = super.onCreateView(layoutInflater, viewGroup, savedInstanceState);
		return v;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only resultCode -1 together with request code 2929 and an action.code of buttonOK leads
		// to a save, which passes exitAfterSave as true.
		if (resultCode == -1 && requestCode == 2929) {
			int actionCode = data.getIntExtra("action.code", -1);
			if (actionCode == R.id.buttonOK) {
				startSave(true);
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bConsumed = true;
		switch (item.getItemId()) {
			case R.id.menuDone:
				confirmSave();
				break;
			default:
				bConsumed = super.onOptionsItemSelected(item);
				break;
		}
		return bConsumed;
	}	
	
	public void handleError(Exception ex, long clusterId) {
		_TimeSaveStart = 0;
	}
	
	@Override
	protected void confirmSave()
	{
		String msg = getString(R.string.configVMConfirm);
		EntityCommand cmd = EntityCommand.ConfigVM;
		
		// The bundle carries the item id and the ConfigVM command, and this fragment is handed to
		// the confirm window; an OK answer is turned into startSave in onActivityResult.
		final ZEntityViewFragment.CommandBundle commandBundle = new ZEntityViewFragment.CommandBundle(getItemId(), cmd);
		QuickWindowActivity.showQuickConfirm(getActivity(), ConfigEditFragment.this, msg, R.layout.config_cmd_dlg, commandBundle);
	}

	@Override
	protected void startSave(boolean exitAfterSave)
	{
		_TimeSaveStart = System.currentTimeMillis();
		
		updateAutoComplete();
		
		// getNewValue returns null when a picker still shows the stored value, so only changed
		// fields go into the map; for example CPU 2→4 with memory unchanged gives {numCPUs=4}.
		Long newCPU = getNewValue(R.id.cpuContainer, _Item.getDetail().getCPUCount());
		Long newMem = getNewValue(R.id.memoryContainer, _Item.getDetail().getMemorySize());
		Map<String, Object> paramMap = new HashMap();
		if (newCPU != null)
		{
			paramMap.put("numCPUs", newCPU);
		}
		if (newMem != null) {
			paramMap.put("memoryMB", newMem);
		}

		startSave(paramMap, exitAfterSave);
	}

	@Override
	protected void postSave(Object dataObj, boolean exitAfterSave) {
		super.postSave(dataObj, exitAfterSave);
	}
	
	@Override
	protected Object backgroundSave(Object dataObj) throws Exception
	{
		// The parameter map from startSave is applied to this item and returned unchanged as
		// postSave's data.
		CacheManager.getInstance().configMO(getActivity(), -1, getItemId(), (Map) dataObj);
		return dataObj;
	}	
	
	@Override
	protected void postRefresh(Object dataSet)
	{
		// postUIUpdate reads _Item, _Host and _Config, so it depends on backgroundRefresh having
		// set them.
		postUIUpdate();	
		onOk();
		getCallback().onLoadItemFinished();
	}
	
	@Override
	protected Object backgroundRefresh(DBHelper.RefreshType type) throws Exception {
		Context ctx = getActivity();

		// The item detail supplies the current CPU count, memory size and guest OS id that the
		// pickers compare against.
		_Item = (ZEntityItem) CacheManager.getInstance().getFullItem(ctx, getItemId(), LoadType.ResourcesNoCache, false);

		_GuestOSDescriptor = EnumHelper.valueOf(GuestOSDescriptor.class, _Item.getDetail().getGuestOSId(), GuestOSDescriptor.other);

		// load the host the VM runs on
		long hostRowId = VIMClientContract.ZItem.findRowId(ctx, VIMClientContract.ZItem.class, VIMClientContract.ZItem.CONTENT_URI, _Item.getHost());
		_Host = (ZEntityItem) CacheManager.getInstance().getFullItem(ctx, hostRowId, LoadType.ResourcesNoCache, false);

		// The detail is looked up by the item's row id and a config sync id derived from the
		// item's sync id.
		_Config = VIMClientContract.ZItemDetail.restoreZItemDetailWithServerId(ctx, _Item.getRowId(), 
				VIMClientContract.ZItemDetail.createConfigSyncId(_Item.getSyncId()));
		
		return _Item;
	}	
	
	private void postUIUpdate() {
		View vcontainer = getContentView();
		ZEntityViewFragment.updateHeaderUI(getActivity(), vcontainer, _Item);
		setupCPUUI();
		setupMemoryUI();
		
		ViewHelper.setTextToView(vcontainer, R.id.compatibility, _Item.getCompatibilityInfo(getActivity()));
		
		setupAutoComplete();
		// The freshly built pickers show the stored values, so the editor starts with nothing to
		// save.
		setNeedSaving(false);
	}
	
	/**
	 * current value: in unit of MBs <br/>
	 * target max value: in unit of MBs <br/>   
	 */	
	private void setupMemoryUI()
	{
		List<String> list = new ArrayList<String>();
		View vcontainer = UiUtilities.getView(getContentView(), R.id.memoryContainer);

		long targetMaxVMMemory = getTargetMaxMemory();
		// Memory bound: the smallest of the target, guest OS and version maxima, then raised to
		// the current size; for example target 8192, version 6144 and current 16384 give 16384.
		long maxSelectableMemory = Math.min(targetMaxVMMemory, _GuestOSDescriptor.getMaxMemoryMB());
		
		// check the VMVersion support
		String vmVersion = _Item.getVersion();
		// An unrecognised version string falls back to the vmx_04 limits.
		VMVersion version = VMVersion.fromVersion(vmVersion, VMVersion.vmx_04);
		maxSelectableMemory = Math.min(maxSelectableMemory, version.getMaxMemoryMB());
		
		long currentMemory = _Item.getDetail().getMemorySize();
		maxSelectableMemory = Math.max(maxSelectableMemory, currentMemory);

		String currentStr = formatMemory(currentMemory);

		long prev = 0;
		long memoryIncrement = _GuestOSDescriptor.getMemoryIncrement();
		
		long min = _GuestOSDescriptor.getMinMemoryMB();
		// Steps from the guest OS minimum by its increment, and a current value lying strictly
		// between two steps is inserted between them; for example min 4, step 4, current 6 gives
		// 4, 6, 8, and current 2 gives 2, 4 because prev starts at 0.
		for (long val = min; val <= maxSelectableMemory ; val += memoryIncrement) {
			if (list.size() >= _MAX_VALUE_COUNT)
				break;
			
			if (currentMemory > prev && currentMemory < val) {
				list.add(currentStr);
			}
			list.add(formatMemory(val));
			prev = val;
		}
		
		// The upper bound is added when the steps do not land on it exactly, so it can always be
		// picked.
		// A current value above the last step taken and below the bound goes just before it.
		if (currentMemory > prev && currentMemory < maxSelectableMemory) {
			list.add(currentStr);
		}
		if (prev != maxSelectableMemory) {
			list.add(formatMemory(maxSelectableMemory));
		}
			
		setupPicker(vcontainer, list, currentStr);
		
		// The current size is cast to int only to choose the plural form.
		String memoryFmt = getResources().getQuantityString(R.plurals.memoryFmt, (int)currentMemory, Long.valueOf(currentMemory));
		ViewHelper.setTextToView(vcontainer, R.id.currentValue, getString(R.string.currentFmt, memoryFmt));
		ViewHelper.setTextToView(vcontainer, R.id.paramLabel, getString(R.string.paramMemoryLabel));
	}
	/**
	 * Plain decimal megabytes, because getNewValue parses the displayed text back with
	 * Long.parseLong.
	 */
	private String formatMemory(long val) 
	{
		return String.valueOf(val);
	}
		
	private void setupCPUUI()
	{
		List<String> list = new ArrayList<String>();
		View vcontainer = UiUtilities.getView(getContentView(), R.id.cpuContainer);
		
		int currentCPU = _Item.getDetail().getCPUCount();

		//get max selectable CPU count
		int targetMaxCPUs = getTargetMaxCPUs();
		// Unlike memory, the bound is not raised to the current count, so a current count above it
		// is not listed and setupPicker selects the middle entry.
		int maxSelectableCPUs = Math.min(targetMaxCPUs, _GuestOSDescriptor.getMaxCPUs());
		
		// check the VMVersion support
		String vmVersion = _Item.getVersion();
		VMVersion version = VMVersion.fromVersion(vmVersion, VMVersion.vmx_04);
		maxSelectableCPUs = Math.min(maxSelectableCPUs, version.getMaxCPUs());
		
		
		// A bound of 0 or less gives an empty list, which setupPicker leaves unapplied.
		for (int i = 1; i <= maxSelectableCPUs; ++i) {
			if (list.size() >= _MAX_VALUE_COUNT)
				break;
			list.add(String.valueOf(i));
		}
		
		setupPicker(vcontainer, list, String.valueOf(currentCPU));
		
		String cpuFmt = getResources().getQuantityString(R.plurals.cpuFmt, currentCPU, currentCPU);
		ViewHelper.setTextToView(vcontainer, R.id.currentValue, getString(R.string.currentFmt, cpuFmt));
		ViewHelper.setTextToView(vcontainer, R.id.paramLabel, getString(R.string.paramCPULabel));
	}
	
	/**
	 * Config memory is rounded to the nearest multiple of 4; for example 8190 becomes 8192 and
	 * 8189 becomes 8188.
	 */
	private long getTargetMaxMemory() {
		long maxMemory = 0;
		if (_Config == null) {	// this is a standalone host, use host
			maxMemory = _Host.getHostMemorySize();
		} else {
			// this is a VC host, use config available memory
			maxMemory = roundOff(_Config.getMemorySize(), 4);
		}
		
		return maxMemory;
	}
	
	private int getTargetMaxCPUs() {
		int targetMaxCPUs = 0;
		if (_Config == null) {	// this is a standalone host, use host
			// The host core count is narrowed to int for the picker bound.
			targetMaxCPUs = (int)_Host.getCoreCount();
		} else {
			// this is a VC host, use config available CPUs
			targetMaxCPUs = (int)_Config.getCPUSize();
		}
		
		return targetMaxCPUs;
	}

	private int setupPicker(View vcontainer, List<String> list, String currentValue)
	{
		// With an empty list the picker is left unchanged and -1 is returned.
		if (list.size() > 0) {
			NumberPicker vPicker = (NumberPicker) UiUtilities.getView(vcontainer, R.id.valuePicker);
			String[] array = Util.listToArray(list);
			vPicker.setMinValue(0);
			// Picker values are indices 0..n-1 into the displayed strings, which getNewValue reads
			// back as dispValues[getValue()].
			vPicker.setMaxValue(array.length-1);
			vPicker.setDisplayedValues(array);
			vPicker.setWrapSelectorWheel(false);
			int curIndex = Util.indexOf(currentValue, array);
			// When the value is not listed, the middle index is chosen; for example 5 entries give
			// index 2.
			if (curIndex < 0) curIndex = (array.length-1)/2;
			vPicker.setValue(curIndex);		
			vPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener()
			{
				@Override
				public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
					updateNewValue(vcontainer, newVal, true);
				}
			});
			vPicker.setOnScrollListener(new NumberPicker.OnScrollListener()
			{
				@Override
				public void onScrollStateChange(NumberPicker picker, int scrollState) {
					// Refreshing again when scrolling settles catches a fling's final value as
					// well as each step.
					if (scrollState == NumberPicker.OnScrollListener.SCROLL_STATE_IDLE)
						updateNewValue(vcontainer, picker.getValue(), true);
				}
			});
			
			// Only the first EditText child is made unfocusable, so values can be chosen only by
			// scrolling.
			int count = vPicker.getChildCount();
			for (int i = 0; i < count; ++i) {
				View v = vPicker.getChildAt(i);
				if (v instanceof EditText) {
					EditText et = (EditText) v;
					
					//turn off the text editing of the picker's value field
					et.setFocusable(false); 
					break;
				}
			}
			
			return curIndex;
		}
		
		return -1;
	}
	
	private void updateNewValue(View vcontainer, int newVal, boolean altHilight)
	{			
		if (_ColorChanged == null)
			_ColorChanged = getResources().getColorStateList(R.color.orange);
		

		if (altHilight) 
		{
			// The CPU container is compared with the CPU count, and any other container with the
			// memory size.
			int vid = vcontainer.getId();
			long currentValue;
			if (vid == R.id.cpuContainer)
				currentValue = _Item.getDetail().getCPUCount();
			else
				currentValue = _Item.getDetail().getMemorySize();
	
			boolean hasChanged = hasChanged(vid, currentValue);

			NumberPicker vPicker = (NumberPicker) UiUtilities.getView(vcontainer, R.id.valuePicker);
			try {
				int count = vPicker.getChildCount();
				for (int i = 0; i < count; ++i) {
					View child = vPicker.getChildAt(i);
					if (child instanceof EditText) {
						final EditText et = (EditText) child;
	
						if (_ColorSaved == null)
							_ColorSaved = et.getTextColors();
						et.setTextColor(hasChanged ? _ColorChanged : _ColorSaved);
						
						// The text field is set visible again 300 ms after recolouring.
						postDelay(new Runnable() 
						{
							@Override
							public void run() {
								et.setVisibility(View.VISIBLE);
							}
						} , 300);
						
						
						
						break;
					}
				}
			} catch (Exception ex) {
				//ignore errors from the number picker's children
			}
		}
		
		
		// Rebuilding the menu lets save availability follow each change.
		getActivity().invalidateOptionsMenu();
	}
	
	@Override
	protected boolean canSave() {
		boolean c = false;
		// Before the load completes, or without a content view, the result is false and
		// need-saving is cleared.
		if (_Item != null && _Host != null) {
			View vcontainer = getContentView();
			if (vcontainer != null) {
				//only enabled if something has changed
				if (hasChanged(R.id.cpuContainer, _Item.getDetail().getCPUCount()))
					c = true;
				else if (hasChanged(R.id.memoryContainer, _Item.getDetail().getMemorySize()))
					c = true;
			}
		}
		
		setNeedSaving(c);
				
		return c;
	}
	
	private boolean hasChanged(int id, long currentValue)
	{
		return getNewValue(id, currentValue) != null;
	}
	/**
	 * Returns null when the value is unchanged or on any failure, such as a missing view, no
	 * displayed values or non-numeric text; failures are logged.
	 */
	private Long getNewValue(int id, long currentValue)
	{
		Long updatedValue = null;
		try {
			View vmem = UiUtilities.getView(getContentView(), id);
			NumberPicker vPicker = (NumberPicker) UiUtilities.getView(vmem, R.id.valuePicker);
			String[] dispValues = vPicker.getDisplayedValues();
			if (dispValues != null) {
				String newValueStr = dispValues[vPicker.getValue()];
				long newValue = Long.parseLong(newValueStr);
				if (newValue != currentValue)
					updatedValue = newValue;
			}
		} catch (Exception ex) {
			_Logger.error("Unexpected error", ex);
		}
		return updatedValue;
	}	
	
	@Override
	protected void validateFields() {
		getActivity().invalidateOptionsMenu();
	}
	
	@Override
	public String getTitle() {
		return getString(R.string.configVMTitle);
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.config_edit;
	}

	@Override
	protected int getMenuId() {
		return R.menu.config_edit_menu;
	}
	
	/**
	 * An increment of 0 or an exact multiple returns the value as it is.
	 */
	private long roundOff(long value, long increment)
	{
			long returnValue = value;
			if(increment==0)
			{
				return returnValue;
			}

			long quotient = value /increment;
			long mod = value % increment;
			if(mod==0)
			{
				return returnValue;
			}
			
			long highVal = (quotient+1) * increment;
			long lowVal = (quotient) * increment;
			// A tie rounds up; for example 6 with increment 4 has distance 2 to both 4 and 8 and
			// becomes 8.
			if((highVal-value) > (value - lowVal))
			{
				returnValue = lowVal;
			}
			else
			{
			    returnValue = highVal;
			}

			return returnValue;
	}

	/**
	 * These hooks are empty here: startSave calls updateAutoComplete before reading the pickers,
	 * and postUIUpdate calls setupAutoComplete before clearing need-saving.
	 */
	protected void updateAutoComplete()
	{
	}
	
	protected void setupAutoComplete() 
	{
	}
}
