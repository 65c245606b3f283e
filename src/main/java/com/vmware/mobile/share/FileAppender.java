/*
 * A log appender that holds one FileOutputStream for its whole life, opened in the constructor.
 * append and flush share that stream under the instance lock, so messages from different threads
 * are never written in pieces. Write and flush errors are swallowed and never reach the code that
 * logs.
 */
package com.vmware.mobile.share;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes log entries to a file. Each entry goes straight to the file, so the log can be read (and
 * mailed) while the app runs.
 */
public class FileAppender implements Logger.LogAppender
{
	private OutputStream _Out;

	/**
	 * @param append true keeps the file's earlier entries, false starts it empty.
	 */
	public FileAppender(String path, boolean append) throws IOException
	{
		File file = new File(path);
		File dir = file.getParentFile();
		if (dir != null && !dir.exists())
		{
			// The result of mkdirs is ignored; a directory that still cannot be made shows up as
			// the FileOutputStream's IOException.
			dir.mkdirs();
		}
		_Out = new FileOutputStream(file, append);
	}

	public synchronized void append(String msg)
	{
		try
		{
			_Out.write(msg.getBytes("UTF-8"));
		}
		catch (IOException ex)
		{
			// a log that cannot be written is dropped
		}
	}

	public synchronized void flush()
	{
		try
		{
			_Out.flush();
		}
		catch (IOException ex)
		{
		}
	}
}
