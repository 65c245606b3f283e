/*
 * The fragment form of the command list. backgroundRefresh gathers items from getCommandList.
 * postRefresh takes that list and creates a CommandListAdapter with a dedicated menu header layout
 * on first use, or replaces the items afterwards, then calls postOk. A row click fetches the
 * CommandItem at that position and hands it to handleCommand, which subclasses override along with
 * getCommandList. The lifecycle overrides only delegate to the superclass.
 */
package com.vmware.mobile.ui.common;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vmware.beacon.R;
import com.vmware.beacon.ui.ItemListFragment;
import com.vmware.mobile.db.DBHelper;
import com.vmware.mobile.share.AnyItem;

import java.util.ArrayList;
import java.util.List;

public class CommandListFragment extends ItemListFragment {
  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    return super.onCreateView(inflater, container, savedInstanceState);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  protected void postRefresh(Object dataSet) {
    // Unchecked cast: the data set must be a List of CommandItems, since getView and click
    // handling cast each element.
    List<AnyItem> commandList = (List<AnyItem>) dataSet;
    CommandListAdapter listAdapter = (CommandListAdapter) getItemListAdapter();
    
    if (listAdapter == null) {
      listAdapter = new CommandListAdapter(getActivity(), getListItemLayoutId(), commandList);
      
      // Unlike the activity, headers here get their own layout instead of the row layout.
      listAdapter.setHeaderLayoutId(R.layout.menu_list_header_item);
      
      setAdapter(listAdapter);
    } else {
      listAdapter.setItemList(commandList);
    }
    postOk();
  }

  @Override
  protected Object backgroundRefresh(DBHelper.RefreshType refreshType) throws Exception {
    // Empty by default; subclasses supply the commands.
    List<AnyItem> result = getCommandList();
    
    return result;
  }

  protected List<AnyItem> getCommandList() {
    return new ArrayList<AnyItem>();
  }
  
  @Override
  protected DBHelper.RefreshType checkRefresh() {
    return DBHelper.RefreshType.SMART;
  }
  
  @Override
  public void handleItemClick(android.view.View view, int row) {
    CommandListActivity.CommandItem command = (CommandListActivity.CommandItem) getItem((int) row);
    
    handleCommand(command);
  }

  protected void handleCommand(CommandListActivity.CommandItem command) {
    // Overridden by subclasses to run the selected command
  }

  @Override
  protected int getMenuId() {
    return super.getMenuId();
  }

  
  @Override
  protected int getLayoutId() {
    return R.layout.command_list;
  }
  
  /**
   * Read once, when the adapter is first created, so overriding it changes the row layout.
   */
  protected int getListItemLayoutId() {
    return R.layout.command_list_item;
  }
}
