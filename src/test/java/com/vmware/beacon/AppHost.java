package com.vmware.beacon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.ContentObserver;
import android.net.Uri;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManagerGlobal;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.internal.policy.DecorContext;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import com.vmware.beacon.contracts.VIMClientContract;
import com.vmware.beacon.ui.control.RefreshManager;

/**
 * Plays the host's part for the app under Robolectric, as a device would: starts the launcher activity,
 * starts each service and activity that the app asks for (resolving implicit intents through the manifest), hands
 * results back to the activity that asked, and runs the main looper while background work posts to it.
 * It reads the screen (visible text, a PNG) and clicks views as a person would; it checks nothing itself.
 */
public class AppHost {
	private static class Entry {
		ActivityController<? extends Activity> controller;
		Intent request;
		int requestCode;
	}

	private final List<Entry> _Stack = new ArrayList<Entry>();
	/** Intents that no activity of the app takes (share, mail, a browser): what another app would get. */
	public final List<Intent> otherApps = new ArrayList<Intent>();
	private final Map<Class<?>, ServiceController<? extends Service>> _Services = new HashMap<Class<?>, ServiceController<? extends Service>>();
	private int _StartId;
	private Bitmap _Frame;

	public AppHost() {
		startRefreshesAfresh();
		// a device passes a change of the provider's root on to the observers of every URI under it
		Uri root = VIMClientContract.CONTENT_URI;
		RuntimeEnvironment.getApplication().getContentResolver().registerContentObserver(root, false, new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange, Uri uri) {
				List<?> entries = ReflectionHelpers.getStaticField(ShadowContentResolver.class, "contentObservers");
				for (Object entry : entries) {
					Uri observed = ReflectionHelpers.getField(entry, "uri");
					if (root.equals(uri) && !observed.equals(root) && observed.toString().startsWith(root.toString())) {
						((ContentObserver) ReflectionHelpers.getField(entry, "observer")).dispatchChange(selfChange, uri);
					}
				}
			}
		});
	}

	/**
	 * A device starts the app in a new process; here one JVM runs every test, and the app's refresh bookkeeping (a
	 * static RefreshManager) would carry refreshes still "running" and listeners of the last test's screens and services
	 * into this one. It starts afresh, on the main thread as the app's first call does.
	 */
	private static void startRefreshesAfresh() {
		RefreshManager last = ReflectionHelpers.getStaticField(RefreshManager.class, "sInstance");
		if (last != null) {
			last.cleanUpForTest();
			ReflectionHelpers.setStaticField(RefreshManager.class, "sInstance", null);
			RefreshManager.getInstance(RuntimeEnvironment.getApplication());
		}
	}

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
			// time passes on the main looper as it does here: frames are drawn, delayed messages come due
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			busy |= step();
			busy |= drawFrame();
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

	/** Draws the screen when it changed, as a display does each frame: scrolls and animations advance in draw. */
	private boolean drawFrame() {
		View screen = screen();
		if (screen == null || !screen.isDirty() || screen.getWidth() == 0 || screen.getHeight() == 0) {
			return false;
		}
		if (_Frame == null || _Frame.getWidth() != screen.getWidth() || _Frame.getHeight() != screen.getHeight()) {
			_Frame = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		}
		screen.draw(new Canvas(_Frame));
		return true;
	}

	/** Starts the services and activities that the app asked for, or closes the top activity when it finished. */
	@SuppressWarnings("unchecked")
	private boolean step() {
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		if (service != null) {
			ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveService(service, 0);
			try {
				Class<? extends Service> cls = (Class<? extends Service>) Class.forName(info.serviceInfo.name);
				ServiceController<? extends Service> controller = _Services.get(cls);
				if (controller == null) {
					controller = Robolectric.buildService(cls, service).create();
					_Services.put(cls, controller);
				}
				controller.withIntent(service).startCommand(0, ++_StartId);
			} catch (ClassNotFoundException ex) {
				throw new IllegalStateException(ex);
			}
			return true;
		}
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
		// started from a service, a notification or the application
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (started != null) {
			launch(started, -1);
			return true;
		}
		if (top.isFinishing()) {
			Entry done = _Stack.remove(_Stack.size() - 1);
			done.controller.pause().stop().destroy();
			Activity below = top();
			if (below != null) {
				if (done.requestCode >= 0) {
					// to the activity, or to the fragment that asked
					shadowOf(below).receiveResult(done.request, shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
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
	private void launch(Intent request, int requestCode) {
		Intent intent = new Intent(request);
		Activity top = top();
		if (intent.getComponent() == null) {
			ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
			if (info == null) {
				// another app takes it; a chooser hands on the intent it wraps
				Intent chosen = intent.getParcelableExtra(Intent.EXTRA_INTENT);
				otherApps.add(Intent.ACTION_CHOOSER.equals(intent.getAction()) && chosen != null ? chosen : intent);
				return;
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
		entry.request = request;
		entry.requestCode = requestCode;
		entry.controller = Robolectric.buildActivity(cls, intent);
		_Stack.add(entry);
		entry.controller.setup();
	}

	/** The root view a person sees: the newest window of the top activity (a dialog, a popup, a quick window, itself). */
	public View screen() {
		List<View> windows = windows();
		return windows.isEmpty() ? null : windows.get(windows.size() - 1);
	}

	/** The showing windows of the top activity, the lowest first. */
	private List<View> windows() {
		List<View> windows = new ArrayList<View>();
		Activity top = top();
		for (View view : WindowManagerGlobal.getInstance().getWindowViews()) {
			Context context = view.getContext();
			if (context instanceof DecorContext) {
				context = ((Window) ReflectionHelpers.getField(context, "mPhoneWindow")).getContext();
			}
			while (!(context instanceof Activity) && context instanceof ContextWrapper) {
				context = ((ContextWrapper) context).getBaseContext();
			}
			if (context == top && view.getVisibility() == View.VISIBLE) {
				// the activity's own window lies below the windows it shows, whenever they were added
				windows.add(view == top.getWindow().getDecorView() ? 0 : windows.size(), view);
			}
		}
		return windows;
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

	/** Clicks the visible view whose text is the given one, as a tap would, once it shows (waiting up to 10 s). */
	public void click(String text) {
		View view = find(screen(), text);
		for (int i = 0; view == null && i < 10; i++) {
			settle(1000);
			view = find(screen(), text);
		}
		if (view == null) {
			throw new IllegalStateException("Nothing shows \"" + text + "\" on:\n" + visibleText());
		}
		tap(view);
		settle(1000);
	}

	/** A tap lands on the view's nearest clickable ancestor, or on the list row that holds it. */
	private static void tap(View view) {
		for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
			if (v.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) v.getParent();
				int position = list.getPositionForView(v);
				list.performItemClick(v, position, list.getItemIdAtPosition(position));
				return;
			}
			if (v.isClickable()) {
				v.performClick();
				return;
			}
		}
		view.performClick();
	}

	/** Taps an action bar item or an entry of the options menu of the top activity. */
	public void menu(int id) {
		shadowOf(top()).clickMenuItem(id);
		settle(1000);
	}

	/** The first view of a class on the screen, or null. */
	public <T> T view(Class<T> cls) {
		return view(screen(), cls);
	}

	private static <T> T view(View view, Class<T> cls) {
		if (cls.isInstance(view)) {
			return cls.cast(view);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				T found = view(group.getChildAt(i), cls);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Waits, as a person would, up to 30 s for the screen to come to a state (a server's answer, a screen change). */
	public void until(BooleanSupplier state) {
		long end = System.currentTimeMillis() + 30000;
		while (!state.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("Waited in vain on " + top() + ":\n" + visibleText());
			}
			settle(500);
		}
	}

	/** Lets time pass with nobody touching the device: delayed messages and alarms come due. */
	public void passTime(Duration time) {
		long wallEnd = System.currentTimeMillis() + time.toMillis();
		long elapsedEnd = SystemClock.elapsedRealtime() + time.toMillis();
		shadowOf(Looper.getMainLooper()).idleFor(time);
		AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
			boolean wall = alarm.getType() == AlarmManager.RTC || alarm.getType() == AlarmManager.RTC_WAKEUP;
			if (alarm.getTriggerAtMs() <= (wall ? wallEnd : elapsedEnd)) {
				shadowOf(alarms).fireAlarm(alarm);
			}
		}
		settle(1000);
	}

	/** Swipes a finger across the view from its middle, by dx and dy pixels in a tenth of a second (a fling). */
	public void swipe(View view, float dx, float dy) {
		long start = SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f;
		float y = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 5; i++) {
			int action = i < 5 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
			view.dispatchTouchEvent(MotionEvent.obtain(start, start + 20 * i, action, x + dx * i / 5, y + dy * i / 5, 0));
		}
		settle(1000);
	}

	/**
	 * Takes the paired phone out of the watch's reach, or brings it back: the data layer (stubs/) then lists it among
	 * the connected nodes again, as a device's does.
	 */
	public void phoneInReach(boolean inReach) throws ClassNotFoundException {
		Object dataLayer = ReflectionHelpers.getStaticField(Class.forName("com.google.android.gms.wearable.DataLayer"), "INSTANCE");
		ReflectionHelpers.callInstanceMethod(dataLayer, "setInReach",
				ReflectionHelpers.ClassParameter.from(Context.class, RuntimeEnvironment.getApplication()),
				ReflectionHelpers.ClassParameter.from(String.class, "phone"),
				ReflectionHelpers.ClassParameter.from(boolean.class, inReach));
	}

	/** Presses the back key. */
	public void back() {
		top().onBackPressed();
		settle(1000);
	}

	/** Types text into the field with the given id on the top activity. */
	public void type(int id, String text) {
		TextView field = (TextView) top().findViewById(id);
		field.requestFocus();
		field.setText(text);
		settle(200);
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

	/** Takes a picture of the top activity's windows, each over the one below, into a PNG. */
	public void screenshot(String path) throws Exception {
		settle(200);
		Bitmap bitmap = capture(top().getWindow().getDecorView());
		Canvas canvas = new Canvas(bitmap);
		for (View window : windows()) {
			if (window != top().getWindow().getDecorView()) {
				Bitmap over = capture(window);
				canvas.drawColor(0x99000000);
				canvas.drawBitmap(over, Math.max(0, (bitmap.getWidth() - over.getWidth()) / 2),
						Math.max(0, (bitmap.getHeight() - over.getHeight()) / 2), null);
			}
		}
		try (FileOutputStream out = new FileOutputStream(path)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private static Bitmap capture(View root) {
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		return bitmap;
	}
}
