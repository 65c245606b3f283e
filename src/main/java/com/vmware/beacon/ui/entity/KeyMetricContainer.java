/*
 * A LinearLayout that carries two values set by its owner, a sync timestamp and a position, so
 * code holding the view can read them back. The view itself never reads or changes them.
 */
package com.vmware.beacon.ui.entity;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Custom container that keeps a sync time and a position.
 */
public class KeyMetricContainer extends LinearLayout {

    private long _TimeSync;
    private int _Position;

    public KeyMetricContainer(Context context) {
        super(context);
    }

    public KeyMetricContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public long getTimeSync() {
        return _TimeSync;
    }

    public void setTimeSync(long _TimeSync) {
        this._TimeSync = _TimeSync;
    }

    public int getPosition() {
        return _Position;
    }

    public void setPosition(int _Position) {
        this._Position = _Position;
    }
}
