/*
 * Wraps another depacketizer and hands it RTP packets in sequence-number order, after each has
 * waited a fixed delay. handleRTPPacket stores each packet under a shared lock, both in arrival
 * order and keyed by sequence number, and starts a daemon sender thread the first time it runs.
 * Each pass, the thread takes packets in ascending sequence order from the next expected number
 * while the oldest arrival is older than the delay. It records each gap as lost sequence numbers,
 * and keeps them for a timeout so late copies are discarded. setDePacketizer must be called first,
 * since every other method delegates to it, and init reads the properties given to setProperties.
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
import java.util.LinkedList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class RTPDePacketizerWrapperPacketSorter implements IRTPDePacketizerWrapper
{
	private IRTPDePacketizer dePacketizer = null;
	private WMSProperties properties = new WMSProperties();
	/**
	 * Minimum time a packet is held before release, so out-of-order packets can still arrive and
	 * be sorted.
	 */
	private int delayMs = 500;
	private int sleepMs = 10;
	/**
	 * How long lost sequence numbers are remembered; init sets it to three times delayMs, so 1500
	 * ms by default, unless a property overrides it.
	 */
	private int lostPacketTimeoutMs = -1;
	private int maxLostPackets = 30;
	private boolean logLostPackets = false;
	private String streamName = ""; //$NON-NLS-1$
	private boolean firstPacket = true;
	private PacketSender packetSender = null;
	private Object lock = new Object();
	/**
	 * Packets in arrival order; only its head's arrival time decides when to release.
	 */
	private LinkedList<SortedRTPPacket> pendingPackets = new LinkedList<SortedRTPPacket>();
	/**
	 * The same packets keyed by sequence number; release takes them from here in key order.
	 */
	private SortedMap<Integer, SortedRTPPacket> packetsBySequence = new TreeMap<Integer, SortedRTPPacket>();
	/**
	 * Lost records in the order they were made, so expiry only needs to check the head.
	 */
	private LinkedList<LostPacket> lostPackets = new LinkedList<LostPacket>();
	private SortedMap<Integer, LostPacket> lostPacketsBySequence = new TreeMap<Integer, LostPacket>();
	private boolean warnOnNonRtp = true;
	
	class SortedRTPPacket
	{
		int sequence = 0;
		SocketAddress remoteAddress = null;
		RTPTrack track = null;
		byte[] data = null;
		int offset = 0;
		int length = 0;
		long arrivalTime = 0;
	}
	
	class LostPacket
	{
		int sequence = 0;
		long lostAt = 0;
		public LostPacket(int sequence, long lostAt)
		{
			this.sequence = sequence;
			this.lostAt = lostAt;
		}
	}
	
	class PacketSender extends Thread
	{
		private boolean running = true;
		private boolean quitRequested = false;
		/**
		 * Next expected sequence number, or -1 before the first packet is released.
		 */
		private int lastSequence = -1;
		public synchronized void quit()
		{
			quitRequested = true;
		}
		
		@Override
		public void run()
		{
			List<String> logLostPackets = new ArrayList<String>();
			List<SortedRTPPacket> sendList = new ArrayList<SortedRTPPacket>();
			while(true)
			{
				try
				{
					long currentTime = System.currentTimeMillis();
					// Only packets that arrived before cutoffTime may be released on this pass.
					long cutoffTime = currentTime - delayMs;
					long timeoutTime = currentTime - lostPacketTimeoutMs;
					
					synchronized(lock)
					{
						SortedMap<Integer, SortedRTPPacket> candidatePackets = null;
						if (lastSequence < 0)
							candidatePackets = packetsBySequence;
						else
						{
							// Taking the tail from the expected number skips older stale packets;
							// if it is empty, the whole map is used so wrapped or stale packets
							// still drain.
							candidatePackets = packetsBySequence.tailMap(lastSequence);
							if (candidatePackets.size() <= 0)
								candidatePackets = packetsBySequence;
						}
						
						// release old records of lost packets
						if(lostPackets.size() > 0)
						{
							while(lostPackets.size() > 0)
							{
								LostPacket lostPacket = lostPackets.peek();
								if (lostPacket.lostAt <= timeoutTime)
								{
									lostPackets.remove(); 
									lostPacketsBySequence.remove(new Integer(lostPacket.sequence));
								}
								else
								{
									break;
								}
							}			
						}
						
						// Release is gated on the oldest arrival, but the packet taken is the
						// lowest sequence number among the candidates, which may have arrived
						// later.
						while(pendingPackets.size() > 0 && pendingPackets.peek().arrivalTime <= cutoffTime && candidatePackets.size() > 0)
						{
							SortedRTPPacket sortedPacket = candidatePackets.remove(candidatePackets.firstKey());
							pendingPackets.remove(sortedPacket);
							sendList.add(sortedPacket);
							
							if (lastSequence < 0)
								lastSequence = sortedPacket.sequence;
							else if (lastSequence != sortedPacket.sequence)
							{
								if (RTPDePacketizerWrapperPacketSorter.this.logLostPackets)
									logLostPackets.add(FileChunk.getChars(49 - -29, "") + streamName + "" + sortedPacket.track.getTrackId() + Base64.insert("", 60 - 42) + lastSequence + Base64.insert("", 63 * 55) + sortedPacket.sequence);
								int sequence = lastSequence;
								int loopCount = 0;
								// Marks each number from the expected one up to, but not
								// including, the received one as lost: expected 100, got 103 marks
								// 100, 101, 102. The count is capped at maxLostPackets plus one.
								do
								{
									LostPacket lostPacket = new LostPacket(sequence, currentTime);
									lostPacketsBySequence.put(new Integer(sequence), lostPacket);
									lostPackets.add(lostPacket);
									sequence = (sequence + 1) % 65536;
									loopCount++;
								}
								while(sequence != sortedPacket.sequence && loopCount <= maxLostPackets);
							}
							
							// Example: after 65535 the expected number wraps to 0, and the tail
							// view is rebuilt from 0 so the whole map is considered again.
							lastSequence = (sortedPacket.sequence + 1) % 65536;
							if (lastSequence == 0)
							{
								candidatePackets = packetsBySequence.tailMap(lastSequence);
							}
						}
					}

					// Packets are passed on outside the lock, so slow work in the wrapped
					// depacketizer does not block incoming packets.
					if (sendList.size() > 0)
					{
						for(SortedRTPPacket sortedPacket : sendList)
							dePacketizer.handleRTPPacket(sortedPacket.remoteAddress, sortedPacket.track, sortedPacket.data, sortedPacket.offset, sortedPacket.length);						
						sendList.clear();
					}
					
					if (logLostPackets.size() > 0)
					{
						for(String logLostPacket : logLostPackets)
							WMSLoggerFactory.getLogger(RTSPCore.class).warn(logLostPacket);
						logLostPackets.clear();
					}
					
					// Quit is checked both before and after the sleep, so shutdown takes effect
					// within one sleep period.
					synchronized(this)
					{
						if (quitRequested)
						{
							running = false;
							break;
						}
					}
	
					sleep(sleepMs);	
					
					synchronized(this)
					{
						if (quitRequested)
						{
							running = false;
							break;
						}
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.insert("", 23 * 29) + streamName + Base64.insert("", 785 / 231) + e.toString());
					e.printStackTrace();
					// After a failure the batch is dropped and the loop keeps running.
					sendList.clear();
				}
			}
		}
	}
	
	public void setDePacketizer(IRTPDePacketizer dePacketizer)
	{
		this.dePacketizer = dePacketizer;
	}

	public boolean canHandle(RTPTrack rtpTrack)
	{
		return dePacketizer.canHandle(rtpTrack);
	}

	public void setProperties(WMSProperties properties)
	{
		// Properties go to the wrapped depacketizer and are also merged into this wrapper's own
		// set, which init reads.
		dePacketizer.setProperties(properties);
		this.properties.putAll(properties);
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		dePacketizer.init(rtpContext, rtpDePacketizerItem);
		
		delayMs = properties.getPropertyInt(Base64.insert("", -14 - 42), delayMs); 
		sleepMs = properties.getPropertyInt(Base64.insert("", 55 - 49), sleepMs); 
		logLostPackets = properties.getPropertyBoolean(Base64.insert("", 49 - -19), logLostPackets); 
		
		lostPacketTimeoutMs = delayMs * 3;
		// The delay settings are read first because the default lost timeout is derived from
		// delayMs.
		lostPacketTimeoutMs = properties.getPropertyInt(FileChunk.getChars(814 / 174, ""), lostPacketTimeoutMs);
		
		maxLostPackets = properties.getPropertyInt(Base64.insert("", -22 - -54), maxLostPackets);
		
		WMSLoggerFactory.getLogger(null).info(Base64.insert("", 15 * 31) + delayMs);
		WMSLoggerFactory.getLogger(null).info(Base64.insert("", 19 - 48) + sleepMs);
		WMSLoggerFactory.getLogger(null).info(FileChunk.getChars(41 * 59, "") + logLostPackets);
	}

	public void startup(RTPTrack rtpTrack)
	{
		dePacketizer.startup(rtpTrack);
	}

	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return dePacketizer.getReceiverReportHandler();
	}

	public void shutdown(RTPTrack rtpTrack)
	{
		dePacketizer.shutdown(rtpTrack);
		// Asks the sender thread to stop after its current pass; packets still buffered are not
		// passed on.
		if (packetSender != null)
			packetSender.quit();
		packetSender = null;
	}

	public void handleRTCPPacket(SocketAddress remoteAddress, RTPTrack rtpTrack, byte[] packetBuf, int offset, int length)
	{
		dePacketizer.handleRTCPPacket(remoteAddress, rtpTrack, packetBuf, offset, length);
	}

	public void handleRTPPacket(SocketAddress remoteAddress, RTPTrack rtpTrack, byte[] packetBuf, int offset, int length)
	{
		long currentTime = System.currentTimeMillis();
		
		// allow non-RTP data to bypass sorter
		if ((packetBuf[offset] & 0xFF) == 0x47)
		{
			dePacketizer.handleRTPPacket(remoteAddress, rtpTrack, packetBuf, offset, length);

			if (warnOnNonRtp)
			{
				WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.getChars(-46 - 30, "") + streamName + "" + rtpTrack.getTrackId() + Base64.insert("", 55 - 43)); 
				warnOnNonRtp = false;
			}
			return;
		}
	
		// firstPacket is cleared only once a stream name can be built, while the sender thread is
		// started once no matter what.
		if (firstPacket)
		{
			RTPStream stream = rtpTrack.getStream();
			if (stream != null)
			{
				IApplicationInstance appInstance = stream.getAppInstance();
				if (appInstance != null)
				{
					streamName = appInstance.getContextStr() + "" + stream.getStreamName();
					firstPacket = false;
				}
			}
			
			if (packetSender == null)
			{
				packetSender = new PacketSender();
				packetSender.setDaemon(true);
				packetSender.setName(FileChunk.getChars(25 * 29, ""));
				packetSender.start();
			}
		}
		
		SortedRTPPacket sortedPacket = new SortedRTPPacket();
		// Bytes 2 and 3 of the RTP header hold the 16-bit sequence number used as the sort key.
		int sequence = BufferUtils.byteArrayToInt(packetBuf, offset + 2, 2);
		sortedPacket.sequence = sequence;
		sortedPacket.remoteAddress = remoteAddress;
		sortedPacket.track = rtpTrack;
		// Only a reference to packetBuf is stored, so its bytes must stay unchanged until the
		// sender thread passes the packet on.
		sortedPacket.data = packetBuf;
		sortedPacket.offset = offset;
		sortedPacket.length = length;
		sortedPacket.arrivalTime = currentTime;
		Integer key = new Integer(sequence);

		synchronized(lock)
		{
			// silently discard lost packet that has arrived late
			// and a second copy of a packet still buffered
			if (lostPacketsBySequence.remove(key) == null && !packetsBySequence.containsKey(key))
			{
				pendingPackets.add(sortedPacket);
				packetsBySequence.put(key, sortedPacket);
			}
		}
	}
}
