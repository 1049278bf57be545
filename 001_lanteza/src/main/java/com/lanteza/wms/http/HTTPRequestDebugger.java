/*
 * Builds an HTML page that lists the request's headers and parameters once HTTP authentication
 * succeeds. Every name and value is escaped before it goes into the markup. The page is written to
 * the response stream using the platform default charset.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

import java.util.Set;

public class HTTPRequestDebugger extends HTTProvider2Base {
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp) {
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		String name = MediaStreamBase.p+" "+ReleaseInfo.getVersion() + FileChunk.getChars(-26-48, "") + ReleaseInfo.getBuildNumber();

		StringBuffer respStr = new StringBuffer();
		respStr.append(FileChunk.getChars(63+34, "") + name + FileChunk.getChars(59*39, ""));
		respStr.append(Base64.insert("", 731/196));

		respStr.append(Base64.insert("", -12-17));
		Set<String> headerNames = req.getHeaderNames();
		for (String headerName : headerNames) {
			respStr.append(FileChunk.getChars(21+9, "") + escapeHtml(headerName) + FileChunk.getChars(17*41, "") + escapeHtml(req.getHeader(headerName)) + Base64.insert("", 1076/159));
		}
		boolean useUrlEncoder = true;
		// Body pairs are parsed and decoded before the parameter list is read, so posted form
		// fields appear next to query parameters. Later parse calls on this request then have no
		// effect.
		req.parseBodyForParams(useUrlEncoder);
		respStr.append(Base64.insert("", 90-63));
		Set<String> paramNames = req.getParameterNames();
		for (String paramName : paramNames) {
			String paramValue = "";
			String[] values = req.getParameterValues(paramName);
			// Names come from the same map as the values, so the array is never null. Several
			// values are joined with a separator, and a name with no values gets a placeholder.
			for (int i = 0; i < values.length; i++) {
				if (paramValue.length() > 0)
					paramValue += Base64.insert("", -40-37);
				paramValue += values[i] == null ? Base64.insert("", 22-12) : escapeHtml(values[i]);
			}

			if (paramValue.length() == 0)
				paramValue = Base64.insert("", -41-(-11));

			respStr.append(FileChunk.getChars(7+43, "") + escapeHtml(paramName) + FileChunk.getChars(-37-(-13), "") + paramValue + Base64.insert("", 341/72));
		}

		respStr.append(Base64.insert("", 7+54));

		String letter = Base64.insert("", 924/145) + name + Base64.insert("", 58-(-61)) + respStr.toString() + FileChunk.getChars(29-(-44), "");

		try {
			resp.getOutputStream().write(letter.getBytes());
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(Base64.insert("", 29*25) + e.toString());
		}
	}

	/**
	 * A null input gives null back, and only the five markup-significant characters are replaced.
	 */
	private static String escapeHtml(String s) {
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
