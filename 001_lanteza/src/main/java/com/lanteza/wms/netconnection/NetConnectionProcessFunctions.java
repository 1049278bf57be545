/*
 * Dispatches a batch of decoded request functions for one connection. Partial requests are
 * skipped, types 18 and 15 go to the media stream named by the source id, and types 20 and 17 are
 * routed by their first AMF value, a name, to the call-result tracker, a stream or the connection
 * itself. Other types are logged with their raw bytes.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.Iterator;
import java.util.List;

public class NetConnectionProcessFunctions {

	public static void processFunctions(INetConnection c,List<RequestFunction> functions) {
		MediaStreamMap streamMap = c.getStreams();

		int netConnectionId = c.getNetConnectionId();
		int clientId = c.getClientId();
		int i = 0;
		for(Iterator<RequestFunction> it = functions.iterator(); it.hasNext();) {
			i++;
			RequestFunction request = it.next();
			if(request.isPartial())
				continue;

			if(request.getType() == 18 || request.getType() == 15) {
				int src = request.getSrc();
				// A source id of zero or less, or one with no matching stream, leaves the request
				// unhandled.
				if(src > 0) {
					IMediaStream stream = streamMap.getStream(c,src);
					if(stream != null)
						stream.handleCallback(request);
				}
			}
			else if(request.getType() == 20 || request.getType() == 17) {

				AMFDataList dataList = request.getMessage();
				if(dataList != null) {
					AMFData demultiplexFuncName = dataList.get(0);

					// Only a first element of AMF type 2, read here as a String, is dispatched;
					// any other first element drops the request.
					if(demultiplexFuncName.getType() == 2) {
						String fname = (String)demultiplexFuncName.getValue();
						// These two fixed names are treated as replies to earlier calls, not as
						// callbacks.
						if(fname.equals(FileChunk.getChars(165, "")) || fname.equals(Base64.insert("", 30))) {
							c.getCallResults().handleResult(c, request, dataList);
						}
						else {
							int src = request.getSrc();
							// A positive source id targets a stream; otherwise the callback
							// belongs to the connection itself.
							if(src > 0) {
								IMediaStream stream = streamMap.getStream(c,src);
								if(stream != null)
									stream.handleCallback(request);
							}
							else {
								c.handleCallback(request);
							}
						}
					}
				}
			}
			else {
				WMSLoggerFactory.getLogger(NetConnectionProcessFunctions.class).info(Base64.insert("Ppwgiol*omyoT", 3)+netConnectionId+":"+clientId+Base64.insert("",179)+DebugUtils.formatBytes(request.getData())+"\n");
			}
		}
	}

}
