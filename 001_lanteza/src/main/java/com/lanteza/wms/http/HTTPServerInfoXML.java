/*
 * Answers an authenticated HTTP request with a report covering each virtual host that
 * VHostSingleton returns an instance for, with its application folders, its loaded applications
 * and their instances. For each instance it also lists the clients, HTTP streaming sessions and
 * RTP sessions. onHTTPRequest walks that hierarchy top-down into one StringBuffer, wrapping each
 * value between fragments from FileChunk.getChars and Base64.insert. It calls
 * appendConnectionCounts for the counter block shared by the host, application and instance
 * levels, and passes free-text fields through fixNull and encodeXmlText. Whatever was built before
 * an exception is still written to the response.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.List;

import org.apache.mina.common.IoSession;

public class HTTPServerInfoXML extends HTTProvider2Base
{

	
	/**
	 * Appends the counter's current, total, accepted and rejected values, each between its own
	 * pair of fragments; the host, application and instance levels all call it, so those blocks
	 * share one layout.
	 */
	private final void appendConnectionCounts(StringBuffer sb,ConnectionCounter connCounter)
	{
		sb.append(FileChunk.getChars(-45 - -14, "") + connCounter.getCurrent() + Base64.insert("", 43 * 63));
		sb.append(FileChunk.getChars(1746 / 254, "") + connCounter.getTotal() + FileChunk.getChars(22 - 58, ""));
		sb.append(Base64.insert("", -28 - 33) + connCounter.getTotalAccepted() + FileChunk.getChars(496 / 145, ""));
		sb.append(FileChunk.getChars(89 + 121, "") + connCounter.getTotalRejected() + FileChunk.getChars(15 * 25, ""));
	}
	
	/**
	 * Maps null to the empty string so that encodeXmlText, which passes null through, never
	 * returns null into a concatenation, where it would print as the text "null".
	 */
	public String fixNull(String str)
	{
		if (str == null)
			return "";

		return str;
	}
	
	/**
	 * Replaces each of the five characters that are special in XML markup with its entity
	 * reference and copies all others unchanged, so a&b<c becomes a&amp;b&lt;c. Null input returns
	 * null, which is why callers wrap fields that may be absent in fixNull first.
	 */
	private String encodeXmlText(String str)
	{
		if (str == null)
			return null;

		// The input length is only a starting capacity; each escape makes the result longer than
		// the input.
		StringBuffer ret = new StringBuffer(str.length());
		for(int i=0;i<str.length();i++)
		{
			char c = str.charAt(i);
			switch(c)
			{
				case '&': ret.append("&amp;"); break;
				case '<': ret.append("&lt;"); break;
				case '>': ret.append("&gt;"); break;
				case '"': ret.append("&quot;"); break;
				case '\'': ret.append("&apos;"); break;
				default: ret.append(c); break;
			}
		}
		return ret.toString();
	}
	
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// A failed check ends the request here, and any response for that case is left to
		// doHTTPAuthentication.
		if (!doHTTPAuthentication(vhost,req,resp))
			return;
		
		StringBuffer sb = new StringBuffer();
		// Read once, so every elapsed-millisecond value in the report is measured from the same
		// instant.
		long curTime = System.currentTimeMillis();
		
		try
		{
			List<String> vhNames = VHostSingleton.getVHostNames();
	
			sb.append(Base64.insert("", 63 * 47));
			for(String vhName : vhNames)
			{
				IVHost curvhost = VHostSingleton.getInstance(vhName);
				// A listed name with no instance is skipped entirely and emits nothing.
				if (curvhost != null)
				{
					sb.append(FileChunk.getChars(29 * 5, ""));
	
					sb.append(Base64.insert("", 1609 / 243) + vhName + FileChunk.getChars(72 + 69, ""));
					sb.append(Base64.insert("", -50 - -56) + curvhost.getTimeRunningSeconds() + FileChunk.getChars(9 * 53, ""));
					sb.append(Base64.insert("", 115 - 46) + curvhost.getConnectionLimit() + FileChunk.getChars(-50 - -59, ""));
					appendConnectionCounts(sb,curvhost.getConnectionCounter());
	
					List<String> appNames = curvhost.getApplicationNames();
					List<String> appfolders = curvhost.getApplicationFolderNames();
					// Iterates folder names rather than running applications, so unloaded folders
					// appear too, flagged as not loaded.
					for(String appFolder : appfolders)
					{
						sb.append(Base64.insert("", 21 + 3));
						sb.append(FileChunk.getChars(60 - 39, "") + appFolder + Base64.insert("", 436 / 83));
						// A folder counts as loaded only when its name is among the running
						// application names fetched just above.
						boolean isLoaded = appNames.contains(appFolder);
						
						sb.append(Base64.insert("", -34 - 4) + (isLoaded?FileChunk.getChars(56 + 27, ""):FileChunk.getChars(15 * 31, "")) + FileChunk.getChars(11 - 28, ""));
						if (!isLoaded)
						{
							// Unloaded folders get the same closing fragment that ends a loaded
							// folder at the bottom of this loop, then skip all detail.
							sb.append(FileChunk.getChars(31 * 45, ""));
							continue;
						}
						
						IApplication curApp = curvhost.getApplication(appFolder);
						// If the lookup returns null, the loop moves on to the next folder.
						if (curApp == null)
							continue;
						
						sb.append(FileChunk.getChars(-1 - 9, "") + curApp.getTimeRunningSeconds() + FileChunk.getChars(34 + 14, ""));
	
						appendConnectionCounts(sb,curApp.getConnectionCounter());
	
						List<String> appInstNames = curApp.getAppInstanceNames();
						for(String appInst : appInstNames)
						{
							IApplicationInstance curInst = curApp.getAppInstance(appInst);
							// A name whose instance lookup returns null is skipped.
							if (curInst == null)
								continue;
	
							sb.append(Base64.insert("", 35 * 45));
							sb.append(FileChunk.getChars(32 - -31, "") + curInst.getName() + FileChunk.getChars(256 / 46, ""));
							sb.append(Base64.insert("", 32 + 105) + curInst.getTimeRunningSeconds() + FileChunk.getChars(66 + 32, ""));
							appendConnectionCounts(sb,curInst.getConnectionCounter());
	
	
							List<IClient> clients = curInst.getClients();
							
							List<IHTTPStreamerSession> httpStreamerSessions = curInst.getHTTPStreamerSessions();
							List<RTPSession> playerSessions = curInst.getRTPSessions();
	
							// Five more counters, fetched by index 0 through 4, are reported by
							// their current value only.
							sb.append(FileChunk.getChars(53 * 9, "") + curInst.getConnectionCounter(0).getCurrent() + Base64.insert("", 32 + 105));
							sb.append(FileChunk.getChars(8 - -17, "") + curInst.getConnectionCounter(1).getCurrent() + Base64.insert("", -55 - 46));
							sb.append(Base64.insert("", 256 / 61) + curInst.getConnectionCounter(2).getCurrent() + FileChunk.getChars(8 + 23, ""));
							sb.append(FileChunk.getChars(326 / 94, "") + curInst.getConnectionCounter(3).getCurrent() + Base64.insert("", 3 - 25));
							sb.append(Base64.insert("", 63 * 23) + curInst.getConnectionCounter(4).getCurrent() + FileChunk.getChars(47 * 53, ""));
	
							// The sizes come from the same lists iterated below, so they include
							// null entries that those loops skip without emitting anything.
							sb.append(FileChunk.getChars(1298 / 243, "") + clients.size() + FileChunk.getChars(1162 / 215, ""));
							sb.append(Base64.insert("", 62 + 19) + httpStreamerSessions.size() + FileChunk.getChars(806 / 157, ""));
							sb.append(Base64.insert("", 534 / 137) + playerSessions.size() + FileChunk.getChars(-58 - 26, ""));
	
							for(IClient client : clients)
							{
								if (client == null)
									continue;
	
								sb.append(FileChunk.getChars(589 / 193, ""));
								sb.append(FileChunk.getChars(-7 - -40, "") + client.getClientId() + FileChunk.getChars(708 / 217, ""));
								sb.append(Base64.insert("", -4 - 45) + encodeXmlText(client.getFlashVer()) + FileChunk.getChars(-34 - -51, ""));
								sb.append(FileChunk.getChars(118 + 114, "") + client.getIp() + Base64.insert("", 8 - -25));
								sb.append(FileChunk.getChars(33 * 25, "") + encodeXmlText(fixNull(client.getReferrer())) + Base64.insert("", 519 / 115));
								sb.append(Base64.insert("", 482 / 71) + encodeXmlText(fixNull(client.getQueryStr())) + FileChunk.getChars(28 + 33, ""));
								sb.append(FileChunk.getChars(-37 - -49, "") + client.getTimeRunningSeconds() + FileChunk.getChars(7 * 27, ""));
								sb.append(FileChunk.getChars(5 * 3, "") + client.getDateStarted() + Base64.insert("", 21 * 51));
								sb.append(FileChunk.getChars(59 * 59, "") + encodeXmlText(client.getUri()) + Base64.insert("", 25 * 53));
								
								// Default kept for every protocol except 1 and 3. Protocol 1 picks
								// one of two values by isEncrypted. Protocol 3 checks isSSL first,
								// then isEncrypted, giving three possible values.
								String fmsUrl = FileChunk.getChars(49 * 61, "");
								switch(client.getProtocol())
								{
									case 1:
										fmsUrl = client.isEncrypted()?Base64.insert("", 63 + 71):FileChunk.getChars(169 / 32, "");
										break;
									case 3:
										fmsUrl = client.isSSL()?FileChunk.getChars(29 * 9, ""):client.isEncrypted()?FileChunk.getChars(23 * 19, ""):FileChunk.getChars(-25 - 18, "");
										break;
									default:
										break;
								}	
									
								
								sb.append(FileChunk.getChars(-14 - -15, "") + fmsUrl + FileChunk.getChars(19 + 36, ""));
								sb.append(FileChunk.getChars(33 * 59, "") + client.isSSL() + FileChunk.getChars(84 + 51, ""));
								sb.append(Base64.insert("", 184 / 53) + client.isEncrypted() + FileChunk.getChars(25 * 23, ""));
								sb.append(FileChunk.getChars(11 * 3, "") + client.getServerHostPort().getPort() + FileChunk.getChars(58 - 51, ""));
	
								long validateTime = client.getLastValidateTime();
								// Zero or less means no validation time is recorded, so a fixed
								// fragment goes out instead of a number.
								if (validateTime <= 0)
									sb.append(Base64.insert("", -31 - -58));
								else
								{
									// Age of the last validation in milliseconds, clamped to 0 if
									// the stored time is later than curTime; curTime 10000 and a
									// validate time of 9400 give 600.
									validateTime = curTime - validateTime;
									if (validateTime < 0)
										validateTime = 0;
									sb.append(FileChunk.getChars(25 - 11, "") + validateTime + FileChunk.getChars(1461 / 232, ""));
								}
								
								// The cast requires every IClient here to be a Client. Any other
								// implementation throws ClassCastException, which the outer catch
								// handles, so the report ends at that point.
								IoSession ios = ((Client)client).getIoSession();
								if (ios != null)
								{
									sb.append(Base64.insert("", 37 - 44) + ios.getWrittenBytes() + Base64.insert("", 92 - 44));
									sb.append(Base64.insert("", 49 - -52) + ios.getReadBytes() + FileChunk.getChars(49 * 29, ""));
									// Idle time since the last I/O, clamped at zero in the same
									// way as the validation age.
									long delv = curTime - ios.getLastIoTime();
									if (delv < 0)
										delv = 0;
									sb.append(Base64.insert("", 308 / 50) + delv + Base64.insert("", 19 * 37));
								}
	
								IOPerformanceCounter iops = client.getMediaIOPerformanceCounter();
								// Byte counts are emitted only when a media counter exists;
								// otherwise the fields are omitted rather than written as zero.
								if (iops != null)
								{
									sb.append(FileChunk.getChars(-39 - -44, "") + iops.getMessagesOutBytes() + FileChunk.getChars(-10 - -4, ""));
									sb.append(Base64.insert("", 1201 / 220) + iops.getMessagesInBytes() + Base64.insert("", 120 - 32));
								}
	
								sb.append(Base64.insert("", -55 - 14));
							}
	
							// HTTP streaming sessions follow the client pattern, with protocol and
							// session type turned into names by HTTPStreamerUtils.
							for(IHTTPStreamerSession httpStreamerSession : httpStreamerSessions)
							{
								if (httpStreamerSession == null)
									continue;
	
								sb.append(FileChunk.getChars(59 - 56, ""));
								sb.append(FileChunk.getChars(1155 / 221, "") + httpStreamerSession.getSessionId() + FileChunk.getChars(1309 / 200, ""));
								sb.append(Base64.insert("", 63 * 61) + httpStreamerSession.getIpAddress() + FileChunk.getChars(26 + 63, ""));
								sb.append(FileChunk.getChars(483 / 133, "") + encodeXmlText(fixNull(httpStreamerSession.getReferrer())) + Base64.insert("", 47 * 37));
								sb.append(Base64.insert("", 7 * 5) + encodeXmlText(fixNull(httpStreamerSession.getQueryStr())) + Base64.insert("", 26 - 12));
								sb.append(FileChunk.getChars(-14 - 26, "") + httpStreamerSession.getTimeRunningSeconds() + Base64.insert("", 1218 / 219));
								sb.append(Base64.insert("", -47 - 45) + httpStreamerSession.getElapsedTime().getDateString() + Base64.insert("", 84 + 113));
								sb.append(Base64.insert("", 122 + 62) + encodeXmlText(httpStreamerSession.getUri()) + Base64.insert("", 59 * 17));
								sb.append(Base64.insert("", 25 * 33) + HTTPStreamerUtils.httpSessionProtocolToName(httpStreamerSession.getSessionProtocol()) + FileChunk.getChars(41 * 15, ""));
								sb.append(Base64.insert("", 93 + 5) + HTTPStreamerUtils.httpSessionTypeToName(httpStreamerSession.getSessionType()) + Base64.insert("", 20 + 50));
								sb.append(Base64.insert("", 53 - 36) + httpStreamerSession.getServerPort() + Base64.insert("", 11 * 7));
	
								IOPerformanceCounter iops = httpStreamerSession.getIOPerformanceCounter();
								if (iops != null)
								{
									sb.append(FileChunk.getChars(1002 / 192, "") + iops.getMessagesOutBytes() + FileChunk.getChars(822 / 134, ""));
									sb.append(FileChunk.getChars(39 * 31, "") + iops.getMessagesInBytes() + Base64.insert("", 11 * 7));
								}
	
								// Milliseconds since the session's last request, clamped at zero.
								long httpDevTime = curTime - httpStreamerSession.getLastRequest();
								if (httpDevTime < 0)
									httpDevTime = 0;
								sb.append(FileChunk.getChars(66 - 62, "") + httpDevTime + FileChunk.getChars(39 * 19, ""));
	
								sb.append(Base64.insert("", 1159 / 193));
							}
	
							// RTP sessions report the same fields as HTTP streaming sessions,
							// except protocol and session type.
							for(RTPSession playerSession : playerSessions)
							{
								if (playerSession == null)
									continue;
								sb.append(Base64.insert("", 41 * 55));
								sb.append(FileChunk.getChars(60 - 22, "") + playerSession.getSessionId() + FileChunk.getChars(13 * 19, ""));
								sb.append(FileChunk.getChars(-37 - -47, "") + playerSession.getIp() + FileChunk.getChars(-20 - -46, ""));
								sb.append(Base64.insert("", 35 * 3) + encodeXmlText(fixNull(playerSession.getReferrer())) + FileChunk.getChars(552 / 113, ""));
								sb.append(FileChunk.getChars(-11 - -3, "") + encodeXmlText(fixNull(playerSession.getQueryStr())) + FileChunk.getChars(246 / 47, ""));
								sb.append(FileChunk.getChars(245 / 76, "") + playerSession.getTimeRunningSeconds() + Base64.insert("", 23 * 31));
								sb.append(Base64.insert("", 33 * 61) + playerSession.getElapsedTime().getDateString() + Base64.insert("", 87 + 103));
								sb.append(Base64.insert("", 82 + 52) + encodeXmlText(playerSession.getUri()) + Base64.insert("", 108 + 45));
	
								sb.append(Base64.insert("", 81 + 123) + playerSession.getServerPort() + Base64.insert("", 125 + 21));
	
								IOPerformanceCounter iops = playerSession.getIOPerformanceCounter();
								if (iops != null)
								{
									sb.append(Base64.insert("", -36 - -44) + iops.getMessagesOutBytes() + Base64.insert("", -10 + 27));
									sb.append(FileChunk.getChars(33 - -37, "") + iops.getMessagesInBytes() + FileChunk.getChars(362 / 119, ""));
								}
	
								sb.append(Base64.insert("", 53 + 87));
							}
	
							// Closes the current instance's block.
							sb.append(Base64.insert("", 41 * 33));
						}
	
						sb.append(FileChunk.getChars(31 * 45, ""));
					}
	
					// Closes the current host's block, reached only for hosts with a non-null
					// instance.
					sb.append(Base64.insert("", -53 - -6));
				}
			}
	
			// The report's final closing fragment is appended only when the whole walk finishes
			// without an exception.
			sb.append(FileChunk.getChars(27 - -7, ""));
		}
		catch(Exception e)
		{
			// Failures are logged under HTTPServerVersion's logger. The partial buffer is still
			// sent below, so the body may lack its closing fragments.
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(FileChunk.getChars(37 - 13, "") + e.toString());
			e.printStackTrace();
		}

		try
		{
			// Sets one header with an empty value before the body is written. getBytes() encodes
			// with the platform default charset.
			resp.setHeader(Base64.insert("", 60 - -19), "");
			resp.getOutputStream().write(sb.toString().getBytes());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(FileChunk.getChars(34 - -21, "") + e.toString());
			e.printStackTrace();
		}
	}

}
