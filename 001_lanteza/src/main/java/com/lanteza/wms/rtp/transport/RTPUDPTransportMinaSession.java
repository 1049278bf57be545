/*
 * Sends byte ranges over a MINA IoSession and counts each send on the attached RTPUDPHandler. For
 * a different target, when the session belongs to an acceptor, a new session from that acceptor to
 * the target, with the same local address, carries the data. Errors are logged and never thrown to
 * the caller.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.IoAcceptor;

public class RTPUDPTransportMinaSession implements IUDPTransportSession
{
	public IoSession session = null;
	public RTPUDPHandler udpHandler = null;
	
	public void init(IoSession session, RTPUDPHandler udpHandler)
	{
		this.session = session;
		this.udpHandler = udpHandler;
	}
	
    public void write(byte[] byteArray, int offset, int length, SocketAddress remoteAddress) 
    {
        try
        {
           	// With no session nothing is sent and nothing is counted.
           	if (session != null)
           	{
               	// A null target or the session's own remote address writes on the existing
               	// session.
               	if (remoteAddress != null && !remoteAddress.equals(session.getRemoteAddress()) && session.getService() instanceof IoAcceptor)
           		{
           			((IoAcceptor)session.getService()).newSession(remoteAddress, session.getLocalAddress()).write(ByteBuffer.wrap(byteArray, offset, length));
           		}
           		else
           		{
           			session.write(ByteBuffer.wrap(byteArray, offset, length));
           		}
           		
           		// Counted once the write has been issued, whichever session carried it.
           		if (udpHandler != null)
           		{
           			udpHandler.incSentPacketCount();
           		}
           	}
        }
        catch (Exception e) 
        {
            WMSLoggerFactory.getLogger(RTPUDPTransportMinaSession.class).error(Base64.insert("", -26-1)+e.toString());
        }        	
    }
}
