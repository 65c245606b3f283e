/*
 * Callback through which ZKBItemView.postUIUpdate has its owner fill it with an item.
 */
package com.vmware.beacon.ui.kb;

import android.view.ViewGroup;

import com.vmware.mobile.share.Item;

public interface ZKBItemViewOwner
{
    public abstract void postUIUpdateItem(ViewGroup container, Item item);
}
