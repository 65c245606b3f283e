/*
 * Adapts a list of QuickListItem rows for the quick popups, where a row is a plain item, a header
 * or a separator. getView inflates the header layout for headers and the given item layout for
 * everything else. It then fills in the title, tip, icon and checked background, or for a
 * separator hides all but the separator view. getItemViewType keeps recycled views matched to
 * their layout, and isEnabled makes rows with a negative command id unclickable.
 */
package com.vmware.beacon.ui.viewer;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.vmware.beacon.R;
import com.vmware.mobile.helper.ViewHelper;
import com.vmware.mobile.share.AnyItem;
import com.vmware.mobile.share.base.StringUtil;
import com.vmware.mobile.ui.ItemListAdapter;

import java.util.ArrayList;
import java.util.List;

public class QuickListAdapter extends ItemListAdapter {
   /**
    * Each view type must stay below getViewTypeCount, which returns _TYPE_LAST.
    */
   private final int _TYPE_ITEM = 0;
   private final int _TYPE_HEADER = 1;
   private final int _TYPE_SEPARATOR = 2;
   private final int _TYPE_LAST = 3;

   public QuickListAdapter(Context context, int textViewResourceId, List<AnyItem> objects) {
      super(context, textViewResourceId, objects);
   }

   @Override
   public View getView(int position, View convertView, ViewGroup parent) {
      View v = convertView;
      // Every item must be a QuickListItem, or this cast fails.
      QuickListItem item = (QuickListItem) getItem(position);
      // A recycled convertView has the same view type as this row, so it already has the right
      // layout.
      if (v == null) {
         if (item instanceof QuickListHeaderItem) {
            v = getInflator().inflate(R.layout.quick_list_header_item, null);
         }
         else {
            v = getInflator().inflate(getListItemLayoutId(), null);
         }
      }
      // Separators reuse the item layout with image, title and tip hidden and only the separator
      // view shown.
      if (item instanceof QuickListSeparator) {
         ViewHelper.gone(v, R.id.image, true);
         ViewHelper.gone(v, R.id.title, true);
         ViewHelper.gone(v, R.id.tip, true);
         ViewHelper.gone(v, R.id.separator, false);
      }
      else {
         ViewHelper.gone(v, R.id.separator, true);

         ViewHelper.setTextToView(v, R.id.title, (item).getTitle());
         String tip;

         tip = item.getTip();
         ViewHelper.setTextToView(v, R.id.tip, tip);

         // The tip view is hidden when StringUtil.isNull(tip) is true, so the row shows only its
         // title.
         boolean tipIsEmpty = StringUtil.isNull(tip);
         ViewHelper.gone(v, R.id.tip, tipIsEmpty);

         // fixHeight is called only for rows after the first whose tip is hidden.
         if (tipIsEmpty && (position > 0)) {
            fixHeight(parent, v, position);
         }

         int iconId = item.getIconId();
         ImageView image = (ImageView) v.findViewById(R.id.image);
         // Only a positive icon id is shown. Separators use -1 and createList items use 0, so
         // neither shows an icon.
         if (iconId > 0) {
            image.setImageResource(item.getIconId());
            image.setVisibility(View.VISIBLE);
         }
         else {
            image.setVisibility(View.GONE);
         }
         // Unchecked rows have their background cleared, so a recycled view does not keep an
         // earlier row's checked color.
         if (item.isChecked()) {
            v.setBackgroundColor(getContext().getResources().getColor(R.color.darkDarkGrey));
         }
         else {
            v.setBackgroundDrawable(null);
         }
         v.setTag(item);
      }
      return v;
   }

   /**
    * Empty here; a subclass can override it to adjust the height of a row without a tip.
    */
   protected void fixHeight(ViewGroup parent, View v, int position) {
   }

   /**
    * Pairs commands[i] with ids[i] for each command, with no tip and icon 0, so ids needs at least
    * as many entries as commands. For example, {"Start","Stop"} with {10,11} gives two items with
    * command ids 10 and 11.
    */
   public static List<AnyItem> createList(String[] commands, int[] ids) {
      List<AnyItem> list = new ArrayList<AnyItem>();
      int n = commands.length;
      for (int i = 0; i < n; i++) {
         QuickListItem item = new QuickListItem(ids[i], commands[i], null, 0);
         list.add(item);
      }
      return list;
   }

   /**
    * Three view types, 0 to 2, one for each _TYPE_ constant below _TYPE_LAST.
    */
   @Override
   public int getViewTypeCount() {
      return _TYPE_LAST;
   }

   /**
    * Separators are checked first. Both separators and headers extend QuickListItem, and anything
    * else counts as a plain item.
    */
   @Override
   public int getItemViewType(int position) {
      AnyItem item = getItem(position);
      if (item instanceof QuickListSeparator) {
         return _TYPE_SEPARATOR;
      }
      if (item instanceof QuickListHeaderItem) {
         return _TYPE_HEADER;
      }
      return _TYPE_ITEM;
   }

   /**
    * Headers and separators are built with command id -1, so they cannot be clicked, and neither
    * can any item with a negative id.
    */
   @Override
   public boolean isEnabled(int position) {
      QuickListItem item = (QuickListItem) getItem(position);
      return (item.getInternalId() >= 0);
   }

   /**
    * A header row has command id -1, so it is disabled, and it is inflated from
    * quick_list_header_item.
    */
   public static class QuickListHeaderItem extends QuickListItem {

      public QuickListHeaderItem(String title, int iconId) {
         super(-1, title, null, iconId);
      }

   }

   /**
    * A separator row has command id -1 and icon -1, with no title or tip.
    */
   public static class QuickListSeparator extends QuickListItem {

      public QuickListSeparator() {
         super(-1, null, null, -1);
      }
   }


   /**
    * Row data for the quick lists. The command id serves both as the AnyItem id, as a string, and
    * as the internal id that isEnabled checks.
    */
   public static class QuickListItem implements AnyItem {
      private int _CommandId;
      private String _Title;
      private String _Tip;
      private int _IconId;
      private boolean _Checked;
      private Object _Data;

      public QuickListItem(int commandId, String title, String tip, int iconId) {
         this._CommandId = commandId;
         this._Title = title;
         this._Tip = tip;
         this._IconId = iconId;
      }

      public QuickListItem(int commandId, String title, String tip, int iconId, boolean checked, Object data) {
         this(commandId, title, tip, iconId);
         this._Checked = checked;
         this._Data = data;
      }

      /**
       * Orders items by title, ignoring case. Both items need non-null titles, and the argument
       * must be a QuickListItem.
       */
      @Override
      public int compareTo(Object another) {
         String title1 = getTitle();
         String title2 = ((QuickListItem) another).getTitle();
         return title1.toLowerCase().compareTo(title2.toLowerCase());
      }

      @Override
      public String getId() {
         return String.valueOf(_CommandId);
      }

      public String getTitle() {
         return _Title;
      }

      public void setTitle(String title) {
         this._Title = title;
      }

      public String getTip() {
         return this._Tip;
      }

      public void setTip(String tip) {
         this._Tip = tip;
      }

      public int getIconId() {
         return _IconId;
      }

      public void setIconId(int iconId) {
         this._IconId = iconId;
      }

      public int getCommandId() {
         return _CommandId;
      }

      public void setCommandId(int commandId) {
         this._CommandId = commandId;
      }

      public long getInternalId() {
         return _CommandId;
      }

      public boolean isChecked() {
         return _Checked;
      }

      public void setChecked(boolean checked) {
         this._Checked = checked;
      }

      public Object getData() {
         return _Data;
      }

      public void setData(Object data) {
         this._Data = data;
      }

   }

}
