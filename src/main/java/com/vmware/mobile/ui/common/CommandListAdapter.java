/*
 * Builds rows for command lists, choosing among three layouts by item kind: separator, header or
 * regular item. getItemViewType and getViewTypeCount tell the list the kind of each position, so
 * any recycled view handed back to getView matches the item's kind. Enabled state combines each
 * item's own flag with an adapter-wide flag. That combined state decides both clickability and
 * whether titles are grayed out.
 */
package com.vmware.mobile.ui.common;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.vmware.beacon.R;
import com.vmware.mobile.helper.ViewHelper;
import com.vmware.mobile.share.AnyItem;
import com.vmware.mobile.share.base.StringUtil;
import com.vmware.mobile.ui.ItemListAdapter;
import com.vmware.mobile.ui.UiUtilities;

import java.util.List;

public class CommandListAdapter extends ItemListAdapter {
  private static final int _TYPE_HEADER = 0;
  private static final int _TYPE_CMD = 1;
  private static final int _TYPE_SEPARATOR = 2;
  /**
   * Counts the three types numbered 0 to 2, so it doubles as the result of getViewTypeCount.
   */
  private static final int _TYPE_LAST  = 3;
  
  private boolean _Enabled = true;
  private int _HeaderLayoutId;
  private ColorStateList _TitleColorSaved;
  private ColorStateList _TitleColorDisabled;

  public CommandListAdapter(Context context, int textViewResourceId, List<AnyItem> objects) {
    super(context, textViewResourceId, objects);

    // The header layout defaults to the regular item layout until setHeaderLayoutId replaces it.
    _HeaderLayoutId = textViewResourceId;
  }

  @Override
  public View getView(int position, View view, ViewGroup viewGroup) {
    CommandListActivity.CommandItem command = (CommandListActivity.CommandItem) getItem(position);
    boolean header = command instanceof CommandListActivity.CommandHeaderItem;
    
    // A view is inflated only when none is recycled. Matching view types keep a recycled view's
    // layout in line with the item.
    if (view == null) {
      if (command instanceof CommandListActivity.CommandSeparatorItem) {
        view = getInflator().inflate(R.layout.command_separator_item, null);
      } else {
        view = getInflator().inflate(header ? getHeaderLayoutId() : getListItemLayoutId(), null);
      }
    }

    // Separators get no text, icon or tag binding.
    if (!(command instanceof CommandListActivity.CommandSeparatorItem)) {
      TextView tvTitle = (TextView) UiUtilities.getView(view, R.id.title);
      
      // The first regular row caches its theme title colors as the enabled colors, plus gray_text
      // as the disabled ones. Headers keep whatever color their own layout gives.
      if (!header && (_TitleColorSaved == null)) {
        _TitleColorSaved = tvTitle.getTextColors();
        
        _TitleColorDisabled = getContext().getResources().getColorStateList(R.color.gray_text);
      }
      tvTitle.setText(command.getTitle());
        
      if (!header) {
         tvTitle.setTextColor(command.isEnabled() && isEnabled()? _TitleColorSaved : _TitleColorDisabled);
      }
        
      String tip = command.getTip();
        
      ViewHelper.setTextToView(view, R.id.tip, tip);
      ViewHelper.gone(view, R.id.tip, StringUtil.isNull(tip));

      int iconId = command.getIconId();
          
      ImageView image = (ImageView) view.findViewById(R.id.image);

      if (image != null) {
        // A non-positive icon id hides the image but keeps its space, so titles stay aligned
        // across rows.
        if (iconId > 0) {
          image.setImageResource(command.getIconId());
          image.setVisibility(View.VISIBLE);
        } else {
          image.setVisibility(View.INVISIBLE);
        }
      }
      // The tag lets code holding only the view get back its command.
      view.setTag(command);
    }
    return view;
  }

  @Override
  public int getViewTypeCount() {
    return _TYPE_LAST;
  }

  @Override
  public int getItemViewType(int position) {
    CommandListActivity.CommandItem command = (CommandListActivity.CommandItem) getItem(position);

    return command instanceof CommandListActivity.CommandHeaderItem ? _TYPE_HEADER : 
           command instanceof CommandListActivity.CommandSeparatorItem ? _TYPE_SEPARATOR : _TYPE_CMD;
  }

  @Override
  public boolean isEnabled(int position) {
    CommandListActivity.CommandItem command = (CommandListActivity.CommandItem) getItem(position);
    
    // Headers and separators are built disabled, so this is false for them whatever the
    // adapter-wide flag is.
    return command.isEnabled() && isEnabled();
  }

  public int getHeaderLayoutId() {
    return _HeaderLayoutId;
  }

  public void setHeaderLayoutId(int _HeaderLayoutId) {
    this._HeaderLayoutId = _HeaderLayoutId;
  }

  public boolean isEnabled() {
    return _Enabled;
  }

  /**
   * Only stores the flag; visible rows show the change once they are rebound.
   */
  public void setEnabled(boolean _Enabled) {
    this._Enabled = _Enabled;
  }
}
