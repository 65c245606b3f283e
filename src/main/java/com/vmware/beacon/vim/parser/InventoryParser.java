/*
 * Runs VMParser's parsing with objects as the content tag in place of its own.
 */
package com.vmware.beacon.vim.parser;

public class InventoryParser extends VMParser {

	public InventoryParser(long timeSync) {
		super(timeSync);
	}

	@Override
	public String getTagContent() {
		return "objects";
	}
}
