/*
 * RelativeLayout carrying one extra value, the id of the item it shows, so code holding only the
 * view can find its item; -1 until setItemId is called.
 */
package com.vmware.mobile.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Root of a list row: lays its children out like a RelativeLayout (a sliding command pane can sit
 * over the content) and remembers the id of the item it shows.
 */
public class ListItemView extends RelativeLayout {
  private long _ItemId = -1;

  public ListItemView(Context context) {
    super(context);
  }

  public ListItemView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public long getItemId() {
    return _ItemId;
  }

  public void setItemId(long itemId) {
    _ItemId = itemId;
  }
}
