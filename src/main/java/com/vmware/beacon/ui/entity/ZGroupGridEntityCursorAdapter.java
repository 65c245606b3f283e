/*
 * Lays cursor entities out in a grid in which each group starts on a new row: a full row of header
 * cells, with the title only in the first cell, then the group's items, then blank padding cells
 * that fill out its last row. The column count comes from the grid width given at construction and
 * from dimension resources. checkGroupInfo recomputes it and reports when the per-group layout
 * must be rebuilt, and initGroupInfo then builds one GroupInfo per group from two parallel arrays
 * in the cursor's extras. getCount and getView run that check first, while getItem,
 * getItemViewType and isEnabled read the layout already built, and changeCursor drops it so the
 * next count rebuilds it.
 */
package com.vmware.beacon.ui.entity;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vmware.beacon.R;
import com.vmware.beacon.model.MOType;
import com.vmware.mobile.helper.ViewHelper;
import com.vmware.mobile.share.Logger;
import com.vmware.mobile.share.base.StringUtil;

public class ZGroupGridEntityCursorAdapter extends ZEntityCursorAdapter {


    /**
     * Marker values placed in ItemPos._CursorPos that are also returned as view types. They are
     * negative so they can never collide with real cursor rows, which start at 0.
     */
    private static final int _TYPE_GRID_HEADER = -1;
    private static final int _TYPE_GRID_ENTITY = 0;
    private static final int _TYPE_GRID_PADDING = -2;

    /**
     * Count returned by getViewTypeCount: 3.
     */
    private static final int _TYPE_GRID_LAST = _TYPE_GRID_ENTITY+3;

    private String _GroupColumn;
    private LayoutInflater _Inflater;
    /**
     * Grid width in pixels, fixed at construction; the column count is derived from it.
     */
    private int _ViewWidth;
    /**
     * Starts at -1 so the first checkGroupInfo always sees a change.
     */
    private int _ColumnCount= -1;
    /**
     * One entry per group in cursor order. It is null when the cursor has no groups, or before the
     * first build after a cursor change.
     */
    private GroupInfo[] _GroupInfoArray;

    private static Logger _Logger = Logger.getLogger(ZGroupGridEntityCursorAdapter.class);

    /**
     * Cell layout of one group: _HeaderCount header cells (one full row), _ItemCount entity cells
     * and _PaddingCount blank cells that complete the last row.
     */
    private static class GroupInfo {
        private int _HeaderCount;
        private int _PaddingCount;
        private int _ItemCount;
        private String _Title;

        @Override
        public String toString() {
            return _Title+" itemCount="+_ItemCount+", headerCount="+_HeaderCount+", paddingCount="+_PaddingCount;
        }
    }

    /**
     * Mapping result: _CursorPos holds a cursor row, or one of the header or padding markers. The
     * count and name are set only for header cells.
     */
    private static class ItemPos {
        private int _GroupCount;
        private String _GroupName;
        private int _CursorPos = -1;
    }



    public ZGroupGridEntityCursorAdapter(Context ctx, int resource, Handler handler, long targetFilterId, String groupColumn, int gridWidth) {
        super(ctx, resource, handler, targetFilterId);
        _GroupColumn = groupColumn;
        _ViewWidth = gridWidth;


        _Inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }



    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // The layout is rebuilt when the column count has changed or no layout exists yet, so it
        // must be checked before any position is mapped.
        if (checkGroupInfo()) {
            //first init
            initGroupInfo();
        }

        ItemPos itemPos = getRealPosition(position);
        View v;
        // Header cells are inflated fresh every time, and each header cell of a group gets this
        // view.
        if (itemPos._CursorPos == _TYPE_GRID_HEADER) {
            Context ctx = getContext();

            //header
            v = _Inflater.inflate(R.layout.group_header_item, parent, false);

            String groupName = itemPos._GroupName;
            if (_GroupColumn.equalsIgnoreCase("itemType")) {
                groupName = getMOTypeName(groupName);
            }
            // The group icon is hidden on every grid header, whatever the grouping column.
            ViewHelper.gone(v, R.id.groupIcon, true);//DONT SHOW THE ICON
            // Only the first header cell of a group receives a title, so the other cells in that
            // row stay blank.
            if (!StringUtil.isNull(groupName)) {
                ViewHelper.setTextToView(v, R.id.title, ctx.getString(R.string.groupFmt, groupName, itemPos._GroupCount));
            }

        } else if (itemPos._CursorPos == _TYPE_GRID_PADDING) {
            //padding
            int layoutId = R.layout.entity_grid_item;
            // Padding uses the entity cell layout with its icon frame hidden, so it takes up the
            // same space as an item but shows nothing.
            v = _Inflater.inflate(layoutId, parent, false);
            //hide icon
            ViewHelper.show(v, R.id.iconFrame, false);

        } else {
            //item
            v = super.getView(itemPos._CursorPos, convertView, parent);
        }

        return v;
    }

    @Override
    public int getCount() {
        // Failures while computing the column count, building the layout or totalling the cells
        // are logged, and the grid then reports no cells.
        try {
            if (checkGroupInfo()) {
                //first init
                initGroupInfo();
            }
           return getTotalCount();
        }
        catch (Exception e) {
            _Logger.error("Unexpected error", e);
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        ItemPos itemPos = getRealPosition(position);
        // Header and padding cells have no backing row and return null.
        return (itemPos._CursorPos < 0)? null: super.getItem(itemPos._CursorPos);
    }

    @Override
    public long getItemId(int position) {
        Object item = getItem(position);
        // Column 0 of the positioned cursor is used as the id, and non-entity cells report -1.
        return (item==null)? -1: ((Cursor)item).getLong(0);
    }

    //------------------------------------------------------------------------------------------
    //   start of: view type, enabled related
    //------------------------------------------------------------------------------------------
    @Override
    public int getViewTypeCount() {
        return _TYPE_GRID_LAST;
    }

    @Override
    public int getItemViewType(int position){
        int curPos = getRealPosition(position)._CursorPos;

        // Header and padding cells are returned as their negative markers. Android's list recycler
        // does not reuse views of negative types, which is why those cells are inflated anew in
        // getView.
        return (curPos==_TYPE_GRID_HEADER || curPos==_TYPE_GRID_PADDING)? curPos: _TYPE_GRID_ENTITY;
    }

    @Override
    public boolean isEnabled(int position) {
        // Only cells backed by a cursor row are selectable.
        return getRealPosition(position)._CursorPos >= 0;
    }
    //------------------------------------------------------------------------------------------
    //   end of: view type, enabled related
    //------------------------------------------------------------------------------------------

    //------------------------------------------------------------------------------------------
    //   start of: group related
    //------------------------------------------------------------------------------------------
    @Override
    public void changeCursor(Cursor cursor){
        super.changeCursor(cursor);
        // The layout for the old cursor is dropped, so the next getCount or getView rebuilds it
        // from the new cursor's extras.
        _GroupInfoArray = null;
    }

    //get the extra from cursor
    private int[] getGroupCountArray() {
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

    //recalculate the column count; true when the group info must be rebuilt
    private boolean checkGroupInfo() {

        // Each column is one icon width plus the horizontal spacing, and the side padding is taken
        // once off the width. For example, a width of 1000, padding of 40 and a column width of
        // 240 give (1000 - 40) / 240 = 4 columns.
        Resources res = getContext().getResources();

        int columnWidth = res.getDimensionPixelSize(R.dimen.entity_icon_fancy_grid_width)
                + res.getDimensionPixelSize(R.dimen.entity_grid_horizontal_space);
        int padding = res.getDimensionPixelSize(R.dimen.entity_grid_horizontal_padding);
        int orgColumnCount = _ColumnCount;
        _ColumnCount = (_ViewWidth - padding)/ columnWidth;

        // Returns true when the column count changed or no layout exists yet. _ColumnCount has
        // already been updated by then, so initGroupInfo reads the new value.
        return (_ColumnCount!= orgColumnCount || _GroupInfoArray ==null);
    }

    private int getColumnCount() {
        return _ColumnCount;
    }

    private void initGroupInfo() {

        int iGroup;
        int[] countArray = getGroupCountArray();
        String[] groupArray = getGroupArray();
        int columnCount = getColumnCount();
        _Logger.infoCat("****Init group info, columnCount=" + columnCount);
        // Without group arrays no layout is built, and positions map straight to cursor rows.
        if (countArray ==null || countArray.length ==0) {
            //non-group
            _GroupInfoArray =null;
            return ;
        }
        _GroupInfoArray = new GroupInfo[countArray.length];

        for (iGroup=0; iGroup<countArray.length; iGroup++) {
            GroupInfo info = new GroupInfo();
            info._ItemCount = countArray[iGroup];
            info._HeaderCount = columnCount;
            // Padding completes the last row. With 3 columns, 5 items give (3 - 5 % 3) % 3 = 1
            // padding cell, while 6 items give (3 - 0) % 3 = 0, so a full last row gets no
            // padding.
            info._PaddingCount = (columnCount - (info._ItemCount % columnCount)) % columnCount;
            info._Title = groupArray[iGroup];

            _GroupInfoArray[iGroup] = info;

            _Logger.infoCat("***GroupInfo=" + info.toString());

        }
    }

    //get the real list item count
    private int getTotalCount() {

            // Cursor rows plus, for each group, one row of header cells and its padding cells.
            int count = super.getCount();

            if (_GroupInfoArray != null) {
                for (GroupInfo info : _GroupInfoArray) {
                    count += (info._HeaderCount + info._PaddingCount);
                }
            }

            return count;
    }

    //map a grid position to a cursor position, or to a header/padding marker
    private ItemPos getRealPosition(int posIn){
        // Walks the groups and subtracts the cells of each group passed. With 3 columns, group A
        // (5 items) spans 3 + 5 + 1 = 9 cells and group B (2 items) spans 3 + 2 + 1 = 6. Position
        // 10 then becomes posIn 1 inside B, which is a header cell. Position 12 becomes posIn 3
        // with cursorPos 12 - 4 = 8, and 8 - 3 gives cursor row 5, the first row of B.
        ItemPos itemPos = new ItemPos();

        if (_GroupInfoArray == null) {
            //no group header
            itemPos._CursorPos = posIn;
            return itemPos;
        }

        int cursorPos = posIn;
        for (GroupInfo info : _GroupInfoArray) {

            int groupTotalCount = info._HeaderCount+info._ItemCount+info._PaddingCount;  //total count of the group


            if (posIn < info._HeaderCount) {
                //found group header
                itemPos._GroupCount = info._ItemCount;
                // posIn is relative to the start of the current group here, so only its first
                // header cell gets the title.
                itemPos._GroupName = (posIn==0)? info._Title: null;  //return title only once
                itemPos._CursorPos = _TYPE_GRID_HEADER;
                return itemPos;
            }
            else if (posIn < (info._HeaderCount+info._ItemCount)) {
                //found group entity item
                itemPos._CursorPos = cursorPos - info._HeaderCount;
                return itemPos;
            }
            else if (posIn < groupTotalCount) {
                //padding

                itemPos._CursorPos = _TYPE_GRID_PADDING;
                return itemPos;

            } else {
                //skip the group
                posIn  -= groupTotalCount;
                // The cursor offset drops only the non-entity cells, because the skipped group's
                // items are real cursor rows.
                cursorPos -= info._HeaderCount + info._PaddingCount;
            }
        }

        //position past the last group
        return itemPos;
    }

    @Override
    public int getRealCount(){
        // Number of cursor rows alone, without header or padding cells.
        return super.getCount();
    }

    private String getMOTypeName(String s) {
        String value = null;
        try {
            // The group value is parsed as an MOType ordinal. A bad or out-of-range value gives
            // null, and the header then shows no text.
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
