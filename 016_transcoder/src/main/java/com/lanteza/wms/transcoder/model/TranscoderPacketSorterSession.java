package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * TranscoderPacketSorterSession is used for reorder audio, video, and data send submits for a stream.
 * Audio, video, and data packets are placed in their own buffers based on the packet timecode. Buffered packets
 * are flushed every flush interval (75ms by default). The session buffer interval is used to allow for late packets. 
 *
 */
public class TranscoderPacketSorterSession extends Thread
{
	/**
	 * The default number timecode submits to use for calculating the application and stream packet timecode.
	 */
	public static final int TIMECODEMAPCOUNT = 500; 
	/**
	 * The default buffer size in milliseconds
	 */
	public static final int DEFAULTBUFFERSIZE = 750;
	/**
	 * The default time to wait in milliseconds for processing packet actions.
	 */
	public static final int DEFAULTFLUSHINTERVAL = 75;
	
	protected Map<String, SorterStream> sorterStreams = new HashMap<String, SorterStream>();	
	protected SorterTimecodeMap videoTimecodeMap = new SorterTimecodeMap();
	protected SorterTimecodeMap audioTimecodeMap = new SorterTimecodeMap();
	protected SorterTimecodeMap dataTimecodeMap = new SorterTimecodeMap();
	protected Object lock = new Object();

	protected int timcodeMapCount = TIMECODEMAPCOUNT;
	protected int bufferSize = DEFAULTBUFFERSIZE;
	protected int flushInterval = DEFAULTFLUSHINTERVAL;
	
	protected boolean running = true;
	protected String sorterName = null;
	
	protected long addIndex = 0; 
	
	/**
	 * Creates class instance
	 */
	public TranscoderPacketSorterSession()
	{
		videoTimecodeMap.debug = false;
	}

	/**
	 * Stops thread
	 */
	public void shutdown()
	{
		synchronized(lock)
		{
			running = false;
		}
	}
	
	/**
	 * Adds the packet timecode when the video was actually submitted. 
	 * @param sentTimecode The packet timecode when the video was actually submitted.
	 */
	public void addVideoSubmitTimecode(long sentTimecode)
	{
		videoTimecodeMap.addTimecode(sentTimecode);
	}

	/**
	 * Adds the packet timecode when the audio was actually submitted. 
	 * @param sentTimecode The packet timecode when the audio was actually submitted.
	 */
	public void addAudioSubmitTimecode(long sentTimecode)
	{
		audioTimecodeMap.addTimecode(sentTimecode);
	}
	
	/**
	 * Adds the packet timecode when the data was actually submitted. 
	 * @param sentTimecode The packet timecode when the data was actually submitted.
	 */
	public void addDataSubmitTimecode(long sentTimecode)
	{
		dataTimecodeMap.addTimecode(sentTimecode);
	}

	/**
	 * Adds the video packet to the sorter.
	 * @param streamName String to use as an identifier of the stream.
	 * @param holder Holder instance with the information required to sort and send a packet.
	 */
	public void addVideoPacket(String streamName, TranscoderPacketSorterHolder holder)
	{
		long submitTimecode = videoTimecodeMap.findTimecode(holder.packetTimecode);
		if (submitTimecode >= 0)
			holder.submitTimecode = submitTimecode;
		
		synchronized(lock)
		{
			SorterStream sorterStream = sorterStreams.get(streamName);
			if (sorterStream == null)
			{
				sorterStream = new SorterStream(streamName);
				sorterStreams.put(streamName, sorterStream);
			}
			
			if (sorterStream.videoPackets == null)
			{
				sorterStream.videoPackets = new LinkedList<TranscoderPacketSorterHolder>();
			}
			
			// ensure the submit times are sequential
			if (sorterStream.videoPackets.size() > 0)
			{
				TranscoderPacketSorterHolder lastHolder = sorterStream.videoPackets.get(sorterStream.videoPackets.size()-1);
				if (holder.submitTimecode < lastHolder.submitTimecode)
				{
					holder.submitTimecode = lastHolder.submitTimecode;
				}
			}

			holder.addIndex = this.addIndex;
			
			sorterStream.videoPackets.add(holder);
		}
	}
	
	/**
	 * Adds the audio packet to the sorter.
	 * @param streamName String to use as an identifier of the stream.
	 * @param holder Holder instance with the information required to sort and send a packet.
	 */
	public void addAudioPacket(String streamName, TranscoderPacketSorterHolder holder)
	{
		long submitTimecode = audioTimecodeMap.findTimecode(holder.packetTimecode);
		if (submitTimecode >= 0)
			holder.submitTimecode = submitTimecode;
		
		synchronized(lock)
		{
			SorterStream stream = sorterStreams.get(streamName);
			if (stream == null)
			{
				stream = new SorterStream(streamName);
				sorterStreams.put(streamName, stream);
			}
			
			if (stream.audioPackets == null)
			{
				stream.audioPackets = new LinkedList<TranscoderPacketSorterHolder>();
			}
			
			// ensure the submit times are sequential
			if (stream.audioPackets.size() > 0)
			{
				TranscoderPacketSorterHolder lastHolder = stream.audioPackets.get(stream.audioPackets.size()-1);
				if (holder.submitTimecode < lastHolder.submitTimecode)
				{
					holder.submitTimecode = lastHolder.submitTimecode;
				}
			}
				
			holder.addIndex = this.addIndex;

			stream.audioPackets.add(holder);
		}
	}

	/**
	 * Adds the data packet to the sorter.
	 * @param streamName String to use as an identifier of the stream.
	 * @param holder Holder instance with the information required to sort and send a packet.
	 */
	public void addDataPacket(String streamName, TranscoderPacketSorterHolder holder)
	{
		long submitTimecode = dataTimecodeMap.findTimecode(holder.packetTimecode);
		if (submitTimecode >= 0)
			holder.submitTimecode = submitTimecode;

		synchronized(lock)
		{
			SorterStream stream = sorterStreams.get(streamName);
			if (stream == null)
			{
				stream = new SorterStream(streamName);
				sorterStreams.put(streamName, stream);
			}
			
			if (stream.dataPackets == null)
			{
				stream.dataPackets = new LinkedList<TranscoderPacketSorterHolder>();
			}
			
			// ensure the submit times are sequential
			if (stream.dataPackets.size() > 0)
			{
				TranscoderPacketSorterHolder lastHolder = stream.dataPackets.get(stream.dataPackets.size()-1);
				if (holder.submitTimecode < lastHolder.submitTimecode)
				{
					holder.submitTimecode = lastHolder.submitTimecode;
				}
			}
			
			holder.addIndex = this.addIndex; 
			
			stream.dataPackets.add(holder);
		}
	}
	
	
	/**
	 * Returns the number of timecode submits to use for calculating the application and stream packet timecode.
	 * @return the number of timecode
	 */
	public int getTimcodeMapCount()
	{
		return timcodeMapCount;
	}

	/**
	 * Sets the number of timecode submits to use for calculating the application and stream packet timecode.
	 * @param timcodeMapCount the number of timecodes
	 */
	public void setTimcodeMapCount(int timcodeMapCount)
	{
		this.timcodeMapCount = timcodeMapCount;
	}

	/**
	 * Returns the buffer size in milliseconds
	 * @return the buffer size
	 */
	public int getBufferSize()
	{
		return bufferSize;
	}

	/**
	 * Sets the buffer size in milliseconds
	 * @param bufferSize the buffer size in milliseconds
	 */
	public void setBufferSize(int bufferSize)
	{
		this.bufferSize = bufferSize;
	}

	/**
	 * Returns the time to wait in milliseconds for processing packet actions.
	 * @return the flush interval
	 */
	public int getFlushInterval()
	{
		return flushInterval;
	}

	/**
	 * Sets the time to wait in milliseconds for processing packet actions.
	 * @param flushInterval the flush interval in milliseconds
	 */
	public void setFlushInterval(int flushInterval)
	{
		this.flushInterval = flushInterval;
	}

	public String getSorterName()
	{
		return sorterName;
	}

	public void setSorterName(String sorterName)
	{
		this.sorterName = sorterName;
	}
	
	class SorterStream
	{
		LinkedList<TranscoderPacketSorterHolder> audioPackets = null;
		LinkedList<TranscoderPacketSorterHolder> videoPackets = null;
		LinkedList<TranscoderPacketSorterHolder> dataPackets = null;
		String name = null;

		SorterStream(String name)
		{
			super();
			this.name = name;
		}
		
		@Override
		public SorterStream clone()
		{
			SorterStream sorterStream = new SorterStream(name);
			if (audioPackets != null)
			{
				sorterStream.audioPackets = new LinkedList<TranscoderPacketSorterHolder>();
				sorterStream.audioPackets.addAll(audioPackets);
			}
			if (videoPackets != null)
			{
				sorterStream.videoPackets = new LinkedList<TranscoderPacketSorterHolder>();
				sorterStream.videoPackets.addAll(videoPackets);
			}
			if (dataPackets != null)
			{
				sorterStream.dataPackets = new LinkedList<TranscoderPacketSorterHolder>();
				sorterStream.dataPackets.addAll(dataPackets);
			}
			return sorterStream;
		}
	}

	class SorterItemHolder
	{
		SorterListHolder listHolder = null;
		TranscoderPacketSorterHolder packetHolder = null;

		public SorterItemHolder(SorterListHolder listHolder, TranscoderPacketSorterHolder packetHolder)
		{
			super();
			this.listHolder = listHolder;
			this.packetHolder = packetHolder;
		}
	}
	
	class SorterListHolder
	{
		LinkedList<TranscoderPacketSorterHolder> packets = null;
		SorterStream stream = null;
		int type = 0;
		
		public SorterListHolder(SorterStream stream, int type, LinkedList<TranscoderPacketSorterHolder> packets)
		{
			super();
			this.stream = stream;
			this.type = type;
			this.packets = packets;
		}
	}

	class SorterTimecodeMap
	{
		List<Long> timecodes = new ArrayList<Long>();
		SortedMap<Long,Long> timecodeMap = new TreeMap<Long, Long>();
		Object lock = new Object();
		
		boolean debug = false;
		
		SorterTimecodeMap()
		{
			super();
		}
		
		final void addTimecode(long sentTimecode)
		{
			long receivedTimecode = System.currentTimeMillis();
			
			Long packetReceived = new Long(receivedTimecode);
			Long packetSent = new Long(sentTimecode);
			
			if (debug) System.out.println(FileChunk.getChars(40 - 10, "")+packetSent.longValue()+FileChunk.getChars(1073 / 234, "")+packetReceived.longValue());
			
			Long mapKey = null;
			synchronized(lock)
			{
				timecodes.add(packetSent);
				timecodeMap.put(packetSent, packetReceived);
				
				while(timecodeMap.size() > timcodeMapCount)
				{
					mapKey = timecodes.remove(0);
					timecodeMap.remove(mapKey);
				}
			}
		}
		
		final long findTimecode(long timestamp)
		{
			long submitTimecode = -1;
			
			Long longValue = null;
			Long timecode = new Long(timestamp);
			synchronized(lock)
			{
				longValue = timecodeMap.get(timecode);
				
				// use latest or closest submit timestamp
				if (longValue == null)
				{
					if (timecodeMap.size() > 0)
					{
						SortedMap<Long,Long> tailMap = timecodeMap.tailMap(timecode);
						SortedMap<Long,Long> headMap = timecodeMap.headMap(timecode);
						
						// use the earliest timestamp
						if (headMap.size() <= 0)
						{
							longValue = tailMap.firstKey();
						}
						// use the latest timestamp
						else if (tailMap.size() <= 0)
						{
							longValue = headMap.lastKey();
						}
						// use the closest timestamp
						else
						{
							Long highKey = tailMap.firstKey();
							Long lowKey = headMap.lastKey();
							
							long diff1 = Math.abs(timestamp-highKey);
							long diff2 = Math.abs(timestamp-lowKey);
							
							if (diff1 < diff2)
								longValue = highKey;
							else
								longValue = lowKey;
						}
						longValue = timecodeMap.get(longValue);
					}
				}
			}
			
			if (longValue != null)
				submitTimecode = longValue.longValue();
			
			return submitTimecode;
		}
	}
	
	/**
	 * Sorts and sends buffered packets
	 *
	 */
	public void flush()
	{
		long currentTimecode = System.currentTimeMillis();
		
		currentTimecode = currentTimecode - bufferSize;
		
		long firstTimecode = -1;
		boolean sendPacket = false;

		LinkedList<SorterListHolder> sortedStreamLists = new LinkedList<SorterListHolder>();
		
		synchronized(lock)
		{
			Collection<SorterStream> sortedStreams = sorterStreams.values();
			Iterator<SorterStream> it = sortedStreams.iterator();
			while(it.hasNext())
			{
				SorterStream sorterStream = it.next();
				// list types: 8 audio, 9 video, 18 data
				if (sorterStream.audioPackets != null)
				{
					sortedStreamLists.add(new SorterListHolder(sorterStream,8,sorterStream.audioPackets));
				}
				if (sorterStream.videoPackets != null)
				{
					sortedStreamLists.add(new SorterListHolder(sorterStream,9,sorterStream.videoPackets));
				}
				if (sorterStream.dataPackets != null)
				{
					sortedStreamLists.add(new SorterListHolder(sorterStream,18,sorterStream.dataPackets));
				}
			}			
			long removeIndex = addIndex;
			addIndex++;
		}
		
		// no packet holders so don't process packets
		if (sortedStreamLists.size() <= 0)
			return;
		
		// process packets until all the lists are empty or all packets is past current time
		LinkedList<SorterItemHolder> sortedStreamQueue = new LinkedList<SorterItemHolder>();
		while(true)
		{
			// find a packet that can be sorted
			sendPacket = false;
			synchronized(lock)
			{
				Iterator<SorterListHolder> iter = sortedStreamLists.iterator();
				while(iter.hasNext())
				{
					SorterListHolder listHolder = iter.next();
					if (listHolder.packets.size() > 0 && listHolder.packets.peek().submitTimecode < currentTimecode)
					{
						sendPacket = true;
						break;
					}
				}
			}
			
			if (sendPacket == false)
				break;
			
			// get lowest packet timecode
			firstTimecode = -1;
			LinkedList<SorterListHolder> firstSortedStreamListHolders = new LinkedList<SorterListHolder>(); 
			
			synchronized(lock)
			{
				Iterator<SorterListHolder> iter = sortedStreamLists.iterator();
				while(iter.hasNext())
				{
					SorterListHolder listHolder = iter.next();
					if (listHolder.packets.size() <= 0)
						continue;

					TranscoderPacketSorterHolder holder = listHolder.packets.peek();
					if (firstTimecode < 0 || holder.packetTimecode < firstTimecode)
					{
						firstTimecode = holder.packetTimecode;
						firstSortedStreamListHolders.clear();
					}
					
					// allow packets with same timecode to be sent together
					if (holder.packetTimecode == firstTimecode)
						firstSortedStreamListHolders.add(listHolder);
				}
			}
			
			// check for packets to sort
			if (firstSortedStreamListHolders.size() <= 0)
				break;

			synchronized(lock)
			{
				Iterator<SorterListHolder> iter = firstSortedStreamListHolders.iterator();
				while(iter.hasNext())
				{
					SorterListHolder listHolder = iter.next();
					TranscoderPacketSorterHolder holder = listHolder.packets.remove();
					sortedStreamQueue.add(new SorterItemHolder(listHolder,holder));
				}
				firstSortedStreamListHolders.clear();
			}
			
		}

		// send packets
		if (sortedStreamQueue.size() > 0)
		{
			Iterator<SorterItemHolder> sortedStreamIter = sortedStreamQueue.iterator();
			while(sortedStreamIter.hasNext())
			{
				SorterItemHolder holder = sortedStreamIter.next();
				holder.packetHolder.send();
			}
		}
	}
	
	/**
	 * Loop that calls the flush method.
	 * @see #flush()
	 */
	@Override
	public void run()
	{
	    while(true)
		{
	    	try
	    	{
	    		flush();
	    	}
	    	catch(Exception e)
	    	{
				WMSLoggerFactory.getLogger(TranscoderPacketSorterSession.class).info(Base64.insert("", 92 + 96)+sorterName+FileChunk.getChars(41 * 61, "")+e.toString());
	    	}
	    	
	    	synchronized(lock)
	    	{
	    		if (running == false)
	    			break;
	    	}
	    	
			try
			{
				Thread.currentThread().sleep(flushInterval);
			} 
			catch (Exception e)
			{
			}

			synchronized(lock)
	    	{
	    		if (running == false)
	    			break;
	    	}
		}
	}
}
