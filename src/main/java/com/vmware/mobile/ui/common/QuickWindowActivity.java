/*
 * Hosts a QuickWindow popup inside an activity that callers start for result. The static helpers
 * build the launch Intent with the anchor bounds, title, content layout and cancel flag. On
 * attach, or on a new intent, the activity reads these back and shows the window, reusing one
 * QuickWindow instance. A click returns the clicked view's id together with the caller's own
 * argument. Dismissing the window either sends the task to the back or finishes the activity.
 */
package com.vmware.mobile.ui.common;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;

import com.vmware.mobile.helper.GlobalHelper;
import com.vmware.mobile.share.Logger;

import java.io.Serializable;

/**
 * Listens to its own QuickWindow, so clicks and dismissals come back through the callbacks below.
 */
public final class QuickWindowActivity extends Activity implements QuickWindow.EventListener {
	private static final String TAG = "QuickWindowActivity";
	private static final Logger _Logger = Logger.getLogger(QuickWindowActivity.class);
	
	static final boolean LOGV = false;
	static final boolean FORCE_CREATE = false;
	
	private QuickWindow mQuickWindow;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(LOGV) _Logger.infoCat("onCreate called.");
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if(LOGV) _Logger.infoCat("onNewIntent called.");
		
		Bundle arg = intent.getExtras();
		if(LOGV && mQuickWindow == null) {
			_Logger.infoCat("onNewIntent. mQuickWindow=null");
		}
		
		// The window is created once and reused for later intents; it is rebuilt each time only
		// when FORCE_CREATE is true.
		if(FORCE_CREATE || mQuickWindow == null) {
			mQuickWindow = new QuickWindow(this, this);
		}
		
		Rect target = intent.getSourceBounds();
		// Absent extras fall back to 0, null and false, so only the source bounds are strictly
		// needed to place the window.
		int titleLayoutId = arg.getInt(QuickWindowConstants._KEY_CONTENT_LAYOUT_ID, 0);
		String title = arg.getString(QuickWindowConstants._KEY_TITLE, null);
		boolean showCancel = arg.getBoolean(QuickWindowConstants._KEY_SHOW_CANCEL, false);
		
		mQuickWindow.show(target, null, title, titleLayoutId, showCancel);
	}
	
	@Override
	public void onBackPressed() {
		if(LOGV) _Logger.infoCat("onBackPressed called.");
		
		finishQuickWindow();
	}
	
	@Override
	protected void onPause() {
		if(LOGV) _Logger.infoCat("onPause called.");
		super.onPause();
		
		// Relies on mQuickWindow already existing, which onAttachedToWindow ensures by calling
		// onNewIntent before the activity can pause.
		mQuickWindow.dismiss();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(LOGV) _Logger.infoCat("onDestroy called.");
	}

	@Override
	public void onDismiss(QuickWindow dialog) {
		_Logger.infoCat("onDismiss");
		
		// When this activity is the task's root, the task is moved to the back instead of being
		// finished.
		if(isTaskRoot()) {
			_Logger.infoCat("moveTaskToBack");
			moveTaskToBack(false);
		} else {
			finishQuickWindow();
		}
	}

	@Override
	public void onClick(View vClick) {
		if(LOGV) _Logger.infoCat("onClick: " + vClick.getId());
		
		// Echoing the caller's argument lets the caller tell which confirmation produced the
		// result.
		Serializable arg = getIntent().getSerializableExtra("action.arg");
		
		Intent intent = new Intent();
		intent.putExtra("action.code", vClick.getId());
		intent.putExtra("action.arg", arg);
		setResult(Activity.RESULT_OK, intent);
		
		finishQuickWindow();
	}

	@Override
	public void onContentInfated(View vcontent) {
		if(LOGV) _Logger.infoCat("onContentInfated");
	}

	public void finishQuickWindow() {
		// Detaches this activity as the window's listener before finishing, so the window cannot
		// call back into a finishing activity.
		mQuickWindow.setEventListener(null);
		finish();
	}
	
	public static void showQuickConfirm(Activity context, Fragment fragment, 
			int contentLayoutId, Serializable arg) {
		// Delegates with a null title.
		showQuickConfirm(context, fragment, null, contentLayoutId, arg);
	}
	
	public static void showQuickConfirm(Activity context, Fragment fragment, 
			String title, int contentLayoutId, Serializable arg) {
		// No anchor view and no cancel button, so the window lands on the bottom strip.
		Intent intent = new Intent(QuickWindowConstants._ACTION_QUICK_WINDOW);
		intent.putExtra("action.arg", arg);
		showQuickWindow(context, fragment, (View)null, title, contentLayoutId, false, intent);
	}
	
	public static void showQuickWindow(Activity context, Fragment fragment, 
			View target, String title, int contentLayoutId, boolean showCancel, Intent intent) {
		Rect bounds = new Rect();
		if(target != null) {
			int[] locations = new int[2];
			target.getLocationOnScreen(locations);
			// Adding 0.5f and truncating rounds the value, so an integer location of 120 stays
			// 120.
			bounds.left = (int)(locations[0] * 1.0f + 0.5f);
			bounds.top = (int)(locations[1] * 1.0f + 0.5f);
			bounds.right = (int)((locations[0] + target.getWidth()) * 1.0f + 0.5f);
			bounds.bottom = (int)((locations[1] + target.getHeight()) * 1.0f + 0.5f);
		} else {
			// no anchor view: use a one-pixel strip at the bottom of the display
			bounds.left = 0;
			bounds.right = GlobalHelper.getDisplayWidth();
			bounds.bottom = GlobalHelper.getDisplayHeight();
			bounds.top = bounds.bottom - 1;
		}
		
		showQuickWindow(context, fragment, bounds, title, contentLayoutId, showCancel, intent);
	}
	
	private static void showQuickWindow(Activity context, Fragment fragment, 
			Rect target, String title, int contentLayoutId, boolean showCancel, Intent intent) {
		if(intent == null) {
			intent = new Intent(QuickWindowConstants._ACTION_QUICK_WINDOW);
		}
		// CLEAR_TOP brings an existing instance forward and clears the activities above it, so
		// that instance gets onNewIntent instead of a second copy being created.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		intent.setSourceBounds(target);
		
		intent.putExtra(QuickWindowConstants._KEY_CONTENT_LAYOUT_ID, contentLayoutId);
		intent.putExtra(QuickWindowConstants._KEY_TITLE, title);
		intent.putExtra(QuickWindowConstants._KEY_SHOW_CANCEL, showCancel);
				
		// A fragment, when given, takes precedence and receives the result with request code 2929
		// in its own onActivityResult.
		if(fragment != null) {
			fragment.startActivityForResult(intent, 2929);
		} else {
			context.startActivityForResult(intent, 2929);
		}
	}

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // the quick window needs an attached window, so it is shown from here
        onNewIntent(getIntent());
    }
}
