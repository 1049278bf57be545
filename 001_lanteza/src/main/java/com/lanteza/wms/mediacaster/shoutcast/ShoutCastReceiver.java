/*
 * Pulls a live audio stream from a remote server over a network session, turns its MP3 or AAC
 * frames and text metadata into audio and data packets on a server-side published stream, and
 * reconnects when the feed stops. init creates and publishes the stream, then resolves the source,
 * which queues a Reconnector on the virtual host's thread pool to open the session. Incoming bytes
 * go through onData into a ShoutCastDecoder, which calls back into FrameReceiver, and
 * FrameReceiver writes timed packets to the stream. Packet state and the session are guarded by
 * the inherited lock. The reconnect and watchdog flags are guarded by reconnectLock, so only one
 * reconnect runs at a time and it waits while a watchdog pass is active.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.mediacaster.IMediaCasterDataReceiver;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamReceiver;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.VHost;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

/**
 * Acts as the media caster, as the data receiver for its session handler and as the metadata
 * listener passed to that handler; mediaCasterType is set to 2 in the constructor.
 */
public class ShoutCastReceiver extends MediaCaster implements IMediaCasterDataReceiver, IShoutCastMetaDataListener
{
	/**
	 * Built lazily by onData and set back to null by openSession, so each new connection starts
	 * with a fresh decoder.
	 */
	private ShoutCastDecoder decoder = null;
	private FrameReceiver frameReceiver = null;
	/**
	 * The resolved source; a null here makes openSession return null and makes the Reconnector
	 * give up.
	 */
	private ShoutCastURL url = null;
	/**
	 * When set by doRedirect, it is used instead of url for every later connection until teardown
	 * clears it.
	 */
	private ShoutCastURL redirectUrl = null;
	private ShoutCastSessionHandler sessionHandler = null;
	/**
	 * Must be true before any reconnect is scheduled from sessionClosed or resetConnection;
	 * teardown sets it to false so closing the session there does not reconnect.
	 */
	private boolean resolved = false;
	
	/**
	 * Both flags are read and written only under reconnectLock: reconnectPending keeps a second
	 * Reconnector from being queued, and watchdogRunning makes a running Reconnector wait.
	 */
	private boolean reconnectPending = false;
	private boolean watchdogRunning = false;
	private Object reconnectLock = new Object();
	
	/**
	 * Header packet that MetaDataProvider replays first to each new subscriber; it is cleared on
	 * every new connection.
	 */
	private AtomicReference headerMetaDataPacket = new AtomicReference(null);
	/**
	 * Timed metadata event packets, guarded by lock and appended as they arrive, which keeps their
	 * timecodes rising within one connection.
	 */
	private LinkedList metaDataPackets = new LinkedList();

	private String characterEncoding = FileChunk.getChars(304 / 100, "");
	/**
	 * Number of MP3 frames joined into one audio packet; 1 or less sends each frame as its own
	 * packet.
	 */
	private int packetBatchSize = 4;
	private int bufferSize = 1;
	
	/**
	 * Guarded by synchronizing on the set itself, not on lock, so listeners can be added while
	 * packets are being written.
	 */
	private Set<IShoutCastMetaDataNotify> metaDataListeners = new HashSet<IShoutCastMetaDataNotify>();
	
	/**
	 * When false, metadata is still passed to listeners but no packets are built or sent on the
	 * stream.
	 */
	private boolean sendOnMetaDataEvents = true;
	
	public ShoutCastReceiver()
	{
		super();
		mediaCasterType = 2;	
		// Passes this object twice, as the data receiver and as the metadata listener for the
		// handler.
		sessionHandler = new ShoutCastSessionHandler(this, this);
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(FileChunk.getChars(-41 - 9, ""));
	}
	
	@Override
	public void init(MediaCasterStreamItem msi, MediaCasterItem mci, IApplicationInstance appInstance, String streamName, String qualityLevel)
	{
		super.init(msi, mci, appInstance, streamName, qualityLevel);		
		
		// Each of the four properties falls back to the field's current value when it is not
		// configured.
		streamTimeout = getProperties().getPropertyInt(Base64.insert("", 465 / 82), streamTimeout);
		characterEncoding = getProperties().getPropertyStr(FileChunk.getChars(-18 - 39, ""),characterEncoding);
		packetBatchSize = getProperties().getPropertyInt(FileChunk.getChars(38 + 118, ""),packetBatchSize);
		bufferSize = getProperties().getPropertyInt(Base64.insert("", 699 / 156),bufferSize);
		
        // Creates a stream with no client behind it at the next free index; it becomes the target
        // of every packet written later.
        MediaStreamMap mediaStreams = appInstance.getStreams();
        int streamIndex = mediaStreams.getNextStreamIndex();
        IMediaStream mediaStream = mediaStreams.getStreamClientless(streamIndex, mci.getStreamType());
        
        WMSLoggerFactory.getLogger(null).info(null, mediaStream, Base64.insert("", 9 - 60), "", 200, null);
        
        String sourceName = mci.idStringToName(streamName);
        
        // Recording is off, and the append flag is carried over from the new stream unchanged.
        boolean record = false;
        boolean append = mediaStream.isAppend();
        mediaStream.setOpen(true);
        mediaStream.setPlay(false);
        mediaStream.setRecord(record);
        mediaStream.setAppend(append);
        mediaStream.setName(streamName);
        mediaStream.setExt(qualityLevel);
        mediaStream.setQueryStr("");
	    
	    // The provider must be installed before publishing starts so that the first subscriber
	    // already gets the header and latest metadata.
	    MetaDataProvider mdp = new MetaDataProvider();
	    mediaStream.setMetaDataProvider(mdp);

	    mediaStreams.notifyPlayPublish(mediaStream);
		mediaStream.startPublishing();	
		
        WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(577 / 86, ""), appInstance.getVHost().getName());
        WMSLoggerFactory.putGlobalLogValue(Base64.insert("", -48 - 13), appInstance.getApplication().getName());
        WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 59 + 122), appInstance.getName());
        WMSLoggerFactory.getLogger(ModuleCore.class).info(null, mediaStream, FileChunk.getChars(61 * 55, ""), "", 200, streamName);
 
		mediaStream.notifyActionPublish(streamName, record, append);
		// setStream must come before resolveSource, because scheduleReconnect reaches the thread
		// pool through getStream().
		setStream(mediaStream);
	       
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(Base64.insert("", 344 / 68)+packetBatchSize);
		
		// On success this queues the first connection attempt; on failure no connection is made
		// until the source is resolved again.
		resolveSource(sourceName);
    }	
	
	/**
	 * Supplies the packets a newly starting player needs: the stored header packet, then the
	 * newest event packet at or before the start time.
	 */
	class MetaDataProvider implements IMediaStreamMetaDataProvider
	{
		/**
		 * arg0 collects the packets to send and arg1 is the start timecode in milliseconds;
		 * metaDataPackets is scanned in list order, which assumes rising timecodes.
		 */
		public void onStreamStart(List arg0, long arg1) 
		{
			// The header packet is read through the AtomicReference without taking lock.
			AMFPacket amfPacket = (AMFPacket) headerMetaDataPacket.get();
			if (amfPacket != null)
				arg0.add(amfPacket);

			synchronized(lock)
			{
				long lastTimecode = -1;

				// find timecode to resend
				AMFPacket lastPacket = null;
				// Stops at the first packet later than arg1, so lastPacket is the newest one not
				// after the start time; with packets at 0, 200000, 400000, 850000 and 950000 and
				// arg1 900000 it picks 850000.
				Iterator<AMFPacket> iterator = metaDataPackets.iterator();
				while(iterator.hasNext())
				{
					AMFPacket packet = iterator.next();
					if (arg1 < packet.getAbsTimecode())
						break;
					
					lastPacket = packet;
					lastTimecode = packet.getAbsTimecode();
				}
				
				// resend the last matching packet and prune older packets beyond ten minutes
				if (lastPacket != null)
				{
					// Pruning only runs when a packet was resent, and it stops at the resent
					// packet or at the first packet within ten minutes (600000 ms) of arg1. In the
					// example 0 and 200000 are removed and the scan stops at 400000, whose
					// difference is 500000.
					arg0.add(lastPacket);

					iterator = metaDataPackets.iterator();
					while(iterator.hasNext())
					{
						AMFPacket packet = iterator.next();

						long diff = arg1 - packet.getAbsTimecode();
						if (packet.getAbsTimecode() == lastTimecode || diff <= 10L*60L*1000L)
							break;
						
						iterator.remove();
					}
				}
			}
		}		
	}

	
	/**
	 * Connects to the redirect target if there is one, otherwise to url, and returns the new
	 * session or null when url is null or the connect throws. It is called from the Reconnector
	 * with lock held.
	 */
	private final IoSession openSession()
	{
		synchronized(lock)
		{
			if (url == null)
				return null;
			
			ShoutCastURL useurl = redirectUrl != null ? redirectUrl : url;
			WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(FileChunk.getChars(53 * 9, "")+useurl.toString());
			// Metadata from the previous connection is dropped so that players are not given stale
			// titles against a restarted timecode.
			headerMetaDataPacket.set(null);
			metaDataPackets.clear();
			MediaCasterConnection mediaCasterConnection = ((VHost)getStream().getStreams().getVHost()).getMediaCasterConnection();
			sessionHandler.setPath(useurl.getPathWithQuery());
			// Clearing the decoder makes the next onData build a new FrameReceiver and decoder,
			// which resets timecodes to zero.
			decoder = null;
			IoSession s = null;
			
			// The connect timeout comes from the media caster definition; an exception is logged
			// and turns into a null return.
			int timeoutMilliseconds = getMediaCasterDef().getConnectionTimeout();
						
			try 
			{
				s = mediaCasterConnection.connect(sessionHandler, useurl.getIp(), useurl.getPort(), timeoutMilliseconds);
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(FileChunk.getChars(127 - 11, "")+ex.toString());
			}
			return s;
		}
	}
	
	/**
	 * Splits a location into host, port, path and query with java.net.URI and returns null when
	 * parsing fails or there is no host.
	 */
	private final ShoutCastURL parseUrl(String location)
	{
		String host = null;
		int port = -1;
		String path = null;
		String query = null;
		
		try
		{
			URI v=new URI(location);
			host = v.getHost();
			port = v.getPort();
			path = v.getPath();
			query = v.getQuery();
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(Base64.insert("", 7 * 29)+ex.toString());   			
		}
		
		// A location without an explicit port gets port 80.
		if (port == -1) 
			port = 80;
		
		if (path == null) 
			path = "";
		else if (path.length()==0) 
			path="";
		
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(Base64.insert("", -5 - -57)+location+FileChunk.getChars(10 + 76, "")+host+FileChunk.getChars(68 + 6, "")+port+FileChunk.getChars(119 + 125, "")+path);

		// The query is attached only when present, so a location without one keeps the plain path.
		if (host != null)
		{
			ShoutCastURL url = new ShoutCastURL(host, port, path);
			if (query != null)
				url.setQuery(query);
			return url;
		}
		
		return null;
	}	
	
	/**
	 * Queues a Reconnector only when none is pending; the flag is flipped under reconnectLock, but
	 * the task is submitted outside it.
	 */
	private final void scheduleReconnect()
	{
		boolean doReconnect = false;
		synchronized(reconnectLock)
		{
			if (!reconnectPending)	
			{
				reconnectPending = true;
				doReconnect = true;
			}
		}

		// The pool task runs on another thread, so callers holding lock, such as resolveSource and
		// sessionClosed, are not blocked by the connect.
		if (doReconnect)
		{
			IMediaStream stream = getStream();
			stream.getStreams().getVHost().getThreadPool().execute(new Reconnector(this));
		}
	}	
	
	/**
	 * Retries the connection until a session opens or connecting is no longer possible, and clears
	 * reconnectPending on both of those exits.
	 */
	class Reconnector implements Runnable
	{
		private ShoutCastReceiver receiver = null;
		public Reconnector(ShoutCastReceiver recvr)
		{
			receiver = recvr;
		}
		
		public void run()
		{
			try
			{
				// Resets the decoder and timecode state and marks the stream as not running before
				// the first attempt.
				resetStream();
				resetStreamTimecodes();
				setStreamRunning(false);
				
				while(true)
				{
					long nodeTimeNow = System.currentTimeMillis();
					// The delay comes from the base class and is held to at least 100 ms, so even
					// a 0 delay sleeps 100 ms between attempts.
					int reconnectDelay = getReconnectDelay(nodeTimeNow);
					// minimum sleep of 100 ms
					reconnectDelay = Math.max(reconnectDelay, 100);				
					WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 30 + 82)+reconnectDelay);
					if (reconnectDelay > 0)
						Thread.sleep(reconnectDelay);

					// While a watchdog pass runs, the attempt is skipped and the loop sleeps
					// again, so the watchdog and the reconnect never act on the session at the
					// same time.
					synchronized(reconnectLock)
					{
						if (watchdogRunning == true)
							continue;
					}
					
					boolean isValid = getMediaCasterStreamItem().isValid();
					long nowTime = System.currentTimeMillis();
					// Records the attempt time and restarts the stream timeout, so the watchdog
					// does not time out a stream that is just reconnecting.
					setConnectLastAttempt(nowTime);
					resetStreamTimeout();
					
					synchronized(lock)
					{
						// An attempt is made only if a source is parsed, resolved and the stream
						// item is still valid; otherwise the task ends without reconnecting.
						if (url != null && resolved && isValid)
						{		
							((ApplicationInstance)appInstance).notifyMediaCasterConnectStart(receiver);
							IoSession session = openSession();
							if (session != null)
							{
		 						setConnectLastSuccess(nowTime);	
								addSession(session);
								
								// reconnectPending is cleared only after the session is
								// registered, so a watchdog pass cannot start between the connect
								// and addSession.
								synchronized(reconnectLock)
								{
									reconnectPending = false;
								}
								
								((ApplicationInstance)appInstance).notifyMediaCasterConnectSuccess(receiver);
								return;
							}
							else
								((ApplicationInstance)appInstance).notifyMediaCasterConnectFailure(receiver);
						}
						else
						{
							// Clearing the flag here lets a later resolveSource or session close
							// schedule a new reconnect.
							synchronized(reconnectLock)
							{
								reconnectPending = false;
							}
							return;
						}
					}
				}
				
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(Base64.insert("", 6 + 105)+ex.toString());
			}
		}
	}
	
	/**
	 * Resolves a stream alias to a location through the application instance and, if the result
	 * parses, stores it as url and schedules a connection; returns true only in that case.
	 */
	private final boolean resolveSource(String source)
	{
		boolean success = false;
		synchronized(lock)
		{
			String resolvedSource = ((ApplicationInstance)appInstance).internalResolveStreamAlias(source, this);
			
			if (resolvedSource != null)
			{
				url = parseUrl(resolvedSource);
				if (url != null)
				{
					WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(Base64.insert("", -42 - 62)+resolvedSource+""+url.toString());
					resolved = true;
					success = true;
					scheduleReconnect();
				}
				else
				{
					WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(Base64.insert("", 47 * 11));
					resolved = false;
				}
			}
			else
			{
				//we don't have a valid resolved source
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).warn(FileChunk.getChars(1130 / 250, "")+source);
				//set resolved to true, but don't attempt a connect until caller calls again										
				resolved = true;
			}
		}
		return success;
	}

	/**
	 * Stops receiving for good: clears the source, closes the current session and unpublishes and
	 * removes the stream, all under lock.
	 */
	private final void teardown()
	{
		synchronized(lock)
		{
			WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(FileChunk.getChars(9 * 39, "")+url);
			// These fields are cleared before the session is closed, so sessionClosed and any
			// running Reconnector see resolved false and do not reconnect.
			url = null;
			redirectUrl = null;
			resolved = false;

			IoSession session = getLastSession();
			if (session != null)
			{
				removeSession(session);
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(Base64.insert("", 43 * 7));
				session.close();			
			}
			
			// Unpublish steps run in a try block; if one throws, the error is logged and the
			// stream is still removed from the map and detached.
			IMediaStream stream = getStream();
			if (stream != null)
			{
				MediaStreamMap streams = getAppInstance().getStreams();
	        	int streamId = getStream().getSrc();
				
				try
                {
					IApplicationInstance appInstance = getAppInstance();
					if (appInstance != null)
					{
				        WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(545 / 138, ""), appInstance.getVHost().getName());
				        WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 506 / 81), appInstance.getApplication().getName());
				        WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 61 + 106), appInstance.getName());
					}
			        WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.insert("", 84 - 4), "", 200, stream.getName());
			        
					stream.close();
					stream.publish();
					stream.stopPublishing();		
					stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
                }
                catch (Exception e)
                {
                	WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(Base64.insert("", 1298 / 229)+e.toString());                    
                }
                
                streams.removeStream(streamId);
                
                setStream(null);
			}
		}
	}
		
	// IMediaCasterDataReceiver
	public void onData(ByteBuffer buffer) 
	{
		// Feeds each received buffer to the decoder under lock, creating the decoder and frame
		// receiver on the first buffer after a new connection, and counts the bytes for stream and
		// application I/O statistics.
		synchronized(lock)
		{
			if (decoder == null)
			{
				if (frameReceiver == null)
					frameReceiver = new FrameReceiver(); 
				
				decoder = new ShoutCastDecoder(this, frameReceiver);
			}
			// The backing array is used directly when the buffer has one; otherwise the exception
			// is swallowed and the first limit() bytes are copied out.
			byte array[] = null;
			int length = buffer.limit();
			try 
			{
				array = buffer.array();
			} 
			catch (Exception e) 
			{
			}
			if (array == null)
			{
				array = new byte[buffer.limit()];
				buffer.get(array);
			}
			
			// Decoding happens synchronously here, so FrameReceiver callbacks run on the session's
			// thread with lock already held.
			decoder.addData(array, 0, length);
			
			IMediaStream stream = getStream();
			if (stream != null)
				stream.getMediaIOPerformance().incrementMessagesIn(length,1);

			IApplicationInstance appInst = getAppInstance();
			if (appInst != null)
				appInst.getIOPerformanceCounter().incrementMessagesIn(length, 1);				
		}
	}
	
	/**
	 * Remembers the audio format of the frames last added to the batch, so onFrameMP3 can flush a
	 * batch before the format changes; -1 in a field means not yet set.
	 */
	class PacketInfo
	{
		int mp3Frequency = -1;
		int mp3SamplesPerFrame = -1;
		int mp3Channels = -1;
		int aacFrequency = -1;
		int aacSamplesPerFrame = -1;
		int aacChannels = -1;
		
		/**
		 * True once either an MP3 or an AAC frequency has been stored.
		 */
		public boolean isSet()
		{
			return mp3Frequency != -1 || aacFrequency != -1;
		}

		public boolean isEqualAAC(int frequency, int samplesPerFrame, int channels)
		{
			return aacFrequency == frequency && aacSamplesPerFrame == samplesPerFrame && aacChannels == channels;
		}

		public boolean isEqualMP3(int frequency, int samplesPerFrame, int channels)
		{		
			return mp3Frequency == frequency && mp3SamplesPerFrame == samplesPerFrame && mp3Channels == channels;
		}
		
		public int getMP3frequency()
		{
			return mp3Frequency;
		}

		public void setMP3frequency(int frequency)
		{
			this.mp3Frequency = frequency;
		}

		public int getMP3samplesPerFrame()
		{
			return mp3SamplesPerFrame;
		}

		public void setMP3samplesPerFrame(int samplesPerFrame)
		{
			this.mp3SamplesPerFrame = samplesPerFrame;
		}
	
		public int getMP3channels()
		{
			return mp3Channels;
		}

		public void setMP3channels(int channels)
		{
			this.mp3Channels = channels;
		}
		
		public int getAACfrequency()
		{
			return aacFrequency;
		}

		public void setAACfrequency(int frequency)
		{
			this.aacFrequency = frequency;
		}

		public int getAACsamplesPerFrame()
		{
			return aacSamplesPerFrame;
		}

		public void setAACsamplesPerFrame(int samplesPerFrame)
		{
			this.aacSamplesPerFrame = samplesPerFrame;
		}
	
		public int getAACchannels()
		{
			return aacChannels;
		}

		public void setAACchannels(int channels)
		{
			this.aacChannels = channels;
		}
		
	}
	
	/**
	 * Gathers several MP3 frames into one audio packet, writing one header in front of them and
	 * timing the packet by its first frame.
	 */
	class PacketBuffer
	{
		byte data[] = null;
		int dataLength = 0;
		int frameCount = 0;
		long timecode = 0;
		
		int batchSize = 0;
		/**
		 * pendingTimecode holds the timecode of the first frame in the current batch; lastTimecode
		 * is the timecode of the previous flushed batch, -1 before the first flush.
		 */
		long pendingTimecode = -1;
		long lastTimecode = -1;
		
		public PacketBuffer(int batchSize)
		{
			this.batchSize = batchSize;
		}

		/**
		 * Writes the batch as one audio packet: the first flush is stamped absolute 0, and each
		 * later one with the gap to the previous batch, for example 104 ms for four 26 ms frames.
		 * The counters are reset even when nothing was buffered.
		 */
		public void flush(IMediaStream stream, byte[] header)
		{
			if (data != null && dataLength > 0)
			{
				if (lastTimecode < 0)
					stream.setAudioTC(0, true);
				else
					stream.setAudioTC(pendingTimecode-lastTimecode, false);
				
				lastTimecode = pendingTimecode;
				pendingTimecode = -1;
				
				stream.setAudioSize(header.length + dataLength);
				stream.startAudioPacket();			
				stream.addAudioData(header, 0, header.length);
				stream.addAudioData(data, 0, dataLength);
			}
			dataLength = 0;
			frameCount = 0;
		}
		
		/**
		 * Only the first frame of a batch sets the timecode; later frames leave it as it is until
		 * flush clears it.
		 */
		public void setTimecode(long timecode)
		{
			if (pendingTimecode < 0)
				pendingTimecode = timecode;
		}
		
		/**
		 * Allocates the buffer once, sized as twice the larger of the frame size and 512 bytes,
		 * times the batch size; a 418-byte frame with a batch of 4 gives 512 * 4 * 2 = 4096 bytes.
		 */
		public void setSize(int size)
		{
			if (data == null)
				data = new byte[Math.max(size, 512)*batchSize << 1];
		}
		
		public void inc()
		{
			frameCount++;
		}
		
		/**
		 * Appends at dataLength, allocating the buffer with the same formula if setSize was not
		 * called first.
		 */
		public void add(byte array[], int offset, int length)
		{
			if (data == null)
				data = new byte[Math.max(length, 512)*batchSize << 1];
			System.arraycopy(array, offset, data, dataLength, length);
			dataLength+=length;
		}
	}
	
	/**
	 * Turns decoded frames and metadata into stream packets with timecodes computed from sample
	 * counts, so rounding of each frame's duration does not add up over time.
	 */
	class FrameReceiver implements IShoutCastFrameReceiver
	{
		/**
		 * first makes the next frame stamped as absolute 0; it is true again only in a new
		 * FrameReceiver, which is created after each reconnect.
		 */
		boolean first = true;
		long startTime = 0;
		/**
		 * Samples counted since the last format change; timecode is base timecode plus these
		 * samples in milliseconds.
		 */
		long samplesSinceReset = 0;
		long timecode = 0;
		int packetCount = 0;
	
		int mp3Frequency = -1;
		int mp3SamplesPerFrame = -1;
		int mp3Channels = -1;
		long mp3BaseTimecode = 0;
		
		int aacFrequency = -1;
		int aacSamplesPerFrame = -1;
		int aacChannels = -1;
		long aacBaseTimecode = 0;
		
		PacketInfo packetInfo = new PacketInfo();
		PacketBuffer packetBuffer = null;
		
		public FrameReceiver()
		{
		}
		
		/**
		 * Integer division truncates, so 1152 samples at 44100 Hz gives 26 ms.
		 */
		private final long samplesToMillis(long samples, int frequency)
		{
			return ((samples*1000L)/(long)frequency);
		}
		
		/**
		 * Sends a codec config packet stamped absolute 0: two tag bytes followed by two bytes
		 * written by AACUtils.encodeAACCodecConfig at index 2.
		 */
		public void onCodecConfigAAC(AACFrame frame, byte[] array, long offset)
		{
			synchronized(lock)
			{
				IMediaStream stream = getStream();
				if (stream != null)
				{
					stream.setAudioTC(0, true);
					
					int rate = frame.getRateIndex();
					int channel = frame.getChannelIndex();
					// two tag bytes followed by the codec config
					byte headerBytes[] = new byte[4];
					headerBytes[0] = (byte) 0xAF;
					headerBytes[1] = (byte) 0x00;
					AACUtils.encodeAACCodecConfig(frame, headerBytes, 2);

					stream.setAudioSize(headerBytes.length);
					stream.startAudioPacket();			
					stream.addAudioData(headerBytes, 0, headerBytes.length);
				}
			}
		}
		
		/**
		 * Writes one AAC frame as an audio packet, leaving out the frame's first seven bytes and
		 * putting two tag bytes in front of it.
		 */
		public void onFrameAAC(AACFrame frame, byte[] array, long offset) 
		{
			synchronized(lock)
			{
				IMediaStream stream = getStream();
				if (stream != null)
				{
					int samplesPerFrame = frame.getSampleCount();
					int frequency = frame.getSampleRate();
					int channels = frame.getChannels();
					
					// The first frame sets the format and tells listeners about it once.
					if (aacFrequency == -1)
					{
						aacFrequency = frequency;
						aacChannels = channels;
						aacSamplesPerFrame = samplesPerFrame;

						notifyAACEncodeInfo(frequency, channels, samplesPerFrame);	// first aacConfig change notification
					}
					
					// On a format change the base moves to the current timecode and the sample
					// count restarts, so later timecodes continue from the change point at the new
					// rate.
					if (aacFrequency != frequency || aacSamplesPerFrame != samplesPerFrame || aacChannels != channels) 	// notification of changed aacConfig
					{
						aacFrequency = frequency;
						aacSamplesPerFrame = samplesPerFrame;
						aacChannels = channels;
						
						notifyAACEncodeInfo(frequency, channels, samplesPerFrame);
						
						aacBaseTimecode = timecode;
						samplesSinceReset = 0;
					}

					
					long msElapsed = 0;	// default first frame time stamp to zero
					
					// The elapsed time is the new total minus the previous timecode: at 1152
					// samples per frame and 44100 Hz the totals go 26, 52, 78 ms and so on, so
					// most deltas are 26 ms and some are 27 ms, for example 208 to 235.
					if (!first)
					{	
						samplesSinceReset += samplesPerFrame;
						msElapsed = aacBaseTimecode + samplesToMillis(samplesSinceReset, frequency) - timecode;
						timecode += msElapsed;
					}
					else
					{
						samplesSinceReset = 0;
						timecode = 0;
					}
					
					stream.setAudioTC(msElapsed, first);

					// Same first tag byte as the config packet; only the second byte differs, 0x01
					// here against 0x00 there.
					byte tagBytes[] = new byte[] { (byte) 0xAF, (byte) 0x01};
					
					stream.setAudioSize(tagBytes.length + frame.getSize()-7);
					stream.startAudioPacket();			
					stream.addAudioData(tagBytes, 0, tagBytes.length);
					stream.addAudioData(array, (int) (offset+7), frame.getSize()-7);
			
					first = false;
				}
			}
		}

		/**
		 * Tells listeners about in-stream metadata and, when enabled, both stores an event packet
		 * for later subscribers and sends a data packet on the stream at the current audio
		 * timecode.
		 */
		@Override
		public void onMetaData(final Map<String, String> metaData)
		{
			// Listeners are called outside lock and any exception is logged, so a failing listener
			// does not stop the packets from being sent.
			try
			{
				notifyMetaDataMetaData(metaData);
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(Base64.insert("", 43 - -36) + ex.toString());
			}
			
			synchronized(lock)
			{
				IMediaStream stream = getStream();
				if (sendOnMetaDataEvents && stream != null)
				{
					// The stored packet takes the current timecode, which MetaDataProvider
					// compares with a player's start time.
					AMFPacket eventPacket = buildMetaDataPacket(metaData, FileChunk.getChars(72 + 5, ""), stream.getSrc());
					eventPacket.setAbsTimecode(timecode);
					metaDataPackets.add(eventPacket);

					//send msg
					AMFPacket msgPacket = buildMetaDataPacket(metaData, FileChunk.getChars(32 + 32, ""), stream.getSrc());
					AMFDataList listTmp = new AMFDataList(msgPacket.getData());
					
					// The type value 18 matches the one buildMetaDataPacket gives its packets.
					stream.setDataType(18);
					stream.setDataTC(timecode, true);
					stream.setDataSize(msgPacket.getSize());

					stream.startDataPacket();
					stream.addDataData(msgPacket.getData(), 0, msgPacket.getSize());
				}
			}
		}		

		/**
		 * Keeps the connection's header metadata as the packet that MetaDataProvider hands out
		 * first; nothing is sent on the stream right away.
		 */
		@Override
		public void onHeaderData(final Map<String, String> metaData)
		{
			try
			{
				notifyMetaDataHeaderData(metaData);
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(Base64.insert("", 451 / 120) + ex.toString());
			}
			
			synchronized(lock)
			{
				IMediaStream stream = getStream();
				if (sendOnMetaDataEvents && stream != null)
				{
					AMFPacket headerPacket = buildMetaDataPacket(metaData, Base64.insert("", 1129 / 175), stream.getSrc());
					headerMetaDataPacket.set(headerPacket);
				}
			}
		}
		
		/**
		 * Serializes the metadata as a list holding the type name and a mixed array of the
		 * entries, wrapped in a packet of type 18 for the given stream id.
		 */
		@SuppressWarnings("rawtypes")
		private final AMFPacket buildMetaDataPacket(final Map metaData, final String mdType, final int streamId)
		{
			AMFDataList list = new AMFDataList();
			AMFDataMixedArray array = new AMFDataMixedArray();

			// The logger is kept only when debug is on, so the per-entry log strings are not built
			// otherwise.
			WMSLogger logger = null;
			if (WMSLoggerFactory.getLogger(ShoutCastDecoder.class).isDebugEnabled())
				logger = WMSLoggerFactory.getLogger(ShoutCastDecoder.class);
			
			if (logger != null) logger.debug(FileChunk.getChars(25 * 51, ""));
			
			Set keys = metaData.keySet();
			Iterator itr = keys.iterator();
			while(itr.hasNext())
			{
				String name = (String) itr.next();
				String value = (String) metaData.get(name);
				
				if (logger != null) logger.debug(Base64.insert("", 27 - 20)+name+Base64.insert("", 1147 / 201)+value);
				
				// Four specific keys are stored as numbers; a value that does not parse as an int
				// becomes 0, and every other key is stored as a string.
				if (name.equals(FileChunk.getChars(115 - 29, "")))
				{
					int intval = 0;
					try
					{
						intval = Integer.parseInt(value);
					}
					catch(Exception ex)
					{}
					
					array.put(name, new AMFDataItem((double)intval));
				}
				else if (name.equals(Base64.insert("", 564 / 113)))
				{
					int intval = 0;
					try
					{
						intval = Integer.parseInt(value);
					}
					catch(Exception ex)
					{}
					
					array.put(name, new AMFDataItem((double)intval));
				}
				else if (name.equals(Base64.insert("", 13 * 15)))
				{
					int intval = 0;
					try
					{
						intval = Integer.parseInt(value);
					}
					catch(Exception ex)
					{}
					
					array.put(name, new AMFDataItem((double)intval));
				}
				else if (name.equals(Base64.insert("", 27 + 10)))
				{
					int intval = 0;
					try
					{
						intval = Integer.parseInt(value);
					}
					catch(Exception ex)
					{}
					
					array.put(name, new AMFDataItem((double)intval));
				}
				else
					array.put(name, new AMFDataItem(value));
			}

			list.add(new AMFDataItem(mdType));
			list.add(array);
			
			byte outputData[] = list.serialize();
			int outputDataCount = outputData.length;
			AMFPacket msgOutoPacket = new AMFPacket(18, streamId, outputDataCount);
			msgOutoPacket.addData(outputData, 0, outputDataCount);
			
			return msgOutoPacket;
		}
		
		/**
		 * Writes MP3 frames either one per packet or batched through PacketBuffer, using the same
		 * sample-based timecodes as onFrameAAC; the format check runs even when there is no
		 * stream.
		 */
		@Override
		public void onFrameMP3(final int frequency, final int samplesPerFrame, final int channels, final byte[] frameData, final byte[] headerData, final byte[] trailerData)
		{
			synchronized(lock)
			{
				if (mp3Frequency == -1)
				{
					mp3Frequency = frequency;
					mp3SamplesPerFrame = samplesPerFrame;
					mp3Channels = channels;
					
					notifyMP3EncodeInfo(frequency, channels, samplesPerFrame);
				}
				
				// A format change moves the base timecode and restarts the sample count, so for
				// example a switch from 44100 to 48000 Hz continues timing from the current
				// timecode.
				if (mp3Frequency != frequency || mp3SamplesPerFrame != samplesPerFrame || mp3Channels != channels)
				{
					mp3Frequency = frequency;
					mp3SamplesPerFrame = samplesPerFrame;
					mp3Channels = channels;
					
					notifyMP3EncodeInfo(frequency, channels, samplesPerFrame);
					
					mp3BaseTimecode = timecode;
					samplesSinceReset = 0;
				}

				IMediaStream stream = getStream();
				if (stream != null)
				{
					long msElapsed = 0;
					
					if (!first)
					{	
						samplesSinceReset += samplesPerFrame;
						msElapsed = mp3BaseTimecode + samplesToMillis(samplesSinceReset, frequency) - timecode;
						timecode += msElapsed;
					}
					else
					{
						samplesSinceReset = 0;
						timecode = 0;
					}
					
					// With batching, the per-frame msElapsed and first flag are not used;
					// PacketBuffer times each batch from its first frame's timecode.
					if (packetBatchSize > 1)
					{
						if (packetBuffer == null)
							packetBuffer = new PacketBuffer(packetBatchSize);
						
						// The new format is already stored in the mp3 fields, so a change shows up
						// as a mismatch with packetInfo and the old batch is flushed before the
						// new frame joins.
						if (packetInfo.isSet() && !packetInfo.isEqualMP3(mp3Frequency, mp3SamplesPerFrame, mp3Channels))
							packetBuffer.flush(stream, headerData);
			
						// Frame data and trailer go into the batch; the header is added once per
						// packet by flush.
						packetBuffer.setTimecode(timecode);
						packetBuffer.setSize(frameData.length + trailerData.length);
						packetBuffer.add(frameData, 0, frameData.length);
						packetBuffer.add(trailerData, 0, trailerData.length);
						packetBuffer.inc();
						
						// With packetBatchSize 4 a packet is written every fourth frame; a partial
						// batch waits for more frames or a format change.
						if (packetBuffer.frameCount >= packetBatchSize)
							packetBuffer.flush(stream, headerData);
						
						packetInfo.setMP3channels(mp3Channels);
						packetInfo.setMP3frequency(mp3Frequency);
						packetInfo.setMP3samplesPerFrame(mp3SamplesPerFrame);
					}
					else
					{
						// Without batching, each frame is sent as header, frame and trailer in one
						// packet.
						stream.setAudioTC(msElapsed, first);
						stream.setAudioSize(frameData.length + headerData.length + trailerData.length);
						stream.startAudioPacket();			
						
						stream.addAudioData(headerData, 0, headerData.length);
						stream.addAudioData(frameData, 0, frameData.length);
						stream.addAudioData(trailerData, 0, trailerData.length);
					}
					
					first = false;
				}
			}
		}

		/**
		 * Trims the stream under lock; lock is not taken when the stream is null.
		 */
		@Override
		public void onTrim()
		{
			IMediaStream stream = getStream();
			if (stream != null)
			{
				synchronized(lock)
				{
					stream.trim();
				}
			}
		}
	}

	
	public void sessionOpened(IoSession session)
	{
	}

	/**
	 * Schedules a reconnect only if the closed session was the current one and the source is still
	 * resolved.
	 */
	public void sessionClosed(IoSession session) 
	{
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(FileChunk.getChars(322 / 59, ""));
		
		synchronized(lock)
		{
			boolean isCurrent = isCurrentSession(session);
			removeSession(session);
			
			WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(FileChunk.getChars(984 / 179, "")+isCurrent+FileChunk.getChars(19 * 37, "")+resolved);
			
			if (isCurrent)
			{
				if (resolved)
					scheduleReconnect();
			}
		}
	}
	
	/**
	 * Both temporary and permanent shutdowns tear down the stream and the session.
	 */
	public void shutdown(boolean permanent) 
	{
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(FileChunk.getChars(64 + 20, "")+url);
		teardown();
	}

	public void registerPlayer(IMediaStreamPlay player) 
	{}

	public void unregisterPlayer(IMediaStreamPlay player) 
	{}

	/**
	 * Drops the current session and, if the source is resolved, queues a reconnect; the watchdog
	 * reaches this through forceReset.
	 */
	public void resetConnection() 
	{
		synchronized(lock)
		{
			IoSession session = getLastSession();
			WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(Base64.insert("", -26 - 22)+session);
	        if (session != null)
	        {
	        	removeSession(session);
	        	session.close();
	        }

	        if (resolved)
	        	scheduleReconnect();
		}
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.mediacaster.MediaCaster#forceReset()
	 */
	@Override
	public void forceReset() 
	{
		resetConnection();
	}

	
	/**
	 * Resets stream timecodes only when the stream supports timecode control; otherwise it logs a
	 * warning and leaves them.
	 */
	public void resetStreamTimecodes()
	{
        IMediaStream stream = getStream();
        if (stream != null)
        {
        	if (stream instanceof IMediaStreamTimecodeControl)
        	{
        		WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).debug(Base64.insert("", 31 * 29));
        		((IMediaStreamTimecodeControl) stream).resetTimecodes();
        	}
        	else
        	{
        		WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).warn(FileChunk.getChars(34 + 91, ""));
        	}
        }
	}
	
	/**
	 * Called by the Reconnector before connecting, so the next data starts a new frame receiver
	 * and the watchdog forgets its stale-stream state.
	 */
	public void resetStream()
	{
		if (decoder != null)
			decoder.reset();
		frameReceiver = null;
		
		streamMissingTime = -1;
		streamLastSeq = -1;
	}

	/**
	 * Stores the redirect target used by the next openSession; a location that does not parse sets
	 * it to null, which falls back to url.
	 */
	public void doRedirect(String location)
	{
		synchronized(lock)
		{
			redirectUrl = parseUrl(location);
		}
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(Base64.insert("", 336 / 112)+redirectUrl);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.lanteza.wms.mediacaster.MediaCaster#doWatchdog()
	 */
	@Override
	public boolean doWatchdog()
	{
		// A watchdog pass is skipped while a reconnect is pending, and while it runs
		// watchdogRunning holds back the Reconnector.
		boolean stopped = false;
		
		synchronized(reconnectLock)
		{
			if (reconnectPending == true)
				return false;
			else
				watchdogRunning = true;
		}
		
		try
		{
			stopped = doWatchdogInternal();
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(MediaCaster.class).error(FileChunk.getChars(107 - 73, "")+ex.toString());
		}	
		
		// Cleared after the pass even when doWatchdogInternal threw, so the Reconnector is not
		// blocked for good.
		synchronized(reconnectLock)
		{
			watchdogRunning = false;
		}
		
		return stopped;
	}
	
	/**
	 * Checks whether new packets are still arriving and forces a reconnect once they have been
	 * missing longer than streamTimeout; it returns false on every path.
	 */
	public boolean doWatchdogInternal()
	{
		if (validateMediaCaster())
		{			
			int reason = 100;
			boolean resetStream = false;
			boolean streamMissingPackets = false;

			long nowTime = System.currentTimeMillis();
			
			// A timeout of 0 or less turns the check off and records reason 1; no session gives 2
			// and no stream gives 4.
			if (streamTimeout <= 0)
			{
				reason = 1;
			}
			else
			{
				synchronized(lock)
				{
					IoSession session = getLastSession();
					if (session == null)
					{
						reason = 2;
					}
					else
					{
						IMediaStream stream = getStream();
						if (stream == null)
						{
							reason = 4;
						}
						else
						{
				    		reason = 100;
				    		
			                // The stream counts as stalled when it has no play packets or its last
			                // packet has the same sequence number as at the previous pass.
			                List packets = stream.getPlayPackets();
			                if (packets.size() == 0)
			                	streamMissingPackets = true;
			                else
			                {
			                	// we get packets, just check if they are new
			                	AMFPacket lastPacket = (AMFPacket) packets.get(packets.size()-1);
			                	if (lastPacket.getSeq() != streamLastSeq)
			                		streamLastSeq = lastPacket.getSeq();
			                	else
			                		streamMissingPackets = true;
			                }
			                
			                // The first stalled pass stamps streamMissingTime; with streamTimeout
			                // 12000, a stall first seen at t resets at the first pass after t +
			                // 12000.
			                if (streamMissingPackets)
			                {
			                	reason = 101;
			                	if (streamMissingTime == -1)
			                		streamMissingTime = nowTime;
			                	else if ((nowTime-streamMissingTime) > streamTimeout)
			                		resetStream = true;
			                }
			                else
			                {
			                	streamMissingTime = -1;
			                }
			                
		                	// forceReset runs only when resetMediaCaster agrees, and the stream is
		                	// marked running again only on a pass that sees new packets.
		                	if (resetStream)
		                	{
		                		if (resetMediaCaster())
		                		{
		                			setStreamRunning(false);
		                			setStreamTimeoutLastReset(nowTime);
		                			WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(FileChunk.getChars(460 / 85, "")+url+Base64.insert("", 3 * 9));
									forceReset();								
		                		}
		                	}
		                	else if (!streamMissingPackets)
		                	{
		                		setStreamRunning(true);
		                	}
						}
					}
				}
			}
			
			// The reason is 100 for a healthy stream and 101 for a stalled one, along with the
			// pass time.
			setStreamTimeoutReason(reason);
			setStreamTimeoutLastTime(nowTime);
		}
		
		return false;
	}	
	
	public String getCharacterEncoding()
	{
    	return characterEncoding;
	}

	public void setCharacterEncoding(String characterEncoding)
	{
		this.characterEncoding = characterEncoding;
	}

	/**
	 * Listeners are kept in a set, so adding the same listener twice registers it once.
	 */
	public void addMetaDataListener(IShoutCastMetaDataNotify listener)
	{
		synchronized(metaDataListeners)
		{
			metaDataListeners.add(listener);
		}
	}
	
	public boolean removeMetaDataListener(IShoutCastMetaDataNotify listener)
	{
		synchronized(metaDataListeners)
		{
			return metaDataListeners.remove(listener);
		}
	}
	
	/**
	 * Copies the listeners under the set's lock and calls them outside it, so a listener may add
	 * or remove listeners during the callback without blocking others.
	 */
	public void notifyMetaDataHeaderData(Map<String, String> metaData)
	{
		List<IShoutCastMetaDataNotify> copy = new ArrayList<IShoutCastMetaDataNotify>();
		synchronized(metaDataListeners)
		{
			copy.addAll(metaDataListeners);
		}

		for(IShoutCastMetaDataNotify listener : copy)
			listener.onHeaderData(this, metaData);
	}

	/**
	 * Same copy-then-call pattern, for in-stream metadata updates.
	 */
	public void notifyMetaDataMetaData(Map<String, String> metaData)
	{
		List<IShoutCastMetaDataNotify> copy = new ArrayList<IShoutCastMetaDataNotify>();
		synchronized(metaDataListeners)
		{
			copy.addAll(metaDataListeners);
		}

		for(IShoutCastMetaDataNotify listener : copy)
			listener.onMetaData(this, metaData);
	}
	
	/**
	 * Called by onFrameAAC with lock held, on the first frame and on each format change.
	 */
	public void notifyAACEncodeInfo(int frequency, int channels, int samplesPerFrame)
	{
		List<IShoutCastMetaDataNotify> copy = new ArrayList<IShoutCastMetaDataNotify>();
		synchronized(metaDataListeners)
		{
			copy.addAll(metaDataListeners);
		}

		for(IShoutCastMetaDataNotify listener : copy)
			listener.onAACEncodeInfo(this, frequency, channels, samplesPerFrame);
	}

	/**
	 * Called by onFrameMP3 with lock held, on the first frame and on each format change.
	 */
	public void notifyMP3EncodeInfo(int frequency, int channels, int samplesPerFrame)
	{
		List<IShoutCastMetaDataNotify> copy = new ArrayList<IShoutCastMetaDataNotify>();
		synchronized(metaDataListeners)
		{
			copy.addAll(metaDataListeners);
		}

		for(IShoutCastMetaDataNotify listener : copy)
			listener.onMP3EncodeInfo(this, frequency, channels, samplesPerFrame);
	}
	
	public boolean isSendOnMetaDataEvents()
	{
		return sendOnMetaDataEvents;
	}

	/**
	 * Read by onMetaData and onHeaderData on every event, so a change applies from the next event.
	 */
	public void setSendOnMetaDataEvents(boolean sendOnMetaDataEvents)
	{
		this.sendOnMetaDataEvents = sendOnMetaDataEvents;
	}

	/**
	 * Adds the packet at the end of the list, so MetaDataProvider expects it to carry a timecode
	 * no earlier than the packets already stored.
	 */
	public void addPacketToMetaDataPackets(AMFPacket event)
	{
		synchronized(lock)
		{
			metaDataPackets.add(event);
		}
	}

	/**
	 * Replaces the header packet that MetaDataProvider gives to later subscribers, until the next
	 * connection clears it.
	 */
	public void setHeaderMetaDataPacket(AMFPacket metaDataPacket)
	{
		synchronized(lock)
		{
			headerMetaDataPacket.set(metaDataPacket);
		}
	}
}
