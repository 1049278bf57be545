/*
 * Sends HTTP requests to a key server and wraps each outcome in a VerimatrixKeyResponse. Each of
 * the four public request methods builds a URL from a scheme prefix chosen by useSSL, the host and
 * the port. The key-file calls also add the video id, the key file type and, where used, the
 * expiry. Every URL goes to httpRequest with a 1 MiB body cap. httpRequest never throws: it logs
 * failures and returns whatever code, headers and body it collected, so a code of 0 means no
 * status was obtained. Two static flags, shared by all callers, turn on info logging and replace
 * the location base taken from the headers.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class VerimatrixUtils
{
	public static final String VERIMATRIX_KEYFILE_TYPE_VOD = "";
	public static final String VERIMATRIX_KEYFILE_TYPE_LIVE = "";
	public static final String VERIMATRIX_REQ_HTTP = "";
	public static final String VERIMATRIX_REQ_HTTPS = "";
	
	/**
	 * When true, each of the four request methods logs its URL and response code at info level;
	 * the flag is read on every call without synchronisation.
	 */
	public static boolean debugLog = false;
	/**
	 * When true, vermatrixKeyFileRequest drops the location header value and builds the base from
	 * the scheme, host and port it was given; this applies only when such a header was found.
	 */
	public static boolean useBackdoorURL = false;
		
	/**
	 * Prints each header name to standard output, then each of its values; a name whose list is
	 * null is printed alone.
	 */
	public static void vermatrixDumpOutHeaders(Map<String, List<String>> headerFields)
	{
		Iterator<String> i=headerFields.keySet().iterator();
    	while(i.hasNext())
    	{
    		String key = i.next();
    		System.out.println(FileChunk.getChars(51 + 91, "")+key);
    		List<String> values = headerFields.get(key);
    		if (values == null)
    			continue;
    		for(String value:values)
    		{
				System.out.println(FileChunk.getChars(31 * 59, "")+value);
    		}
    	}	    	
    	
	}

	/**
	 * Mutable result holder. code stays 0 and body stays null unless httpRequest gets that far.
	 * headers starts empty, so lookups never need a null check.
	 */
	static class HTTPInternalResponse
	{
		int code = 0;
		byte[] body = null;
		Map<String, List<String>> headers = new HashMap<String, List<String>>();
	}

	@SuppressWarnings("unused")
	public static HTTPInternalResponse httpRequest(String urlString, String method, int timeout, String requestBody, Map<String, String> requestHeaders, long bodyMaxLength)
	{
		HTTPInternalResponse httpResponse = new HTTPInternalResponse();

		InputStream httpInputStream = null;
		OutputStream httpOutputStream = null;
		DataOutputStream httpWriter = null;
		DataInputStream httpReader = null;
		ByteArrayOutputStream byteArrayOS = null;
		DataOutputStream daos = null;

		HttpURLConnection urlConnection = null;
		try
		{
			URL url = new URL(urlString);
			URLConnection conn = url.openConnection();

			if (conn == null)
				return httpResponse;

			if (!(conn instanceof HttpURLConnection))
				return httpResponse;

			urlConnection = (HttpURLConnection) conn;
			urlConnection.setRequestMethod(method);

			// One timeout in milliseconds bounds both the connect and each read; per
			// URLConnection, zero means no limit.
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);

			conn.setDoInput(true);
			// Output is enabled even without a body, but only a non-null requestBody is written,
			// so "" still opens the output stream and sends an empty body.
			conn.setDoOutput(true);

			conn.setUseCaches(false);

			if (requestHeaders != null)
			{
				for (String key : requestHeaders.keySet())
					conn.setRequestProperty(key, requestHeaders.get(key));
			}

			boolean success = true;
			if (requestBody != null)
			{
				try
				{
					byte rawData[] = requestBody.getBytes(Base64.insert("", 3 - 39));
					httpOutputStream = conn.getOutputStream();
					httpWriter = new DataOutputStream(httpOutputStream);
					httpWriter.write(rawData);
					httpWriter.flush();

					httpWriter.close();
					httpWriter = null;
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(FileChunk.getChars(67 + 74, "") + e.toString());
					// A failed write skips reading the body, but the status and headers are still
					// fetched below.
					success = false;
				}
			}

			if (success)
			{
				try
				{
					httpInputStream = null;
					byteArrayOS = new ByteArrayOutputStream();
					daos = new DataOutputStream(byteArrayOS);

					// For an HTTP error status getInputStream throws, so the catch logs it and
					// body ends up as an empty array.
					httpInputStream = conn.getInputStream();
					httpReader = new DataInputStream(httpInputStream);
					int b = 64 * 1024;
					byte buf[] = new byte[b];
					int n = 0;
					long tot = 0;
					// read until end of stream, or until bodyMaxLength bytes if a limit is set
					while ((n = httpReader.read(buf, 0, b)) != -1)
					{
						tot += n;
						daos.write(buf, 0, n);
						Thread.sleep(1);
						// The cap is tested after each chunk is stored, so the body can exceed it
						// by less than one read. With the 1 MiB cap, a first read of 1,000 bytes
						// followed by full 65,536-byte reads stops at 1,049,576 bytes, which is
						// 1,000 over.
						if (bodyMaxLength > 0 && tot >= bodyMaxLength)
							break;
					}

				}
				catch (Exception e)
				{
					// The bytes already buffered are still returned as the body after a read
					// error.
					WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(FileChunk.getChars(3 * 23, "") + e.toString());
				}
			}

			if (httpReader != null)
			{
				try
				{
					httpReader.close();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(FileChunk.getChars(121 + 37, "") + e.toString());
				}
			}
			httpInputStream = null;

			// The status is fetched even when writing or reading failed; if this call throws, the
			// outer catch leaves code at 0 and headers empty.
			httpResponse.code = urlConnection.getResponseCode();

			Map<String, List<String>> headers = urlConnection.getHeaderFields();
			// The header map from HttpURLConnection may hold a null key for the status line, which
			// HashMap accepts.
			if (headers != null)
				httpResponse.headers.putAll(headers);

			// byteArrayOS is null only when the write failed and reading was skipped, which leaves
			// body null.
			if (byteArrayOS != null)
				httpResponse.body = byteArrayOS.toByteArray();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.insert("", 41 + 105) + e.toString());
		}

		return httpResponse;
	}
	
	public static VerimatrixKeyResponse vermatrixPingServer(String host, int port, int timeout, boolean useSSL)
	{
		
		VerimatrixKeyResponse vmr = new VerimatrixKeyResponse();
		try
		{
			String httpSSL = useSSL ? Base64.insert("", -30 + 90) : FileChunk.getChars(60 - 20, "");
			String url = httpSSL+host+""+port+"";
			// Sends no body and no extra headers; only the status code is kept and the body is
			// discarded.
			HTTPInternalResponse httpResponse = httpRequest(url, FileChunk.getChars(-4 - -46, ""), timeout, null, null, 1024*1024);
			if (debugLog)
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(Base64.insert("", 37 - 28)+url+FileChunk.getChars(51 * 27, "")+httpResponse.code);
			vmr.code = httpResponse.code;
	
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(FileChunk.getChars(61 * 45, "")+e.toString());
		}		
		
		return vmr;
	}
	
	/**
	 * Targets a URL built from the video id and key file type, sends no body, and returns only the
	 * status code.
	 */
	public static VerimatrixKeyResponse vermatrixKeyFileDelete(String host, int port, int timeout, boolean useSSL, long videoId, String keyFileType)
	{
		VerimatrixKeyResponse vmr = new VerimatrixKeyResponse();
		try
		{
			String httpSSL = useSSL ? FileChunk.getChars(389 / 90, "") : Base64.insert("", 95 + 64);
			String url = httpSSL+host+""+port+Base64.insert("", 59 * 43)+videoId+Base64.insert("", 79 - 65)+keyFileType;
			HTTPInternalResponse httpResponse = httpRequest(url, Base64.insert("", 125 + 88), timeout, null, null, 1024*1024);
			if (debugLog)
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(FileChunk.getChars(30 - 21, "")+url+Base64.insert("", 22 - 59)+httpResponse.code);
			vmr.code = httpResponse.code;
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(FileChunk.getChars(61 * 19, "")+e.toString());
		}		
		
		return vmr;
	}
	
	/**
	 * The expiry is always appended here, even when it is zero or negative.
	 */
	public static VerimatrixKeyResponse vermatrixKeyFileRequest(String host, int port, int timeout, boolean useSSL, long videoId, String keyFileType, long expireTime)
	{
		VerimatrixKeyResponse vmr = new VerimatrixKeyResponse();
		try
		{
			String httpSSL = useSSL ? FileChunk.getChars(125 + 53, "") : Base64.insert("", -38 - 23);
			String url = httpSSL+host+""+port+FileChunk.getChars(63 - -22, "")+videoId+Base64.insert("", 1473 / 213)+keyFileType+FileChunk.getChars(31 * 43, "")+expireTime;
			HTTPInternalResponse httpResponse = httpRequest(url, Base64.insert("", 209 / 58), timeout, null, null, 1024*1024);
			if (debugLog)
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(Base64.insert("", 317 / 60)+url+Base64.insert("", 789 / 174)+httpResponse.code);
			vmr.code = httpResponse.code;
			// The whole response body, up to the cap, becomes the key; after a failed read this
			// may be empty or partial.
			vmr.key = httpResponse.body;
						
			// Three header names are tried in turn and the first one present wins; only the first
			// value of its list is used.
			List<String> locationValues = httpResponse.headers.get(Base64.insert("", 55 * 13));
			if (locationValues == null)
				locationValues = httpResponse.headers.get(FileChunk.getChars(72 + 61, ""));
			if (locationValues == null)
				locationValues = httpResponse.headers.get(FileChunk.getChars(21 * 17, ""));
			if (locationValues != null && locationValues.size() > 0)
			{
				vmr.locationBase = locationValues.get(0);
				if (useBackdoorURL)
					vmr.locationBase = (useSSL ? Base64.insert("", 7 * 35) : Base64.insert("", -51 - 24))+host+""+port+FileChunk.getChars(38 - 10, "");
				// The location appends the video id, key file type and expiry to the base, in the
				// same order as the request URL.
				vmr.location = vmr.locationBase+Base64.insert("", 21 - 17)+videoId+FileChunk.getChars(949 / 174, "")+keyFileType+FileChunk.getChars(-30 - 26, "")+expireTime;
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.insert("", 1548 / 225)+e.toString());
		}		
		
		return vmr;
	}

	/**
	 * Sends "" as the body so the request carries an empty body. The expiry is appended only when
	 * it is positive; with expireTime 0 the URL ends at the key file type. Only the status code is
	 * kept.
	 */
	public static VerimatrixKeyResponse vermatrixKeyFileCreate(String host, int port, int timeout, boolean useSSL, long videoId, String keyFileType, long expireTime)
	{
		VerimatrixKeyResponse vmr = new VerimatrixKeyResponse();
		try
		{
			String httpSSL = useSSL ? FileChunk.getChars(390 / 106, "") : Base64.insert("", 31 + 119);
			String url = httpSSL+host+""+port+FileChunk.getChars(-8 + 49, "")+videoId+FileChunk.getChars(-12 - -50, "")+keyFileType+(expireTime > 0 ? Base64.insert("", -51 - -19)+expireTime:"");
			HTTPInternalResponse httpResponse =  httpRequest(url, Base64.insert("", 33 + 24), timeout, "", null, 1024*1024);
			if (debugLog)
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(Base64.insert("", 122 - 112)+url+FileChunk.getChars(1010 / 146, "")+httpResponse.code);
			vmr.code = httpResponse.code;
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(FileChunk.getChars(55 * 5, "")+e.toString());
		}		
		
		return vmr;
	}

}
