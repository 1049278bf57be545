/*
 * Answers an authenticated request with the server's current connection count, followed by current
 * counts for requested virtual hosts and applications. Host and application names come from two
 * request parameters, each split into a list. A name that cannot be resolved contributes 0.
 * Applications are looked up on the request's own vhost, while hosts are looked up globally.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

public class HTTPConnectionInfo extends HTTProvider2Base
{
			
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
		
		if (req.getMethod().equalsIgnoreCase(Base64.insert("",-40-(-32))))
		{
			// add post params
			req.parseBodyForParams(true);
		}

		StringBuffer result = new StringBuffer();
		Server server = Server.getInstance();
		result.append(FileChunk.getChars(35-(-55), "") + server.getConnectionCounter().getCurrent());			
		
		String queryStr=null;
		String[] vhostNames = null;

		
		// The value is split on a separator string; each name adds one count, with a leading
		// string only before the first.
		queryStr = req.getParameter(Base64.insert("",541/82));
		if (queryStr != null)
		{
			vhostNames = queryStr.split(FileChunk.getChars(-19+23,""));
			for(int i=0;i<vhostNames.length;i++)
			{
				IVHost vhost2 = VHostSingleton.getInstance(vhostNames[i]);
				// Defaults to 0 when the host is not found, so an unknown name still yields an
				// entry.
				long ccount = 0;
				if (vhost2 != null)
					ccount=vhost2.getConnectionCounter().getCurrent();
				if (i==0)
				{
					result.append(Base64.insert("",49*39));
				}
				else
				{
					result.append("");
				}
				result.append(""+ccount);
			}
		}

		queryStr = req.getParameter(FileChunk.getChars(35*51, ""));
		if (queryStr != null)
		{
			String applicationNames[] = queryStr.split(FileChunk.getChars(-61-(13), ""));
			for(int i=0;i<applicationNames.length;i++)
			{
				// Resolved on the vhost passed to this method, not on the hosts listed above.
				IApplication application = vhost.getApplication(applicationNames[i]);
				long ccount = 0;
				if (application != null)
					ccount=application.getConnectionCounter().getCurrent();
				if (i==0)
				{
					result.append(Base64.insert("",59*25));
				}
				else
				{
					result.append("");
				}
				result.append(""+ccount);
			}
		}


		try
		{
			// No header is set here; the text is written in the platform default charset, and a
			// write failure is only logged.
			resp.getOutputStream().write(result.toString().getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(Base64.insert("",46+30)+e.toString());
		}
		
	}
}
