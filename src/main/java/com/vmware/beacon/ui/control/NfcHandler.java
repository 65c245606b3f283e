/*
 * Builds an NFC push message that carries a JSON export of the filter whose ID the cache returns
 * from getVIPFilterId. register attaches a handler to the activity only when the device has an NFC
 * adapter. When a push begins, the adapter calls createNdefMessage, which asks getJSONData for
 * UTF-8 bytes and wraps them in a single MIME record, or sends nothing if encoding failed.
 */
package com.vmware.beacon.ui.control;

import android.content.Context;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;

import com.vmware.beacon.cache.CacheManager;
import com.vmware.beacon.model.FilterHelper;
import com.vmware.beacon.ui.VIMClientDrawerActivity;
import com.vmware.mobile.share.Logger;

import org.json.JSONObject;

/**
 * Handles NFC handoff
 *
 */
public class NfcHandler implements NfcAdapter.CreateNdefMessageCallback {
    private static Logger _Logger = Logger.getLogger(NfcHandler.class);

    private final VIMClientDrawerActivity _Activity;

    public static NfcHandler register(VIMClientDrawerActivity act) {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(act.getApplicationContext());
        // With no NFC hardware this returns null, so callers must allow for a null handler.
        if (adapter == null) {
            return null;
        }

        final NfcHandler nfcHandler = new NfcHandler(act);
        // The adapter calls createNdefMessage on this handler when a push starts from this
        // activity.
        adapter.setNdefPushMessageCallback(nfcHandler, act);
        return nfcHandler;
    }

    public NfcHandler(VIMClientDrawerActivity act) {
        _Activity = act;
    }

    @Override
    public NdefMessage createNdefMessage(NfcEvent event) {
        final byte[] data = getJSONData(_Activity);
        if(data != null) {
            _Logger.infoCat("****Created json data for nfc");
            // TNF 2 is the MIME media type, so the type field holds the MIME string and the record
            // ID is left empty.
            final NdefRecord nfcRecord =
                new NdefRecord((short) 2, "application/json".getBytes(), new byte[0], data);
            return new NdefMessage(new NdefRecord[] { nfcRecord });
        }

        // Returning null means no message is offered for this push.
        return null;
    }

    /**
     * Create a JSON representation packed as UTF-8
     * @return the encoded bytes, or null on failure
     */
    public static byte[] getJSONData(Context ctx) {
        // Any exception from the filter lookup, the serialisation or the encoding is logged here,
        // and the method returns null.
        try {
            final long filterId = CacheManager.getInstance().getVIPFilterId();
            final JSONObject jobj = FilterHelper.saveToJSON(ctx, filterId, false);
            return jobj.toString().getBytes("UTF8");
        }
        catch(Exception ex) {
            _Logger.error("Unable to create JSON data", ex);
        }
        return null;
    }
}
