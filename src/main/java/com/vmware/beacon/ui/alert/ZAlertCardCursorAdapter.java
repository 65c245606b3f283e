/*
 * Binds alert cards in a RecyclerView from a cursor of alert ids. For each row, bindView loads the
 * full alert from CacheManager and lets ZAlertViewFragment fill the card. It then wires the
 * acknowledge, reset and share buttons and the entity link to sendMessage. sendMessage posts a
 * command code with the alert id to the adapter's handler, and the hosting screen acts on it.
 */
package com.vmware.beacon.ui.alert;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vmware.beacon.R;
import com.vmware.beacon.cache.CacheManager;
import com.vmware.beacon.model.ZAlertItem;
import com.vmware.beacon.ui.kb.ZKBArticleCursorAdapter;
import com.vmware.mobile.helper.ViewHelper;
import com.vmware.mobile.ui.l.BaseRecylerCursorAdapter;

public class ZAlertCardCursorAdapter extends BaseRecylerCursorAdapter<ZAlertCardCursorAdapter.ViewHolder> {
    /**
     * Message codes posted to the handler; each message carries the alert id as a Long in obj.
     */
    public static final int _MSG_ACK = 1000;
    public static final int _MSG_RESET = 1001;
    public static final int _MSG_SHARE = 1002;
    public static final int _MSG_OPEN_ENTITY = 1003;

    public ZAlertCardCursorAdapter(Context context, Cursor c, boolean autoRequery, Handler handler) {
        super(context, c, autoRequery, handler);
    }

    @Override
    public ZAlertCardCursorAdapter.ViewHolder newView(Context ctx, ViewGroup parent, Cursor cursor) {
        // Inflated without attaching to the parent, since RecyclerView attaches item views itself.
        View v = LayoutInflater.from(ctx).inflate(R.layout.alert_card, parent, false);
        ViewHolder vh = new ViewHolder((CardView)v, getOnItemClickListener());
        return vh;
    }

    @Override
    public void bindView(final ZAlertCardCursorAdapter.ViewHolder viewHolder, Context ctx, Cursor cursor) {
        try {
            // Column 0 is the alert id; the rest of the card's data comes from the cache lookup,
            // not from the cursor.
            final long alertId = cursor.getLong(0);
            final ZAlertItem alert = (ZAlertItem)CacheManager.getInstance().getFullAlert(ctx, alertId);
            // The callback hands the loaded alert to the shared card UI code and sends its entity
            // link back here as _MSG_OPEN_ENTITY.
            ZAlertViewFragment.updateAlertUI(ctx, viewHolder._CardView, new ZKBArticleCursorAdapter.AlertCallback() {
                @Override
                public void onEntityOpen() {
                    sendMessage(_MSG_OPEN_ENTITY, alertId);
                }

                @Override
                public ZAlertItem getAlert() {
                    return alert;
                }
            });
            // The alert id is recorded on the holder, which also carries the item-click listener.
            viewHolder._ItemId = alertId;
            // The acknowledge button is shown only for alerts not yet acknowledged.
            ViewHelper.show(viewHolder._CardView, R.id.buttonAck, !alert.isAcked());
            ViewHelper.setOnClickListener(viewHolder._CardView, R.id.buttonAck, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendMessage(_MSG_ACK, alertId);
                }
            });
            ViewHelper.setOnClickListener(viewHolder._CardView, R.id.buttonReset, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendMessage(_MSG_RESET, alertId);
                }
            });
            ViewHelper.setOnClickListener(viewHolder._CardView, R.id.buttonShare, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendMessage(_MSG_SHARE, alertId);
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * The command is dropped when the adapter has no handler.
     */
    private void sendMessage(int cmd, long alertId) {
        Handler handler = getHandler();
        if (handler != null) {
            handler.sendMessage(Message.obtain(handler, cmd, new Long(alertId)));
        }
    }

    public static class ViewHolder extends BaseRecylerCursorAdapter.ViewHolder {
        public ViewHolder(CardView v, BaseRecylerCursorAdapter.OnItemClickListener listener) {
            super(v, listener);
        }
    }
}
