/*
 * Subclasses create holders in newView and fill them in bindView; this class moves the cursor to
 * each position before bindView and reports the cursor's size as the item count. changeCursor owns
 * the cursors: it closes the one it replaces and, with autoRequery, moves the content observer to
 * the new one. The observer calls onContentChanged, which either posts a throttled message on the
 * handler or calls doRequery directly. doRequery records the time the throttle measures from. A
 * click on a card reaches its holder, which passes the holder's _ItemId to the listener it was
 * built with.
 */
package com.vmware.mobile.ui.l;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

/**
 * RecyclerView adapter over a Cursor, the card counterpart of com.vmware.beacon.ui.BaseCursorAdapter.
 * With autoRequery, content changes of the cursor lead to a requery: with a handler they are
 * throttled to one per 1.5 seconds and sent as message _MSG_REQUERY (10), whose receiver is
 * expected to call doRequery; without a handler the requery runs at once.
 */
public abstract class BaseRecylerCursorAdapter<VH extends BaseRecylerCursorAdapter.ViewHolder>
    extends RecyclerView.Adapter<VH> {

    /**
     * Minimum spacing between requeries when a handler is given, measured from the last doRequery.
     */
    private static final long _REFRESH_INTERVAL = 1500; // 1.5 seconds
    public static final int _MSG_REQUERY = 10;

    private final Context _Context;
    private final boolean _AutoRequery;
    private final Handler _Handler;
    private final ContentObserver _ChangeObserver;
    private Cursor _Cursor;
    private long _LastRefreshTime;
    private OnItemClickListener _OnItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(View view, long itemId);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public CardView _CardView;
        /**
         * Stays -1 unless a subclass sets it, typically in bindView; a click reports whatever
         * value it holds at that moment.
         */
        public long _ItemId = -1;
        private final OnItemClickListener _Listener;

        public ViewHolder(CardView v, OnItemClickListener listener) {
            super(v);
            _CardView = v;
            _Listener = listener;
            // The holder itself listens to the card, so a null listener just makes clicks do
            // nothing.
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (_Listener != null) {
                _Listener.onItemClick(v, _ItemId);
            }
        }
    }

    public BaseRecylerCursorAdapter(Context context, Cursor c, boolean autoRequery, Handler handler) {
        _Context = context;
        _AutoRequery = autoRequery;
        _Handler = handler;
        // The observer runs on the main looper, so onChange, and the requery or message post it
        // leads to, happen on the UI thread whichever thread changed the data.
        _ChangeObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public boolean deliverSelfNotifications() {
                // Returning true means changes reported through the adapter's own cursor also lead
                // to a requery.
                return true;
            }

            @Override
            public void onChange(boolean selfChange) {
                onContentChanged();
            }
        };
        // The observer has to exist before this call. With _Cursor still null, nothing is closed,
        // the first cursor gets the observer when autoRequery is set, and the list is notified.
        changeCursor(c);
    }

    public abstract VH newView(Context context, ViewGroup parent, Cursor cursor);

    public abstract void bindView(VH viewHolder, Context context, Cursor cursor);

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        // The current cursor is passed as is; it may be null and is not positioned on any
        // particular row.
        return newView(_Context, parent, _Cursor);
    }

    @Override
    public void onBindViewHolder(VH viewHolder, int position) {
        // If the move fails, for example on a position past the end of a cursor that has shrunk,
        // the holder is left unbound rather than throwing.
        if (_Cursor != null && _Cursor.moveToPosition(position)) {
            bindView(viewHolder, _Context, _Cursor);
        }
    }

    @Override
    public int getItemCount() {
        // A closed cursor counts as empty, so getCount is never called on it.
        return (_Cursor != null && !_Cursor.isClosed()) ? _Cursor.getCount() : 0;
    }

    /**
     * Takes the new cursor (null empties the list) and closes the old one.
     */
    public void changeCursor(Cursor cursor) {
        Cursor old = _Cursor;
        // Passing the current cursor again does nothing; without this check it would be closed
        // while still in use.
        if (old == cursor) {
            return;
        }
        if (old != null) {
            if (_AutoRequery) {
                // The observer was only registered under autoRequery, so it is unregistered under
                // the same flag.
                old.unregisterContentObserver(_ChangeObserver);
            }
            old.close();
        }
        _Cursor = cursor;
        if (cursor != null && _AutoRequery) {
            cursor.registerContentObserver(_ChangeObserver);
        }
        notifyDataSetChanged();
    }

    protected void onContentChanged() {
        if (_Handler == null) {
            doRequery();
        } else {
            // at most one pending requery; it waits out the rest of the interval
            long delay = _REFRESH_INTERVAL - (SystemClock.elapsedRealtime() - _LastRefreshTime);
            // If the last requery was 400 ms ago the delay is 1100 ms; if it was 2000 ms ago the
            // delay is -500 and the message is sent with 0. Further changes while a message waits
            // are absorbed by it.
            if (!_Handler.hasMessages(_MSG_REQUERY)) {
                _Handler.sendEmptyMessageDelayed(_MSG_REQUERY, Math.max(0, delay));
            }
        }
    }

    /**
     * Requeries the cursor now and redraws the cards.
     */
    @SuppressWarnings("deprecation")
    public void doRequery() {
        // Stamped before the requery, so the throttle counts from the moment this call began.
        _LastRefreshTime = SystemClock.elapsedRealtime();
        if (_Cursor != null && !_Cursor.isClosed()) {
            // Runs the query on the calling thread; a null or closed cursor is skipped, but the
            // list is still notified.
            _Cursor.requery();
        }
        notifyDataSetChanged();
    }

    public OnItemClickListener getOnItemClickListener() {
        return _OnItemClickListener;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        _OnItemClickListener = listener;
    }

    public Handler getHandler() {
        return _Handler;
    }
}
