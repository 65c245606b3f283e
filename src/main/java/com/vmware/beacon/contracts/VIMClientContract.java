/*
 * Defines the row models that a content provider's tables are read into and written from, together
 * with their column-name interfaces and cursor index constants. Each concrete model extends the
 * abstract base, which holds the row id and base URI. Each model supplies toContentValues for
 * writes and restore for reads by fixed column index. The base's static helpers query the
 * ContentResolver, move to the first row and pass the cursor to getContent, which builds an
 * instance by reflection and calls restore. Several subclasses share one generic detail table and
 * give its data1 to data6 columns their own meanings. A model must be saved or restored before
 * update works, and each unsaved instance can be saved only once.
 */
package com.vmware.beacon.contracts;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.vmware.beacon.model.EnumHelper;
import com.vmware.beacon.model.MOType;
import com.vmware.beacon.model.ToolStatus;
import com.vmware.mobile.share.base.FileUtil;
import com.vmware.mobile.share.base.StringUtil;
import com.vmware.mobile.share.base.TimeUtil;

import java.io.Serializable;
import java.util.List;

/* Beacon Server URI: content://com.vmware.beacon.provider */
public abstract class VIMClientContract {
	/**
	 * Authority behind every table URI here. Some tables build their URI from CONTENT_URI while
	 * ZFilter, ZItemDetail, ZKBArticle and ZCategoryItem spell the same authority out in full, so
	 * a change here must be repeated in those literals.
	 */
	public static final String AUTHORITY = "com.vmware.beacon.provider";
	/**
	 * Sentinel row id -1 that the lookups return when no row matches and that restoreWithId checks
	 * before querying. It equals NOT_SAVED, so an unsaved model's id also reads as no item.
	 */
	public static final long _NO_ITEM = -1;

	/**
	 * Root URI of the provider; ZAccount, ZHistData, ZTaskEvent, ZAlertDef, ZAlert, ZAlertArticle
	 * and ZItem append their own path segment to it.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

	// For SQL counting
	public static final String[] COUNT_COLUMNS = { "count(*)" };

	/**
	 * Projection of just the row id, used by the existence checks so the provider returns one
	 * small column per match; ID_PROJECTION_COLUMN is that column's index, 0.
	 */
	public static final String[] ID_PROJECTION = { "_id" };
	public static final int ID_PROJECTION_COLUMN = 0;
	/**
	 * Selection template that binds a single row id as a '?' argument instead of placing the
	 * number in the SQL text.
	 */
	private static final String ID_SELECTION = "_id =?";

	/**
	 * Column names the generic lookups depend on: findRowId and restoreZItemWithColumn select
	 * RECORD_ID and filter on SYNC_ID, and the two-key findRowId also filters on ITEM_ID, so any
	 * table searched through them must have these columns.
	 */
	public static final String RECORD_ID = "_id";
	public static final String SYNC_ID = "syncId";
	public static final String ITEM_ID = "itemId";

	public static final int _SERVICE_ZIMBRA = 0;
	public static final int _SERVICE_DROPBOX = 1;

	public static final String FIELD_COLUMN_NAME = "field";
	public static final String ADD_COLUMN_NAME = "add";

	public static final String CALLER_IS_SYNCADAPTER = "caller_is_syncadapter";
	/**
	 * Value mId holds before a row exists. isSaved compares against it, and save and update use
	 * that test to reject calls made in the wrong order.
	 */
	private static final int NOT_SAVED = -1;

	/**
	 * Provider row id. It starts as NOT_SAVED and changes when save parses the inserted URI, when
	 * getContent and restore read cursor column 0, or when setRowId is called.
	 */
	public long mId = NOT_SAVED;
	/**
	 * Table URI that each subclass constructor and restore assign. getUri appends the id to it and
	 * save inserts into it, so it must be set before either runs.
	 */
	public Uri mBaseUri;

	/**
	 * Cached row URI built lazily by getUri; null until the first call.
	 */
	private Uri mUri = null;

	/**
	 * Builds the row URI once, from mBaseUri with mId appended, and then keeps returning that
	 * cached object. For a base URI ending in /zitem and mId 42 the result ends in /zitem/42. The
	 * cache is never cleared, so call this only after mId has its final value; a later setRowId
	 * does not change what it returns.
	 */
	public Uri getUri() {
		if (mUri == null) {
			mUri = ContentUris.withAppendedId(mBaseUri, mId);
		}
		return mUri;
	}

	/**
	 * True once the model has a row id, whether from save, restore or setRowId.
	 */
	public boolean isSaved() {
		return mId != NOT_SAVED;
	}

	/**
	 * Creates an instance of klass through its public no-argument constructor, stores cursor
	 * column 0 as the row id, and lets the subclass restore read the rest of the current row. The
	 * cursor must already be positioned on a row. If the class cannot be instantiated or accessed,
	 * the stack trace is printed and null is returned instead of an exception.
	 */
	public static <T extends VIMClientContract> T getContent(Cursor cursor, Class<T> klass) {
		try {
			T content = klass.newInstance();
			content.mId = cursor.getLong(0);
			// restore is declared to return a generic T, so the result is cast back to the
			// caller's type; every restore in this file returns this.
			return (T) content.restore(cursor);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Each subclass reads the cursor's current row by its own index constants. restoreWithId
	 * queries with a null projection, so the provider's default column order for the table must
	 * match those constants.
	 */
	public abstract <T extends VIMClientContract> T restore(Cursor cursor);

	/**
	 * Each subclass returns the columns it writes, keyed by column name; save passes the whole map
	 * to insert, while update takes a caller-built map instead.
	 */
	public abstract ContentValues toContentValues();

	/**
	 * Loads one row by id. An id of _NO_ITEM returns null without a query. Otherwise it queries
	 * the base URI with the id appended and all columns, restores the first row through
	 * getContent, and returns null for an empty cursor. The finally block closes the cursor even
	 * when restore throws.
	 */
	private static <T extends VIMClientContract> T restoreWithId(Context context, Class<T> klass, Uri baseUri, long id) {
		if (id != _NO_ITEM) {
			Uri u = ContentUris.withAppendedId(baseUri, id);
			Cursor c = context.getContentResolver().query(u, null, null, null, null);
			try {
				if (c.moveToFirst()) {
					return getContent(c, klass);
				}
			} finally {
				c.close();
			}
		}

		return null;
	}

	/**
	 * Finds the row id whose SYNC_ID column equals syncId, with the value bound as a selection
	 * argument rather than written into the SQL. A null syncId skips the query and returns
	 * _NO_ITEM, and so does a query with no match. When several rows match, the first row the
	 * provider returns wins.
	 */
	public static <T extends VIMClientContract> long findRowId(Context context, Class<T> klass, Uri baseUri, String syncId) {
		long rowId = _NO_ITEM;
		if (syncId != null) {
			Cursor c = context.getContentResolver().query(baseUri, new String[] { RECORD_ID }, SYNC_ID + "=?", new String[] { syncId }, null);
			try {
				if (c.moveToFirst()) {
					return c.getLong(0);
				}
			} finally {
				c.close();
			}
		}
		return rowId;
	}

	/**
	 * Same lookup narrowed to rows that match both ITEM_ID and SYNC_ID. itemId is turned into its
	 * decimal string, for example 7 becomes "7", because selection arguments are strings. This
	 * version does not test syncId for null before it queries.
	 */
	public static <T extends VIMClientContract> long findRowId(Context context, Class<T> klass, Uri baseUri, long itemId, String syncId) {
		long rowId = _NO_ITEM;
		ContentResolver cr = context.getContentResolver();
		Cursor cur = cr.query(baseUri, new String[] { RECORD_ID }, ITEM_ID + "=? AND " + SYNC_ID + "=?", new String[] { String.valueOf(itemId), syncId }, null);
		try {
			if (cur.moveToFirst()) {
				rowId = cur.getLong(0);
			}
		} finally {
			cur.close();
		}
		return rowId;
	}

	/**
	 * Two-step load: resolves syncId to a row id, then loads that row through restoreWithId,
	 * returning null at whichever step finds nothing. The two steps are separate queries, so a row
	 * deleted between them also gives null.
	 */
	public static <T extends VIMClientContract> T restoreWithServerId(Context context, Class<T> klass, Uri baseUri, String syncId) {
		long id = findRowId(context, klass, baseUri, syncId);
		return id != _NO_ITEM ? restoreWithId(context, klass, baseUri, id) : null;
	}

	/**
	 * Two-key form of the same load, resolving by item id and sync id together before loading by
	 * row id.
	 */
	public static <T extends VIMClientContract> T restoreWithServerId(Context context, Class<T> klass, Uri baseUri, long itemId, String syncId) {
		long id = findRowId(context, klass, baseUri, itemId, syncId);
		return id != _NO_ITEM ? restoreWithId(context, klass, baseUri, id) : null;
	}

	/**
	 * Inserts this model as a new row and records the id the provider reports. The id is parsed
	 * from path segment 1 of the returned URI: a URI whose path is /zitem/42 has segments zitem
	 * and 42 and gives 42, so the provider must return URIs of that shape. Calling it twice on one
	 * instance throws UnsupportedOperationException because mId is no longer NOT_SAVED.
	 */
	public Uri save(Context context) {
		if (isSaved()) {
			throw new UnsupportedOperationException();
		}
		Uri res = context.getContentResolver().insert(mBaseUri, toContentValues());
		mId = Long.parseLong(res.getPathSegments().get(1));
		return res;
	}

	/**
	 * Writes the given values, not toContentValues, to this model's row URI and returns the number
	 * of rows the provider reports as changed. An unsaved model throws
	 * UnsupportedOperationException because it has no row to address.
	 */
	public int update(Context context, ContentValues contentValues) {
		if (!isSaved()) {
			throw new UnsupportedOperationException();
		}
		return context.getContentResolver().update(getUri(), contentValues, null, null);
	}

	/**
	 * Static update
	 */
	public static int update(Context context, Uri baseUri, long id, ContentValues contentValues) {
		// Id-based update for callers that hold only a row id. The id is not checked against
		// _NO_ITEM, so -1 is appended to the URI as given.
		return context.getContentResolver().update(ContentUris.withAppendedId(baseUri, id), contentValues, null, null);
	}

	/**
	 * Returns true as soon as the query yields at least one row. Selection and arguments are
	 * passed through unchanged, so a null selection tests whether the table has any row at all.
	 */
	public static boolean exists(Context context, Uri baseUri, String selection, String[] selectionArgs) {
		Cursor c = context.getContentResolver().query(baseUri, ID_PROJECTION, selection, selectionArgs, null);
		try {
			if (c.moveToFirst()) {
				return true;
			}
		} finally {
			c.close();
		}
		return false;
	}

	// Utility method to access (SQL COUNT)
	public static int count(Context context, Uri uri, String selection, String[] selectionArgs) {
		// Asks the provider for the single count(*) expression and reads it as an int from the
		// first row. An empty cursor returns 0. The provider must evaluate the projection as SQL
		// for this to return a count rather than a column value.
		Cursor cursor = context.getContentResolver().query(uri, COUNT_COLUMNS, selection, selectionArgs, null);
		try {
			if (!cursor.moveToFirst()) {
				return 0;
			}
			return cursor.getInt(0);
		} finally {
			cursor.close();
		}
	}

	public long getRowId() {
		return mId;
	}

	/**
	 * Replaces the row id without clearing the URI cached by getUri, so set it before the first
	 * getUri call.
	 */
	public void setRowId(long _Id) {
		mId = _Id;
	}

	// A length of -1 marks a null array
	private static void writeArrayToParcel(Parcel dest, byte[] array) {
		// The explicit length goes ahead of writeByteArray's own data so the reader can tell null
		// from empty and size the array before reading. readArrayFromParcel must read the fields
		// in this same order.
		if (array == null) {
			dest.writeInt(-1);
		} else {
			dest.writeInt(array.length);
			dest.writeByteArray(array);
		}
	}

	/**
	 * Reads the length prefix first. A value of -1 gives null; any other value allocates an array
	 * of that size for Parcel.readByteArray to fill, so a zero-length array comes back empty, not
	 * null.
	 */
	private static byte[] readArrayFromParcel(Parcel in) {
		int length = in.readInt();
		byte[] array;
		if (length == -1) {
			array = null;
		} else {
			array = new byte[length];
			in.readByteArray(array);
		}
		return array;
	}

	/**
	 * Account row: login, password, server address, sync timestamps and a bit set of connection
	 * options in _Flags. Only the fields declared in this class are serialized, because the base
	 * class is not Serializable. On deserialization the base initializers run instead of the
	 * ZAccount constructor, so a deserialized account has mId NOT_SAVED and mBaseUri null.
	 */
	public static class ZAccount extends VIMClientContract implements ZAccountColumns, Serializable {

		private static final long serialVersionUID = 1L;
		
		/**
		 * SQL table name for this model; the URI path segment is a different string, zaccount.
		 */
		public static final String TABLE_NAME = "Accounts";

		/**
		 * Value isNull compares mId with; it equals NOT_SAVED, so a new, unsaved account is null
		 * by this test.
		 */
		public static final long _NO_ACCOUNT = -1;

		public static final Uri CONTENT_URI = Uri.parse(VIMClientContract.CONTENT_URI + "/zaccount");

		/**
		 * Cursor positions read by restore. They must match the provider's column order for the
		 * accounts table. The order inside toContentValues does not matter because ContentValues
		 * is keyed by name.
		 */
		public static final int CONTENT_ID_COLUMN = 0;

		public static final int CONTENT_ACCOUNT_NAME_COLUMN = 1;
		public static final int CONTENT_ACCOUNT_TYPE_COLUMN = 2;
		public static final int CONTENT_TIME_SYNC_COLUMN = 3;
		public static final int CONTENT_LOGIN_COLUMN = 4;
		public static final int CONTENT_PASSWORD_COLUMN = 5;
		public static final int CONTENT_SERVER_ADDRESS_COLUMN = 6;
		public static final int CONTENT_SERVICE_VALUES_COLUMN = 7;
		public static final int CONTENT_ROOT_ENTITY_ID_COLUMN = 8;
		public static final int CONTENT_CLOUD_TIME_SYNC_COLUMN = 9;
		public static final int CONTENT_HISTORY_COLUMN = 10;
		public static final int CONTENT_FLAGS_COLUMN = 11;
		public static final int CONTENT_SERVER_UUID_COLUMN = 12;

		/* Fields */

		private String _AccountName;
		/**
		 * Account type column value, written and read as a plain string.
		 */
		private String _AccountType;
		/**
		 * Timestamp column copied as a long; its unit is not fixed here.
		 */
		private long _TimeSync;
		private String _Login;
		private String _Password;
		private String _ServerAddress;
		private String _ServiceValues;
		private String _ServerUUID;
		private String _RootEntityId;
		private long _CloudTimeSync;
		private String _History;
		private int _Flags;
		
		/**
		 * Single-bit masks combined in _Flags, bits 0 to 5. Each option is tested with & and
		 * changed through setFlag without disturbing the others. _FLAG_TLS and _FLAG_AUTHENTICATE
		 * have no dedicated accessor in this class and are reached through getFlags and setFlags.
		 */
		public static final int _FLAG_SSL                                    = 1<<0;
		public static final int _FLAG_TLS                                    = 1<<1;
		public static final int _FLAG_AUTHENTICATE                           = 1<<2;
		public static final int _FLAG_TRUST_ALL_CERTIFICATES = 1<<3;
		public static final int _FLAG_LOGIN_AUTO          			         = 1<<4;
		public static final int _FLAG_INIT_COMPLETE                         = 1<<5;
		


		/**
		 * Sets the accounts URI so save and getUri work on a new account.
		 */
		public ZAccount() {
			mBaseUri = CONTENT_URI;
		}

		/**
		 * Maps every field to its column by name. The row id is left out, so insert lets the
		 * provider assign it and update cannot change it.
		 */
		public ContentValues toContentValues() {

			ContentValues values = new ContentValues();
			values.put(ACCOUNT_NAME, _AccountName);
			values.put(ACCOUNT_TYPE, _AccountType);
			values.put(_TIME_SYNC, _TimeSync);
			values.put(_LOGIN, _Login);
			values.put(_PASSWORD, _Password);
			values.put(_SERVER_ADDRESS, _ServerAddress);
			values.put(_SERVER_UUID, _ServerUUID);
			values.put(_SERVICE_VALUES, _ServiceValues);
			values.put(_ROOT_ENTITY_ID, _RootEntityId);
			values.put(_CLOUD_TIME_SYNC, _CloudTimeSync);
			values.put(_HISTORY, _History);
			values.put(_FLAGS, _Flags);

			return values;
		}

		/**
		 * Reads all thirteen columns, indexes 0 to 12, by position. mBaseUri is reassigned so that
		 * an instance built by reflection also has a usable URI.
		 */
		public ZAccount restore(Cursor cursor) {

			mBaseUri = ZAccount.CONTENT_URI;
			mId = cursor.getLong(CONTENT_ID_COLUMN);

			_AccountName = cursor.getString(CONTENT_ACCOUNT_NAME_COLUMN);
			_AccountType = cursor.getString(CONTENT_ACCOUNT_TYPE_COLUMN);
			_TimeSync = cursor.getLong(CONTENT_TIME_SYNC_COLUMN);
			_Login = cursor.getString(CONTENT_LOGIN_COLUMN);
			_Password = cursor.getString(CONTENT_PASSWORD_COLUMN);
			_ServerAddress = cursor.getString(CONTENT_SERVER_ADDRESS_COLUMN);
			_ServerUUID = cursor.getString(CONTENT_SERVER_UUID_COLUMN);
			_ServiceValues = cursor.getString(CONTENT_SERVICE_VALUES_COLUMN);
			_RootEntityId = cursor.getString(CONTENT_ROOT_ENTITY_ID_COLUMN);
			_CloudTimeSync = cursor.getLong(CONTENT_CLOUD_TIME_SYNC_COLUMN);
			_History = cursor.getString(CONTENT_HISTORY_COLUMN);
			_Flags = cursor.getInt(CONTENT_FLAGS_COLUMN);

			return this;
		}
		

		/**
		 * Like every restoreWithId call, an id of -1 returns null without a query.
		 */
		public static ZAccount restoreZAccountWithId(Context context, long id) {
			return restoreWithId(context, ZAccount.class, CONTENT_URI, id);
		}

		/**
		 * An account is unusable when it has no row id or when StringUtil.isNull rejects its
		 * login, password or server address. Account name, type and flags are not checked.
		 */
		public boolean isInvalid(){
			return isNull() || StringUtil.isNull(getLogin()) || StringUtil.isNull(getPassword()) || StringUtil.isNull(getServerAddress());
		}
		
		/**
		 * Tests only the row id, so any account that was never saved or restored counts as null,
		 * since NOT_SAVED and _NO_ACCOUNT are both -1.
		 */
		public boolean isNull() {
			return mId == _NO_ACCOUNT;
		}

		public String getAccountName() {
			return _AccountName;
		}

		public void setAccountName(String _AccountName) {
			this._AccountName = _AccountName;
		}

		public String getAccountType() {
			return _AccountType;
		}

		public void setAccountType(String _AccountType) {
			this._AccountType = _AccountType;
		}

		public long getTimeSync() {
			return _TimeSync;
		}

		public void setTimeSync(long _TimeSync) {
			this._TimeSync = _TimeSync;
		}

		public String getLogin() {
			return _Login;
		}

		public void setLogin(String _Login) {
			this._Login = _Login;
		}

		public String getPassword() {
			return _Password;
		}

		public void setPassword(String _Password) {
			this._Password = _Password;
		}

		public String getServerAddress() {
			return _ServerAddress;
		}

		public void setServerAddress(String _ServerAddress) {
			this._ServerAddress = _ServerAddress;
		}
		
		public int getFlags() {
			return _Flags;
		}

		public void setFlags(int _Flags) {
			this._Flags = _Flags;
		}
		
		/**
		 * True when bit 0 of _Flags is set, whatever the other bits hold.
		 */
		public boolean isSecured(){
			return (getFlags() & _FLAG_SSL) != 0;
		}
		
		public void setSecured(boolean secured) {
			setFlag(_FLAG_SSL, secured);
		}
		
		/**
		 * True when bit 3 of _Flags is set.
		 */
		public boolean isAcceptAll(){
			return (getFlags() & _FLAG_TRUST_ALL_CERTIFICATES) != 0;
		}
		
		public void setAcceptAll(boolean acceptAll) {
			setFlag(_FLAG_TRUST_ALL_CERTIFICATES, acceptAll);
		}
		
		/**
		 * True when bit 4 of _Flags is set.
		 */
		public boolean isLoginAuto(){
			return (getFlags() & _FLAG_LOGIN_AUTO) != 0;
		}

		public void setLoginAuto(boolean auto) {
			setFlag(_FLAG_LOGIN_AUTO, auto);
		}
		
		/**
		 * Read-modify-write of _Flags: setting ORs the mask in, clearing ANDs with its complement.
		 * Example: flags 5 (SSL and authenticate) with setSecured(false) gives 5 & ~1 = 4, so
		 * authenticate stays set.
		 */
		private void setFlag(int mask, boolean set) {
			int flag = getFlags();
			if(set){
				flag = flag | mask;
			}else{
				flag = flag & ~mask;
			}
			setFlags(flag);
		}

		public String getRootEntityId() {
			return _RootEntityId;
		}
		
		/**
		 * Toggles bit 5 through setFlag; the change is kept only in memory until the account is
		 * saved or updated with new values.
		 */
		public void setInitComplete(boolean complete) {
			setFlag(_FLAG_INIT_COMPLETE, complete);
		}
		
		/**
		 * Uses > 0 where the other tests use != 0. For bit 5 the masked value is either 32 or 0,
		 * so the two forms agree.
		 */
		public boolean isInitComplete() {
			return (_Flags & _FLAG_INIT_COMPLETE) > 0;
		}


		public long getCloudTimeSync() {
			return _CloudTimeSync;
		}

		public void setCloudTimeSync(long _CloudTimeSync) {
			this._CloudTimeSync = _CloudTimeSync;
		}

		public String getHistory() {
			return _History;
		}

		public void setHistory(String _History) {
			this._History = _History;
		}

		public String getServiceValues() {
			return _ServiceValues;
		}

		public void setServiceValues(String _ServiceValues) {
			this._ServiceValues = _ServiceValues;
		}
		
		public String getServerUUID() {
			return _ServerUUID;
		}

		public void setServerUUID(String _ServerUUID) {
			this._ServerUUID = _ServerUUID;
		}

	}

	/**
	 * Column names ZAccount uses as ContentValues keys; they must match the provider's schema for
	 * the accounts table.
	 */
	public interface ZAccountColumns {
		public static final String ACCOUNT_NAME = "account_name";
		public static final String ACCOUNT_TYPE = "account_type";
		public static final String _SYNC_ID = "_sync_id";
		public static final String _TIME_SYNC = "timeSync";
		public static final String _LOGIN = "login";
		public static final String _PASSWORD = "password";
		public static final String _SERVER_ADDRESS = "serverAddress";
		public static final String _SERVER_UUID = "serverUUID";
		public static final String _SERVICE_VALUES = "serviceValues";

		public static final String _ROOT_ENTITY_ID = "rootEntityId";
		public static final String _CLOUD_TIME_SYNC = "cloudTimeSync";
		public static final String _HISTORY = "history";
		public static final String _FLAGS = "flags";
	}

	/**
	 * Saved filter row that describes which items to list by type, category, search term and
	 * level, with a sort order. It is also Parcelable: the Parcel constructor and writeToParcel
	 * must handle the same fields in the same order.
	 */
	public static class ZFilter extends VIMClientContract implements ZFilterColumns, Parcelable {

		public static final String TABLE_NAME = "Filters";

		/**
		 * Uses the authority written out in full rather than built from the base CONTENT_URI.
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://com.vmware.beacon.provider/zfilter");

		public static final int CONTENT_ID_COLUMN = 0;

		/**
		 * Cursor positions read by restore, 0 to 14; they must match the provider's column order
		 * for the filters table.
		 */
		public static final int CONTENT_SYNC_ID_COLUMN = 1;
		public static final int CONTENT_TIME_SYNC_COLUMN = 2;
		public static final int CONTENT_TIME_AUTO_SYNC_COLUMN = 3;
		public static final int CONTENT_MAX_STALE_COLUMN = 4;
		public static final int CONTENT_NAME_COLUMN = 5;
		public static final int CONTENT_ICON_COLUMN = 6;
		public static final int CONTENT_SEARCH_TERM_COLUMN = 7;
		public static final int CONTENT_LEVEL_COLUMN = 8;
		public static final int CONTENT_CAT_TYPE_COLUMN = 9;
		public static final int CONTENT_CATEGORY_COLUMN = 10;
		public static final int CONTENT_KIND_COLUMN = 11;
		public static final int CONTENT_SORT_ORDER_COLUMN = 12;
		public static final int CONTENT_FILTER_TYPE_COLUMN = 13;
		public static final int CONTENT_FLAGS_COLUMN = 14;

		/* Fields */

		private int _Flags = -1;
		/**
		 * Server-side identifier that restoreZFilterWithServerId looks rows up by.
		 */
		private String _SyncId;
		private long _TimeSync;
		private long _TimeAutoSync;
		private long _MaxStale;
		private String _Name;
		private String _Icon;
		private String _SearchTerm;
		private String _ZEntityLevel;
		private int _CategoryType;
		private String _Category;
		private String _EntityResourceKind;
		private int _SortOrder;
		private int _FilterType;

		/**
		 * Row id that exists and getCategoryWithId treat as no filter and answer without querying.
		 */
		public static final long _NO_FILTER = -1;

		/**
		 * -1 is also the starting value of _Flags on a new filter. As a bit pattern it has every
		 * bit set, so a mask test such as one against _FLAG_VIP is true for it.
		 */
		public static final int _FLAG_NONE  = -1;
		public static final int _FLAG_VIP = 1<<0;
		
		/**
		 * Value -1, outside the codes stored below, for filter-type arguments that accept any
		 * type.
		 */
		public static final int _FILTER_TYPE_ANY = -1;

		/**
		 * Code that isUser tests for; it sits far from the small built-in codes below.
		 */
		public static final int _FILTER_TYPE_USER = 1000;

		/**
		 * Built-in filter type codes stored in the filterType column. They are compared as plain
		 * values, not bits; isHidden tests for 2.
		 */
		public static final int _FILTER_TYPE_ALLVM = 1;
		public static final int _FILTER_TYPE_HIDDEN = 2;
		public static final int _FILTER_TYPE_VIP = 3;
		public static final int _FILTER_TYPE_CATEGORY = 4;
		public static final int _FILTER_TYPE_CUSTOM_QUERY = 5;
		public static final int _FILTER_TYPE_KB = 6;
		public static final int _FILTER_TYPE_CLOUD = 8;
		public static final int _FILTER_TYPE_TASK = 9;
		public static final int _FILTER_TYPE_OTHER = 10;
		
		
		/**
		 * Values stored in sortOrder. They are spaced 1, 3 and 5, leaving room between the named
		 * levels.
		 */
		public static final int _SORT_ORDER_HIGH = 1;
		public static final int _SORT_ORDER_NORMAL = 3;
		public static final int _SORT_ORDER_LOW = 5;
		

		/**
		 * String constant with the value Categories.
		 */
		public static final String _CATEGORIES = "Categories";

		/**
		 * Sets the filters URI so save and getUri work on a new filter.
		 */
		public ZFilter() {
			mBaseUri = CONTENT_URI;
		}

		/**
		 * Writes every field except the row id, flags included, so a new filter saved without
		 * setFlags stores -1.
		 */
		public ContentValues toContentValues() {

			ContentValues values = new ContentValues();
			values.put(_SYNC_ID, _SyncId);
			values.put(_TIME_SYNC, _TimeSync);
			values.put(_TIME_AUTO_SYNC, _TimeAutoSync);
			values.put(_MAX_STALE, _MaxStale);
			values.put(_NAME, _Name);
			values.put(_ICON, _Icon);
			values.put(_SEARCH_TERM, _SearchTerm);
			values.put(_LEVEL, _ZEntityLevel);
			values.put(_CAT_TYPE, _CategoryType);
			values.put(_CATEGORY, _Category);
			values.put(_KIND, _EntityResourceKind);
			values.put(_SORT_ORDER, _SortOrder);
			values.put(_FILTER_TYPE, _FilterType);
			values.put(_FLAGS, _Flags);
			

			return values;
		}

		/**
		 * Reads columns 0 to 14 by position. mBaseUri is reassigned for instances built by
		 * reflection.
		 */
		public ZFilter restore(Cursor cursor) {

			mBaseUri = ZFilter.CONTENT_URI;
			mId = cursor.getLong(CONTENT_ID_COLUMN);

			_SyncId = cursor.getString(CONTENT_SYNC_ID_COLUMN);
			_TimeSync = cursor.getLong(CONTENT_TIME_SYNC_COLUMN);

			_TimeAutoSync = cursor.getLong(CONTENT_TIME_AUTO_SYNC_COLUMN);
			_MaxStale = cursor.getLong(CONTENT_MAX_STALE_COLUMN);
			_Name = cursor.getString(CONTENT_NAME_COLUMN);
			_Icon = cursor.getString(CONTENT_ICON_COLUMN);
			_SearchTerm = cursor.getString(CONTENT_SEARCH_TERM_COLUMN);
			_ZEntityLevel = cursor.getString(CONTENT_LEVEL_COLUMN);
			_CategoryType = cursor.getInt(CONTENT_CAT_TYPE_COLUMN);
			_Category = cursor.getString(CONTENT_CATEGORY_COLUMN);
			_EntityResourceKind = cursor.getString(CONTENT_KIND_COLUMN);
			_SortOrder = cursor.getInt(CONTENT_SORT_ORDER_COLUMN);
			_FilterType = cursor.getInt(CONTENT_FILTER_TYPE_COLUMN);
			_Flags = cursor.getInt(CONTENT_FLAGS_COLUMN);

			return this;
		}

		/**
		 * Resolves the filter through the base class's syncId lookup and then loads it by row id;
		 * either step finding nothing gives null.
		 */
		public static ZFilter restoreZFilterWithServerId(Context context, String syncId) {
			return restoreWithServerId(context, ZFilter.class, CONTENT_URI, syncId);
		}

		public static ZFilter restoreZFilterWithId(Context context, long id) {
			return restoreWithId(context, ZFilter.class, CONTENT_URI, id);
		}
		
		/**
		 * Tests one filter row by id using the id-only projection. _NO_FILTER returns false
		 * without a query, and any row at that URI returns true.
		 */
		public static boolean exists(Context context, long id) {
			boolean exist = false;
			if (id != _NO_FILTER) {
				Uri u = ContentUris.withAppendedId(CONTENT_URI, id);
				Cursor c = context.getContentResolver().query(u, ID_PROJECTION, null, null, null);
				try {
					if (c.moveToFirst()) {
						exist = true;
					}
				} finally {
					c.close();
				}
			}
			return exist;
		}

		/**
		 * Reads only the category column of one filter row. Returns null for _NO_FILTER, when no
		 * row matches, or when the stored category is null.
		 */
		public static String getCategoryWithId(Context context, long id) {
			String category = null;
			if (id != _NO_FILTER) {
				Uri u = ContentUris.withAppendedId(CONTENT_URI, id);
				Cursor c = context.getContentResolver().query(u, new String[] { _CATEGORY }, null, null, null);
				try {
					if (c.moveToFirst()) {
						return c.getString(0);
					}
				} finally {
					c.close();
				}
			}
			return category;
		}

		
		public String getSyncId() {
			return _SyncId;
		}

		public void setSyncId(String _SyncId) {
			this._SyncId = _SyncId;
		}

		public long getTimeSync() {
			return _TimeSync;
		}

		public void setTimeSync(long _TimeSync) {
			this._TimeSync = _TimeSync;
		}

		public long getMaxStale() {
			return _MaxStale;
		}
		
		public void setMaxStale(long stale) {
			_MaxStale = stale;
		}

		public String getName() {
			return _Name;
		}

		public void setName(String _Name) {
			this._Name = _Name;
		}

		public String getIcon() {
			return _Icon;
		}

		public void setIcon(String _Desc) {
			this._Icon = _Desc;
		}

		public String getSearchTerm() {
			return _SearchTerm;
		}

		public String getCategory() {
			return _Category;
		}

		public void setSearchTerm(String _FormalName) {
			this._SearchTerm = _FormalName;
		}

		public void setCategory(String cat) {
			_Category = cat;
		}

		public String getZEntityLevel() {
			return _ZEntityLevel;
		}

		public void setZEntityLevel(String _Level) {
			this._ZEntityLevel = _Level;
		}

		public String getEntityResourceKind() {
			return _EntityResourceKind;
		}

		public void setEntityResourceKind(String _Kind) {
			this._EntityResourceKind = _Kind;
		}

		public int getSortOrder() {
			return _SortOrder;
		}

		public void setSortOrder(int _Order) {
			this._SortOrder = _Order;
		}

		public int getFilterType() {
			return _FilterType;
		}

		public void setFilterType(int _Type) {
			this._FilterType = _Type;
		}
		 
		/**
		 * Compares the type code for equality with 1000, so no built-in type counts as a user
		 * filter.
		 */
		public boolean isUser(){
			return _FilterType == _FILTER_TYPE_USER;
		}
		/**
		 * True only for code 2; other codes, including the user code, return false.
		 */
		public boolean isHidden(){
			return _FilterType == _FILTER_TYPE_HIDDEN;
		}
		

		// PARCELABLE ///

		public ZFilter(Parcel in) {
			// Reads the row id and then each field in exactly the order writeToParcel writes them.
			// mBaseUri is not in the parcel, so it is set here.
			mBaseUri = ZFilter.CONTENT_URI;
			mId = in.readLong();

			_SyncId = in.readString();
			_TimeSync = in.readLong();
			_TimeAutoSync = in.readLong();
			_MaxStale = in.readLong();
			_Name = in.readString();
			_Icon = in.readString();
			_SearchTerm = in.readString();
			_ZEntityLevel = in.readString();
			_CategoryType = in.readInt();
			_Category = in.readString();
			_EntityResourceKind = in.readString();
			_SortOrder = in.readInt();
			_FilterType = in.readInt();
			_Flags = in.readInt();
		}

		/**
		 * Returns 0 because no file descriptors are written into the parcel.
		 */
		@Override
		public int describeContents() {
			return 0;
		}

		/**
		 * Parcel data carries no field names, so adding, removing or reordering a field here needs
		 * the same change in the Parcel constructor.
		 */
		@Override
		public void writeToParcel(Parcel dest, int flags) {

			dest.writeLong(mId);
			dest.writeString(_SyncId);
			dest.writeLong(_TimeSync);
			dest.writeLong(_TimeAutoSync);
			dest.writeLong(_MaxStale);
			dest.writeString(_Name);
			dest.writeString(_Icon);
			dest.writeString(_SearchTerm);
			dest.writeString(_ZEntityLevel);
			dest.writeInt(_CategoryType);
			dest.writeString(_Category);
			dest.writeString(_EntityResourceKind);
			dest.writeInt(_SortOrder);
			dest.writeInt(_FilterType);
			dest.writeInt(_Flags);
		}

		/**
		 * Required by the Parcelable contract: Android finds this field by name to rebuild ZFilter
		 * objects and arrays from a parcel.
		 */
		public static final Parcelable.Creator<ZFilter> CREATOR = new Parcelable.Creator<ZFilter>() {
			public ZFilter createFromParcel(Parcel in) {
				return new ZFilter(in);
			}

			public ZFilter[] newArray(int size) {
				return new ZFilter[size];
			}
		};

		public int getFlags() {
			return _Flags;
		}

		public void setFlags(int _Flags) {
			this._Flags = _Flags;
		}

		public int getCategoryType() {
			return _CategoryType;
		}

		public void setCategoryType(int _CategoryType) {
			this._CategoryType = _CategoryType;
		}

		public long getTimeAutoSync() {
			return _TimeAutoSync;
		}

		public void setTimeAutoSync(long _TimeAutoSync) {
			this._TimeAutoSync = _TimeAutoSync;
		}
	}

	public interface ZFilterColumns {
		public static final String _ID = "_id";
		public static final String _SYNC_ID = "syncId";
		public static final String _TIME_SYNC = "timeSync";
		public static final String _TIME_AUTO_SYNC = "timeAutoSync";
		public static final String _MAX_STALE = "maxStale";
		public static final String _NAME = "name";
		public static final String _ICON = "icon";
		public static final String _SEARCH_TERM = "searchTerm";
		public static final String _LEVEL = "levels";
		public static final String _CAT_TYPE = "catTypes";
		public static final String _CATEGORY = "category";
		public static final String _KIND = "kind";
		public static final String _SORT_ORDER = "sortOrder";
		public static final String _FILTER_TYPE = "filterType";
		public static final String _FLAGS = "flags";
	}

	/**
	 * Named cases for the catTypes column; the filter stores a plain int in _CategoryType and this
	 * file does not convert between the two.
	 */
	public enum CategoryType {
		None, NullOnly, NotNull, AllOnly, NotAll, NotNullAll;
	};

	/**
	 * Generic detail row keyed by the owning item id and a sync id. It has a type code, six
	 * free-form data columns, and size and usage numbers. Several subclasses below share its table
	 * and URI and read the data columns under their own names, so a row's meaning depends on its
	 * type and sync id.
	 */
	public static class ZItemDetail extends VIMClientContract implements ZItemDetailColumns {
		public static final String TABLE_NAME = "ItemDetail";
		public static final long _NO_ITEM_DETAIL = -1;

		/**
		 * Type codes stored in the type column to tell detail rows apart. They are plain values,
		 * not bits, and are not checked by restore.
		 */
		public static final int _TYPE_RESOURCE_USAGE_ID = 101;
		public static final String _TYPE_RESOURCE_USAGE_NAME = "resourceUsage";
		
		public static final int _TYPE_CONFIG_ID = 1003;
		public static final String _TYPE_CONFIG_NAME = "config";
		
		public static final int _TYPE_SENSOR_ID = 1004;
		
		/**
		 * Exact data1 value that isThinProvisioned looks for.
		 */
		public static final String _THIN_PROVISIONED_NAME = "thinProvisioned";
		public static final int _TYPE_SNAPSHOT_ID = 1002;
		public static final int _TYPE_TASK_ID = 1001;
		
		/**
		 * Binary size units: 1024, 1048576 and 1073741824, all well inside the range of long.
		 */
		public static final long _KILO = 1024;
		public static final long _MEGA = _KILO * _KILO;
		public static final long _GIGA = _MEGA * _KILO;

		/**
		 * Cursor positions read by restore; they must match the provider's column order for the
		 * detail table.
		 */
		public static final int CONTENT_ID_COLUMN = 0;

		public static final int CONTENT_SYNC_ID_COLUMN = 1;
		public static final int CONTENT_TIME_SYNC_COLUMN = 2;
		public static final int CONTENT_ITEM_ID_COLUMN = 3;

		public static final Uri CONTENT_URI = Uri.parse("content://com.vmware.beacon.provider/zitemdetail");

		/**
		 * Full name sits at index 4 ahead of type at 5 and type name at 6. Only these indexes must
		 * match the provider; the order of puts in toContentValues does not matter.
		 */
		public static final int CONTENT_TYPE_COLUMN = 5;
		public static final int CONTENT_TYPE_NAME_COLUMN = 6;
		public static final int CONTENT_FULL_NAME_COLUMN = 4;
		public static final int CONTENT_DATA1_COLUMN = 7;
		public static final int CONTENT_DATA2_COLUMN = 8;
		public static final int CONTENT_DATA3_COLUMN = 9;
		public static final int CONTENT_DATA4_COLUMN = 10;
		public static final int CONTENT_DATA5_COLUMN = 11;
		public static final int CONTENT_DATA6_COLUMN = 12;
		public static final int CONTENT_FLAGS_COLUMN = 13;
		public static final int CONTENT_STATE_COLUMN = 14;
		public static final int CONTENT_CPU_SIZE_COLUMN = 15;
		public static final int CONTENT_MEMORY_SIZE_COLUMN = 16;
		public static final int CONTENT_DATA_STORE_COLUMN = 17;
		public static final int CONTENT_DISK_SIZE_COLUMN = 18;
		public static final int CONTENT_CPU_USAGE_COLUMN = 19;
		public static final int CONTENT_MEMORY_USAGE_COLUMN = 20;
		public static final int CONTENT_DISK_USAGE_COLUMN = 21;
		public static final int CONTENT_INFO_COLUMN = 22;
		public static final int CONTENT_PARENT_ID_COLUMN = 23;

		/**
		 * Bit 0 of _Flags, tested by isComplete.
		 */
		public static final int _FLAG_COMPLETE = 1 << 0;

		/* Fields */
		private String _SyncId;
		private long _TimeSync;
		private long _ItemId;
		private int _Type;
		private String _TypeName;
		private String _FullName;
		private String _Data1;
		private String _Data2;
		private String _Data3;
		private String _Data4;
		private String _Data5;
		private String _Data6;
		private int _Flags;
		private String _State;
		private long _CPUSize;
		private long _MemorySize;
		private long _DiskSize;
		private String _DataStore;
		private long _CPUUsage;
		private long _MemoryUsage;
		private long _DiskUsage;
		private String _Info;
		private long _ParentId;

		/**
		 * Copies the row id and fields from another detail by direct field access, after running
		 * the no-argument constructor so mBaseUri is the detail table URI. The new object does not
		 * share the original's cached URI, because getUri builds its own.
		 */
		public ZItemDetail(ZItemDetail itemMO) {
			this();
			mId = itemMO.mId;
			_SyncId = itemMO._SyncId;
			_TimeSync = itemMO._TimeSync;
			_ItemId = itemMO._ItemId;
			_Type = itemMO._Type;
			_TypeName = itemMO._TypeName;
			_FullName = itemMO._FullName;
			_Data1 = itemMO._Data1;
			_Data2 = itemMO._Data2;
			_Data3 = itemMO._Data3;
			_Data4 = itemMO._Data4;
			_Data5 = itemMO._Data5;
			_Data6 = itemMO._Data6;
			_Flags = itemMO._Flags;
			_State = itemMO._State;
			_Info = itemMO._Info;
			_DiskUsage = itemMO._DiskUsage;
			_CPUSize = itemMO._CPUSize;
			_MemorySize = itemMO._MemorySize;
			_ParentId = itemMO._ParentId;
		}

		/**
		 * Sets the detail table URI; the subclass constructors call this through super.
		 */
		public ZItemDetail() {
			mBaseUri = CONTENT_URI;
		}

		/**
		 * Derives the sync id of an item's usage detail row by a suffix: "vm-12" becomes
		 * "vm-12-res". A null input gives "null-res" through string concatenation.
		 */
		public static String createUsageSyncId(String syncId) {
			return syncId + "-res";
		}

		/**
		 * Same derivation for the configuration row: "vm-12" becomes "vm-12-cfg".
		 */
		public static String createConfigSyncId(String syncId) {
			return syncId + "-cfg";
		}

		/**
		 * Writes every field except the row id. The data columns are stored as raw strings
		 * whatever meaning a subclass gives them.
		 */
		public ContentValues toContentValues() {

			ContentValues values = new ContentValues();
			values.put(_SYNC_ID, _SyncId);
			values.put(_TIME_SYNC, _TimeSync);
			values.put(_ITEM_ID, _ItemId);

			values.put(_TYPE, _Type);
			values.put(_FULL_NAME, _FullName);
			values.put(_TYPE_NAME, _TypeName);
			values.put(_DATA1, _Data1);
			values.put(_DATA2, _Data2);
			values.put(_DATA3, _Data3);
			values.put(_DATA4, _Data4);
			values.put(_DATA5, _Data5);
			values.put(_DATA6, _Data6);

			values.put(_FLAGS, _Flags);
			values.put(_STATE, _State);

			values.put(_CPU_SIZE, _CPUSize);
			values.put(_MEMORY_SIZE, _MemorySize);
			values.put(_DATA_STORE, _DataStore);
			values.put(_DISK_SIZE, _DiskSize);

			values.put(_CPU_USAGE, _CPUUsage);
			values.put(_MEMORY_USAGE, _MemoryUsage);
			values.put(_DISK_USAGE, _DiskUsage);

			values.put(_INFO, _Info);

			values.put(_PARENT_ID, _ParentId);
			return values;
		}

		/**
		 * Reads columns 0 to 23 by position and returns this, so getContent can hand the same
		 * object back typed as a subclass.
		 */
		public ZItemDetail restore(Cursor cursor) {
			mBaseUri = ZItemDetail.CONTENT_URI;
			mId = cursor.getLong(CONTENT_ID_COLUMN);
			_SyncId = cursor.getString(CONTENT_SYNC_ID_COLUMN);
			_TimeSync = cursor.getLong(CONTENT_TIME_SYNC_COLUMN);
			_ItemId = cursor.getLong(CONTENT_ITEM_ID_COLUMN);

			_Type = cursor.getInt(CONTENT_TYPE_COLUMN);
			_FullName = cursor.getString(CONTENT_FULL_NAME_COLUMN);
			_TypeName = cursor.getString(CONTENT_TYPE_NAME_COLUMN);
			_Data1 = cursor.getString(CONTENT_DATA1_COLUMN);
			_Data2 = cursor.getString(CONTENT_DATA2_COLUMN);
			_Data3 = cursor.getString(CONTENT_DATA3_COLUMN);
			_Data4 = cursor.getString(CONTENT_DATA4_COLUMN);
			_Data5 = cursor.getString(CONTENT_DATA5_COLUMN);
			_Data6 = cursor.getString(CONTENT_DATA6_COLUMN);

			_Flags = cursor.getInt(CONTENT_FLAGS_COLUMN);
			_State = cursor.getString(CONTENT_STATE_COLUMN);
			_CPUSize = cursor.getLong(CONTENT_CPU_SIZE_COLUMN);
			_MemorySize = cursor.getLong(CONTENT_MEMORY_SIZE_COLUMN);

			_DataStore = cursor.getString(CONTENT_DATA_STORE_COLUMN);
			_DiskSize = cursor.getLong(CONTENT_DISK_SIZE_COLUMN);
			_CPUUsage = cursor.getLong(CONTENT_CPU_USAGE_COLUMN);
			_MemoryUsage = cursor.getLong(CONTENT_MEMORY_USAGE_COLUMN);
			_DiskUsage = cursor.getLong(CONTENT_DISK_USAGE_COLUMN);
			_Info = cursor.getString(CONTENT_INFO_COLUMN);

			_ParentId = cursor.getLong(CONTENT_PARENT_ID_COLUMN);
			return this;
		}

		/**
		 * Same two-key lookup as the base class's findRowId, fixed to this table and returning
		 * _NO_ITEM_DETAIL, which is also -1.
		 */
		public static long findRowId(Context context, long itemId, String syncId) {
			long rowId = _NO_ITEM_DETAIL;
			ContentResolver cr = context.getContentResolver();
			Cursor cur = cr.query(CONTENT_URI, new String[] { RECORD_ID }, ITEM_ID + "=? AND " + SYNC_ID + "=?", new String[] { String.valueOf(itemId), syncId }, null);
			try {
				if (cur.moveToFirst()) {
					rowId = cur.getLong(0);
				}
			} finally {
				cur.close();
			}
			return rowId;
		}

		/**
		 * Runs the two-key lookup and reports whether it found a row; the row itself is not
		 * loaded.
		 */
		public static boolean exists(Context context, long itemId, String syncId) {
			long rowId = findRowId(context, itemId, syncId);
			return rowId != _NO_ITEM_DETAIL;
		}

		/**
		 * Loads with ZItemDetail.class, so the result is never one of the subclasses even when the
		 * row holds their kind of data.
		 */
		public static ZItemDetail restoreZItemDetailWithId(Context context, long id) {
			return restoreWithId(context, ZItemDetail.class, CONTENT_URI, id);
		}

		/**
		 * Two queries: the two-key lookup, then the load by row id. Either one finding nothing
		 * gives null.
		 */
		public static ZItemDetail restoreZItemDetailWithServerId(Context context, long itemId, String serverId) {
			long id = findRowId(context, itemId, serverId);
			return id != _NO_ITEM_DETAIL ? restoreZItemDetailWithId(context, id) : null;
		}

		public String getSyncId() {
			return _SyncId;
		}

		public void setSyncId(String _SyncId) {
			this._SyncId = _SyncId;
		}

		public long getTimeSync() {
			return _TimeSync;
		}

		public void setTimeSync(long _TimeSync) {
			this._TimeSync = _TimeSync;
		}

		public long getItemId() {
			return _ItemId;
		}

		public void setItemId(long _ParentId) {
			this._ItemId = _ParentId;
		}

		public int getType() {
			return _Type;
		}

		public void setType(int _Type) {
			this._Type = _Type;
		}

		public String getFullName() {
			return _FullName;
		}

		public void setFullName(String _Name) {
			this._FullName = _Name;
		}

		public String getTypeName() {
			return _TypeName;
		}

		public void setTypeName(String _TypeName) {
			this._TypeName = _TypeName;
		}

		public int getFlags() {
			return _Flags;
		}

		public void setFlags(int _Flags) {
			this._Flags = _Flags;
		}

		/**
		 * True when bit 0 of _Flags is set, whatever the other bits hold.
		 */
		public boolean isComplete() {
			return (_Flags & _FLAG_COMPLETE) != 0;
		}

		public String getState() {
			return _State;
		}

		public void setState(String _State) {
			this._State = _State;
		}

		public long getMemorySize() {
			return _MemorySize;
		}

		public void setMemorySize(long _MemorySize) {
			this._MemorySize = _MemorySize;
		}

		public String getDataStore() {
			return _DataStore;
		}

		public void setDataStore(String _DataStore) {
			this._DataStore = _DataStore;
		}

		public long getDiskSize() {
			return _DiskSize;
		}

		public void setDiskSize(long _DiskSize) {
			this._DiskSize = _DiskSize;
		}

		public String getInfo() {
			return _Info;
		}

		public void setInfo(String _Info) {
			this._Info = _Info;
		}

		public long getCPUSize() {
			return _CPUSize;
		}
		/**
		 * Parses data6, the column ZItemDetailColumns also names _CPU_COUNT, through
		 * StringUtil.toInteger with 1 passed as the default.
		 */
		public int getCPUCount() {
			return StringUtil.toInteger(getData6(), 1);
		}

		public void setCPUSize(long _CPUSize) {
			this._CPUSize = _CPUSize;
		}

		public long getCPUUsage() {
			return _CPUUsage;
		}

		public void setCPUUsage(long _CPUUsage) {
			this._CPUUsage = _CPUUsage;
		}

		public long getMemoryUsage() {
			return _MemoryUsage;
		}

		public void setMemoryUsage(long _MemoryUsage) {
			this._MemoryUsage = _MemoryUsage;
		}

		public long getDiskUsage() {
			return _DiskUsage;
		}

		public void setDiskUsage(long _DiskUsage) {
			this._DiskUsage = _DiskUsage;
		}

		/**
		 * The raw data accessors are protected, so only this package and subclasses can reach
		 * them; the named getters in the subclasses and the static helpers below go through them.
		 */
		protected String getData1() {
			return _Data1;
		}

		protected void setData1(String _Data1) {
			this._Data1 = _Data1;
		}

		protected String getData2() {
			return _Data2;
		}

		protected void setData2(String _Data2) {
			this._Data2 = _Data2;
		}

		protected String getData3() {
			return _Data3;
		}

		protected void setData3(String _Data3) {
			this._Data3 = _Data3;
		}

		/**
		 * True only when data1 is exactly "thinProvisioned". Comparing from the constant makes a
		 * null data1 return false instead of throwing.
		 */
		public boolean isThinProvisioned() {
			return _THIN_PROVISIONED_NAME.equals(_Data1);
		}

		/**
		 * Another name for data2, for rows that keep this value there.
		 */
		public String getEnvironmentBrowser() {
			return _Data2;
		}

		/**
		 * Another name for data3, for rows that keep the guest OS id there.
		 */
		public String getGuestOSId() {
			return _Data3;
		}

		protected String getData4() {
			return _Data4;
		}

		protected void setData4(String _Data4) {
			this._Data4 = _Data4;
		}

		protected String getData5() {
			return _Data5;
		}

		protected void setData5(String _Data5) {
			this._Data5 = _Data5;
		}

		protected String getData6() {
			return _Data6;
		}

		protected void setData6(String _Data6) {
			this._Data6 = _Data6;
		}
	}

	/**
	 * Column names ZItemDetail uses as ContentValues keys; the subclasses' own constants point at
	 * these same strings.
	 */
	public interface ZItemDetailColumns {
		public static final String _ID = "_id";
		public static final String _SYNC_ID = "syncId";
		public static final String _TIME_SYNC = "timeSync";
		public static final String _ITEM_ID = "itemId";
		public static final String _PARENT_ID = "parentId";
		public static final String _TYPE = "type";
		public static final String _FULL_NAME = "fullName";
		public static final String _TYPE_NAME = "typeName";
		public static final String _DATA1 = "data1";
		public static final String _DATA2 = "data2";
		public static final String _DATA3 = "data3";
		public static final String _DATA4 = "data4";
		public static final String _DATA5 = "data5";
		public static final String _DATA6 = "data6";
		public static final String _FLAGS = "flags";
		public static final String _STATE = "state";

		public static final String _CPU_SIZE = "cpuSize";
		public static final String _MEMORY_SIZE = "memorySize";
		public static final String _DATA_STORE = "dataStore";
		public static final String _DISK_SIZE = "diskSize";

		public final static String _CPU_USAGE = "cpuUsage";
		public final static String _MEMORY_USAGE = "memoryUsage";
		public final static String _DISK_USAGE = "diskUsage";
		public static final String _INFO = "info";

		/**
		 * Alias that names data6 as the column getCPUCount parses.
		 */
		public static final String _CPU_COUNT = "data6";

	}

	// ZHIST DATA
	public static class ZHistData extends VIMClientContract implements ZHistDataColumns {
		/**
		 * SQL table name for the history samples: one row per counter, metric type, item and
		 * sample time, holding a long value.
		 */
		public static final String TABLE_NAME = "HistData";

		/**
		 * Cursor positions read by restore, 0 to 7; they must match the provider's column order
		 * for the history table.
		 */
		public static final int CONTENT_ID_COLUMN = 0;
		public static final int CONTENT_COUNTER_ID_COLUMN = 1;
		public static final int CONTENT_TIME_SYNC_COLUMN = 2;
		public static final int CONTENT_METRIC_TYPE_COLUMN = 3;
		public static final int CONTENT_ITEM_ID_COLUMN = 4;
		public static final int CONTENT_SAMPLE_TIME_COLUMN = 5;
		public static final int CONTENT_VALUE_COLUMN = 6;
		public static final int CONTENT_FLAGS_COLUMN = 7;

		/**
		 * History URI built by appending zhistdata to the provider root.
		 */
		public static final Uri CONTENT_URI = Uri.parse(VIMClientContract.CONTENT_URI + "/zhistdata");

		/* Fields */
		private int _CounterId;
		private long _TimeSync;
		private int _MetricType;
		private long _ItemId;
		private long _SampleTime;
		private long _Value;
		/**
		 * Public, unlike the other fields, so callers can set it without an accessor; it is
		 * written and read like the rest.
		 */
		public int _Flags;

		public ZHistData() {
			mBaseUri = CONTENT_URI;
		}

		/**
		 * Writes every field except the row id.
		 */
		@Override
		public ContentValues toContentValues() {
			ContentValues values = new ContentValues();
			values.put(_COUNTER_ID, _CounterId);
			values.put(_TIME_SYNC, _TimeSync);
			values.put(_METRIC_TYPE, _MetricType);
			values.put(_ITEM_ID, _ItemId);
			values.put(_SAMPLE_TIME, _SampleTime);
			values.put(_VALUE, _Value);
			values.put(_FLAGS, _Flags);
			return values;
		}

		/**
		 * Reads columns 0 to 7 by position and reassigns mBaseUri for instances built by
		 * reflection.
		 */
		@Override
		public ZHistData restore(Cursor cursor) {
			mBaseUri = ZHistData.CONTENT_URI;
			mId = cursor.getLong(CONTENT_ID_COLUMN);
			_CounterId = cursor.getInt(CONTENT_COUNTER_ID_COLUMN);
			_TimeSync = cursor.getLong(CONTENT_TIME_SYNC_COLUMN);
			_MetricType = cursor.getInt(CONTENT_METRIC_TYPE_COLUMN);
			_ItemId = cursor.getLong(CONTENT_ITEM_ID_COLUMN);
			_SampleTime = cursor.getLong(CONTENT_SAMPLE_TIME_COLUMN);
			_Value = cursor.getLong(CONTENT_VALUE_COLUMN);
			_Flags = cursor.getInt(CONTENT_FLAGS_COLUMN);
			return this;
		}

		/**
		 * Resolves through the base class's syncId lookup on the history URI and then loads by row
		 * id.
		 */
		public static ZHistData restoreZHistDataWithServerId(Context context, String syncId) {
			return restoreWithServerId(context, ZHistData.class, CONTENT_URI, syncId);
		}

		public static ZHistData restoreZHistDataWithId(Context context, long id) {
			return restoreWithId(context, ZHistData.class, CONTENT_URI, id);
		}

		/**
		 * Two-key form: matches item id and sync id together before loading by row id.
		 */
		public static ZHistData restoreZHistDataWithServerId(Context context, long itemId, String syncId) {
			return restoreWithServerId(context, ZHistData.class, CONTENT_URI, itemId, syncId);
		}

		public int describeContents() {
			return 0;
		}

		@Override
		public String toString() {
			// Short form for logs: counter id and metric type in brackets, such as [6, 2].
			return "[" + _CounterId + ", " + _MetricType + "]";
		}
	}

	/**
	 * Column names ZHistData uses as ContentValues keys.
	 */
	public interface ZHistDataColumns {
		public static final String _ID = "_id";
		public static final String _COUNTER_ID = "counterId";
		public static final String _TIME_SYNC = "timeSync";
		public static final String _METRIC_TYPE = "mtype";
		public static final String _ITEM_ID = "itemId";
		public static final String _SAMPLE_TIME = "sampleTime";
		public static final String _VALUE = "value";
		public static final String _FLAGS = "flags";
	}

	/**
	 * Detail-table row for a performance counter: key, category, type and unit sit in data1 to
	 * data4. It shares ZItemDetail's table and URI, so it is saved and queried there.
	 */
	public static class ZMetricSummary extends ZItemDetail {
		/**
		 * Names that map this row kind's meanings onto the shared detail columns, for building
		 * selections or values by hand.
		 */
		public static final String _SYNC_ID = "syncId";
		public static final String _TIME_SYNC = "timeSync";
		public static final String _ITEM_ID = "itemId";
		public static final String _COUNTER_KEY = "data1";
		public static final String _COUNTER_CATEGORY = "data2";
		public static final String _COUNTER_TYPE = "data3";
		public static final String _COUNTER_UNIT = "data4";

		public static final Uri CONTENT_URI = ZItemDetail.CONTENT_URI;

		public ZMetricSummary() {
			super();
		}

		public ZMetricSummary(ZMetricSummary mtime) {
			super(mtime);
		}

		/**
		 * Loads a detail row by id typed as ZMetricSummary; the row is not checked to hold counter
		 * data.
		 */
		public static ZMetricSummary restoreZMetricSummaryWithId(Context context, long id) {
			return restoreWithId(context, ZMetricSummary.class, CONTENT_URI, id);
		}

		/**
		 * Two queries through ZItemDetail.findRowId and then the load by id. The -1 check uses
		 * _NO_ITEM, which has the same value as _NO_ITEM_DETAIL.
		 */
		public static ZMetricSummary restoreZMetricSummaryWithServerId(Context context, long itemId, String syncId) {
			long id = findRowId(context, itemId, syncId);
			return id != _NO_ITEM ? restoreZMetricSummaryWithId(context, id) : null;
		}

		public String getCounterKey() {
			return getData1();
		}

		public void setCounterKey(String str) {
			setData1(str);
		}

		public String getCounterCategory() {
			return getData2();
		}

		public void setCounterCategory(String str) {
			setData2(str);
		}

		public String getCounterType() {
			return getData3();
		}

		public void setCounterType(String str) {
			setData3(str);
		}

		public String getCounterUnit() {
			return getData4();
		}

		public void setCounterUnit(String str) {
			setData4(str);
		}

		/**
		 * Builds the row's sync id from the owning item's sync id and the lowercased counter id:
		 * "vm-5" and "CPU.Usage" give "vm-5-cpu.usage". counterId must be non-null, and
		 * lowercasing follows the default locale.
		 */
		public static String getMetricSummaryServerId(ZItem item, String counterId) {
			return item.getSyncId()+"-"+counterId.toLowerCase();
		}
	}

	/**
	 * Detail-table row describing one sensor. Its type, parent, data map, short name, current
	 * state and group sit in data1 to data6, its health in state and its time in cpuSize.
	 */
	public static class ZSensorData extends ZItemDetail {
		public static final String _SYNC_ID = "syncId";
		public static final String _TIME_SYNC = "timeSync";
		public static final String _ITEM_ID = "itemId";
		public static final String _SENSOR_TYPE = "data1";
		public static final String _PARENT = "data2";
		public static final String _DATA_MAP = "data3";
		public static final String _SHORT_NAME = "data4";
		public static final String _CURRENT_STATE = "data5";
		public static final String _GROUP = "data6";
		public static final String _NAME = "fullName";
		public static final String _INFO = "info";
		public static final String _FLAGS = "flags";
		public static final String _SENSOR_TIME = "cpuSize";
		public static final String _TYPE = "type";
		public static final String _TYPE_NAME = "typeName";
		public static final String _HEALTH_STATE = "state";

		public static final Uri CONTENT_URI = ZItemDetail.CONTENT_URI;
		/**
		 * Positions of the few columns quickRestore reads. They equal ZItemDetail's indexes for
		 * full name, data5, data6 and state.
		 */
		public static final int CONTENT_NAME_COLUMN = 4;
		public static final int CONTENT_CURRENT_STATE_COLUMN = 11;
		public static final int CONTENT_GROUP_COLUMN = 12;
		public static final int CONTENT_HEALTH_STATE_COLUMN = 14;

		/**
		 * Runs the detail constructor, so the URI is the shared detail table.
		 */
		public ZSensorData() {
			super();
		}
		public ZSensorData(ZSensorData data) {
			super(data);
		}
		/**
		 * Loads a detail row by id typed as ZSensorData through the full restore.
		 */
		public static ZSensorData restoreZSensorDataWithId(Context context, long id) {
			return restoreWithId(context, ZSensorData.class, CONTENT_URI, id);
		}
		/**
		 * Light restore that fills only row id, sync id, name, health state, current state and
		 * group. Every other field keeps its previous value, so use the full restore when anything
		 * else is needed. mBaseUri is set so getUri still works afterwards.
		 */
		public void quickRestore(Cursor cursor) {
			mBaseUri = ZSensorData.CONTENT_URI;
			mId = cursor.getLong(CONTENT_ID_COLUMN);
			setSyncId(cursor.getString(CONTENT_SYNC_ID_COLUMN));
			setFullName(cursor.getString(CONTENT_NAME_COLUMN));
			setHealthState(cursor.getString(CONTENT_HEALTH_STATE_COLUMN));
			setCurrentState(cursor.getString(CONTENT_CURRENT_STATE_COLUMN));
			setGroup(cursor.getString(CONTENT_GROUP_COLUMN));
		}

		public String getHealthState() {
			return getState();
		}
		private void setHealthState(String state) {
			setState(state);
		}
		/**
		 * The sensor time is kept in the cpuSize column, as _SENSOR_TIME declares.
		 */
		public long getSensorTime() {
			return getCPUSize();
		}
		public String getSensorType() {
			return getData1();
		}
		public String getParentSyncId() {
			return getData2();
		}
		public String getShortName() {
			return getData4();
		}
		public String getCurrentState() {
			return getData5();
		}
		private void setCurrentState(String state) {
			setData5(state);
		}
		public String getDataMap() {
			return getData3();
		}
		public String getGroup() {
			return getData6();
		}
		private void setGroup(String group) {
			setData6(group);
		}
		/**
		 * Reads data2 from any detail, for callers that hold a plain ZItemDetail rather than a
		 * ZSensorData.
		 */
		public static String getParent(ZItemDetail taskMO) {
			return taskMO.getData2();
		}
		/**
		 * Sync id of an item's sensor row: "vm-5" becomes "vm-5-sensor".
		 */
		public static String getSensorServerId(String vmSyncId) {
			return vmSyncId+"-sensor";
		}
	}

	/**
	 * Detail-table row for a VM's configuration, holding CPU and memory share level names in data1
	 * and data2.
	 */
	public static class ZVMConfig extends ZItemDetail {
		public static final String _SYNC_ID = "syncId";
		public static final String _TIME_SYNC = "timeSync";
		public static final String _ITEM_ID = "itemId";
		public static final String _CPU_LEVEL = "data1";
		public static final String _MEMORY_LEVEL = "data2";
		public static final String _NAME = "fullName";
		public static final String _INFO = "info";
		public static final String _FLAGS = "flags";
		public static final String _TYPE = "type";
		public static final String _TYPE_NAME = "typeName";

		public static final Uri CONTENT_URI = ZItemDetail.CONTENT_URI;

		public ZVMConfig() {
			super();
		}
		/**
		 * Accepts any ZItemDetail, so a plain detail loaded from the table can be viewed as a
		 * configuration.
		 */
		public ZVMConfig(ZItemDetail item) {
			super(item);
		}
		public static ZVMConfig restoreZVMConfigWithId(Context context, long id) {
			return restoreWithId(context, ZVMConfig.class, CONTENT_URI, id);
		}

		public String getCPULevelName() {
			return getData1();
		}
		/**
		 * Maps the stored name through ShareLevel.find; a missing or unrecognised name becomes
		 * NORMAL.
		 */
		public ShareLevel getCPULevel() {
			return ShareLevel.find(getCPULevelName());
		}
		public String getMemoryLevelName() {
			return getData2();
		}
		public ShareLevel getMemoryLevel() {
			return ShareLevel.find(getMemoryLevelName());
		}
	}

	/**
	 * Share levels stored by name in the configuration row's data columns.
	 */
	public enum ShareLevel {
		NORMAL, LOW, HIGH, CUSTOM;

		// Falls back to NORMAL for unknown names
		public static ShareLevel find(String name) {
			return EnumHelper.valueOf(ShareLevel.class, name, NORMAL);
		}
	}

	/**
	 * Task or event row for an item, with progress, start and completion times, user, error text
	 * and state.
	 */
	public static class ZTaskEvent extends VIMClientContract implements ZTaskEventColumns {

		/**
		 * Values of the state column; hasError compares with _STATE_ERROR ignoring case.
		 */
		public static final String _STATE_SUCCESS = "success";
		public static final String _STATE_ERROR = "error";
		public static final String _STATE_RUNNING = "running";
		public static final String _STATE_QUEUED = "queued";

		public static final String TABLE_NAME = "TaskEvents";

		/**
		 * Task and event URI built by appending ztaskevent to the provider root.
		 */
		public static final Uri CONTENT_URI = Uri.parse(VIMClientContract.CONTENT_URI + "/ztaskevent");

		/**
		 * String constant with the value OnceTaskScheduler.
		 */
		public static final String _STASK_ONETIME = "OnceTaskScheduler";

		/**
		 * Cursor positions read by restore, 0 to 15; they must match the provider's column order
		 * for the task events table.
		 */
		public static final int CONTENT_ID_COLUMN = 0;
		public static final int CONTENT_SYNC_ID_COLUMN = 1;
		public static final int CONTENT_TIME_SYNC_COLUMN = 2;
		public static final int CONTENT_TYPE_COLUMN = 3;
		public static final int CONTENT_ITEM_ID_COLUMN = 4;
		public static final int CONTENT_CHAIN_ID_COLUMN = 5;
		public static final int CONTENT_NAME_COLUMN = 6;
		public static final int CONTENT_INFO_COLUMN = 7;
		public static final int CONTENT_OTHER_KEY_COLUMN = 8;
		public static final int CONTENT_START_TIME_UTC_COLUMN = 9;
		public static final int CONTENT_USER_COLUMN = 10;
		public static final int CONTENT_PROGRESS_COLUMN = 11;
		public static final int CONTENT_COMPLETE_TIME_UTC_COLUMN = 12;
		public static final int CONTENT_ERROR_COLUMN = 13;
		public static final int CONTENT_STATE_COLUMN = 14;
		public static final int CONTENT_FLAGS_COLUMN = 15;

		/**
		 * Prefixed keys: "ev." plus "info" gives "ev.info", and likewise ev.user, ev.warning and
		 * ev.error.
		 */
		public static final String _EVENT_HEADER = "ev.";
		public static final String _EVENT_INFO = _EVENT_HEADER + "info";
		public static final String _EVENT_USER = _EVENT_HEADER + "user";
		public static final String _EVENT_WARNING = _EVENT_HEADER + "warning";
		public static final String _EVENT_ERROR = _EVENT_HEADER + "error";

		/* Fields */
		private String _SyncId;
		private long _TimeSync;
		private int _Type;
		private long _ItemId;
		private String _ChainId;
		private String _Name;
		private String _Info;
		private String _OtherKey;
		private long _StartTimeUTC;
		private String _User;
		public int _Flags;
		private int _Progress;
		private long _CompleteTimeUTC;
		private String _Error;
		private String _State;

		public ZTaskEvent() {
			mBaseUri = CONTENT_URI;
		}

		/**
		 * _FLAGS is put twice; ContentValues keeps one entry per key, so the second put replaces
		 * the first with the same value.
		 */
		@Override
		public ContentValues toContentValues() {
			ContentValues values = new ContentValues();
			values.put(_SYNC_ID, _SyncId);
			values.put(_TIME_SYNC, _TimeSync);
			values.put(_TYPE, _Type);
			values.put(_ITEM_ID, _ItemId);
			values.put(_CHAIN_ID, _ChainId);
			values.put(_NAME, _Name);
			values.put(_INFO, _Info);
			values.put(_OTHER_KEY, _OtherKey);
			values.put(_START_TIME_UTC, _StartTimeUTC);
			values.put(_USER, _User);
			values.put(_FLAGS, _Flags);
			values.put(_PROGRESS, _Progress);
			values.put(_COMPLETE_TIME_UTC, _CompleteTimeUTC);
			values.put(_ERROR, _Error);
			values.put(_STATE, _State);
			values.put(_FLAGS, _Flags);
			return values;
		}

		/**
		 * Reads columns 0 to 15 by position and reassigns mBaseUri for instances built by
		 * reflection.
		 */
		@Override
		public ZTaskEvent restore(Cursor cursor) {
			mBaseUri = ZTaskEvent.CONTENT_URI;
			mId = cursor.getLong(CONTENT_ID_COLUMN);
			_SyncId = cursor.getString(CONTENT_SYNC_ID_COLUMN);
			_TimeSync = cursor.getLong(CONTENT_TIME_SYNC_COLUMN);
			_Type = cursor.getInt(CONTENT_TYPE_COLUMN);
			_ItemId = cursor.getLong(CONTENT_ITEM_ID_COLUMN);
			_ChainId = cursor.getString(CONTENT_CHAIN_ID_COLUMN);
			_Name = cursor.getString(CONTENT_NAME_COLUMN);
			_Info = cursor.getString(CONTENT_INFO_COLUMN);
			_OtherKey = cursor.getString(CONTENT_OTHER_KEY_COLUMN);
			_StartTimeUTC = cursor.getLong(CONTENT_START_TIME_UTC_COLUMN);
			_User = cursor.getString(CONTENT_USER_COLUMN);
			_Progress = cursor.getInt(CONTENT_PROGRESS_COLUMN);
			_CompleteTimeUTC = cursor.getLong(CONTENT_COMPLETE_TIME_UTC_COLUMN);
			_Error = cursor.getString(CONTENT_ERROR_COLUMN);
			_State = cursor.getString(CONTENT_STATE_COLUMN);
			_Flags = cursor.getInt(CONTENT_FLAGS_COLUMN);
			return this;
		}

		public static ZTaskEvent restoreZTaskEventWithServerId(Context context, String syncId) {
			return restoreWithServerId(context, ZTaskEvent.class, CONTENT_URI, syncId);
		}

		public static ZTaskEvent restoreZTaskEventWithId(Context context, long id) {
			return restoreWithId(context, ZTaskEvent.class, CONTENT_URI, id);
		}

		public static ZTaskEvent restoreZTaskEventWithServerId(Context context, long itemId, String syncId) {
			return restoreWithServerId(context, ZTaskEvent.class, CONTENT_URI, itemId, syncId);
		}

		public int describeContents() {
			return 0;
		}

		/**
		 * Short form for logs: sync id and info text in brackets.
		 */
		@Override
		public String toString() {
			return "[" + _SyncId + ", " + _Info + "]";
		}

		public String getSyncId() {
			return _SyncId;
		}

		public void setSyncId(String _SyncId) {
			this._SyncId = _SyncId;
		}

		public long getTimeSync() {
			return _TimeSync;
		}

		public void setTimeSync(long _TimeSync) {
			this._TimeSync = _TimeSync;
		}

		public int getType() {
			return _Type;
		}

		/**
		 * Maps the stored int to MOType by ordinal, so the type column must hold an ordinal of
		 * MOType. A value outside 0 to values().length - 1 throws ArrayIndexOutOfBoundsException,
		 * and reordering MOType would change what stored rows mean.
		 */
		public MOType getMOType() {
			return MOType.values()[_Type];
		}

		public void setType(int _Type) {
			this._Type = _Type;
		}

		public long getItemId() {
			return _ItemId;
		}

		public void setItemId(long _ParentId) {
			this._ItemId = _ParentId;
		}

		public String getChainId() {
			return _ChainId;
		}

		public void setChainId(String _ChainId) {
			this._ChainId = _ChainId;
		}

		public String getName() {
			return _Name;
		}

		public void setName(String _Name) {
			this._Name = _Name;
		}

		public String getInfo() {
			return _Info;
		}

		public void setInfo(String _Info) {
			this._Info = _Info;
		}

		public String getOtherKey() {
			return _OtherKey;
		}

		public void setOtherKey(String _OtherKey) {
			this._OtherKey = _OtherKey;
		}

		public long getStartTimeUTC() {
			return _StartTimeUTC;
		}

		public void setStartTimeUTC(long _StartTimeUTC) {
			this._StartTimeUTC = _StartTimeUTC;
		}

		public String getUser() {
			return _User;
		}

		public void setUser(String _User) {
			this._User = _User;
		}

		public int getFlags() {
			return _Flags;
		}

		public void setFlags(int _Flags) {
			this._Flags = _Flags;
		}

		public int getProgress() {
			return _Progress;
		}

		public void setProgress(int _Progress) {
			this._Progress = _Progress;
		}

		public long getCompleteTimeUTC() {
			return _CompleteTimeUTC;
		}

		public void setCompleteTimeUTC(long _CompleteTimeUTC) {
			this._CompleteTimeUTC = _CompleteTimeUTC;
		}

		public String getError() {
			return _Error;
		}

		public void setError(String _Error) {
			this._Error = _Error;
		}

		public String getState() {
			return _State;
		}

		public void setState(String _State) {
			this._State = _State;
		}

		/**
		 * A task counts as failed when its state is "error" in any letter case or when
		 * StringUtil.isNull does not reject the error text. For example, state "success" with
		 * error "timeout" still returns true.
		 */
		public static boolean hasError(String state, String error) {
			return _STATE_ERROR.equalsIgnoreCase(state) || !StringUtil.isNull(error);
		}

		/**
		 * True only when the type is the ordinal of MOType.EVENT and the name is "TaskEvent"
		 * ignoring case.
		 */
		public boolean isTaskEvent() {
			return _Type == MOType.EVENT.ordinal() && "TaskEvent".equalsIgnoreCase(_Name);
		}

	}

	public interface ZTaskEventColumns {
		public static final String _ID = "_id";
		public static final String _SYNC_ID = "syncId";
		public static final String _TIME_SYNC = "timeSync";
		public static final String _TYPE = "type";
		public static final String _ITEM_ID = "itemId";
		public static final String _CHAIN_ID = "chainId";
		public static final String _NAME = "name";
		public static final String _INFO = "info";
		public static final String _OTHER_KEY = "otherKey";
		public static final String _START_TIME_UTC = "startTimeUTC";
		public static final String _USER = "user";
		public static final String _FLAGS = "flags";
		public static final String _PROGRESS = "progress";
		public static final String _COMPLETE_TIME_UTC = "completeTimeUTC";
		public static final String _ERROR = "error";
		public static final String _STATE = "state";

	}

	/**
	 * Alert definition row: name, alternate name, info, timestamps and flags, with two columns
	 * whose values are read under more than one name.
	 */
	public static class ZAlertDef extends VIMClientContract implements ZAlertDefColumns {
		public static final String TABLE_NAME = "AlertDefs";

		/**
		 * Alert definition URI built by appending zalertdef to the provider root.
		 */
		public static final Uri CONTENT_URI = Uri.parse(VIMClientContract.CONTENT_URI + "/zalertdef");

		public static final int CONTENT_ID_COLUMN = 0;
		public static final int CONTENT_SYNC_ID_COLUMN = 1;
		public static final int CONTENT_TIME_SYNC_COLUMN = 2;
		public static final int CONTENT_NAME_COLUMN = 3;
		public static final int CONTENT_INFO_COLUMN = 4;
		/**
		 * Index 5 backs two names: it is read into _ExpType, which getGenId also returns, and is
		 * exposed as CONTENT_MAPPED_ID_COLUMN. Index 6 likewise backs both exp status and email
		 * action.
		 */
		private static final int CONTENT_EXP_TYPE_COLUMN = 5;
		public static final int CONTENT_MAPPED_ID_COLUMN = CONTENT_EXP_TYPE_COLUMN;
		public static final int CONTENT_EXP_STATUS_COLUMN = 6;
		public static final int CONTENT_EMAIL_ACTION_COLUMN = CONTENT_EXP_STATUS_COLUMN;
		public static final int CONTENT_UPDATE_TIME_UTC_COLUMN = 7;
		public static final int CONTENT_USER_ID_COLUMN = 8;
		public static final int CONTENT_DETAIL_TIME_SYNC_COLUMN = 9;
		public static final int CONTENT_ALTERNATE_NAME_COLUMN = 10;
		public static final int CONTENT_FLAGS_COLUMN = 11;

		/* Fields */

		private String _SyncId;
		private long _TimeSync;
		private String _Name;
		private String _Info;
		private String _ExpType;
		private String _ExpStatus;
		private long _UpdateTimeUTC;
		private int _UserId;
		private long _DetailTimeSync;
		private String _AlternateName;
		private int _Flags;

		
		public ZAlertDef() {
			mBaseUri = CONTENT_URI;
		}

		/**
		 * Writes every field except the row id; the alternate name is included even though it sits
		 * at the last index but one.
		 */
		public ContentValues toContentValues() {
			ContentValues values = new ContentValues();
			values.put(_SYNC_ID, _SyncId);
			values.put(_TIME_SYNC, _TimeSync);
			values.put(_NAME, _Name);
			values.put(_ALTERNATE_NAME, _AlternateName);
			values.put(_INFO, _Info);
			values.put(_EXP_TYPE, _ExpType);
			values.put(_EXP_STATUS, _ExpStatus);
			values.put(_UPDATE_TIME_UTC, _UpdateTimeUTC);
			values.put(_USER_ID, _UserId);
			values.put(_DETAIL_TIME_SYNC, _DetailTimeSync);
			values.put(_FLAGS, _Flags);

			return values;
		}

		/**
		 * Reads columns 0 to 11 by position and reassigns mBaseUri for instances built by
		 * reflection.
		 */
		public ZAlertDef restore(Cursor cursor) {
			mBaseUri = ZAlertDef.CONTENT_URI;
			mId = cursor.getLong(CONTENT_ID_COLUMN);
			_SyncId = cursor.getString(CONTENT_SYNC_ID_COLUMN);
			_TimeSync = cursor.getLong(CONTENT_TIME_SYNC_COLUMN);
			_Name = cursor.getString(CONTENT_NAME_COLUMN);
			_AlternateName = cursor.getString(CONTENT_ALTERNATE_NAME_COLUMN);
			_Info = cursor.getString(CONTENT_INFO_COLUMN);
			_ExpType = cursor.getString(CONTENT_EXP_TYPE_COLUMN);
			_ExpStatus = cursor.getString(CONTENT_EXP_STATUS_COLUMN);
			_UpdateTimeUTC = cursor.getLong(CONTENT_UPDATE_TIME_UTC_COLUMN);
			_UserId = cursor.getInt(CONTENT_USER_ID_COLUMN);
			_DetailTimeSync = cursor.getLong(CONTENT_DETAIL_TIME_SYNC_COLUMN);
			_Flags = cursor.getInt(CONTENT_FLAGS_COLUMN);
			return this;
		}

		public static ZAlertDef restoreZAlertDefWithServerId(Context context, String syncId) {
			return restoreWithServerId(context, ZAlertDef.class, CONTENT_URI, syncId);
		}

		public static ZAlertDef restoreZAlertDefWithId(Context context, long id) {
			return restoreWithId(context, ZAlertDef.class, CONTENT_URI, id);
		}

		public String getSyncId() {
			return _SyncId;
		}

		public void setSyncId(String _SyncId) {
			this._SyncId = _SyncId;
		}

		public long getTimeSync() {
			return _TimeSync;
		}

		public void setTimeSync(long _TimeSync) {
			this._TimeSync = _TimeSync;
		}

		public String getName() {
			return _Name;
		}

		public void setName(String _CriticalLevelMsg) {
			this._Name = _CriticalLevelMsg;
		}

		public String getInfo() {
			return _Info;
		}

		public void setInfo(String _Info) {
			this._Info = _Info;
		}

		public long getUpdateTimeUTC() {
			return _UpdateTimeUTC;
		}

		public void setUpdateTimeUTC(long _UpdateTimeUTC) {
			this._UpdateTimeUTC = _UpdateTimeUTC;
		}

		public int getUserId() {
			return _UserId;
		}

		public void setUserId(int _UserId) {
			this._UserId = _UserId;
		}

		private long getDetailTimeSync() {
			return _DetailTimeSync;
		}

		private void setDetailTimeSync(long _DetailTimeSync) {
			this._DetailTimeSync = _DetailTimeSync;
		}
		
		public int getFlags() {
			return _Flags;
		}

		public void setFlags(int _Flags) {
			this._Flags = _Flags;
		}

		/**
		 * Another name for the detail time sync, matching the _KB_TIME_SYNC column alias.
		 */
		public long getKBTimeSync() {
			return getDetailTimeSync();
		}

		public void setKBTimeSync(long timeSync) {
			setDetailTimeSync(timeSync);
		}

		public String getExpType() {
			return _ExpType;
		}

		public void setExpType(String _GenId) {
			this._ExpType = _GenId;
		}

		/**
		 * Returns the same field as getExpType.
		 */
		public String getGenId() {
			return _ExpType;
		}

		private String getExpStatus() {
			return _ExpStatus;
		}

		private void setExpStatus(String _GenIdPrefix) {
			this._ExpStatus = _GenIdPrefix;
		}

		/**
		 * Returns the same field as getExpStatus; setEmailAction writes it.
		 */
		public String getEmailAction() {
			return _ExpStatus;
		}

		public void setEmailAction(String action) {
			this._ExpStatus = action;
		}

		/**
		 * Builds a local id from a name: lowercase it, drop every non-word character (anything but
		 * letters, digits and underscore), drop a trailing "alarm", then prefix "alarm-". Example:
		 * "CPU Usage Alarm" becomes "cpu usage alarm", then "cpuusagealarm", then "cpuusage",
		 * giving "alarm-cpuusage". name must be non-null, and lowercasing follows the default
		 * locale.
		 */
		public static String tempServerId(String name) {
			String empty = new String();
			String alertDefId = "alarm-" + name.toLowerCase().replaceAll("[^\\w]", empty).replaceAll("alarm\\z", empty);
			return alertDefId;
		}

		public String getAlternateName() {
			return _AlternateName;
		}

		public void setAlternateName(String _AlertnateName) {
			this._AlternateName = _AlertnateName;
		}

		/**
		 * Alternate name when StringUtil.isNull does not reject it, otherwise the plain name.
		 */
		public String getSearchTerm() {
			return StringUtil.isNull(_AlternateName) ? _Name : _AlternateName;
		}

		/**
		 * Uses the same test as getSearchTerm: 1 means the plain name is used, 0 means the
		 * alternate name is.
		 */
		public int getSource() {
			return StringUtil.isNull(_AlternateName) ? 1 : 0;
		}

	}

	/**
	 * Column names ZAlertDef uses; _MAPPED_ID, _EMAIL_ACTION and _KB_TIME_SYNC are aliases for the
	 * same columns as the names they are set from.
	 */
	public interface ZAlertDefColumns {
		public static final String _ID = "_id";

		public static final String _SYNC_ID = "syncId";
		public static final String _TIME_SYNC = "timeSync";
		public static final String _NAME = "name";
		public static final String _ALTERNATE_NAME = "alternateName";
		public static final String _INFO = "info";
		public static final String _EXP_TYPE = "expType";
		public static final String _MAPPED_ID = _EXP_TYPE;
		public static final String _EXP_STATUS = "expStatus";
		public static final String _EMAIL_ACTION = _EXP_STATUS;
		public static final String _UPDATE_TIME_UTC = "updateTimeUTC";
		public static final String _USER_ID = "userId";
		public static final String _DETAIL_TIME_SYNC = "detailTimeSync";
		public static final String _KB_TIME_SYNC = _DETAIL_TIME_SYNC;
		public static final String _FLAGS = "flags";
	}

	/**
	 * Alert raised on one item and linked to its definition by definition sync id and id. The
	 * fields are public as well as having accessors.
	 */
	public static class ZAlert extends VIMClientContract implements ZAlertColumns {
		public static final String TABLE_NAME = "Alerts";

		/**
		 * Alert URI built by appending zalert to the provider root.
		 */
		public static final Uri CONTENT_URI = Uri.parse(VIMClientContract.CONTENT_URI + "/zalert");

	    /**
	     * Bit 0 of _Flags, tested by isRead and set by setRead.
	     */
	    public static final int _FLAG_READ = 0x1;

		/**
		 * Cursor positions read by restore. Columns 0 to 13 are the alert's own; 14 to 20 carry
		 * the definition id, name, alternate name, info, update time, user id and detail time
		 * sync.
		 */
		public static final int CONTENT_ID_COLUMN = 0;
		public static final int CONTENT_SYNC_ID_COLUMN = 1;
		public static final int CONTENT_TIME_SYNC_COLUMN = 2;
		public static final int CONTENT_ITEM_ID_COLUMN = 3;
		public static final int CONTENT_ALERT_DEF_SYNC_ID_COLUMN = 4;
		public static final int CONTENT_ALERT_LEVEL_COLUMN = 5;
		public static final int CONTENT_ALERT_STATUS_NAME_COLUMN = 6;
		public static final int CONTENT_START_TIME_UTC_COLUMN = 7;
		public static final int CONTENT_CONTROL_STATE_COLUMN = 8;
		public static final int CONTENT_ACKED_COLUMN = 9;
		public static final int CONTENT_ACKED_USER_COLUMN = 10;
		public static final int CONTENT_ACKED_TIME_COLUMN = 11;
		public static final int CONTENT_FLAGS_COLUMN = 12;
		public static final int CONTENT_MO_SYNC_ID_COLUMN = 13;
		public static final int CONTENT_ALERT_DEF_ID_COLUMN = 14;
		public static final int CONTENT_NAME_COLUMN = 15;
		public static final int CONTENT_ALTERNATE_NAME_COLUMN = 16;
		public static final int CONTENT_INFO_COLUMN = 17;
		public static final int CONTENT_UPDATE_TIME_UTC_COLUMN = 18;
		public static final int CONTENT_USER_ID_COLUMN = 19;
		public static final int CONTENT_DETAIL_TIME_SYNC_COLUMN = 20;

		/* Fields */

		public String _SyncId;
		public long _TimeSync;
		public long _ItemId;
		public String _MOSyncId;
		public String _AlertDefSyncId;
		public long _AlertDefId;
		public int _AlertLevel;
		public String _AlertStatusName;
		public long _StartTimeUTC;
		public int _ControlState;
		public boolean _Acked;
		public String _AckedUser;
		public long _AckedTime;
		public int _Flags;
		public String _Name;
		public String _AlternateName;
		public String _Info;
		public long _UpdateTimeUTC;
		public int _UserId;
		public long _DetailTimeSync;

		/**
		 * Sets the alerts URI and starts _ItemId at _NO_ITEM (-1) instead of 0, so an alert not
		 * yet tied to an item carries the sentinel.
		 */
		public ZAlert() {
			mBaseUri = CONTENT_URI;
			_ItemId = _NO_ITEM;
		}

		/**
		 * Writes only the alert's own columns. The definition id, name, alternate name, info,
		 * update time, user id and detail time sync that restore reads are not included.
		 */
		public ContentValues toContentValues() {
			ContentValues values = new ContentValues();
			values.put(_SYNC_ID, _SyncId);
			values.put(_TIME_SYNC, _TimeSync);
			values.put(_ITEM_ID, _ItemId);
			values.put(_MO_SYNC_ID, _MOSyncId);
			values.put(_ALERT_DEF_SYNC_ID, _AlertDefSyncId);
			values.put(_ALERT_LEVEL, _AlertLevel);
			values.put(_ALERT_STATUS_NAME, _AlertStatusName);
			values.put(_START_TIME_UTC, _StartTimeUTC);
			values.put(_CONTROL_STATE, _ControlState);
			// Stored as a Boolean value; restore reads the column back as an int and treats any
			// value above 0 as true.
			values.put(_ACKED, _Acked);
			values.put(_ACKED_USER, _AckedUser);
			values.put(_ACKED_TIME, _AckedTime);
			values.put(_FLAGS, _Flags);

			return values;
		}

		/**
		 * Reads columns 0 to 20 by position and reassigns mBaseUri for instances built by
		 * reflection.
		 */
		public ZAlert restore(Cursor cursor) {
			mBaseUri = ZAlert.CONTENT_URI;
			mId = cursor.getLong(CONTENT_ID_COLUMN);
			_SyncId = cursor.getString(CONTENT_SYNC_ID_COLUMN);
			_TimeSync = cursor.getLong(CONTENT_TIME_SYNC_COLUMN);
			_ItemId = cursor.getLong(CONTENT_ITEM_ID_COLUMN);
			_MOSyncId = cursor.getString(CONTENT_MO_SYNC_ID_COLUMN);
			_AlertDefSyncId = cursor.getString(CONTENT_ALERT_DEF_SYNC_ID_COLUMN);
			_AlertLevel = cursor.getInt(CONTENT_ALERT_LEVEL_COLUMN);
			_AlertStatusName = cursor.getString(CONTENT_ALERT_STATUS_NAME_COLUMN);
			_StartTimeUTC = cursor.getLong(CONTENT_START_TIME_UTC_COLUMN);
			_ControlState = cursor.getInt(CONTENT_CONTROL_STATE_COLUMN);
			// Any stored value above 0 means acked; 0 and negatives mean not acked.
			_Acked = cursor.getInt(CONTENT_ACKED_COLUMN) > 0;
			_AckedUser = cursor.getString(CONTENT_ACKED_USER_COLUMN);
			_AckedTime = cursor.getLong(CONTENT_ACKED_TIME_COLUMN);
			_Flags = cursor.getInt(CONTENT_FLAGS_COLUMN);
			// Read with getInt and widened to long, so the definition id must fit in an int.
			_AlertDefId = cursor.getInt(CONTENT_ALERT_DEF_ID_COLUMN);
			_Name = cursor.getString(CONTENT_NAME_COLUMN);
			_AlternateName = cursor.getString(CONTENT_ALTERNATE_NAME_COLUMN);
			_Info = cursor.getString(CONTENT_INFO_COLUMN);
			_UpdateTimeUTC = cursor.getLong(CONTENT_UPDATE_TIME_UTC_COLUMN);
			_UserId = cursor.getInt(CONTENT_USER_ID_COLUMN);
			_DetailTimeSync = cursor.getLong(CONTENT_DETAIL_TIME_SYNC_COLUMN);

			return this;
		}

		/**
		 * Resolves through the base class's syncId lookup on the alert URI and then loads by row
		 * id.
		 */
		public static ZAlert restoreZAlertWithServerId(Context context, String syncId) {
			return restoreWithServerId(context, ZAlert.class, CONTENT_URI, syncId);
		}

		public static ZAlert restoreZAlertWithId(Context context, long id) {
			return restoreWithId(context, ZAlert.class, CONTENT_URI, id);
		}

		public int describeContents() {
			return 0;
		}

		@Override
		public String toString() {
			// Short form for logs: sync id and info text in brackets.
			return "[" + _SyncId + ", " + _Info + "]";
		}

		public String getSyncId() {
			return _SyncId;
		}

		public void setSyncId(String _SyncId) {
			this._SyncId = _SyncId;
		}

		public long getTimeSync() {
			return _TimeSync;
		}

		public void setTimeSync(long _TimeSync) {
			this._TimeSync = _TimeSync;
		}

		public long getAlertDefId() {
			return _AlertDefId;
		}

		public void setAlertDefId(long _AlertDefId) {
			this._AlertDefId = _AlertDefId;
		}

		public int getAlertLevel() {
			return _AlertLevel;
		}

		public void setAlertLevel(int alertLevel) {
			_AlertLevel = alertLevel;
		}

		public String getAlertStatusName() {
			return _AlertStatusName;
		}

		public void setAlertStatusName(String alertStatus) {
			_AlertStatusName = alertStatus;
		}

		public int getControlState() {
			return _ControlState;
		}

		public void setControlState(int controlState) {
			_ControlState = controlState;
		}

		public String getName() {
			return _Name;
		}

		public void setName(String name) {
			_Name = name;
		}

		public String getInfo() {
			return _Info;
		}

		public void setInfo(String _Info) {
			this._Info = _Info;
		}

		public long getStartTimeUTC() {
			return _StartTimeUTC;
		}

		public void setStartTimeUTC(long _StartTimeUTC) {
			this._StartTimeUTC = _StartTimeUTC;
		}

		public long getUpdateTimeUTC() {
			return _UpdateTimeUTC;
		}

		public void setUpdateTimeUTC(long _UpdateTimeUTC) {
			this._UpdateTimeUTC = _UpdateTimeUTC;
		}

		public int getUserId() {
			return _UserId;
		}

		public void setUserId(int _UserId) {
			this._UserId = _UserId;
		}

		public long getDetailTimeSync() {
			return _DetailTimeSync;
		}

		public long getItemId() {
			return _ItemId;
		}

		public void setItemId(long _ParentId) {
			this._ItemId = _ParentId;
		}

		public int getFlags() {
			return _Flags;
		}

		public void setFlags(int _Flags) {
			this._Flags = _Flags;
		}
		
	    /**
	     * True when bit 0 of _Flags is set.
	     */
	    public boolean isRead() {
	    	return (_Flags & _FLAG_READ) != 0;
	    }
	    
	    /**
	     * Only ever sets the read bit; this class offers no way to clear it other than setFlags.
	     */
	    public void setRead() {
	    	_Flags = _Flags|_FLAG_READ;
	    }
		
		/**
		 * Another name for the detail time sync read at index 20.
		 */
		public long getKBTimeSync() {
			return getDetailTimeSync();
		}

		public String getAlertDefSyncId() {
			return _AlertDefSyncId;
		}

		public void setAlertDefSyncId(String _AlertDefSyncId) {
			this._AlertDefSyncId = _AlertDefSyncId;
		}

		public boolean isAcked() {
			return _Acked;
		}

		public void setAcked(boolean _Acked) {
			this._Acked = _Acked;
		}

		public String getAckedUser() {
			return _AckedUser;
		}

		public void setAckedUser(String _AckedUser) {
			this._AckedUser = _AckedUser;
		}

		public long getAckedTime() {
			return _AckedTime;
		}

		public void setAckedTime(long _AckedTime) {
			this._AckedTime = _AckedTime;
		}
		
		public String getMOSyncId() {
			return _MOSyncId;
		}

		public void setMOSyncId(String _ItemSyncId) {
			this._MOSyncId = _ItemSyncId;
		}

		public String getAlternateName() {
			return _AlternateName;
		}

		public void setAlternateName(String _AlertnateName) {
			this._AlternateName = _AlertnateName;
		}

	}

	/**
	 * Column names ZAlert uses. _ITEM_NAME and _FLAG_VIP are names only; ZAlert neither writes nor
	 * reads them.
	 */
	public interface ZAlertColumns {
		public static final String _ID = "_id";

		public static final String _SYNC_ID = "syncId";
		public static final String _TIME_SYNC = "timeSync";
		public static final String _ITEM_ID = "itemId";
		public static final String _ITEM_NAME = "itemName";
		public static final String _MO_SYNC_ID = "moSyncId";
		public static final String _ALERT_DEF_SYNC_ID = "alertDefSyncId";
		public static final String _ALERT_LEVEL = "alertLevel";
		public static final String _ALERT_DEF_ID = "alertDefId";
		public static final String _ALERT_STATUS_NAME = "alertStatusName";
		public static final String _START_TIME_UTC = "startTimeUTC";
		public static final String _CONTROL_STATE = "controlState";
		public static final String _ACKED = "acked";
		public static final String _ACKED_USER = "ackedUser";
		public static final String _ACKED_TIME = "ackedTime";
		public static final String _FLAGS = "flags";
		public static final String _FLAG_VIP = "flagVIP";
		public static final String _NAME = "name";
		public static final String _INFO = "info";
		public static final String _UPDATE_TIME_UTC = "updateTimeUTC";
		public static final String _USER_ID = "userId";
		public static final String _DETAIL_TIME_SYNC = "detailTimeSync";
		/**
		 * Alias that refers to the same column as _DETAIL_TIME_SYNC.
		 */
		public static final String _KB_TIME_SYNC = _DETAIL_TIME_SYNC;
	}

	/**
	 * Constants representing special extras associated with returned alert
	 * article cursors
	 */
	public static final class ZAlertArticleCounts {

		/**
		 * Keys for extras attached to alert article cursors.
		 */
		public static final String ALERT_ARTICLE_INDEX_EXTRAS = "alert_article_index_extras";

		public static final String EXTRA_ALERT_ARTICLE_INDEX_ALERTDEF_IDS = "alert_article_index_alertdef_ids";

		public static final String EXTRA_ALERT_ARTICLE_INDEX_COUNTS = "alert_article_index_counts";

	}

	/**
	 * Link row between an alert definition and a knowledge base article. It carries its own flags,
	 * quote and source, plus article fields that restore reads from columns after index 7.
	 */
	public static class ZAlertArticle extends VIMClientContract implements ZAlertArticleColumns {
		public static final String TABLE_NAME = "AlertArticles";
		/**
		 * Alert article URI built by appending zalertarticle to the provider root.
		 */
		public static final Uri CONTENT_URI = Uri.parse(VIMClientContract.CONTENT_URI + "/zalertarticle");
		
		/**
		 * Value for the source column.
		 */
		public static final int _SOURCE_KB = 1;

		// specific mask for the flag data column
		public static final int _FLAG_MASK = 0x000000ff;
		
		// mask for mapped field of the flag data column
		public static final int _FLAG_MAPPED = 0x00000001;
		/**
		 * Each mask equals its flag, so testing with either gives the same answer: flags 3 has
		 * both mapped (1) and marked (2) set.
		 */
		public static final int _FLAG_MAPPED_MASK = 0x00000001;

		// mask for "bookmarked" field of the flag data column
		public static final int _FLAG_MARKED = 0x00000002;
		public static final int _FLAG_MARKED_MASK = 0x00000002;

		// any value
		public static final int _FLAG_ANY = -1;

		/**
		 * Cursor positions read by restore, 0 to 16; they must match the provider's column order
		 * for the alert article table.
		 */
		public static final int CONTENT_ID_COLUMN = 0;
		public static final int CONTENT_KB_SYNC_ID_COLUMN = 1;
		public static final int CONTENT_TIME_SYNC_COLUMN = 2;
		public static final int CONTENT_ALERT_DEF_ID_COLUMN = 3;
		public static final int CONTENT_ALERT_DEF_SYNC_ID_COLUMN = 4;
		public static final int CONTENT_QUOTE_COLUMN = 5;
		public static final int CONTENT_SOURCE_COLUMN = 6;
		public static final int CONTENT_FLAGS_COLUMN = 7;
		public static final int CONTENT_NAME_COLUMN = 8;
		public static final int CONTENT_INFO_COLUMN = 9;
		public static final int CONTENT_CONTENT_URI_COLUMN = 10;
		public static final int CONTENT_RATING_COLUMN = 11;
		public static final int CONTENT_TIME_MODIFIED_COLUMN = 12;
		public static final int CONTENT_DATA_COLUMN = 13;
		public static final int CONTENT_MARK_COUNT_COLUMN = 14;
		public static final int CONTENT_KB_ID_COLUMN = 15;
		public static final int CONTENT_KB_FLAGS_COLUMN = 16;

		/* Fields */

		private String _KBSyncId;
		private long _TimeSync;
		private long _AlertDefId;
		private String _AlertDefSyncId;
		private String _Quote;
		private int _Flags;
		private String _Name;
		private String _Info;
		private String _ContentUri;
		private int _Rating;
		private long _TimeModified;
		private byte[] _Data;
		private int _MarkCount;
		private long _KBId;
		private int _KBFlags;
		private int _Source;

		/**
		 * Sets the alert article URI so save and getUri work on a new link.
		 */
		public ZAlertArticle() {
			mBaseUri = CONTENT_URI;
		}

		public static ZAlertArticle restoreZAlertArticleWithId(Context context, long id) {
			return restoreWithId(context, ZAlertArticle.class, CONTENT_URI, id);
		}

		/**
		 * Writes only the link's own columns: article and definition keys, time sync, flags, quote
		 * and source. The article's name, info, content URI, rating, data, mark count, id and
		 * flags that restore reads are not written.
		 */
		public ContentValues toContentValues() {
			ContentValues values = new ContentValues();
			values.put(_KB_SYNC_ID, _KBSyncId);
			values.put(_TIME_SYNC, _TimeSync);
			values.put(_ALERT_DEF_ID, _AlertDefId);
			values.put(_ALERT_DEF_SYNC_ID, _AlertDefSyncId);
			values.put(_FLAGS, _Flags);
			values.put(_QUOTE, _Quote);
			values.put(_SOURCE, _Source);

			return values;
		}

		/**
		 * Reads columns 0 to 16 by position and reassigns mBaseUri for instances built by
		 * reflection; the data column is read as a blob.
		 */
		public ZAlertArticle restore(Cursor cursor) {
			mBaseUri = ZAlertArticle.CONTENT_URI;
			mId = cursor.getLong(CONTENT_ID_COLUMN);
			_KBSyncId = cursor.getString(CONTENT_KB_SYNC_ID_COLUMN);
			_TimeSync = cursor.getLong(CONTENT_TIME_SYNC_COLUMN);
			_AlertDefId = cursor.getLong(CONTENT_ALERT_DEF_ID_COLUMN);
			_AlertDefSyncId = cursor.getString(CONTENT_ALERT_DEF_SYNC_ID_COLUMN);
			_Source = cursor.getInt(CONTENT_SOURCE_COLUMN);
			_Flags = cursor.getInt(CONTENT_FLAGS_COLUMN);
			_Name = cursor.getString(CONTENT_NAME_COLUMN);
			_Info = cursor.getString(CONTENT_INFO_COLUMN);
			_Quote = cursor.getString(CONTENT_QUOTE_COLUMN);
			_ContentUri = cursor.getString(CONTENT_CONTENT_URI_COLUMN);
			_Rating = cursor.getInt(CONTENT_RATING_COLUMN);
			_TimeModified = cursor.getLong(CONTENT_TIME_MODIFIED_COLUMN);
			_Data = cursor.getBlob(CONTENT_DATA_COLUMN);
			_MarkCount = cursor.getInt(CONTENT_MARK_COUNT_COLUMN);
			_KBId = cursor.getLong(CONTENT_KB_ID_COLUMN);
			_KBFlags = cursor.getInt(CONTENT_KB_FLAGS_COLUMN);

			return this;
		}

		/**
		 * Returns the row ID of this article.
		 * 
		 * @return A row ID
		 */
		public long getRowId() {
			return mId;
		}

		/**
		 * Returns the ID of the corresponding knowledge base article.
		 * 
		 * @return A SyncId
		 */
		public String getKBSyncId() {
			return _KBSyncId;
		}

		public long getTimeSync() {
			return _TimeSync;
		}

		public void setTimeSync(long _TimeSync) {
			this._TimeSync = _TimeSync;
		}

		public String getName() {
			return _Name;
		}

		public void setName(String _Name) {
			this._Name = _Name;
		}

		public int getFlags() {
			return _Flags;
		}

		public void setFlags(int _Flags) {
			this._Flags = _Flags;
		}
		
	    
		/**
		 * Return true if the marked flag is set
		 * @return marked
		 */
	    public boolean isMarked() {
	    	// True when bit 1 of _Flags is set, whatever bit 0 holds.
	    	return (_Flags & _FLAG_MARKED) != 0;
	    }
	    
		/**
		 * Set the marked flag
		 */
	    public void setMarked(boolean marked) {
	    	// Changes only bit 1. Example: flags 1 (mapped) with setMarked(true) gives 3, and
	    	// setMarked(false) brings it back to 1.
	    	if(marked) {
	    		_Flags |= _FLAG_MARKED;
	    	} else {
	    		_Flags &= ~_FLAG_MARKED;
	    	}
	    }
	    
		/**
		 * Return true if the mapped flag is set
		 * @return mapped
		 */
	    public boolean isMapped() {
	    	return (_Flags & _FLAG_MAPPED) != 0;
	    }
	    
		/**
		 * Set the mapped flag
		 */
	    public void setMapped(boolean mapped) {
	    	// Changes only bit 0, leaving the marked bit as it is.
	    	if(mapped) {
	    		_Flags |= _FLAG_MAPPED;
	    	} else {
	    		_Flags &= ~_FLAG_MAPPED;
	    	}
	    }
	    
	    /**
	     * Return true if the flag data column has the marked flag set
	     */
	    public static boolean isFlagsMarked(int flags) {
	    	// Static form for callers holding a raw flags value from a cursor rather than a model.
	    	return (flags & _FLAG_MARKED) != 0;
	    }
	    
	    /**
	     * Return true if the flag data column has the mapped flag set
	     */
	    public static boolean isFlagsMapped(int flags) {
	    	return (flags & _FLAG_MAPPED) != 0;
	    }
	    
		public String getInfo() {
			return _Info;
		}

		public void setInfo(String _Info) {
			this._Info = _Info;
		}

		public String getContentUri() {
			return _ContentUri;
		}

		public void setContentUri(String _ContentUri) {
			this._ContentUri = _ContentUri;
		}

		public int getRating() {
			return _Rating;
		}

		public void setRating(int _Rating) {
			this._Rating = _Rating;
		}

		/**
		 * Returns the article's modification time.
		 * 
		 * @return A time modified
		 */
		public long getTimeModified() {
			return _TimeModified;
		}

		public void setTimeModified(long _TimeModified) {
			this._TimeModified = _TimeModified;
		}

		/**
		 * Returns the raw data for this article.
		 * 
		 * @return a byte representation of the full article
		 */
		public byte[] getData() {
			return _Data;
		}

		public void setData(byte[] _Data) {
			this._Data = _Data;
		}

		public long getAlertDefId() {
			return _AlertDefId;
		}

		public void setAlertDefId(long _AlertId) {
			this._AlertDefId = _AlertId;
		}

		/**
		 * Decodes the bytes with the platform's default charset; a null blob gives an empty string
		 * rather than null.
		 */
		public String getFullContent() {
			return _Data == null ? new String() : new String(_Data);
		}

		public long getKBId() {
			return _KBId;
		}

		public void setKBId(long _KBId) {
			this._KBId = _KBId;
		}

		public String getQuote() {
			return _Quote;
		}

		public void setQuote(String _Quote) {
			this._Quote = _Quote;
		}

		public int getMarkCount() {
			return _MarkCount;
		}

		public void setMarkCount(int _MarkCount) {
			this._MarkCount = _MarkCount;
		}

		public int getKBFlags() {
			return _KBFlags;
		}

		public void setKBFlags(int _KBFlags) {
			this._KBFlags = _KBFlags;
		}

		public String getAlertDefSyncId() {
			return _AlertDefSyncId;
		}

		public void setAlertDefSyncId(String _AlertDefSyncId) {
			this._AlertDefSyncId = _AlertDefSyncId;
		}

		public void setKBSyncId(String _KBSyncId) {
			this._KBSyncId = _KBSyncId;
		}

		/**
		 * True when the article's sync id and content URI are the same string. _KBSyncId must be
		 * non-null, because it is the object equals is called on.
		 */
		public boolean isWebArticle() {
			return _KBSyncId.equals(_ContentUri);
		}

		public int getSource() {
			return _Source;
		}

		public void setSource(int _Source) {
			this._Source = _Source;
		}

	}

	/**
	 * Columns from the ZAlertArticle table. See {@link ZAlertArticle}
	 */
	public interface ZAlertArticleColumns {

		/**
		 * Row id column of the alert article table.
		 */
		public static final String _ID = "_id";

		/**
		 * The foreign key from the ZKBArticle table
		 */
		public static final String _KB_SYNC_ID = "kbSyncId";

		public static final String _TIME_SYNC = "timeSync";

		/**
		 * The foreign key from the ZAlertDef table
		 */
		public static final String _ALERT_DEF_ID = "alertDefId";

		/**
		 * The foreign key from the ZAlertDef table
		 */
		public static final String _ALERT_DEF_SYNC_ID = "alertDefSyncId";

		/**
		 * Instead of having multiple bit fields for different boolean flags, a
		 * single 32-bit field is used
		 */
		public static final String _FLAGS = "flags";

		/**
		 * A possible quote
		 */
		public static final String _QUOTE = "quote";

		/**
		 * The source of the article
		 */
		public static final String _SOURCE = "source";

		public static final String _NAME = "name";

		public static final String _INFO = "info";

		/**
		 * A possible URI associated with this knowledgebase article
		 */
		public static final String _CONTENT_URI = "contentUri";

		public static final String _RATING = "rating";

		public static final String _TIME_MODIFIED = "timeModified";

		/**
		 * The raw data in the form of a byte array
		 */
		public static final String _DATA = "data";

		/**
		 * The number of times this article has been marked
		 */
		public static final String _MARK_COUNT = "markCount";

		/**
		 * An integer equalling whether or not this subArticle is mapped to an
		 * alert
		 */
		public static final String _MAPPED = "mapped";

		/**
		 * An integer equalling whether or not this subArticle is
		 * bookmark/marked
		 */
		public static final String _MARKED = "marked";

		/**
		 * The foreign key from the ZKBArticle table
		 */
		public static final String _KB_ID = "kbId";

		public static final String _KB_FLAGS = "kbFlags";
	}

	/**
	 * Knowledge base article row with name, info, content URI, rating, modification time, raw
	 * content bytes, mark count and flags.
	 */
	public static class ZKBArticle extends VIMClientContract implements ZKBArticleColumns {
		public static final String TABLE_NAME = "KBArticles";

		/**
		 * Uses the authority written out in full rather than built from the base CONTENT_URI.
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://com.vmware.beacon.provider/zkbarticle");

		/**
		 * Cursor positions read by restore, 0 to 10; they must match the provider's column order
		 * for the articles table.
		 */
		public static final int CONTENT_ID_COLUMN = 0;
		public static final int CONTENT_SYNC_ID_COLUMN = 1;
		public static final int CONTENT_TIME_SYNC_COLUMN = 2;
		public static final int CONTENT_NAME_COLUMN = 3;
		public static final int CONTENT_INFO_COLUMN = 4;
		public static final int CONTENT_CONTENT_URI_COLUMN = 5;
		public static final int CONTENT_RATING_COLUMN = 6;
		public static final int CONTENT_TIME_MODIFIED_COLUMN = 7;
		public static final int CONTENT_DATA_COLUMN = 8;
		public static final int CONTENT_MARK_COUNT_COLUMN = 9;
		public static final int CONTENT_FLAGS_COLUMN = 10;

		/* Fields */

		private String _SyncId;
		private long _TimeSync;
		private String _Name;
		private String _Info;
		private String _ContentUri;
		private int _Rating;
		private long _TimeModified;
		private byte[] _Data;
		private int _MarkCount;
		private int _Flags;

		public ZKBArticle() {
			mBaseUri = CONTENT_URI;
		}

		public static ZKBArticle restoreZKBArticleWithId(Context context, long id) {
			return restoreWithId(context, ZKBArticle.class, CONTENT_URI, id);
		}

		/**
		 * Resolves through the base class's syncId lookup on the articles URI and then loads by
		 * row id.
		 */
		public static ZKBArticle restoreZKBArticleWithServerId(Context context, String syncId) {
			return restoreWithServerId(context, ZKBArticle.class, CONTENT_URI, syncId);
		}

		/**
		 * Writes every field except the row id, including the raw data bytes, so every save or
		 * full-values update sends the whole article body.
		 */
		public ContentValues toContentValues() {
			ContentValues values = new ContentValues();
			values.put(_SYNC_ID, _SyncId);
			values.put(_TIME_SYNC, _TimeSync);
			values.put(_NAME, _Name);
			values.put(_INFO, _Info);
			values.put(_CONTENT_URI, _ContentUri);
			values.put(_RATING, _Rating);
			values.put(_TIME_MODIFIED, _TimeModified);
			values.put(_DATA, _Data);
			values.put(_MARK_COUNT, _MarkCount);
			values.put(_FLAGS, _Flags);

			return values;
		}

		/**
		 * Reads columns 0 to 10 by position and reassigns mBaseUri for instances built by
		 * reflection.
		 */
		public ZKBArticle restore(Cursor cursor) {
			mBaseUri = ZKBArticle.CONTENT_URI;
			mId = cursor.getLong(CONTENT_ID_COLUMN);
			_SyncId = cursor.getString(CONTENT_SYNC_ID_COLUMN);
			_TimeSync = cursor.getLong(CONTENT_TIME_SYNC_COLUMN);
			_Name = cursor.getString(CONTENT_NAME_COLUMN);
			_Info = cursor.getString(CONTENT_INFO_COLUMN);
			_ContentUri = cursor.getString(CONTENT_CONTENT_URI_COLUMN);
			_Rating = cursor.getInt(CONTENT_RATING_COLUMN);
			_TimeModified = cursor.getLong(CONTENT_TIME_MODIFIED_COLUMN);
			_Data = cursor.getBlob(CONTENT_DATA_COLUMN);
			_MarkCount = cursor.getInt(CONTENT_MARK_COUNT_COLUMN);
			_Flags = cursor.getInt(CONTENT_FLAGS_COLUMN);

			return this;
		}

		public long getRowId() {
			return mId;
		}

		public String getSyncId() {
			return _SyncId;
		}

		public void setSyncId(String syncId) {
			_SyncId = syncId;
		}

		public long getTimeSync() {
			return _TimeSync;
		}

		public void setTimeSync(long _TimeSync) {
			this._TimeSync = _TimeSync;
		}

		public String getName() {
			return _Name;
		}

		public void setName(String _Name) {
			this._Name = _Name;
		}

		public String getInfo() {
			return _Info;
		}

		public void setInfo(String _Info) {
			this._Info = _Info;
		}

		public String getContentUri() {
			return _ContentUri;
		}

		public void setContentUri(String _ContentUri) {
			this._ContentUri = _ContentUri;
		}

		public int getRating() {
			return _Rating;
		}

		public void setRating(int _Rating) {
			this._Rating = _Rating;
		}

		public long getTimeModified() {
			return _TimeModified;
		}

		public void setTimeModified(long _TimeModified) {
			this._TimeModified = _TimeModified;
		}

		public byte[] getData() {
			return _Data;
		}

		public void setData(byte[] _Data) {
			this._Data = _Data;
		}

		/**
		 * Decodes the bytes with the platform's default charset; a null blob gives an empty
		 * string.
		 */
		public String getFullContent() {
			return _Data == null ? new String() : new String(_Data);
		}

		public int getMarkCount() {
			return _MarkCount;
		}

		public void setMarkCount(int _MarkCount) {
			this._MarkCount = _MarkCount;
		}

		public int getFlags() {
			return _Flags;
		}

		public void setFlags(int _Flags) {
			this._Flags = _Flags;
		}

		/**
		 * Treats a URI as web content unless it contains "plainview=true". A null URI also counts
		 * as web, and a URI ending in "?plainview=true" does not.
		 */
		public static boolean isWebArticle(String uri) {
			return uri == null || !uri.contains("plainview=true");
		}
	}

	/**
	 * Columns from the ZKBArticle table. See {@link ZKBArticle}.
	 */
	public interface ZKBArticleColumns {
		/**
		 * Row id column of the articles table.
		 */
		public static final String _ID = "_id";

		public static final String _SYNC_ID = "syncId";
		public static final String _TIME_SYNC = "timeSync";
		public static final String _FLAGS = "flags";

		/**
		 * The title of the article
		 */
		public static final String _NAME = "name";

		public static final String _INFO = "info";

		/**
		 * A possible URI associated with this knowledgebase article
		 */
		public static final String _CONTENT_URI = "contentUri";

		public static final String _RATING = "rating";

		/**
		 * The time when this article was created/modified
		 */
		public static final String _TIME_MODIFIED = "timeModified";

		/**
		 * The raw data in the form of a byte array
		 */
		public static final String _DATA = "data";

		/**
		 * The number of times this article has been marked
		 */
		public static final String _MARK_COUNT = "markCount";
	}

	/**
	 * Detail-table row for a VM snapshot: start time in data1, parent sync id in data2, another id
	 * in data3, power state in state and disk size in diskSize.
	 */
	public static class ZSnapshot extends ZItemDetail {
		public static final String _SYNC_ID = "syncId";
		public static final String _TIME_SYNC = "timeSync";
		public static final String _ITEM_ID = "itemId";
		public static final String _START_TIME_UTC = "data1";
		public static final String _PARENT = "data2";
		public static final String _OTHER_ID = "data3";
		public static final String _NAME = "fullName";
		public static final String _INFO = "info";
		public static final String _FLAGS = "flags";
		public static final String _DISK_SIZE = "diskSize";
		public static final String _TYPE = "type";
		public static final String _TYPE_NAME = "typeName";

		/**
		 * Value isCurrent compares the whole flags field with.
		 */
		public static final int _FLAG_CURRENT = 1;

		public static final Uri CONTENT_URI = ZItemDetail.CONTENT_URI;

		public ZSnapshot() {
			super();
		}
		/**
		 * Copies another snapshot through the detail copy constructor, so the copy has the detail
		 * table URI.
		 */
		public ZSnapshot(ZSnapshot snapshot) {
			super(snapshot);
		}
		/**
		 * Loads a detail row by id typed as ZSnapshot; the row is not checked to hold snapshot
		 * data.
		 */
		public static ZSnapshot restoreZSnapshotWithId(Context context, long id) {
			return restoreWithId(context, ZSnapshot.class, CONTENT_URI, id);
		}

		/**
		 * Parses data1 as a long through StringUtil.toLong with 0 passed as the default.
		 */
		public long getTimeStart() {
			return StringUtil.toLong(getData1(), 0L);
		}
		public String getParentSyncId() {
			return getData2();
		}
		/**
		 * Compares the whole flags value with 1 rather than testing a bit, so flags 3 is not
		 * current.
		 */
		public boolean isCurrent() {
			return getFlags() == _FLAG_CURRENT;
		}
		/**
		 * Compares the state column with the item power state "poweredOn", ignoring case; null
		 * gives false.
		 */
		public boolean isPoweredOn() {
			return ZItem._POWER_STATE_ON.equalsIgnoreCase(getState());
		}
		public boolean isSuspended() {
			return ZItem._POWER_STATE_SUSPEND.equalsIgnoreCase(getState());
		}
		/**
		 * Reads data2 from any detail, for callers holding a plain ZItemDetail.
		 */
		public static String getParent(ZItemDetail snapshot) {
			return snapshot.getData2();
		}
	}

	/**
	 * Constants representing particular group by columns that can be passed to
	 * the content provider as query parameters.
	 */
	public static final class ZGroupItemCounts {
		/**
		 * Names for group-by query parameters and for the extras the provider can attach to
		 * grouped item cursors.
		 */
		public static final String GROUP_COLUMN = "group_column";

		public static final String GROUP_ITEM_INDEX_EXTRAS = "group_item_index_extras";

		public static final String EXTRA_GROUP_ITEM_INDEX_GROUPS = "group_item_index_groups";

		public static final String EXTRA_GROUP_ITEM_INDEX_COUNTS = "group_item_index_counts";
	}

	/**
	 * Managed item row shared by several object kinds. Hosts reuse some VM columns for other
	 * values, as the host getters below and the aliases in ZItemColumns show. Related detail rows,
	 * alerts and VM lists can be attached in memory but are never read or written by restore and
	 * toContentValues.
	 */
	public static class ZItem extends VIMClientContract implements ZItemColumns {
		public static final String TABLE_NAME = "Items";

		/**
		 * Item URI built by appending zitem to the provider root.
		 */
		public static final Uri CONTENT_URI = Uri.parse(VIMClientContract.CONTENT_URI + "/zitem");
		/**
		 * Power and connection state strings; the is...State helpers compare with them ignoring
		 * case.
		 */
		public static final String _POWER_STATE_ON = "poweredOn";
		public static final String _POWER_STATE_OFF = "poweredOff";
		public static final String _POWER_STATE_SUSPEND = "suspended";
		public static final String _POWER_STATE_UNKNOWN = "unknown";
		public static final String _CONNECTION_STATE_CONNECTED = "connected";
		public static final String _CONNECTION_STATE_DISCONNECTED = "disconnected";
		public static final String _CONNECTION_STATE_NOTRESPONDING = "notResponding";
		/**
		 * Bit 0 of the provision value, tested by isThinProvisoned.
		 */
		public static final long _THIN_PROVISIONED = 1;
		
		/**
		 * Cursor positions read by restore. Several names share one index because hosts reuse VM
		 * columns: provision holds core count, time modified holds uptime, icon holds model,
		 * screenshot holds HA state, screenshot time sync holds NIC count.
		 */
		public static final int CONTENT_ID_COLUMN = 0;
		public static final int CONTENT_SYNC_ID_COLUMN = 1;
		public static final int CONTENT_TIME_SYNC_COLUMN = 2;
		public static final int CONTENT_FLAGS_COLUMN = 3;
		public static final int CONTENT_NAME_COLUMN = 4;
		public static final int CONTENT_PROVISION_COLUMN = 5;
		public static final int CONTENT_CORE_COUNT_COLUMN = CONTENT_PROVISION_COLUMN;
		public static final int CONTENT_POWER_STATE_COLUMN = 6;
		public static final int CONTENT_TIME_MODIFIED_COLUMN = 7;
		public static final int CONTENT_UPTIMECOLUMN = CONTENT_TIME_MODIFIED_COLUMN;
		public static final int CONTENT_INFO_COLUMN = 8;
		public static final int CONTENT_OS_TYPE_COLUMN = 9;
		/**
		 * Same index as OS type: the processor string is kept in the OS type column.
		 */
		public static final int CONTENT_PROCESS_COLUMN = 9;
		public static final int CONTENT_DNS_NAME_COLUMN = 10;
		public static final int CONTENT_IP_ADDRESS_COLUMN = 11;
		public static final int CONTENT_OVERALL_STATUS_COLUMN = 12;
		public static final int CONTENT_VIP_COLUMN = 13;
		public static final int CONTENT_ALARM_COUNT_COLUMN = 14;
		public static final int CONTENT_ALARM_TIME_START_COLUMN = 15;
		/**
		 * Index 29 sits out of sequence between 28 and 30, so the order of these constants is not
		 * the column order.
		 */
		public static final int CONTENT_ALARM_LEVEL_COLUMN = 29;
		public static final int CONTENT_NICK_NAME_COLUMN = 16;

		public static final int CONTENT_ICON_COLUMN = 17;
		public static final int CONTENT_MODEL_COLUMN = CONTENT_ICON_COLUMN;
		public static final int CONTENT_HA_STATE_COLUMN = 18;
		/**
		 * Private index 18, the same column as HA state, read into _ScreenshotPath.
		 */
		private static final int CONTENT_SCREENSHOT_COLUMN = CONTENT_HA_STATE_COLUMN;
		public static final int CONTENT_SCREENSHOT_TIME_SYNC_COLUMN = 19;
		public static final int CONTENT_NIC_COUNT_COLUMN = CONTENT_SCREENSHOT_TIME_SYNC_COLUMN;
		public static final int CONTENT_ALARM_TIME_SYNC_COLUMN = 20;
		public static final int CONTENT_TAGS_COLUMN = 21;
		public static final int CONTENT_DISPLAY_NAME_COLUMN = 22;
		public static final int CONTENT_MAINTENANCE_STATE_COLUMN = 23;
		/**
		 * Same index as maintenance state: the tool status column also holds a host's maintenance
		 * flag.
		 */
		public static final int CONTENT_TOOL_STATUS_COLUMN = CONTENT_MAINTENANCE_STATE_COLUMN;
		public static final int CONTENT_RESOURCE_POOL_COLUMN = 24;
		public static final int CONTENT_HOST_COLUMN = 25;
		/**
		 * Same index as host: for a host row the column holds its VMs instead of a host reference.
		 */
		public static final int CONTENT_VMS_COLUMN = CONTENT_HOST_COLUMN;
		public static final int CONTENT_TASK_COLUMN = 26;
		public static final int CONTENT_FULL_TIME_SYNC_COLUMN = 27;
		/**
		 * Private index 28 read into _ThumbnailPath, which getHostMemorySize also parses.
		 */
		private static final int CONTENT_THUMBNAIL_COLUMN = 28;

		public static final int CONTENT_VERSION_COLUMN = 30;
		public static final int CONTENT_MANAGED_BY_COLUMN = 31;
		/**
		 * Same index as managed by: for a host row the column holds its connection state.
		 */
		public static final int CONTENT_CONNECTION_STATE_COLUMN = CONTENT_MANAGED_BY_COLUMN;
		public static final int CONTENT_FOLDER_COLUMN = 32;
		public static final int CONTENT_STORAGES_COLUMN = 33;
		public static final int CONTENT_NETWORKS_COLUMN = 34;
		public static final int CONTENT_RESOURCE_POOL_NAME_COLUMN = 35;
		public static final int CONTENT_HOST_NAME_COLUMN = 36;
		public static final int CONTENT_FOLDER_NAME_COLUMN = 37;
		public static final int CONTENT_CLUSTER_COLUMN = 38;
		public static final int CONTENT_CLUSTER_NAME_COLUMN = 39;
		public static final int CONTENT_MO_TYPE_COLUMN = 40;
		public static final int CONTENT_UUID_COLUMN = 41;
		public static final int CONTENT_TASK_NAME_COLUMN = 42;
		public static final int CONTENT_TASK_PROGRESS_COLUMN = 43;
		public static final int CONTENT_TASK_TIME_COMPLETE_COLUMN = 44;
		public static final int CONTENT_TASK_ERROR_COLUMN = 45;
		public static final int CONTENT_CAT_ID_COLUMN = 46;

		/**
		 * Bit 0 of _Flags for a pending task. It is a non-final static, so isTaskPending and
		 * setTaskPending use whatever value it holds when they run.
		 */
		public static int _FLAG_TASK_PENDING = 1;

		/* Fields */

		private String _SyncId;
		private long _TimeSync;
		private int _Flags;
		private String _Name;
		private long _Provision;
		private String _PowerState;
		private long _TimeModified;
		private String _Info;
		private String _OSType;
		private String _DNSName;
		private String _IPAddress;
		private String _OverallStatus;
		private boolean _AVIP;
		private int _AlarmCount;
		private int _AlarmLevel;
		private long _AlarmTimeStart;
		private String _NickName;
		private String _Icon;
		private String _ScreenshotPath;
		private String _ThumbnailPath;
		private long _ScreenshotTimeSync;
		private long _AlarmTimeSync;
		private String _Tags;
		private String _DisplayName;
		/**
		 * Related objects attached by callers. restore and toContentValues never touch them, so
		 * after a restore they are null.
		 */
		private VIMClientContract.ZItemDetail _Detail;
		private String _ResourcePool;
		private String _Host;
		private String _Task;
		private String _ToolStatus;
		private VIMClientContract.ZItemDetail _ResourcePoolMO;
		private VIMClientContract.ZItemDetail _HostMO;
		private VIMClientContract.ZItemDetail _TaskMO;
		private VIMClientContract.ZItemDetail _Config;
		/**
		 * Public and not filled by restore, although CONTENT_CAT_ID_COLUMN names index 46; it
		 * stays 0 unless set.
		 */
		public long _CategoryId;
		private long _FullTimeSync;
		private String _Version;
		private String _ManagedBy;
		private String _Folder;
		private String _Storages;
		private String _Networks;
		private VIMClientContract.ZItemDetail _FolderMO;
		private List<VIMClientContract.ZAlert> _Alerts;
		private List<VIMClientContract.ZItemDetail> _NetworkMOs;
		private List<VIMClientContract.ZItemDetail> _StorageMOs;
		private String _ResourcePoolName;
		private String _HostName;
		private String _FolderName;
		private String _Cluster;
		private String _ClusterName;
		private VIMClientContract.ZItemDetail _ClusterMO;
		private int _MOType;
		private String _UUID;
		private String _TaskName;
		private int _TaskProgress;
		private long _TaskTimeCompleted;
		private String _TaskError;
		private List<VIMClientContract.ZItem> _HostVMs;

		/**
		 * Sets the item URI so save and getUri work on a new item.
		 */
		public ZItem() {
			mBaseUri = CONTENT_URI;
		}

		/**
		 * With lazyLoad set, a match returns an empty ZItem instead of loading the row.
		 */
		public static ZItem restoreZItemWithServerId(Context context, String syncId, boolean lazyLoad) {
			return restoreZItemWithColumn(context, SYNC_ID, syncId, lazyLoad);
		}

		public static ZItem restoreZItemWithServerId(Context context, String syncId) {
			return restoreZItemWithColumn(context, SYNC_ID, syncId, false);
		}

		/**
		 * Matches on the name column; with several rows of the same name, the first one the
		 * provider returns is loaded.
		 */
		public static ZItem restoreZItemWithName(Context context, String zitemName) {
			return restoreZItemWithColumn(context, _NAME, zitemName, false);
		}

		/**
		 * Looks an item up by any column. The column name is placed into the selection text as
		 * given, while the value is bound as an argument. With lazyLoad set, a match returns a new
		 * empty ZItem with no row id, telling the caller only that a row exists. Otherwise the
		 * matching row id is loaded through restoreWithId; no match gives null.
		 */
		public static ZItem restoreZItemWithColumn(Context context, String column, String value, boolean lazyLoad) {
			long id = _NO_ITEM;
			ContentResolver cr = context.getContentResolver();
			Cursor cur = cr.query(CONTENT_URI, new String[] { RECORD_ID }, column + "=?", new String[] { value }, null);
			try {
				if (cur.moveToFirst()) {
					// The early return still runs the finally block, so the cursor is closed.
					if (lazyLoad)
						return new ZItem();
					id = cur.getLong(0);
				}
			} finally {
				cur.close();
			}
			return id != _NO_ITEM ? restoreZItemWithId(context, id) : null;
		}

		public static ZItem restoreZItemWithId(Context context, long id) {
			return restoreWithId(context, ZItem.class, CONTENT_URI, id);
		}

		/**
		 * Reads columns 0 to 45 by position, with host-reused columns going into the VM-named
		 * fields. mBaseUri is reassigned for instances built by reflection.
		 */
		public ZItem restore(Cursor cursor) {
			mBaseUri = ZItem.CONTENT_URI;
			mId = cursor.getLong(CONTENT_ID_COLUMN);
			_SyncId = cursor.getString(CONTENT_SYNC_ID_COLUMN);
			_TimeSync = cursor.getLong(CONTENT_TIME_SYNC_COLUMN);
			_Flags = cursor.getInt(CONTENT_FLAGS_COLUMN);
			_Name = cursor.getString(CONTENT_NAME_COLUMN);
			_Provision = cursor.getLong(CONTENT_PROVISION_COLUMN);
			_PowerState = cursor.getString(CONTENT_POWER_STATE_COLUMN);
			_TimeModified = cursor.getLong(CONTENT_TIME_MODIFIED_COLUMN);
			_Info = cursor.getString(CONTENT_INFO_COLUMN);
			_OSType = cursor.getString(CONTENT_OS_TYPE_COLUMN);
			_DNSName = cursor.getString(CONTENT_DNS_NAME_COLUMN);
			_IPAddress = cursor.getString(CONTENT_IP_ADDRESS_COLUMN);
			_OverallStatus = cursor.getString(CONTENT_OVERALL_STATUS_COLUMN);
			// Any non-zero stored value means VIP.
			_AVIP = cursor.getInt(CONTENT_VIP_COLUMN) == 0 ? false : true;
			_AlarmCount = cursor.getInt(CONTENT_ALARM_COUNT_COLUMN);
			_AlarmLevel = cursor.getInt(CONTENT_ALARM_LEVEL_COLUMN);
			_AlarmTimeStart = cursor.getLong(CONTENT_ALARM_TIME_START_COLUMN);
			_NickName = cursor.getString(CONTENT_NICK_NAME_COLUMN);
			_Icon = cursor.getString(CONTENT_ICON_COLUMN);
			_ScreenshotPath = cursor.getString(CONTENT_SCREENSHOT_COLUMN);
			_ThumbnailPath = cursor.getString(CONTENT_THUMBNAIL_COLUMN);
			_ScreenshotTimeSync = cursor.getLong(CONTENT_SCREENSHOT_TIME_SYNC_COLUMN);
			_AlarmTimeSync = cursor.getLong(CONTENT_ALARM_TIME_SYNC_COLUMN);
			_Tags = cursor.getString(CONTENT_TAGS_COLUMN);
			_DisplayName = cursor.getString(CONTENT_DISPLAY_NAME_COLUMN);
			_ToolStatus = cursor.getString(CONTENT_TOOL_STATUS_COLUMN);
			_ResourcePool = cursor.getString(CONTENT_RESOURCE_POOL_COLUMN);
			_Host = cursor.getString(CONTENT_HOST_COLUMN);
			_Task = cursor.getString(CONTENT_TASK_COLUMN);
			_FullTimeSync = cursor.getLong(CONTENT_FULL_TIME_SYNC_COLUMN);
			_Version = cursor.getString(CONTENT_VERSION_COLUMN);
			_ManagedBy = cursor.getString(CONTENT_MANAGED_BY_COLUMN);
			_Folder = cursor.getString(CONTENT_FOLDER_COLUMN);
			_Storages = cursor.getString(CONTENT_STORAGES_COLUMN);
			_Networks = cursor.getString(CONTENT_NETWORKS_COLUMN);
			_ResourcePoolName = cursor.getString(CONTENT_RESOURCE_POOL_NAME_COLUMN);
			_HostName = cursor.getString(CONTENT_HOST_NAME_COLUMN);
			_FolderName = cursor.getString(CONTENT_FOLDER_NAME_COLUMN);
			_Cluster = cursor.getString(CONTENT_CLUSTER_COLUMN);
			_ClusterName = cursor.getString(CONTENT_CLUSTER_NAME_COLUMN);
			_MOType = cursor.getInt(CONTENT_MO_TYPE_COLUMN);
			_UUID = cursor.getString(CONTENT_UUID_COLUMN);
			_TaskName = cursor.getString(CONTENT_TASK_NAME_COLUMN);
			_TaskProgress = cursor.getInt(CONTENT_TASK_PROGRESS_COLUMN);
			_TaskTimeCompleted = cursor.getLong(CONTENT_TASK_TIME_COMPLETE_COLUMN);
			_TaskError = cursor.getString(CONTENT_TASK_ERROR_COLUMN);
			return this;
		}

		/**
		 * Writes every column restore reads from 0 to 41, with the VIP flag as 1 or 0. The task
		 * name, progress, completion time and error at indexes 42 to 45 are not written.
		 */
		public ContentValues toContentValues() {
			ContentValues values = new ContentValues();
			values.put(_SYNC_ID, _SyncId);
			values.put(_TIME_SYNC, _TimeSync);
			values.put(_FLAGS, _Flags);
			values.put(_NAME, _Name);
			values.put(_PROVISION, _Provision);
			values.put(_POWER_STATE, _PowerState);
			values.put(_TIME_MODIFIED, _TimeModified);
			values.put(_INFO, _Info);
			values.put(_OS_TYPE, _OSType);
			values.put(_DNS_NAME, _DNSName);
			values.put(_IP_ADDRESS, _IPAddress);
			values.put(_OVERALL_STATUS, _OverallStatus);
			values.put(_VIP, _AVIP ? 1 : 0);
			values.put(_ALARM_COUNT, _AlarmCount);
			values.put(_ALARM_LEVEL, _AlarmLevel);
			values.put(_ALARM_TIME_START, _AlarmTimeStart);
			values.put(_NICK_NAME, _NickName);
			values.put(_ICON, _Icon);
			values.put(_SCREENSHOT, _ScreenshotPath);
			values.put(_THUMBNAIL, _ThumbnailPath);
			values.put(_SCREENSHOT_TIME_SYNC, _ScreenshotTimeSync);
			values.put(_ALARM_TIME_SYNC, _AlarmTimeSync);
			values.put(_TAGS, _Tags);
			values.put(_DISPLAY_NAME, _DisplayName);
			values.put(_TOOL_STATUS, _ToolStatus);
			values.put(_RESOURCE_POOL, _ResourcePool);
			values.put(_HOST, _Host);
			values.put(_TASK, _Task);
			values.put(_FULL_TIME_SYNC, _FullTimeSync);
			values.put(_VERSION, _Version);
			values.put(_MANAGED_BY, _ManagedBy);
			values.put(_FOLDER, _Folder);
			values.put(_STORAGES, _Storages);
			values.put(_NETWORKS, _Networks);
			values.put(_RESOURCE_POOL_NAME, _ResourcePoolName);
			values.put(_HOST_NAME, _HostName);
			values.put(_FOLDER_NAME, _FolderName);
			values.put(_CLUSTER, _Cluster);
			values.put(_CLUSTER_NAME, _ClusterName);
			values.put(_MO_TYPE, _MOType);
			values.put(_UUID, _UUID);

			return values;
		}

		public int describeContents() {
			return 0;
		}

		/**
		 * Returns the row id for a sync id, or _NO_ITEM when StringUtil.isNull rejects the sync id
		 * (no query runs) or when no row matches.
		 */
		public static long getItemId(ContentResolver cr, String syncId) {
			long id = _NO_ITEM;
			if (!StringUtil.isNull(syncId)) {
				Cursor cur = getServerIdCursor(cr, syncId);
				try {
					if (cur.moveToFirst())
						id = cur.getLong(0);
				} finally {
					cur.close();
				}
			}
			return id;
		}

		/**
		 * Returns an open cursor holding just the row id column; the caller must close it, as
		 * getItemId does in its finally block.
		 */
		public static Cursor getServerIdCursor(ContentResolver cr, String syncId) {
			Cursor cur = cr.query(CONTENT_URI, new String[] { RECORD_ID }, SYNC_ID + "=?", new String[] { syncId }, null);
			return cur;
		}

		public String getSyncId() {
			return _SyncId;
		}

		public void setSyncId(String _SyncId) {
			this._SyncId = _SyncId;
		}

		public long getTimeSync() {
			return _TimeSync;
		}

		public void setTimeSync(long _TimeSync) {
			this._TimeSync = _TimeSync;
		}

		@Override
		public String toString() {
			// Short form for logs: sync id, name and power state joined by colons.
			return _SyncId + ":" + getName() + ":" + getPowerState();
		}

		/**
		 * Returns the int flags widened to long, while setFlags takes an int.
		 */
		public long getFlags() {
			return _Flags;
		}

		public void setFlags(int flags) {
			this._Flags = flags;
		}

		public String getName() {
			return _Name;
		}

		public void setName(String _Name) {
			this._Name = _Name;
		}

		public String getPowerState() {
			return _PowerState;
		}

		public void setPowerState(String _PowerStatae) {
			this._PowerState = _PowerStatae;
		}

		/**
		 * Private because the column is also read as uptime through getUptime.
		 */
		private long getTimeModified() {
			return _TimeModified;
		}

		private void setTimeModified(long _TimeModified) {
			this._TimeModified = _TimeModified;
		}

		/**
		 * Compares the stored power state with "poweredOn" ignoring case; a null state is neither
		 * on, off nor suspended.
		 */
		public boolean isPowerOn() {
			return isPowerOnState(getPowerState());
		}

		public boolean isPowerOff() {
			return isPowerOffState(getPowerState());
		}

		public boolean isSuspended() {
			return isPowerSuspendedState(getPowerState());
		}

		/**
		 * Static forms for callers holding a raw state string from a cursor; each returns false
		 * for null.
		 */
		public static boolean isPowerOnState(String state) {
			return _POWER_STATE_ON.equalsIgnoreCase(state);
		}

		public static boolean isPowerOffState(String state) {
			return _POWER_STATE_OFF.equalsIgnoreCase(state);
		}

		public static boolean isPowerSuspendedState(String state) {
			return _POWER_STATE_SUSPEND.equalsIgnoreCase(state);
		}

		public static boolean isPowerUnknownState(String state) {
			return _POWER_STATE_UNKNOWN.equalsIgnoreCase(state);
		}

		public String getInfo() {
			return _Info;
		}

		public void setInfo(String _Info) {
			this._Info = _Info;
		}

		public ZItemDetail getDetail() {
			return _Detail;
		}

		public void setDetail(ZItemDetail _Detail) {
			this._Detail = _Detail;
		}

		public long getCategoryId() {
			return _CategoryId;
		}

		public void setCategoryId(long id) {
			this._CategoryId = id;
		}

		public String getOSType() {
			return _OSType;
		}

		public void setOSType(String _OSType) {
			this._OSType = _OSType;
		}

		public String getDNSName() {
			return _DNSName;
		}

		public void setDNSName(String _HostName) {
			this._DNSName = _HostName;
		}

		public String getIPAddress() {
			return _IPAddress;
		}

		public void setIPAddress(String _IPAddress) {
			this._IPAddress = _IPAddress;
		}

		public String getOverallStatus() {
			return _OverallStatus;
		}

		public void setOverallStatus(String _ManagedStatus) {
			this._OverallStatus = _ManagedStatus;
		}

		public int getAlarmCount() {
			return _AlarmCount;
		}

		public void setAlarmCount(int count) {
			_AlarmCount = count;
		}

		public String getNickName() {
			return _NickName;
		}

		public void setNickName(String _NickName) {
			this._NickName = _NickName;
		}

		public List<ZAlert> getAlerts() {
			return _Alerts;
		}

		public void setAlerts(List<ZAlert> _Alarms) {
			this._Alerts = _Alarms;
		}

		public String getIcon() {
			return _Icon;
		}

		public void setIcon(String _Icon) {
			this._Icon = _Icon;
		}

		/**
		 * Changes only the pending-task bit of _Flags, leaving the other bits as they are.
		 */
		public void setTaskPending(boolean pending) {
			if (pending)
				_Flags |= _FLAG_TASK_PENDING;
			else
				_Flags &= ~_FLAG_TASK_PENDING;
		}

		public boolean isTaskPending() {
			return (_Flags & _FLAG_TASK_PENDING) != 0;
		}

		/**
		 * Reads the file named by the screenshot path through FileUtil.readFile. An empty or null
		 * path, or any exception while reading, gives null, so callers cannot tell a missing file
		 * from a read failure.
		 */
		public byte[] getScreenshot() {
			byte[] byteArray = null;
			try {
				if (!StringUtil.isNull(_ScreenshotPath)) {
					byteArray = FileUtil.readFile(_ScreenshotPath);
				}
			} catch (Exception e) {
			}
			return byteArray;
		}

		public long getScreenshotTimeSync() {
			return _ScreenshotTimeSync;
		}

		/**
		 * Dirty when the screenshot's sync time is older than the item's: screenshot time 100 and
		 * item time 150 give true, equal times give false.
		 */
		public boolean isScreenshotDirty() {
			return _ScreenshotTimeSync < _TimeSync;
		}

		public void setScreenshotTimeSync(long _ScreenshotTimeSync) {
			this._ScreenshotTimeSync = _ScreenshotTimeSync;
		}

		public long getAlarmTimeSync() {
			return _AlarmTimeSync;
		}

		public void setAlarmTimeSync(long _AlarmTimeSync) {
			this._AlarmTimeSync = _AlarmTimeSync;
		}

		public long getAlarmTimeStart() {
			return _AlarmTimeStart;
		}

		public void setAlarmTimeStart(long _AlarmTimeStart) {
			this._AlarmTimeStart = _AlarmTimeStart;
		}

		public String getTags() {
			return _Tags;
		}

		public void setTags(String _Tags) {
			this._Tags = _Tags;
		}

		public String getDisplayName() {
			return _DisplayName;
		}

		public void setDisplayName(String _DisplayName) {
			this._DisplayName = _DisplayName;
		}

		public String getResourcePool() {
			return _ResourcePool;
		}

		public void setResourcePool(String _ResourcePool) {
			this._ResourcePool = _ResourcePool;
		}

		public String getHost() {
			return _Host;
		}

		public void setHost(String _Cluster) {
			this._Host = _Cluster;
		}

		public ZItemDetail getResourcePoolMO() {
			return _ResourcePoolMO;
		}

		public void setResourcePoolMO(ZItemDetail _ResourcePoolMO) {
			this._ResourcePoolMO = _ResourcePoolMO;
		}

		public ZItemDetail getHostMO() {
			return _HostMO;
		}

		public void setHostMO(ZItemDetail _ClusterMO) {
			this._HostMO = _ClusterMO;
		}

		public ZItemDetail getTaskMO() {
			return _TaskMO;
		}

		public void setTaskMO(ZItemDetail _TaskMO) {
			this._TaskMO = _TaskMO;
		}

		public String getTask() {
			return _Task;
		}

		public void setTask(String _Task) {
			this._Task = _Task;
		}

		public long getFullTimeSync() {
			return _FullTimeSync;
		}

		public void setFullTimeSync(long _FullTimeSync) {
			this._FullTimeSync = _FullTimeSync;
		}

		public String getToolStatus() {
			return _ToolStatus;
		}

		/**
		 * Delegates the decision to ToolStatus.isToolOk with the raw tool status string.
		 */
		public boolean isToolOk() {
			return ToolStatus.isToolOk(_ToolStatus);
		}

		public void setToolStatus(String _ToolStatus) {
			this._ToolStatus = _ToolStatus;
		}

		/**
		 * Same read as getScreenshot for the thumbnail path: null when the path is empty or
		 * reading fails.
		 */
		public byte[] getThumbnail() {
			byte[] byteArray = null;
			try {
				if (!StringUtil.isNull(_ThumbnailPath)) {
					byteArray = FileUtil.readFile(_ThumbnailPath);
				}
			} catch (Exception e) {
			}
			return byteArray;
		}

		public int getAlarmLevel() {
			return _AlarmLevel;
		}

		public void setAlarmLevel(int _AlarmLevel) {
			this._AlarmLevel = _AlarmLevel;
		}

		public String getVersion() {
			return _Version;
		}

		public void setVersion(String _Version) {
			this._Version = _Version;
		}

		public String getFolder() {
			return _Folder;
		}

		public void setFolder(String _Folder) {
			this._Folder = _Folder;
		}

		public String getStorages() {
			return _Storages;
		}

		public void setStorages(String _Storages) {
			this._Storages = _Storages;
		}

		public String getNetworks() {
			return _Networks;
		}

		public void setNetworks(String _Networks) {
			this._Networks = _Networks;
		}

		public List<ZItemDetail> getNetworkMOs() {
			return _NetworkMOs;
		}

		public void setNetworkMOs(List<ZItemDetail> _NetworkMOs) {
			this._NetworkMOs = _NetworkMOs;
		}

		public List<ZItemDetail> getStorageMOs() {
			return _StorageMOs;
		}

		public void setStorageMOs(List<ZItemDetail> _StorageMOs) {
			this._StorageMOs = _StorageMOs;
		}

		public ZItemDetail getFolderMO() {
			return _FolderMO;
		}

		public void setFolderMO(ZItemDetail _FolderMO) {
			this._FolderMO = _FolderMO;
		}

		public String getResourcePoolName() {
			return _ResourcePoolName;
		}

		public void setResourcePoolName(String _ResourcePoolName) {
			this._ResourcePoolName = _ResourcePoolName;
		}

		public String getHostName() {
			return _HostName;
		}

		public void setHostName(String _ClusterName) {
			this._HostName = _ClusterName;
		}

		public String getFolderName() {
			return _FolderName;
		}

		public void setFolderName(String _FolderName) {
			this._FolderName = _FolderName;
		}

		public ZItemDetail getClusterMO() {
			return _ClusterMO;
		}

		public void setClusterMO(ZItemDetail _ClusterMO) {
			this._ClusterMO = _ClusterMO;
		}

		public String getCluster() {
			return _Cluster;
		}

		public void setCluster(String _Cluster) {
			this._Cluster = _Cluster;
		}

		public String getClusterName() {
			return _ClusterName;
		}

		public void setClusterName(String _ClusterName) {
			this._ClusterName = _ClusterName;
		}
		
		/**
		 * Tests bit 0 of the provision value: provision 3 gives true, 2 gives false.
		 */
		public boolean isThinProvisoned() {
			return (_Provision&_THIN_PROVISIONED) > 0;
		}

		public String getTaskName() {
			return _TaskName;
		}

		public void setTaskName(String _TaskName) {
			this._TaskName = _TaskName;
		}

		public String getTaskError() {
			return _TaskError;
		}
		public void setTaskError(String _TaskError) {
			this._TaskError = _TaskError;
		}

		public boolean hasTaskError() {
			return !StringUtil.isNull(_TaskError);
		}

		/**
		 * Any non-zero completion time counts as completed.
		 */
		public boolean isTaskCompleted() {
			return _TaskTimeCompleted != 0;
		}
		public long getTaskTimeCompleted() {
			return _TaskTimeCompleted;
		}

		/**
		 * A completed task reports 100 whatever progress was stored; otherwise the stored progress
		 * is returned as is.
		 */
		public int getTaskProgress() {
			return isTaskCompleted() ? 100 : _TaskProgress;
		}

		public boolean isVIP() {
			return _AVIP;
		}

		public void setVIP(boolean _VIP) {
			this._AVIP = _VIP;
		}

		public int getMOTypeCode() {
			return _MOType;
		}

		/**
		 * Maps the stored itemType int to MOType by ordinal. A value outside the enum's range
		 * throws ArrayIndexOutOfBoundsException, and reordering MOType changes the meaning of
		 * stored rows.
		 */
		public MOType getMOType() {
			return MOType.values()[getMOTypeCode()];
		}

		public void setMOTypeCode(int _MOType) {
			this._MOType = _MOType;
		}

		/**
		 * Both type checks go through getMOType, so an out-of-range stored type throws here too.
		 */
		public boolean isHost() {
			return getMOType()== MOType.HS;
		}
		public boolean isVM() {
			return getMOType()== MOType.VM;
		}

		/**
		 * For hosts the uptime is kept in the time modified column.
		 */
		public long getUptime() {
			return getTimeModified();
		}

		/**
		 * For hosts the model is kept in the icon column.
		 */
		public String getModel() {
			return _Icon;
		}

		/**
		 * For hosts the processor is kept in the OS type column.
		 */
		public String getProcessor() {
			return _OSType;
		}

		/**
		 * Narrows the provision long to int; for a host the column holds its core count.
		 */
		public int getCoreCount() {
			return (int) _Provision;
		}
		/**
		 * For hosts the screenshot time sync column holds the NIC count, narrowed here to int.
		 */
		public int getNICCount() {
			return (int) _ScreenshotTimeSync;
		}

		/**
		 * Parses the thumbnail path string as a long through StringUtil.toLong with 0 passed as
		 * the default; for a host that column holds its memory size.
		 */
		public long getHostMemorySize() {
			return StringUtil.toLong(_ThumbnailPath, 0);
		}

		/**
		 * For hosts the host column holds the VM list string.
		 */
		public String getVMs() {
			return _Host;
		}
		/**
		 * For hosts the managed by column holds the connection state string.
		 */
		public String getConnectionState() {
			return _ManagedBy;
		}

		/**
		 * For hosts the screenshot column holds the HA state.
		 */
		public String getHAState() {
			return _ScreenshotPath;
		}

		/**
		 * Compares the connection state with the constants ignoring case; null gives false for all
		 * three.
		 */
		public boolean isConnected(){
			return isConnectedState(getConnectionState());
		}
		public boolean isDisonnected(){
			return isDisconnectedState(getConnectionState());
		}
		public boolean isNotResponding(){
			return isNotRespondingState(getConnectionState());
		}
		
		public static boolean isConnectedState(String state) {
			return _CONNECTION_STATE_CONNECTED.equalsIgnoreCase(state);
		}

		public static boolean isDisconnectedState(String state) {
			return _CONNECTION_STATE_DISCONNECTED.equalsIgnoreCase(state);
		}

		public static boolean isNotRespondingState(String state) {
			return _CONNECTION_STATE_NOTRESPONDING.equalsIgnoreCase(state);
		}

		public List<ZItem> getHostVMs() {
			return _HostVMs;
		}
		
		public void setHostVMs(List<ZItem> _VMs) {
			_HostVMs = _VMs;
		}
		
		/**
		 * For hosts the tool status column holds the maintenance state.
		 */
		public String getMaintenanceState() {
			return _ToolStatus;
		}
		
		public boolean isHostInMaintenance() {
			return isInMaintenanceState(_ToolStatus);
		}

		/**
		 * Boolean.parseBoolean: "true" in any letter case gives true; null and every other string
		 * give false.
		 */
		public static boolean isInMaintenanceState(String maintState) {
			return Boolean.parseBoolean(maintState);
		}

		public String getUUID() {
			return _UUID;
		}
		
		public void setUUID(String _UUID) {
			this._UUID= _UUID;
		}
		
		public ZItemDetail getConfig() {
			return _Config;
		}
		
		public void setConfig(ZItemDetail _Config) {
			this._Config = _Config;
		}
		
		/**
		 * For hosts the folder column holds the health system value.
		 */
		public String getHealthSystem() {
			return _Folder;
		}

	}

	/**
	 * Column names for the items table. Names declared as another constant, such as _SORT_KEY or
	 * _HOST_MEMORY_SIZE, refer to the same column and carry the host meaning of the VM column.
	 */
	public interface ZItemColumns {

		public static final String _ID = "_id";
		public static final String _SYNC_ID = "syncId";
		public static final String _TIME_SYNC = "timeSync";
		public static final String _FLAGS = "flags";
		public static final String _NAME = "name";
		public static final String _PROVISION = "provision";
		public static final String _POWER_STATE = "powerState";
		public static final String _TIME_MODIFIED = "timeModified";
		public static final String _INFO = "info";
		public static final String _OS_TYPE = "ostype";
		public static final String _MO_TYPE = "itemType";
		public static final String _DNS_NAME = "dnsName";
		public static final String _IP_ADDRESS = "ipAddress";
		public static final String _OVERALL_STATUS = "overallStatus";
		public static final String _VIP = "vip";
		public static final String _ALARM_COUNT = "alarmCount";
		public static final String _ALARM_LEVEL = "alarmLevel";
		public static final String _ALARM_TIME_START = "alarmTimeStart";
		public static final String _NICK_NAME = "nickName";
		public static final String _SORT_KEY = _NICK_NAME;
		public static final String _ICON = "icon";
		public static final String _MODEL = _ICON;
		public static final String _SCREENSHOT = "screenshot";
		public static final String _HA_STATE = _SCREENSHOT;
		public static final String _SCREENSHOT_TIME_SYNC = "screenshotTimeSync";
		public static final String _NIC_COUNT = _SCREENSHOT_TIME_SYNC;
		public static final String _ALARM_TIME_SYNC = "alarmTimeSync";
		public static final String _TAGS = "tags";
		public static final String _DISPLAY_NAME = "displayName";
		public static final String _MAINTENANCE_MODE = "toolStatus";
		public static final String _TOOL_STATUS = _MAINTENANCE_MODE;
		public static final String _RESOURCE_POOL = "resPool";
		public static final String _HOST = "host";
		public static final String _VMS = _HOST;
		public static final String _THUMBNAIL = "thumbnail";
		public static final String _HOST_MEMORY_SIZE = _THUMBNAIL;
		public static final String _TASK = "task";
		public static final String _FULL_TIME_SYNC = "fullTimeSync";
		public static final String _UPTIME = _TIME_MODIFIED;
		public static final String _PROCESSOR = _OS_TYPE;
		/**
		 * Written as the literal "provision", so it is the same column as _PROVISION.
		 */
		public static final String _CORE_COUNT = "provision";
		public static final String _VERSION = "version";
		public static final String _MANAGED_BY = "managedBy";
		public static final String _CONNECTION_STATE = _MANAGED_BY;
		public static final String _FOLDER = "folder";
		public static final String _HEALTH_SYSTEM = _FOLDER;
		public static final String _STORAGES = "storages";
		public static final String _NETWORKS = "networks";
		public static final String _RESOURCE_POOL_NAME = "resPoolName";
		public static final String _HOST_NAME = "hostName";
		public static final String _FOLDER_NAME = "folderName";
		public static final String _CLUSTER = "cluster";
		public static final String _CLUSTER_NAME = "clusterName";
		public static final String _UUID = "uuid";

		/**
		 * Task columns that restore reads at indexes 42 to 45.
		 */
		public static final String _TASK_NAME = "taskName";
		public static final String _TASK_PROGRESS = "taskProgress";
		public static final String _TASK_TIME_COMPLETE = "taskTimeComplete";
		public static final String _TASK_ERROR = "taskError";



	}

	/**
	 * Join row linking a category id to an item id, with flags.
	 */
	public static class ZCategoryItem extends VIMClientContract implements ZCategoryItemColumns {

		public static final String TABLE_NAME = "CategoryItems";

		/**
		 * Uses the authority written out in full rather than built from the base CONTENT_URI.
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://com.vmware.beacon.provider/zcategoryitem");

		/**
		 * String constant with the value useCategory.
		 */
		public static final String USE_CATEGORY = "useCategory";

		/**
		 * Cursor positions read by restore, 0 to 3.
		 */
		public static final int CONTENT_ID_COLUMN = 0;
		public static final int CONTENT_CATEGORY_ID_COLUMN = 1;
		public static final int CONTENT_ITEM_ID_COLUMN = 2;
		public static final int CONTENT_FLAGS_COLUMN = 3;

		private long _CategoryId;
		private long _ItemId;
		private int _Flags;

		public ZCategoryItem() {
			mBaseUri = CONTENT_URI;
		}

		public static ZCategoryItem restoreZCategoryItemWithId(Context context, long id) {
			return restoreWithId(context, ZCategoryItem.class, CONTENT_URI, id);
		}

		/**
		 * Writes the category id, item id and flags; the row id is left to the provider.
		 */
		public ContentValues toContentValues() {
			ContentValues values = new ContentValues();
			values.put(_CATEGORY_ID, _CategoryId);
			values.put(_ITEM_ID, _ItemId);
			values.put(_FLAGS, _Flags);

			return values;
		}

		/**
		 * Reads columns 0 to 3 by position and reassigns mBaseUri for instances built by
		 * reflection.
		 */
		public ZCategoryItem restore(Cursor cursor) {
			mBaseUri = ZCategoryItem.CONTENT_URI;
			mId = cursor.getLong(CONTENT_ID_COLUMN);
			_CategoryId = cursor.getLong(CONTENT_CATEGORY_ID_COLUMN);
			_ItemId = cursor.getLong(CONTENT_ITEM_ID_COLUMN);
			_Flags = cursor.getInt(CONTENT_FLAGS_COLUMN);

			return this;
		}

		public long getRowId() {
			return mId;
		}

		/**
		 * Selection with both ids bound as arguments, built once from the column names.
		 */
		private static final String _HAS_WHERE = _CATEGORY_ID + "=? AND " + _ITEM_ID + "=?";

		/**
		 * True when at least one join row links this category to this item; both ids are passed as
		 * decimal strings.
		 */
		public static boolean has(Context ctx, long categoryId, long itemId) {
			return exists(ctx, CONTENT_URI, _HAS_WHERE, new String[] { String.valueOf(categoryId), String.valueOf(itemId) });
		}

	}

	public interface ZCategoryItemColumns {

		public static final String _ID = "_id";
		public static final String _CATEGORY_ID = "catId";
		public static final String _ITEM_ID = "itemId";
		public static final String _FLAGS = "flags";
	}

	/**
	 * Server property paths to fetch for a compute resource, in the order given.
	 */
	public static abstract class ZComputeResource {
		public static final String[] _PROPS = { "name", "summary.numHosts", "parent", "summary.totalCpu", "summary.totalMemory",
				"host" };

		/**
		 * Data5 of a compute resource detail holds its hosts.
		 */
		public static String getHosts(ZItemDetail crMO) {
			return crMO.getData5();
		}
	}

	/**
	 * Server property paths for a resource pool.
	 */
	public static abstract class ZResourcePool {
		public static final String[] _PROPS = { "name", "owner", "parent" };

		/**
		 * Returns null for a null detail instead of throwing; otherwise the parent is read from
		 * data2.
		 */
		public static String getParent(ZItemDetail rpMO) {
			return rpMO == null ? null : rpMO.getData2();
		}
	}

	/**
	 * Server property paths for a folder.
	 */
	public static abstract class ZFolder {
		public static final String[] _PROPS = { "name", "parent" };
	}

	/**
	 * Server property paths for a network.
	 */
	public static abstract class ZNetwork {
		public static final String[] _PROPS = { "name", "summary.ipPoolName" };
	}

	/**
	 * Server property paths for a datastore.
	 */
	public static abstract class ZDataStore {
		public static final String[] _PROPS = { "name", "info.url", "summary.capacity", "summary.freeSpace" };
	}

	/**
	 * Server property paths for a vApp.
	 */
	public static abstract class ZVApp {
		public static final String[] _PROPS = { "name", "parent", "vAppConfig.annotation", "vAppConfig.entityConfig" };
	}

	/**
	 * Host property paths. _PROPS has 19 entries; _PROPS_4 has 18, the same list without
	 * runtime.dasHostState.state. Both arrays are non-final statics, so they can be replaced or
	 * changed at run time.
	 */
	public static abstract class ZHostSystem {
		public static String[] _PROPS = { "name", "hardware.cpuInfo.hz", "hardware.cpuInfo.numCpuCores", "hardware.cpuInfo.numCpuPackages", "parent", "vm",
				"overallStatus", "runtime.powerState", "runtime.connectionState", "runtime.dasHostState.state", "runtime.inMaintenanceMode",
				"summary.hardware.vendor", "summary.hardware.model", "summary.hardware.cpuModel", "summary.hardware.numCpuThreads", "summary.hardware.numNics", "summary.quickStats.uptime",
				"config.product.fullName", "summary.hardware.memorySize" };

		public static String[] _PROPS_4 = { "name", "hardware.cpuInfo.hz", "hardware.cpuInfo.numCpuCores", "hardware.cpuInfo.numCpuPackages", "parent", "vm",
				"overallStatus", "runtime.powerState", "runtime.connectionState", "runtime.inMaintenanceMode", "summary.hardware.vendor", "summary.hardware.model",
				"summary.hardware.cpuModel", "summary.hardware.numCpuThreads", "summary.hardware.numNics", "summary.quickStats.uptime", "config.product.fullName", "summary.hardware.memorySize" };

		/**
		 * A host detail keeps its parent in data4.
		 */
		public static String getParent(ZItemDetail hostMO) {
			return hostMO.getData4();
		}

		/**
		 * A host detail keeps its VMs in data5.
		 */
		public static String getVMs(ZItemDetail hostMO) {
			return hostMO.getData5();
		}

		/**
		 * Parses data1 as the CPU frequency through StringUtil.toLong with 0 passed as the
		 * default.
		 */
		public static long getCPUHZ(ZItemDetail hostMO) {
			return StringUtil.toLong(hostMO.getData1(), 0L);
		}
	}

	/**
	 * Column layout for task data kept in detail-table rows. Progress, completion time, error,
	 * start time, entity name and user sit in data1 to data6, so the indexes 7 to 12 here match
	 * ZItemDetail's data columns.
	 */
	public static abstract class ZOldTask {
		/**
		 * Cursor positions within a detail row; 14 is the state column and 22 the info column.
		 */
		public static final int CONTENT_ID_COLUMN = 0;
		public static final int CONTENT_SYNC_ID_COLUMN = 1;
		public static final int CONTENT_ITEM_ID_COLUMN = 3;
		public static final int CONTENT_NAME_COLUMN = 4;
		public static final int CONTENT_PROGRESS_COLUMN = 7;
		public static final int CONTENT_COMPLETE_TIME_UTC_COLUMN = 8;
		public static final int CONTENT_ERROR_COLUMN = 9;
		public static final int CONTENT_START_TIME_UTC_COLUMN = 10;
		public static final int CONTENT_ENTITY_NAME_COLUMN = 11;
		public static final int CONTENT_USER_COLUMN = 12;
		public static final int CONTENT_STATE_COLUMN = 14;
		public static final int CONTENT_INFO_COLUMN = 22;

		/**
		 * Names that map task fields onto the detail table's columns.
		 */
		public static final String _SYNC_ID = "syncId";
		public static final String _ITEM_ID = "itemId";
		public static final String _NAME = "fullName";
		public static final String _TYPE = "type";
		public static final String _TYPE_NAME = "typeName";
		public static final String _FLAGS = "flags";
		public static final String _STATE = "state";
		public static final String _PROGRESS = "data1";
		public static final String _COMPLETE_TIME_UTC = "data2";
		public static final String _ERROR = "data3";
		public static final String _START_TIME_UTC = "data4";
		public static final String _ENTITY_NAME = "data5";
		public static final String _USER = "data6";

		/**
		 * Values of the state column for a finished task.
		 */
		public static final String _STATE_SUCCESS = "success";
		public static final String _STATE_ERROR = "error";

		public static final Uri CONTENT_URI = ZItemDetail.CONTENT_URI;
		/**
		 * Server property paths for a task.
		 */
		public static final String[] _PROPS = { "info.name", "info.progress", "info.completeTime", "info.error" };

		/**
		 * Counts through the base class's count helper using the given URI, not necessarily
		 * CONTENT_URI.
		 */
		public static int count(Context context, Uri uri, String selection, String[] selectionArgs) {
			return ZItemDetail.count(context, uri, selection, selectionArgs);
		}

		/**
		 * Parses data1 as the progress through StringUtil.toInteger with 0 passed as the default.
		 */
		public static int getProgress(ZItemDetail taskMO) {
			return StringUtil.toInteger(taskMO.getData1(), 0);
		}

		/**
		 * Passes data2 to the string form below; taskMO must be non-null.
		 */
		public static long getTimeCompleted(ZItemDetail taskMO) {
			return getTimeCompleted(taskMO.getData2());
		}

		// Long strings are timestamps, shorter ones are milliseconds
		public static long getTimeCompleted(String timeStr) {
			// Strings of 21 or more characters go through TimeUtil.toMillis; shorter ones are
			// parsed as a long, so "12345" gives 12345. Null, or any exception from either path,
			// gives 0.
			try {
				if (timeStr != null) {
					return timeStr.length() > 20 ? TimeUtil.toMillis(timeStr) : Long.parseLong(timeStr);
				}
			} catch (Exception e) {
			}
			return 0;
		}

		/**
		 * A task detail keeps its error text in data3.
		 */
		public static String getErrorMessage(ZItemDetail taskMO) {
			return taskMO.getData3();
		}
	}
	
}
