/*
 * Splits MPEG transport streams that arrive as RTP payloads into one audio and one video track.
 * handleRTPPacket strips an optional RTP header. handleRTPPacketInner then walks the payload in
 * 188-byte TS packets: PID 0 carries the PAT, the PIDs it lists carry PMTs, and parsePMT chooses
 * the audio and video PIDs and creates their tracks. PES payloads on those PIDs go through
 * startAudioFrame, appendAudioData and flushAudio, or through startVideoPacket,
 * appendVideoFragment and flushVideo. Those methods share per-frame fields that each flush resets.
 * PAT and PMT sections longer than one TS packet are rebuilt in holder objects that check the
 * continuity counter, and startup supplies the PID, program and language preferences that parsePMT
 * consults.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggingThrottle;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class RTPDePacketizerMPEGTS extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
    public static final String MPEGTSTRACKNAME_VIDEO = "";
    public static final String MPEGTSTRACKNAME_AUDIO = "";
    
    public static final String MPEGTSTRACKNAME_TRANSPORT = "";
   
	/**
	 * TS packets have a fixed size; handleRTPPacketInner consumes the payload in steps of this
	 * length and every bounds check inside a packet is made against it.
	 */
	public static final int TS_PACKETLEN=188;
    /**
     * Length of an RTP header without CSRCs or extensions; handleRTPPacket looks for the sync byte
     * at this offset to detect an RTP-wrapped TS payload.
     */
    public static final int TS_RTPHEADER=12;
    public static final int TS_SYNCBYTE=0x47;
    public static final int TS_CONTINUITYOFFSET=3;

	/**
	 * splice_command_type values read from splice info sections; only SPLICEINSERT has a decoder
	 * in handleRTPPacketInner, and any other value takes the default branch, which also skips the
	 * descriptor loop.
	 */
	public static final int SPLICECOMMANDTYPE_SPLICENULL=						0x00;
	public static final int SPLICECOMMANDTYPE_SPLICESCHEDULE=					0x04;
	public static final int SPLICECOMMANDTYPE_SPLICEINSERT=					0x05;
	public static final int SPLICECOMMANDTYPE_TIMESIGNAL=						0x06;
	public static final int SPLICECOMMANDTYPE_BANDWIDTHRESERVATION=			0x07;
	public static final int SPLICECOMMANDTYPE_PRIVATECOMMAND=					0xff;
    
    /**
     * stream_type values as they appear in PMT elementary stream entries.
     */
    public static final int STREAMTYPE_VIDEO_H264=0x1b;
    public static final int STREAMTYPE_VIDEO_MPEG2=0x02;
    public static final int STREAMTYPE_VIDEO_MPEG4=0x10;	    
    
    /**
     * Rows of {stream_type, codec id} scanned by streamTypeToVideoCodec; a stream_type with no row
     * maps to -1, and parsePMT then does not treat the entry as video.
     */
    public static final int STREAMTYPES_VIDEO[][]={};

    public static final int STREAMTYPE_AUDIO_AAC_1=0x0f;
    public static final int STREAMTYPE_AUDIO_AAC_2=0x11;
    public static final int STREAMTYPE_AUDIO_MP3_1=0x03;
    public static final int STREAMTYPE_AUDIO_MP3_2=0x04;
    
    /**
     * Rows of {stream_type, codec id} scanned by streamTypeToAudioCodec; a stream_type with no row
     * maps to -1 and is not treated as audio.
     */
    public static final int STREAMTYPES_AUDIO[][]={};

    private RTPSequence rtpSequence=new RTPSequence();    
    private RTCPEventHandlerGeneric rtcpEventHandler=new RTCPEventHandlerGeneric();
    /**
     * -1 means no sync timecode; getAdjTimecode returns -1 while it is unset.
     */
    private long syncTimecode=-1;
    private long prevTimecode=-1;
    private boolean waitForFirstEnd=true;
    
    private int packetCount=0;
    /**
     * PID from the PAT entry whose program number is 0; packets on it are only logged in verbose
     * mode.
     */
    private int pmtPid=-1;
    /**
     * PIDs from PAT entries with nonzero program numbers; TS packets on these PIDs are parsed as
     * PMT sections. Being a set, repeated PATs add no duplicates.
     */
    private Set<Integer> programPids=new HashSet<Integer>();
    /**
     * PIDs of the elementary streams being demultiplexed, -1 until parsePMT selects one; until
     * then no PES data is consumed for that media type.
     */
    private int currentVideoPid=-1;
    private int currentAudioPid=-1;
    /**
     * Preferences copied from the stream in startup; -1 or null mean no preference, so parsePMT
     * falls back to language matching or to the first suitable entry.
     */
    private int streamVideoPid=-1;
    private int streamAudioPid=-1;
    private String streamAudioLanguage=null;
    private int streamProgramId=-1;
    private boolean verboseDump=false;
    private boolean seenFirstFlag=false;
    private RTPTrack audioTrack=null;
    private RTPTrack videoTrack=null;
    
    /**
     * previousPcr holds the video PTS of the last PES that opened a new packet, and currentPcr
     * holds the latest video PTS seen. Equal values at a new PES mean the same access unit
     * continues.
     */
    private long previousPcr=-1;
    private long currentPcr=-1;
    
    /**
     * Audio codec id chosen by parsePMT; 10 selects the ADTS/AAC parsing and 2 the MP3 parsing in
     * the append and flush paths.
     */
    private int audioCodec=-1;
    /**
     * Declared payload length of the open audio PES, -1 when none is open; bytesCollected counts
     * the bytes accepted toward it, and a frame is emitted only when the two are equal.
     */
    private int frameLength=-1;
    private int bytesCollected=0;
    /**
     * In fragment mode, audio output is held back while true; flushAudio clears it once an AAC
     * codec config exists, or at once for other codecs.
     */
    private boolean awaitingAudioConfig=true;
    /**
     * PES timestamp of the current audio frame in track timescale units; built with 33, the bit
     * width of PES timestamps.
     */
    private RolloverLong audioTimecode=new RolloverLong(33);
    private RTPPacket audioPacket=new RTPPacket();
    /**
     * ADTS header bytes (7, or 9 with CRC) still to be left out of fragment-mode payload; may span
     * several TS packets.
     */
    private int skipBytes=0;
    /**
     * Sample rate and channel indexes of the last ADTS header; a new AAC config is produced only
     * when they change, and -1 forces one for the first frame.
     */
    private int lastRateIndex=-1;
    private int lastChannelIndex=-1;
    /**
     * Set when a fresh AAC config was stored on the audio track; the next flushAudio writes it
     * ahead of the frames and clears the flag.
     */
    private boolean codecConfigPending=false;
    
    /**
     * Per-PES audio decision: 0 undecided, 1 when the PES holds more than one frame and is copied
     * into audioBuffer, -1 when it is a single frame passed on as fragments.
     */
    private int fragmentState=0;
    /**
     * True emits audio per PES, as fragments or via a split of a multi-frame buffer. False always
     * buffers the PES, splits it into frames in flushAudio, and carries partial frames into the
     * next PES.
     */
    private boolean audioFragmentMode=true;
    /**
     * True appends video bytes as they arrive. False stages the first two TS payloads of each new
     * access unit in videoBuffer to find where the new NAL data starts.
     */
    private boolean writeVideoDirectly=true; 

	/**
	 * Counts consecutive video PES merged into one packet because they carry the same PTS;
	 * maxRepeatCount bounds the run.
	 */
	private int repeatCount=0;
	private int maxRepeatCount=30;
	private boolean hasPendingVideo=false;
	
	/**
	 * 1024-byte staging area used when writeVideoDirectly is false. The next fields hold its
	 * length, the number of payloads staged, and the PTS and DTS of the PES that opened it.
	 */
	private byte[] videoBuffer=null;
	private int videoBufferLength=0;
	private int startCodeCount=0;
	private long videoBufferTimecode=0;
	private long videoBufferTimeoffset=0;
	private int videoBufferOffset=0;
    
    /**
     * Copy of the current audio PES payload, allocated with room at the front for audioLeftover,
     * the unparsed tail of the previous PES in non-fragment mode.
     */
    private byte[] audioBuffer=null;
    private byte[] audioLeftover=null;
    /**
     * Largest audio frame seen so far; flushAudio keeps a trailing remainder as leftover only if
     * it is at most three times this size.
     */
    private int maxFrameSize=-1;

    private boolean loggedTsHeader=false;
    /**
     * Next expected continuity counter for the stream, -1 before the first packet of a frame; the
     * Ok flag turns false on a gap and is reset at each flush.
     */
    private int audioContinuity=-1;
    private boolean audioContinuityOk=true;
    private int videoContinuity=-1;
    private boolean videoContinuityOk=true;
    /**
     * When true, flushVideo discards a video packet that saw a continuity gap;
     * logContinuityWarnings controls whether such drops and size mismatches are logged.
     */
    private boolean checkVideoContinuity=false;
    private boolean logContinuityWarnings=false;

    /**
     * Video codec id from parsePMT; in flushVideo, 7 takes the Annex B rewrite and SPS/PPS config
     * path, while 10 and 11 use the MPEG-4 and MPEG-2 helpers.
     */
    private int videoStreamType=-1;
    /**
     * Declared PES payload length of the current video packet, increased by extendVideoPayload for
     * merged PES. When it is positive, accumulatedPayloadSize must match it for the packet to be
     * written.
     */
    private int expectedPayloadSize=-1;
    private int accumulatedPayloadSize=0;
    private boolean awaitingVideoConfig=true;
    /**
     * 33-bit timestamp holders; startVideoPacket stores the PES PTS in videoDts and the DTS in
     * videoPts, and the has flags tell whether each was present.
     */
    private RolloverLong videoTimestamp=new RolloverLong(33);
    private RolloverLong videoDts=new RolloverLong(33);
    private boolean hasVideoDts=false;
    private RolloverLong videoPts=new RolloverLong(33);
    private boolean hasVideoPts=false;
    /**
     * Reused for every video packet; it is cleared by startVideoPacket and flushVideo, so anything
     * kept past a flush must be cloned.
     */
    private RTPPacket videoPacket=new RTPPacket();
    private int videoFragmentTotal=0;
    
    class PendingFragment
    {
    	public byte[] bytes=null;
    	public int offset=0;
    	public int len=0;
    	public int extraLength=0;
    	
    	public void clear()
    	{
    		bytes=null;
    		offset=0;
    		len=0;
    		extraLength=0;
    	}
    }
    
    private PendingFragment pendingVideoFragment=new PendingFragment();
    private PacketFragment pendingFragment=null;
    private int pendingChunkCount=0;
    private boolean pendingChunkFlag=false;
    private Set<Integer> reportedPids=new HashSet<Integer>();
    private Set<Integer> reportedProgramPids=new HashSet<Integer>();
    private List<TempChunk> tempChunks=new ArrayList<TempChunk>();
    private int tempChunkBytes=0;
    
    private ITranscode transcoder=null;
    private int lastIndex=-1;
    private int packetOffset=-1;
    private byte packetBuffer[]=null;
    private int packetBufferOffset=0;
    private long lastTimecode=-1;
    private long lastTimeoffset=-1;
    private boolean reorderH264Frames=false;
    
    /**
     * With reorderH264Frames, the previous H.264 packet is held back here for one step.
     * lastReorderedTimecode is the largest timecode written from it and anchors the midpoint
     * adjustment.
     */
    private RTPPacket pendingH264Packet=null;
    private long lastReorderedTimecode=-1;
    
   	/**
   	 * When true, a PMT entry with stream_type 0x86 becomes the splice info PID.
   	 */
   	private boolean scte35Enabled=false;
    
    private RolloverLong pcrRollover=new RolloverLong(33);

    /**
     * Static and so shared by every instance; the value is added to each PTS and DTS decoded
     * afterwards.
     */
    public static void setDebugTSOffset(long tsOffset)
    {
		System.out.println(Base64.insert("", -54 - -38)+tsOffset);
    	debugTSOffset=tsOffset;
    }
    
	@Override
	public void init(RTPContext context, RTPDePacketizerItem item)
	{
		// Base initialisation runs before the packet setup and property reads below.
		super.init(context,item);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(53 * 43, ""));
		// Packet types 8 and 9 mark audio and video. The codecs set here are defaults that
		// parsePMT overwrites when it selects a stream.
		audioPacket.setType(8);
		audioPacket.setCodec(10);
		audioPacket.setFrameType(15);
		audioPacket.setDebugLog(debugLog);
		videoPacket.setType(9);
		videoPacket.setCodec(7);
		videoPacket.setDebugLog(debugLog);
		
		// Each setting is read under two keys; the second read takes the first result as its
		// default, so the second key wins when both are present.
		audioFragmentMode=properties.getPropertyBoolean(Base64.insert("", 63 * 13), audioFragmentMode);
		audioFragmentMode=properties.getPropertyBoolean(Base64.insert("", 14 - 4),audioFragmentMode);

		writeVideoDirectly=properties.getPropertyBoolean(FileChunk.getChars(155 / 49, ""), writeVideoDirectly);
		writeVideoDirectly=properties.getPropertyBoolean(Base64.insert("", 6 + 106),writeVideoDirectly);

		reorderH264Frames=properties.getPropertyBoolean(FileChunk.getChars(123 - 77, ""), reorderH264Frames);
		reorderH264Frames=properties.getPropertyBoolean(FileChunk.getChars(435 / 112, ""),reorderH264Frames);
		scte35Enabled=properties.getPropertyBoolean(FileChunk.getChars(118 / 31, ""), scte35Enabled);
		
		checkVideoContinuity=properties.getPropertyBoolean(Base64.insert("", 468 / 89), checkVideoContinuity);
		logContinuityWarnings=properties.getPropertyBoolean(FileChunk.getChars(-31 - 16, ""), logContinuityWarnings);
		
		// Limits how many repeated-PTS video PES may be merged into one packet.
		maxRepeatCount=properties.getPropertyInt(Base64.insert("", 54 - -57),maxRepeatCount);
		
		// Only settings that differ from their defaults are logged.
		if (!audioFragmentMode)
			WMSLoggerFactory.getLogger(null).info(FileChunk.getChars(311 / 73, "")+audioFragmentMode);
		
		if (!writeVideoDirectly)
			WMSLoggerFactory.getLogger(null).info(Base64.insert("", 569 / 113)+writeVideoDirectly);
		
		if (reorderH264Frames)
			WMSLoggerFactory.getLogger(null).info(FileChunk.getChars(-12 - 48, "")+reorderH264Frames);
		
		if (checkVideoContinuity)
			WMSLoggerFactory.getLogger(null).info(FileChunk.getChars(44 - 10, ""));

		if (logContinuityWarnings)
			WMSLoggerFactory.getLogger(null).info(FileChunk.getChars(-56 - -60, ""));
	}
	

	/**
	 * Linear search of STREAMTYPES_AUDIO by first column, which parsePMT fills with a PMT
	 * stream_type despite the parameter name; returns the second column or -1 if no row matches.
	 */
	protected int streamTypeToAudioCodec(int pid)
	{
		for(int i=0;i<STREAMTYPES_AUDIO.length;i++)
		{
			if (pid==STREAMTYPES_AUDIO[i][0])
				return STREAMTYPES_AUDIO[i][1];
		}
		return -1;
	}

	
	/**
	 * Same search over STREAMTYPES_VIDEO; -1 when the stream_type has no row.
	 */
	protected int streamTypeToVideoCodec(int pid)
	{
		for(int i=0;i<STREAMTYPES_VIDEO.length;i++)
		{
			if (pid==STREAMTYPES_VIDEO[i][0])
				return STREAMTYPES_VIDEO[i][1];
		}
		return -1;
	}
	
	/**
	 * Accepts a track whose sample type begins, ignoring case, with either of two prefixes; a null
	 * sample type is refused.
	 */
	public boolean canHandle(RTPTrack track)
	{
		String sampleType=track.getSampleType();
		if (sampleType!=null)
		{
			if ((sampleType.toLowerCase().startsWith(Base64.insert("", 61 * 63))) ||
				(sampleType.toLowerCase().startsWith(Base64.insert("", 63 * 29))))
				return true;
		}
		
		return false;
	}

	/**
	 * Once the RTCP handler reports time sync ready for this track, the sync timecode is converted
	 * to the track timescale; otherwise -1.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		if (syncTimecode != -1 && rtcpHandler.isTimeSyncReady(track, syncTimecode))
		{
			return rtcpHandler.convertTimeSyncTimecode(syncTimecode, track.getTimescale());
		}
		return -1;
	}


	/**
	 * RTCP packets are not processed here.
	 */
	public void handleRTCPPacket(SocketAddress address, RTPTrack track,byte[] buf, int offset, int len)
	{
	}		
	
	public void shutdown(RTPTrack track)
	{
	}
	
	/**
	 * Registers the RTCP event handler with this object as its timecode provider, then copies the
	 * stream's MPEG-TS PID, program and language preferences into the fields parsePMT consults.
	 */
	public void startup(RTPTrack track)
	{
		waitForFirstEnd=track.isWaitForFirstEnd();
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		this.setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
		RTPStream rtpStream=track.getRTPStream();
		streamAudioPid=rtpStream.getMPEGTSAudioPID();
		streamVideoPid=rtpStream.getMPEGTSVideoPID();
		streamProgramId=rtpStream.getMPEGTSProgramID();
		streamAudioLanguage=rtpStream.getMPEGTSAudioLanguage();
	}
	
	/**
	 * Reads a PAT program loop of 4-byte entries: a 16-bit program number, then a 13-bit PID. For
	 * example, bytes 00 01 E1 00 give program 1 with PID 0x100, which is added to programPids.
	 */
	public void parsePAT(RTPTrack track, byte data[], int offset, int len)
	{
		try
		{
			int bytesRead=0;
			// Integer division, so a trailing remainder of fewer than four bytes is ignored.
			int programCount=len/4;
			for(int i=0;i<programCount;i++)
			{
				int programNumber=BufferUtils.byteArrayToInt(data,offset + bytesRead,2);bytesRead+=2;
				// The mask drops the three reserved bits above the 13-bit PID.
				int programPid=BufferUtils.byteArrayToInt(data,offset + bytesRead,2)&0x1fff;bytesRead+=2;
				if (programNumber==0)
				{
					pmtPid=programPid;
				}
				else
				{
					programPids.add(new Integer(programPid));
				}
				if (verboseDump)
				{
					System.out.println(FileChunk.getChars(525 / 95, "") + programNumber);
					System.out.println(FileChunk.getChars(118 + 105, "") + Integer.toHexString(programPid));
				}
			}
		}
		catch (Exception e)
		{
			// Any exception ends the loop; entries already read stay recorded.
			WMSLoggerFactory.getLogger(null).error(Base64.insert("", 39 * 41)+e.toString());
		}
	}

	/**
	 * Result of splice_time: the 33-bit PTS when the time_specified bit was set, 0 otherwise, plus
	 * the bytes consumed, 5 or 1.
	 */
	class SpliceTime
	{
		boolean ptsTimeFlag=false;
		long ptsTime=0;
		int length=0;
		
		@Override
		public String toString()
		{
			return FileChunk.getChars(27 * 35, "")+ptsTime;
		}
	}
	
	/**
	 * Result of splice_descriptor: tag, length byte, 4-byte identifier, the bytes after the
	 * identifier, and the total bytes consumed.
	 */
	class SpliceDescriptor
	{
		int tag=0;
		int descriptorLength=0;
		long identifier=0;
		byte[] data=null;
		int length=0;
		
		@Override
		public String toString()
		{
			return FileChunk.getChars(-113 + 117, "")+tag+FileChunk.getChars(7 * 47, "")+descriptorLength+Base64.insert("", 94 + 28)+identifier+Base64.insert("", 7 * 61)+(data==null?FileChunk.getChars(33 * 27, ""):DebugUtils.formatBytesShort(data));
		}
	}
	
	class H222Descriptor
	{
		public int descriptorTag;
		public int descriptorLen;
		public int systemId;
		public int pid;
		public byte[] data;
		public int totalLen;
		
		@Override
		public String toString()
		{
			return FileChunk.getChars(114 - 104, "")+descriptorTag+FileChunk.getChars(33 * 19, "")
					+descriptorLen+FileChunk.getChars(43 * 33, "")+systemId
					+Base64.insert("", -4 - -60)+Integer.toHexString(pid)
					+Base64.insert("", 53 + 84)+(data==null?Base64.insert("", 54 - 47)
					:""+data.length+FileChunk.getChars(1238 / 225, "")+DebugUtils.formatBytesShort(data));
		}
	}
	
	/**
	 * Partially received PAT program loop: a buffer sized to the loop, the bytes filled so far,
	 * and the continuity counter expected on the next packet.
	 */
	class PATHolder
	{
		private byte data[]=null;
		private int filled=0;
		private int continuity=-1;
	}

	private PATHolder patHolder=null;

	/**
	 * Like PATHolder, but also keeps the program number and program_info_length that parsePMT
	 * needs once the section is complete.
	 */
	class PMTHolder
	{
		private byte data[]=null;
		private int filled=0;
		private int continuity=-1;
		private int programNumber=0;
		private int programInfoLength=0;
	}
	
	class TempChunk
	{
		public byte[] bytes=null;
		public int offset=0;
		public int len=0;
		
		public TempChunk(byte[] bytes, int offset, int len)
		{
			this.bytes=bytes;
			this.offset=offset;
			this.len=len;
		}
	}

	private byte pendingBuffer[]=null;
	private int lastPid=-1;

	private int spliceCount=0;
	/**
	 * PID of the splice info stream, -1 until a PMT entry of type 0x86 is seen with scte35Enabled.
	 */
	private int spliceInfoPid=-1;
	
	/**
	 * Throttles warnings that could otherwise repeat for every TS packet.
	 */
	private WMSLoggingThrottle logThrottle=new WMSLoggingThrottle();
	private MP3HeaderData mp3Header=null;
	private byte[] mp3HeaderBytes=null;
	/**
	 * Reassembly state per PMT PID; an entry is removed when its section completes, breaks, or a
	 * new section starts.
	 */
	private Map<Integer, PMTHolder> pmtHolders=new HashMap<Integer, PMTHolder>();		

	
	/**
	 * Reads the elementary stream loop of a PMT. The pcrBase argument carries program_info_length,
	 * so reading starts past the program descriptors. Both callers pass the program number as pid.
	 * Each entry has a stream type, a 13-bit PID, a 10-bit ES info length and descriptors, and an
	 * entry in the selected program may become the audio or video stream.
	 */
	public void parsePMT(RTPTrack track,int pid, byte data[], int offset, int len, int pcrBase)
	{
		try
		{
			// skip the program descriptors
			int bytesRead=0+pcrBase;
			// First audio and video PIDs picked in this section without a configured preference,
			// so later entries of the same type are not auto-picked.
			int firstPidAudio=-1;
			int firstPidVideo=-1;
			do{
				// Stops when a whole 5-byte entry header no longer fits, such as a trailing
				// partial entry.
				if (bytesRead + 5 > len)
					break;
				int streamType=data[offset + bytesRead]&0xff;bytesRead+=1;
				int elementaryPid=BufferUtils.byteArrayToInt(data,offset + bytesRead,2)&0x1fff;bytesRead+=2;
				int esInfoLength=BufferUtils.byteArrayToInt(data,offset + bytesRead,2)&0x3ff;bytesRead+=2;
				// An entry whose descriptors would run past the data ends the loop.
				if (bytesRead + esInfoLength > len)
					break;

				Set<String> audioLanguages = new HashSet<String>();
				String languageListLog = "";
				if (esInfoLength>0)
				{
					int pos = 0;
					// Walks descriptors as tag/length pairs; pos is relative to the start of this
					// entry's descriptor bytes.
					while (pos + 2 <= esInfoLength)
					{
						int tag = data[offset + bytesRead + pos] & 0xff; pos += 1;
						int elLen = data[offset + bytesRead + pos] & 0xff; pos += 1;
						// ISO 639 language descriptor
						if ((tag == 0xa) && (elLen >= 3) && (pos + 3 <= esInfoLength))
						{
							String language = null;
							try
							{
								// Only the first three bytes of the language descriptor, the
								// language code, are read; the audio type byte is ignored.
								language = new String(data, offset + bytesRead + pos, 3);
							}
							catch (Exception e) {}
							
							if (language != null)
							{
								// Lowercased so matching against streamAudioLanguage, which is
								// lowercased at comparison, ignores case.
								language = language.toLowerCase();
								
								audioLanguages.add(language);
								if (languageListLog.length() > 0)
									languageListLog += ""; 
								languageListLog += language;
							}
						}
						pos += elLen;
						if (pos >= esInfoLength)
							break;
					}
					// Skips the descriptor block in one step, whether or not the walk above
					// stopped early.
					bytesRead += esInfoLength;
				}
				
				if (languageListLog.length() <= 0)
					languageListLog = FileChunk.getChars(-56 - 48, "");
				
				boolean isSet;
				
				if (debugLog)
					WMSLoggerFactory.getLogger(null).info(Base64.insert("", 309 / 67)+ Integer.toHexString(elementaryPid)+FileChunk.getChars(60 + 80, "") + Integer.toHexString(streamType)+Base64.insert("", 5 * 47)+ languageListLog);
				
				// With no configured program every program is accepted; otherwise the program
				// number must equal streamProgramId.
				isSet=(streamProgramId<0 || streamProgramId==pid);
				
				Integer pidKey=new Integer(pid);
				Integer elementaryPidKey=new Integer(elementaryPid);
				
				// Each program is reported once per instance.
				if (!reportedProgramPids.contains(pidKey))
				{
					WMSLoggerFactory.getLogger(null).info(FileChunk.getChars(862 / 147, "")+ (isSet?FileChunk.getChars(327 / 59, ""):Base64.insert("", 122 + 99)) + Base64.insert("", 114 + 66) + Integer.toHexString(pid) + Base64.insert("", 3 * 37) + ((streamProgramId>=0) ? Base64.insert("", 88 + 4)+Integer.toHexString(streamProgramId) : FileChunk.getChars(-60 - 26, ""))+"");
					reportedProgramPids.add(pidKey);
				}
				
				if (isSet)
				{
					// The audio table is checked first, so a stream_type present in both tables is
					// handled as audio.
					int audioCodec = streamTypeToAudioCodec(streamType);
					int videoCodec = streamTypeToVideoCodec(streamType);
					if (audioCodec >= 0)
					{
						boolean selectAudio = false;
						
						// Priority: a configured PID selects only that entry; otherwise a
						// configured language selects each entry carrying it; otherwise only the
						// first audio entry of this section is selected.
						if (streamAudioPid >= 0)
						{
							if (streamAudioPid == elementaryPid)
								selectAudio = true;
						}
						else if (streamAudioLanguage != null)
						{
							if (audioLanguages.contains(streamAudioLanguage.toLowerCase()))
								selectAudio = true;
						}
						else if (firstPidAudio < 0)
						{
							selectAudio = true;
							firstPidAudio = elementaryPid;
						}
						

						if (selectAudio)
						{
							// A switch happens only when a program is configured and another PID
							// was already chosen. The audio track and codec created for the first
							// PID stay as they are.
							if (streamProgramId>=0 && currentAudioPid>=0 && currentAudioPid!=elementaryPid)
							{
								WMSLoggerFactory.getLogger(null).info(FileChunk.getChars(102 + 45, "")+ Integer.toHexString(pid)+Base64.insert("", 7 + 11)+ Integer.toHexString(elementaryPid)+Base64.insert("", 109 + 3) + ((streamAudioPid>=0) ?FileChunk.getChars(22 - -29, "")+ Integer.toHexString(streamAudioPid) : streamAudioLanguage!=null ?FileChunk.getChars(-43 - -64, "") + streamAudioLanguage : FileChunk.getChars(3 * 53, ""))+FileChunk.getChars(622 / 106, "")+ FLVUtils.audioCodecToString(audioCodec)+""+ streamType+FileChunk.getChars(-2 - -55, "")+ languageListLog);
								track.getStream().setMPEGTSAudioPID(currentAudioPid);
								currentAudioPid=elementaryPid;
							}
							else if (currentAudioPid==-1)
							{
								// First audio selection: the codec is recorded and an audio track
								// is created on the stream. Track info is copied from the stream's
								// track with the given name, and that track's codec config is
								// extracted.
								reportedPids.add(elementaryPidKey);
								WMSLoggerFactory.getLogger(null).info(Base64.insert("", -32 - -59)+ Integer.toHexString(pid) + Base64.insert("", 1423 / 206) + Integer.toHexString(elementaryPid)+Base64.insert("", 1480 / 215) + ((streamAudioPid>=0)?FileChunk.getChars(785 / 169, "")+ Integer.toHexString(streamAudioPid):streamAudioLanguage!=null?Base64.insert("", 63 * 9) + streamAudioLanguage:FileChunk.getChars(57 * 57, ""))+FileChunk.getChars(273 / 65, "")+ FLVUtils.audioCodecToString(audioCodec)+""+ streamType+Base64.insert("", 17 * 63)+languageListLog);
								
								this.audioCodec=audioCodec;
								track.getStream().setMPEGTSAudioPID(currentAudioPid);
								currentAudioPid=elementaryPid;
								
								audioTrack=new RTPTrack(Base64.insert("", 31 * 57));
								track.getStream().addTrackInternal(audioTrack);
								audioTrack.setStream(track.getStream());
								audioTrack.setTrackType(8);
								
								setAudioCodecId(track, this.audioCodec);
								this.audioPacket.setCodec(this.audioCodec);
								
								RTPTrack bestTrack=track.getStream().getTrack(Base64.insert("", -57 - 37));
								if (bestTrack!=null)
								{
									for(String key:bestTrack.getTrackInfoKeys())
									{
										String trackInfo=bestTrack.getTrackInfo(key);
										audioTrack.addTrackInfo(key, trackInfo);
									}
									audioTrack.extractCodecConfigFromTrackInfo();
								}
							}
						}
						
						// Every elementary PID is logged once, selected or not.
						if (!reportedPids.contains(elementaryPidKey))
						{
							WMSLoggerFactory.getLogger(null).info(Base64.insert("", -31 - 33)+ Integer.toHexString(pid)+Base64.insert("", 133 / 40) + Integer.toHexString(elementaryPid)+FileChunk.getChars(655 / 198, "") + ((streamAudioPid>=0)?FileChunk.getChars(43 * 45, "")+ Integer.toHexString(streamAudioPid):streamAudioLanguage!=null?Base64.insert("", -10 - 55) + streamAudioLanguage:FileChunk.getChars(-28 - 22, ""))+FileChunk.getChars(11 * 21, "")+ FLVUtils.audioCodecToString(audioCodec)+""+ streamType+Base64.insert("", -29 - -44)+languageListLog);
							reportedPids.add(elementaryPidKey);
						}
					}
					else
					{
						if (videoCodec >= 0)
						{
							boolean selectVideo = false;
							
							// Video priority: a configured PID selects only that entry, otherwise
							// the first video entry of this section.
							if (streamVideoPid >= 0)
							{
								if (streamVideoPid == elementaryPid)
									selectVideo=true;
							}
							else if (firstPidVideo < 0)
							{
								selectVideo = true;
								firstPidVideo = elementaryPid;
							}
							
							if (selectVideo)
							{
								// As for audio, a different PID replaces the current one only when
								// a program is configured; the video track stays as created.
								if (streamProgramId>=0 && currentVideoPid>=0 && currentVideoPid!=elementaryPid)
								{
									WMSLoggerFactory.getLogger(null).info(FileChunk.getChars(35 * 15, "") + Integer.toHexString(pid) + FileChunk.getChars(762 / 140, "") + Integer.toHexString(elementaryPid) + Base64.insert("", 5 * 21) + ((streamVideoPid>=0)?Base64.insert("", 1221 / 195)+Integer.toHexString(streamVideoPid):FileChunk.getChars(-27 - 28, "")) + FileChunk.getChars(667 / 112, "") + FLVUtils.videoCodecToString(videoCodec) + "" + streamType);
									track.getStream().setMPEGTSVideoPID(currentVideoPid);
									currentVideoPid=elementaryPid;
								}
								else if (currentVideoPid==-1)
								{
									// First video selection: the codec id is recorded and a video
									// track is created. Track info and codec config are taken from
									// the named track, as for audio.
									WMSLoggerFactory.getLogger(null).info(Base64.insert("", 109 + 25) + Integer.toHexString(pid) + FileChunk.getChars(37 + 107, "") + Integer.toHexString(elementaryPid) + FileChunk.getChars(29 + 62, "") + ((streamVideoPid>=0)?Base64.insert("", 1235 / 183)+Integer.toHexString(streamVideoPid):FileChunk.getChars(29 * 9, "")) + FileChunk.getChars(49 * 61, "") + FLVUtils.videoCodecToString(videoCodec) + ""+streamType);
									
									reportedPids.add(elementaryPidKey);
									videoStreamType=videoCodec;
									track.getStream().setMPEGTSVideoPID(currentVideoPid);
									currentVideoPid=elementaryPid;
									videoTrack=new RTPTrack(Base64.insert("", -3 - 53));
									track.getStream().addTrackInternal(videoTrack);
									videoTrack.setStream(track.getStream());
									videoTrack.setTrackType(9);
									
									setVideoCodecId(track, videoStreamType);
									
									this.videoPacket.setCodec(videoStreamType);
									
									RTPTrack bestTrack=track.getStream().getTrack(FileChunk.getChars(29 * 13, ""));
									if (bestTrack!=null)
									{
										for(String key:bestTrack.getTrackInfoKeys())
										{
											String trackInfo=bestTrack.getTrackInfo(key);
											videoTrack.addTrackInfo(key, trackInfo);
										}
										videoTrack.extractCodecConfigFromTrackInfo();
									}
								}
							}
							
							if (!reportedPids.contains(elementaryPidKey))
							{
								WMSLoggerFactory.getLogger(null).info(Base64.insert("", -64 - -34) + Integer.toHexString(pid) + Base64.insert("", -50 - 30) + Integer.toHexString(elementaryPid) + Base64.insert("", 39 * 7) + ((streamVideoPid>=0)?FileChunk.getChars(11 + 110, "")+Integer.toHexString(streamVideoPid):FileChunk.getChars(53 * 57, "")) + FileChunk.getChars(3 * 29, "") + FLVUtils.videoCodecToString(videoCodec) + ""+streamType);
								reportedPids.add(elementaryPidKey);
							}
						}
						else if (scte35Enabled && (streamType == 0x86))
						{
							// Splice info entries are logged once, and only the first such PID is
							// kept.
							if (!reportedPids.contains(elementaryPidKey))
							{
								WMSLoggerFactory.getLogger(null).info(Base64.insert("", 39 - -64) + Integer.toHexString(pid) + FileChunk.getChars(91 + 105, "") + Integer.toHexString(elementaryPid) + FileChunk.getChars(368 / 69, "") + streamType);
								reportedPids.add(elementaryPidKey);
							}
							if (spliceInfoPid == -1)
								spliceInfoPid = elementaryPid;
						}
						else if (!reportedPids.contains(elementaryPidKey))
						{
							// Entries that are neither audio, video nor splice info are only
							// logged once.
							WMSLoggerFactory.getLogger(null).info(FileChunk.getChars(83 + 119, "") + Integer.toHexString(pid) + Base64.insert("", -6 - -2) + Integer.toHexString(elementaryPid) + Base64.insert("", 266 / 83) + streamType);
							reportedPids.add(elementaryPidKey);
						}
					}
				}
			}while(bytesRead<len);
			
		}
		catch (Exception e)
		{
			// Any exception ends the loop; selections already made stay in effect.
			WMSLoggerFactory.getLogger(null).error(Base64.insert("", 9 * 51)+e.toString());
		}
	}
	
	public static long debugTSOffset=0L;
	
	/**
	 * Strips an RTP header when one precedes the TS data: the first byte is not 0x47, the payload
	 * is at least 200 bytes, and 0x47 appears 12 bytes in. For example, a 1328-byte payload
	 * starting with 0x80 with 0x47 at byte 12 is treated as RTP-wrapped; a payload that starts
	 * with 0x47 passes through unchanged.
	 */
	public void handleRTPPacket(SocketAddress address, RTPTrack track,byte[] buf, int offset, int len)
	{
		// strip an RTP header in front of the TS packets
		if (buf[offset] != TS_SYNCBYTE && len >= 200 && buf[offset + TS_RTPHEADER] == TS_SYNCBYTE)
		{
			// Padding is trimmed first, then the header is skipped by the length returned, which
			// counts any extensions.
			len = removeRTPPadding(buf, offset, len);
			int rtpHeaderLen = skipRTPExtensions(buf, offset, len, TS_RTPHEADER);
			len -= rtpHeaderLen;
			offset += rtpHeaderLen;
			// The detection is logged only once per instance.
			if (!loggedTsHeader)
			{
				WMSLoggerFactory.getLogger(null).info(FileChunk.getChars(227 / 34, ""));
				loggedTsHeader = true;
			}
		}
		
		handleRTPPacketInner(address,track,buf, offset, len);
	}
	
	/**
	 * If the time_specified bit (0x80) is set, the PTS is the low bit of the first byte followed
	 * by four bytes, 33 bits in all. For example, 81 00 00 00 10 gives 4294967312 and consumes 5
	 * bytes; otherwise one byte is consumed.
	 */
	protected SpliceTime splice_time(byte[] buf,int offset)
	{
		SpliceTime spliceTime=new SpliceTime();
		
		int index=0;
		
		if ((buf[offset+index]&0x80)==0x80)
		{
			spliceTime.ptsTime=(buf[offset+index]&0x01);
			index++;
			spliceTime.ptsTime=spliceTime.ptsTime<<8;spliceTime.ptsTime+=buf[offset+index]&0xff;
			index++;
			spliceTime.ptsTime=spliceTime.ptsTime<<8;spliceTime.ptsTime+=buf[offset+index]&0xff;
			index++;
			spliceTime.ptsTime=spliceTime.ptsTime<<8;spliceTime.ptsTime+=buf[offset+index]&0xff;
			index++;
			spliceTime.ptsTime=spliceTime.ptsTime<<8;spliceTime.ptsTime+=buf[offset+index]&0xff;
			index++;
		}
		else
		{
			index++;
		}

		spliceTime.length=index;
		
		return spliceTime;
	}
	
	/**
	 * Reads tag, length and a 4-byte identifier, then descriptorLength-4 data bytes. For example,
	 * a length byte of 8 yields 4 data bytes and 10 bytes consumed. A length of 4 or less still
	 * consumes the 6 header bytes.
	 */
	protected SpliceDescriptor splice_descriptor(byte[] buf,int offset)
	{
		SpliceDescriptor spliceDescriptor=new SpliceDescriptor();
		
		int index=0;
		
		spliceDescriptor.tag=buf[offset+index]&0xff;
		index++;
		spliceDescriptor.descriptorLength=buf[offset+index]&0xff;
		index++;
		spliceDescriptor.identifier=buf[offset+index]&0xff;
		index++;
		spliceDescriptor.identifier=spliceDescriptor.identifier<<8;spliceDescriptor.identifier+=buf[offset+index]&0xff;
		index++;
		spliceDescriptor.identifier=spliceDescriptor.identifier<<8;spliceDescriptor.identifier+=buf[offset+index]&0xff;
		index++;
		spliceDescriptor.identifier=spliceDescriptor.identifier<<8;spliceDescriptor.identifier+=buf[offset+index]&0xff;
		index++;
		
		if (spliceDescriptor.descriptorLength > 4)
		{
			spliceDescriptor.data=new byte[spliceDescriptor.descriptorLength-4];
			try
			{
				// A copy that runs past the buffer is swallowed, leaving data zero-filled while
				// length still advances.
				System.arraycopy(buf, offset + index, spliceDescriptor.data, 0, spliceDescriptor.descriptorLength-4);
			}
			catch (Exception e) {}
			index += spliceDescriptor.descriptorLength-4;
		}

		spliceDescriptor.length=index;
		
		return spliceDescriptor;
	}
	
	/**
	 * Checks that the pointer field, the bytes it skips and headerLen section header bytes all lie
	 * within the 188-byte packet. packetPos is the absolute packet start. For example, bytesRead
	 * 4, pointer 0 and headerLen 8 gives 13, which fits. Callers pass 8 for PAT, 12 for PMT and 14
	 * for splice info sections.
	 */
	private static boolean sectionHeaderFits(byte[] buf, int packetPos, int bytesRead, int headerLen)
	{
		if (bytesRead >= TS_PACKETLEN)
			return false;
		int pointerField=buf[packetPos + bytesRead]&0xff;
		return bytesRead + 1 + pointerField + headerLen <= TS_PACKETLEN;
	}
	
	/**
	 * Processes each complete TS packet in turn: header, adaptation field, then payload dispatched
	 * by PID to PAT, PMT, splice info or PES handling. bytesRead is the cursor inside the current
	 * packet, and all PAT/PMT/audio/video state lives in fields, so frames and sections span
	 * calls.
	 */
	protected void handleRTPPacketInner(SocketAddress address, RTPTrack track,byte[] buf, int offset, int len)
	{
		int packetStart=0;
		// Only whole packets are processed; a short remainder falls through to the warning after
		// the loop.
		while(packetStart+TS_PACKETLEN<=len)
		{
			int bytesRead=0;
			
			packetOffset=packetStart+bytesRead;
			packetBuffer=buf;
			packetBufferOffset=offset;
			
			// A wrong sync byte is logged under throttling and the packet is skipped; the next one
			// is still assumed 188 bytes later, with no resync search.
			byte syncByte=buf[offset + packetStart + bytesRead]; bytesRead++;
			if (syncByte != TS_SYNCBYTE)
			{
				if (logThrottle.doLog())
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.insert("", 35 * 17) + Integer.toHexString(0xff & syncByte));
				}
			}
			else
			{
				boolean transportErrorIndicator=((buf[offset + packetStart + bytesRead]& 0x80 ) == 0x80);
				boolean payloadUnitStart=((buf[offset + packetStart + bytesRead]& 0x40 ) == 0x40);
				boolean transportPriority=((buf[offset + packetStart + bytesRead]& 0x20)==0x20);
				// The PID is 13 bits: the low 5 bits of this byte and all of the next. For
				// example, 0x41 0x00 gives pidHi 1 and pid 0x100, with the 0x40 bit marking
				// payload unit start.
				int pidHi=buf[offset + packetStart + bytesRead]&0x1f;bytesRead++;
				int pid=(pidHi << 8)+(buf[offset + packetStart + bytesRead]&0xff);
				Integer pidKey=new Integer(pid);
				
				bytesRead++;
				
				// The fourth header byte holds scrambling control, adaptation_field_control and
				// the 4-bit continuity counter.
				int transportScramblingControl=(buf[offset + packetStart + bytesRead] >> 6) & 0x3;
				int adaptationFieldControl=(buf[offset + packetStart + bytesRead] >> 4) & 0x3;
				int continuityCounter=buf[offset + packetStart + bytesRead]&0x0f;bytesRead++;
				
				if (verboseDump)
				{
					System.out.println(Base64.insert("", 49 + 89)+ Integer.toHexString(pid));
					System.out.println(FileChunk.getChars(5 * 63, "")+ Integer.toHexString(syncByte));
					System.out.println(FileChunk.getChars(-58 - 4, "")+ transportErrorIndicator);
					System.out.println(FileChunk.getChars(-29 - 57, "")+ payloadUnitStart);
					System.out.println(FileChunk.getChars(23 * 25, "")+ transportPriority);
					System.out.println(Base64.insert("", 13 * 43)+ transportScramblingControl);
					System.out.println(Base64.insert("", 490 / 100)+ adaptationFieldControl);
					System.out.println(Base64.insert("", 872 / 194)+ continuityCounter);
				}
				
				// adaptation_field_control 0 is reserved: it is logged, and neither an adaptation
				// field nor a payload is read.
				if (adaptationFieldControl == 0 && logThrottle.doLog())
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.insert("", 613 / 136));
				}
				
				boolean adaptationFieldOk=true;
				if ((adaptationFieldControl&0x2)==0x2)
				{
					int length = buf[offset + packetStart + bytesRead]&0xff;bytesRead++;
					// An adaptation field that claims to run past the packet end marks the packet
					// bad, and its payload is then ignored.
					if (bytesRead+length > TS_PACKETLEN)
					{
						adaptationFieldOk=false;
					}
					else if (length>0)
					{
						// adaptionStart is just after the length byte; length counts from the
						// flags byte to the end of the field.
						int adaptionStart=bytesRead;
						if (verboseDump)
						{
							System.out.println(Base64.insert("", 80 - 1) + length + Base64.insert("", 57 * 47) + DebugUtils.formatBytes(buf, offset + packetStart + bytesRead, length));
						}
						
						int flags = buf[offset + packetStart + bytesRead]&0xff;
						boolean discontinuityFlag=((buf[offset + packetStart + bytesRead] & 0x80)==0x80);
						boolean randomAccessIndicator=((buf[offset + packetStart + bytesRead] & 0x40)==0x40);
						boolean elementaryStreamPriorityIndicator=((buf[offset + packetStart + bytesRead] & 0x20)==0x20);
						boolean hasPCR=((buf[offset + packetStart + bytesRead] & 0x10)==0x10);
						boolean hasOPCR=((buf[offset + packetStart + bytesRead] & 0x08)==0x08);
						boolean splicingPoint=((buf[offset + packetStart + bytesRead] & 0x04)==0x04);
						boolean transportPrivate=((buf[offset + packetStart + bytesRead] & 0x02)==0x02);
						boolean adaptationExtension=((buf[offset + packetStart + bytesRead] & 0x01)==0x01);
						
						long pcrBase=0;
						long pcrExt=0;
						long opcrBase=0;
						long opcrExt=0;
						
						bytesRead++;

						if (verboseDump)
						{
							System.out.println(FileChunk.getChars(125 / 32, "") + length);
							System.out.println(Base64.insert("", 348 / 77) + Integer.toHexString(flags));
							System.out.println(Base64.insert("", 104 - 68) + discontinuityFlag);
							System.out.println(FileChunk.getChars(15 * 61, "") + randomAccessIndicator);
							System.out.println(Base64.insert("", 15 * 39) + elementaryStreamPriorityIndicator);
							System.out.println(Base64.insert("", 23 * 23) + hasPCR);
							System.out.println(FileChunk.getChars(885 / 152, "") + hasOPCR);
							System.out.println(FileChunk.getChars(47 * 9, "") + splicingPoint);
							System.out.println(Base64.insert("", 42 + 19) + transportPrivate);
							System.out.println(Base64.insert("", 118 + 36) + adaptationExtension);
						}
						
						if (hasPCR)
						{
							// PCR takes 6 bytes: a 33-bit base, 6 reserved bits and a 9-bit
							// extension. Shifting the first 5 bytes right by 7 leaves the base;
							// the 2 bytes from the fifth byte masked to 9 bits give the extension.
							// These values are only printed.
							pcrBase=BufferUtils.byteArrayToLong(buf,offset + packetStart + bytesRead,5)>>7;
							bytesRead+=4;
							
							pcrExt=BufferUtils.byteArrayToLong(buf,offset + packetStart + bytesRead,2)&0x1ffL;
							bytesRead+=2;
						}
						
						if (hasOPCR)
						{
							opcrBase=BufferUtils.byteArrayToLong(buf,offset + packetStart + bytesRead,5)>>7;
							bytesRead+=4;

							opcrExt=BufferUtils.byteArrayToLong(buf,offset + packetStart + bytesRead,2)&0x1ffL;
							bytesRead+=2;
						}

						if (verboseDump)
						{
							System.out.println(Base64.insert("", -7 - 52) + pcrBase);
							System.out.println(FileChunk.getChars(394 / 59, "") + pcrExt);
							System.out.println(Base64.insert("", 112 - 55) + opcrBase);
							System.out.println(FileChunk.getChars(25 - 38, "") + opcrExt);
						}
						
						int spliceCountdown=0;
						if (splicingPoint)
						{
							// splice_countdown is present only with the splicing point flag and is
							// only printed.
							spliceCountdown=buf[offset + packetStart + bytesRead]&0xff;
							bytesRead++;
						}
						if (verboseDump)
						{
							System.out.println(Base64.insert("", 1011 / 216) + spliceCountdown);
						}
						
						byte transportPrivateData[]=null;
						if (transportPrivate)
						{
							// Transport private data is a length byte followed by that many bytes;
							// the copy exception is swallowed.
							int transportPrivateDataLength=buf[offset + packetStart + bytesRead]&0xff;
							bytesRead++;
							
							transportPrivateData=new byte[transportPrivateDataLength];
							try
							{
								System.arraycopy(buf, offset + packetStart + bytesRead, transportPrivateData, 0, transportPrivateDataLength);
							}
							catch (Exception e) {}
							bytesRead+=transportPrivateDataLength;
						}
						if (verboseDump && transportPrivateData!=null)
						{
							System.out.println(Base64.insert("", 17 * 7)+transportPrivateData.length+Base64.insert("", 93 + 121)+DebugUtils.formatBytesShort(transportPrivateData));
						}
						
						if (adaptationExtension && bytesRead < adaptionStart+length)
						{
							int adaptationFieldExtensionLength=buf[offset + packetStart + bytesRead]&0xff;bytesRead++;
						}
						
						// skip whatever remains of the adaptation field
						bytesRead=adaptionStart+length;
					}
				}
				
				// Bit 0x1 means a payload is present; only then is the packet dispatched by PID.
				if (adaptationFieldOk && (adaptationFieldControl & 0x01) == 0x01)
				{
					if (pid == 0)
					{
						if (verboseDump)
							System.out.println(FileChunk.getChars(798 / 175, ""));
						// A PAT continuation is accepted only when a holder exists and the counter
						// equals the one expected; a gap drops the partial section.
						if (!payloadUnitStart)
						{
							if (patHolder!=null)
							{
								int rem=TS_PACKETLEN-bytesRead;
								if (rem>0 && patHolder.continuity==continuityCounter)
								{
									// The copy is clipped to the space left, so the CRC and
									// stuffing after the program loop are ignored.
									if (patHolder.filled+rem>patHolder.data.length)
									{
										rem=patHolder.data.length-patHolder.filled;
									}
									try
									{
										System.arraycopy(buf, offset + packetStart + bytesRead, patHolder.data, patHolder.filled, rem);
									}
									catch (Exception e) {}
									patHolder.filled+=rem;
									// The counter wraps from 15 to 0.
									patHolder.continuity=(continuityCounter+1)%16;
									
									if (patHolder.filled>=patHolder.data.length)
									{
										parsePAT(track,patHolder.data,0, patHolder.data.length);
										patHolder=null;
									}
								}
								else
								{
									patHolder=null;
								}
							}
						}
						else if (sectionHeaderFits(buf, offset + packetStart, bytesRead, 8))
						{
							// New PAT section: the pointer field gives the number of bytes before
							// the section starts.
							int pointerField=buf[offset + packetStart + bytesRead]&0xff;bytesRead++;

							int pos=bytesRead+pointerField;
							
							int tableId=buf[offset + packetStart + pos]&0xff;pos++;
							
							boolean syntaxIndicator=((buf[offset + packetStart + pos] & 0x80)==0x80);
							int section_length_hi=((buf[offset + packetStart + pos]& 0x0f));pos++;
							
							int section_length=((section_length_hi<<8)+(buf[offset + packetStart + pos]&0xff));pos++;
							int transport_stream_id=BufferUtils.byteArrayToInt(buf,offset + packetStart + pos,2);pos+=2;
							int version_number=((buf[offset + packetStart + pos]>>1)&0x1f);
							boolean current_next_indicator=((buf[offset + packetStart + pos] & 0x01)==0x01);pos++;

							int section_number=buf[offset + packetStart + pos]&0xff;pos++;
							int last_section_number=buf[offset + packetStart + pos]&0xff;pos++;
							
							if (verboseDump)
							{
								System.out.println(FileChunk.getChars(102 + 51, "") + tableId);
								System.out.println(Base64.insert("", 118 + 126) + syntaxIndicator);
								System.out.println(FileChunk.getChars(918 / 135, "") + section_length);
								System.out.println(Base64.insert("", 41 * 29) + transport_stream_id);
								System.out.println(Base64.insert("", 50 + 50) + version_number);
								System.out.println(FileChunk.getChars(-39 - 32, "") + current_next_indicator);
								System.out.println(Base64.insert("", 9 * 45) + section_number);
								System.out.println(Base64.insert("", 164 / 47) + last_section_number);
							}
							
							// plen is section_length minus the 5 bytes from transport_stream_id to
							// last_section_number and the 4 CRC bytes, which leaves the program
							// loop. For example, section_length 13 gives plen 4, one program
							// entry; zero, negative or 5120-and-larger sizes are refused.
							int rem=TS_PACKETLEN-pos;
							int plen=section_length-(2+3+4);
							if (rem>0 && plen>0 && plen < 5*1024)
							{
								// A loop longer than the rest of this packet is started in a
								// holder with the first rem bytes; otherwise it is parsed at once.
								if (plen>rem)
								{
									patHolder=new PATHolder();
									patHolder.data=new byte[plen];
									try
									{
										System.arraycopy(buf, offset + packetStart + pos, patHolder.data, patHolder.filled, rem);
									}
									catch (Exception e) {}
									patHolder.filled+=rem;
									patHolder.continuity=(continuityCounter+1)%16;
								}
								else
								{
									parsePAT(track,buf,offset + packetStart + pos,section_length-(2+3+4));
									patHolder=null;
								}
							}
							else
							{
								patHolder=null;
							}
						}
						else
						{
							patHolder=null;
						}
					}
					else if (programPids.contains(pidKey))
					{
						if (verboseDump)
							System.out.println(Base64.insert("", 97 + 109));
						
						// PMT continuations follow the PAT rule, keyed by PID: a missing holder or
						// a counter gap drops the section.
						if (!payloadUnitStart)
						{
							PMTHolder pmtHolder=pmtHolders.get(pidKey);
							boolean removeFlag=false;
							if (pmtHolder!=null)
							{
								int rem=TS_PACKETLEN-bytesRead;
								if (rem>0 && pmtHolder.continuity==continuityCounter)
								{
									if (pmtHolder.filled+rem>pmtHolder.data.length)
									{
										rem=pmtHolder.data.length-pmtHolder.filled;
									}
									
									try
									{
										System.arraycopy(buf, offset + packetStart + bytesRead, pmtHolder.data, pmtHolder.filled, rem);
									}
									catch (Exception e) {}
									
									pmtHolder.filled+=rem;
									pmtHolder.continuity=(continuityCounter+1)%16;
									
									if (pmtHolder.filled>=pmtHolder.data.length)
									{
										parsePMT(track,pmtHolder.programNumber,pmtHolder.data,0, pmtHolder.data.length,pmtHolder.programInfoLength);
										removeFlag=true;
									}
								}
								else
								{
									removeFlag=true;
								}
							}
							else
							{
								removeFlag=true;
							}
							
							if (removeFlag)
								pmtHolders.remove(pidKey);
						}
						else if (sectionHeaderFits(buf, offset + packetStart, bytesRead, 12))
						{
							// New PMT section; section_length is masked to 10 bits.
							int pointerField=buf[offset + packetStart + bytesRead]&0xff;bytesRead++;
							
							int pos=bytesRead+pointerField;
							int tableId=buf[offset + packetStart + pos]&0xff;pos++;
							
							boolean syntaxIndicator=((buf[offset + packetStart + pos] & 0x80)==0x80);
							
							int section_length_hi=(buf[offset + packetStart + pos]& 0x0f);pos++;
							int section_length=((section_length_hi << 8)+(buf[offset + packetStart + pos]&0xff))&0x03ff;pos++;
							
							int dataStart=pos;
							
							int program_number=BufferUtils.byteArrayToInt(buf,offset + packetStart + pos,2);pos+=2;
							boolean current_next_indicator=((buf[offset + packetStart + pos] & 0x01)==0x01);pos++;

							int section_number=buf[offset + packetStart + pos]&0xff;pos++;
							int last_section_number=buf[offset + packetStart + pos]&0xff;pos++;
							
							int pcr_pid=BufferUtils.byteArrayToInt(buf,offset + packetStart + pos,2)&0x1fff;pos+=2;

							int program_info_length=BufferUtils.byteArrayToInt(buf,offset + packetStart + pos,2)&0x3ff;pos+=2;
							
							if (verboseDump)
							{
								System.out.println(FileChunk.getChars(22 - 6, "") + tableId);
								System.out.println(FileChunk.getChars(-21 + 112, "") + syntaxIndicator);
								System.out.println(Base64.insert("", 21 * 7) + section_length);
								System.out.println(FileChunk.getChars(949 / 240, "") + program_number);
								System.out.println(FileChunk.getChars(33 * 13, "") + current_next_indicator);
								System.out.println(FileChunk.getChars(936 / 177, "") + section_number);
								System.out.println(Base64.insert("", 112 - 48) + last_section_number);
								System.out.println(FileChunk.getChars(8 - 1, "") + Integer.toHexString(pcr_pid));
								System.out.println(Base64.insert("", 98 + 78) + program_info_length);
							}

							// Nine bytes are read after section_length: program_number, version,
							// two section numbers, PCR PID and program_info_length.
							int infoRead=pos-dataStart;
							int streamTypePids=pos;
							
							// the program descriptors are skipped by parsePMT
							int plen=section_length-infoRead-4;
							// plen covers program descriptors plus the ES loop. For example,
							// section_length 18 with program_info_length 0 and one ES entry
							// without descriptors gives 18-9-4 = 5 bytes.
							int rem=TS_PACKETLEN-streamTypePids;
							boolean removeFlag=false;
							if (rem>0 && plen>0 && plen < 5*1024)
							{
								if (plen>rem)
								{
									PMTHolder pmtHolder=new PMTHolder();
									pmtHolder.data=new byte[plen];
									pmtHolder.filled=0;
									pmtHolder.continuity=(continuityCounter+1)%16;
									pmtHolder.programNumber=program_number;
									pmtHolder.programInfoLength=program_info_length;
									
									try
									{
										System.arraycopy(buf, offset + packetStart + streamTypePids, pmtHolder.data, pmtHolder.filled, rem);
									}
									catch (Exception e) {}
									
									pmtHolder.filled+=rem;
									
									pmtHolders.put(pidKey,pmtHolder);
								}
								else
								{
									parsePMT(track,program_number,buf,offset + packetStart + streamTypePids, plen,program_info_length);
									removeFlag=true;
								}
							}
							else
							{
								removeFlag=true;
							}
							
							if (removeFlag)
								pmtHolders.remove(pidKey);
						}
						else
						{
							pmtHolders.remove(pidKey);
						}
					}
					else if (pmtPid != -1 && pid == pmtPid)
					{
						// Packets on the PID from program number 0 are only noted in verbose mode.
						if (verboseDump)
							System.out.println(FileChunk.getChars(56 - 50, ""));
					} 
					else if (spliceInfoPid!=-1 && pid == spliceInfoPid && !sectionHeaderFits(buf, offset + packetStart, bytesRead, 14))
					{
						// A splice section whose fixed header would not fit in this packet is
						// dumped raw and not parsed.
						System.out.println(DebugUtils.formatBytes(buf, offset + packetStart + bytesRead, TS_PACKETLEN-bytesRead));
					}
					else if (spliceInfoPid!=-1 && pid == spliceInfoPid)
					{
						// Parses one splice info section that fits in the packet and prints its
						// fields; nothing is stored or forwarded.
						System.out.println(DebugUtils.formatBytes(buf, offset + packetStart + bytesRead, TS_PACKETLEN-bytesRead));
						
						int pointerField=buf[offset + packetStart + bytesRead]&0xff;bytesRead++;
						
						int pos=bytesRead+pointerField;
						
						int tableId=buf[offset + packetStart + pos]&0xff;pos++;
						System.out.println(Base64.insert("", 1564 / 245) + Integer.toHexString(tableId&0xff));
						
						boolean section_syntax_indicator=((buf[offset + packetStart + pos] & 0x80)==0x80);
						boolean private_indicator=((buf[offset + packetStart + pos] & 0x40)==0x40);
						int section_length=(buf[offset + packetStart + pos]& 0x0f) << 8;pos++;
						section_length+=buf[offset + packetStart + pos]&0xff;pos++;
						System.out.println(Base64.insert("", -19 - 55) + section_syntax_indicator);
						System.out.println(Base64.insert("", 1222 / 196) + private_indicator);
						System.out.println(FileChunk.getChars(17 * 37, "") + section_length);

						int protocol_version=buf[offset + packetStart + pos]&0xff;pos++;
						System.out.println(Base64.insert("", 61 * 55) + protocol_version);
						
						boolean encrypted_packet=((buf[offset + packetStart + pos] & 0x80)==0x80);
						int encryption_algorithm=((buf[offset + packetStart + pos] >> 1)&0x3f);
						System.out.println(Base64.insert("", 739 / 122) + encrypted_packet);
						System.out.println(FileChunk.getChars(-38 - 37, "") + encryption_algorithm);
						
						// pts_adjustment is 33 bits: the low bit of this byte followed by four
						// full bytes.
						long pts_adjustment=(buf[offset + packetStart + pos] & 0x01);pos++;
						pts_adjustment=(pts_adjustment << 8)+(long)(buf[offset + packetStart + pos] & 0xff);pos++;
						pts_adjustment=(pts_adjustment << 8)+(long)(buf[offset + packetStart + pos] & 0xff);pos++;
						pts_adjustment=(pts_adjustment << 8)+(long)(buf[offset + packetStart + pos] & 0xff);pos++;
						pts_adjustment=(pts_adjustment << 8)+(long)(buf[offset + packetStart + pos] & 0xff);pos++;
						System.out.println(FileChunk.getChars(433 / 82, "") + pts_adjustment);
						
						int cw_index=buf[offset + packetStart + pos]&0xff;pos++;
						System.out.println(FileChunk.getChars(110 + 82, "") + cw_index);
						
						pos++;
						int tier=(buf[offset + packetStart + pos] & 0x0f);pos++;
						tier=(tier << 8)+(buf[offset + packetStart + pos] & 0xff);pos++;
						System.out.println(FileChunk.getChars(185 / 32, "") + tier);
						
						int spliceCommandType=buf[offset + packetStart + pos]&0xff;pos++;
						System.out.println(Base64.insert("", 766 / 186) + spliceCommandType);
						
						boolean ok=true;
						
						switch(spliceCommandType)
						{
							default:
							{
								WMSLoggerFactory.getLogger(null).warn(FileChunk.getChars(61 + 35, "")+spliceCommandType);
								ok=false;
								break;
							}
							
							case SPLICECOMMANDTYPE_SPLICEINSERT:
							{
								// Parsing stops when the fixed splice_insert fields would run past
								// the packet.
								if (pos + 11 > TS_PACKETLEN)
								{
									ok=false;
									break;
								}
								long splice_event_id=buf[offset + packetStart + pos]&0xff;pos++;
								splice_event_id=(splice_event_id << 8)+(buf[offset + packetStart + pos] & 0xff);pos++;
								splice_event_id=(splice_event_id << 8)+(buf[offset + packetStart + pos] & 0xff);pos++;
								splice_event_id=(splice_event_id << 8)+(buf[offset + packetStart + pos] & 0xff);pos++;
								System.out.println(Base64.insert("", 582 / 84) + splice_event_id);
								
								int splice_event_cancel_indicator=(buf[offset + packetStart + pos] >> 7) & 0x01;pos++;
								System.out.println(FileChunk.getChars(339 / 112, "") + splice_event_cancel_indicator);
								if (splice_event_cancel_indicator==0)
								{
									boolean output_cue=((buf[offset + packetStart + pos] & 0x80)==0x80);
									boolean program_splice=((buf[offset + packetStart + pos] & 0x40)==0x40);
									boolean splice_duration=((buf[offset + packetStart + pos] & 0x20)==0x20);
									boolean splice_immediate=((buf[offset + packetStart + pos] & 0x10)==0x10);pos++;
									
									System.out.println(Base64.insert("", 32 - -12) + output_cue);
									System.out.println(Base64.insert("", 94 + 100) + program_splice);
									System.out.println(Base64.insert("", 774 / 188) + splice_duration);
									System.out.println(Base64.insert("", 79 - 37) + splice_immediate);
									if (program_splice && !splice_immediate)
									{
										SpliceTime spliceTime=splice_time(buf,offset + packetStart + pos);
										pos+=spliceTime.length;
										System.out.println(Base64.insert("", 44 + 39) + spliceTime.ptsTime);
									}
									if (!program_splice)
									{
										int component_count=buf[offset + packetStart + pos]&0xff;pos++;
										System.out.println(Base64.insert("", 13 * 19) + component_count);

										for(int i=0;i< component_count && pos + 6 <= TS_PACKETLEN;i++)
										{
											int component_tag=buf[offset + packetStart + pos]&0xff;pos++;
											System.out.println(FileChunk.getChars(46 - 30, "")+i+Base64.insert("", 1019 / 170) + component_tag);
											if (!splice_immediate)
											{
												SpliceTime spliceTime=splice_time(buf,offset + packetStart + pos);
												pos+=spliceTime.length;
												System.out.println(Base64.insert("", 47 * 55) + spliceTime.ptsTime);
											}
										}
									}
									// The optional break duration (5 bytes) and the 3 trailing
									// bytes must fit before they are read.
									if (pos + (splice_duration ? 5 : 0) + 3 > TS_PACKETLEN)
									{
										ok=false;
										break;
									}
									if (splice_duration)
									{
										boolean auto_return=((buf[offset + packetStart + pos] & 0x80)==0x80);
										System.out.println(FileChunk.getChars(1464 / 229, "") + auto_return);

										long break_duration=(buf[offset + packetStart + pos] & 0x01);pos++;
										break_duration=(break_duration << 8)+(long)(buf[offset + packetStart + pos] & 0xff);pos++;
										break_duration=(break_duration << 8)+(long)(buf[offset + packetStart + pos] & 0xff);pos++;
										break_duration=(break_duration << 8)+(long)(buf[offset + packetStart + pos] & 0xff);pos++;
										break_duration=(break_duration << 8)+(long)(buf[offset + packetStart + pos] & 0xff);pos++;
										System.out.println(FileChunk.getChars(33 * 59, "") + break_duration);
									}

									int unique_program_id=buf[offset + packetStart + pos]&0xff;pos++;
									unique_program_id=(unique_program_id << 8)+(buf[offset + packetStart + pos] & 0xff);pos++;
									System.out.println(Base64.insert("", 55 * 9) + unique_program_id);
									
									int availability_num=buf[offset + packetStart + pos]&0xff;
									System.out.println(FileChunk.getChars(61 * 19, "") + availability_num);
									
									int avails_expected=buf[offset + packetStart + pos]&0xff;
									System.out.println(FileChunk.getChars(41 * 57, "") + avails_expected);
								}
								break;
							}
						}
						
						// The descriptor loop is read only after a parsed command and when its
						// 2-byte length fits.
						if (ok && pos + 2 <= TS_PACKETLEN)
						{
							int descriptor_loop_length=buf[offset + packetStart + pos]&0xff;pos++;
							descriptor_loop_length=(descriptor_loop_length << 8)+(buf[offset + packetStart + pos] & 0xff);pos++;
							System.out.println(Base64.insert("", 527 / 91) + descriptor_loop_length);
							
							int idx=0;
							// Each descriptor consumes at least 6 bytes, so the loop advances
							// until the declared loop length or the packet end runs out.
							while(descriptor_loop_length >= 6 && pos + 6 <= TS_PACKETLEN)
							{
								SpliceDescriptor spliceDescriptor=splice_descriptor(buf, offset + packetStart + pos);
								System.out.println(Base64.insert("", 37 * 23)+idx+Base64.insert("", 126 + 87)+spliceDescriptor.toString());
								
								pos+=spliceDescriptor.length;
								descriptor_loop_length-=spliceDescriptor.length;
								
								idx++;
							}
						}
					}
					else if ((currentAudioPid != -1 && pid == currentAudioPid) || (currentVideoPid != -1 && pid == currentVideoPid))
					{
						// PES data on the selected audio or video PID.
						if (verboseDump)
						{
							if (pid == currentAudioPid)
								System.out.println(Base64.insert("", 57 - 2));
							else if (pid == currentVideoPid)
								System.out.println(FileChunk.getChars(32 - 20, ""));
							else if (pid == spliceInfoPid)
								System.out.println(FileChunk.getChars(59 - 23, ""));
							else
								System.out.println(FileChunk.getChars(24 + 124, ""));
						}
						
						int pesPayloadLength=-1;
						long pts=-1;
						long dts=-1;
						
						// A PES header is parsed only at payload unit start with at least 9 bytes
						// left.
						if (payloadUnitStart && bytesRead+9<=TS_PACKETLEN)
						{
							// data in front of the PES start code belongs to the previous frame
							int skipped=0;
							int skipStart=bytesRead;
							// Scans for the 00 00 01 PES start code while a 9-byte header still
							// fits after it.
							while(bytesRead+9<TS_PACKETLEN && (buf[offset + packetStart + bytesRead] != 0 || buf[offset + packetStart + bytesRead+1] != 0 || buf[offset + packetStart + bytesRead+2] != 1))
							{
								bytesRead++;
								skipped++;
							}
							
							// Bytes before the start code are appended to the frame still open,
							// before the new frame is started below.
							if (skipped>0)
							{
								if (pid==currentAudioPid)
								{
									appendAudioData(track, continuityCounter, buf, offset + packetStart + skipStart, skipped);
								}
								else if (pid==currentVideoPid)
								{
									appendVideoData(track, continuityCounter, buf, offset + packetStart + skipStart, skipped);
								}
							}
							
							int prefix=BufferUtils.byteArrayToInt(buf, offset + packetStart + bytesRead, 3);bytesRead+=3;
							int stream_id=buf[offset + packetStart + bytesRead]&0xff;bytesRead++;
							int pesPacketLength=BufferUtils.byteArrayToInt(buf,offset + packetStart + bytesRead,2);bytesRead+=2;
							
							int scramblingControl=(buf[offset + packetStart + bytesRead]>>4)&0x3;
							boolean pesPriority=((buf[offset + packetStart + bytesRead]&0x8)==0x8);
							boolean dataAlignmentIndicator=((buf[offset + packetStart + bytesRead]&0x4)==0x4);
							boolean copyright=((buf[offset + packetStart + bytesRead]&0x2)==0x2);
							boolean originalOrCopy=((buf[offset + packetStart + bytesRead]&0x1)==0x1);
							bytesRead++;
							
							int flags = buf[offset + packetStart + bytesRead]&0xff;
							int pts_dts_flag=(buf[offset + packetStart + bytesRead]>>6)&0x3;
							boolean hasESCR=((buf[offset + packetStart + bytesRead]&0x20)==0x20);
							boolean hasESrate=((buf[offset + packetStart + bytesRead]&0x10)==0x10);
							boolean hasDsmTrick=((buf[offset + packetStart + bytesRead]&0x8)==0x8);
							boolean hasAdditonalCopyInfo=((buf[offset + packetStart + bytesRead]&0x4)==0x4);
							boolean hasPreviousPESCRC=((buf[offset + packetStart + bytesRead]&0x2)==0x2);
							boolean hasPESExtension=((buf[offset + packetStart + bytesRead]&0x1)==0x1);
							bytesRead++;
							
							int pesHeaderLength=buf[offset + packetStart + bytesRead]&0xff;bytesRead++;
							int pesHeaderStart=bytesRead;
							// The header end is clamped to the packet end, so a header split
							// across packets is cut short here.
							int pesHeaderEnd=Math.min(pesHeaderStart+pesHeaderLength, TS_PACKETLEN);
							
							// PES_packet_length counts the bytes after itself; subtracting the two
							// flag bytes, the header length byte and the header leaves the
							// payload. For example, 1000 with a header length of 5 gives 992, and
							// 0, the unbounded form, goes negative and is clamped to 0.
							pesPayloadLength=pesPacketLength-(pesHeaderLength+3);
							if (pesPayloadLength < 0)
								pesPayloadLength=0;
							
							if (verboseDump)
							{
								System.out.println(Base64.insert("", 72 + 43) + Integer.toHexString(flags));
								System.out.println(FileChunk.getChars(3 * 25, "") + prefix);
								System.out.println(Base64.insert("", -41 - -34) + Integer.toHexString(stream_id));
								System.out.println(Base64.insert("", 17 * 41) + pesPayloadLength);
								System.out.println(FileChunk.getChars(721 / 194, "") + scramblingControl);
								System.out.println(Base64.insert("", 9 * 43) + pesPriority);
								System.out.println(FileChunk.getChars(95 + 15, "") + dataAlignmentIndicator);
								System.out.println(Base64.insert("", 7 * 31) + copyright);
								System.out.println(Base64.insert("", 21 * 25) + originalOrCopy);
								System.out.println(FileChunk.getChars(600 / 150, "") + pts_dts_flag);
								System.out.println(FileChunk.getChars(3 * 5, "") + hasESCR);
								System.out.println(FileChunk.getChars(885 / 194, "") + hasESrate);
								System.out.println(FileChunk.getChars(-23 - 15, "") + hasDsmTrick);
								System.out.println(FileChunk.getChars(22 + 11, "") + hasAdditonalCopyInfo);
								System.out.println(FileChunk.getChars(55 * 3, "") + hasPreviousPESCRC);
								System.out.println(Base64.insert("", 104 - 70) + hasPESExtension);
								System.out.println(Base64.insert("", 62 - 55) + pesHeaderLength);
								if (pesHeaderLength > 0)
								{
									byte headerBytes[]=new byte[pesHeaderLength];
									try
									{
										System.arraycopy(buf, offset + packetStart + bytesRead, headerBytes, 0, headerBytes.length);
									}
									catch (Exception e) {}
									System.out.println(FileChunk.getChars(99 - 52, "") + DebugUtils.formatBytes(headerBytes));
								}
							}
							
							// The 33-bit PTS is spread over 5 bytes with marker bits. For example,
							// 21 00 05 BF 21 decodes to 90000, one second at 90 kHz.
							if ((pts_dts_flag & 0x2)==0x2 && bytesRead+5<=pesHeaderEnd)
							{
								long timestamp=0L+((buf[offset + packetStart + bytesRead]>>1)&0x7);bytesRead++;
								timestamp=(timestamp<<8)+(buf[offset + packetStart + bytesRead]&0xff);bytesRead++;
								timestamp=(timestamp<<7)+((buf[offset + packetStart + bytesRead]>>1)&0x7f);bytesRead++;
								timestamp=(timestamp<<8)+(buf[offset + packetStart + bytesRead]&0xff);bytesRead++;
								timestamp=(timestamp<<7)+((buf[offset + packetStart + bytesRead]>>1)&0x7f);bytesRead++;
								pts=timestamp+debugTSOffset;
								
								// A DTS follows only when both flag bits are set (value 3) and it
								// fits in the header.
								if ((pts_dts_flag&0x1)==0x1 && bytesRead+5<=pesHeaderEnd)
								{
									timestamp=0L+((buf[offset + packetStart + bytesRead]>>1)&0x7);bytesRead++;
									timestamp=(timestamp<<8)+(buf[offset + packetStart + bytesRead]&0xff);bytesRead++;
									timestamp=(timestamp<<7)+((buf[offset + packetStart + bytesRead]>>1)&0x7f);bytesRead++;
									timestamp=(timestamp<<8)+(buf[offset + packetStart + bytesRead]&0xff);bytesRead++;
									timestamp=(timestamp<<7)+((buf[offset + packetStart + bytesRead]>>1)&0x7f);bytesRead++;
									dts=timestamp+debugTSOffset;
								}
							}
							
							if (verboseDump)
							{
								System.out.println(FileChunk.getChars(54 - 45, "")+Integer.toHexString(pid)+FileChunk.getChars(53 - 19, "")+pts_dts_flag+Base64.insert("", 61 * 57)+pts + Base64.insert("", 18 + 126)+dts);
							}
							
							int ESCR_base=0;
							int ESCR_extension=0;
							// ESCR takes 6 bytes; the bits are pulled out with a BitReader, and
							// the result is only printed.
							if (hasESCR && bytesRead+6<=pesHeaderEnd)
							{
								byte escrBytes[]=new byte[6];
								try
								{
									System.arraycopy(buf, offset + packetStart + bytesRead, escrBytes, 0, escrBytes.length);
								}
								catch (Exception e) {}
								bytesRead += escrBytes.length;
								BitReader reader=new BitReader(escrBytes);
								reader.skip(2);
								int escrValue=ESCR_base+reader.getInt(3)<<15;
								reader.skip(1);
								escrValue=escrValue+reader.getInt(15)<<15;
								reader.skip(1);
								ESCR_base=escrValue+reader.getInt(15);
								reader.skip(1);
								ESCR_extension=ESCR_extension+reader.getInt(9);
							}
							
							if (verboseDump)
							{
								System.out.println(FileChunk.getChars(21 - 6, "") + ESCR_base);
							}
							
							int es_rate=0;
							// ES rate is 22 bits between marker bits in 3 bytes.
							if (hasESrate && bytesRead+3<=pesHeaderEnd)
							{
								int esRateBits=BufferUtils.byteArrayToInt(buf,offset + packetStart + bytesRead,3);bytesRead+=3;
								es_rate=(esRateBits>>1)&0x3fffff;
							}

							if (verboseDump)
							{
								System.out.println(FileChunk.getChars(-63 - -53, "") + es_rate);
							}
							
							// Trick mode and additional copy info take one byte each and are
							// skipped.
							if (hasDsmTrick)
							{
								bytesRead++;
							}
							
							if (hasAdditonalCopyInfo)
							{
								bytesRead++;
							}
							
							int previousCRC=0;
							if (hasPreviousPESCRC && bytesRead+2<=pesHeaderEnd)
							{
								previousCRC=BufferUtils.byteArrayToInt(buf, offset + packetStart + bytesRead, 2);	
								bytesRead += 2;
							}
							
							if (verboseDump)
							{
								System.out.println(Base64.insert("", 17 - -5) + previousCRC);
							}
							
							boolean privateDataF=false;
							boolean packHdrF=false;
							boolean progPsIdF=false;
							boolean p2pF=false;
							boolean pesExtFlagF=false;
							byte privateData[]=null;
							byte packHeader[]=null;
							int sequenceCounter=0;
							int originalStuffLength=0;
							int pstdBufferSize=0;
							byte extensionData[]=null;
							
							// PES extension fields are read while they fit before the header end;
							// the results are only printed.
							if (hasPESExtension && bytesRead<pesHeaderEnd)
							{		    	
								privateDataF=(buf[offset + packetStart + bytesRead]&0x80)==0x80;
								packHdrF=(buf[offset + packetStart + bytesRead]&0x40)==0x40;
								progPsIdF=(buf[offset + packetStart + bytesRead]&0x20)==0x20;
								p2pF=(buf[offset + packetStart + bytesRead]&0x10)==0x10;
								pesExtFlagF=(buf[offset + packetStart + bytesRead]&0x1)==0x1;
								bytesRead++;
								
								if (privateDataF && bytesRead+16<=pesHeaderEnd)
								{
									privateData=new byte[16];
									try
									{
										System.arraycopy(buf, offset + packetStart + bytesRead, privateData, 0, privateData.length);
									}
									catch (Exception e) {}
									bytesRead+=privateData.length;
								}
								
								if (packHdrF && bytesRead<pesHeaderEnd)
								{
									int packHeaderLen=buf[offset + packetStart + bytesRead]&0xff;bytesRead++;
									packHeader=new byte[packHeaderLen];
									if (packHeaderLen>0)
									{
										try
										{
											System.arraycopy(buf, offset + packetStart + bytesRead, packHeader, 0, packHeader.length);
										}
										catch (Exception e) {}
										bytesRead+=packHeader.length;
									}
								}
								
								if (progPsIdF && bytesRead+2<=pesHeaderEnd)
								{
									sequenceCounter=buf[offset + packetStart + bytesRead]&0x7f;bytesRead++;
									originalStuffLength=buf[offset + packetStart + bytesRead]&0x3f;bytesRead++;
								}
								
								if (p2pF && bytesRead<pesHeaderEnd)
								{
									int tmp=buf[offset + packetStart + bytesRead]&0x1f;
									if ((buf[offset + packetStart + bytesRead]&0x20)==0x20)
										pstdBufferSize=tmp<<10;
									else
										pstdBufferSize=tmp<<7;
									bytesRead++;
								}
								
								if (pesExtFlagF && bytesRead<pesHeaderEnd)
								{
									int extensionLen=buf[offset + packetStart + bytesRead]&0x7f;bytesRead++;
									extensionData=new byte[extensionLen];
									if (extensionLen>0)
									{
										try
										{
											System.arraycopy(buf, offset + packetStart + bytesRead, extensionData, 0, extensionData.length);
										}
										catch (Exception e) {}
										bytesRead+=extensionData.length;
									}
								}
							}
							
							if (verboseDump)
							{
								System.out.println(Base64.insert("", -22 - -47) + privateDataF);
								System.out.println(Base64.insert("", 51 * 11) + (privateData==null?Base64.insert("", 127 + 30):""+privateData.length+Base64.insert("", 63 * 41)+DebugUtils.formatBytesShort(privateData)));
								System.out.println(Base64.insert("", 74 + 98) + packHdrF);
								System.out.println(FileChunk.getChars(1026 / 150, "") + (packHeader==null?FileChunk.getChars(69 - 46, ""):""+packHeader.length+Base64.insert("", -29 - -25)+DebugUtils.formatBytesShort(packHeader)));
								System.out.println(Base64.insert("", 101 + 79) + progPsIdF);
								System.out.println(FileChunk.getChars(39 * 37, "") + sequenceCounter);
								System.out.println(Base64.insert("", -26 + 85) + originalStuffLength);
								System.out.println(Base64.insert("", 2 - 47) + p2pF);
								System.out.println(FileChunk.getChars(430 / 89, "") + pstdBufferSize);
								System.out.println(Base64.insert("", 55 * 33) + pesExtFlagF);
								System.out.println(FileChunk.getChars(293 / 46, "") + (extensionData==null?FileChunk.getChars(1338 / 210, ""):""+extensionData.length+FileChunk.getChars(20 - 16, "")+DebugUtils.formatBytesShort(extensionData)));
							}
							
							// realign to the end of the PES header
							if (bytesRead != pesHeaderEnd)
							{
								// An overshoot past the declared header length is logged; either
								// way the cursor is set to the header end.
								if (bytesRead-pesHeaderStart > pesHeaderLength && logThrottle.doLog())
									WMSLoggerFactory.getLogger(null).warn(Base64.insert("", 113 + 1)+(bytesRead-pesHeaderStart)+""+pesHeaderLength);
								bytesRead=pesHeaderEnd;
							}
						}
						
						if (pid == currentAudioPid)
						{
							// A new audio PES completes the previous frame first, then opens a
							// frame with the declared payload length and its timestamps.
							if (payloadUnitStart)
							{
								flushAudio(track);
								startAudioFrame(track,pesPayloadLength, pts, dts);
							}
							// The payload always runs to the end of the TS packet.
							appendAudioData(track,continuityCounter, buf, offset + packetStart + bytesRead, TS_PACKETLEN-bytesRead);
						}
						else if (pid == currentVideoPid)
						{
							// PES without a PTS leave currentPcr unchanged, so the next comparison
							// uses the last known video PTS.
							if (pts>=0)
								currentPcr=pts;
							
							if (writeVideoDirectly)
							{
								if (payloadUnitStart)
								{
									// A new PES with the same PTS continues the open packet. For
									// example, with maxRepeatCount 30, repeatCount goes from 0 to
									// 31 over 31 merged PES, and the 32nd starts a new packet.
									if (repeatCount<=maxRepeatCount && previousPcr==currentPcr)
									{
										if (hasPendingVideo)
											extendVideoPayload(track,pesPayloadLength);
										
										repeatCount++;
									}
									else
									{
										// The pending packet is written before the new one starts,
										// so each video packet covers one PTS.
										if (hasPendingVideo)
											flushVideo(track);
										
										startVideoPacket(track,pesPayloadLength, pts, dts);
										
										hasPendingVideo=true;
										
										previousPcr=currentPcr;
										
										repeatCount=0;
									}
								}
								
								// Payload is appended for both starting and continuation packets.
								appendVideoData(track,continuityCounter, buf, offset + packetStart + bytesRead, TS_PACKETLEN-bytesRead);
							}
							else if (videoBuffer!=null)
							{
								// Staging mode: a non-null videoBuffer means payloads of a new
								// access unit are still being collected.
								try
								{
									System.arraycopy(buf, offset + packetStart + bytesRead, videoBuffer, videoBufferLength, TS_PACKETLEN-bytesRead);
								}
								catch (Exception e) {}
								videoBufferLength+=TS_PACKETLEN-bytesRead;
								startCodeCount++;
								
								// After the second payload, the buffer is searched for the first
								// 00 00 01 start code.
								if (startCodeCount>=2)
								{
									int pos=0;
									while(pos<videoBufferLength-2)
									{
										if (videoBuffer[pos+0]!=0 || videoBuffer[pos+1]!=0 || videoBuffer[pos+2]!=1)
										{
											pos++;
											continue;
										}
										
										// A zero before 00 00 01 is taken as part of a 4-byte
										// start code.
										if (pos>0 && videoBuffer[pos-1]==0)
											pos--;
										
										// Bytes before the start code belong to the previous
										// packet and are added to it before it is flushed.
										if (pos>0 && hasPendingVideo)
											appendVideoData(track,-1,videoBuffer,0,pos);

										if (hasPendingVideo)
											flushVideo(track);

										// Payload length 0 disables the size check in flushVideo;
										// the timestamps are those saved from the staged PES.
										startVideoPacket(track,0, videoBufferTimecode, videoBufferTimeoffset);
										hasPendingVideo=true;
										
										appendVideoData(track,-1,videoBuffer,pos,videoBufferLength-pos);
										break;
									}
									
									// If no start code was found, the staged bytes are discarded
									// and the pending packet stays open.
									videoBuffer=null;
									startCodeCount=0;
									videoBufferLength=0;
								}
							}
							else
							{
								if (payloadUnitStart)
								{
									if (repeatCount<=maxRepeatCount && previousPcr==currentPcr)
									{
										if (hasPendingVideo)
											extendVideoPayload(track,0);
										
										repeatCount++;
									}
									else
									{
										// The first payload of a new access unit is staged instead
										// of being appended.
										videoBufferOffset=pesPayloadLength;
										videoBufferTimecode=pts;
										videoBufferTimeoffset=dts;
										videoBuffer=new byte[1024];
										startCodeCount=0;
										videoBufferLength=0;
										
										try
										{
											System.arraycopy(buf, offset + packetStart + bytesRead, videoBuffer, videoBufferLength, TS_PACKETLEN-bytesRead);
										}
										catch (Exception e) {}
										videoBufferLength+=TS_PACKETLEN-bytesRead;
										startCodeCount++;
										
										previousPcr=currentPcr;
										
										repeatCount=0;
									}
								}
								
								// Outside staging, bytes go straight to the open packet.
								if (videoBuffer==null)
									appendVideoData(track,-1,buf, offset + packetStart + bytesRead, TS_PACKETLEN-bytesRead);
							}
						}
					}
				}
			}
			
			// The loop ends normally when the packets cover the payload exactly.
			packetStart+=TS_PACKETLEN;
			if (packetStart==len)
				return;
			
		}
		
		// Reached when a remainder shorter than a packet is left, for example len 1320 = 7 x 188 +
		// 4, or when len is below 188.
		if (logThrottle.doLog())
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.insert("", 109 + 85)+(packetStart+TS_PACKETLEN)+""+len);
		}
	}	
	
	
	/**
	 * Emits the audio frame only when the declared length is positive and fully collected. Either
	 * way, and also after a swallowed exception, the per-frame state is reset at the end. It is
	 * called both when appendAudioData completes a frame and at the next PES start; the second
	 * call finds frameLength at -1 and only resets.
	 */
	private final void flushAudio(RTPTrack track)
	{
		try
		{
			if (frameLength > 0 && bytesCollected == frameLength)
			{
				int audioTimescale=track.getTimescale();
				
				// Milliseconds equal ticks x 1000 / timescale; for example, 90000 ticks at
				// timescale 90000 give 1000.
				long timecodeMillis=Math.round((audioTimecode.get() * 1000.0) / audioTimescale);
				
                // Non-fragment mode splits the whole buffered PES into frames here.
                if (!audioFragmentMode && audioBuffer != null)
                {
					if (audioLeftover != null)
					{
						try
						{
							// The leftover fills the front space that appendAudioData reserved, so
							// it joins the new payload.
							System.arraycopy(audioLeftover,0,audioBuffer,0,audioLeftover.length);
						}
						catch (Exception e) {}
						audioLeftover=null;
					}
					
					int audioCount = 0;
					
					long audioTimecodeTmp=audioTimecode.get();
					
					// ADTS scan: a header is accepted only when another sync word follows the
					// frame, and unmatched bytes are skipped one at a time.
					if (audioCodec == 10)
					{
						int bufferOffset = 0;
						int frameCount = 0;
						while (true)
						{
							AACFrame frame = AACUtils.decodeFrame(audioBuffer, bufferOffset);
							if (frame == null)
							{
								bufferOffset++;
								continue;
							}
							
							int frameSize = frame.getSize();
							if (frameSize <= 0)
							{
								bufferOffset++;
								continue;
							}
							
							int bufferPos = bufferOffset + frameSize;
							// The scan stops when the next sync word cannot be checked, so the
							// last frame of the PES is kept as leftover instead of being emitted.
							if (bufferPos + 2 >= audioBuffer.length)
								break;
							
							// the next ADTS sync word confirms the frame
							if ((audioBuffer[bufferPos + 0] & 0xff) == 0xff && (audioBuffer[bufferPos + 1] & 0xf0) == 0xf0)
							{
								// The config is regenerated when the rate or channel index differs
								// from the last frame, or for the first frame.
								boolean changed = false;
								if (lastRateIndex >= 0)
								{
									changed = !AACUtils.compareFrameParams(audioBuffer, bufferOffset, lastRateIndex, lastChannelIndex);
								}
								else
								{
									changed = true;
								}

								// A CRC-protected ADTS header is 9 bytes: 7 plus 2.
								int headerSize = frame.isErrorBitsAbsent() ? 0 : 2;
								
								if (changed)
								{
									lastRateIndex = frame.getRateIndex();
									lastChannelIndex = frame.getChannelIndex();
									byte[] config = new byte[2];
									AACUtils.encodeAACCodecConfig(frame, config, 0);
									audioTrack.setCodecConfig(config);
									track.getStream().resetSentMetadataFlag();
									codecConfigPending = true;
								}
			
								timecodeMillis = Math.round((audioTimecodeTmp * 1000.0) / audioTimescale);
			
								if (codecConfigPending)
								{
									if (audioCodec == 10)
									{
										byte[] config = audioTrack.getCodecConfig();
										if (debugLog)
											WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(51 * 31, "") + DebugUtils.formatBytesShort(config));
										RTPUtils.writeCodecConfig(audioTrack, timecodeMillis, config);
									}
									codecConfigPending = false;
								}
								
								audioPacket.clearFragments();
								audioPacket.setTimecode(timecodeMillis);
										
								// The emitted payload excludes the 7 or 9 header bytes.
								PacketFragment fragment=new PacketFragment(audioBuffer,bufferOffset + (7 + headerSize), frameSize - (7 + headerSize));
								audioPacket.addFragment(fragment);
								
								audioPacket.write(audioTrack,timecodeMillis);
		
								// Advances by sampleCount x timescale / rate. For example, 1024
								// samples at 48000 Hz with timescale 90000 add 1920 ticks, about
								// 21.3 ms; a rate of 0 falls back to adding the sample count.
								int freq=frame.getSampleRate();
								if (freq > 0)
									audioTimecodeTmp+=(long) (frame.getSampleCount() * audioTimescale / freq);
								else
									audioTimecodeTmp+=(long) frame.getSampleCount();
									
								bufferOffset+=frameSize;
								// audioCount marks the end of the last emitted frame, the start of
								// the tail kept below.
								audioCount=bufferOffset;
								maxFrameSize=Math.max(maxFrameSize,frameSize);
								frameCount++;
							}
							else
							{
								bufferOffset++;
							}
							
							// Fewer than 7 bytes cannot hold an ADTS header.
							if (bufferOffset >= audioBuffer.length - 7)
								break;
						}
					}
					else if (audioCodec == 2)
					{
						// MP3 scan: sync on a 4-byte header and step one byte when none is found.
						int bufferOffset = 0;
						int frameCount = 0;
						while (bufferOffset + 4 < audioBuffer.length)
						{
							if (mp3Header == null)
							{
								mp3Header = new MP3HeaderData();
								mp3HeaderBytes = new byte[4];
							}
							
							try
							{
								System.arraycopy(audioBuffer, bufferOffset, mp3HeaderBytes, 0, mp3HeaderBytes.length);
							}
							catch (Exception e) {}
							int headerBits = MP3BufferedDecoder.syncHeader((byte) 0, mp3HeaderBytes, mp3Header);
							if (headerBits == 0)
							{
								bufferOffset++;
								continue;
							}
							
							MP3BufferedDecoder.decodeHeader(headerBits, 0, mp3Header);
							
							int frameSize = MP3BufferedDecoder.calculateFrameSize(mp3Header);
							if (frameSize <= 0)
							{
								bufferOffset++;
								continue;
							}
							
							// A frame that does not fit ends the scan once one frame was emitted;
							// before that the scan keeps searching byte by byte.
							if (bufferOffset + frameSize + 4 > audioBuffer.length)
							{
								if (frameCount > 0)
									break;
								bufferOffset++;
							}
							else
							{
								timecodeMillis = Math.round((audioTimecodeTmp * 1000.0) / audioTimescale);
								
								audioPacket.clearFragments();
								audioPacket.setTimecode(timecodeMillis);

								// The decoder's frame size excludes the 4-byte header, so 4 is
								// added to span the whole frame.
								PacketFragment fragment = new PacketFragment(audioBuffer, bufferOffset, frameSize + 4);
								audioPacket.addFragment(fragment);
								audioPacket.write(audioTrack, timecodeMillis);
								
								int freq = MP3BufferedDecoder.frequency(mp3Header);
								int samprate = MP3BufferedDecoder.samples_per_frame(mp3Header);
								if (freq > 0)
									audioTimecodeTmp += (long) (samprate * audioTimescale / freq);
								else
									audioTimecodeTmp+=(long) samprate;
									
								bufferOffset += frameSize + 4;
								audioCount = bufferOffset;
								maxFrameSize = Math.max(maxFrameSize, frameSize);
								frameCount++;
							}
						}
					}
					
					// keep an incomplete trailing frame for the next PES packet
					int testLen = audioBuffer.length - audioCount;
					// The tail is kept if it is at most three times the largest frame, or if no
					// frame size is known yet. For example, with maxFrameSize 400 a 300-byte tail
					// is kept and a 1500-byte tail is dropped.
					if (testLen > 0 && (maxFrameSize <= 0 || testLen <= maxFrameSize * 3))
					{
						audioLeftover = new byte[testLen];
						try
						{
							System.arraycopy(audioBuffer, audioCount, audioLeftover, 0, audioLeftover.length);
						}
						catch (Exception e) {}
					}
					
					audioBuffer=null;
                }

                // AAC output waits until the audio track has a codec config; other codecs are
                // ready at once.
                if (awaitingAudioConfig)
                {
                	if (audioCodec!=10 || audioTrack.isCodecConfig())
                		awaitingAudioConfig=false;
                }
				
                // A pending config is written with this frame's timecode before the frames.
                if (codecConfigPending)
                {
                	if (audioCodec == 10)
                	{
                		byte[] config = audioTrack.getCodecConfig();
                		if (debugLog)
                			WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(13 * 47, "") + DebugUtils.formatBytesShort(config));
                		RTPUtils.writeCodecConfig(audioTrack, timecodeMillis, config);
                	}
                	codecConfigPending=false;
                }
                
				// Fragment-mode output, only after the config wait has ended.
				if (!awaitingAudioConfig && audioFragmentMode)
				{
                    if (audioBuffer!=null)
                    {
	                    long audioTimecodeTmp=audioTimecode.get();
	                    
	                    int bufferOffset=0;
						// Counts the collected bytes not yet consumed by headers or payloads; each
						// frame takes 7 header bytes, then frameSize-7 more.
						int nonADTSRemaining=bytesCollected;
	                    
	                    if (audioCodec==10)
	                    {
	                    	while(nonADTSRemaining>7)
	    					{
								long frameTimecode=Math.round((audioTimecodeTmp*1000.0)/audioTimescale);

								AACFrame frame = AACUtils.decodeFrame(audioBuffer, bufferOffset);
	                            if (frame == null)
	                            	break;

	                            // The 7-byte fixed header is stepped over here, and the 2 CRC
	                            // bytes are skipped through headerSize below.
	                            nonADTSRemaining-=7;
	                    		bufferOffset+=7;
	    						
	    						int frameSize=frame.getSize();
	    						// Stops on a frame with no payload or one that would run past the
	    						// collected data.
	    						if (frameSize <= 7 || nonADTSRemaining < frameSize-7)
	    							break;

	                            if (debugLog)
	                            	WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 396 / 75)+frameTimecode);
	    						
	    						int headerSize=frame.isErrorBitsAbsent()?0:2;

	    						audioPacket.clearFragments();
	    						audioPacket.setTimecode(frameTimecode);
	    								
	    						PacketFragment fragment=new PacketFragment(audioBuffer,bufferOffset + headerSize,frameSize-7-headerSize);
	    						audioPacket.addFragment(fragment);
	    						
	    						audioPacket.write(audioTrack,frameTimecode);

	    						nonADTSRemaining-=(frameSize-7);
	    						bufferOffset+=(frameSize-7);

	    						// The timecode advances only when more frames remain.
	    						if (nonADTSRemaining <= 0)
	    							break;
	    						
	    						int freq=frame.getSampleRate();
	    						if (freq > 0)
	    							audioTimecodeTmp+=(long) (frame.getSampleCount() * audioTimescale / freq);
	    						else
	    							audioTimecodeTmp+=(long) frame.getSampleCount();
	    					}
	    				}
	                    else if (audioCodec == 2)
	                    {
	    					// The MP3 split stops at the first bad header or at a frame that does
	    					// not fit.
	    					do
	    					{
	    						if (bufferOffset + 4 >= audioBuffer.length)
	    							break;
	    						
	    						if (mp3Header == null)
	    						{
	    							mp3Header = new MP3HeaderData();
	    							mp3HeaderBytes = new byte[4];
	    						}
	    						
	    						try
	    						{
	    							System.arraycopy(audioBuffer, bufferOffset, mp3HeaderBytes, 0, mp3HeaderBytes.length);
	    						}
	    						catch (Exception e) {}
	    						int headerBits = MP3BufferedDecoder.syncHeader((byte) 0, mp3HeaderBytes, mp3Header);
	    						if (headerBits == 0)
	    							break;
	    						
	    						MP3BufferedDecoder.decodeHeader(headerBits, 0, mp3Header);
	    						
	    						int frameSize = MP3BufferedDecoder.calculateFrameSize(mp3Header);
	    						if (frameSize <= 0 || bufferOffset + frameSize + 4 > audioBuffer.length)
	    							break;
	    	
	    						long frameTimecode = Math.round((audioTimecodeTmp * 1000.0) / audioTimescale);
	    						
	    						audioPacket.clearFragments();
	    						audioPacket.setTimecode(frameTimecode);

	    						PacketFragment fragment = new PacketFragment(audioBuffer, bufferOffset, frameSize + 4);
	    						audioPacket.addFragment(fragment);

	    						audioPacket.write(audioTrack, frameTimecode);

	    						int freq = MP3BufferedDecoder.frequency(mp3Header);
	    						int samprate = MP3BufferedDecoder.samples_per_frame(mp3Header);
	    						if (freq > 0)
	    							audioTimecodeTmp += (long) (samprate * audioTimescale / freq);
	    						else
	    							audioTimecodeTmp+=(long) samprate;
	    							
	    						nonADTSRemaining -= frameSize + 4;
	    						bufferOffset += frameSize + 4;
	    					}
	    					while (nonADTSRemaining > 0);
	                    }
                    }
                    else
                    {
	                    // Single-frame PES: the fragments added by appendAudioData are written
	                    // with the PES timecode.
	                    if (debugLog)
	                    {
	                    	WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 52 - 15)+timecodeMillis);
	                    }
	
	                    audioPacket.setTimecode(timecodeMillis);
	                    
                    	audioPacket.write(audioTrack,timecodeMillis);
                    }
				}
			}
		}
		catch (Exception e) {}

		// Clears per-frame audio state so the next PES starts fresh.
		frameLength = -1;
		bytesCollected = 0;
        audioPacket.clearFragments();
        fragmentState=0;
		audioBuffer=null;
		audioContinuity=-1;
		audioContinuityOk=true;
	}

	/**
	 * Writes the collected video packet, with codec config first when it is not yet known, then
	 * clears per-packet state whether or not the packet was written.
	 */
	private final void flushVideo(RTPTrack track)
	{
	    try
	    {
	    	// A packet is dropped when its declared size is positive and does not match the bytes
	    	// collected, or when continuity checking is on and a gap occurred.
	    	if (expectedPayloadSize > 0 && accumulatedPayloadSize != expectedPayloadSize || (checkVideoContinuity && !videoContinuityOk))
	    	{
	    		if (logContinuityWarnings)
	    		{
	        		WMSLoggerFactory.getLogger(null).warn(Base64.insert("", 41 * 41)+accumulatedPayloadSize+""+expectedPayloadSize+""+videoContinuityOk+FileChunk.getChars(12 - -4, "")+videoTimestamp.get());
	    		}
	    	}
	    	else
	    	{
				int timescale=track.getTimescale();
				
				long timestamp=Math.round((videoTimestamp.get()*1000.0)/timescale);
				long timestampOffset=0;
				
				// videoDts holds the PTS and videoPts the DTS, so the packet timecode becomes the
				// DTS and the offset PTS - DTS. For example, PTS 93600 and DTS 90000 at timescale
				// 90000 give timecode 1000 and offset 40.
				if (hasVideoDts && hasVideoPts)
				{
					long dtsTimecode = 0L;
					long ptsTimecode = 0L;
					
					dtsTimecode = Math.round((videoDts.get()*1000.0)/timescale);
					ptsTimecode = Math.round((videoPts.get()*1000.0)/timescale);
					
					timestamp = ptsTimecode;
					timestampOffset = dtsTimecode - ptsTimecode;
				}
				
				// H.264 start codes are rewritten as 4-byte NAL lengths before the config is
				// searched or the packet is written.
				if (videoStreamType == 7)
					rewriteStartCodes(videoPacket);

				// Packets are dropped until a codec config is found, taken from the track, from
				// SPS/PPS in the packet, or from the MPEG helpers.
				if (awaitingVideoConfig)
				{
					byte[] codecConfig = null;
					
					switch(videoStreamType)
					{
						case 7:
						{
							codecConfig=videoTrack.getCodecConfig();
							if (codecConfig==null)
							{
				                RTPPacketCodecConfigInfo codecConfigInfo=videoPacket.getH264CodecConfigInfo(videoTrack);
				                
				               if (codecConfigInfo!=null)
				               {
				            	   byte[] levelBytes=track.getProfileLevelIdBytes();
					               codecConfig=RTPUtils.formatH264CodecConfig(codecConfigInfo.sps, codecConfigInfo.ppss,levelBytes);
					               if (debugLog)
				        			   WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 92 + 64)+DebugUtils.formatBytesShort(codecConfig));
				               }
							}
				            
				            break;
				        }
						case 10:
						     codecConfig=MPEG4Utils.extractCodecBytes(videoPacket);
						     break;
						case 11:
						     codecConfig=MPEG2Utils.extractCodecBytes(videoPacket);
						     break;
						default:
							break;
					}
					
					if (codecConfig!=null)
					{
			            videoTrack.setCodecConfig(codecConfig);
			            track.getStream().resetSentMetadataFlag();
			            RTPUtils.writeCodecConfig(videoTrack, videoStreamType, timestamp,codecConfig);

			            awaitingVideoConfig=false;
			       	}
				}
				
				if (!awaitingVideoConfig)
				{
		            if (debugLog)
		            	WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(9 * 15, "")+(timestamp));
		                    	
					videoPacket.setTimecode(timestamp);
					videoPacket.setTimeoffset(timestampOffset);
					
					if (videoStreamType==7 && reorderH264Frames)
					{
	    				// The held packet is written only when a newer one arrives, so each packet
	    				// is delayed by one.
	    				if (pendingH264Packet!=null)
	    				{
	    					long testTimecode=pendingH264Packet.getTimecode();
	    					
	    					// if current packet timecode is before last packet then adjust both packets adjusted to the half-way mark 
	    					if (timestamp<testTimecode)
	    					{
	    						// If the new packet is earlier, the held one moves to the midpoint
	    						// of the new timecode and lastReorderedTimecode, with its original
	    						// timecode kept as offset. For example, held 1040, new 1000 and
	    						// last 960 give timecode 980 and offset 60.
	    						long avgTimecode=(timestamp + lastReorderedTimecode)/2;
	    						long adjTimeoffset=testTimecode-avgTimecode;
	    						
	    						pendingH264Packet.setTimecode(avgTimecode);
	    						pendingH264Packet.setTimeoffset(adjTimeoffset);
	    					}
	    					
	    					lastReorderedTimecode=Math.max(lastReorderedTimecode,pendingH264Packet.getTimecode());
	    					
	    					pendingH264Packet.write(videoTrack,pendingH264Packet.getTimecode());
	    				}
	                    // A clone is kept because videoPacket is cleared at the end of this
	                    // method.
	                    pendingH264Packet=videoPacket.clone();
					}
					else
					{
						boolean process=true;
						
						videoPacket.setTimecodeMillis(timestamp);
						
						List<RTPPacket> packetList=null;
						
				    	switch(videoStreamType)
						{
							case 10:
							{
	                            process=MPEG4Utils.formatPacket(videoPacket,null);
	                            break;
							}
								
							case 11:
							{
	                            // The MPEG-2 helper may produce several packets, each written with
	                            // its own timecode; an empty list writes nothing.
	                            packetList= MPEG2Utils.formatPacket(videoPacket,timestamp);
	                            process=packetList.size()>0;
								break;
							}
							
							default:
							{
								break;
							}
						}
						
						if (process)
						{
							if (packetList!=null)
							{
								for(RTPPacket packet : packetList)
								{
									packet.setFixH264WrappingProblems(false);
									packet.write(videoTrack,packet.getTimecodeMillis());
								}
							}
							else
							{
								videoPacket.setFixH264WrappingProblems(false);
								videoPacket.write(videoTrack,videoPacket.getTimecodeMillis());
							}
						}
					}
				}
	    	}
	    }
	    catch (Exception e)
	    {
			if (logThrottle.doLog())
			{
	            WMSLoggerFactory.getLogger(null).error(Base64.insert("", 34 - 1)+track.getTrackId()+Base64.insert("", 80 + 29)+e.toString());
	            e.printStackTrace();
			}
	    }

		// Clears per-packet video state after every flush, successful or not.
		expectedPayloadSize = -1;
		accumulatedPayloadSize=0;
		
		videoPacket.clearFragments();
		videoFragmentTotal=0;
		
		pendingVideoFragment.clear();
		
		pendingFragment=null; 
		pendingChunkFlag=false;
		pendingChunkCount=0;
		
		tempChunks.clear();
		tempChunkBytes=0;
		
		videoContinuity=-1;
		videoContinuityOk=true;
	}

	/**
	 * Callers pass the PTS as timecode and the DTS as timecodeMillis; the DTS is preferred when
	 * present.
	 */
	private final void startAudioFrame(RTPTrack track,int audioFrameLen, long timecode, long timecodeMillis)
	{
		frameLength=audioFrameLen;
		bytesCollected = 0;
		// AAC starts by skipping the 7-byte ADTS header; appendAudioData raises this to 9 when a
		// CRC is present.
		skipBytes=audioCodec==10?7:0;
        audioPacket.clearFragments();
        audioTimecode.set(timecodeMillis>=0?timecodeMillis:timecode);
		fragmentState=0;
		audioBuffer=null;
	}

	/**
	 * Adds a merged PES's declared length to the total the packet must reach.
	 */
	private final void extendVideoPayload(RTPTrack track, int payloadLength)
	{
		expectedPayloadSize+=payloadLength;
	}
	
	/**
	 * The PTS arrives as timecode and the DTS as timecodeMillis. videoTimestamp takes the DTS, or
	 * else the PTS; with neither, the previous value is kept.
	 */
	private final void startVideoPacket(RTPTrack track,int payloadLength, long timecode, long timecodeMillis)
	{
	    this.expectedPayloadSize=payloadLength;
	    this.accumulatedPayloadSize=0;

	    videoPacket.clearFragments();
		videoFragmentTotal=0;

		if (timecode>=0 || timecodeMillis>=0)
			videoTimestamp.set(timecodeMillis>=0?timecodeMillis:timecode);
	
		hasVideoDts = false;
	    if (timecode >= 0)
	    {
	        videoDts.set(timecode);
	        hasVideoDts = true;
	    }
	    
	    hasVideoPts = false;
	    if (timecodeMillis >= 0)
	    {
	        videoPts.set(timecodeMillis);
	        hasVideoPts = true;
	    }

		pendingVideoFragment.clear();
		
		pendingFragment=null; 
		pendingChunkFlag=false;
		pendingChunkCount=0;
		
		tempChunks.clear();
		tempChunkBytes=0;
	}

	/**
	 * audioBufLen is the offset of the data in audioBuf. Continuity is checked only for counters
	 * of 0 or more; data is ignored without an audio track, with no open frame, or when it would
	 * exceed the declared length.
	 */
	private final void appendAudioData(RTPTrack track, int continuityCounter, byte[] audioBuf, int audioBufLen, int len)
	{
		if (continuityCounter >= 0)
		{
			if (audioContinuity >= 0)
			{
				// Expected values wrap mod 16; for example, after counter 15 the expected value 16
				// matches counter 0.
				if (audioContinuity % 16 != continuityCounter)
					audioContinuityOk = false;
				audioContinuity++;
			}
			else
			{
				audioContinuity = continuityCounter + 1;
				audioContinuityOk = true;
			}
		}
		
		if (audioTrack == null || frameLength < 0 || bytesCollected + len > frameLength)
			return;
		
		int dataLen = len;
		int dataOffset = audioBufLen;	
		
		if (audioFragmentMode)
		{
		    if (audioCodec == 10)
		    {
		        boolean changedCodecConfig=false;
		        
                AACFrame frame=null;
            	// The ADTS header is decoded only from the first chunk of the PES, and only if 7
            	// bytes are present.
            	if (bytesCollected == 0)
            	{
            		if (dataLen>=7)
            		{
                        frame=AACUtils.decodeFrame(audioBuf, dataOffset);
                        if (lastRateIndex>=0)
                        	changedCodecConfig=!AACUtils.compareFrameParams(audioBuf, dataOffset, lastRateIndex, lastChannelIndex);
                        else
                        	changedCodecConfig=true;
                        skipBytes=7;
                        if (frame != null)
                            skipBytes+=frame.isErrorBitsAbsent()?0:2; 
            		}
            	}

            	if (fragmentState==0)
            	{
                	// For example, a 1400-byte PES whose first ADTS frame is 371 bytes holds
                	// several frames and is buffered (1); a PES equal to one frame is passed as
                	// fragments (-1).
                	if (frame!=null)
                		fragmentState=frameLength>frame.getSize()?1:-1;
            	}

                if (changedCodecConfig && frame != null)
                {
                    lastRateIndex=frame.getRateIndex();
                    lastChannelIndex=frame.getChannelIndex(); 
                    byte[] config = new byte[2];
                    AACUtils.encodeAACCodecConfig(frame, config, 0);
    				audioTrack.setCodecConfig(config);
    				track.getStream().resetSentMetadataFlag();
    				codecConfigPending=true;
                }
		    }
		    else if (audioCodec==2)
			{
				// For MP3, more than one frame per PES is assumed when the PES exceeds the first
				// frame size plus 4 header bytes.
				if (bytesCollected == 0)
				{
					if (dataLen >= 4)
					{
						if (mp3Header == null)
						{
							mp3Header = new MP3HeaderData();
							mp3HeaderBytes = new byte[4];
						}
						
						try
						{
							System.arraycopy(audioBuf, dataOffset, mp3HeaderBytes, 0, mp3HeaderBytes.length);
						}
						catch (Exception e) {}
						int headerBits = MP3BufferedDecoder.syncHeader((byte) 0, mp3HeaderBytes, mp3Header);
						if (headerBits != 0)
						{
							MP3BufferedDecoder.decodeHeader(headerBits, 0, mp3Header);
							int frameSize = MP3BufferedDecoder.calculateFrameSize(mp3Header);
	                		fragmentState=frameLength>frameSize+4?1:-1;
						}
					}
				}
			}
		}
		
		if (!audioFragmentMode || fragmentState > 0)
		{
			// Space kept at the front for the leftover of the previous PES, joined in flushAudio.
			int keepAhead = audioLeftover != null ? audioLeftover.length : 0;
			
			if (audioBuffer == null)
				audioBuffer = new byte[frameLength + keepAhead];
			
			try
			{
				System.arraycopy(audioBuf, audioBufLen, audioBuffer, keepAhead + bytesCollected, len);
			}
			catch (Exception e) {}
		}
		else
		{
			int remaining = 0;
			int offset = 0;
			
			// Header skipping may span chunks. For example, with 7 to skip and a 5-byte chunk,
			// nothing is added and 2 remain for the next chunk.
			if (skipBytes > 0)
			{
				if (skipBytes <= dataLen)
				{
					remaining = dataLen - skipBytes;
					offset = dataOffset + skipBytes;
					skipBytes = 0;
				}
				else
				{
					skipBytes -= dataLen;
					remaining = 0;
					offset = dataOffset + dataLen;
				}
			}
			else
			{
				remaining = dataLen;
				offset = dataOffset;
			}
			
			if (remaining > 0)
			{
				PacketFragment fragment=new PacketFragment(audioBuf,offset,remaining);
				audioPacket.addFragment(fragment);
			}
		}
		
		// All bytes count toward the frame length, including skipped header bytes.
		bytesCollected += len;
		
		if (bytesCollected == frameLength)
			flushAudio(track);
	}

	private final void appendVideoData(RTPTrack track, int continuityCounter, byte[] videoBuf, int videoBufLen, int len)
	{
		// Appends without a split point; continuity is checked only for counters of 0 or more, so
		// staged data passes -1.
		appendVideoFragment(track, continuityCounter, videoBuf, videoBufLen, len, false);
	}
	
	// replaces Annex B start codes by 4 byte NAL unit lengths
	private final void rewriteStartCodes(RTPPacket videoPacket)
	{
		// Walks the fragments and turns each 00 00 01 or 00 00 00 01 into a 4-byte big-endian
		// length of the NAL unit that follows. Each length is written once the next start code, or
		// the end, is found. For example, 00 00 00 01 + 5 bytes + 00 00 01 + 3 bytes becomes
		// lengths 5 and 3, with one zero inserted, for 16 bytes in total.
		int offset=0;
		
		int startOffset=-1;
		int startLen=-1;
		int startBufferOffset=-1;
		byte[] startBuffer=null;
		
		for(IPacketFragment packetFragment : videoPacket.getFragments())
		{
			byte[] buffer=packetFragment.getBuffer();
			int bufferOffset=packetFragment.getOffset();
			int bufferLen=packetFragment.getLen();
			
			boolean rewriteBuffer=false;
			
			// Stepping by 3 still hits a byte of 0 or 1 inside any 00 00 01, since every run of
			// three positions contains a multiple of 3.
			for(int p=0;p<bufferLen;p += 3)
			{
				if ((buffer[bufferOffset+p]&0xff) > 1)
					continue;
				
				boolean foundValid=false;
				boolean hasLeadingZero=false;
				int cnt=0;
				int pp=p;
				
				// look back for a 0 0 1 sequence
				for(;(buffer[bufferOffset+p]&0xff) <= 1;p--)
				{
					// Looks back at most two positions for the 00 00 01 that contains the hit.
					if (p<bufferLen-2 && buffer[bufferOffset+p+0]==0 && buffer[bufferOffset+p+1]==0 && buffer[bufferOffset+p+2]==1)
					{
						foundValid=true;
						break;
					}
					
					if (++cnt > 2 || p <= 0)
						break;
				}
				
				if (!foundValid)
				{
					p=pp;
					continue;
				}
				
				if (p > 0 && buffer[bufferOffset+p-1] == 0)
				{
					p--;
					hasLeadingZero=true;
				}
				
				// The length of the previous NAL runs from after its 4-byte field up to this start
				// code.
				if (startOffset >=0)
				{
					BufferUtils.intToByteArray(offset+p-(startOffset+startLen)-4, startBuffer, startBufferOffset+startLen, 4);
				}
				
				// a 3 byte start code needs one more byte for the length field
				if (!hasLeadingZero)
				{
					// A 3-byte code gets a zero inserted before it; the fragment is rebuilt one
					// byte longer so the 4-byte length fits.
					int newLen=bufferLen+1;
					byte[] newBuffer = new byte[newLen];
					
					int ppos=0;
					
					if (p > 0)
					{
						try
						{
							System.arraycopy(buffer,bufferOffset,newBuffer, ppos, p);
						}
						catch (Exception e) {}
						ppos+=p;
					}
					
					newBuffer[ppos]=0;ppos++;
						
					try
					{
						System.arraycopy(buffer,bufferOffset+p,newBuffer, ppos, bufferLen-p);
					}
					catch (Exception e) {}
					
					buffer=newBuffer;
					bufferOffset=0;
					bufferLen=newLen;
					rewriteBuffer=true;
				}
				
				// Remembers where this length field sits, by absolute offset and by buffer
				// position, for the write that happens when the next code is found.
				startOffset=offset;
				startLen=p;
				startBufferOffset=bufferOffset;
				startBuffer=buffer;
				
				// Together with the loop step, the scan resumes past this start code.
				p+=2;
			}

			if (rewriteBuffer)
			{
				packetFragment.setBuffer(buffer);
				packetFragment.setOffset(bufferOffset);
				packetFragment.setLen(bufferLen);
			}
			
			offset+=bufferLen;
		}
		
		// The last NAL unit runs to the end of all fragments.
		if (startOffset >=0)
		{
			BufferUtils.intToByteArray(offset-(startOffset+startLen)-4, startBuffer, startBufferOffset+startLen, 4);
		}
		
		// The packet size becomes the total length after any inserted bytes.
		videoPacket.setSize(offset);
	}
	
	
	/**
	 * Checks video continuity like appendAudioData, then adds the bytes to the packet. When the
	 * last fragment ends in a byte of 0 or 1, the new data is merged into it so a start code split
	 * across TS packets stays contiguous for rewriteStartCodes.
	 */
	private final void appendVideoFragment(RTPTrack track, int continuityCounter, byte[] videoBuf, int videoBufLen, int len, boolean splitPoint)
	{
		if (continuityCounter >= 0)
		{
			if (videoContinuity >= 0)
			{
				if (videoContinuity % 16 != continuityCounter)
					videoContinuityOk = false;
				videoContinuity++;
			}
			else
			{
				videoContinuity = continuityCounter + 1;
				videoContinuityOk = true;
			}
		}
		
		IPacketFragment lastPacketFragment=videoPacket.getLastFragment();
		
		if (lastPacketFragment!=null)
		{
			byte[] payload=lastPacketFragment.getBuffer();
			int payloadLen=lastPacketFragment.getLen();
			int payloadOffset=lastPacketFragment.getOffset();
			
			// merge when a start code may span the fragment boundary
			if (payloadLen > 0 && (payload[payloadOffset+(payloadLen-1)]&0xff) <= 1)
			{
				// The merge copies both parts into a new array; the packet size is raised by len
				// here because no fragment is added.
				byte newBuf[]=new byte[payloadLen+len];
			
				int ipos=0;
				
				try
				{
					System.arraycopy(payload, payloadOffset, newBuf, ipos, payloadLen);
				}
				catch (Exception e) {}
				ipos+=payloadLen;
				try
				{
					System.arraycopy(videoBuf, videoBufLen, newBuf, ipos, len);
				}
				catch (Exception e) {}
				ipos+=len;
				
				lastPacketFragment.setBuffer(newBuf);
				lastPacketFragment.setOffset(0);
				lastPacketFragment.setLen(ipos);
				
				accumulatedPayloadSize+=len;
				videoPacket.incSize(len);
				return;
			}
		}
		
		// Otherwise the data becomes a new fragment over the caller's buffer range.
		PacketFragment packetFragment = new PacketFragment(videoBuf,videoBufLen,len);
		videoPacket.addFragment(packetFragment);
		
		accumulatedPayloadSize+=len;
	}
}
