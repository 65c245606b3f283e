package com.vmware.beacon.ui.entity;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.VelocityTrackerCompat;
import android.support.v4.view.ViewConfigurationCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.vmware.mobile.share.Logger;

/**
 * Custom list view that handles the detection and the processing of swipe gestures.
 */
public class SwipeListView extends ListView {

  private static Logger _Logger = Logger.getLogger(SwipeListView.class);
  /**
   * Sentinel for no active pointer, set after up or cancel.
   */
  private static final int INVALID_POINTER = -1;

  private float mLastMotionX;
  private int mActivePointerId = INVALID_POINTER;
  private int mTouchSlop;
  private int mMinimumVelocity;
  private int mMaximumVelocity;

  private VelocityTracker mVelocityTracker;

  private boolean mFakeDragging;

  private boolean mIsBeingDragged;
  private float mInitialMotionX;
  private float mLastMotionY;

  public interface FlingListener {
    public void onFling(int position, View thumbView, int xVelocity);
  }

  private FlingListener mFlingListener;

  public SwipeListView(Context context) {
    super(context);
    initData(context);
  }

  public SwipeListView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initData(context);
  }

  private void initData(Context context) {
    final ViewConfiguration configuration = ViewConfiguration.get(context);
    // Slop is the paging slop times 5/3 in integer math, e.g. 16 px becomes 80 / 3 = 26 px. A
    // swipe therefore needs a clearly longer horizontal move than a page drag.
    mTouchSlop = (int) (ViewConfigurationCompat.getScaledPagingTouchSlop(configuration) * 5 / 3);
    mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
    mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    /*
     * This method JUST determines whether we want to intercept the motion. If we return true, onMotionEvent will be called and we do the actual scrolling there.
     */

    /*
     * Shortcut the most recurring case: the user is in the dragging state and he is moving his finger. We want to intercept this motion.
     */
    final int action = ev.getAction() & MotionEvent.ACTION_MASK;
    if ((action == MotionEvent.ACTION_MOVE) && (mIsBeingDragged)) {
      return true;
    }

    switch (action) {
    case MotionEvent.ACTION_MOVE: {
      /*
       * mIsBeingDragged == false, otherwise the shortcut would have caught it. Check whether the user has moved far enough from his original down touch.
       */

      /*
       * Locally do absolute value. mLastMotionY is set to the y value of the down event.
       */
      final int activePointerId = mActivePointerId;
      if (activePointerId == INVALID_POINTER) {
        // If we don't have a valid id, the touch down wasn't on
        // content.
        break;
      }

      final int pointerIndex = MotionEventCompat.findPointerIndex(ev, activePointerId);
      if (pointerIndex == INVALID_POINTER) {
        break;
      }
      final float x = MotionEventCompat.getX(ev, pointerIndex);
      final float xDiff = x - mLastMotionX;
      final float xDiffAbs = Math.abs(xDiff);
      final float y = MotionEventCompat.getY(ev, pointerIndex);
      final float yDiffAbs = Math.abs(y - mLastMotionY);
      // A drag starts only when horizontal movement exceeds the slop and outweighs vertical
      // movement. Mostly vertical moves stay with list scrolling.
      if (xDiffAbs > mTouchSlop && xDiffAbs > yDiffAbs) {
        startDrag();
        // Later deltas are measured from where the drag began, not from the down touch.
        mLastMotionX = x;
      }
      break;
    }

    case MotionEvent.ACTION_DOWN: {
      /*
       * Remember location of down touch. ACTION_DOWN always refers to pointer index 0.
       */
      mLastMotionX = mInitialMotionX = ev.getX();
      mLastMotionY = ev.getY();
      mActivePointerId = MotionEventCompat.getPointerId(ev, 0);
      break;
    }

    case MotionEvent.ACTION_CANCEL:
    case MotionEvent.ACTION_UP:
      // Up and cancel reset the drag state and release the velocity tracker so the next gesture
      // starts fresh.
      endDrag();
      mActivePointerId = INVALID_POINTER;
      if (mVelocityTracker != null) {
        mVelocityTracker.recycle();
        mVelocityTracker = null;
      }
      break;

    default:
      break;
    }

    /*
     * The only time we want to intercept motion events is if we are in the drag mode.
     */
    return mIsBeingDragged;
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    /*
     * Swipe handling goes first; otherwise the list handles the event.
     */
    try {
      // An exception in swipe handling ends the drag, and the list handles the event normally.
      if (handleTouchEvent(ev)) {
        return true;
      }
    } catch (Exception e) {
      endDrag();
    }

    return super.onTouchEvent(ev);
  }

  private boolean handleTouchEvent(MotionEvent ev) {
    if (mFakeDragging) {
      return true;
    }

    // A down touch on a screen edge is never treated as a swipe.
    if (ev.getAction() == MotionEvent.ACTION_DOWN && ev.getEdgeFlags() != 0) {
      return false;
    }

    final ListAdapter adapter = getAdapter();
    // With no adapter or no items there is nothing to swipe.
    if (adapter == null || adapter.getCount() == 0) {
      return false;
    }

    boolean retVal = false;
    // The tracker is obtained lazily here and released on up or cancel in onInterceptTouchEvent.
    if (mVelocityTracker == null) {
      mVelocityTracker = VelocityTracker.obtain();
    }

    mVelocityTracker.addMovement(ev);

    final int action = ev.getAction();
    float x;
    switch (action & MotionEventCompat.ACTION_MASK) {
    case MotionEvent.ACTION_DOWN:
      // Remember where the motion event started
      mLastMotionX = mInitialMotionX = ev.getX();
      mActivePointerId = MotionEventCompat.getPointerId(ev, 0);
      break;
    case MotionEvent.ACTION_MOVE:
      if (!mIsBeingDragged) {
        // mLastMotionY comes from the down seen by onInterceptTouchEvent; the down case below sets
        // only x.
        final int pointerIndex = MotionEventCompat.findPointerIndex(ev, mActivePointerId);
        x = MotionEventCompat.getX(ev, pointerIndex);
        final float xDiff = Math.abs(x - mLastMotionX);
        final float y = MotionEventCompat.getY(ev, pointerIndex);
        final float yDiff = Math.abs(y - mLastMotionY);
        if (xDiff > mTouchSlop && xDiff > yDiff) {
          startDrag();
          mLastMotionX = x;
        }
      }
      if (mIsBeingDragged) {
      }
      break;
    case MotionEvent.ACTION_UP:
      if (mIsBeingDragged) {
        final VelocityTracker velocityTracker = mVelocityTracker;
        // 1000 gives pixels per second, capped at the system maximum fling velocity.
        velocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
        int initialXVelocity = Math.abs((int) VelocityTrackerCompat.getXVelocity(velocityTracker, mActivePointerId));
        int initialYVelocity = Math.abs((int) VelocityTrackerCompat.getYVelocity(velocityTracker, mActivePointerId));

        // Mostly horizontal movement counts as a fling
        if (initialYVelocity < initialXVelocity) {
          final int pointerIndex = MotionEventCompat.findPointerIndex(ev, mActivePointerId);
          x = MotionEventCompat.getX(ev, pointerIndex);
          final float y = MotionEventCompat.getY(ev, pointerIndex);
          // This is the distance in pixels since the drag started. It is what the listener
          // receives as xVelocity.
          final float xDiff = x - mLastMotionX;
          onFling(x, y, xDiff);
        }

        mActivePointerId = INVALID_POINTER;
        endDrag();
        // The drag has ended, so this up also falls through to ListView's own handling.
        retVal = false;
        break;
      }
      break;
    case MotionEvent.ACTION_CANCEL:
      if (mIsBeingDragged) {
        mActivePointerId = INVALID_POINTER;
        endDrag();
        // A cancel during a drag is consumed and never reaches the list.
        return true;
      }
      break;
    // A new finger becomes the active pointer and the new x baseline.
    case MotionEvent.ACTION_POINTER_DOWN: {
      final int index = MotionEventCompat.getActionIndex(ev);
      x = MotionEventCompat.getX(ev, index);
      mLastMotionX = x;
      mActivePointerId = MotionEventCompat.getPointerId(ev, index);
      break;
    }
    case MotionEventCompat.ACTION_POINTER_UP:
      // The x baseline is re-read from the pointer still tracked as active.
      mLastMotionX = MotionEventCompat.getX(ev, MotionEventCompat.findPointerIndex(ev, mActivePointerId));
      break;
    }
    if (retVal) {
      invalidate();
    }

    // Returns true while dragging, so the list does not scroll or select during a swipe.
    return mIsBeingDragged;
  }

  public void startDrag() {
    mIsBeingDragged = true;
  }

  public void endDrag() {
    mIsBeingDragged = false;
  }

  public void endSwiping() {
    endDrag();
  }

  /**
   * Maps the touch point to an adapter position, then to a child index relative to the first
   * visible row. For example, position 12 with first visible 10 gives child 2. A point on no item
   * logs a warning and fires no callback.
   */
  private void onFling(float x, float y, float xDiff) {
    // Get the item position based on X,Y in ListView:
    int pos = pointToPosition(Math.round(x), Math.round(y));
    if (pos != ListView.INVALID_POSITION) {
      View view = getChildAt(pos - getFirstVisiblePosition());
      if (mFlingListener != null) {
        mFlingListener.onFling(pos, view, (int) xDiff);
      }
    } else {
      _Logger.warn("Unable to find ListView item pos, x=" + x + ", y=" + y); //$NON-NLS-1$ //$NON-NLS-2$
    }
  }

  public FlingListener getFlingListener() {
    return mFlingListener;
  }

  public void setFlingListener(FlingListener l) {
    mFlingListener = l;
  }

  public boolean isBeingDragged() {
    return mIsBeingDragged;
  }

}
