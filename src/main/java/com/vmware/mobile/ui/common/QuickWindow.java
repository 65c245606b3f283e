/*
 * The listener's default onDismiss(QuickWindowOld) casts the window and calls
 * onDismiss(QuickWindow), so implementers write only the typed method. The window itself is
 * QuickWindowOld unchanged.
 */
package com.vmware.mobile.ui.common;

import android.content.Context;

/**
 * The quick window: QuickWindowOld under the name its users take, with a listener that gets
 * this type back on dismiss.
 */
public class QuickWindow extends QuickWindowOld {

	public static interface EventListener extends QuickWindowOld.EventListener {
		void onDismiss(QuickWindow w);

		@Override
		default void onDismiss(QuickWindowOld w) {
			onDismiss((QuickWindow) w);
		}
	}

	public QuickWindow(Context context, EventListener eventListener) {
		super(context, eventListener);
	}
}
