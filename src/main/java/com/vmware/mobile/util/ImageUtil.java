/*
 * Decodes image bytes, scales them to exactly width by height with filtering, ignoring aspect
 * ratio, and re-encodes them as PNG; null input returns null.
 */
package com.vmware.mobile.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

public class ImageUtil {

   public static byte[] createThumbnail(byte[] byteArr, int width, int height) {
      byte[] thumbnailByteArr = null;
      if (byteArr != null) {
         // Returns null for bytes it cannot decode, and the scaling call then fails.
         Bitmap bitmap = BitmapFactory.decodeByteArray(byteArr, 0, byteArr.length, null);
         Bitmap resBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         // PNG is lossless, so the quality value has no effect.
         resBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos); //100-best quality
         thumbnailByteArr = baos.toByteArray();
      }
      return thumbnailByteArr;
   }
}
