/*
 * Shows an about screen with the formatted app version and the about.txt asset text, and a
 * feedback button that opens an email composer. Tapping the button calls startFeedback, which
 * builds either a plain mailto intent or, when log sending is on, a send intent with the log file
 * and a database copy attached. Both intents get a subject and a device-details body from
 * getFeedbackText. A failure while building or launching the intent is logged and shown as an
 * error dialog.
 */
package com.vmware.mobile.ui;

import android.app.ActionBar;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;

import com.vmware.beacon.R;
import com.vmware.beacon.providers.DataFileProvider;
import com.vmware.mobile.helper.GlobalHelper;
import com.vmware.mobile.helper.ViewHelper;
import com.vmware.mobile.share.Logger;

import java.io.File;
import java.util.ArrayList;

public class AboutActivity extends BaseActivity {
	private static Logger _Logger = Logger.getLogger(AboutActivity.class);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		
		ActionBar bar = getActionBar();
		// Replaces all display options with title plus home icon; the up arrow is enabled
		// separately on the next line.
		bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE|ActionBar.DISPLAY_SHOW_HOME);
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setBackgroundDrawable(getResources().getDrawable(R.drawable.header_bkg));
		bar.setTitle(R.string.aboutTitle);

		updateUI();
	}

	private void updateUI() {
		String version = getString(R.string.version, GlobalHelper.getVersion(this));
		ViewHelper.setTextToView(this, R.id.version, version);

		String aboutText = ViewHelper.getTextFromAssets(this, "about.txt");
		TextView vAbout = (TextView) findViewById(R.id.aboutText);
		// The about text is set only when the layout provides the text view.
		if (vAbout != null) {
			String text = aboutText;
			vAbout.setText(text);
			// Linkify scans the text already in the view, so it must run after setText.
			Linkify.addLinks(vAbout, Linkify.WEB_URLS);
		}

		ViewHelper.setOnClickListener(this, R.id.buttonFeedback, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startFeedback();
			}
		});
	}

	private void startFeedback() {
		try {
			boolean sendLogs = GlobalHelper.isSendLogs();
			Intent intent;
			if (sendLogs) {
				// The database is copied first so that its returned path can be attached next to
				// the log.
				String dbPath = GlobalHelper.copyDB(this);
				String logPath = GlobalHelper.getLogPath();
				intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
				intent.setType("text/plain");
				String[] recipients = { "dev@mail.example" };
				intent.putExtra(Intent.EXTRA_EMAIL, recipients);
				ArrayList<Uri> uris = new ArrayList<Uri>();
				String[] filePaths = { logPath, dbPath };
				// The log comes first, then the database copy; each path becomes a
				// DataFileProvider content Uri that the receiving app opens.
				for (String file : filePaths) {
					File fileIn = new File(file);
					Uri u = DataFileProvider.buildDataFileUri(fileIn);
					uris.add(u);
				}
				intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
			} else {
				// Without logs, ACTION_SENDTO with a mailto Uri sends only subject and body, with
				// no attachments.
				intent = new Intent(Intent.ACTION_SENDTO);
				intent.setType("text/plain");
				intent.setData(Uri.parse("mailto:feedback@mail.example"));
			}

			intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedbackTitle));
			intent.putExtra(Intent.EXTRA_TEXT, getFeedbackText());
			startActivity(intent);
		} catch (Exception ex) {
			_Logger.error("Unable to send email", ex);
			ViewHelper.showErrorDialog(this, getString(R.string.activityNotFound));
		}
	}

	/**
	 * Builds text such as "\n<app title> <version>\nAndroid <release>\n<model>", so the body opens
	 * with an empty line.
	 */
	private String getFeedbackText() {
		StringBuffer strbuf = new StringBuffer();
		strbuf.append('\n');
		strbuf.append(getString(R.string.app_title));
		strbuf.append(' ');
		strbuf.append(getString(R.string.version, GlobalHelper.getVersion(this)));
		strbuf.append('\n');
		strbuf.append("Android ");
		strbuf.append(Build.VERSION.RELEASE);
		strbuf.append('\n');
		strbuf.append(Build.MODEL);
		return strbuf.toString();
	}
}
