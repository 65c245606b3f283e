/*
 * ImageView that adds android's checked state to its drawable state, so a state-list drawable can
 * draw it. setChecked flips the flag and has the state rebuilt through onCreateDrawableState.
 */
package com.vmware.mobile.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Action icon of the quick window (layout quickwindow_item); shows the checked drawable state.
 */
public class CheckableImageView extends ImageView {
	private static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };

	private boolean mChecked;

	public CheckableImageView(Context context) {
		super(context);
	}

	public CheckableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setChecked(boolean checked) {
		if (mChecked != checked) {
			mChecked = checked;
			// refreshDrawableState makes the view call onCreateDrawableState again; the inequality
			// check skips that work when nothing changed.
			refreshDrawableState();
		}
	}

	@Override
	public int[] onCreateDrawableState(int extraSpace) {
		// One extra slot is reserved so mergeDrawableStates has room for the checked state.
		final int[] state = super.onCreateDrawableState(extraSpace + 1);
		if (mChecked) {
			mergeDrawableStates(state, CHECKED_STATE_SET);
		}
		return state;
	}
}
