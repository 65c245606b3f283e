/*
 * Swipeable list view for categories that adds no behaviour of its own; all three constructors
 * funnel into the base constructor.
 */
package com.vmware.beacon.ui.filter.swipeable;

import android.content.Context;
import android.util.AttributeSet;

import com.vmware.mobile.ui.kk.SwipeableListView;

public class SwipeableCategoryListView extends SwipeableListView
{
    public SwipeableCategoryListView( Context context )
    {
        this(context, null);
    }

    public SwipeableCategoryListView( Context context, AttributeSet attrs )
    {
        // -1 is passed as the default style when none is given.
        this(context, attrs, -1);
    }

    public SwipeableCategoryListView( Context context, AttributeSet attrs, int defStyle )
    {
        super(context, attrs, defStyle);
    }
}
