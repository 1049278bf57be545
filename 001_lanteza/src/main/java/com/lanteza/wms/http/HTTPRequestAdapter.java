/*
 * Sends one incoming request to the HTTP providers registered on its host port. A single request
 * and response wrapper is built and shared by every provider that is tried. The first provider
 * that accepts the request handles it.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.HostPort;

import java.util.Iterator;
import java.util.List;

public class HTTPRequestAdapter {

	public static void service(RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage) {
		HostPort hostPort = requestMessage.getHostPort();

		List<IHTTPProvider> httpProviderList = hostPort == null ? null : hostPort.getHttpProviders();

		if (httpProviderList == null)
			return;

		IHTTPRequest request = new HTTPRequest(requestMessage);
		IHTTPResponse response = new HTTPResponse(responseMessage);
		String method = requestMessage.getPath();

		Iterator<IHTTPProvider> providerIter = httpProviderList.iterator();

		// A provider that does not implement IHTTPProvider2 accepts every path. If a provider
		// throws, the error is logged and the next provider gets the same response object, even if
		// output was already written to it.
		while (providerIter.hasNext()) {
			try {
				IHTTPProvider httpProvider = providerIter.next();
				if (httpProvider == null)
					continue;

				if (httpProvider instanceof IHTTPProvider2) {
					if (!((IHTTPProvider2) httpProvider).canHandle(method))
						continue;
				}

				httpProvider.onHTTPRequest(requestMessage.getVHost(), request, response);
				break;
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(HTTPRequestAdapter.class).error(FileChunk.getChars(612/162, "") + e.toString());
				e.printStackTrace();
			}
		}
	}
}
