/*
 * Shows a modal list of quick items anchored to a view and reports the clicked item through
 * QuickListItemClickedListener. A click passes the adapter's item to the listener and then closes
 * the popup. show sets the width and single-choice mode each time the popup opens.
 */
package com.vmware.beacon.ui.viewer;

import android.content.Context;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListPopupWindow;

import com.vmware.beacon.R;
import com.vmware.mobile.share.AnyItem;
import com.vmware.mobile.ui.ItemListAdapter;

import java.util.List;

public class QuickListPopup extends ListPopupWindow {
   private Context _Context;
   private QuickListItemClickedListener _Listener;

   /**
    * Anchors the popup, makes it modal and places any prompt above the list.
    */
   public QuickListPopup(Context context, View vanchor, final ItemListAdapter adapter, QuickListItemClickedListener listener) {
      super(context);
      this._Context = context;
      this._Listener = listener;

      setAnchorView(vanchor);
      setModal(true);
      setPromptPosition(POSITION_PROMPT_ABOVE);

      setOnItemClickListener(new AdapterView.OnItemClickListener() {
         @Override
         public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            if (_Listener != null) {
               AnyItem item = adapter.getItem(position);
               _Listener.onQuickListItemClicked(v, item);
            }
            // The popup closes on every click, whether or not a listener is set.
            dismiss();
         }
      });

      setAdapter(adapter);
   }

   @Override
   public void show() {
      setWidth(_Context.getResources().getDimensionPixelSize(R.dimen.quick_list_popup_width));
      setInputMethodMode(ListPopupWindow.INPUT_METHOD_NOT_NEEDED);
      super.show();
      // getListView() returns null until the popup is shown, so the choice mode is set after
      // super.show().
      getListView().setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
   }

   /**
    * Wraps the list in a QuickListAdapter with the given item layout and returns the popup
    * unshown.
    */
   public static ListPopupWindow createQuickListPopup(Context ctx, View vanchor, int itemLayoutId, List<AnyItem> list,
         QuickListItemClickedListener listener) {
      QuickListAdapter adapter = new QuickListAdapter(ctx, itemLayoutId, list);
      QuickListPopup popup = new QuickListPopup(ctx, vanchor, adapter, listener);
      return popup;
   }

   /**
    * Receives the clicked row's view and its item; QuickGridPopup uses this interface too.
    */
   public interface QuickListItemClickedListener {
      public void onQuickListItemClicked(View view, AnyItem item);
   }

}
