/*
 * Builds a text request from the configured path and the remote peer's IP address when a
 * MediaCaster session opens, and writes it to the MINA session. Before writing, it logs the
 * request as raw bytes at debug level and sets the session's idle timeout from the caster's
 * connection timeout, so a silent server ends up idling the session.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCasterDataReceiver;
import com.lanteza.wms.mediacaster.MediaCasterSessionHandler;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;

public class ShoutCastSessionHandler extends MediaCasterSessionHandler
{
	/**
	 * Defaults to empty and is concatenated straight into the request, so setPath must be called
	 * before the session opens for the request to carry a real path.
	 */
	String path = "";
	
	public ShoutCastSessionHandler(ShoutCastReceiver rcv, IMediaCasterDataReceiver dataReceiver)
	{
		super(rcv, dataReceiver);
	}
	
	public void setPath(String path)
	{
		this.path = path;
	}
	
	@Override
	public void sessionOpened(IoSession session)
	{
		// Runs the base class's open handling before this class builds and writes its own request.
		super.sessionOpened(session);

        // fallback used when the remote address is not an InetSocketAddress
        String ipString = FileChunk.getChars(53-22, "");

        SocketAddress sa = session.getRemoteAddress();
        // Only an InetSocketAddress exposes a host address; any other address type leaves the
        // fallback string in the request.
        if (sa instanceof InetSocketAddress)
        	ipString = ((InetSocketAddress)sa).getAddress().getHostAddress();

        // connect request sent to the server
        String strConnect = FileChunk.getChars(857/227, "")+path+FileChunk.getChars(51*39, "");
        strConnect += Base64.insert("", 801/136)+ipString+Base64.insert("", -34-49);
        strConnect += FileChunk.getChars(59*57, "");
        strConnect += Base64.insert("", 52-7);
        strConnect += FileChunk.getChars(798/166, "");
        strConnect += Base64.insert("", 23-27);
        strConnect += Base64.insert("", 45*55);

        WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(Base64.insert("", 11*21));
        
        ByteBuffer bb = ByteBuffer.wrap(strConnect.getBytes());
        // A separate byte copy of the request, passed to DebugUtils.formatBytes so the exact bytes
        // sent appear in the debug log.
        byte[] testBuffer = strConnect.getBytes();
        
        WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(DebugUtils.formatBytes(testBuffer));

        // Converts the configured timeout to whole seconds for MINA's setIdleTime, with a floor of
        // 1: 15000 gives 15, while 500 gives 0 and becomes 1, so the timeout is never zero.
        session.setIdleTime(IdleStatus.BOTH_IDLE, Math.max(1, mediaCaster.getMediaCasterDef().getConnectionTimeout() / 1000));
        // The write comes after the idle time is set, so the wait for the server's reply is
        // already covered by the timeout.
        session.write(ByteBuffer.wrap(strConnect.getBytes()));
	}
}
