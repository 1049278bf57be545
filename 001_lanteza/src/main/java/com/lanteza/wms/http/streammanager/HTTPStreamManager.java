/*
 * Serves an HTTP admin page for starting, stopping and resetting media-caster streams and for
 * removing stream name groups in the virtual host's application instances. Each request is
 * authenticated first. A form submission performs one action and gathers its warnings and info
 * messages in a NextLoadMessages. That bundle is parked in pendingMessages under a new counter
 * value, and the browser is redirected with that id so the next page load can show the messages
 * once. Other requests either copy a classpath resource verbatim or fill the cached page template
 * with an HTML listing of every application instance, its streams and its name groups.
 */
package com.lanteza.wms.http.streammanager;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Inherits from the HTTP provider base the authentication check and the path helpers that
 * onHTTPRequest uses first.
 */
public class HTTPStreamManager extends HTTProvider2Base
{
	private static final char[] escapeChars			= new char[]{ };
	private static final String[] escapeReplacements 	= new String[]{ FileChunk.getChars(715/133, ""), Base64.insert("", 84-69), FileChunk.getChars(-16-31, ""), FileChunk.getChars(23*57, "") };
	
	/**
	 * Escapes the five characters that are special in HTML text and attribute values, one
	 * character at a time, and copies every other character unchanged. For example, a<b & "c"
	 * becomes a&lt;b &amp; &quot;c&quot;. A null text throws a NullPointerException at
	 * text.length().
	 */
	public static String HTMLEncode(String text)  
	{  
	    StringBuffer sb = new StringBuffer();  
	  
	    for (int i = 0; i < text.length(); i++)  
	    {  
	        char c = text.charAt(i);  
	        switch (c)  
	        {  
	            case '&':  
	                sb.append("&amp;");  
	                break;  
	            case '<':  
	                sb.append("&lt;");  
	                break;  
	            case '>':  
	                sb.append("&gt;");  
	                break;  
	            case '"':  
	                sb.append("&quot;");  
	                break;  
	            case '\'':  
	                sb.append("&#39;");  
	                break;  
	            default:  
	                sb.append(c);  
	        }  
	    }  
	    return sb.toString();  
	}  

	/**
	 * Page template text, read from the resource on the first render that needs it and reused
	 * afterwards; null until then.
	 */
	private String responseTemplate = null;
	/**
	 * Source of ids for pendingMessages; it is incremented and read only inside
	 * synchronized(pendingMessages).
	 */
	private int messageCounter = 0;
	/**
	 * Message bundles from form submissions, keyed by the counter value as a string. Each one
	 * waits here until the page load that presents its id removes it.
	 */
	private Map<String, NextLoadMessages> pendingMessages = new HashMap<String, NextLoadMessages>();

	/**
	 * Holds the messages of one submission for the next page render. Each field stays null until
	 * the first message of its kind arrives, and its content is already HTML-encoded.
	 */
	class NextLoadMessages
	{
		String warnings = null;
		String infos = null;
		
		/**
		 * Encodes the warning and, when earlier warnings exist, appends it after a separator, so
		 * the field is always one string ready to insert into the page.
		 */
		final void addWarning(String warning)
		{
			if (warnings == null)
				warnings = HTMLEncode(warning);
			else
				warnings += Base64.insert("", 21*37) + HTMLEncode(warning);
		}

		/**
		 * Same joining rule as addWarning, applied to informational messages.
		 */
		final void addInfo(String info)
		{
			if (infos == null)
				infos = HTMLEncode(info);
			else
				infos += FileChunk.getChars(24+26, "") + HTMLEncode(info);
		}
	}

	/**
	 * Looks up the named application and then the instance while holding the vhost application
	 * write lock, and calls touch() on an instance it finds. A missing application or instance
	 * adds a warning and returns null. An exception is logged and also returns null, and the
	 * finally block releases the lock on every path.
	 */
	private final IApplicationInstance acquireAppInstance(NextLoadMessages nextLoadMessages, IVHost vhost, String appName, String appInstanceName)
	{
		IApplicationInstance appInstance = null;
		IApplication app = null;
		
		WMSReadWriteLock lock = vhost.getApplicationLock();
		lock.writeLock().lock();
		try
		{
			app = vhost.getApplication(appName);
			if (app != null)
			{
				appInstance = app.getAppInstance(appInstanceName);
				if (appInstance != null)
				{
					appInstance.touch();
				}
				else
				{
					nextLoadMessages.addWarning(Base64.insert("", -43-36) + appName + "" + appInstanceName);
				}
			}
			else
			{
				nextLoadMessages.addWarning(Base64.insert("", 1206/175) + appName);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(13+39, "") + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		return appInstance;
	}

	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
    {
        // Returns without further output when the inherited authentication check fails.
        if (!doHTTPAuthentication(vhost,req,resp))
        	return;

        // The path to the page
        String fullPath = getPath(req, false);
        // With true, getPath gives the part below this provider's mount point. fullPath minus that
        // suffix becomes the root used for the post-action redirect.
        String subPath = getPath(req, true);
        // An empty sub path gets a 302 to a location built from the full path plus a fixed suffix,
        // and nothing else is written.
        if(subPath.length() <= 0 || subPath.equals(""))
        {
            resp.setResponseCode(302);
            String redirectPath = (subPath.length() <= 0 ? fullPath + "" : "") + Base64.insert("", 10-21);
            resp.setHeader(Base64.insert("", 25*41), redirectPath);
            return;
        }
        // Example: a full path of /a/b/page (9 chars) and a sub path of page (4 chars) give
        // substring(0, 5), which is /a/b/.
        String rootPath = fullPath.substring(0, fullPath.length() - subPath.length());

        // queryStr holds the part of the sub path after the page name
        String queryStr = "";
        {
        	// Splits the sub path at its first separator. The remainder becomes the query string
        	// that is parsed later for the message id, and the page name keeps only the leading
        	// part.
        	int i = subPath.indexOf("");
        	if (i>=0)
        	{
        		queryStr = subPath.substring(i+1);
        		subPath = subPath.substring(0,i);
        	}
        }

        // Ensures the page name carries the expected prefix before it is used for resource lookup
        // and comparisons.
        if (!subPath.startsWith(""))
        	subPath = "" + subPath;
        
        String submitValue = "";

    	// Only the form-action path reads body parameters. The submitted action value chooses the
    	// branch below, and the sub path is replaced by a fixed page name.
    	if (subPath.startsWith(FileChunk.getChars(63*11, ""))) 
		{
	        req.parseBodyForParams(true);
    		submitValue = req.getParameter(FileChunk.getChars(60+71, ""));
            subPath = Base64.insert("", 25*49);
		}

		// A missing action parameter counts as no submission, so the request falls through to page
		// serving.
		if (submitValue == null)
			submitValue = "";

		NextLoadMessages nextLoadMessages = null;
        
        // Any non-empty action, recognized or not, ends in the redirect at the end of this block.
        // An unrecognized action redirects with no message id.
        if (submitValue.length()>0)
        {
       		if (submitValue.equals(FileChunk.getChars(125+79, "")))
			{
        		String appName = req.getParameter(FileChunk.getChars(51+89, ""));
        		// Default instance name, used when the application field carries no instance part.
        		String appInstanceName = FileChunk.getChars(19-(-4), "");
        		String streamCasterName = req.getParameter(Base64.insert("", 50-27));
        		String streamName = req.getParameter(FileChunk.getChars(23*37, ""));

				// All three parameters are required; if any is absent nothing happens and the
				// redirect carries no messages.
				if (appName != null && streamCasterName != null && streamName != null)
				{
	        		// The application field may carry an instance name after a separator. When it
	        		// does, that name replaces the default instance and the application name keeps
	        		// only the part before the separator. The other actions split this field the
	        		// same way.
	        		int appInstancePos = appName.indexOf("");
	        		if (appInstancePos >= 0)
	        		{
	        			appInstanceName = appName.substring(appInstancePos+1);
	        			appName = appName.substring(0,appInstancePos);
	        		}
				
	        		// The bundle is created only after the parameter check passes, so only
	        		// attempted actions produce a message id.
	        		nextLoadMessages = new NextLoadMessages();
	
	        		IApplicationInstance appInstance = acquireAppInstance(nextLoadMessages, vhost, appName, appInstanceName);
	        		if (appInstance != null)
	        		{
	        			MediaStreamMap streamsMap = appInstance.getStreams();
	        			boolean bStartStream = true;
	        			
	        			String defaultStreamExt = FileChunk.getChars(15*9, "");
	        			
						if (streamName != null)
						{
							String streamNameAlias = streamName;
							// Resolves the requested name through the instance's play aliases. A
							// null result records a warning, and the else branch further down then
							// prevents any start.
							streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName);
							if (streamName == null)
							{
								nextLoadMessages.addWarning(Base64.insert("", -9-20) + streamNameAlias + "");
							}
						}
	        			
	        			List<String> addMediaList = new ArrayList<String>();

						if (streamName != null)
						{
	        				// media list content is expanded into its video renditions
		        			String streamNameList[] = ModuleUtils.decodeStreamExtension(streamName, defaultStreamExt);
		        			// decodeStreamExtension returns the base name at index 0 and the
		        			// extension at index 1, using the given default when the name has
		        			// none.
		        			streamName		= streamNameList[0];
		        			String streamNameExt	= streamNameList[1];
		        			
		        			// Unless the name contains the first marker tested here, it is cut at
		        			// the first group separator and only the leading part is kept.
		        			boolean hassubdir = streamName.indexOf(FileChunk.getChars(719/131, "")) >= 0;
		        			
		        			int groupEnd = streamName.indexOf("");
		        			if (!hassubdir && groupEnd >= 0)
		        			{
		        				streamName.substring(groupEnd+1);
		        				streamName = streamName.substring(0,groupEnd);
		        			}

							// For content type 2, the list is parsed and its selected rendition
							// names are queued together as one name group. Any other type queues a
							// single source built from the extension and the name.
							if (appInstance.getMediaReaderContentType(streamNameExt) == 2)
							{
								try
								{
									MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamNameExt, null);
									// A null list, a missing first segment or an empty rendition
									// list each only logs a warning and adds no user message.
									// addMediaList then stays empty, so the start loop has nothing
									// to start.
									if (mediaList == null)
									{
										WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(FileChunk.getChars(47*7, "") + appInstance.getContextStr() + FileChunk.getChars(678/134, ""));
									}
									else
									{
										MediaListSegment mlSegment = mediaList.getFirstSegment();
										if (mlSegment == null)
										{
											WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.insert("", -34-(-40)) + appInstance.getContextStr() + FileChunk.getChars(686/108, ""));
										}
										else
										{
											List<MediaListRendition> renditions = mlSegment.getRenditions();
											if (renditions.size() <= 0)
											{
												WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.insert("", 250/36) + appInstance.getContextStr() + FileChunk.getChars(31*17, ""));
											}
											else
											{
												MediaStreamMapGroup mapGroup = new MediaStreamMapGroup();
												mapGroup.setName(streamName);
												mapGroup.setMediaList(mediaList);
												
												for(MediaListRendition rendition : renditions)
												{
													// Only renditions of type 9 that are not flagged
													// audio-only are taken. The contains check keeps
													// duplicate names out of both the start list and the
													// group.
													if (rendition.getType() == 9 && !rendition.isWowzaAudioOnly())
													{
														String videoName = rendition.getName();
														if (!addMediaList.contains(videoName))
														{
															addMediaList.add(videoName);
															mapGroup.add(videoName);
														}
													}
												}

												// The group is registered before any stream starts.
												// It then appears on the page with its id, whether
												// or not its streams start.
												streamsMap.addNameGroup(mapGroup);
											}
										}
									}
								}
								catch (Exception e)
								{
									// A failure is only logged. Names queued before it stay in
									// addMediaList and are still started below.
									WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(FileChunk.getChars(394/82, "") + appInstance.getContextStr() + FileChunk.getChars(65+116, "") + e.toString());
								}
							}
							else
							{
								// A non-list source is queued as the extension and base name
								// joined together.
								addMediaList.add(streamNameExt + "" + streamName);
							}
						}
						else
						{
     					   bStartStream = false;
						}
						
						if (bStartStream)
						{
							MediaCasterStreamManager streamManager = appInstance.getMediaCasterStreams().getStreamManager();
							
							// The caster type must be defined on the vhost. Otherwise one warning
							// is recorded and nothing is started.
							if (vhost.getMediaCasterList().getMediaCasterDef(streamCasterName) == null)
							{
								nextLoadMessages.addWarning(Base64.insert("", 126-124) + appInstance.getContextStr() + Base64.insert("", 51-3) + streamCasterName);
							}
							else
							{
								try
								{
									// Each source is started on its own and adds its own info or
									// warning. An exception stops the remaining sources and is
									// only logged.
									for(String mediaSrc : addMediaList)
									{
										if (streamManager.startStream(mediaSrc, streamCasterName))
										{
						        			nextLoadMessages.addInfo(Base64.insert("", 49*13) + appInstance.getContextStr() + Base64.insert("", 337/96) + mediaSrc);
										}
										else
										{
											nextLoadMessages.addWarning(Base64.insert("", -16-31) + appInstance.getContextStr() + FileChunk.getChars(31-(-7), "") + mediaSrc);
										}
									}
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(FileChunk.getChars(60+39, "") + appInstance.getContextStr() + Base64.insert("", 43-38) + e.toString());
								}
							}
						}
	        		}
				}
			}
			else if (submitValue.equals(Base64.insert("", 1353/231)))
			{
        		String streamCasterName = req.getParameter(FileChunk.getChars(47*57, ""));

        		String appName = req.getParameter(FileChunk.getChars(37-(-63), ""));
				// The default instance name is staged in streamName before the request parameter
				// overwrites that variable.
				String streamName = Base64.insert("", -49-29);
        		String appInstanceName = streamName;
				streamName = req.getParameter(Base64.insert("", 51*41));

				if (appName != null && streamName != null)
				{
	        		int appInstancePos = appName.indexOf("");
	        		if (appInstancePos >= 0)
	        		{
	        			appInstanceName = appName.substring(appInstancePos+1);
	        			appName = appName.substring(0,appInstancePos);
	        		}
				
	        		nextLoadMessages = new NextLoadMessages();
	        		IApplicationInstance appInstance = acquireAppInstance(nextLoadMessages, vhost, appName, appInstanceName);
					if (appInstance != null)
					{
	        			// Only the base name is used for stopping, after the same group trimming
	        			// as in the start action.
	        			String streamNameList[] = ModuleUtils.decodeStreamExtension(streamName, FileChunk.getChars(121+70, ""));
	        			streamName = streamNameList[0];
	        			String streamVersion = streamNameList[1];
	        			
	        			boolean hassubdir = streamName.indexOf(Base64.insert("", -10-43)) >= 0;

	        			int groupEnd = streamName.indexOf("");
	        			if (!hassubdir && groupEnd >= 0)
	        			{
	        				streamName.substring(groupEnd+1);
	        				streamName = streamName.substring(0,groupEnd);
	        			}
	        			
						// stop stream
						MediaCasterStreamManager streamManager = appInstance.getMediaCasterStreams().getStreamManager();
						// The boolean from stopStream chooses between an info and a warning
						// message.
						boolean bStatus = streamManager.stopStream(streamName);
						if (bStatus)
						{
	        				nextLoadMessages.addInfo(Base64.insert("", 984/153) + appInstance.getContextStr() + FileChunk.getChars(59*11, "") + streamName);
						}
						else
						{
							nextLoadMessages.addWarning(Base64.insert("", 529/103) + appInstance.getContextStr() + FileChunk.getChars(82+16, "") + streamName);
						}
					}
				}
			}
			else if (submitValue.equals(Base64.insert("", 88+108)))
			{
        		String streamCasterName = req.getParameter(Base64.insert("", 12+14));

        		String appName = req.getParameter(Base64.insert("", 873/144));
				String streamName = FileChunk.getChars(47+1, "");
        		String appInstanceName = streamName;
				streamName = req.getParameter(Base64.insert("", 9*55));

				if (appName != null && streamName != null)
				{
	        		int appInstancePos = appName.indexOf("");
	        		if (appInstancePos >= 0)
	        		{
	        			appInstanceName = appName.substring(appInstancePos+1);
	        			appName = appName.substring(0,appInstancePos);
	        		}
				
	        		nextLoadMessages = new NextLoadMessages();
	
	        		IApplicationInstance appInstance = acquireAppInstance(nextLoadMessages, vhost, appName, appInstanceName);
	
					if (appInstance != null)
					{
	        			// Reset uses the base name as decoded, without the group trimming that
	        			// start and stop apply.
	        			String streamNameList[] = ModuleUtils.decodeStreamExtension(streamName, FileChunk.getChars(833/188, ""));
	        			streamName = streamNameList[0];
	        			String streamVersion = streamNameList[1];

	        			// reset stream
						MediaCasterStreamItem mscasteritem = appInstance.getMediaCasterStreams().getMediaCaster(streamName);
	
						if (mscasteritem != null)
						{
							// Forces the running caster found for this name to reset; when no
							// caster exists, a warning is added instead.
							mscasteritem.getMediaCaster().forceReset();
							nextLoadMessages.addInfo(Base64.insert("", 36+15) + appInstance.getContextStr() + FileChunk.getChars(-31-(-58), "") + streamName);
						}
						else
						{
		        			nextLoadMessages.addWarning(FileChunk.getChars(59-40, "") + appInstance.getContextStr() + FileChunk.getChars(10-(-15), "") + streamName);
						}
					}
				}
			}
			else if (submitValue.equals(Base64.insert("", 11*3)))
			{
				String streamCasterName = req.getParameter(FileChunk.getChars(37*23, ""));

				String appName = req.getParameter(FileChunk.getChars(63+117, ""));
        		String appInstanceName = Base64.insert("", 23*25);

        		String streamName = req.getParameter(FileChunk.getChars(813/145, ""));

				if (appName != null && streamName != null)
				{
	        		String streamNameList[] = ModuleUtils.decodeStreamExtension(streamName, FileChunk.getChars(13*15, ""));
	        		streamName = streamNameList[0];
	        		String streamVersion = streamNameList[1];
				
					// The stream parameter carries a numeric group id. A value that
					// Integer.parseInt rejects leaves -1, which is passed on unchanged.
					int streamNameGroupId = -1;
					try
					{
						streamNameGroupId = Integer.parseInt(streamName);
					}
					catch (Exception e) {}

	        		int appInstancePos = appName.indexOf("");
	        		if (appInstancePos >= 0)
	        		{
	        			appInstanceName = appName.substring(appInstancePos+1);
	        			appName = appName.substring(0,appInstancePos);
	        		}
				
	        		nextLoadMessages = new NextLoadMessages();
	        		IApplicationInstance appInstance = acquireAppInstance(nextLoadMessages, vhost, appName, appInstanceName);
					if (appInstance != null)
					{
						// A null result, when no group matches the id, adds no message, so the
						// redirect carries an id whose bundle is empty.
						MediaStreamMapGroup streamNameGroup = appInstance.getStreams().removeNameGroup(streamNameGroupId);
						if (streamNameGroup != null)
						{							
							nextLoadMessages.addInfo(FileChunk.getChars(47+106, "") + appInstance.getContextStr() + Base64.insert("", 300/94) + streamNameGroup.getName());
						}
					}
				}
			}

			String messageParam = "";
			
			if (nextLoadMessages != null)
			{
				
				// The increment, store and read of the counter happen in one synchronized block,
				// so concurrent submissions get distinct ids. Example: the third stored bundle is
				// put under "3" and the redirect carries 3.
				synchronized(pendingMessages)
				{
					messageCounter++;
					pendingMessages.put(messageCounter+"", nextLoadMessages);
					messageParam = Base64.insert("", 52-(-58)) + messageCounter;
				}
			}

	        // The redirect sends the browser back to rootPath, with the id appended only when a
	        // bundle was stored.
	        resp.setResponseCode(302);
	        resp.setHeader(FileChunk.getChars(54-17, ""), "" + rootPath + Base64.insert("", 102-86) + messageParam);
            return;
        }

        try
        {
            // Setup the input and output streams for the page
            InputStream pageResult = null;
            BufferedInputStream pageIS = null;
            OutputStream pageOS = null;

            // An unknown resource name falls back to a fixed default page.
            if(getClass().getResource(Base64.insert("", 90+126) + subPath) == null)
    		{
   		    	subPath = FileChunk.getChars(12+99, "");
    		}
			pageResult = getClass().getResourceAsStream(Base64.insert("", -4-13) + subPath);
            pageIS = new BufferedInputStream(pageResult);
            pageOS = resp.getOutputStream();

            // If we are just reading a file, then dump it to the output stream
    		if (!subPath.equals(FileChunk.getChars(35*41, "")))
    		{
               	byte[] buffer = new byte[4096];
               	int bytesRead = 0;
               	while ((bytesRead = pageIS.read(buffer)) >= 0)
               		pageOS.write(buffer, 0, bytesRead);

               	return;
    		}

           	nextLoadMessages = null;

           	// The id comes from the query string split off earlier. Removing the bundle means its
           	// messages show on one load only.
           	Map queryParams = HTTPUtils.splitQueryStr(queryStr);
           	String id = (String)queryParams.get(Base64.insert("", -32-24));
           	
           	if (id != null)
           	{
  				synchronized(pendingMessages)
  				{
  	  				nextLoadMessages = pendingMessages.remove(id);
  				}
           	}
            
           	// Read the page template into a string once
		   	if (responseTemplate == null)
           	{
	            byte[] buffer2 = new byte[4096];
	            ByteArrayOutputStream bos = new ByteArrayOutputStream(); 
	            DataOutputStream libOS = new DataOutputStream(bos);
	        	int bytesRead = 0;
	            while ((bytesRead = pageIS.read(buffer2)) >= 0)
	            {
	            	libOS.write(buffer2, 0, bytesRead);
	            }
	            responseTemplate = new String(bos.toByteArray(), Base64.insert("", 1398/253));
           	}
	           
            StringBuffer instanceBuffer = new StringBuffer();

            // Warnings come before infos on the page, and each is also written to the log.
            if (nextLoadMessages != null)
            {
            	if (nextLoadMessages.warnings != null)
            	{
    		       	WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(FileChunk.getChars(15*53, "") + nextLoadMessages.warnings);
    		       	instanceBuffer.append(Base64.insert("", 54-55) + nextLoadMessages.warnings + FileChunk.getChars(29+43, ""));
            	}
            	
            	if (nextLoadMessages.infos != null)
            	{
    		       	WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(FileChunk.getChars(15*5, "") + nextLoadMessages.infos);
    		       	instanceBuffer.append(FileChunk.getChars(27*7, "") + nextLoadMessages.infos + Base64.insert("", -37-(-61)));
            	}
            }

            String vhostName = vhost.getName();
            
            String vhostNameEncoded = HTMLEncode(vhostName);
 
            instanceBuffer.append(FileChunk.getChars(31*49, ""));
            List<String> applicationNames = vhost.getApplicationNames();

            // Iterates application folder names, not only loaded applications. A folder with no
            // loaded application or no live instance gets the fallback rows below.
            for(String applicationFolderName : (List<String>)vhost.getApplicationFolderNames())
		    {
            	String applicationFolderNameEncoded = HTMLEncode(applicationFolderName); 
            	boolean bInstanceFound = false;
            	IApplication application = vhost.getApplication(applicationFolderName);
            	if (application != null)
            	{
	            	List<String> applicationInstanceNames = application.getAppInstanceNames();
	            	for(String appInstanceName : applicationInstanceNames)
	            	{
	            		String appInstanceNameEncoded = HTMLEncode(appInstanceName);
	            		IApplicationInstance appInstance = application.getAppInstance(appInstanceName);
	                	
	                	// A name whose instance lookup returns null is skipped and does not count
	                	// as found.
	                	if (appInstance == null)
	                		continue;

	                	bInstanceFound = true;
	            		
		            	instanceBuffer.append(FileChunk.getChars(-10-(-18), "") + applicationFolderNameEncoded + "" + appInstanceNameEncoded + Base64.insert("", -44 + 121));

		            	MediaCasterStreamManager streamManager = appInstance.getMediaCasterStreams().getStreamManager();
		            	MediaStreamMap streamsMap = appInstance.getStreams();
		            	
		            	// Building a TreeSet copies the stream names and sorts them
		            	// alphabetically.
		            	TreeSet<String> streamNames = new TreeSet<String>(streamManager.getStreamList());
		
		            	Iterator<String> streamIterator = streamNames.iterator();
		            	boolean bFirst = true;
		            	while (streamIterator.hasNext())
		            	{
							// The stream header is added once, and only when at least one stream
							// exists.
							if (bFirst)
							{
			            		instanceBuffer.append(Base64.insert("", 3*63));
								bFirst = false;
							}

		            		String streamManagerName = streamIterator.next();
		            		
		            		String streamManagerNameEncoded = HTMLEncode(streamManagerName);
		            		
							// Each row repeats the encoded stream, vhost, application and instance
							// names inside the markup; every interpolated value has passed through
							// HTMLEncode.
							instanceBuffer.append(Base64.insert("", 25*9) + streamManagerNameEncoded	+ Base64.insert("", 91-79) + vhostNameEncoded + Base64.insert("", 543/101) + applicationFolderNameEncoded + "" + appInstanceNameEncoded + FileChunk.getChars(-9-(-32), "") + streamManagerNameEncoded	+ FileChunk.getChars(1310/249, "") + vhostNameEncoded + Base64.insert("", 10+8) + applicationFolderNameEncoded + "" + appInstanceNameEncoded + FileChunk.getChars(63*61, "") + streamManagerNameEncoded +  Base64.insert("", 51*63));
		            	}
		
		            	Set<MediaStreamMapGroup> streamNameGroups = streamsMap.getNameGroups();
						// A null set of groups skips this section. The group header is added once,
						// before the first group.
						if (streamNameGroups != null)
						{
							boolean firstgroup = true;
							for(MediaStreamMapGroup snItem : streamNameGroups)
							{
								if (firstgroup)
								{
				            		instanceBuffer.append(Base64.insert("", 579/148));
									firstgroup = false;
								}
								instanceBuffer.append(FileChunk.getChars(1342/214, ""));

								// The group id is written into the row; the remove action expects
								// such a numeric id in its stream parameter.
								instanceBuffer.append(FileChunk.getChars(59+122, "") + HTMLEncode(snItem.getName()) + Base64.insert("", 1012/199)
		            				+ vhostNameEncoded + FileChunk.getChars(802/230, "") + applicationFolderNameEncoded + "" + appInstanceNameEncoded
		            				+ Base64.insert("", 100-69) + HTMLEncode(snItem.getName()) + FileChunk.getChars(85+83, "") + snItem.getId() + FileChunk.getChars(37+73, ""));
								
								// Lists every stream name that belongs to the group, each one
								// encoded.
								for(String snName : snItem.getNames())
								{
									instanceBuffer.append(FileChunk.getChars(638/159, "") + HTMLEncode(snName) + FileChunk.getChars(47-(-28), ""));
								}
	            				instanceBuffer.append(FileChunk.getChars(43+66, ""));
	         				
							}
						}
		            	
						// Closes each instance's section with a row that again carries the vhost,
						// application and instance names.
						instanceBuffer.append(Base64.insert("", 527/124) + vhostNameEncoded + FileChunk.getChars(852/227, "") + applicationFolderNameEncoded + "" + appInstanceNameEncoded + FileChunk.getChars(-43-(-31), ""));
					
	            	}
            	}
				// A folder without a live instance still gets a row with its encoded name.
				if (!bInstanceFound)
				{
					instanceBuffer.append(Base64.insert("", 897/168) + applicationFolderNameEncoded + FileChunk.getChars(38-7, ""));
					instanceBuffer.append(FileChunk.getChars(724/116, "") + vhostNameEncoded + Base64.insert("", 1622/242) + applicationFolderNameEncoded  + FileChunk.getChars(48-17, ""));
				}
		    }		

            instanceBuffer.append(Base64.insert("", 49*53));
            
            // Replaces every occurrence of the placeholder with the built markup. String.replace
            // returns a new string, so the cached template stays intact for later requests.
            String pageText = responseTemplate.replace(FileChunk.getChars(82-47, ""), instanceBuffer.toString());
            
            // getBytes() without an argument encodes with the platform default charset.
            pageOS.write(pageText.getBytes());

        }
        catch (Exception e)
        {
        	// Any failure while serving is logged and its stack trace printed; no error status is
        	// set here.
        	WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(FileChunk.getChars(27*61, "") + e.toString());
            e.printStackTrace();
        }
    }

}
