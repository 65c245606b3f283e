/*
 * A screen listing commands. refresh asks getCommandList for items and wraps them in a
 * CommandListAdapter on the first pass; on later passes it swaps the list into the existing
 * adapter, then reports success with postOk. Tapping a row looks up its CommandItem by position
 * and passes it to handleCommand, which subclasses override along with getCommandList. Headers and
 * separators are CommandItem subclasses built disabled, so the adapter draws them with their own
 * layouts and does not treat them as clickable.
 */
package com.vmware.mobile.ui.common;

import android.os.Bundle;
import android.view.View;

import com.vmware.beacon.R;
import com.vmware.mobile.db.DBHelper;
import com.vmware.mobile.helper.ViewHelper;
import com.vmware.mobile.share.AnyItem;
import com.vmware.mobile.share.Logger;
import com.vmware.mobile.ui.ItemListActivity;
import com.vmware.mobile.ui.ItemListAdapter;

import java.util.ArrayList;
import java.util.List;

public class CommandListActivity extends ItemListActivity {
  private static final Logger _Logger = Logger.getLogger(CommandListActivity.class); 
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    // Starts with an empty header text; subclasses can call setHeader with a real title.
    setHeader(new String());
  }
  
  @Override
  protected void setupFolder() {
    String cmdKey = "Cmd" + System.currentTimeMillis();
  }

  protected void setHeader(String title) {
     ViewHelper.setTextToView(this, R.id.folder, title);
  }

  protected List<AnyItem> getCommandList() {
    return new ArrayList<AnyItem>();
  }
  
  @Override
  protected void refresh(DBHelper.RefreshType refreshType) {
    // Rebuilt on every refresh; the base class returns an empty list, which gives an empty screen.
    List<AnyItem> commandList = getCommandList();
    ItemListAdapter listAdapter = getItemListAdapter();
    
    if (listAdapter == null) {
      // No separate header layout is set here, so headers reuse the regular row layout.
      listAdapter = new CommandListAdapter(this, R.layout.command_list_item, commandList);
      setAdapter(listAdapter);
    } else {
      listAdapter.setItemList(commandList);
    }
    postOk();
  }

  /**
   * One row of a command list. Its integer id also serves as the AnyItem id, in string form.
   */
  public static class CommandItem implements AnyItem {
    private int _CommandId;
    private String _Title;
    private String _Tip;
    private int _IconId;
    private boolean _Enabled;
    
    public CommandItem(int id, String title, String tip, int iconId, boolean enabled) {
      this(id, title, tip, iconId);
      
      _Enabled = enabled; 
    }
    
    public CommandItem(int id, String title, String tip, int iconId) {
      _CommandId = id;
      _Title = title;
      _Tip = tip;
      _IconId = iconId;
      _Enabled = true;
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public int compareTo(Object other) {
      String title1 = getTitle();
      String title2 = ((CommandItem)other).getTitle();
      
      return title1.toLowerCase().compareTo(title2.toLowerCase());
    }

    @Override
    public String getId() {
      return String.valueOf(_CommandId);
    }

    public String getTitle() {
      return _Title;
    }

    public void setTitle(String _Title) {
      this._Title = _Title;
    }

    public String getTip() {
      return _Tip;
    }

    public void setTip(String _Tip) {
      this._Tip = _Tip;
    }

    public int getIconId() {
      return _IconId;
    }

    public void setIconId(int _IconId) {
      this._IconId = _IconId;
    }

    public int getCommandId() {
      return _CommandId;
    }

    public void setCommandId(int _CommandId) {
      this._CommandId = _CommandId;
    }

    public boolean isEnabled() {
      return _Enabled;
    }

    public void setEnabled(boolean _enabled) {
      this._Enabled = _enabled;
    }
  }

  /**
   * A divider row with id -1, no title, tip or icon, and disabled so it cannot be selected.
   */
  public static class CommandSeparatorItem extends CommandItem {

    public CommandSeparatorItem() {
      super(-1, null, null, 0, false);
    }
  }
  
  /**
   * A section title row, also with id -1 and disabled. Only the title, and optionally a tip and
   * icon, are shown.
   */
  public static class CommandHeaderItem extends CommandItem {

    public CommandHeaderItem(String title) {
      super(-1, title, null, 0, false);
    }

    public CommandHeaderItem(String title, String tip, int iconId) {
      super(-1, title, tip, iconId, false);
    }
  }

  @Override
  protected int getMenuId() {
    return super.getMenuId();
  }

  @Override
  protected int getLayoutId() {
    return R.layout.command_list;
  }

  @Override
  protected DBHelper.RefreshType checkRefresh() {
    return DBHelper.RefreshType.SMART;
  }
  
  @Override
  public void handleItemClick(android.view.View view, long row, long id) {
    // The row index is cast to int to fetch the item at that list position.
    CommandItem command = (CommandItem) getItem((int) row);
    
    handleCommand(command);
  }

  protected void handleCommand(CommandItem command) {
    // Overridden by subclasses to run the selected command
  }
}
