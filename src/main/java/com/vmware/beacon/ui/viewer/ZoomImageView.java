/*
 * Draws its bitmap through a matrix built in two parts. The image matrix is always _BaseMatrix
 * followed by _SuppMatrix. _BaseMatrix rotates the bitmap and fits it into the view, and is
 * rebuilt whenever the bitmap or the view size changes. _SuppMatrix holds the user's zoom and pan
 * in view coordinates. Every change runs in the same order: update one matrix, call center() to
 * correct the pan, then set the combined image matrix. getScale reads the zoom straight from
 * _SuppMatrix, which is why zoomToPoint can clamp the factor to between 1 and _MAX_SCALE.
 */
package com.vmware.beacon.ui.viewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image view that fits its bitmap into the view and lets the user zoom (from 1, the fitted size,
 * up to _MAX_SCALE) and pan. The zoomed image is always kept centred or filling the view.
 * A replaced bitmap is handed to the Recycler.
 */
public class ZoomImageView extends ImageView {

	private static final float _MAX_SCALE = 8f;

	/**
	 * Frees bitmaps the view no longer shows.
	 */
	public interface Recycler {
		void recycle(Bitmap bm);
	}

	/** Fits the rotated bitmap into the view. */
	private final Matrix _BaseMatrix = new Matrix();
	/** The user's zoom and pan on top of the base. */
	private final Matrix _SuppMatrix = new Matrix();
	/**
	 * Reused for every combined matrix to avoid allocating a new one each time.
	 */
	private final Matrix _DisplayMatrix = new Matrix();
	/**
	 * Scratch buffer for reading _SuppMatrix's values.
	 */
	private final float[] _Values = new float[9];
	private RotateBitmap _RotateBitmap;
	private Recycler _Recycler;

	public ZoomImageView(Context context) {
		super(context);
		setScaleType(ScaleType.MATRIX);
	}

	public ZoomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
	}

	public void setRecycler(Recycler recycler) {
		_Recycler = recycler;
	}

	/**
	 * Shows a new bitmap. With resetSupp the user's zoom and pan are dropped, otherwise they are
	 * kept for the new image.
	 */
	public void setImageRotateBitmapResetBase(RotateBitmap bitmap, boolean resetSupp) {
		RotateBitmap old = _RotateBitmap;
		_RotateBitmap = bitmap;
		// A null bitmap clears the image.
		setImageBitmap(bitmap == null ? null : bitmap.getBitmap());
		if (resetSupp) {
			_SuppMatrix.reset();
		}
		// Base first, then center, because center measures the image through the combined matrix.
		setupBase();
		center();
		setImageMatrix(getImageViewMatrix());

		// The old bitmap is handed over only after the new one is showing, and only if it differs
		// from the new one, so the bitmap on screen is never handed to the Recycler.
		if (old != null && _Recycler != null) {
			Bitmap oldBitmap = old.getBitmap();
			if (oldBitmap != null && (bitmap == null || oldBitmap != bitmap.getBitmap())) {
				_Recycler.recycle(oldBitmap);
			}
		}
	}

	/**
	 * The zoom factor over the fitted size; 1 when not zoomed.
	 */
	public float getScale() {
		_SuppMatrix.getValues(_Values);
		// _SuppMatrix holds only scaling and translation, with rotation kept in the base, so the x
		// scale entry is the zoom factor.
		return _Values[Matrix.MSCALE_X];
	}

	public void zoomTo(float scale) {
		zoomToPoint(scale, getWidth() / 2f, getHeight() / 2f);
	}

	/**
	 * Zooms to the given factor keeping the image point under (centerX, centerY) in place.
	 */
	public void zoomToPoint(float scale, float centerX, float centerY) {
		if (_RotateBitmap == null) {
			return;
		}
		// For example, with the current zoom at 2 and a requested 20: the request is clamped to 8,
		// delta is 4, and the image grows by 4 around the given point.
		scale = Math.max(1f, Math.min(scale, _MAX_SCALE));
		float delta = scale / getScale();
		_SuppMatrix.postScale(delta, delta, centerX, centerY);
		center();
		setImageMatrix(getImageViewMatrix());
	}

	/**
	 * Moves the image by (dx, dy), within the limits that keep it on the view.
	 */
	public void postTranslateCenter(float dx, float dy) {
		if (_RotateBitmap == null) {
			return;
		}
		_SuppMatrix.postTranslate(dx, dy);
		center();
		setImageMatrix(getImageViewMatrix());
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// The fit depends on the view's size, so the base is rebuilt when the layout changes.
		if (changed && _RotateBitmap != null) {
			setupBase();
			center();
			setImageMatrix(getImageViewMatrix());
		}
	}

	private Matrix getImageViewMatrix() {
		_DisplayMatrix.set(_BaseMatrix);
		_DisplayMatrix.postConcat(_SuppMatrix);
		return _DisplayMatrix;
	}

	/**
	 * Scales the rotated bitmap to fit the view, keeping its aspect ratio, and centres it.
	 */
	private void setupBase() {
		_BaseMatrix.reset();
		float viewWidth = getWidth();
		float viewHeight = getHeight();
		// Before the first layout the view size is 0 and the base stays at identity. onLayout
		// builds it later.
		if (_RotateBitmap == null || _RotateBitmap.getBitmap() == null || viewWidth <= 0 || viewHeight <= 0) {
			return;
		}
		float width = _RotateBitmap.getWidth();
		float height = _RotateBitmap.getHeight();
		// For example, a 1000×500 view and a 400×400 image give scale = min(2.5, 1.25) = 1.25. The
		// image is then 500×500, moved by (250, 0).
		float scale = Math.min(viewWidth / width, viewHeight / height);
		_BaseMatrix.postConcat(_RotateBitmap.getRotateMatrix());
		_BaseMatrix.postScale(scale, scale);
		_BaseMatrix.postTranslate((viewWidth - width * scale) / 2f, (viewHeight - height * scale) / 2f);
	}

	/**
	 * Along each axis, an image smaller than the view is centred, and a larger one may not leave
	 * a gap at either edge.
	 */
	private void center() {
		if (_RotateBitmap == null || _RotateBitmap.getBitmap() == null) {
			return;
		}
		// The unrotated bitmap rectangle is mapped through the combined matrix, which includes the
		// rotation, so the result is the image's on-screen bounds.
		RectF rect = new RectF(0, 0, _RotateBitmap.getBitmap().getWidth(), _RotateBitmap.getBitmap().getHeight());
		getImageViewMatrix().mapRect(rect);
		float viewWidth = getWidth();
		float viewHeight = getHeight();
		float dx = 0, dy = 0;
		if (rect.width() < viewWidth) {
			// For example, a 1000 px wide view and a 500 px wide image at left 100 give dx = 250 -
			// 100 = 150. A 1500 px image at left 50 gives dx = -50.
			dx = (viewWidth - rect.width()) / 2f - rect.left;
		} else if (rect.left > 0) {
			dx = -rect.left;
		} else if (rect.right < viewWidth) {
			dx = viewWidth - rect.right;
		}
		if (rect.height() < viewHeight) {
			dy = (viewHeight - rect.height()) / 2f - rect.top;
		} else if (rect.top > 0) {
			dy = -rect.top;
		} else if (rect.bottom < viewHeight) {
			dy = viewHeight - rect.bottom;
		}
		// The correction goes into _SuppMatrix so that it persists with the user's pan.
		_SuppMatrix.postTranslate(dx, dy);
	}
}
