/*
 * Exposes a local SQLite database of items, accounts, filters, item details, alerts, alert
 * definitions, articles, category links, task events and history samples through content URIs
 * under one authority. A static UriMatcher turns each URI into a code whose upper bits, shifted
 * right by BASE_SHIFT, index TABLE_NAMES. Its low bits say whether the URI names a whole table,
 * one row by _id, or the wipe action. query, insert, update and delete all obtain the lazily
 * opened, cached SQLiteDatabase through getDatabase, and drop that cached reference after any
 * SQLiteException so the next call reopens it. Item, alert and alert-article queries read joined
 * views, and can return a cursor wrapped with per-group count extras chosen by query parameters.
 */
package com.vmware.beacon.providers;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;

import com.vmware.beacon.contracts.VIMClientContract;
import com.vmware.beacon.model.MOType;
import com.vmware.mobile.share.Logger;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Writes made outside applyBatch notify observers of the request URI unless its query string marks
 * the caller as a sync adapter; applyBatch also notifies VIMClientContract.CONTENT_URI once, after
 * every operation in the batch has succeeded.
 */
public class VIMClientProvider extends ContentProvider {

	private static Logger _Logger = Logger.getLogger(VIMClientProvider.class);

	public static final String DATABASE_NAME = "beacon.db";
	// Updated with each DB change
	public static final int DATABASE_VERSION = 10;
	public static final String CLIENT_AUTHORITY = "com.vmware.beacon.provider";
	/**
	 * update compares against this exact URI before looking at the matcher result, since the path
	 * is not registered; on a match it drops the cached database handle and returns 0 without
	 * touching any table.
	 */
	public static final Uri INTEGRITY_CHECK_URI = Uri.parse("content://"
			+ CLIENT_AUTHORITY + "/integrityCheck");

	/**
	 * Each table's codes start at a multiple of 4096 (1 << 12), so match >> BASE_SHIFT gives the
	 * table's index in TABLE_NAMES; for example ZALERT_ID is 16385, and 16385 >> 12 is 4, which is
	 * Alerts.
	 */
	private static final int BASE_SHIFT = 12; // 12 bits to the base type: 0, 1,
												// 2, 3, etc

	private static final int ZITEM_BASE = 0;
	private static final int ZITEM = 0 + ZITEM_BASE;
	private static final int ZITEM_ID = 1 + ZITEM_BASE;
	/**
	 * Shares base 0 with the item codes, so it also maps to Items, but only delete handles it,
	 * clearing several tables through wipeData; insert, update, query and getType reject it with
	 * IllegalArgumentException.
	 */
	private static final int ZITEM_WIPE = 2 + ZITEM_BASE;

	private static final int ZACCOUNT_BASE = 4096;
	private static final int ZACCOUNT = 0 + ZACCOUNT_BASE;
	private static final int ZACCOUNT_ID = 1 + ZACCOUNT_BASE;

	private static final int ZFILTER_BASE = 8192;
	private static final int ZFILTER = 0 + ZFILTER_BASE;
	private static final int ZFILTER_ID = 1 + ZFILTER_BASE;

	private static final int ZITEMDETAIL_BASE = 12288;
	private static final int ZITEMDETAIL = 0 + ZITEMDETAIL_BASE;
	private static final int ZITEMDETAIL_ID = 1 + ZITEMDETAIL_BASE;

	private static final int ZALERT_BASE = 16384;
	private static final int ZALERT = 0 + ZALERT_BASE;
	private static final int ZALERT_ID = 1 + ZALERT_BASE;

	private static final int ZALERTARTICLE_BASE = 20480;
	private static final int ZALERTARTICLE = 0 + ZALERTARTICLE_BASE;
	private static final int ZALERTARTICLE_ID = 1 + ZALERTARTICLE_BASE;

	private static final int ZKBARTICLE_BASE = 24576;
	private static final int ZKBARTICLE = 0 + ZKBARTICLE_BASE;
	private static final int ZKBARTICLE_ID = 1 + ZKBARTICLE_BASE;

	private static final int ZALERTDEF_BASE = 28672;
	private static final int ZALERTDEF = 0 + ZALERTDEF_BASE;
	private static final int ZALERTDEF_ID = 1 + ZALERTDEF_BASE;

	private static final int ZCATEGORYITEM_BASE = 32768;
	private static final int ZCATEGORYITEM = 0 + ZCATEGORYITEM_BASE;
	private static final int ZCATEGORYITEM_ID = 1 + ZCATEGORYITEM_BASE;

	private static final int ZTASKEVENT_BASE = 36864;
	private static final int ZTASKEVENT = 0 + ZTASKEVENT_BASE;
	private static final int ZTASKEVENT_ID = 1 + ZTASKEVENT_BASE;

	private static final int ZHISTDATA_BASE = 40960;
	private static final int ZHISTDATA = 0 + ZHISTDATA_BASE;
	private static final int ZHISTDATA_ID = 1 + ZHISTDATA_BASE;

	/**
	 * Order must follow the *_BASE constants: index n is the table for codes n*4096 up to
	 * n*4096+4095, so inserting or reordering a name here shifts every later table.
	 */
	private static final String[] TABLE_NAMES = new String[] { "Items",
			"Accounts", "Filters", "ItemDetail", "Alerts", "AlertArticles",
			"KBArticles", "AlertDefs", "CategoryItems", "TaskEvents",
			"HistData" };

	/**
	 * Cached writable handle shared by all operations of this provider instance; null until
	 * getDatabase first opens it, and again after checkDatabases clears it.
	 */
	private SQLiteDatabase mDatabase;

	/**
	 * Returns NO_MATCH (-1) for unregistered URIs; -1 >> 12 is still -1, which query guards before
	 * indexing TABLE_NAMES and the other operations only reach in a default branch that throws.
	 */
	private static final UriMatcher sURIMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);

	static {
		// The '#' wildcard matches digits only, so "zitem/wipe" cannot be read as a row id and
		// resolves to ZITEM_WIPE; the id routes later read the number back as path segment 1.
		sURIMatcher.addURI(CLIENT_AUTHORITY, "zitem", ZITEM);
		sURIMatcher.addURI(CLIENT_AUTHORITY, "zitem/#", ZITEM_ID);
		sURIMatcher.addURI(CLIENT_AUTHORITY, "zitem/wipe", ZITEM_WIPE);
		sURIMatcher.addURI(CLIENT_AUTHORITY, "zaccount", ZACCOUNT);
		sURIMatcher.addURI(CLIENT_AUTHORITY, "zaccount/#", ZACCOUNT_ID);
		sURIMatcher.addURI(CLIENT_AUTHORITY, "zfilter", ZFILTER);
		sURIMatcher.addURI(CLIENT_AUTHORITY, "zfilter/#", ZFILTER_ID);
		sURIMatcher.addURI(CLIENT_AUTHORITY, "zitemdetail", ZITEMDETAIL);
		sURIMatcher.addURI(CLIENT_AUTHORITY, "zitemdetail/#", ZITEMDETAIL_ID);
		sURIMatcher.addURI(CLIENT_AUTHORITY, "zalert", ZALERT);
		sURIMatcher.addURI(CLIENT_AUTHORITY, "zalert/#", ZALERT_ID);
		sURIMatcher.addURI(CLIENT_AUTHORITY, "zalertarticle", ZALERTARTICLE);
		sURIMatcher.addURI(CLIENT_AUTHORITY, "zalertarticle/#", ZALERTARTICLE_ID);
		sURIMatcher.addURI(CLIENT_AUTHORITY, "zkbarticle", ZKBARTICLE);
		sURIMatcher.addURI(CLIENT_AUTHORITY, "zkbarticle/#", ZKBARTICLE_ID);
		sURIMatcher.addURI(CLIENT_AUTHORITY, "zalertdef", ZALERTDEF);
		sURIMatcher.addURI(CLIENT_AUTHORITY, "zalertdef/#", ZALERTDEF_ID);
		sURIMatcher.addURI(CLIENT_AUTHORITY, "zcategoryitem", ZCATEGORYITEM);
		sURIMatcher.addURI(CLIENT_AUTHORITY, "zcategoryitem/#", ZCATEGORYITEM_ID);
		sURIMatcher.addURI(CLIENT_AUTHORITY, "ztaskevent", ZTASKEVENT);
		sURIMatcher.addURI(CLIENT_AUTHORITY, "ztaskevent/#", ZTASKEVENT_ID);
		sURIMatcher.addURI(CLIENT_AUTHORITY, "zhistdata", ZHISTDATA);
		sURIMatcher.addURI(CLIENT_AUTHORITY, "zhistdata/#", ZHISTDATA_ID);
	}

	private static final HashMap<String, String> _AlertViewProjectionMap = new HashMap<String, String>();
	private static final HashMap<String, String> _AlertArticleViewProjectionMap = new HashMap<String, String>();

	/**
	 * Names of the SQL views built by createViews; query reads from these instead of Items, Alerts
	 * and AlertArticles so callers receive the joined columns.
	 */
	public interface Views {
		// View for ZItem table + task associated with the item

		public static final String ZITEMTASKS = "view_items";
		public static final String ZALERTS = "view_alerts";
		public static final String ZITEMCATEGORY = "view_category_items";
		public static final String ZARTICLES = "view_articles";
	}

	/**
	 * Drops each view before creating it, so it can run on a fresh database and again during an
	 * upgrade; createTables calls it last, once every table the views join exists.
	 */
	private static void createViews(SQLiteDatabase db) {

		db.execSQL("DROP VIEW IF EXISTS " + Views.ZALERTS + ";");
		// LEFT OUTER JOINs keep every alert even when its definition or item row is missing,
		// leaving the joined columns null; Alerts._id is aliased to _id so the view keeps an _id
		// column, and AlertDefs._id is exposed as alertDefId.
		String projection = "SELECT "
				+ "Alerts._id AS _id,Alerts.syncId, Alerts.timeSync, Alerts.itemId, Alerts.alertDefSyncId, Alerts.alertLevel, "
				+ "Alerts.alertStatusName, Alerts.startTimeUTC, Alerts.controlState, Alerts.acked, Alerts.ackedUser,"
				+ " Alerts.ackedTime, Alerts.flags, Alerts.moSyncId, "
				+ "AlertDefs._id AS alertDefId, AlertDefs.name, AlertDefs.alternateName, AlertDefs.info,"
				+ " AlertDefs.updateTimeUTC, AlertDefs.userId, AlertDefs.detailTimeSync,"
				+ " Items.displayName AS itemName, Items.vip AS flagVIP FROM Alerts"
				+ " LEFT OUTER JOIN AlertDefs ON (Alerts.alertDefSyncId=AlertDefs.syncId)"
				+ " LEFT OUTER JOIN Items ON (Alerts.itemId=Items._id) ";
		db.execSQL("CREATE VIEW " + Views.ZALERTS + " AS " + projection);

		db.execSQL("DROP VIEW IF EXISTS " + Views.ZARTICLES + ";");
		// Joins each article link to its KB article by syncId; KBArticles._id and flags are
		// renamed kbId and kbFlags so they do not clash with the link row's own _id and flags.
		projection = "SELECT AlertArticles._id AS _id," +
				"AlertArticles.kbSyncId," +
				"AlertArticles.timeSync," +
				"AlertArticles.alertDefId," +
				"AlertArticles.alertDefSyncId," +
				"AlertArticles.quote," +
				"AlertArticles.source," +
				"AlertArticles.flags," +
				"KBArticles.name," +
				"KBArticles.info," +
				"KBArticles.contentUri," +
				"KBArticles.rating," +
				"KBArticles.timeModified," +
				"KBArticles.data," +
				"KBArticles.markCount," +
				"KBArticles._id AS kbId," +
				"KBArticles.flags AS kbFlags" +
				" FROM AlertArticles" +
				" LEFT OUTER JOIN KBArticles ON (AlertArticles.kbSyncId=KBArticles.syncId)";

		db.execSQL("CREATE VIEW " + Views.ZARTICLES + " AS " + projection);

		db.execSQL("DROP VIEW IF EXISTS " + Views.ZITEMTASKS + ";");
		// Each item row carries the name, progress, completion time and error of the TaskEvents
		// row whose syncId equals Items.task, under task* aliases; items with no matching task
		// still appear, with those columns null.
		String queryString = "SELECT Items._id AS _id, Items.syncId, Items.timeSync, Items.flags, Items.name, Items.provision, "
				+ "Items.powerState, Items.timeModified, Items.info, Items.ostype, Items.dnsName, Items.ipAddress, Items.overallStatus, Items.vip, "
				+ "Items.alarmCount, Items.alarmTimeStart, Items.nickName, Items.icon, Items.screenshot, Items.screenshotTimeSync, "
				+ "Items.alarmTimeSync, Items.tags, Items.displayName, Items.toolStatus, Items.resPool, Items.host, Items.task, "
				+ "Items.fullTimeSync, Items.thumbnail, Items.alarmLevel, Items.version, Items.managedBy, Items.folder, Items.storages, Items.networks, "
				+ "Items.resPoolName, Items.hostName, Items.folderName, Items.cluster, Items.clusterName, Items.itemType, Items.uuid, "
				+ "TaskEvents.name AS taskName, TaskEvents.progress AS taskProgress, TaskEvents.completeTimeUTC AS taskTimeComplete,"
				+ " TaskEvents.error AS taskError FROM"
				+ " Items LEFT OUTER JOIN TaskEvents ON (Items.task=TaskEvents.syncId)";

		db.execSQL("CREATE VIEW " + Views.ZITEMTASKS + " AS " + queryString);
		db.execSQL("DROP VIEW IF EXISTS " + Views.ZITEMCATEGORY + ";");
		// Same item columns, but the INNER JOIN keeps only items listed in CategoryItems, one row
		// per membership, with catId exposed for filtering; the task* aliases here come from
		// ItemDetail columns, so readers see the same column names as in view_items.
		queryString = "SELECT Items._id AS _id, Items.syncId, Items.timeSync, Items.flags, Items.name, Items.provision, "
				+ "Items.powerState, Items.timeModified, Items.info, Items.ostype, Items.dnsName, Items.ipAddress, Items.overallStatus, Items.vip, "
				+ "Items.alarmCount, Items.alarmTimeStart, Items.nickName, Items.icon, Items.screenshot, Items.screenshotTimeSync, "
				+ "Items.alarmTimeSync, Items.tags, Items.displayName, Items.toolStatus, Items.resPool, Items.host, Items.task, "
				+ "Items.fullTimeSync, Items.thumbnail, Items.alarmLevel, Items.version, Items.managedBy, Items.folder, Items.storages, Items.networks, "
				+ "Items.resPoolName, Items.hostName, Items.folderName, Items.cluster, Items.clusterName, Items.itemType, Items.uuid, "
				+ "ItemDetail.fullName AS taskName, ItemDetail.data1 AS taskProgress, ItemDetail.data2 AS taskTimeComplete,"
				+ " ItemDetail.data3 AS taskError, CategoryItems.catId AS catId FROM Items "
				+ "INNER JOIN CategoryItems ON (Items._id=CategoryItems.itemId)"
				+ " LEFT OUTER JOIN ItemDetail ON (Items.task=ItemDetail.syncId) ";

		db.execSQL("CREATE VIEW " + Views.ZITEMCATEGORY + " AS " + queryString);

	}

	/**
	 * Builds the index name from the lowercased table and the column, so createIndex("ItemDetail",
	 * "parentId") gives "create index itemdetail_parentId on ItemDetail (parentId);"; there is no
	 * IF NOT EXISTS, so running it twice for one pair fails.
	 */
	static String createIndex(String tableName, String columnName) {
		return "create index " + tableName.toLowerCase() + "_" + columnName
				+ " on " + tableName + " (" + columnName + ");";
	}

	/**
	 * Builds the full current schema in one pass for a new database; tables and columns added by
	 * onUpgrade steps also appear here, so fresh and upgraded databases end with the same layout.
	 */
	static void createTables(SQLiteDatabase db) {

		// Table creation strings
		final String zItem_table = " (_id integer primary key autoincrement, syncId text, timeSync long, flags integer, name text, provision long, powerState text, "
				+ "timeModified long, info text, ostype text, dnsName text, ipAddress text, overallStatus text, vip integer, "
				+ "alarmCount integer, alarmTimeStart long, nickName text, icon text, screenshot text, screenshotTimeSync long, "
				+ "alarmTimeSync long, tags text, displayName text, toolStatus text, resPool text, host text, task text, "
				+ "fullTimeSync long, thumbnail text, alarmLevel integer, version text, managedBy text, folder text, storages text, networks text, "
				+ "resPoolName text, hostName text, folderName text, cluster text, clusterName text, itemType integer default(" + MOType.VM.ordinal() + "), uuid text );";
		// itemType defaults to the ordinal of MOType.VM, so rows inserted without it are stored as
		// that type; the stored number depends on the enum's declaration order.
		db.execSQL("create table Items" + zItem_table);
		db.execSQL(createIndex("Items", "syncId"));
		db.execSQL(createIndex("Items", "timeSync"));

		final String zAccount_table = " (_id integer primary key autoincrement, account_name text, account_type text, timeSync long, login text, password text, serverAddress text, serviceValues text, rootEntityId text, cloudTimeSync long, history text, flags integer, serverUUID text );";
		db.execSQL("create table Accounts" + zAccount_table);

		final String zFilters_table = " (_id integer primary key autoincrement, syncId text, timeSync long, timeAutoSync long, maxStale long, "
				+ "name text, icon text, searchTerm text, levels text, catTypes integer, category text, kind text, sortOrder integer, filterType integer, flags integer );";
		db.execSQL("create table Filters" + zFilters_table);

		// Link table between items and categories; only catId is indexed, and view_category_items
		// joins it to Items on itemId.
		final String zCatItems_table = " (_id integer primary key autoincrement, catId long, itemId long, flags integer );";
		db.execSQL("create table CategoryItems" + zCatItems_table);
		db.execSQL(createIndex("CategoryItems", "catId"));

		final String zItemDetail_table = " (_id integer primary key autoincrement, syncId text, timeSync long, itemId long, fullName text, "
				+ "type integer, typeName text, data1 text, data2 text, data3 text, data4 text, data5 text, data6 text, flags integer, "
				+ "state text, cpuSize long, memorySize long, dataStore text, diskSize long, "
				+ "cpuUsage long, memoryUsage long, diskUsage long, " + "info text, " + "parentId long );";
		db.execSQL("create table ItemDetail" + zItemDetail_table);
		db.execSQL(createIndex("ItemDetail", "syncId"));
		db.execSQL(createIndex("ItemDetail", "itemId"));
		db.execSQL(createIndex("ItemDetail", "parentId"));

		final String zKBArticles_table = " (_id integer primary key autoincrement, syncId text, timeSync long, name text, "
				+ "info text, contentUri text, rating integer, timeModified long, data blob, markCount integer, flags integer );";
		db.execSQL("create table KBArticles" + zKBArticles_table);

		final String zAlertArticles_table = " (_id integer primary key autoincrement, kbSyncId text, timeSync long, alertDefId long, "
				+ "alertDefSyncId text, quote text, source integer, flags integer );";
		db.execSQL("create table AlertArticles" + zAlertArticles_table);

		final String zAlerts_table = " (_id integer primary key autoincrement, syncId text, timeSync long, itemId long, alertDefSyncId text, "
				+ "alertLevel integer, alertStatusName text, startTimeUTC long, controlState integer, acked integer, "
				+ "ackedUser text, ackedTime long, flags integer, moSyncId text );";
		db.execSQL("create table Alerts" + zAlerts_table);
		db.execSQL(createIndex("Alerts", "syncId"));
		db.execSQL(createIndex("Alerts", "itemId"));

		final String zAlertDefs_table = " (_id integer primary key autoincrement, syncId text, timeSync long, name text, info text, "
				+ "expType text, expStatus text, updateTimeUTC long, userId integer, detailTimeSync long, alternateName text, flags integer );";
		db.execSQL("create table AlertDefs" + zAlertDefs_table);
		db.execSQL(createIndex("AlertDefs", "syncId"));

		// TaskEvents and HistData are created by the same helpers the upgrade steps call, keeping
		// both paths identical.
		createTables14(db);
		createTables15(db);

		createViews(db);
	}

	/**
	 * Creates TaskEvents and its syncId index; called from createTables and from the 7-to-8
	 * upgrade step, and fails if the table already exists because the statement has no IF NOT
	 * EXISTS.
	 */
	private static void createTables14(SQLiteDatabase db) {
		final String zTaskEvents_table = " (_id integer primary key autoincrement, syncId text, timeSync long, type integer, itemId long, chainId text, "
				+ "name text, info text, otherKey text, startTimeUTC long, user text, progress integer, completeTimeUTC long, error text, state text, flags integer );";
		db.execSQL("create table TaskEvents" + zTaskEvents_table);
		db.execSQL(createIndex("TaskEvents", "syncId"));

	}

	/**
	 * Creates HistData with no index; shared by createTables and the 8-to-9 upgrade step.
	 */
	private static void createTables15(SQLiteDatabase db) {
		final String zHistData_table = " (_id integer primary key autoincrement, counterId integer, timeSync long, mtype integer, itemId long, "
				+ "sampleTime long, value long, flags integer );";
		db.execSQL("create table HistData" + zHistData_table);
	}

	/**
	 * Non-static inner class, so creating one needs a provider instance, which is why
	 * getReadableDatabase constructs a separate VIMClientProvider.
	 */
	private class DatabaseHelper extends SQLiteOpenHelper {

		Context mContext;

		DatabaseHelper(Context context, String databaseName) {
			super(context, databaseName, null, DATABASE_VERSION);
			mContext = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			_Logger.info("Creating VIMClientProvider database");
			createTables(db);
		}

		@Override
		public void onOpen(SQLiteDatabase db) {
		}

		/**
		 * Steps form a chain: each block upgrades one version and sets oldVersion to the next, so
		 * a database at 6 passes through every block, while one at 8 starts at the third. Versions
		 * below 6 match no block. ALTER errors are logged and swallowed, so a column that already
		 * exists does not stop the later steps.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Upgrade from 6 to 7
			if (oldVersion == 6) {
				_Logger.info("Upgrading Item Table to 7");
				try {
					db.execSQL("alter table Items add column itemType integer default("
							+ MOType.VM.ordinal() + ");");
					db.execSQL("alter table Accounts add column serverUUID text;");
				} catch (SQLException e) {
					_Logger.error("Exception upgrading DB from 6 to 7", e);
				}
				oldVersion = 7;
			}

			if (oldVersion == 7) {
				_Logger.info("Upgrading Item Table to 8");
				try {
					db.execSQL("alter table Items add column uuid text;");
				} catch (SQLException e) {
					_Logger.error("Exception upgrading DB from 7 to 8", e);
				}
				// Runs outside the try, so a failure creating TaskEvents or rebuilding the views
				// propagates out of onUpgrade; the views are rebuilt only here because view_items
				// needs both Items.uuid and TaskEvents.
				createTables14(db);
				createViews(db);
				oldVersion = 8;
			}

			if (oldVersion == 8) {
				_Logger.info("Upgrading Item Table to 9");
				createTables15(db);
				oldVersion = 9;
			}
			if (oldVersion == 9) {
				_Logger.info("Upgrading Item Table to 10");
				try {
					// Adds the parentId column and its index that createTables also defines for
					// ItemDetail.
					db.execSQL("alter table ItemDetail add column parentId long;");
					db.execSQL(createIndex("ItemDetail", "parentId"));
				} catch (SQLException e) {
					_Logger.error("Exception upgrading DB from 9 to 10", e);
				}
			}
		}

	}

	/**
	 * Returns the cached handle when present; otherwise opens one through a new DatabaseHelper,
	 * which creates or upgrades the schema as needed, and caches it. Because the method is
	 * synchronized, concurrent first calls on one instance open the database once.
	 */
	public synchronized SQLiteDatabase getDatabase(Context context) {
		if (mDatabase != null) {
			return mDatabase;
		}
		checkDatabases();
		DatabaseHelper dbHelper = new DatabaseHelper(context, DATABASE_NAME);
		mDatabase = dbHelper.getWritableDatabase();
		if (mDatabase != null) {
			mDatabase.setLockingEnabled(true);
		}
		return mDatabase;
	}

	/**
	 * Static access for code without a provider instance: each call builds a fresh helper and
	 * returns its readable database, separate from the cached mDatabase.
	 */
	static SQLiteDatabase getReadableDatabase(Context context) {
		DatabaseHelper h = (new VIMClientProvider()).new DatabaseHelper(
				context, DATABASE_NAME);
		return h.getReadableDatabase();
	}

	/**
	 * Clears rows but keeps the tables, indexes and views; each DELETE runs as its own statement
	 * with no enclosing transaction, so a failure part way leaves the earlier tables already
	 * emptied.
	 */
	public void wipeData() {

		SQLiteDatabase db = getDatabase(getContext());
		db.execSQL("DELETE FROM Items;");
		db.execSQL("DELETE FROM Accounts;");
		db.execSQL("DELETE FROM Filters;");
		db.execSQL("DELETE FROM ItemDetail;");
		db.execSQL("DELETE FROM HistData;");
		db.execSQL("DELETE FROM Alerts;");
		db.execSQL("DELETE FROM KBArticles;");
	}

	/**
	 * Every table follows two shapes: the collection URI deletes rows matching selection, and the
	 * /# URI adds _id=<segment> in front of it through whereWithId, with the table taken from
	 * TABLE_NAMES[match >> BASE_SHIFT]. Returns the row count from SQLiteDatabase.delete, or -1
	 * for the wipe URI because result keeps its starting value there.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {

		final int match = sURIMatcher.match(uri);
		final Context context = getContext();
		SQLiteDatabase db = getDatabase(context);
		String table;
		final int base = match >> BASE_SHIFT;
		int result = -1;
		boolean useTransaction = false;

		try {
			switch (match) {
			case ZITEM: {
				table = TABLE_NAMES[base];
				result = db.delete(table, selection, selectionArgs);

				break;
			}
			case ZITEM_ID: {
				// The path is zitem/<digits>, so segment 1 is the numeric id the matcher already
				// checked.
				String itemId = uri.getPathSegments().get(1);
				table = TABLE_NAMES[base];
				result = db.delete(table, whereWithId(itemId, selection),
						selectionArgs);
				break;
			}
			case ZFILTER: {
				table = TABLE_NAMES[base];
				result = db.delete(table, selection, selectionArgs);
				break;
			}
			case ZFILTER_ID: {
				table = TABLE_NAMES[base];
				String filterId = uri.getPathSegments().get(1);
				result = db.delete(table, whereWithId(filterId, selection),
						selectionArgs);
				break;
			}
			case ZACCOUNT: {
				table = TABLE_NAMES[base];
				result = db.delete(table, selection, selectionArgs);
				break;
			}
			case ZACCOUNT_ID: {
				table = TABLE_NAMES[base];
				String accountId = uri.getPathSegments().get(1);
				result = db.delete(table, whereWithId(accountId, selection),
						selectionArgs);
				break;
			}
			case ZITEMDETAIL: {
				table = TABLE_NAMES[base];
				result = db.delete(table, selection, selectionArgs);
				break;
			}
			case ZITEMDETAIL_ID: {
				String id = uri.getPathSegments().get(1);
				table = TABLE_NAMES[base];
				result = db.delete(table, whereWithId(id, selection),
						selectionArgs);
				break;
			}
			case ZALERT: {
				table = TABLE_NAMES[base];
				result = db.delete(table, selection, selectionArgs);
				break;
			}
			case ZALERT_ID: {
				String id = uri.getPathSegments().get(1);
				table = TABLE_NAMES[base];
				result = db.delete(table, whereWithId(id, selection),
						selectionArgs);
				break;
			}
			case ZALERTARTICLE: {
				table = TABLE_NAMES[base];
				result = db.delete(table, selection, selectionArgs);
				break;
			}
			case ZALERTARTICLE_ID: {
				String id = uri.getPathSegments().get(1);
				table = TABLE_NAMES[base];
				result = db.delete(table, whereWithId(id, selection),
						selectionArgs);
				break;
			}
			case ZKBARTICLE: {
				table = TABLE_NAMES[base];
				result = db.delete(table, selection, selectionArgs);
				break;
			}
			case ZKBARTICLE_ID: {
				String id = uri.getPathSegments().get(1);
				table = TABLE_NAMES[base];
				result = db.delete(table, whereWithId(id, selection),
						selectionArgs);
				break;
			}
			case ZALERTDEF: {
				table = TABLE_NAMES[base];
				result = db.delete(table, selection, selectionArgs);
				break;
			}
			case ZALERTDEF_ID: {
				String id = uri.getPathSegments().get(1);
				table = TABLE_NAMES[base];
				result = db.delete(table, whereWithId(id, selection),
						selectionArgs);
				break;
			}
			case ZCATEGORYITEM: {
				table = TABLE_NAMES[base];
				result = db.delete(table, selection, selectionArgs);
				break;
			}
			case ZCATEGORYITEM_ID: {
				String id = uri.getPathSegments().get(1);
				table = TABLE_NAMES[base];
				result = db.delete(table, whereWithId(id, selection),
						selectionArgs);
				break;
			}
			case ZTASKEVENT: {
				table = TABLE_NAMES[base];
				result = db.delete(table, selection, selectionArgs);
				break;
			}
			case ZTASKEVENT_ID: {
				String id = uri.getPathSegments().get(1);
				table = TABLE_NAMES[base];
				result = db.delete(table, whereWithId(id, selection),
						selectionArgs);
				break;
			}
			case ZHISTDATA: {
				table = TABLE_NAMES[base];
				result = db.delete(table, selection, selectionArgs);
				break;
			}
			case ZHISTDATA_ID: {
				String id = uri.getPathSegments().get(1);
				table = TABLE_NAMES[base];
				result = db.delete(table, whereWithId(id, selection),
						selectionArgs);
				break;
			}
			case ZITEM_WIPE:
				_Logger.info("Wiping db...");
				wipeData();
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
			}
		} catch (SQLiteException e) {
			// Drops the cached handle so the next call reopens the database, then rethrows the
			// original error to the caller.
			checkDatabases();
			throw e;

		} finally {
			if (useTransaction) {
				db.endTransaction();
			}
		}

		// Notification happens only after the switch finished without throwing, and is skipped
		// when the URI sets caller_is_syncadapter to anything but 0 or false.
		if (!isCallerSyncAdapter(uri)) {
			getContext().getContentResolver().notifyChange(uri, null);
		}

		return result;
	}

	/**
	 * Collection URIs get a vnd.android.cursor.dir type and single-row URIs a
	 * vnd.android.cursor.item type, with the path name as subtype; the wipe URI and unmatched URIs
	 * throw.
	 */
	@Override
	public String getType(Uri uri) {
		final int match = sURIMatcher.match(uri);
		String type;
		switch (match) {
		case ZITEM:
			type = "vnd.android.cursor.dir/zitem";
			break;
		case ZITEM_ID:
			type = "vnd.android.cursor.item/zitem";
			break;
		case ZACCOUNT:
			type = "vnd.android.cursor.dir/zaccount";
			break;
		case ZACCOUNT_ID:
			type = "vnd.android.cursor.item/zaccount";
			break;
		case ZFILTER:
			type = "vnd.android.cursor.dir/zfilter";
			break;
		case ZFILTER_ID:
			type = "vnd.android.cursor.item/zfilter";
			break;
		case ZITEMDETAIL:
			type = "vnd.android.cursor.dir/zitemdetail";
			break;
		case ZITEMDETAIL_ID:
			type = "vnd.android.cursor.item/zitemdetail";
			break;
		case ZALERT:
			type = "vnd.android.cursor.dir/zalert";
			break;
		case ZALERT_ID:
			type = "vnd.android.cursor.item/zalert";
			break;
		case ZALERTDEF:
			type = "vnd.android.cursor.dir/zalertdef";
			break;
		case ZALERTDEF_ID:
			type = "vnd.android.cursor.item/zalertdef";
			break;
		case ZALERTARTICLE:
			type = "vnd.android.cursor.dir/zalertarticle";
			break;
		case ZALERTARTICLE_ID:
			type = "vnd.android.cursor.item/zalertarticle";
			break;
		case ZKBARTICLE:
			type = "vnd.android.cursor.dir/zkbarticle";
			break;
		case ZKBARTICLE_ID:
			type = "vnd.android.cursor.item/zkbarticle";
			break;
		case ZCATEGORYITEM:
			type = "vnd.android.cursor.dir/zcategoryitem";
			break;
		case ZCATEGORYITEM_ID:
			type = "vnd.android.cursor.item/zcategoryitem";
			break;
		case ZTASKEVENT:
			type = "vnd.android.cursor.dir/ztaskevent";
			break;
		case ZTASKEVENT_ID:
			type = "vnd.android.cursor.item/ztaskevent";
			break;
		case ZHISTDATA:
			type = "vnd.android.cursor.dir/zhistdata";
			break;
		case ZHISTDATA_ID:
			type = "vnd.android.cursor.item/zhistdata";
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return type;
	}

	/**
	 * All eleven collection URIs share one branch that inserts into the mapped table and returns
	 * the URI with the new row id appended; id URIs and the wipe URI are rejected.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri result;
		final int match = sURIMatcher.match(uri);
		final Context context = getContext();
		final SQLiteDatabase db = getDatabase(context);

		final int base = match >> BASE_SHIFT;
		try {
			switch (match) {
			case ZITEM:
			case ZACCOUNT:
			case ZFILTER:
			case ZITEMDETAIL:
			case ZALERT:
			case ZALERTARTICLE:
			case ZKBARTICLE:
			case ZALERTDEF:
			case ZCATEGORYITEM:
			case ZTASKEVENT:
			case ZHISTDATA: {
				String table = TABLE_NAMES[base];
				// SQLiteDatabase.insert reports failure by returning -1 instead of throwing, and
				// that value is appended to the URI as it is, giving a URI ending in /-1.
				long id = db.insert(table, "foo", values);
				result = ContentUris.withAppendedId(uri, id);
				break;
			}

			default: {
				throw new IllegalArgumentException("Unknown URL " + uri);
			}
			}
		} catch (SQLiteException e) {
			checkDatabases();
			throw e;

		}
		if (!isCallerSyncAdapter(uri)) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return result;
	}

	@Override
	public boolean onCreate() {

		checkDatabases();
		return false;
	}

	/**
	 * Only forgets the cached reference, without closing it; the next getDatabase builds a new
	 * helper and opens the database again.
	 */
	public void checkDatabases() {
		if (mDatabase != null) {
			mDatabase = null;
		}
	}

	/**
	 * Resolves the source in two steps: first a table or view name, then a plain or _id-filtered
	 * query against it. Item URIs read view_items, or view_category_items when useCategory is
	 * true; alert and alert-article URIs read their views; the rest read base tables. The cursor
	 * may then be wrapped to carry group-count extras.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {

		Uri woahUri = VIMClientContract.CONTENT_URI;
		final int match = sURIMatcher.match(uri);
		final Context context = getContext();
		SQLiteDatabase db = getDatabase(context);
		Cursor c = null;
		String table;
		final int base = match >> BASE_SHIFT;
		switch (match) {
		case ZITEM:
		case ZITEM_ID:
		case ZALERT:
		case ZALERT_ID:
		case ZALERTARTICLE:
		case ZALERTARTICLE_ID: {
			if (match == ZALERT || match == ZALERT_ID) {
				table = Views.ZALERTS;
			}
			else if (match == ZALERTARTICLE || match == ZALERTARTICLE_ID) {
				table = Views.ZARTICLES;
			}
			else {
				if (readBooleanQueryParameter(uri, "useCategory", false)) {
					table = Views.ZITEMCATEGORY;
				} else {
					table = Views.ZITEMTASKS;
				}
			}
			break;
		}
		default: {
			// base is -1 for NO_MATCH, so the guard avoids indexing TABLE_NAMES out of range; the
			// null table is never queried because the next switch throws for that match.
			table = base < 0 ? null : TABLE_NAMES[base];
			break;
		}
		}

		try {
			switch (match) {
			// @formatter:off
			case ZITEM:
			case ZACCOUNT:
			case ZFILTER:
			case ZITEMDETAIL:
			case ZALERT:
			case ZALERTARTICLE:
			case ZKBARTICLE:
			case ZALERTDEF:
			case ZCATEGORYITEM:
			case ZTASKEVENT:
			case ZHISTDATA:
			// @formatter:on
			{
				c = db.query(table, projection, selection, selectionArgs,
						null, null, sortOrder);
				break;
			}
			case ZITEM_ID:
			case ZACCOUNT_ID:
			case ZFILTER_ID:
			case ZITEMDETAIL_ID:
			case ZALERT_ID:
			case ZALERTARTICLE_ID:
			case ZKBARTICLE_ID:
			case ZALERTDEF_ID:
			case ZCATEGORYITEM_ID:
			case ZTASKEVENT_ID:
			case ZHISTDATA_ID: {
				String id = uri.getPathSegments().get(1);
				c = db.query(table, projection, whereWithId(id, selection),
						selectionArgs, null, null, sortOrder);
				break;
			}
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
			}
		} catch (SQLiteException e) {
			checkDatabases();
			throw e;

		}

		if (c != null && (!isTemporary())) {
			// Cursor uses URI to register content observers for changes to
			// desired
			// URI, in this case VIMClientContract.CONTENT_URI
			c.setNotificationUri(getContext().getContentResolver(), woahUri);
		}

		// Runs a second GROUP BY query over the same table and selection and attaches a count per
		// distinct value of group_column, defaulting to clusterName; three items with clusterName
		// A, A and B give groups [A, B] and counts [2, 1], in the order the grouped query returns
		// them.
		if (readBooleanQueryParameter(uri, "group_item_index_extras",
				false)) {
			SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
			qb.setTables(table);
			String groupBy = uri.getQueryParameter("group_column");
			if (groupBy == null) {
				groupBy = "clusterName";
			}
			c = bundleItemCountExtras(c, db, qb, selection, selectionArgs,
					sortOrder, groupBy);
		} else if (readBooleanQueryParameter(uri, "alert_article_index_extras",
				false)) {
			// Groups over view_articles whatever table the URI selected, reusing the caller's
			// selection and sortOrder.
			SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
			qb.setTables(Views.ZARTICLES);
			c = bundleArticleCountExtras(c, db, qb, selection, selectionArgs,
					sortOrder);
		}

		return c;
	}

	/**
	 * Puts the row id in front of the caller's filter, so id 42 with selection "acked=0" gives
	 * "_id=42 AND (acked=0)"; the parentheses keep an OR inside selection from escaping the id
	 * test, and a null selection gives just "_id=42".
	 */
	private String whereWithId(String id, String selection) {
		StringBuilder sb = new StringBuilder(256);
		sb.append("_id=");
		sb.append(id);
		if (selection != null) {
			sb.append(" AND (");
			sb.append(selection);
			sb.append(')');
		}
		return sb.toString();
	}

	private String whereWith(String where, String selection) {
		if (selection != null) {
			StringBuilder sb = new StringBuilder(where);
			sb.append(" AND (");
			sb.append(selection);
			sb.append(')');
			return sb.toString();
		}
		return where;
	}

	/**
	 * Routes like delete: collection URIs update rows matching selection, id URIs narrow it with
	 * whereWithId, and the table index comes from match >> BASE_SHIFT. Returns the count from
	 * SQLiteDatabase.update.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		// selection contains a where statement assuming standard notation
		// ex: "_id=?"
		// selectionArgs contains the parameter for the ? in the where statement
		final int match = sURIMatcher.match(uri);
		final Context context = getContext();
		final SQLiteDatabase db = getDatabase(context);
		int result;
		String table;

		final int base = match >> BASE_SHIFT;

		// Integrity check
		if (INTEGRITY_CHECK_URI.equals(uri)) {
			checkDatabases();
			result = 0;
		} else {
			try {
				switch (match) {
				case ZITEM:
				case ZACCOUNT:
				case ZFILTER:
				case ZITEMDETAIL:
				case ZALERT:
				case ZALERTARTICLE:
				case ZKBARTICLE:
				case ZALERTDEF:
				case ZCATEGORYITEM:
				case ZTASKEVENT:
				case ZHISTDATA: {
					table = TABLE_NAMES[base];
					result = db.update(table, values, selection, selectionArgs);
					break;
				}
				case ZITEM_ID:
				case ZACCOUNT_ID:
				case ZFILTER_ID:
				case ZITEMDETAIL_ID:
				case ZALERT_ID:
				case ZALERTARTICLE_ID:
				case ZKBARTICLE_ID:
				case ZALERTDEF_ID:
				case ZCATEGORYITEM_ID:
				case ZTASKEVENT_ID:
				case ZHISTDATA_ID: {
					table = TABLE_NAMES[base];
					String itemId = uri.getPathSegments().get(1);
					result = db.update(table, values,
							whereWithId(itemId, selection), selectionArgs);
					break;
				}
				default:
					throw new IllegalArgumentException("Unknown URI " + uri);
				}
			} catch (SQLiteException e) {
				checkDatabases();
				throw e;

			}

			// Only real updates notify; the integrity-check branch returns before reaching here.
			if (!isCallerSyncAdapter(uri)) {
				getContext().getContentResolver()
						.notifyChange(uri, null);
			}
		}

		// number of rows updated, 0 for the integrity check
		return result;
	}

	/**
	 * Wraps the whole batch in one transaction: super.applyBatch calls this provider's insert,
	 * update and delete for each operation, which use the cached handle holding the transaction.
	 * If any operation throws, setTransactionSuccessful is skipped and endTransaction rolls every
	 * change back.
	 */
	@Override
	public ContentProviderResult[] applyBatch(
			ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {
		final Context context = getContext();
		final SQLiteDatabase db = getDatabase(context);
		ContentProviderResult[] results = null;
		db.beginTransaction();
		try {
			results = super.applyBatch(operations);
			db.setTransactionSuccessful();
			getContext().getContentResolver().notifyChange(
					VIMClientContract.CONTENT_URI, null);
		} finally {
			db.endTransaction();
		}
		return results;
	}

	/**
	 * Runs a count grouped by alertDefSyncId over view_articles and attaches the alertDefId and
	 * article count of each group to the cursor's extras as parallel arrays, entry i of the id
	 * array pairing with entry i of the count array. The grouped cursor is closed in finally,
	 * while the caller's cursor is wrapped.
	 */
	private Cursor bundleArticleCountExtras(Cursor cursor, SQLiteDatabase db,
			SQLiteQueryBuilder qb, String selection, String[] selectionArgs,
			String sortOrder) {
		// Compute article counts per alert definition
		HashMap<String, String> projectionMap = new HashMap<String, String>();
		// The projection map turns requested names into SQL: alertDefId passes through and count
		// becomes COUNT(_id) AS count; SQLiteQueryBuilder rejects any requested column that is not
		// a key in this map.
		projectionMap.put(AlertArticleIndexQuery.COLUMNS[AlertArticleIndexQuery.COLUMN_ALERT_DEF_ID],
				"alertDefId");
		projectionMap.put(AlertArticleIndexQuery.COLUMNS[AlertArticleIndexQuery.COLUMN_COUNT],
				"COUNT(_id) AS "
						+ AlertArticleIndexQuery.COUNT);
		qb.setProjectionMap(projectionMap);
		Cursor indexCursor = qb.query(db, AlertArticleIndexQuery.COLUMNS,
				selection, selectionArgs, "alertDefSyncId", null,
				sortOrder);
		try {
			final int groupCount = indexCursor.getCount();
			long[] alertIds = new long[groupCount];
			int[] counts = new int[groupCount];
			int i = 0;
			for (int index = 0; index < groupCount; index++) {
				indexCursor.moveToNext();
				long alertId = indexCursor.getLong(AlertArticleIndexQuery.COLUMN_ALERT_DEF_ID);
				int count = indexCursor
						.getInt(AlertArticleIndexQuery.COLUMN_COUNT);
				alertIds[i] = alertId;
				counts[i] = count;
				i++;
			}
			if (i < groupCount) {
				long[] newgroups = new long[i];
				System.arraycopy(alertIds, 0, newgroups, 0, i);
				alertIds = newgroups;
				int[] newcounts = new int[i];
				System.arraycopy(counts, 0, newcounts, 0, i);
				counts = newcounts;
			}

			Bundle bundle = new Bundle();
			bundle.putLongArray("alert_article_index_alertdef_ids", alertIds);
			bundle.putIntArray("alert_article_index_counts", counts);
			_Logger.infoCat("*****AlertDefId Group count=" + counts.length);

			// Make a wrapper to add in the extras to the cursor
			final Bundle b = bundle;
			// The wrapper overrides only getExtras to return the bundle; every other call goes to
			// the original cursor, so the rows are unchanged.
			return new CursorWrapper(cursor) {
				@Override
				public Bundle getExtras() {
					return b;
				}
			};
		} finally {
			indexCursor.close();
		}
	}

	/**
	 * Prepare a Cursor with an extras Bundle containing statistics on the
	 * groups contained in the result set.
	 */
	private Cursor bundleItemCountExtras(Cursor cursor, SQLiteDatabase db,
			SQLiteQueryBuilder qb, String selection, String[] selectionArgs,
			String sortOrder, String column) {
		// Compute item counts per group
		HashMap<String, String> projectionMap = new HashMap<String, String>();
		// The column name comes from a URI parameter, so it is quoted before use in SQL:
		// clusterName becomes "clusterName", and the map keeps the raw name as the key the query
		// requests.
		final String quotedColumn = quoteIdentifier(column);
		projectionMap.put(column, quotedColumn);
		projectionMap.put(GroupItemIndexQuery.COUNT, "COUNT(_id) AS "
				+ GroupItemIndexQuery.COUNT);
		qb.setProjectionMap(projectionMap);
		String[] columns = new String[] { column,
				GroupItemIndexQuery.COUNT };
		// Groups by the quoted column under the caller's selection, giving one row per distinct
		// value together with its COUNT(_id).
		Cursor indexCursor = qb.query(db, columns, selection, selectionArgs,
				quotedColumn, null, sortOrder);
		try {
			final int groupCount = indexCursor.getCount();
			String[] groups = new String[groupCount];
			int[] counts = new int[groupCount];
			int i = 0;
			for (int index = 0; index < groupCount; index++) {
				indexCursor.moveToNext();
				String group;
				// Values that are not strings (integers, and also null) are read with getInt and
				// turned to text, so a null group is reported as "0".
				if (indexCursor.getType(GroupItemIndexQuery.COLUMN_GROUP) == Cursor.FIELD_TYPE_STRING) {
					group = indexCursor
							.getString(GroupItemIndexQuery.COLUMN_GROUP);
				} else {
					group = String.valueOf(indexCursor
							.getInt(GroupItemIndexQuery.COLUMN_GROUP));
				}
				int count = indexCursor.getInt(GroupItemIndexQuery.COLUMN_COUNT);
				groups[i] = group;
				counts[i] = count;
				i++;
			}
			Bundle bundle = new Bundle();
			bundle.putStringArray("group_item_index_groups", groups);
			bundle.putIntArray("group_item_index_counts", counts);

			// Make a wrapper to add in the extras to the cursor
			final Bundle b = bundle;
			return new CursorWrapper(cursor) {
				@Override
				public Bundle getExtras() {
					return b;
				}
			};
		} finally {
			indexCursor.close();
		}
	}

	/**
	 * Wraps a name in double quotes and doubles any inner quote, so a"b becomes "a""b" and SQLite
	 * reads the whole text as a single identifier.
	 */
	private static String quoteIdentifier(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	/**
	 * Column positions in the grouped cursor built by bundleItemCountExtras, which requests the
	 * group column first and the count second.
	 */
	public static final class GroupItemIndexQuery {
		/** The group column in the Cursor */
		public static final int COLUMN_GROUP = 0;

		/** The count column in the Cursor */
		public static final int COLUMN_COUNT = 1;

		/** Projection column for the count */
		public static final String COUNT = "count";
	}

	/**
	 * Requested columns and their positions for the grouped cursor in bundleArticleCountExtras;
	 * the order of COLUMNS has to match the COLUMN_* indexes.
	 */
	public static final class AlertArticleIndexQuery {
		/** The alert definition id column in the Cursor */
		public static final int COLUMN_ALERT_DEF_ID = 0;

		/** The count column in the Cursor */
		public static final int COLUMN_COUNT = 1;

		/** Projection column for the count */
		public static final String COUNT = "count";

		public static final String[] COLUMNS = new String[] {
				"alertDefId", COUNT };
	}

	/**
	 * Sync-adapter writes set caller_is_syncadapter so that insert, update and delete skip their
	 * change notifications.
	 */
	protected boolean isCallerSyncAdapter(Uri uri) {
		return readBooleanQueryParameter(uri, "caller_is_syncadapter", false);
	}

	/**
	 * Scans the raw encoded query instead of parsing it: the first occurrence of the name anywhere
	 * in the query is used, and the result is false only when the text right after it is exactly
	 * =0 or =false (any case) followed by & or the end. "useCategory=1" and a bare "useCategory"
	 * give true, "useCategory=FALSE&x=1" gives false, and a missing query or name returns
	 * defaultValue.
	 */
	static boolean readBooleanQueryParameter(Uri uri, String parameter,
			boolean defaultValue) {
		// Manually parse the query
		String query = uri.getEncodedQuery();
		if (query == null) {
			return defaultValue;
		}

		int index = query.indexOf(parameter);
		if (index == -1) {
			return defaultValue;
		}

		index += parameter.length();

		return !matchQueryParameter(query, index, "=0", false)
				&& !matchQueryParameter(query, index, "=false", true);
	}

	/**
	 * True when value appears at index and is followed by & or the end of the query, so "=0"
	 * matches in "a=0&b" but not in "a=01".
	 */
	private static boolean matchQueryParameter(String query, int index,
			String value, boolean ignoreCase) {
		final int length = value.length();
		return query.regionMatches(ignoreCase, index, value, 0, length)
				&& (query.length() == index + length || query.charAt(index
						+ length) == '&');
	}
}
