package com.vmware.beacon.ui.filter.swipeable;

import com.vmware.beacon.ui.filter.CategoryListFragment;

/**
 * The category list that CategoryListFragment.newInstance hands out. It lists, opens, edits and
 * deletes categories exactly as CategoryListFragment does (rows from CategoryCursorAdapter, delete
 * confirmed in the row's pane and posted as message 10001).
 */
public class CategoryListFragment2 extends CategoryListFragment {
}
