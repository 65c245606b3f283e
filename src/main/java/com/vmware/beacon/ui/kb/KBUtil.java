/*
 * Builds a Google search URL for a term, adding "vSphere " in front unless the term already
 * contains that word in any letter case.
 */
package com.vmware.beacon.ui.kb;

public class KBUtil {
	private static final String _GOOGLE_SEARCH_PREFIX = "vSphere";
	private static final String _GOOGLE_SEARCH_URI = "http://www.google.com/search?q=";
	
	public static String getWebSearchUri(String term) {
		StringBuffer strbuf = new StringBuffer();
		strbuf.append(_GOOGLE_SEARCH_URI);
		if (term == null) term = new String();
		// For example, "ESXi" gives ...q=vSphere ESXi, while "VSPHERE host" is appended as is; a
		// null term yields "q=vSphere ".
		if (!term.toLowerCase().contains(_GOOGLE_SEARCH_PREFIX.toLowerCase())) {
			strbuf.append(_GOOGLE_SEARCH_PREFIX).append(' ');
		}
		strbuf.append(term);
		return strbuf.toString();
	}
	
}
