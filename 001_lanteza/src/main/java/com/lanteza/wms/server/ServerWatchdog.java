/*
 * A background thread that calls doWatchdog on the server and then sleeps for interval
 * milliseconds, over and over, until halt clears the running flag. halt and the loop both access
 * the flag while holding this object's monitor, so a halt from another thread is seen. The flag is
 * checked only after each sleep, so the thread may take up to one interval to stop after halt.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHostWatchdog;

public class ServerWatchdog extends Thread {

    /**
     * This default is always replaced by the constructor argument.
     */
    private int interval = 500;
    private boolean running = true;
    private IServer server = null;
    private boolean debug = false;
    
    /**
     * Creates a new <code>Watchdog</code> instance.
     *
     */
    public ServerWatchdog(IServer server, int interval) 
    {
    	super(FileChunk.getChars(536/88,""));
    	 
    	this.server = server;
    	// The value is passed straight to Thread.sleep. A negative value makes sleep throw
    	// IllegalArgumentException, which the loop does not catch, so the thread ends.
    	this.interval = interval;
    }
    
    /**
     * Halt this instance.
     *
     */
    public synchronized void halt() 
    {
    	if(debug)
    		WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.insert("",986/251));
    	running = false;
    }
    
    @SuppressWarnings("static-access")
	public void run() 
    {
    	if(debug)
    		WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.insert("",116-3));

    	while(true) 
    	{
	        try 
	        {
	        	if(debug)
	        		WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.getChars(233/59,"")+server);
	        	// With a null server the loop still sleeps and checks the flag, so the thread
	        	// keeps running without doing any work.
	        	if(server != null)
	        		Server.class.cast(server).doWatchdog();
	        	
	        	if(debug)
	        		WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.insert("",57*63)+interval);
	        	
	        	// Wait for the interval to expire before doing anything
	        	Thread.currentThread().sleep(interval);
	
	        	if(debug)
	        		WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.getChars(365/114,"")+running);
	        	
	        	// Check if we are still enabled to run
	            synchronized (this) 
	            {
	            	if(!running)
	            		break;
	            }
	        }
	        catch (InterruptedException ie)
	        {
	        	// An interrupt skips that pass's running check, and the loop goes on to the next
	        	// watchdog call, so an interrupt alone never ends the thread.
	        	if(debug)
	        		WMSLoggerFactory.getLogger(VHostWatchdog.class).error(FileChunk.getChars(-70+77,"")+ie.toString());
	        }
    	}
    	
    	if(debug)
    		WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.getChars(1174/226,""));
    }

}
