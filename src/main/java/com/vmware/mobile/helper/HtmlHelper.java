/*
 * Converts message bodies between plain text and HTML for display and finds phone numbers in them.
 * textToHtml escapes text with escapeCharacterToDisplay, then wraps web URLs in anchors.
 * htmlToText drops head and style blocks, renders the rest with Html.fromHtml and can shorten the
 * result through compactText. detectTelephoneNumber wraps numbers in tel: links.
 * findTelephoneNumbers sorts numbers into main and passcode lists, and fixTelNumber turns a number
 * into a dialable string.
 */
package com.vmware.mobile.helper;

import android.content.Intent;
import android.text.Html;
import android.text.Spanned;
import android.util.Patterns;

import com.vmware.mobile.share.Logger;
import com.vmware.mobile.share.base.HtmlUtil;
import com.vmware.mobile.share.base.StringUtil;
import com.vmware.mobile.share.base.Util;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HtmlHelper {
	private static Logger _Logger = Logger.getLogger(HtmlHelper.class);
	private static final Pattern _WEB_URL_PROTOCOL = Pattern.compile("(?i)http|https://"); 
	public static boolean hasHttpProto(String urlStr) {
		Matcher match = _WEB_URL_PROTOCOL.matcher(urlStr);
		
		// find() reports only the first match, so this is false when that match does not start at
		// index 0.
		return match.find() && match.start() == 0;
	}
	
	public static String textToHtml(String src) {
		final String DH = "<html><body>";
		final String DT = "</body></html>";
		
		// Text that is empty or already HTML is returned unchanged.
		if(!StringUtil.isNull(src) && !HtmlUtil.isHtml(src)) {
			_Logger.info("Converting Text to Html");
			StringBuffer sb = new StringBuffer(DH);
			
			src = escapeCharacterToDisplay(src);
			{
				Matcher match = Patterns.WEB_URL.matcher(src);
				while(match.find()) {
					int start = match.start();
					// A URL that directly follows '@' is the domain of an email address; "$0"
					// writes the match back unchanged.
					if(start != 0 && src.charAt(start - 1) == '@') {
						match.appendReplacement(sb, "$0");
						continue;
					}
					String url = match.group();
					String link;
					{
						Matcher sub = _WEB_URL_PROTOCOL.matcher(url);
						if(sub.find()) {
							String proto = sub.group().toLowerCase();
							String rest = url.substring(sub.end());
							link = proto + rest;
						}else {
							link = "http://" + url;
						}
					}
					String anchor = String.format("<a href=\"%s\">%s</a>", link, url);
					// quoteReplacement stops '$' or '\' in the URL from being read as group
					// references.
					match.appendReplacement(sb, Matcher.quoteReplacement(anchor));
				}
				match.appendTail(sb);
				sb.append(DT);
				src = sb.toString();
			}
		}
		return src;
	}
	
	public static String htmlToText(String src, int maxSize) {
		String dst;
		try {
			if(!StringUtil.isNull(src)) {
				// Head and style blocks are removed first so that their contents do not end up in
				// the plain text.
				src = _HEADER_PATTERN.matcher(src).replaceAll(new String());
				
				Spanned sp = Html.fromHtml(src);
				dst = sp.toString();
				// A maxSize of zero or less skips compaction; any exception yields an empty
				// string.
				if(maxSize > 0) {
					dst = compactText(dst, maxSize);
				}
			}else {
				dst = new String();
			}
		}catch(Exception ex) {
			_Logger.error("Unable to convert", ex);
			dst = new String();
		}
		return dst;
	}
	
	public static String compactText(String src, int maxSize) {
		String text;
		try {
			if(!StringUtil.isNull(src)) {
				// Whitespace is collapsed before removal, so a removed run can leave two spaces.
				// For example, "a  -- b" becomes "a -- b", then "a  b".
				text = _WS_PATTERN.matcher(src).replaceAll(" ");
				text = _REMOVE_PATTERN.matcher(text).replaceAll(new String()).trim();
				if(text.length() > maxSize) {
					text = text.substring(0, maxSize);
				}
			}else {
				text = new String();
			}
		}catch(Exception ex) {
			_Logger.error("Unable to compact", ex);
			text = new String();
		}
		return text;
	}
	
	/**
	 * Detect and create a tag for each telephone number in the html
	 */
	
	private final static String _ALLOWED_NEXT_CHARACTERS = " \r\n\t<";
	private final static String _ALLOWED_PREV_CHARACTERS = " \r\n\t:>;";
	/**
	 * A match is linked only when the character before it is whitespace, ':', '>' or ';' (or the
	 * text starts there), and the character after it is whitespace or '<' (or the text ends
	 * there). In "Call 555-123-4567." the trailing '.' leaves the number unlinked.
	 */
	public static String detectTelephoneNumber(String src) {
		if(!StringUtil.isNull(src)) {
			String text;
			boolean changed = false;
			StringBuffer sb = new StringBuffer();
			int textLen = src.length();
			Matcher match = _TEL_EXT_PATTERN.matcher(src);
			while(match.find()) {
				changed = true;
				int start = match.start();
				int end = match.end();
				char prev = 0;
				char next = 0;
				if(start > 0) {
					prev = src.charAt(start - 1);
				}
				if(end < textLen) {
					next = src.charAt(end);
				}
				if(prev != 0 && _ALLOWED_PREV_CHARACTERS.indexOf(prev) < 0) {
					match.appendReplacement(sb, "$0");
					continue;
				}
				if(next != 0 && _ALLOWED_NEXT_CHARACTERS.indexOf(next) < 0) {
					match.appendReplacement(sb, "$0");
					continue;
				}
				
				String num = match.group();
				String anchor = String.format("<a href=\"tel:%s\">%s</a>", num, num);
				match.appendReplacement(sb, anchor);
			}

			// changed is set by any match, even a skipped one, since every match has already been
			// copied into sb.
			if(changed) {
				match.appendTail(sb);
				text = sb.toString();
			}else {
				text = src;
			}			
			return text;
			
		}
		return src;
	}

	private final static String _LOOSE_ALLOWED_PREV_CHARACTERS = " \r\n\t:>;x,wp";
	private final static String _DISALLOWED_NEXT_CHARACTERS = "/";
	/**
	 * Numbers are deduplicated through the sets before being handed to Util.hashSetToList. Loose
	 * mode adds every accepted number to both lists. Strict mode sorts them: "650-555-1234" (10
	 * digits, no leading 1) goes to both lists, "1 650 555 1234" goes to main only, and "123456"
	 * goes to passcode only.
	 */
	public static void findTelephoneNumbers(String src, List<String> outMainList, List<String> outPasscodeList, boolean looseMode) {
		Set<String> mainSet = new HashSet<String>();
		Set<String> passcodeSet = new HashSet<String>();
		
		if(!StringUtil.isNull(src)) {
			int textLen = src.length();
			Matcher match = _NUM_PATTERN.matcher(src);
			while(match.find()) {
				int start = match.start();
				int end = match.end();
				char prev = 0;
				char next = 0;
				if(start > 0) {
					prev = src.charAt(start - 1);
				}
				if(end < textLen) {
					next = src.charAt(end);
				}
				// The loose prefix set also accepts x, w, p and ',' so that digits after an
				// extension separator can be picked up as their own number.
				if(prev != 0 && _LOOSE_ALLOWED_PREV_CHARACTERS.indexOf(prev) < 0) {
					continue;
				}
				if(next != 0 && _DISALLOWED_NEXT_CHARACTERS.indexOf(next) != -1) {
					continue;
				}
				
				String num = match.group().replace("&#43;", "+");
				String stripedNum = num.replaceAll("\\D+", new String());
				_Logger.infoCat("Found telnum=" + num + ", stripped=" + stripedNum);

				if(looseMode) {
					mainSet.add(num);
					passcodeSet.add(num);
				}else {
					// A leading '+', including the "&#43;" entity already converted above, marks a
					// main number only.
					if(num.charAt(0) == '+') {
						mainSet.add(num);
						continue;
					}
					
					if(stripedNum.length() >= 10) {
						// main
						if(_ONE_TEL_PATTERN.matcher(num).matches()) {
							mainSet.add(num);
						}else {
							mainSet.add(num);
							passcodeSet.add(num);
						}
					}else {
						// passcode
						passcodeSet.add(num);
					}
				}
			}
		}
		Util.hashSetToList(mainSet, outMainList);
		Util.hashSetToList(passcodeSet, outPasscodeList);
	}

	/**
	 * Separators x and w become ';', whitespace, parentheses, dots, dashes and "%20" are removed,
	 * p becomes ",,", and '#' is URL-encoded. For example, "(650) 555-1234 x12" becomes
	 * "6505551234;12".
	 */
	public static String fixTelNumber(String num) {
		num = num.replaceAll("[xXwW]", ";"); 
		num = num.replaceAll("[\\s\\)\\(\\.\\-]|%20", new String());
		num = num.replaceAll("[pP]", ",,");
		num = num.replaceAll("#", "%23");
		return num;
	}
	
	/**
	 * Returns ACTION_DIAL whatever the number is.
	 */
	public static String getTelNumberAction(String num) {
		return Intent.ACTION_DIAL;
	}
	
	/**
	 * Replace [cid:XXX] with <image src="cid:XXX" />
	 */
	public static String detectZimbraCID(String src) {
		if(!StringUtil.isNull(src)) {
			String text;
			boolean changed = false;
			String head = "<image src=\"";
			String tail = "\" />";
			StringBuffer sb = new StringBuffer();

			String pattern = "\\[cid:[\\.@\\w]+\\]";
			Pattern p = Pattern.compile(pattern);
			Matcher match = p.matcher(src); 
			while(match.find()) {
				changed = true;
				String partId = match.group();
				// Stripping the brackets turns "[cid:a@b]" into the src value "cid:a@b"; the
				// allowed characters cannot include '$' or '\', so appendReplacement needs no
				// quoting.
				String img = head + partId.substring(1, partId.length() - 1) + tail;
				match.appendReplacement(sb, img);
			}

			if(changed) {
				match.appendTail(sb);
				text = sb.toString();
			}else {
				text = src;
			}			
			return text;
			
		}
		return src;
	}
	
    private static final Pattern PLAIN_TEXT_TO_ESCAPE = Pattern.compile(
            "[<>&]" +
            "| {2,}" +  // 2 or more space characters
            "|\r?\n"  // CRLF
    );

    public static String escapeCharacterToDisplay(String text) {
        Pattern p = PLAIN_TEXT_TO_ESCAPE;
        Matcher m = p.matcher(text);
        if (m.find()) {
            StringBuilder out = new StringBuilder();
            int next = 0;
            do {
                int start = m.start();
                out.append(text.substring(next, start));

                next = m.end();
                int c = text.codePointAt(start);
                if (c == ' ') {
                    // Escape 2 or more space characters with a sequence of
                    // a "non-breaking space" (U+00A0) and a normal space so
                    // that the whole sequence will be displayed on the web page
                    // in the same width as an original sequence, while the runs
                    // of non-breaking spaces (U+00A0) can be wrapped.

                    final String NBSP = "&nbsp;";
                    // - 1 is for consuming one normal space
                    for (int i = 1, n = next - start; i < n; i++) {
                        // Example: three spaces become "&nbsp;&nbsp; ".
                        out.append(NBSP);
                    }
                    out.append(' ');
                } else if (c == '\r' || c == '\n') {
                    // "\r\n" matches as one unit and gives a single "<br>"; a lone '\r' is not
                    // matched and is kept as is.
                    out.append("<br>");
                } else if (c == '<') {
                    out.append("&lt;");
                } else if (c == '>') {
                    out.append("&gt;");
                } else if (c == '&') {
                    out.append("&amp;");
                }
            } while (m.find());
            out.append(text.substring(next));
            text = out.toString();
        }
        
        return text;
    }
	
    /**
     * Removes HTML comments, everything between the first '{' and the last '}', control characters
     * with the object replacement character, and runs of two or more of - = _ *.
     */
    public static final Pattern _REMOVE_PATTERN = Pattern
			.compile("<!\\-\\-.*\\-\\->|\\{.*\\}|[\\x00-\\x1F\\ufffc]+|[\\-=_\\*]{2,}", Pattern.DOTALL);    
    public static final Pattern _HEADER_PATTERN = Pattern
			.compile("(?i)<head>.*</head>|(?i)<style.*?</style>", Pattern.DOTALL);
    
    public static final Pattern _WS_PATTERN = Pattern.compile("\\s+");
	/**
	 * The number body needs at least 7 characters, starting and ending with a digit. It may be
	 * followed by an extension such as "x123" or ",,45" and by trailing '#'.
	 */
	public static final Pattern _TEL_EXT_PATTERN = Pattern.compile("((\\+|&#43;)[0-9]+[\\- \\.]*)?(\\([0-9]+\\)[\\- \\.]*)?([0-9][0-9\\- \\.][0-9\\- \\.]{4,}[0-9])([xXwWpP,;]+[0-9]+)?#*");
	/**
	 * Same as _TEL_EXT_PATTERN but without extension or '#', and with a body of at least 5
	 * characters.
	 */
	public static final Pattern _NUM_PATTERN = Pattern.compile("((\\+|&#43;)[0-9]+[\\- \\.]*)?(\\([0-9]+\\)[\\- \\.]*)?([0-9][0-9\\- \\.][0-9\\- \\.]{2,}[0-9])");
	public static final Pattern _TEL_PATTERN = Pattern.compile("^(?:(\\+|&#43;)?1[-. ]?)?\\(?([0-9]{3})\\)?[-. ]?([0-9]{3})[-. ]?([0-9]{4})$");
	/**
	 * Unlike _TEL_PATTERN, the leading 1 country code is required.
	 */
	public static final Pattern _ONE_TEL_PATTERN = Pattern.compile("^(?:(\\+|&#43;)?1[-. ]?){1}\\(?([0-9]{3})\\)?[-. ]?([0-9]{3})[-. ]?([0-9]{4})$");
}
