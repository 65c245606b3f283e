/*
 * Static helpers for Android screens. They find views by id inside an Activity, a View or a Menu,
 * then set or read text, icons, checked state, visibility, enabled state and click listeners. They
 * also build and show dialogs, and most of the alert variants go through showDialog. Auto-complete
 * history lives in the Activity's private preferences: updateAutoComplete writes it under a key
 * and setupAutoComplete reads it back, so both must use the same key and separator regex.
 * dismissListDialog works only on a list view tagged by showIconTextListDialog. The remaining
 * helpers cover the soft keyboard, assets, intent resolution and manual layout adjustments.
 */
package com.vmware.mobile.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.util.Linkify;
import android.text.util.Rfc822Tokenizer;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.vmware.beacon.R;
import com.vmware.beacon.providers.SearchSuggestionProvider;
import com.vmware.beacon.ui.util.DrawableUtil;
import com.vmware.mobile.share.Logger;
import com.vmware.mobile.share.base.FileUtil;
import com.vmware.mobile.share.base.StringUtil;
import com.vmware.mobile.share.base.Util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ViewHelper
{
   public static final int _LOADING_DIALOG_ID = 0;
   public static final int _FOLDER_LIST_FOR_VIEW_DIALOG_ID = 1;
   public static final int _FOLDER_LIST_FOR_MOVE_DIALOG_ID = 2;
   public static final int _SORT_MAIL_DIALOG_ID = 3;
   public static final int _PROPERTIES_DIALOG_ID = 4;
   public static final int _SYNC_ERROR_DIALOG_ID = 6;

   public static final int _PICK_CONTACT_REQUEST_CODE = 3;
   public static final int _PICK_DOCUMENT_REQUEST_CODE = 2;

   public static final String _APK_TYPE = "application/vnd.android.package-archive";
   public static final String _EML_TYPE = "application/eml";
   public static final String _APK_EXT = ".apk";

   /**
    * Encoding and MIME type used by every WebView load here, so text given to setTextToView or
    * setTextToWebView is rendered as UTF-8 HTML.
    */
   public static final String _DEFAULT_ENCODING = "utf-8";
   public static final String _DEFAULT_MIME_TYPE = "text/html";

   private static Logger _Logger = Logger.getLogger(ViewHelper.class);

   /**
    * Upper bound on the distinct entries kept by updateAutoComplete; once 32 are collected, the
    * older remainder of the history is dropped.
    */
   public static final int _MAX_AUTO_COMPLETE = 32;

   /**
    * No-op listener for a button that must exist but needs no action; the dialog still closes,
    * because AlertDialog buttons dismiss it after the listener returns.
    */
   private static DialogInterface.OnClickListener
      _DefaultZEntityListener = new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dlg, int buttonId) {
      }
   };

   /**
    * Input filter for recipient fields: a space typed right after an address whose domain contains
    * a dot becomes a comma-space separator, so the next address starts a new token.
    */
   private static InputFilter
      _RecipientFilter = new InputFilter() {
      public CharSequence filter(CharSequence source,
         int start, int end, Spanned dest, int dstart, int dend) {
         // Only a single inserted space is examined; deletions, pasted text and other characters
         // pass unchanged, since returning null keeps the source as typed.
         if (
            end - start == 1 && source.charAt(start) == ' ' // only interested in change from space
         ) {
            // a typed space after an address with a dotted domain becomes a separator
            boolean replaceSpace = false;
            int pos = dstart;
            while (pos > 0) {
               --pos;
               char c = dest.charAt(pos);
               switch (c) {
                 // A comma met before any '@' means the cursor is in a new, unfinished token, so
                 // the space is left alone.
                 case ',':
                    return null;
                 case '@':
                    if (!replaceSpace) {
                       return null;
                    }
                    CharSequence rs;
                    // Spanned input keeps its spans by appending the original space after the
                    // comma; plain input is replaced by a new comma-space string.
                    if (source instanceof Spanned) {
                       SpannableStringBuilder sb = new SpannableStringBuilder(",");
                       sb.append(source);
                       rs = sb;
                    } else {
                       rs = ", ";
                    }
                    return rs;
                 case '.':
                    replaceSpace = true;
                    break;
                 default:
                    break;
               }
            }
         }
         // Reached for any other change, or when neither '@' nor ',' precedes the space, e.g. the
         // first word typed in an empty field.
         return null;
      }
   };

   /**
    * Sets a CheckBox's state; a missing id or a view of another type is ignored. The View overload
    * below does the same within a subtree.
    */
   public static void check(Activity parent, int id, boolean checkIt) {
      View view = parent.findViewById(id);
      if (view != null && view instanceof CheckBox) {
         ((CheckBox)view).setChecked(checkIt);
      }
   }

   public static void check(View parent, int id, boolean checkIt) {
      View view = parent.findViewById(id);
      if (view != null && view instanceof CheckBox) {
         ((CheckBox)view).setChecked(checkIt);
      }
   }

   /**
    * Finds the view and delegates to setTextToView(View, String, int), where linkify is a Linkify
    * mask applied only to plain TextViews.
    */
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
    * Text that StringUtil.isNull accepts hides the view with GONE. Otherwise the text is set and
    * the view made visible again, so a reused layout recovers from an earlier hide.
    */
   public static void setTextToViewHideNull(
      View parent, int id, String text) {
      if (StringUtil.isNull(text)) {
         gone(parent, id, true);
      } else {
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
    * Sets the text, then derives visibility from it: GONE when StringUtil.isNull is true, VISIBLE
    * otherwise.
    */
   public static void setTextToView(View parent, int id, String text,
      boolean goneIfNull) {
      View view = parent.findViewById(id);
      if (view != null) {
         setTextToView(view, text, 0);
         view.setVisibility(StringUtil.isNull(text) ? View.GONE : View.VISIBLE);
      }
   }

   /**
    * Resolves iconName to a drawable id in this app's package; getIdentifier returns 0 for an
    * unknown name, which is logged.
    */
   public static void setIconToImageView(Context ctx,
      View parent, int id, String iconName, int defIconId) {
      int resId = 0;
      if (!StringUtil.isNull(iconName)) {
         Resources resources = ctx.getResources();
         resId = resources.getIdentifier(iconName, "drawable", ctx.getPackageName());
         if (resId == 0) {
            _Logger.warn("Resource not found, name=" + iconName);
         }
      }
      // The named icon takes priority. defIconId is only a fallback and is used only when
      // positive; otherwise the ImageView keeps its current image.
      if (resId > 0) {
         setIconToImageView(parent, id, resId);
      } else if (defIconId > 0) {
         setIconToImageView(parent, id, defIconId);
      }
   }

   /**
    * Returns null when the name is empty or does not resolve to a drawable resource in this
    * package.
    */
   public static Drawable getDrawable(Context ctx, String iconName) {
      Drawable drawable = null;
      if (!StringUtil.isNull(iconName)) {
         Resources resources = ctx.getResources();
         int resId = resources.getIdentifier(iconName, "drawable", ctx.getPackageName());
         if (resId == 0) {
            _Logger.warn("Resource not found, name=" + iconName);
         } else {
            drawable = resources.getDrawable(resId);
         }
      }
      return drawable;
   }

   /**
    * Sets an image resource only when the id names an ImageView; the View overload below behaves
    * the same within a subtree.
    */
   public static void setIconToImageView(Activity parent, int id, int iconId) {
      View view = parent.findViewById(id);
      if (view != null && view instanceof ImageView) {
         ((ImageView)view).setImageResource(iconId);
      }
   }

   public static void setIconToImageView(View parent, int id, int iconId) {
      View view = parent.findViewById(id);
      if (view != null && view instanceof ImageView) {
         ((ImageView)view).setImageResource(iconId);
      }
   }

   /**
    * A negative iconId means "no icon": the image is left unchanged and, when goneIfNoIcon is set,
    * the view is hidden. An id of zero or more is set, and the view is shown.
    */
   public static void setIconToImageView(View parent, int id, int iconId, boolean goneIfNoIcon) {
      View view = parent.findViewById(id);
      if (view != null && view instanceof ImageView) {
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
      if (view != null && view instanceof ImageView) {
         ((ImageView)view).setImageDrawable(drawable);
      }
   }

   /**
    * Decodes the byte array with default options into a Bitmap and shows it; nothing happens when
    * data or the view is null.
    */
   public static void setImageDataToImageView(View parent, int id, byte[] data) {
      View view = parent.findViewById(id);
      if (data != null && view != null) {
         Bitmap graph = BitmapFactory.decodeByteArray(data, 0, data.length, null);
         ((ImageView)view).setImageBitmap(graph);
      }
   }

   /**
    * With bw set, the bytes go through DrawableUtil, first to a Drawable and then to a grayscale
    * copy, before being placed in the ImageView; otherwise they are decoded directly.
    */
   public static void setImageDataToImageView(Context ctx,
      View parent, int id, byte[] data, boolean bw) {
      if (bw) {
         Drawable drawable = DrawableUtil.bitmapToDrawable(ctx, data);
         Drawable bwDrawable = DrawableUtil.convertToGrayscale(drawable);
         ViewHelper.setIconToImageView(parent, id, bwDrawable);
      } else {
         setImageDataToImageView(parent, id, data);
      }
   }

   /**
    * Central text setter called by the id-based overloads; the behaviour depends on the widget
    * type. A null text becomes an empty string, so every branch gets a non-null value.
    */
   public static void setTextToView(View view, String text, int linkify) {
      if (text == null) {
         text = new String();
      }
      // EditText is tested before TextView because it is a TextView subclass; the caret is then
      // moved to the end of the new text.
      if (view instanceof EditText) {
         ((EditText)view).setText(text);
         if (text != null) {
            ((EditText)view).setSelection(text.length());
         }
      } else if (view instanceof TextView) {
         ((TextView)view).setText(text);
         // Linkify runs only for a positive mask, e.g. Linkify.WEB_URLS, turning matching spans
         // into clickable links.
         if (linkify > 0) {
            Linkify.addLinks((TextView)view, linkify);
         }
      } else if (view instanceof WebView) {
         ((WebView)view).loadDataWithBaseURL(
            null, text, _DEFAULT_MIME_TYPE, _DEFAULT_ENCODING, "about:blank");
      } else if (view instanceof Spinner) {
         // For a Spinner, the text selects the first adapter item whose toString matches it
         // ignoring case; with no match, the current selection stays.
         SpinnerAdapter adapter = ((Spinner)view).getAdapter();
         int count = adapter.getCount();
         for (int idx = 0; idx < count; ++idx) {
            if (text.equalsIgnoreCase(adapter.getItem(idx).toString())) {
               ((Spinner)view).setSelection(idx);
               break;
            }
         }
      }
   }

   /**
    * Unlike setTextToView, this takes a base URL from the caller, so relative links and resources
    * in the HTML resolve against it.
    */
   public static void setTextToWebView(View view, String baseUrl, String text) {
      ((WebView)view).loadDataWithBaseURL(
         baseUrl, text, _DEFAULT_MIME_TYPE, _DEFAULT_ENCODING, "about:blank");
   }

   public static void setBackground(Activity parent, int id, int color) {
      View view = parent.findViewById(id);
      if (view != null) {
         view.setBackgroundColor(color);
      }
   }

   public static void setBackgroundDrawable(View parent, int id, int bkgId) {
      View view = parent.findViewById(id);
      if (view != null) {
         if (bkgId == -1) { 
            view.setBackgroundDrawable(null); // -1 removes the background
         } else {
            view.setBackgroundResource(bkgId);
         }
      }
   }

   public static void setBackground(View parent, int id, int color) {
      View view = parent.findViewById(id);
      if (view != null) {
         view.setBackgroundColor(color);
      }
   }

   public static String getTextFromView(
      Activity parent, int id, String def) {
      View view = parent.findViewById(id);
      return getTextFromView(view, def);
   }

   public static String getTextFromView(
      View parent, int id, String def) {
      View view = parent.findViewById(id);
      return getTextFromView(view, def);
   }

   /**
    * Reads from an EditText, a TextView or a Spinner's selected item, in that order of type
    * checks; a missing view or any other widget type yields def.
    */
   public static String getTextFromView(View view, String def) {
      String text = null;
      if (view != null) {
         if (view instanceof EditText) {
            text = ((EditText)view).getText().toString();
         } else if (view instanceof TextView) {
            text = ((TextView)view).getText().toString();
         } else if (view instanceof Spinner) {
            text = ((Spinner)view).getSelectedItem().toString();
         }
      }
      return text != null ? text : def;
   }

   /**
    * INVISIBLE keeps the view's space in the layout, whereas gone() uses GONE and removes it from
    * the layout.
    */
   public static void show(Activity parent, int id, boolean show) {
      View view = parent.findViewById(id);
      if (view != null) {
         view.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
      }
   }

   /**
    * False both when the view is missing and when it is INVISIBLE or GONE.
    */
   public static boolean isVisible(Activity parent, int id) {
      View view = parent.findViewById(id);
      return view != null && view.getVisibility() == View.VISIBLE;
   }

   public static boolean isVisible(View parent, int id) {
      View view = parent.findViewById(id);
      return view != null && view.getVisibility() == View.VISIBLE;
   }

   /**
    * The view is cast to CompoundButton, so the id must name a checkable widget such as a
    * CheckBox; a missing view reads as unchecked.
    */
   public static boolean isChecked(Activity parent, int id) {
      View view = parent.findViewById(id);
      return view != null && ((CompoundButton)view).isChecked();
   }

   public static boolean isChecked(View parent, int id) {
      View view = parent.findViewById(id);
      return view != null && ((CompoundButton)view).isChecked();
   }

   /**
    * Maps the spinner's selected position to the parallel string array in valuesResId. A position
    * past the array's end falls back to the first code. Example: with codes {"a","b"} and position
    * 1, the result is "b".
    */
   public static String getSelected(Activity parent, int id, int valuesResId) {
      Spinner view = (Spinner)parent.findViewById(id);
      int sel = view.getSelectedItemPosition();
      String[] codes = parent.getResources().getStringArray(valuesResId);
      if (sel >= codes.length) {
         sel = 0;
      }
      return codes[sel];
   }

   /**
    * Converts the number to its decimal string so it can be matched against the string array.
    */
   public static void setSelection(View parent, int id, int valuesResId, int value) {
      setSelection(parent, id, valuesResId, String.valueOf(value));
   }

   /**
    * Inverse of getSelected: finds the value's index in the code array and selects it, choosing
    * index 0 when Util.indexOf gives a negative result.
    */
   public static void setSelection(View parent, int id, int valuesResId, String value) {
      Spinner view = (Spinner)parent.findViewById(id);
      String[] codes = parent.getResources().getStringArray(valuesResId);
      int sel = Util.indexOf(value, codes);
      if (sel < 0) {
         sel = 0;
      }
      view.setSelection(sel);
   }

   /**
    * True only when the view exists and is GONE; an INVISIBLE view is neither visible nor gone by
    * these tests.
    */
   public static boolean isGone(Activity parent, int id) {
      View view = parent.findViewById(id);
      return view != null && view.getVisibility() == View.GONE;
   }

   public static boolean isGone(View parent, int id) {
      View view = parent.findViewById(id);
      return view != null && view.getVisibility() == View.GONE;
   }

   public static void gone(Activity parent, int id, boolean gone) {
      View view = parent.findViewById(id);
      if (view != null) {
         view.setVisibility(gone ? View.GONE : View.VISIBLE);
      }
   }

   public static void gone(View parent, int id, boolean gone) {
      View view = parent.findViewById(id);
      if (view != null) {
         view.setVisibility(gone ? View.GONE : View.VISIBLE);
      }
   }

   public static void show(View parent, int id, boolean show) {
      View view = parent.findViewById(id);
      if (view != null) {
         view.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
      }
   }

   /**
    * Hides a menu item; as in the other Menu helpers below, an item that is absent from the menu
    * is ignored.
    */
   public static void hide(Menu parent, int id) {
      show(parent, id, false);
   }

   public static void show(Menu parent, int id, boolean show) {
      MenuItem item = parent.findItem(id);
      if (item != null) {
         item.setVisible(show);
      }
   }

   public static void check(Menu parent, int id, boolean checked) {
      MenuItem item = parent.findItem(id);
      if (item != null) {
         item.setChecked(checked);
      }
   }

   public static void setTitle(Menu parent, int id, int titleId) {
      MenuItem item = parent.findItem(id);
      if (item != null) {
         item.setTitle(titleId);
      }
   }

   public static void setIcon(Menu parent, int id, int iconId) {
      MenuItem item = parent.findItem(id);
      if (item != null) {
         item.setIcon(iconId);
      }
   }

   public static void enable(Activity parent, int id, boolean enabled) {
      View view = parent.findViewById(id);
      if (view != null) {
         view.setEnabled(enabled);
      }
   }

   public static void enable(View parent, int id, boolean enabled) {
      View view = parent.findViewById(id);
      if (view != null) {
         view.setEnabled(enabled);
      }
   }

   public static void enable(Menu parent, int id, boolean enabled) {
      MenuItem item = parent.findItem(id);
      if (item != null) {
         item.setEnabled(enabled);
      }
   }    

   public static void setOnClickListener(Activity parent, int id, View.OnClickListener listener) {
      View view = parent.findViewById(id);
      if (view != null) {
         view.setOnClickListener(listener);
      }
   }

   public static void setOnClickListener(View parent, int id, View.OnClickListener listener) {
      View view = parent.findViewById(id);
      if (view != null) {
         view.setOnClickListener(listener);
      }
   }

   /**
    * Walks the whole subtree recursively, handing the same listener to every clickable descendant.
    */
   public static void setOnClickListenerAll(View parent, View.OnClickListener listener) {
      if (parent instanceof ViewGroup) {
         ViewGroup container = (ViewGroup)parent;
         int nchild = container.getChildCount();
         for (int ichild = 0; ichild < nchild; ++ichild) {
            View vChild = container.getChildAt(ichild);
            // Only children already marked clickable receive the listener; the parent passed in
            // never does.
            if (vChild.isClickable()) {
               vChild.setOnClickListener(listener);
            }
            // Recursion continues into every nested group, whether or not that group was itself
            // clickable.
            if (vChild instanceof ViewGroup) {
               setOnClickListenerAll(vChild, listener);
            }
         }
      }
   }

   /**
    * Depth-first search that returns the first descendant that is an instance of clz. The parent
    * itself is not tested, and a matching group is returned without searching inside it. Returns
    * null when nothing matches or parent is not a ViewGroup.
    */
   public static View findChild(View parent, Class clz) {
      if (parent instanceof ViewGroup) {
         ViewGroup container = (ViewGroup)parent;
         int nchild = container.getChildCount();
         for (int ichild = 0; ichild < nchild; ++ichild) {
            View vfound;
            View vchild = container.getChildAt(ichild);
            if (clz.isInstance(vchild)) {
               vfound = vchild;
            } else if (vchild instanceof ViewGroup) {
               vfound = findChild(vchild, clz);
            } else {
               vfound = null;
            }
            if (vfound != null) {
               return vfound;
            }
         }
      }
      return null;
   }

   /**
    * Shorthand that passes -1 for both button labels, so the default ok and cancel strings are
    * used.
    */
   public static Dialog showDialog(Context ctx, int themeId,
      String title, String message,
      DialogInterface.OnClickListener okListener,
      DialogInterface.OnClickListener cancelListener) {
      return showDialog(ctx, themeId, title, message, -1, okListener, -1, cancelListener);
   }

   public static Dialog showDialog(Context ctx, int themeId,
      String title, String message,
      int okStrId,
      DialogInterface.OnClickListener okListener,
      int cancelStrId,
      DialogInterface.OnClickListener cancelListener) {
      AlertDialog.Builder builder;
      // A positive theme id wraps the context so the dialog takes that style; 0 or less keeps the
      // context's own theme.
      if (themeId > 0) {
         builder = new AlertDialog.Builder(new ContextThemeWrapper(ctx, themeId));
      } else {
         builder = new AlertDialog.Builder(ctx);
      }
      if (title != null) {
         builder.setTitle(title);
      }
      builder.setMessage(message);
      // A positive button is always added. A negative okStrId selects R.string.ok, and a null
      // listener selects the no-op one, so the button just closes the dialog.
      builder.setPositiveButton(
         ctx.getString(okStrId < 0 ? R.string.ok : okStrId),
         okListener == null ? _DefaultZEntityListener : okListener
      );
      // The negative button exists only when a cancel listener is given; e.g. showMessageDialog
      // passes null and gets a single button.
      if (cancelListener != null) {
         builder.setNegativeButton(
            ctx.getString(cancelStrId < 0 ? R.string.cancel : cancelStrId),
            cancelListener
         );
      }
      AlertDialog ad = builder.create();
      ad.show();
      return ad;
   }

   /**
    * Shows a progress dialog: a horizontal bar with a set maximum when progressBar is true,
    * otherwise an indeterminate spinner. It has a cancel button that calls cancelListener.
    */
   public static ProgressDialog showWaitingDialog(
      Activity ctx, String title, String message,
      DialogInterface.OnClickListener cancelListener, boolean progressBar, int maxSize) {
      ProgressDialog dialog = new ProgressDialog(ctx);
      if (!StringUtil.isNull(title)) {
         dialog.setTitle(title);
      }
      dialog.setMessage(message);
      if (progressBar) {
         dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
         dialog.setIndeterminate(false);
      } else {
         dialog.setIndeterminate(true);
      }
      // A non-positive maxSize becomes 100, e.g. a caller passing 0 gets a percentage-style bar;
      // the maximum matters only in the horizontal style.
      dialog.setMax(maxSize <= 0 ? 100 : maxSize);
      // The back key cannot close it; it closes only through the cancel button or a dismiss by the
      // caller.
      dialog.setCancelable(false);
      dialog.setButton(ctx.getString(R.string.cancel), cancelListener);
      dialog.show();
      return dialog;
   }

   /**
    * Titles the dialog with R.string.alert and shows only the ok button, because null is passed as
    * the cancel listener.
    */
   public static Dialog showAlertDialog(
      Context parent, String message,
      DialogInterface.OnClickListener listener) {
      return showDialog(parent, 0,
         parent.getString(R.string.alert), message, listener, null);
   }

   public static Dialog showAlertDialog(
      Context parent, String title, String message,
      DialogInterface.OnClickListener okListener,
      DialogInterface.OnClickListener cancelListener) {
      return showDialog(parent, 0, title, message, okListener, cancelListener);
   }

   /**
    * Same as a titled alert, but styled with R.style.MobileThemeDark through showDialog's theme
    * wrapper.
    */
   public static Dialog showAlertDarkDialog(
      Context parent, String title, String message,
      DialogInterface.OnClickListener listener) {
      return showDialog(parent, R.style.MobileThemeDark, title, message, listener, null);
   }

   public static void showMessageDialog(Context parent, String title, String message) {
      showDialog(parent, 0,
         title, message, null, null);
   }

   public static void showErrorDialog(final Context ctx, String msg) {
      showErrorDialog(ctx, msg, false);
   }

   /**
    * Nothing is shown when ctx is an Activity that is already finishing. When finish is true,
    * pressing ok also finishes the Activity; with a non-Activity context, ok just closes the
    * dialog.
    */
   public static void showErrorDialog(final Context ctx, String msg, final boolean finish) {
      if (!(ctx instanceof Activity) || !((Activity)ctx).isFinishing()) {
         new AlertDialog.Builder(ctx)
            .setMessage(msg)
            .setPositiveButton(ctx.getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
               if (finish && (ctx instanceof Activity)) {
                  ((Activity)ctx).finish();
               }
            }
         }).show();
      }
   }
   /**
    * Inflates layoutId, which must contain R.id.message to receive msg, and shows it centered at
    * content size in a translucent dialog without a title bar.
    */
   public static Dialog showTranslucentWaitingDialog(Context ctx,
      int layoutId, String msg) {
      LayoutInflater inflator = LayoutInflater.from(ctx);
      View view = inflator.inflate(layoutId, null);
      ViewHelper.setTextToView(view, R.id.message, msg);
      Dialog dlg = new Dialog(ctx, android.R.style.Theme_Translucent_NoTitleBar);
      dlg.setContentView(view);
      Window window = dlg.getWindow();
      // Wrap content
      window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
              WindowManager.LayoutParams.WRAP_CONTENT);
      window.setGravity(Gravity.CENTER);
      // A transparent window background leaves only the inflated layout visible over the screen.
      window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
      dlg.show();
      return dlg;
   }

   /**
    * Shows a dialog around an inflated layout; the icon and title are added only for positive
    * resource ids.
    */
   public static Dialog showCustomDialog(
      Context ctx, int titleId, int iconId,int viewId
      , DialogInterface.OnClickListener okClickListener,int okStringId
      , DialogInterface.OnClickListener cancelClickListener, int cancelStringId) {
      LayoutInflater inflator = LayoutInflater.from(ctx);
      View view = inflator.inflate(viewId, null);
      AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
      builder.setView(view);
      if (iconId > 0) {
         builder.setIcon(iconId);
      }
      if (titleId > 0) {
         builder.setTitle(ctx.getString(titleId));
      }
      // Each button is added only with a listener, and its label id is read only then, so
      // okStringId and cancelStringId may be 0 when the matching listener is null.
      if (okClickListener != null) {
         builder.setPositiveButton(ctx.getString(okStringId), okClickListener);
      }
      if (cancelClickListener != null) {
         builder.setNegativeButton(ctx.getString(cancelStringId), cancelClickListener);
      }
      return builder.show();
   }

   /**
    * Pairs with showIconTextListDialog, which stores the dialog in the list view's tag; view must
    * be that list view, e.g. the AdapterView passed to onItemClick.
    */
   public static void dismissListDialog(View view) {
      ((Dialog)view.getTag()).dismiss();
   }

   /**
    * Shows a list of IconText rows, using R.layout.icon_text_list_item per row, inside a dialog;
    * layoutId must contain a ListView with id R.id.itemList. Item clicks go to clickListener, and
    * a cancel button is always present.
    */
   public static Dialog showIconTextListDialog(
      Context ctx, int layoutId,
      String title,
      AdapterView.OnItemClickListener clickListener,
      List<IconText> list,
      DialogInterface.OnClickListener okClickListener,
      int okStringId) {
      LayoutInflater inflator = LayoutInflater.from(ctx);
      View view = inflator.inflate(layoutId, null);
      ListView listView = (ListView)view.findViewById(R.id.itemList);
      listView.setOnItemClickListener(clickListener);
      IconTextListAdapter adapter = new IconTextListAdapter(
         ctx, R.layout.icon_text_list_item, list);
      listView.setAdapter(adapter);

      AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
      builder.setView(view);
      builder.setTitle(title);
      builder.setNegativeButton(R.string.cancel, null);
      builder.setIcon(android.R.drawable.ic_dialog_info);
      if (okClickListener != null) {
         builder.setPositiveButton(ctx.getString(okStringId), okClickListener);
      }
      builder.setNegativeButton(ctx.getString(R.string.cancel), null);
      AlertDialog dlg = builder.create();
      // The tag is set before the dialog is shown, so an item click can find and dismiss the
      // dialog through dismissListDialog.
      listView.setTag(dlg);
      dlg.show();
      return dlg;
   }

   /**
    * Attaches caller data to the dialog's decor view tag, replacing any earlier tag; getDialogData
    * reads the same tag back.
    */
   public static void setDialogData(Dialog dlg, Object data) {
      dlg.getWindow().getDecorView().setTag(data);
   }

   public static Object getDialogData(Dialog dlg) {
      return dlg.getWindow().getDecorView().getTag();
   }

   /**
    * Convenience overloads: the field's current text is recorded with a comma separator and a
    * regex that splits on runs of commas and semicolons.
    */
   public static void updateAutoComplete(Activity ctx, int viewId, String prefKey) {
      updateAutoComplete(ctx, (AutoCompleteTextView) ctx.findViewById(viewId), prefKey);
   }

   public static void updateAutoComplete(Activity ctx, AutoCompleteTextView view, String prefKey) {
      updateAutoComplete(ctx, view, prefKey, ",", "[;,]+");
   }

   public static void updateAutoComplete(Activity ctx, AutoCompleteTextView view,
      String prefKey, String separator, String separatorRegex) {
      String newInput = view.getText().toString();
      updateAutoComplete(ctx, newInput, prefKey, separator, separatorRegex);
   }

   /**
    * Prepends newInput to the stored history, removes duplicates and caps the length. Empty input
    * leaves the preference untouched.
    */
   public static void updateAutoComplete(Activity ctx, String newInput,
      String prefKey, String separator, String separatorRegex) {
      try {
         _Logger.info("Update autocomplete=" + newInput);
         if (!StringUtil.isNull(newInput)) {
            SharedPreferences preferences = ctx.getPreferences(Context.MODE_PRIVATE);
            // The stored history is a separator-joined list, newest first; a missing key starts
            // from an empty string.
            String pref = preferences.getString(prefKey, new String());
            pref = newInput + separator + pref;
            String[] array = pref.split(separatorRegex);
            Set<String> set = new HashSet<String>();
            StringBuffer strbuf = new StringBuffer();
            for (String address : array) {
               address = address.trim();
               // Entries are trimmed before the duplicate check, so a repeated address moves to
               // the front instead of appearing twice.
               if (!set.contains(address)) {
                  strbuf.append(address).append(separator);
                  set.add(address);
                  // Stops once 32 distinct entries are kept, dropping the oldest ones at the end
                  // of the list.
                  if (set.size() >= _MAX_AUTO_COMPLETE) {
                     break;
                  }
               }
            }
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(prefKey, strbuf.toString());
            editor.commit();
         }
      } catch (Exception ex) {
         // Any failure is logged, and the stored history stays as it was, because the commit comes
         // last.
         _Logger.info("Unexpected error", ex);
      }
   }

   public static void setupAutoComplete(Activity ctx, int viewId, String prefKey) {
      setupAutoComplete(ctx, (AutoCompleteTextView) ctx.findViewById(viewId), prefKey);
   }

   public static void setupAutoComplete(Activity ctx, AutoCompleteTextView view, String prefKey) {
      setupAutoComplete(ctx, ctx, view, prefKey, "[;,]+");
   }

   /**
    * These preference helpers use the Activity's private preferences, so values are shared only by
    * that Activity class; each write commits synchronously.
    */
   public static void updatePreference(Activity ctx, String prefKey, String value) {
      SharedPreferences preferences = ctx.getPreferences(Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = preferences.edit();
      editor.putString(prefKey, value);
      editor.commit();
   }

   public static void updatePreference(Activity ctx, String prefKey, long value) {
      SharedPreferences preferences = ctx.getPreferences(Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = preferences.edit();
      editor.putLong(prefKey, value);
      editor.commit();
   }

   public static void updatePreference(Activity ctx, String prefKey, boolean value) {
      SharedPreferences preferences = ctx.getPreferences(Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = preferences.edit();
      editor.putBoolean(prefKey, value);
      editor.commit();
   }

   /**
    * Returns defVal when the key is absent; the boolean and long variants below behave the same.
    */
   public static String getPreference(Activity ctx, String prefKey, String defVal) {
      SharedPreferences preferences = ctx.getPreferences(Context.MODE_PRIVATE);
      return preferences.getString(prefKey, defVal);
   }

   public static boolean getPreference(Activity ctx, String prefKey, boolean defVal) {
      SharedPreferences preferences = ctx.getPreferences(Context.MODE_PRIVATE);
      return preferences.getBoolean(prefKey, defVal);
   }

   public static long getPreference(Activity ctx, String prefKey, long defVal) {
      SharedPreferences preferences = ctx.getPreferences(Context.MODE_PRIVATE);
      return preferences.getLong(prefKey, defVal);
   }

   public static void setupAutoComplete(Activity ctx, AutoCompleteTextView view,
      String prefKey, String separatorRegex) {
      setupAutoComplete(ctx, ctx, view, prefKey, separatorRegex);
   }

   /**
    * Loads the history saved by updateAutoComplete under the same key into a dropdown adapter;
    * themeCtx styles the dropdown rows.
    */
   public static void setupAutoComplete(Activity ctx, Context themeCtx,
      AutoCompleteTextView view, String prefKey, String separatorRegex) {
      try {
         SharedPreferences preferences = ctx.getPreferences(Context.MODE_PRIVATE);
         String pref = preferences.getString(prefKey, new String());
         // An empty history still splits into one empty string, so array is never null and an
         // adapter is attached even then.
         String[] array = pref.split(separatorRegex);
         if (array != null && array.length > 0) {
            ArrayAdapter<String> arrAdapter = new ArrayAdapter<String>(
               themeCtx,
               android.R.layout.simple_dropdown_item_1line, array);
            view.setAdapter(arrAdapter);
         }
         // Set rfc822 enforce
         if (view instanceof MultiAutoCompleteTextView) {
            // Multi-recipient fields get the RFC 822 tokenizer, so suggestions complete per
            // address, plus the recipient filter above. setFilters replaces any filters the view
            // already had.
            InputFilter[] recipientFilters = new InputFilter [] {
               _RecipientFilter
            };
            ((MultiAutoCompleteTextView)view).setTokenizer(new Rfc822Tokenizer());
            view.setFilters(recipientFilters);
         }
      } catch (Exception ex) {
         _Logger.info("Unexpected error", ex);
      }

   }

   /**
    * Returns the theme's preferred list item height in pixels.
    */
   public static int getAutoCompleteItemHeight(Context ctx) {
      TypedValue value = new TypedValue();
      DisplayMetrics metrics = new DisplayMetrics();

      // Resolves the theme attribute to a complex dimension and converts it to pixels with the
      // display metrics; e.g. 64dp at density 2.0 gives 128.
      ctx.getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight, value, true );
      ((WindowManager) ((WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE)))
         .getDefaultDisplay().getMetrics(metrics);
      return  (int) TypedValue.complexToDimension(value.data, metrics);
   }   

   /**
    * For a SearchView, the history goes to SearchSuggestionProvider rather than to an adapter; a
    * blank history passes null to clear the suggestions.
    */
   public static void setupAutoComplete(Activity ctx, SearchView view,
      String prefKey, String separatorRegex) {
      try {
         SharedPreferences preferences = ctx.getPreferences(Context.MODE_PRIVATE);
         String pref = preferences.getString(prefKey, new String()).trim();
         _Logger.infoCat("----setup SearchView autocomplete=" + pref);
         SearchSuggestionProvider.setSuggestionArray(pref.length() == 0 ? null :
            pref.split(separatorRegex));
      } catch (Exception ex) {
         _Logger.info("Unexpected error", ex);
      }

   }   

   /**
    * Decodes the resource at full size, then scales it to exactly w by h pixels with filtering
    * enabled.
    */
   public static Drawable resizeImage(Context ctx, int resId, int w, int h) {
      // load the origial Bitmap
      Bitmap BitmapOrg = BitmapFactory.decodeResource(ctx.getResources(), resId);
      int width = BitmapOrg.getWidth();
      int height = BitmapOrg.getHeight();
      int newWidth = w;
      int newHeight = h;
      // calculate the scale
      float scaleWidth = ((float) newWidth) / width;
      // The two factors are independent, so the aspect ratio can change: a 48x48 source resized to
      // 96x24 scales by 2.0 horizontally and 0.5 vertically.
      float scaleHeight = ((float) newHeight) / height;
      // create a matrix for the manipulation
      Matrix matrix = new Matrix();
      // resize the Bitmap
      matrix.postScale(scaleWidth, scaleHeight);
      // recreate the new Bitmap
      Bitmap resizedBitmap = Bitmap.createBitmap(BitmapOrg, 0, 0,
         width, height, matrix, true);
      // make a Drawable from Bitmap to allow to set the BitMap
      // to the ImageView, ImageButton or what ever
      return new BitmapDrawable(resizedBitmap);
   }

   /**
    * The exit dialog's positive button calls GlobalHelper.exit(); other buttons do nothing here.
    */
   private static DialogInterface.OnClickListener
      _ExitZEntityListener = new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dlg, int buttonId) {
         if (buttonId == DialogInterface.BUTTON_POSITIVE) {
            GlobalHelper.exit();
         }
      }
   };

   /**
    * Shows an alert with message msgId whose ok button exits. A null negative listener is replaced
    * by the no-op, so the cancel button still appears.
    */
   public static void exitZEntity(Activity ctx, int msgId, DialogInterface.OnClickListener negListener) {
      showDialog(ctx, 0,
         ctx.getString(R.string.alert),
         ctx.getString(msgId), _ExitZEntityListener,
         negListener == null ? _DefaultZEntityListener : negListener);
   }

   /**
    * Hides the keyboard through the currently focused view; with no focused view there is nothing
    * to do.
    */
   public static void hideSoftKeyboard(Activity parent) {
      if (parent != null) {
         View vFocus = parent.getCurrentFocus();
         if (vFocus != null) {
            hideSoftKeyboard(parent, vFocus);
         }
      }
   }

   public static void hideSoftKeyboard(Activity parent, int viewId) {
      hideSoftKeyboard(parent, parent.findViewById(viewId));
   }

   public static void hideSoftKeyboard(Context ctx, View parent, int viewId) {
      hideSoftKeyboard(ctx, parent.findViewById(viewId));
   }

   /**
    * hideSoftInputFromWindow needs the view's window token, so the view should be attached to a
    * window; a null view is ignored.
    */
   public static void hideSoftKeyboard(Context parent, View view) {
      if (view != null) {
         InputMethodManager imm =
            (InputMethodManager)parent.getSystemService(Activity.INPUT_METHOD_SERVICE);
         imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
      }
   }

   public static void showSoftKeyboard(Context parent, View view) {
      if (view != null) {
         InputMethodManager imm =
            (InputMethodManager)parent.getSystemService(Activity.INPUT_METHOD_SERVICE);
         imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
      }
   }

   public static String getTextFromAssets(Context ctx, String name) {
      return AssetsHelper.getTextFromAssets(ctx, name);
   }

   /**
    * Reads a whole asset into memory through a ByteArrayOutputStream and returns its bytes.
    */
   public static byte[] getBinaryFromAssets(Context ctx, String name) {
      if (ctx == null) {
         // A null context falls back to GlobalHelper.getContext().
         ctx = GlobalHelper.getContext();
      }
      InputStream is = null;
      try {
         is = ctx.getResources().getAssets().open(name);
         ByteArrayOutputStream os = new ByteArrayOutputStream();
         FileUtil.copyStream(os, is);
         return os.toByteArray();
      } catch (Exception ex) {
         _Logger.error("Unable to get asset=" + name, ex);
      } finally {
         // The stream is closed on every path; after any exception the method logs and returns
         // null.
         FileUtil.close(is);
      }
      return null;
   }

   /**
    * True when at least one activity resolves the intent; any exception from the package manager
    * is reported as false.
    */
   public static boolean canHandleIntent(Context ctx, Intent intent) {
      boolean canHandle = false;
      try {
         List<ResolveInfo> actList = ctx.getPackageManager()
            .queryIntentActivities(intent, 0);
         if (actList.size() > 0) {
            canHandle = true;
         }
      } catch (Exception ex) {
      }
      return canHandle;
   }

    /**
     * Asks whether some activity can view mimeType, first by type alone, then by type with a file
     * Uri.
     */
    public static boolean isViewerAvailable(Context context, String mimeType) {
        boolean hasApp = isViewerAvailable(context, mimeType, null);
        // Retry with a file Uri
        if (!hasApp) {
            // Intent filters that declare a data scheme do not match a type-only intent, so a file
            // Uri is tried second; the Uri is used only for matching and never opened.
            Uri uri = Uri.parse("file:///dummy");
            hasApp = isViewerAvailable(context, mimeType, uri);
        }
        return hasApp;
    }

    public static boolean isViewerAvailable( Context context, String mimeType, Uri uri ) {
        PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent( Intent.ACTION_VIEW );
        if( uri == null ) {
            intent.setType(mimeType);
        } else {
            intent.setDataAndType(uri, mimeType);
        }
        // MATCH_DEFAULT_ONLY counts only activities that accept the default category, i.e. those
        // an implicit startActivity could launch.
        List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return resolveInfo.size() > 0;
    }

   /**
    * Looks up each id and equalizes the widths of the found views.
    */
   public static void fixWidth(View parent, int ... ids) {
      View[] views = new View[ids.length];
      for (int ind = 0; ind < ids.length; ++ind) {
         views[ind] = parent.findViewById(ids[ind]);
      }
      fixWidth(views);
   }

   /**
    * Uses current widths, which are 0 before the first layout pass, and gives every view the
    * widest one. The first view's LayoutParams object is set on all views, so at least one view is
    * required.
    */
   public static void fixWidth(View[] views) {
      int maxWidth = 0;
      for (View view : views) {
         int width = view.getWidth();
         if (width > maxWidth) {
            maxWidth = width;
         }
      }
      ViewGroup.LayoutParams lp = views[0].getLayoutParams();
      lp.width = maxWidth;
      for (View view : views) {
         view.setLayoutParams(lp);
      }
   }

   public static void toastMessage(Context ctx, String message) {
      Toast toast = Toast.makeText(ctx, message, Toast.LENGTH_SHORT);
      toast.show();
   }

   public static void toastLongMessage(Context ctx, String message) {
      Toast toast = Toast.makeText(ctx, message, Toast.LENGTH_LONG);
      toast.show();
   }

   /**
    * Returning false from onCreateActionMode stops the text-selection action bar from starting, so
    * no copy or paste actions appear; long press and selection are also turned off.
    */
   public static void disableCopyPaste(Context ctx, TextView vtext) {
      // Disable action mode
      vtext.setCustomSelectionActionModeCallback(new ActionMode.Callback() {

         @Override
         public boolean onCreateActionMode(ActionMode mode, Menu menu) { return false; }

         @Override
         public boolean onPrepareActionMode(ActionMode mode, Menu menu) { return false; }

         @Override
         public boolean onActionItemClicked(ActionMode mode, MenuItem item) { return false; }

         @Override
         public void onDestroyActionMode(ActionMode mode) { }
      });
      // Disable long press stuff
      vtext.setLongClickable(false);
      vtext.setTextIsSelectable(false);
   }

   /**
    * Posts the centering to the handler, so it runs later on the handler's thread, e.g. after
    * layout has given the views their widths.
    */
   public static void center(final View view,
     final int posAxis, Handler handler) {
      handler.post(new Runnable () {
         public void run() {
            center(view, posAxis);
         }
      });
   }

   /**
    * Moves the view horizontally so its middle sits at posAxis within its parent, clamped so it
    * never leaves the parent's width.
    */
   public static void center(View view, int posAxis) {
      View vparent = (View)view.getParent();
      int width = view.getWidth();
      int maxLeft = vparent.getWidth() - width;
      // Example: parent width 400, view width 100. posAxis 380 gives 330, clamped to 300; posAxis
      // 20 gives -30, clamped to 0.
      int left = Math.min(Math.max(posAxis - width / 2, 0), maxLeft);
      // Only LinearLayout and RelativeLayout parents get the margin; under any other parent the
      // view only receives a layout request.
      if (vparent instanceof LinearLayout) {
         LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)view.getLayoutParams();
         lp.leftMargin = left;
      } else if (vparent instanceof RelativeLayout) {
         RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)view.getLayoutParams();
         lp.leftMargin = left;
      }
      view.requestLayout();
   }

   /**
    * Builds the popup menu once and shows that same instance on every click of the overflow view;
    * nothing happens when that view is missing.
    */
   public void setOverflowMenu(final Context ctx, View parent, int overflowResId, int menuResId,
      PopupMenu.OnMenuItemClickListener listener) {
      View overflow = parent.findViewById(overflowResId);
      if (overflow != null) {
         final PopupMenu popup = new PopupMenu(ctx, overflow);
         MenuInflater inflater = popup.getMenuInflater();
         inflater.inflate(menuResId, popup.getMenu());
         popup.setOnMenuItemClickListener(listener);
         overflow.setClickable(true);
         overflow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               popup.show();
            }
         });
      }
   }

}
