/*
 * Shows one sensor-data record in a detail view: loadData reads the record by id, then updateUI
 * fills the name and icons and lists the key/value pairs parsed from its JSON data map. loadData
 * must run before updateUI, since _SensorData stays null until then. updateSensorDataUI is also
 * used by SensorDataTreeAdapter for each tree row, so a sensor looks the same in the tree and in
 * this view.
 */
package com.vmware.beacon.ui.cim;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.vmware.beacon.R;
import com.vmware.beacon.contracts.VIMClientContract;
import com.vmware.beacon.ui.entity.ZEntityViewFragment;
import com.vmware.beacon.ui.entity.ZEntityViewRelatedOneFragment;
import com.vmware.beacon.ui.helper.IconHelper;
import com.vmware.mobile.helper.ViewHelper;
import com.vmware.mobile.share.Logger;
import com.vmware.mobile.share.base.StringUtil;
import com.vmware.mobile.ui.UiUtilities;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class SensorDataViewer implements ZEntityViewRelatedOneFragment.MOViewer {
	private Context _Context;
	private LayoutInflater _Inflater;

	private long _SensorDataId;
	private VIMClientContract.ZSensorData _SensorData;

	private static Logger _Logger = Logger.getLogger(SensorDataViewer.class);

	public SensorDataViewer(Context ctx, long type, long roId) {
		_Context = ctx;
		_SensorDataId = roId;
		_Inflater = LayoutInflater.from(ctx);

	}

	@Override
	public int getMenuId() {
		return 0;
	}

	@Override
	public int getLayoutId() {
		return R.layout.sensordata_one_view;
	}

	@Override
	public void updateUI(View vparent) {
		View vsensor = UiUtilities.getView(vparent, R.id.sensorDataContainer);
		// The record is wrapped in a tree item because updateSensorDataUI takes that type.
		SensorDataViewer.updateSensorDataUI(_Context, vsensor, new SensorDataTreeAdapter.TreeSensorDataItem(_SensorData));

		ViewGroup vdetails = (ViewGroup)UiUtilities.getViewSafe(vsensor, R.id.detailsContainer);
		// Without a details container only the name and icons are filled.
		if (vdetails != null) {
			// Old property rows are removed so repeated updateUI calls do not stack duplicates.
			vdetails.removeAllViews();
			List<ZEntityViewFragment.PropertyItem> props = getPropertyList(_Context, _SensorData);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				   ViewGroup.LayoutParams.MATCH_PARENT,
				   ViewGroup.LayoutParams.WRAP_CONTENT);

			for(ZEntityViewFragment.PropertyItem prop : props) {
				String strValue = prop.getValue();
				// Values that StringUtil.isNull rejects are skipped, so no row shows an empty
				// value.
				if (StringUtil.isNull(strValue))
					continue;
				View vprop = _Inflater.inflate(R.layout.vm_property_list_item, null);
				String strLabel = _Context.getString(R.string.labelFmt, prop.getName());
				ViewHelper.setTextToView(vprop, R.id.name, strLabel);
				ViewHelper.setTextToView(vprop, R.id.value, prop.getValue());
				vdetails.addView(vprop, layoutParams);
			}
		}

	}

	@Override
	public void loadData() {
		_SensorData = VIMClientContract.ZSensorData.restoreZSensorDataWithId(_Context, _SensorDataId);
	}

	@Override
	public String getTitle() {
		// Quantity 1 selects the singular form of the type name.
		return _Context.getResources().getQuantityString(R.plurals.typeSensorData, 1);
	}

	@Override
	public void setCallback(ZEntityViewRelatedOneFragment.MOViewerCallback callback) {
	}

	private List<ZEntityViewFragment.PropertyItem> getPropertyList(Context ctx, VIMClientContract.ZSensorData item) {
		List<ZEntityViewFragment.PropertyItem> list = new ArrayList<ZEntityViewFragment.PropertyItem>();

		// The data map is a JSON object string; each top-level key becomes one property, e.g.
		// {"temp":"40","unit":"C"} gives two rows, in the order the JSONObject iterates its keys.
		String propStr = item.getDataMap();
		if (!StringUtil.isNull(propStr)) {
			try {
				JSONObject jobj = new JSONObject(propStr);
				Iterator keys = jobj.keys();
				for(;keys.hasNext();) {
					String name = (String)keys.next();
					String value = jobj.getString(name);
					list.add(new ZEntityViewFragment.PropertyItem(name, value, 0));
				}
			} catch(Exception ex) {
				_Logger.infoCat("Unable to show Sensor data", ex);
			}
		}
		return list;
	}

	public static void updateSensorDataUI(Context ctx, View itemView, SensorDataTreeAdapter.TreeSensorDataItem item) {
		// The view must contain name, itemIcon and stateIcon; both icons are chosen by IconHelper
		// from the item's data.
		ViewHelper.setTextToView(itemView, R.id.name, item.getFullName());

		ImageView vItem = (ImageView)itemView.findViewById(R.id.itemIcon);
		int nIconId = IconHelper.getSensorDataIcon(item);
		vItem.setImageResource(nIconId);

		ImageView vState = (ImageView)itemView.findViewById(R.id.stateIcon);
		nIconId = IconHelper.getSensorStateIcon(item);
		vState.setImageResource(nIconId);
	}

}
