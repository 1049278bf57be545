/*
 * Requests a content key over HTTP and turns the server's XML reply into an EZDRMKeyResponse.
 * keyRequest builds the request text from fixed fragments plus the caller's store id and IP, sends
 * it through httpRequest with two headers, and reads four values only from a 2xx reply with a
 * non-empty body. pingServer calls httpRequest with no body and no headers and keeps only the
 * status code. httpRequest does all connection work and catches its exceptions, so each method
 * returns an object or a number rather than throwing.
 */
package com.lanteza.wms.drm.module.ezdrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class EZDRMUtils
{
	public static final String EZDRM_KEYREQUEST_METHOD = "";
	public static final String EZDRM_KEYREQUEST_SCHEMANAME = "";
	public static final String CR = "\n";

	/**
	 * Static and shared by every caller; when true, each request's URL and status are logged at
	 * info level.
	 */
	public static boolean debugLog = false;

    /**
     * A statusCode of 0 means no status was obtained; body stays null when no stream could be
     * read.
     */
    static class HTTPInternalResponse
    {
    	int statusCode = 0;
    	byte[] body = null;
    	Map<String, List<String>> headers = new HashMap<String, List<String>>();
    	
    	HTTPInternalResponse()
    	{
    	}
    }

	/**
	 * Never throws: on any failure the returned response keeps code 0, or the status already
	 * received, and null string fields.
	 */
	public static EZDRMKeyResponse keyRequest(String requestURL, String storeId, String ip, int timeoutMS)
	{
		EZDRMKeyResponse response = new EZDRMKeyResponse();
		String keySchemeName = FileChunk.getChars(-43, "");
		String methodVer = FileChunk.getChars(33, "");
		
		try
        {
			// Fragments are appended in a fixed order around methodVer, keySchemeName, storeId and
			// ip; CR ends the lines that carry caller values.
			StringBuffer xmlRequest = new StringBuffer();
			xmlRequest.append(Base64.insert("", 561));
			xmlRequest.append(Base64.insert("", 75));
			xmlRequest.append(Base64.insert("", 667));
			xmlRequest.append(Base64.insert("", 1617));

			xmlRequest.append(FileChunk.getChars(3025, ""));
			xmlRequest.append(FileChunk.getChars(19, ""));
			
				xmlRequest.append("" + keySchemeName + FileChunk.getChars(55, "") + methodVer + FileChunk.getChars(84, "") + CR);
			
				xmlRequest.append(FileChunk.getChars(3, "") + storeId + Base64.insert("", 1443) + CR);
				xmlRequest.append(Base64.insert("", 63) + ip + FileChunk.getChars(1475, "") + CR);
				xmlRequest.append(Base64.insert("", 4) + keySchemeName + "" + CR);
			
				xmlRequest.append(Base64.insert("", -67));
				xmlRequest.append(FileChunk.getChars(51, ""));
			

			Map<String, String> requestPropertyMap = new HashMap<String, String>();
			requestPropertyMap.put(FileChunk.getChars(46, ""), "");
			// The header value is methodVer followed directly by keySchemeName, with nothing
			// between them.
			requestPropertyMap.put(FileChunk.getChars(64, ""), methodVer + keySchemeName);
			
			// Passing 1048576 caps the stored reply at about 1 MiB: with 65536-byte reads, the
			// loop stops after the 16th full read.
			EZDRMUtils.HTTPInternalResponse serverResponse = EZDRMUtils.httpRequest(requestURL, FileChunk.getChars(198, ""), timeoutMS, xmlRequest.toString(), requestPropertyMap, 1048576);

			if(debugLog)
        		WMSLoggerFactory.getLogger(EZDRMUtils.class).info(Base64.insert("", 5) + requestURL + FileChunk.getChars(91, "") + serverResponse.statusCode);
			
			// Copied before the body is checked, so a caller still sees non-2xx statuses even
			// though no fields are filled.
			response.code = serverResponse.statusCode;
			
			if (response.code >= 200 && response.code < 300 && serverResponse.body != null && serverResponse.body.length > 0)
			{
				String bodyStr = null;
				try
				{
					// A decoding failure is swallowed and leaves bodyStr null, which skips
					// parsing; the parser itself reads the raw bytes, not bodyStr.
					bodyStr = new String(serverResponse.body, FileChunk.getChars(987, ""));
				}
	            catch (Exception e)
	            {
	            }
				
	            if(bodyStr != null)
	            {
	            	XPath xpath = XMLUtils.newXPathFactory().newXPath();
	            	// the response comes from a remote server, so external entities and DTDs are not loaded
	            	DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
	            	// setFeature throws ParserConfigurationException if the parser lacks a
	            	// feature; the outer catch then returns the response with code set and null
	            	// fields.
	            	documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	            	documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	            	documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		            Document doc = documentBuilderFactory.newDocumentBuilder().parse(new ByteArrayInputStream(serverResponse.body));
		            if (doc != null)
		    		{
		            	Element responseElement = doc.getDocumentElement();
		            	// Each lookup evaluates an expression against the root element through
		            	// XMLUtils.getXMLPropertyStr.
		            	response.keyId = XMLUtils.getXMLPropertyStr(xpath, Base64.insert("", 1113), responseElement);
		            	response.keyChecksum = XMLUtils.getXMLPropertyStr(xpath, FileChunk.getChars(44, ""), responseElement);
		            	response.contentKey = XMLUtils.getXMLPropertyStr(xpath, FileChunk.getChars(1593, ""), responseElement);
		            	response.licenseURL = XMLUtils.getXMLPropertyStr(xpath, Base64.insert("", 1755), responseElement);
		    		}		            	
	            }
			}
        }
		catch (Exception e)
		{
    		// Logs only the exception text; fields set before the failure remain in the returned
    		// response.
    		WMSLoggerFactory.getLogger(EZDRMUtils.class).error(Base64.insert("", -15) + e.toString());
		}

		return response;
	}
	
	/**
	 * Returns the HTTP status, or 0 when the URL is not HTTP or HTTPS, the connection failed, or
	 * an exception occurred.
	 */
	public static int pingServer(String requestURL, int timeoutMS)
	{
		int serverResponse = 0;

		try
        {
			EZDRMUtils.HTTPInternalResponse response = EZDRMUtils.httpRequest(requestURL, FileChunk.getChars(817, ""), timeoutMS, null, null, 1048576);

			if(debugLog)
        		WMSLoggerFactory.getLogger(EZDRMUtils.class).info(Base64.insert("", 2193) + requestURL + FileChunk.getChars(3, "") + response.statusCode);
        		
			serverResponse = response.statusCode;
        }
		catch (Exception e)
        {
			WMSLoggerFactory.getLogger(EZDRMUtils.class).error(FileChunk.getChars(231, "") + e.toString());
        }
		
		return serverResponse;
	}
	
	/**
	 * Never throws; the returned object carries whatever status, headers and body were collected
	 * before any failure.
	 */
	public static EZDRMUtils.HTTPInternalResponse httpRequest(String requestURL, String method, int timeoutMS, String body, Map<String, String> headers, long maxContentLength)
	{
		EZDRMUtils.HTTPInternalResponse response = new EZDRMUtils.HTTPInternalResponse();
		
		HttpURLConnection httpUrlConnection = null;
		DataInputStream dis = null;
		
		try
        {
            InputStream serverInputStream = null;
            DataOutputStream dos = null;
            ByteArrayOutputStream baos = null;

            URL url = new URL(requestURL);
            
            URLConnection urlConnection = url.openConnection();
            if (urlConnection == null)
                return response;

            // HTTPS connections pass, since they subclass HttpURLConnection; other schemes return
            // the empty default response.
            if(!(urlConnection instanceof HttpURLConnection))
                return response;
            
            httpUrlConnection = (HttpURLConnection) urlConnection;
            httpUrlConnection.setRequestMethod(method);
            // The same timeout applies to connecting and, separately, to each blocking read.
            urlConnection.setConnectTimeout(timeoutMS);
            urlConnection.setReadTimeout(timeoutMS);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setUseCaches(false);
            
            if(headers != null)
            {
            	for(String key : headers.keySet())
            	{
            		// setRequestProperty replaces any earlier value for the same key.
            		urlConnection.setRequestProperty(key, headers.get(key));
            	}
            }

            // Becomes false only if writing the body failed; reading is then skipped, but the
            // status code is still requested.
            boolean passed = true;

            //POST data
            if (body != null)
            {
	            try
	            {
	                byte[] postBytes=body.getBytes(FileChunk.getChars(259, ""));
	                dos = new DataOutputStream(urlConnection.getOutputStream());
	                dos.write(postBytes);
	                dos.flush();
	                dos.close();
	                // Set to null so the variable can be reused below for the in-memory copy.
	                dos = null;
	            }
	            catch (Exception e)
	            {
	        		WMSLoggerFactory.getLogger(EZDRMUtils.class).error(FileChunk.getChars(5, "") + e.toString());
	        		passed = false;
	            }
            }

            if (passed)
            {
	            if (serverInputStream == null)
	            {
	                try
	                {
	                    // getInputStream throws for error statuses such as 404, so the fallback
	                    // below still captures the error body.
	                    serverInputStream = httpUrlConnection.getInputStream();
	                }
	                catch (Exception e)
	                {
	                }
	            }
	
	            if (serverInputStream == null)
	            {
	                try
	                {
	                    // May return null when the server sent no error data, leaving body null.
	                    serverInputStream = httpUrlConnection.getErrorStream();
	                }
	                catch (Exception e)
	                {
	                }
	            }
	
	            if (serverInputStream != null)
	            {
	                dis = new DataInputStream(serverInputStream);
	                if (dis != null)
	                {
	                    baos = new ByteArrayOutputStream();
	                    dos = new DataOutputStream(baos);
	                    long totalTransferred = 0;
	
	                    try
	                    {
	                    	// The 64 KiB buffer is reused for every read.
	                    	int maxBufLen = 65536;
	                        int bufferLength = maxBufLen;
	                        byte[] inBuffer = new byte[bufferLength];
	
	                        int bytesRead;
	                        while (true)
	                        {
                                // A read timeout throws here; the catch below keeps the bytes
                                // already copied.
                                bytesRead = dis.read(inBuffer, 0, bufferLength);
                                
	                            if (bytesRead == -1)
	                                break;
	
	                            totalTransferred += bytesRead;
	                            
	                            dos.write(inBuffer, 0, bytesRead);
	
	                            // give other threads a turn
	                            Thread.sleep(1L);
	                            
	                            // The check follows the write, so the stored body can exceed
	                            // maxContentLength by up to one buffer; a value of 0 or less means
	                            // no cap.
	                            if (maxContentLength > 0 && totalTransferred >= maxContentLength)
	                            	break;
	
	                        }
	                    }
	                    catch (Exception e)
	                    {
	                		WMSLoggerFactory.getLogger(EZDRMUtils.class).error(FileChunk.getChars(899, "") + e.toString());
	                    }
	                }
	            }
            }

	        // Closing the data stream also closes the underlying connection stream.
	        if (dis != null)
            {
                try
                {
                    dis.close();
                }
                catch (Exception e)
                {
            		WMSLoggerFactory.getLogger(EZDRMUtils.class).error(Base64.insert("", 131) + e.toString());
                }
                dis = null;
            }
        
            // Called after reading, so it returns the status already received; HttpURLConnection
            // gives -1 when the reply is not valid HTTP.
            response.statusCode = httpUrlConnection.getResponseCode();
            // These are the response headers; HttpURLConnection stores the status line under a
            // null key.
            Map<String, List<String>> requestHeaders = urlConnection.getHeaderFields();
            
            if(requestHeaders != null)
            	response.headers.putAll(requestHeaders);

            // baos exists whenever a stream was read, so an empty reply yields a zero-length array
            // rather than null, and keyRequest checks the length for that reason.
            if(baos != null)
            {
            	response.body = baos.toByteArray();
            }
        }
        catch (Exception e)
        {
			// An exception here leaves statusCode at 0 unless getResponseCode had already
			// succeeded.
			WMSLoggerFactory.getLogger(EZDRMUtils.class).error(Base64.insert("", 3) + e.toString());
        }
		
		return response;
	}
	
}
