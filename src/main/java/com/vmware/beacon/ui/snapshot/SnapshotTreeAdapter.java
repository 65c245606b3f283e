/*
 * Flattens a forest of TreeSnapshotItem roots into list rows in depth-first order: each item is
 * shown, followed by the children of any item that is expanded. getCount adds up the visible
 * subtree sizes with getCountAt, and getItem walks the same order with a shared Counter, so both
 * must use the same isExpanded state. Each row is indented by its level times a cached indent,
 * plus a horizontal offset that fling moves within limits. Expander clicks go to the supplied
 * listener, and info clicks send the row id to the supplied Handler. Expansion state lives in a
 * static map keyed by row id.
 */
package com.vmware.beacon.ui.snapshot;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.vmware.beacon.R;
import com.vmware.beacon.contracts.VIMClientContract;
import com.vmware.beacon.ui.entity.MessageConstants;
import com.vmware.mobile.helper.GlobalHelper;
import com.vmware.mobile.helper.ViewHelper;
import com.vmware.mobile.share.AnyItem;
import com.vmware.mobile.ui.ItemListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SnapshotTreeAdapter extends ItemListAdapter
{
    public static final int _TYPE_ITEM = 0;
    public static final int _TYPE_HEADER = 1;
    /**
     * Returned by getViewTypeCount when a header is present, giving two view types.
     */
    public static final int _TYPE_LAST = 2;
    /**
     * Always zero or negative; added to every row's left margin to shift the tree sideways.
     */
    private int _HorizontalOffset;
    /**
     * Static pixel cache of the indent dimension, shared by all adapters; zero means not loaded
     * yet.
     */
    private static int _SavedIndentation;
    private View.OnClickListener _OnExpandClick;
    private Handler _Handler;
    
    public SnapshotTreeAdapter(Context ctx, int textViewResourceId,
            List<AnyItem> objects, Handler handler, View.OnClickListener onExpandListener)
    {
        super(ctx, textViewResourceId, objects);
        
        _Handler = handler;
        _OnExpandClick = onExpandListener;
    }

    @Override
    public int getCount()
    {
        int count = getActualCount();
        // hasHeader is false here, so the header branches apply only when a subclass overrides it.
        // A collapsed header shows only the header row.
        if (hasHeader())
        {
            if (!isCollapsed())
            {
                count++;
            }
            else
            {
                count = 1;
            }
        }
        return count;
    }
    
    @Override
    public AnyItem getItem(int pos)
    {
        // With a header, position 0 is the header and maps to null, and every other position moves
        // back by one.
        AnyItem ret = hasHeader()
                ? (pos == 0) ? null : findItem(pos - 1)
                    : findItem(pos);
                return ret;
    }
    
    @Override
    public long getItemId(int pos)
    {
        TreeSnapshotItem item = (TreeSnapshotItem) getItem(pos);
        // Gives -1 for the header row, which has no item.
        long id = item == null ? -1 : item.getRowId();
        return id;
    }

    @Override
    public boolean isEnabled(int pos)
    {
        TreeSnapshotItem item = (TreeSnapshotItem) getItem(pos);
        // The header and the row whose id is -1 are not clickable.
        boolean enabled = item != null && !item.isHere();
        return enabled;
    }
    
    @Override
    public View getView(int position, View itemView, ViewGroup parent)
    {
        View view = createView(position, itemView, parent);
        ViewGroup vContainer = (ViewGroup) view.findViewById(R.id.expanderContainer);
        if (vContainer != null)
        {
            int indentation = calcIndentation();
            ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) vContainer.getLayoutParams();
            TreeSnapshotItem sitem = (TreeSnapshotItem) view.getTag();
            // For example, level 2 with a 24 px indent and an offset of -30 gives a left margin of
            // 18.
            param.leftMargin = sitem.getLevel() * indentation + _HorizontalOffset;
            vContainer.requestLayout();
            ((TreeItemView) view).resetCheckRight();
        }
        return view;
    }
    
    @Override
    public int getViewTypeCount()
    {
        // One view type without a header, two with one.
        int count = hasHeader() ? _TYPE_LAST : _TYPE_HEADER;
        return count;
    }
    
    @Override
    public int getItemViewType(int pos)
    {
        int type = hasHeader() && pos == 0
                ? _TYPE_HEADER : _TYPE_ITEM;
                return type;
    }

    private View createView(int position, View view, ViewGroup parent)
    {
        boolean header = hasHeader() && position == 0;
        
        // Only fresh views are inflated. Recycled views are rebound below, so every field has to
        // be set again on each call.
        if (view == null)
        {
            if (header)
            {
                view = getInflator().inflate(R.layout.snapshot_list_header_item, null);
            }
            else
            {
                view = getInflator().inflate(getListItemLayoutId(), null);
            }
        }
        
        if (header)
        {
            setupHeader(view);
        }
        else
        {
            TreeItemView itemView = (TreeItemView) view;
            TreeSnapshotItem item = (TreeSnapshotItem) getItem(position);
            itemView.setTag(item);
            SnapshotViewer.updateSnapshotUI(getContext(), itemView, item);
            
            ImageView vExpand = (ImageView) itemView.findViewById(R.id.buttonExpander);
            // Only items with children show the expander. INVISIBLE rather than GONE keeps its
            // space, so the text lines up across rows.
            boolean showExpand = item.getChildCount() > 0;
            // Leaf rows get a null listener, which clears any listener left over from a recycled
            // view.
            setOnExpandClickListener(itemView, vExpand, showExpand?_OnExpandClick:null);
            vExpand.setTag(item);
            vExpand.setVisibility(showExpand ? View.VISIBLE : View.INVISIBLE);
            if (showExpand)
            {
                int expanderIcon = getExpanderIconId(item);
                vExpand.setImageResource(expanderIcon);
            }
            
            ViewHelper.gone(itemView, R.id.buttonInfo, item.isHere());
            // The info click listener is attached only to rows whose id is not -1.
            if (!item.isHere())
            {
                View vinfo = itemView.findViewById(R.id.buttonInfo);
                if (vinfo !=null)
                {
                    // The row id is captured at bind time. A click posts _MSG_MO_INFO with that id
                    // to the handler.
                    long id = item.getRowId();
                    vinfo.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            _Handler.sendMessage(Message.obtain(_Handler, MessageConstants._MSG_MO_INFO, new Long(id)));
                        }
                    });
                }
            }
        }
        return view;
    }
    
    private void setupHeader(View vParent)
    {
    }

    protected boolean hasHeader()
    {
        return false;
    }
    
    protected boolean isCollapsed()
    {
        return false;
    }

    public void fling(ListView vlist, int delta)
    {
        // Clamps the offset to a range from minOffset up to 0, then repaints only if the value
        // actually changed.
        int newOffset = _HorizontalOffset + delta;

        // upper limit
        int maxOffset = 0;
        if (newOffset > maxOffset)
        {
            newOffset = maxOffset;
        }

        // lower limit, taken from the indentation of the last visible item
        int minOffset = -GlobalHelper.getDisplayWidth() * 3;
        int pos = vlist.getLastVisiblePosition();
        if (pos >= 0)
        {
            TreeSnapshotItem sitem = (TreeSnapshotItem) getItem(pos);
            int indentation = calcIndentation();
            // For example, a last visible row at level 3 with a 24 px indent limits the offset to
            // the range -72 to 0.
            minOffset = -sitem.getLevel() * indentation;
        }
        if (newOffset < minOffset)
        {
            newOffset = minOffset;
        }
        
        if (newOffset != _HorizontalOffset)
        {
            _HorizontalOffset = newOffset;
            notifyDataSetChanged();
        }
    }

    private int calcIndentation()
    {
        if (_SavedIndentation == 0)
        {
            // Read from resources only on the first call; later calls reuse the static value.
            _SavedIndentation = getContext().getResources().getDimensionPixelSize(
                    R.dimen.snapshot_tree_indent);
        }
        
        return _SavedIndentation;
    }

    protected int getExpanderIconId(TreeSnapshotItem item)
    {
        int expanderIcon = item.isExpanded()
                ? R.drawable.ic_expander_maximized
                : R.drawable.ic_expander_minimized;
        return expanderIcon;
    }

    protected void setOnExpandClickListener(View itemView, View vExpander, View.OnClickListener onExpandClickListener)
    {
        ((TreeItemView) itemView).setOnExpandClickListener(onExpandClickListener);
    }

    private int getActualCount()
    {
        // Adds up the visible row counts of every root in the item list.
        int acount = 0;
        List<AnyItem> list = getItemList();
        for (AnyItem item : list)
        {
            TreeSnapshotItem tsi = (TreeSnapshotItem) item;
            acount += getCountAt(tsi);
        }
        return acount;
    }
    
    private TreeSnapshotItem findItem(int pos)
    {
        List<AnyItem> list = getItemList();
        // One Counter is shared by every recursive call, so the countdown carries across siblings
        // and across roots.
        Counter counter = new Counter(pos);
        for (AnyItem item : list)
        {
            TreeSnapshotItem tsi = findItem((TreeSnapshotItem) item, counter);
            if (tsi != null)
            {
                return tsi;
            }
        }
        return null;
    }
    
    /**
     * A mutable int holder, so that recursive calls can decrement one shared position.
     */
    public static class Counter 
    {
        private int _Count;
        
        public Counter(int count)
        {
            _Count = count;
        }
    }
    
    // Walks the expanded tree depth-first, counting down to the item at the requested position.
    private TreeSnapshotItem findItem(TreeSnapshotItem top, Counter counter)
    {
        // Example: root A is expanded with leaf children B and C, followed by root D. For position
        // 3, A counts down 3→2, B 2→1, C 1→0, and D is returned. A position past the end returns
        // null.
        if (counter._Count == 0)
        {
            return top;
        }
        counter._Count--;
        if (top.isExpanded())
        {
            List<TreeSnapshotItem> children = top.getChildren();
            for (TreeSnapshotItem child : children)
            {
                TreeSnapshotItem tsi = findItem(child, counter);
                if (tsi != null)
                {
                    return tsi;
                }
            }
        }
        return null;
    }
    
    public int getCountAt(TreeSnapshotItem item)
    {
        // The item itself plus the rows of its expanded children. For example, A with two
        // collapsed leaf children gives 3.
        int count = 1;
        if (item.isExpanded())
        {
            List<TreeSnapshotItem> children = item.getChildren();
            for (TreeSnapshotItem child : children)
            {
                count += getCountAt(child);
            }
        }
        return count;
    }
    
    public static class TreeSnapshotItem extends VIMClientContract.ZSnapshot implements AnyItem
    {
        /**
         * Static, so it outlives adapters and is shared by every item with the same row id. A
         * missing key counts as expanded.
         */
        private static Map<Long, Boolean> _ExpandedMap = new HashMap<Long, Boolean>();
        private List<TreeSnapshotItem> _Children;
        private int _Level;
        
        public TreeSnapshotItem()
        {
            super();
        }

        public TreeSnapshotItem(VIMClientContract.ZSnapshot s)
        {
            super(s);
        }
        
        public boolean isHere()
        {
            // A row id of -1 marks this item as here.
            boolean here = (getRowId() == -1);
            return here;
        }
        
        public int getChildCount()
        {
            return (_Children == null ? 0 : _Children.size());
        }

        public void addChild(TreeSnapshotItem child)
        {
            if (_Children == null)
            {
                _Children = new ArrayList<TreeSnapshotItem>();
            }
            _Children.add(child);
        }

        public boolean isExpanded()
        {
            Long key = getRowId();
            // Items that were never given a child list are never expanded. Items with one are
            // expanded unless false was stored for their row id.
            boolean expanded = _Children != null && 
                (!_ExpandedMap.containsKey(key) || _ExpandedMap.get(key));
            return expanded;
        }
        
        public void setExpanded(boolean expanded)
        {
            // Keyed by row id rather than by object, so a rebuilt item with the same id keeps its
            // state.
            _ExpandedMap.put(getRowId(), expanded);
        }
        
        public List<TreeSnapshotItem> getChildren()
        {
            return _Children;
        }
        
        public void setChildren(List<TreeSnapshotItem> _Children)
        {
            this._Children = _Children;
        }

        public int getLevel()
        {
            return _Level;
        }

        public void setLevel(int level)
        {
            this._Level = level;
        }

        @Override
        public int compareTo(Object another)
        {
            // All items compare as equal.
            return 0;
        }

        @Override
        public String getId()
        {
            // The id is the decimal string of the row id.
            return String.valueOf(super.getRowId());
        }
    }
}
