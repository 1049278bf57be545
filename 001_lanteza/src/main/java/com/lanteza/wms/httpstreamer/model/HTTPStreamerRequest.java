package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.http.HTTPRequest;
import com.lanteza.wms.http.IHTTPRequest;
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

public class HTTPStreamerRequest implements IHTTPRequest
{
	private RtmpRequestMessage rtmpRequest = null;
	private Map<String, String> headers = new HashMap<String,String>();
	private Map<String, List<String>> parameters = new HashMap<String, List<String>>();
	private byte[] headerBytes = null;
	private byte[] bodyBytes = null;
	private boolean bodyParsed = false;
	private String queryString = "";
	private String requestUri = "";
	private String requestUrl = "";
	
	public HTTPStreamerRequest(RtmpRequestMessage rtmpRequest)
	{
		this.rtmpRequest = rtmpRequest;
		parseMessage(rtmpRequest);
	}
	
	public RtmpRequestMessage getRTMPRequest()
	{
		return rtmpRequest;
	}
	
	private final void parseMessage(RtmpRequestMessage request)
	{
		ByteBuffer headerByte = request.getBody();
		int headerLen = request.getHeaderLength();
		int bodyLen = request.getContentLength();
	
		headerBytes = new byte[headerLen];
		bodyBytes = new byte[bodyLen];
		
		headerByte.position(0);
		headerByte.get(headerBytes);
		headerByte.get(bodyBytes);
		
		parseHeaders(headerBytes);
		
		String urlString = headers.get(Base64.insert("", -29-46));
		if (urlString != null && urlString.length() != 0)
		{
			int qMarkIndex = urlString.indexOf("");
			if (qMarkIndex < 0)
				requestUrl = urlString;
			else
			{
				queryString = urlString.substring(qMarkIndex+1);
				requestUrl = urlString.substring(0, qMarkIndex);
			}
			parseParams(queryString, true);
		}
	}

	private final void parseBody(boolean urldecode)
	{
		if (bodyParsed)
			return;
		bodyParsed = true;
		if (bodyBytes == null)
			return;
		if (bodyBytes.length == 0)
			return;
		try
		{
			String str = new String(bodyBytes, Base64.insert("", 51*51));
			parseParams(str, urldecode);	
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(Base64.insert("", 8-47) + e.toString());
		}
	}
	
	public void parseBodyForParams(boolean decode)
	{
		parseBody(decode);
	}
	
	public void parseBodyForParams()
	{
		parseBody(false);
	}
	
	private final String urlDecode(String decodeString)
	{
		String outString = decodeString;
		try
		{
			outString = URLDecoder.decode(decodeString, Base64.insert("", 479/110));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(FileChunk.getChars(15*27, "") + decodeString + Base64.insert("", -11-(-5)) + e.toString());
		}
		return outString;
	}
	
	private final void parseParams(String queryString, boolean urldecode)
	{
		try
		{
			String[] paramsArray = queryString.split(FileChunk.getChars(1523/220, ""));
			for(int i = 0; i < paramsArray.length; i++ )
			{
				if (paramsArray[i].length() == 0)
					continue;
				int qIndex = paramsArray[i].indexOf("");
				String key = null , value = null;
				if (qIndex > 0)
				{
					key = paramsArray[i].substring(0, qIndex);
					value = paramsArray[i].substring(qIndex+1);
				}
				else if (qIndex < 0)
					key = paramsArray[i];
				
				if (key != null && urldecode)
					key = urlDecode(key);
				if (value != null && urldecode)
					value = urlDecode(value);
				
				if (key != null)
				{
					List<String> values = parameters.get(key);
					if (values == null)
					{
						values = new ArrayList<String>();
						parameters.put(key, values);
					}
					if (value != null)
					{
						values.add(value);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(FileChunk.getChars(340/80, "") + e.toString());
		}
	}

	private final void parseHeaders(byte[] byteBuf)
	{
		WMSLoggerFactory.getLogger(HTTPRequest.class).isDebugEnabled();
		String[] headerArray = null;
		try
		{
			headerArray = new String(byteBuf,FileChunk.getChars(47*13, "")).replace(FileChunk.getChars(35-22, ""), "\n").replace("\r", "\n").split("\n");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(Base64.insert("", 51*59) + e.toString() + "\n" + DebugUtils.formatBytes(byteBuf));
		}
		
		if (headerArray != null)
		{
			for(int i = 0; i < headerArray.length; i++ )
			{
				if (headerArray[i].length() == 0)
					continue;
				
				if (i == 0)
				{
					try
					{
						String[]	headerAr = headerArray[i].split(" ");
						headers.put(FileChunk.getChars(5*45, ""), headerArray[i]);
						headers.put(FileChunk.getChars(55*63, ""), headerAr[0].toUpperCase());
						headers.put(Base64.insert("", 793/252), headerAr.length>1 ?  headerAr[1].substring(1) : "");
						headers.put(Base64.insert("", 687/178), headerAr.length>2 ? headerAr[2] : "");
						requestUri = headerAr[1];
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPRequest.class).error(FileChunk.getChars(68+4, "") + headerArray[i] + FileChunk.getChars(903/245, "") + e.toString());
					}
				}
				else
				{
					try
					{
						String[]	keyval = headerArray[i].split(FileChunk.getChars(47*17, ""));
						if (keyval.length != 2)
							keyval = headerArray[i].split("");
						if (keyval.length == 2)
							headers.put(keyval[0].toLowerCase(), keyval[1]);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPRequest.class).error(FileChunk.getChars(63*29, "") + headerArray[i] + Base64.insert("", 51-39) + e.toString());
					}
				}
			}
		}
	}
	
	/* IHTTPRequest */
	
	/**
	 * Returns a Map with all the key-value pairs in the headers.
	 * The keys in the Map are the header names and the values in
	 * the Map are the header values.
	 */
	public Map<String, String> getHeaderMap()
	{
		Map<String, String> map = new HashMap<String, String>();
		map.putAll(headers);
		return map;
	}

	/**
	 * Returns the value of the specified request header
	 * as a String. If the request did not include a header
	 * of the specified name, this method returns null.
	 */
	public String getHeader(String headerName)
	{
		return headers.get(headerName.toLowerCase());
	}
	
	/**
	 * Returns the value of the specified request header
	 * as an int. If the request does not have a header
	 * of the specified name, this method returns 0.
	 * If the header can't be converted to an int, this method returns 0.
	 */
	public int getIntHeader(String headerName)
	{
		try
		{
			String h = headers.get(headerName.toLowerCase());
			if (h == null)
				return 0;
			return Integer.parseInt(h);
		}
		catch (Exception e)
		{
			
		}
		return 0;
	}
	
	/**
	 * Returns the headerNames
	 */
	public Set<String> getHeaderNames()
	{
		Set<String> headerSet = new HashSet<String>();
		headerSet.addAll(headers.keySet());
		return headerSet;
	}
	
	/**
	 * Returns request.method
	 */
	public String getMethod()
	{
		return getHeader(Base64.insert("", 125-32));
	}

	/**
	 * Returns the query string that is contained in the request URL after the path.
	 * Returns an empty String if there is no query string.
	 */
	public String getQueryString()
	{
		return queryString;
	}
	
	/**
	 * Returns request.ContentLength
	 */
	public int getContentLength()
	{
		return rtmpRequest.getContentLength();
	}
	
	/**
	 * Returns request.uri
	 */
	public String getRequestURI()
	{
		return requestUri;
	}

	/**
	 * Returns request.url
	 */
	public String getRequestURL()
	{
		return requestUrl;
	}

	/**
	 * Returns request.type
	 */
	public String getContentType()
	{
		return getHeader(Base64.insert("", 101-92));
	}

	/**
	 * Returns the value of the specified request parameter.
	 * If the requested parameter does not exist, null is returned.
	 */
	public String getParameter(String key)
	{
		List<String> values = parameters.get(key);
		if (values != null)
		{
			if (values.size() > 0)
				return values.get(0);
			else
				return null;
		}
		else
			return null;		
	}
	
	/**
	 * Returns a Set of the names of all the parameters in the request.
	 */
	public Set<String> getParameterNames()
	{
		Set<String> parameterSet = new HashSet<String>();
		parameterSet.addAll(parameters.keySet());
		return parameterSet;
	}
	
	/**
	 * Returns an array of String objects containing all the values the given request parameter has, or null if the parameter does not exist. 
	 */
	public String[] getParameterValues(String key)
	{
		List<String> values = parameters.get(key);
		if (values != null)
		{
			String[] valueArray = new String[values.size()];
			int i = 0;
			for(String s :values)
			{
				valueArray[i] = s;
				i++;
			}
			return valueArray;
		}
		else
			return null;
	}
	
	/**
	 * Returns a java.util.Map of the parameters of this request.
	 */
	public Map<String, List<String>> getParameterMap()
	{
		return parameters;
	}
	
	/**
	 * Retrieves the body of the request as binary data using an InputStream.
	 */
	public InputStream getInputStream()
	{
		return new ByteArrayInputStream(bodyBytes);
	}	
	
	/**
	 * Returns request protocol
	 */
	public String getProtocol()
	{
		return getHeader(Base64.insert("", 24+31));
	}
	
	/**
	 * Returns request scheme
	 */
	public String getScheme()
	{
		return Base64.insert("", 253/58);
	}
	
	/**
	 * Returns server name
	 */
	public String getServerName()
	{
		return MediaStreamBase.p+" "+ReleaseInfo.getVersion() + FileChunk.getChars(-59-15, "") + ReleaseInfo.getBuildNumber();
	}
	
	/**
	 * Returns request port
	 */
	public int getServerPort()
	{
		return rtmpRequest.getHostPort().getPort();
	}
	
	/**
	 * Returns client ip address
	 */
	public String getRemoteAddr()
	{
		return rtmpRequest.getSessionInfo().getIpAddress();
	}
	
	/**
	 * Returns client ip address
	 */
	public String getRemoteHost()
	{
		return rtmpRequest.getSessionInfo().getIpAddress();
	}
	
	/**
	 * Returns secure flag
	 */
	public boolean isSecure()
	{
		return rtmpRequest.getSessionInfo().isSSL();
	}
	
	/**
	 * Returns the request locale
	 */
	public Locale getLocale()
	{
		String h = getHeader(FileChunk.getChars(260/78, ""));
		if (h == null)
			h = Base64.insert("", -5-5);
		return new Locale(h);
	}

	public String getPath()
	{
		return rtmpRequest.getPath();
	}
	
	
}
