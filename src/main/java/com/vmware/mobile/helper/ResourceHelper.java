/*
 * Turns an Android Uri into a filesystem path, choosing one of three routes by the prefix of the
 * Uri string. Media-store content Uris are queried for their data column, file: Uris go through
 * java.net.URI to a File, and any other Uri has its content copied into a temp file from
 * GlobalHelper, whose path is returned. Nothing here deletes that copy.
 */
package com.vmware.mobile.helper;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.vmware.mobile.share.Logger;
import com.vmware.mobile.share.base.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;

public class ResourceHelper 
{
	static private Logger _Logger = Logger.getLogger(ResourceHelper.class); 
   
	/**
	 * contentType is read only on the copy route, where it picks the temp file's extension; the
	 * other two routes ignore it.
	 */
	public static String getRealPathFromUri(Context ctx, Uri contentUri, String contentType) throws Exception {
		String path = null;
		String uriStr = contentUri.toString();
		_Logger.info("Uri to Path, uri="+uriStr.toString());
		// Media store uri => read the data column
		if(uriStr.startsWith("content://media"))
		{
			Cursor cursor = null;
			try {
				String[] proj = { MediaStore.Images.Media.DATA };
				// Projects only the data column, so the path is the value in the first row of the
				// result.
				cursor = ctx.getContentResolver().query(contentUri, proj, null, null, null);
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				path = cursor.getString(column_index);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		// Direct file url
		else if(uriStr.startsWith("file:")) {
			try {
				File file = new File(new URI(uriStr));
				path = file.getAbsolutePath();
			}
			catch(Exception ex) {
				// The URI parsing error is replaced by one naming the whole Uri string, so the
				// original cause is not attached.
				throw new Exception("Invalid path: "+uriStr);
			}
		}
		// Other content uri => copy to temp file
		else
		{
			InputStream is = null;
			OutputStream os = null;
			try {
				// MimeTypeMap returns null for a type it does not know, which is when the fallback
				// extension is used.
				String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(contentType);
				if(ext==null)
					ext = ".tmp";
				is = ctx.getContentResolver().openInputStream(contentUri);
				File tmpFile = GlobalHelper.createTempFile("uri_", ext);
				os = new FileOutputStream(tmpFile);
				FileUtil.copyStream(os, is);
				path = tmpFile.getAbsolutePath();
			}
			finally
			{
				// Closed in finally so both streams are released even when the open or the copy
				// throws; the exception still reaches the caller.
				FileUtil.close(os);
				FileUtil.close(is);
			}
		}
		return path;
	}

}
