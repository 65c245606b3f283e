/*
 * Filter row model that adds an in-memory dirty flag to ZFilter and carries it through Android
 * Parcels. Loading goes through restoreFilterItemWithId, which queries the content provider by row
 * id and maps the first row with getContent.
 */
package com.vmware.beacon.model;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.vmware.beacon.contracts.VIMClientContract;
import com.vmware.mobile.share.AnyItem;

public class FilterItem extends VIMClientContract.ZFilter implements AnyItem
{
    private boolean _Dirty;

    public FilterItem()
    {
    }

    public FilterItem(Parcel in)
    {
        super(in);
        // Read after the superclass fields, matching the write order in writeToParcel; reordering
        // either side would misalign the parcel.
        _Dirty = in.readInt() > 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);
        dest.writeInt(_Dirty ? 1 : 0);
    }

    @Override
    public int compareTo(Object another)
    {
        // Every pair of items compares as equal, so ordering by this method never reorders
        // filters.
        return 0;
    }

    /**
     * Android builds Parcelable objects through this static CREATOR, which here routes to the
     * Parcel constructor.
     */
    public static final Parcelable.Creator<FilterItem> CREATOR = new Parcelable.Creator<FilterItem>() {
        public FilterItem createFromParcel(Parcel in)
        {
            return new FilterItem(in);
        }

        public FilterItem[] newArray(int size)
        {
            return new FilterItem[size];
        }
    };

    public String getId()
    {
        return this.getSyncId();
    }

    public static FilterItem restoreFilterItemWithId(Context context, long id)
    {
        Uri u = ContentUris.withAppendedId(VIMClientContract.ZFilter.CONTENT_URI, id);
        Cursor c = context.getContentResolver().query(u, null, null, null, null);
        try
        {
            // Returns null when the URI matches no row; the cursor is closed in finally on every
            // path.
            if (c.moveToFirst())
            {
                return getContent(c, FilterItem.class);
            }
            return null;
        }
        finally
        {
            c.close();
        }
    }

    public long getInternalId()
    {
        return getRowId();
    }

    public boolean isDirty()
    {
        return _Dirty;
    }

    public void setDirty(boolean _Dirty)
    {
        this._Dirty = _Dirty;
    }
}
