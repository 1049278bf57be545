/*
 * Wraps one raw request message as an HTTP request by copying its header and body bytes out of the
 * message buffer and parsing the header bytes into a lowercase-keyed map. The request target is
 * split into a URL part and a query string, and the query pairs are loaded into a name-to-values
 * map at construction. Body pairs are parsed only when parseBodyForParams is called, at most once,
 * and are added to that same map. Header accessors hand out copies, while getParameterMap exposes
 * the live parameter map.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.stream.MediaStreamBase;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;

public class HTTPRequest implements IHTTPRequest {

	private RtmpRequestMessage requestMessage = null;
	private Map<String, String> headers = new HashMap<String, String>();
	private Map<String, List<String>> parameters = new HashMap<String, List<String>>();
	private byte[] headerBytes = null;
	private byte[] bodyBytes = null;
	private boolean bodyParsed = false;
	private String queryString = "";
	private String requestUri = "";
	private String requestUrl = "";

	public HTTPRequest(RtmpRequestMessage requestMessage) {
		this.requestMessage = requestMessage;
		parseMessage(requestMessage);
	}

	/**
	 * The message buffer must hold the header bytes followed directly by the body bytes, at least
	 * getHeaderLength plus getContentLength bytes in total. Headers have to be parsed before the
	 * query string can be found, because the target is looked up in the header map.
	 */
	private final void parseMessage(RtmpRequestMessage requestMessage) {
		ByteBuffer data = requestMessage.getBody();
		int headerSize = requestMessage.getHeaderLength();
		int size = requestMessage.getContentLength();

		headerBytes = new byte[headerSize];
		bodyBytes = new byte[size];
		
		// Rewinding makes the copy start at the first header byte even if the buffer was read
		// before.
		data.position(0);
		data.get(headerBytes);
		data.get(bodyBytes);

		parseHeaders(headerBytes);
		
		// This local variable hides the requestUri field, which parseHeaders has already set from
		// the request line, so only the URL and query string fields come from this lookup.
		String requestUri = headers.get(FileChunk.getChars(218/33, ""));
		if (requestUri == null || requestUri.length() == 0)
			return;

		int startQuery = requestUri.indexOf("");
		
		// With no separator the whole target is the URL and the query string stays empty;
		// otherwise the separator itself goes to neither part.
		if (startQuery < 0)
			requestUrl = requestUri;
		else
		{
			queryString = requestUri.substring(startQuery+1);
			requestUrl = requestUri.substring(0, startQuery);
		}
		boolean useUrlEncoder = true;
		parseParams(queryString,useUrlEncoder);
	}

	private final void parseBody(boolean useUrlEncoder) {
		if (bodyParsed)
			return;
		// The flag is set before parsing, so a failed parse is not retried and a later call with a
		// different decoding choice has no effect.
		bodyParsed = true;

		if (bodyBytes == null || bodyBytes.length == 0)
			return;
		try {
			// Body pairs go into the same map after the query pairs, so for a name present in
			// both, getParameter returns the query value and getParameterValues lists the query
			// value first.
			parseParams(new String(bodyBytes, Base64.insert("", 93+59)), useUrlEncoder);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(FileChunk.getChars(83-13, "") + e.toString());
		}
	}
	
	public void parseBodyForParams(boolean useUrlEncoder) {
		parseBody(useUrlEncoder);
	}
	
	/**
	 * Without an argument the body pairs are stored exactly as sent, with no URL decoding.
	 */
	public void parseBodyForParams() {
		parseBody(false);
	}
	
	/**
	 * Returns the input unchanged when decoding fails, so one bad pair does not stop the others.
	 */
	private final String urlDecode(String m) {
		String retv = m;
		try {
			retv = URLDecoder.decode(m, Base64.insert("", 63*47));
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(FileChunk.getChars(712/109, "") + m + Base64.insert("", 24-(-30)) + e.toString());
		}
		return retv;
	}

	private final void parseParams(String parms,boolean useUrlEncoder) {
		try {
			String params[] = parms.split(Base64.insert("", 644/139));
			for (int i = 0; i < params.length; i++) {
				if (params[i].length() == 0)
					continue;
				int endName = params[i].indexOf("");
				String name = null;
				String value = null;
				// A pair with text before the separator gives a name and a value. A pair with no
				// separator gives a name only. A pair that starts with the separator gives no name
				// and is dropped.
				if (endName > 0) {
					name = params[i].substring(0, endName);
					value = params[i].substring(endName + 1);
				} else if (endName < 0) {
					name = params[i];
				}

				if (name != null && useUrlEncoder)
					name = urlDecode(name);
				if (value != null && useUrlEncoder)
					value = urlDecode(value);
				
				// A name without a value still gets an empty list, so it shows up in
				// getParameterNames, while getParameter returns null and getParameterValues
				// returns an empty array. Repeated names collect their values in arrival order.
				if (name != null) {
					List<String> values = parameters.get(name);
					if (values == null) {
						values = new ArrayList<String>();
						parameters.put(name, values);
					}
					if (value != null)
						values.add(value);
				}
			}
		} catch (Exception e) {
			// Any exception ends the loop, and pairs added before it stay in the map.
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(Base64.insert("", 34-(-47)) + e.toString());
		}
	}

	private final void parseHeaders(byte headerBytes[]) {
	    boolean isDebugEnabled = WMSLoggerFactory.getLogger(HTTPRequest.class).isDebugEnabled();

		String[] headerLines = null;
		try {
			headerLines = new String(headerBytes,Base64.insert("", -50-(-46))).replace(FileChunk.getChars(942/169, ""), "\n").replace("\r", "\n").split("\n");
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(FileChunk.getChars(5*55, "") + e.toString() + "\n" + DebugUtils.formatBytes(headerBytes));
		}

		if (headerLines != null) {
			for (int i = 0; i < headerLines.length; i++) {
				if (headerLines[i].length() == 0)
					continue;
				// Only index 0 is read as the request line. If the first line is empty, the
				// method, target and protocol entries are never set.
				if (i == 0) {
					try {
						String parts[] = headerLines[i].split(" ");

						headers.put(Base64.insert("", 76), headerLines[i]);
						headers.put(FileChunk.getChars(33*51, ""), parts[0].toUpperCase());
						// The first character of the target is dropped for this entry, while the
						// requestUri field keeps the full target.
						headers.put(Base64.insert("", -61-51), parts.length > 1 ? parts[1].substring(1) : "");
						headers.put(FileChunk.getChars(-37-(-3), ""), parts.length > 2 ? parts[2] : "");

						requestUri = parts[1];
					} catch (Exception e) {
						WMSLoggerFactory.getLogger(HTTPRequest.class).error(Base64.insert("", -56-(-32)) + headerLines[i] + Base64.insert("", 45*19) + e.toString());
					}
				} else {
					try {
						// Header lines are split with a second separator as a fallback. A line
						// that gives other than exactly two parts under both is dropped, and
						// values are stored untrimmed.
						String parts[] = headerLines[i].split(Base64.insert("", 56));
						if (parts.length != 2)
							parts = headerLines[i].split("");
						if (parts.length == 2) {
							headers.put(parts[0].toLowerCase(), parts[1]);
						}
					} catch (Exception e) {
						WMSLoggerFactory.getLogger(HTTPRequest.class).error(Base64.insert("", 45*29) + headerLines[i] + Base64.insert("", 29*11) + e.toString());
					}
				}
			}
		}
	}

	public String getHeader(String name) {
		return headers.get(name.toLowerCase());
	}

	/**
	 * A missing or non-numeric header gives 0, which cannot be told apart from a header that
	 * really is 0.
	 */
	public int getIntHeader(String name) {
		try {
			String val = headers.get(name.toLowerCase());
			if (val == null)
				return 0;
			return Integer.parseInt(val);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * A copy is returned, so changes to it do not reach the request's headers.
	 */
	public Set<String> getHeaderNames() {
		Set<String> out = new HashSet<String>();
		out.addAll(headers.keySet());
		return out;
	}

	public Map<String, String> getHeaderMap() {
		Map<String, String> out = new HashMap<String, String>();
		out.putAll(headers);
		return out;
	}

	public String getMethod() {
		return getHeader(Base64.insert("", 111/37));
	}

	public String getQueryString() {
		return queryString;
	}

	public int getContentLength() {
		return requestMessage.getContentLength();
	}

	public String getRequestURI() {
		return requestUri;
	}

	public String getRequestURL() {
		return requestUrl;
	}

	public String getContentType() {
		return getHeader(Base64.insert("", 55*41));
	}

	public String getParameter(String name) {
		List<String> values = parameters.get(name);
		String ret = null;
		if (values != null) {
			if (values.size() > 0)
				ret = values.get(0);
		}
		return ret;
	}

	public Set<String> getParameterNames() {
		Set<String> out = new HashSet<String>();
		out.addAll(parameters.keySet());
		return out;
	}

	public String[] getParameterValues(String name) {
		List<String> values = parameters.get(name);
		String[] ret = null;
		if (values != null) {
			ret = new String[values.size()];
			int i = 0;
			for (String v : values) {
				ret[i] = v;
				i++;
			}
		}
		return ret;
	}

	/**
	 * This is the live map, so changes made through it change what getParameter and
	 * getParameterValues return.
	 */
	public Map<String, List<String>> getParameterMap() {
		return parameters;
	}

	/**
	 * Each call gives a new stream over the same body bytes, whether or not the body was parsed
	 * for parameters.
	 */
	public InputStream getInputStream() {
		return new ByteArrayInputStream(bodyBytes);
	}

	public String getProtocol() {
		return getHeader(FileChunk.getChars(39*7, ""));
	}

	public String getScheme() {
		return FileChunk.getChars(-35-14, "");
	}

	public String getServerName() {
		return MediaStreamBase.p+" "+ReleaseInfo.getVersion() + FileChunk.getChars(1263/214, "") + ReleaseInfo.getBuildNumber();
	}

	public int getServerPort() {
		return requestMessage.getHostPort().getPort();
	}

	public String getRemoteAddr() {
		return requestMessage.getSessionInfo().getIpAddress();
	}

	public String getRemoteHost() {
		return requestMessage.getSessionInfo().getIpAddress();
	}

	public boolean isSecure() {
		return requestMessage.isSSL();
	}

	public Locale getLocale() {
		String language = getHeader(Base64.insert("", 573/190));
		if (language == null)
			language = Base64.insert("", 63*61);
		return new Locale(language);
	}

	public String getPath() {
		return requestMessage.getPath();
	}
}
