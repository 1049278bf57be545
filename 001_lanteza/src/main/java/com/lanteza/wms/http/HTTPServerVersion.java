/*
 * Replies to an authenticated HTTP request with a short body that embeds the same product, version
 * and build string twice between fixed fragments.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

public class HTTPServerVersion extends HTTProvider2Base
{

	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		if (!doHTTPAuthentication(vhost,req,resp))
			return;

		String info = MediaStreamBase.productName + " " + ReleaseInfo.getVersion() + FileChunk.getChars(988 / 205, "") + ReleaseInfo.getBuildNumber();
		
		String respDataBody = FileChunk.getChars(37 + 75, "") + info + FileChunk.getChars(61 - 16, "") + info + Base64.insert("", -27 - 62);
		try
		{
			// A failed write is logged, and nothing more is sent.
			resp.getOutputStream().write(respDataBody.getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(FileChunk.getChars(75 + 106, "") + e.toString());
		}
	}
}
