/*
 * Fills a caller-owned list of ZItem records from a result set. BaseParser's parse and
 * parseResults route each item element here. parseItem builds one item from its qs:id attribute,
 * the shared sync time, and the text of its name, powerState and info children. The list is added
 * to in place, and setMaxCount caps how many items it holds.
 */
package com.vmware.beacon.vim.parser;

import com.vmware.beacon.contracts.VIMClientContract;
import com.vmware.mobile.share.base.StringUtil;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ItemParser extends BaseParser {
	private static final String _TAG_ITEM = "item";
	private static final String _TAG_NAME = "name";
	private static final String _TAG_POWER_STATE = "powerState";
	private static final String _TAG_TYPE = "type";
	private static final String _TAG_INFO = "info";
	private static final String _TAG_HOST_NAME = "hostName";
	private static final String _TAG_IP_ADDRESS = "ipAddress";
	private static final String _ATTRIB_MODIFIER = "leb";

	private static final String _ATTRIB_ID = "qs:id";
	private static final String _ATTRIB_CREATOR = "cr";
	private static final String _ATTRIB_WATCH = "watch";
	private static final String _ATTRIB_CD = "cd";
	private static final String _ATTRIB_VERSION = "ver";
	private static final String _ATTRIB_PARENT_ID = "l";
	private static final String _ATTRIB_SIZE = "s";
	private static final String _ATTRIB_MORE = "more";

	private long _TimeSync;
	private boolean _HasMore;

	private List<VIMClientContract.ZItem> _ItemList;
	private VIMClientContract.ZFilter _Filter;

	/**
	 * Defaults to no practical limit; a cap at or below the list's current size stops all further
	 * adds.
	 */
	private int _MaxCount = Integer.MAX_VALUE;

	public ItemParser(VIMClientContract.ZFilter folder, List<VIMClientContract.ZItem> itemList, long timeSync) {
		super(_TAG_ITEM);
		_Filter = folder;
		_ItemList = itemList;
		_TimeSync = timeSync;
	}

	@Override
	public boolean hasMore() {
		return _HasMore;
	}

	@Override
	public void parseItem(XmlPullParser xpp) throws XmlPullParserException, IOException {
		// <spc:item watch="false" qs:id="cc038394-ed8f-4513-a522-3458b84292d5"
		// cr="cc038394-ed8f-4513-a522-3458b84292d5" s="0"
		// cd="2011-08-12T20:32:56+0000"
		// leb="cc038394-ed8f-4513-a522-3458b84292d5"
		// lu="2011-08-19T13:09:54+0000" ver="Version<1>">
		Map<String, String> attribs = getAttributes(xpp);
		// Attributes are read before the loop, while the parser still sits on the item's start
		// tag.
		String syncId = attribs.get(_ATTRIB_ID);
		VIMClientContract.ZItem item = new VIMClientContract.ZItem();
		item.setSyncId(syncId);
		item.setTimeSync(_TimeSync);

		String tagName;
		while (true) {
			int eventType = xpp.next();
			if (eventType == XmlPullParser.END_TAG
					&& xpp.getName().equals(_TAG_ITEM)) {
				break;
			}
			if (eventType == XmlPullParser.START_TAG) {
				tagName = xpp.getName();

				if (tagName.equalsIgnoreCase(_TAG_NAME)) {
					// Each of these reads the event directly after the start tag, so the value
					// must be plain text placed right inside the element.
					eventType = xpp.next(); 
					String name = xpp.getText();
					item.setName(name);
				}
				else if (tagName.equalsIgnoreCase(_TAG_POWER_STATE)) {
					eventType = xpp.next(); 
					String state = xpp.getText();
					item.setPowerState(state);
				}
				else if (tagName.equalsIgnoreCase(_TAG_INFO)) {
					eventType = xpp.next(); 
					String text = xpp.getText();
					item.setInfo(text);
				}
			}
		}
		
		// Items without a qs:id are dropped. Once the list holds _MaxCount entries, later items
		// are still parsed but not added, e.g. with a cap of 2 the third item is discarded.
		if ((!StringUtil.isNull(syncId)) &&
				(_ItemList.size() < _MaxCount)) {
			_ItemList.add(item);
		}
	}
	
	public List<VIMClientContract.ZItem> getItemList() {
		return _ItemList;
	}

	public void setItemList(List<VIMClientContract.ZItem> itemList) {
		_ItemList = itemList;
	}

	public int getMaxCount() {
		return _MaxCount;
	}

	public void setMaxCount(int maxCount) {
		_MaxCount = maxCount;
	}
}
