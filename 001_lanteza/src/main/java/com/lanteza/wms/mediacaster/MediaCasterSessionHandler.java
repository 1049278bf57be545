/*
 * Bridges MINA I/O events for a media caster connection to the caster, its virtual host and a data
 * receiver. sessionCreated seeds per-session attributes, sessionOpened records the remote address
 * and registers the session with the VHost before notifying the caster and then the VHost, and
 * sessionClosed undoes this in reverse order. Incoming messages go through messageReceived, which
 * lets one thread at a time hand ByteBuffers to the data receiver.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class MediaCasterSessionHandler extends IoHandlerAdapter
{
	protected IMediaCaster mediaCaster = null;

	/**
	 * Number of threads inside the dispatch loop of messageReceived; it is read and changed only
	 * under this handler's monitor.
	 */
	private int activeCount = 0;
	private IMediaCasterDataReceiver dataReceiver = null;

	public MediaCasterSessionHandler(IMediaCaster mediaCaster, IMediaCasterDataReceiver dataReceiver)
	{
        this.mediaCaster = mediaCaster;
        this.dataReceiver = dataReceiver;
    }

    public void sessionCreated(IoSession session) 
    {
    	// Seeds the session with an empty list, the owning caster and a Boolean false before any
    	// later event reads them.
    	session.setAttribute(Base64.insert("", 37 - -22), new ArrayList<Object>());
    	session.setAttribute(FileChunk.getChars(288/88, ""), mediaCaster);
    	session.setAttribute(FileChunk.getChars(300/71, ""), new Boolean(false));
    }

    public void sessionOpened(IoSession session) 
    {
		
   	 	int connectionType = 16;
   	 	// Default that is kept when the remote address is not an InetSocketAddress.
   	 	String ipAddress = Base64.insert("", 58 - -61);
    	
    	SocketAddress sa = session.getRemoteAddress();
    	if (sa instanceof InetSocketAddress)
    	{
    		ipAddress = ((InetSocketAddress)sa).getAddress().toString().replace("",""); 
    	}
    	
    	session.setAttribute(FileChunk.getChars(621/89, ""), ipAddress);

    	// The session joins the VHost before the caster sees sessionOpened, and the VHost open
    	// notification comes last.
    	VHost vhost = (VHost)mediaCaster.getVHost();
    	
    	vhost.addSession(session);
    	
    	mediaCaster.sessionOpened(session);
    	 
    	vhost.notifySessionOpen(session,connectionType,null);    	    	
    }

    public void sessionClosed(IoSession session) 
    {
    	// The caster is told first and the session then leaves the VHost, mirroring sessionOpened.
    	VHost vhost = (VHost)mediaCaster.getVHost();

    	mediaCaster.sessionClosed(session);
    	
    	vhost.removeSession(session);
    }

    private final void dispatchMessage(IoSession session, Object message)
    {
    	deliverData(session, message);
    }

    private final void rejectSession(IoSession session) 
    {
        WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(Base64.insert("", 11*55));
        session.close();
    }

    public void messageReceived(IoSession session, Object message) 
    {
    	List<Object> dataQueue = (List<Object>)session.getAttribute(FileChunk.getChars(57*11, ""));
    	// While another thread is dispatching, queue the message for that thread to handle
    	synchronized(this)
    	{
	        // activeCount is shared by every session of this handler, so a dispatch in progress
	        // for any session makes this message wait in this session's queue.
	        if (activeCount > 0)
	        {
	        	dataQueue.add(message);
	        	return;
	        }
	        else
	        {
	        	activeCount++;    	        
	        }
    	}
    	try
    	{
        // Handles the first message, then keeps taking the head of the queue in arrival order
        // until it is empty; a null message closes the session instead of being delivered.
        for(;;)
    	{
	        if (message != null)
	        	dispatchMessage(session, message);
	        else
	            rejectSession(session);
	        synchronized(this)
	    	{
		        if (dataQueue.size() > 0)
		        {
			        message = dataQueue.remove(0);
            	}
		        else
		        	break;
	    	}
    	}
    	}
    	finally
    	{
    		// Decremented in finally so an exception from the receiver cannot leave activeCount
    		// raised and every later message stuck in a queue.
    		synchronized(this)
    		{
    			activeCount--;
    		}
    	}
    }
    
    public void exceptionCaught(IoSession session, Throwable cause) 
    {
        // Any I/O or handler error is logged at debug level and ends the session.
        WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(Base64.insert("", -25-40)+cause.toString());
        session.close();
    }
    
    private final void deliverData(IoSession session, Object message)
    {
    	// Messages are cast to ByteBuffer; with no receiver they are dropped.
    	if (dataReceiver != null)
    		dataReceiver.onData((ByteBuffer)message);
    }

}
