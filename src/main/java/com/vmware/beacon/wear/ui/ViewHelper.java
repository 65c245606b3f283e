/*
 * Static helpers that find a child view by id and set its text, image or visibility, doing nothing
 * when the id is not found. Every text setter ends in setTextToView(View, String, int), which
 * picks its behaviour by widget type. Icon setters turn drawable names into resource ids with
 * Resources.getIdentifier. isNull treats null and empty strings alike and drives the variants that
 * hide a view when it has no text.
 */
package com.vmware.beacon.wear.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

public class ViewHelper { 
	private static final String TAG = "ViewHelper";

	public static void setTextToView(Activity parent, int id, String text, int linkify) {
		View view = parent.findViewById(id);
		if (view != null) {
			setTextToView(view, text, linkify);
		}
	}
	
	public static void setTextToView(Activity parent, int id, String text) {
		View view = parent.findViewById(id);
		if (view != null) {
			setTextToView(view, text, 0);
		}
	}
	
	/**
	 * Null or empty text hides the view as GONE; otherwise the text is set first and the view is
	 * then made VISIBLE.
	 */
	public static void setTextToViewHideNull(View parent, int id, String text) {
		if (isNull(text)) {
			gone(parent, id, true);
		}
		else {
			setTextToView(parent, id, text);
			gone(parent, id, false);
		}
	}
	
	public static void setTextToView(View parent, int id, String text) {
		View view = parent.findViewById(id);
		if (view != null) {
			setTextToView(view, text, 0);
		}
	}
	
	/**
	 * Sets the text, then makes the view GONE for null or empty text and VISIBLE otherwise.
	 */
	public static void setTextToView(View parent, int id, String text, boolean goneIfNull) {
		View view = parent.findViewById(id);
		if (view != null) {
			setTextToView(view, text, 0);
			int visible = isNull(text) ? View.GONE : View.VISIBLE;
			view.setVisibility(visible);
		}
	}
	
	/**
	 * getIdentifier returns 0 for an unknown name, so a missing drawable falls back to defIconId.
	 * The image is left unchanged when defIconId is not positive either.
	 */
	public static void setIconToImageView(Context ctx, View parent, int id, String iconName, int defIconId) {
		int nres = 0;
		if (!isNull(iconName)) {
			Resources resources = ctx.getResources();
			nres = resources.getIdentifier(iconName, "drawable", ctx.getPackageName());
			if (nres == 0) {
				Log.w(TAG, "Resource not found, name=" + iconName);
			}
		}
		if (nres > 0) {
			setIconToImageView(parent, id, nres);
		}
		else if (defIconId > 0) {
			setIconToImageView(parent, id, defIconId);
		}
	}
	
	/**
	 * Returns null for a null or empty name and for a name with no matching drawable.
	 */
	public static Drawable getDrawable(Context ctx, String iconName) {
		Drawable dr = null;
		if (!isNull(iconName)) {
			Resources resources = ctx.getResources();
			int nres = resources.getIdentifier(iconName, "drawable", ctx.getPackageName());
			if (nres == 0) {
				Log.w(TAG, "Resource not found, name=" + iconName);
			}
			else {
	            dr = resources.getDrawable(nres);
			}
		}
		return dr;
	}
	
	public static void setIconToImageView(Activity parent, int id, int iconId) {
		View view = parent.findViewById(id);
		if (view != null && (view instanceof ImageView)) {
			((ImageView)view).setImageResource(iconId);
		}
	}
	
	public static void setIconToImageView(View parent, int id, int iconId) {
		View view = parent.findViewById(id);
		if (view != null && (view instanceof ImageView)) {
			((ImageView)view).setImageResource(iconId);
		}
	}
	
	/**
	 * A negative iconId leaves the current image in place, and with goneIfNoIcon it also hides the
	 * view. An id of 0 or more is shown and makes the view visible.
	 */
	public static void setIconToImageView(View parent, int id, int iconId, boolean goneIfNoIcon) {
		View view = parent.findViewById(id);
		if (view != null && (view instanceof ImageView)) {
			if (iconId >= 0) {
				((ImageView)view).setImageResource(iconId);
			}
			if (goneIfNoIcon) {
				view.setVisibility(iconId >= 0 ? View.VISIBLE : View.GONE);
			}
		}
	}

	public static void setIconToImageView(View parent, int id, Drawable drawable) {
		View view = parent.findViewById(id);
		if (view != null && (view instanceof ImageView)) {
			((ImageView)view).setImageDrawable(drawable);
		}
	}

	public static void setImageDataToImageView(View parent, int id, byte[] data) {
		View view = parent.findViewById(id);
		// Null data leaves the view untouched. decodeByteArray returns null for bytes it cannot
		// decode, which clears the image.
		if (data != null && view != null) {
			Bitmap graph = BitmapFactory.decodeByteArray(data, 0, data.length, null);
			((ImageView)view).setImageBitmap(graph);
		}
	}
	
	/**
	 * Null text becomes empty text. EditText is tested before TextView because it is a subclass,
	 * and its cursor is moved to the end. A positive linkify mask is passed to Linkify. For a
	 * Spinner, the first item whose toString matches ignoring case is selected, and no match
	 * leaves the selection as it was.
	 */
	public static void setTextToView(View view, String text, int linkify) {
		if (text == null) {
			text = new String();
		}
		if (view instanceof EditText) {
			((EditText)view).setText(text);
			if (text != null) {
				((EditText)view).setSelection(text.length());
			}
		}
		else if (view instanceof TextView) {
			((TextView)view).setText(text);
			if (linkify > 0) {
				Linkify.addLinks(((TextView)view), linkify);
			}
		}
		else if ((view instanceof WebView)) {
			// WebView content is left unchanged
		}
		else if (view instanceof Spinner) {
			SpinnerAdapter adp = ((Spinner)view).getAdapter();
			int count = adp.getCount();
			for (int idx = 0; idx < count; idx++) {
				Object item =  adp.getItem(idx);
				if (text.equalsIgnoreCase(item.toString())) {
					((Spinner)view).setSelection(idx);
					break;
				}
			}
		}
	}
	
	//is gone?
	public static boolean isGone(Activity parent, int id) {
		View view = parent.findViewById(id);
		// A missing view reports false, not gone.
		boolean isgone = (view != null && (view.getVisibility() == View.GONE));
		return isgone;
	}
	
	//is gone?
	public static boolean isGone(View parent, int id) {
		View view = parent.findViewById(id);
		boolean isgone = (view != null && (view.getVisibility() == View.GONE));
		return isgone;
	}
	
	//set gone
	public static void gone(Activity parent, int id, boolean gone) {
		View view = parent.findViewById(id);
		if (view != null) {
			view.setVisibility(gone ? View.GONE : View.VISIBLE);
		}
	}
	
	//set gone
	public static void gone(View parent, int id, boolean gone) {
		View view = parent.findViewById(id);
		if (view != null) {
			view.setVisibility(gone ? View.GONE : View.VISIBLE);
		}
	}
	
	//set visible or invisible
	public static void show(View parent, int id, boolean show) {
		View view = parent.findViewById(id);
		if (view != null) {
			// INVISIBLE keeps the view's layout space, unlike gone(), which uses GONE.
			view.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
		}
	}
	
    public static boolean isNull(String value) {
        return (value == null || value.length() == 0);
    }

}
