/*
 * Wraps one method found by reflection, the object to run it on, and a name used only in log text,
 * so that callers can run the method through a set of overloaded invoke methods. Each overload
 * copies its parameters, in their declared order, into an Object array and passes it to
 * Method.invoke, so the target method's parameter list must match that order and count. Any
 * Exception raised during the call is caught rather than thrown back: the overload unwraps the
 * cause, finds the top stack frame, logs one error line naming the function and prints the stack
 * trace. Every overload except the one taking httpServerMod runs the method on the stored target
 * object.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.lang.reflect.Method;

public class ModuleFunction
{
	Class targetClass = null;
	/**
	 * The method that every invoke overload calls; its parameter list must line up with the array
	 * that the chosen overload builds.
	 */
	Method targetMethod = null;
	/**
	 * Read only when a failed call is logged, where it identifies which handler failed.
	 */
	String functionName = null;
	/**
	 * Receiver passed to Method.invoke by all overloads except the httpServerMod one. A null
	 * receiver only works for a static targetMethod; for an instance method Method.invoke throws
	 * NullPointerException, which the catch blocks log.
	 */
	Object targetObject = null;

	/**
	 * Stores the references as given, with no check that targetMethod accepts any overload's
	 * argument list, so a mismatch only shows up later as a logged error at call time.
	 */
	public ModuleFunction(Class targetClass, Method targetMethod, String functionName, Object targetObject)
	{
		this.targetClass = targetClass;
		this.targetMethod = targetMethod;
		this.functionName = functionName;
		this.targetObject = targetObject;
	}

	/**
	 * Form for handlers that take a stream name, a client, a request function and an AMF parameter
	 * list, in that order.
	 */
	public void invoke(String streamName, IClient client, RequestFunction function, AMFDataList params)
	{
		try
		{
			Object args[] = new Object[4];
			args[0] = streamName;
			args[1] = client;
			args[2] = function;
			args[3] = params;
			// If the count or types differ from targetMethod's parameters, Method.invoke throws
			// IllegalArgumentException, which the catch below logs like any other failure.
			targetMethod.invoke(targetObject, args);
		}
		catch (Exception e)
		{
			// Method.invoke wraps whatever the target throws in InvocationTargetException, so the
			// cause is the real failure. Exceptions with no cause, such as
			// IllegalArgumentException for a bad argument list, are logged as themselves.
			Throwable t = e.getCause() != null ? e.getCause() : e;

			// Fallback location text, kept when the throwable has no stack frames, for example
			// when the JVM leaves stack traces out.
			String lineLst = FileChunk.getChars(3, "vjnhh\u007fg");
			StackTraceElement[] ste = t.getStackTrace();
			if (ste != null && ste.length > 0)
				lineLst = ste[0].getClassName() + "." + ste[0].getMethodName() + "(" + ste[0].getFileName() + ":" + ste[0].getLineNumber() + ")";

			// The log line joins a fixed prefix, the function name, a separator, the throwable's
			// toString and the location, so a failure can be traced to its handler by name.
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.insert("tpi/*'k", 61) + functionName + Base64.insert("td\u007f", -3) + t.toString() + Base64.insert("&=", 60) + lineLst);
			// The full trace still goes to standard error in addition to the logger, since the log
			// line holds only one frame.
			t.printStackTrace();
		}
	}

	/**
	 * Unlike the other overloads, this one runs targetMethod on the httpServerMod argument and
	 * ignores targetObject, so the caller picks the receiver on each call. Unless the method is
	 * static, that argument must be an instance of the method's declaring class, or Method.invoke
	 * throws IllegalArgumentException, which is logged.
	 */
	public void invoke(IClient client, RequestFunction function, AMFDataList params, Object httpServerMod)
	{
		try
		{
			Object args[] = new Object[3];
			args[0] = client;
			args[1] = function;
			args[2] = params;
			targetMethod.invoke(httpServerMod, args);
		}
		catch (Exception e)
		{
			Throwable t = e.getCause() != null ? e.getCause() : e;

			String lineLst = FileChunk.getChars(58, "ouwsqh.");
			StackTraceElement[] ste = t.getStackTrace();
			if (ste != null && ste.length > 0)
				lineLst = ste[0].getClassName() + "." + ste[0].getMethodName() + "(" + ste[0].getFileName() + ":" + ste[0].getLineNumber() + ")";

			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.insert("**3),-a", 1891) + functionName + Base64.insert("rf}", -37) + t.toString() + FileChunk.getChars(5, "?&")
					+ lineLst);
			t.printStackTrace();
		}
	}

	/**
	 * The overload is chosen from the compile-time types of the caller's arguments, but
	 * Method.invoke checks the runtime values against targetMethod's declared parameters, so the
	 * handler must accept a Cupertino session, request and response.
	 */
	public void invoke(HTTPStreamerSessionCupertino httpSession, IHTTPRequest req, IHTTPResponse resp)
	{
		try
		{
			Object args[] = new Object[3];
			args[0] = httpSession;
			args[1] = req;
			args[2] = resp;
			targetMethod.invoke(targetObject, args);
		}
		catch (Exception e)
		{
			Throwable t = e.getCause() != null ? e.getCause() : e;

			String lineLst = FileChunk.getChars(1681, "d|xzzay");
			StackTraceElement[] ste = t.getStackTrace();
			if (ste != null && ste.length > 0)
				lineLst = ste[0].getClassName() + "." + ste[0].getMethodName() + "(" + ste[0].getFileName() + ":" + ste[0].getLineNumber() + ")";

			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.insert("oi~fan$", 6) + functionName + FileChunk.getChars(-23, "`pk") + t.toString() + FileChunk.getChars(2365, "'>")
					+ lineLst);
			t.printStackTrace();
		}
	}

	/**
	 * Same as the three-argument Cupertino form, with the request body added as a fourth argument.
	 */
	public void invoke(HTTPStreamerSessionCupertino httpSession, IHTTPRequest req, IHTTPResponse resp, byte[] requestBody)
	{
		try
		{
			Object args[] = new Object[4];
			args[0] = httpSession;
			args[1] = req;
			args[2] = resp;
			args[3] = requestBody;
			targetMethod.invoke(targetObject, args);
		}
		catch (Exception e)
		{
			Throwable t = e.getCause() != null ? e.getCause() : e;

			String lineLst = Base64.insert("ltprriq", 825);
			StackTraceElement[] ste = t.getStackTrace();
			if (ste != null && ste.length > 0)
				lineLst = ste[0].getClassName() + "." + ste[0].getMethodName() + "(" + ste[0].getFileName() + ":" + ste[0].getLineNumber() + ")";

			WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.getChars(4, "mkphcl\"") + functionName + FileChunk.getChars(147, ":.5") + t.toString() + FileChunk.getChars(-3, "g~")
					+ lineLst);
			t.printStackTrace();
		}
	}

	/**
	 * Same shape as the Cupertino session form, but for a SanJose session; the handler's first
	 * parameter must accept that type.
	 */
	public void invoke(HTTPStreamerSessionSanJose httpSession, IHTTPRequest req, IHTTPResponse resp)
	{
		try
		{
			Object args[] = new Object[3];
			args[0] = httpSession;
			args[1] = req;
			args[2] = resp;
			targetMethod.invoke(targetObject, args);
		}
		catch (Exception e)
		{
			Throwable t = e.getCause() != null ? e.getCause() : e;

			String lineLst = Base64.insert("z~z||c{", 143);
			StackTraceElement[] ste = t.getStackTrace();
			if (ste != null && ste.length > 0)
				lineLst = ste[0].getClassName() + "." + ste[0].getMethodName() + "(" + ste[0].getFileName() + ":" + ste[0].getLineNumber() + ")";

			WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.getChars(5, "lhqgbo#") + functionName + Base64.insert("l|g", 837) + t.toString() + Base64.insert("wn", 205)
					+ lineLst);
			t.printStackTrace();
		}
	}

	/**
	 * Two-argument form for a Cupertino session and a raw request body.
	 */
	public void invoke(HTTPStreamerSessionCupertino httpSession, byte[] requestBody)
	{
		try
		{
			Object args[] = new Object[2];
			args[0] = httpSession;
			args[1] = requestBody;
			targetMethod.invoke(targetObject, args);
		}
		catch (Exception e)
		{
			Throwable t = e.getCause() != null ? e.getCause() : e;

			String lineLst = Base64.insert("fz~xxow", 531);
			StackTraceElement[] ste = t.getStackTrace();
			if (ste != null && ste.length > 0)
				lineLst = ste[0].getClassName() + "." + ste[0].getMethodName() + "(" + ste[0].getFileName() + ":" + ste[0].getLineNumber() + ")";

			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.insert("oi~fan$", 6) + functionName + Base64.insert("/=(", 6) + t.toString() + FileChunk.getChars(54, ",7")
					+ lineLst);
			t.printStackTrace();
		}
	}

	/**
	 * duration and buffer are boxed into Long and Integer when stored in the array. Method.invoke
	 * unboxes them again if targetMethod declares long and int parameters, or passes them
	 * unchanged if it declares Long and Integer.
	 */
	public void invoke(HTTPStreamerSessionCupertino httpSession, IHTTPStreamerCupertinoIndex parser, CupertinoEncInfo segEncInfo, long duration,
			int buffer)
	{
		try
		{
			Object args[] = new Object[5];
			args[0] = httpSession;
			args[1] = parser;
			args[2] = segEncInfo;
			args[3] = duration;
			args[4] = buffer;
			targetMethod.invoke(targetObject, args);
		}
		catch (Exception e)
		{
			Throwable t = e.getCause() != null ? e.getCause() : e;

			String lineLst = Base64.insert("5/)-+2(", 64);
			StackTraceElement[] ste = t.getStackTrace();
			if (ste != null && ste.length > 0)
				lineLst = ste[0].getClassName() + "." + ste[0].getMethodName() + "(" + ste[0].getFileName() + ":" + ste[0].getLineNumber() + ")";

			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.insert("jjsilm!", 3) + functionName + FileChunk.getChars(144, "9+2") + t.toString() + FileChunk.getChars(66, "xc")
					+ lineLst);
			t.printStackTrace();
		}
	}

	/**
	 * Two-argument form for a SanJose session and a request body.
	 */
	public void invoke(HTTPStreamerSessionSanJose httpSession, byte[] requestBody)
	{
		try
		{
			Object args[] = new Object[2];
			args[0] = httpSession;
			args[1] = requestBody;
			targetMethod.invoke(targetObject, args);
		}
		catch (Exception e)
		{
			Throwable t = e.getCause() != null ? e.getCause() : e;

			String lineLst = FileChunk.getChars(253, "(04nnum");
			StackTraceElement[] ste = t.getStackTrace();
			if (ste != null && ste.length > 0)
				lineLst = ste[0].getClassName() + "." + ste[0].getMethodName() + "(" + ste[0].getFileName() + ":" + ste[0].getLineNumber() + ")";

			WMSLoggerFactory.getLogger(ModuleFunction.class)
					.error(Base64.insert("tpi/*'k", 2365) + functionName + FileChunk.getChars(63, "6za") + t.toString() + Base64.insert("/6", 405) + lineLst);
			t.printStackTrace();
		}
	}

	/**
	 * Form for handlers keyed by an application instance and a stream name, passing a key as a
	 * byte array.
	 */
	public void invoke(IApplicationInstance appInstance, String streamName, byte[] cupertinoKey)
	{
		try
		{
			Object args[] = new Object[3];
			args[0] = appInstance;
			args[1] = streamName;
			args[2] = cupertinoKey;
			targetMethod.invoke(targetObject, args);
		}
		catch (Exception e)
		{
			Throwable t = e.getCause() != null ? e.getCause() : e;

			String lineLst = Base64.insert("\"6244+3", 759);
			StackTraceElement[] ste = t.getStackTrace();
			if (ste != null && ste.length > 0)
				lineLst = ste[0].getClassName() + "." + ste[0].getMethodName() + "(" + ste[0].getFileName() + ":" + ste[0].getLineNumber() + ")";

			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.insert("oi~fan$", 166) + functionName + FileChunk.getChars(13, "$4/") + t.toString() + Base64.insert("9$", 3)
					+ lineLst);
			t.printStackTrace();
		}
	}

	/**
	 * Like the five-argument Cupertino form, but the first two arguments are a live stream
	 * packetizer and a stream name. duration and buffer are boxed and unboxed the same way.
	 */
	public void invoke(ILiveStreamPacketizer httpSession, String streamName, CupertinoEncInfo segEncInfo, long duration, int buffer)
	{
		try
		{
			Object args[] = new Object[5];
			args[0] = httpSession;
			args[1] = streamName;
			args[2] = segEncInfo;
			args[3] = duration;
			args[4] = buffer;
			targetMethod.invoke(targetObject, args);
		}
		catch (Exception e)
		{
			Throwable t = e.getCause() != null ? e.getCause() : e;

			String lineLst = Base64.insert("z~z||c{", 399);
			StackTraceElement[] ste = t.getStackTrace();
			if (ste != null && ste.length > 0)
				lineLst = ste[0].getClassName() + "." + ste[0].getMethodName() + "(" + ste[0].getFileName() + ":" + ste[0].getLineNumber() + ")";

			WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.getChars(567, "~voupy5") + functionName + Base64.insert("?-8", 182) + t.toString() + FileChunk.getChars(185, "#:")
					+ lineLst);
			t.printStackTrace();
		}
	}

	/**
	 * Two-argument form for a Smooth Streaming session and its PlayReady key info.
	 */
	public void invoke(HTTPStreamerSessionSmoothStreamer httpSession, PlayReadyKeyInfo keyInfo)
	{
		try
		{
			Object args[] = new Object[2];
			args[0] = httpSession;
			args[1] = keyInfo;
			targetMethod.invoke(targetObject, args);
		}
		catch (Exception e)
		{
			Throwable t = e.getCause() != null ? e.getCause() : e;

			String lineLst = FileChunk.getChars(241, "$<8::!9");
			StackTraceElement[] ste = t.getStackTrace();
			if (ste != null && ste.length > 0)
				lineLst = ste[0].getClassName() + "." + ste[0].getMethodName() + "(" + ste[0].getFileName() + ":" + ste[0].getLineNumber() + ")";

			WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.getChars(551, "nf\u007fe`i%") + functionName + Base64.insert("*>%", 3) + t.toString() + Base64.insert("*1", 48)
					+ lineLst);
			t.printStackTrace();
		}
	}

	/**
	 * Same layout as the byte-array key form, but the third argument is PlayReady key info.
	 */
	public void invoke(IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo keyInfo)
	{
		try
		{
			Object args[] = new Object[3];
			args[0] = appInstance;
			args[1] = streamName;
			args[2] = keyInfo;
			targetMethod.invoke(targetObject, args);
		}
		catch (Exception e)
		{
			Throwable t = e.getCause() != null ? e.getCause() : e;

			String lineLst = FileChunk.getChars(73, "<$ \"\"9!");
			StackTraceElement[] ste = t.getStackTrace();
			if (ste != null && ste.length > 0)
				lineLst = ste[0].getClassName() + "." + ste[0].getMethodName() + "(" + ste[0].getFileName() + ":" + ste[0].getLineNumber() + ")";

			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.insert("mkphcl\"", 4) + functionName + FileChunk.getChars(3, "*>%") + t.toString() + Base64.insert("3*", 1161)
					+ lineLst);
			t.printStackTrace();
		}
	}

	/**
	 * Same three arguments as the httpServerMod form, but run on targetObject.
	 */
	public void invoke(IClient client, RequestFunction function, AMFDataList params)
	{
		try
		{
			Object args[] = new Object[3];
			args[0] = client;
			args[1] = function;
			args[2] = params;
			targetMethod.invoke(targetObject, args);
		}
		catch (Exception e)
		{
			Throwable t = e.getCause() != null ? e.getCause() : e;

			String lineLst = FileChunk.getChars(135, "rfbdd{c");
			StackTraceElement[] ste = t.getStackTrace();
			if (ste != null && ste.length > 0)
				lineLst = ste[0].getClassName() + "." + ste[0].getMethodName() + "(" + ste[0].getFileName() + ":" + ste[0].getLineNumber() + ")";

			WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.getChars(1197, "d`y\u007fzw;") + functionName + FileChunk.getChars(4, "-?&") + t.toString() + FileChunk.getChars(3, "9$")
					+ lineLst);
			t.printStackTrace();
		}
	}

	/**
	 * Accepts any single object, so a call with one argument whose static type matches no narrower
	 * overload resolves here. A value of the wrong type fails only at run time inside
	 * Method.invoke and is then logged.
	 */
	public void invoke(Object appInstance)
	{
		try
		{
			Object args[] = new Object[1];
			args[0] = appInstance;
			targetMethod.invoke(targetObject, args);
		}
		catch (Exception e)
		{
			Throwable t = e.getCause() != null ? e.getCause() : e;

			String lineLst = FileChunk.getChars(102, "3)#'%<\"");
			StackTraceElement[] ste = t.getStackTrace();
			if (ste != null && ste.length > 0)
				lineLst = ste[0].getClassName() + "." + ste[0].getMethodName() + "(" + ste[0].getFileName() + ":" + ste[0].getLineNumber() + ")";

			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.insert("\u007fynvq~4", 150) + functionName + Base64.insert("$4/", 13) + t.toString() + FileChunk.getChars(135, "=(")
					+ lineLst);
			t.printStackTrace();
		}
	}
}
