/*
 * Value object for one search: a list id and a keyword. Equality and hashing use both fields,
 * through the Guava Objects helpers, which accept a null keyword. Parcels carry it as a long
 * followed by a string: writeToParcel writes them in that order, and CREATOR hands the parcel to
 * the private constructor, which reads them back in that order.
 */
package com.vmware.beacon.ui.control;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.Objects;

/**
 * A search inside one list: the id of the filter (list) it started from and the keyword the
 * user typed. AppListContext keeps one while its list is in search mode.
 */
public class SearchParams implements Parcelable {
    /**
     * Id of the filter the search runs in; -1 when there is none.
     */
    private final long mListId;

    /**
     * The search keyword; empty when the search has just started.
     */
    public final String mFilter;

    public SearchParams(long listId, String filter) {
        mListId = listId;
        mFilter = filter;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof SearchParams)) {
            return false;
        }
        SearchParams os = (SearchParams) o;
        // Two searches are equal only when the list id and the keyword both match, and two null
        // keywords count as matching.
        return mListId == os.mListId && Objects.equal(mFilter, os.mFilter);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(mListId, mFilter);
    }

    @Override
    public String toString() {
        // Gives, for example, "[SearchParams 12:disk]" for list 12 and the keyword disk.
        return "[SearchParams " + mListId + ":" + mFilter + "]";
    }

    // Parcelable
    private SearchParams(Parcel in) {
        // Same order as writeToParcel.
        mListId = in.readLong();
        mFilter = in.readString();
    }

    @Override
    public int describeContents() {
        // 0 because the parcel holds only a long and a string, with no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mListId);
        dest.writeString(mFilter);
    }

    public static final Parcelable.Creator<SearchParams> CREATOR = new Parcelable.Creator<SearchParams>() {
        @Override
        public SearchParams createFromParcel(Parcel source) {
            return new SearchParams(source);
        }

        @Override
        public SearchParams[] newArray(int size) {
            return new SearchParams[size];
        }
    };
}
