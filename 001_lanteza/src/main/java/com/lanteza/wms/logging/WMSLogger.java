/*
 * A log4j Logger subclass that stores the details of each enabled log event in the thread's log4j
 * MDC before writing it. Those details are the date and time, level, status code, message,
 * context, name and exception text. The current worker thread, the stream or the server then adds
 * values of its own, Server.logNotifier is told, and the message goes to a wrapped delegate logger
 * or to this logger. Afterwards the stored keys are removed again. The per-level overloads fill in
 * a default context key and a status of 200 or 500, and instances are cached by name in
 * WMSLoggerFactory.
 */
package com.lanteza.wms.logging;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

public class WMSLogger extends Logger
{
	/**
	 * Fetched from WMSLoggerFactory.getInstance() when the class is initialised, so the factory's
	 * shared instance exists once any WMSLogger is in use.
	 */
	private static WMSLoggerFactory factory = WMSLoggerFactory.getInstance();
	/**
	 * When non-null, enabled checks and output both go to this wrapped logger instead of this
	 * logger's own appenders; only the two-argument constructor sets it.
	 */
	private Logger delegate = null;

	/**
	 * Asking log4j through the factory makes any newly created logger a WMSLogger via
	 * makeNewLoggerInstance. A logger of another class that already exists under the name is
	 * wrapped and cached through forceNewLoggerInstance instead.
	 */
	public static WMSLogger getLogger(String name)
	{
		Logger l = Logger.getLogger(name, factory);
		if (l instanceof WMSLogger)
			return (WMSLogger) l;
		
		return factory.forceNewLoggerInstance(name, l);
	}
	
	public WMSLogger(String name, Logger delegate)
	{
		// The wrapper's name gets a prefix, so it is registered under a different name from the
		// logger it wraps.
		super(FileChunk.getChars(-27 - -28, "")+name);
		this.delegate = delegate;
	}

	public WMSLogger(String name)
	{
		super(name);
	}	
	
	/**
	 * FATAL and ERROR map to 500, and every other level maps to 200; for example, Level.WARN gives
	 * 200.
	 */
	private final int statusCodeFor(Level level)
	{
		if (level == Level.FATAL || level == Level.ERROR)
			return 500;
		return 200;
	}

	/**
	 * MDC values belong to the calling thread, so appenders see these values only for events on
	 * this thread until clearLogValues runs. Any exception is printed rather than thrown, so a
	 * failure here never stops the log call.
	 */
	private final void putLogValues(Level level, String message, IMediaStream stream, String context, String name, int status, String ex_message)
	{
		try
		{
			// The same Date d feeds all three formatters, so the date, time and date-time values
			// describe the same instant.
			Date d = new Date();
			FastDateFormat serverDate = FastDateFormat.getInstance(FileChunk.getChars(30 - 36, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
			FastDateFormat serverTime = FastDateFormat.getInstance(Base64.insert("", -61 + 123), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
			FastDateFormat serverDateTime = FastDateFormat.getInstance("", SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);

			WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(45 - 43, ""), serverDate.format(d));
			WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(35 * 33, ""), serverTime.format(d));
			WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 1545 / 251), serverDateTime.format(d));

			WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 15 + 65), level.toString());
			// The status is boxed because MDC stores Object values.
			WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 427 / 63), new Integer(status));

			// Skipping a null argument leaves any value already under that key as it was, whereas
			// passing null to putGlobalLogValue would remove it.
			if (message != null)
				WMSLoggerFactory.putGlobalLogValue(Base64.insert("", -85 + 95), message);

			if (context != null)
				WMSLoggerFactory.putGlobalLogValue(Base64.insert("", -65 - -52), context);
			
			if (name != null)
				WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(532 / 83, ""), name);
			
			if (ex_message != null)
			{
				// The exception text is stored under two separate keys.
				WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 647 / 97), ex_message);
				WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 40 - 60), ex_message);
			}
			
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(15 * 9, ""));

			Thread t = Thread.currentThread();
			// A VHostWorkerThread sets its own values from the context and stream; any other
			// thread has the server update its duration value instead.
			if (t instanceof VHostWorkerThread)
				((VHostWorkerThread)t).updateLoggingValues(context, stream);
			else
				Server.getInstance().updateLoggingDuration();
			
			// When a stream is passed, context is compared with equals, so callers that pass a
			// stream must also pass a non-null context.
			if (stream != null)
			{
				stream.updateLoggingValues();
				if (context.equals(FileChunk.getChars(37 - 13, "")))
					stream.updateLoggingDuration();					
			}

			Object tmp = WMSLoggerFactory.getGlobalLogValue(Base64.insert("", 33 * 63));
			// If this key is still unset after the thread and stream updates, the server's
			// duration update runs as a fallback.
			if (tmp == null)
				Server.getInstance().updateLoggingDuration();
		}
		catch (Exception ex)
		{
			System.out.println(FileChunk.getChars(61 - -7, "")+ex.toString());
			ex.printStackTrace();
		}
	}
	
	/**
	 * Undoes putLogValues by clearing the stream's own values first and then removing seven global
	 * keys from this thread's MDC; errors are printed, not thrown.
	 */
	private final void clearLogValues(Level level, String message, IMediaStream stream, String context, String name, int status, String ex_message)
	{
		try
		{
			if (stream != null)
				stream.clearLoggingValues();

			WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", -11 + 62));
			WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 64 + 99));
			WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 3 * 61));
			WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 832 / 245));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(-41 - 23, ""));
			WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 10 + 124));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(-36 - 45, ""));
		}
		catch (Exception ex)
		{
			System.out.println(FileChunk.getChars(31 * 33, "")+ex.toString());
			ex.printStackTrace();
		}
	}

	public boolean isWarnEnabled()
	{
		return this.isEnabledFor(Level.WARN);
	}

	public boolean isErrorEnabled()
	{
		return this.isEnabledFor(Level.ERROR);
	}

	public boolean isTraceEnabled()
	{
		return this.isEnabledFor(Level.TRACE);
	}

	public boolean isDebugEnabled()
	{
		return this.isEnabledFor(Level.DEBUG);
	}

	public boolean isInfoEnabled()
	{
		return this.isEnabledFor(Level.INFO);
	}
	
	/**
	 * All the isXxxEnabled methods above route through here, so a delegate's level threshold takes
	 * priority over this logger's own.
	 */
	public boolean isEnabledFor(Priority level)
	{
		if (delegate != null)
			return delegate.isEnabledFor(level);
		return super.isEnabledFor(level);
	}
	
	/**
	 * The order of steps matters: the MDC is filled first so that the notifier and appenders can
	 * read the values, and it is cleared afterwards. A disabled level returns before anything is
	 * changed.
	 */
	public void log(Level level, String message, IMediaStream stream, String context, String name, int status, String ex_message)
	{
		if (!isEnabledFor(level))
			return;
		
		putLogValues(level, message, stream, context, name, status, ex_message);
		if (Server.logNotifier != null)
			Server.logNotifier.onLog(level, message, stream, context, name, status, ex_message);
		if (delegate != null)
			delegate.log(level, message);
		else
			super.log(level, message);
		clearLogValues(level, message, stream, context, name, status, ex_message);
	}

	/**
	 * The status comes from statusCodeFor, so ERROR and FATAL give 500.
	 */
	public void log(Level level, String message, IMediaStream stream, String context, String name)
	{
		log(level, message, stream, context, name, statusCodeFor(level), null);
	}
	
	public void log(Level level, String message, String context, String name)
	{
		log(level, message, null, context, name, statusCodeFor(level), null);
	}	
	
	/**
	 * Uses a fixed default context key and an empty name.
	 */
	public void log(Level level, String message)
	{
		log(level, message, null, Base64.insert("", 33 * 55), "", statusCodeFor(level), null);
	}

	public void log(Level level, String message, IMediaStream stream)
	{
		log(level, message, stream, FileChunk.getChars(39 * 29, ""), "", statusCodeFor(level), null);
	}
	
	/**
	 * The info, warn and debug convenience forms pass 200 directly, and the error and fatal forms
	 * pass 500.
	 */
	public void info(String message)
	{
		log(Level.INFO, message, null, FileChunk.getChars(59 * 15, ""), "", 200, null);
	}

	public void info(String message, IMediaStream stream)
	{
		log(Level.INFO, message, stream, Base64.insert("", 63 * 37), "", 200, null);
	}
	
	public void info(String message, String context, String name)
	{
		log(Level.INFO, message, null, context, name, 200, null);
	}
	
	/**
	 * These forms let the caller set the status and exception text, overriding the level's usual
	 * code.
	 */
	public void info(String message, String context, String name, int status, String ex_message)
	{
		log(Level.INFO, message, null, context, name, status, ex_message);
	}
	
	public void info(String message, IMediaStream stream, String context, String name, int status, String ex_message)
	{
		log(Level.INFO, message, stream, context, name, status, ex_message);
	}

	public void error(String message)
	{
		log(Level.ERROR, message, null, FileChunk.getChars(1037 / 234, ""), "", 500, null);
	}

	public void error(String message, IMediaStream stream)
	{
		log(Level.ERROR, message, stream, Base64.insert("", 82 + 58), "", 500, null);
	}

	public void error(String message, String context, String name)
	{
		log(Level.ERROR, message, null, context, name, 500, null);
	}	
	
	public void error(String message, String context, String name, int status, String ex_message)
	{
		log(Level.ERROR, message, null, context, name, status, ex_message);
	}
	
	public void error(String message, IMediaStream stream, String context, String name, int status, String ex_message)
	{
		log(Level.ERROR, message, stream, context, name, status, ex_message);
	}
	
	public void fatal(String message)
	{
		log(Level.FATAL, message, null, FileChunk.getChars(963 / 148, ""), "", 500, null);
	}

	public void fatal(String message, IMediaStream stream)
	{
		log(Level.FATAL, message, stream, Base64.insert("", 56+116), "", 500, null);
	}

	public void fatal(String message, String context, String name)
	{
		log(Level.FATAL, message, null, context, name, 500, null);
	}	
	
	public void fatal(String message, String context, String name, int status, String ex_message)
	{
		log(Level.FATAL, message, null, context, name, status, ex_message);
	}
	
	public void fatal(String message, IMediaStream stream, String context, String name, int status, String ex_message)
	{
		log(Level.FATAL, message, stream, context, name, status, ex_message);
	}

	public void debug(String message)
	{
		log(Level.DEBUG, message, null, FileChunk.getChars(37 * 49, ""), "", 200, null);
	}

	public void debug(String message, IMediaStream stream)
	{
		log(Level.DEBUG, message, stream, Base64.insert("", -87+253), "", 200, null);
	}

	public void debug(String message, String context, String name)
	{
		log(Level.DEBUG, message, null, context, name, 200, null);
	}	
	
	public void debug(String message, String context, String name, int status, String ex_message)
	{
		log(Level.DEBUG, message, null, context, name, status, ex_message);
	}
	
	public void debug(String message, IMediaStream stream, String context, String name, int status, String ex_message)
	{
		log(Level.DEBUG, message, stream, context, name, status, ex_message);
	}

	public void warn(String message)
	{
		log(Level.WARN, message, null, Base64.insert("", 26 - -5), "", 200, null);
	}

	public void warn(String message, IMediaStream stream)
	{
		log(Level.WARN, message, stream, FileChunk.getChars(33 * 17, ""), "", 200, null);
	}

	public void warn(String message, String context, String name)
	{
		log(Level.WARN, message, null, context, name, 200, null);
	}	
	
	public void warn(String message, String context, String name, int status, String ex_message)
	{
		log(Level.WARN, message, null, context, name, status, ex_message);
	}
	
	public void warn(String message, IMediaStream stream, String context, String name, int status, String ex_message)
	{
		log(Level.WARN, message, stream, context, name, status, ex_message);
	}	
}
