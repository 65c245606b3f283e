/*
 * Logs any uncaught throwable and then hands it to whichever default handler was installed when
 * this instance was created, so it chains onto the previous JVM-wide handler rather than replacing
 * its behavior.
 */
package com.vmware.mobile.thread;

import com.vmware.mobile.share.Logger;

public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {
   private static Logger _Logger = Logger.getLogger(CustomExceptionHandler.class);

   private Thread.UncaughtExceptionHandler _DefaultUEH;

   public CustomExceptionHandler() {
      this._DefaultUEH = Thread.getDefaultUncaughtExceptionHandler();
   }

   @Override
   public void uncaughtException(Thread thread, Throwable ex) {
      _Logger.error("Uncaught Error", ex);
      // pass the exception on to the previous default handler
      _DefaultUEH.uncaughtException(thread, ex);
   }
}
