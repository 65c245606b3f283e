/*
 * Static helpers: a regex test for whether text looks like HTML, and a forwarder to HtmlHelper's
 * escaping.
 */
package com.vmware.mobile.share.base;

import com.vmware.mobile.helper.HtmlHelper;

import java.util.regex.Pattern;

public class HtmlUtil
{
    /**
     * An html or body element, a doctype, or one of the common tags (p, br, div, table, a, ...).
     */
    private static final Pattern _HTML_PATTERN = Pattern.compile(
            "(?is)<!doctype\\s+html|</?(html|head|body|p|br|div|span|table|tr|td|ul|ol|li|a|b|i|h[1-6]|pre|font)(\\s[^>]*)?/?>");

    public static boolean isHtml(String text)
    {
        // find, not matches, so one known tag anywhere is enough. "Hello<BR/>world" counts, since
        // the pattern ignores case, while "a < b" does not, and null is never HTML.
        return text != null && _HTML_PATTERN.matcher(text).find();
    }

    /**
     * Same as HtmlHelper.escapeCharacterToDisplay.
     */
    public static String escapeCharacterToDisplay(String text)
    {
        return HtmlHelper.escapeCharacterToDisplay(text);
    }
}
