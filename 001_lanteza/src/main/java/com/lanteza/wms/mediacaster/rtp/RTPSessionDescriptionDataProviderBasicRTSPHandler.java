package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class RTPSessionDescriptionDataProviderBasicRTSPHandler extends IoHandlerAdapter {
	
    RTPSessionDescriptionDataProviderBasicRTSPWorker worker = null;

    public RTPSessionDescriptionDataProviderBasicRTSPHandler(RTPSessionDescriptionDataProviderBasicRTSPWorker client)
    {
    	worker = client;
    }

    /**
     * Invoked when the session is created. Nothing to do here.
     */
    public void sessionCreated(IoSession session)
    {
    
	}

    /**
     * Invoked when the session is opened.
     */
	public void sessionOpened(IoSession session)
	{
		worker.onOpen(session);
	}
	
	/**
	 * Invoked when the session was closed.
	 */
	public void sessionClosed(IoSession session)
	{
		worker.onClose(session);
	}

    /**
     * Invoked when data is received from the socket connection.
     */
    public void messageReceived(IoSession session, Object message)
    {
    	worker.onMessage(session, (ByteBuffer)message);
    }

    /**
     * Invoked when the session becomes idle.
     */
    public void sessionIdle(IoSession session, IdleStatus status)
    {
    	worker.onIdle(session);
    }

    /**
     * Invoked when an exception occurs
     */
    public void exceptionCaught(IoSession session, Throwable cause) {
        // Log the exception at debug level and close the session
    	WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPHandler.class).debug(Base64.insert("", 30 - 32) + cause.toString());
    	session.close();
    }
}
