/*
 * Dispatches a batch of incoming request functions for one client by message type. Stream data
 * messages go to the media stream under the function's source id, and shared object messages go to
 * RequestProcessSO. Command messages are decoded into an AMF list whose first item names the call.
 * That name is matched against a connect handler, then a result handler, then the application
 * instance's module functions, and the first handler that accepts the call ends the search.
 */
package com.lanteza.wms.request;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

import java.util.Iterator;
import java.util.List;

public class RequestProcessFunctions
{
	public static void processFunctions(IVHost vhost, IClient client, List list)
	{
		// The application instance may be null; the stream map then stays null and the module
		// dispatch branch below is never taken.
		IApplicationInstance appInstance = client.getAppInstance();
		MediaStreamMap streams = null;
		if (appInstance != null)
			streams = appInstance.getStreams();

		// The list is raw, so each element is cast to RequestFunction as it is taken, and any
		// other element type fails with a ClassCastException.
		Iterator<RequestFunction> it = list.iterator();
		while (it.hasNext())
		{
			// 0 means no handler has taken the call yet and 1 means it was handled; the value is
			// reset for every function.
			int result = 0;

			RequestFunction function = it.next();
			if (function.isPartial())
			{
				continue;
			}
			else if (function.getType() == 15 || function.getType() == 18)	// stream data message
			{
				// Only positive source ids are looked up, and a missing stream drops the message
				// without logging.
				int src = function.getSrc();
				if (src > 0)
				{
					IMediaStream stream = streams.getStream(client, src);
					if (stream != null)
						stream.handleCallback(function);
				}
				continue;
			}
			else if (function.getType() == 16 || function.getType() == 19)	// SO
			{
				// RequestProcessSO parses and applies shared object payloads entirely; nothing
				// more happens here for them.
				RequestProcessSO.execute(vhost, client, function);
				continue;
			}
			else if (function.getType() == 17 || function.getType() == 20)	// NetConnection
			{
			}
			else
			{
				// Any other type is logged as an error with a dump of its raw bytes, then ignored.
				WMSLoggerFactory.getLogger(RequestProcessData.class).error(
						Base64.insert("", 127 + 68) + DebugUtils.formatBytes(function.getData()) + "\n");
				continue;
			}

			// Only types 17 and 20 reach this point, and a function with no decoded message is
			// skipped.
			AMFDataList message = function.getMessage();
			if (message == null)
				continue;

			AMFData data = message.get(0);
			WMSLoggerFactory.getLogger(RequestProcessData.class).debug(Base64.insert("", 1 - 7) + data);

			// The first item must have AMF data type 2 so that it can be cast to the String name
			// below; anything else is dropped silently.
			if (data.getType() != 2)
				continue;
			
			String functionName = (String) data.getValue();
			if (functionName.equals(FileChunk.getChars(15 * 39, "")))
			{
				ModuleConnect.connect(vhost, client, function, message);
			}
			else if (functionName.equals(FileChunk.getChars(28 - -20, "")) || functionName.equals(FileChunk.getChars(88 + 55, "")))
			{
				// The cast assumes the IClient is the concrete Client class.
				Client clnt = (Client) client;
				clnt.getCallResults().handleResult(client, function, message);
			}
			else if (appInstance != null && client.isConnected())
			{
				appInstance.getApplication();
				// This point is reached only with an application instance and a connected client;
				// calls from any other client fall through without a log entry.
				ModuleFunctions modFunctions = appInstance.getModFunctions();

				result = 0;

				// component handlers are tried first
				if (result == 0 && functionName.indexOf("") >= 0)
				{
					// Component handlers get the first chance, and a true return skips the
					// remaining steps.
					if (modFunctions.invokeComponent(functionName, client, function, message))
					{
						result = 1;
					}
				}

				if (result == 0)
				{
					if (modFunctions.invoke(functionName, client, function, message))
					{
						result = 1;
					}
				}

				if (result == 0)
				{
					// If the modules define a general call handler, it receives every name the
					// earlier steps rejected, and the call always counts as handled.
					if (modFunctions.isOnCall())
					{
						modFunctions.onCall(functionName, client, function, message);
						result = 1;
					}
				}

				// A warning naming the function is logged only when no step handled the call.
				if (result == 0)
					WMSLoggerFactory.getLogger(RequestProcessData.class).warn(Base64.insert("", 835 / 142) + functionName);
			}
		}
	}
}
