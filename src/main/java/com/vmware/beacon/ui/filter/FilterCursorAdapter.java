/*
 * Fills each filter row view from the current cursor row with its name, its icon, how long ago it
 * was last synced, and a delete button. The same delete listener goes on every row, and each
 * button is tagged with its row view so the listener can find which item was clicked.
 */
package com.vmware.beacon.ui.filter;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.view.View;

import com.vmware.beacon.R;
import com.vmware.beacon.contracts.VIMClientContract;
import com.vmware.beacon.ui.BaseCursorAdapter;
import com.vmware.beacon.ui.helper.DurationHelper;
import com.vmware.mobile.helper.ViewHelper;
import com.vmware.mobile.share.Logger;
import com.vmware.mobile.ui.common.ListItemView;

public class FilterCursorAdapter extends BaseCursorAdapter {
    private static Logger _Logger = Logger.getLogger(FilterCursorAdapter.class);
    /**
     * Shared by every row; may be null, as passed to the constructor.
     */
    private View.OnClickListener _OnDeleteClick;

    // Constructor
    public FilterCursorAdapter(Context context, int textViewResourceId,
            Handler handler, View.OnClickListener onDeleteClick) {
        super(context, textViewResourceId, handler);

        // Callback for the delete button.
        _OnDeleteClick = onDeleteClick;
    }

    //*
    //* Layout.
    //*

    @Override
    public void bindView(View view, Context ctx, Cursor cur) {
        ListItemView itemView = (ListItemView) view;

        // Read filter from cursor.
        VIMClientContract.ZFilter filter = new VIMClientContract.ZFilter();
        // Reads the cursor's current row into a fresh ZFilter so its getters give that row's
        // values.
        filter.restore(cur);

        // Item id.
        itemView.setItemId(filter.getRowId());


        // Set title.
        ViewHelper.setTextToView(itemView, R.id.name, filter.getName());

        // Set icon.
        String iconName = filter.getIcon();
        // The icon is looked up by the name stored with the filter.
        ViewHelper.setIconToImageView(getContext(), view, R.id.itemIcon, iconName, 0);

        // Time.
        String ageStr = new String();
        long time = filter.getTimeSync();
        // A sync time of 0 or less leaves the age text empty. Example: a row synced 90000 ms ago
        // passes an age of 90000 to formatDuration.
        if (time > 0) {
            long age = System.currentTimeMillis() - time;
            ageStr = DurationHelper.formatDuration(ctx, age);
        }

        ViewHelper.setTextToView(itemView, R.id.age, ageStr);

        // Delete button, tagged with its item view.
        ViewHelper.setOnClickListener(itemView, R.id.buttonDelete, _OnDeleteClick);
        // The tag lets the shared delete listener get from the button back to its row and that
        // row's item id.
        itemView.findViewById(R.id.buttonDelete).setTag(itemView);
    }
}
