/*
 * Reads files bundled in the app's assets, either as whole text or as a Java Properties set. Both
 * readers fall back to GlobalHelper's context when none is passed and open the asset through the
 * context's AssetManager. They close the stream in finally and log failures instead of throwing.
 */
package com.vmware.mobile.helper;

import android.content.Context;

import com.vmware.mobile.share.Logger;
import com.vmware.mobile.share.base.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Properties;

public class AssetsHelper {

   private static Logger _Logger = Logger.getLogger(AssetsHelper.class);

   public static String getTextFromAssets(String asset) {
      return getTextFromAssets(null, asset);
   }

   public static String getTextFromAssets(Context ctx, String asset) {

      if(ctx == null) {
         ctx = GlobalHelper.getContext();
      }
      InputStream is = null;
      try {
         is = ctx.getResources().getAssets().open(asset);
         ByteArrayOutputStream os = new ByteArrayOutputStream();
         FileUtil.copyStream(os, is);
         // ByteArrayOutputStream.toString() decodes the bytes with the platform default charset.
         return os.toString();
      } catch(Exception ex) {
          _Logger.error("Unable to get asset=" + asset, ex);
      } finally {
         FileUtil.close(is);
      }
      // Reached only after a failure, so callers can't tell a missing asset from an empty one.
      return new String();
   }

   public static Properties loadProperties(Context ctx, String asset) {

      if(ctx == null) {
         ctx = GlobalHelper.getContext();
      }
      Properties properties = new Properties();
      InputStream is = null;
      try {
         is = ctx.getResources().getAssets().open(asset);
         properties.load(is);
      } catch(Exception ex) {
          _Logger.error("Unable to load properties=" + asset, ex);
      } finally {
         FileUtil.close(is);
      }
      return properties;
   }
}
