/*
 * Swipe wrapper for one category row, built around a new CategoryItemView; getCategoryItemView
 * casts the wrapped view back to that type.
 */
package com.vmware.beacon.ui.filter.swipeable;

import android.content.Context;
import android.view.LayoutInflater;

import com.vmware.mobile.ui.kk.SwipeableConversationItemView;

public class SwipeableCategoryItemView extends SwipeableConversationItemView
{
    public SwipeableCategoryItemView( Context context, LayoutInflater inflater )
    {
        super(context, new CategoryItemView(context, inflater));
    }

    public CategoryItemView getCategoryItemView()
    {
        return (CategoryItemView) getSwipeableItemView();
    }
}
