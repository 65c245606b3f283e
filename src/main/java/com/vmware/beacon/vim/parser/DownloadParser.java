/*
 * Copies a raw response body into memory in 16 KB chunks instead of parsing XML. After each chunk
 * it reports progress for the object described by an ObjSpec to an optional callback. getData
 * returns the bytes accumulated so far.
 */
package com.vmware.beacon.vim.parser;

import com.vmware.beacon.vim.ObjSpec;
import com.vmware.beacon.vim.ZServiceCallback;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class DownloadParser extends BaseParser {

	private ObjSpec _ObjSpec;
	
	private ZServiceCallback _Callback;
	private ByteArrayOutputStream _Os = new ByteArrayOutputStream();

	public DownloadParser(ObjSpec spec, ZServiceCallback callback) {
		// non matching tag
		super(new String());
		_ObjSpec = spec;
		_Callback = callback;
	}

	public byte[] getData() {
		return _Os.toByteArray();
	}

	@Override
	public void parse(InputStream is) throws Exception {
		OutputStream os = _Os;
		long totalLen = 0;

		long maxLen = getContentLength();
		try {
			byte[] buffer = new byte[16384];
			while (true) {
				int len = is.read(buffer);
				if (len == -1)
					break;
				os.write(buffer, 0, len);
				totalLen += len;
				if (_Callback != null) {
					// the content length may be unknown
					int percent = maxLen > 0 ? (int) (100*totalLen/maxLen) : 0;
					_Callback.reportDownload(_ObjSpec.getAccountId(), _ObjSpec.getFilterId(),
							_ObjSpec.getInternalId(), totalLen, percent, null);
				}
			}
		} catch(Exception ex) {
			throw ex;
		}
	}

	public long getFileSize() {
		return _ObjSpec.getSize();
	}
}
