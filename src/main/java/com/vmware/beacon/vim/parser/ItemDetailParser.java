/*
 * Plain BaseParser over a caller-chosen item tag, whose matching items are read past without
 * keeping any data.
 */
package com.vmware.beacon.vim.parser;

public class ItemDetailParser extends BaseParser {

	public ItemDetailParser(String tagItem) {
		super(tagItem);
	}

}
