/*
 * Helpers that turn raw image bytes into a Drawable and that remove the color from a Drawable.
 */
package com.vmware.beacon.ui.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class DrawableUtil {

   /**
    * Decodes the whole array from offset 0 with default options, then wraps the bitmap with the
    * context's resources so it takes their density.
    */
   public static Drawable bitmapToDrawable(Context ctx, byte[] imageData) {
      Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, null);
      Drawable iconDrawable = new BitmapDrawable(ctx.getResources(), bitmap);
      return iconDrawable;
   }

   /**
    * A ColorMatrix with saturation 0 maps each pixel to gray. The filter is set on the given
    * drawable itself, and that same drawable is returned.
    */
   public static Drawable convertToGrayscale(Drawable drawable) {
      ColorMatrix matrix = new ColorMatrix();
      matrix.setSaturation(0);
      ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
      drawable.setColorFilter(filter);
      return drawable;
   }

}
