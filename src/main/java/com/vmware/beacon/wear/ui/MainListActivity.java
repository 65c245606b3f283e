/*
 * Shows the watch's start menu, a WearableListView with an alerts entry and a tasks entry, each
 * built from a string resource and a drawable resource. The list is set up only after the
 * WatchViewStub has inflated its layout. Tapping an entry starts AlertListActivity for the alerts
 * title and TaskListActivity for any other title.
 */
package com.vmware.beacon.wear.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.wearable.view.WatchViewStub;
import android.support.wearable.view.WearableListView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.vmware.beacon.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Main Activity to present the list
 */
public class MainListActivity extends Activity implements WearableListView.ClickListener {

	/**
	 * List item
	 */
	private final class ListItem {
		/**
		 * String resource id; onClick also compares it to choose the screen to open.
		 */
		int _TitleId;
		int _IconId;

		public ListItem(int TitleId, int IconId) {
			this._TitleId = TitleId;
			this._IconId = IconId;
		}
	}

	/**
	 * Simple adapter for the list
	 */
	private class MainListAdapter extends WearableListView.Adapter {
		private List<ListItem> _Items;
		private final LayoutInflater mInflater;

		public MainListAdapter(Context ctx, List<ListItem> items) {
			_Items = items;
			mInflater = LayoutInflater.from(ctx);
		}

		@Override
		public WearableListView.ViewHolder onCreateViewHolder(
				ViewGroup viewGroup, int i) {
			// Inflated with no parent; the root of each row must be a ListItemView, because
			// onBindViewHolder casts to it.
			return new WearableListView.ViewHolder(mInflater.inflate(
					R.layout.main_list_item, null));
		}

		@Override
		public void onBindViewHolder(WearableListView.ViewHolder viewHolder,
				int i) {
			ListItemView myItemView = (ListItemView) viewHolder.itemView;
			Context ctx = MainListActivity.this;
			((TextView) myItemView.findViewById(R.id.text)).setText(ctx.getString(_Items.get(i)._TitleId));
			Integer resourceId = _Items.get(i)._IconId;
			((ImageView) myItemView.findViewById(R.id.image)).setImageResource(resourceId);
		}

		@Override
		public int getItemCount() {
			// A null list counts as empty.
			return _Items == null ? 0 : _Items.size();
		}

		public ListItem getItem(int position) {
			return _Items.get(position);
		}
	}
	
	private MainListAdapter _Adapter;
	private WearableListView _ListView;

	private float _SelectedCircleRadius;

	private float _DefaultCircleRadius;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_list);
		
		WatchViewStub stub = (WatchViewStub) findViewById(R.id.watch_view_stub);
		// The stub inflates its layout later, so the list fields stay null until initView runs
		// from this callback.
		stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
			@Override
			public void onLayoutInflated(WatchViewStub stub) {
				initView(stub);
			}
		});
	}
	
	private void initView(View stub) {
		// Init radius
		_DefaultCircleRadius = getResources().getDimension(R.dimen.default_list_item_circle_radius);
		_SelectedCircleRadius = getResources().getDimension(R.dimen.selected_list_item_circle_radius);
		
		// Init list
		_ListView = (WearableListView) stub.findViewById(R.id.item_list);
		_ListView.setClickListener(MainListActivity.this);
		
		// Insertion order sets the positions: 0 is alerts and 1 is tasks.
		ArrayList<ListItem> image_items = new ArrayList<ListItem>();
		image_items.add(new ListItem(R.string.alerts, R.drawable.ic_main_alert));
		image_items.add(new ListItem(R.string.tasks, R.drawable.ic_main_task));

		_Adapter = new MainListAdapter(this, image_items);
		_ListView.setAdapter(_Adapter);
	}

	// Handler for tap action
	@Override
	public void onClick(WearableListView.ViewHolder viewHolder) {
		// The position maps back to the adapter's item, and its title id, not its position,
		// decides the target, so reordering the list keeps the mapping.
		int pos = viewHolder.getPosition();
		Class<?> cls;
		if (_Adapter.getItem(pos)._TitleId == R.string.alerts) {
			cls = AlertListActivity.class;
		} else {
			cls = TaskListActivity.class; 
		}
		Intent intent = new Intent(this, cls);
		startActivity(intent);
	}

	@Override
	public void onTopEmptyRegionClick() {
	}
}
