/*
 * Turns a live stream's FLV-style packets into Smooth Streaming fragments timed in 100ns units.
 * Type 9 packets carry H.264 video, grouped into fragments that start at keyframes. Type 8 packets
 * carry AAC or MP3 audio, split by keyframe alignment or by duration. Data-track payloads,
 * requested at a fixed interval, become text fragments. Each accepted media packet goes to the
 * packetizer at once through the start, add and end fragment calls, and finished fragments wait in
 * pending lists. Once a list holds more than readAheadSize entries, the oldest is removed and its
 * moof/mdat header is built, using the next fragments' start times and durations as read-ahead.
 * init must run before startStream or any packet, because almost every step reads settings from
 * the packetizer.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.drm.playready.PlayReadyEncryptionResult;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.dvr.impl.DvrPacketHandler;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.media.mp4.fragment.MP4TextTrackFragmentWriter;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * Everything in this class is per-stream state that persists from one packet to the next, so all
 * packets of one stream must reach the same instance in order.
 */
public class SmoothStreamingPacketHandler
{
	/**
	 * AVCC split into parts, taken from a sequence-header packet or looked up from the stream.
	 * Video frames are not stored while this is null.
	 */
	protected H264CodecConfigParts h264CodecConfigPart = null;
	/**
	 * Decoded AVCC; it supplies the frame dimensions and the NAL length-field size. It stays null
	 * when the parts came from the stream lookup, and then 4-byte length fields are assumed.
	 */
	protected H264CodecConfigInfo h264CodecConfigInfo = null;
	protected SmoothStreamingMediaInfoAudio mediaInfoAudio = new SmoothStreamingMediaInfoAudio();
	/**
	 * Used only in the audio fallback delta, when an audio timecode does not advance past the
	 * previous one.
	 */
	protected int audioSamplesPerFrame = 1024;
	protected SmoothStreamingMediaInfoVideo mediaInfoVideo = new SmoothStreamingMediaInfoVideo();
	/**
	 * Video fragment being filled. Null means the next accepted frame opens a new fragment at its
	 * own timecode.
	 */
	protected SmoothStreamingPendingFragment pendingVideoFragment = null;
	/**
	 * Audio fragment being filled. Null means the next accepted audio frame opens a new fragment.
	 */
	protected SmoothStreamingPendingFragment pendingAudioFragment = null;
	/**
	 * Closed video fragments whose headers are not yet built. They are held until more than
	 * readAheadSize exist, so that each header can describe the fragments that follow it.
	 */
	protected List<SmoothStreamingPendingFragment> pendingVideoFragments = new ArrayList<SmoothStreamingPendingFragment>();
	/**
	 * Closed audio fragments awaiting headers, drained the same way as the video list.
	 */
	protected List<SmoothStreamingPendingFragment> pendingAudioFragments = new ArrayList<SmoothStreamingPendingFragment>();
	/**
	 * True until the first keyframe after startStream. resetStream does not set it back, so a
	 * timecode reset does not make the handler wait for a keyframe again.
	 */
	protected boolean waitingForKeyFrame = true;
	/**
	 * Last accepted audio timecode in 100ns units; -1 means none yet, so the next packet is
	 * accepted without a backwards check.
	 */
	protected long lastAdjAudioTimecode = -1;
	protected long lastAdjVideoTimecode = -1;
	/**
	 * Allows one backwards-timecode warning per track until the next reset.
	 */
	protected boolean lastAdjAudioTimecodeWarning = true;
	protected boolean lastAdjVideoTimecodeWarning = true;
	/**
	 * Counts consecutive backwards audio packets. An accepted packet zeroes it, and a value above
	 * 10 on either track triggers resetStream.
	 */
	protected int lastAdjAudioTimecodeBackwardsCount = 0;
	protected int lastAdjVideoTimecodeBackwardsCount = 0;
    /**
     * Set by the first non-config video frame. After that, when alignAudioWithVideo is on, audio
     * fragments close on video keyframes rather than on a target duration.
     */
    protected boolean videoExists = false;
    /**
     * Set by any accepted video keyframe, including one that did not close a video fragment, and
     * cleared when an audio fragment closes. This lets the next audio break follow a newer
     * keyframe.
     */
    protected boolean videoHitKeyFrame = false;
    /**
     * Counts keyframes that were not used as breaks because the fragment was shorter than the
     * minimum. It is zeroed on every real break.
     */
    protected int videoMinDurationSkipBreakCount = 0;
    protected LiveStreamPacketizerSmoothStreaming smoothStreamingPacketizer = null;
    protected PlayReadyEncryptor	playReadyEncryptorAudio = null;
    protected PlayReadyEncryptor	playReadyEncryptorVideo = null;
    /**
     * Ring of the first three video fragment durations, in 100ns units, logged once when
     * fragmentDurationIndex reaches 3.
     */
    protected long[] fragmentDurations = new long[3];
    protected int fragmentDurationIndex = 0;
    /**
     * Buffers packets per avContextId when packetSortTime is positive. It is replaced on every
     * reset, so held packets are discarded.
     */
    protected LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();
    /**
     * Data-track fragments waiting for enough successors to fill the read-ahead fields of their
     * headers.
     */
    protected List<SmoothStreamingPendingDataFragment> pendingDataFragments = new ArrayList<SmoothStreamingPendingDataFragment>();
    /**
     * Packet time in ms of the last data-track request; -1 forces a request on the next packet.
     */
    protected long lastLiveDataRequestTimecode = -1;
    
	/**
	 * Must be called before any other method, since startStream and every packet path dereference
	 * this packetizer.
	 */
	public void init(LiveStreamPacketizerSmoothStreaming smoothStreamingPacketizer)
	{
		this.smoothStreamingPacketizer = smoothStreamingPacketizer;
	}

	public void startStream(IMediaStream stream)
	{
		// Full reset, including the packetizer's current fragments and the keyframe wait, so a
		// restarted stream begins on a clean keyframe boundary.
		resetAll();

		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.insert("", 61 - 15)+smoothStreamingPacketizer.getContextStr()+"");
    }

	/**
	 * Light reset used after repeated backwards timecodes. It clears timecode tracking and the
	 * sorter but keeps codec info, pending fragments and waitingForKeyFrame, so the fragments in
	 * progress continue with the next packet.
	 */
	public void resetStream(IMediaStream stream)
	{
		lastAdjAudioTimecode = -1;
		lastAdjVideoTimecode = -1;
		lastAdjAudioTimecodeWarning = true;
		lastAdjVideoTimecodeWarning = true;
		lastAdjAudioTimecodeBackwardsCount = 0;
		lastAdjVideoTimecodeBackwardsCount = 0;
        videoMinDurationSkipBreakCount = 0;
        
        lastLiveDataRequestTimecode = -1;
        // A fresh sorter drops any packets it was still holding for reordering.
        packetSorter = new LiveReceiverPacketSorter();
	}

	/**
	 * Unlike resetStream, this also discards the open and queued fragments and the video/keyframe
	 * flags, and it tells the packetizer to drop its current audio and video fragments.
	 */
	private final void resetAll()
	{
        waitingForKeyFrame = true;
        
		lastAdjAudioTimecode = -1;
		lastAdjVideoTimecode = -1;
		lastAdjAudioTimecodeWarning = true;
		lastAdjVideoTimecodeWarning = true;
		lastAdjAudioTimecodeBackwardsCount = 0;
		lastAdjVideoTimecodeBackwardsCount = 0;
        videoMinDurationSkipBreakCount = 0;
        videoExists = false;
        
        videoHitKeyFrame = false;
        
        // A new array rather than zeroing it, so the three-fragment duration log fires again after
        // a restart.
        fragmentDurations = new long[3];
        fragmentDurationIndex = 0;

        lastLiveDataRequestTimecode = -1;
        packetSorter = new LiveReceiverPacketSorter();

		pendingAudioFragment = null;
		pendingVideoFragment = null;
		
		pendingAudioFragments.clear();
		pendingVideoFragments.clear();
		pendingDataFragments.clear();

		// Keeps the packetizer in step with the pending fragments nulled above.
		smoothStreamingPacketizer.clearFragmentAudio();
		smoothStreamingPacketizer.clearFragmentVideo();
		
	}

    // sums the timecode deltas of the frames; a negative delta reuses the previous valid one
	public long recalculateDuration(SmoothStreamingPendingFragment pendingFragment, long finalTime)
	{
		// prev_timecode -1 marks "no frame seen", so the first frame only sets the reference.
		// Example: frames at 0, 400, 300 and 700 with finalTime 1000 give 400, then 400 reused for
		// the -100 step, then 400, then the tail 300, for 1500.
		long prev_timecode = -1;
		long duration = 0;
		long prev_delta = 0;
		for (IMP4MediaPacket mediaPacket : pendingFragment.frames)
		{
			long timecode = mediaPacket.getTimecode();
			if(prev_timecode >= 0)
			{
				long delta = timecode - prev_timecode;
				if (delta < 0)
					delta = prev_delta;
				else
					prev_delta = delta;
				duration += delta;
			}
			prev_timecode = timecode;
		}

		// The tail is the gap from the last frame to finalTime, the next fragment's start. An
		// empty fragment skips it and returns 0.
		if (prev_timecode >= 0)
		{
			long delta = finalTime - prev_timecode;
			if (delta < 0)
				delta = prev_delta;
			duration += delta;
		}

		return duration;
	}

	/**
	 * Entry point for each packet. It either handles the packet directly or lets the sorter decide
	 * which buffered packets to release.
	 */
	public void handlePacket(long avContextId,IMediaStream stream,AMFPacket amfPacket)
	{
		// re-sort packets. Pass through when smoothStreamingPacketizer.packetSortTime <= 0
		if( smoothStreamingPacketizer.packetSortTime <= 0)
			handlePacketSorted(avContextId,stream,amfPacket);
		else
		{
			// With sorting on, a packet may come out on a later call or together with others; the
			// sorter is keyed by avContextId.
			packetSorter.addPacket(amfPacket, avContextId);
			// May return an empty list, in which case nothing is processed for this packet yet.
			List<AMFPacket> packets = packetSorter.getPackets(avContextId, smoothStreamingPacketizer.packetSortTime);
			if(packets.size() > 0)
			{
				for(AMFPacket sortedAmfPacket : packets)
					handlePacketSorted(avContextId,stream,sortedAmfPacket);
			}
		}
	}

	/**
	 * Dispatches one packet by type: 9 for video, 8 for audio, and 18 or 15 for the RTMP data
	 * messages. The data-track check runs first for every type, and the backwards-timecode check
	 * runs last even after an exception.
	 */
	public void handlePacketSorted(long avContextId,IMediaStream stream,AMFPacket amfPacket)
	{
		int pktType = amfPacket.getType();
    	int bodySize = amfPacket.getSize();
    	long pktTime = amfPacket.getAbsTimecode();			// in ms
    	// The ms timecode is scaled by 10,000 to 100ns units, for example 2500 ms becomes
    	// 25,000,000.
    	long pktTime100ns = pktTime * 10000L;				// convert to 100ns
    	
    	try
    	{
    		// create data fragments
    		if (smoothStreamingPacketizer.enableDataEvents && (lastLiveDataRequestTimecode == -1 || pktTime > lastLiveDataRequestTimecode+smoothStreamingPacketizer.dataEventFrequency))
    		{
    			// Runs on the first packet and then whenever the packet time passes the last
    			// request by more than dataEventFrequency ms. With a frequency of 1000 and the
    			// last request at 5000, a packet at 6000 does not fire it but one at 6001 does.
    			performLiveDataTrackCallbacks(pktTime);
    			lastLiveDataRequestTimecode = pktTime;
    		}
    		
    		if (pktType == 9) // Video
    		{
    			// The FLV video body has byte 0 holding frame type and codec, byte 1 the AVC
    			// packet type, and bytes 2 to 4 the composition offset, so the NAL data starts at
    			// offset 5.
    			if (bodySize >= 5)
    			{
	        		byte[] pktData = amfPacket.getData();
	        		int pktOffset = 5;
	    			int pktSize = bodySize - pktOffset;
	    			int flvTag = pktData[0]&0xFF;
	    			int h264Flag = pktData[1]&0xFF;
	    			int flvCodec = FLVUtils.getVideoCodec(flvTag);
	    			// Codec 7 is AVC in FLV; packets with any other video codec are ignored.
	    			if (flvCodec == 7)
	    			{
	    				// AVC packet type 0 is the sequence header and 1 is a NAL unit. Other
	    				// non-1 types fall into this branch and are ignored.
	    				if (flvCodec == 7 && h264Flag != 1)
	    				{
	    					// codec config packet
	    					if (h264Flag == 0)
	    					{
	    						// The parts feed the codec private data and the older
	    						// NAL-delimiting path, while the decoded info gives sizes and the
	    						// NAL length width.
	    						h264CodecConfigPart = H264Utils.breakApartAVCC(pktData, pktOffset, pktSize);
	    						h264CodecConfigInfo = H264Utils.decodeAVCC(pktData, pktOffset);
	    						if (h264CodecConfigPart != null)
	    						{
	    							// Codec private data for the video media info, built from the
	    							// AVCC parts.
	    							byte[] codecPrivateData = H264Utils.configPartsToSmoothPrivateData(h264CodecConfigPart);
	    							mediaInfoVideo.setVideoCodecPrivateData(codecPrivateData);
	    						}
	    						mediaInfoVideo.setVideoWidth(h264CodecConfigInfo.width);
	    						mediaInfoVideo.setVideoHeight(h264CodecConfigInfo.height);
	    						mediaInfoVideo.setDisplayWidth(h264CodecConfigInfo.displayWidth);
	    						mediaInfoVideo.setDisplayHeight(h264CodecConfigInfo.displayHeight);
	    						mediaInfoVideo.setVideoFourCC(FileChunk.getChars(466 / 68, ""));
	    					}
	    				}
	    				else
	    				{
	                		// Frame type 1 is a keyframe, which gates the start of storage and
	                		// fragment breaks.
	                		int flvFrameType = FLVUtils.getFrameType(flvTag);
	       		         	int ctsTimecode = 0;
	       		
	   	                 	videoExists = true;
	  	                	// Composition offset in ms, scaled to 100ns units like the timecode.
	  	                	if (flvCodec == 7 && bodySize >= 5)
	   	                    	ctsTimecode = FLVUtils.getVideoTimecodeOffset(pktData) * 10000;
		
	    					// need to wait for a keyframe before storing in a fragment
	    					if (!waitingForKeyFrame || flvFrameType == 1)
	    					{
			                	// Once one keyframe has been seen, every later frame passes this
			                	// gate regardless of its type.
			                	if (flvFrameType == 1)
			                		videoHitKeyFrame = true;
		    					waitingForKeyFrame = false;
		    					
		     					// scan back for avc codec config header frame
								if (h264CodecConfigPart == null)
								{
									// Covers a join mid-stream where no sequence header has been
									// seen: the stream's config packet for this time supplies the
									// parts, but not the decoded info.
									AMFPacket videoCodecConfigPacket = stream.getVideoCodecConfigPacket(pktTime);
									if (videoCodecConfigPacket != null)
										h264CodecConfigPart = H264Utils.breakApartAVCC(videoCodecConfigPacket.getData(), 5, (videoCodecConfigPacket.getSize() - 5));
								}
								
								// Without config parts the frame is dropped, even though the
								// keyframe gate has already opened.
								if (h264CodecConfigPart != null)
		    					{
									// determine if we need to create a new fragment
									if (pendingVideoFragment != null)
									{
										// A break happens only on a keyframe and only when the
										// current fragment already has frames.
										boolean addNewFragment = (flvFrameType == 1 && pendingVideoFragment.frames.size() > 0);
										if (addNewFragment && smoothStreamingPacketizer.smoothMinimumVideoFragmentDuration > 0)
										{
											// The minimum is given in ms and scaled by 10,000.
											// With a 4000 ms minimum and keyframes every 0.5 s,
											// the breaks at 0.5, 1.0 and 1.5 s are skipped (counts
											// 1 to 3), and the fourth at 2.0 s is forced.
											long fragmentDuration = pktTime100ns - pendingVideoFragment.startTime;
											if (fragmentDuration > 0 && fragmentDuration < smoothStreamingPacketizer.smoothMinimumVideoFragmentDuration*10000)
											{
												videoMinDurationSkipBreakCount++;
												if (videoMinDurationSkipBreakCount < 4) // allow a max of four intervals before forcing a break
											   		addNewFragment = false;
											}
										}
										
										if (addNewFragment)
										{
					        				// Duration runs to this keyframe, which becomes the
					        				// next fragment's start. A backwards jump makes it
					        				// negative, and then it is rebuilt from the frame
					        				// deltas.
					        				pendingVideoFragment.duration = pktTime100ns - pendingVideoFragment.startTime;
					        				if (pendingVideoFragment.duration < 0)
					        					pendingVideoFragment.duration = recalculateDuration(pendingVideoFragment, pktTime100ns);
					        				pendingVideoFragments.add(pendingVideoFragment);
		
											// Tells the packetizer the fragment's span, from its
											// start to this keyframe's time.
											smoothStreamingPacketizer.endFragmentVideo(pendingVideoFragment.startTime,pktTime100ns);
					        				videoMinDurationSkipBreakCount = 0;
		
					        				// log the durations of the first three fragments
					        				fragmentDurations[(fragmentDurationIndex%fragmentDurations.length)] = pendingVideoFragment.duration;
					        				fragmentDurationIndex++;
					        				if (fragmentDurationIndex == fragmentDurations.length)
					        				{
					        					String s = "";
					        					boolean allUnderSpecification = true;
					        					for(int i=0;i<fragmentDurations.length;i++)
					        					{
					        						if (i>0)
					        							s+= "";
					        						// Integer division to tenths of a second and then
					        						// /10.0, so 20,345,678 becomes 2.0 s. A fragment of
					        						// 4.1 s or more turns the info log into a warning.
					        						double fragmentDurationSeconds = fragmentDurations[i] / 1000000L / 10.0;
					        						if (fragmentDurationSeconds >= 4.1)
					        							allUnderSpecification = false;
					        						s+= fragmentDurationSeconds+"";
					        					}
					        					if (allUnderSpecification)
					        						WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.insert("", 1361 / 197)+smoothStreamingPacketizer.getContextStr()+FileChunk.getChars(41 - 15, "")+s+"");
					        					else
					        						WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.insert("", 13 * 5)+smoothStreamingPacketizer.getContextStr()+Base64.insert("", 95 + 83)+s+"");
					        				}
		
					        				// check for new headers to be generated
					                		Map<Long, SmoothStreamingFragmentHeader> mapNewHeaders = buildVideoHeaders(pendingVideoFragments);
					                		// Holds a header for each queued fragment that now has
					                		// readAheadSize successors, keyed by its start time,
					                		// and passes it to the packetizer with the current
					                		// video info.
					                		for( Long key : mapNewHeaders.keySet() )
					                		{
					                			SmoothStreamingFragmentHeader thisHeader = mapNewHeaders.get(key);
					                			smoothStreamingPacketizer.setFragmentVideoHeader(key, thisHeader, mediaInfoVideo);
					                		}
					                		mapNewHeaders.clear();
		
				                			// Clearing the fragment here makes the block below
				                			// open a new one starting at this keyframe.
				                			pendingVideoFragment = null;
										}
									}
									
									if (pendingVideoFragment == null)
									{
										pendingVideoFragment = new SmoothStreamingPendingFragment();
										// startTime is set here only while the new fragment
										// reports -1, so the fragment begins at this packet's
										// 100ns time.
										if (pendingVideoFragment.startTime == -1)
											pendingVideoFragment.startTime = pktTime100ns;
		
										// The packetizer's fragment is keyed by this start time,
										// which addFragmentVideoMediaPacket later passes back.
										smoothStreamingPacketizer.startFragmentVideo(pktTime100ns);
										
										// Sample data is kept only when encrypting, and its
										// presence later adds the PlayReady box to the header.
										if (smoothStreamingPacketizer.playReadyEncryptorVideo != null)
											pendingVideoFragment.playReadySampleData = new PlayReadySampleData();
									}
									
					        		// A frame earlier than the last accepted one is dropped and
					        		// counted, after any fragment break or open above has already
					        		// happened. Only the first such frame since a reset logs a
					        		// warning.
					        		if (lastAdjVideoTimecode >= 0 && pktTime100ns < lastAdjVideoTimecode)
					        		{
					        			if (lastAdjVideoTimecodeWarning)
					        			{
					        				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(FileChunk.getChars(14 - 31, "")+smoothStreamingPacketizer.getContextStr()+Base64.insert("", 32 - -36)+pktTime100ns+""+lastAdjVideoTimecode);
					        				lastAdjVideoTimecodeWarning = false;
					        			}
					        			lastAdjVideoTimecodeBackwardsCount++;
					        		}
					        		else
					        		{
					        			// An accepted frame becomes the new reference and ends any
					        			// run of backwards frames.
					        			lastAdjVideoTimecode = pktTime100ns;
					        			lastAdjVideoTimecodeBackwardsCount = 0;
		
					        			// 4 is assumed when only the parts are known, for example
					        			// after the stream lookup.
					        			int nalUnitLen = 4;
					        			if (h264CodecConfigInfo != null)
					        				nalUnitLen = h264CodecConfigInfo.nalUnitLen;
					        			
					        			// convert NAL unit length fields to 4 bytes
					        			if (nalUnitLen != 4)
					        			{
					                		// Rewrites the length prefixes to 4 bytes. A null
					                		// result keeps the original buffer and offsets.
					                		byte[] data2 = H264Utils.fixNALUnitSizeLen(pktData, pktOffset, pktSize, nalUnitLen, 4);
					                		if (data2 != null)
					                		{
					                			pktData = data2;
					                			pktOffset = 0;
					                			pktSize = pktData.length;
					                		}
					        			}
					        			
					        			PacketFragmentList fragmentList = null;		        			
					        			// Version 2 and above stores the length-prefixed payload
					        			// as is, optionally PlayReady-encrypted. Older versions
					        			// convert it to delimited NAL units using the config parts
					        			// and are never encrypted.
					        			if (smoothStreamingPacketizer.smoothStreamingMediaMajorVersion >= 2)
					        			{
						        			// encrypt if necessary 
						        			if (smoothStreamingPacketizer.playReadyEncryptorVideo != null)
						        			{
						        		        PlayReadyEncryptionResult encryptResult = PlayReadyUtils.encryptVideo(smoothStreamingPacketizer.playReadyEncryptorVideo, pktData, pktOffset, pktSize, smoothStreamingPacketizer.smoothPlayReadyH264ClearSize);
						        		        // A null result leaves fragmentList null, so the
						        		        // frame is not stored, though its timecode has
						        		        // already been accepted.
						        		        if (encryptResult != null)
						        		        {
						        		        	fragmentList = encryptResult.getFragments();
						        		        	pendingVideoFragment.playReadySampleData.add(encryptResult);
						        		        }
						        			}
						        			else
						        			{
						        				fragmentList = new PacketFragmentList();
						        				fragmentList.addPacketFragment(new PacketFragment(pktData, pktOffset, pktSize));
						        			}
					        			}
					        			else
					        			{
					        				fragmentList = H264Utils.breakH264PacketIntoDelimitedNALUnits(pktData, pktOffset, pktSize, flvFrameType, h264CodecConfigPart);
					        			}
		        				
					        			if (fragmentList != null)
					        			{
					        				// The same packet goes to the packetizer right away
					        				// and into the pending frames, which are later used to
					        				// build this fragment's header.
					        				SmoothStreamingMediaPacket mediaPacket = new SmoothStreamingMediaPacket();
						        			mediaPacket.setType(9);
					        				mediaPacket.getFragmentList().addPacketFragments(fragmentList);
					        				mediaPacket.setTimecode(pktTime100ns);
						                	mediaPacket.setCTTS(ctsTimecode);
					        				mediaPacket.setFrameType(flvFrameType);
					        				
					        				smoothStreamingPacketizer.addFragmentVideoMediaPacket(pendingVideoFragment.startTime, mediaPacket);
					                		
						        			// accumulate fragment
						        			pendingVideoFragment.frames.add(mediaPacket);
						        			// The accumulated size feeds calculateBitrate when the
						        			// video bitrate is first set.
						        			pendingVideoFragment.size += fragmentList.size();
					        			}
					        		}
		    					}
	    					}
	    				}
	    			}
    			}
    		}
    		else if (pktType == 8) // Audio
    		{
    			// The FLV audio body has byte 0 holding the sound format. For AAC, byte 1 is the
    			// packet type; for MP3, the frame starts at byte 1.
    			if (bodySize >= 2)
    			{
	    			byte[] pktData = amfPacket.getData();
	    			int flvTag = pktData[0]&0xFF;
	    			int aacHeader = pktData[1]&0xFF;
	    			int flvSoundFmt = FLVUtils.getAudioCodec(flvTag);
	    			// Format 10 is AAC and 2 is MP3; all other audio formats are ignored.
	    			if (flvSoundFmt == 10 || flvSoundFmt == 2)
	    			{
	    				// AAC packet type 0 is the AudioSpecificConfig; other non-1 types fall in
	    				// here and are ignored.
	    				if (flvSoundFmt == 10 && aacHeader != 1)
	    				{
		                	// initialize AAC codec info
	    					if (aacHeader == 0)
	    					{
	                			// The config starts after the two header bytes. A null frame
	                			// leaves the rate and channels unset, but the tags and
	                			// WAVEFORMATEX are still set.
	                			AACFrame theframe = AACUtils.decodeAACCodecConfig(pktData, 2);
	                			if (theframe != null)
	                			{
                    				mediaInfoAudio.setAudioSamplingRate(theframe.getSampleRate());
                    				mediaInfoAudio.setAudioChannels(theframe.getChannels());
                    				mediaInfoAudio.setAudioBitsPerSample(16);     // 16 Bit
                    				// Bytes per sample frame at 16 bits, so a stereo stream gives
                    				// 4.
                    				mediaInfoAudio.setAudioPacketSize(theframe.getChannels()*2);		// same as bytesPerSample
	                			}
            					mediaInfoAudio.setAudioFourCC(Base64.insert("", -35 - 31));
                				mediaInfoAudio.setAudioTag(Base64.insert("", 37 * 19));
	                			// Setting WAVEFORMATEX is what allows audio fragments to be built
	                			// at the check further down.
	                			byte[] waveFormatEx = AACUtils.codecConfigToWaveFormatEX(pktData, 2, bodySize-2);
	                			mediaInfoAudio.setAudioWaveFormatEx(waveFormatEx);
	    					}
	    				}
	    				else
	    				{
	                    	// initialize MP3 codec info
	        				if (flvSoundFmt == 2 && mediaInfoAudio.getAudioWaveFormatEx() == null)
	        				{
	        					if (bodySize >= 5)
	        					{
		                			// Copies the 4-byte MP3 frame header that follows the FLV tag
		                			// byte.
		                			byte[] mp3FrameData = new byte[4];
		                			System.arraycopy(pktData, 1, mp3FrameData, 0, mp3FrameData.length);
		                			
		                			byte[] mp3WaveFormatEx = MP3Utils.mp3FrameToWaveFormatEX(mp3FrameData);
		                			if (mp3WaveFormatEx != null)
		                			{
		                				mediaInfoAudio.setAudioWaveFormatEx(mp3WaveFormatEx);
		                			}
		                			
		                			int offset = 0;
		
		                			// check for a valid mp3 frame and set the sample rate/channel count
		                			// to match what is being received in the frames
		            				MP3HeaderData streamHeaderData = new MP3HeaderData();
									int streamSyncHeader = MP3BufferedDecoder.syncHeader((byte)offset, mp3FrameData, streamHeaderData);
									// Zero means no frame sync was found, and then the rate and
									// channels from the header decode are not applied.
									if (streamSyncHeader != 0)
									{
										MP3BufferedDecoder.decodeHeader(streamSyncHeader, 0, streamHeaderData);
										
										int channelCount = 2;
										int samplingRate = MP3BufferedDecoder.frequency(streamHeaderData);
		
										// Mode 3 is single channel and modes 0 to 2 are
										// two-channel. Any other value keeps 2.
										switch(streamHeaderData.h_mode)
										{
											case 0: channelCount = 2; break;	// STEREO
											case 1: channelCount = 2; break;	// JOINT_STEREO
											case 2: channelCount = 2; break;	// DUAL_CHANNEL
											case 3: channelCount = 1; break;	// SINGLE_CHANNEL
										}
		
										mediaInfoAudio.setAudioSamplingRate(samplingRate);
										mediaInfoAudio.setAudioChannels(channelCount);
										mediaInfoAudio.setAudioBitsPerSample(16);
										mediaInfoAudio.setAudioPacketSize(channelCount*2);      // same as bytesPerSample
										
									}
		                			
		                			mediaInfoAudio.setAudioFourCC(FileChunk.getChars(1149 / 195, ""));
		                			
		                			// Layer values below 3 get a different audio tag and a warning
		                			// naming the layer.
		                			if (streamHeaderData.h_layer < 3)
		                			{
		                				mediaInfoAudio.setAudioTag(Base64.insert("", 55 * 35));
		                				String layerStr = FileChunk.getChars(626 / 186, "")+MP3Utils.layerToObjectType(streamHeaderData.h_layer);
		                				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.insert("", 4 + 106)+stream.getContextStr()+Base64.insert("", 532 / 139)+layerStr+Base64.insert("", 7 * 7));
		                			}
		                			else
		                			{
		                				mediaInfoAudio.setAudioTag(FileChunk.getChars(-56 - -5, ""));
		                			}
	        					}
	        				}
	
	        				// Audio, including AAC frames that arrive before the config, is
	        				// dropped until WAVEFORMATEX is known.
	        				if (mediaInfoAudio.getAudioWaveFormatEx() != null)
	        				{
	        					// create/flush pending fragment
	            				if (pendingAudioFragment != null)
	            				{
	            					boolean addNewFragment = false;
	            					// Aligned mode closes a non-empty fragment after a video
	            					// keyframe, or once accumulated frame deltas pass the maximum
	            					// in ms times 10,000. For example, 3000 ms becomes 30,000,000.
	            					if (videoExists && smoothStreamingPacketizer.alignAudioWithVideo)
	            					{
	            						addNewFragment = (pendingAudioFragment.startTime >= 0 && pendingAudioFragment.frames.size() > 0 && (videoHitKeyFrame || pendingAudioFragment.durationAccum > (smoothStreamingPacketizer.smoothFragmentMaximumAudioDuration*10000)));
	            					}
	            					else
	            					{
	            	            		// Unaligned mode closes when time goes before the fragment
	            	            		// start or the span passes the target. With a 2000 ms
	            	            		// target and a start of 0, a packet at 20,000,001 closes
	            	            		// it.
	            	            		addNewFragment = (pendingAudioFragment.startTime >= 0 && (pktTime100ns < pendingAudioFragment.startTime || (pktTime100ns - pendingAudioFragment.startTime) > (smoothStreamingPacketizer.smoothFragmentTargetAudioDuration*10000)));
	            					}
	            					
	            					if (addNewFragment)
	            					{
	                    				// Cleared so the next aligned audio break waits for a
	                    				// newer video keyframe.
	                    				videoHitKeyFrame = false;
	            						
		                				// Same rule as video: the span to this packet, rebuilt
		                				// from frame deltas if it is negative.
		                				pendingAudioFragment.duration = pktTime100ns - pendingAudioFragment.startTime;
		                				if (pendingAudioFragment.duration < 0)
		                					pendingAudioFragment.duration =  recalculateDuration(pendingAudioFragment, pktTime100ns);
		                				
		                				pendingAudioFragments.add(pendingAudioFragment);
	
										smoothStreamingPacketizer.endFragmentAudio(pendingAudioFragment.startTime,pktTime100ns);
	
										// check for new headers to be generated
		                        		Map<Long, SmoothStreamingFragmentHeader> mapNewHeaders = buildAudioHeaders(pendingAudioFragments);
		                        		for( Long key : mapNewHeaders.keySet() )
		                        		{
		                        			SmoothStreamingFragmentHeader thisHeader = mapNewHeaders.get(key);
		                        			smoothStreamingPacketizer.setFragmentAudioHeader(key, thisHeader, mediaInfoAudio);
		                        		}
		                        		mapNewHeaders.clear();
		                        		
		        						pendingAudioFragment = null;
	            					}
	            				}
	        					
	        					if (pendingAudioFragment == null)
	        					{
	    							// Opened after a break or on the first accepted packet, and
	    							// keyed in the packetizer by its start time.
	    							pendingAudioFragment = new SmoothStreamingPendingFragment();
	    							if (pendingAudioFragment.startTime == -1)
	    								pendingAudioFragment.startTime = pktTime100ns;            					
	               					
	            					smoothStreamingPacketizer.startFragmentAudio(pendingAudioFragment.startTime);
	                            	
	                            	if (smoothStreamingPacketizer.playReadyEncryptorAudio != null)
	                            		pendingAudioFragment.playReadySampleData = new PlayReadySampleData();
	        					}
	            				
	        	        		// Backwards packets are dropped and counted as for video, with a
	        	        		// single warning until the next reset.
	        	        		if (lastAdjAudioTimecode >= 0 && pktTime100ns < lastAdjAudioTimecode)
	        	        		{
	        	        			if (lastAdjAudioTimecodeWarning)
	        	        			{
	        	        				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(FileChunk.getChars(4 - -9, "")+smoothStreamingPacketizer.getContextStr()+Base64.insert("", 1100 / 183)+pktTime100ns+""+lastAdjAudioTimecode);
	        	        				lastAdjAudioTimecodeWarning = false;
	        	        			}
	        	        			lastAdjAudioTimecodeBackwardsCount++;
	        	        		}
	        	        		else
	        	        		{
	            					// The first accepted packet after a reset only sets the
	            					// reference, so durationAccum grows from the second packet on.
	            					if (lastAdjAudioTimecode >= 0)
	            					{
	            						long durationAudioDelta = (pktTime100ns - lastAdjAudioTimecode);
	            						if (durationAudioDelta <= 0) // if duration delta is invalid, assign based on sample rate and audio samples per frame setting
	            						{
	                	                	// With no usable delta, a step of sampling rate
	                	                	// divided by audioSamplesPerFrame in integer math is
	                	                	// used, for example 44100 / 1024 = 43.
	                	                	int audioSampleRate = 48000;
	                	                	if (mediaInfoAudio != null)
	                	                		audioSampleRate = mediaInfoAudio.getAudioSamplingRate();
	                	                	durationAudioDelta = (audioSampleRate / audioSamplesPerFrame);
	            						}
	            						pendingAudioFragment.durationAccum += durationAudioDelta;
	            					}
	            					
		        					lastAdjAudioTimecode = pktTime100ns;
		        					lastAdjAudioTimecodeBackwardsCount = 0;
		        					
		        					// AAC frames carry a two byte header, MP3 frames one
		        					int noffset = (flvSoundFmt == 10) ? 2 : 1;
	
		        					// create fragment
		        					SmoothStreamingMediaPacket mediaPacket = new SmoothStreamingMediaPacket();
		        					mediaPacket.setType(8);
		        					mediaPacket.setTimecode(pktTime100ns);
		        					
		        					// When encrypting, the encrypted fragments replace the plain
		        					// payload, and the result is recorded for the header's
		        					// PlayReady box.
		        					if (smoothStreamingPacketizer.playReadyEncryptorAudio != null)
		        					{
		        						PlayReadyEncryptionResult encryptionResult = PlayReadyUtils.encryptAudio(smoothStreamingPacketizer.playReadyEncryptorAudio, pktData, noffset, bodySize-noffset);
		        						if (encryptionResult != null)
		        						{
		        							mediaPacket.setFragmentList(encryptionResult.getFragments());
		        							pendingAudioFragment.playReadySampleData.add(encryptionResult);
		        						}
		        					}
		        					else
		        					{
		        						// Unencrypted audio is referenced in place from the packet
		        						// buffer, skipping the FLV header bytes.
		        						PacketFragmentList fragmentList2 = mediaPacket.getFragmentList();
		        						fragmentList2.addPacketFragment(new PacketFragment(pktData, noffset, bodySize-noffset));
		        					}
		        					
		        					// write to fragment (no header)
		        					smoothStreamingPacketizer.addFragmentAudioMediaPacket(pendingAudioFragment.startTime, mediaPacket);
	
		        					// accumulate fragment
		        					pendingAudioFragment.frames.add(mediaPacket);
		        					// Payload size feeds calculateBitrate when the audio bitrate
		        					// is first set.
		        					pendingAudioFragment.size += mediaPacket.getSize();
		        					
		        				}
	        				}
	    				}
	    			}
    			}
    		}
    		else if (pktType == 18 || pktType == 15)
    		{
                // Data messages are forwarded unchanged to the data handler when data events are
                // on; otherwise they are ignored.
                if (smoothStreamingPacketizer.enableDataEvents)
                {
                	// data events
                	IHTTPStreamerSmoothLivePacketizerDataHandler dataHandler = smoothStreamingPacketizer.getDataHandler();
                	if (dataHandler != null)
                		dataHandler.onDataPacket(amfPacket);
                }
    		}
    	}
    	catch(Exception e)
    	{
    		// Any exception ends this packet's processing, so the packet is lost, but the
    		// backwards-timecode check below still runs.
    		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(FileChunk.getChars(38 + 31, "")+e.toString());
    		e.printStackTrace();
    	}
    	
		// More than 10 consecutive backwards packets on either track triggers a light reset. That
		// clears the reference timecodes, so the next packet is accepted at whatever time it
		// carries.
		if (lastAdjAudioTimecodeBackwardsCount > 10 || lastAdjVideoTimecodeBackwardsCount > 10)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.insert("", 410 / 116)+smoothStreamingPacketizer.getContextStr()+Base64.insert("", -3 - 32)+lastAdjAudioTimecodeBackwardsCount+""+lastAdjVideoTimecodeBackwardsCount+FileChunk.getChars(535 / 137, ""));
			lastAdjAudioTimecodeBackwardsCount = 0;
			lastAdjVideoTimecodeBackwardsCount = 0;
			resetStream(stream);
		}
	}
	
	/**
	 * Bits per second over all queued fragments: bytes × 8 × 10,000,000 / duration in 100ns. For
	 * example, 250,000 bytes over 20,000,000 gives 1,000,000. A total duration of zero returns 0.
	 */
	private final int calculateBitrate(List<SmoothStreamingPendingFragment> pendingFragmentsList)
	{
		long totalDuration = 0;
		long totalBytes = 0;
		int bitrate = 0;
		
		for(SmoothStreamingPendingFragment thisAudioFragment : pendingFragmentsList)
		{
			totalDuration += thisAudioFragment.duration;
			totalBytes += thisAudioFragment.size;
		}
		
		if (totalDuration > 0)
		{
			bitrate = (int) ((totalBytes * 8) * 10000000 / totalDuration);
		}
		
		return bitrate;
	}
	
	/**
	 * Removes fragments from the front while more than readAheadSize remain and builds one header
	 * for each. With readAheadSize 2 and three queued fragments, one header is built and two stay
	 * queued. The bitrate is worked out from the whole queue, once, while it is unknown.
	 */
	private final Map<Long, SmoothStreamingFragmentHeader> buildVideoHeaders(List<SmoothStreamingPendingFragment> pendingFragmentsList)
	{
		Map<Long, SmoothStreamingFragmentHeader> mapHeaders = new HashMap<Long, SmoothStreamingFragmentHeader>();
		
		while (pendingFragmentsList.size() > smoothStreamingPacketizer.readAheadSize)
		{
			if (mediaInfoVideo.getVideoBitrate() <= 0)
			{
				int avgBitrate = calculateBitrate(pendingFragmentsList);
				if (avgBitrate > 0)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(FileChunk.getChars(28 + 124, "")+smoothStreamingPacketizer.getContextStr()+FileChunk.getChars(9 * 19, "")+avgBitrate);
					mediaInfoVideo.setVideoBitrate(avgBitrate);
				}
			}
			
			// remove oldest fragment
			try
			{
				// The list is changed in place, so the caller's pending list shrinks here.
				SmoothStreamingPendingFragment thisFragment = pendingFragmentsList.remove(0);
				
				// The next fragment's start closes the last sample's duration in the header.
				long nextFuture = pendingFragmentsList.get(0).startTime;
				
				MP4FragmentWriterContext context = new MP4FragmentWriterContext();
				MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
				media.packets = thisFragment.frames;
				media.lastTimecode = nextFuture;
				media.timescaleAdjust = 1;
				media.playReadySampleData = thisFragment.playReadySampleData;
				// Sample data is flushed before sizes are measured, so that the PlayReady box is
				// written from complete data.
				if (media.playReadySampleData != null)
					media.playReadySampleData.flush();
			
				media.startTimecode = thisFragment.startTime;
				media.duration = thisFragment.duration;
				
				// read-ahead start times and durations
				media.readAheadDurations = new long[smoothStreamingPacketizer.readAheadSize];
				media.readAheadStartTimes = new long[smoothStreamingPacketizer.readAheadSize];
				
				for(int i=0;i<smoothStreamingPacketizer.readAheadSize;i++)
				{
					media.readAheadStartTimes[i] = pendingFragmentsList.get(i).startTime;
					media.readAheadDurations[i] = pendingFragmentsList.get(i).duration;
				}
				
				// Only the box headers go into this buffer. dataSize lets the mdat header declare
				// the media length, while the media itself is sent to the packetizer separately.
				int fragSize = MP4FragmentWriter.getFragmentSize(media, false);		// header only
				int dataSize = MP4FragmentWriter.getMediaSize(media);
				byte[] headerData = new byte[fragSize];
				int nextOffset = 0;
	        	// The write order follows the box nesting: moof holding mfhd and traf (tfhd, trun,
	        	// sdtp, optional PlayReady uuid, uuid), followed by the mdat header. Each call
	        	// returns the next write offset.
	        	nextOffset = MP4FragmentWriter.writeStartMOOF(headerData, nextOffset, context);
	        	nextOffset = MP4FragmentWriter.writeAtomMFHD(headerData, nextOffset, context, media);
	        	nextOffset = MP4FragmentWriter.writeStartTRAF(headerData, nextOffset, context);
	        	nextOffset = MP4FragmentWriter.writeAtomTFHD(headerData, nextOffset, context, media);
	        	nextOffset = MP4FragmentWriter.writeAtomTRUN(headerData, nextOffset, context, media);
	        	nextOffset = MP4FragmentWriter.writeAtomSDTP(headerData, nextOffset, context, media);
	        	if (media.playReadySampleData != null)
	        		nextOffset = MP4FragmentWriter.writeAtomPlayReadyTrackUUID(headerData, nextOffset, context, media);

	        	nextOffset = MP4FragmentWriter.writeAtomUUID(headerData, nextOffset, context, media);
	        	nextOffset = MP4FragmentWriter.writeStopTRAF(headerData, nextOffset, context);
	        	nextOffset = MP4FragmentWriter.writeStopMOOF(headerData, nextOffset, context);
	        	nextOffset = MP4FragmentWriter.writeStartMDAT(headerData, nextOffset, context);
	        	MP4FragmentWriter.writeStopMDAT(headerData, nextOffset, context, dataSize);
	        	
	
				SmoothStreamingFragmentHeader smoothFragmentHeader = new SmoothStreamingFragmentHeader();
				// use only the fragment header data
				smoothFragmentHeader.setHeaderData(new PacketFragment(headerData, 0, fragSize));
	
				// put header in headers map
				mapHeaders.put(new Long(thisFragment.startTime), smoothFragmentHeader);
			}
			catch(Exception e)
			{
				// The fragment has already been removed, so an error drops its header, and the
				// loop moves on to the next fragment.
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(Base64.insert("", 23 * 33)+e.toString());
				e.printStackTrace();
			}
		}

		return mapHeaders;
	}

	/**
	 * Mirrors the video version for audio fragments, filling in the audio bitrate while it is
	 * unknown.
	 */
	private final Map<Long, SmoothStreamingFragmentHeader> buildAudioHeaders(List<SmoothStreamingPendingFragment> pendingFragmentsList)
	{
		Map<Long, SmoothStreamingFragmentHeader> mapHeaders = new HashMap<Long, SmoothStreamingFragmentHeader>();
		
		while (pendingFragmentsList.size() > smoothStreamingPacketizer.readAheadSize)
		{
			if (mediaInfoAudio.getAudioBitrate() <= 0)
			{
				int avgBitrate = calculateBitrate(pendingFragmentsList);
				if (avgBitrate > 0)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.insert("", 18 - 14)+smoothStreamingPacketizer.getContextStr()+FileChunk.getChars(121 - 56, "")+avgBitrate);
					mediaInfoAudio.setAudioBitrate(avgBitrate);
				}
			}
			
			// remove oldest fragment
			try
			{
				// The caller's pending audio list shrinks here; the next queued start time ends
				// the last sample.
				SmoothStreamingPendingFragment thisFragment = pendingFragmentsList.remove(0);
				
				long nextFuture = pendingFragmentsList.get(0).startTime;
				
				MP4FragmentWriterContext context = new MP4FragmentWriterContext();
				MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
				media.packets = thisFragment.frames;
				media.lastTimecode = nextFuture;
				media.timescaleAdjust = 1;

				media.playReadySampleData = thisFragment.playReadySampleData;
				if (media.playReadySampleData != null)
				{
					media.playReadySampleData.flush();
				}
				
				media.startTimecode = thisFragment.startTime;
				media.duration = thisFragment.duration;
				
				// read-ahead start times and durations
				media.readAheadDurations = new long[smoothStreamingPacketizer.readAheadSize];
				media.readAheadStartTimes = new long[smoothStreamingPacketizer.readAheadSize];
				
				for(int i=0;i<smoothStreamingPacketizer.readAheadSize;i++)
				{
					media.readAheadStartTimes[i] = pendingFragmentsList.get(i).startTime;
					media.readAheadDurations[i] = pendingFragmentsList.get(i).duration;
				}
				
				// As for video, only the headers are written here, with the mdat length taken from
				// the media size.
				int fragSize = MP4FragmentWriter.getFragmentSize(media, false);		// header only
				int dataSize = MP4FragmentWriter.getMediaSize(media);
				byte[] headerData = new byte[fragSize];
				int nextOffset = 0;
	        	nextOffset = MP4FragmentWriter.writeStartMOOF(headerData, nextOffset, context);
	        	nextOffset = MP4FragmentWriter.writeAtomMFHD(headerData, nextOffset, context, media);
	        	nextOffset = MP4FragmentWriter.writeStartTRAF(headerData, nextOffset, context);
	        	nextOffset = MP4FragmentWriter.writeAtomTFHD(headerData, nextOffset, context, media);
	        	nextOffset = MP4FragmentWriter.writeAtomTRUN(headerData, nextOffset, context, media);
	        	nextOffset = MP4FragmentWriter.writeAtomSDTP(headerData, nextOffset, context, media);
	        	if (media.playReadySampleData != null)
	        		nextOffset = MP4FragmentWriter.writeAtomPlayReadyTrackUUID(headerData, nextOffset, context, media);
	        	nextOffset = MP4FragmentWriter.writeAtomUUID(headerData, nextOffset, context, media);
	        	nextOffset = MP4FragmentWriter.writeStopTRAF(headerData, nextOffset, context);
	        	nextOffset = MP4FragmentWriter.writeStopMOOF(headerData, nextOffset, context);
	        	nextOffset = MP4FragmentWriter.writeStartMDAT(headerData, nextOffset, context);
	        	MP4FragmentWriter.writeStopMDAT(headerData, nextOffset, context, dataSize);
	        	
	
				SmoothStreamingFragmentHeader smoothFragmentHeader = new SmoothStreamingFragmentHeader();
				// use only the fragment header data
				smoothFragmentHeader.setHeaderData(new PacketFragment(headerData, 0, fragSize));
	
				// put header in headers map
				mapHeaders.put(new Long(thisFragment.startTime), smoothFragmentHeader);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(FileChunk.getChars(37 * 45, "")+e.toString());
				e.printStackTrace();
			}
		}

		return mapHeaders;
	}

	/**
	 * Builds text-track fragments in which, unlike audio and video, the payload is copied into the
	 * same buffer right after the mdat header.
	 */
	private final Map<Long, SmoothStreamingFragmentHeader> buildDataHeaders(List<SmoothStreamingPendingDataFragment> pendingFragmentsList)
	{
		Map<Long, SmoothStreamingFragmentHeader> mapHeaders = new HashMap<Long, SmoothStreamingFragmentHeader>();
		
		while (pendingFragmentsList.size() > smoothStreamingPacketizer.readAheadSize)
		{
			// remove oldest fragment
			try
			{
				SmoothStreamingPendingDataFragment thisFragment = pendingFragmentsList.remove(0);
				
				String dataPayload = thisFragment.dataPayload;
				// A missing payload becomes empty, giving a fragment with an empty mdat.
				if (dataPayload == null)
					dataPayload = "";

				long startTime = thisFragment.startTime;
				long fragmentDuration = thisFragment.duration;
				
				MP4FragmentWriterContext context = new MP4FragmentWriterContext();
				MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();

				media.timescaleAdjust = 1;
				media.startTimecode = startTime;
				media.duration = fragmentDuration;

				// Read-ahead times come from the data fragments still queued after this one.
				media.readAheadDurations = new long[smoothStreamingPacketizer.readAheadSize];
				media.readAheadStartTimes = new long[smoothStreamingPacketizer.readAheadSize];
				
				for(int i=0;i<smoothStreamingPacketizer.readAheadSize;i++)
				{
					media.readAheadStartTimes[i] = pendingFragmentsList.get(i).startTime;
					media.readAheadDurations[i] = pendingFragmentsList.get(i).duration;
				}
				
                int dataLength = dataPayload.length();
                // Buffer size is the box headers plus the payload length.
                int fragSize = MP4TextTrackFragmentWriter.getFragmentSize(media) + dataLength;

                byte[] headerData = new byte[fragSize];
                int nextOffset = 0;
                nextOffset = MP4TextTrackFragmentWriter.writeStartMOOF(headerData, nextOffset, context);
                nextOffset = MP4TextTrackFragmentWriter.writeAtomMFHD(headerData, nextOffset, context, media);
                nextOffset = MP4TextTrackFragmentWriter.writeStartTRAF(headerData, nextOffset, context);
                nextOffset = MP4TextTrackFragmentWriter.writeAtomTFHD(headerData, nextOffset, context, media);
                nextOffset = MP4TextTrackFragmentWriter.writeAtomTRUN(headerData, nextOffset, context, media);
                nextOffset = MP4TextTrackFragmentWriter.writeAtomSDTP(headerData, nextOffset, context, media);

                nextOffset = MP4TextTrackFragmentWriter.writeAtomUUID(headerData, nextOffset, context, media);
                nextOffset = MP4TextTrackFragmentWriter.writeStopTRAF(headerData, nextOffset, context);
                nextOffset = MP4TextTrackFragmentWriter.writeStopMOOF(headerData, nextOffset, context);
                nextOffset = MP4TextTrackFragmentWriter.writeStartMDAT(headerData, nextOffset, context);
                MP4TextTrackFragmentWriter.writeStopMDAT(headerData, nextOffset, context, dataLength);
	        	
                // payload goes right after the mdat start
                System.arraycopy(dataPayload.getBytes(), 0, headerData, nextOffset, dataPayload.length());
                
				SmoothStreamingFragmentHeader smoothFragmentHeader = new SmoothStreamingFragmentHeader();
				smoothFragmentHeader.setHeaderData(new PacketFragment(headerData, 0, fragSize));
	
				// put header in headers map
				mapHeaders.put(new Long(thisFragment.startTime), smoothFragmentHeader);
			}
			catch(Exception e)
			{
				// As in the media versions, the removed fragment's header is lost on error.
				WMSLoggerFactory.getLogger(DvrPacketHandler.class).error(Base64.insert("", 35 - 62)+e.toString());
				e.printStackTrace();
			}
		}

		return mapHeaders;
	}

	/**
	 * Asks the data-track handler for a payload at this packet time and queues it as a fragment
	 * lasting dataEventFrequency. Then it hands every header that now has enough successors to the
	 * packetizer.
	 */
	public void performLiveDataTrackCallbacks(long pktTime)
	{
        IHTTPStreamerSmoothLivePacketizerDataTrackHandler liveDataHandler = smoothStreamingPacketizer.getDataTrackHandler();
        // With no handler, nothing is queued, but the caller still records the request time.
        if (liveDataHandler == null)
        	return;
        
		String dataPayload = liveDataHandler.getTrackData(pktTime);
    	
        // Fixed duration in 100ns units, for example a frequency of 2000 ms gives 20,000,000.
        long dataDuration = (smoothStreamingPacketizer.dataEventFrequency*10000);
    	
		// data fragment
		SmoothStreamingPendingDataFragment pendingDataFragment = new SmoothStreamingPendingDataFragment();
		pendingDataFragment.startTime = pktTime * 10000L;					// convert to 100ns
		pendingDataFragment.duration = dataDuration;
		pendingDataFragment.dataPayload = dataPayload;
		pendingDataFragments.add(pendingDataFragment);

        // check for new headers to be generated
		Map<Long, SmoothStreamingFragmentHeader> mapNewHeaders = buildDataHeaders(pendingDataFragments);
		for( Long key : mapNewHeaders.keySet() )
		{
			SmoothStreamingFragmentHeader thisHeader = mapNewHeaders.get(key);
			// Each header is passed with the same fixed duration, since data fragments are evenly
			// spaced.
			smoothStreamingPacketizer.addDataFragment(key, dataDuration, thisHeader);
		}
		mapNewHeaders.clear();

	}

}
