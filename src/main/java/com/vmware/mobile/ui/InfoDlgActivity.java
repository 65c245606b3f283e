/*
 * Activity that shows one info dialog, picked by the first path segment of the intent's data URI.
 * onCreate reads the button and message options from the intent extras. On the first onResume the
 * dialog is built with its positive button hidden. It is then filled with the supplied message, or
 * a refresh loads "<type>.txt" from assets, turns it into HTML in the background and shows it
 * through postRefresh. The content goes into a TextView or a WebView, depending on the layout, and
 * the button is shown again. A button press records a state on UserAction for the given action id
 * and closes the activity.
 */
package com.vmware.mobile.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.util.Linkify;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.vmware.beacon.R;
import com.vmware.mobile.db.DBHelper;
import com.vmware.mobile.helper.HtmlHelper;
import com.vmware.mobile.helper.ViewHelper;
import com.vmware.mobile.share.Logger;

/**
 * Info Dialog Activity
 */
public class InfoDlgActivity
extends BaseActivity
{
    private static Logger           _Logger = Logger.getLogger(InfoDlgActivity.class);
    /**
     * Built once in showInfoDlg; being non-null also stops onResume from rebuilding it on later
     * resumes.
     */
    private Dialog                  _InfoDialog;
    /**
     * Used both for the title lookup and for the asset file name.
     */
    private String                  _InfoType;
    /**
     * HTML shown in the dialog, taken from the message extra or loaded from assets.
     */
    private String                  _InfoData;
    private boolean                 _ShowCancel;
    /**
     * -1 means no label was given; onCreate then picks a default.
     */
    private int                     _OkTitleId;
    private String                  _Message;
    /**
     * Identifies the UserAction whose state is set when a button is pressed; -1 when the extra is
     * absent.
     */
    private long                    _ActionId;
    public final static String      _USER_ACTION = "com.vmware.beacon.USER_ACTION";
    
    
    // ---------------------------------------------------------------
    // Lifecycle
    // ---------------------------------------------------------------

    /**
     * Make the activity visible
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        setVisible(true);
    }

    
    /**
     * Read the info type and the dialog options from the intent
     */
    @Override
    public void onCreate(
        Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Uri uri = getIntent().getData();
        // The intent must carry a data URI; for a path "/eula" the segments are ["eula"], so the
        // type is "eula".
        _InfoType = uri.getPathSegments().get(0);
        
        Intent intent = getIntent();
        _ShowCancel = intent.getBooleanExtra(ARG_SHOW_CANCEL, false);
        _OkTitleId = intent.getIntExtra(ARG_CUSTOM_OK_TITLE, -1);
        _Message = intent.getStringExtra(ARG_CUSTOM_MESSAGE);
        _ActionId = intent.getLongExtra(ARG_ACTION_ID, -1L);
        
        if (_OkTitleId < 0)
        {
            // With a cancel button the confirming label is Accept, otherwise OK.
            _OkTitleId = _ShowCancel ? R.string.accept : R.string.ok; 
        }
    }

    
    /**
     * Show the dialog, then fill it with the message or start the refresh
     */
    @Override
    public void onResume()
    {
        super.onResume();
        // Only the first resume builds and fills the dialog, so returning to the activity does not
        // reload it.
        if (_InfoDialog == null)
        {
            showInfoDlg();
            if (_Message != null)
            {
                _InfoData = _Message;
                updateInfoDlg();
            }
            else
            {
                // With no message given, the content is loaded from assets by backgroundRefresh.
                startRefresh(DBHelper.RefreshType.SMART);
            }
        }
    }
    
    
    private void showInfoDlg()
    {
        if (_InfoDialog == null)
        {
            ContextThemeWrapper context = new ContextThemeWrapper(this, R.style.DialogTheme);
            // The negative-button listener is passed only when _ShowCancel is set.
            _InfoDialog = ViewHelper.showCustomDialog(
                context,
                R.string.infoTitle,
                0,
                R.layout.info_dlg,
                _OnDlgClick,
                _OkTitleId,
                _ShowCancel ? _OnDlgClick : null,
                R.string.cancel);
            // Back or an outside tap cannot dismiss it; only the buttons close the activity.
            _InfoDialog.setCancelable(false);
            // Unknown types give an empty title; see findTitle.
            _InfoDialog.setTitle(findTitle(_InfoType));
            
            //
            // Hide the button
            //
            ((AlertDialog)_InfoDialog).getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.GONE);
        }
    }

    
    /**
     * Update info
     */
    private void updateInfoDlg()
    {
        if (_InfoDialog != null)
        {
            long curTime = System.currentTimeMillis();
            View vdata = _InfoDialog.findViewById(R.id.info);
            // The layout may hold either a TextView or a WebView under R.id.info; the TextView
            // path renders the HTML itself and turns web addresses into links.
            if (vdata instanceof TextView)
            {
                TextView vinfo;
                vinfo = (TextView)vdata;
                CharSequence styledText = Html.fromHtml(_InfoData);
                vinfo.setText(styledText);
                Linkify.addLinks(vinfo, Linkify.WEB_URLS);
            }
            else
            {
                String htmlData = _InfoData;
                WebView vweb;
                // Anything that is not a TextView is cast to WebView, and the cast throws for any
                // other type.
                vweb = (WebView)vdata;
                vweb.setWebViewClient(_WebClient);
                // Links inside the page go through _WebClient rather than loading inside the
                // dialog.
                vweb.loadDataWithBaseURL(null, htmlData, "text/html", "utf-8", "about:blank");
            }
            ((AlertDialog)_InfoDialog).getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
        }
    }
    
    
    /**
     * Constant names must match the info type string exactly, since valueOf is case-sensitive.
     */
    private enum InfoType
    {
        privacy (R.string.privacy), 
        copyright (R.string.copyright), 
        osl (R.string.osl), 
        eula (R.string.eula),
        alert (R.string.alert);
        
        private int _TitleId;
        
        InfoType(
            int titleId)
        {
            _TitleId = titleId;
        }
    }

    
    /**
     * Find the info title
     */
    private String findTitle(
        String infoType)
    {
        String string;
        try
        {
            // valueOf throws for an unknown or null type, and that falls through to the empty
            // title.
            string = getString(InfoType.valueOf(infoType)._TitleId);
        }
        catch (Exception ex)
        {
            string = new String();
        }
        
        return string;
    }
    
    // ---------------------------------------------------------------
    // Refreshable
    // ---------------------------------------------------------------

    @Override
    protected void postRefresh()
    {
        // Runs after backgroundRefresh and shows the loaded HTML.
        updateInfoDlg();
    }
    

    @Override
    protected void backgroundRefresh(
        DBHelper.RefreshType refreshType)
    throws Exception
    {
        // For type "eula" this reads "eula.txt"; the plain text is then converted so both display
        // paths receive HTML.
        _InfoData = ViewHelper.getTextFromAssets(this, _InfoType + ".txt");
        _InfoData = HtmlHelper.textToHtml(_InfoData);
    }


    // ---------------------------------------------------------------
    // Event Handler
    // ---------------------------------------------------------------

    private DialogInterface.OnClickListener     _OnDlgClick = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(
            DialogInterface dlg, 
            int buttonId)
        {
            // Each button records a different state for the action; only the positive one sets
            // RESULT_OK.
            if (buttonId == AlertDialog.BUTTON_POSITIVE)
            {
                setResult(RESULT_OK, new Intent());
                UserAction.setState(_ActionId, 3);
            }
            else
            {
                UserAction.setState(_ActionId, 1);
            }
            // Both buttons close the activity.
            finish();
        }
    };
    
    
    private WebViewClient _WebClient = new WebViewClient()
    {
        @Override
        public void onPageFinished(
            WebView view, 
            String url)
        {
            _Logger.infoCat("----Info Page loaded");
            // Once the page has loaded, the progress view is hidden and the button shown.
            _InfoDialog.findViewById(R.id.progressContainer).setVisibility(View.GONE);
            
            //
            // Show the button
            //
            ((AlertDialog)_InfoDialog).getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
        }

        
        /**
         * Open links with an external viewer
         */
        @Override
        public boolean shouldOverrideUrlLoading(
            WebView view, 
            String url)
        {
            // Every link opens outside the app; returning true stops the WebView from loading it
            // itself.
            startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(url)));
            return true;
        }
    };
    

    // ---------------------------------------------------------------
    // Constants
    // ---------------------------------------------------------------
    
    public static final String ARG_SHOW_CANCEL = "_show_cancel";
    /**
     * Extra keys read in onCreate.
     */
    public static final String ARG_CUSTOM_MESSAGE = "_message";
    public static final String ARG_CUSTOM_OK_TITLE = "_ok_title";
    public static final String ARG_ACTION_ID = "_action_id";
}
