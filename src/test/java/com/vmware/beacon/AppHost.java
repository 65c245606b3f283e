package com.vmware.beacon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManagerGlobal;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.android.internal.policy.DecorContext;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import com.vmware.beacon.cache.CacheManager;
import com.vmware.beacon.contracts.VIMClientContract;
import com.vmware.beacon.control.CommandController;
import com.vmware.beacon.ngc.NGCClientService;
import com.vmware.beacon.ui.control.RefreshManager;
import com.vmware.beacon.vim.ServiceManager;
import com.vmware.beacon.vim.VIMClientController;
import com.vmware.beacon.vim.VIMClientServiceEx;
import com.vmware.mobile.ui.UserAction;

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
	/** The services of the host before (the test before), still running in this JVM. */
	private static final List<ServiceController<? extends Service>> _Running = new ArrayList<ServiceController<? extends Service>>();
	private static final List<ConsolePage> _ConsolePages = new ArrayList<ConsolePage>();
	private int _StartId;
	private Bitmap _Frame;

	public AppHost() {
		// each test starts the device anew
		endRun();
		// a phone has NFC (the app offers its watch list to another phone through it)
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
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
	 * Each run of the app is a new process on a device; here the classes stay loaded between tests, so at a test's end
	 * (VCenterProcess) and before a new run the services end, their threads too, and the statics that hold the run's
	 * context are cleared, as at a process's death: a thread left running would write into the next test's provider.
	 */
	static void endRun() {
		for (ServiceController<? extends Service> service : _Running) {
			service.destroy();
		}
		_Running.clear();
		// a console page dies with the run's WebView: a close that comes after it reaches no screen
		for (ConsolePage page : _ConsolePages) {
			page.ended = true;
		}
		_ConsolePages.clear();
		try {
			for (long end = System.currentTimeMillis() + 10000; ServiceManager.getContext() != null && System.currentTimeMillis() < end;) {
				Thread.sleep(20);
			}
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
		}
		Thread thread = ReflectionHelpers.getStaticField(ServiceManager.class, "sServiceThread");
		if (thread != null) {
			ReflectionHelpers.setStaticField(ServiceManager.class, "sStop", true);
			thread.interrupt();
			join(thread);
		}
		// and its sync services' threads
		ServiceManager manager = ReflectionHelpers.getStaticField(ServiceManager.class, "_INSTANCE");
		if (manager != null) {
			ReflectionHelpers.callInstanceMethod(manager, "clearStopServices");
		}
		for (Thread running : Thread.getAllStackTraces().keySet()) {
			if (running.getName().startsWith(VIMClientServiceEx.class.getSimpleName() + "-")
					|| running.getName().startsWith(NGCClientService.class.getSimpleName() + "-")) {
				join(running);
			}
		}
		ReflectionHelpers.setStaticField(ServiceManager.class, "_INSTANCE", null);
		ReflectionHelpers.setStaticField(ServiceManager.class, "sServiceThread", null);
		ReflectionHelpers.setStaticField(ServiceManager.class, "sStartingUp", false);
		ReflectionHelpers.setStaticField(ServiceManager.class, "sStop", false);
		// a thread that waits on the user's answer to a warning ends with the process
		for (Long id : new ArrayList<Long>(((Map<Long, ?>) ReflectionHelpers.getStaticField(UserAction.class, "_PendingActions")).keySet())) {
			UserAction.setState(id, UserAction._DECLINED);
		}
		// singletons that keep the context of the run that made them
		ReflectionHelpers.setStaticField(VIMClientController.class, "_Instance", null);
		// and what its cache manager and command controller held: a pending backup's timer, pending commands by row id
		Timer backup = ReflectionHelpers.getField(CacheManager.getInstance(), "_CloudSyncTimer");
		if (backup != null) {
			backup.cancel();
			ReflectionHelpers.setField(CacheManager.getInstance(), "_CloudSyncTimer", null);
		}
		((Map<?, ?>) ReflectionHelpers.getField(CommandController.getInstance(), "_PendingCommands")).clear();
	}

	private static void join(Thread thread) {
		try {
			thread.join(10000);
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
		}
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
		settle(quietMillis, () -> false);
	}

	/** Runs the main looper until it is quiet, or the screen comes to a state (which may pass again soon). */
	private void settle(long quietMillis, BooleanSupplier state) {
		long quietSince = System.currentTimeMillis();
		long end = quietSince + 30000;
		while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < quietMillis && !state.getAsBoolean()) {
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
					_Running.add(controller);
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
			// a person shares what the app sends to another app, though the app takes such shares too
			if (info == null || Intent.ACTION_SEND.equals(intent.getAction())) {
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
		} else if (top != null) {
			// it finished as it started this one: it goes now, as on a device, its result to the one below
			Entry done = _Stack.remove(_Stack.size() - 1);
			done.controller.pause().stop().destroy();
			if (done.requestCode >= 0 && top() != null) {
				shadowOf(top()).receiveResult(done.request, shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
			}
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
			// a context menu's dialog wraps the activity window's DecorContext
			while (!(context instanceof Activity) && context instanceof ContextWrapper) {
				context = context instanceof DecorContext ? ((Window) ReflectionHelpers.getField(context, "mPhoneWindow")).getContext()
						: ((ContextWrapper) context).getBaseContext();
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
				// a disabled button takes the tap and does nothing
				if (v.isEnabled()) {
					v.performClick();
				}
				return;
			}
		}
		view.performClick();
	}

	/** The list row that shows the text (it holds the row's buttons and panes). */
	public View row(String text) {
		View row = find(screen(), text);
		while (row != null && !(row.getParent() instanceof AbsListView)) {
			row = row.getParent() instanceof View ? (View) row.getParent() : null;
		}
		if (row == null) {
			throw new IllegalStateException("No list row shows \"" + text + "\" on:\n" + visibleText());
		}
		return row;
	}

	/** Taps a view on the screen (a button without text, such as an icon in a row). */
	public void click(View view) {
		tap(view);
		settle(1000);
	}

	/**
	 * Chooses the entry of the screen's spinner (an action bar's list, say), as a tap on the opened spinner would. Its
	 * drop-down is not opened: it closes at the next layout of a window that Robolectric leaves gone.
	 */
	public void choose(String entry) {
		Spinner spinner = view(Spinner.class);
		for (int i = 0; i < spinner.getCount(); i++) {
			if (entry.equals(String.valueOf(spinner.getItemAtPosition(i)))) {
				spinner.setSelection(i);
				settle(1000);
				return;
			}
		}
		throw new IllegalStateException("The spinner offers no \"" + entry + "\"");
	}

	/** Swipes the list row that shows the text from left to right, as a finger would. */
	public void swipe(String text) {
		View row = row(text);
		AbsListView list = (AbsListView) row.getParent();
		float y = row.getTop() + row.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		int steps = 6;
		for (int i = 0; i <= steps + 1; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i <= steps ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
			float x = 10 + Math.min(i, steps) * list.getWidth() / (float) (steps + 2);
			MotionEvent event = MotionEvent.obtain(down, down + i * 10, action, x, y, 0);
			list.dispatchTouchEvent(event);
			event.recycle();
		}
		settle(1000);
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
		until(state, Duration.ofSeconds(30));
	}

	/** Waits up to the given time for a state (work that the app does a while after a change). */
	public void until(BooleanSupplier state, Duration max) {
		long end = System.currentTimeMillis() + max.toMillis();
		while (!state.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("Waited in vain on " + top() + ":\n" + visibleText());
			}
			settle(500, state);
		}
	}

	/** Puts the device on a connected Wi-Fi network. */
	public static void onWifi() {
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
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

	/** A finger touches a view at a point of its own and lifts (a tap where it lands, not on the view's centre). */
	public void touch(View view, float x, float y) {
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
		settle(1000);
	}

	/** Two fingers on a view's centre move apart (factor above 1) or together, as a pinch zoom. */
	public void pinch(View view, float factor) {
		float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f, gap = view.getWidth() / 8f;
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(fingers(down, MotionEvent.ACTION_DOWN, 1, cx, cy, gap));
		view.dispatchTouchEvent(fingers(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, cx, cy, gap));
		view.dispatchTouchEvent(fingers(down, MotionEvent.ACTION_MOVE, 2, cx, cy, gap * factor));
		view.dispatchTouchEvent(fingers(down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, cx, cy, gap * factor));
		view.dispatchTouchEvent(fingers(down, MotionEvent.ACTION_UP, 1, cx, cy, gap * factor));
		settle(1000);
	}

	private static MotionEvent fingers(long down, int action, int count, float cx, float cy, float gap) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = cx + (i == 0 ? -gap : gap);
			coords[i].y = cy;
		}
		return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/** Searches as a person would: the action bar's search, the words typed and submitted. */
	public void search(String text) {
		menu(R.id.menuSearchItemList);
		view(SearchView.class).setQuery(text, true);
		settle(1000);
	}

	/** Scrolls the first list on the screen down by the rows it shows, as a swipe up would; false at its end. */
	public boolean scrollDown() {
		AbsListView list = view(AbsListView.class);
		int last = list.getLastVisiblePosition();
		if (last >= list.getCount() - 1) {
			return false;
		}
		list.setSelection(Math.max(last, list.getFirstVisiblePosition() + 1));
		settle(500);
		return true;
	}

	/** Scrolls the first list on the screen back to its top. */
	public void scrollToTop() {
		view(AbsListView.class).setSelection(0);
		settle(500);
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

	/** Another app comes to the front: the top activity pauses and stops. */
	public void leave() {
		current().pause().stop();
		settle(500);
	}

	/** The user comes back to the app: its top activity starts and resumes again. */
	public void comeBack() {
		current().restart().resume();
		settle(1000);
	}

	/** Another app's broadcast: a device hands it to the receivers that ask no permission, as that app holds none of this one's. */
	public void fromOtherApp(Intent intent) {
		for (ShadowApplication.Wrapper receiver : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
			if (receiver.broadcastPermission == null && receiver.intentFilter.matchAction(intent.getAction())) {
				receiver.broadcastReceiver.onReceive(receiver.context, intent);
			}
		}
		settle(2000);
	}

	/** Presses the back key. */
	public void back() {
		top().onBackPressed();
		settle(1000);
	}

	/** Types text into the field with the given id on the screen (a dialog's field too). */
	public void type(int id, String text) {
		TextView field = (TextView) screen().findViewById(id);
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

	/** Swipes a finger across the visible view with the given text, to the right or to the left, as a fling. */
	public void swipe(String text, boolean toRight) {
		View view = find(screen(), text);
		if (view == null) {
			throw new IllegalStateException("Nothing shows \"" + text + "\" on:\n" + visibleText());
		}
		View root = view.getRootView();
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float y = at[1] + view.getHeight() / 2f;
		float from = root.getWidth() * (toRight ? 0.2f : 0.8f);
		float to = root.getWidth() * (toRight ? 0.8f : 0.2f);
		long down = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from, y, 0));
		for (int i = 1; i <= 5; i++) {
			root.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * i, MotionEvent.ACTION_MOVE, from + (to - from) * i / 5, y, 0));
		}
		root.dispatchTouchEvent(MotionEvent.obtain(down, down + 60, MotionEvent.ACTION_UP, to, y, 0));
		settle(1000);
	}

	/** Taps the visible image that shows the given drawable (an icon without text). */
	public void clickIcon(int drawableId) {
		View view = icon(screen(), drawableId);
		if (view == null) {
			throw new IllegalStateException("No icon " + drawableId + " on:\n" + visibleText());
		}
		tap(view);
		settle(1000);
	}

	private static View icon(View view, int drawableId) {
		if (view == null || view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (view instanceof ImageView && ((ImageView) view).getDrawable() != null
				&& shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId() == drawableId) {
			return view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = icon(group.getChildAt(i), drawableId);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Turns a number picker by one value per step, forward or back (negative steps), as a flick on its wheel does. */
	public void turn(NumberPicker picker, int steps) {
		int action = steps > 0 ? AccessibilityNodeInfo.ACTION_SCROLL_FORWARD : AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD;
		for (int i = 0; i < Math.abs(steps); i++) {
			picker.getAccessibilityNodeProvider().performAction(View.NO_ID, action, null);
			settle(300);
		}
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

	/** Hands the app an intent of another app (a shared file, a link, an NFC tag), as the system delivers it. */
	public void receive(Intent intent) {
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
		launch(new Intent(intent).setClassName(info.activityInfo.packageName, info.activityInfo.name), -1);
		settle(2000);
	}

	/** Holds a finger on the view that shows the text: a list row's long press goes to the list, as on a device. */
	public void longClick(String text) {
		View view = find(screen(), text);
		if (view == null) {
			throw new IllegalStateException("Nothing shows \"" + text + "\" on:\n" + visibleText());
		}
		for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
			if (v.getParent() instanceof AbsListView) {
				AbsListView list = (AbsListView) v.getParent();
				int position = list.getPositionForView(v);
				ReflectionHelpers.callInstanceMethod(list, "performLongPress", ReflectionHelpers.ClassParameter.from(View.class, v),
						ReflectionHelpers.ClassParameter.from(int.class, position),
						ReflectionHelpers.ClassParameter.from(long.class, list.getItemIdAtPosition(position)));
				settle(1000);
				return;
			}
		}
		view.performLongClick();
		settle(1000);
	}

	/** Scrolls the list on the screen, as a swipe would, until a row shows the given text. */
	public void scrollTo(String text) {
		android.widget.ListView list = view(android.widget.ListView.class);
		for (int i = 0; list != null && find(screen(), text) == null && i < list.getCount(); i++) {
			list.setSelection(i);
			settle(200);
		}
	}

	private static Bitmap capture(View root) {
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** Taps the key with the given code on an on-screen keyboard, as a finger would. */
	public void tapKey(KeyboardView keyboard, int code) {
		for (Keyboard.Key key : keyboard.getKeyboard().getKeys()) {
			if (key.codes[0] == code) {
				float x = keyboard.getPaddingLeft() + key.x + key.width / 2f;
				float y = keyboard.getPaddingTop() + key.y + key.height / 2f;
				long now = SystemClock.uptimeMillis();
				keyboard.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
				keyboard.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
				settle(500);
				return;
			}
		}
		throw new IllegalStateException("No key " + code + " on the keyboard");
	}

	/**
	 * Plays the console page that a WebView shows (Robolectric's WebView runs no JavaScript), as
	 * assets/console2/webconsole.html does in a browser: opens the WebSocket to the page's host with the page's query and
	 * keeps what comes back; when the socket closes it calls the page's JSInterface.onConsoleDisconnected().
	 */
	public ConsolePage openConsolePage(WebView web) throws Exception {
		Uri page = Uri.parse(shadowOf(web).getLastLoadedUrl());
		ConsolePage listener = new ConsolePage(shadowOf(web).getJavascriptInterface("JSInterface"));
		URI uri = URI.create("ws://" + page.getEncodedAuthority() + page.getEncodedPath() + "?" + page.getEncodedQuery());
		listener.socket = HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(uri, listener).get(30, TimeUnit.SECONDS);
		_ConsolePages.add(listener);
		return listener;
	}

	public static class ConsolePage implements WebSocket.Listener {
		private final Object _Bridge;
		private final ByteArrayOutputStream _Received = new ByteArrayOutputStream();
		WebSocket socket;
		volatile boolean ended;

		ConsolePage(Object bridge) {
			_Bridge = bridge;
		}

		/** Sends bytes to the console, as the page does. */
		public void send(byte[] data) throws Exception {
			socket.sendBinary(ByteBuffer.wrap(data), true).get(30, TimeUnit.SECONDS);
		}

		/** What the console sent so far, as text. */
		public synchronized String received() {
			return _Received.toString();
		}

		@Override
		public synchronized CompletionStage<?> onBinary(WebSocket webSocket, ByteBuffer data, boolean last) {
			byte[] bytes = new byte[data.remaining()];
			data.get(bytes);
			_Received.writeBytes(bytes);
			webSocket.request(1);
			return null;
		}

		@Override
		public CompletionStage<?> onClose(WebSocket webSocket, int code, String reason) {
			if (ended) {
				return null;
			}
			// the WebView calls its JavaScript interfaces off the page's thread; here the main looper runs them
			new Handler(Looper.getMainLooper()).post(() -> {
				try {
					_Bridge.getClass().getMethod("onConsoleDisconnected").invoke(_Bridge);
				} catch (Exception ex) {
					throw new IllegalStateException(ex);
				}
			});
			return null;
		}
	}
}
