/*
 * Streams a playlist of media file nodes onto one client output stream, writing one paced batch of
 * packets each time play is called. The constructor reads delay, buffer and seek settings from the
 * stream's properties. Each play pass opens an IMediaReader for the node at nodeIndex and, on a
 * playback start, sends the start, seek or unpause notice that matches the cursor's seek type. It
 * then either fills the client buffer or writes up to a timecode limit worked out from wall-clock
 * time, buffer time and measured client lag, and finishNode moves to the next node when the reader
 * hits the end. seek, pause, startPlay, reset and shutdown change the shared cursor state while
 * holding the stream object's monitor, and play rechecks that state between its steps. Each pass
 * that sends data pushes a PlaylistTracker onto a linked list and hands it to the client's write
 * listener, so later passes can estimate how far behind the client is.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientResponseTracker;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.util.StreamUtils;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Most state changes happen while holding the stream object's monitor, which play, seekInternal
 * and the control methods all take. bufferTime is the one exception and is guarded by bufferLock
 * instead.
 */
public class PlaylistPlayer
{	
	/**
	 * Values of cursor.getSeekType that decide how play begins output. NONE sends a play-start
	 * notice and applies the node's start and length. SEEK and UNPAUSE reuse the location stored
	 * by seekInternal and send a seek or an unpause notice.
	 */
	public static final int SEEKTYPE_NONE				= 0;
	public static final int SEEKTYPE_SEEK				= 1;
	public static final int SEEKTYPE_UNPAUSE			= 2;
	
	private Playlist playlist						= null;
	private IMediaReader reader					= null;
	private PlaylistCursor cursor					= new PlaylistCursor();
	private IMediaStream stream					= null;
	/**
	 * Index into playlist of the node being played. finishNode advances it and clamps it to
	 * size()-1 when the list runs out, and seekInternal sets it from a timecode.
	 */
	private int nodeIndex							= 0;
	/**
	 * Becomes true once the last node has finished or a zero-length node has been handled. While
	 * it is true, play skips the paced write and finishNode does nothing. reset clears it, and so
	 * does each playback start.
	 */
	private boolean playbackEnded					= false;
	/**
	 * Scratch buffer passed to StreamUtils.directOutput. ensureBuffer grows it to the current
	 * chunk size and never shrinks it.
	 */
	private byte[] chunkBuffer						= null;
	/**
	 * Reused header for directly written packets. Slot 0 holds a type code, slot 1 the body length
	 * and slot 2 the timecode masked to its low 32 bits.
	 */
	private int[] packetHeader						= null;
	/**
	 * A separate lock object, so that setBufferTime and getBufferTime never wait on the stream
	 * monitor that play holds.
	 */
	private Object bufferLock						= null;
	/**
	 * Client buffer time in milliseconds, set through setBufferTime. A value of zero or less makes
	 * each playback start use fixed buffer values of 1000, 1000 and 500 ms.
	 */
	private int bufferTime							= 0;
	/**
	 * Set to false only by shutdown. Every guarded section of play checks it and stops the pass.
	 */
	private boolean running							= true;
	/**
	 * Taken from the player's isThrottled in startPlay. When true, the amount written per pass
	 * follows elapsed time and lag. When false, every paced pass writes currentMinBufferTime ms
	 * beyond the last timecode.
	 */
	private boolean dynamicBuffer					= true;
	/**
	 * Set after play sends a start, seek or unpause notice. It is consumed by finishNode, by a
	 * zero-length node or by the next NONE start, so each start gets at most one stop notice.
	 */
	private boolean pendingPlayStop					= false;
	
	/**
	 * When true, play never filters audio or video, whatever the measured lag.
	 */
	private boolean skipSeqCheck					= false;
	/**
	 * Lag thresholds in ms. Lag above low selects video mode 3, above mid mode 1 and above high
	 * mode 0. Lag above drop also turns on the audio filter.
	 */
	private int lowDelayThreshold					= 1000;
	private int midDelayThreshold					= 2000;
	private int highDelayThreshold					= 3000;
	/**
	 * Defaults to the high threshold, and the constructor keeps that link unless a separate
	 * property overrides it.
	 */
	private int dropDelayThreshold					= highDelayThreshold;
	/**
	 * Number of writes since a start, or since the last buffer-time increase, before any lag
	 * filtering may take effect.
	 */
	private int minSeqCount							= 2;
	/**
	 * Configured buffer floor, minimum buffer and drop time in ms. dropBufferTime defaults to half
	 * the floor, which is 1000 with the defaults.
	 */
	private int defaultBufferTime					= 2000;
	private int minBufferTime						= defaultBufferTime;
	private int dropBufferTime						= defaultBufferTime/2;
	/**
	 * Working copies of the three buffer values. The constructor seeds them and each playback
	 * start re-seeds them, possibly replacing them with the fixed small values.
	 */
	private int currentBufferFloor					= 0;
	private int currentMinBufferTime				= 0;
	private int currentDropTime						= 0;

	/**
	 * Caps how many ms of media one pass may write ahead. The initial fill stops at sTC +
	 * maxTimecode, and the paced lookahead lastTC is clamped to maxTimecode.
	 */
	private int maxTimecode							= 8000;
	/**
	 * Counter behind PlaylistTracker.sequence. Every tracker takes the next value, so sequence
	 * order matches creation order.
	 */
	private long trackerSequence					= 0;
	/**
	 * Sequence of the tracker created at the most recent playback start, or -1 before any start
	 * and after a playlist change. Lag is only measured once the client has acknowledged a tracker
	 * at or after this one.
	 */
	private long lastTrackerSequence				= -1;
	/**
	 * Newest tracker. Trackers are linked through next from newest to oldest, and play trims older
	 * entries once the client has acknowledged past them.
	 */
	private PlaylistTracker trackerHead				= null;
	/**
	 * Video filter mode applied on the previous paced pass. It is kept only so that mode changes
	 * can be logged. 7 is the unfiltered mode.
	 */
	private int lastVideoFilter						= 7;
	private long reservedCounter					= 0;
	/**
	 * Upper bound on start trackers still unacknowledged, as counted by countActiveTrackers. seek
	 * and unpause requests above it are refused, and a value of 0 or less turns the check off.
	 */
	private int maxStreamSessions					= 4;
	
    /**
     * A stream switch requested through switchName and held until the next play pass takes it.
     * That pass builds the replacement node from name and streamExt.
     */
    class PlaylistSwitch
    {
    	String name		= null;
    	String label	= null;
    	String streamExt= null;
		String queryStr	= null;
		double playStart= 0;
		double playLen	= 0;
		int playReset	= 0;

        
        public PlaylistSwitch(String name,String label,String streamExt,String queryStr,double playStart,double playLen,int playReset)
        {
        	this.name=name;
        	this.label=label;
        	this.streamExt=streamExt;
    		this.queryStr = queryStr;
    		this.playStart	= playStart;
    		this.playLen	= playLen;
    		this.playReset	= playReset;
        }
        
        /**
         * Returns name between two fixed strings obtained from FileChunk.getChars.
         */
        public String toString()
        {
        	return FileChunk.getChars(47 * 49, "")+name+FileChunk.getChars(-43 - -26, "");
        }
    }
    
    /**
     * Describes one play pass that sent data: its byte count, the first and last timecode written,
     * the send buffer time, and whether a playback start created it (keyFrame). The client's write
     * listener returns it through getLastTracker and getInfo, which lets play work out how much of
     * that pass the client has received.
     */
    class PlaylistTracker 
    {
    	long packetCount = 0;
    	long firstTC = -1;
    	long lastTC = -1;
    	long sequence = 0;
    	boolean keyFrame = false;
    	int sendBufferTime = 0;
    	
    	PlaylistTracker next = null;
    	
    	/**
    	 * Takes the next value from the enclosing player's counter, so the first tracker gets
    	 * sequence 1.
    	 */
    	public PlaylistTracker()
    	{
    		this.sequence  = ++trackerSequence;
    	}
    }

	/**
	 * Hands a switch request from any thread to the writer. getAndSet in play consumes each
	 * request exactly once, and a second switchName made before play runs replaces the first.
	 */
	private AtomicReference<PlaylistSwitch> pendingSwitch = new AtomicReference<PlaylistSwitch>(null);
	
	/**
	 * burstCapable is decided once, on the first play pass that reaches the write stage, and only
	 * when burstConfigEnabled is true. burstCheckPending stops the test from running again.
	 */
	private boolean burstCapable = false;
	private boolean burstConfigEnabled = true;
	private boolean burstCheckPending = true;
	
	/**
	 * Sets up per-instance structures and the cursor's first-stream flag, then reads tuning values
	 * from the stream's properties.
	 */
	public PlaylistPlayer(Playlist list, IMediaStream stream)
	{
		this.playlist = list;
		this.stream = stream;
		
		packetHeader = new int[5];
		
		bufferLock = new Object();
		
		synchronized(this.stream)
		{
			nodeIndex = 0;
			playbackEnded = false;
			cursor.setFirstStream(true);
		}
		
		// The logger is kept only when debug is enabled, so the debug lines below are skipped
		// otherwise.
		WMSLogger logger = null;
		if (WMSLoggerFactory.getLogger(PlaylistPlayer.class).isDebugEnabled())
			logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);
		
		if (this.stream != null)
		{
			// Each setting is read with the current field value as its default, so a missing
			// property keeps the built-in value.
			WMSProperties props = this.stream.getProperties();
			String seekTarget = props.getPropertyStr(FileChunk.getChars(-12 - -11, ""),null);
			String seekVideo = props.getPropertyStr(FileChunk.getChars(264 / 50, ""),null);
			skipSeqCheck = props.getPropertyBoolean(FileChunk.getChars(983 / 154, ""), skipSeqCheck);
			
			lowDelayThreshold = props.getPropertyInt(Base64.insert("", 29 + 69), lowDelayThreshold);
			midDelayThreshold = props.getPropertyInt(FileChunk.getChars(130 / 32, ""), midDelayThreshold);
			highDelayThreshold = props.getPropertyInt(FileChunk.getChars(19 + 43, ""), highDelayThreshold);
			// The drop threshold first follows the configured high threshold and is then
			// overridden by its own property when present. For example, high 5000 with no drop
			// property gives drop 5000.
			dropDelayThreshold = highDelayThreshold;
			dropDelayThreshold = props.getPropertyInt(Base64.insert("", 441 / 71), dropDelayThreshold);
			
			minSeqCount = props.getPropertyInt(Base64.insert("", 537 / 113), minSeqCount);
			maxStreamSessions = props.getPropertyInt(Base64.insert("", 98 + 108),maxStreamSessions);
			
			defaultBufferTime = props.getPropertyInt(Base64.insert("", 9 * 41), defaultBufferTime);
			minBufferTime = props.getPropertyInt(FileChunk.getChars(25 * 39, ""), minBufferTime);
			dropBufferTime = props.getPropertyInt(FileChunk.getChars(7 + 39, ""), dropBufferTime);
			maxTimecode = props.getPropertyInt(FileChunk.getChars(21 * 41, ""), maxTimecode);
			
			this.burstConfigEnabled = props.getPropertyBoolean(Base64.insert("", -65 - 45), this.burstConfigEnabled);
			
			// Working buffer values start from the configured ones. play re-seeds them at each
			// playback start.
			currentBufferFloor = defaultBufferTime;
			currentMinBufferTime = minBufferTime;
			currentDropTime = dropBufferTime;
			if (logger != null)
			{
				logger.debug(Base64.insert("", 35 * 5)+skipSeqCheck);
				logger.debug(Base64.insert("", -33 - 27)+lowDelayThreshold);
				logger.debug(Base64.insert("", -44 - -12)+midDelayThreshold);
				logger.debug(FileChunk.getChars(112 - 60, "")+highDelayThreshold);
				logger.debug(FileChunk.getChars(109 + 91, "")+dropDelayThreshold);
				logger.debug(FileChunk.getChars(37 * 29, "")+minSeqCount);
				logger.debug(FileChunk.getChars(-25 - 53, "")+maxStreamSessions);
				logger.debug(Base64.insert("", 1014 / 232)+defaultBufferTime);
				logger.debug(FileChunk.getChars(41 - 26, "")+minBufferTime);
				logger.debug(Base64.insert("", 560 / 142)+dropBufferTime);
				logger.debug(FileChunk.getChars(49 * 63, "")+maxTimecode);
			}
			
			// The seek-target property is trimmed and matched without regard to case against three
			// accepted values. Each match sets both a seek target (1, 3 or 4) and a matching seek
			// video target. Any other value is logged as an error and leaves the cursor as it was.
			if (seekTarget != null)
			{
				if (seekTarget.trim().equalsIgnoreCase(Base64.insert("", 120 / 35)))
				{
					cursor.setSeekTarget(1);
					cursor.setSeekVideoTarget(3);
				}
				else if (seekTarget.trim().equalsIgnoreCase(FileChunk.getChars(63 - 31, "")))
				{
					cursor.setSeekTarget(3);
					cursor.setSeekVideoTarget(2);
				}
				else if (seekTarget.trim().equalsIgnoreCase(Base64.insert("", 42 + 18)))
				{
					cursor.setSeekTarget(4);
					cursor.setSeekVideoTarget(1);
				}
				else
				{
					WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(FileChunk.getChars(11 * 53, "")+seekTarget);
				}
				if (logger != null)
					logger.debug(Base64.insert("", 58 - 10)+seekTarget);
			}
			
			// Evaluated after the seek target, so a valid value here replaces the video target set
			// above. This value is compared without trimming.
			if (seekVideo != null)
			{
				if (seekVideo.equalsIgnoreCase(Base64.insert("", 21 - 53)))
					cursor.setSeekVideoTarget(3);
				else if (seekVideo.equalsIgnoreCase(Base64.insert("", 23 * 55)))
					cursor.setSeekVideoTarget(1);
				else if (seekVideo.equalsIgnoreCase(Base64.insert("", 759 / 149)))
					cursor.setSeekVideoTarget(2);
				else
				{
					WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(Base64.insert("", 902 / 165)+seekVideo);
				}
				if (logger != null)
					logger.debug(Base64.insert("", 1603 / 243)+seekVideo);
			}
		}
	}
	
	/**
	 * Returns true only when the stream has a client and that client's testFlashVersion, called
	 * with an empty array, returns 0 or more. A stream without a client gives false.
	 */
	protected boolean isBurstCapable(IMediaStream stream)
	{
		IClient client = stream.getClient();
		if (client != null)
			return client.testFlashVersion(new int[0]) >= 0;
		return false;
	}
	
	/**
	 * Writes the stream's burst-start bytes when burstCapable is set. A write exception is
	 * ignored, so the pass goes on.
	 */
	protected void sendBurstStart(OutputStream out, IMediaStream stream)
	{
		if (this.burstCapable)
		{
			byte[] burstData = stream.getBurstStartStop(true);
			try
			{
				out.write(burstData);
			}
			catch (Exception e)
			{
			}
		}
	}
	
	/**
	 * Counterpart of sendBurstStart, writing the burst-end bytes. play calls it after a pass in
	 * which sendBurstStart wrote.
	 */
	protected void sendBurstEnd(OutputStream out, IMediaStream stream)
	{
		if (this.burstCapable)
		{
			byte[] burstData = stream.getBurstStartStop(false);
			try
			{
				out.write(burstData);
			}
			catch (Exception e)
			{
			}
		}
	}
	
	/**
	 * Only records the request. The switch itself happens inside the next play pass, on the
	 * writer's thread.
	 */
	public void switchName(String name, String label, String streamExt,String queryStr,double playStart,double playLen,int playReset)
	{
		pendingSwitch.set(new PlaylistSwitch(name,label,streamExt,queryStr,playStart,playLen,playReset));
	}

	/**
	 * Stores the node as a global log value so log calls made before clearLoggedNode can include
	 * it. Every caller here wraps exactly one info call between the two.
	 */
	private final void setLoggedNode(PlaylistNode node)
	{
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(23 * 33, ""), node);
	}
	
	/**
	 * Returns the node stored by setLoggedNode when one is present, otherwise the playlist node at
	 * nodeIndex.
	 */
	private final PlaylistNode getCurrentNode()
	{
		PlaylistNode node = null;
		node = (PlaylistNode)WMSLoggerFactory.getGlobalLogValue(Base64.insert("", -21 - -35));
		if (node == null)
			node = playlist.get(nodeIndex);
		return node;
	}
	
	private final void clearLoggedNode()
	{
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(34 - 6, ""));
	}

	/**
	 * Allocates a new buffer only when none exists or the current one is smaller than bufferSize.
	 * Old contents are not carried over.
	 */
	private final void ensureBuffer(int bufferSize)
	{
		boolean allocBuffer = false;
		if (chunkBuffer == null)
			allocBuffer = true;
		else if (chunkBuffer.length < bufferSize)
			allocBuffer = true;

		if (allocBuffer)
			chunkBuffer = new byte[bufferSize];
	}
	
	/**
	 * Interrupts play and stops the player for good. Because this runs under the stream monitor, a
	 * play pass sees running == false at its next guarded check, and later calls return 0 at
	 * entry.
	 */
	public void shutdown()
	{
		synchronized(stream)
		{
			cursor.setInterruptPlay();
			running = false;
			
			if (reader != null)
				reader.close();
			reader = null;
		}
	}
	
	/**
	 * With playlistChanged, returns to the first node and drops the open reader, tracker history
	 * and filter mode, so lag measured on the old list cannot affect the new one. Either way
	 * playbackEnded is cleared so that play writes again.
	 */
	public void reset(boolean playlistChanged)
	{
		synchronized(stream)
		{
			if (playlistChanged)
			{
				nodeIndex = 0;
				if (reader != null)
					reader.close();
				reader = null;
				cursor.setFirstStream(true);
				cursor.setPlaylistReset(true);
				cursor.setLastTC(0);
				lastTrackerSequence = -1;
				trackerHead = null;
				lastVideoFilter = 7;
			}
			
			playbackEnded = false;
		}
	}
	
	/**
	 * Marks the cursor so that the next play pass performs a playback start with a buffer fill.
	 * The stored seek type is left unchanged.
	 */
	public void playStart()
	{
		synchronized(stream)
		{
			cursor.setStartPlaying(true);
			cursor.setFillBuffer(true);
		}
	}

	/**
	 * Sends one ResponseFunction message, then every metadata buffer from the current reader as a
	 * direct packet, all at timecodeMS. Returns 0 when there is no reader. Bytes and packet count
	 * for the metadata packets are added to bytesSent slots 4 and 5.
	 */
	public int sendMetadata(OutputStream rtpStream,long[] bytesSent,AMFObj amf,long timecodeMS)
	{
		int bytesSentTot =0;
		
		if (reader == null)
			return 0;

		List<ByteBuffer> metadataBuffers = reader.getMetadata();

		if (metadataBuffers != null)
		{
			int bufferSize = this.cursor.getWriteControl().getChunkSize();

			ensureBuffer(bufferSize);

			ResponseFunction resp = new ResponseFunction(stream.getClient(),
					stream.getRespAMFDataObj());
			
			resp.createSeekMessage(Base64.insert("", 97 + 24));

			resp.setSrc(stream.getSrc());
			resp.setType((byte)18);
			resp.setTimecode(timecodeMS);

			AMFDataObj onMetaDataObj = new AMFDataObj();
			onMetaDataObj.put(FileChunk.getChars(34 + 126, ""), new AMFDataItem(Base64.insert("", -14 - 9)));
			resp.addBody(onMetaDataObj);

			bytesSentTot += resp.write(rtpStream, true, bufferSize);

			for (ByteBuffer metadata : metadataBuffers)
			{
				// ByteBuffer.array() returns the whole backing array, so each packet carries the
				// full array whatever the buffer's position and limit.
				byte[] b = metadata.array();
				packetHeader[0] = 18;
				packetHeader[1] = b.length;
				// Only the low 32 bits of the timecode are kept. For example, 4294967297 ms
				// becomes 1.
				packetHeader[2] = (int)(timecodeMS & 0xffffffffL);

				int headerSize = StreamUtils.directOutput(b, packetHeader, true, stream.getSrc(), rtpStream, amf, chunkBuffer, bufferSize);

				bytesSentTot += headerSize;
				bytesSent[4] += headerSize;
				bytesSent[5]++;
			}
		}
		
		return bytesSentTot;
	}

	/**
	 * Always checks for the next node, which is the path every caller in play uses.
	 */
	private final int finishNode(OutputStream outStream,PlaylistNode node)
	{
		return finishNode(outStream,node,true);
	}
	
	/**
	 * Closes out the node that just ended and does nothing once playbackEnded is set. With
	 * checkSwitch, it logs a pending stop event and advances nodeIndex, then either ends playback
	 * after the last node or prepares the next node to start on the following play pass. Without
	 * checkSwitch, it only sends a pending stop and resets the cursor. Returns the bytes written.
	 */
	private final int finishNode(OutputStream outStream,PlaylistNode node,boolean checkSwitch)
	{
		int dataSent = 0;
		String streamName = node.getName();
		
		if (!playbackEnded)
		{
			WMSLogger debugLog = WMSLoggerFactory.getLogger(PlaylistPlayer.class); 
			if (!debugLog.isDebugEnabled())
				debugLog = null;
			
			if (checkSwitch)
			{
				if (stream.isSendPlayStopLogEvent())
				{
					setLoggedNode(node);
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.insert("", 24 - -19), "", 200, streamName);
					clearLoggedNode();
					stream.notifyActionStop();
					stream.setSendPlayStopLogEvent(false);
				}
				
				int bufferSize = this.cursor.getWriteControl().getChunkSize();
				
				ensureBuffer(bufferSize);
				
				// is there an additional node available to switch streams?
				nodeIndex++;
				if (nodeIndex >= playlist.size())
				{
					// The absolute timecode is the node-relative last timecode plus the node's
					// offset in the playlist. For example, lastTC 5000 with offset 60000 gives
					// 65000.
					long absTC = cursor.getLastTC() + cursor.getStartTCOffset();				
					boolean sendPlayStop = pendingPlayStop;
					pendingPlayStop = false;
					if (debugLog != null)
						debugLog.debug(FileChunk.getChars(404 / 64, "")+cursor.getLastTC()+Base64.insert("", 276 / 41)+absTC);
					
					// An empty packet at the absolute timecode, so the client's clock reaches the
					// end point before any status is sent.
					packetHeader[0] = 8;
					packetHeader[1] = 0;
					packetHeader[2] = (int)(absTC & 0xffffffffL);
					dataSent += StreamUtils.directOutput((byte[])null, packetHeader, true, stream.getSrc(), outStream, stream.getRespAMFAudioObj(), chunkBuffer, bufferSize);
					

					if (sendPlayStop)
					{
						// send play status for the previous stream
						dataSent += stream.sendPlayStatus(outStream, absTC, 2, 0, 0);
						if (debugLog != null)
							debugLog.debug(FileChunk.getChars(507 / 81, "")+cursor.getLastTC()+FileChunk.getChars(620 / 112, "")+absTC);
						dataSent += stream.sendPlayStop(outStream, absTC, streamName);
					}
	
					// stay on the last node and mark playback as ended
					nodeIndex = playlist.size()-1;
					playbackEnded = true;
				}
				else
				{
					long absTC = cursor.getLastTC() + cursor.getStartTCOffset();
					// No stop is sent between nodes. The next node's NONE start is reached with
					// pendingPlayStop already cleared, so the session carries on.
					pendingPlayStop = false;
					if (debugLog != null)
						debugLog.debug(Base64.insert("", 35 * 11)+cursor.getLastTC()+FileChunk.getChars(790 / 232, "")+absTC);
	
					packetHeader[0] = 8;
					packetHeader[1] = 0;
					packetHeader[2] = (int)(absTC & 0xffffffffL);
					dataSent += StreamUtils.directOutput((byte[])null, packetHeader, true, stream.getSrc(), outStream, stream.getRespAMFAudioObj(), chunkBuffer, bufferSize);

					// send play status 
					dataSent +=stream.sendPlayStatus(outStream, absTC, 1, 0, 0);
					
					// close the current reader so the next node gets opened
					if (reader != null)
						reader.close();
					reader = null;
	
					// prime the player state
					cursor.reset();
					cursor.setStartPlaying(true);
					cursor.setSendAbsAudioTC(true);
					cursor.setSendAbsVideoTC(true);
					cursor.setSendAbsBroadcastTC(true);
				}
			}
			else
			{
				long absTC = cursor.getLastTC() + cursor.getStartTCOffset();
				boolean sendPlayStop = pendingPlayStop;
				pendingPlayStop = false;
				if (sendPlayStop)
				{
					if (debugLog != null)
						debugLog.debug(Base64.insert("", 5 * 53)+cursor.getLastTC()+FileChunk.getChars(9 * 37, "")+absTC);
					dataSent += stream.sendPlayStop(outStream, absTC, streamName);
				}
		
				cursor.reset();
			}
		}
		return dataSent;
	}
	
	/**
	 * Creates and initialises a reader without opening it. Callers open it later under the stream
	 * monitor and test isOpen.
	 */
	private final IMediaReader openReader(PlaylistNode node)
	{
		return createReader(node, false);
	}
	
	/**
	 * Chooses a reader from the virtual host's reader list using the node's lowercased extension,
	 * and returns null when the factory has none. init receives the extension in its original
	 * case, the storage path and the node name, and open runs only when openReader is true.
	 */
	private final IMediaReader createReader(PlaylistNode node, boolean openReader)
	{
		IMediaReader reader = null;
		
		String streamExt = node.getStreamExt().toLowerCase();

		reader = MediaReaderFactory.getInstance(stream.getStreams().getAppInstance(), stream.getStreams().getVHost().getMediaReaders(), streamExt);

		if (reader != null)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			String path = appInstance.getStreamStoragePath();
			reader.init(appInstance, stream, node.getStreamExt(), path, node.getName());

			if (openReader)
				reader.open(path, node.getName());
		}
		
		return reader;
	}

	/**
	 * Computes the node's start and stop timecodes, caches them on the node and returns stop minus
	 * start. Each seek uses a temporary reader that is closed straight away, so the playing reader
	 * is not moved. For example, playStart 1500 and playLen 10000 give a start of 1500 as snapped
	 * by seek mode 1, and a stop of 11500 snapped by mode 4.
	 */
	private final long getNodeDuration(PlaylistNode node)
	{
		long sTC = 0;
		long eTC = 0;
		
		IMediaReader seekReader = null;
		
		if (!node.isStartTCValid())
		{
			sTC = 0;
			
			// A playStart of zero or less means the node starts at 0, and no reader is opened for
			// the start.
			if (node.getPlayStart() > 0)
			{
				sTC = Math.round(node.getPlayStart());

				if (seekReader == null)
					seekReader = createReader(node, true);

				PlaylistSeekResult seekRes = seekReader.seek(sTC, 1);
				if (seekRes != null)
					sTC = seekRes.getResultTimecode();

				if (seekReader != null)
					seekReader.close();
				seekReader = null;
			}
			
			node.setStartTC(sTC);
		}
		
		if (!node.isStopTCValid())
		{
			// stop time calculation
			eTC = 0;
			if (node.getPlayLen() > 0)
			{
				// determine the start time
				sTC = 0;
				if (node.getPlayStart() > 0)
					sTC = Math.round(node.getPlayStart());
				
				// determine the stop time
				eTC = sTC + Math.round(node.getPlayLen());
				
				if (seekReader == null)
					seekReader = createReader(node, true);

				// adjust eTC for seek results 
				PlaylistSeekResult seekRes = seekReader.seek(eTC, 4);
				if (seekRes != null)
					eTC = seekRes.getResultTimecode();
				
				if (seekReader != null)
					seekReader.close();
				seekReader = null;
			}
			
			// get the stream duration
			else
			{
				stream.getStreams().getAppInstance().getStreamStoragePath();
				if (seekReader == null)
					seekReader = createReader(node, true);
				eTC = seekReader.getDuration();

				if (seekReader != null)
					seekReader.close();
				seekReader = null;
			}
			
			node.setStopTC(eTC);
		}
		
		long duration = node.getStopTC()-node.getStartTC();
		// Negative durations count as 0. For example, stop 2000 with start 3000 returns 0.
		if (duration < 0)
			duration = 0;
		
		return duration;
	}
	
	/*
	 * Return the summed duration in ms of all the nodes that precede fileIdx, minus the start time of fileIdx
	 */
	public long getNodeOffset(Playlist nodeList,int fileIdx)
	{
		// For example, preceding nodes of 30000 and 20000 ms and a start of 5000 for fileIdx give
		// 45000, so node timecode 5000 maps to absolute 50000. For fileIdx 0 the result is minus
		// the start timecode. Each preceding node whose timecodes are not cached yet opens a
		// temporary reader.
		long offset = 0;
		
		for(int i=0;i<fileIdx;i++)
		{
			offset += getNodeDuration(playlist.get(i));
		}

		return offset-playlist.get(fileIdx).getStartTC();
	}
	
	/**
	 * Returns the given tracker unchanged when present. Only a new tracker gets keyFrame, so a
	 * tracker made at a playback start stays flagged true.
	 */
	private final PlaylistTracker getOrCreateTracker(PlaylistTracker tracker, boolean keyFrame)
	{
		if (tracker == null)
		{
			tracker = new PlaylistTracker();
			tracker.keyFrame = keyFrame;
		}
		
		return tracker;
	}

	/**
	 * Counts start trackers (keyFrame) that are newer than or equal to the one the client last
	 * acknowledged. The walk begins after trackerHead and stops at the first older tracker. With
	 * no acknowledged tracker, maxSeq stays -1 and every listed start tracker counts. An exception
	 * is logged, and the count reached so far is returned.
	 */
	private final int countActiveTrackers(IMediaStream playStream)
	{
		int activeSessions = 0;
		

		try
		{
			long maxSeq = -1;
			if (playStream != null)
			{
				// Trackers are stored in the write listener's info under a fixed prefix joined to
				// the stream's src.
				String streamKey = Base64.insert("", 6 + 9)+playStream.getSrc();
				
				Client client = (Client)playStream.getClient();
				if (client != null)
				{
					ClientWriteListener writeListener = client.getWriteListener();
					if (writeListener != null)
					{
						ClientResponseTracker lastTracker = writeListener.getLastTracker();
						if (lastTracker != null)
						{
							PlaylistTracker plTracker = (PlaylistTracker)lastTracker.getInfo(streamKey);
							if (plTracker != null)
								maxSeq = plTracker.sequence;
						}
					}
				}
			}
			
			if (trackerHead != null)
			{
				PlaylistTracker lastTracker = trackerHead.next;
				while(lastTracker != null)
				{
					if (lastTracker.sequence < maxSeq)
						break;
					
					if (lastTracker.keyFrame)
						activeSessions++;
					
					lastTracker = lastTracker.next;
				}
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(Base64.insert("", 994 / 219)+ex.toString());
		}
		
		return activeSessions;
	}
	
	/**
	 * Stream the current playlist node over <code>outStream</code>. This play method returns
	 * the number of bytes written to outStream. This method is intended to be called by
	 * a stream sender.
	 * 
	 * @param playStream The stream that corresponds to this player
	 * @param outStream The output stream
	 * @param amf The AMF encoding object used to encode the output data values
	 * @param bytesSent An array used to capture statistics from the output stream such as number of audio packets, video packets, and total bytes sent.
	 * @return int The number of bytes written.
	 */
	public int play(IMediaStream playStream,OutputStream outStream,AMFObj amf,AMFObj respAMFDataObj,AMFObj respAMFAudioObj,long[] bytesSent)
	{
		// Returns 0 for a missing or empty playlist.
		int dataSent = 0;
		
		if (playlist == null)
			return 0;
		if (playlist.size() <= 0)
			return 0;
		
		// determine if additional logging is needed
		WMSLogger debugLog = WMSLoggerFactory.getLogger(PlaylistPlayer.class); 
		if (!debugLog.isDebugEnabled())
			debugLog = null;

		synchronized(stream)
		{
			// if the stream was just stopped then return out of play() right now
			if (cursor.isBreakLoop())
				return 0;
			if (!running)
				return 0;
			cursor.enterReader();
		}
		
		Client client = (Client)playStream.getClient();
		
		// The chunk size is refreshed from the client every pass. ensureBuffer and all direct
		// writes use it.
		cursor.getWriteControl().setChunkSize(client.getSendChunkSize());
		
		// These values only feed the debug log written at the end of the pass.
		int buffMode = -1;
		long buffFill = -1;
		long buffLag = -1;
		long buffSeq = -1;

		PlaylistReaderWriteResults wResults 	= null;
		PlaylistTracker currentTracker			= null;
		
		ClientWriteListener clientWriteListener = client.getWriteListener();
		String streamKey = Base64.insert("", 35 * 3)+playStream.getSrc();
		
		PlaylistNode node = playlist.get(nodeIndex);
		// Any step can break out of this block to the shared tail, which leaves the reader and
		// records the tracker.
		sendBlock:
		{
			if (node != null)
			{
				// open the current node if necessary
				if (reader == null)
					reader = openReader(node);

				// open the node reader
				if (reader != null)
				{
					// Opening happens under the stream monitor so that it cannot run alongside
					// seek or shutdown. A node that still will not open gets one stream-not-found
					// notice, then finishNode moves on, so a missing file does not stall the list.
					if (!reader.isOpen())
					{
						synchronized(stream)
						{
							if (this.cursor.isBreakLoop())
								break sendBlock;
							if (!this.running)
								break sendBlock;
							this.cursor.reset();
							String base = stream.getStreams().getAppInstance().getStreamStoragePath();
							try
							{
								reader.open(base, node.getName());
								this.cursor.setStartPlaying(true);
								
								if (!reader.isOpen())
								{
									if (!node.isSentStreamNotFound())
									{
										dataSent += stream.sendStreamNotFound(node.getName());
										node.setSentStreamNotFound(true);
									}
								}
							}
							catch(Exception ex)
							{
								// The error is only logged here. The isOpen check below handles
								// the failure.
								WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(Base64.insert("", 429 / 65)+base+""+node.getName()+FileChunk.getChars(6 + 56, "")+ex.toString());					
								ex.printStackTrace();
							}
							
							if (!reader.isOpen())
							{
								dataSent += finishNode(outStream, node);
								break sendBlock;
							}
						}
					}

					PlaylistWriteControl wc = cursor.getWriteControl();
					// The write control is cleared every pass. wResults accumulates what this pass
					// writes.
					wc.reset();
					wResults = cursor.getWriteResults();
					
					FastPlaySettings fastPlaySettings = stream.getFastPlaySettings();
					boolean isFastPlay = fastPlaySettings != null;
					// Only playReset values above 1 count as true.
					boolean playReset = node.getPlayReset()>1;
					
					boolean isTunnel = stream.getClient().getProtocol()==1;

					if (burstCheckPending)
					{
						if (burstConfigEnabled)
							burstCapable = isBurstCapable(this.stream);
						burstCheckPending = false;
					}

					// should the current stream be switched
					PlaylistSwitch switchInfo = pendingSwitch.getAndSet(null);
					if (switchInfo != null)
					{
						IMediaReader newReader = null;
						PlaylistNode newNode = new PlaylistNode();
						newNode.setName(switchInfo.name);
						newNode.setStreamExt(switchInfo.streamExt);
						newReader = createReader(newNode,true);
						if (newReader != null)
						{
							boolean nothingSent = cursor.getLastTC() <= 0;
							long lastVideoTC = cursor.getLastVideoTC();
							boolean noVideoTC = !nothingSent && lastVideoTC <= 0;
							if (nothingSent)
							{
								// nothing sent yet, swap the reader directly
								node.setName(switchInfo.name);
								node.setStreamExt(switchInfo.streamExt);
								if (this.reader != null)
									this.reader.close();
								this.reader = newReader;
								newReader = null;
							}
							else if (!noVideoTC)
							{
								if (debugLog != null)
									debugLog.debug(FileChunk.getChars(35 - -45, "")+lastVideoTC);
								PlaylistSeekResult seekRes = newReader.seek(lastVideoTC, 2);
								if (seekRes != null)
								{
									IMediaReaderStreamPosition isp = seekRes.getVideoStreamPos();
									if (isp != null)
									{
										long resultTime = seekRes.getResultVideoTimecode();
										
										if (debugLog != null)
											debugLog.debug(FileChunk.getChars(45 - 34, "")+lastVideoTC+""+resultTime);
										wc.setMaxTC(resultTime);
										
										dataSent += this.reader.writePackets(playStream, outStream, amf, respAMFDataObj, respAMFAudioObj, cursor, wc, wResults, bytesSent, fastPlaySettings,playReset);
										cursor.incSendSeqCount();
										if (wc.getVideoFilter() != 7)
											cursor.setWaitForKeyFrame(true);
										if (cursor.isDelayedFillBuffer())
											cursor.setDelayedFillBuffer(false);

										if (debugLog != null)
											debugLog.debug(Base64.insert("", -66 - 12));

										node.setName(switchInfo.name);
										node.setStreamExt(switchInfo.streamExt);
										if (this.reader != null)
											this.reader.close();
										this.reader = newReader;
										newReader = null;
										this.reader.setStreamPosition(isp);
										this.stream.sendVODPlaySwitch(outStream, switchInfo.name, resultTime);
										this.cursor.resetSampleDesc();
									}
								}
							}
						}
						
						// A replacement reader that was not adopted is closed, including when the
						// seek found no video position.
						if (newReader != null)
						{
							newReader.close();
							newReader = null;
						}
					}
					
					// initialize play mode
					IMediaReaderStreamPosition vPos = null;
					boolean fillBuffer = false;
					boolean zeroLengthNode = false;
					// The playback start runs under the stream monitor, so a seek or shutdown
					// cannot change the cursor halfway through.
					if (cursor.isStartPlaying())
					{
						synchronized(stream)
						{
							if (this.cursor.isBreakLoop())
								break sendBlock;
							if (!this.running)
								break sendBlock;
							
							this.cursor.setFastPlaySettings(fastPlaySettings);
							// A pending playlist-reset notice is sent once, before the start
							// notice.
							if (this.cursor.isPlaylistReset())
							{						
								dataSent += stream.sendPlayReset(outStream, node.getName());
								cursor.setPlaylistReset(false);
							}
							
							long sTC = 0;
							long tcResult = -1;
							int seekType = cursor.getSeekType();
							switch (seekType)
							{
								case SEEKTYPE_NONE:
		
									// Seeks to the rounded playStart with mode 1 when playStart is
									// positive or the node's duration is 0, and times the seek for
									// the debug log. A null result rewinds to the beginning.
									// Targets 3 and 4 take the overall result. Target 1 prefers a
									// valid video position, but drops vPos when the node has a
									// length so that no key frame is generated.
									if (node.getPlayStart() > 0 || node.getDuration() == 0)
									{
										sTC = Math.round(node.getPlayStart());
										
										long startTime = System.currentTimeMillis();
										PlaylistSeekResult seekRes = reader.seek(sTC, 1);
										long duration = System.currentTimeMillis()-startTime;
										
										if (seekRes == null)
										{
											sTC = 0;
											reader.rewind();
											vPos = null;
										}
										else
										{
											switch (cursor.getSeekTarget())
											{
												case 3:
													sTC = seekRes.getResultTimecode();
													vPos = seekRes.getVideoStreamPos();
													this.reader.setStreamPosition(seekRes.getStreamPos());
													break;
												case 4:
													sTC = seekRes.getResultTimecode();
													vPos = seekRes.getVideoStreamPos();
													this.reader.setStreamPosition(seekRes.getStreamPos());
													break;
												case 1:
													vPos = seekRes.getVideoStreamPos();
													if (vPos != null && vPos.isValid())
													{
														sTC = seekRes.getResultVideoTimecode();
														this.reader.setStreamPosition(seekRes.getVideoStreamPos());
													}
													else
													{
														sTC = seekRes.getResultTimecode();
														this.reader.setStreamPosition(seekRes.getStreamPos());
														vPos = null;
													}
													if (node.getPlayLen() != 0)
														vPos = null;
													break;
											}
										}
										
										if (debugLog != null)
											debugLog.debug(FileChunk.getChars(20 - -3, "")+duration+FileChunk.getChars(-4 - -25, "")+sTC);
										
										cursor.setSeekReqLocation(sTC);
										cursor.setSeekResLocation(sTC);
									}
									// Stops the absolute start from going negative. For example,
									// offset -1500 and sTC 1000 give sTC 1500.
									if ((sTC + cursor.getStartTCOffset()) < 0)
										sTC = -cursor.getStartTCOffset();
									
									cursor.setFillBuffer(true);
									
									node.setStartTC(sTC);
									cursor.setEndTC(-1);
									
									// The end timecode is playStart plus playLen, snapped with
									// seek mode 4 and stored on both cursor and node. A playLen of
									// exactly 0 marks a zero-length node, and a negative one
									// leaves no end (-1).
									if (node.getPlayLen() > 0)
									{
										long eTC = 0;
										if (node.getPlayStart() > 0)
											eTC = Math.round(node.getPlayStart());
										eTC += Math.round(node.getPlayLen());
										
										PlaylistSeekResult seekRes = reader.seek(eTC, 4);
										if (seekRes != null)
											eTC = seekRes.getResultTimecode();
										
										cursor.setEndTC(eTC);
										node.setStopTC(eTC);
									}
									else if (node.getPlayLen() == 0)
										zeroLengthNode = true;

									cursor.setSendAbsVideoTC(true);
									cursor.setSendAbsBroadcastTC(true);
									cursor.setSendAbsAudioTC(true);
									// The offset is recomputed after this node's start timecode
									// has been stored, so it subtracts the new start.
									cursor.setStartTCOffset(getNodeOffset(playlist, nodeIndex));
									
									if (fastPlaySettings != null)
									{
										fastPlaySettings.setStartTC(sTC);
										fastPlaySettings.setStartTCOffset(cursor.getStartTCOffset());
									}
									
									// A stop for the previous node from the cursor is sent, and
									// its stop event logged, before the new start notice, so each
									// start is preceded by at most one stop.
									if (pendingPlayStop)
									{
										PlaylistNode rNode = cursor.getNode();
										if (rNode != null)
										{
											dataSent += stream.sendPlayStop(outStream, -1, rNode.getName());
											setLoggedNode(rNode);
											WMSLoggerFactory.getLogger(ModuleCore.class).info(null, playStream, Base64.insert("", 25 * 43), "", 200, rNode.getName());
											clearLoggedNode();
											playStream.notifyActionStop();
										}
										pendingPlayStop = false;
									}
									
									// The start notice carries the absolute timecode.
									// pendingPlayStop is then set so that the end of this node
									// sends a stop.
									tcResult = sTC + cursor.getStartTCOffset();
									
									dataSent += stream.sendPlayStart(outStream, node.getName(), !cursor.isFirstStream(), tcResult, cursor.getSeekTypes());
									
									pendingPlayStop = true;
									
									break;

								case SEEKTYPE_SEEK:
									
									// Uses the result location stored by seekInternal. A negative
									// location becomes 0 and is then clamped so the absolute
									// timecode stays at 0 or more.
									sTC = cursor.getSeekResLocation();
									vPos = cursor.getSeekVideoStreamPos();

									if (sTC < 0)
										sTC = 0;

									if ((sTC + cursor.getStartTCOffset()) < 0)
										sTC = -cursor.getStartTCOffset();
									
									tcResult = sTC + cursor.getStartTCOffset();
									
									if (fastPlaySettings != null)
									{
										fastPlaySettings.setStartTC(sTC);
										fastPlaySettings.setStartTCOffset(cursor.getStartTCOffset());
									}
									
									dataSent += stream.sendPlaySeek(outStream, cursor.getSeekReqLocation(), tcResult, node.getName(), cursor.getSeekTypes());
									
									pendingPlayStop = true;

									break;
									
								case SEEKTYPE_UNPAUSE:
									
									// Same handling as SEEK, but the client receives an unpause
									// notice instead of a seek notice.
									sTC = cursor.getSeekResLocation();
									vPos = cursor.getSeekVideoStreamPos();

									if (sTC < 0)
										sTC = 0;

									if ((sTC + cursor.getStartTCOffset()) < 0)
										sTC = -cursor.getStartTCOffset();
									
									tcResult = sTC + cursor.getStartTCOffset();

									if (fastPlaySettings != null)
									{
										fastPlaySettings.setStartTC(sTC);
										fastPlaySettings.setStartTCOffset(cursor.getStartTCOffset());
									}
									
									dataSent += stream.sendUnpauseNotify(outStream, tcResult, node.getName(), cursor.getSeekTypes());
									
									pendingPlayStop = true;

									break;
							}
							
							List<Integer> seekTypes = cursor.getSeekTypes();
							// The play action and play log event fire only when the start includes
							// a NONE request or the seek-type list is empty, so a seek or unpause
							// on its own does not log a new play.
							if (seekTypes.size() == 0 || seekTypes.contains(SEEKTYPE_NONE))
							{
								playStream.notifyActionPlay(node.getName(), node.getPlayStart(), node.getPlayLen(), node.getPlayReset());
								playStream.setSendPlayStopLogEvent(true);
								WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(611 / 157, ""), new Long(sTC));
								setLoggedNode(node);
								WMSLoggerFactory.getLogger(ModuleCore.class).info(null, playStream, Base64.insert("", -49 - 60), "", 200, node.getName());
								clearLoggedNode();
							}
							
							// A disconnected client ends the pass after the notices, before any
							// media is written.
							if (!client.isConnected())
								break sendBlock;
							
							currentBufferFloor = defaultBufferTime;
							currentMinBufferTime = minBufferTime;
							currentDropTime = dropBufferTime;
							// Without a client buffer time, smaller fixed values are used: a 1000
							// ms floor and minimum, and a 500 ms drop time.
							if (getBufferTime() <= 0)
							{
								currentBufferFloor = 1000;
								currentMinBufferTime = 1000;
								currentDropTime = 500;
								WMSLoggerFactory.getLogger(ModuleCore.class).debug(FileChunk.getChars(33 * 55, ""));
							}

							// Every cursor timecode is set to sTC, so pacing, lag and key-frame
							// waiting all start again from the start point with no codec or sample
							// state carried over.
							cursor.setLastAudioWasZero(false);
							cursor.resetPacketCounts();
							cursor.setNode(node);
							cursor.setLastAudioTC(sTC);
							cursor.setLastVideoTC(sTC);
							cursor.setLastBroadcastTC(sTC);
							cursor.setLastVideoFastTC(sTC);
							cursor.setLastTC(sTC);
							cursor.setStartTC(sTC);
							cursor.setFirstStream(false);
							cursor.setSeekType(SEEKTYPE_NONE);
							cursor.clearSeekTypes();
							cursor.setDelayedFillBuffer(false);
							cursor.setWaitForKeyFrame(false);
							cursor.setForceVideoTC(-1);
							cursor.setLastSendBufferTime(0);
							cursor.setSendSeqCount(0);
							cursor.setAudioSampleDesc(-1);
							cursor.setVideoSampleDesc(-1);
							cursor.setLastAudioCodecConfig(null);
							cursor.setLastVideoCodecConfig(null);
							
							playbackEnded = false;
							
							// The start creates the tracker with keyFrame set, and its sequence
							// becomes the cutoff below which acknowledgements are ignored for lag.
							currentTracker = getOrCreateTracker(currentTracker, true);
							lastTrackerSequence = currentTracker.sequence;
							
							reader.startPlayback();

							// send an empty message to give Flash a timecode update immediately
							if (cursor.isSendAbsAudioTC())
							{
					            if (!isFastPlay && this.stream.isReceiveAudio())
								{
									int bufferSize = this.cursor.getWriteControl().getChunkSize();
									
									ensureBuffer(bufferSize);
		
									packetHeader[0] = 8;
									packetHeader[1] = 0;
									packetHeader[2] = (int)(sTC & 0xffffffffL);
									packetHeader[2] += cursor.getStartTCOffset();
									if (packetHeader[2] < 0)
										packetHeader[2] = 0;
									
									dataSent += StreamUtils.directOutput((byte[])null, packetHeader, true, playStream.getSrc(), outStream, amf, chunkBuffer, bufferSize);
									wResults.incAudioPackets();
								}
		
								cursor.setLastAudioTC(sTC);
								cursor.setSendAbsAudioTC(false);
							}
							
							if (!isFastPlay)
							{
								// Metadata is sent at the absolute start timecode, clamped to 0 or
								// more, except during fast play.
								long metadataTC = sTC+cursor.getStartTCOffset();
								if (metadataTC < 0)
									metadataTC = 0;
								dataSent += this.sendMetadata(outStream, bytesSent, respAMFAudioObj, metadataTC);
							}
							
							int currentSendBufTime = 0;
							// The client's buffer time is capped by its maximum settable buffer
							// time when that is positive. For example, 10000 with a maximum of
							// 5000 gives 5000. The value is kept in the cursor for later passes.
							synchronized(bufferLock)
							{
								currentSendBufTime = getBufferTime();
								
								int maxTime = client.getMaximumSetBufferTime();
								if (maxTime > 0 && currentSendBufTime > maxTime)
									currentSendBufTime = maxTime;
								
								cursor.setLastSendBufferTime(currentSendBufTime);
							}
							
							// The fill writes without filtering. While playing, it reaches sTC +
							// max(buffer, floor), capped at endTC - 1 and at sTC + maxTimecode.
							// For example, sTC 0, buffer 3000, floor 2000 and endTC 2500 give
							// 2499.
							if (cursor.isFillBuffer())
							{
								wc.setVideoFilter(7);
								wc.setAudioFilter(false);

								if (stream.isPlaying() && !zeroLengthNode)
								{
									// calculate the write payload for initial buffer fill
									long maxTCW = sTC + Math.max(currentSendBufTime, currentBufferFloor);
									if (cursor.getEndTC() >= 0 && maxTCW > cursor.getEndTC())
									{
										maxTCW = cursor.getEndTC();
										if (maxTCW > 0)
											maxTCW--;
									}
									
									if (maxTCW > sTC + maxTimecode)
										maxTCW = sTC + maxTimecode;

									wc.setMaxTC(maxTCW);
								}
								else
								{
									// skip audio and video packets for the initial buffer fill
									wc.setMaxTC(0);
									wc.setSkipAudio(true);
								}
								
								// after a seek while playing, postpone the fill to a later pass
								if (seekType == SEEKTYPE_SEEK && stream.isPlaying())
								{
									wc.setMaxTC(0);
									wc.setSkipAudio(true);
									cursor.setDelayedFillBuffer(true);
									Client streamClient = (Client)stream.getClient();
									streamClient.setImmediateIdle(true);
								}
							}
							
							fillBuffer = cursor.isFillBuffer();
						}
					}
						
						
					// should an initial buffer fill be performed
					boolean sentPacket = false;
					if (fillBuffer)
					{
						// The wall-clock time and start timecode recorded here anchor the paced
						// writes that follow.
						cursor.setRealStartTC(cursor.getStartTC());
						cursor.setRealStartTime(System.currentTimeMillis());

						buffMode = wc.getVideoFilter();
						buffLag = 0;
						buffSeq = cursor.getSendSeqCount();
						
						long maxTC = wc.getMaxTC();
						IMediaReaderStreamPosition oldpos = this.reader.getStreamPosition();
						
						boolean sentSeekVideoTC = false;
						// With a valid video position from the seek, a generated key frame is
						// written from that position at the start timecode. Afterwards the
						// original position and maxTC are restored so that the normal fill starts
						// where it would have. Waiting for a key frame is then required unless the
						// seek target is 4.
						if (vPos != null ? vPos.isValid() : false)
						{
							if (!sentPacket)
							{
								sendBurstStart(outStream, playStream);
								sentPacket = true;
							}
							this.reader.setStreamPosition(vPos);
							wc.setMaxTC(0);
							cursor.setForceVideoTC(cursor.getStartTC());
							this.cursor.setSeekStartStreamPos(oldpos);
							dataSent += this.reader.writeGeneratedKeyFrame(playStream, outStream, amf, respAMFDataObj, respAMFAudioObj, cursor, wc, wResults, bytesSent, fastPlaySettings,playReset);
							wc.setSkipAudio(false);
							this.cursor.setSeekStartStreamPos(null);
							this.reader.setStreamPosition(oldpos);
							wc.setMaxTC(maxTC);
							sentSeekVideoTC = true;
							cursor.setWaitForKeyFrame(cursor.getSeekTarget() != 4);
						}
						
						// Packets are written unless a key frame was just generated and the fill
						// limit is 0. A zero-length node that got a key frame receives a
						// zero-length packet of type 9 instead.
						if (sentSeekVideoTC ? maxTC > 0 : true)
						{
							if (!sentPacket)
							{
								sendBurstStart(outStream, playStream);
								sentPacket = true;
							}
							dataSent += this.reader.writePackets(playStream, outStream, amf, respAMFDataObj, respAMFAudioObj, cursor, wc, wResults, bytesSent, fastPlaySettings,playReset);
							wc.setSkipAudio(false);
						}
						else if (sentSeekVideoTC && zeroLengthNode)
						{
							if (!sentPacket)
							{
								sendBurstStart(outStream, playStream);
								sentPacket = true;
							}
				
							dataSent += this.reader.sendZeroLengthPacket(9,0,false,playStream, outStream, respAMFDataObj, cursor, wc, wResults, bytesSent, false);
						}


						// While the fill is delayed, the send count is left alone, so minSeqCount
						// counts from the real fill.
						if (!cursor.isDelayedFillBuffer())
							cursor.incSendSeqCount();
					}
					
					// finish the start of playback
					if (cursor.isStartPlaying())
					{
						synchronized(stream)
						{
							if (this.cursor.isBreakLoop())
								break sendBlock;
							if (!this.running)
								break sendBlock;

							// When the fill counted only one audio packet while paused or on a
							// zero-length node, an empty audio packet at 0 and, if video was
							// written, a zero-length video packet close the start. A paused stream
							// also gets control bytes.
							if (fillBuffer && wResults.getAudioPackets() == 1 && (!stream.isPlaying() || zeroLengthNode))
							{
								int bufferSize = this.cursor.getWriteControl().getChunkSize();
								this.ensureBuffer(bufferSize);
				
								if (!isFastPlay && this.stream.isReceiveAudio())
								{
									this.packetHeader[0] = 8;
									this.packetHeader[1] = 0;
									this.packetHeader[2] = 0;
						
									dataSent += StreamUtils.directOutput((byte[])null, this.packetHeader, false, playStream.getSrc(), outStream, amf, this.chunkBuffer, bufferSize);
								}

								if (wResults.getVideoPackets() > 0 && this.stream.isReceiveVideo())
									dataSent += this.reader.sendZeroLengthPacket(9, 0, false, playStream, outStream, respAMFDataObj, cursor, wc, wResults, bytesSent, false);
								
								if (!stream.isPlaying())
									dataSent += playStream.sendControlBytes(1, outStream);
							}
							
							// Clearing these flags makes the next pass a paced write.
							this.cursor.setFillBuffer(false);
							this.cursor.setStartPlaying(false);
							
							// A zero-length node logs its stop and sends a pending status and
							// stop, then ends playback without moving to another node.
							if (zeroLengthNode)
							{
								long absTC = cursor.getLastTC() + cursor.getStartTCOffset();
								boolean sendPlayStop = pendingPlayStop;
								pendingPlayStop = false;

								if (playStream.isSendPlayStopLogEvent())
								{
									setLoggedNode(node);
									WMSLoggerFactory.getLogger(ModuleCore.class).info(null, playStream, Base64.insert("", 32 - 40), "", 200, node.getName());
									clearLoggedNode();
									playStream.setSendPlayStopLogEvent(false);
									playStream.notifyActionStop();
								}

								if (sendPlayStop)
								{
									dataSent += stream.sendPlayStatus(outStream, absTC, 2, 0, 0);
									dataSent += stream.sendPlayStop(outStream, absTC, node.getName());
								}
								
								cursor.reset();
								playbackEnded = true;
							}
							else if (wResults.isHitEnd())
								dataSent += finishNode(outStream, node);
						}
					}
					
					// A fill pass only closes the burst. Paced writing starts on the next call.
					if (fillBuffer)
					{
						if (sentPacket)
							sendBurstEnd(outStream, playStream);
					}
					
					// regular paced write
					else if (!playbackEnded)
					{
						long lastTC = 0;
						synchronized (stream)
						{
							// if the stream was just stopped then return out of play() right now
							if (this.cursor.isBreakLoop())
								break sendBlock;
							if (!this.running)
								break sendBlock;

							// don't do stuff if the client has stopped the stream
							if (!stream.isPlaying())
								break sendBlock;
							
							int currentSendBufTime = 0;
							int prevSendBufferTime = 0;
							synchronized(bufferLock)
							{
								currentSendBufTime = getBufferTime();
								
								int maxTime = client.getMaximumSetBufferTime();
								if (maxTime > 0 && currentSendBufTime > maxTime)
									currentSendBufTime = maxTime;
								
								prevSendBufferTime = cursor.getLastSendBufferTime();
								cursor.setLastSendBufferTime(currentSendBufTime);
							}
							
							long systemTime = System.currentTimeMillis();
							int currentBufTime = Math.max(currentBufferFloor, currentSendBufTime);
							
							// A delayed fill or a larger buffer time restarts the send count, so
							// filtering waits minSeqCount passes again.
							if (cursor.isDelayedFillBuffer() || currentSendBufTime > prevSendBufferTime)
								cursor.setSendSeqCount(0);
							
							// lastTC is how far past the last sent timecode to write: elapsed wall
							// time minus media time already sent since the start, plus buffer. For
							// example, 10000 ms elapsed, 9000 ms sent and a 3000 ms buffer give
							// 4000.
							long elapsedTime = (systemTime-cursor.getRealStartTime());
							long expectedTime = cursor.getLastTCAdj() - cursor.getStartTC();

							lastTC = elapsedTime-expectedTime + currentBufTime;
						
							int intLag = 0;
							int clientSendBufferTime = 0;
							int mode = 7;
							boolean audioFilter = false;
							long lag = 0;
							
							// Lag comes from the tracker the client last acknowledged. The walk
							// from trackerHead.next takes the largest send buffer time, cuts the
							// list at the first tracker older than the acknowledged one, and
							// counts start trackers. When the acknowledged tracker predates the
							// latest start, it looks for the tracker from that start instead.
							ClientResponseTracker lastTracker = clientWriteListener.getLastTracker();
							if (lastTracker != null)
							{
								PlaylistTracker plTracker = (PlaylistTracker)lastTracker.getInfo(streamKey);
								if (plTracker != null)
								{
									clientSendBufferTime = trackerHead.sendBufferTime;

									PlaylistTracker lastTrackerHead = trackerHead.next;
		                            PlaylistTracker realTracker = null;
		                            int playerCount = 0;
		                            
		                            boolean search = plTracker.sequence < lastTrackerSequence;
									while(lastTrackerHead != null)
									{
										if (lastTrackerHead.sendBufferTime > clientSendBufferTime)
											clientSendBufferTime = lastTrackerHead.sendBufferTime;
										
										if (lastTrackerHead.sequence < plTracker.sequence)
										{
											lastTrackerHead.next = null;
											break;
										}

										if (search)
										{
											if (lastTrackerHead.sequence == lastTrackerSequence)
												realTracker = lastTrackerHead;
										}
											
										if (lastTrackerHead.keyFrame)
											playerCount++;
										
										lastTrackerHead = lastTrackerHead.next;
									}

									if (realTracker != null)
										plTracker = realTracker;
									// The client's position is interpolated inside the
									// acknowledged pass. For example, firstTC 1000, lastTC 3000
									// and 500 of 1000 bytes sent give 2000. With head lastTC 9000,
									// send buffer 3000 and minimum 2000, the lag is then 2000.
									if (plTracker.sequence >= lastTrackerSequence)
									{
										long sent = lastTracker.getSent();
										long size = lastTracker.getSize();
										long trackerTime = plTracker.firstTC + (((plTracker.lastTC-plTracker.firstTC) * sent)/size);
										
										lag = trackerHead.lastTC - trackerTime - clientSendBufferTime - currentMinBufferTime;

						    			// Two or more unacknowledged starts, or lag above both the
						    			// drop and high thresholds, make this pass skip writing
						    			// and re-anchor pacing.
						    			if (playerCount >= 2 || lag > Math.max(dropDelayThreshold, highDelayThreshold))
							    			intLag = 1;
										
										// Filtering starts after more than one send. With default
										// thresholds, lag 2000 gives mode 3, 2500 gives mode 1,
										// and 3500 gives mode 0 with audio filtered.
										if (cursor.getSendSeqCount() > 1)
										{
											if (lag > dropDelayThreshold)
												audioFilter = true;
											
											if (lag > highDelayThreshold)
									    		mode = 0;
											else if (lag > midDelayThreshold)
									    		mode = 1;
											else if (lag > lowDelayThreshold)
									    		mode = 3;
										}
									}
								}
							}
							
							if (lastVideoFilter != mode)
							{
								WMSLoggerFactory.getLogger(PlaylistPlayer.class).debug(FileChunk.getChars(-39 - -51, "")+streamKey+Base64.insert("", 29 * 13)+lastVideoFilter+""+mode+FileChunk.getChars(553 / 86, "")+lag+Base64.insert("", 1054 / 172)+clientSendBufferTime);
							}

							// no frame dropping during fast play, when lag filtering is off, or before enough sends
							if (isFastPlay || skipSeqCheck || cursor.getSendSeqCount() < minSeqCount)
							{
								audioFilter = false;
								mode = 7;
							}
								
							// Receive-FPS values of -2 and -3 force at least mode 3, or mode 1
							// with a wait for a key frame. Other values leave the mode unchanged.
							int currentVideoFPS = this.stream.getReceiveVideoFPS();
							if (currentVideoFPS < 0)
							{
								if (currentVideoFPS == -2)
								{
									if (mode == 7)
										mode = 3;
								}
								else if (currentVideoFPS == -3)
								{
									if (mode == 7 || mode == 3)
									{
										mode = 1;
										cursor.setWaitForKeyFrame(true);
									}
								}
							}

							wc.setVideoFilter(mode);
					    	wc.setAudioFilter(audioFilter);
					    	
					    	lastVideoFilter = mode;
					    	
							buffMode = wc.getVideoFilter();
							buffLag = lastTC - currentBufTime;
							buffSeq = cursor.getSendSeqCount();
							buffFill = lastTC;
					    	
							if (cursor.isBreakLoop())
								break sendBlock;
							if (!running)
								break sendBlock;			    	
							
					    	if (dynamicBuffer)
							{
								// The client is more than the drop time ahead, so nothing is
								// written. For example, drop 1000 and lastTC -1500 skip the pass.
								if (lastTC < -currentDropTime)
									break sendBlock;
								
								// ensure lastTC is at least equal to the min buffer time
								if (lastTC < currentMinBufferTime)
									lastTC = currentMinBufferTime;
		                        
		                        // Re-anchors the pacing clock so the next pass measures lastTC
		                        // from now and the accumulated backlog is dropped, then skips this
		                        // pass.
		                        if (intLag >= 1)
		                        {
									cursor.setRealStartTime(systemTime-expectedTime+currentBufTime);
									break sendBlock;
		                        }
		                        
								if (lastTC > maxTimecode)
									lastTC = maxTimecode;
							}
							else
								lastTC = currentMinBufferTime;
						}
				
						// The write limit is the last adjusted timecode plus lastTC, capped at
						// endTC - 1, and the cap marks the end. For example, endTC 10000 with 8000
						// + 4000 gives 9999.
						long sTC = cursor.getLastTCAdj() + lastTC;
						long hitEndTC = 0;
						
						if (cursor.getEndTC() >= 0 && sTC > cursor.getEndTC())
						{
							hitEndTC = 1;
							sTC = cursor.getEndTC();
							if (sTC > 0)
								sTC--;
						}

						wc.setMaxTC(sTC);
						
						// stream the packets up to the maximum time code
						if (!sentPacket)
						{
							sendBurstStart(outStream, playStream);
							sentPacket = true;
						}
						
						// Packets are written outside the stream monitor. The burst-end bytes
						// always follow the write.
						long initialSend = this.reader.writePackets(playStream, outStream, amf, respAMFDataObj, respAMFAudioObj, cursor, wc, wResults, bytesSent, fastPlaySettings,playReset);
						sendBurstEnd(outStream, playStream);
						dataSent += initialSend;
						
						// update all the state
						cursor.incSendSeqCount();
						// Any filtered mode makes the reader wait for a key frame before video
						// resumes.
						if (wc.getVideoFilter() != 7)
							cursor.setWaitForKeyFrame(true);
						
						if (cursor.isDelayedFillBuffer())
							cursor.setDelayedFillBuffer(false);
						
						synchronized(stream)
						{
							// The end of the node is handled only if no stop or shutdown happened
							// during the write. If the stop timecode is still unknown, it is taken
							// from the last timecode written.
							if (!cursor.isBreakLoop() && running)
							{
								if (hitEndTC > 0)
									wResults.setHitEnd(true);
								
								if (wResults.isHitEnd())
								{
									if (wc.getMaxTC()!=0)
									{
										if (!node.isStopTCValid())
											node.setStopTC(cursor.getLastTC());
									}
									dataSent += finishNode(outStream, node);
								}
							}
						}
					}
				}
			}
		}
		
		synchronized(stream)
		{
			// Pairs with the enterReader made at the start of the pass.
			cursor.leaveReader();
		}
		
		if (dataSent > 0 && debugLog != null)
		{
	  		StringBuilder infoStr = new StringBuilder(Base64.insert("", 41 * 7));
	  		infoStr.append(buffMode);
	  		infoStr.append(FileChunk.getChars(3 * 39, ""));
	  		infoStr.append(buffFill);
	  		infoStr.append(Base64.insert("", 61 * 17));
	  		infoStr.append(buffLag);
	  		infoStr.append(lowDelayThreshold);
    		infoStr.append(midDelayThreshold);
    		infoStr.append(highDelayThreshold);
    		infoStr.append(dropDelayThreshold);
    		infoStr.append(FileChunk.getChars(119 - 51, ""));
    		infoStr.append(buffSeq);
    		infoStr.append(minSeqCount);
    		
			debugLog.debug(Base64.insert("", 55 * 21)+dataSent+FileChunk.getChars(67 + 117, "")+cursor.getLastTC()+FileChunk.getChars(46 - 2, "")+(cursor.getLastTC()+cursor.getStartTCOffset()));
			debugLog.debug(infoStr.toString());
		}
		
		// Every pass that sent data records a tracker: the start's own tracker, or a new one
		// otherwise. It is pushed on the list head and registered with the pending tracker under
		// streamKey, so the write listener can later report when the client received it.
		if (wResults != null && dataSent > 0)
		{
			PlaylistTracker plTracker = getOrCreateTracker(currentTracker, false);
			plTracker.packetCount = dataSent;
			plTracker.firstTC = wResults.getFirstTC();
			plTracker.lastTC = wResults.getLastTC();
			plTracker.sendBufferTime = cursor.getLastSendBufferTime();
			plTracker.next = trackerHead;
			trackerHead = plTracker;
			clientWriteListener.getPendingTracker().putInfo(streamKey, plTracker);
		}
		
		return dataSent;
	}
	
	/**
	 * Maps a playlist-wide timecode to a node and a local timecode, seeks the node's reader, and
	 * stores the result in the cursor for the next play pass to use. SEEK and UNPAUSE requests are
	 * refused with a warning log when active sessions exceed maxStreamSessions.
	 */
	private final void seekInternal(long timecode, int seekType)
	{
		if (playlist == null)
			return;
		if (playlist.size() <= 0)
			return;

		PlaylistNode node = playlist.get(nodeIndex);
		if (node != null)
		{
			PlaylistSeekResult seekRes = null;
			
			synchronized(stream)
			{
				if (seekType==SEEKTYPE_SEEK || seekType==SEEKTYPE_UNPAUSE)
				{
					if (maxStreamSessions > 0)
					{
						int activeSessions = countActiveTrackers(stream);
						
						if (activeSessions > maxStreamSessions)
						{
							WMSLoggerFactory.getLogger(ModuleCore.class).warn(FileChunk.getChars(41 * 13, "")+activeSessions+""+maxStreamSessions+"", stream, Base64.insert("", 51 - -42), "", 500, node.getName());
							return;
							
						}
					}
				}
				
				// lookup the node for the current timecode
			  	long timecodeMS = 0;
		  		int nodeCount = playlist.size();
		  		long localTimecode = timecode;
		  		
		  		// determine the file node to begin play
		  		if (nodeCount > 1)
		  		{
		    		for(int i=0;i<nodeCount;i++)
		    		{
		      			node = playlist.get(i);
		      			long duration = this.getNodeDuration(node);
	
		      			// the last node takes any remaining timecode
		      			if (i==nodeCount-1 || timecode <= (timecodeMS + duration))
		      			{
		    				localTimecode = timecode-timecodeMS;
		    				// Changing node closes the old reader, so the new one is opened below.
		    				if (this.nodeIndex != i)
		    				{
		    					if (this.reader != null)
		    						this.reader.close();
		    					this.reader = null;
		    					this.nodeIndex = i;
		    					node = playlist.get(this.nodeIndex);
		    				}
		      				break;
		      			}
	
		      			timecodeMS += duration;
		      		}
		    	}
		  		
		  		if (reader == null)
		  			reader = openReader(node);
		  		
		  		if (reader != null)
		  		{
		    		if (!reader.isOpen())
		    		{
						String base = stream.getStreams().getAppInstance().getStreamStoragePath();
			    		try
			    		{
			      			reader.open(base,node.getName());
			      			cursor.setStartPlaying(true);
			    		}
			    		catch(Exception ex)
			    		{
							WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(FileChunk.getChars(19 * 9, "")+base+""+node.getName()+Base64.insert("", 69 - 6)+ex.toString());
			    		}
		    		}
		    		
		    		if (reader.isOpen())
		    		{
		    			// The interrupt makes any running play pass stop before it uses the old
		    			// position.
		    			cursor.setSeeking(true);
						cursor.setInterruptPlay();
						
						if (!node.isStartTCValid())
							this.getNodeDuration(node);

						// The local timecode is relative to the node's start. For example, local
						// 15000 with start 2000 seeks to 17000.
						long sTC = localTimecode+node.getStartTC();
		    			IMediaReaderStreamPosition vPos = null;
				    	
				    	long resTime = sTC;

						int seekTarget = cursor.getSeekVideoTarget();
						// Unpause with seek target 1 seeks the video using target 1 as well.
						if (cursor.getSeekTarget() == 1 && seekType == SEEKTYPE_UNPAUSE)
							seekTarget = 1;
						
						seekRes = reader.seek(sTC, seekTarget);

			    	  	if (seekRes == null)
						{
				    	  	resTime = 0;
							reader.rewind();
							vPos = null;
						}
						else
						{
							// Same target handling as in play, except that target 1 keeps a valid
							// video position even when the node has a length.
							switch (cursor.getSeekTarget())
							{
								case 3:
									resTime = seekRes.getResultTimecode();
									vPos = seekRes.getVideoStreamPos();
									this.reader.setStreamPosition(seekRes.getStreamPos());
									break;
								case 4:
									resTime = seekRes.getResultTimecode();
									vPos = seekRes.getVideoStreamPos();
									this.reader.setStreamPosition(seekRes.getStreamPos());
									break;
								case 1:
									boolean hasVPos = seekRes.getVideoStreamPos() == null ? false : seekRes.getVideoStreamPos().isValid();
									
									vPos = null;
									if (hasVPos)
									{
										resTime = seekRes.getResultVideoTimecode();
										this.reader.setStreamPosition(seekRes.getVideoStreamPos());
										vPos = seekRes.getVideoStreamPos();
									}
									else
									{
										resTime = seekRes.getResultTimecode();
										this.reader.setStreamPosition(seekRes.getStreamPos());
										vPos = null;
									}
									break;
							}
						}
			    	  
				    	cursor.setSeekType(seekType);
				    	cursor.addSeekType(seekType);
				    	cursor.setSeekReqLocation(sTC);
				    	cursor.setSeekResLocation(resTime);
				    	cursor.setSeekVideoStreamPos(vPos);
				    	cursor.setSendAbsVideoTC(true);
				    	cursor.setSendAbsBroadcastTC(true);
						cursor.setSendAbsAudioTC(true);
						cursor.setStartPlaying(true);
						cursor.setFillBuffer(true);

						// The end timecode is computed and cached only while the node's stop
						// timecode is -1. Nodes without a length get -1, meaning no end.
						long eTC = -1;
						if (node.getPlayLen() > 0)
						{
							if (node.getStopTC() == -1)
							{
								eTC = 0;
								if (node.getPlayStart() > 0)
									eTC = Math.round(node.getPlayStart());
								eTC += Math.round(node.getPlayLen());
								
								seekRes = reader.seek(eTC, 4);
								if (seekRes != null)
									eTC = seekRes.getResultTimecode();

								node.setStopTC(eTC);
							}
							else
								eTC = node.getStopTC();
						}

						cursor.setEndTC(eTC);
						cursor.setStartTCOffset(getNodeOffset(playlist, this.nodeIndex));
						cursor.setSeeking(false);
						
						// Unpause re-arms the stop event and logs a resume. A seek logs a seek
						// event.
						WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 30 + 122), new Long(resTime));
						if (seekType == SEEKTYPE_UNPAUSE)
						{
					    	stream.setSendPlayStopLogEvent(true);
							setLoggedNode(node);
				    		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.getChars(12 + 120, ""), "", 200, node.getName());
							clearLoggedNode();
						}
						else
						{
							setLoggedNode(node);
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.getChars(19 - 9, ""), "", 200, node.getName());
							clearLoggedNode();
						}
		    		}
		  		}
			}
		}
	}
	
	/**
	 * Seek to the given timecode location (value in milliseconds).
	 */
	public void seek(long timecode)
	{
    	// The timecode is in playlist-wide ms and may move to another node.
    	seekInternal(timecode,SEEKTYPE_SEEK);
	}
	
	public void pauseRaw(int pauseState,long timecode)
	{

	}
	
	/**
	 * Pause or unpause the stream at the given timecode.
	 */
	public void pause(int pauseState,long timecode)
	{
		synchronized(stream)
		{
			boolean pauseVal = false;
			if (pauseState == -1)
				pauseVal = stream.isPlaying();
			else
				pauseVal = pauseState == 1;
			
			stream.setIsPlaying(!pauseVal);
		    if (pauseVal)
		    {
		    	PlaylistNode node = playlist.get(nodeIndex);
		    	stream.sendPauseNotify(timecode, node==null?stream.getName():node.getName());
		    	if (node != null)
		    		setLoggedNode(node);
		    	WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.insert("", 741 / 124), "", 200, node==null?stream.getName():node.getName());
		    	if (node != null)
		    		clearLoggedNode();
		    }
		    else
		    {
		    	seekInternal(timecode,SEEKTYPE_UNPAUSE);
		    }
		}
	}
	
	/**
	 * Returns true if the playlist has entries.
	 */
	public boolean play()
	{
		return playlist.size() > 0;
	}
	
	/**
	 * Guarded by bufferLock. play reads it at each start and on each paced pass, so a change
	 * applies from the next pass.
	 */
	public void setBufferTime(int bufferTime)
	{
		synchronized (bufferLock)
		{
			this.bufferTime = bufferTime;
		}
	}
	
	/**
	 * Return client buffer time in milliseconds.
	 * @return
	 */
	public int getBufferTime()
	{
		return getBufferTime(false);
	}
	
	/**
	 * Return client buffer time in milliseconds.
	 * @return
	 */
	public int getBufferTime(boolean live)
	{
		// The live flag does not change the result. The value is read under bufferLock.
		int result = 0;
		synchronized (bufferLock)
		{
			result = this.bufferTime;
		}
		return result;
	}
	
	/**
	 * Interrupt streaming.
	 */
	public void interruptPlay()
	{
		// Marks the cursor as interrupted under the stream monitor, which play rechecks through
		// isBreakLoop.
		synchronized(stream)
		{
			cursor.setInterruptPlay();
		}
	}
	
	/**
	 * Requests a NONE start with a buffer fill on the next play pass, and refreshes dynamicBuffer
	 * from the stream's player.
	 */
	public void startPlay()
	{
		synchronized(stream)
		{
			cursor.setSeekType(SEEKTYPE_NONE);
			cursor.addSeekType(SEEKTYPE_NONE);
			cursor.setStartPlaying(true);
			cursor.setFillBuffer(true);
			dynamicBuffer = ((MediaStreamFilePlay)stream.getPlayer()).isThrottled();
		}
	}
	
	public void switchPlay()
	{

	}
	
	/**
	 * Returns the current node's duration in seconds, opening its reader under the stream monitor
	 * if needed. For example, 90500 ms gives 90.5. A reader that cannot be opened gives 0.0, and
	 * open errors are ignored.
	 */
	public double length()
	{
  		double locTimecode= 0.0;

  		PlaylistNode node = playlist.get(nodeIndex);
		if (node != null)
		{
			if (reader == null)
				reader = openReader(node);
			
			if (reader != null)
			{
			    if (!reader.isOpen())
			    {
			    	synchronized(stream)
			    	{
				    	if (cursor.isBreakLoop())
				    		return locTimecode;
				    	if (!running)
				    		return locTimecode;
				    	
						String base = stream.getStreams().getAppInstance().getStreamStoragePath();
						try
						{
							reader.open(base,node.getName());
						}
						catch(Exception ex)
						{
						}
					}
			    }
				
		    	if (reader.isOpen())
			    {
					stream.getStreams().getAppInstance().getStreamStoragePath();
			    	locTimecode= reader.getDuration() / 1000.0;
			    }
			}
		}

		return locTimecode;
	}
	
	/**
	 * Returns the current node's reader length, opening it if needed. 0 is returned when no reader
	 * is available or it cannot be opened.
	 */
	public long size()
	{
  		long locSize = 0;

  		PlaylistNode node = playlist.get(nodeIndex);
		if (node != null)
		{
			if (reader == null)
				reader = openReader(node);
			
			if (reader != null)
			{
			    if (!reader.isOpen())
			    {
			    	synchronized(stream)
			    	{
				    	if (cursor.isBreakLoop())
				    		return locSize;
				    	if (!running)
				    		return locSize;
				    	
						String base = stream.getStreams().getAppInstance().getStreamStoragePath();
						try
						{
							reader.open(base,node.getName());
						}
						catch(Exception ex)
						{
						}
					}
			    }
				
		    	if (reader.isOpen())
			    {
					stream.getStreams().getAppInstance().getStreamStoragePath();
			    	locSize = reader.getLength();
			    }
			}
		}

		return locSize;
	}
	
	/**
	 * Fills global log values from the reader of the node returned by getCurrentNode: path,
	 * extension, length, duration in seconds and names. A source URI is built from the client URI,
	 * node name and extension, with the query string added when it is not empty. With an empty
	 * query string, the query values are removed so that none are left over from another node.
	 */
	public void updateLoggingValues()
	{
		PlaylistNode node = getCurrentNode();
		if (node != null)
		{
			if (reader == null)
				reader = openReader(node);
			
			if (reader != null)
			{
			    if (!reader.isOpen())
			    {
			    	synchronized(stream)
			    	{
				    	if (cursor.isBreakLoop())
				    		return;
				    	if (!running)
				    		return;
				    	
						String base = stream.getStreams().getAppInstance().getStreamStoragePath();
						try
						{
							reader.open(base,node.getName());
						}
						catch(Exception ex)
						{
						}
					}
			    }
				
		    	if (reader.isOpen())
			    {
		    		stream.getStreams().getAppInstance().getStreamStoragePath();
		    		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(67 + 5, ""), reader.getPath());
		    		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(82 - 17, ""), reader.getMediaExtension());
					WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(36 + 60, ""), new Long(reader.getLength()));
					WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(49 - -10, ""), new Double(reader.getDuration() / 1000.0));
					WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 2 - -11), node.getName());
					if (WMSLoggerFactory.getGlobalLogValue(Base64.insert("", 55 * 13)) != null)
						WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 47 - 21), WMSLoggerFactory.getGlobalLogValue(""));
					else
						WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(59 * 3, ""), node.getName());
					// The position comes from the cursor's last timecode, and only when no value
					// is already set under that key.
					if (!WMSLoggerFactory.isGlobalLogValueSet(FileChunk.getChars(37 * 31, "")))
						WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 22 + 97), new Long(cursor.getLastTC()));
					String srcURI = stream.getClient().getUri()+""+node.getName()+""+reader.getMediaExtension();
					WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(-13 - 52, ""), srcURI);
					String queryStr = node.getQueryStr();
					if (queryStr.length() > 0)
					{
						WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(15 * 47, ""), queryStr);
						WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 1263 / 218), queryStr);
						srcURI += ""+queryStr;
					}
					else
					{
						WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(187 / 59, ""));
						WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(1005 / 237, ""));
					}
			    	WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(141 / 36, ""), srcURI);
			    }
			}
		}
	}
	
	/**
	 * Returns the current seek target mode
	 */
	public int getSeekTarget()
	{
		return cursor.getSeekTarget();
	}
	
	/**
	 * @see java.lang.Object#finalize()
	 */
	protected void finalize() throws Throwable
	{
		// Closes any reader still held when the player is collected. Close errors are ignored so
		// that super.finalize still runs.
		try
		{
			if (this.reader !=null)
				this.reader.close();
			this.reader = null;
		}
		catch(Exception ex)
		{
		}

		super.finalize();
	}
}
