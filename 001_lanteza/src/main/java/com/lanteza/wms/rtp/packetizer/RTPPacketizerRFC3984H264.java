/*
 * Turns FLV-style H.264 video packets into RTP payloads following RFC 3984 and queues them as
 * PendingBlocks, then hands them to writePendingBlocks for sending. An AVC sequence header is only
 * stored, and its NAL length-field size is used to parse later frames. A frame's length-prefixed
 * NAL units go out in one of three ways: one unit per packet, several small units grouped into a
 * STAP-A packet, or one large unit split into FU-A fragments. A stream property, read once on the
 * first packet, picks between two strategies: "single" (one STAP-A per frame or none) and "multi"
 * (a rolling STAP-A queue). getDescribeInfo builds the SDP media lines from the same codec
 * configuration.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * This class packetizes H264 data.
 * It takes care of all the details such as breaking packets and
 * managing pending packets.
 */
public class RTPPacketizerRFC3984H264 extends RTPPacketizerVideoBase implements IRTPPacketizer
{
	/**
	 * Largest RTP payload allowed, not counting the RTP header; NAL units above this size are
	 * split into FU-A fragments.
	 */
	protected int maxPacketSize = 1360;
	/**
	 * Multi mode only: NAL units waiting to be grouped into one STAP-A packet; they are always
	 * emptied before the frame's blocks are written.
	 */
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	/**
	 * Multi mode: true spreads a large NAL unit evenly over its FU-A fragments, false fills every
	 * fragment but the last to the maximum.
	 */
	protected boolean isBalanced = true;
	/**
	 * pendingCount and pendingSize must always match pendingFragments: the number of queued units
	 * and their total payload bytes, with length prefixes excluded.
	 */
	protected int pendingCount = 0;
	protected int pendingSize = 0;
	/**
	 * Media-timebase timestamp of the last frame packetized; set for every non-config frame.
	 */
	protected long lastTimecode = -1L;
	/**
	 * Defaults to true; a stream property can override it on the first call to handleAMFPacket.
	 */
	protected boolean singleOptimization = true;
	protected boolean inited = false;

	/**
	 * Both fields are replaced on each AVC sequence header; nalUnitLen from the info object sets
	 * the size of the length prefix read in later frames.
	 */
	protected H264CodecConfigParts h264CodecConfigPart = null;
	protected H264CodecConfigInfo h264CodecConfigInfo = null;

	public RTPPacketizerRFC3984H264()
	{
		// 97 is in the dynamic RTP payload type range; it is used in the SDP and passed to
		// writePendingBlocks.
		sdpTypeId = 97;
	}

	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long deltaTimecode)
	{
		// The property is read only once per packetizer, so changing it later has no effect; a
		// null stream or null properties keeps the default.
		if (!inited) {
			if (stream != null) {
				WMSProperties props = stream.getProperties();
				if (props != null) {
					singleOptimization = props.getPropertyBoolean(Base64.insert("", 50 -44), singleOptimization);
				}
			}
			inited = true;
		}

		if (singleOptimization) {
			return handleAMFPacketSingleOptimization(outputStream, stream, rtpTrack, amfPacket, deltaTimecode);
		}
		else {
			return handleAMFPacketMultiOptimization(outputStream, stream, rtpTrack, amfPacket, deltaTimecode);
		}
	}
	
	/**
	 * Every NAL unit that fits is added to a shared STAP-A queue, which is flushed whenever the
	 * next unit would overflow it, before any FU-A split, and at the end of the frame.
	 */
	public int handleAMFPacketMultiOptimization(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long deltaTimecode)
	{
		int bytesWritten = 0;
		// RTCP reports go out before the RTP data, for every packet, including config packets and
		// packets that are too short.
		bytesWritten += rtcpSender.sendRTCP(outputStream, this, stream, rtpTrack, amfPacket, deltaTimecode);
		
		try {
			// Nine bytes is the 5-byte video tag header plus a 4-byte length prefix; shorter
			// packets are ignored.
			if (amfPacket.getSize() >= 9) {
				byte[] videoBytes = amfPacket.getData();
				int len = amfPacket.getSize();
				int frameByte = amfPacket.getFirstByte();
				int seqHdr = amfPacket.getSecondByte();

				// Codec 7 with a second byte other than 1 is an AVC config or end marker, so
				// nothing is sent; only the value 0 (the AVCC sequence header) is stored.
				if (FLVUtils.getVideoCodec(frameByte) == 7 && seqHdr != 1) {
					if (seqHdr == 0) {
						// The AVCC record starts after the 5-byte tag header.
						h264CodecConfigPart = H264Utils.breakApartAVCC(videoBytes, 5, len - 5);
						h264CodecConfigInfo = H264Utils.decodeAVCC(videoBytes, 5);
					}
				}
				else {
					if (!FLVUtils.isVideoCodecConfig(amfPacket)) {
						int timescale = rtpTrack.getTimescale();
						long compositionTime = FLVUtils.getVideoTimecodeOffset(videoBytes);

						// correct timecode to media timebase
						long timecode = (deltaTimecode + compositionTime)*timescale/1000;
						lastTimecode = timecode;

						int nalUnitLen = 4;
						if (h264CodecConfigInfo != null)
							nalUnitLen = h264CodecConfigInfo.nalUnitLen; // get the len of the NAL size field in the h264 record

						// while the byte array contains another block_size byte follow by a NALU
						int offset = 5;
						// Stops once no full length prefix is left.
						while (offset + nalUnitLen <= len) {
							int blockSz = BufferUtils.byteArrayToInt(videoBytes, offset, nalUnitLen);
							offset += nalUnitLen; // advance the offset past the size block
							// A zero length, or a length that runs past the packet end, ends
							// parsing of this frame; units already queued are still sent.
							if (blockSz > 0 && offset + blockSz <= len) {
								if (blockSz > maxPacketSize) {

									// if we need to break up the byte array, make sure to flush
									// any fragments in the pendingFragments queue first.
									// This will keep packets in order
									if (pendingCount > 0) {
										flushPendingFragments(outputStream, pendingCount, pendingSize, timecode);
										pendingCount = 0;
										pendingSize = 0;
									}

									// need to break apart packet into FU-A units
									// write each unit as an individual packet
									if (isBalanced) {
										// spread the data evenly over the units
										int mbSize = (maxPacketSize - 2);
										// With maxPacketSize 1360, mbSize is 1358; for blockSz
										// 3000, the 2999 bytes after the NAL header need 3 chunks
										// of ceil(2999/3) = 1000, so the fragments carry 1000,
										// 1000 and 999.
										int numChunks = ((blockSz - 1) / mbSize) + (((blockSz - 1) % mbSize) > 0 ? 1 : 0);
										int chunkSize = ((blockSz - 1) / numChunks) + (((blockSz - 1) % numChunks) > 0 ? 1 : 0);

										int chunk = 1;
										int counter = 0;

										// The original NAL header byte is not copied (chunk starts
										// at 1); its bits are rebuilt into the FU indicator and FU
										// header of every fragment.
										byte nal = videoBytes[offset];
										do {
											int packetSize = chunkSize;
											if (chunk + packetSize > blockSz) {
												packetSize = blockSz - chunk;
											}

											// write header+nal header+chunk data
											int pktsize = RTPHEADERSIZE + 2 + packetSize;
											byte[] pktbuf = new byte[pktsize];
											PendingBlock pendingBlock = new PendingBlock(pktbuf, pktsize, timecode);
											addPendingBlock(pendingBlock);

											// write nal header
											pktbuf[RTPHEADERSIZE] = (byte) ((nal & 0xE0) + 28); // FU-A NAL TYPE
											// FU header: 0x80 start bit on the first fragment,
											// 0x40 end bit when this fragment reaches blockSz,
											// plus the original NAL type.
											pktbuf[13] = (byte) (((counter == 0) ? 0x80 : 0) + ((chunk + packetSize == blockSz) ? 0x40 : 0) + (nal & 0x1F)); // FU header
											System.arraycopy(videoBytes, offset + chunk, pktbuf, RTPHEADERSIZE + 2, packetSize);

											counter++;
											chunk += packetSize;
										}
										while (chunk < blockSz);
									}
									else {
										// fill each unit up to the maximum packet size
										int chunk = 1;
										int counter = 0;

										byte nal = videoBytes[offset];
										do {
											int packetSize = maxPacketSize - 2;
											if (chunk + packetSize > blockSz) {
												packetSize = blockSz - chunk;
											}

											// write header+nal header+chunk data
											int pktsize = RTPHEADERSIZE + 2 + packetSize;
											byte[] pktbuf = new byte[pktsize];
											PendingBlock pendingBlock = new PendingBlock(pktbuf, pktsize, timecode);
											addPendingBlock(pendingBlock);

											// write nal header
											pktbuf[RTPHEADERSIZE] = (byte) ((nal & 0xE0) + 28); // FU-A NAL TYPE
											pktbuf[13] = (byte) (((counter == 0) ? 0x80 : 0) + ((chunk + packetSize == blockSz) ? 0x40 : 0) + (nal & 0x1F)); // FU header
											System.arraycopy(videoBytes, offset + chunk, pktbuf, RTPHEADERSIZE + 2, packetSize);

											counter++;
											chunk += packetSize;
										}
										while (chunk < blockSz);
									}
								}
								else {
									// determine if it will fit in the pending packet
									int pendingSz = 1 + (2 * (pendingCount + 1)) + pendingSize + blockSz;
									if (pendingSz > maxPacketSize) {
										flushPendingFragments(outputStream, pendingCount, pendingSize, timecode);
										pendingCount = 0;
										pendingSize = 0;
									}

									pendingFragments.add(new PacketFragment(videoBytes, offset, blockSz));
									pendingCount++;
									pendingSize += blockSz;
								}
							}
							else {
								break;
							}

							// Skips past the unit's payload to the next length prefix.
							offset += blockSz;
							if (offset >= len) {
								break;
							}
						}

						// flush any pending fragments.  this will happen if there
						// was no large packet in the set to force a flush
						if (pendingCount > 0) {
							// flush any pending blocks
							flushPendingFragments(outputStream, pendingCount, pendingSize, timecode);
							pendingCount = 0;
							pendingSize = 0;
						}

						// write any pending blocks now
						bytesWritten += writePendingBlocks(outputStream, rtpTrack, sdpTypeId);
					}
				}
			}
		}
		catch (Exception e) {
			// Any parse or copy error is logged and swallowed; the RTCP bytes already counted are
			// still returned.
			WMSLoggerFactory.getLogger(RTPPacketizerRFC3984H264.class).error(Base64.insert("", 43 * 11) + e.toString());
			e.printStackTrace();
		}

		return bytesWritten;
	}

	// writes the queued fragments as one packet: a lone NAL unit as is, several as a STAP-A
	private final void flushPendingFragments(OutputStream outputStream, int pendingCount, int pendingSize, long dispatchTime)
	{
		int pendingFragmentsSize = pendingFragments.size();
		if(pendingFragmentsSize > 0){
			if (pendingFragmentsSize == 1) {
				PacketFragment fragment = pendingFragments.remove(0);

				// A single queued unit is sent as a plain NAL unit packet, with no STAP-A header
				// or length prefix.
				int packetSize = RTPHEADERSIZE + fragment.getLen();
				byte[] buf = new byte[packetSize];

				PendingBlock pendingBlock = new PendingBlock(buf, packetSize, dispatchTime);
				addPendingBlock(pendingBlock);

				System.arraycopy(fragment.getBuffer(), fragment.getOffset(), buf, RTPHEADERSIZE, fragment.getLen());
			}
			else {
				// append to pending buffer
				int packetSize = 13 + (2 * pendingCount) + pendingSize;
				byte[] buf = new byte[packetSize];

				PendingBlock pendingBlock = new PendingBlock(buf, packetSize, dispatchTime);
				addPendingBlock(pendingBlock);

				int offset = 1;
				// STAP-A NAL type 24; each unit that follows is a 2-byte size and then the NAL
				// unit, starting with its own header.
				buf[RTPHEADERSIZE] = 24;	// stap-a
				while(pendingFragmentsSize > 0){
					PacketFragment fragment = pendingFragments.remove(0);
					BufferUtils.intToByteArray(fragment.getLen(), buf, RTPHEADERSIZE + offset, 2);
					offset += 2;

					System.arraycopy(fragment.getBuffer(), fragment.getOffset(), buf, RTPHEADERSIZE + offset, fragment.getLen());
					offset += fragment.getLen();
					
					pendingFragmentsSize--;
				}
			}
		}
	}


	/**
	 * Builds SDP rtpmap, fmtp, size and frame-rate lines from the AVCC record, falling back to the
	 * stream's video track when the record gives no sizes.
	 */
	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket videoCodecPacket, AMFPacket aacConfigPacket, int sdpTypeId, int sdpAudioTypeId)
	{
		StringBuffer buffer = new StringBuffer();
		
		// This argument is used as the clock rate in the rtpmap line and as the description's
		// timescale; when it is not positive it defaults to 90000.
		if (sdpAudioTypeId <= 0)
			sdpAudioTypeId = 90000;

		try {
			final String FMTP_STR = Base64.insert("", 454/81);
			String fmtp = FMTP_STR;
			String sizeStr = null;
			String dispSizeStr = null;
			double frameRate = 0;
			
			boolean useDispSize = false;
			
			if (rtpTrack != null) {
				RTPStream rtpstream = rtpTrack.getRTPStream();
				if (rtpstream != null) {
					IApplicationInstance appInstance = rtpstream.getAppInstance();
					// An application RTP property chooses display dimensions over coded
					// dimensions.
					if (appInstance != null)
						useDispSize = appInstance.getRTPProperties().getPropertyBoolean(FileChunk.getChars(-14 - 30, ""), useDispSize);
				}
			}

			long compositionTime = 0;
			if(videoCodecPacket == null){
				compositionTime = 0;
			}else{
				compositionTime = videoCodecPacket.getAbsTimecode();
			}

			// The AVCC record is read from aacConfigPacket after its 5-byte tag header;
			// profile-level-id and sprop parameter sets are appended to fmtp only when they are
			// non-empty.
			if (aacConfigPacket != null && aacConfigPacket.getSize() >= 7) {
				H264CodecConfigParts h264ConfigParts = H264Utils.breakApartAVCC(aacConfigPacket.getData(), 5, aacConfigPacket.getSize() - 5);
				if (h264ConfigParts != null) {
					H264CodecConfigInfo h264ConfigInfo = null;
					
					try {
						h264ConfigInfo = H264Utils.decodeAVCC(aacConfigPacket.getData(), 5);
						if (h264ConfigInfo != null) {
							frameRate = h264ConfigInfo.frameRate;
							if (useDispSize) {
								sizeStr = h264ConfigInfo.displayWidth + "" + h264ConfigInfo.displayHeight;
								dispSizeStr = FileChunk.getChars(111, "") + h264ConfigInfo.displayHeight + "" + h264ConfigInfo.displayWidth;
							}
							else {
								sizeStr = h264ConfigInfo.width + "" + h264ConfigInfo.height;
								dispSizeStr = FileChunk.getChars(1263 / 221, "") + h264ConfigInfo.height + "" + h264ConfigInfo.width;
							}
						}
					}
					catch (Exception e) {}
					
					String profileLevelIdStr = h264ConfigParts.getProfileLevelIdStr();
					if (profileLevelIdStr.length() > 0) {
						fmtp += Base64.insert("", 102 + 22) + profileLevelIdStr.toUpperCase();
					}
					
					String sprop = h264ConfigParts.getSpropParameterSetsStr();
					if (sprop.length() > 0) {
						fmtp += FileChunk.getChars(35 - 22, "") + sprop;
					}
				}
			}

			// Fallback values come from the video track: a stored track-info string for the
			// display size, and frame or display dimensions for the size, used only when both are
			// positive.
			if (dispSizeStr == null || sizeStr == null) {

				if (stream != null) {
					RTPStream rtpstream = stream.getRTPStream();
					if (rtpstream != null) {
						RTPTrack rtpVideoTrack = rtpstream.getVideoTrack();
						if (rtpVideoTrack != null) {

							if (dispSizeStr == null) {
								String fmtpStr = rtpVideoTrack.getTrackInfo(Base64.insert("", -40 - 49));
								if (fmtpStr != null)
									dispSizeStr = fmtpStr;
							}
							
							if (sizeStr == null) {
								int width = rtpVideoTrack.getFrameWidth();
								int height = rtpVideoTrack.getFrameHeight();

								if (useDispSize) {
									width = rtpVideoTrack.getDisplayWidth();
									height = rtpVideoTrack.getDisplayHeight();
								}
								
								if (width > 0 && height > 0)
									sizeStr = width + "" + height;
							}
						}
					}
				}
			}

			// The sdpTypeId argument is ignored; the packetizer's own payload type is always used.
			sdpTypeId = this.sdpTypeId;
			buffer.append(FileChunk.getChars(50 - -42, "") + sdpTypeId + Base64.insert("", 63 - 36) + sdpAudioTypeId + FileChunk.getChars(35 * 15, ""));
			buffer.append(FileChunk.getChars(-6 - 36, "") + sdpTypeId + " " + fmtp + Base64.insert("", 47*9));
			if (dispSizeStr != null) {
				buffer.append(FileChunk.getChars(3*5, "") + dispSizeStr + Base64.insert("", -34 - -16));
			}
			if (sizeStr != null) {
				buffer.append(Base64.insert("", 113-86) + sdpTypeId + " " + sizeStr + FileChunk.getChars(1371 / 222, ""));
			}

			// The frame-rate line is left out when the rate is zero or unknown.
			if (frameRate > 0) {
				buffer.append(FileChunk.getChars(28 - -13, "") + frameRate + FileChunk.getChars(-36 - 20, ""));
			}

		}
		catch (Exception e) {
			// On error, the lines appended so far are still returned in the description.
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(FileChunk.getChars(63 * 19, "") + e.toString());
		}

		RTPDescribeInfo desc = new RTPDescribeInfo();
		desc.setSDPStr(buffer.toString());
		desc.setTimescale(sdpAudioTypeId);
		desc.setSDPTypeId(this.sdpTypeId);

		return desc;
	}

	@Override
	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack)
	{
		// packets are written as they are produced, nothing is flushed here
		int bytesWritten = 0;

		return bytesWritten;
	}

	/**
	 * A first pass over the frame measures it; a second pass writes either one STAP-A packet
	 * holding every unit, or one packet per unit with FU-A splits for oversized units.
	 */
	public int handleAMFPacketSingleOptimization(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long deltaTimecode)
	{
		int bytesWritten = 0;
		bytesWritten += rtcpSender.sendRTCP(outputStream, this, stream, rtpTrack, amfPacket, deltaTimecode);
		
		try {
			if (amfPacket.getSize() >= 9) {
				byte[] videoBytes = amfPacket.getData();
				int len = amfPacket.getSize();
				int frameByte = amfPacket.getFirstByte();
				int seqHdr = amfPacket.getSecondByte();

				if (FLVUtils.getVideoCodec(frameByte) == 7 && seqHdr != 1) {
					if (seqHdr == 0) {
						h264CodecConfigPart = H264Utils.breakApartAVCC(videoBytes, 5, len - 5);
						h264CodecConfigInfo = H264Utils.decodeAVCC(videoBytes, 5);
					}
				}
				else {
					if (!FLVUtils.isVideoCodecConfig(amfPacket)) {
						int timescale = rtpTrack.getTimescale();
						long compositionTime = FLVUtils.getVideoTimecodeOffset(videoBytes);

						// correct timecode to media timebase
						long timecode = (deltaTimecode + compositionTime)*timescale/1000;
						lastTimecode = timecode;

						int nalUnitLen = 4;
						if (h264CodecConfigInfo != null)
							nalUnitLen = h264CodecConfigInfo.nalUnitLen; // get the len of the NAL size field in the h264 record

						// First pass: counts the valid units and adds up 2 length bytes plus
						// payload for each, stopping at the first invalid length.
						boolean shouldUseSingleFormat = true;
						boolean shouldUseChunkFormat = false;
						int singleLen = 0;
						int singleCount = 0;
						
						int offset = 5;
						while (offset + nalUnitLen <= len) {
						// while the byte array contains another block_size byte follow by a NALU
							int blockSz = BufferUtils.byteArrayToInt(videoBytes, offset, nalUnitLen);
							offset += nalUnitLen; // advance the offset past the size block
							if (blockSz > 0 && offset + blockSz <= len) {
								singleCount++;
								singleLen += 2+blockSz;
								if (blockSz > maxPacketSize)
									shouldUseChunkFormat = true;
							}
							else {
								break;
							}

							offset += blockSz;
							if (offset >= len)
								break;
						}
						
						// Adds the STAP-A type byte. For units of 20 and 500 bytes: 2+20+2+500+1 =
						// 525.
						singleLen++;
						// STAP-A is used only when there are at least two units, none larger than
						// maxPacketSize, and the total fits; a single unit is always sent on its
						// own.
						if (shouldUseChunkFormat || singleCount <= 1 || singleLen > maxPacketSize)
							shouldUseSingleFormat = false;
						
						// Let's use a single aggregated packet (STAP-A) if:
						// a) ...there are more than one NALU
						// b) ...none of the NALUs is too big
						// c) ...if the aggregrated packet is smaller or equal to the MTU.
						if (shouldUseSingleFormat) {
							// create the single aggregated packet
							int pktsize = RTPHEADERSIZE + singleLen;
							byte[] outbuf = new byte[pktsize];
							PendingBlock pendingBlock = new PendingBlock(outbuf, pktsize, timecode);
							addPendingBlock(pendingBlock);

							int outSize = 0;
			
							outbuf[RTPHEADERSIZE + outSize++] = 24; // STAP_A

							// The second pass parses again from the start and must stop at the
							// same invalid length as the first pass, so the buffer size matches
							// what is written.
							offset = 5;
							while (offset + nalUnitLen <= len) {
								int blockSz = BufferUtils.byteArrayToInt(videoBytes, offset, nalUnitLen);
								offset += nalUnitLen; // advance the offset past the size block
								if (blockSz > 0 && offset + blockSz <= len) {
									BufferUtils.intToByteArray(blockSz, outbuf, RTPHEADERSIZE + outSize, 2);
									outSize += 2;
									System.arraycopy(videoBytes, offset, outbuf, RTPHEADERSIZE + outSize, blockSz);
									outSize += blockSz;
								}
								else {
									break;
								}
	
								offset += blockSz;
								if (offset >= len)
									break;
							}
						}
						else {
							// Units are sent in order, each small unit as one plain packet, so NAL
							// unit order is kept.
							offset = 5;
							while (offset + nalUnitLen <= len) {
								int blockSz = BufferUtils.byteArrayToInt(videoBytes, offset, nalUnitLen);
								offset += nalUnitLen; // advance the offset past the size block
								if (blockSz > 0 && offset + blockSz <= len) {
									if (blockSz <= maxPacketSize) {
										
										// create the packet to write out
										int pktsize = RTPHEADERSIZE + blockSz;
										byte[] outbuf = new byte[pktsize];
										PendingBlock pendingBlock = new PendingBlock(outbuf, pktsize, timecode);
										addPendingBlock(pendingBlock);
										System.arraycopy(videoBytes, offset, outbuf, RTPHEADERSIZE, blockSz);
										
									}
									else {
										// need to break apart packet into FU-A units
										// write each unit as an individual packet
										int chunk = 1;
										int counter = 0;
			
										byte nal = videoBytes[offset];
										do {
											int packetSize = maxPacketSize - 2;
											if (chunk + packetSize > blockSz) {
												packetSize = blockSz - chunk;
											}
				
											// write header+nal header+chunk data
											int pktsize = RTPHEADERSIZE + 2 + packetSize;
											byte[] pktbuf = new byte[pktsize];
											PendingBlock pendingBlock = new PendingBlock(pktbuf, pktsize, timecode);
											addPendingBlock(pendingBlock);
					
											// write nal header
											pktbuf[RTPHEADERSIZE] = (byte) ((nal & 0xE0) + 28); // FU-A NAL TYPE
											// Here the end bit is set when the fragment reaches or
											// passes blockSz.
											pktbuf[13] = (byte) (((counter==0)?0x80:0) + ((chunk+packetSize>=blockSz)?0x40:0) + (nal & 0x1F)); // FU header
				
											System.arraycopy(videoBytes, offset + chunk, pktbuf, RTPHEADERSIZE + 2, packetSize);
												
											counter++;
											chunk += packetSize;
										}
										while (chunk < blockSz);
										
									}
								
								}
								else {
									break;
								}
	
								offset += blockSz;
								if (offset >= len)
									break;
							}
							
						}

						// write any pending blocks now
						bytesWritten += writePendingBlocks(outputStream, rtpTrack, sdpTypeId);
					}
				}
			}
		}
		catch (Exception e) {
			// Errors are logged and swallowed, and the RTCP byte count is still returned.
			WMSLoggerFactory.getLogger(RTPPacketizerRFC3984H264.class).error(Base64.insert("", 1193 / 198) + e.toString());
			e.printStackTrace();
		}

		return bytesWritten;
	}
}
