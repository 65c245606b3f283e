/*
 * Uses the app's content providers through the platform ContentResolver, the way another app
 * would, and checks that the watch list on screen follows each change. After logging in and
 * watching two VMs through SettingsTest, it reads the watched zitem rows, renames one, deletes
 * another after reading its zcategoryitem link, and inserts a third row with its link in one
 * batch. Each step waits on the visible text. A second test asks the data file provider for a path
 * that climbs out of its folder.
 */
package com.vmware.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.vmware.beacon.ui.VStartActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The app's content providers used through a ContentResolver, as another app would. */
@RunWith(RobolectricTestRunner.class)
public class ProviderTest {
	@Rule
	public final VCenterProcess _Server = new VCenterProcess();

	/**
	 * The authority and table URIs of the app's main provider: zitem holds the list rows and
	 * zcategoryitem links rows to categories.
	 */
	private static final String AUTHORITY = "com.vmware.beacon.provider";
	private static final Uri ITEMS = Uri.parse("content://" + AUTHORITY + "/zitem");
	private static final Uri CATEGORY_ITEMS = Uri.parse("content://" + AUTHORITY + "/zcategoryitem");

	@Test
	public void anotherAppReadsAndChangesTheRowsOfTheWatchList() throws Exception {
		AppHost host = LoginTest.logIn(_Server);
		Map<String, String> vms = SettingsTest.vms();
		List<String> ids = new ArrayList<String>(vms.keySet());
		SettingsTest.watch(host, vms, 2);
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();

		Map<String, Long> rows = new HashMap<String, Long>();
		// vip=1 selects the watched rows; syncId holds the server's id, so it maps back to the VM
		// names read from the inventory.
		try (Cursor cur = cr.query(ITEMS, new String[] { "_id", "syncId", "displayName" }, "vip=1", null, null)) {
			while (cur.moveToNext()) {
				rows.put(cur.getString(1), cur.getLong(0));
				assertEquals(vms.get(cur.getString(1)), cur.getString(2));
			}
		}
		// Exactly the two watched VMs come back, and no others.
		assertEquals(ids.subList(0, 2).size(), rows.size());
		assertTrue(rows.keySet().containsAll(ids.subList(0, 2)));

		ContentValues renamed = new ContentValues();
		renamed.put("displayName", "Renamed elsewhere");
		// An update by the row's _id, through withAppendedId, changes one row, and the watch list
		// redraws with the new name.
		assertEquals(1, cr.update(ContentUris.withAppendedId(ITEMS, rows.get(ids.get(0))), renamed, null, null));
		host.until(() -> host.visibleText().contains("Renamed elsewhere\n"));

		long catId;
		// The second row's category is read before its delete, so that the new row can be linked
		// to the same category.
		try (Cursor cur = cr.query(CATEGORY_ITEMS, new String[] { "catId" }, "itemId=?",
				new String[] { String.valueOf(rows.get(ids.get(1))) }, null)) {
			assertTrue(cur.moveToFirst());
			catId = cur.getLong(0);
		}
		assertEquals(1, cr.delete(ContentUris.withAppendedId(ITEMS, rows.get(ids.get(1))), null, null));
		host.until(() -> !host.visibleText().contains(vms.get(ids.get(1)) + "\n"));

		// a new row and its link to the category in one batch, the link referring back to the row
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		ops.add(ContentProviderOperation.newInsert(ITEMS).withValue("syncId", ids.get(2)).withValue("name", vms.get(ids.get(2)))
				.withValue("displayName", vms.get(ids.get(2))).withValue("vip", 1).build());
		// withValueBackReference fills itemId with the _id that the first operation inserted, so
		// the link is made without knowing that id in advance.
		ops.add(ContentProviderOperation.newInsert(CATEGORY_ITEMS).withValue("catId", catId).withValueBackReference("itemId", 0).build());
		cr.applyBatch(AUTHORITY, ops);
		host.until(() -> host.visibleText().contains(vms.get(ids.get(2)) + "\n"));

		// a URI the provider does not know is refused by its own check
		Uri unknown = Uri.parse("content://" + AUTHORITY + "/nothing");
		IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> cr.query(unknown, null, null, null, null));
		assertEquals("Unknown URI " + unknown, e.getMessage());
	}

	@Test
	public void theFileProviderOpensNothingOutsideTheAppsSharedFiles() throws Exception {
		// The app is started so that its providers and files are in place; %2F in the path decodes
		// to a slash, making the segment ../databases, and a null stream means the provider opened
		// nothing.
		new AppHost().start(VStartActivity.class);
		// the app's own database lies beside the working folder the shared files come from
		assertNull(RuntimeEnvironment.getApplication().getContentResolver()
				.openInputStream(Uri.parse("content://com.vmware.beacon.datafileprovider/..%2Fdatabases/beacon.db")));
	}
}
