/*
 * A list row that flips its own checked state when tapped left of its flagChecked child and
 * reports each flip to a CheckableAdapter. initFromItem must run before touches arrive, so that
 * the adapter, the state and the item id are in place. The right edge of the hit area is measured
 * on the first touch and cached. Touches outside that area go to the base view's handling.
 */
package com.vmware.mobile.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.vmware.beacon.R;

public class CheckableListItemView extends ListItemView {
  /**
   * Extra hit width, in density-independent pixels, added past the checkmark's right edge.
   */
  private static final float _CHECKMARK_PAD = 20.0f;
  
  private boolean _Checked;
  private boolean _Checkable;
  
  /** Sensitive area for the checkbox.
   */
  private int _CheckRight = -1;

  /** Padding around the checkbox */
  private int _CheckPadding = -1;

  private boolean _DownEvent;
  private CheckableAdapter _Adapter;
  
  public CheckableListItemView(Context context, AttributeSet attrs) {
    super(context, attrs);
    _Checkable = true;
  }

  public CheckableListItemView(Context context) {
    super(context);
    _Checkable = true;
  }
  
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    boolean handled = false;
    
    if (_Checkable) {
      int x = (int) event.getX();
  
      // The edge is measured only once, so layout changes after the first touch are not picked up.
      if (_CheckRight < 0) {
        View check = findViewById(R.id.flagChecked);
        
        if (check != null) {
          _CheckRight = check.getRight() + getCheckPadding();
        } else {
          _CheckRight = 0;
        }
      }
      switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN :
          _DownEvent = true;
          
          if (_Checkable && (x < _CheckRight)) {
            handled = true;
          }
          break;
          
        case MotionEvent.ACTION_UP:
          if (_DownEvent) {
            if (_Checkable && (x < _CheckRight)) {
              _Checked = !_Checked;
              _Adapter.updateChecked(this, _Checked);
              handled = true;
            }
            _DownEvent = false;
          }
          break;
  
        case MotionEvent.ACTION_CANCEL:
          _DownEvent = false;
          break;
      }
  
      if (handled) {
        postInvalidate();
      } else {
        handled = super.onTouchEvent(event);
      }
    }    
    return handled;
   }

  public interface CheckableAdapter {
    void updateChecked(ListItemView view, boolean checked);
  }

  public void initFromItem(CheckableAdapter adapter, long pos, boolean checked, boolean checkable) {
    _Adapter = adapter;
    _Checked = checked;
    _Checkable = checkable;
    setItemId(pos);
  }
  
  /**
   * Converts the padding to pixels once and rounds it. For example, density 1.5 gives 20 * 1.5 +
   * 0.5 = 30.5, which truncates to 30.
   */
  private int getCheckPadding() {
    if (_CheckPadding < 0) {
      float scale = getContext().getResources().getDisplayMetrics().density;
      
      _CheckPadding = (int)(_CHECKMARK_PAD * scale + 0.5);
    }  
    return _CheckPadding;
  }
  
  public boolean isChecked() {
    return _Checked;
  }

  public void setChecked(boolean _Checked) {
    this._Checked = _Checked;
  }
}
