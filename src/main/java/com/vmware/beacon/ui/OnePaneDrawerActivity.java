/*
 * Wraps whatever layout a subclass sets in a DrawerLayout, with the command menu as a fixed-width
 * drawer on the start edge. Choosing an entry goes through runCommand, which calls the subclass's
 * handleCommand and marks the entry current only when the FragmentController changed. Nearly every
 * OnePaneActivity hook (fragments, back stack, title, refresh, errors, search) is forwarded to the
 * current controller, with a neutral answer while there is none. The current command id is saved
 * with the instance state and replayed on restore before the controller reads its own saved state.
 */
package com.vmware.beacon.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.vmware.beacon.R;
import com.vmware.beacon.ui.menu.DrawerMenuHandler;
import com.vmware.beacon.ui.menu.FragmentController;
import com.vmware.mobile.share.AnyItem;
import com.vmware.mobile.share.Logger;
import com.vmware.mobile.ui.UiUtilities;
import com.vmware.mobile.ui.common.CommandListActivity;
import com.vmware.mobile.ui.common.CommandListAdapter;

import java.util.List;

/**
 * One-pane screen with a drawer menu (layout slide_menu) on its left edge. Each menu command is
 * run by handleCommand, which usually installs a FragmentController for the screen part; the
 * activity's fragment, title, refresh and search work is handed to that controller.
 */
public abstract class OnePaneDrawerActivity extends OnePaneActivity implements DrawerMenuHandler {
	private static Logger _Logger = Logger.getLogger(OnePaneDrawerActivity.class);

	private static final String _KEY_COMMAND_ID = "drawerCommandId";
	/**
	 * Drawer width in dp, turned into pixels in setContentView for the screen's density.
	 */
	private static final int _DRAWER_WIDTH_DP = 280;

	private DrawerLayout _DrawerLayout;
	private View _DrawerView;
	private ListView _DrawerList;
	private CommandListAdapter _DrawerAdapter;
	private FragmentController _FragmentController;
	/**
	 * -1 means no entry is current; this is the value onSaveInstanceState stores and restore
	 * checks for.
	 */
	private int _CurrentCommandId = -1;

	/**
	 * The layout of the screen becomes the main content of a drawer layout whose drawer is the
	 * menu list.
	 */
	@Override
	public void setContentView(int layoutResID) {
		// initFragment reads _DrawerView, so setContentView has to have run before it.
		_DrawerLayout = new DrawerLayout(this);
		// Inflated with the drawer layout as parent but not attached, so the layout's own params
		// are read and then replaced by the match-parent params below.
		View content = getLayoutInflater().inflate(layoutResID, _DrawerLayout, false);
		_DrawerLayout.addView(content, new DrawerLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		_DrawerView = getLayoutInflater().inflate(R.layout.slide_menu, _DrawerLayout, false);
		// At a density of 2.0, 280 dp becomes 560 px.
		int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, _DRAWER_WIDTH_DP,
				getResources().getDisplayMetrics());
		// Gravity.START makes this child the drawer; the content view was added first because
		// DrawerLayout treats its first child as the main content.
		_DrawerLayout.addView(_DrawerView, new DrawerLayout.LayoutParams(width,
				ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START));
		// Opening or closing the drawer rebuilds the options menu, so onPrepareOptionsMenu can
		// adapt the action items to the drawer state.
		_DrawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
			@Override
			public void onDrawerOpened(View drawerView) {
				invalidateOptionsMenu();
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				invalidateOptionsMenu();
			}
		});
		super.setContentView(_DrawerLayout);
	}

	@Override
	protected void initFragment(Bundle savedInstanceState) {
		super.initFragment(savedInstanceState);

		_DrawerList = UiUtilities.getView(_DrawerView, R.id.itemList);
		// Single choice keeps one entry highlighted; setCurrentCommandId moves that highlight.
		_DrawerList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		_DrawerAdapter = new CommandListAdapter(this, R.layout.command_list_item, getCommandList());
		_DrawerAdapter.setHeaderLayoutId(R.layout.menu_list_header_item);
		_DrawerList.setAdapter(_DrawerAdapter);
		_DrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				_DrawerLayout.closeDrawer(_DrawerView);
				selectItem(position);
			}
		});

		if (savedInstanceState == null) {
			// A fresh start runs the subclass's initial entry as if it had been clicked, which
			// creates its fragments.
			selectItem(getInitPosition());
		} else {
			// The fragments come back by themselves; only their controller is made again.
			int cmdId = savedInstanceState.getInt(_KEY_COMMAND_ID, -1);
			if (cmdId >= 0) {
				// With newFrag false, handleCommand rebuilds only the controller; the controller
				// then reads its own saved state and the entry is checked again.
				handleCommand(createCommandItem(cmdId), false);
				if (_FragmentController != null) {
					_FragmentController.initFragment(savedInstanceState);
				}
				setCurrentCommandId(cmdId);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Titles and entries depend on the login and debug state, which other screens change.
		if (_DrawerAdapter != null) {
			_DrawerAdapter.setItemList(getCommandList());
			_DrawerAdapter.notifyDataSetChanged();
			// Re-marks the current entry, since the rebuilt list may place it at another position
			// or drop it.
			setCurrentCommandId(_CurrentCommandId);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Written before the controller's own state, into the same bundle that initFragment reads
		// back on restore.
		outState.putInt(_KEY_COMMAND_ID, _CurrentCommandId);
		if (_FragmentController != null) {
			_FragmentController.onSaveInstanceState(outState);
		}
	}

	// //////////////////////////////////////////////////////////////
	// Menu commands
	// //////////////////////////////////////////////////////////////

	/**
	 * Position in the command list of the entry selected when the screen starts.
	 */
	protected abstract int getInitPosition();

	protected abstract List<AnyItem> getCommandList();

	protected abstract CommandListActivity.CommandItem createCommandItem(int cmdId);

	/**
	 * Runs a menu command; newFrag is false when the fragments are restored by the system and
	 * must not be created again.
	 */
	protected abstract void handleCommand(CommandListActivity.CommandItem cmd, boolean newFrag);

	protected abstract FragmentController createFragmentController(MainMenu menu);

	/**
	 * DrawerMenuHandler: menuIdx is the command id (the MainMenu ordinal).
	 */
	@Override
	public void selectMenu(int menuIdx) {
		selectItemByCommand(menuIdx);
	}

	/**
	 * Runs the command with the given id, as if its drawer entry had been chosen.
	 */
	public void selectItemByCommand(int cmdId) {
		// A command absent from the current list still runs through runCommand;
		// setCurrentCommandId then finds no position for it and clears the checked entry.
		int pos = findPosition(cmdId);
		if (pos >= 0) {
			selectItem(pos);
		} else {
			runCommand(createCommandItem(cmdId));
		}
	}

	private void selectItem(int position) {
		// A position outside the adapter, whether from getInitPosition or a click, does nothing.
		if (position < 0 || position >= _DrawerAdapter.getCount()) {
			return;
		}
		AnyItem item = _DrawerAdapter.getItem(position);
		// Headers carry the command id -1 and do nothing.
		if (item instanceof CommandListActivity.CommandItem
				&& ((CommandListActivity.CommandItem) item).getCommandId() >= 0) {
			runCommand((CommandListActivity.CommandItem) item);
		} else {
			// A click on a header would otherwise stay checked in single-choice mode; this moves
			// the check back to the current entry.
			setCurrentCommandId(_CurrentCommandId);
		}
	}

	private void runCommand(CommandListActivity.CommandItem cmd) {
		_Logger.infoCat("----Drawer command=" + cmd.getCommandId());
		FragmentController previous = _FragmentController;
		handleCommand(cmd, true);
		// A command that opens another screen (settings, debug) leaves the current entry selected.
		if (_FragmentController != previous) {
			setCurrentCommandId(cmd.getCommandId());
		} else {
			setCurrentCommandId(_CurrentCommandId);
		}
		// The adapter, the action bar and the options menu are refreshed after every command,
		// whether or not the controller changed.
		_DrawerAdapter.notifyDataSetChanged();
		refreshActionBar();
		invalidateOptionsMenu();
	}

	/**
	 * Marks the drawer entry of the given command as the current one.
	 */
	public void setCurrentCommandId(int cmdId) {
		_CurrentCommandId = cmdId;
		if (_DrawerList != null) {
			// With no match, clearChoices removes any check, e.g. for -1 when nothing has been
			// selected yet.
			int pos = findPosition(cmdId);
			if (pos >= 0) {
				_DrawerList.setItemChecked(pos, true);
			} else {
				_DrawerList.clearChoices();
			}
		}
	}

	/**
	 * Scans in list order; headers and other non-command items never match. Returns -1 while the
	 * adapter is not built yet.
	 */
	private int findPosition(int cmdId) {
		if (_DrawerAdapter != null) {
			for (int i = 0; i < _DrawerAdapter.getCount(); i++) {
				AnyItem item = _DrawerAdapter.getItem(i);
				if (item instanceof CommandListActivity.CommandItem
						&& ((CommandListActivity.CommandItem) item).getCommandId() == cmdId) {
					return i;
				}
			}
		}
		return -1;
	}

	public FragmentController getFragmentController() {
		return _FragmentController;
	}

	public void setFragmentController(FragmentController controller) {
		// runCommand detects a new controller by reference, so setting the same object again
		// counts as no change.
		_FragmentController = controller;
		refreshActionBar();
		invalidateOptionsMenu();
	}

	private boolean isDrawerOpen() {
		// False until setContentView has built the layout.
		return _DrawerLayout != null && _DrawerLayout.isDrawerOpen(_DrawerView);
	}

	// //////////////////////////////////////////////////////////////
	// Home, back and options menu
	// //////////////////////////////////////////////////////////////

	@Override
	protected boolean isShowHomeUp() {
		return true;
	}

	/**
	 * Home opens or closes the drawer while the controller's screen allows it; otherwise it acts
	 * as back.
	 */
	@Override
	public boolean onHome() {
		boolean handled = false;
		if (isDrawerOpen()) {
			_DrawerLayout.closeDrawer(_DrawerView);
			handled = true;
		} else if (_FragmentController == null || _FragmentController.canShowHomeMenu()) {
			_DrawerLayout.openDrawer(_DrawerView);
			handled = true;
		}
		return handled;
	}

	@Override
	public boolean onBackKey(boolean isSystemBackKey) {
		// An open drawer takes the back key and closes; back reaches the base class's back-stack
		// handling only while the drawer is closed.
		if (isDrawerOpen()) {
			_DrawerLayout.closeDrawer(_DrawerView);
			return true;
		}
		return super.onBackKey(isSystemBackKey);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (_FragmentController != null) {
			// The controller learns whether the drawer is open, so it can adjust the action items
			// before the base class prepares the rest.
			_FragmentController.onPrepareOptionsMenu(menu, isDrawerOpen());
		}
		return super.onPrepareOptionsMenu(menu);
	}

	// //////////////////////////////////////////////////////////////
	// OnePaneActivity work handed to the FragmentController
	// //////////////////////////////////////////////////////////////

	@Override
	protected Fragment getInstalledFragment() {
		// This forward and those below answer null, false or nothing while no controller is set,
		// until a command installs one.
		return _FragmentController != null ? _FragmentController.getInstalledFragment() : null;
	}

	@Override
	protected void initData() {
		if (_FragmentController != null) {
			_FragmentController.initData();
		}
	}

	@Override
	public void hardRefresh() {
		if (_FragmentController != null) {
			_FragmentController.hardRefresh();
		}
	}

	@Override
	protected boolean shouldRemoveInstalled(Fragment installed) {
		return _FragmentController != null && _FragmentController.shouldRemoveInstalled(installed);
	}

	@Override
	protected boolean shouldPopFromBackStack(boolean isSystemBackKey) {
		return _FragmentController != null && _FragmentController.shouldPopFromBackStack(isSystemBackKey);
	}

	@Override
	protected void popFromBackStack() {
		if (_FragmentController != null) {
			_FragmentController.popFromBackStack();
		}
	}

	@Override
	protected boolean showDefaultFragment(Fragment current, boolean isSystemBackKey) {
		return _FragmentController != null
				&& _FragmentController.showDefaultFragment(current, isSystemBackKey);
	}

	@Override
	public String getHeaderTitle() {
		// Falls back to the app title while no command has installed a controller.
		return _FragmentController != null ? _FragmentController.getHeaderTitle() : getString(R.string.app_title);
	}

	@Override
	public void onInstallFragment(Fragment fragment) {
		if (_FragmentController != null) {
			// The controller hears of the install before the base class does; uninstall follows
			// the same order.
			_FragmentController.onInstallFragment(fragment);
		}
		super.onInstallFragment(fragment);
	}

	@Override
	public void onUninstallFragment(Fragment fragment) {
		if (_FragmentController != null) {
			_FragmentController.onUninstallFragment(fragment);
		}
		super.onUninstallFragment(fragment);
	}

	@Override
	public boolean isRefreshEnabled() {
		// Refresh is always offered; whether one is running is left to the controller.
		return true;
	}

	@Override
	public boolean isRefreshInProgress() {
		return _FragmentController != null && _FragmentController.isRefreshInProgress();
	}

	@Override
	protected boolean listenForController() {
		return true;
	}

	@Override
	protected boolean handleError(Exception result, long accountId, long categoryId, long itemId,
			int progress) {
		// The controller gets the first look at an error (items gone from the server).
		if (result != null && _FragmentController != null && _FragmentController.handleError(result)) {
			return true;
		}
		return super.handleError(result, accountId, categoryId, itemId, progress);
	}

	@Override
	public void reportCloudSync(long filterId, int percent) {
		if (_FragmentController != null) {
			_FragmentController.reportCloudSync(filterId, percent);
		}
	}

	@Override
	public void onStatusChanged(long filterId, long itemId) {
		if (_FragmentController != null) {
			// filterId and itemId are ignored; the controller only learns the new refresh state,
			// taken from isRefreshInProgress.
			_FragmentController.onRefreshStatusChanged(isRefreshInProgress());
		}
	}

	@Override
	public void onFilterSelected(long accountId, long filterId) {
		if (_FragmentController != null) {
			_FragmentController.onFilterSelected(accountId, filterId);
		}
	}

	@Override
	public int getTitleMode() {
		// Falls back to the base class's title mode, and below to its filter id, while no
		// controller is set.
		return _FragmentController != null ? _FragmentController.getTitleMode() : super.getTitleMode();
	}

	@Override
	public long getFilterId() {
		return _FragmentController != null ? _FragmentController.getFilterId() : super.getFilterId();
	}

	@Override
	protected void onSearchSubmit(String queryTerm) {
		if (_FragmentController != null) {
			// Search text goes only to the controller; with none set, it is dropped.
			_FragmentController.onSearchSubmit(queryTerm);
		}
	}

	@Override
	protected void onSearchChange(String queryTerm) {
		if (_FragmentController != null) {
			_FragmentController.onSearchChange(queryTerm);
		}
	}
}
