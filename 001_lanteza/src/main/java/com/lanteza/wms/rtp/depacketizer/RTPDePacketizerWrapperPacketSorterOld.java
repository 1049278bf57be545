/*
 * Buffers incoming RTP packets in a map ordered by extended sequence number and hands them to the
 * wrapped depacketizer from a daemon sender thread, so packets reach it in sequence order after a
 * fixed delay. The first packet ties wall-clock time to media time; the sender releases the
 * lowest-sequence packet once its media time plus the delay has passed. If that head packet drifts
 * too far from the expected time, the clock is re-anchored to it and buffered packets still too
 * far off are dropped. RTCP packets and lifecycle calls go straight through to the wrapped
 * depacketizer.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPCore;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class RTPDePacketizerWrapperPacketSorterOld implements IRTPDePacketizerWrapper
{
	/**
	 * Shared by every instance and added to each packet's raw RTP timestamp before conversion to
	 * milliseconds.
	 */
	public static long		debugTSOffset		= 0;
	private IRTPDePacketizer		dePacketizer		= null;

	private RTPSequence			sequence			= new RTPSequence();

	private PacketSender				packetSender		= null;
	/**
	 * Keyed by extended sequence number and guarded by its own monitor, since both the receiving
	 * thread and the sender thread use it; a repeated sequence number replaces the earlier item.
	 */
	private SortedMap<Long, PacketItem>		packetMap			= new TreeMap<Long, PacketItem>();
	/**
	 * Wall-clock time and media time in milliseconds that anchor the release schedule; both stay
	 * -1 until the first packet and are reset on resync.
	 */
	private long						startSystemTime		= -1;
	private long						startTimecode		= -1;
	private int							delayMs				= 500;
	private int							senderSleepMs		= 10;
	private int							maxDriftMs			= 2000;

	private boolean						logSequenceGaps		= false;

	private WMSProperties				properties			= new WMSProperties();

	private String						contextName			= "";

	private boolean						contextPending		= true;

	public static void setDebugTSOffset(long tsOffset)
	{
		System.out.println(Base64.insert("", -6 - -10) + tsOffset);
		debugTSOffset = tsOffset;
	}
	
	public WMSProperties getProperties()
	{
		return dePacketizer.getProperties();
	}
	
	/**
	 * Gives the media-time span in milliseconds between the lowest and highest sequence entries,
	 * or -1 when empty; it can be negative if timestamps do not rise with sequence.
	 */
	public long getPacketMapDuration()
	{
		long duration = -1;
		synchronized(packetMap)
		{
			if (packetMap.size() > 0)
			{
				PacketItem firstItem = packetMap.get(packetMap.firstKey());
				PacketItem lastItem = packetMap.get(packetMap.lastKey());
				duration = lastItem.adjTimecode - firstItem.adjTimecode;
			}
		}
		
		return duration;
	}

	class PacketItem
	{
		public SocketAddress	socketAddr	= null;
		public RTPTrack			rtpTrack	= null;
		public byte[]			bytes		= null;
		public int				offset		= 0;
		public int				len			= 0;
		public long				adjTimecode = 0;
		public long				seq			= 0;
	}

	public void setDePacketizer(IRTPDePacketizer dePacketizer)
	{
		this.dePacketizer = dePacketizer;
	}

	public boolean canHandle(RTPTrack rtpTrack)
	{
		return dePacketizer.canHandle(rtpTrack);
	}

	public void handleRTCPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] bytes, int offset, int len)
	{
		dePacketizer.handleRTCPPacket(socketAddr, rtpTrack, bytes, offset, len);
	}

	public void handleRTPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] bytes, int offset, int len)
	{

		sequence.handleRTPPacket(rtpTrack, bytes, offset, len);

		// Reads the 32-bit RTP timestamp from header bytes 4 to 7.
		long timecode = BufferUtils.byteArrayToLong(bytes, offset + 4, 4);

		timecode = timecode + debugTSOffset;

		// Converts timestamp ticks to milliseconds, e.g. 180000 ticks at timescale 90000 gives
		// 2000 ms.
		long adjTimecode = Math.round((((double) timecode * (double) 1000) / (double) rtpTrack.getTimescale()));

		// The context name used in log lines is resolved once the stream and application instance
		// become available.
		if (contextPending)
		{
			RTPStream rtpStream = rtpTrack.getStream();
			if (rtpStream != null)
			{
				IApplicationInstance appInstance = rtpStream.getAppInstance();
				if (appInstance != null)
				{
					contextName = appInstance.getContextStr() + "" + rtpStream.getStreamName();
					contextPending = false;
				}
			}
		}

		// The first packet fixes the anchors and starts the sender; as a daemon thread it does not
		// keep the JVM alive.
		if (startSystemTime == -1)
		{
			startSystemTime = System.currentTimeMillis();
			startTimecode = adjTimecode;

			packetSender = new PacketSender();
			packetSender.setDaemon(true);
			packetSender.setName(FileChunk.getChars(1154 / 182, ""));
			packetSender.start();
		}

		PacketItem packetItem = new PacketItem();
		packetItem.socketAddr = socketAddr;
		packetItem.rtpTrack = rtpTrack;
		// The array is held by reference until the sender passes it on.
		packetItem.bytes = bytes;
		packetItem.offset = offset;
		packetItem.len = len;
		packetItem.adjTimecode = adjTimecode;
		packetItem.seq = sequence.longValue();

		synchronized (packetMap)
		{
			packetMap.put(new Long(sequence.longValue()), packetItem);
		}

	}

	public void init(RTPContext rtpStream, RTPDePacketizerItem dePacketizerItem)
	{
		dePacketizer.init(rtpStream, dePacketizerItem);
		
		// Settings come from properties merged in by setProperties, so that call must come before
		// init for them to apply.
		delayMs = properties.getPropertyInt(Base64.insert("", 45 * 9), delayMs);
		senderSleepMs = properties.getPropertyInt(FileChunk.getChars(945 / 171, ""), senderSleepMs);
		maxDriftMs = properties.getPropertyInt(Base64.insert("", -54 + 90), maxDriftMs);
		logSequenceGaps = properties.getPropertyBoolean(Base64.insert("", 9 + 38), logSequenceGaps);
		
		WMSLoggerFactory.getLogger(null).info(Base64.insert("", -45 - 44) + delayMs);
		WMSLoggerFactory.getLogger(null).info(FileChunk.getChars(56 + 112, "") + senderSleepMs);
		WMSLoggerFactory.getLogger(null).info(Base64.insert("", 60 - 17) + logSequenceGaps);
	}

	public void setProperties(WMSProperties properties)
	{
		dePacketizer.setProperties(properties);
		this.properties.putAll(properties);
	}

	/**
	 * quit only sets a flag; the sender stops at its next check, and packets still queued are not
	 * delivered.
	 */
	public void shutdown(RTPTrack rtpTrack)
	{
		dePacketizer.shutdown(rtpTrack);
		if (packetSender != null)
			packetSender.quit();
		packetSender = null;
	}

	public void startup(RTPTrack rtpTrack)
	{
		dePacketizer.startup(rtpTrack);
	}

	class PacketSender extends Thread
	{
		private boolean	running		= true;
		private boolean	quitRequested	= false;
		private long	lastSeq		= -1;

		public synchronized void quit()
		{
			quitRequested = true;
		}

		public void run()
		{
			while (true)
			{
				try
				{
					long systemTime = System.currentTimeMillis();
					// Expected media time now: the anchor timecode plus wall-clock milliseconds
					// elapsed since the anchor.
					long currentTimecode = startTimecode + (systemTime - startSystemTime);

					boolean resyncStream = false;
					String streamTrackId = null;

					while (true)
					{
						PacketItem packetItem = null;

						synchronized (packetMap)
						{
							if (packetMap.size() == 0)
							{
								break;
							}

							Long firstKey = packetMap.firstKey();
							PacketItem pi = packetMap.get(firstKey);

							// With delay 500 and max drift 2000, a head packet at 10000 ms checked
							// at expected time 13100 gives diff 2600, above 2500, so the stream
							// resyncs; at 9800 the diff is 700 and the packet waits.
							long diffTime = Math.abs(pi.adjTimecode + delayMs - currentTimecode);
							if (diffTime > maxDriftMs + delayMs)
							{
								WMSLoggerFactory.getLogger(null).warn(Base64.insert("", -27 - 29) + contextName + "" + pi.rtpTrack.getTrackId() + FileChunk.getChars(19 - 8, "") + diffTime);
								startSystemTime = System.currentTimeMillis();
								// Sets the expected time to the head packet's release time;
								// because release needs a strictly earlier time, that packet is
								// not sent in this pass.
								startTimecode = pi.adjTimecode + delayMs;
								resyncStream = true;
								streamTrackId = pi.rtpTrack.getTrackId();
							}
							else if (pi.adjTimecode + delayMs < currentTimecode)
							{
								packetItem = pi;
								// Only the head is ever taken, so a later-sequence packet with an
								// earlier timestamp waits behind it.
								packetMap.remove(firstKey);
							}
						}

						if (packetItem == null)
							break;

						packetItem.rtpTrack.getRTPStream().touch();

						// Delivery holds the stream lock, so it does not overlap other code that
						// takes the same lock.
						synchronized (packetItem.rtpTrack.getRTPStream().getStreamLock())
						{
							dePacketizer.handleRTPPacket(packetItem.socketAddr, packetItem.rtpTrack, packetItem.bytes, packetItem.offset, packetItem.len);
							if (logSequenceGaps)
							{
								// Flags any jump between consecutive delivered extended sequence
								// numbers.
								if (lastSeq != -1 && packetItem.seq != lastSeq + 1)
								{
									WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.getChars(142 / 38, "") + contextName + "" + packetItem.rtpTrack.getTrackId() + FileChunk.getChars(3 * 37, "") + lastSeq + Base64.insert("", 751 / 121) + packetItem.seq);
								}
								lastSeq = packetItem.seq;
							}
						}

						// Checked after each delivered packet so a quit request stops the drain
						// loop without emptying the map.
						synchronized (this)
						{
							if (!quitRequested)
								continue;
							running = false;
						}
						break;

					}

					// After re-anchoring, every buffered packet is checked against the new time;
					// with the numbers above, one 3000 ms past the head gives diff 3000, at least
					// 2500, and is dropped.
					if (resyncStream)
					{
						int droppedPackets = 0;
						// Keys are copied under the lock so the map is not held while each entry
						// is checked.
						List<Long> keyList = new ArrayList<Long>();
						synchronized (packetMap)
						{
							keyList.addAll(packetMap.keySet());
						}

						currentTimecode = startTimecode + (systemTime - startSystemTime);

						for (Long key : keyList)
						{
							PacketItem packetItem = packetMap.get(key);
							// Skips keys whose entries are no longer in the map.
							if (packetItem == null)
								continue;

							long diffTime = Math.abs(packetItem.adjTimecode + delayMs - currentTimecode);
							if (diffTime >= maxDriftMs + delayMs)
							{
								synchronized (packetMap)
								{
									packetMap.remove(key);
									droppedPackets++;
								}
							}

						}

						if (droppedPackets > 0)
						{
							int packetCount = 0;
							synchronized (packetMap)
							{
								packetCount = packetMap.size();
							}

							WMSLoggerFactory.getLogger(null).warn(FileChunk.getChars(61 * 13, "") + contextName + "" + streamTrackId + Base64.insert("", 61 * 29) + droppedPackets + FileChunk.getChars(685 / 120, "") + packetCount);
						}
					}


					// Quit is checked both before and after the sleep so it takes effect without
					// waiting for another pass.
					synchronized (this)
					{
						if (quitRequested)
						{
							running = false;
							return;
						}
					}

					sleep(senderSleepMs);


					synchronized (this)
					{
						if (quitRequested)
						{
							running = false;
							return;
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(619 / 138, "") + contextName + FileChunk.getChars(82 - 29, "") + e.toString());
					e.printStackTrace();
				}

			}

		}
	}

	@Override
	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return dePacketizer.getReceiverReportHandler();
	}

}
