/*
 * Turns a cursor of entities into a list that has a header row before each group, where each group
 * can collapse to its header. Group sizes and names come from two parallel arrays in the cursor's
 * extras, in cursor order. getRealPosition walks these arrays to map a list position to either a
 * header or a cursor row, and getView, getItem, getItemViewType and isEnabled all go through that
 * mapping. Collapse state is kept in a static map keyed by raw group name, so every instance
 * shares it and it outlives cursor changes. Toggling a group calls notifyDataSetChanged, which
 * makes the list ask again for its count and positions.
 */
package com.vmware.beacon.ui.entity;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.vmware.beacon.R;
import com.vmware.beacon.model.MOType;
import com.vmware.mobile.helper.ViewHelper;
import com.vmware.mobile.share.Logger;
import com.vmware.mobile.share.base.StringUtil;
import com.vmware.mobile.ui.UiUtilities;

import java.util.HashMap;
import java.util.Map;

public class ZGroupEntityCursorAdapter extends ZEntityCursorAdapter {


    /**
     * View type numbers: 0 for headers and 1 for entity rows. _TYPE_LAST is the first number after
     * both, and it is also the count that getViewTypeCount returns.
     */
    private static final int _TYPE_HEADER = 0;
    private static final int _TYPE_ENTITY = 1;
    protected static final int _TYPE_LAST = _TYPE_ENTITY+1;

    /**
     * When this is "itemType" (case-insensitive), headers show MOType display names, the group
     * icon is hidden and collapsing is disabled.
     */
    private String _GroupColumn;
    private boolean _Collapsible;
    private LayoutInflater _Inflater;

    private static Logger _Logger = Logger.getLogger(ZGroupEntityCursorAdapter.class);

    /**
     * Result of mapping one list position. A _CursorPos of -1 marks a header row. _GroupPos is set
     * only for headers, and the group count and name are filled in for headers and for items found
     * inside an expanded group.
     */
    private static class ItemPos {
        private int _GroupPos = -1;
        private int _CursorPos = -1;
        private int _GroupCount;
        private String _GroupName;
    }

    /**
     * Static, so the collapse state of a group name is shared by all adapter instances and
     * survives new cursors; a missing entry means the group is expanded.
     */
    private static Map<String, Boolean> _CollapsedMap = new HashMap<String, Boolean>();

    public ZGroupEntityCursorAdapter(Context ctx, int resource, Handler handler, long targetFilterId, String groupColumn) {
        super(ctx, resource, handler, targetFilterId);

        _GroupColumn = groupColumn;
        // Grouping by item type is never collapsible, so isGroupCollapsed ignores any entry the
        // shared map holds for those names.
        _Collapsible = !_GroupColumn.equalsIgnoreCase("itemType");

        _Inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }



    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // Any failure while building a row is logged, and null is returned in place of a view.
      try {
          View v;

          ItemPos itemPos = getRealPosition(position);
          // A negative cursor position means the row is a group header. Headers are inflated fresh
          // each time and never take convertView, because they have their own view type.
          if (itemPos._CursorPos < 0) {
              Context ctx = getContext();

              //header
              v = _Inflater.inflate(R.layout.entity_group_header_item, parent, false);

              String groupName = itemPos._GroupName;
              if (_GroupColumn.equalsIgnoreCase("itemType")) {
                  // The group value is parsed as an MOType ordinal. A value that is not a number
                  // or is out of range gives null and falls through to the noGroup label.
                  groupName = getMOTypeName(groupName);
                  ViewHelper.gone(v, R.id.groupIcon, true);
              }
              if (StringUtil.isNull(groupName)) {
                  groupName = ctx.getString(R.string.noGroup);
              }
              // The count shown is the group's full size from the extras, even when the group is
              // collapsed.
              ViewHelper.setTextToView(v, R.id.title, ctx.getString(R.string.groupFmt, groupName, itemPos._GroupCount));

              if (_Collapsible) {
                  //add collapse event
                  ImageView vexpander = (ImageView) UiUtilities.getView(v, R.id.buttonExpander);

                  // The raw group name is the collapse key, not the display name, so the key
                  // matches what calcCount and getRealPosition look up.
                  final String groupKey = itemPos._GroupName;
                  boolean collapsed = isGroupCollapsed(groupKey);

                  // A collapsed group shows the "open" expander drawable and an expanded group
                  // shows the "close" one; the toggle keeps the same pairing.
                  vexpander.setImageResource(collapsed?R.drawable.expander_open_holo_light:R.drawable.expander_close_holo_light);
                  vexpander.setVisibility(View.VISIBLE);
                  vexpander.setOnClickListener(new View.OnClickListener() {
                      @Override
                      public void onClick(View view) {
                          toogleGroupCollapsed((ImageView) view, groupKey);
                      }
                  });
              }
          } else {
              //item
              v = super.getView(itemPos._CursorPos, convertView, parent);
          }

          return v;
      }
      catch (Exception e) {
        _Logger.error("Unexpected error", e);
        return null;
      }
    }

    @Override
    public int getCount() {
       return calcCount();
    }

    @Override
    public Object getItem(int position) {
        ItemPos itemPos = getRealPosition(position);
        // Header rows have no backing cursor row and return null; item rows delegate with the
        // translated cursor position.
        return (itemPos._CursorPos < 0)? null: super.getItem(itemPos._CursorPos);
    }

    @Override
    public long getItemId(int position) {
        Object item = getItem(position);
        // Column 0 of the positioned cursor is used as the id, and headers report -1.
        return (item==null)? -1: ((Cursor)item).getLong(0);
    }

    //------------------------------------------------------------------------------------------
    //   start of: view type, enabled related
    //------------------------------------------------------------------------------------------
    @Override
    public int getViewTypeCount() {
        return _TYPE_LAST;
    }

    @Override
    public int getItemViewType(int position){
        int curPos = getRealPosition(position)._CursorPos;

        // Any negative mapped position is reported as a header type, so headers and entity rows
        // are recycled separately.
        return (curPos<0)? _TYPE_HEADER: _TYPE_ENTITY;
    }

    @Override
    public boolean isEnabled(int position) {
        // Headers cannot be selected; only rows that map to a cursor position are enabled.
        return getRealPosition(position)._CursorPos >= 0;
    }
    //------------------------------------------------------------------------------------------
    //   end of: view type, enabled related
    //------------------------------------------------------------------------------------------

    //------------------------------------------------------------------------------------------
    //   start of: group related
    //------------------------------------------------------------------------------------------
    private boolean isGroupCollapsed(String groupName) {
        boolean collapsed = false;
        if (_Collapsible) {
            Boolean b = _CollapsedMap.get(groupName);
            // Non-collapsible adapters always answer false, whatever the shared map holds.
            collapsed = (b!=null)? b.booleanValue(): false;
        }

        return collapsed;
    }

    private void toogleGroupCollapsed(ImageView vexpander, String groupName) {
        boolean collapsed =!isGroupCollapsed(groupName);

        // The flipped state is stored before the icon changes and before the list is notified, so
        // the recount already sees the new state.
        _CollapsedMap.put(groupName, collapsed);

        vexpander.setImageResource(collapsed?R.drawable.expander_open_holo_light:R.drawable.expander_close_holo_light);

        // Makes the list call getCount and getRealPosition again, which hides or shows the group's
        // rows.
        notifyDataSetChanged();
    }

    //get the extra from cursor
    private int[] getGroupCountArray() {
        // Per-group row counts come from the cursor's extras; the result is null when there is no
        // cursor or no extras.
        int[] countArray = null;
        Cursor cur = getCursor();
        if (cur != null) {
            Bundle extra = cur.getExtras();
            if (extra !=null) {
                countArray = extra.getIntArray("group_item_index_counts");
            }
        }
        return countArray;
    }

    private String[] getGroupArray() {
        String[] groupArray = null;
        Cursor cur = getCursor();
        if (cur != null) {
            Bundle extra = cur.getExtras();
            if (extra !=null) {
                groupArray = extra.getStringArray("group_item_index_groups");
            }
        }
        return groupArray;
    }

    private int getGroupCount() {
        int[] counter = getGroupCountArray();
        return (counter==null)?0:counter.length;

    }

    //get the real list item count
    private int calcCount() {
        // Each group adds one header plus its rows unless it is collapsed. For counts [2,3] with
        // the first group collapsed, the total is 1 + 1 + 3 = 5. Any exception, including absent
        // group arrays, gives a count of 0.
        try {
            int count =0;
            int[] countArray = getGroupCountArray();
            String[] groupArray = getGroupArray();
            for (int igrp=0; igrp<countArray.length; igrp++) {
                String groupName = groupArray[igrp];
                count++;

                if (!isGroupCollapsed(groupName)) {
                    count+=countArray[igrp];
                }
            }

            return count;
        }
        catch (Exception e) {
            return 0;
        }
    }

    //get the real data position
    private ItemPos getRealPosition(int position){
        // Walks the groups, taking one position for each header and, for expanded groups only, one
        // position per row. For counts [2,3] with both groups expanded, position 0 is header A,
        // positions 1 and 2 are cursor rows 0 and 1, position 3 is header B and position 4 is
        // cursor row 2. If A is collapsed, position 1 becomes header B and position 2 becomes
        // cursor row 2.
        ItemPos itemPos = new ItemPos();
        int readPos = position;

        int iGroup;
        int groupCount;
        boolean collapsed;
        int[] countArray = getGroupCountArray();
        String[] groupArray = getGroupArray();
        // Without group arrays the position passes straight through as a cursor position.
        if (countArray ==null || countArray.length==0) {
            //non-group
            itemPos._CursorPos = readPos;
            return itemPos;
        }

        itemPos._GroupPos =0;
        itemPos._CursorPos = 0;
        for (iGroup=0; iGroup< countArray.length; iGroup++) {
            groupCount = countArray[iGroup];
            String groupName = groupArray[iGroup];
            if (readPos ==0) {
                //found header
                itemPos._GroupCount = groupCount;
                itemPos._GroupPos = iGroup;
                itemPos._GroupName = groupName;
                itemPos._CursorPos = -1;
                return itemPos;
            } else {
                //skip header
                readPos -= 1;

            }

            collapsed = isGroupCollapsed(groupName);
            // A collapsed group uses no list positions, but its rows still advance the cursor
            // offset so that later groups map to the right rows.
            if (collapsed) {
                //skip all items
                itemPos._CursorPos += groupCount;
            } else {
                // The remaining position lies inside this group, so it is added to the cursor rows
                // already skipped.
                if (readPos< groupCount) {
                    itemPos._GroupCount = groupCount;
                    itemPos._GroupName = groupName;
                    //found item
                    itemPos._CursorPos += readPos;
                    return itemPos;
                }
                else {
                    //skip items
                    readPos -= groupCount;
                    // Moves past this whole group, both in the list positions and in the cursor
                    // offset.
                    itemPos._CursorPos += groupCount;
                }

            }
        }

        //position past the last group
        return itemPos;
    }

    @Override
    public int getRealCount(){
        // Number of cursor rows alone, without header rows.
        return super.getCount();
    }

    private String getMOTypeName(String s) {
        String value = null;
        try {
            int ivalue = Integer.parseInt(s);
            MOType t = MOType.values()[ivalue];
            value = t.getDisplayName(getContext(), true);
        }
        catch (Exception e) {
            value = null;
        }
        return value;
    }
    //------------------------------------------------------------------------------------------
    //   end of: group related
    //------------------------------------------------------------------------------------------
}
