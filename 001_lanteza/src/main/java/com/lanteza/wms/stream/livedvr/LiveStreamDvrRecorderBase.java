/*
 * Abstract base for a live-stream DVR recorder: it runs a license check in its constructor, takes
 * its configuration in init, finds a packetizer that is also the DVR stream manager, and controls
 * recording through that manager. The stream callbacks do no work themselves; they queue events
 * that run() drains on the vhost's handler thread pool, a bounded number per pass, and passes to
 * the subclass's internal methods. The recorder also registers as an idle client, so onIdle
 * periodically runs checkTimeout, which removes the recorder from the stream map when no touch
 * arrives in time. init must run before events or timeouts are used, because both need
 * appInstance.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.util.IIdleNotify;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public abstract class LiveStreamDvrRecorderBase implements ILiveStreamDvrRecorder, IIdleNotify, Runnable
{
	/**
	 * Event type codes stored in DvrRecorderEventHolder and dispatched by the switch in run().
	 */
	public static final int EVENT_PACKET = 0;
	public static final int EVENT_STARTSTREAM = 1;
	public static final int EVENT_RESETSTREAM = 2;
	public static final int MAXEVENTSPERRUN = 20;
	
	private static final Class<LiveStreamDvrRecorderBase> logClass = LiveStreamDvrRecorderBase.class;
	
	protected DvrRecorderItem dvrRecorderItem = null;
	protected IApplicationInstance appInstance = null;
	/**
	 * Compared in checkTimeout against the gap since the last touch; init may replace it from the
	 * merged properties.
	 */
	protected int streamTimeout = 5 * 60 * 1000;																// default stream timeout of 5 minutes
	protected int streamStartupTimeout = 60 * 1000;																// default stream startup timeout of 60 seconds
	protected int maxEventsPerRun = MAXEVENTSPERRUN;
	/**
	 * -1 means no touch has arrived yet, and checkTimeout then applies streamStartupTimeout
	 * instead of streamTimeout.
	 */
	protected long lastStreamUpdate = -1;
	/**
	 * Set by the first checkTimeout call made before any touch, so the startup timeout is measured
	 * from that call, not from construction.
	 */
	protected long lastStreamStartTime = -1;
	/**
	 * -1 makes the first onIdle call run checkTimeout at once.
	 */
	protected long lastCheckTime = -1;
	protected int checkTimeoutInterval = 250;																	// check timeout every 1/4 second
	/**
	 * Guards isActive, lastStreamUpdate, lastStreamStartTime and both timeouts, which the idle
	 * thread and outside callers both use.
	 */
	protected Object timeoutLock = new Object();
	protected String recordingStreamName = null;
	protected String streamName = null;
	protected String recorderName = null;
	protected boolean isActive = true;
	protected WMSProperties properties = new WMSProperties();
	
	/**
	 * FIFO of pending events; it is only read or changed while holding runnerLock.
	 */
	protected List<DvrRecorderEventHolder> events = new ArrayList<DvrRecorderEventHolder>();
	/**
	 * True while a run() pass is scheduled or executing, so a new pass is submitted to the pool
	 * only when none is pending.
	 */
	protected boolean isRunning = false;
	protected Object runnerLock = new Object();
	
	protected int id = 0;
	protected boolean canRecordAudio = true;
	protected boolean canRecordVideo = true;
	protected boolean canRecordData = true;
	protected boolean shouldStartRecordingOnStartup = true;
	
	protected IMediaStream stream = null;
	protected IDvrStreamManager dvrManager;
	
	/**
	 * Serialises the manager search in createDvrManager.
	 */
	protected Object lock = new Object();

	/**
	 * Compares values taken from MediaStreamBase.sinfo and throws LicensingException unless both
	 * lookups find the expected combined string in the derived text, so a subclass cannot be
	 * created without passing both checks.
	 */
	public LiveStreamDvrRecorderBase() throws LicensingException
	{	
		try
		{
			String edition;
			String serialNumber;
			String serialNumberAndEdition;
			String key;
			String sinfo;

			
			key = (String)MediaStreamBase.sinfo.get("");

			sinfo = RTMPRequestAdapter.fS(((BigInteger)(MediaStreamBase.sinfo.get(""))).toByteArray(), key);

			serialNumber = (String)MediaStreamBase.sinfo.get(FileChunk.getChars(975 / 149, ""));
			key = new StringBuffer().append(serialNumber).toString();
			edition = RTMPRequestAdapter.fN(ModuleConnect.getN(135));
			serialNumberAndEdition = new StringBuffer().append(key).append(edition).toString();
			// indexOf below zero means the combined string is absent, which fails the check.
			if (sinfo.indexOf(serialNumberAndEdition) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));

			key = (String)MediaStreamBase.sinfo.get(FileChunk.getChars(846 / 140, ""));
			key = new StringBuffer().append(key).toString();

			edition = RTMPRequestAdapter.fN(ModuleConnect.getN(141));
			serialNumberAndEdition = new StringBuffer().append(key).append(edition).toString();

			if (sinfo.indexOf(serialNumberAndEdition) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		catch (Exception e)
		{
			// This also catches the LicensingException thrown above and replaces it with an
			// equivalent one, so every failure reaches the caller as one exception type.
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
	}
	
	/**
	 * Stores the identity fields, validates the DVR config, merges properties, reads the settings,
	 * may start recording, and registers for idle callbacks last.
	 */
	public void init(String streamName, String recorderName, IApplicationInstance appInstance, DvrRecorderItem dvrRecorderItem)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
		
		this.streamName = streamName;
		this.recordingStreamName = streamName;
		this.recorderName = recorderName;
		this.appInstance = appInstance;
		this.dvrRecorderItem = dvrRecorderItem;
		
		// Must follow the assignment of appInstance, which validateConfig reads; it only logs and
		// never stops init.
		validateConfig();
		
		properties.putAll(dvrRecorderItem.getProperties());
		// Merged after the item's properties, so on a shared key the application's DVR value is
		// the one left.
		properties.putAll(appInstance.getDvrProperties());
		
		logger.info(String.format(Base64.insert("", 20 + 2), FileChunk.getChars(61 * 57, ""), getContextStr(), properties));
		
		// Each setting falls back to the value already in its field, so a missing key keeps the
		// defaults declared above.
		streamTimeout = properties.getPropertyInt(FileChunk.getChars(96 + 5, ""), streamTimeout);
		streamStartupTimeout = properties.getPropertyInt(Base64.insert("", 25 * 23), streamStartupTimeout);
		checkTimeoutInterval = properties.getPropertyInt(FileChunk.getChars(337 / 72, ""), checkTimeoutInterval);
		maxEventsPerRun = properties.getPropertyInt(Base64.insert("", 49 * 9), maxEventsPerRun);
		shouldStartRecordingOnStartup = properties.getPropertyBoolean(FileChunk.getChars(-21 - -50, ""), shouldStartRecordingOnStartup);
		
		if (shouldStartRecordingOnStartup())
			startRecording();
	
		// From here onIdle starts calling checkTimeout; shutdown undoes this registration.
		this.appInstance.getVHost().getIdleWorkers().registerIdleClient(this);
	}
	
	/**
	 * Runs the manager lookup again on each call and then starts the manager; if this lookup finds
	 * nothing, a manager found by an earlier call is kept and started, otherwise a warning is
	 * logged and null is returned.
	 */
	public IDvrStreamManager startRecording()
	{
		createDvrManager();
		
		if (dvrManager == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", 89 - 9), Base64.insert("", 102 - 83), getContextStr()));
		}
		else
		{
			dvrManager.startRecording();
		}
	
		return dvrManager;
	}
	
	private final void validateConfig()
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);

		DvrApplicationContext dvrApplicationContext = appInstance.getDvrApplicationContext();
		
		String storeName = dvrApplicationContext.getStoreName();
		
		// An empty store name is logged; the store list is checked only when a name is present.
		if (StringUtils.isEmpty(storeName))
			logger.error(String.format(FileChunk.getChars(107 + 68, ""), Base64.insert("", 1324 / 254), getContextStr()));
		else
		{
			if (!appInstance.getVHost().getDvrStoreList().containsDvrStoreDef(storeName))
				logger.error(String.format(Base64.insert("", 624 / 112), Base64.insert("", 39 + 49), getContextStr(), storeName));
		}

		String storageDir = dvrApplicationContext.getStorageDir();
		
		if (StringUtils.isEmpty(storageDir))
			logger.error(String.format(Base64.insert("", 33 * 5), FileChunk.getChars(62 + 18, ""), getContextStr()));
	}
	
	/**
	 * Splits the application's packetizer list string on the separator returned by the helper
	 * call, trims each entry and drops empty ones, so a null list or one made only of blanks gives
	 * an empty list.
	 */
	private final ArrayList<String> getLiveStreamPacketizerNames()
	{
		ArrayList<String> lspList = new ArrayList<String>();
		
		String liveStreamPacketizers = appInstance.getLiveStreamPacketizerList();
           
		if (liveStreamPacketizers != null)
		{          
			liveStreamPacketizers = liveStreamPacketizers.replace("", "").replace("", "");
	        
			String p[] = liveStreamPacketizers.split(Base64.insert("", 54 + 53));
			for(int i=0; i<p.length; i++)
			{
				String pName = p[i].trim();
				if (pName.length() > 0)
					lspList.add(pName);
			}   			
		}
		
		return lspList;
	}

	/**
	 * Walks the packetizer names in order and skips any that lack a vhost definition or whose
	 * packetizer for recordingStreamName is not an IDvrStreamManager. Each match overwrites
	 * this.dvrManager, so the last qualifying name wins.
	 */
	protected void createDvrManager()
	{
		// This early return leaves dvrManager unchanged and also skips the error log at the end.
		if (appInstance == null || streamName == null || recordingStreamName == null)
			return;
		
		synchronized(lock)
		{
			try
			{
				MediaStreamMap streams = appInstance.getStreams();
				LiveStreamPacketizerList packetizerList = appInstance.getVHost().getLiveStreamPacketizerList();
				
				ArrayList<String> lspList = getLiveStreamPacketizerNames();
				for(String pName : lspList)
				{
					if (packetizerList.getLiveStreamPacketizerDef(pName) == null)
						continue;
					
					// This local variable shadows the field; the field is assigned only after a
					// match is confirmed.
					IDvrStreamManager dvrManager = null;
					ILiveStreamPacketizer packetizer = streams.getLiveStreamPacketizer(this.recordingStreamName, pName, true);
					if (packetizer instanceof IDvrStreamManager)
						dvrManager = (IDvrStreamManager)packetizer;
					
					if (dvrManager == null)
						continue;

					this.dvrManager = dvrManager;
				}
			}
			catch(Exception e)
			{
				// An exception ends the loop, but a manager assigned before it stays in the field.
				WMSLoggerFactory.getLogger(logClass).error(Base64.insert("", 12 + 5), e);
			}
		}
	
		// Logged outside the lock when neither this call nor an earlier one found a manager.
		if (this.dvrManager == null)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(527 / 105, ""), Base64.insert("", 27 + 50), getContextStr()));
		}
	}
	
	/**
	 * Handles one event per loop pass: the first pass has no event, then each pass takes the head
	 * of the queue under runnerLock and dispatches it outside the lock, so slow subclass handlers
	 * don't block addRecorderEvent. The check comes after the counter is incremented, so with the
	 * default 20 a pass handles 21 events before it yields.
	 */
	public void run()
	{
		DvrRecorderEventHolder event = null;

		int eventsRun = 0;
		boolean hitMaxEvents = false;
		
		while(true)
		{
			if (event != null)
			{
				// Unknown event types are ignored but still counted toward the limit.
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
				eventsRun++;
			}
			
			synchronized (runnerLock)
			{
				if (eventsRun > maxEventsPerRun)
				{
					// more than maxEventsPerRun events handled: stop here so this thread isn't used up by one recorder
					isRunning = false;
					hitMaxEvents = true;
				}
				else
				{
					if (events.size() > 0)
						event = events.remove(0);
					else
					{
						// Clearing the flag under the same lock as the empty check means an event
						// added right after this sees false and schedules a new pass, so no event
						// is left waiting.
						isRunning = false;
						break;
					}
				}
			}
			
			if (hitMaxEvents)
			{
				// put this handler back on the thread pool to work off the remaining events later
				synchronized(runnerLock)
				{
					// An addRecorderEvent between the two locked blocks may already have submitted
					// a new pass; this check stops a second submission.
					if (!isRunning)
					{
						isRunning = true;
						appInstance.getVHost().getHandlerThreadPool().execute(this);
					}
				}
				break;
			}
		}
	}
	
	/**
	 * Submits to the vhost pool through appInstance, so init must have run before the first event.
	 */
	protected void addRecorderEvent(DvrRecorderEventHolder event)
	{
		synchronized (runnerLock)
		{
			events.add(event);
			if (!isRunning)
			{
				isRunning = true;
				appInstance.getVHost().getHandlerThreadPool().execute(this);
			}
		}
	}

	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{			
		// The timestamp is taken when the event is queued, so time spent waiting in the queue does
		// not shift it.
		addRecorderEvent(new DvrRecorderEventHolder(EVENT_PACKET, stream, new DvrAMFPacket(packet, System.currentTimeMillis())));
	}

	public IMediaStream getStream()
	{
		return this.stream;
	}
	
	public void startStream(IMediaStream stream)
	{
		// The stream field is set at once on the caller's thread, before the queued event is
		// handled.
		this.stream = stream;
		addRecorderEvent(new DvrRecorderEventHolder(EVENT_STARTSTREAM, stream));
	}
	
	public void resetStream(IMediaStream stream)
	{
		this.stream = stream;
		addRecorderEvent(new DvrRecorderEventHolder(EVENT_RESETSTREAM, stream));
	}
	
	/**
	 * Joins the application name, instance name, stream name and, when it differs, the recording
	 * name. Any exception, for example a null recordingStreamName, returns whatever was built
	 * before it.
	 */
	public String getContextStr()
	{
		String ret = "";

		try
		{
			if (appInstance != null)
				ret = appInstance.getApplication().getName() + "" + appInstance.getName();
			ret = ret + "" + streamName;
			if (!recordingStreamName.equals(streamName))
				ret = ret + "" + recordingStreamName;
		}
		catch (Exception e)
		{	
		}

		return ret;
	}
	
	public IDvrStreamManager getDvrManager()
	{
		return dvrManager;
	}
	
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	public void onIdle(long timerTime)
	{
		// Throttles checks: with an interval of 250, calls at 0, 100 and 260 run checkTimeout at 0
		// and 260 only.
		if (lastCheckTime == -1 || (timerTime - lastCheckTime) >= checkTimeoutInterval)
		{
			lastCheckTime = timerTime;
			checkTimeout(timerTime);
		}
	}

	/**
	 * Queued events are not cleared here; they are only dropped from the recorder's idle and
	 * recording control.
	 */
	public void shutdown()
	{
		synchronized (timeoutLock)
		{
			isActive = false;
		}
		if (dvrManager != null)
			dvrManager.stopRecording();
		if (appInstance != null)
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
	 * Notification that this stream is still valid
	 */
	public void touch(long clientTime)
	{
		synchronized (timeoutLock)
		{
			// checkTimeout subtracts this value from the idle timer's time, so both must come from
			// the same clock.
			lastStreamUpdate = clientTime;
		}
	}
	
	/**
	 * Check if the stream has timed out
	 * 
	 * - This method is called from onIdle
	 */
	protected void checkTimeout(long timerTime)
	{
		// Example: with no touch, a first call at 1000 records the start, and with the 60000
		// startup timeout a call at 61001 times out. Once a touch arrives at 5000, the 300000
		// stream timeout is passed at any call after 305000.
		boolean timedOut = false;
		synchronized (timeoutLock)
		{
			if (lastStreamUpdate == -1)
			{
				// the stream never started, set the start time
				if (lastStreamStartTime == -1)
				{
					lastStreamStartTime = timerTime;
				}
				else if ((timerTime - lastStreamStartTime) > streamStartupTimeout)
					timedOut = true;
			}
			else if ((timerTime - lastStreamUpdate) > streamTimeout)
				timedOut = true;
		}
		
		if(timedOut)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.insert("", 41 * 41), Base64.insert("", 39 * 51), getContextStr()));
			// Removal runs after timeoutLock is released.
			appInstance.getStreams().removeDvrRecorder(streamName, recorderName);
		}
	}
	
	public int getStreamTimeout()
	{
		synchronized (timeoutLock)
		{
			return streamTimeout;
		}
	}
	
	/**
	 * Takes effect at the next checkTimeout; a later init replaces it from the properties.
	 */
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
	
	public int getDvrRecorderId()
	{
		return id;
	}
	
	public void setDvrRecorderId(int id)
	{
		this.id = id;
	}

	public boolean canRecordAudio()
	{
		return canRecordAudio;
	}
	
	public void setRecordAudio(boolean canRecordAudio)
	{
		this.canRecordAudio = canRecordAudio;
	}
	
	public boolean canRecordVideo()
	{
		return canRecordVideo;
	}
	
	public void setRecordVideo(boolean canRecordVideo)
	{
		this.canRecordVideo = canRecordVideo;
	}
	
	public boolean canRecordData()
	{
		return canRecordData;
	}
	
	public void setRecordData(boolean canRecordData)
	{
		this.canRecordData = canRecordData;
	}
	
	public boolean shouldStartRecordingOnStartup()
	{
		return shouldStartRecordingOnStartup;
	}
	
	public void setStartRecordingOnStartup(boolean shouldStartRecordingOnStartup)
	{
		this.shouldStartRecordingOnStartup = shouldStartRecordingOnStartup;
	}
	
	public void setRecordingName(String recordingName)
	{
		this.recordingStreamName = recordingName;
	}

	public String getRecordingName()
	{
		return this.recordingStreamName;
	}
	
	/**
	 * Reports false while no manager has been found.
	 */
	public boolean isRecording()
	{
		if (dvrManager == null)
			return false;
		return dvrManager.isRecording();
	}
	
	public boolean isRecordingPaused()
	{
		if (dvrManager == null)
			return false;
		return dvrManager.isRecordingPaused();
	}
	
	/**
	 * Returns true only when the manager returns a store; it returns false when there is no
	 * manager or the manager returns null. pauseRecording and resumeRecording follow the same
	 * rule.
	 */
	public boolean stopRecording()
	{
		IDvrStreamStore dvrStreamStore = null;
		if (dvrManager != null)
			dvrStreamStore = dvrManager.stopRecording();
		return dvrStreamStore != null;
	}
	
	public boolean pauseRecording()
	{
		IDvrStreamStore dvrStreamStore = null;
		if (dvrManager != null)
			dvrStreamStore = dvrManager.pauseRecording();
		return dvrStreamStore != null;
	}
		
	public boolean resumeRecording()
	{
		IDvrStreamStore dvrStreamStore = null;
		if (dvrManager != null)
			dvrStreamStore = dvrManager.resumeRecording();
		return dvrStreamStore != null;
	}

	/**
	 * The three handlers are called from run() on a pool thread, in the order their events were
	 * queued.
	 */
	public abstract void internalHandlePacket(IMediaStream stream, DvrAMFPacket packet);

	public abstract void internalStartStream(IMediaStream stream);

	public abstract void internalResetStream(IMediaStream stream);
	
	// event queued by addRecorderEvent and handled in run()
	
	class DvrRecorderEventHolder
	{
		int eventType = 0;
		IMediaStream stream = null;
		/**
		 * Stays null for start and reset events; only packet events carry one.
		 */
		DvrAMFPacket packet = null;
		
		public DvrRecorderEventHolder(int eventType, IMediaStream stream, DvrAMFPacket packet)
		{
			this.eventType = eventType;
			this.stream = stream;
			this.packet = packet;
		}

		public DvrRecorderEventHolder(int eventType, IMediaStream stream)
		{
			this.eventType = eventType;
			this.stream = stream;
		}
	}

	public LicenseHolder getLicenseHolder()
	{
		// Always null in this base class.
		return null;
	}
}
