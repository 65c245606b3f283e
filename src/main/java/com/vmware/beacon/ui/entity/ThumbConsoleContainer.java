/*
 * A RelativeLayout whose padding scales with its width, so the thumbnail frame borders stay in
 * proportion. The scaled paddings are static and shared by every instance. They are recomputed
 * only when an instance reports a width different from the last one seen, and getRightPadding
 * exposes them.
 */
package com.vmware.beacon.ui.entity;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.vmware.beacon.R;
import com.vmware.mobile.share.Logger;

/**
 * Custom container for entity thumb icon.
 */
public class ThumbConsoleContainer extends RelativeLayout {

  private static Logger _Logger = Logger.getLogger(ThumbConsoleContainer.class);
  /**
   * Last width the paddings were computed for; zero until the first size change.
   */
  private static int _Width;
  private static int _Padding;
  private static int _PaddingTop;
  private static int _PaddingBottom;

  public ThumbConsoleContainer(Context context) {
    super(context);
  }

  public ThumbConsoleContainer(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    if (_Width != w) {
      // Scale the frame borders to the new width
      _Width = w;
      Resources res = getContext().getResources();
      // Example: with a 100px frame width dimension and a 200px view, scale is 2.0, so a 5px
      // border becomes 10px; the int casts truncate.
      double scale = w / (double) res.getDimensionPixelSize(R.dimen.entity_thumb_icon_frame_width);
      _Padding = (int) (res.getDimensionPixelSize(R.dimen.entity_thumb_icon_frame_border) * scale);
      _PaddingTop = (int) (res.getDimensionPixelSize(R.dimen.entity_thumb_icon_frame_border_top) * scale);
      _PaddingBottom = (int) (res.getDimensionPixelSize(R.dimen.entity_thumb_icon_frame_border_bottom) * scale);
    }
    // Applied on every size change, even when the cached values were reused.
    setPadding(_Padding, _PaddingTop, _Padding, _PaddingBottom);
  }

  public static int getRightPadding() {
    // Returns 8 before any instance has been sized, or whenever the scaled border came out as
    // zero.
    return _Padding == 0 ? 8 : _Padding;
  }
}
