/*
 * Derives the set of visible panes from two flags, mRightState and mMiddleUncollapsed, together
 * with the current orientation, and never caches the result. A rotation can therefore change which
 * panes are shown while the flags stay the same. Every change goes through changeState. It
 * reapplies visibility and weights to the three child panes found after inflation, and it calls
 * the callback only when the mask really changed. applyPanes turns the mask into GONE or VISIBLE
 * and a weight for each pane.
 */
package com.vmware.beacon.ui.control;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.vmware.beacon.R;

/**
 * Horizontal layout of three panes (children R.id.left_pane, R.id.middle_pane and
 * R.id.right_pane) of which two are shown at a time: the left state shows left and middle (menu
 * and list), the right state middle and right (list and detail). In portrait the panes are
 * collapsible: the right state then shows the right pane alone until uncollapsePane brings the
 * middle one back.
 *
 * Visible panes are reported as a mask: PANE_RIGHT 1, PANE_MIDDLE 2, PANE_LEFT 4.
 */
public class ThreePaneLayout extends LinearLayout {
    /**
     * Bit values are combined with OR into the mask that getVisiblePanes returns.
     */
    private static final int PANE_RIGHT = 1;
    private static final int PANE_MIDDLE = 2;
    private static final int PANE_LEFT = 4;

    /**
     * Width shares of the shown panes: left state 1:2, right state 1:2 (middle:right).
     */
    private static final float _NARROW_WEIGHT = 1f;
    private static final float _WIDE_WEIGHT = 2f;

    public interface Callback {
        /**
         * Called after the visible panes changed; getVisiblePanes gives the new mask.
         */
        public void onVisiblePanesChanged(int previousVisiblePanes);
    }

    /**
     * Null object, so mCallback always holds something that can be called and changeState needs no
     * null check.
     */
    private static final Callback EMPTY_CALLBACK = new Callback() {
        @Override
        public void onVisiblePanesChanged(int previousVisiblePanes) {
        }
    };

    private Callback mCallback = EMPTY_CALLBACK;
    private View mLeftPane;
    private View mMiddlePane;
    private View mRightPane;
    private boolean mRightState;
    /**
     * Only has an effect in the right state while the panes are collapsible, and is otherwise
     * ignored by getVisiblePanes.
     */
    private boolean mMiddleUncollapsed;

    public ThreePaneLayout(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    public ThreePaneLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mLeftPane = findViewById(R.id.left_pane);
        mMiddlePane = findViewById(R.id.middle_pane);
        mRightPane = findViewById(R.id.right_pane);
        // Applies the starting state, the left state, so the left pane has weight 1 and the middle
        // pane weight 2 before the first layout.
        applyPanes();
    }

    public void setCallback(Callback callback) {
        // Passing null restores the empty callback instead of storing null.
        mCallback = (callback == null) ? EMPTY_CALLBACK : callback;
    }

    public int getLeftPaneId() {
        return R.id.left_pane;
    }

    public int getMiddlePaneId() {
        return R.id.middle_pane;
    }

    public int getRightPaneId() {
        return R.id.right_pane;
    }

    /**
     * Panes collapse in portrait, where there is room for one wide pane only.
     */
    public boolean isPaneCollapsible() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Worked values: in the left state the mask is 4|2 = 6. In the right state it is 1 in portrait
     * while the middle is collapsed, and 2|1 = 3 in landscape or after uncollapsePane.
     */
    public int getVisiblePanes() {
        int panes;
        if (!mRightState) {
            panes = PANE_LEFT | PANE_MIDDLE;
        } else if (isPaneCollapsible() && !mMiddleUncollapsed) {
            panes = PANE_RIGHT;
        } else {
            panes = PANE_MIDDLE | PANE_RIGHT;
        }
        return panes;
    }

    public boolean isLeftPaneVisible() {
        return (getVisiblePanes() & PANE_LEFT) != 0;
    }

    public boolean isRightPaneVisible() {
        return (getVisiblePanes() & PANE_RIGHT) != 0;
    }

    /**
     * Goes to the left state; false when it is already shown.
     */
    public boolean showLeftPane() {
        return changeState(false, false);
    }

    /**
     * Goes to the right state; false when it is already shown.
     */
    public boolean showRightPane() {
        return changeState(true, false);
    }

    /**
     * Shows the middle pane next to the right one when it is collapsed; false when there was
     * nothing to uncollapse.
     */
    public boolean uncollapsePane() {
        // Requires the right state, a portrait layout and a middle pane that is still collapsed.
        // Otherwise there is no collapsed pane to bring back.
        if (mRightState && isPaneCollapsible() && !mMiddleUncollapsed) {
            return changeState(true, true);
        }
        return false;
    }

    private boolean changeState(boolean rightState, boolean middleUncollapsed) {
        // Compares the stored flags, not the mask, so showRightPane from the uncollapsed right
        // state still counts as a change: it collapses the middle pane again and returns true.
        if (mRightState == rightState && mMiddleUncollapsed == middleUncollapsed) {
            return false;
        }
        // The mask is taken before the flags change, because the callback receives the old mask
        // and reads the new one itself.
        int previous = getVisiblePanes();
        mRightState = rightState;
        mMiddleUncollapsed = middleUncollapsed;
        applyPanes();
        // A flag change can leave the mask as it was. For example, going from (right, uncollapsed)
        // to (right, collapsed) in landscape gives 3 both times, so the method returns true
        // without calling the callback.
        if (previous != getVisiblePanes()) {
            mCallback.onVisiblePanesChanged(previous);
        }
        return true;
    }

    private void applyPanes() {
        int panes = getVisiblePanes();
        // The left pane is hidden in both right states, which is when the middle pane becomes the
        // narrow one.
        boolean leftWide = (panes & PANE_LEFT) == 0;
        setPane(mLeftPane, (panes & PANE_LEFT) != 0, _NARROW_WEIGHT);
        // The middle pane is the wide one next to the menu and the narrow one next to the detail.
        setPane(mMiddlePane, (panes & PANE_MIDDLE) != 0, leftWide ? _NARROW_WEIGHT : _WIDE_WEIGHT);
        setPane(mRightPane, (panes & PANE_RIGHT) != 0, _WIDE_WEIGHT);
    }

    private static void setPane(View pane, boolean visible, float weight) {
        // A pane id that the inflated layout does not contain leaves its field null, and that pane
        // is skipped.
        if (pane != null) {
            pane.setVisibility(visible ? View.VISIBLE : View.GONE);
            // The cast holds because a LinearLayout gives its children LinearLayout.LayoutParams.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) pane.getLayoutParams();
            // A width of 0 lets the weights alone split the width. For example, middle 1 and right
            // 2 gives them one third and two thirds. A single visible pane takes the whole width
            // whatever its weight.
            params.width = 0;
            params.weight = weight;
            pane.setLayoutParams(params);
        }
    }
}
