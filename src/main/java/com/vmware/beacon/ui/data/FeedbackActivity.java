/*
 * Opens a mail app with a prefilled feedback message, then closes itself without showing a screen.
 * When log sending is on, it attaches the log file (plus a database copy on internal builds) as
 * content URIs on a multi-send intent. Otherwise it opens a plain mailto compose. The body lists
 * the app version, service type and API version, Android release and device model. A failure to
 * build or launch the intent is logged and shown in an error dialog.
 */
package com.vmware.beacon.ui.data;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.vmware.beacon.R;
import com.vmware.beacon.cache.CacheManager;
import com.vmware.beacon.providers.DataFileProvider;
import com.vmware.mobile.helper.GlobalHelper;
import com.vmware.mobile.helper.ViewHelper;
import com.vmware.mobile.share.Logger;

import java.io.File;
import java.util.ArrayList;

/**
 * Activity to send feedback (actually an invisible activity that sends feedback then closes itself even if something goes wrong)
 */
public class FeedbackActivity extends Activity {
    private static Logger _Logger = Logger.getLogger(FeedbackActivity.class);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on first creation, so a recreated instance does not launch a second feedback
        // intent.
        if (savedInstanceState == null) {
            startFeedback();
        }
        // Finishes on every path, including recreation and failure.
        finish();
    }

    private void startFeedback() {
        try {
            Intent emailIntent;

            boolean sendLogs = GlobalHelper.isSendLogs();
            if (sendLogs) {
                String dbPath = GlobalHelper.copyDB(this);
                String logPath = GlobalHelper.getLogPath();
                emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                emailIntent.setType("text/plain");
                String[] recipients = { "feedback@vendor.example" }; //$NON-NLS-1$
                emailIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
                ArrayList<Uri> uris = new ArrayList<>();
                // Internal builds attach the log and the database copy; other builds attach only
                // the log.
                String[] filePaths = GlobalHelper.isInternalBuild() ? new String[] { logPath, dbPath } : new String[] { logPath };
                for (String fileIn : filePaths) {
                    File file = new File(fileIn);
                    Uri u = DataFileProvider.buildDataFileUri(file);
                    uris.add(u); }
                // ACTION_SEND_MULTIPLE expects its attachments as an ArrayList of URIs under
                // EXTRA_STREAM.
                emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            } else {
                // Without attachments, ACTION_SENDTO with a mailto: URI limits the targets to apps
                // that handle mailto.
                emailIntent = new Intent(Intent.ACTION_SENDTO);
                emailIntent.setType("text/plain");
                emailIntent.setData(Uri.parse("mailto:feedback@vendor.example"));
            }
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedbackTitle));
            emailIntent.putExtra(Intent.EXTRA_TEXT, getFeedbackText());
            startActivity(emailIntent);

        } catch (Exception ex) {
            // Exceptions from startActivity, such as no app able to handle the intent, end here
            // too.
            _Logger.error("Unable to send email", ex); //$NON-NLS-1$
            ViewHelper.showErrorDialog(this, getString(R.string.activityNotFound));
        }
    }

    /**
     * Builds a body that starts with an empty line, then the app title and version, the service
     * type (ESX or VC) with its API version, "Android" with the release, and the device model,
     * each on its own line.
     */
    private String getFeedbackText() {
        StringBuffer strbuf = new StringBuffer();
        strbuf.append('\n');
        strbuf.append(getString(R.string.app_title));
        strbuf.append(' ');
        strbuf.append(getString(R.string.version, GlobalHelper.getVersion(this)));
        strbuf.append('\n');
        strbuf.append(getString(CacheManager.getInstance().isServiceESX(this) ? R.string.serviceESX : R.string.serviceVC));
        strbuf.append(' ');
        // "???" stands in when the service has no apiVersion value.
        strbuf.append(CacheManager.getInstance().getServiceValue(this, "apiVersion", "???")); //$NON-NLS-1$
        strbuf.append('\n');
        strbuf.append("Android "); //$NON-NLS-1$
        strbuf.append(Build.VERSION.RELEASE);
        strbuf.append('\n');
        strbuf.append(Build.MODEL);
        return strbuf.toString();
    }
}
