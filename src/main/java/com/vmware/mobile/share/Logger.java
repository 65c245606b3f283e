/*
 * Writes timestamped log entries for one class to a single appender shared by every Logger
 * instance, and can also send warnings, errors and some info messages to Android's Log. Output to
 * the appender happens only while the installed appender is not a NullLogAppender. That is the
 * default, so nothing reaches the appender until setAppender installs another one. Each entry is a
 * header from getHeader followed by the message, and the exception variants add the exception
 * class, message and stack trace.
 */
package com.vmware.mobile.share;

import android.util.Log;

import com.vmware.mobile.share.base.TimeUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Calendar;

public class Logger
{
	/**
	 * Receives already formatted text, and each entry starts with its own line break from the
	 * header.
	 */
	public interface LogAppender
	{
		void append(String msg);
		
		void flush();
	}

    public static class ConsoleLogAppender implements LogAppender
    {
        public void append(String msg)
        {
            System.out.print(msg);
        }

        public void flush()
        {
        }
    }

	/**
	 * Installing this appender, or any subclass of it, turns appender output off, because
	 * isEnabled tests for this type.
	 */
	public static class NullLogAppender implements LogAppender
	{	
		public void append(String msg)
		{
		}
		
		public void flush()
		{
		}
	}
	
	
	private static final String _TAG = "*****:";
	
    private static final String _ERROR = "ERROR";
	
	private static final String _INFO = "INFO";
	
	private static final String _WARN = "WARN";
	
	/**
	 * Shared by all Logger instances, so replacing it redirects every logger at once.
	 */
	private static LogAppender _Appender = new NullLogAppender();

	private static Object _LogLock = new Object();
	
	private Class _Class;
	
	private String _ClassName;

	private static boolean _LogCatEnabled = false;
	
	/**
	 * Keeps only the simple class name for headers, e.g. com.vmware.mobile.share.Logger becomes
	 * Logger; a name without a dot is kept whole.
	 */
	public Logger(Class cls)
	{
		_Class = cls;
		_ClassName = cls.getName();
		int index = _ClassName.lastIndexOf('.');
		if  (index != -1)
			_ClassName = _ClassName.substring(index + 1);
	}
	
	public static Logger getLogger(Class cls)
	{
		return new Logger(cls);
	}
	
	public void info(String msg)
	{
		if  (isEnabled())
			append(getHeader(_INFO) + msg);
	}

	public void infoCat(String msg)
	{
		infoCat(_TAG, msg);
	}

	/**
	 * LogCat and the appender are gated independently, so either, both or neither may receive the
	 * message.
	 */
	public void infoCat(String tag, String msg)
	{
		if (_LogCatEnabled)
			Log.i(tag, msg);

		if  (isEnabled())
			append(getHeader(_INFO, true) + msg);
	}

	/**
	 * Only msg goes to LogCat; the appender gets the exception details and stack trace through
	 * info.
	 */
	public void infoCat(String msg, Throwable ex)
	{
		if (_LogCatEnabled)
			Log.i(_TAG, msg);

		if  (isEnabled())
			info(msg, ex);
	}

	public void infoThread(String msg)
	{
		if  (isEnabled())
			append(getHeader(_INFO, true) + msg);
	}
	
	public void warn(String msg)
	{
		if (_LogCatEnabled)
			Log.w(_TAG, msg);

		if  (isEnabled())
			append(getHeader(_WARN) + msg);
	}
	
	public void info(String msg, Throwable ex)
	{
		if  (isEnabled())
		{
			append(getHeader(_INFO) + msg + "\n\t" +
			ex.getClass().getName() + "\n\t" + ex.getMessage());
			append("\n" + getStackTrace(ex));
		}
	}

	/**
	 * A null exception falls back to the plain error overload. LogCat receives the message and
	 * trace under a tag made of the marker plus the exception class name.
	 */
	public void error(String msg, Throwable ex)
	{
		if (ex == null)
		{
			error(msg);
		}
		else
		{
			final String traces = getStackTrace(ex);
			final String clsName = ex.getClass().getName();

			if (_LogCatEnabled)
				Log.e(_TAG+clsName, msg + "\n" + traces);

			if  (isEnabled())
			{
				append(getHeader(_ERROR) + msg + "\n\t" + clsName + "\n\t" + ex.getMessage());
				append("\nStack Trace:\n" + traces);
			}
		}
	}
	
	public void error(String msg)
	{
		if (_LogCatEnabled)
			Log.e(_TAG, msg);

		if (isEnabled())
			append(getHeader(_ERROR) + msg);
	}
	
	/**
	 * Holds _LogLock while flushing the shared appender.
	 */
	public static void flush()
	{
		synchronized (_LogLock)
		{
			getAppender().flush();
		}
	}

	private void append(String msg)
	{
		getAppender().append(msg);
	}
	
	/**
	 * Decided by the appender's type alone, not by any log level.
	 */
	public boolean isEnabled()
	{
		return (!(getAppender() instanceof NullLogAppender));
	}

	public boolean isInfoEnabled()
	{
		return (isEnabled());
	}
	
	/**
	 * Captures the printStackTrace output into a string instead of stderr.
	 */
	public static String getStackTrace(Throwable aThrowable)
	{
	    Writer result = new StringWriter();
	    PrintWriter printWriter = new PrintWriter(result);
	    aThrowable.printStackTrace(printWriter);
	    return result.toString();
	}
	
    	private String getHeader(String type)
    	{
    		return getHeader(type, false);
    	}
    	
    	private String getHeader(String type, boolean showThread)
    	{
    		Calendar time = Calendar.getInstance();
        String timeStr = TimeUtil.format(time);
        // The leading CRLF starts each entry on a new line, e.g. [INFO][Logger][14:03:05.123],
        // with the thread name added in brackets when requested.
        String header = "\r\n[" + type + "][" + _ClassName + "][" + timeStr + "]";

        if  (showThread)
        		header += "[" + Thread.currentThread().getName() + "]";

        return header;
    }
    
    /**
     * Throws and catches an exception only to capture the current call stack, which is then logged
     * at error level.
     */
    public void dumpStack()
    {
    		try
    		{
    			throw new Exception("Stack trace");
    		}
    		catch (Exception ex)
    		{
    			error("Info only", ex);
    		}
    }

	public static LogAppender getAppender()
	{
		return _Appender;
	}

	public static void setAppender(LogAppender appender)
	{
		Logger._Appender = appender;
	}

	public static boolean isLogCatEnabled()
	{
		return _LogCatEnabled;
	}

	public static void setLogCatEnabled(boolean _LogCatEnabled)
	{
		Logger._LogCatEnabled = _LogCatEnabled;
	}
}
