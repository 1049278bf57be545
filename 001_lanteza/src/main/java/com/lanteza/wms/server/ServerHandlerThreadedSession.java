package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.LinkedList;
import java.util.concurrent.Executor;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;

public class ServerHandlerThreadedSession implements Runnable {
    private IoSession session = null;
    private ServerHandler serverHandler = null;
    private Executor executor;
    private boolean scheduled = false;
    private Object lock = new Object();
    
    private int protocol = 0;
    
	private LinkedList<ServerHandlerEvent> events = new LinkedList<ServerHandlerEvent>();
	
    public boolean isThreaded()
    {
    	return (protocol == 1) || (protocol == 16) || (protocol == 17);
    }

    public boolean isProtocolUnknown()
    {
    	return protocol == 0;
    }
    
    public void setProtocol(int protocol)
    {
    	this.protocol = protocol;
    }
    
    public ServerHandlerThreadedSession(IoSession session, ServerHandler serverHandler, Executor executor)
    {
    	this.session = session;
    	this.serverHandler = serverHandler;
    	this.executor = executor;
	}

    public void addEvent (int type,
 		   Object message,
 		   IdleStatus status,
 		   Throwable cause)
	{
    	synchronized (lock)
    	{
	    	boolean ignoreEvent = false;
	    	
	    	// collapse consecutive idle events
	    	if(type == 5)
	    	{
				if(events.size() > 0 && events.getLast().getType() == 5)
					ignoreEvent = true;
	    	}
	    	
			if(!ignoreEvent)
			{
		    	ServerHandlerEvent event = new ServerHandlerEvent(type,message,status,cause);
		    	events.add(event);
				if(!scheduled)
				{
					scheduled = true;
					executor.execute(this);
				}
			}
    	}
	}

	public void run()
	{
		while(true)
		{
			Object message = null;
			ServerHandlerEvent event = null;
			
	    	synchronized (lock)
	    	{
	    		// get the next event from the queue, if any.
	    		// having it here guarantees that if messages are
	    		// added in the middle of the event handling that
	    		// those messages are delivered without a new
	    		// thread coming along.
		    		
	    		event = events.poll();
		
				// if there are none left, signal done and then
				// return to prevent the thread from staying around
				// very long when idle.
				if(event == null)
				{
					scheduled = false;
					return;
				}
			}
				
			try
			{
				switch(event.getType())
				{
					case 1:
						serverHandler.sessionCreated(session);
						break;
					case 2:
						serverHandler.sessionOpened(session);
						break;
					case 3:
						serverHandler.sessionClosed(session);
						break;
					case 4:
						serverHandler.messageReceived(session, event.getMessage());
						break;
					case 5:
						serverHandler.sessionIdle(session, event.getStatus());
						break;
					case 6:
						serverHandler.exceptionCaught(session, event.getCause());
						break;
				}
			}
			catch (Exception e) {
				WMSLoggerFactory.getLogger(ServerHandlerThreadedSession.class).debug(FileChunk.getChars(79+23,"")+e.toString());
			}
		}
	}

}
