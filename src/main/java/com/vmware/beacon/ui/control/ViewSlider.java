package com.vmware.beacon.ui.control;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.TimeInterpolator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

/**
 * Slides the specified view left and right.
 */
public class ViewSlider {

    // Animated property, resolved to setPaneXAnim by the animator
    private static final String _PROP_SET_BANNER_X = "paneXAnim";
    /**
     * Milliseconds, as taken by setDuration.
     */
    private static final int _ANIMATION_DURATION = 1000;
    /**
     * Factor 2.0 starts fast and eases more sharply than the default 1.0.
     */
    private static final TimeInterpolator _INTERPOLATOR = new DecelerateInterpolator(2.0f);

    /** The view that is being slid in and out */
    private View _SlidingView;

    /** The last started animator. */
    private Animator _LastAnimator;

    public ViewSlider(View sliding) {
        _SlidingView = sliding;
    }

    /**
     * Slides the sliding view to the given X coordinate, cancelling
     * any previous slide animation.
     *
     * @param x the x-coordinate to slide to
     * @param listener a listener to notify the end of animation
     */
    public void slide(int x, Animator.AnimatorListener listener) {
        if (_LastAnimator  != null) {
            // Cancelling stops two animators writing leftMargin at once; the old animator's
            // listeners are still told it ended.
            _LastAnimator.cancel();
        }

        // Starts from the current margin, so an interrupted slide continues from where it stopped.
        PropertyValuesHolder pvhX = PropertyValuesHolder.ofInt(_PROP_SET_BANNER_X, getPaneX(), x);
        // The animator sets the property on this object by name, so setPaneXAnim must stay public
        // and keep its name.
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(ViewSlider.this, pvhX)
                        .setDuration(_ANIMATION_DURATION);
        animator.setInterpolator(_INTERPOLATOR);
        if (listener != null) {
            animator.addListener(listener);
        }
        _LastAnimator = animator;
        animator.start();
    }

    /** @return the sliding pane's left margin */
    public int getPaneX() {
        // Requires MarginLayoutParams; other layout params throw ClassCastException.
        return ((ViewGroup.MarginLayoutParams) _SlidingView.getLayoutParams()).leftMargin;
    }

    /**
     * Sets the sliding view's leftMargin to the given value.
     *
     * @param x the sliding view's leftMargin
     */
    public void setPaneXAnim(int x) {
        ((ViewGroup.MarginLayoutParams) _SlidingView.getLayoutParams()).leftMargin = x;
        // Changing the margin alone does not move the view until a new layout pass.
        _SlidingView.requestLayout();
    }

    /**
     * Sets the sliding view's width and left margin.
     *
     * @param width the new width
     * @param leftMargin the new left margin
     */
    public void setPaneLayout(int width, int leftMargin) {
        ViewGroup.MarginLayoutParams layoutParams =
                (ViewGroup.MarginLayoutParams)_SlidingView.getLayoutParams();
        layoutParams.width = width;
        layoutParams.leftMargin = leftMargin;
        _SlidingView.requestLayout();
    }

    /**
     * @return if this sliding view has the left side (X increasing to the right) fully visible
     */
    public boolean isLeftVisible() {
        // True at any margin of 0 or more, e.g. 0 or 20.
        return getPaneX() >= 0;
    }

    /**
     * @param width the panel width
     * @return true if the pane has its right side (X increasing to the right) fully visible
     */
    public boolean isRightVisible(int width) {
        // Exact match: with width 300 only a margin of -300 counts, -150 shows neither side fully.
        return getPaneX() == -width;
    }
}
