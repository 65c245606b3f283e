/*
 * A list row whose background switches to an arrow selector while it is marked current and the
 * custom selector is enabled, and back to its original background otherwise. The choice is remade
 * on each draw, which also sets the activated state from the current mark. A call to
 * enableCustomSelector therefore shows only at the next redraw.
 */
package com.vmware.mobile.ui.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.vmware.beacon.R;
import com.vmware.mobile.share.Logger;

public class FancyListItemView extends ListItemView {
  private static Logger _Logger = Logger.getLogger(FancyListItemView.class);

  private boolean _CustomSelectorEnabled;
  private boolean _CurrentMark;
  
  private Drawable mCustomSelector = null;
  private Drawable mNormalSelector = null;
  
  private Drawable mCurentBackground = null;

  public FancyListItemView(Context context, AttributeSet attrs) {
    super(context, attrs);
    
    // Clears the skip-drawing flag so that draw, where the background switch happens, runs.
    setWillNotDraw(false);
  }

  public FancyListItemView(Context context) {
    super(context);
    
    setWillNotDraw(false);
  }

  @Override
  public void draw(Canvas canvas) {
    setActivated(isCurrentMark());
    
    updateBackground();
    super.draw(canvas);
  }
  
  private void updateBackground() {
    Drawable newBackground = null;
    
    // The first pass records the background the view was created with as the normal one.
    if (mCurentBackground == null) {
      mNormalSelector = getBackground();
      mCurentBackground = mNormalSelector;
    }
    
    if (isCustomSelectorEnabled() && isCurrentMark()) {
      if (mCustomSelector == null) {
        mCustomSelector = getContext().getResources().getDrawable(R.drawable.item_list_arrow_selector);
      }
      newBackground = mCustomSelector;
    } else {
      newBackground = mNormalSelector;
    }
    // Replaced only on change, since setting a background invalidates the view, and doing it on
    // every draw would keep scheduling redraws.
    if (newBackground != mCurentBackground) {
      setBackgroundDrawable(newBackground);
      mCurentBackground = newBackground;
    }    
  }
  
  public boolean isCurrentMark() {
    return _CurrentMark;
  }

  public void enableCustomSelector(boolean enable, boolean currentMode) { 
    _CurrentMark = currentMode;
      
    _CustomSelectorEnabled = enable;
  }

  public boolean isCustomSelectorEnabled() {
    return _CustomSelectorEnabled;
  }
}
