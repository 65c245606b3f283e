/*
 * Shows a modal grid of quick items anchored to a view and uses the same listener interface as
 * QuickListPopup. A click hands the adapter's item to the listener and then closes the popup. show
 * applies the size, grid layout and selector each time the popup opens.
 */
package com.vmware.beacon.ui.viewer;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListPopupWindow;

import com.vmware.beacon.R;
import com.vmware.mobile.share.AnyItem;
import com.vmware.mobile.ui.ItemListAdapter;

import java.util.List;

public class QuickGridPopup extends GridPopupWindow {
   private Context _Context;
   private QuickListPopup.QuickListItemClickedListener _Listener;

   /**
    * Anchors the popup, makes it modal and places any prompt above the items.
    */
   public QuickGridPopup(Context context, View vanchor, final ItemListAdapter adapter,
         QuickListPopup.QuickListItemClickedListener listener) {
      super(context);
      this._Context = context;
      this._Listener = listener;

      setAnchorView(vanchor);
      setModal(true);
      setPromptPosition(ListPopupWindow.POSITION_PROMPT_ABOVE);

      setOnItemClickListener(new AdapterView.OnItemClickListener() {
         @Override
         public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            if (_Listener != null) {
               AnyItem item = adapter.getItem(position);
               _Listener.onQuickListItemClicked(v, item);
            }
            // The popup closes on every click, even when no listener is set.
            dismiss();
         }
      });

      setAdapter(adapter);
   }

   @Override
   public void show() {
      // Width and height are set before super.show(), so the window opens at that size.
      setWidth(_Context.getResources().getDimensionPixelSize(R.dimen.quick_list_popup_width));
      setHeight(_Context.getResources().getDimensionPixelSize(R.dimen.quick_grid_popup_height));
      setInputMethodMode(ListPopupWindow.INPUT_METHOD_NOT_NEEDED);
      super.show();
      GridView vGrid = getGridView();
      vGrid.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
      // With AUTO_FIT and STRETCH_COLUMN_WIDTH, the grid fits as many columns of this width as the
      // popup allows and stretches them to fill it. For example, a 300px popup with 100px columns
      // shows 3 columns.
      vGrid.setColumnWidth(_Context.getResources().getDimensionPixelSize(R.dimen.quick_grid_popup_column_width));
      vGrid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
      vGrid.setNumColumns(GridView.AUTO_FIT);
      Resources res = _Context.getResources();
      Drawable selector = res.getDrawable(R.drawable.list_selector_holo_light);
      vGrid.setSelector(selector);
   }

   /**
    * Builds a QuickListAdapter over the list with the given item layout and returns the popup
    * unshown; the caller has to call show().
    */
   public static GridPopupWindow createQuickGridPopup(Context ctx, View vanchor, int itemLayoutId, List<AnyItem> list,
         QuickListPopup.QuickListItemClickedListener listener) {
      QuickListAdapter adapter = new QuickListAdapter(ctx, itemLayoutId, list);
      QuickGridPopup popup = new QuickGridPopup(ctx, vanchor, adapter, listener);
      return popup;
   }

}
