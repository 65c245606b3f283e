/*
 * Exports the VIP filter of the default account as a JSON file and hands it to another app through
 * a send intent. The activity has no screen of its own: onCreate shows a toast, builds and
 * launches the share synchronously, then finishes. Any failure in building or launching the share
 * is logged, and the activity still finishes.
 */
package com.vmware.beacon.ui.data;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.vmware.beacon.R;
import com.vmware.beacon.cache.CacheManager;
import com.vmware.beacon.contracts.VIMClientContract;
import com.vmware.beacon.model.FilterHelper;
import com.vmware.beacon.providers.DataFileProvider;
import com.vmware.mobile.helper.GlobalHelper;
import com.vmware.mobile.helper.ViewHelper;
import com.vmware.mobile.share.Logger;
import com.vmware.mobile.share.base.FileUtil;

import java.io.File;

import org.json.JSONObject;

/**
 * Activity for sharing the VIP data.
 */
public class DataExportActivity extends Activity {

    private static Logger _Logger = Logger.getLogger(DataExportActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ViewHelper.toastMessage(this, getString(R.string.working));
        startShare();
        // Runs after startShare has returned, whether the share launched or failed.
        finish();
    }

    private void startShare() {
        try {
            long filterId = CacheManager.getInstance().getVIPFilterId();
            VIMClientContract.ZAccount zAccount = CacheManager.getInstance().getDefaultAccount(this);
            // If no default account is returned, this throws and the catch below abandons the
            // share.
            String serverAddress = zAccount.getServerAddress();
            JSONObject jobj = FilterHelper.saveToJSON(this, filterId, true);
            Intent msg = new Intent(Intent.ACTION_SEND);
            // The server address goes into the temporary file name prefix, so each export names
            // its server.
            File tmpFile = GlobalHelper.createTempFile(GlobalHelper.getAppName() + "-" + serverAddress + "-", ".json");
            // Written as JSON indented by four spaces per level.
            FileUtil.writeTextFile(tmpFile.getAbsolutePath(), jobj.toString(4));
            // The file is passed as a content URI from DataFileProvider rather than as a file
            // path.
            msg.putExtra(Intent.EXTRA_STREAM, DataFileProvider.buildDataFileUri(tmpFile));
            msg.setType("application/json");
            msg.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.vipShareFmt, serverAddress));
            startActivity(msg);
        } catch (Exception ex) {
            // Every exception in the export ends here, so nothing is shown to the user beyond the
            // earlier toast.
            _Logger.error("Unable to share VIP", ex);
        }
    }
}
