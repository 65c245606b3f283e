/*
 * An ImageView that, when GlobalHelper.isOS50() is true, clips its drawing to a circle sized by
 * the round_image_size dimension; otherwise it draws like a plain ImageView.
 */
package com.vmware.mobile.ui.l;

import android.content.Context;
import android.graphics.Outline;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;

import com.vmware.beacon.R;
import com.vmware.mobile.helper.GlobalHelper;
import com.vmware.mobile.share.Logger;

public class RoundImageView extends ImageView {

   private static Logger _Logger = Logger.getLogger(RoundImageView.class);

   /**
    * Passes null attributes and skips the outline setup, so views built through this constructor
    * are never clipped.
    */
   public RoundImageView(Context context) {
      super(context, (AttributeSet) null);
   }

   public RoundImageView(Context context, AttributeSet attrs) {
      super(context, attrs);
      if (GlobalHelper.isOS50()) {
         ViewOutlineProvider viewOutlineProvider = new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
               // The oval is anchored at the origin and sized from the dimension resource, not
               // from the view's own width and height, so a view larger than that dimension shows
               // a circle in its top-left corner.
               final int imgSize = getResources().getDimensionPixelSize(R.dimen.round_image_size);
               outline.setOval(0, 0, imgSize, imgSize);
            }
         };
         setOutlineProvider(viewOutlineProvider);
         setClipToOutline(true);
      }
   }
}
