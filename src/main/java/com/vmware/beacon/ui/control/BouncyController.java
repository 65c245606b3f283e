/*
 * Animates a view's top margin from one value to another with an overshooting bounce. start builds
 * an ObjectAnimator that targets this controller and calls setBannerYAnim on each frame, and the
 * listener given at construction receives each run's events.
 */
package com.vmware.beacon.ui.control;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;

/**
 * Simple bouncy animation wrapper for banner
 */
public class BouncyController {
  private final View _View;

  private Interpolator _Interpolator;
  private Animator _LastAnimator;
  private Animator.AnimatorListener _Listener;

  private static final float _BOUNCE_OVERSHOOT_TENSION = 1.4f;
  private static final int _BOUNCE_ANIMATION_DURATION = 1000;

  private static final String PROP_SET_BANNER_Y = "bannerYAnim";

  public BouncyController(Context context, View view, Animator.AnimatorListener listener) {
    _View = view;

    // Tension 1.4 makes the margin pass toY before it settles back on it.
    _Interpolator = new OvershootInterpolator(_BOUNCE_OVERSHOOT_TENSION);
    _Listener = listener;
  }

  // These property methods are used for animation
  @SuppressWarnings("unused")
  public void setBannerYAnim(int y) {
    // ObjectAnimator finds this setter through the property name bannerYAnim, so renaming either
    // breaks the animation; the view's layout params must be margin params or this cast fails.
    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)_View.getLayoutParams();
    params.topMargin = y;
    _View.requestLayout();
  }

  public void start(int fromY, int toY) {
    // Cancelling the previous run stops two animators from writing the margin at once; the
    // listener also receives that cancellation.
    if (_LastAnimator != null) {
      _LastAnimator.cancel();
    }

    PropertyValuesHolder bannerY = PropertyValuesHolder.ofInt(PROP_SET_BANNER_Y, fromY, toY);
    ObjectAnimator bouncyAnim = ObjectAnimator.ofPropertyValuesHolder(this, bannerY)
        .setDuration(_BOUNCE_ANIMATION_DURATION);
    bouncyAnim.setInterpolator(_Interpolator);
    bouncyAnim.addListener(_Listener);
    _LastAnimator = bouncyAnim;
    bouncyAnim.start();
  }
}
