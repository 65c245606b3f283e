/*
 * Exports one filter's cached items, every non-null category filter and, on request, the marked
 * alert definitions with their knowledge-base articles to a JSON object, and imports such a
 * document back through the content provider. saveToJSON reads CacheManager cursors by fixed
 * column positions. restoreFromJSON always targets the VIP filter, queues item updates or inserts
 * plus category links into one batch, then calls restoreMarkedArticles and restoreMappedArticles.
 * The restore helpers check the provider by syncId before each insert to avoid duplicates. Each
 * block commits its own batch, so later lookups such as getAlertDefId can see rows inserted
 * earlier.
 */
package com.vmware.beacon.model;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.vmware.beacon.cache.CacheManager;
import com.vmware.beacon.contracts.VIMClientContract;
import com.vmware.mobile.share.ItemRule;
import com.vmware.mobile.share.Logger;
import com.vmware.mobile.share.SortRule;
import com.vmware.mobile.share.base.StringUtil;
import com.vmware.mobile.share.base.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class FilterHelper {

	private static Logger _Logger = Logger.getLogger(FilterHelper.class);

	public static ZEntityItemRule constructItemRule(final VIMClientContract.ZFilter filter) {
		return ZEntityItemRule.fromFilter(filter);
	}

	public static SortRule constructSortRule(final VIMClientContract.ZFilter filter) {
		return null;
	}

	/**
	 * Throws if no filter has this id. Writes "timeSync", "name", "flags", an item array keyed by
	 * the filter's own name and "Categories". When saveKB is true and at least one alert-article
	 * row matches, it also writes a "marked" object.
	 */
	public static JSONObject saveToJSON(final Context ctx, final long filterId, boolean saveKB) throws Exception {
		_Logger.infoCat("###########Save to JSON");
		VIMClientContract.ZFilter filter = VIMClientContract.ZFilter.restoreZFilterWithId(ctx, filterId);
		if (filter == null) {
			throw new Exception("Filter not found");
		}
		long timeSync = System.currentTimeMillis();
		JSONObject jobj = new JSONObject();
		jobj.put("timeSync", timeSync);
		jobj.put("name", filter.getName());
		jobj.put("flags", filter.getFlags());
		JSONArray items = new JSONArray();
		ZEntityItemRule itemRule = constructItemRule(filter);
		// Column positions 0, 1, 4 and 40 depend on the projection used by queryItems. Column 0 is
		// the row key handed to getVMCategories for the item's category list.
		Cursor cur = CacheManager.getInstance().queryItems(ctx, itemRule);
		try {
			while (cur.moveToNext()) {
				JSONObject item = new JSONObject();
				item.put("syncId", cur.getString(1));
				item.put("name", cur.getString(4));
				item.put("itemType", cur.getInt(40));

				item.put("category",
						Util.listToJSONArray(CacheManager.getInstance().getVMCategories(ctx, cur.getLong(0))));
				items.put(item);
			}
		} finally {
			cur.close();
		}
		// The array key is the filter name rather than a fixed word. restoreFromJSON looks it up
		// by the VIP filter's name, so items come back only when the two names match.
		jobj.put(filter.getName(), items);
		JSONArray cats = new JSONArray();
		cur = CacheManager.getInstance().queryCategoryFilters(ctx, VIMClientContract.CategoryType.NotNullAll, -1L);
		try {
			while (cur.moveToNext()) {
				JSONObject item = new JSONObject();
				item.put("name", cur.getString(5));
				item.put("category", cur.getString(10));
				item.put("icon", cur.getString(6));
				cats.put(item);
			}
		} finally {
			cur.close();
		}
		jobj.put("Categories", cats);

		if (saveKB) {
			Set<String> alertDefSet = new HashSet<String>();
			Set<String> articleSet = new HashSet<String>();
			JSONArray alertDefs = new JSONArray();
			JSONArray articles = new JSONArray();
			JSONArray alertArticles = new JSONArray();
			// Both the flags and the mask are 2. restoreMarkedArticles sets this same bit (flags |
			// 2) on the alert-article rows it restores.
			ItemRule rule = new ItemRule();
			rule.setFlags(2);
			rule.setFlagsMask(2);
			cur = CacheManager.getInstance().queryAlertArticles(ctx, rule);
			try {
				while (cur.moveToNext()) {
					// Alert Def:
					long alertDefId = cur.getLong(3);
					// The definition is loaded once per cursor row, but the set below lets it into
					// "AlertDefs" only the first time its syncId appears.
					VIMClientContract.ZAlertDef alertDef = VIMClientContract.ZAlertDef.restoreZAlertDefWithId(ctx,
							alertDefId);
					String alertDefSyncId = alertDef.getSyncId();
					// A definition or article can appear in many alert-article rows. For example,
					// three rows sharing one definition give one AlertDefs entry, and still three
					// AlertArticles entries.
					if (!alertDefSet.contains(alertDefSyncId)) {
						alertDefSet.add(alertDefSyncId);
						JSONObject item = new JSONObject();
						item.put("syncId", alertDefSyncId);
						item.put("name", alertDef.getName());
						item.put("info", alertDef.getInfo());
						alertDefs.put(item);
					}

					// KB Article
					String artSyncId = cur.getString(1);
					if (!articleSet.contains(artSyncId)) {
						articleSet.add(artSyncId);

						VIMClientContract.ZKBArticle art = VIMClientContract.ZKBArticle.restoreZKBArticleWithServerId(
								ctx, artSyncId);
						JSONObject item = new JSONObject();
						item.put("syncId", artSyncId);
						item.put("name", art.getName());
						item.put("info", art.getInfo());
						item.put("contentUri", art.getContentUri());
						item.put("flags", art.getFlags());
						item.put("rating", art.getRating());
						articles.put(item);
					}
					JSONObject item = new JSONObject();
					item.put("alertDefSyncId", alertDefSyncId);
					item.put("kbSyncId", artSyncId);
					item.put("quote", cur.getString(5));
					item.put("flags", cur.getInt(7));
					alertArticles.put(item);
				}
				// "marked" is left out entirely when no row matched, and restoreMarkedArticles
				// returns early when the key is absent.
				if (alertArticles.length() > 0) {
					JSONObject item = new JSONObject();
					item.put("AlertDefs", alertDefs);
					item.put("KBArticles", articles);
					item.put("AlertArticles", alertArticles);
					jobj.put("marked", item);
				}
			} finally {
				cur.close();
			}
		}
		return jobj;
	}

	/**
	 * Returns the length of the item array, which counts entries later skipped for an empty
	 * syncId. Categories are created directly rather than batched, so findCategoryId can resolve
	 * them while the items are processed.
	 */
	public static int restoreFromJSON(final Context ctx, final String data) throws Exception {
		_Logger.infoCat("###########Restore from JSON file");
		long filterId = CacheManager.getInstance().getVIPFilterId();
		VIMClientContract.ZFilter filter = VIMClientContract.ZFilter.restoreZFilterWithId(ctx, filterId);
		if (filter == null) {
			throw new Exception("Filter not found, id=" + filterId);
		}

		JSONObject jobj = new JSONObject(data);

		ContentResolver cr = ctx.getContentResolver();
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		JSONArray jcats = jobj.optJSONArray("Categories");
		int ncat = (jcats == null) ? 0 : jcats.length();
		if (ncat > 0) {
			for (int icat = 0; icat < ncat; ++icat) {
				JSONObject jcat = jcats.getJSONObject(icat);
				String name = Util.getStringProperty(jcat, "name", null);
				String cat = Util.getStringProperty(jcat, "category", null);
				// Entries without a "category" value are skipped; name and icon may be null.
				if (cat == null) {
					continue;
				}
				String icon = Util.getStringProperty(jcat, "icon", null);
				long catId = CacheManager.getInstance()
						.checkCategoryAndCreate(ctx, name, cat, icon, 1,
								VIMClientContract.CategoryType.None, 3);
				// Appends to ops, so the reset only takes effect when the batch is applied after
				// the item loop.
				CacheManager.getInstance().resetVIPTimeSync(ops, catId);
			}
		}
		JSONArray jitems = jobj.optJSONArray(filter.getName());
		int nitem = (jitems == null) ? 0 : jitems.length();
		if (nitem > 0) {
			long defCatId = CacheManager.getInstance().getDefaultCategoryId();
			for (int iitem = 0; iitem < nitem; ++iitem) {
				JSONObject jitem = jitems.getJSONObject(iitem);
				String serverId = Util.getStringProperty(jitem, "syncId", null);
				if (StringUtil.isNull(serverId)) { // serverId == null or empty
					_Logger.warn("Empty syncId, skip");
					continue;
				}
				// A negative id means no local row has this syncId, and the item is then inserted
				// instead of updated.
				long id = VIMClientContract.ZItem.getItemId(cr, serverId);

				// category may be an array or a string
				JSONArray catArray = null;
				// A single string is wrapped into a one-element array. Any other type, or a
				// missing key, leaves catArray null.
				Object catObj = jitem.opt("category");
				if (catObj instanceof String) {
					catArray = new JSONArray();
					catArray.put(catObj);
				} else if (catObj instanceof JSONArray) {
					catArray = (JSONArray) catObj;
				}


				// Both branches share these values, so restored items are flagged vip and get
				// timeSync 0 whether they are updated or inserted.
				ContentValues ucv = new ContentValues();
				// Reset timeSync to 0
				ucv.put("timeSync", 0L);
				ucv.put("vip", 1);

				if (id >= 0) {
					ops.add(ContentProviderOperation
							.newUpdate(ContentUris.withAppendedId(VIMClientContract.ZItem.CONTENT_URI, id))
							.withValues(ucv).build());
					if (catArray != null) {
						int count = catArray.length();
						for (int ii = 0; ii < count; ii++) {
							String cat = catArray.getString(ii);
							long catId = CacheManager.getInstance().findCategoryId(ctx, cat);
							CacheManager.getInstance().addVMCategory(ctx, catId, id, ops);
						}
					}
				} else {
					// The size is read before the insert is added, so it equals that insert's
					// position in ops. Example: with 5 queued operations, the insert sits at index
					// 5 and its category rows back-reference result 5 for their itemId.
					int itemIndex = ops.size();
					_Logger.infoCat("Insert new from cloud, serverId=" + serverId);
					ucv.put("syncId", serverId);
					String itemName = Util.getStringProperty(jitem, "name", null);
					ucv.put("name", itemName);
					// Use cloud name as display name
					ucv.put("displayName", itemName);
					// When "itemType" is missing, the type defaults to MOType.VM's ordinal.
					ucv.put("itemType",
							Util.getIntProperty(jitem, "itemType", MOType.VM.ordinal()));
					ops.add(ContentProviderOperation.newInsert(VIMClientContract.ZItem.CONTENT_URI).withValues(ucv)
							.build());

					// A null or empty category list falls back to the default category id read
					// before the loop.
					if (catArray == null || catArray.length() == 0) {
						// no category in JSON, use default category
						addCategoryItem(itemIndex, ops, defCatId);
					} else {
						int count = catArray.length();
						for (int ii = 0; ii < count; ii++) {
							String cat = catArray.getString(ii);
							long catId = CacheManager.getInstance().findCategoryId(ctx, cat);
							addCategoryItem(itemIndex, ops, catId);
						}
					}
				}
			}
		}
		// Item and category operations are all committed here. An exception from applyBatch
		// propagates, and the article restores below are then not run.
		cr.applyBatch("com.vmware.beacon.provider", ops);

		// The marked section is restored before the mapped one.
		restoreMarkedArticles(ctx, jobj);
		restoreMappedArticles(ctx, jobj);

		_Logger.infoCat("###########Done Restore from JSON file");
		return nitem;
	}


	/**
	 * Queues a category-link insert whose itemId is filled in at apply time from the result of the
	 * operation at itemIndex. A catId of -1 queues nothing, so an unresolved category produces no
	 * link row.
	 */
	private static void addCategoryItem(int itemIndex, ArrayList<ContentProviderOperation> ops, long catId) {
		if (catId == -1) {
			return;
		}
		ContentValues cv = new ContentValues();
		cv.put("catId", catId);
		ContentProviderOperation.Builder builder = ContentProviderOperation
				.newInsert(VIMClientContract.ZCategoryItem.CONTENT_URI);
		builder.withValues(cv);
		ContentValues backValues = new ContentValues();
		backValues.put("itemId", Integer.valueOf(itemIndex));
		ops.add(builder.withValueBackReferences(backValues).build());
	}

	/**
	 * Works in two batches. The first inserts or updates definitions and articles. The second
	 * creates alert-article links, which look up definition ids with getAlertDefId and so need the
	 * first batch already committed.
	 */
	private static void restoreMarkedArticles(final Context ctx, final JSONObject jobj) throws Exception {
		JSONObject jmarked = jobj.optJSONObject("marked");
		if (jmarked != null) {
			_Logger.infoCat("----Restore marked articles");
			ContentResolver cr = ctx.getContentResolver();
			{
				ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
				JSONArray jdefs = jmarked.optJSONArray("AlertDefs");
				if (jdefs != null) {
					int ndef = jdefs.length();
					for (int idef = 0; idef < ndef; ++idef) {
						JSONObject jdef = jdefs.getJSONObject(idef);
						String syncId = jdef.optString("syncId");
						// Only definitions with a non-empty syncId that is not yet stored are
						// inserted.
						if ((!StringUtil.isNull(syncId)) && !hasAlertDef(cr, syncId)) {
							ContentValues cv = new ContentValues();
							cv.put("syncId", syncId);
							String name = jdef.optString("name");
							cv.put("name", name);
							cv.put("info", jdef.optString("info"));
							cv.put("expStatus", jdef.optString("expStatus"));

							// A definition may already exist under the temporary id derived from
							// its name. In that case the row is updated in place to the real
							// syncId, its alert articles are repointed, and continue skips the
							// insert.
							String tempServerId = VIMClientContract.ZAlertDef.tempServerId(name);
							// When the temporary id equals the real one, the lookup is skipped,
							// because hasAlertDef has just found no row with that id.
							if (!tempServerId.equals(syncId)) {
								long defId = getAlertDefId(cr, tempServerId);
								if (defId != -1) {
									// update it
									_Logger.infoCat("---Fix temp AlertDef, temp serverId=" + tempServerId
											+ ", real serverId=" + syncId);
									ops.add(ContentProviderOperation.newUpdate(
											ContentUris.withAppendedId(VIMClientContract.ZAlertDef.CONTENT_URI, defId))
											.withValues(cv).build());
									fixTempAlertArticles(defId, syncId, ops);
									continue;
								}
							}
							ops.add(ContentProviderOperation.newInsert(VIMClientContract.ZAlertDef.CONTENT_URI)
									.withValues(cv).build());

						} else {
							_Logger.infoCat("---AlertDef exists, skip, id=" + syncId);
						}
					}
				}
				JSONArray jarts = jmarked.optJSONArray("KBArticles");
				if (jarts != null) {
					int nart = jarts.length();
					for (int iart = 0; iart < nart; ++iart) {
						JSONObject jart = jarts.getJSONObject(iart);
						String syncId = jart.optString("syncId");
						if ((!StringUtil.isNull(syncId)) && !hasKBArticle(cr, syncId)) {
							ContentValues cv = new ContentValues();
							cv.put("syncId", syncId);
							cv.put("name", jart.optString("name"));
							cv.put("info", jart.optString("info"));
							cv.put("contentUri", jart.optString("contentUri"));
							// Missing "flags" and "rating" default to 2 and 0.
							cv.put("flags", jart.optInt("flags", 2));
							cv.put("rating", jart.optInt("rating", 0));
							ops.add(ContentProviderOperation.newInsert(VIMClientContract.ZKBArticle.CONTENT_URI)
									.withValues(cv).build());
						} else {
							_Logger.infoCat("---KBArticle exists, skip, id=" + syncId);
						}
					}
				}
				if (ops.size() > 0) {
					cr.applyBatch("com.vmware.beacon.provider", ops);
				}
			}
			{
				ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
				JSONArray jalertArts = jmarked.optJSONArray("AlertArticles");
				if (jalertArts != null) {
					int nalertArt = jalertArts.length();
					for (int ialertArt = 0; ialertArt < nalertArt; ++ialertArt) {
						JSONObject jalertArt = jalertArts.getJSONObject(ialertArt);
						String defSyncId = jalertArt.optString("alertDefSyncId");
						String kbSyncId = jalertArt.optString("kbSyncId");
						if (StringUtil.isNull(defSyncId) || StringUtil.isNull(kbSyncId)) {
							_Logger.infoCat("---AlertArticle invalide, DefId=" + defSyncId + ", KBId=" + kbSyncId);
							continue;
						}
						// An existing link keeps its other flag bits and gains bit 2; for example,
						// flags 1 becomes 3. Its quote is replaced by the imported one.
						AlertArticleInfo info = findAlertArticle(cr, defSyncId, kbSyncId);
						if (info != null) {
							_Logger.infoCat("---AlertArticle exists, update, DefId=" + defSyncId + ", KBId="
									+ kbSyncId);
							ContentValues ucv = new ContentValues();
							ucv.put("quote", jalertArt.optString("quote"));
							ucv.put("flags", info._Flags | 2);
							ops.add(ContentProviderOperation.newUpdate(
									ContentUris.withAppendedId(VIMClientContract.ZAlertArticle.CONTENT_URI, info._Id))
									.withValues(ucv).build());
						} else {
							// A link whose definition is still absent after the first batch is
							// skipped with a warning.
							long defId = getAlertDefId(cr, defSyncId);
							if (defId == -1) {
								_Logger.warn("AlertDef not found, serverId=" + defSyncId);
								continue;
							}
							ContentValues cv = new ContentValues();
							cv.put("alertDefId", Long.valueOf(defId));
							cv.put("alertDefSyncId", defSyncId);
							cv.put("kbSyncId", kbSyncId);
							cv.put("quote", jalertArt.optString("quote"));
							cv.put("flags",
									jalertArt.optInt("flags", 2));
							cv.put("source", jalertArt.optInt("source", 0));
							ops.add(ContentProviderOperation.newInsert(VIMClientContract.ZAlertArticle.CONTENT_URI)
									.withValues(cv).build());
						}
					}
				}
				if (ops.size() > 0) {
					cr.applyBatch("com.vmware.beacon.provider", ops);
				}
			}
		}
	}

	/**
	 * Reads a "mapped" section that saveToJSON does not write. Each article's name yields a
	 * temporary definition id. Pass one creates missing definitions and articles; pass two links
	 * them, using defSyncIdMap to swap a temporary id for the real syncId of a definition whose
	 * expType equals it.
	 */
	private static void restoreMappedArticles(final Context ctx, final JSONObject jobj) throws Exception {
		JSONObject jmapped = jobj.optJSONObject("mapped");
		if (jmapped != null) {
			_Logger.infoCat("----Restore mapped articles");


			ContentResolver cr = ctx.getContentResolver();
			// fixAlertDefs must run first, so that getAlertDefSyncIdByGenId can match on expType.
			fixAlertDefs(cr);
			JSONArray jarts = jmapped.optJSONArray("KBArticles");
			if (jarts != null) {
				Map<String, String> defSyncIdMap = new HashMap<String, String>();
				int nart = jarts.length();
				{
					ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
					for (int iart = 0; iart < nart; ++iart) {
						JSONObject jart = jarts.getJSONObject(iart);
						String name = jart.optString("name");
						String info = jart.optString("info");
						// Alert Def
						String defSyncId = VIMClientContract.ZAlertDef.tempServerId(name);
						// When the temporary definition already exists, or the id is empty, the
						// article insert in the else branch is skipped too.
						if (StringUtil.isNull(defSyncId) || hasAlertDef(cr, defSyncId)) {
							_Logger.infoCat("---AlertDef exists, skip, syncId=" + defSyncId);
						}
						else {
							String realDefSyncId = getAlertDefSyncIdByGenId(cr, defSyncId);
							if (realDefSyncId != null) {
								_Logger.infoCat("---Found real AlertDef, skip, temp syncId=" + defSyncId
										+ ", real syncId=" + realDefSyncId);
								defSyncIdMap.put(defSyncId, realDefSyncId);
							} else {
								ContentValues cv = new ContentValues();
								cv.put("syncId", defSyncId);
								cv.put("name", name);
								cv.put("info", info);
								// expType is set to the temporary id itself, so a later
								// getAlertDefSyncIdByGenId lookup finds this row.
								cv.put("expType", defSyncId);
								ops.add(ContentProviderOperation.newInsert(VIMClientContract.ZAlertDef.CONTENT_URI)
													.withValues(cv).build());
							}

							// KBArticle
							String kbSyncId = jart.optString("syncId");
							if ((!StringUtil.isNull(kbSyncId)) && !hasKBArticle(cr, kbSyncId)) {
								ContentValues cv = new ContentValues();
								cv.put("syncId", kbSyncId);
								cv.put("name", name);
								cv.put("info", jart.optString("info"));
								cv.put("contentUri", jart.optString("contentUri"));

								cv.put("rating", jart.optInt("rating", 0));
								ops.add(ContentProviderOperation.newInsert(VIMClientContract.ZKBArticle.CONTENT_URI)
										.withValues(cv).build());
							} else {
								_Logger.infoCat("---KBArticle exists, skip, syncId=" + kbSyncId);
							}
						}
					}
					if (ops.size() > 0) {
						cr.applyBatch("com.vmware.beacon.provider", ops);
					}
				}
				{
					ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
					for (int iart = 0; iart < nart; ++iart) {
						JSONObject jart = jarts.getJSONObject(iart);
						String name = jart.optString("name");
						String kbSyncId = jart.optString("syncId");
						String defSyncId = VIMClientContract.ZAlertDef.tempServerId(name);
						// A temporary id resolved in pass one is replaced, so the link targets the
						// real definition.
						if (defSyncIdMap.containsKey(defSyncId)) {
							defSyncId = defSyncIdMap.get(defSyncId);
						}
						if (StringUtil.isNull(defSyncId) || StringUtil.isNull(kbSyncId)) {
							_Logger.infoCat("---Invalid AlertArticle, skip, " + "DefSyncId=" + defSyncId
									+ ", KBSyncId=" + kbSyncId);
							continue;
						}
						AlertArticleInfo artInfo = findAlertArticle(cr, defSyncId, kbSyncId);
						if (artInfo != null) {
							_Logger.infoCat("---AlertArticle exists, update flags, DefSyncId=" + defSyncId
									+ ", KBSyncId=" + kbSyncId);
							// Bit 1 is added while other bits are kept; for example, flags 2
							// becomes 3.
							artInfo._Flags |= 1;
							ContentValues ucv = new ContentValues();
							ucv.put("flags", artInfo._Flags);
							ops.add(ContentProviderOperation.newUpdate(
									ContentUris.withAppendedId(VIMClientContract.ZAlertArticle.CONTENT_URI,
											artInfo._Id)).withValues(ucv).build());
							continue;
						}
						// create alert article
						long defId = getAlertDefId(cr, defSyncId);
						if (defId == -1) {
							_Logger.warn("Unable to create AlertArticle, AlertDef not found, DefSyncId=" + defSyncId);
							continue;
						}
						ContentValues cv = new ContentValues();
						cv.put("alertDefId", Long.valueOf(defId));
						cv.put("alertDefSyncId", defSyncId);
						cv.put("kbSyncId", kbSyncId);
						cv.put("flags", 1);
						cv.put("timeSync", Long.MAX_VALUE);
						cv.put("source", 1);
						ops.add(ContentProviderOperation.newInsert(VIMClientContract.ZAlertArticle.CONTENT_URI)
								.withValues(cv).build());
					}
					if (ops.size() > 0) {
						cr.applyBatch("com.vmware.beacon.provider", ops);
					}
				}
			}
		}
	}

	/**
	 * For every named definition whose expType does not start with "alarm-" (including null or
	 * empty), overwrites expType with the temporary id derived from its name. All updates are
	 * committed in one batch before the cursor closes.
	 */
	private static void fixAlertDefs(ContentResolver cr) throws Exception {
		Cursor cur = cr.query(VIMClientContract.ZAlertDef.CONTENT_URI, new String[] { "_id", "name", "expType" },
				null, null, null);
		try {
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			while (cur.moveToNext()) {
				String name = cur.getString(1);
				if (StringUtil.isNull(name)) {
					continue;
				}
				String genId = cur.getString(2);
				if ((!StringUtil.isNull(genId)) && genId.startsWith("alarm-")) {
					continue;
				}

				genId = VIMClientContract.ZAlertDef.tempServerId(cur.getString(1));
				ContentValues ucv = new ContentValues();
				ucv.put("expType", genId);
				long id = cur.getLong(0);
				ops.add(ContentProviderOperation.newUpdate(
						ContentUris.withAppendedId(VIMClientContract.ZAlertDef.CONTENT_URI, id))
							.withValues(ucv).build());
			}
			if (ops.size() > 0) {
				cr.applyBatch("com.vmware.beacon.provider", ops);
			}

		} finally {
			cur.close();
		}
	}

	/**
	 * Selects rows by the local alertDefId rather than the old syncId, so every link of a renamed
	 * definition gets the new alertDefSyncId. The operation is only appended to ops; the caller
	 * applies it.
	 */
	public static void fixTempAlertArticles(long alertDefId, String serverId, ArrayList<ContentProviderOperation> ops) {
		ContentProviderOperation.Builder builder = ContentProviderOperation
				.newUpdate(VIMClientContract.ZAlertArticle.CONTENT_URI);
		String where = "alertDefId=? ";
		String[] args = { String.valueOf(alertDefId) };
		builder.withSelection(where, args);
		ContentValues ucv = new ContentValues();
		ucv.put("alertDefSyncId", serverId);
		builder.withValues(ucv);
		ops.add(builder.build());
	}

	/**
	 * Returns the _id of the first row with this syncId, or -1 if none exists. -1 is the sentinel
	 * the callers compare against.
	 */
	private static long getAlertDefId(ContentResolver cr, String serverId) {
		Cursor cur = cr.query(VIMClientContract.ZAlertDef.CONTENT_URI, new String[] { "_id" }, "syncId=?",
				new String[] { serverId }, null);
		try {
			if (!cur.moveToNext()) {
				return -1;
			}
			return cur.getLong(0);
		} finally {
			cur.close();
		}
	}

	/**
	 * Returns the syncId of the first definition whose expType equals genId, or null when none
	 * matches.
	 */
	private static String getAlertDefSyncIdByGenId(ContentResolver cr, String genId) {
		Cursor cur = cr.query(VIMClientContract.ZAlertDef.CONTENT_URI, new String[] { "syncId" }, "expType=?",
				new String[] { genId }, null);
		try {
			if (!cur.moveToNext()) {
				return null;
			}
			return cur.getString(0);
		} finally {
			cur.close();
		}
	}

	private static boolean hasAlertDef(ContentResolver cr, String serverId) {
		return (getAlertDefId(cr, serverId) != -1);
	}

	private static boolean hasKBArticle(ContentResolver cr, String serverId) {
		Cursor cur = cr.query(VIMClientContract.ZKBArticle.CONTENT_URI, new String[] { "_id" }, "syncId=?",
				new String[] { serverId }, null);
		try {
			return cur.moveToNext();
		} finally {
			cur.close();
		}

	}

	private static boolean hasAlertArticle(ContentResolver cr, String defSyncId, String kbSyncId) {
		return (findAlertArticle(cr, defSyncId, kbSyncId) != null);
	}

	/**
	 * Returns the id and flags of the first link matching both sync ids, or null when no row
	 * matches.
	 */
	private static AlertArticleInfo findAlertArticle(ContentResolver cr, String defSyncId, String kbSyncId) {
		Cursor cur = cr.query(VIMClientContract.ZAlertArticle.CONTENT_URI, new String[] { "_id", "flags" },
				"alertDefSyncId=? AND kbSyncId=?", new String[] { defSyncId,
					kbSyncId }, null);
		try {
			if (!cur.moveToNext()) {
				return null;
			}
			AlertArticleInfo info = new AlertArticleInfo();
			info._Id = cur.getLong(0);
			info._Flags = cur.getInt(1);
			return info;

		} finally {
			cur.close();
		}
	}

	/**
	 * Holds one alert-article row. restoreMappedArticles changes _Flags in place and then writes
	 * it back.
	 */
	private static class AlertArticleInfo {
		long _Id;
		int _Flags;
	}
}
