/*
 * Classifies exceptions from network calls three ways: critical by type, recoverable by exact
 * message text, or I/O errors by type or by a message substring. The enums hold the known message
 * strings, and RecoverableErrorMessage is the one these methods check against. One exception can
 * fall into more than one class: a SocketException is both critical and an I/O error.
 */
package com.vmware.mobile.util;

import com.vmware.beacon.vim.exception.HttpMultiTimedOutException;
import com.vmware.beacon.vim.exception.HttpServerException;
import com.vmware.beacon.vim.exception.HttpTimedOutException;
import com.vmware.beacon.vim.exception.LoggedOutException;
import com.vmware.beacon.vim.exception.ServerCompatibilityException;

import java.net.SocketException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

public class NetUtil {

   public enum CriticalErrorMessage {
      MultiIOTimedOut("Server not responding");

      private String _ErrorMessage;

      CriticalErrorMessage(String errorMessage) {
         _ErrorMessage = errorMessage;
      }

      public String getMessage() {
         return _ErrorMessage;
      }
   }

   public enum RecoverableErrorMessage {
      ConnectionShutdown("Connection already shutdown"),
      IOTimedout("IO Timed out");

      private String _ErrorMessage;

      RecoverableErrorMessage(String errorMessage) {
         _ErrorMessage = errorMessage;
      }

      public String getMessage() {
         return _ErrorMessage;
      }
   }

   /**
    * Subclasses count too, so a java.net.ConnectException is critical as a SocketException. A null
    * argument gives false.
    */
   public static boolean isCriticalError(Exception ex) {
      boolean isCritical = false;
      if (ex instanceof UnknownHostException
              || ex instanceof SSLException
              || ex instanceof SocketException
              || ex instanceof HttpServerException
              || ex instanceof HttpMultiTimedOutException
              || ex instanceof LoggedOutException
              || ex instanceof ServerCompatibilityException) {
         isCritical = true;
      }

      return isCritical;
   }

   public static boolean isRecoverableErrorMessage(Exception ex) {
      boolean isRecoverable = false;

      if (ex != null) {
         String exMsg = ex.getMessage();
         for (RecoverableErrorMessage recErrMsg : NetUtil.RecoverableErrorMessage.values()) {
            // The whole message must match, ignoring case: "io timed out" matches IOTimedout,
            // while "IO Timed out after 30s" does not. A null message never matches.
            if (recErrMsg.getMessage().equalsIgnoreCase(exMsg)) {
               isRecoverable = true;
               break;
            }
         }
      }

      return isRecoverable;
   }

   /**
    * ex must not be null, because getMessage is called first. The message test is
    * case-insensitive, so "I/O Error while reading" counts.
    */
   public static boolean isIOErrorMessage(Exception ex) {
      String message = ex.getMessage();
      return ex instanceof SocketException ||
         ex instanceof HttpTimedOutException ||
         (message != null && message.toLowerCase().contains("i/o error"));
   }
}
