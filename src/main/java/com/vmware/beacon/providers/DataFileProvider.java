package com.vmware.beacon.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import com.vmware.mobile.helper.GlobalHelper;
import com.vmware.mobile.share.Logger;
import com.vmware.mobile.share.base.StringUtil;

import java.io.File;
import java.util.List;

public class DataFileProvider extends ContentProvider {
    
    private static Logger _Logger = Logger.getLogger(DataFileProvider.class);
    
    private static final String _APP_TYPE = "application/octet-stream";
    
    /**
     * Inference runs only when defaultType is empty or octet-stream; any other value is returned
     * unchanged. For example "report.PDF" gives "pdf" for the platform MIME lookup, and "data.xyz"
     * gives "application/xyz" if the lookup finds nothing.
     */
    public static String inferMimeType(String name, String defaultType) {
        String url = name;

        if (StringUtil.isNull(defaultType) ||
            _APP_TYPE.equalsIgnoreCase(defaultType)) {
            if (StringUtil.isNull(url)) {
                defaultType = _APP_TYPE;
            } else {
                String ext = null;

                // A dot at index 0, as in ".profile", or a trailing dot, as in "file.", counts as
                // no extension and yields octet-stream.
                if (url.lastIndexOf('.') <= 0
                    || url.lastIndexOf('.') >= url.length() - 1) {
                    //
                    //no extension
                    //
                } else {
                    ext = url.substring(url.lastIndexOf('.') + 1).toLowerCase();
                }
                if (StringUtil.isNull(ext)) {
                    defaultType = _APP_TYPE;
                } else {
                    defaultType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
                    if (defaultType == null) {
                        defaultType = "application/" + ext;
                    }
                }
            }
        }
        return defaultType;
    }
    
    public static final String _AUTHORITY = "com.vmware.beacon.datafileprovider";
    
    public static final Uri _CONTENT_URI = Uri.parse("content://" + _AUTHORITY);

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    @Override
    public String getType(Uri uri) {
        String type;
        String url = uri.toString();
        
        // The whole URI string is passed with no default, so the type comes from inference alone.
        type = inferMimeType(url, null);
        _Logger.info("Uri=" + url + ", type=" + type);
        return type;
    }
    
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Not supported by this provider");
    }
    
    @Override
    public boolean onCreate() {
        return true;
    }
    
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) {
        ParcelFileDescriptor parcel = null;
        
        try {
            String folder = GlobalHelper.getWorkingFolder();
            String path = folder;
            List<String> segs = uri.getPathSegments();
            //
            //The 2 segments are the ones appended when we build a data file uri
            //
            path += (String) segs.get(0) +
                    File.separatorChar + 
                    (String) segs.get(1);
            _Logger.infoCat("----Opening data file=" + path);
            // Canonicalizing resolves ".." and links, and the trailing separator on the base stops
            // a sibling folder from passing the prefix test: with base "/data/work/",
            // "/data/work2/x" fails.
            File file = new File(path).getCanonicalFile();
            String base = new File(folder).getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base += File.separator;
            }
            if (!file.getPath().startsWith(base)) {
                throw new IllegalArgumentException("Data file outside working folder: " + path);
            }
            parcel = ParcelFileDescriptor.open(file,
                                               ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (Exception e) {
            // Every failure, including the rejection above, is logged and turns into a null
            // descriptor rather than an exception to the caller.
            _Logger.error("Unable to open " + uri.toString(), e);
        }
        return parcel;
    }
    
    @Override
    public Cursor query(Uri uri,
            String[] projection,
            String selection,
            String[] selectionArgs,
            String sortOrder) {
        Cursor c = null;
        
        // No queries are served; the URI is logged and null returned.
        _Logger.warn("NO Match=" + uri.toString());        
        return c;
    }
    
    @Override
    public int update(Uri uri,
                      ContentValues values,
                      String selection,
                      String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported by this provider");
    }
    
    public static Uri buildDataFileUri(String type, String name) {
        return _CONTENT_URI.buildUpon()
            .appendPath(type)
            .appendPath(name)
            .build();
    }
    
    public static Uri buildDataFileUri(File file) {
        Uri uri = Uri.fromFile(file);
        List<String> segs = uri.getPathSegments();
        int nsegment = segs.size();
        //
        //The last 2 segments of the file path are put as path segments
        //
        return buildDataFileUri(segs.get(nsegment - 2),
                                segs.get(nsegment - 1));
    }
}
