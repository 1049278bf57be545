/*
 * Holds a lock-guarded map of stream name groups, keyed by group name, and starts or stops them
 * together. init initializes each group and sends at once those whose members are all ready. It
 * hands the rest to a daemon DelayStart thread, which polls readiness until each group can be sent
 * or a timeout passes. Every accessor copies the map's contents under the shared lock and works on
 * the copy, so callers and the polling thread never iterate the live map. shutdown stops the
 * polling thread before shutting down each group.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TranscoderStreamNameGroups
{
	/**
	 * Monitor handed to every added group through setLock, so the groups and this registry all
	 * synchronize on one object.
	 */
	protected Object lock = new Object();
	/**
	 * Keyed by group name, so adding a group whose name is already present replaces the earlier
	 * entry.
	 */
	protected Map<String, TranscoderStreamNameGroup> members = new HashMap<String, TranscoderStreamNameGroup>();
	/**
	 * Polling thread started by the latest init call, or null when none was needed; the thread
	 * sets this back to null itself when it ends.
	 */
	protected DelayStart delayStart = null;

	public TranscoderStreamNameGroups()
	{
	}
	
    public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
    {
    	// Snapshot taken under the lock so each group can be initialized and sent without holding
    	// it.
    	List<TranscoderStreamNameGroup> members = new ArrayList<TranscoderStreamNameGroup>();
    	synchronized(lock)
    	{
    		members.addAll(this.members.values());
    	}

    	List<TranscoderStreamNameGroup> delayedMembers = new ArrayList<TranscoderStreamNameGroup>();
		for(TranscoderStreamNameGroup nameGroup : members)
		{
			nameGroup.init(liveStreamTranscoder, transcoderStream);
			
			TranscoderStreamNameGroupRediness rediness = new TranscoderStreamNameGroupRediness();
			nameGroup.checkRediness(rediness) ;
			
			// Groups with no members are neither sent nor handed to the polling thread.
			if (nameGroup.getMemberCount() > 0)
			{
				if (rediness.isAllReady())
					nameGroup.send(liveStreamTranscoder);
				else
					delayedMembers.add(nameGroup);
			}
		}
		
		if (delayedMembers.size() > 0)
		{
			// we have to wait to start the transcoders until we get at least some media
			delayStart = new DelayStart();
			delayStart.setName(FileChunk.getChars(212 / 41, "")+liveStreamTranscoder.getContextStr()+"");
			delayStart.setDaemon(true);
			delayStart.groups = delayedMembers;
			// This timeout is counted from the moment the session first shows enough media, not
			// from when the thread starts.
			delayStart.timeoutMillis = liveStreamTranscoder.getStreamNameGroupDelayStartTimeout();
			delayStart.transcoder = liveStreamTranscoder;
			delayStart.start();
		}
    }
    
    public void shutdown(LiveStreamTranscoder liveStreamTranscoder)
    {
    	// Clearing the flag makes the thread leave its loop at its next check, after finishing any
    	// send already under way.
    	if (delayStart != null)
    		delayStart.running = false;
    	delayStart = null;
    	
    	List<TranscoderStreamNameGroup> members = new ArrayList<TranscoderStreamNameGroup>();
    	synchronized(lock)
    	{
    		members.addAll(this.members.values());
    	}
    	
		for(TranscoderStreamNameGroup nameGroup : members)
			nameGroup.shutdown(liveStreamTranscoder);
    }
    
    public void addNameGroup(TranscoderStreamNameGroup nameGroup)
    {
    	synchronized(lock)
    	{
    		this.members.put(nameGroup.getName(), nameGroup);
    		nameGroup.setLock(lock);
    	}
    }
    
    /**
     * Removal goes by the group's name, so whatever group is stored under that name is removed and
     * returned, or null if there is none.
     */
    public TranscoderStreamNameGroup removeNameGroup(TranscoderStreamNameGroup nameGroup)
    {
    	TranscoderStreamNameGroup member = null;
    	synchronized (lock)
    	{
        	member = this.members.remove(nameGroup.getName());
    	}
    	return member;
    }

	public TranscoderStreamNameGroup removeNameGroup(String nameGroupName)
	{
		TranscoderStreamNameGroup member = null;
		synchronized (lock)
		{
			member = this.members.remove(nameGroupName);
		}
		return member;
	}

	public TranscoderStreamNameGroup getNameGroup(String nameGroupName)
	{
		TranscoderStreamNameGroup member = null;
		synchronized (lock)
		{
			member = this.members.get(nameGroupName);
		}
		return member;
	}

	public Set<String> getNameGroupNames()
	{
		// Returns a copy, so later adds or removals do not change the caller's set.
		Set<String> names = new HashSet<String>();
		synchronized(lock)
		{
			names.addAll(this.members.keySet());
		}
		return names;
	}


	public List<TranscoderStreamNameGroup> getNameGroups()
	{
		List<TranscoderStreamNameGroup> members = new ArrayList<TranscoderStreamNameGroup>();
		synchronized(lock)
		{
			members.addAll(this.members.values());
		}
		return members;
	}

    /**
     * Wakes every sleepMillis (75 ms) until all delayed groups are sent, running is cleared, or
     * the timeout after first media ends.
     */
    class DelayStart extends Thread
    {
    	List<TranscoderStreamNameGroup> groups = null;    	
    	int sleepMillis = 75;
    	long timeoutMillis = 5000;
    	LiveStreamTranscoder transcoder = null;
    	boolean running = true;
    	
    	public void run()
    	{
        	// Time at which the session first showed enough media; -1 until then and never reset
        	// once set.
        	long transcoderReady = -1;

        	do
        	{
        		long nowMillis = System.currentTimeMillis();
        
        		if (transcoderReady < 0)
        		{
        			TranscoderSession transcoderSession = transcoder.getTranscodingSession();
            		
            		if (transcoderSession != null)
            		{
                		long audioProcessed = transcoderSession.getMediaPacketsAudioProcessed();
                		long videoProcessed = transcoderSession.getMediaPacketsVideoProcessed();
    
                		// For example, 3 audio and 3 video packets mark the transcoder ready, as
                		// do 16 video packets with no audio, but 2 of each do not.
                		if (audioProcessed > 2 && videoProcessed > 2)
                			transcoderReady = nowMillis;
                		else if (audioProcessed > 15 || videoProcessed > 15)
                			transcoderReady = nowMillis;	// enough packets of one media type alone
            		}
        		}

        		// Iterates a copy because groups that get sent are removed from groups inside this
        		// loop.
        		List<TranscoderStreamNameGroup> groupsClone = new ArrayList<TranscoderStreamNameGroup>();
        		groupsClone.addAll(groups);
        		
        		for(TranscoderStreamNameGroup nameGroup : groupsClone)
        		{
        			TranscoderStreamNameGroupRediness rediness = new TranscoderStreamNameGroupRediness();
        			nameGroup.checkRediness(rediness);
        			
        			// we either have a complete set of audio and video output stream names we have one media stream ready and a timeout
        			if (rediness.isAllReady() || (transcoderReady >= 0 && (nowMillis - transcoderReady > timeoutMillis) && rediness.isBitrateReady()))
        			{
        				// After the timeout, bitrate readiness alone is enough: with timeoutMillis
        				// 5000 and media first seen at t=1000, a group that is only bitrate-ready
        				// is sent once now passes 6000.
        				nameGroup.send(transcoder);
        				groups.remove(nameGroup);
        			}
        				
        			if (!running)
        				break;
        		}
        		
        		// check if we timed out and log a warning for the streams that did not start
        		if (transcoderReady >= 0 && (nowMillis - transcoderReady > timeoutMillis))
        		{
        			// On timeout, each group still unsent is logged with its readiness, and the
        			// thread stops without sending it.
        			for(TranscoderStreamNameGroup nameGroup : groups)
            		{
            			TranscoderStreamNameGroupRediness rediness = new TranscoderStreamNameGroupRediness();
            			nameGroup.checkRediness(rediness) ;
            						
    					WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(Base64.insert("", -42 - -64)+transcoder.getContextStr() + FileChunk.getChars(71 - 38, "") + nameGroup.getName()+FileChunk.getChars(496 / 77, "")+rediness+"");
            		}
        			break;
        		}
    			
    			// Sleeps only while groups remain; an empty list ends the thread at once.
    			if (groups.size() > 0 && running)
    			{
    				try
    				{
    					Thread.currentThread().sleep(sleepMillis);
    				}	
    				catch(Exception e)
    				{
    				}
    			}
    			else
    				break;
        	}
        	while(running);
        	
        	// Clears the outer field so later code sees no polling thread.
        	delayStart = null;
    	}
    }
}
