/*
 * Base class for live stream packetizers: it queues packet, start and reset events and drains them
 * on the virtual host's handler thread pool, and it removes itself from the application's streams
 * once the stream stops sending. Callers of handlePacket, startStream and resetStream only enqueue
 * under runnerLock; run then passes each event, in arrival order, to the abstract internal
 * methods, with at most one thread draining the queue at a time. init copies settings from the
 * packetizer item and application and registers for idle callbacks, so that onIdle drives
 * checkTimeout, which compares the time of the last touch against the timeouts.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.IIdleNotify;

import java.util.ArrayList;
import java.util.List;

public abstract class LiveStreamPacketizerBase implements ILiveStreamPacketizer, IIdleNotify, Runnable
{
	public static final int EVENT_PACKET = 0;
	public static final int EVENT_STARTSTREAM = 1;
	public static final int EVENT_RESETSTREAM = 2;
	public static final int MAXEVENTSPERRUN = 20;
	protected LiveStreamPacketizerItem liveStreamPacketizerItem = null;
	protected IApplicationInstance appInstance = null;
	protected int streamTimeout = 12000;
	/**
	 * Defaults to twice streamTimeout (24000 with the 12000 default), which gives a stream that
	 * has not yet sent anything longer before it counts as dead.
	 */
	protected int streamStartupTimeout = streamTimeout << 1;
	protected int maxEventsPerRun = MAXEVENTSPERRUN;
	protected long lastStreamUpdate = -1;
	protected long lastStreamStartTime = -1;
	protected long lastCheckTime = -1;
	protected int checkTimeoutInterval = 250;
	/**
	 * Guards isActive, lastStreamUpdate and the two timeouts, which the idle worker and stream
	 * threads read and write.
	 */
	protected Object timeoutLock = new Object();
	protected String streamName = null;
	protected String packetizerName = null;
	protected boolean isActive = true;
	protected WMSProperties properties = new WMSProperties();
	protected boolean isRepeater = false;
	protected boolean isRepeaterEdge = false;
	
	/**
	 * Guarded by runnerLock together with isRunning; isRunning is true while a runner is queued or
	 * draining, so addPacketizerEvent never starts a second one.
	 */
	protected List<PacketizerEventHolder> events = new ArrayList<PacketizerEventHolder>();
	protected boolean isRunning = false;
	protected Object runnerLock = new Object();
	protected int id = -1;
    protected boolean packetizeAudio = true;
    protected boolean packetizeVideo = true;
    protected boolean packetizeData = true;
	protected IMediaStream startStream = null;
	
	protected int maxEventCount = 10000;
	protected int maxEventCountErrors = 0;

	/**
	 * Must run before any event is queued, because addPacketizerEvent and run use appInstance to
	 * reach the thread pool.
	 */
	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem packetizerItem)
	{

		this.streamName = streamName;
		this.packetizerName = packetizerName;
		this.appInstance = appInstance;
		this.liveStreamPacketizerItem = packetizerItem;
		this.isRepeater = packetizerItem.isRepeater();
		this.properties.putAll(packetizerItem.getProperties());
		// The application's packetizer properties are copied last, so for any key present in both
		// they override the item's value.
		this.properties.putAll(appInstance.getLiveStreamPacketizerProperties());
		
		// Each setting falls back to its current field value when the property is absent, so the
		// defaults above hold unless configured.
		streamTimeout = this.properties.getPropertyInt(Base64.insert("",767/206), streamTimeout);
		streamStartupTimeout = this.properties.getPropertyInt(FileChunk.getChars(41-30, ""), streamStartupTimeout);
		checkTimeoutInterval = this.properties.getPropertyInt(FileChunk.getChars(-65- -15, ""),checkTimeoutInterval);
		maxEventsPerRun = this.properties.getPropertyInt(FileChunk.getChars(54-30, ""), maxEventsPerRun);
		
		// From here the idle workers call onIdle, which is how checkTimeout gets run; shutdown
		// undoes this registration.
		this.appInstance.getVHost().getIdleWorkers().registerIdleClient(this);
	}

	class PacketizerEventHolder
	{
		int eventType = EVENT_PACKET;
		IMediaStream stream = null;
		AMFPacket packet = null;
		
		public PacketizerEventHolder(int type,IMediaStream stream, AMFPacket packet)
		{
			this.eventType = type;
			this.stream = stream;
			this.packet = packet;
		}
		
		/**
		 * Used for start and reset events, which carry no packet, so packet stays null.
		 */
		public PacketizerEventHolder(int type, IMediaStream stream)
		{
			this.eventType = type;
			this.stream = stream;
		}
	}
	
	public void run()
	{
		PacketizerEventHolder event = null;
		int count = 0;
		boolean addRunner = false;
		// The first pass has no event and just dequeues one; the loop ends when the queue is empty
		// or the per-run limit is passed.
		while (true)
		{
			if (event != null)
			{
				try
				{
					switch (event.eventType)
					{
					case EVENT_PACKET:
						internalHandlePacket(event.stream, event.packet);
						break;
					case EVENT_STARTSTREAM:
						internalStartStream(event.stream);
						break;
					case EVENT_RESETSTREAM:
						internalResetStream(event.stream);
						break;
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerBase.class).error(Base64.insert("",629/155) + e.toString());
				}
				count++;
			}
			
			synchronized (runnerLock)
			{
				// count grows only after an event is handled, so with maxEventsPerRun 20 the 21st
				// event is handled before the break and the next event stays queued.
				if (count > maxEventsPerRun)
				{
					isRunning = false;
					addRunner = true;
					break;
				}
				
				if (events.size()>0)
				{
					event = events.remove(0);
				}
				else
				{
					isRunning = false;
					break;
				}
			}
		}
		
		// too many events handled in this run: hand the rest to a new runner
		if (addRunner)
		{
			// isRunning was cleared inside the loop, so addPacketizerEvent may have started a
			// runner meanwhile; checking again here keeps it to a single runner.
			synchronized (runnerLock)
			{
				if (!isRunning)
				{
					isRunning = true;
					appInstance.getVHost().getHandlerThreadPool().execute(this);
				}
			}
		}
		
		
	}
	
	protected void addPacketizerEvent(PacketizerEventHolder event)
	{
		boolean addEventOverFlow = false;
		synchronized (runnerLock)
		{
			// Strictly greater: with maxEventCount 10000 an event is still accepted at size 10000,
			// making 10001 queued; later events are dropped.
			if (events.size()>maxEventCount)
			{
				addEventOverFlow = true;
			}
			else
			{
				events.add(event);
				maxEventCountErrors = 0;
				if (!isRunning)
				{
					isRunning = true;
					appInstance.getVHost().getHandlerThreadPool().execute(this);
				}				
			}
		}
		if (addEventOverFlow)
		{
			// The warning goes out on the 1st, 501st, 1001st and later drops, and the counter
			// resets once an event is accepted again.
			if (maxEventCountErrors%500 == 0)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerBase.class).warn(FileChunk.getChars(46- -52,"")+maxEventCountErrors);
			}
			maxEventCountErrors++;
		}
	}
	
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		addPacketizerEvent(new PacketizerEventHolder(EVENT_PACKET, stream, packet));
	}
	
	public IMediaStream getStartStream()
	{
		return startStream;
	}
	
	/**
	 * startStream is set at once, before the queued event is handled by internalStartStream on the
	 * pool thread.
	 */
	public void startStream(IMediaStream stream)
	{
		this.startStream = stream;
		addPacketizerEvent(new PacketizerEventHolder(EVENT_STARTSTREAM, stream));
	}
	
	public void resetStream(IMediaStream stream)
	{
		this.startStream = stream;
		addPacketizerEvent(new PacketizerEventHolder(EVENT_RESETSTREAM, stream));
	}
	
	public abstract void internalHandlePacket(IMediaStream stream, AMFPacket packet);
	public abstract void internalStartStream(IMediaStream stream);
	public abstract void internalResetStream(IMediaStream stream);

	public IApplicationInstance getApplicationInstance()
	{
		return appInstance;
	}

	public String getContextStr()
	{
		String ret = streamName == null ? "" : streamName;
		if (appInstance != null)
			ret = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
		return ret;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public void onIdle(long time)
	{
		// Lets checkTimeout run at most once per checkTimeoutInterval (250 ms by default); the
		// first idle call always checks.
		if (this.lastCheckTime == -1 || time - this.lastCheckTime >= checkTimeoutInterval)
		{
			this.lastCheckTime = time;
			checkTimeout(time);
		}
	}

	public void shutdown()
	{
		synchronized (timeoutLock)
		{
			this.isActive = false;
		}
		appInstance.getVHost().getIdleWorkers().unregisterIdleClient(this);
	}

	public boolean isActive()
	{
		synchronized (timeoutLock)
		{
			return isActive;
		}
	}

	/**
	 * Records the time of the most recent stream activity; until the first touch, checkTimeout
	 * uses the startup timeout.
	 */
	public void touch(long time)
	{
		synchronized (timeoutLock)
		{
			lastStreamUpdate = time;
		}
	}

	/**
	 * Repeater packetizers and repeater edges never time out here.
	 */
	protected void checkTimeout(long time)
	{
		if (isRepeater)
			return;
		
		if (isRepeaterEdge)
			return;
		
		boolean timedOut = false;
		synchronized (timeoutLock)
		{
			if (lastStreamUpdate == -1)
			{
				// The first check with no touch sets the start time; with the defaults, start at
				// 1000 and no touch, a check at 25001 is 24001 past it, more than 24000, so it
				// times out.
				if (lastStreamStartTime == -1)
					lastStreamStartTime = time;
				else if (time - lastStreamStartTime > streamStartupTimeout)
					timedOut = true;
			}
			else if (time - lastStreamUpdate > streamTimeout)
				timedOut = true;
		}

		if (timedOut)
		{
			// Called outside timeoutLock, so the lock is not held while the application removes
			// this packetizer.
			appInstance.getStreams().removeLiveStreamPacketizer(streamName, this.packetizerName);
		}
	}

	public int getStreamTimeout()
	{
		synchronized (timeoutLock)
		{
			return streamTimeout;
		}
	}

	public void setStreamTimeout(int streamTimeout)
	{
		synchronized (timeoutLock)
		{
			this.streamTimeout = streamTimeout;
		}
	}

	public int getStreamStartupTimeout()
	{
		synchronized (timeoutLock)
		{
			return streamStartupTimeout;
		}
	}

	public void setStreamStartupTimeout(int streamStartupTimeout)
	{
		synchronized (timeoutLock)
		{
			this.streamStartupTimeout = streamStartupTimeout;
		}
	}

	/**
	 * The base version adds nothing to the list.
	 */
	public void getRepeaterItems(List<CupertinoRepeaterHolder> repeaterItemList, long toTimecode)
	{
		return;
	}
	
	public void getRepeaterItemsSanJose(List<SanJoseRepeaterHolder> repeaterItemList, long toTimecode)
	{
		return;
	}

	/**
	 * -1 is the base value when no repeater sequence exists.
	 */
	public long getRepeaterLastSeqence()
	{
		return -1L;
	}
	
	public int getLiveStreamPacketizerId()
	{
		return id;
	}
	
	public void setLiveStreamPacketizerId(int id)
	{
		this.id = id;
	}
	
	public boolean isRepeaterEdge()
	{
		return isRepeaterEdge;
	}
	
	public void setRepeaterEdge(boolean isRepeaterEdge)
	{
		this.isRepeaterEdge = isRepeaterEdge;
	}
	
    @Override
    public boolean isPacketizeAudio()
    {
    	return packetizeAudio;
    }
    
    @Override
    public void setPacketizeAudio(boolean packetizeAudio) 
    {
    	this.packetizeAudio = packetizeAudio;
    }
    
    @Override
    public boolean isPacketizeVideo()
    {
    	return packetizeVideo;
    }
    
    @Override
    public void setPacketizeVideo(boolean packetizeVideo) 
    {
    	this.packetizeVideo = packetizeVideo;
    }
    
    @Override
    public boolean isPacketizeData()
    {
    	return packetizeData;
    }
    
    @Override
    public void setPacketizeData(boolean packetizeData) 
    {
    	this.packetizeData = packetizeData;
    }
	
    @Override
    public int getMaxEventCount()
    {
    	return maxEventCount;
    }
    
    @Override
    public void setMaxEventCount(int maxEventCount)
    {
    	this.maxEventCount = maxEventCount;
    }
	
}
