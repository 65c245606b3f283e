/*
 * Shows alerts as cards in a RecyclerView and turns card actions into alert commands.
 * ZAlertCardCursorAdapter posts action codes to CardCursorHandler. Acknowledge and reset first
 * open a quick confirm window carrying a serializable CommandArg, and onActivityResult then starts
 * the confirmed command through ZAlertCommandManager. Share and entity open act at once, and
 * postRefresh swaps each newly loaded cursor into the adapter. onActivityCreated must run before
 * any message or refresh result arrives, since both use the adapter it creates.
 */
package com.vmware.beacon.ui.alert;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.vmware.beacon.R;
import com.vmware.beacon.cache.CacheManager;
import com.vmware.beacon.contracts.VIMClientContract;
import com.vmware.beacon.model.AlertCommand;
import com.vmware.beacon.model.ZAlertItem;
import com.vmware.mobile.helper.ViewHelper;
import com.vmware.mobile.share.Logger;
import com.vmware.mobile.ui.UiUtilities;
import com.vmware.mobile.ui.common.QuickWindowActivity;
import com.vmware.mobile.ui.l.BaseRecylerCursorAdapter;

import java.io.Serializable;

public class ZAlertCardListFragment extends ZAlertListFragment {
    private ZAlertCardCursorAdapter _Adapter;
    private ZAlertCommandManager _CommandManager;
    private LinearLayoutManager _LayoutManager;
    private static Logger _Logger = Logger.getLogger(ZAlertCardListFragment.class);

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final Context ctx = getActivity();

        RecyclerView rview = (RecyclerView) UiUtilities.getView(getContentView(), R.id.recyclerList);
        _LayoutManager = new LinearLayoutManager(ctx);
        rview.setLayoutManager(_LayoutManager);
        // The adapter starts with no cursor; rows arrive later through postRefresh.
        _Adapter = new ZAlertCardCursorAdapter(ctx, null, true, new CardCursorHandler());
        _Adapter.setOnItemClickListener(new BaseRecylerCursorAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, long alertId) {
                handleAlertClick(view, alertId);
            }
        });
        rview.setAdapter(_Adapter);
        // Created after the adapter, with this fragment as the target for the command's working
        // state and errors.
        _CommandManager = new ZAlertCommandManager(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared so that a confirm result arriving after destruction starts no command;
        // onActivityResult checks for null.
        _CommandManager = null;
    }

    /**
     * Does not run the command itself: it opens a confirm window whose id comes from the command.
     * The command runs only when onActivityResult sees the OK action.
     */
    private void handleCommand(AlertCommand cmd, long alertId) {
        try {
            QuickWindowActivity.showQuickConfirm(getActivity(), this, cmd.getConfirmDlgId(), new CommandArg(cmd, alertId));
        } catch (Exception ex) {
            _Logger.error(ex.getMessage(), ex);
            ViewHelper.showErrorDialog(getActivity(), ex.getMessage());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only request 2929 with an OK result is handled, and within it only the buttonOK action
        // starts the command named by the CommandArg extra.
        if (resultCode == Activity.RESULT_OK && requestCode == 2929) {
            final int action = intent.getIntExtra("action.code", -1);
            if (action == R.id.buttonOK) {
                CommandArg arg = (CommandArg)intent.getSerializableExtra("action.arg");
                if (_CommandManager != null) {
                    _CommandManager.start(arg._Command, arg._AlertId);
                }
            }
        }
    }

    @Override
    public boolean isSwipeRefreshDisallowed() {
        // True only when the list has rows and the first fully visible card is past position 0.
        // For example, position 3 blocks swipe refresh, position 0 allows it, and an empty list
        // always allows it.
        return _LayoutManager != null && _LayoutManager.getChildCount() > 0 && _LayoutManager.findFirstCompletelyVisibleItemPosition() > 0;
    }

    /**
     * Created in onActivityCreated, so it handles the adapter's messages on the main thread.
     */
    private class CardCursorHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 10: // requery
                    if (_Adapter != null) {
                        _Adapter.doRequery();
                    }
                    break;
                case ZAlertCardCursorAdapter._MSG_ACK: {
                    long alertId = (Long)msg.obj;
                    handleCommand(AlertCommand.Ack, alertId);
                    break;
                }
                case ZAlertCardCursorAdapter._MSG_RESET: {
                    long alertId = (Long)msg.obj;
                    // Reset is sent as the Green command.
                    handleCommand(AlertCommand.Green, alertId);
                    break;
                }
                case ZAlertCardCursorAdapter._MSG_SHARE: {
                    long alertId = (Long)msg.obj;
                    try {
                        // The full alert is loaded from the cache so the share has all its
                        // details.
                        ZAlertItem alert = (ZAlertItem)CacheManager.getInstance().getFullAlert(getActivity(), alertId);
                        ZAlertViewFragment.startShare(ZAlertCardListFragment.this, alert, null);
                    } catch (Exception e) {
                    }
                    break;
                }
                case ZAlertCardCursorAdapter._MSG_OPEN_ENTITY: {
                    long alertId = (Long)msg.obj;
                    // Looks up the alert's item and asks the host callback to open that item.
                    VIMClientContract.ZAlert alert = VIMClientContract.ZAlert.restoreZAlertWithId(getActivity(), alertId);
                    getCallback().onZEntityOpen(alert.getItemId(), -1);
                    break;
                }
                default:
                    // Any other code goes first to onHandlerMessage and reaches Handler's default
                    // handling only if onHandlerMessage returns false.
                    if (!onHandlerMessage(msg)) {
                        super.handleMessage(msg);
                    }
                    break;
            }
        }
    }

    @Override
    protected void postRefresh(Object data) {
        // A null result clears the adapter's cursor; in both cases the base class then finishes
        // its own refresh handling.
        Cursor cur = (Cursor)data;
        if (cur != null) {
            _Adapter.changeCursor(cur);
        } else {
            _Adapter.changeCursor(null);
        }
        super.postRefresh(data);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.alert_card_list;
    }

    /**
     * The cards mark no current alert (the two-pane UI asks when it opens or closes one).
     */
    @Override
    public void setCurrentItemId(long alertId) {
    }

    /**
     * Serializable so it can travel in the confirm window's intent and come back through
     * onActivityResult.
     */
    private static class CommandArg implements Serializable {
        AlertCommand _Command;
        long _AlertId;
        public CommandArg(AlertCommand cmd, long alertId) { _Command = cmd; _AlertId = alertId; }
    }
}
