/*
 * Runs the single-pane drawer screen and the deep-link, share and NFC handling that the app's
 * other activities reuse. onCreate either forwards to VIMClientActivity in two-pane mode or, once
 * a valid default account exists, processes the launching intent, registers screen housekeeping
 * and registers NFC. The drawer entries come from MainMenu in declaration order, and each entry's
 * id is its ordinal. handleCommand maps a picked entry to a FragmentController from
 * createFragmentController or to another activity. processIntent sends a URI to an entity, alert
 * or task view, to a confirmed server-switch logout, or to a file import through
 * CacheManager.syncFromFile.
 */
package com.vmware.beacon.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;

import com.vmware.beacon.R;
import com.vmware.beacon.cache.CacheManager;
import com.vmware.beacon.contracts.VIMClientContract;
import com.vmware.beacon.ui.alert.ZAlertFragmentController;
import com.vmware.beacon.ui.alert.ZAlertViewActivity;
import com.vmware.beacon.ui.control.NfcHandler;
import com.vmware.beacon.ui.control.RefreshManager;
import com.vmware.beacon.ui.data.DataSettingsActivity;
import com.vmware.beacon.ui.entity.ZEntityFragmentController;
import com.vmware.beacon.ui.entity.ZEntityViewActivity;
import com.vmware.beacon.ui.filter.CategoryEditActivity;
import com.vmware.beacon.ui.filter.FilterListActivity;
import com.vmware.beacon.ui.kb.ZKBFragmentController;
import com.vmware.beacon.ui.login.LoginActivity;
import com.vmware.beacon.ui.login.LoginFragmentController;
import com.vmware.beacon.ui.menu.DrawerMenuHandler;
import com.vmware.beacon.ui.menu.FragmentController;
import com.vmware.beacon.ui.task.ZTaskFragmentController;
import com.vmware.beacon.utility.GenAsyncTask;
import com.vmware.beacon.vim.exception.Soap404Exception;
import com.vmware.mobile.helper.GlobalHelper;
import com.vmware.mobile.helper.ResourceHelper;
import com.vmware.mobile.helper.SettingsHelper;
import com.vmware.mobile.helper.ViewHelper;
import com.vmware.mobile.share.AnyItem;
import com.vmware.mobile.share.Logger;
import com.vmware.mobile.share.base.FileUtil;
import com.vmware.mobile.share.base.StringUtil;
import com.vmware.mobile.ui.UiUtilities;
import com.vmware.mobile.ui.common.CommandListActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class VIMClientDrawerActivity extends OnePaneDrawerActivity {
    private static Logger _Logger = new Logger(VIMClientDrawerActivity.class);

    public static final int ACTION_BAR_CONTROLLER_LOADER_ID_BASE = 200;

    private List<AnyItem>   _MenuList;
    private NfcHandler      _NfcHandler;

    /**
     * Stays null when onCreate returns early (two-pane forward or login redirect), which lets
     * onDestroy skip unregistering and leave housekeeping as it was.
     */
    private BroadcastReceiver _RegiesteredReceiver;

    /**
     * A single static receiver shared by every caller of registerHouseKeeping; screen-off events
     * are only logged.
     */
    private static BroadcastReceiver _ScreenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            _Logger.infoCat("****Receiver screen change=" + intent.getAction());

            // Only screen-on triggers house keeping
            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                CacheManager.getInstance().scheduleHouseKeeping(context);
            }
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        boolean useTwoPane = UiUtilities.useTwoPane(this);
        
        // In two-pane mode the saved state is not handed to the base class, because this instance
        // finishes right after forwarding.
        super.onCreate(useTwoPane ? null : savedInstanceState);
        
        _Logger.infoCat("======VIMClientDrawerActivity starting");
        
        if (useTwoPane) {
            Intent intent = new Intent(this, VIMClientActivity.class);
            
            // The original action, data and shared stream are copied only on a fresh start; after
            // a recreation VIMClientActivity gets an intent without them, so it does not handle
            // the same request twice.
            if (savedInstanceState == null) {
                Intent orgIntent = getIntent();

                intent.setAction(orgIntent.getAction());
                intent.setData(orgIntent.getData());
                Bundle extras = orgIntent.getExtras();
                if (extras != null && extras.containsKey(Intent.EXTRA_STREAM)) {
                    Uri docUri = (Uri) extras.getParcelable(Intent.EXTRA_STREAM);
                    intent.putExtra(Intent.EXTRA_STREAM, docUri);
                }
            }
            
            // These flags bring an existing VIMClientActivity forward instead of stacking a second
            // one.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            finish();
            return;
        }
        
        // checkAccount has already started LoginActivity and finished this activity, so receivers
        // and NFC are not registered on a finishing screen.
        if (checkAccount(this)) {
            return;
        }
        
        // Skipped on recreation so a deep link or file import is not repeated; later intents come
        // through onNewIntent.
        if (savedInstanceState == null) {
            processIntent(this, this.getIntent(), getHandler());
        }
        
        _RegiesteredReceiver = registerHouseKeeping(this);
        
        _NfcHandler = NfcHandler.register(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        processIntent(this, intent, getHandler());
    }
    
    @Override
    protected void onDestroy(){
        // Unregisters before super.onDestroy; a null receiver leaves both the receiver and
        // CacheManager housekeeping untouched.
        unregisterHouseKeeping(this, _RegiesteredReceiver);
        _RegiesteredReceiver = null;
        
        super.onDestroy();
    }
    
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Handles the category returned by CategoryEditActivity, started from onEditFilters; a
        // missing "_id" reads as -1 and is ignored.
        if (resultCode == RESULT_OK && requestCode == ACTIVITY_REQUEST_CODE_FILTER) {
            // a category was picked
            long catId = data.getLongExtra("_id", -1L);
            if (catId != -1L) {
                onFilterSelected(-1L, catId);
            }
        }
    }
    
    /**
     * Listens for screen on and off, enables CacheManager housekeeping, and returns the shared
     * receiver so the caller can later pass it to unregisterHouseKeeping.
     */
    public static BroadcastReceiver registerHouseKeeping(Context ctx) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        ctx.registerReceiver(_ScreenReceiver, filter);
        
        CacheManager.getInstance().enableHouseKeeping(ctx, true);
        
        return _ScreenReceiver;
    }
    
    public static void unregisterHouseKeeping(Context ctx, BroadcastReceiver receiver) {
        if (receiver != null) {
            ctx.unregisterReceiver(receiver);
            
            CacheManager.getInstance().enableHouseKeeping(ctx, false);
        }
    }
    

    @Override 
    public void onEditFilters() {
        Intent intent = new Intent(this, CategoryEditActivity.class);
        startActivityForResult(intent, ACTIVITY_REQUEST_CODE_FILTER);
    }

    /**
     * Returns true only after starting LoginActivity and finishing ctx. The intent's data URI is
     * passed on so a deep link can survive the login. If the account lookup throws, an error
     * dialog is shown and false is returned, so the caller carries on.
     */
    public static boolean checkAccount(Activity ctx) {
        try {
            VIMClientContract.ZAccount account = CacheManager.getInstance().getDefaultAccount(ctx);
            if (account.isInvalid()) {
                Uri dataUri = ctx.getIntent().getData();
                
                _Logger.warn("No complete account found, will start Login activty, uri=" + dataUri);
                
                Intent intent = new Intent(ctx, LoginActivity.class);
                intent.setData(dataUri);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                ctx.startActivity(intent);
                
                ctx.finish();
                return true;
            }
        } catch (Exception ex) {
            ViewHelper.showErrorDialog(ctx, ex.getMessage(), true);
        }
        
        return false;
    }
    
    @Override
    protected void handleCriticalErrorResult(Intent data) {
        // Reads the same "exception_" key that startLogout writes for LoginActivity.
        Exception error = (Exception) data.getSerializableExtra("exception_");
        
        // A Soap404Exception only shows a banner and keeps the session; every other error,
        // including null, logs out.
        if (error instanceof Soap404Exception) {
            this.showErrorBanner(((Soap404Exception) error).getMessage());
        } else {
            _Logger.warn("Critical error result, logging out");
            startLogout(this, error);
        }
    }
    
    @Override
    protected void finishWithError(Exception ex) {
        // Log out
        _Logger.warn("Critical error, logging out");
        startLogout(this, ex);
    }

    
    /**
     * Cached account state is cleared only while an account is still valid. LoginActivity is then
     * opened and ctx finished whether or not a logout ran.
     */
    public static void startLogout(Activity ctx, Exception error) {
        _Logger.infoCat("####Log out");
        if (!needLogin(ctx)) {
            performLogout(ctx);
        }
        
        Intent intent = new Intent(ctx, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                
        if (error != null) {
            // Copy the exception
            Exception ex = new Exception(error.getMessage());
            intent.putExtra("exception_", ex);
        }
        
        ctx.startActivity(intent);
        ctx.finish();
    }

    /**
     * Passes the URI so LoginActivity can resume the deep link against the new server; dataUri
     * must be non-null because the log line calls toString on it.
     */
    public static void startLogout(Activity ctx, Uri dataUri) {
        _Logger.infoCat("####Log out w/ uri=" + dataUri.toString());
        if (!needLogin(ctx)) {
            performLogout(ctx);
        }
        
        Intent intent = new Intent(ctx, LoginActivity.class);
        intent.setData(dataUri);

        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        ctx.startActivity(intent);
        ctx.finish();
    }

    @Override
    protected int getInitPosition() {
        // The header sits at index 0, so the first menu entry is at index 1. For example, if VM is
        // the first entry that is not skipped, this returns 1, which is also the fallback when no
        // entry matches.
        MainMenu menu = getInitMainMenu();
        List<AnyItem> list = getCommandList();
        for (int i = 0; i < list.size(); i++) {
            CommandListActivity.CommandItem cmd = (CommandListActivity.CommandItem) list.get(i);
            if (cmd.getCommandId() == menu.ordinal()) {
                return i;
            }
        }

        return 1;
    }
    
    private MainMenu getInitMainMenu() {
        return needLogin(this) ? MainMenu.Logout : MainMenu.VM;
    }
    
    @Override
    protected List<AnyItem> getCommandList() {
        _MenuList = new ArrayList<AnyItem>();
        
        MainMenu[] menus = MainMenu.values();

        String offline;
        
        // A star suffix marks the header title when offline mode is enabled; otherwise the suffix
        // is empty.
        if (GlobalHelper.isOfflineEnabled()) {
            offline = " \u2605";
        } else {
            offline = new String();
        }
        
        CommandListActivity.CommandHeaderItem header = new CommandListActivity.CommandHeaderItem(
                getString(R.string.vsphere) + offline,
                getString(R.string.watchlist), -1);
        _MenuList.add(header);

        for (MainMenu menu : menus) {
            if (skipMenuItem(this, menu)) {
                continue;
            }
            // handleCommand and createCommandItem index MainMenu.values() with this id, so
            // reordering the enum changes which command an id runs.
            CommandListActivity.CommandItem item = new CommandListActivity.CommandItem(menu.ordinal(),
                    getString(menu.getTitleId()),
                    null, menu.getIconId());
            _MenuList.add(item);
        }

        fixMenuList();

        return _MenuList;
    }

    /**
     * AddVIP is never listed in the drawer; it is reached only through pick mode in showFilter.
     * Every constant declared at or after Debug is shown only when debug is enabled, so this
     * depends on the enum order.
     */
    public static boolean skipMenuItem(Context ctx, MainMenu menu) {
        if (menu == MainMenu.AddVIP) {
            return true;
        }
        
        if (menu.ordinal() < MainMenu.Debug.ordinal()) {
            return false;
        }

        return !GlobalHelper.isDebugEnabled();
    }
    
    /**
     * Sets the Logout entry's title to Login or Logout from the current account state and stops at
     * the first match; handleCommand calls it after every command.
     */
    private void fixMenuList() {
        if (_MenuList == null) {
            return;
        }

        CommandListActivity.CommandItem cmd;
        
        for (AnyItem item : _MenuList) {
            if (item instanceof CommandListActivity.CommandItem) {
                cmd = (CommandListActivity.CommandItem) item;
                if (cmd.getCommandId() == MainMenu.Logout.ordinal()) {
                    cmd.setTitle(getString(needLogin(this) ? R.string.mainLogin: R.string.mainLogout));
                    break;
                }
            }
        }
    }
    

    @Override
    protected CommandListActivity.CommandItem createCommandItem(int cmdId) {
        // cmdId must be a valid MainMenu ordinal, otherwise the array index throws.
        MainMenu menu = MainMenu.values()[cmdId];
        
        return new CommandListActivity.CommandItem(menu.ordinal(),
                getString(menu.getTitleId()),
                null, menu.getIconId());
    }

    /**
     * True only when the account lookup succeeds and reports an invalid account; if the lookup
     * throws, a dialog is shown and the result is false.
     */
    private static boolean needLogin(Context ctx) {
        boolean needLogin = false;

        try {
            VIMClientContract.ZAccount account = CacheManager.getInstance().getDefaultAccount(ctx);
            if (account.isInvalid()) {
                needLogin = true;
            }
        } catch (Exception ex) {
            ViewHelper.showErrorDialog(ctx, ex.getMessage(), true);
        }
        
        return needLogin;
    }
    
    @Override
    protected void handleCommand(CommandListActivity.CommandItem cmd, boolean newFrag) {
        try {
            MainMenu menu = MainMenu.values()[cmd.getCommandId()];
            FragmentController controller = this.getFragmentController();
    
            switch (menu) {
            case Settings:
                Intent intent = new Intent(this, DataSettingsActivity.class);
                // With offline mode enabled, DataSettingsActivity is given the debug settings
                // layout.
                intent.putExtra("layout_id",
                        GlobalHelper.isOfflineEnabled() ? 
                                R.xml.data_settings_debug: R.xml.data_settings);

                startActivity(intent);
                break;
    
            case Alert:
            case KB:
            case Task:
            case AddVIP:
            case VM:
                // A menu that needs a login falls back to the Logout controller, which is a
                // LoginFragmentController, when no valid account exists.
                if (menu.isLoginRequired() && needLogin(this)) {
                    menu = MainMenu.Logout;
                }
                // The current controller may handle the selection itself by returning true, in
                // which case it is kept; otherwise it is closed before being replaced.
                if (controller != null && controller.onMainMenu(menu)) {
                    break;
                }
                if (controller != null) {
                    controller.close();
                }

                fireLongToast(getString(R.string.working));
                controller = createFragmentController(menu);

                setFragmentController(controller);

                // When newFrag is false the controller is installed but its fragment is not
                // initialised here.
                if (newFrag) {
                    controller.initFragment(null);
                }
                
                break;
    
            case Logout:
                startLogout(this, (Exception) null);
                break;
                
            case Debug:
                startActivity(new Intent(this, FilterListActivity.class));
                break;
            }

            fixMenuList();
        } catch (Exception ex) {
            _Logger.error(ex.getMessage(), ex);
            ViewHelper.showErrorDialog(this, ex.getMessage());
        }
    }

    public void showFilter(long filterId)
    {
        FragmentController controller = this.getFragmentController();
        if (controller != null) {
            controller.close();
        }

        // A filterId of -1 falls back first to the saved "folderId_" setting and then to
        // CacheManager's default category. For example, with no saved setting the default category
        // id is used, and if that equals the all-filter id the screen opens in pick mode.
        if (filterId == -1) {
            filterId = SettingsHelper.get(this, "folderId_", -1L);
            if (filterId == -1) {
                filterId = CacheManager.getInstance().getDefaultCategoryId();
            }
        }

        boolean isPickMode = 
                (filterId == CacheManager.getInstance().getAllFilterId());
        
        // Pick mode highlights AddVIP in the drawer; any other filter highlights VM.
        setCurrentCommandId(isPickMode ? MainMenu.AddVIP.ordinal() : MainMenu.VM.ordinal());
        
        controller = new ZEntityFragmentController(this, isPickMode);
        setFragmentController(controller);
        ((ZEntityFragmentController)controller).showFilter(filterId, isPickMode);
    }

    public void showCategories() {
        
    }


    private void startActivityAndFinish(Class newAct) {
        Intent intent = new Intent(this, newAct);
        startActivity(intent);
        finish();
    }

    /**
     * The server logout, the account clearing and the refresh reset run in this order. Any
     * exception ends the sequence silently, so startLogout still goes on to LoginActivity even if
     * a step fails.
     */
    private static void performLogout(Context ctx) {
        try {
            _Logger.infoCat("------Logging out");
            
            CacheManager.getInstance().logout(ctx);
            CacheManager.getInstance().checkAndClearAccount(ctx, true);
            RefreshManager.getInstance(ctx).reset();
        } catch (Exception ex) {
            // Ignore all error here
        }
    }
    
    @Override
    protected FragmentController createFragmentController(MainMenu menu) {
        FragmentController controller = null;
        
        switch (menu) {
        case VM:
        case AddVIP:
            controller = new ZEntityFragmentController(this, menu == MainMenu.AddVIP);
            break;
            
        case Alert:
            controller = new ZAlertFragmentController(this);
            break;
            
        case Task:
            controller = new ZTaskFragmentController(this);
            break;
            
        case KB:
            controller = new ZKBFragmentController(this);
            break;

        case Logout:
            controller = new LoginFragmentController(this);
            break;
        };
        
        return controller;
    }

    private static final int ACTIVITY_REQUEST_CODE_FILTER = 299;
    /**
     * A URI counts as a deep link when its scheme equals this constant, or its host equals this
     * constant or _HOST_BEACON, all compared ignoring case.
     */
    private static final String _SCHEME_BEACON = "vsphere";
    private static final String _HOST_BEACON = "vsmw.vmware.com";
    private static final String _PARAM_VM_ID = "vm";
    private static final String _PARAM_ALERT_ID = "alert";
    private static final String _PARAM_TASK_ID = "task";
    /**
     * The query parameter naming the server the deep link targets; it is compared with the default
     * account's server address.
     */
    private static final String _PARAM_VCENTER = "vsphere";
    private static final String _PARAM_KEY = "key";

    /**
     * Static and taking any Activity so other screens can reuse it. The handler is used only to
     * post the task menu selection, so it must belong to ctx's thread.
     */
    public static void processIntent(Activity ctx, Intent intent, Handler handler) {
        final String action = intent.getAction();
        String type = intent.getType(); 

        Uri docUri = null;

        _Logger.infoCat("####processIntent, action=" + action + ", uri=" + intent.getData());

        if (action != null) {
            if (action.equals(NfcAdapter.ACTION_NDEF_DISCOVERED)) {
                // NFC data is handled in the background; docUri stays null, so the method returns
                // right after.
                processNfcMessage(ctx, intent);
            } else if (action.equals(Intent.ACTION_SEND)) {
                Bundle extras = intent.getExtras();
                if (extras != null && extras.containsKey(Intent.EXTRA_STREAM)) {
                    docUri = (Uri) extras.getParcelable(Intent.EXTRA_STREAM);
                }
            } else if (action.equals(Intent.ACTION_VIEW)) {
                docUri = intent.getData();
            }
        }

        
        // Other actions, a missing stream or missing data end processing here.
        if (docUri == null) {
            return;
        }

        _Logger.infoCat("=====Process View, uri=" + docUri.toString());

        String scheme = docUri.getScheme();
        
        boolean isBeaconScheme = scheme.equalsIgnoreCase(_SCHEME_BEACON);
        String hostName = docUri.getHost();
        
        if (isBeaconScheme || _SCHEME_BEACON.equalsIgnoreCase(hostName) || 
                _HOST_BEACON.equalsIgnoreCase(hostName)) {
            String vCenter = docUri.getQueryParameter(_PARAM_VCENTER);
            VIMClientContract.ZAccount account = CacheManager.getInstance().getDefaultAccount(ctx);
            // The link names a different server (compared ignoring case), so the user is asked to
            // confirm. Only the positive button logs out and carries the URI on to LoginActivity.
            // The method returns either way, so the link never opens against the current server.
            if (vCenter != null && !account.getServerAddress().equalsIgnoreCase(vCenter)) {
                // Switch server
                final Uri     dataUri = docUri;
                ViewHelper.showAlertDialog(ctx,
                        ctx.getString(R.string.logoutConfirm, vCenter),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    startLogout(ctx, dataUri);
                                }
                            }
                });
                return;
            }

            String vmId = docUri.getQueryParameter(_PARAM_VM_ID);
            String alertId = docUri.getQueryParameter(_PARAM_ALERT_ID);
            String taskId = docUri.getQueryParameter(_PARAM_TASK_ID);
            
            // Only one target is handled, in the order vm, alert, task.
            if (!StringUtil.isNull(vmId)) {
                // Only the text after the last colon is kept, so "a:b:vm-7" becomes "vm-7".
                int sep = vmId.lastIndexOf(':');
                if (sep >= 0) {
                    vmId = vmId.substring(sep+1);
                }
                
                VIMClientContract.ZItem item = 
                        VIMClientContract.ZItem.restoreZItemWithServerId(ctx, vmId);
                // If no cached item matches, nothing opens and ctx stays as it is.
                if (item != null) {
                    Intent itemIntent = new Intent(ctx, ZEntityViewActivity.class);
                    itemIntent.putExtra("_id", item.getRowId());
                    ctx.startActivityForResult(itemIntent, 199);
                    // The caller finishes after the VM view opens, while the alert branch keeps it
                    // open.
                    ctx.finish();
                }
            } else if (!StringUtil.isNull(alertId)) {
                VIMClientContract.ZAlert alert = 
                        VIMClientContract.ZAlert.restoreZAlertWithServerId(ctx, alertId);
                if (alert != null) {
                    Intent itemIntent = new Intent(ctx, ZAlertViewActivity.class);
                    itemIntent.putExtra("_id", alert.getRowId());
                    ctx.startActivityForResult(itemIntent, 199);
                }
            } else if (!StringUtil.isNull(taskId) && (ctx instanceof DrawerMenuHandler)) {
                final DrawerMenuHandler drawerHandler = (DrawerMenuHandler) ctx; 
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        drawerHandler.selectMenu(MainMenu.Task.ordinal());
                    }
                });
            }
        } else {
            // import zombie vip

            if (type == null) {
                // Try getting type
                _Logger.infoCat("No mimetype, try getting it from uri");
                // ResourceHelper.getRealPathFromUri needs a type, so one is taken from the content
                // resolver when the intent carries none.
                type = ctx.getContentResolver().getType(docUri);
            }

            _Logger.infoCat("======Processing VIP Import intent, uri=" + docUri.toString() +
                    ", type=" + type);

            // Import failures are only logged, so the user gets no feedback.
            try {
                String filePath = ResourceHelper.getRealPathFromUri(ctx, docUri, type);
                if (filePath != null) {
                    // Zombie VIP
                    CacheManager.getInstance().syncFromFile(filePath);
                }
            } catch (Exception ex) {
                _Logger.error("Unable to import VIP", ex);
            }
        }
    }

    private static void processNfcMessage(final Activity ctx, final Intent intent) {
        // Parsing and import run in the background through GenAsyncTask.runAsyncParallel, with ctx
        // and intent captured.
        GenAsyncTask.runAsyncParallel(new Runnable() {
            @Override
            public void run() {
                processNfcMessageTask(ctx, intent);
            }
            
        });
    }
    
    private static void processNfcMessageTask(Activity ctx, Intent intent) {
        Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);

        if (rawMsgs == null || rawMsgs.length == 0) {
            return;
        }

        // Only the first message and its first record are read; the rest are ignored.
        NdefMessage msg = (NdefMessage) rawMsgs[0];
        
        NdefRecord[] records = msg.getRecords();
        if (records == null || records.length == 0) {
            return;
        }
        
        NdefRecord   rec;
        String  type;
        
        rec = records[0];
        type = new String(rec.getType(), Charset.forName("UTF8"));
        
        // Accepts only a MIME-media record whose UTF-8 type is "application/json", ignoring case;
        // anything else is logged and dropped.
        if (rec.getTnf() != NdefRecord.TNF_MIME_MEDIA || 
                !"application/json".equalsIgnoreCase(type)) {
            _Logger.warn("Unble to import Nfc data: not JSON data");
            return;
        }

        // type is good, create a temp file
        ByteArrayInputStream is = new ByteArrayInputStream(rec.getPayload());

        try {
            File tmpFile = GlobalHelper.createTempFile("nfc-", ".json");
            FileOutputStream os = new FileOutputStream(tmpFile);
       
            try {
                FileUtil.copyStream(os, is);
            } finally {
                // The output stream is closed before syncFromFile reads the file, so the written
                // data is complete; the input stream is closed in the outer finally.
                FileUtil.close(os);
            }

            CacheManager.getInstance().syncFromFile(tmpFile.getAbsolutePath());
        } catch (Exception ex) {
            _Logger.error("Unable to process Nfc data", ex);
        } finally {
            FileUtil.close(is);
        }
    }
    
}
