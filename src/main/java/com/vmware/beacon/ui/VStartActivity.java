/*
 * Gates the app launch on EULA acceptance. On first run it opens the EULA screen through an
 * implicit intent and waits for the result; once accepted, or when the marker already exists, it
 * routes to LoginActivity without a valid account, otherwise to the two-pane or drawer main
 * activity. It then finishes.
 */
package com.vmware.beacon.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.vmware.beacon.R;
import com.vmware.beacon.cache.CacheManager;
import com.vmware.beacon.contracts.VIMClientContract;
import com.vmware.beacon.ui.login.LoginActivity;
import com.vmware.mobile.helper.GlobalHelper;
import com.vmware.mobile.helper.ViewHelper;
import com.vmware.mobile.share.Logger;
import com.vmware.mobile.ui.UiUtilities;

public class VStartActivity extends Activity {
    private static Logger _Logger = Logger.getLogger(VStartActivity.class);

    /**
     * This is the only request code accepted; any other code finishes the activity.
     */
    private static final int _REQUEST_CODE_EULA    = 1199; 

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        _Logger.infoCat("======VStartActivity starting");
        
        try {
            // The marker is saved only after the EULA returns RESULT_OK, so declining keeps the
            // EULA for the next launch.
            if (GlobalHelper.hasEULAMarker()) {
                startMain();
            } else {
                ViewHelper.toastMessage(this, getString(R.string.loading));
                
                // Show EULA
                Intent intent = new Intent("com.vmware.beacon.INFO");
                intent.setData(Uri.parse("http://info/eula"));
                intent.putExtra("_show_cancel", true);
                
                startActivityForResult(intent, _REQUEST_CODE_EULA);
                _Logger.infoCat("---Started eula...");
            }
        } catch (Exception ex) {
            ViewHelper.showErrorDialog(this, ex.getMessage(), true);
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        _Logger.infoCat("----onActivityResult, resultCode=" + resultCode + 
                ", requestCode=" + requestCode);
        
        // Cancel or any other non-OK result ends the launch without saving the marker.
        if (resultCode != RESULT_OK) {
            finish();
            return;
        }

        if (requestCode == _REQUEST_CODE_EULA) {
            GlobalHelper.saveEULAMarker();
            startMain();
        } else {
            _Logger.warn("VStartActivity received Unknown request code=" +
                    requestCode);
            finish();
        }
    }
    
    private void startMain() {
        try {
            VIMClientContract.ZAccount account = 
                CacheManager.getInstance().getDefaultAccount(this);

            Intent intent;

            if (account.isInvalid()) {
                intent = new Intent(this, LoginActivity.class);
            } else {
                if (UiUtilities.useTwoPane(this)) {
                    intent = new Intent(this, VIMClientActivity.class);
                } else {
                    intent = new Intent(this, VIMClientDrawerActivity.class);
                }
            }
            
            // The target is brought forward if it already runs, and this activity finishes so Back
            // does not return to it.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            
            this.startActivity(intent);
            
            finish();
        } catch (Exception ex) {
            ViewHelper.showErrorDialog(this, ex.getMessage(), true);
        }
    }
}
