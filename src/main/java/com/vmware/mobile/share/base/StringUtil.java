/*
 * Static string helpers for tokenizing, taking a class's simple name, null-or-empty checks,
 * parsing with fallback defaults, extracting text between markers and case-insensitive prefix
 * tests. The helpers share no state. The parse helpers return the given default instead of
 * throwing when the input is null, empty or unparsable.
 */
package com.vmware.mobile.share.base;

import java.util.StringTokenizer;

public class StringUtil
{
	/**
	 * Returns at most maxCount tokens: extra tokens are dropped, and a shorter array comes back
	 * when fewer exist. E.g. "a,b,c" with delimiter "," gives [a, b] for maxCount 2 and a length-3
	 * array for maxCount 5.
	 */
	public static String[] tokenize(String line, String delimiter, int maxCount)
    {
        String[] tokens = new String[maxCount];
        StringTokenizer st = new StringTokenizer(line, delimiter);
        int index = 0;

        while(st.hasMoreTokens() && index < tokens.length)
            tokens[index++] = st.nextToken();

        if(index < maxCount)
        {
            String[] newTokens = new String[index];
            System.arraycopy(tokens, 0, newTokens, 0, index);
            tokens = newTokens;
        }

        return tokens;
    }

    public static String getClassName(Class cls)
    {
        String name = cls.getName();
        int index = name.lastIndexOf('.');
        if(index != -1)
            name = name.substring(index + 1);
        return name;
    }

    public static boolean isValidString(String str)
    {
        return str != null && str.length() > 0;
    }

    public static boolean isNull(String str)
    {
        return !isValidString(str);
    }

    /**
     * Walks back from the end while characters are digits and parses what follows, e.g. "item42"
     * stops at 'm' and yields 42. Any failure inside the try leaves num at -1 and turns into the
     * thrown exception.
     */
    public static int getTrailingNumber(String str) throws Exception
    {
        int num = -1;
        try
        {
            int index = str.length();
            while(Character.isDigit(str.charAt(--index)));
            num = Integer.parseInt(str.substring(index + 1));
        }
        catch(Exception ex) { }

        if(num == -1)
            throw new Exception("String has no trailing number:" + str);
        else
            return num;
    }

    /**
     * Returns the characters before the first digit, e.g. "item42" gives "item"; with no digit the
     * whole string comes back.
     */
    public static String getLeadingString(String str)
    {
        int index = 0;
        int len = str.length();
        while(index < len && !Character.isDigit(str.charAt(index)))
            index++;

        return str.substring(0, index);
    }

    /**
     * Returns the trimmed text between the first start marker and the next end marker after it. A
     * missing end runs to the end of the string, and a missing start yields null. E.g. ("a=[ x ]",
     * "[", "]") gives "x".
     */
    public static String substring(String str, String start, String end)
    {
        String substr = null;
        int index = str.indexOf(start);
        if(index != -1)
        {
            index += start.length();
            int endIndex = str.indexOf(end, index);
            if(endIndex == -1)
                endIndex = str.length();

            substr = str.substring(index, endIndex).trim();
        }

        return substr;
    }

    public static boolean stringToBoolean(String value, boolean defaultValue)
    {
    		return toBoolean(value, defaultValue);
    }
    
    /**
     * Any non-empty value other than true, ignoring case, parses to false rather than to the
     * default.
     */
    public static boolean toBoolean(String value, boolean defaultValue)
    {
        boolean val = defaultValue;
        if(!isNull(value))
        {
            try
            {
                val = Boolean.parseBoolean(value);
            }
            catch(Exception ex) { }
        }

        return val;
    }

    public static int toInteger(String value, int defaultValue)
    {
        int val = defaultValue;
        if(!isNull(value))
        {
            try
            {
                val = Integer.parseInt(value);
            }
            catch(Exception ex) { }
        }

        return val;
    }

    public static long toLong(String value, long defaultValue)
    {
        long val = defaultValue;
        if(!isNull(value))
        {
            try
            {
                val = Long.parseLong(value);
            }
            catch(Exception ex) { }
        }

        return val;
    }

    public static Double toDouble(String value, double defaultValue)
    {
        Double val = defaultValue;
        if(!isNull(value))
        {
            try
            {
                val = Double.parseDouble(value);
            }
            catch(Exception ex) { }
        }

        return val;
    }

    public static String trim(String str)
    {
        return str != null ? str.trim() : null;
    }

    /**
     * Treats null and empty as equal to each other, so ("", null) is true.
     */
    public static boolean equal(String str1, String str2)
    {
        return StringUtil.isNull(str1) ? StringUtil.isNull(str2) : isNull(str2) ? false : str1.equals(str2);
    }

    /**
     * Compares only the first prefix.length() characters, ignoring case.
     */
    public static boolean startsWith(String str, String prefix)
    {
        boolean result = false;
        int maxLen = prefix.length();
        if(str.length() >= maxLen)
        {
            String subStr = str.substring(0, maxLen);
            result = subStr.equalsIgnoreCase(prefix);
        }

        return result;
    }
}
