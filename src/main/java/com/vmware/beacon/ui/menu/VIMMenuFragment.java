/*
 * Drawer menu shown as a command list: a header row followed by one row for each MainMenu value
 * that VIMClientDrawerActivity.skipMenuItem does not filter out. Each row's command id is the
 * MainMenu ordinal, and handleCommand turns it back into the enum value for the callback. The
 * callback field starts as, and falls back to, a no-op instance, so getCallback never yields null.
 */
package com.vmware.beacon.ui.menu;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vmware.beacon.R;
import com.vmware.beacon.ui.MainMenu;
import com.vmware.beacon.ui.VIMClientDrawerActivity;
import com.vmware.mobile.helper.GlobalHelper;
import com.vmware.mobile.helper.ViewHelper;
import com.vmware.mobile.share.AnyItem;
import com.vmware.mobile.share.Logger;
import com.vmware.mobile.ui.common.CommandListActivity;
import com.vmware.mobile.ui.common.CommandListFragment;

import java.util.ArrayList;
import java.util.List;

public class VIMMenuFragment extends CommandListFragment {
  private static Logger _Logger = new Logger(VIMMenuFragment.class);

  /**
   * Starts as the shared no-op instance so handleCommand can call it before setCallback runs.
   */
  private Callback _Callback = EmptyCallback.INSTANCE;

  private DialogInterface.OnClickListener _ConfirmDlgListener =
      new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dlg, int buttonId) {
          if (buttonId == DialogInterface.BUTTON_POSITIVE) {
            getActivity();
          }
        }
      };

  public static VIMMenuFragment newInstance() {
    VIMMenuFragment frag = new VIMMenuFragment();
    return frag;
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = super.onCreateView(inflater, container, savedInstanceState);

    return view;
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  protected List<AnyItem> getCommandList() {
    List<AnyItem> list = new ArrayList<AnyItem>();
    MainMenu[] menus = MainMenu.values();

    String offline;
    // When offline mode is enabled, a marker character is appended to the header title.
    if (GlobalHelper.isOfflineEnabled()) {
      offline = " \u2605";
    } else {
      offline = new String();
    }
    list.add(new CommandListActivity.CommandHeaderItem(getString(R.string.vsphere) + offline,
        getString(R.string.watchlist), -1));
    for (MainMenu menu : menus) {
      if (!VIMClientDrawerActivity.skipMenuItem(getActivity(), menu)) {
        // The ordinal is the command id, so items hidden by skipMenuItem do not shift the ids of
        // the items that remain.
        list.add(new CommandListActivity.CommandItem(menu.ordinal(), getString(menu.getTitleId()), null,
            menu.getIconId()));
      }
    }

    return list;
  }

  @Override
  protected void handleCommand(CommandListActivity.CommandItem cmd) {
    try {
      // Reverses the ordinal id from getCommandList. An id out of range, or any exception the
      // callback throws, is logged and shown to the user in an error dialog.
      MainMenu menu = MainMenu.values()[cmd.getCommandId()];
      getCallback().onMenuClicked(menu);
    } catch (Exception ex) {
      _Logger.error(ex.getMessage(), ex);
      ViewHelper.showErrorDialog(getActivity(), ex.getMessage());
    }
  }

  @Override
  protected int getLayoutId() {
    return R.layout.slide_menu;
  }

  @Override
  protected int getListItemLayoutId() {
    return R.layout.command_list_item;
  }

  public void setCallback(Callback callback) {
    // Passing null restores the no-op callback, which keeps the non-null rule that handleCommand
    // relies on.
    _Callback = (callback == null) ? EmptyCallback.INSTANCE : callback;
  }

  private static final class EmptyCallback implements Callback {
    public static final Callback INSTANCE = new EmptyCallback();

    @Override
    public boolean onMenuClicked(MainMenu menu) {
      // Reports the click as unhandled.
      return false;
    }
  }

  public static interface Callback {
    public boolean onMenuClicked(MainMenu menu);
  }

  public Callback getCallback() {
    return _Callback;
  }
}
