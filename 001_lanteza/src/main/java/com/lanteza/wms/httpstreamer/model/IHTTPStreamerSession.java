package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;

public interface IHTTPStreamerSession
{
	public void lockRepeaterStreams(List<String> streamNames, String domain, String ipAddress, String userAgent);

	public ConnectionHolder getConnectionHolder();

	public Object getLock();

	public String getSessionId();

	public void setSessionId(String sessionId);

	public void setVHost(IVHost vhost);

	public void touch(long reqTime);

	public long getLastRequest();

	public boolean isTimeout(long timeNow);

	public void setActive(boolean val);

	public boolean isActive();

	public void shutdown();

	public IMediaStream getStream();

	public void setStream(IMediaStream stream);

	public void setTimeoutSession(boolean timeoutSession);

	public void setSessionTimeout(int sessionTimeout);

	public boolean isValidated();

	public boolean checkAndSetPlayLogged();

	public void addIOPerformance(IOPerformanceCounter ioPerformanceCounterTotal);

	public void addIOPerformance2(IOPerformanceCounter ioPerformanceCounterTotal2);

	public void setHTTPStreamerAdapter(IHTTPStreamerAdapter httpStreamerAdapter);

	public IApplicationInstance getAppInstance();

	public void setAppInstance(IApplicationInstance appInstance);

	public int getSessionType();

	public void setSessionType(int sessionType);

	public void setLiveStreamingPacketizer(String liveStreamingPacketizer);

	public String getIpAddress();

	public void setIpAddress(String ipAddress);

	public void updateLoggingValues();

	public void clearLoggingValues();

	public int getSessionProtocol();

	public void setServerIp(String serverIp);

	public int getServerPort();

	public void setServerPort(int serverPort);

	public void setUserAgent(String userAgent);

	public String getUri();

	public void setUri(String uri);

	public String getReferrer();

	public void setReferrer(String referrer);

	public String getQueryStr();

	public void setQueryStr(String queryStr);

	public boolean isAcceptSession();

	public void setCookieStr(String cookieStr);

	public void extractHTTPRequestInfo(IHTTPRequest req);

	public void addUserHTTPHeaders(IHTTPResponse httpResp);

	public HTTPStreamerStreamNameParts getStreamNameParts(String streamName);

	public void putStreamNameParts(String streamName, HTTPStreamerStreamNameParts streamNameParts);

	public IOPerformanceCounter getIOPerformanceCounter();

	public void putFileInfo(String streamName, HTTPStreamerFileInfo fileInfo);

	public String getStreamName();

	public void setStreamName(String streamName);

	public void setStreamExt(String streamExt);

	public boolean isValidStreamDomainStr(String streamDomainStr);

	public String validStreamDomainToString();

	public void addStreamDomainStrs(List<String> streamDomainList);

	public void addStreamDomainStr(String streamDomainStr);

	public ElapsedTimer getElapsedTime();

	public double getTimeRunningSeconds();

	public String getUserQueryStr();

	public void setDvrSessionInfo(DvrSessionInfo dvrSessionInfo);

	public DvrSessionInfo getDvrSessionInfo();

	public long getPlayStart();

	public long getPlayDuration();

	public boolean isRedirectSession();

	public String getRedirectSessionURL();

	public void doSessionRedirect(IHTTPResponse resp);
}
