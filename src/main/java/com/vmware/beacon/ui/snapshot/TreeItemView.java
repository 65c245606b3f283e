/*
 * A list row that splits its touches by horizontal position. A press and release that both land
 * left of a boundary call the expand listener, and every other touch goes to the ListItemView
 * handling. The boundary is the expander container's right edge plus a density-scaled padding. It
 * is measured on the first touch and cached until resetCheckRight clears it, and the row counts as
 * expandable only while an expand listener is set.
 */
package com.vmware.beacon.ui.snapshot;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.vmware.beacon.R;
import com.vmware.mobile.ui.common.ListItemView;

public class TreeItemView extends ListItemView {
   
    /**
     * -1 means not yet measured. 0 means no expander view was found, so no non-negative x falls in
     * the expander region.
     */
    private int _CheckRight = -1;
    private boolean _DownEvent;
    private View.OnClickListener _OnExpandClickListener;
    private int _CheckPadding = -1;
    private static final float _CHECKMARK_PAD = 30;
    
    public TreeItemView(Context context) {
        super(context);
    }
    
    public TreeItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean isConsumed = false;
        
        int x = (int)event.getX();
        if (_CheckRight < 0) {
            View vExpander = findViewById(R.id.expanderContainer);
            if (vExpander != null) {
                // For example, an expander right edge of 40 px with a density of 2 gives a padding
                // of 60 and a boundary of 100.
                _CheckRight = vExpander.getRight() + getCheckPadding();
            } else {
                _CheckRight = 0;
            }
        }
            
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN: {
            // Remembers whether the press began in the expander region, so that a later UP fires
            // the listener only for a gesture that started there.
            _DownEvent = isExpandable() && x < _CheckRight;
            
            // a touch inside the expander area is consumed here
            if (_DownEvent) {
                isConsumed = true;
            }
            break;
        }
        case MotionEvent.ACTION_CANCEL:
            _DownEvent = false;
            break;
        case MotionEvent.ACTION_UP:
            // The expand click fires only for an UP that follows a DOWN in the expander area with no
            // CANCEL in between.
            if (_DownEvent) {
                // a touch inside the expander area triggers the expand listener
                if (isExpandable() && x < _CheckRight) {
                    _OnExpandClickListener.onClick(findViewById(R.id.buttonExpander));
                    isConsumed = true;
                }
                _DownEvent = false;
            }
            break;
        }
        
        // Touches not handled above, such as MOVE events or an UP outside the region, go to the
        // ListItemView handling.
        if (!isConsumed) {
            isConsumed = super.onTouchEvent(event);
        }
        
        return isConsumed;
    }
    
    private int getCheckPadding() {
        if (_CheckPadding < 0) {
            float density = getContext().getResources().getDisplayMetrics().density;
            // Rounds to the nearest pixel: at density 1.5, 30 * 1.5 + 0.5 = 45.5 truncates to 45.
            _CheckPadding = (int)(_CHECKMARK_PAD * density + 0.5);
        }
        return _CheckPadding;
    }
    
    /**
     * Forces the boundary to be measured again on the next touch, for use after the expander's
     * position changes.
     */
    public void resetCheckRight() {
        _CheckRight = -1;
    }
    
    public boolean isExpandable() {
        return _OnExpandClickListener != null;
    }
    
    public OnClickListener getOnExpandClickListener() {
        return _OnExpandClickListener;
    }

    public void setOnExpandClickListener(OnClickListener _OnExpandClickListener) {
        this._OnExpandClickListener = _OnExpandClickListener;
    }
    
}
