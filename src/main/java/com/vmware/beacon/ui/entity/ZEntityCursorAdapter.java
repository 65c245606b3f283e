/*
 * Binds rows of an entity cursor to list or grid item views, and passes user actions to the owning
 * screen as Handler messages instead of acting on them. bindView loads the full row when the
 * cursor holds only an id, then bindViewFull fills in the name, state icons, alarm badge, check
 * mark, the slide-in command pane and a text-match line. Layouts that contain a screenshot icon
 * also go through bindFancyView, which reads the cached full item for thumbnails, task progress
 * and resource bars, and starts background reloads. The selected-id set, the per-item control-mode
 * map, the VIP count, the text pattern and the current item id are kept across binds. The text
 * pattern and MO type should be set before a cursor change, because changeCursor reads both to
 * recount VIP items.
 */
package com.vmware.beacon.ui.entity;

import android.animation.Animator;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.vmware.beacon.R;
import com.vmware.beacon.cache.CacheManager;
import com.vmware.beacon.contracts.VIMClientContract;
import com.vmware.beacon.control.CommandController;
import com.vmware.beacon.model.EntityCommand;
import com.vmware.beacon.model.FilterHelper;
import com.vmware.beacon.model.LoadType;
import com.vmware.beacon.model.MOType;
import com.vmware.beacon.model.ToolStatus;
import com.vmware.beacon.model.ZAlertLevel;
import com.vmware.beacon.model.ZEntityItem;
import com.vmware.beacon.model.ZEntityItemRule;
import com.vmware.beacon.ui.BaseCursorAdapter;
import com.vmware.beacon.ui.control.ViewSlider;
import com.vmware.beacon.ui.helper.IconHelper;
import com.vmware.beacon.utility.GenAsyncTask;
import com.vmware.mobile.helper.GlobalHelper;
import com.vmware.mobile.helper.ViewHelper;
import com.vmware.mobile.share.Logger;
import com.vmware.mobile.share.base.StringUtil;
import com.vmware.mobile.ui.UiUtilities;
import com.vmware.mobile.ui.common.CheckableListItemView;
import com.vmware.mobile.ui.common.FancyListItemView;
import com.vmware.mobile.ui.common.ListItemView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * CheckableListItemView rows call back into this adapter through CheckableAdapter, which is why
 * updateChecked is overridden and checkItem and updateCheck are public.
 */
public class ZEntityCursorAdapter extends BaseCursorAdapter implements CheckableListItemView.CheckableAdapter {

    // cursor column and icon of each property checked against the text pattern
    private enum MatchProperty {
        /**
         * Declaration order is the match priority, because updateMatchContainer stops at the first
         * property that matches. The first three constants have icon -1, so a hit on them stops
         * the search without adding a row. For example, a pattern found in Name hides a later hit
         * in Host.
         */
        Name(4, -1),
        DisplayName(22, -1),
        DNSName(10, -1),
        ResPool(35, R.drawable.ic_vm_res_pool),
        Host(36, R.drawable.ic_vm_host),
        Cluster(39, R.drawable.ic_vm_cluster),
        Folder(37, R.drawable.ic_vm_folder),
        Tags(21, R.drawable.ic_vm_blank);

        private int _Column;
        private int _IconId;

        private MatchProperty(int column, int iconId) {
            _Column = column;
            _IconId = iconId;
        }
    }

    /**
     * Result of getCommandProgress. Progress -1 with pending false means the task finished with an
     * error. Progress 100 with pending false means it succeeded. Pending true carries the task's
     * own progress value.
     */
    private static class ProgressInfo {

        private int _Progress = -1;
        private boolean _Pending;

        public int getProgress() {
            return _Progress;
        }
        public boolean isPending() {
            return _Pending;
        }
    }
    // ================================================================
    private static Logger _Logger = Logger.getLogger(ZEntityCursorAdapter.class);
    /**
     * Taken from the first getView call and never replaced. bindViewFull reads its width for the
     * command pane, and isGridView checks its type, so getView must run before any bind.
     */
    private ViewGroup _ParentView;

    /**
     * Filled lazily from the first bound name view, so rows that go back from grey to connected
     * can get their original colors back.
     */
    private ColorStateList _TitleColorSaved;
    private ColorStateList _TitleColorUnknown;
    private boolean _CustomSelector;
    /**
     * -1 means no current item, and no real row id equals it. bindFancyView compares each row id
     * against this value to turn on the custom selector highlight.
     */
    private long _CurrentItemId = -1;
    /**
     * Null or empty turns off match lines. It is also copied into the rule that calcVIPCount uses.
     */
    private String _TextPattern;

    // UI data
    private HashSet<Long> _SelectedSet = new HashSet<Long>();
    private int _VIPCount;

    /**
     * -1 means no target filter, so VIP state comes from the admin mark in column 13. Any other
     * value means VIP is membership of the row in this filter's category items.
     */
    private long _TargetFilterId = -1;

    private MOType _MOType = MOType.VM;
    /**
     * Maps item id to whether its command pane is slid into view. Recycled views can then show the
     * right pane when bound again. Ids that are missing count as false.
     */
    private Map<Long, Boolean> _ControlModeMap;
    private long _AccountId;

    /**
     * Reads the default account id once, for later screenshot and item reloads, and clears the MO
     * cache of CacheManager each time an adapter is built.
     */
    public ZEntityCursorAdapter(Context context, int textViewResourceId,
            Handler handler, long targetFilterId) {
        super(context, textViewResourceId, handler);
        _TargetFilterId = targetFilterId;

        _ControlModeMap = new HashMap<Long, Boolean>();

        _AccountId = CacheManager.getInstance().getDefaultAccountId(context);

        CacheManager.getInstance().clearMOCache();
    }

    /**
     * If binding fails, the list still gets a view for this position: the error is logged,
     * _MSG_ADAPTER_ERROR is posted with the position boxed as a Long, and an empty placeholder
     * item is inflated.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (_ParentView == null) {
            _ParentView = parent;
        }

        View view = null;
        try {
            view = super.getView(position, convertView, parent);
        } catch (Exception ex) {
            _Logger.error("Unexpected error", ex);
            Handler handler = getHandler();
            handler.sendMessage(Message.obtain(handler, MessageConstants._MSG_ADAPTER_ERROR, Long.valueOf(position)));

            // return a dummy empty view
            LayoutInflater inflater = getInflater();
            view =  inflater.inflate(R.layout.empty_list_item, parent, false);
        }
        return view;
    }

    @Override
    public void doRequery() {
        super.doRequery();
    }

    @Override
    public void changeCursor(Cursor cursor) {
        super.changeCursor(cursor);

        // VIPCount cannot be calculated in bindView() because number
        // might differ if we lock when list elements is rendering.
        _VIPCount = calcVIPCount();
    }

    /**
     * The adapter cursor may be a one-column projection that holds only row ids. In that case the
     * full row is queried by URI, one query per bound row. If the row is gone, binding is skipped
     * and the view keeps its old content. The finally block closes only the cursor opened here,
     * never the adapter's own cursor.
     */
    @Override
    public void bindView(View view, Context ctx, Cursor cur) {

        Cursor curFull = null;
        try {
            boolean skipUnbind = false;
            if (cur.getColumnCount() == 1) {
                // cursor holds only the item id, load the full row
                long itemId = cur.getLong(0);
                Uri uri = ContentUris.withAppendedId(VIMClientContract.ZItem.CONTENT_URI, itemId);
                curFull = ctx.getContentResolver().query(uri, null, null, null, null);

                // A freshly returned cursor sits before its first row, so this moveToNext moves to
                // that row and reports whether it exists.
                if (curFull.moveToNext()) {
                    cur = curFull;
                } else {
                    // item has been removed
                    skipUnbind = true;
                }
            }

            if (!skipUnbind) {
                bindViewFull(view, ctx, cur);
            }
        } finally {
            if (curFull != null) {
                curFull.close();
            }
        }
    }

    /**
     * Reads fixed column positions of the ZItem projection. Every branch sets both states of each
     * view (visible and gone, bold and italic), because views are recycled between rows.
     */
    private void bindViewFull(View view, Context ctx, Cursor cur) {
        if (!(view instanceof ListItemView)) {
            _Logger.error("Invalid view type=" + view.getClass().getName()
                    + ", expect ListItemView");
            return;
        }

        ListItemView itemView = (ListItemView) view;
        // The presence of screenshotIcon marks the fancy layout. In that layout the check mark
        // means selection in _SelectedSet; in the plain layout it means VIP state.
        boolean fancy = UiUtilities.getViewSafe(itemView, R.id.screenshotIcon) != null;

        long id = cur.getLong(0);
        // Column 40 holds the MO type ordinal. The same column is read in initControlContainer.
        boolean isVM = cur.getInt(40) == MOType.VM.ordinal();


        boolean checked = false;
        if( itemView instanceof CheckableListItemView){
        	if (fancy) {
        		checked = _SelectedSet.contains(id);
        	} else {
        		checked = isVIP(cur);
        	}
            ((CheckableListItemView)itemView).initFromItem(this, id, checked, false);
        } else {
        	itemView.setItemId(id);
        }


        //---------------------------------------------
        View controlContainer = UiUtilities.getViewSafe(itemView, R.id.controlContainer);
        // The pane is placed with no animation on every bind. It sits at x 0 when control mode is
        // on and at x -width otherwise. For example, a width of 720 places a hidden pane at -720,
        // just off the left edge.
        if (controlContainer != null) {

            boolean isControl = isControlMode(id);
            if (isControl) {
            	// Command buttons are filled only for panes that are showing. A hidden pane is
            	// filled later by slideItemView when it is opened.
            	initControlContainer(itemView, controlContainer, cur);
            }

            int width = _ParentView.getWidth();
            // The parent reports width 0 before its first layout pass, so the display width is
            // used until then.
            if (width == 0) {
                width = GlobalHelper.getDisplayWidth();
            }

            ViewSlider slider = new ViewSlider(controlContainer);
            slider.setPaneLayout(width, isControl ? 0 : -width);
        }

        // item name

        int alarmLevel = cur.getInt(29);
        TextView vname = (TextView)UiUtilities.getView(itemView, R.id.itemName);
        TextView vaddress = (TextView)UiUtilities.getViewSafe(itemView, R.id.ipAddress);
        if (_TitleColorSaved == null) {
            _TitleColorSaved = vname.getTextColors();
            _TitleColorUnknown = getContext().getResources().getColorStateList(R.color.gray_text);
        }
        vname.setText(getItemName(cur));
        // Grey is chosen when the connection state in column 31 is not a connected state. Name and
        // address then turn italic in the gray_text color.
        boolean showGrey = shouldShowGrey(cur);
        if (showGrey) {
            vname.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
            vname.setTextColor(_TitleColorUnknown);

            if (vaddress != null) {
                vaddress.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
                vaddress.setTextColor(_TitleColorUnknown);
            }
        } else {
            vname.setTypeface(Typeface.DEFAULT_BOLD);
            vname.setTextColor(_TitleColorSaved);
            if (vaddress != null) {
                vaddress.setTypeface(Typeface.DEFAULT_BOLD);
                vaddress.setTextColor(_TitleColorSaved);
            }
        }

        // host name
        String value = isVM ? cur.getString(10)
                : cur.getString(17);
        ViewHelper.setTextToView(itemView, R.id.hostName, value);

        if (vaddress != null) {
            value = cur.getString(11);
            vaddress.setText(value);
        }

        // power state
        String connState = cur.getString(31);
        String powerState = cur.getString(6);
        IconHelper.IconDisplay disp;
        // VM icons depend on power state, connection state and alarm level. Other types use power
        // state, connection state and the hardware status in column 23.
        if (isVM) {
            disp = IconHelper.getPowerIcon(powerState, connState, alarmLevel);
        } else {
            String statusHW = cur.getString(23);
            disp = IconHelper.getConnectionIcon(powerState, connState, statusHW);
        }
        int iconId = disp.getIconId();

        ViewHelper.setIconToImageView(itemView, R.id.powerIcon, iconId);
        // On grey rows, the address text set just above is replaced by the status message that
        // goes with the chosen icon.
        if (showGrey && vaddress != null) {
            value = ctx.getString(disp.getMessageId());
            vaddress.setText(value); // update on screen
        }

        // alarm icon & count
        View valarmCount = UiUtilities.getViewSafe(itemView, R.id.alarmCountContainer);
        if (valarmCount != null) {
            int alarmCount = cur.getInt(14);
            boolean showAlarmCount;
            // The badge needs at least one alarm. For VMs the level must also not be Gray. A VM
            // with 3 alarms at Gray has its badge hidden, while a host with 3 alarms at Gray still
            // shows one.
            if (alarmCount > 0 && (alarmLevel != ZAlertLevel.Gray.ordinal()
                    || !isVM) ) {
                showAlarmCount = true;
            } else {
                showAlarmCount = false;
            }

            valarmCount.setVisibility(showAlarmCount ? View.VISIBLE : View.GONE);

            if (showAlarmCount) {


                IconHelper.AlertIconColor iconColor = IconHelper.getAlertBkgIcon(alarmLevel);

                TextView vcount = (TextView)UiUtilities.getView(itemView, R.id.alarmCount);
                vcount.setTextColor(ctx.getResources().getColor(iconColor._TextId));
                vcount.setText(String.valueOf(alarmCount));
                vcount.setBackgroundResource(iconColor._BkgId);
            }
        }
        // Runs after the row is filled in so the flag icon matches the state set in initFromItem.
        // For fancy rows it also adds the id to _SelectedSet again, which changes nothing in a
        // set.
        if( itemView instanceof CheckableListItemView){
        	updateCheck((CheckableListItemView)itemView, checked);
        }
        // ---------------------------------------------------
        // fancy item
        if (fancy) {
            bindFancyView(ctx, itemView, cur);
        }

        View vinfo = itemView.findViewById(R.id.buttonInfo);
        if (vinfo != null) {
            // A new listener is set on every bind and captures this row's id, so a recycled view
            // never reports the id of the row it showed before.
            vinfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Handler handler = getHandler();
                    handler.sendMessage(Message.obtain(handler, MessageConstants._MSG_INFO,
                            new Long(id)));
                }
            });
        }

        ViewGroup vcontainer = (ViewGroup)UiUtilities.getViewSafe(itemView, R.id.matchContainer);
        if (vcontainer != null) {
            // Cleared on every bind so a recycled view does not keep match rows from another item.
            vcontainer.removeAllViews();
            if (!StringUtil.isNull(_TextPattern)) {
                updateMatchContainer(vcontainer, cur, _TextPattern);
            }
        }
    }

    /**
     * Returns null for positions at or past the count instead of passing them up. isVIP(int),
     * slideItemView and selectAll handle null.
     */
    @Override
    public Object getItem(int position) {
        return position < super.getCount() ? super.getItem(position) : null;
    }

    private boolean shouldShowGrey(Cursor cur) {
        String state = cur.getString(31);
        return !VIMClientContract.ZItem.isConnectedState(state);
    }

    /**
     * Keeps _VIPCount in step with the user's toggles between cursor changes, which recount it
     * from scratch: checking adds 1 and unchecking subtracts 1.
     */
    public void checkItem(CheckableListItemView itemView, boolean checked) {
        _VIPCount += checked ? 1 : -1;
        updateCheck(itemView, checked);
    }

    /**
     * For fancy rows it also records the state in _SelectedSet and shows the screenshotFilter
     * overlay only while the row is checked.
     */
    public void updateCheck(CheckableListItemView itemView, boolean checked) {
        itemView.setChecked(checked);
        ImageView vcheck = (ImageView)UiUtilities.getView(itemView, R.id.flagChecked);
        vcheck.setImageResource(checked ?
                R.drawable.ic_vip_marked : R.drawable.ic_vip_not_marked);

        boolean fancy = UiUtilities.getViewSafe(itemView, R.id.screenshotIcon) != null;
        if (fancy) {
            updateSelectedById(itemView.getItemId(), checked);
            ViewHelper.gone(itemView, R.id.screenshotFilter, !checked);
        }
    }

    public int getRealCount() {
        return getCount();
    }

    /**
     * A null cursor counts as not VIP. With a target filter, each call runs a content query for
     * this row.
     */
    private boolean isVIP(Cursor cur) {
        boolean result = false;
        if (cur != null) {
            if (_TargetFilterId == -1) {
                int adminMark = cur.getInt(13);
                result = adminMark > 0;
            } else {
                long itemId = cur.getLong(0);
                result = VIMClientContract.ZCategoryItem.has(getContext(), _TargetFilterId, itemId);
            }
        }
        return result;
    }

    public int getVIPCount() {
        return _VIPCount;

    }

    /**
     * Counts only when a target filter is set, using a rule built from the stored filter and
     * narrowed by the current text pattern and MO type. With no filter, or if the query throws,
     * the count is 0.
     */
    private int calcVIPCount() {
        int count = 0;
        if (_TargetFilterId != -1) {

            Context ctx = getContext();
            VIMClientContract.ZFilter filter = VIMClientContract.ZFilter.restoreZFilterWithId(ctx, _TargetFilterId);

            // filtered query
            ZEntityItemRule itemRule = FilterHelper.constructItemRule(filter);
            itemRule.setFlags(1);
            itemRule.setTextPattern(_TextPattern);
            itemRule.setMOType(_MOType);
            try {
                count = CacheManager.getInstance().queryItemCount(ctx, itemRule);
            } catch (Exception ex) {
                _Logger.error("Unexpected error", ex);
            }
        }
        return count;
    }


    /**
     * The item comes from the resources cache. When it is not cached, the method returns early and
     * leaves the screenshot, progress and resource parts of the recycled view as they were.
     */
    private void bindFancyView(Context ctx, ListItemView itemView, Cursor cur) {

        long id = cur.getLong(0);
       ZEntityItem item = (ZEntityItem)CacheManager.getInstance().getFullItem(
                getContext(), id, LoadType.ResourcesCache, false);

        if (item == null) {
            return;
        }

        if (itemView instanceof FancyListItemView) {
            boolean isCurrent = id ==  getCurrentItemId();
            ((FancyListItemView)itemView).enableCustomSelector(
                    ZEntityCursorAdapter.this.isCustomSelector(), isCurrent);
        }


        // screenshot
        View iconFrame = UiUtilities.getView(itemView, R.id.iconFrame);
        View iconContainer = UiUtilities.getView(iconFrame, R.id.iconContainer);

        boolean hasConsole = false;
        boolean isVM = item.isVM();
        // The console flag is set only for VMs that have thumbnail bytes, so VMs without a
        // thumbnail and all other types open the detail view when clicked. A dirty screenshot
        // starts a reload for this account and row.
        if (isVM) {
            iconContainer.setBackgroundResource(R.drawable.ic_screenshot_bkg);
            byte[] imageData = item.getThumbnail();
            if (imageData != null) {
                boolean suspended = item.isSuspended();

                ViewHelper.setImageDataToImageView(ctx, iconFrame, R.id.screenshotIcon,
                        imageData, suspended);
                ViewHelper.gone(iconFrame, R.id.screenshotIcon, false);

                hasConsole = true;
            } else {
                // display blank background
                ViewHelper.gone(iconFrame, R.id.screenshotIcon, true);
            }

            // reload screenshot
            if (item.isScreenshotDirty()) {
                CacheManager.getInstance().loadScreenshot(ctx, _AccountId, id);
            }
        } else {
            iconContainer.setBackgroundResource(getHostConsole(item));
            ViewHelper.gone(iconFrame, R.id.screenshotIcon, true);
        }

        // Grid cells get no frame click handler here; only list rows do. The console flag is
        // copied into a final local so the listener can capture it.
        if (!isGridView()) {
            final boolean showConsole = hasConsole;
            iconFrame.setBackgroundResource(R.drawable.item_selector_light);
            iconFrame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Handler handler = getHandler();
                    handler.sendMessage(Message.obtain(handler,
                            showConsole ? MessageConstants._MSG_CONSOLE
                            : MessageConstants._MSG_DETAIL, new Long(id)));

                }
            });
        }

        View resContainer = UiUtilities.getViewSafe(itemView, R.id.resourcesContainer);
        View progressContainer = UiUtilities.getViewSafe(itemView, R.id.progressContainer);
        if (resContainer != null) {

            EntityCommand pendingCmd = CommandController.getInstance().get(id);
            // A task flagged on the item, or a command still held by CommandController, replaces
            // the resource bars with the progress bar.
            if ((item.isTaskPending() || pendingCmd != null) && progressContainer != null) {
                // progress
                progressContainer.setVisibility(View.VISIBLE);
                resContainer.setVisibility(View.GONE);

                ProgressBar bar = (ProgressBar)UiUtilities.getView(progressContainer,
                        R.id.progressBar);

                ProgressInfo pinfo = getCommandProgress(item);
                // While the task has no completion time, the bar shows its progress and a Task
                // load starts on each bind. Rebinding after the load therefore keeps polling until
                // the task completes.
                if (pinfo.isPending()) {
                    bar.setVisibility(View.VISIBLE);
                    bar.setProgress(pinfo.getProgress());
                    ViewHelper.setTextToView(progressContainer, R.id.progressLabel,
                            getCommandTitle(item));

                    refreshItem(item, LoadType.Task, false);
                } else {

                    EntityCommand remainingCmd = null;
                    // Progress -1 means completed with an error: _MSG_ERROR is posted with a
                    // formatted message and the command is dropped. On success, the bar shows 100
                    // if CommandController.check returns no remaining command, or 95 if one
                    // remains. A VM reload then follows, or a full reload if nothing remains, and
                    // either one clears the pending flag.
                    if (pinfo.getProgress() < 0) {
                        String errorMsg = item.getTaskError();
                        getHandler().sendMessage(Message.obtain(getHandler(),
                                MessageConstants._MSG_ERROR, 0, 0,
                                ctx.getString(R.string.cmdErrorFmt,
                                        item.getDisplayName(),
                                        errorMsg)));

                        CommandController.getInstance().remove(id);
                    } else {
                        remainingCmd = CommandController.getInstance().check(item);
                        bar.setProgress(remainingCmd == null ? 100 : 95);
                    }

                    if (remainingCmd != null) {
                        refreshItem(item, LoadType.VM, true);
                    } else {
                        refreshItem(item, LoadType.Full, true);
                    }
                }
            } else {

                if (progressContainer != null) {
                    progressContainer.setVisibility(View.GONE);
                }
                resContainer.setVisibility(View.VISIBLE);

                // resource usage
                updateResourcesUI(resContainer, item);


            }
        }
    }

    /**
     * The unreachable states are checked first, so a powered-off host in maintenance gets the
     * no-response background, not the maintenance one.
     */
    private int getHostConsole(VIMClientContract.ZItem item) {
        int bkg;
        if (item.isPowerOff() || item.isNotResponding()
                || item.isDisonnected()) {
            bkg = R.drawable.ic_screenshot_bkg_host_noresp;
        } else {
            if (item.isHostInMaintenance()) {
                bkg = R.drawable.ic_screenshot_bkg_host_maint;
            } else {
                bkg = R.drawable.ic_screenshot_bkg_host;
            }
        }
        return bkg;
    }

    private boolean isGridView() {
        return _ParentView instanceof GridView;
    }

    /**
     * Runs off the UI thread through GenAsyncTask. When asked, the pending task flag is cleared
     * before the load, so the reloaded item no longer reads as pending. Failures are only logged,
     * and nothing rebinds the view from here.
     */
    private void refreshItem(VIMClientContract.ZItem item, final LoadType loadType, final boolean clearPendingTask) {

        GenAsyncTask.runAsyncParallel(new Runnable() {
            @Override
            public void run() {
                try {
                    if (clearPendingTask) {
                        CacheManager.getInstance().clearTaskPending(getContext(), item);
                    }
                    CacheManager.getInstance().loadItem(getContext(), _AccountId,
                            item.getRowId(), loadType);
                } catch (Exception e) {
                    _Logger.error("Unable to load task", e);
                }
            }
        });
    }
    /**
     * Prefers the command held in CommandController for this row and falls back to the command
     * named by the item's task. An empty string is returned when neither is found.
     */
    private String getCommandTitle(ZEntityItem item) {
        long id = item.getRowId();
        EntityCommand cmd = CommandController.getInstance().get(id);
        if (cmd == null) {
            String cmdName = item.getTaskName();
            if (!StringUtil.isNull(cmdName)) {
                cmd = EntityCommand.find(cmdName);
            }
        }

        if (cmd != null) {
            return getContext().getString(cmd.getProgressTitleId());
        }

        return new String();
    }

    /**
     * A completion time of 0 marks a task still running. For example, a finished task with no
     * error gives progress 100 and pending false, while a finished task with an error text keeps
     * the default -1.
     */
    private ProgressInfo getCommandProgress(ZEntityItem item) {
        long timeComplete = item.getTaskTimeCompleted();

        ProgressInfo info = new ProgressInfo();
        if (timeComplete == 0) {
            // pending task
            info._Progress = item.getTaskProgress();


            info._Pending = true;
        } else {
            String error = item.getTaskError();
            if (StringUtil.isNull(error)) {
                info._Progress = 100;
            }
        }

        return info;
    }

    private void updateCategoryUI(Context ctx, View container2, ZEntityItem item) {

    }
    private void updateResourcesUI(View vcontainer, ZEntityItem item) {


        try {
            VIMClientContract.ZItemDetail usages = item.getDetail();
            if (usages != null) {

                // Drawing is posted to the handler rather than done inline. For a disconnected
                // item, every bar is drawn in its no-show state. Storage is also hidden for VMs
                // unless either the detail or the item reports thin provisioning: a connected
                // thick-provisioned VM gets CPU and memory bars but no storage bar.
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                                boolean noShow = false;
                                if(!item.isConnected()) {
                                    noShow = true;
                                }

                                boolean thin = usages.isThinProvisioned() || item.isThinProvisoned();
                                boolean noStorage = (item.isVM() && !thin) || noShow;
                                ZEntityUtil.drawUsageBar(vcontainer,
                                        usages.getCPUUsage(), usages.getCPUSize(),
                                        R.id.cpuBarValue, R.id.cpuBar, -1, item.isPowerOn(), noShow);
                                ZEntityUtil.drawUsageBar(vcontainer,
                                        usages.getMemoryUsage(), usages.getMemorySize(),
                                        R.id.memoryBarValue, R.id.memoryBar, -1,
                                        item.isPowerOn(), noShow);

                                ZEntityUtil.drawUsageBar(vcontainer, usages.getDiskUsage(), usages.getDiskSize(),
                                        R.id.storageBarValue, R.id.storageBar, -1, item.isPowerOn(), noStorage);
                    }
                });
            }
        } catch (Exception ex) {
            _Logger.error("Unexpected error", ex);
        }



    }

    /**
     * Column 22 is the same column MatchProperty reads as DisplayName.
     */
    private String getItemName(Cursor cur) {
        return cur.getString(22);
    }

    public boolean isVIP(int pos) {
        Cursor cur = (Cursor)getItem(pos);
        return isVIP(cur);
    }

    public long getCurrentItemId() {
        return _CurrentItemId;
    }
    /**
     * Stores the id that bindFancyView compares against to turn on the current-item highlight,
     * then calls onContentChanged.
     */
    public void setCurrentItemId(long currentItemId) {
        _Logger.infoCat("####set current mark, id=" + currentItemId);
        _CurrentItemId = currentItemId;
        onContentChanged();
    }

    public boolean isCustomSelector() {
        return _CustomSelector;
    }
    /**
     * Only stores the flag; rows pick it up the next time they are bound.
     */
    public void enableCustomSelector(boolean enabled) {
        _CustomSelector = enabled;
    }

    public void setMOType(MOType _MOType) {
        this._MOType = _MOType;
    }

    private void updateMatchContainer(ViewGroup vcontainer, Cursor cur, String textPattern) {

     // Pattern.quote makes the typed text literal and (?i) ignores case, so this is a
     // case-insensitive substring test. For example, pattern "a.b" matches "xA.Bz" but not "axb".
     final String regEx = "(?i).*" + Pattern.quote(textPattern) + ".*";

     // show only the first matching property
     MatchProperty[] matches = MatchProperty.values();
     for (MatchProperty match : matches) {
         String property = cur.getString(match._Column);
         if (property != null && property.matches(regEx)) {
             if (match._IconId >= 0) {
                 LayoutInflater inflater = getInflater();
                 View vmatch = inflater.inflate(R.layout.entity_match_item, null);
                 ViewHelper.setTextToView(vmatch, R.id.propertyName, property);
                 ViewHelper.setIconToImageView(vmatch, R.id.propertyIcon, match._IconId);
                 LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                         LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                 vcontainer.addView(vmatch, layoutParams);
             }
             break;
         }
     }
    }
    /**
     * Used by the next bind for match rows and by the next changeCursor for the VIP count.
     */
    public void setTextPattern(String textPattern) {
        this._TextPattern = textPattern;
    }

    public boolean isControlMode(long itemId) {
        Boolean control = _ControlModeMap.get(itemId);
        return control != null && control;
    }
    private void setControlMode(long itemId, boolean control) {
        _ControlModeMap.put(itemId, control);
    }

    /**
     * Opening is refused while CommandController holds a command for the item, and also when the
     * cursor row is missing. These early returns skip the listener and leave the saved mode
     * unchanged.
     */
    public void slideItemView(int pos, ListItemView itemView, boolean showLeft,
            Animator.AnimatorListener listener) {

        View cmdContainer = UiUtilities.getView(itemView, R.id.controlContainer);
        if (showLeft) {
            // block slide if executing EntityCommand
            if (CommandController.getInstance().get(itemView.getItemId()) != null) {
                return;
            }

            Cursor cur = (Cursor)getItem(pos);
            if (cur == null) {
                _Logger.error("Unable to find cursor, pos=" + pos);
                return;
            }

            initControlContainer(itemView, cmdContainer, cur);
        }

        ViewSlider slider = new ViewSlider(cmdContainer);
        // A pane at x 0 or more counts as showing. When it is already in the wanted state, the
        // listener's onAnimationEnd is called directly with null, so the caller's follow-up runs
        // either way.
        boolean leftShowned = slider.getPaneX() >= 0;
        if (leftShowned != showLeft) {
            int width = itemView.getWidth();
            slider.slide(showLeft ? 0 : -width, listener);
        } else if(listener != null) {
            listener.onAnimationEnd(null);
        }

        itemView.setPressed(false);

        // save mode
        setControlMode(itemView.getItemId(), showLeft);

    }
    /**
     * Items whose status in column 29 is Gray get no state commands, only WatchlistRemove. The
     * container is emptied first because the same pane is filled again on each open and bind.
     */
    private void initControlContainer(ListItemView itemView, View container, Cursor cur) {
        ViewHelper.setTextToView(container, R.id.itemName2, getItemName(cur));
        ViewGroup cmdContainer = (ViewGroup)UiUtilities.getView(container, R.id.cmdContainer);
        cmdContainer.removeAllViews();

        Long itemId = cur.getLong(0);
        int moType = cur.getInt(40);
        String powerState = cur.getString(6);
        View child = null;

        int status = cur.getInt(29);
        if (status != ZAlertLevel.Gray.ordinal()) {
            if (moType == MOType.VM.ordinal()) {
                String statusHW = cur.getString(23);
                boolean toolOk = ToolStatus.isToolOk(statusHW);
                EntityCommand[] entries = EntityCommand.values();
                for (EntityCommand cmd : entries) {
                    if (cmd.getMOType() == MOType.VM) {
                        if (EntityCommand.skipVMCommand(powerState, cmd)) {
                            continue;
                        }

                        if (cmd.isToolRequired() && !toolOk) {
                            // break, not continue: the first tool-requiring command reached while
                            // tools are not OK ends the loop, so commands declared after it are
                            // left out too.
                            break;
                        }

                        if (!cmd.isAction()) {
                            String msg = null;
                            if (cmd.isDisplayable()) {
                                child = addCommandButton(itemId, itemView, cmdContainer, cmd, msg);
                            }
                        }
                    }
                }
            } else {
                String connState = cur.getString(31);
                String statusHW = cur.getString(23);
                boolean inMaint = VIMClientContract.ZItem.isInMaintenanceState(statusHW);
                EntityCommand[] entries = EntityCommand.values();
                for (EntityCommand cmd : entries) {
                    if (cmd.getMOType() == MOType.HS) {
                        if (EntityCommand.skipHostCommand(powerState, connState, inMaint, cmd)) {
                            continue;
                        }

                        if (!cmd.isAction() && cmd.isDisplayable()) {
                            child = addCommandButton(itemId, itemView, cmdContainer, cmd,
                                    inMaint ? null : getContext().getString(R.string.hostWarning));
                        }
                    }

                }
            }
        }

        // child is the last command button added, so the separator inside its layout divides the
        // state commands from WatchlistRemove.
        if (child != null) {
            ViewHelper.show(child, R.id.cmdSeparator, true);
        }
        // watchlist remove always available
        addCommandButton(itemId, itemView, cmdContainer, EntityCommand.WatchlistRemove, null);
    }
    /**
     * The wrapper is stored as the icon's tag and read back on click, then sent as _MSG_COMMAND.
     * The handler receives the row view, the command, the item id and the optional message
     * together.
     */
    private View addCommandButton(long itemId, ListItemView itemView,
            ViewGroup cmdContainer, EntityCommand cmd, String msg) {

        LayoutInflater inflater = getInflater();
        View child = inflater.inflate(R.layout.vm_command, null);
        ImageView vicon = (ImageView)UiUtilities.getView(child, R.id.cmdIcon);
        vicon.setImageResource(cmd.getIconId());

        vicon.setTag(new EntityCommandWrapper(itemView, cmd, itemId, msg));
        vicon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                EntityCommandWrapper cmdWrapper = (EntityCommandWrapper)v.getTag();
                Handler handler = getHandler();
                handler.sendMessage(Message.obtain(handler,
                        MessageConstants._MSG_COMMAND, 0, 0, cmdWrapper));
            }
        });

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        cmdContainer.addView(child, params);

        return child;
    }

    /**
     * Payload of _MSG_COMMAND. The message is null when no text goes with the command, as for VM
     * commands and for hosts in maintenance.
     */
    public static class EntityCommandWrapper {

        private EntityCommand _Command;
        private long _ItemId;
        private String _Message;
        private ListItemView _ItemView;

        public EntityCommandWrapper(ListItemView view, EntityCommand cmd, long itemId, String msg) {
            _Command = cmd;
            _ItemId = itemId;
            _ItemView = view;
            _Message = msg;
        }
        public EntityCommand getCommand() {
            return _Command;
        }
        public void setCommand(EntityCommand _Command) {
            this._Command = _Command;
        }
        public long getItemId() {
            return _ItemId;
        }
        public void setItemId(long _ItemId) {
            this._ItemId = _ItemId;
        }
        public ListItemView getItemView() {
            return _ItemView;
        }
        public void setItemView(ListItemView _ItemView) {
            this._ItemView = _ItemView;
        }
        public String getMessage() {
            return _Message;
        }
        public void setMessage(String _Message) {
            this._Message = _Message;
        }

    }

    /**
     * Only forwards the change: _MSG_CHECKED carries 1 or 0 in arg1 and the view as obj. This
     * method changes no adapter state.
     */
    @Override
    public void updateChecked(ListItemView view, boolean checked) {
        Handler handler = getHandler();
        handler.sendMessage(Message.obtain(handler, MessageConstants._MSG_CHECKED,
                checked ? 1 : 0, 0, view));
    }

    public void updateSelectedById(long itemId, boolean selected) {
        if(selected) {
            _SelectedSet.add(itemId);
        } else {
            _SelectedSet.remove(itemId);
        }
    }

    /**
     * Returns the live set, so changes made by callers affect what later binds show as checked.
     */
    public HashSet<Long> getSelectedSet() {
        return _SelectedSet;
    }

    public boolean hasSelected() {
        return _SelectedSet.size() > 0;
    }

    /**
     * Checking adds the id of every row the cursor can give, skipping null rows; unchecking
     * empties the set. Neither branch changes _VIPCount. notifyDataSetChanged rebinds the rows so
     * fancy views show the new states.
     */
    public void selectAll(boolean checked) {

        if (checked) {
            int count = getRealCount();
            for (int ii = 0; ii < count; ii++) {
                Cursor cur = (Cursor)getItem(ii);
                if (cur != null) {
                    _SelectedSet.add(cur.getLong(0));
                }
            }
        } else {
            _SelectedSet.clear();
        }
        notifyDataSetChanged();
    }
}
