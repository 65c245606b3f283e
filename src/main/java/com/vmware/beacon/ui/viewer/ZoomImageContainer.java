/*
 * Hosts a ZoomImageView, looked up by the zoomImage id, and turns the container's touches into
 * panning, pinch zoom and tap callbacks. init must run after the layout is inflated. It installs a
 * touch listener that hands every event first to a GestureDetector, which pans on scroll, toggles
 * zoom on double tap and forwards taps, and then to processPinchTouch, which scales the image
 * while two fingers are down. Both gesture paths read and change the same zoom view's scale.
 */
package com.vmware.beacon.ui.viewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.vmware.beacon.R;
import com.vmware.mobile.share.Logger;
import com.vmware.mobile.ui.UiUtilities;

public class ZoomImageContainer extends LinearLayout {

	private static Logger _Logger = Logger.getLogger(ZoomImageContainer.class);

	private ZoomImageView _ZoomImageView;
	private GestureDetector _GestureDetector;
	private OnTapListener _OnTapListener;
	/**
	 * Starts true, so scrolling, double-tap zoom and the container's own single-tap handling stay
	 * off until setNoPanning(false) is called.
	 */
	private boolean _NoPanning = true;
	
	/**
	 * True if there has been at least one pinch zoom in this view, false if no pinch zoom has taken place
	 */
	private boolean _Pinched;

	/**
	 * True if pinch zooming is not allowed
	 */
	private boolean _NoPinchZoom;
	
	private PointF _MidPoint = new PointF();
	private float _OldDist;
	private float _ScaleStart = 1;
	private boolean _InPinchZoom;

	public ZoomImageContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ZoomImageContainer(Context context) {
		super(context);
	}

	public void init(Context act, final OnTapListener onTapListener) {

		// The null check makes the setup run only once; later init calls, even with a different
		// listener, change nothing, so use setOnTapListener to replace the listener.
		if (_GestureDetector == null) {
			_GestureDetector = new GestureDetector(act, new MyGestureListener());
			_ZoomImageView = (ZoomImageView) UiUtilities.getViewSafe(this, R.id.zoomImage);

			if (_ZoomImageView != null) {
				_ZoomImageView.setRecycler(new ImageRecycler());
			} else {
				_NoPanning = true;
				_NoPinchZoom = true;
			}

			OnTouchListener l = new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					scheduleDismissOnScreenControls();
					// Return false so we don't break anything else by gobbling this event 
					return false;
				}
			};

			setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {

					l.onTouch(v, event);

					// Both consumers see every event: the detector for scroll and taps, and the
					// pinch handler for multi-touch; returning true keeps this view receiving the
					// rest of each gesture.
					_GestureDetector.onTouchEvent(event);
					ZoomImageContainer.this.processPinchTouch(v, event);

					return true;
				}
			});
			_OnTapListener = onTapListener;
		}
	}
	
	private void scheduleDismissOnScreenControls() {
	}

	private void showControls() {
	}

	/**
	 * Determine the space between the first two fingers
	 */
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * Calculate the mid point of the first two fingers
	 */
	private void midPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	/**
	 * Handle pinch zoom at the view level
	 * 
	 * @param view
	 * @param event
	 */
	private boolean processPinchTouch(View view, MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_MOVE:
			try {
				if (_InPinchZoom) {
					float newDist = spacing(event);
					// Spacings of 10 pixels or less are skipped. The new scale is the spacing
					// ratio times the scale at pinch start: starting at 100 px with scale 1.5,
					// spreading to 200 px gives 3.0, and closing to 50 px gives 0.75.
					if (newDist > 10f) {
						float scale = (newDist / _OldDist) * _ScaleStart;
						_ZoomImageView.zoomTo(scale);
					}
				}
			} catch (Exception e) {
				// Ignore zoom errors
			}
			break;
		// Lifting any one finger ends the pinch; the next pinch re-reads the view's scale, so zoom
		// continues from where this one stopped.
		case MotionEvent.ACTION_POINTER_UP:
			_InPinchZoom = false;
			_ScaleStart = 1;
			break;

		case MotionEvent.ACTION_POINTER_DOWN:
			try {
				if (!_NoPinchZoom && event.getPointerCount() > 1) {
					_OldDist = spacing(event);
					_Logger.infoCat("Pinch started, Dist=" + _OldDist);
					// Requiring more than 10 pixels keeps _OldDist away from zero, since it is the
					// divisor in later move events.
					if (_OldDist > 10f) {
						midPoint(_MidPoint, event);
						_InPinchZoom = true;
						_ScaleStart = _ZoomImageView.getScale();
						this.setPinched(true);
					}
				}
			} catch (Exception e) {
				// Ignore zoom errors
			}
			break;
		}

		return true;
	}

	public interface OnTapListener {
		boolean onDoubleTap();

		boolean onSingleTap();
	}

	public OnTapListener getOnTapListener() {
		return _OnTapListener;
	}

	public void setOnTapListener(OnTapListener onTapListener) {
		this._OnTapListener = onTapListener;
	}

	private class ImageRecycler implements ZoomImageView.Recycler {
		@Override
		public void recycle(Bitmap bm) {
			_Logger.infoCat("Recycler called to recycle bitmap");
			bm.recycle();
		}
	}

	public void setNoPanning(boolean noPanning) {
		this._NoPanning = noPanning;
	}
	
	
	public boolean isPinched() {
		return _Pinched;
	}

	public void setPinched(boolean pinched) {
		this._Pinched = pinched;
	}

	
	public boolean isNoPinchZoom() {
		return _NoPinchZoom;
	}

	public void setNoPinchZoom(boolean noPinchZoom) {
		this._NoPinchZoom = noPinchZoom;
	}

	
	private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onSingleTapUp(MotionEvent e) {

			// Consume the tap only when panning is enabled
			return !_NoPanning;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

			if (_NoPanning) {
				return false;
			}

			ZoomImageView imageView = _ZoomImageView;

			// Pan only when zoomed in
			if (imageView.getScale() > 1f) {
				// The scroll distances are the previous position minus the current one, so
				// negating them moves the image with the finger.
				imageView.postTranslateCenter(-distanceX, -distanceY);
			}

			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {

			// The tap listener is asked first; only when it returns false does the container fall
			// back to its own handling.
			if (_OnTapListener != null) {
				if (_OnTapListener.onSingleTap()) {
					return true;
				}
			}

			if (_NoPanning) {
				return false;
			}

			showControls();

			// Start the timer for the dismiss action
			scheduleDismissOnScreenControls();

			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {

			if (_OnTapListener != null) {
				if (_OnTapListener.onDoubleTap()) {
					return true;
				}
			}

			if (_NoPanning) {
				return false;
			}

			// Double tap toggles: above 2x it resets to 1x, otherwise it zooms to 3x around the
			// tap, so a view at 1.5 jumps to 3.0 and a second double tap returns it to 1.0.
			if (_ZoomImageView.getScale() > 2.0f) {
				_ZoomImageView.zoomTo(1.0f);
			} else {
				_ZoomImageView.zoomToPoint(3.0f, e.getX(), e.getY());
			}

			return true;
		}
	}

}
