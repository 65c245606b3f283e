/*
 * FrameLayout that creates its own indeterminate horizontal progress bar at construction, pinned
 * to the top edge and hidden. The owner toggles it with onRefreshStatusChanged. Because the bar is
 * added first, views inflated into the layout later come after it in drawing order.
 */
package com.vmware.mobile.ui.kk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Pull-to-refresh container of the older lists (before CustomSwipeRefreshLayout): wraps the list
 * and shows a thin progress bar along its top while the fragment refreshes.
 */
public class ConversationListView extends FrameLayout {
    private final ProgressBar mSyncProgressBar;

    public ConversationListView(Context context) {
        // Delegates, so the bar is created the same way whether the view is built in code or
        // inflated.
        this(context, null);
    }

    public ConversationListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The horizontal style attribute with a null AttributeSet gives the theme's horizontal bar
        // rather than a spinner.
        mSyncProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        mSyncProgressBar.setIndeterminate(true);
        mSyncProgressBar.setVisibility(View.GONE);
        addView(mSyncProgressBar, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT, Gravity.TOP));
    }

    public void onRefreshStatusChanged(boolean refreshing) {
        // GONE rather than INVISIBLE, so the hidden bar takes no part in layout.
        mSyncProgressBar.setVisibility(refreshing ? View.VISIBLE : View.GONE);
        // keep the bar above the list, which the layout adds after it
        mSyncProgressBar.bringToFront();
    }
}
