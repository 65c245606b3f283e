/*
 * Slides a footer view to translationY 0 to show it and down by _Height to hide it, each over 250
 * ms, and sets it to GONE once a hiding slide ends. _Shown holds the state the footer is heading
 * for, so a repeated show or dismiss does nothing. Each new slide cancels the one still running
 * before it starts. A show that arrives during the slide down wins, because the end listener
 * checks _Shown again before hiding.
 */
package com.vmware.beacon.ui.control;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.vmware.beacon.R;

/**
 * A bar at the bottom of a screen (selection buttons, command progress, article navigation)
 * that slides up into view and back down out of it.
 */
public class FooterController {
    private static final int _SLIDE_DURATION = 250;

    private final View _View;
    private final int _Height;
    private boolean _Shown;

    /**
     * The footer starts hidden.
     */
    public FooterController(Activity activity, View view, int height) {
        this(activity, view, height, false);
    }

    /**
     * @param shown whether the footer starts out visible
     */
    public FooterController(Activity activity, View view, int height, boolean shown) {
        _View = view;
        _Height = height;
        _Shown = shown;
        // A footer that starts hidden sits at the offset a dismiss would leave it at, so the first
        // show slides up from the same place.
        _View.setTranslationY(shown ? 0 : height);
        _View.setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the footer; a non-null message goes into its R.id.message text view.
     */
    public void show(String message) {
        if (message != null) {
            View text = _View.findViewById(R.id.message);
            if (text instanceof TextView) {
                ((TextView) text).setText(message);
            }
        }
        show(true);
    }

    public void show(boolean show) {
        if (!show) {
            dismiss();
        } else if (!_Shown) {
            // _Shown is set before cancel, because cancelling a running dismiss still calls that
            // slide's end listener, and the listener must see true so it does not hide the view.
            _Shown = true;
            _View.animate().cancel();
            _View.setVisibility(View.VISIBLE);
            // The animator keeps the last listener it was given, so clearing it stops the dismiss
            // listener from hiding the footer when this slide ends.
            _View.animate().translationY(0).setDuration(_SLIDE_DURATION).setListener(null);
        }
    }

    public void dismiss() {
        if (_Shown) {
            _Shown = false;
            // Cancels a running show slide, so this slide starts from wherever the footer has got
            // to.
            _View.animate().cancel();
            _View.animate().translationY(_Height).setDuration(_SLIDE_DURATION)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // A show during the slide keeps the footer visible.
                            if (!_Shown) {
                                _View.setVisibility(View.GONE);
                            }
                        }
                    });
        }
    }

    /**
     * Looks up a view inside the footer.
     */
    public View findViewById(int id) {
        return _View.findViewById(id);
    }
}
