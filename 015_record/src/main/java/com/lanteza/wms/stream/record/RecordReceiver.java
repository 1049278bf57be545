/*
 * Buffers a stream's audio, video and data packets, which arrive in pieces, and hands them in
 * batches to a MediaStreamRecordWriter that runs on a one-thread executor. Each add*Data call
 * appends a piece to a per-track ByteBuffer. When a packet is complete, a flush method stores it
 * with a timecode delta, and flushPending decides whether enough time has gathered to cut a batch.
 * The first batch sets baseTime and timeOffset and shifts each track's first timecode. publish
 * hands over whatever remains, waits for the writer, keeps the duration and resets all state.
 * Codec ids are only read and written while holding lock.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterFactory;
import com.lanteza.wms.stream.live.LiveReceiver;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RecordReceiver {
	/**
	 * Lower bound in milliseconds for the batch span; flushPending uses the larger of this and the
	 * stream's buffer time.
	 */
	public static final int RECORD_CHUNKTIME = 5000;
	
	IMediaStream stream = null;
	
	/**
	 * Partial packet being assembled for each track; it is null between packets and is allocated
	 * at the full packet length on the first piece.
	 */
	private ByteBuffer audioBuffer = null;
	private ByteBuffer videoBuffer = null;
	private ByteBuffer dataBuffer = null;
	
	/**
	 * Parallel lists: entry i of each buffer list matches entry i of its times list, and dataTypes
	 * runs in step with dataBuffers. Together they hold completed packets not yet handed to the
	 * writer.
	 */
	private List audioBuffers = new ArrayList();
	private List videoBuffers = new ArrayList();
	private List dataBuffers = new ArrayList();
	private List audioTimes = new ArrayList();
	private List videoTimes = new ArrayList();
	private List dataTimes = new ArrayList();
	private List dataTypes = new ArrayList();
	

	/**
	 * Absolute timecode of each track's previous complete packet, or -1 before the first, which
	 * the flush methods use to form deltas.
	 */
	private long lastAudioTime = -1;
	private long lastVideoTime = -1;
	private long lastDataTime = -1;

	/**
	 * Running sums of stored record times per track. Since the first entry is absolute and later
	 * ones are deltas, each total equals the track's latest timecode.
	 */
	private long audioTimeTotal = -1;
	private long firstAudioTime = -1;
	private long videoTimeTotal = -1;
	private long dataTimeTotal = -1;
	private long firstVideoTime = -1;
	private long firstDataTime = -1;
	private int audioCount = 0;
	private int videoCount = 0;
	private int dataCount = 0;
	/**
	 * Start of the next batch window. It stays -1 until a start rule in flushPending fires and
	 * then moves forward by bufferTime after each batch.
	 */
	private long cutTime = -1;
	private long baseTime = -1;
	/**
	 * True until the first batch is handed over; only that batch computes baseTime and timeOffset.
	 */
	private boolean firstFlush = true;
	/**
	 * Tracks whose first queued timecode has already been shifted by timeOffset, so each track
	 * gets the shift once.
	 */
	private boolean audioTimeAdjusted = false;
	private boolean videoTimeAdjusted = false;
	private boolean dataTimeAdjusted = false;
	private long timeOffset = 0; 
	
	private long duration = 0;

	private ThreadPoolExecutor executor = null;
	private MediaStreamRecordWriter recordWriter = null;
	
	private IMediaWriter mediaWriter = null;
	private boolean recording = true;
	private boolean publishing = false;
	private boolean versionFile = false;
	private boolean waitForVideoKeyFrame = false;
	private Object lock = new Object();
	private int videoCodecId = -1;
	private int audioCodecId = -1;

	/**
	 * Creates the one-thread executor lazily, so a new one is built after shutdownExecutor has
	 * cleared the field.
	 */
	private final ThreadPoolExecutor obtainExecutor()
    {
        if ( executor == null ) {
            executor = new ThreadPoolExecutor( 1, 1, 3000, TimeUnit.MILLISECONDS, new LinkedBlockingQueue() );
        }
        return executor;
    }

    private final void shutdownExecutor()
    {
        if ( executor != null )
        {
            try {
                executor.shutdown();
            }
            catch (Exception e) {
                WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.insert("", 37 + 14) + e.toString());
            }
        }

        // Cleared even if shutdown threw, so the next obtainExecutor call builds a fresh pool.
        executor = null;
    }
    
	public RecordReceiver(IMediaStream stream)
	{
		this.stream = stream;
	}

	/**
	 * Picks the writer by the stream's extension in lower case and passes on the versionFile and
	 * waitForVideoKeyFrame settings. Set those before the first packet, because the writer is
	 * created once per recording.
	 */
	private final IMediaWriter createMediaWriter(IMediaStream stream)
	{
		String mediaWriterName = stream.getExt().toLowerCase();
		IMediaWriter mediaWriter = MediaWriterFactory.getInstance(stream.getStreams().getVHost().getMediaWriters(), mediaWriterName, stream);
		mediaWriter.setVersionFile(this.versionFile);
		mediaWriter.setWaitForVideoKeyFrame(this.waitForVideoKeyFrame);
		return mediaWriter;
	}
	
	public void init()
	{
		recording = true;
	}
	
	/**
	 * A receiver whose previous recording ended in publish has recording false, so its leftover
	 * state is cleared before the new session starts.
	 */
	public void startPublishing()
	{
		if(!recording)
			resetRecord();
		recording = true;
		publishing = true;
	}

	public void stopPublishing()
	{
	}
	
	/**
	 * Clears all queues, counters and timing state and drops both writers; the partial packet
	 * buffers are left as they are. The next add call creates new writers through
	 * ensureRecordWriter.
	 */
	public void resetRecord()
	{
        audioBuffers = new ArrayList();
        videoBuffers = new ArrayList();
        dataBuffers = new ArrayList();

        audioTimes = new ArrayList();
        videoTimes = new ArrayList();
        dataTimes = new ArrayList();
        dataTypes = new ArrayList();

        lastAudioTime = -1;
        lastVideoTime = -1;
        lastDataTime = -1;

        audioTimeTotal = -1;
        firstAudioTime = -1;
        videoTimeTotal = -1;
        dataTimeTotal = -1;
        firstVideoTime = -1;
        firstDataTime = -1;

        audioCount = 0;
        videoCount = 0;
        dataCount = 0;

        cutTime = -1;
        baseTime = -1;
        firstFlush = true;
        audioTimeAdjusted = false;
        videoTimeAdjusted = false;
        dataTimeAdjusted = false;
        timeOffset = 0; 
	
		mediaWriter = null;
		recordWriter = null;
	}

	/**
	 * Creates the writer pair once per recording. If creation throws, mediaWriter stays null and
	 * the next packet tries again.
	 */
	private final void ensureRecordWriter() 
	{
		if(mediaWriter != null)
			return;
        try {
            mediaWriter = createMediaWriter(stream);
            recordWriter = new MediaStreamRecordWriter(stream, mediaWriter);
            duration = 0;
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(FileChunk.getChars(49 * 49, "") + e.toString());
            e.printStackTrace();
        }
	}
	
	/**
	 * A buffer still present here means the previous packet never completed; it is logged and
	 * dropped so the new packet starts empty.
	 */
	public void startVideoPacket()
	{
		if(videoBuffer != null)
		{
	        WMSLoggerFactory.getLogger(null).warn(Base64.insert("", -15 - 1));
			videoBuffer = null; 
		}
	}
	
	/**
	 * Collects pieces until the buffer position reaches packetLen. A piece longer than the space
	 * left makes put throw, which the catch below logs.
	 */
	public void addVideoData(byte[] chunk, int pos, int len, int packetLen, long timecode)
	{
		ensureRecordWriter();
		try {
			if(videoBuffer == null)
				videoBuffer = ByteBuffer.allocate(packetLen);
		        
			videoBuffer.put(chunk, pos, len);
	
			if(videoBuffer.position() == packetLen)
			{
				if(packetLen > 0)
				{
					// The low four bits of the first byte give the codec id; for example, a first
					// byte of 0x17 gives 7.
					int vcid = videoBuffer.get(0)&0x0F;
					synchronized (lock) 
					{
						this.videoCodecId = vcid;
					}
				}
				flushVideo(timecode);
		    }
		} catch (Exception e) {
            WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.insert("", 57 + 38) + e.toString());
            e.printStackTrace();
		}
	}

	/**
	 * Same rule as startVideoPacket: an unfinished data packet is logged and dropped.
	 */
	public void startDataPacket()
	{
		if(dataBuffer != null)
		{
	        WMSLoggerFactory.getLogger(null).warn(FileChunk.getChars(19 - 20, ""));
			dataBuffer = null; 
		}
	}

	/**
	 * Assembles a data packet like addDataData's siblings, then checks whether it carries values
	 * for the media writer instead of being queued.
	 */
	public void addDataData(byte[] chunk, int pos, int len, int packetLen, long timecode)
	{
		ensureRecordWriter();
		try {
			if(dataBuffer == null)
				dataBuffer = ByteBuffer.allocate(packetLen);
		        
			dataBuffer.put(chunk, pos, len);

			if(dataBuffer.position() == packetLen)
			{
				boolean dump = false;
				
				try
				{
					dataBuffer.flip();
					// array() returns the whole backing array, which is exactly packetLen bytes
					// because the buffer was allocated at that size.
					byte data[] = dataBuffer.array();
					
					int offset = 0;
					if(data != null && data.length > 0)
					{
						// A leading zero byte is skipped before AMF parsing.
						if(data[0] == 0)
							offset = 1;
						
						AMFDataList datalist = new AMFDataList(data, offset, data.length-offset);
						
						// type 2: string, 3: object, 8: mixed array
						if(datalist.size() >= 3 && datalist.get(0).getType() == 2 && datalist.get(1).getType() == 2)
						{
							String handler = datalist.getString(0);
							String target = datalist.getString(1);
							// Only a list whose first two strings equal these two fixed values is
							// treated as writer values; each key of the third entry goes to
							// putMetaData.
							if(handler.equals(Base64.insert("", -28 - -15)) && target.equals(Base64.insert("", 4 - -9)))
							{
								dump = true;
								if(datalist.get(2).getType() == 3)
								{
									AMFDataObj obj = (AMFDataObj)datalist.get(2);
									List<String> keys = obj.getKeys();
									for(String key : keys)
									{
										AMFData val = obj.get(key);
										if(mediaWriter != null)
											mediaWriter.putMetaData(key, val);
									}
								}
								else if(datalist.get(2).getType() == 8)
								{
									AMFDataMixedArray array = (AMFDataMixedArray)datalist.get(2);
									List<String> keys = array.getKeys();
									for(String key : keys)
									{
										AMFData val = array.get(key);
										if(mediaWriter != null)
											mediaWriter.putMetaData(key, val);
									}
								}
							}
						}
					}
				}
				catch(Exception e)
				{
					// A parse failure is only logged; dump stays false, so the packet is still
					// queued as ordinary data.
					WMSLoggerFactory.getLogger(LiveReceiver.class).warn(FileChunk.getChars(15 - -14, "") + e.toString());
				}
				
				// Packets whose values went to the media writer are not queued as data
				if(!dump)
					flushData(timecode, stream.getDataType());
				else
					dataBuffer = null;
			}
		}
		catch (Exception e)
		{
            WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.insert("", 7 - 50) + e.toString());
            e.printStackTrace();
		}
	}

	public void startAudioPacket()
	{
		if(audioBuffer != null)
		{
            WMSLoggerFactory.getLogger(null).warn(FileChunk.getChars(-31 - -13, ""));
            audioBuffer = null;
		}
		
	}

	/**
	 * Unlike video and data, a zero-length piece skips put. A packet of length 0 is then complete
	 * at once and is flushed with an empty buffer.
	 */
	public void addAudioData(byte[] chunk, int pos, int len, int packetLen, long timecode)
	{
		ensureRecordWriter();
		try {
		
			if(audioBuffer == null)
				audioBuffer = ByteBuffer.allocate(packetLen);
		        
			if(len > 0)
				audioBuffer.put(chunk, pos, len);
		
			if(audioBuffer.position() == packetLen)
			{

				if(packetLen > 0)
				{
					// The high four bits of the first byte give the codec id; for example, 0xAF
					// shifted right by four and masked gives 10.
					int acid = ((int)audioBuffer.get(0) >> 4)&0x0F;
					synchronized (lock) 
					{
						this.audioCodecId = acid;
					}
				}

				flushAudio(timecode);
		    }
		} catch (Exception e) {
            WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(FileChunk.getChars(63 - -54, "") + e.toString());
            e.printStackTrace();
        }
	}
	
	/**
	 * Worked example: timecodes 1000, 1040, 1080 are stored as 1000, 40, 40. lastVideoTime
	 * advances even when not recording, so deltas stay correct when recording resumes.
	 */
	private final void flushVideo(long timecode)
	{
		boolean first = lastVideoTime == -1;
		long recordDelta = first ? 0 : timecode - lastVideoTime;
		
		// First packet keeps its absolute timecode, later ones store deltas
		long recordTime = first ? timecode : recordDelta;
		lastVideoTime = timecode;
		
		if(recording)
		{
			// rewind resets the position to 0 so the writer reads the packet from its start.
			videoBuffer.rewind();
			videoBuffers.add(videoBuffer);
			videoTimes.add(new Long(recordTime));
			
			flushPending(-1, recordTime, -1);
		}
		videoBuffer = null;
	}
	
	/**
	 * Same delta scheme as flushVideo, and it also records the stream's data type in step with the
	 * buffer.
	 */
	private final void flushData(long timecode, int dataType)
	{
		boolean first = lastDataTime == -1;
		long recordDelta = first ? 0 : timecode - lastDataTime;
		
		// First packet keeps its absolute timecode, later ones store deltas
		long recordTime = first ? timecode : recordDelta;
		lastDataTime = timecode;
		
		if(recording)
		{
			dataBuffer.rewind();
			dataBuffers.add(dataBuffer);
			dataTimes.add(new Long(recordTime));
			dataTypes.add(new Integer(dataType));
			
			flushPending(-1, -1, recordTime);
		}
		dataBuffer = null;
	}
	
	/**
	 * Same delta scheme as flushVideo, applied to audio.
	 */
	private final void flushAudio(long timecode)
	{
		boolean first = lastAudioTime == -1;
		long recordDelta = first ? 0 : timecode - lastAudioTime;
		
		// First packet keeps its absolute timecode, later ones store deltas
		long recordTime = first ? timecode : recordDelta;
		lastAudioTime = timecode;
		
		if(recording)
		{
			audioBuffer.rewind();
			audioBuffers.add(audioBuffer);
			audioTimes.add(new Long(recordTime));
			
			flushPending(recordTime, -1, -1);
		}
		audioBuffer = null;
	}

	/**
	 * Exactly one of the three times is non-negative and names the track that just got a packet;
	 * the other two are passed as -1.
	 */
	private final void flushPending(long audioTime, long videoTime, long dataTime)
	{
		ensureRecordWriter();
		
		// With a stream buffer time of 3000 this gives 5000; with 8000 it gives 8000.
		int bufferTime = Math.max(RECORD_CHUNKTIME, stream.getBufferTime());
		
		if(audioTime >= 0)
		{
			audioCount++;
			if(firstAudioTime == -1)
			{
				firstAudioTime = audioTime;
				audioTimeTotal = audioTime;
			}
			else
				audioTimeTotal += audioTime;
		}
		else if(videoTime >= 0)
		{
			videoCount++;
			if(firstVideoTime == -1)
			{
				firstVideoTime = videoTime;
				videoTimeTotal = videoTime;
			}
			else
				videoTimeTotal += videoTime;
		}
		else if(dataTime >= 0)
		{
			dataCount++;
			if(firstDataTime == -1)
			{
				firstDataTime = dataTime;
				dataTimeTotal = dataTime;
			}
			else
				dataTimeTotal += dataTime;
		}
		
		// Start once audio, video and data have each been seen
		if(cutTime == -1 && audioCount > 0 && videoCount > 0 && dataCount > 0)
			cutTime = min(firstAudioTime, firstVideoTime, firstDataTime);
		
		// Otherwise start once the first seen track has buffered more than bufferTime
		if(cutTime == -1)
		{
			if(audioCount > 0)
			{
				// Only the first non-empty track in the order audio, video, data is checked. With
				// bufferTime 5000 and first audio at 1000, the window starts once the audio total
				// passes 6000.
				if(audioTimeTotal > firstAudioTime+bufferTime)
					cutTime = firstAudioTime;
			}
			else if(videoCount > 0)
			{
				if(videoTimeTotal > firstVideoTime+bufferTime)
					cutTime = firstVideoTime;
			}
			else if(dataCount > 0)
			{
				if(dataTimeTotal > firstDataTime+bufferTime)
					cutTime = firstDataTime;
			}
		}

		if(publishing && cutTime >= 0)
		{
			// A track with no packets yet counts as Long.MAX_VALUE, so it cannot hold back the min
			// below.
			long at = audioCount > 0 ? audioTimeTotal : Long.MAX_VALUE;
			long vt = videoCount > 0 ? videoTimeTotal : Long.MAX_VALUE;
			long dt = dataCount > 0 ? dataTimeTotal : Long.MAX_VALUE;
			long vad = min(at, vt);
		
			// A batch is cut only when both audio and video, where present, have reached the end
			// of the window. Example: cutTime 980 and bufferTime 5000 wait for both totals to
			// reach 5980.
			if(vad >= cutTime+bufferTime)
			{
				int audioSize = audioTimes.size();
				int videoSize = videoTimes.size();
				int dataSize = dataTimes.size();
				
				if(firstFlush)
				{
					baseTime = min(audioCount > 0 ? firstAudioTime : Long.MAX_VALUE, videoCount > 0 ? firstVideoTime : Long.MAX_VALUE, dataCount > 0 ? firstDataTime : Long.MAX_VALUE);
					// On the first batch, FLVUtils computes timeOffset from the three time lists.
					// Every track that already has entries is marked as adjusted.
					timeOffset = FLVUtils.adjustFirstPacketTCs(audioTimes, videoTimes, dataTimes);
    				audioTimeAdjusted = audioSize > 0;
    				videoTimeAdjusted = videoSize > 0;
    				dataTimeAdjusted = dataSize > 0;					
				}
				
				// A track whose first packet arrives after the first batch gets the same
				// timeOffset subtracted from its first entry once.
				if(!audioTimeAdjusted && audioSize > 0)
				{
					long recordTime = ((Long)audioTimes.get(0)).longValue();
					audioTimes.set(0, new Long(recordTime-timeOffset));
					audioTimeAdjusted = true;
				}
	
				if(!videoTimeAdjusted && videoSize > 0)
				{
					long recordTime = ((Long)videoTimes.get(0)).longValue();
					videoTimes.set(0, new Long(recordTime-timeOffset));
					videoTimeAdjusted = true;
				}
				
				if(!dataTimeAdjusted && dataSize > 0)
				{
					long recordTime = ((Long)dataTimes.get(0)).longValue();
					dataTimes.set(0, new Long(recordTime-timeOffset));
					dataTimeAdjusted = true;
				}
				
				// The filled lists are kept locally and the fields get fresh lists, so new packets
				// never enter a batch already given to the writer.
				List adb = audioBuffers;
				List vdb = videoBuffers;
				List ddb = dataBuffers;
				List adt = audioTimes;
				List vdt = videoTimes;
				List ddt = dataTimes;
				List ddy = dataTypes;
				
				audioBuffers = new ArrayList();
				videoBuffers = new ArrayList();
				dataBuffers = new ArrayList();
				
				audioTimes = new ArrayList();
				videoTimes = new ArrayList();
				dataTimes = new ArrayList();
				dataTypes = new ArrayList();

				Object startAudioTime = null;
				Object startVideoTime = null;
				Object startDataTime = null;

				// Walks each track from its end and moves back into the fresh lists every trailing
				// entry whose time plus baseTime is at least cutTime+bufferTime. It stops at the
				// first entry below that mark, and insertion at index 0 keeps the original order.
				ListIterator atit = adt.listIterator(adt.size());
				ListIterator abit = adb.listIterator(adb.size());
				while(atit.hasPrevious() && abit.hasPrevious())
				{
					Object audioTimeObj = atit.previous();
					Object audioBuffer = abit.previous();
					long atime = ((Long)audioTimeObj).longValue();
					if(baseTime+atime < cutTime+bufferTime)
						break;
					audioTimes.add(0,audioTimeObj);
					audioBuffers.add(0,audioBuffer);
					atit.remove();
					abit.remove();
				}
	
				ListIterator vtit = vdt.listIterator(vdt.size());
				ListIterator vbit = vdb.listIterator(vdb.size());
				while(vtit.hasPrevious() && vbit.hasPrevious())
				{	
					Object videoTimeObj = vtit.previous();
					Object videoBuffer = vbit.previous();
					long vtime = ((Long)videoTimeObj).longValue();
					if(baseTime+vtime < cutTime+bufferTime)
						break;
					videoTimes.add(0,videoTimeObj);
					videoBuffers.add(0,videoBuffer);
					vtit.remove();
					vbit.remove();
				}

				ListIterator dtit = ddt.listIterator(ddt.size());
				ListIterator dyit = ddy.listIterator(ddy.size());
				ListIterator dbit = ddb.listIterator(ddb.size());
				while(dtit.hasPrevious() && dbit.hasPrevious() && dyit.hasPrevious())
				{	
					Object dataTimeObj = dtit.previous();
					Object dataType = dyit.previous();
					Object dataBuffer = dbit.previous();
					long dtime = ((Long)dataTimeObj).longValue();
					if(baseTime+dtime < cutTime+bufferTime)
						break;
					dataTimes.add(0,dataTimeObj);
					dataTypes.add(0, dataType);
					dataBuffers.add(0,dataBuffer);
					dtit.remove();
					dbit.remove();
				}
				
				if(recordWriter != null)
				{
					// The writer's monitor guards both add and the isRunning/setRunning check, so
					// the writer is submitted to the executor only when it is not already running.
					synchronized(recordWriter)
	                {
						recordWriter.add(adb, vdb, ddb, adt , vdt, ddt, ddy, firstFlush, false);
						if ( !recordWriter.isRunning() )
		                {
							recordWriter.setRunning( true );
							obtainExecutor().execute( recordWriter );
		                }
	                }
				}
				
				firstFlush = false;
				
				// Moves the window forward, so the next batch needs both audio and video to reach
				// one more bufferTime.
				cutTime += bufferTime;
			}
		}
	}
	
	private static final long min(long n1, long n2)
	{
		return n1 < n2 ? n1 : n2;
	}
	
	private static final long min(long n1, long n2, long n3)
	{
		return n1 < n2 ? (n1 < n3 ? n1 : n3) : (n2 < n3 ? n2 : n3);
	}
	
    /**
     * Bytes still needed to finish the current audio packet; for example, packetLen 100 with 60
     * buffered gives 40, and with no buffer gives all 100.
     */
    public int getAudioMissing(int packetLen)
    {
        int missing = packetLen;
        if(audioBuffer != null)
            missing -= audioBuffer.position();
        return missing;
    }

    public int getVideoMissing(int packetLen)
    {
        int missing = packetLen;
        if(videoBuffer != null)
            missing -= videoBuffer.position();
        return missing;
    }

    public int getDataMissing(int packetLen)
    {
        int missing = packetLen;
        if(dataBuffer != null)
            missing -= dataBuffer.position();
        return missing;
    }
	
	/**
	 * Ends the recording: hands over everything still queued with the final flag set, waits for
	 * the writer, then keeps its duration. The finally block always resets state and clears
	 * recording and publishing, even on failure or early return.
	 */
	public void publish()
	{
		try{
		
			// Returns early when nothing was ever counted. The finally block still resets the
			// receiver.
			if(!recording || (audioCount + videoCount + dataCount) == 0)
				return;
	
			ensureRecordWriter();
	
			try {
			if(recordWriter != null)
			{
				synchronized(recordWriter)
				{
					int audioSize = audioTimes.size();
					int videoSize = videoTimes.size();
					int dataSize = dataTimes.size();
					
					// If no batch was cut during the session, the same first-batch timing setup as
					// in flushPending runs here.
					if(firstFlush && audioSize + videoSize + dataSize > 0)
					{
						baseTime = min(audioCount > 0 ? firstAudioTime : Long.MAX_VALUE, videoCount > 0 ? firstVideoTime : Long.MAX_VALUE, dataCount > 0 ? firstDataTime : Long.MAX_VALUE);
						timeOffset = FLVUtils.adjustFirstPacketTCs(audioTimes, videoTimes, dataTimes);
						audioTimeAdjusted = audioSize > 0;
						videoTimeAdjusted = videoSize > 0;
						dataTimeAdjusted = dataSize > 0;
					}
					
					if(!audioTimeAdjusted && audioSize > 0)
					{
						long recordTime = ((Long)audioTimes.get(0)).longValue();
						audioTimes.set(0, new Long(recordTime-timeOffset));
						audioTimeAdjusted = true;
					}
		
					if(!videoTimeAdjusted && videoSize > 0)
					{
						long recordTime = ((Long)videoTimes.get(0)).longValue();
						videoTimes.set(0, new Long(recordTime-timeOffset));
						videoTimeAdjusted = true;
					}
					
					if(!dataTimeAdjusted && dataSize > 0)
					{
						long recordTime = ((Long)dataTimes.get(0)).longValue();
						dataTimes.set(0, new Long(recordTime-timeOffset));
						dataTimeAdjusted = true;
					}
					
					
					recordWriter.add(audioBuffers, videoBuffers, dataBuffers, audioTimes, videoTimes, dataTimes, dataTypes, firstFlush, true);
					if ( !recordWriter.isRunning())
					{
						recordWriter.setRunning( true );
						obtainExecutor().execute( recordWriter );
					}
				}
	
				synchronized(recordWriter)
				{
					// wait() releases the writer's monitor while it reports running; the executor
					// is shut down only after this returns.
					if(recordWriter.isRunning())
						recordWriter.wait();
				}
				shutdownExecutor();
				duration = recordWriter.getDuration();
			}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.insert("", 81 + 43) + e.toString());
				e.printStackTrace();
			}
		}
		finally
		{
			recording = false;
			publishing = false;
			resetRecord();
		}
	}

	public long getDuration()
	{
		return duration;
	}
	
	public void setDuration(long duration)
	{
		this.duration = duration;
	}
	
	/**
	 * Acts only when the global log value under a fixed key is set. On a match it stores the file
	 * path, its last path element, the file size and the duration in seconds. Otherwise it stores
	 * zeros under two keys.
	 */
	public void updateLoggingValues()
	{
		String globalLogValue = (String)WMSLoggerFactory.getGlobalLogValue(Base64.insert("", 23 + 112));
		if(globalLogValue != null)
		{
			if(globalLogValue.equals(Base64.insert("", 695 / 123)))
			{
				File recordFile = stream.getStreamFileForRead();
				String logValue = recordFile.getPath();
				WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 72 + 45), logValue);
				String[] pathElements = logValue.split(FileChunk.getChars(3 * 45, ""));
				logValue = "";
				// The last element split from the path is used; an empty result is not stored.
				if(pathElements.length > 0)
					logValue = pathElements[pathElements.length-1];
				if(logValue.length() > 0)
					WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(55 - -31, ""), logValue);
				WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 15 * 55), new Long(recordFile.exists() ? recordFile.length() : 0));
				WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(437 / 105, ""), new Double((double)duration/1000.0));
			}
			else
			{
				WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 30 + 27), new Long(0));
				WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 57 - 33), new Double(0));
			}
		}
	}
	
	/**
	 * Duration is held in milliseconds; for example, 12500 gives 12.5 seconds.
	 */
	public double length()
	{
		return (double)duration/1000.0;
	}
	
	/**
	 * A missing file, or a null from the stream, gives a size of 0.
	 */
	public long size()
	{
		long size = 0;
		File recordFile = stream.getStreamFileForRead();
		if(recordFile != null)
			size = recordFile.exists() ? recordFile.length() : 0;
		return size;
	}

	public boolean isVersionFile() {
		return versionFile;
	}

	public void setVersionFile(boolean versionFile) {
		this.versionFile = versionFile;
	}

	public boolean isWaitForVideoKeyFrame() {
		return waitForVideoKeyFrame;
	}

	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame) {
		this.waitForVideoKeyFrame = waitForVideoKeyFrame;
	}

	public int getVideoCodecId() {
		synchronized (lock) {
			return videoCodecId;
		}
	}

	public int getAudioCodecId() {
		synchronized (lock) {
			return audioCodecId;
		}
	}

	public void setVideoCodecId(int videoCodecId) {
		synchronized (lock) {
			this.videoCodecId = videoCodecId;
		}
	}

	public void setAudioCodecId(int audioCodecId) {
		synchronized (lock) {
			this.audioCodecId = audioCodecId;
		}
	}
	
}
