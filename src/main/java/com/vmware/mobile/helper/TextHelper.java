/*
 * Static forwarder, so callers reach HtmlHelper's conversion through this helper with identical
 * results.
 */
package com.vmware.mobile.helper;

public class TextHelper {
	/**
	 * Plain text of an html fragment, compacted and cut to maxSize characters; same as
	 * HtmlHelper.htmlToText.
	 */
	public static String makeSnippetFromHtmlText(String html, int maxSize) {
		return HtmlHelper.htmlToText(html, maxSize);
	}
}
