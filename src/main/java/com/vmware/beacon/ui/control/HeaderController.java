/*
 * Shows an error banner by making it visible and starting the BouncyController from -_Height to 0,
 * and hides it by running from 0 back to -_Height. The one end listener is shared by both
 * directions, and it hides the view only when _Shown is false. _Shown is set before each start, so
 * a show during a dismiss keeps the banner on screen. The text is always replaced, but only a
 * hidden banner is animated in.
 */
package com.vmware.beacon.ui.control;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.vmware.beacon.R;

/**
 * The error banner at the top of a screen. show drops it in from above the top edge with a
 * bounce (BouncyController moves its top margin), dismiss pulls it back up and hides it. The
 * message goes into the banner's R.id.message text view.
 */
public class HeaderController {
    private final View _View;
    private final int _Height;
    private final BouncyController _Bouncy;
    private boolean _Shown;

    public HeaderController(Activity activity, View view, int height) {
        _View = view;
        _Height = height;
        _Bouncy = new BouncyController(activity, view, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Also runs after a cancel; a banner shown again in the meantime stays visible.
                if (!_Shown) {
                    _View.setVisibility(View.GONE);
                }
            }
        });
        // Starts hidden without any animation, so the first show always runs the full drop from
        // -_Height.
        _View.setVisibility(View.GONE);
    }

    public void show(String message) {
        View text = _View.findViewById(R.id.message);
        if (text instanceof TextView) {
            ((TextView) text).setText(message);
        }
        // A banner already shown only gets the new text.
        if (!_Shown) {
            _Shown = true;
            _View.setVisibility(View.VISIBLE);
            // Starts one full height above its resting place, so the banner comes in from above
            // the top edge.
            _Bouncy.start(-_Height, 0);
        }
    }

    public void dismiss() {
        if (_Shown) {
            _Shown = false;
            _Bouncy.start(0, -_Height);
        }
    }
}
