/*
 * Shows a list of icon items, each with a name and an optional drawable, and highlights one
 * selected position. getView reuses row views. It shows the item's drawable when there is one, and
 * otherwise loads an icon by name with a default resource as fallback. select finds the first item
 * with a given name, marks it selected and refreshes the list.
 */
package com.vmware.beacon.ui.filter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vmware.beacon.R;
import com.vmware.mobile.helper.ViewHelper;
import com.vmware.mobile.share.AnyItem;
import com.vmware.mobile.share.Logger;
import com.vmware.mobile.ui.ItemListAdapter;

import java.util.List;

public class FilterIconListAdapter extends ItemListAdapter {
    private static Logger _Logger = Logger.getLogger(FilterIconListAdapter.class);

    protected FilterIconListAdapter(Context context, int textViewResourceId, List<AnyItem> objects) {
        super(context, textViewResourceId, objects);
    }

    /**
     * compareTo always returns 0 and getId returns null, so items carry no order or id; the
     * adapter uses the position as the row id instead.
     */
    public static class FilterIconItem implements AnyItem {
        private String _Name;
        private Drawable _Drawable;

        public String getName() {
            return _Name;
        }

        public void setName(String _Name) {
            this._Name = _Name;
        }

        public Drawable getDrawable() {
            return _Drawable;
        }

        public void setDrawable(Drawable _Drawable) {
            this._Drawable = _Drawable;
        }

        @Override
        public int compareTo(Object another) {
            return 0;
        }

        @Override
        public String getId() {
            return null;
        }
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            LayoutInflater vi = getInflator();
            // Inflated with no parent, so the row is not attached here and the list view adds it
            // itself.
            view = vi.inflate(getListItemLayoutId(), null, false);
        }

        // Every item must be a FilterIconItem; any other AnyItem makes this cast throw.
        FilterIconItem item = (FilterIconItem) getItem(position);
        Drawable drawable = item.getDrawable();
        if (drawable != null)
            ViewHelper.setIconToImageView(view, R.id.icon, drawable);
        else
            ViewHelper.setIconToImageView(getContext(), view, R.id.icon, item.getName(), R.drawable.ic_resource_default);

        // The background is set on both branches because a reused row may still carry the
        // highlight from a previous position.
        boolean selected = position == getSelectedItemPosition();
        View container = view.findViewById(R.id.iconContainer);
        if (selected)
            container.setBackgroundResource(R.drawable.cat_icon_bkg);
        else
            container.setBackgroundDrawable(null);
        return view;
    }

    public void select(String name) {
        int count = getCount();
        for (int pos = 0; pos < count; pos++) {
            FilterIconItem item = (FilterIconItem) getItem(pos);
            // Items are checked in order and the first match wins. Every item checked must have a
            // non-null name. If no item matches, the selection stays as it was and nothing is
            // redrawn.
            if (item.getName().equals(name)) {
                setSelectedItemPosition(pos);
                notifyDataSetChanged();
                break;
            }
        }
    }

    @Override
    public boolean areAllItemsSelectable() {
        // Reports false here, while isEnabled and isSelectable still return true for every
        // in-range position.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return position < getCount();
    }

    @Override
    public boolean isSelectable(int position) {
        return position < getCount();
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the row id.
        return position;
    }
}
