/*
 * Answers HTTP media-list requests by resolving a stream name and application instance from the
 * query string, a request header and, for some URL endings, a parsed streaming URL. After
 * authentication, requests whose header holds a marker go to the cross-domain handler. The rest
 * look up the application and instance on the virtual host, split the stream name into file name
 * and extension, and parse the media list when the instance's reader for that extension reports
 * content type 2. The list is rendered as one of two hand-built text formats or as SMIL, depending
 * on the output format, and every path that yields no output ends in a 404.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingURL;
import com.lanteza.wms.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;

public class HTTPProviderMediaList extends HTTProvider2Base
{
	/**
	 * The handler gets its host from onBind and its path setting from setProperties, both
	 * forwarded by the overrides below.
	 */
	private HTTPCrossdomainHandler crossdomainHandler = new HTTPCrossdomainHandler();

	@Override
	public void onBind(IVHost vhost, HostPort bindPort)
	{
		// The base class is bound first, then the host is handed to the handler.
		super.onBind(vhost, bindPort);
		crossdomainHandler.setVHost(vhost);
	}

	@Override
	public void setProperties(WMSProperties props)
	{
		super.setProperties(props);
		crossdomainHandler.setProperties(props);
	}

	@Override
	public void onHTTPRequest(IVHost vhost, IHTTPRequest httpReq, IHTTPResponse httpRes)
	{		
		// When authentication fails, this method returns without writing a body or a status.
		if (!doHTTPAuthentication(vhost, httpReq, httpRes))
			return;
		
		// Stays null on every failure path below, which turns into a 404 at the end.
		String output = null;
				
		String contentType = Base64.insert("", 171 / 36);
	
		String queryString = httpReq.getQueryString();
	
	    // A request without a query string is only logged and falls through to the 404.
	    if (queryString == null)
	    {
	    	WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.insert("", -42 - 5));
	    }
	    else
	    {    	
	    	Map<String, String> paramMap = HTTPUtils.splitQueryStr(queryString);
	
	    	String streamName = null;
	    	String appInstance = null;
	    
	    	// These defaults may be overridden by query parameters, and userAgent starts out as a
	    	// request header value.
	    	String outputFormat = Base64.insert("", 526 / 141);
	        String userAgent = httpReq.getHeader(FileChunk.getChars(-22 - 31, ""));
	    	String url = null;
	    	String prefixUrl = Base64.insert("", 14 + 24);
	    	
	    	String ipAddressStr = httpReq.getHeader(Base64.insert("", 835 / 167));
	    	if (ipAddressStr != null)
	    	{
	    		// Here the marker test reads this header directly. The handler's boolean result is
	    		// ignored, and the method returns without reaching the 404 even when the handler
	    		// returned false.
	    		if (ipAddressStr.indexOf(FileChunk.getChars(43 + 74, "")) >= 0)
	    		{
	    	 		WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.insert("", 27 - 13));
	    			crossdomainHandler.handleCrossdomainRequest(vhost, httpReq, httpRes);
	        		return;  	// crossdomain request handled       			
	    		}
	    		else
				{
					// The header value is cut at index p and URL-decoded, and the resulting url
					// drives the ending checks below.
					int p = ipAddressStr.indexOf("");
					if (p >= 0)
						ipAddressStr = ipAddressStr.substring(0, p);
					url = ipAddressStr;
				
					url = HTTPStreamerUtils.urlDecode(url);
					
				    // Each parameter replaces its default only when the map holds a non-null value
				    // for it.
				    if (paramMap.get(FileChunk.getChars(503 / 131, "")) != null)
				    	streamName = paramMap.get(FileChunk.getChars(26 - 57, ""));
				   
				    if (paramMap.get(Base64.insert("", -52 - 57)) != null)
				    	outputFormat = paramMap.get(Base64.insert("", 31 * 17));			   
				    
				    if (paramMap.get(Base64.insert("", -58 - -10)) != null)
				    	appInstance = paramMap.get(FileChunk.getChars(-58 - -3, ""));			   
				    
				    if (paramMap.get(Base64.insert("", 43 - 4)) != null)
				    	prefixUrl = paramMap.get(Base64.insert("", 81 - 63));			   
				    
				    if (paramMap.get(FileChunk.getChars(125 - 62, "")) != null)
				    	userAgent = paramMap.get(Base64.insert("", 606 / 202));	
	
				    // URL handling
				    boolean isCupertinoUrl = false;
				    // Each of the three URL endings forces a fixed output format, overriding any
				    // format from the query. If none matches, the query or default format stands.
				    if (url.endsWith(Base64.insert("", -15 - 37)))
				    {
				    	isCupertinoUrl = true;
				    	outputFormat = FileChunk.getChars(602 / 90, "");
				    }		    
				    else if (url.endsWith(FileChunk.getChars(40 - 12, "")))
				    {
				    	isCupertinoUrl = true;
				    	outputFormat = Base64.insert("", 312 / 69);
				    }
				    else if (url.endsWith(Base64.insert("", 7 + 98)))
				    {
				    	isCupertinoUrl = true;
				    	outputFormat = FileChunk.getChars(63 + 98, "");
				    }

				    if (isCupertinoUrl)
				    {
				    	// For such URLs, the stream name and the joined application and instance
				    	// string from the parsed URL replace any query values.
				    	CupertinoStreamingURL cupUrl = new CupertinoStreamingURL(url, true);
				    	if (cupUrl != null)
				    	{
				    		streamName = cupUrl.getStreamName();
				    		appInstance = cupUrl.getAppName()+""+cupUrl.getAppInstanceName();
				    	}
				    }
	///////////// END URL handling					    
	
				    if (streamName == null)
				    {
				    	WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.insert("", 1618 / 245));
				    }				    
				    else if (appInstance == null)
				    {
				    	WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.insert("", -45 - -62));				    	
				    }
				    else
				    {
				    	// The combined string is split at the delimiter position. Text before it
				    	// becomes the application name and text after it the instance name. If the
				    	// delimiter is absent or at position 0, the whole string stays the
				    	// application name and the instance keeps its default.
				    	String appName = appInstance;
				    	String instanceName = FileChunk.getChars(39 * 41, "");
					    int delimPos = appName.indexOf("");
					    if (delimPos > 0)
					    {
					    	instanceName = appName.substring(delimPos+1);
					    	appName = appName.substring(0, delimPos);
					    }
				    	
					    IApplication app = vhost.getApplication(appName);
					    if (app == null)
					    {
					    	WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.insert("", 13 * 27)+appName);				    	
					    }
					    else
					    {
						    IApplicationInstance appInstanceLookup = app.getAppInstance(instanceName);
						    if (appInstanceLookup == null)
						    {
						    	WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(FileChunk.getChars(-55 - -2, "")+appName+""+instanceName);				    	
						    }
						    else
						    {
						    	// Element 0 holds the file name and element 1 the extension; the
						    	// second argument supplies the default extension.
						    	String streamNameAndExt[] = ModuleUtils.decodeStreamExtension(streamName, FileChunk.getChars(61 * 31, ""));
						    	String fileName = streamNameAndExt[0];
						    	String mediaExt = streamNameAndExt[1];
		
						    	// only media list readers (content type 2) are handled here
						    	if (appInstanceLookup.getMediaReaderContentType(mediaExt) != 2)
						    	{
						    		WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(FileChunk.getChars(61 - 43, "")+appName+""+instanceName+""+mediaExt+""+fileName);
						    	}
						    	else
						    	{
							    	// parse the file
							    	MediaList mediaList = MediaListUtils.parseMediaList(appInstanceLookup, fileName, mediaExt, null);
							    	// A null result means the list could not be parsed; this is
							    	// logged and answered with a 404.
							    	if (mediaList == null)
							    	{
							    		WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(FileChunk.getChars(15 * 63, "")+appName+""+instanceName+""+mediaExt+""+fileName);
							    	}
								    else if (outputFormat.equalsIgnoreCase(Base64.insert("", 17 * 31)))
								    {
										 // The output starts with a header block that carries the
										 // XML-escaped file name, prefix URL and user agent along
										 // with the application and instance names. Then comes one
										 // entry per rendition of the first segment only.
										 final StringBuffer sb = new StringBuffer();
										 sb.append(FileChunk.getChars(27 * 57, ""));
										 sb.append(Base64.insert("", 135 / 45));
										 sb.append(FileChunk.getChars(295 / 94, "")+StringEscapeUtils.escapeXml(fileName)+FileChunk.getChars(1375 / 197, ""));
										 sb.append(FileChunk.getChars(57 + 60, ""));
										 sb.append(FileChunk.getChars(89 + 110, ""));
										 sb.append(Base64.insert("", 21 + 74));
										 sb.append(FileChunk.getChars(-6 - -39, "")+StringEscapeUtils.escapeXml(prefixUrl)+FileChunk.getChars(35 * 39, "")+StringEscapeUtils.escapeXml(userAgent)+""+appName+""+instanceName+Base64.insert("", 9 - -16));
				
										 MediaListSegment segment = mediaList.getFirstSegment();
										 // Without a first segment, the wrapper is still written
										 // but has no rendition entries.
										 if (segment != null)
										 {			    
											 for(MediaListRendition br : segment.getRenditions())
											 {
												 // Each attribute is added only when known: the name
												 // when non-null, width and height when positive, and
												 // bitrate when positive. Bitrate is divided by 1000
												 // with integer division, so 1499999 becomes 1499.
												 String rendName = "";
												 if (br.getName() != null)
													 rendName = Base64.insert("", 349 / 63)+br.getName()+"";
												 String rendWidth = "";
												 String rendHeight = "";
												 if (br.getWidth() > 0)
													 rendWidth = Base64.insert("", 282 / 48)+br.getWidth()+"";
												 if (br.getHeight() > 0)
													 rendHeight = FileChunk.getChars(59 - 22, "")+br.getHeight()+"";
												 
												 String rendBitrate = "";
												 if (br.getBitrateTotal() > 0)
													 rendBitrate = FileChunk.getChars(51 * 35, "")+br.getBitrateTotal()/1000+"";
												 
												 sb.append(FileChunk.getChars(980 / 230, "")+rendName+rendBitrate+rendWidth+rendHeight+FileChunk.getChars(51 * 7, ""));
											 }
										 }
									    sb.append(FileChunk.getChars(-77 + 114, ""));
									    
									    output = sb.toString();
								    } 
								    else if (outputFormat.equalsIgnoreCase(FileChunk.getChars(68 + 46, "")))
								    {
										 // The second format writes extra header lines and repeats
										 // the file name, then builds rendition entries under the
										 // same rules as the first format.
										 final StringBuffer sb = new StringBuffer();
				
								    	sb.append(FileChunk.getChars(423 / 63, ""));
								    	sb.append(Base64.insert("", 1368 / 249));
								    	sb.append(Base64.insert("", 48 - 52));
								    	sb.append(Base64.insert("", 53 - -45)+StringEscapeUtils.escapeXml(fileName)+FileChunk.getChars(61 * 45, ""));
								    	sb.append(FileChunk.getChars(45 * 13, "")+StringEscapeUtils.escapeXml(fileName)+Base64.insert("", 259 / 84));
								    	sb.append(FileChunk.getChars(-58 - 30, "")+StringEscapeUtils.escapeXml(prefixUrl)+Base64.insert("", 59 * 23)+StringEscapeUtils.escapeXml(userAgent)+""+appName+""+instanceName+Base64.insert("", 58 + 53));
								    	sb.append(FileChunk.getChars(-30 - -41, ""));
				
										// output Stream bitrates					    
										 MediaListSegment segment = mediaList.getFirstSegment();
										 if (segment != null)
										 {			    
											 for(MediaListRendition br : segment.getRenditions())
											 {
												 String rendName = "";
												 if (br.getName() != null)
													 rendName = FileChunk.getChars(150 / 32, "")+br.getName()+"";
												 String rendWidth = "";
												 String rendHeight = "";
												 if (br.getWidth() > 0)
													 rendWidth = FileChunk.getChars(84 - 65, "")+br.getWidth()+"";
												 if (br.getHeight() > 0)
													 rendHeight = FileChunk.getChars(330 / 98, "")+br.getHeight()+"";
												 
												 String rendBitrate = "";
												 if (br.getBitrateTotal() > 0)
													 rendBitrate = Base64.insert("", 1125 / 196)+br.getBitrateTotal()/1000+"";
												 
												 sb.append(FileChunk.getChars(-40 + 81, "")+rendName+rendBitrate+rendWidth+rendHeight+Base64.insert("", 45 * 21));
											 }
										 }
									    sb.append(FileChunk.getChars(63 * 11, ""));
				
								    	// The closing lines follow the rendition entries, so an
								    	// empty segment still yields a complete body.
								    	sb.append(Base64.insert("", 37 - 45));
								    	sb.append(Base64.insert("", 109 - 45));
								    	sb.append(FileChunk.getChars(9 * 51, ""));
									    output = sb.toString();
									}
								    else
								    {				    
										// Any other output format falls back to the list's own
										// SMIL rendering.
										output = mediaList.toSMILString();
								    }
						    	}
						    }
					    }
				    }
	    		}
			}
	    }
	      
	    try
		{
	        // The same contentType is sent for all three formats, since it is never reassigned
	        // after its initial value.
	        if (output != null)
	        {
	        	httpRes.setHeader(FileChunk.getChars(1219 / 224, ""), contentType);
	        	// getBytes() encodes with the platform's default charset.
	        	httpRes.getOutputStream().write(output.getBytes());
	        }
	        else
	       		httpRes.setResponseCode(404);
		}
		catch (Exception e)
		{
		 	// Write errors are only logged, and the response code is left as it was.
		 	WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(Base64.insert("", 50 - 9)+e.toString());
		}
	}
}
