package com.vmware.mobile.ui.kk;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.widget.AbsListView;

import com.vmware.beacon.R;
import com.vmware.mobile.share.Logger;
import com.vmware.mobile.ui.BaseFragment;
import com.vmware.mobile.ui.HardRefreshable;
import com.vmware.mobile.ui.UiUtilities;

public class CustomSwipeRefreshLayout extends SwipeRefreshLayout {
    private static Logger _Logger = Logger.getLogger(CustomSwipeRefreshLayout.class);
    private Activity _Activity;
    private BaseFragment _Fragment;

    public CustomSwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public CustomSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returning true blocks the pull-to-refresh gesture. The fragment can veto it outright.
     */
    @Override
    public boolean canChildScrollUp() {
        if (_Fragment != null && _Fragment.isSwipeRefreshDisallowed())
            return true;

        AbsListView view = (AbsListView) UiUtilities.getViewSafe(this, R.id.itemList);
        if (view != null) {
            // The list counts as scrolled when its first row is not visible or sits above the top
            // padding. An empty list allows refresh.
            return view.getChildCount() != 0
                    && (view.getFirstVisiblePosition() > 0 || view.getChildAt(0).getTop() < view.getPaddingTop());
        }

        return super.canChildScrollUp(); // in case no list control is embedded and it is a simple ScrollView
    }

    /**
     * The fragment must already be attached, because its activity's resources are read here.
     */
    public void init(BaseFragment frag) {
        _Fragment = frag;
        _Activity = frag.getActivity();

        Resources res = _Activity.getResources();
        int color1 = res.getColor(R.color.swipe_color_1);
        int color2 = res.getColor(R.color.swipe_color_2);
        int color3 = res.getColor(R.color.swipe_color_3);
        int color4 = res.getColor(R.color.swipe_color_4);
        setColorSchemeColors(color1, color2, color3, color4);

        setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh() {
                triggerRefresh();
            }
        });
    }

    private void triggerRefresh() {

        // The fragment wins over the activity. If neither is HardRefreshable, nothing is requested
        // and the indicator stays until onRefreshStatusChanged(false).
        if (_Fragment instanceof HardRefreshable) {
            ((HardRefreshable)_Fragment).requestRefresh(this);
        }else if (_Activity instanceof HardRefreshable) {
            ((HardRefreshable)_Activity).requestRefresh(this);
        }
    }

    /**
     * Updates the status of the refresh indicator.
     * @param refreshing If true, sets the refresh indicator to visible; otherwise, it hides the refresh indicator.
     */
    public void onRefreshStatusChanged(boolean refreshing) {
        setRefreshing(refreshing);
    }

    public BaseFragment getFragment() {
        return _Fragment;
    }
}
