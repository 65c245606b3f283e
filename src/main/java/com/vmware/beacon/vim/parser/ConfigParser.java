/*
 * Builds one ContentValues row of configuration data. The constructor seeds it with the sync time
 * and a config-specific sync id. parseContent then adds cpuSize and memorySize from the numCpus
 * and maxMemMBOptimalPerf tags found before the content element closes, and getConfig returns that
 * same row object.
 */
package com.vmware.beacon.vim.parser;

import android.content.ContentValues;

import com.vmware.beacon.contracts.VIMClientContract;
import com.vmware.mobile.share.base.StringUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ConfigParser extends SoapParser {
	private static final String _DEF_TAG_CONTENT = "returnval";
	private static final String _TAG_MAX_CPU = "numCpus";
	private static final String _TAG_MAX_MEMORY = "maxMemMBOptimalPerf";

	private ContentValues _Config = new ContentValues();

	public ConfigParser(String syncId, long timeSync) {
		super(_DEF_TAG_CONTENT);

		_Config.put("timeSync", timeSync);
		// The caller's id is turned into a distinct config id through
		// ZItemDetail.createConfigSyncId before it is stored.
		syncId = VIMClientContract.ZItemDetail.createConfigSyncId(syncId);
		_Config.put("syncId", syncId);
	}

	@Override
	public void parseContent(XmlPullParser xpp) throws XmlPullParserException, IOException {
		String tagName;
		String endTag = getTagContent();
		while (true) {
			int eventType = xpp.next();
			if (eventType == XmlPullParser.END_TAG && xpp.getName().equals(endTag)) {
				break;
			}
			if (eventType == XmlPullParser.START_TAG) {
				tagName = xpp.getName();
				if (tagName.equalsIgnoreCase(_TAG_MAX_CPU)) {
					String value = xpp.nextText();
					// Text is converted with StringUtil.toLong using 0 as the fallback; a tag that
					// never appears leaves its key out of the row.
					_Config.put("cpuSize", StringUtil.toLong(value, 0L));
				}
				else if (tagName.equalsIgnoreCase(_TAG_MAX_MEMORY)) {
					String value = xpp.nextText();
					_Config.put("memorySize", StringUtil.toLong(value, 0L));
				}
			}
		}
	}
	
	public ContentValues getConfig() {
		return _Config;
	}
}
