package com.vmware.mobile.ui.kk;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.LinearLayout;

import com.vmware.beacon.R;

/**
 * Custom view for an item in the conversation list.
 */
public class ConversationItemView extends LinearLayout implements SwipeableItemView,
        AbsListView.OnScrollListener {
    // Static variables.
    private static int sScrollSlop = -1;
    /**
     * Loaded together with sScrollSlop, which stays -1 until the first constructor runs; until
     * then both durations are 0.
     */
    private static int sShrinkAnimationDuration;
    private static int sSlideAnimationDuration;

    private LeaveBehindItem.Conversation mConversation;
    /**
     * 1.0 is full height and 0 is collapsed; reset() restores 1.0 for a reused view.
     */
    private float mAnimatedHeightFraction = 1.0f;
    private AnimatedAdapter mAdapter;

    public ConversationItemView(Context context, String account) {
        super(context);
        setClickable(true);
        setLongClickable(true);

        // Resource values are shared by all instances, so load them only once
        if (sScrollSlop < 0) {
            final Resources res = context.getResources();
            sScrollSlop = res.getInteger(R.integer.swipeScrollSlop);
            sShrinkAnimationDuration = res.getInteger(R.integer.shrink_animation_duration);
            sSlideAnimationDuration = res.getInteger(R.integer.slide_animation_duration);
        }
    }

    /**
     * Call this before clicks, dismissal or any animation. Without a SwipeableConversationItemView
     * parent, getListView() reads mAdapter, and clicks read mConversation.
     */
    public void bind(final AnimatedAdapter adapter, final LeaveBehindItem.Conversation conversation) {
        mAdapter = adapter;
        mConversation = conversation;
    }

    /**
     * Also clears the parent's swipe background, because setTranslationX(0) goes through the
     * override below.
     */
    public void reset() {
        setAlpha(1.0f);
        setTranslationX(0);
        mAnimatedHeightFraction = 1.0f;
    }

    public static void setScrollStateChanged(int scrollState) {
    }

    @Override
    public boolean performClick() {
        // The list's item click runs only when no click listener handled the click. The returned
        // value still reflects only super's result.
        boolean handled = super.performClick();

        SwipeableListView listView = getListView();
        if (!handled && listView != null && listView.getAdapter() != null) {
            int pos = listView.findConversation(this, mConversation);
            listView.performItemClick(this, pos, mConversation.id);
        }

        return handled;
    }


    public LeaveBehindItem.Conversation getConversation() {
        return mConversation;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {

    }

    @Override
    public SwipeableView getSwipeableView() {
        return SwipeableView.from(this);
    }

    @Override
    public boolean canChildBeDismissed() {
        return mConversation.canBeDismissed;
    }

    @Override
    public void dismiss() {
        final SwipeableListView listView = getListView();
        if (listView != null) {
            getListView().dismissChild(this);
        }
    }

    @Override
    public float getMinAllowScrollDistance() {
        return sScrollSlop;
    }

    @Override
    public void setTranslationX(float translationX) {
        // Runs for every change, including each animation frame. A nonzero offset gives the parent
        // a solid background behind the slid row; 0 removes it.
        super.setTranslationX(translationX);
        View parent = (View)getParent();
        if (parent == null) {
            LogUtils.w(LogTag.getLogTag(), "CIV.setTranslationX null ConversationItemView parent x=%s", translationX);
        }
        // Ensure that swiped item has a solid background.
        if (parent instanceof SwipeableConversationItemView) {
            if (translationX != 0) {
                parent.setBackgroundResource(R.color.swiped_bg_color);
            } else {
                parent.setBackgroundDrawable(null);
            }
        }
    }

    /**
     * Creates an animation that slides a swiped item back onscreen.
     *
     * @return animator
     */
    public Animator createSwipeUndoAnimation() {
        ObjectAnimator animator = createTranslateXAnimation(true);
        return animator;
    }

    /**
     * Creates an animation that fades in and expands the view when an item is restored.
     *
     * @return animator.
     */
    public Animator createUndoAnimation() {
        // Height and alpha run together over the same duration, so the row grows and fades in at
        // once.
        final ObjectAnimator height = createHeightAnimation(true);

        final Animator fader = ObjectAnimator.ofFloat(this, "alpha", 0, 1.0f);
        fader.setDuration(sShrinkAnimationDuration);
        fader.setInterpolator(new DecelerateInterpolator(2.0f));

        AnimatorSet set = new AnimatorSet();
        set.playTogether(height, fader);
        // The view draws from a hardware layer only while the set runs.
        set.addListener(new HardwareLayerEnabler(this));

        return set;
    }

    /**
     * Creates an animation that slides the view away and then shrinks it when an item is deleted.
     */
    public Animator createDestroyWithSwipeAnimation() {
        final ObjectAnimator slider = createTranslateXAnimation(false);
        final ObjectAnimator shrinker = createHeightAnimation(false);
        final AnimatorSet as = new AnimatorSet();
        // The row slides fully offscreen first and only then collapses, so its height never
        // shrinks while it is visible.
        as.playSequentially(slider, shrinker);
        return as;
    }

    /**
     * Creates an animation that slides the conversation item horizontally.
     *
     * @return animator that will slide the item either off the screen to the right or back onscreen,
     *      depending on undo.
     */
    private ObjectAnimator createTranslateXAnimation(boolean undo) {
        // Without a list view the width is 0, so the slide moves nothing but still lasts the full
        // duration.
        final float width;
        final SwipeableListView listView = getListView();
        if (listView != null) {
            width = listView.getMeasuredWidth();
        } else {
            width = 0;
        }
        // With a width of 1080, undo animates 1080 to 0 and a destroy animates 0 to 1080.
        final float start = undo ? width : 0;
        final float end = undo ? 0 : width;
        final ObjectAnimator slider = ObjectAnimator.ofFloat(this, "translationX", start, end);
        slider.setInterpolator(new DecelerateInterpolator(2.0f));
        slider.setDuration(sSlideAnimationDuration);
        return slider;
    }


    public Animator createDestroyAnimation() {
        return createHeightAnimation(false);
    }

    /**
     * Creates an animation that shrinks or expands the conversation item height.
     *
     * @return animator that will shrink the item to 0 height before an item disappears,
     *      or expand from 0 height before an item appears if undo is true.
     */
    private ObjectAnimator createHeightAnimation(boolean undo) {
        final float start = undo ? 0 : 1;
        final float end = undo ? 1 : 0;
        // The property name resolves by reflection to setAnimatedHeightFraction, so renaming that
        // setter breaks the animation.
        final ObjectAnimator heightAnimator =
                ObjectAnimator.ofFloat(this, "animatedHeightFraction", start, end);
        heightAnimator.setInterpolator(new DecelerateInterpolator(2.0f));
        heightAnimator.setDuration(sShrinkAnimationDuration);
        return heightAnimator;
    }


    /**
     * Sets the view's height. This should only be called from animations.
     *
     * @param fraction fraction of the height of the view. A value of 0 collapses the view; a value
     *      of 1 fully expands the view to normal.
     */
    public void setAnimatedHeightFraction(float fraction) {
        mAnimatedHeightFraction = fraction;
        // Requests a new layout on every animation frame.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // A destroy or undo animation shrinks or grows the row by its height fraction.
        if (mAnimatedHeightFraction != 1.0f) {
            setMeasuredDimension(getMeasuredWidth(), (int) (getMeasuredHeight() * mAnimatedHeightFraction));
        }
    }

    /**
     * A listener that enables the view's hardware layer during animation.
     */
    public static class HardwareLayerEnabler extends AnimatorListenerAdapter {
        private final View mTarget;

        public HardwareLayerEnabler(View target) {
            mTarget = target;
        }

        @Override
        public void onAnimationStart(Animator animation) {
            mTarget.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // AnimatorListenerAdapter's end callback also follows a cancel, so the layer is always
            // removed.
            mTarget.setLayerType(View.LAYER_TYPE_NONE, null);
        }
    }

    /**
     * Returns the parent of this view if it is a View, otherwise null.
     */
    private View unwrap() {
        final ViewParent wrapper = getParent();
        if (wrapper == null || !(wrapper instanceof View)) {
            return null;
        }
        return ((View) wrapper);
    }

    /**
     * @return the {@link SwipeableListView} of the wrapping {@link SwipeableConversationItemView}
     * if available, otherwise the list view of the adapter.
     */
    private SwipeableListView getListView() {
        SwipeableListView listView = null;
        final View container = unwrap();
        if (container != null && container instanceof SwipeableConversationItemView) {
            // The wrapping view's list takes precedence. The adapter's list is used only when
            // there is no wrapper or it returns null.
            listView = (SwipeableListView)((SwipeableConversationItemView)container).getListView();
        }

        if (listView == null) {
            listView = mAdapter.getListView();
        }
        return listView;
    }
}
