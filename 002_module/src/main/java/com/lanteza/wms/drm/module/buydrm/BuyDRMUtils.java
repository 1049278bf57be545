/*
 * Talks to a remote key server over HTTP. keyRequestFast builds a text request body from the
 * merchant, device and optional credential values and sends it through httpRequest. It then cleans
 * the reply with fixXML and reads single values out of it with fastGetXMLValue. Transport,
 * empty-body, decoding and server-reported errors all end as a 500 code plus an error string.
 * pingServer reuses httpRequest and reports only the status code. The one piece of shared state is
 * the static debugLog flag.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BuyDRMUtils
{
	
	// buyDRM keyRequest method
	public static final String BUYDRM_KEYREQUEST_METHOD 			= "";
	
	public static final String BUYDRM_KEYREQUEST_SCHEMANAME 	= "";
	public static final String BUYDRM_KEYREQUEST_INTERFACE 		= "";
	public static final String BUYDRM_KEYREQUEST_APIVERSION 	= "";
	
	public static final String BUYDRM_KEYREQUEST_DRMTYPE 		= "";
	
	public static final String BUYDRM_KEYREQUEST_ENCODERVERSION = "";
	
	
	public static final String BUYDRM_RESPXML_ENCINFORESP_START = "";
	public static final String BUYDRM_RESPXML_ENCINFORESP_END 	= "";
	
	public static final String BUYDRM_RESPXML_PRHEADER_START 	= "";
	public static final String BUYDRM_RESPXML_PRHEADER_END 		= "";
		
	public static final String BUYDRM_XML_CDATA_START 			= "";
	public static final String BUYDRM_XML_CDATA_END 			= "";
	public static final String CR 								= "\n";

	/**
	 * When true, keyRequestFast and pingServer log the target URL and the reply code at info level
	 * after each request.
	 */
	public static boolean debugLog = false;
	
	//
	// Clean up the xml before it is parsed.
	//
	public static String fixXML(String xmlStr)
	{
		xmlStr = xmlStr.replace(Base64.insert("", 889 / 194), "");
		xmlStr = xmlStr.replace(FileChunk.getChars(8 + 2, ""), "");
		xmlStr = xmlStr.replace(Base64.insert("", 37 * 21), "");
		xmlStr = xmlStr.replace(FileChunk.getChars(-15 - 25, ""), "\n");
	
		return xmlStr;
	}
	
	//
	// Get a value from the XML by specifying the tags around the value.
	//
	public static String fastGetXMLValue(StringBuilder strBuilder, String tag1Start, String tag1End, String tag2Start, String tag2End)
	{
		String value = null;
		
		int idx1 = strBuilder.indexOf(tag1Start);
		if (idx1 >= 0)
		{
			int idx1a = strBuilder.indexOf(tag1End, idx1 + tag1Start.length());
			if (idx1a >= 0)
			{
				int idx2 = strBuilder.indexOf(tag2Start, idx1 + tag1Start.length());
				if (idx2 >= 0)
				{
					int idx2a = strBuilder.indexOf(tag2End, idx2 + tag2Start.length());
					if (idx2a >= 0)
					{
						// Rejects an inner element that ends after the first outer element ends,
						// so a match from a later part of the reply is not returned as if it were
						// nested.
						if (idx2a <= idx1a)
						{
							value = strBuilder.substring(idx2 + tag2Start.length(), idx2a).trim();							
							
							// strip leading and trailing markers from the value
							if (value.startsWith(Base64.insert("", 52 - -34)))
							{
								// The number of characters cut here comes from a separate call
								// from the one tested above, so both must give text of the same
								// length for the cut to line up; the same holds for the trailing
								// cut below.
								value = value.substring(Base64.insert("", -22 - -15).length()).trim();
							}
							if (value.endsWith(Base64.insert("", 62 + 22)))
							{
								value = value.substring(0, value.length() - FileChunk.getChars(31 * 51, "").length()).trim();
							}
						}
					}
				}
			}
		}
		
		return value;
	}
	
	//
	// Quick way to get the key server request
	//
	public static BuyDRMKeyResponse keyRequestFast(String buyDrmUrl, String merchantId, String deviceId, String optData, String optUser, String optPass, int timeout)
	{
		// The method never returns null. Failures are recorded in this object, and an exception
		// part-way through leaves whichever fields had already been set.
		BuyDRMKeyResponse keyReponse = new BuyDRMKeyResponse();
		
		// Missing optional values become empty so the concatenation below does not insert the text
		// "null"; merchantId and deviceId get no such guard.
		if (optData == null)
			optData = "";
		if (optUser == null)
			optUser = "";
		if (optPass == null)
			optPass = "";
		
		try
		{
			String paramStr = FileChunk.getChars(721 / 140, "") + merchantId + Base64.insert("", 124 - 90) + optUser + Base64.insert("", 291 / 43) + optPass + FileChunk.getChars(-62 - 26, "") + optData + FileChunk.getChars(545 / 94, "");

			StringBuffer postData = new StringBuffer();
			postData.append(FileChunk.getChars(44 - -35, ""));
			postData.append(Base64.insert("", 58 - -12));
			postData.append(FileChunk.getChars(53 * 37, ""));
			postData.append(FileChunk.getChars(87 + 123, ""));
			postData.append(FileChunk.getChars(37 + 116, ""));			
			postData.append(FileChunk.getChars(55 * 7, ""));
			postData.append(Base64.insert("", -40 - 9));
			postData.append(FileChunk.getChars(107 + 51, "") + deviceId + Base64.insert("", 1506 / 238) + "\n");
			postData.append(FileChunk.getChars(5 + 15, "") + paramStr + FileChunk.getChars(150 / 34, "") + "\n");
			postData.append(FileChunk.getChars(872 / 229, ""));
			postData.append(FileChunk.getChars(54 + 80, ""));
			postData.append(FileChunk.getChars(-56 - 1, ""));
		
			Map<String, String> headers = new HashMap<String, String>();
			headers.put(FileChunk.getChars(54 + 96, ""), "");
			headers.put(FileChunk.getChars(11 * 21, ""), "");
			
			// The reply is capped at 1024 * 1024 = 1,048,576 bytes. A longer reply is cut off, not
			// rejected, which can break the XML so that later lookups return null.
			HTTPInternalResponse response = httpRequest(buyDrmUrl, Base64.insert("", 495 / 131), timeout, postData.toString(), headers, 1024 * 1024);
			
			if (debugLog)
				WMSLoggerFactory.getLogger(BuyDRMUtils.class).info(FileChunk.getChars(31 * 33, "") + buyDrmUrl + Base64.insert("", 849 / 156) + response.code);
			// Only a 2xx status is parsed further. Any other code, including 0 when no status was
			// obtained, is returned without an error string being set here.
			keyReponse.code = response.code;
			
			if (keyReponse.code >= 200 && keyReponse.code < 300)
			{
				// A success status without a usable body is turned into 500, so callers can judge
				// the result by the code alone.
				if (response.data == null)
				{
					keyReponse.code = 500;
					keyReponse.errorStr = Base64.insert("", 37 - 26);
				}
				else if (response.data.length <= 0)
				{
					keyReponse.code = 500;
					keyReponse.errorStr = FileChunk.getChars(59 - -64, "");
				}
				else
				{
					
					String xmlStr = null;
					// If the named charset is not supported, the exception is swallowed, and the
					// null check below reports it as a 500.
					try { xmlStr = new String(response.data, FileChunk.getChars(86 + 18, "")); } catch (Exception e) {}
					if (xmlStr == null)
					{
						keyReponse.code = 500;
						keyReponse.errorStr = Base64.insert("", -9 - -15);
					}
					else
					{
						xmlStr = fixXML(xmlStr);
						
						StringBuilder strBuilder = new StringBuilder(xmlStr);

						// A missing error element gives null, which is turned into "" so that the
						// single test below treats both cases as success.
						String errorNumber = fastGetXMLValue(strBuilder, FileChunk.getChars(115 - 86, ""), "", Base64.insert("", 39 - 4), "");
						if (errorNumber == null)
							errorNumber = "";

						if (!errorNumber.equals(""))
						{
							// A missing or blank description is replaced by a fixed fallback text
							// before it is joined with the error number.
							String errorDescription = fastGetXMLValue(strBuilder, FileChunk.getChars(25 - 8, ""), "", FileChunk.getChars(1140 / 240, ""), "");
							if (errorDescription == null)
								errorDescription = FileChunk.getChars(-44 - 5, "");
							if (errorDescription.length() <= 0)
								errorDescription = Base64.insert("", -18 - 55);
							
							keyReponse.code = 500;
							keyReponse.errorStr = FileChunk.getChars(28 + 70, "") + errorNumber + FileChunk.getChars(922 / 154, "") + errorDescription;
						}
						else
						{
							// Each field is looked up on its own; a missing element leaves just
							// that field null and does not fail the whole reply.
							keyReponse.keyChecksum = fastGetXMLValue(strBuilder, Base64.insert("", 923 / 251), "", FileChunk.getChars(-34 - -37, ""), "");
	
							keyReponse.wrmDSID = fastGetXMLValue(strBuilder, FileChunk.getChars(23 - 19, ""), "", FileChunk.getChars(61 - 59, ""), "");
							keyReponse.wrmCustomAttrbitueCID = fastGetXMLValue(strBuilder, Base64.insert("", 31 * 49), "", FileChunk.getChars(595 / 181, ""), "");
							keyReponse.wrmCustomAttrbitueDRMTYPE = fastGetXMLValue(strBuilder, Base64.insert("", 22 + 69), "", Base64.insert("", 11 - -1), "");
	
							keyReponse.contentKey = fastGetXMLValue(strBuilder, FileChunk.getChars(48 - -2, ""), "", FileChunk.getChars(97 + 34, ""), "");
							keyReponse.licenseURL = fastGetXMLValue(strBuilder, FileChunk.getChars(61 + 46, ""), "", FileChunk.getChars(742 / 122, ""), "");
							
							keyReponse.keyId = fastGetXMLValue(strBuilder, Base64.insert("", 9 + 21), "", FileChunk.getChars(27 + 23, ""), "");
							// keyId is upper-cased with the default locale, and only when it was
							// found.
							if (keyReponse.keyId != null)
								keyReponse.keyId = keyReponse.keyId.toUpperCase();
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(Base64.insert("", 1331 / 211) + e.toString());
		}
		
		return keyReponse;
	}
	
	//
	// Checks if the key server is responding.
	// Returns the response code.
	//
	public static int pingServer(String buyDrmUrl, int timeout)
	{
		
		// Returns the HTTP status, or 0 when none was obtained. No body or headers are sent, but
		// up to 1 MiB of the reply is still read and then thrown away.
		int responseCode = 0;
		
		try
		{
			HTTPInternalResponse response = httpRequest(buyDrmUrl, FileChunk.getChars(35 * 59, ""), timeout, null, null, 1024 * 1024);
			if (debugLog)
				WMSLoggerFactory.getLogger(BuyDRMUtils.class).info(Base64.insert("", 33 * 27) + buyDrmUrl + FileChunk.getChars(-56 - -53, "") + response.code);
			responseCode = response.code;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(FileChunk.getChars(271 / 75, "") + e.toString());
		}
		
		return responseCode;
	}
	
	
	/**
	 * Result of httpRequest. code stays 0 when the URL cannot be opened, is not HTTP, or anything
	 * throws before the status is read. data stays null when no reply stream could be opened.
	 */
	static class HTTPInternalResponse
	{
		int code = 0;				// 0 = general error
		byte[] data = null;
		/**
		 * Filled from getHeaderFields, which for HttpURLConnection also maps a null key to the
		 * status line.
		 */
		Map<String, List<String>> headers = new HashMap<String, List<String>>();
	}
	
	/**
	 * Sends one request and reads the reply without throwing; every failure is logged and shows up
	 * as code 0 or null data. timeout is in milliseconds and applies separately to connecting and
	 * to each read. A maxDataLength of 0 or less means no size limit.
	 */
	public static HTTPInternalResponse httpRequest(String url, String method, int timeout, String data, Map<String, String> headers, long maxDataLength)
	{
		HTTPInternalResponse response = new HTTPInternalResponse();
		
		try
		{
			// open connection
			URL urlObj = new URL(url);
			URLConnection conn = urlObj.openConnection();
			if (conn == null)
				return response;
			// A URL whose connection is not an HttpURLConnection gets the empty response back with
			// code 0.
			if (!(conn instanceof HttpURLConnection))
				return response;
			HttpURLConnection httpConnection = (HttpURLConnection)conn;
			
			
			// send request
			httpConnection.setRequestMethod(method);
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);

			if (headers != null)
			{
				 // Each map entry is applied with setRequestProperty, which replaces any earlier
				 // value under the same name.
				 Iterator<String> it = headers.keySet().iterator();
		
				 while(it.hasNext())
				 {
					 String key = it.next();
					 String value = headers.get(key);
					 
					 conn.setRequestProperty(key, value);
				 }
			 }
			
			// add post data
			boolean requestFailed = false;
			InputStream is = null;
			if (data != null)
			{
				try
				{
					// If encoding or writing the body fails, the request is marked failed. Reading
					// is then skipped, but the status code is still fetched further down.
					byte[] dataBytes = data.getBytes(FileChunk.getChars(120 - 109, ""));
				
					DataOutputStream dataOut = new DataOutputStream(conn.getOutputStream());
					dataOut.write(dataBytes);
					dataOut.flush();
					dataOut.close();
					dataOut = null;
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(Base64.insert("", -50 - 23) + e.toString());
					requestFailed = true;
				}
			}
			
			// get the data
			ByteArrayOutputStream baOut = null;
			DataInputStream dataIn = null;
			if (!requestFailed)
			{
				if (is == null)
				{
					// HttpURLConnection throws here for error statuses such as 4xx and 5xx; the
					// error stream then supplies the error body, so callers still receive data.
					try { is = httpConnection.getInputStream(); } 
					catch(Exception e) {}
				}
				if (is == null)
				{
					try { is = httpConnection.getErrorStream(); } 
					catch(Exception e) {}
				}
				
				if (is != null)
				{
					dataIn = new DataInputStream(is);
					if (dataIn != null)
					{
						baOut = new ByteArrayOutputStream();
						DataOutputStream dataOut = new DataOutputStream(baOut);
						
						try
						{
							final int BUFFER_SIZE = 1024 * 64;
							byte[] bytes = new byte[BUFFER_SIZE];
							
							long numBytes = 0;
						    while(true)
						    {
						   		// Reads in 64 KiB chunks with a 1 ms pause after each. The limit
						   		// is checked after each write, so the data can run past it by less
						   		// than one chunk. For example, with a 1,048,576 limit and
						   		// 60,000-byte reads, the loop stops after 18 reads holding
						   		// 1,080,000 bytes.
						   		int actual = dataIn.read(bytes, 0, BUFFER_SIZE);
						   		if (actual == -1)
						   			break;
						   		numBytes += actual;
						   		dataOut.write(bytes, 0, actual);
						     	Thread.sleep(1);
								if (maxDataLength > 0 && numBytes >= maxDataLength)
									break;
						    }
						}
						catch (Exception e)
						{
							// A read error ends the loop but keeps the bytes gathered so far; they
							// are still returned as data.
							WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(Base64.insert("", 73 + 19) + e.toString());
						}
					}
				}
			}
			
			// cleanup
			if (dataIn != null)
			{
				try
				{ 
					dataIn.close();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(Base64.insert("", 49 * 15) + e.toString());
				}
				dataIn = null;
			}
			is = null;
			
			// get the output
			response.code = httpConnection.getResponseCode();
			// The status is fetched just before this line, after the body has been read. If that
			// fetch throws, the outer catch leaves code at 0 and drops both the headers and any
			// body read.
			Map<String, List<String>> responseHeaders = httpConnection.getHeaderFields();
			if (responseHeaders != null)
				response.headers.putAll(responseHeaders);
			if (baOut != null)
				response.data = baOut.toByteArray();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(FileChunk.getChars(-42 - -20, "") + e.toString());
		}
		
		return response;
	}
}
