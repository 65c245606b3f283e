/*
 * Opens the system content picker and turns the picked content into a file path and MIME type for
 * a DocumentChooserListener. show starts the picker with request code 2. The host must forward
 * onActivityResult here to finish the flow. The result returns to whichever object started the
 * picker: the listener itself when it is a Fragment, otherwise the activity.
 */
package com.vmware.mobile.ui.common;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.vmware.beacon.R;
import com.vmware.mobile.helper.ResourceHelper;
import com.vmware.mobile.helper.ViewHelper;
import com.vmware.mobile.share.Logger;

public class DocumentChooserController {
  private static final String _DEFAULT_MIMETYPE = "application/octet-stream";

  private static Logger _Logger = Logger.getLogger(DocumentChooserController.class);

  private DocumentChooserListener _Listener;
  private Activity _Activity;
  private String _PickedMimeType;

  public DocumentChooserController(Activity act, DocumentChooserListener listener) {
    _Activity = act;
    _Listener = listener;
    // The type asked of the chooser.
    _PickedMimeType = "file/*";
  }

  public void show() {
    try {
      String intentMimeType = _PickedMimeType;

      Intent target = new Intent(Intent.ACTION_GET_CONTENT);
      
      // The Fragment route makes the result arrive in that fragment's onActivityResult rather than
      // the activity's.
      target.setType(intentMimeType);
      // Request code 2 identifies the file chooser result
      if (_Listener instanceof Fragment) {
        ((Fragment)_Listener).startActivityForResult(target, 2);
      } else {
        _Activity.startActivityForResult(target, 2);
      }
    } catch (Exception ex) {
      // Reached when no app can handle the request, among other failures; the user sees the
      // noChooser message instead.
      _Logger.error("Unexpected error", ex);
      ViewHelper.showErrorDialog(_Activity, _Activity.getString(R.string.noChooser));
    }
  }

  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 2) {
      // A missing intent or URI ends the flow silently, with no listener call.
      Uri uri = data != null ? data.getData() : null;

      String mimeType = _PickedMimeType;

      if (uri != null) {
        try {
          // The requested type is passed along as a hint for resolving the path.
          String filePath = ResourceHelper.getRealPathFromUri(_Activity, uri, mimeType);

          // The resolver's reported type wins unless it is empty or generic; otherwise the file
          // extension decides.
          mimeType = inferMimeType(filePath, _Activity.getContentResolver().getType(uri));
          _Listener.onDocument(filePath, mimeType);
        } catch (Exception ex) {
          // On any failure the user sees the exception message, and the listener is not called.
          ViewHelper.showErrorDialog(_Activity, "Unable to attach: " + ex.getMessage());
        }
      }
    }
  }

  /**
   * For example, a given type of "image/png" is returned as is. With no given type,
   * "/sdcard/Notes.TXT" yields the extension "txt", which is looked up in MimeTypeMap.
   * "/x/data.zzz", which has no mapping, gives "application/zzz".
   */
  public static String inferMimeType(String filePath, String mimeType) {
    if (!TextUtils.isEmpty(mimeType) && !_DEFAULT_MIMETYPE.equalsIgnoreCase(mimeType)) {
      return mimeType;
    }
    if (!TextUtils.isEmpty(filePath)) {
      int index = filePath.lastIndexOf('.');
      String extension = null;
      
      // A dot at index 0, as in ".profile", or as the last character, as in "name.", yields no
      // extension, so the default type is returned.
      if ((index > 0) && (index < filePath.length() - 1)) {
        extension = filePath.substring(index + 1);
        extension = extension.toLowerCase();
      }
      
      if (!TextUtils.isEmpty(extension)) {
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        String inferredMimeType = mimeTypeMap.getMimeTypeFromExtension(extension);
        
        if (inferredMimeType == null) {
          inferredMimeType = "application/" + extension;
        }
        return inferredMimeType;
      }
    }
    return _DEFAULT_MIMETYPE;
  }

  public interface DocumentChooserListener {
    void onDocument(String path, String mimeType);
  }
}
