/*
 * Keeps a map from caller id to a partial wake lock that has been acquired. All three methods lock
 * the instance, so the map is never changed by two threads at once. acquireWakeLock gets the power
 * service from GlobalHelper's context, then creates a lock tagged with the id, acquires it and
 * stores it. releaseWakeLock removes one entry and releases its lock, and shutdown releases every
 * stored lock and empties the map.
 */
package com.vmware.beacon.vim;

import android.content.Context;
import android.os.PowerManager;

import com.vmware.mobile.helper.GlobalHelper;
import com.vmware.mobile.share.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * One partial wake lock per caller: the device stays awake while any caller's work runs.
 */
public class WakeLockManager {
	private static Logger _Logger = Logger.getLogger(WakeLockManager.class);

	/**
	 * Keyed by caller id. An entry exists from acquireWakeLock until releaseWakeLock or shutdown
	 * takes it out.
	 */
	private final Map<Long, PowerManager.WakeLock> _WakeLocks = new HashMap<Long, PowerManager.WakeLock>();

	public WakeLockManager() {
	}

	/**
	 * A caller that already holds its lock keeps the one lock.
	 */
	public synchronized void acquireWakeLock(long callerId) {
		if (_WakeLocks.containsKey(callerId)) {
			return;
		}
		PowerManager pm = (PowerManager) GlobalHelper.getContext().getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ServiceManager:" + callerId);
		lock.acquire();
		_WakeLocks.put(callerId, lock);
		_Logger.info("Wake lock acquired, caller=" + callerId);
	}

	public synchronized void releaseWakeLock(long callerId) {
		// The entry is removed first, so an unknown id or a second release for the same caller
		// does nothing.
		PowerManager.WakeLock lock = _WakeLocks.remove(callerId);
		if (lock != null) {
			// Calling release on a wake lock that is no longer held throws, so it is guarded.
			if (lock.isHeld()) {
				lock.release();
			}
			_Logger.info("Wake lock released, caller=" + callerId);
		}
	}

	/**
	 * Releases every caller's lock.
	 */
	public synchronized void shutdown() {
		for (PowerManager.WakeLock lock : _WakeLocks.values()) {
			if (lock.isHeld()) {
				lock.release();
			}
		}
		// The map is cleared after the loop, so a later acquire for any of these ids creates a
		// fresh lock.
		_WakeLocks.clear();
	}
}
