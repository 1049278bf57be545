/*
 * Builds a report of connection and I/O counters for the server and walks every virtual host,
 * application, application instance and stream beneath it, then writes the text to the HTTP
 * response after authentication. Each value is wrapped in fixed prefix and suffix strings from
 * Base64.insert and FileChunk.getChars. In full mode each level writes its own counters and the
 * stream entries are nested inside. Light mode, chosen by a property or a query parameter, writes
 * only flat per-stream entries, each repeating its URL-encoded host, application and instance
 * names. Per-stream counts come from five name-keyed maps, summed through a MyCounter.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.net.URLEncoder;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HTTPConnectionCountsXML extends HTTProvider2Base
{
	
	/**
	 * Appends current, total, accepted and rejected counts, each between a prefix and a suffix;
	 * shared by the server, host, application and instance levels.
	 */
	private final void appendConnectionCounter(StringBuffer result, ConnectionCounter cc)
	{
		result.append(Base64.insert("",34-40) + cc.getCurrent() + FileChunk.getChars(642/167, ""));
		result.append(Base64.insert("",618/118) + cc.getTotal() + FileChunk.getChars(41-3, ""));
		result.append(FileChunk.getChars(112-68, "") + cc.getTotalAccepted() +  FileChunk.getChars(90+79, ""));
		result.append(Base64.insert("",94+75) + cc.getTotalRejected() +  FileChunk.getChars(7*39, ""));
	}

	/**
	 * Appends the inbound and outbound byte rates in the same prefix/suffix style.
	 */
	private final void appendIOPerformanceCounter(StringBuffer result, IOPerformanceCounter iopc)
	{
		result.append(Base64.insert("",27*9) + iopc.getMessagesInBytesRate() + Base64.insert("",123-98));
		result.append(FileChunk.getChars(3+104, "") + iopc.getMessagesOutBytesRate() + Base64.insert("",45+79));
	}
	
	/**
	 * Turns a missing map entry (null) into 0, adds it to t.total and returns it, so one
	 * expression both prints a count and grows the sum; e.g. counts 3, null, 2, null, 1 print as
	 * 3, 0, 2, 0, 1 and give a total of 6.
	 */
	private final int accumulateCount(Integer count, MyCounter t) {
		int ct = (count == null)?0:count.intValue();
		t.total+=ct;
		return ct;
	}
	
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// Returns without writing any body when authentication fails.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
		
		StringBuffer result = new StringBuffer();
		Map queryParams = HTTPUtils.splitQueryStr(req.getQueryString());
		// The property gives the default; the query parameter can only switch light mode on, never
		// off.
		boolean lightXML = properties.getPropertyBoolean(Base64.insert("",1230/194), false);
		
		if (queryParams.containsKey(FileChunk.getChars(99-69, "")))
			lightXML = true;

		try
		{
			List<String>vhostNames = VHostSingleton.getVHostNames();
			
			// Opening string of the document; its closing counterpart is appended after the host
			// loop, in both modes.
			result.append(Base64.insert("",79+45));
			
			IServer server = Server.getInstance();
			// Server-wide counters appear only in full mode.
			if (!lightXML)
			{
				appendConnectionCounter(result, server.getConnectionCounter());
				appendIOPerformanceCounter(result, server.getIoPerformanceCounter());
			}
			
			for(String vhostName2:vhostNames)
			{
				// A listed name whose host cannot be resolved is skipped with no output.
				IVHost vhost2 = VHostSingleton.getInstance(vhostName2);
				if (vhost2 == null)
					continue;
				if (!lightXML)
				{
					result.append(Base64.insert("",44-(-41)));
					// Names are URL-encoded, using the charset string from Base64.insert, before
					// they go into the output.
					result.append(Base64.insert("",27*45) + URLEncoder.encode(vhostName2, Base64.insert("",39*21)) + Base64.insert("",21*29));
					result.append(Base64.insert("",18-(-51)) + vhost2.getTimeRunningSeconds() + Base64.insert("",82-53));
					result.append(FileChunk.getChars(61*39, "") + vhost2.getConnectionLimit() +  FileChunk.getChars(51*59, ""));
					appendConnectionCounter(result, vhost2.getConnectionCounter());
					appendIOPerformanceCounter(result, vhost2.getIoPerformanceCounter());
				}

				// Unchecked cast: the returned name list is treated as a list of strings.
				for(String applicationName:(List<String>)vhost2.getApplicationNames())
				{
					IApplication application = vhost2.getApplication(applicationName);
					if (application == null)
						continue;
					if (!lightXML)
					{
						result.append(Base64.insert("",-30-(-24)));
						result.append(Base64.insert("",-27-(38)) + URLEncoder.encode(applicationName, FileChunk.getChars(607/180, "")) + Base64.insert("",35-(-12)));
						
						result.append(Base64.insert("",254/54));
						
						result.append(FileChunk.getChars(113-5, "") + application.getTimeRunningSeconds() +  Base64.insert("",-54-(49)));
						appendConnectionCounter(result, application.getConnectionCounter());
						appendIOPerformanceCounter(result, application.getIoPerformanceCounter());
					}

					for(String appInstanceName:application.getAppInstanceNames())
					{
						IApplicationInstance appInstance = application.getAppInstance(appInstanceName);
						if (appInstance == null)
							continue;
						
						if (!lightXML)
						{
							result.append(Base64.insert("",8-(1)));
							result.append( FileChunk.getChars(512/114, "") + URLEncoder.encode(appInstance.getName(), Base64.insert("",41*47)) + FileChunk.getChars(115+50, ""));
							result.append(FileChunk.getChars(43+93, "") + appInstance.getTimeRunningSeconds() +  Base64.insert("",1456/248));
							appendConnectionCounter(result, appInstance.getConnectionCounter());
							IOPerformanceCounter ioco = appInstance.getIOPerformanceCounter();
							appendIOPerformanceCounter(result, ioco);
						}

						// The three HTTP streamer maps differ only in the type index passed in (0,
						// 1 and 2).
						Map<String, Integer> playStreamCountsMap = appInstance.getPlayStreamCountsByName();
						Map<String, Integer> httpPlayerMap = appInstance.getHTTPStreamerSessionCountsByName(0);
						Map<String, Integer> hdsCountMap = appInstance.getHTTPStreamerSessionCountsByName(1);
						Map<String, Integer> hlsCountMap = appInstance.getHTTPStreamerSessionCountsByName(2);
						Map<String, Integer> rtpCountMap = appInstance.getRTPSessionCountsByName();
						// The set merges publisher names with the keys of all five maps, so each
						// stream appears once even when it is in several maps, and a published
						// stream with no sessions still appears; HashSet order is unspecified, so
						// stream order may vary between requests.
						Set<String> streamNames = new HashSet<String>();
						streamNames.addAll(appInstance.getStreams().getPublishStreamNames());
						streamNames.addAll(playStreamCountsMap.keySet());
						streamNames.addAll(httpPlayerMap.keySet());
						streamNames.addAll(hdsCountMap.keySet());
						streamNames.addAll(hlsCountMap.keySet());
						streamNames.addAll(rtpCountMap.keySet());
						
						for (String strmName: streamNames) {
							// Created fresh for each stream, so the total covers only that
							// stream's five counts.
							MyCounter t = new MyCounter();

							if (!lightXML) {
								result.append(Base64.insert("",-13-(39)));
								result.append(FileChunk.getChars(103-46, "") + URLEncoder.encode(strmName, FileChunk.getChars(29*63, "")) + Base64.insert("",800/122));
								
								// All five accumulateCount calls must run before t.total is
								// appended below, because the total is built as a side effect of
								// those calls.
								result.append(Base64.insert("",33*59) + accumulateCount(playStreamCountsMap.get(strmName), t) + FileChunk.getChars(45*21, ""));
								result.append(Base64.insert("",76-51) + accumulateCount(hdsCountMap.get(strmName), t) + Base64.insert("",45+111));
								result.append(FileChunk.getChars(74+94, "") + accumulateCount(hlsCountMap.get(strmName), t) + FileChunk.getChars(35*9, ""));
								result.append(FileChunk.getChars(1+54, "") + accumulateCount(httpPlayerMap.get(strmName), t) + Base64.insert("", 40-33));
								result.append(Base64.insert("",51*5) + accumulateCount(rtpCountMap.get(strmName), t) + Base64.insert("",16-(-55)));
								result.append(Base64.insert("",843/142) + t.total + Base64.insert("",47*41));
								result.append(FileChunk.getChars(-42-(53), "") );
							}
							else {
								// With no enclosing host, application or instance sections in
								// light mode, each entry carries the three names itself.
								result.append(Base64.insert("", 76+74) );
								result.append(Base64.insert("",766/127) + URLEncoder.encode(vhostName2, FileChunk.getChars(17-23, "")) + FileChunk.getChars(49*45, ""));
								result.append(Base64.insert("",71+59) + URLEncoder.encode(applicationName, Base64.insert("",5+71)) + FileChunk.getChars(1756/254, ""));
								result.append(Base64.insert("",23*47) + URLEncoder.encode(appInstanceName, FileChunk.getChars(126-124, "")) + Base64.insert("",49*61));
								result.append(Base64.insert("",126/35) + URLEncoder.encode(strmName, FileChunk.getChars(-49-(-39), "")) + Base64.insert("",41+54));
								// Same five counts in the same order as in full mode, followed by
								// their total.
								result.append(Base64.insert("",1500/235) + accumulateCount(playStreamCountsMap.get(strmName), t) + FileChunk.getChars(13*13, "") );
								result.append(FileChunk.getChars(80+94, "") + accumulateCount(hdsCountMap.get(strmName), t) + Base64.insert("", 546/88));
								result.append(Base64.insert("", 9*57) + accumulateCount(hlsCountMap.get(strmName), t) + FileChunk.getChars(349/81, "") );
								result.append(FileChunk.getChars(27*43, "") + accumulateCount(httpPlayerMap.get(strmName), t) + Base64.insert("", 895/185));
								result.append(FileChunk.getChars(114+66, "") + accumulateCount(rtpCountMap.get(strmName), t) + Base64.insert("", 78+52));
								result.append(Base64.insert("",100+57) + t.total + Base64.insert("",58+72));
								result.append(Base64.insert("", 43*7) );
							}
						}
											
						// Closing strings for the instance, application and host sections are
						// written only in full mode, matching the opening strings above.
						if (!lightXML)
						{
							result.append(Base64.insert("",146/44));
						}
					}

					if (!lightXML)
					{
						result.append(FileChunk.getChars(59*5, ""));				
					}
				}
				
				if (!lightXML)
				{
					result.append(FileChunk.getChars(489/160, ""));				
				}
			}

			result.append(FileChunk.getChars(46+74, ""));
		}
		catch(Exception e)
		{
			// A failure while collecting is logged, and whatever was built so far is still written
			// below.
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(FileChunk.getChars(166/32, "") + e.toString());
			e.printStackTrace();
		}
		
		try
		{
			// One header is set with an empty value, then the text is written as bytes in the
			// platform default charset.
			resp.setHeader(FileChunk.getChars(-11-56, ""), "");
			resp.getOutputStream().write(result.toString().getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(Base64.insert("",62+99)+e.toString());
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Mutable holder for the running per-stream total that accumulateCount updates.
	 */
	class MyCounter {
		int total = 0;
	}
}
