/*
 * Static helpers that turn loosely typed values into typed ones and convert between collection
 * shapes. The property getters read a key from a Map, a JSONObject or the JVM system properties,
 * accept an already-typed value or parse text, and fall back to the caller's default when the key
 * is absent or parsing fails. The rest copy between arrays, lists, sets and JSON arrays, split
 * delimited strings, search parallel title/value arrays, format sizes in kilobytes and walk nested
 * maps by key path. The only shared state is a logger used by the lookup helpers.
 */
package com.vmware.mobile.share.base;

import com.vmware.mobile.share.Logger;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class Util {
   private static Logger _Logger = Logger.getLogger(Util.class);

   /**
    * Each byte becomes one char, so multibyte UTF-8 is not decoded. Every '\r' is dropped wherever
    * it appears and '\n' ends the line without being returned: "ab\r\ncd" gives "ab", then "cd",
    * then EOFException.
    */
   public static String readLine(InputStream is) throws IOException {
      StringBuilder buf = new StringBuilder();
      int b;
      for (;;) {
         b = is.read();
         if (b == -1)
            break;
         char c = (char) b;
         if (c == '\r')
            continue;
         if (c == '\n')
            break;
         buf.append(c);
      }
      // only end of stream with nothing read is EOF; an empty line is returned as ""
      if (b == -1 && buf.length() == 0)
         throw new EOFException();
      return buf.toString();
   }

   /**
    * A value of a type other than String makes the cast throw ClassCastException instead of
    * returning def.
    */
   public static String getStringProperty(Map map, String key, String def) {
      String value = def;
      String str = (String) map.get(key);
      if (str != null)
         value = str;
      return value;
   }

   public static String getStringProperty(JSONObject map, String key, String def) {
      String value = def;
      String str = (String) (map.opt(key));
      if (str != null)
         value = str;
      return value;
   }

   /**
    * parseBoolean gives true only for "true" in any letter case, so "yes" or "1" yields false
    * rather than def.
    */
   public static boolean getBooleanProperty(Map map, String key, boolean def) {
      boolean value = def;
      Object obj = map.get(key);
      if (obj != null) {
         if (obj instanceof Boolean)
            value = ((Boolean) obj).booleanValue();
         else {
            String str = obj.toString();
            if (!isNull(str)) {
               try {
                  value = Boolean.parseBoolean(str);
               } catch (Exception ex) {
               }
            }
         }
      }
      return value;
   }

   /**
    * A Long keeps only its low 32 bits (4294967297L gives 1); text that fails parseInt, like
    * "12.5", leaves def; any other non-null type, like Double, throws ClassCastException at the
    * String cast.
    */
   public static int getIntProperty(JSONObject map, String key, int def) {
      int value = def;
      Object obj = map.opt(key);
      if (obj instanceof Integer)
         value = ((Integer) obj).intValue();
      else if (obj instanceof Long) {
         value = ((Long) obj).intValue();
      } else {
         String str = (String) obj;
         if (!isNull(str)) {
            try {
               value = Integer.parseInt(str);
            } catch (Exception ex) {
            }
         }
      }
      return value;
   }

   public static int getIntProperty(Map map, String key, int def) {
      int value = def;
      Object obj = map.get(key);
      if (obj instanceof Integer)
         value = ((Integer) obj).intValue();
      else if (obj instanceof Long) {
         value = ((Long) obj).intValue();
      } else {
         String str = (String) obj;
         if (!isNull(str)) {
            try {
               value = Integer.parseInt(str);
            } catch (Exception ex) {
            }
         }
      }
      return value;
   }

   /**
    * An Integer value is not widened: it reaches the String cast and throws ClassCastException.
    */
   public static long getLongProperty(Map map, String key, long def) {
      long value = def;
      Object obj = map.get(key);
      if (obj instanceof Long)
         value = ((Long) obj).longValue();
      else {
         String str = (String) obj;
         if (!isNull(str)) {
            try {
               value = Long.parseLong(str);
            } catch (Exception ex) {
            }
         }
      }
      return value;
   }

   /**
    * Returns a double: a Double is used directly, text is parsed ("2.5" gives 2.5), and a Float or
    * Integer throws ClassCastException at the String cast.
    */
   public static double getFloatProperty(Map map, String key, double def) {
      double value = def;
      Object str = map.get(key);
      if (str instanceof Double)
         value = ((Double) str).doubleValue();
      else {
         String str1 = (String) str;
         if (!isNull(str1)) {
            try {
               value = Double.parseDouble(str1);
            } catch (Exception ex) {
            }
         }
      }
      return value;
   }

   /**
    * Only an unset property gives def; a set but empty value is returned as it is.
    */
   public static String getStringProperty(String key, String def) {
      String value = def;
      String str = System.getProperty(key);
      if (str != null)
         value = str;
      return value;
   }

   /**
    * Any set value other than "true" in any letter case yields false; def survives only when the
    * property is unset or isNull reports it as null.
    */
   public static boolean getBooleanProperty(String key, boolean def) {
      boolean value = def;
      String str = System.getProperty(key);
      if (!isNull(str)) {
         try {
            value = Boolean.parseBoolean(str);
         } catch (Exception ex) {
         }
      }
      return value;
   }

   /**
    * Out-of-range or non-numeric text, like "3000000000" or "10k", fails parseInt and leaves def.
    */
   public static int getIntProperty(String key, int def) {
      int value = def;
      String str = System.getProperty(key);
      if (!isNull(str)) {
         try {
            value = Integer.parseInt(str);
         } catch (Exception ex) {
         }
      }
      return value;
   }

   public static long getLongProperty(String key, long def) {
      long value = def;
      String str = System.getProperty(key);
      if (!isNull(str)) {
         try {
            value = Long.parseLong(str);
         } catch (Exception ex) {
         }
      }
      return value;
   }

   public static boolean isNull(String str) {
      return StringUtil.isNull(str);
   }

   /**
    * Keys keep their original objects; a property whose value is not a String is stored as null,
    * because System.getProperty returns null for it, and existing map entries with the same key
    * are overwritten.
    */
   public static void copySystemProperties(Map map) {
      Iterator<Object> iter = System.getProperties().keySet().iterator();
      while (iter.hasNext()) {
         Object key = iter.next();
         map.put(key, System.getProperty(key.toString()));
      }
   }

   public static List mapToList(Map map) {
      List list = new ArrayList();
      Object[] objs = map.values().toArray();
      int nobj = objs.length;
      for (int iobj = 0; iobj < nobj; iobj++) {
         list.add(objs[iobj]);
      }
      return list;
   }

   public static Set<String> listToHashSet(List<String> list) {
      Set<String> set = new HashSet<String>();
      for (String str : list) {
         set.add(str);
      }
      return set;
   }

   /**
    * Appends to and returns the caller's own list, so its existing items stay in front.
    */
   public static List<String> hashSetToList(Set<String> set, List<String> list) {
      for (String str : set) {
         list.add(str);
      }
      return list;
   }

   public static <T> List<T> hashSetToList(Set<T> set) {
      List<T> list = new ArrayList<T>();
      for (T item : set) {
         list.add(item);
      }
      return list;
   }

   public static String[] listToArray(List<String> list) {
      int count = list.size();
      String[] array = new String[count];;
      for (int istr = 0; istr < count; istr++) {
         array[istr] = list.get(istr);
      }
      return array;
   }

   public static <T> JSONArray listToJSONArray(List<T> list) {
      JSONArray array = new JSONArray();
      for (T str : list) {
         array.put(str);
      }
      return array;
   }

   /**
    * The first matching title wins and its value is parsed, "0x1F" as hex 31 and "12" as decimal
    * 12. A parse failure, a null title or a values array shorter than titles is logged and gives
    * defVal.
    */
   public static int findValue(String obj, String[] titles, String[] values, int defVal) {
      try {
         for (int index = 0; index < titles.length; index++) {
            if (titles[index].equals(obj)) {
               String valueStr = values[index];
               if (valueStr.startsWith("0x"))
                  return Integer.parseInt(valueStr.substring(2), 16);
               else
                  return Integer.parseInt(valueStr);
            }
         }
      } catch (Exception ex) {
         _Logger.error("Unable to parse", ex);
      }
      return defVal; // not found
   }

   /**
    * Reverse of findValue: compares value with each values entry's text and returns the title at
    * that index, or null when nothing matches or an exception is logged.
    */
   public static String findTitle(String value, CharSequence[] titles, CharSequence[] values) {
      try {
         for (int index = 0; index < values.length; index++) {
            if (values[index].toString().equals(value)) {
               return titles[index].toString();
            }
         }
      } catch (Exception ex) {
         _Logger.error("Unable to find title, value=" + value, ex);
      }
      return null; // not found
   }

   /**
    * equals is called on each element, so a null element before a match throws
    * NullPointerException; a null obj gives -1.
    */
   public static <T> int indexOf(T obj, T [] array) {
      for (int index = 0; index < array.length; index++) {
         if (array[index].equals(obj))
            return index;
      }
      return -1;
   }

   public static <T> int indexOf(T obj, List<T> list) {
      int count = list.size();
      for (int index = 0; index < count; index++) {
         if (list.get(index).equals(obj))
            return index;
      }
      return -1;
   }

   public static int indexOf(int obj, int[] array) {
      for (int index = 0; index < array.length; index++) {
         if (array[index] == obj)
            return index;
      }
      return -1;
   }

   public static <T> List<T> arrayToList(T[] array) {
      List<T> list = new ArrayList<T>();
      if (array != null) {
         for (T str : array) {
            list.add(str);
         }
      }
      return list;
   }

   public static <T> Set<T> arrayToHashSet(T[] array) {
      Set<T> set = new HashSet<T>();
      if (array != null) {
         for (T str : array) {
            set.add(str);
         }
      }
      return set;
   }

   /**
    * delim is a regular expression and trailing empty pieces are dropped: "a,b,," split on ","
    * gives [a, b]. Text that StringUtil.isNull accepts gives an empty list.
    */
   public static List<String> stringToList(String str, String delim) {
      List list;
      if (!StringUtil.isNull(str)) {
         String[] array = str.split(delim);
         list = Util.arrayToList(array);
      } else {
         list = new ArrayList<String>();
      }
      return list;
   }

   public static <T> List<T> setToList(Set<T> set) {
      List<T> list = new ArrayList<T>();
      for (Iterator<T> iter = set.iterator(); iter.hasNext();) {
         list.add(iter.next());
      }
      return list;
   }

   /**
    * Each delim-separated piece is split on "=" and only its first two parts are kept: "a=b=c"
    * stores a to b, while "flag" and "k=" have one part and are skipped. A repeated key keeps its
    * last value.
    */
   public static Map<String, String> stringToMap(String resp, String delim) {
      Map<String, String> map = new HashMap<String, String>();
      String[] params = resp.split(delim);
      for (String s : params) {
         String[] values = s.split("=");
         if (values.length >= 2)
            map.put(values[0], values[1]);
      }
      return map;
   }

   /**
    * 1024 gives 1, 1025 gives 2 and 0 gives 0.
    */
   public static long toKBytes(long fileSize) {
      long size = fileSize / 1024;
      if (fileSize % 1024 > 0)
         size += 1; // round up one KB
      return size;
   }

   public static String formatKBytes(long fileSize) {
      long size = toKBytes(fileSize);
      return String.valueOf(size) + "K";
   }

   /**
    * The separator depends on buffer length, so leading empty strings add none: {"", "a"} gives
    * "a".
    */
   public static String toString(String[] array) {
      StringBuffer strbuf = new StringBuffer();
      for (String str: array) {
         if (strbuf.length() > 0)
            strbuf.append(", ");
         strbuf.append(str);
      }
      return strbuf.toString();
   }

   public static int max(int arg1, int arg2) {
      return (arg1 <= arg2) ? arg2 : arg1;
   }

   /**
    * For example "x{a}{b}" becomes "x\n{a}\n{b}".
    */
   public static String niceFormat(Object obj) {
      return obj.toString().replace("{", "\n{");
   }
   
   private static Map map(Object obj) {
      return (Map)obj;
   }
   
   /**
    * getValue(root, "a", "b") returns root.get("a").get("b"); with no names it returns parent. The
    * cast to T is unchecked, so a wrong type fails only where the caller uses the result.
    */
   public static <T> T getValue(Object parent, String ... names) {
      return (T)getProp(parent, names);
   }
   
   private static Object getProp(Object obj, String ... names) {
      Object value = obj;
      for (String name: names) {
         // A null along the path stops the walk with a warning and yields null; a non-Map
         // intermediate value still throws ClassCastException in map().
         if (value == null) {
            _Logger.warn("Object is null while accessing property=" + name);
            break;
         }
         value = map(value).get(name);
      }
      return value; 
   }
}
