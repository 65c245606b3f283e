/*
 * Shows a popup of inflated content above or below an anchor rectangle, using a platform phone
 * window built by reflection and added straight to the WindowManager. show() copies the anchor,
 * prepares the header and clears the content container, then posts _InitUITask; that task inflates
 * the content and calls considerShowing, which runs showInternal once to measure the decor, work
 * out its position and add it. While the window is shown, global layout callbacks push it back up
 * if its bottom would go past the screen. Back presses and touches outside call dismiss(), which
 * notifies the EventListener and then removes the decor and clears the content. mShowing and
 * mDismissed together decide whether a pending show still goes ahead.
 */
package com.vmware.mobile.ui.common;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vmware.beacon.R;
import com.vmware.mobile.helper.ViewHelper;
import com.vmware.mobile.share.Logger;
import com.vmware.mobile.share.base.StringUtil;

import java.lang.reflect.Method;
import java.util.LinkedList;

/**
 * A window anchored to a rectangle, showing inflated content above or below it.
 */
public class QuickWindowOld implements Window.Callback, View.OnClickListener,
		AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener,
		KeyEvent.Callback, ViewTreeObserver.OnGlobalLayoutListener {
	static final boolean LOGD = false;
	static final boolean TRACE_LAUNCH = false;

	private final static Logger _Logger = Logger.getLogger(QuickWindowOld.class); 
	
	/**
	 * Header modes for getHeaderView; show() only ever passes _MODE_NONE or _MODE_MEDIUM, and
	 * _MODE_NONE matches no case, so it yields a null header.
	 */
	public static final int _MODE_NONE = -1;
	public static final int _MODE_SMALL = 1;
	public static final int _MODE_MEDIUM = 2;
	public static final int _MODE_LARGE = 3;

	/**
	 * onContentInfated runs after the content is added to the container but before the window is
	 * added; onDismiss is called from dismiss() only, not when show() replaces a window that is
	 * still up.
	 */
	public static interface EventListener {
		void onContentInfated(View contentView);
		void onClick(View v);
		void onDismiss(QuickWindowOld w);
	}
	
	/**
	 * Resources and the window use the quick_window theme, while mInflater carries
	 * MobileThemeDark, so content layouts are styled differently from the window frame.
	 */
	private final Context mContext;
	private final LayoutInflater mInflater;
	private final WindowManager mWindowManager;

	private Window mWindow;
	private RootLayout mRootView;

	private View mDecor;
	private ViewGroup mTrack;
	private ImageView mArrowUp;
	private ImageView mArrowDown;

	private CheckableImageView mLastAction;
	private View mHeader;
	private View mFooter;

	private Animation mTrackAnim;

	/**
	 * considerShowing adds the window only while both flags are false; show() clears mDismissed
	 * and showInternal sets mShowing.
	 */
	private boolean mDismissed = false;
	private boolean mShowing = false;
	/**
	 * The y picked in showInternal; layoutInScreen starts from it on every pass, so repeated
	 * clamps never build on each other.
	 */
	private int mRequestedY;
	private Rect mAnchor;

	/**
	 * Scratch rect for the outside-touch hit test, reused on each ACTION_DOWN.
	 */
	private final Rect mRect = new Rect();

	private boolean mHasValidSocial = false;
	private boolean mMakePrimary = false;

	private int mWindowRecycled = 0;
	private int mActionRecycled = 0;

	/**
	 * Pixel sizes of the shadow around the window: horizontal and vertical offsets used in
	 * placement, and the band ignored by the hit test.
	 */
	private int mShadowHoriz;
	private int mShadowVert;
	private int mShadowTouch;
	private int mScreenWidth;
	private int mScreenHeight;

	/**
	 * Neither flag is changed in this class, so showArrow hides both arrows and mTrackAnim is not
	 * loaded.
	 */
	private boolean mShowArrow = false;
	private boolean mShowTrackAnim = false;

	private int mMode;
	private LinkedList<View> mActionPool = new LinkedList<View>();
	/**
	 * Bound to the looper of the thread that builds this object; show() posts the content
	 * inflation and the add to a later turn of it.
	 */
	private Handler mHandler;

	/**
	 * Any exception from inflating or adding the window is logged here rather than thrown out of
	 * the handler's looper.
	 */
	private final Runnable _InitUITask = new Runnable() {

		@Override
		public void run() {
			try {
				initUI();
			} catch (Exception ex) {
				_Logger.error("Unexpected error", ex);
			}
		}
		
	};
	
	private EventListener mEventListener;
	/**
	 * Kept by show() so the deferred initUI can use them after show() returns.
	 */
	private String _HeaderMessage;
	private int _ContentLayoutId;
	
	private boolean mWasDownArrow = false;

	public QuickWindowOld(Context context, EventListener eventListener) {
		this(context);
		mEventListener = eventListener;
	}
	
	@SuppressWarnings("deprecation")
	public QuickWindowOld(Context context) {
		// Pipe our internal layout inflation through the current theme
		mContext = new ContextThemeWrapper(context, R.style.quick_window);
		// The inflater comes from the caller's context and is then cloned into the dark-themed
		// wrapper, so inflated content resolves attributes against MobileThemeDark.
		final LayoutInflater inflater = (LayoutInflater) context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		Context dark = new ContextThemeWrapper(context, R.style.MobileThemeDark);
		mInflater = inflater.cloneInContext(dark);
		mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

		try {
			// The window (a PhoneWindow) is made through reflection; before Android 6.0 the class sat
			// in the policy.impl package. If that fails, the constructor returns here and leaves the
			// window, views and dimensions unset.
			final Class<?> policyClass = Class.forName(Build.VERSION.SDK_INT >= 23
					? "com.android.internal.policy.PhoneWindow" : "com.android.internal.policy.impl.PhoneWindow");
			mWindow = (Window) policyClass.getConstructor(Context.class).newInstance(mContext);
		} catch (Exception e) {
			_Logger.error("Unable to create window", e);
			return;
		}

		// With this object as callback, key and touch events of the window reach dispatchKeyEvent
		// and dispatchTouchEvent below.
		mWindow.setCallback(this);
		mWindow.setWindowManager(mWindowManager, null, null);
        mWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
        // create quick window content layout
		mWindow.setContentView(R.layout.quickwindow);

		// The root layout keeps a back reference so its pre-IME key hook can call onBackPressed.
		mRootView = (RootLayout) mWindow.findViewById(R.id.root);
		mRootView.mQuickWindow = this;
        // Making the root focusable lets show() request focus; FOCUS_AFTER_DESCENDANTS gives the
        // root focus only when no child takes it.
        mRootView.setFocusable(true);
        mRootView.setFocusableInTouchMode(true);
        mRootView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);

		mArrowUp = (ImageView) mWindow.findViewById(R.id.arrow_up);
		mArrowDown = (ImageView) mWindow.findViewById(R.id.arrow_down);

		final Resources res = mContext.getResources();
		mShadowHoriz = res.getDimensionPixelSize(R.dimen.quickwindow_shadow_horiz);
		mShadowVert = res.getDimensionPixelSize(R.dimen.quickwindow_shadow_vert);
		mShadowTouch = res.getDimensionPixelSize(R.dimen.quickwindow_shadow_touch);
		// Screen size is read once here and then used for every placement.
		mScreenWidth = mWindowManager.getDefaultDisplay().getWidth();
		mScreenHeight = mWindowManager.getDefaultDisplay().getHeight();

		mTrack = (ViewGroup) mWindow.findViewById(R.id.content_container);
		mFooter = mWindow.findViewById(R.id.footer);

		if (mShowTrackAnim) {
			mTrackAnim = AnimationUtils.loadAnimation(mContext, R.anim.quickwindow);
			mTrackAnim.setInterpolator(new Interpolator() {
				@Override
				public float getInterpolation(float t) {
					// Pop with an overshoot
					return 1.2f - ((t * 1.55f - 1.1f) * (t * 1.55f - 1.1f));
				}
			});
		}
		
		// Handler
		mHandler = new Handler();
	}

	/**
	 * Find the header view for the given mode, inflating it if it is still a
	 * stub. Returns null for an unknown mode.
	 */
	private View getHeaderView(int mode) {
		View header = null;
		switch (mode) {
		case _MODE_SMALL:
			header = mWindow.findViewById(R.id.header_small);
			break;
		case _MODE_MEDIUM:
			header = mWindow.findViewById(R.id.header_medium);
			break;
		case _MODE_LARGE:
			header = mWindow.findViewById(R.id.header_large);
			break;
		}
		// A header that is still a ViewStub is inflated on first use; an inflated one is made
		// visible again because dismissInternal hides it.
		if (header instanceof ViewStub) {
			final ViewStub stub = (ViewStub) header;
			header = stub.inflate();
		} else if (header != null) {
			header.setVisibility(View.VISIBLE);
		}
		return header;
	}

	/**
	 * Synchronized so two show or dismiss calls do not run at once; a window that is already up is
	 * torn down first without calling onDismiss, and a null anchor then throws.
	 */
	public synchronized void show(Rect anchor, String titleText, String headerMessage, int contentLayoutId, boolean showCancel) {
		if (mShowing) {
			dismissInternal();
		}

		if (anchor == null) {
			throw new IllegalArgumentException("Missing anchor rectangle");
		}

		// Create our own defensive copy of the anchor rect
		mAnchor = new Rect(anchor);
		_ContentLayoutId = contentLayoutId;
		_HeaderMessage = headerMessage;
		// The medium header is used when there is a title or a cancel button; e.g. a null title
		// with showCancel false picks _MODE_NONE, leaves mHeader null and skips the header setup.
		mHeader = getHeaderView((titleText == null && !showCancel)?_MODE_NONE:_MODE_MEDIUM);
		if(null != mHeader) {
			ViewHelper.setTextToView(mHeader, R.id.title, titleText);
			ViewHelper.gone(mHeader, R.id.button_cancel_action, !showCancel);
			ViewHelper.setOnClickListener(mHeader, R.id.button_cancel_action, this);
		}
		
		// Clears old content now, since the new layout is inflated only when the posted task runs.
		resetTrack();
		// request focus
		mRootView.requestFocus();
		
		// Clearing mDismissed lets the posted task show the window; if dismiss() runs before the
		// task, mDismissed is true again and the content is inflated but the window is not added.
		mHasValidSocial = false;
		mDismissed = false;
		mHandler.post(_InitUITask);
	}
	
	/**
	 * A layout id of zero or less skips inflation, but the window is still shown with just its
	 * header.
	 */
	private void initUI() {
		// inflate the conent layout
		if(_ContentLayoutId > 0)
			inflateContent(mTrack, _ContentLayoutId);
		
		considerShowing();
	}
	
	protected void inflateContent(ViewGroup parent, int layoutId) {
		// inflate the conent layout
		View vContent = mInflater.inflate(layoutId, null);
		LinearLayout.LayoutParams layoutParams =
				new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		parent.addView(vContent, layoutParams);
		// The content's title view shows the header message and is hidden when StringUtil.isNull
		// says the message is empty.
		ViewHelper.setTextToView(vContent, R.id.title, _HeaderMessage);
		ViewHelper.gone(vContent, R.id.title, StringUtil.isNull(_HeaderMessage));
		// add listeners to the content conponent
		setupContentListener(parent);
		
		if(null != mEventListener) {
			mEventListener.onContentInfated(vContent);
		}
	}
	
	/**
	 * Registers this object as click listener across the container passed in, so clicks reach
	 * onClick and then the EventListener; subclasses can override this.
	 */
	protected void setupContentListener(ViewGroup parent) {
		// use viewhelper to set onclick listener
		ViewHelper.setOnClickListenerAll(parent, this);
	}
	
	protected LayoutInflater getInflater() {
		return mInflater;
	}
	
	protected Context getContext() {
		return mContext;
	}

	/**
	 * The shown arrow gets a left margin that centres it on requestedX, e.g. requestedX 200 with a
	 * 40px arrow gives 180; the other arrow goes INVISIBLE so it keeps its space.
	 */
	@SuppressWarnings("deprecation")
	private void showArrow(int whichArrow, int requestedX) {
		if (!mShowArrow) {
			// when arrow is not shown
			mArrowUp.setVisibility(View.GONE);
			mArrowDown.setVisibility(View.GONE);
		} else {
			final View showArrow = (whichArrow == R.id.arrow_up) ? mArrowUp
					: mArrowDown;
			final View hideArrow = (whichArrow == R.id.arrow_up) ? mArrowDown
					: mArrowUp;

			final int arrowWidth = mArrowUp.getMeasuredWidth();

			showArrow.setVisibility(View.VISIBLE);
			final ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) showArrow
					.getLayoutParams();
			param.leftMargin = requestedX - arrowWidth / 2;

			hideArrow.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * The decor is measured at exactly the screen width with no height limit, so its measured
	 * height is the natural height of header plus content.
	 */
	private void showInternal() {
		mDecor = mWindow.getDecorView();
		mDecor.getViewTreeObserver().addOnGlobalLayoutListener(this);
		
		final WindowManager.LayoutParams params = mWindow.getAttributes();
        params.width = mScreenWidth;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;

		mDecor.measure(View.MeasureSpec.makeMeasureSpec(params.width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

		final int blockHeight = mDecor.getMeasuredHeight();
		final int blockWidth = mDecor.getMeasuredWidth();
		_Logger.infoCat("Quickwindow width=" + blockWidth + ", height=" + blockHeight);

		params.gravity = Gravity.LEFT | Gravity.TOP;

		// Because the window is as wide as the screen, the two clamps leave x at 0 for any anchor:
		// with width 1080 and anchor centre 700, realX starts at 160, and 160+1080>1080 pulls it
		// back to 0.
		final int anchorX = mAnchor.left + mAnchor.width() / 2;
        int realX = anchorX - params.width / 2;
        if (realX < 0) {
            realX = 0;
        }
		// It won't automatically adjust to keep on the device 
		if (realX + params.width > mScreenWidth) {
			realX = mScreenWidth - params.width;
		}
		params.x = realX;

		// Show arrow over track
		// Display below or above
		if (mAnchor.top > blockHeight) {
			// Align the arrow
			showArrow(R.id.arrow_down, mAnchor.centerX() - params.x
					- mShadowHoriz);
			params.y = mAnchor.top - blockHeight + mShadowVert; // No gap
			params.windowAnimations = R.style.quickwindow_above_animation;
		} else {
			// Align the arrow
			showArrow(R.id.arrow_up, mAnchor.centerX() - params.x 
					- mShadowHoriz);
			params.y = mAnchor.bottom - mShadowVert; // No gap
			params.windowAnimations = R.style.quickwindow_below_animation;
		}

		// These flags let the window be placed anywhere on screen, outside the usual decor insets.
		params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
				| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;

		mRequestedY = params.y;
		mWindowManager.addView(mDecor, params);

		mShowing = true;
		mDismissed = false;

		// Stays null while mShowTrackAnim is false, so the track is not animated.
		if (mTrackAnim != null) {
			mTrack.startAnimation(mTrackAnim);
		}
	}

	/**
	 * Runs after each layout pass of the decor, such as when the keyboard changes the space, to
	 * keep the window on screen.
	 */
	@Override
	public void onGlobalLayout() {
		layoutInScreen();
		
	}

	/**
	 * Example: screen height 1920, requested y 1700 and block 400 gives y=1520; setAttributes runs
	 * only when y really changes, because it reaches onWindowAttributesChanged, which relayouts
	 * the decor and can fire this listener again.
	 */
	private void layoutInScreen() {
		if(mShowing) {
			// layout after keyboard popup
			final WindowManager.LayoutParams params = mWindow.getAttributes();
			int originalY =  params.y;
			int blockHeight = mDecor.getHeight();
			// adjust window position if necessary
			params.y = mRequestedY;
			if (mRequestedY + blockHeight > mScreenHeight) {
				params.y = mScreenHeight - blockHeight;
			}
			if(originalY != params.y) {
				mWindow.setAttributes(params);
			}
		}
	}
	
	/**
	 * Used by back presses and outside touches; the listener is told before the window is removed.
	 */
	public synchronized void dismiss() {
		if (null != mEventListener) {
			mEventListener.onDismiss(this);
		}
		
		dismissInternal();
	}
	
	/**
	 * A second call finds mDecor null and only resets the flags, the header and the content.
	 */
	private void dismissInternal() {
		final boolean needsDismiss = mDecor != null;
		if (needsDismiss) {
			mWindowManager.removeView(mDecor);
			mWindowRecycled++;

			// The layout listener is removed before mDecor is dropped, since removal needs the
			// decor's observer.
			mDecor.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			mDecor = null;
			// close panels after window dismiss
			mWindow.closeAllPanels();
			
		}
		mShowing = false;
		mDismissed = true;

		if(null != mHeader) {
			mHeader.setVisibility(View.GONE);	// reset visibility
		}
		
		resetTrack();
		
	}

	// Reset content
	private void resetTrack() {
		mLastAction = null;
		if (mTrack != null)
			mTrack.removeAllViews();

		mWasDownArrow = false;
		mMakePrimary = false;
	}

	/**
	 * Runs from the posted task, so it adds the window only if no dismiss came in between and it
	 * is not already showing.
	 */
	private void considerShowing() {
		if (!mShowing && !mDismissed) {
			showInternal();
		}
	}

	private void setHeaderText(int id, int resId) {
		setHeaderText(id, mContext.getResources().getText(resId));
	}

	private void setHeaderText(int id, CharSequence value) {
		if (mHeader == null) return;
		final View view = mHeader.findViewById(id);
		if (view instanceof android.widget.TextView) {
			final TextView tv = (TextView) view;
			tv.setText(value);
			view.setVisibility(TextUtils.isEmpty(value) ? View.GONE
					: View.VISIBLE);
		}
	}

	private void setHeaderImage(int id, Drawable drawable) {
		if (mHeader == null) return;
		final View view = mHeader.findViewById(id);
		if (view instanceof ImageView) {
			final ImageView iv = (ImageView) view;
			iv.setImageDrawable(drawable);
			view.setVisibility(drawable == null ? View.GONE : View.VISIBLE);
		}
	}

	private synchronized View obtainView() {
		View convertView = mActionPool.poll();
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.quickwindow_item, mTrack, false);
		}
		return convertView;
	}

	private synchronized void releaseView(View view) {
		if (view instanceof CheckableImageView) {
			mActionPool.offer(view);
			mActionRecycled++;
		}
	}

	@SuppressWarnings("deprecation")
	private View inflateAction(String descrip,
			String extras, int resIcon) {
		final CheckableImageView child =
				(CheckableImageView) obtainView();
		child.setTag(extras);

		final Drawable drawable = mContext.getResources().getDrawable(resIcon);
			
		child.setChecked(false);
		child.setContentDescription(descrip);
		child.setImageDrawable(drawable);

		child.setOnClickListener(this);

		return child;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		onClick(view);
	}

	/**
	 * Every click goes to the listener only, including the header's cancel button; the window does
	 * not dismiss itself here.
	 */
	@Override
	public void onClick(View v) {
		if(null != mEventListener)
			mEventListener.onClick(v);
		
		return;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		mMakePrimary = isChecked;
	}

	private void onBackPressed() {
		_Logger.infoCat("onBackPressed");
		dismiss();
	}

	/**
	 * Views in the window get the key first; otherwise KeyEvent.dispatch calls onKeyDown and
	 * onKeyUp here, using the decor's dispatcher state so tracking works across down and up.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (mWindow.superDispatchKeyEvent(event)) return true;
		return event.dispatch(this, mDecor != null ? mDecor.getKeyDispatcherState() : null, this);
	}

	/**
	 * Tracking back on key down lets onKeyUp act only on a full press that started in this window.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			event.startTracking();
			handled = true;
			break;
		}
		return handled;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean handled = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (event.isTracking() && !event.isCanceled()) {
				onBackPressed();
				handled = true;
			}
			break;
		}
		return handled;
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
		return false;
	}

	/**
	 * The hit rect is shrunk by the shadow band at top and bottom, so a press there counts as
	 * outside; such an ACTION_DOWN is rewritten to ACTION_OUTSIDE.
	 */
	@SuppressWarnings("unused")
	protected void detectEventOutside(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN && mDecor != null) {
			mDecor.getHitRect(mRect);

			// Ignore events in the shadow area
			mRect.top += mShadowTouch;
			mRect.bottom -= mShadowTouch;

			final int x = (int) ev.getX();
			final int y = (int) ev.getY();
			if (!mRect.contains(x, y)) {
				ev.setAction(MotionEvent.ACTION_OUTSIDE);
			}
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		detectEventOutside(ev);

		// Outside presses, whether rewritten above or sent by the system, dismiss the window and
		// are consumed.
		if (ev.getAction() == MotionEvent.ACTION_OUTSIDE) {
		    dismiss();
		    return true;
		}

		return mWindow.superDispatchTouchEvent(ev);
	}

	@Override
	public boolean dispatchTrackballEvent(MotionEvent ev) {
		return mWindow.superDispatchTrackballEvent(ev);
	}

	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent ev) {
		return false;
	}

	@Override
	public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
		return false;
	}

	@Override
	public View onCreatePanelView(int featureId) {
		return null;
	}

	@Override
	public boolean onCreatePanelMenu(int featureId, Menu menu) {
		return false;
	}

	@Override
	public boolean onPreparePanel(int featureId, View view, Menu menu) {
		return false;
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		return false;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		return false;
	}

	/**
	 * While the decor is added, new window attributes, such as y from layoutInScreen, go to the
	 * WindowManager at once.
	 */
	@Override
	public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
		if (mDecor != null) {
			mWindowManager.updateViewLayout(mDecor, attrs);
		}
	}

	@Override
	public void onContentChanged() {
		
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

	}

	@Override
	public void onAttachedToWindow() {

	}

	@Override
	public void onDetachedFromWindow() {

	}

	@Override
	public void onPanelClosed(int featureId, Menu menu) {
	
	}

	@Override
	public boolean onSearchRequested(SearchEvent searchEvent) {
		return false;
	}

	@Override
	public boolean onSearchRequested() {
		return false;
	}

	@Override
	public boolean dispatchKeyShortcutEvent(KeyEvent event) {
		return false;
	}

	@Override
	public void onActionModeStarted(ActionMode mode) {
	}

	@Override
	public void onActionModeFinished(ActionMode mode) {
	}

	@Override
	public ActionMode onWindowStartingActionMode(
			ActionMode.Callback callback) {
		return null;
	}

	@Override
	public ActionMode onWindowStartingActionMode(
			android.view.ActionMode.Callback callback, int type) {
		return null;
	}

	/**
	 * Root view of the quickwindow layout; the constructor sets mQuickWindow right after finding
	 * it.
	 */
	public static class RootLayout extends RelativeLayout {
		QuickWindowOld mQuickWindow;

		public RootLayout(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		@SuppressWarnings("unused")
		@Override
		// Pass back button from IME to parent
		public boolean dispatchKeyEventPreIme(KeyEvent event) {
			// Takes a back key before the input method does, so it dismisses the window rather
			// than only closing the keyboard.
			boolean handled = false;
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				mQuickWindow.onBackPressed();
				handled = true;
			}
			return handled ? true : super.dispatchKeyEventPreIme(event);
		}
	}

	/**
	 * @return the eventListener
	 */
	public EventListener getEventListener() {
		return mEventListener;
	}

	/**
	 * @param eventListener the eventListener to set
	 */
	public void setEventListener(EventListener eventListener) {
		this.mEventListener = eventListener;
	}

	
}
