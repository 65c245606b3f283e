/*
 * Handles NGC-type sync requests for the VIM client service, of which quick search is the only
 * kind that does any work. onNewRequest routes each request by service type and NGC support.
 * quickSearch sends the term through the NGC client and parses the JSON reply. It inserts each
 * virtual machine not yet stored as a new item row, then syncs alerts for those new rows. Progress
 * goes to the request's callback as 0 at start and 100 at the end, or with the exception on
 * failure. createClient must have run first, because it is what sets the NGC client that
 * quickSearch uses.
 */
package com.vmware.beacon.ngc;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;

import com.vmware.beacon.model.LoadType;
import com.vmware.beacon.model.MOType;
import com.vmware.beacon.vim.ObjSpec;
import com.vmware.beacon.vim.ServiceManager;
import com.vmware.beacon.vim.VIMClient;
import com.vmware.beacon.vim.VIMClientService;
import com.vmware.beacon.vim.ZServiceCallback;
import com.vmware.beacon.vim.exception.UserAbortException;
import com.vmware.mobile.share.Logger;
import com.vmware.mobile.share.base.StringUtil;
import com.vmware.mobile.share.base.Util;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class NGCClientService extends VIMClientService {

    private static Logger _Logger = Logger.getLogger(NGCClientService.class);

    /**
     * Tagging a request with the NGC service type is what makes onNewRequest claim it instead of
     * returning false.
     */
    public static class NGCRequest extends SyncRequest {

        public NGCRequest(ObjSpec spec, ZServiceCallback callback) {
            super(spec, callback);
        }

        @Override
        public ServiceType getServiceType() {
            return ServiceType.NGC;
        }
    }

    public static class QuickSearchRequest extends NGCRequest {

        private String _SearchTerm;

        public QuickSearchRequest(ObjSpec spec, String term, ZServiceCallback callback) {
            super(spec, callback);

            _SearchTerm = term;
        }

        /**
         * A failed quick search reports itself as not retryable to anything that consults
         * isRetryable.
         */
        @Override
        public boolean isRetryable() {
            return false;
        }

        public String getSearchTerm() {
            return _SearchTerm;
        }

        public void setSearchTerm(String term) {
            _SearchTerm = term;
        }

    }

    /**
     * Assigned only in createClient; quickSearch dereferences it without a null check.
     */
    private NGCClient _NGCClient;

    public NGCClientService(Context context, long id) {
        super(context, id);
    }


    @Override
    protected VIMClient createClient() {
        // The NGC client is built before delegating, so the field is ready; the returned VIMClient
        // is whatever the base class creates.
        _NGCClient = new NGCClient(ServiceManager.getNGCAccount(), this);
        return super.createClient();
    }

    @Override
    protected boolean onNewRequest(SyncRequest req) throws Exception {
        final boolean bret;

        // The comparison uses declaration order: any service type declared before NGC gets false
        // here, while NGC and any type declared after it are claimed.
        if (req.getServiceType().ordinal() < ServiceType.NGC.ordinal()) {
            bret = false;
        } else if (ServiceManager.supportNGC() == false) {
            _Logger.warn("No NGC support");
            bret = true;
        } else if (req instanceof QuickSearchRequest) {
            bret = true;
            quickSearch((QuickSearchRequest) req);
        } else {
            bret = true;
        }
        return bret;
    }

    private void quickSearch(QuickSearchRequest req) throws Exception {
        _Logger.infoCat("========quickSearch, term="
                            + req.getSearchTerm());
        try {
            Context ctx = getContext();
            long timeSync = System.currentTimeMillis();
            String response;
            // Opening progress report of 0 with no error, sent before the network call; the
            // success path ends it with a 100 report and the failure path with the exception.
            req.getCallback().reportSync(req.getObjSpec().getAccountId(),
                                         req.getObjSpec().getFilterId(), 
                                         -1, 0, null, -1);
            response = _NGCClient.quickSearch(req.getSearchTerm());
            if (!StringUtil.isNull(response)) {
                ContentResolver cr = ctx.getContentResolver();
                // The reply must be a JSON array of groups, each optionally holding a "results"
                // array; groups with a missing or empty array are skipped.
                JSONArray jobjs = new JSONArray(response);
                for (int iobj = 0; iobj < jobjs.length(); ++iobj) {
                    JSONObject jobj = jobjs.getJSONObject(iobj);
                    JSONArray jitems = jobj.optJSONArray("results");
                    int nitem;

                    if (jitems == null) {
                        nitem = 0;
                    } else {
                        nitem = jitems.length();
                    }
                    if (nitem <= 0) {
                        continue;
                    }
                    // Built per group and holds only rows inserted in this pass, keyed by sync id
                    // with the new row id as value.
                    Map<String, Long> vmMap = new HashMap<String, Long>();
                    for (int iitem = 0; iitem < nitem; ++iitem) {
                        JSONObject jitem = jitems.getJSONObject(iitem);
                        String moUrn;
                        String moType;
                        String moName;
                        String syncId = null;
                        long eid;

                        moUrn = Util.getStringProperty(jitem, "id", null);
                        moType = Util.getStringProperty(jitem, "type", null);
                        moName = Util.getStringProperty(jitem, "name", null);
                        // The type match ignores case, and items of any other type, or with no
                        // type, are ignored.
                        if (!"VirtualMachine".equalsIgnoreCase(moType)) {
                            continue;
                        }
                        // the server id is the fourth ':'-separated part of the urn
                        if (!StringUtil.isNull(moUrn)) {
                            String[] segs = moUrn.split(":");
                            // For an id "a:b:c:d:e" the sync id is "d"; an id with fewer than four
                            // segments leaves syncId null, so the item is skipped below.
                            if (segs.length > 3) {
                                syncId = segs[3];
                            }
                        }
                        if (StringUtil.isNull(syncId)) {
                            _Logger.warn("Empty syncId, skip");
                            continue;
                        }
                        if (StringUtil.isNull(moName)) {
                            _Logger.warn("Empty name, skip");
                            continue;
                        }
                        // Only items with no existing entity (negative id) are inserted; items
                        // already stored are neither updated nor passed on for alerts.
                        if (getZEntityId(cr, syncId) < 0) {
                            ContentValues cv = new ContentValues();

                            cv.put("syncId", syncId);
                            cv.put("timeSync", timeSync);
                            cv.put("flags", 0);
                            cv.put("name", moName);
                            // The row id is read from the second path segment of the URI returned
                            // by insert; a non-numeric segment throws and lands in the catch
                            // below.
                            eid = Long.parseLong(cr.insert(ZITEM_URI, cv)
                                                 .getPathSegments().get(1));
                            vmMap.put(syncId, eid);
                        }
                    }
                    // Alerts are synced once per group, and only when that group added at least
                    // one new VM.
                    if (vmMap.size() > 0) {
                        syncItemAlerts(null,
                                       vmMap, timeSync, null,
                                       LoadType.VM, MOType.VM);
                    }
                }
            }
            req.getCallback().reportSync(req.getObjSpec().getAccountId(),
                                         req.getObjSpec().getFilterId(), 
                                         -1, 100, null, 0);
        } catch (Exception e) {
            _Logger.error("Search error", e);
            // The exception is logged as an error first, then replaced with a UserAbortException
            // naming the filter id when the user is aborting, so the callback and caller see an
            // abort.
            if (isUserAborting()) {
                e = new UserAbortException("User aborted search"
                                           + ", filterId="
                                           + req.getObjSpec()
                                           .getFilterId());
            }
            req.getCallback().reportSync(req.getObjSpec().getAccountId(),
                                         req.getObjSpec().getFilterId(), 
                                         -1, 0, e, -1);
            // Rethrown after the callback is told, so the failure also reaches the caller of
            // onNewRequest.
            throw e;
        }
    }
}
