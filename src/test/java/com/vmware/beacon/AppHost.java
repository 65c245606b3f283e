package com.vmware.beacon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the host's part for the app under Robolectric, as a device would: starts the launcher activity,
 * starts each activity that the app asks for (resolving implicit intents through the manifest), hands
 * results back to the activity that asked, and runs the main looper while background work posts to it.
 * It reads the screen (visible text, a PNG) and clicks views as a person would; it checks nothing itself.
 */
public class AppHost {
	private static class Entry {
		ActivityController<? extends Activity> controller;
		int requestCode;
	}

	private final List<Entry> _Stack = new ArrayList<Entry>();

	public Activity start(Class<? extends Activity> cls) {
		launch(new Intent(RuntimeEnvironment.getApplication(), cls), -1);
		settle(2000);
		return top();
	}

	public Activity top() {
		return _Stack.isEmpty() ? null : _Stack.get(_Stack.size() - 1).controller.get();
	}

	/** Runs the main looper until nothing is posted for a while (background threads post their results). */
	public void settle(long quietMillis) {
		long quietSince = System.currentTimeMillis();
		long end = quietSince + 30000;
		while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < quietMillis) {
			boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
			shadowOf(Looper.getMainLooper()).idle();
			busy |= step();
			if (busy) {
				quietSince = System.currentTimeMillis();
			} else {
				try {
					Thread.sleep(20);
				} catch (InterruptedException ex) {
					return;
				}
			}
		}
	}

	/** Starts what the top activity asked for, or closes it when it finished. */
	private boolean step() {
		Activity top = top();
		if (top == null) {
			return false;
		}
		ShadowActivity.IntentForResult next = shadowOf(top).getNextStartedActivityForResult();
		if (next != null) {
			shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			launch(next.intent, next.requestCode);
			return true;
		}
		if (top.isFinishing()) {
			Entry done = _Stack.remove(_Stack.size() - 1);
			done.controller.pause().stop().destroy();
			Activity below = top();
			if (below != null) {
				if (done.requestCode >= 0) {
					shadowOf(below).callOnActivityResult(done.requestCode, shadowOf(top).getResultCode(),
							shadowOf(top).getResultIntent());
				}
				if (!below.isFinishing()) {
					current().restart().resume();
				}
			}
			return true;
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	private ActivityController<Activity> current() {
		return (ActivityController<Activity>) _Stack.get(_Stack.size() - 1).controller;
	}

	@SuppressWarnings("unchecked")
	private void launch(Intent intent, int requestCode) {
		Activity top = top();
		if (intent.getComponent() == null) {
			ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
			if (info == null) {
				throw new IllegalStateException("No activity for " + intent);
			}
			intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		}
		Class<? extends Activity> cls;
		try {
			cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException ex) {
			throw new IllegalStateException(ex);
		}
		if (top != null && !top.isFinishing()) {
			current().pause().stop();
		}
		Entry entry = new Entry();
		entry.requestCode = requestCode;
		entry.controller = Robolectric.buildActivity(cls, intent);
		_Stack.add(entry);
		entry.controller.setup();
	}

	/** The root view a person sees: the showing dialog, else the top activity's window. */
	public View screen() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			return dialog.getWindow().getDecorView();
		}
		return top() == null ? null : top().getWindow().getDecorView();
	}

	public String visibleText() {
		StringBuilder sb = new StringBuilder();
		View screen = screen();
		if (screen != null) {
			collect(screen, sb);
		}
		if (ShadowToast.getLatestToast() != null) {
			sb.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
		}
		return sb.toString();
	}

	private static void collect(View view, StringBuilder sb) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			if (text.getText().length() > 0) {
				sb.append(text.getText()).append('\n');
			} else if (view instanceof EditText && text.getHint() != null) {
				sb.append('[').append(text.getHint()).append("]\n");
			}
		} else if (view instanceof WebView && shadowOf((WebView) view).getLastLoadDataWithBaseURL() != null) {
			String html = shadowOf((WebView) view).getLastLoadDataWithBaseURL().data;
			sb.append(html.replaceAll("<br\\s*/?>", "\n").replaceAll("<[^>]*>", "")).append('\n');
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), sb);
			}
		}
	}

	/** Clicks the visible view whose text is the given one, as a tap would. */
	public void click(String text) {
		View view = find(screen(), text);
		if (view == null) {
			throw new IllegalStateException("Nothing shows \"" + text + "\" on:\n" + visibleText());
		}
		view.performClick();
		settle(1000);
	}

	private static View find(View view, String text) {
		if (view == null || view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = find(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Draws the top activity, and a showing dialog over it, into a PNG. */
	public void screenshot(String path) throws Exception {
		View root = top().getWindow().getDecorView();
		int width = Math.max(root.getWidth(), 1);
		int height = Math.max(root.getHeight(), 1);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		root.draw(canvas);
		View screen = screen();
		if (screen != root) {
			canvas.drawColor(0x99000000);
			canvas.save();
			canvas.translate(Math.max(0, (width - screen.getWidth()) / 2), Math.max(0, (height - screen.getHeight()) / 2));
			screen.draw(canvas);
			canvas.restore();
		}
		try (FileOutputStream out = new FileOutputStream(path)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
