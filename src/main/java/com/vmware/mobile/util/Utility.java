/*
 * One static decoder. Runs of %XX escapes are gathered as bytes, and flush turns them into text as
 * UTF-8 when a plain character or the end is reached. A multi-byte sequence such as %C3%A9
 * therefore becomes the single character é.
 */
package com.vmware.mobile.util;

import java.io.ByteArrayOutputStream;

public class Utility {

   /**
    * Decodes %XX escapes (UTF-8), as the server escapes names ("a%2fb" is "a/b"). '+' stays as it
    * is, and text without '%' comes back unchanged. A '%' not followed by two hex digits is kept.
    */
   public static String fastUrlDecode(String s) {
      if (s == null || s.indexOf('%') < 0) {
         return s;
      }
      StringBuilder sb = new StringBuilder(s.length());
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      int len = s.length();
      int i = 0;
      while (i < len) {
         char c = s.charAt(i);
         // i + 2 < len makes sure both hex digits exist: in "ab%4" the '%' has only one character
         // after it and is kept.
         int hi = (c == '%' && i + 2 < len) ? Character.digit(s.charAt(i + 1), 16) : -1;
         int lo = (hi >= 0) ? Character.digit(s.charAt(i + 2), 16) : -1;
         if (lo >= 0) {
            // For "%2f", hi is 2 and lo is 15, so the byte written is 0x2f.
            bytes.write((hi << 4) | lo);
            i += 3;
            continue;
         }
         // Pending bytes are decoded before the plain character is appended, keeping the order:
         // "%41b" gives "A" and then "b".
         flush(bytes, sb);
         sb.append(c);
         i++;
      }
      flush(bytes, sb);
      return sb.toString();
   }

   private static void flush(ByteArrayOutputStream bytes, StringBuilder sb) {
      if (bytes.size() > 0) {
         try {
            // Bytes that are not valid UTF-8 come out as replacement characters rather than an
            // exception.
            sb.append(bytes.toString("UTF-8"));
         } catch (Exception ex) {
            // UTF-8 is always there
         }
         bytes.reset();
      }
   }
}
