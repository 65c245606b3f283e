/*
 * Stores the bitmap and its rotation normalised to 0–359. The reported size and the rotation
 * matrix both follow from those two values.
 */
package com.vmware.beacon.ui.viewer;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * A bitmap with the rotation, in degrees, it is shown at. Width and height are those of the
 * rotated image.
 */
public class RotateBitmap {

	private Bitmap _Bitmap;
	private int _Rotation;

	public RotateBitmap(Bitmap bitmap, int rotation) {
		_Bitmap = bitmap;
		// Only quarter turns are meaningful for a screen image.
		_Rotation = ((rotation % 360) + 360) % 360;
	}

	public Bitmap getBitmap() {
		return _Bitmap;
	}

	public int getRotation() {
		return _Rotation;
	}

	private boolean isOrientationChanged() {
		// True for 90–179 and 270–359. For example, 270 / 90 = 3, which is odd, so width and
		// height swap.
		return (_Rotation / 90) % 2 != 0;
	}

	public int getWidth() {
		return isOrientationChanged() ? _Bitmap.getHeight() : _Bitmap.getWidth();
	}

	public int getHeight() {
		return isOrientationChanged() ? _Bitmap.getWidth() : _Bitmap.getHeight();
	}

	/**
	 * Turns the bitmap around its centre and moves the result back to the origin.
	 */
	public Matrix getRotateMatrix() {
		Matrix matrix = new Matrix();
		// Example for a 100×50 bitmap at 90°: the matrix moves it by (-50, -25), turns it, then
		// moves it by (25, 50), the centre of the 50×100 result.
		if (_Rotation != 0) {
			matrix.preTranslate(-_Bitmap.getWidth() / 2f, -_Bitmap.getHeight() / 2f);
			matrix.postRotate(_Rotation);
			matrix.postTranslate(getWidth() / 2f, getHeight() / 2f);
		}
		return matrix;
	}
}
