/*
 * Edits the email action of one alert definition: a recipient list with auto-complete and a
 * message body. backgroundRefresh reads the definition by the id given to newInstance, and
 * postRefresh either adopts it and fills the form or, after a save, closes the editor through the
 * callback. Saving packs the two fields into a JSON string via AlertEmailAction and hands it to
 * CacheManager.changeAlarmDef in the background. _TimeSaveStart links the two paths: set when a
 * save starts, zeroed on error, and compared with the definition's sync time on each refresh.
 */
package com.vmware.beacon.ui.alert;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.MultiAutoCompleteTextView;

import com.vmware.beacon.R;
import com.vmware.beacon.cache.CacheManager;
import com.vmware.beacon.contracts.VIMClientContract;
import com.vmware.beacon.model.AlertEmailAction;
import com.vmware.mobile.db.DBHelper;
import com.vmware.mobile.helper.ViewHelper;
import com.vmware.mobile.share.Logger;
import com.vmware.mobile.share.base.StringUtil;
import com.vmware.mobile.ui.EditFragment;
import com.vmware.mobile.ui.UiUtilities;

import org.json.JSONObject;

/**
 * Alert email action editor
 */
public class ZAlertEditFragment extends EditFragment {
	private static Logger _Logger = Logger.getLogger(ZAlertEditFragment.class);
	
	/**
	 * Boxed so that null marks an id not yet read from the arguments.
	 */
	private Long _ImmutableItemId;
	private VIMClientContract.ZAlertDef _Item;	
	/**
	 * One watcher shared by both fields; it stays null until setupAutoComplete first runs, which
	 * also keeps the listeners from being added twice.
	 */
	private TextWatcher _Watcher = null;
	/**
	 * Wall-clock time of the last save start; 0 means no save is pending.
	 */
	private long _TimeSaveStart;
	
	public static ZAlertEditFragment newInstance(long itemId) {
		final ZAlertEditFragment instance = new ZAlertEditFragment();

        final Bundle args = new Bundle();
        args.putLong("_id", itemId);
        instance.setArguments(args);
        
        return instance;
    }
	
	/**
	 * Caches the item ID from the arguments on first use.
	 */
	private void initializeArgCache() {
		if (_ImmutableItemId == null) {
			// Bundle.getLong yields 0 when the key is absent.
			_ImmutableItemId = getArguments().getLong("_id");
		}
	}

	/**
	 * @return Item Id
	 */
	public long getItemId() {
		initializeArgCache();
		return _ImmutableItemId;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
	}	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		startRefresh(checkRefresh());
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onResume() {
		super.onResume();

		// Observes the alert definition URI and its descendants while resumed, so changes stored
		// elsewhere trigger a throttled refresh; the same observer is unregistered in onPause.
		getActivity().getContentResolver()
            .registerContentObserver(VIMClientContract.ZAlertDef.CONTENT_URI, true
            	, getThrottleContentObserver());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onPause() {
		getActivity().getContentResolver().unregisterContentObserver(getThrottleContentObserver());

		super.onPause();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final boolean handled;

		switch (item.getItemId()) {
			case R.id.menuDone:
				startSave(false);
				handled = true;
				break;

			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
        
        return handled;
	}
	
	public void handleError(Exception ex, long itemId) {
		// Zeroing the save start means a later refresh is no longer treated as confirmation of
		// that save.
		_TimeSaveStart = 0;
	}
	
	@Override
	protected void startSave(boolean exitAfterSave) {
		// Recorded first, so any definition synced after this moment counts as the result of this
		// save.
		_TimeSaveStart = System.currentTimeMillis();
		
		ViewHelper.hideSoftKeyboard(getActivity());
		
		updateAutoComplete();
		
		View itemView = getContentView();
		String toList = ViewHelper.getTextFromView(itemView, R.id.toList, null);
		String body = ViewHelper.getTextFromView(itemView, R.id.body, null);
		// Recipients and body are combined into one JSON string, which becomes the data object
		// that backgroundSave receives.
		String action = AlertEmailAction.toJSONString(toList, body);
		
		startSave(action, exitAfterSave);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void postSave(Object dataObj, boolean exitAfterSave) {
		super.postSave(dataObj, exitAfterSave);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Object backgroundSave(Object dataObj) throws Exception {
		// Runs off the UI thread; _Item must already be loaded because its row id selects the
		// definition to change.
		CacheManager.getInstance().changeAlarmDef(getActivity(), -1, _Item.getRowId(), (String) dataObj);
		return dataObj;
	}
	
	@Override
	protected void postRefresh(final Object dataSet) {
		VIMClientContract.ZAlertDef newItem = (VIMClientContract.ZAlertDef) dataSet;
		
		// A save is confirmed when a start time is set and the definition synced later; for
		// example a save started at 1000 and a sync time of 1500 closes the editor.
		if (_TimeSaveStart > 0 && newItem.getTimeSync() > _TimeSaveStart) {
			// This is how we close the editor
			getCallback().onSaveDone();
		}

		// The form is refilled when nothing is loaded yet, when the email action differs, or when
		// there are no unsaved edits; otherwise the user's pending edits are kept and the new item
		// is ignored.
		if (_Item == null || hasChanged(_Item, newItem) || !isNeedSaving()) {
			_Item = newItem;
			
			postUIUpdate();
			
			onOk();
			
			getCallback().onLoadItemFinished();
		}
	}
	
	@Override
	protected Object backgroundRefresh(final DBHelper.RefreshType type) throws Exception {
		final Context ctx = getActivity();
		// Always reads by the fixed argument id; the result is delivered to postRefresh.
		return VIMClientContract.ZAlertDef.restoreZAlertDefWithId(ctx, getItemId());
	}
	
	private void postUIUpdate() {
		View itemView = getContentView();
		ViewHelper.setTextToView(itemView, R.id.name, _Item.getName());
		
		try {
			String body;
			// A missing recipient list stays null and a blank body is replaced by a default
			// template with placeholders such as {targetName} and {newStatus}; a parse failure is
			// logged and leaves both fields as they were.
			JSONObject jobj = AlertEmailAction.toJSON(_Item.getEmailAction());
			String toList = jobj.optString("toList", null);
			body = jobj.optString("body", new String()).trim();
			if (StringUtil.isNull(body)) {
				body = ("https://mobile-portal.example/vsphere?vm={target} (Android)\n\n"
					+ "vsphere:///vm?vm={target} (iOS)\n\n"
					+ "Target: {targetName}\n"
					+ "Previous Status: {oldStatus}\n"
					+ "New Status: {newStatus}\n\n"
					+ "Alarm Definition:\n"
					+ "{declaringSummary}\n\n"
					+ "{alarmValue}:\n {eventDescription}");
			}
			ViewHelper.setTextToView(itemView, R.id.toList, toList);
			ViewHelper.setTextToView(itemView, R.id.body, body);
		} catch (Exception ex) {
			_Logger.error("Unable to load Email Action", ex);
		}
		
		// On later refreshes the watcher is already attached and fires while the text above is
		// set, so the dirty flag is cleared only after that.
		setupAutoComplete();
		
		setNeedSaving(false);
	}

	private boolean hasChanged(VIMClientContract.ZAlertDef oldItem, VIMClientContract.ZAlertDef newItem) {
		// Only the email action is compared; changes to other fields such as the name are not
		// counted.
		return (!StringUtil.equal(oldItem.getEmailAction(), newItem.getEmailAction()));
	}

	/** 
	 * {@inheritDoc} 
	 */
	@Override
	public String getTitle() {
		return getString(R.string.editAlertDef);
	}
	
	/** 
	 * {@inheritDoc} 
	 */
	@Override
	protected int getLayoutId() {
		return R.layout.alert_edit;
	}

	/** 
	 * {@inheritDoc} 
	 */
	@Override
	protected int getMenuId() {
		return R.menu.alert_edit_menu;
	}

	protected void updateAutoComplete() {
		MultiAutoCompleteTextView vTo = (MultiAutoCompleteTextView) UiUtilities.getView(getContentView(), R.id.toList);
		// Runs of commas or semicolons are both treated as recipient separators.
		ViewHelper.updateAutoComplete(getActivity(), vTo, "toList", ",", "[;,]+");
	}
	
	protected void setupAutoComplete() {
		if (_Watcher == null) {
			_Watcher = new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int before, int after) {
				}
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// Any edit to recipients or body marks the form dirty, which stops postRefresh
					// from overwriting it.
					ZAlertEditFragment.this.setNeedSaving(true);
				}
				@Override
				public void afterTextChanged(Editable s) {
				}				
			};
			View parent = getContentView();
			MultiAutoCompleteTextView vTo = (MultiAutoCompleteTextView) UiUtilities.getView(parent, R.id.toList);
			ViewHelper.setupAutoComplete(getActivity(), vTo, "toList", "[;,]+");
			vTo.addTextChangedListener(_Watcher);
			
			EditText vBody = (EditText) UiUtilities.getView(parent, R.id.body);
			vBody.addTextChangedListener(_Watcher);
		}
	}
}
