/*
 * Turns DVR packet holders into stored chunks. Each create method copies the holder's timing,
 * codec info and encryption entries onto a new DvrChunk, computes a bitrate from payload sizes and
 * builds a binary header. That header is an MP4 movie fragment (moof) followed by an mdat box
 * header sized for the media, written by DvrChunkCreator; writeChunkBytes then appends each
 * packet's payload fragments after it, so the stored bytes are header first and then media in
 * packet order. Packets reach that path through collectMediaPackets, which unwraps groups and
 * turns each AMF packet into a SmoothStreamingMediaPacket with its tag header stripped. Metadata
 * chunks hold only a moof written by DvrOnMetadataChunkWriter.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrOnMetadataChunkWriter;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrPacketConverter;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates an encoded chunk of media and metadata for storage on the DVR store
 *
 */
public class DvrPacketConverter implements IDvrPacketConverter
{

	/**
	 * Create a audio chunk for storage
	 * 
	 * @param packetHolder
	 *            the packet data
	 * @return the DVR chunk representing the audio
	 */
	public DvrChunk createDvrAudioChunk(long dvrTimecode, int sequenceNumber, int chunkDuration, DvrPacketHolder packetHolder)
	{
		// Differs from the video and data paths only in storing the codec info as audio; the cast
		// throws ClassCastException if the holder carries another codec-info type.
		DvrChunk chunk = new DvrChunk();

		// The packet list is built here and again inside buildMediaChunkHeader from the same
		// holder, so the sizes declared in the header match the payload appended later.
		List<DvrMediaPacket> mediaPkts = collectMediaPackets(packetHolder);
		long packetTimecode = packetHolder.getPacketTimecode();
		long packetTimecode90 = packetHolder.getPacketTimecode90();
		long utcStart = packetHolder.getUtcTimecode();

		chunk.setDvrStart(dvrTimecode);
		chunk.setDuration(chunkDuration);
		chunk.setUtcStart(utcStart);
		chunk.setPacketStart(packetTimecode);		
        chunk.setPacketStart90(packetTimecode90);
        
        // store the codec info with the chunk
        chunk.setMediaInfoAudio((MediaCodecInfoAudio) packetHolder.getCodecInfo());
		

		// Computed before the header is built because the header writer records the same bitrate.
		int bitrate = computeBitrate(chunkDuration, mediaPkts);

		chunk.setBitrate(bitrate);

		// A new holder is filled with the same encryption entries; with none, the chunk still gets
		// an empty holder rather than null.
		DvrEncryptionInfoHolder dupEncryptions = new DvrEncryptionInfoHolder();

		DvrEncryptionInfoHolder encryptions;

		encryptions = packetHolder.getEncryptions();

		if (encryptions != null && !CollectionUtils.isEmpty(encryptions.getEncrypts()))
		{
			for (IDvrEncryptionInfo encryption : encryptions.getEncrypts())
			{
				dupEncryptions.addEncryption(encryption);
			}
		}

		chunk.setEncrypts(dupEncryptions);

		// Must be built before writeChunkBytes, which places the header bytes ahead of the media;
		// on any failure buildMediaChunkHeader returns null.
		DvrChunkHeader chunkHeader = buildMediaChunkHeader(dvrTimecode, sequenceNumber, chunkDuration, bitrate, packetHolder);


		byte[] fragmentedMediaData = writeChunkBytes(mediaPkts, chunkHeader);

		chunk.setBytes(fragmentedMediaData);

		return chunk;
	}

	/**
	 * Concatenates the header fragment and then every packet's fragments, in list order, into one
	 * array; each fragment covers a region of a packet's data array using the offsets set in
	 * toSmoothStreamingPacket.
	 */
	private final byte[] writeChunkBytes(List<DvrMediaPacket> mediaPkts, DvrChunkHeader chunkHeader)
	{
        // Create a master fragment list of all fragments - this is needed
		// when you have scatter/gather lists in use.
		PacketFragmentList allFrag = new PacketFragmentList();
		
		// Add the header data
		allFrag.addPacketFragment(chunkHeader.getHeaderData());
		
		// Scan each media packet and add their fragment list
		for(DvrMediaPacket mediaPkt:mediaPkts)
		{
			List<IPacketFragment> smoothFrag = mediaPkt.getSmoothMediaPacket().getFragmentList().getFragments();
			for (IPacketFragment f : smoothFrag)
			{				
				allFrag.addPacketFragment(f);
			}
		}
		
		// Flatten all fragments into one byte array
		return allFrag.toByteArray();
	}

	/**
	 * Create a video chunk for storage
	 * 
	 * @param packetHolder
	 *            the packet data
	 * @return the DVR chunk representing the video
	 */
	public DvrChunk createDvrVideoChunk(long dvrTimecode, int sequenceNumber, int chunkDuration, DvrPacketHolder packetHolder)
	{
		// Same steps as the audio path, with the codec info stored as video.
		List<DvrMediaPacket> mediaPkts = collectMediaPackets(packetHolder);
		DvrChunk chunk = new DvrChunk();

		long packetTimecode = packetHolder.getPacketTimecode();
		long packetTimecode90 = packetHolder.getPacketTimecode90();
		long utcStart = packetHolder.getUtcTimecode();

		chunk.setDvrStart(dvrTimecode);
		chunk.setDuration(chunkDuration);
		chunk.setUtcStart(utcStart);
		chunk.setPacketStart(packetTimecode);
		chunk.setPacketStart90(packetTimecode90);

        // store the codec info with the chunk
		chunk.setMediaInfoVideo((MediaCodecInfoVideo) packetHolder.getCodecInfo());

		
		int bitrate = computeBitrate(chunkDuration, mediaPkts);

		chunk.setBitrate(bitrate);

		DvrEncryptionInfoHolder dupEncryptions = new DvrEncryptionInfoHolder();

		DvrEncryptionInfoHolder encryptions;
		
		encryptions = packetHolder.getEncryptions();

		if (encryptions != null && !CollectionUtils.isEmpty(encryptions.getEncrypts()))
		{
			for (IDvrEncryptionInfo encryption : encryptions.getEncrypts())
			{
				dupEncryptions.addEncryption(encryption);
			}
		}

		chunk.setEncrypts(dupEncryptions);

		DvrChunkHeader chunkHeader = buildMediaChunkHeader(dvrTimecode, sequenceNumber, chunkDuration, bitrate, packetHolder);

		byte[] fragmentedMediaData = writeChunkBytes(mediaPkts, chunkHeader);

		chunk.setBytes(fragmentedMediaData);

		return chunk;
	}

	
	/**
	 * Writes the box headers for one chunk into a buffer sized up front by getFragmentSize; the
	 * media bytes themselves are not written here.
	 */
	private final DvrChunkHeader buildMediaChunkHeader(long dvrTimecode, int sequenceNumber, int chunkDuration, int bitrate, DvrPacketHolder packetHolder)
	{
		DvrChunkHeader mediaChunkHeader = null;

		try
		{
			List<DvrMediaPacket> mediaPkts = collectMediaPackets(packetHolder);
			// convert to the packet type the MP4 fragment writer expects
			ArrayList<IMP4MediaPacket> mp4Packets = new ArrayList<IMP4MediaPacket>(mediaPkts.size());

			for (DvrMediaPacket mediaPkt : mediaPkts)
			{
				mp4Packets.add(mediaPkt.getSmoothMediaPacket());
			}

			MP4FragmentWriterContext context = new MP4FragmentWriterContext();
			MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();

			media.packets = mp4Packets;
			// Times are scaled by 10000: with a dvrTimecode of 4,000 and chunkDuration of 2,000,
			// startTimecode is 40,000,000, duration is 20,000,000 and lastTimecode is the first
			// packet's scaled timecode plus 20,000,000.
			media.lastTimecode = mp4Packets.get(0).getTimecode() + (chunkDuration * 10000);
			media.timescaleAdjust = 1;
			media.sequenceNumber = sequenceNumber;
			media.startTimecode = dvrTimecode * 10000L;
			media.duration = chunkDuration * 10000;

			// Create codec info
			
			IMediaCodecInfo codecInfo = packetHolder.getCodecInfo();

			// Create the output buffer
			boolean leaveOpen = false;
			// Each write call returns the next free offset, so the calls must run in this order to
			// nest the boxes correctly: the uuid, mfhd and traf boxes inside moof, tfhd, trun,
			// sdtp and uuid inside traf, then mdat after moof.
			int fragmenSize = DvrChunkCreator.getFragmentSize(media, packetHolder, leaveOpen);
			int totalMediaSize = DvrChunkCreator.getMediaSize(media);
			byte[] fragmentCloseBuffer = new byte[fragmenSize];

			// Write the fragment.
			int offset = 0;
			offset = DvrChunkCreator.writeStartMOOF(fragmentCloseBuffer, offset, context);
			
			int context_type = packetHolder.getType();
			
			int context_codec = packetHolder.getCodec();
			
			offset = DvrChunkCreator.writeAtomUUIDDvrChunkHeader(fragmentCloseBuffer, offset, context, packetHolder,
					dvrTimecode, chunkDuration, bitrate);
			offset = DvrChunkCreator.writeAtomUUIDCodecInfo(fragmentCloseBuffer, offset, context, codecInfo, context_type, context_codec);
			offset = DvrChunkCreator.writeAtomMFHD(fragmentCloseBuffer, offset, context, media);
			offset = DvrChunkCreator.writeStartTRAF(fragmentCloseBuffer, offset, context);
			offset = DvrChunkCreator.writeAtomTFHD(fragmentCloseBuffer, offset, context, media);
			offset = DvrChunkCreator.writeAtomTRUN(fragmentCloseBuffer, offset, context, media);
			offset = DvrChunkCreator.writeAtomSDTP(fragmentCloseBuffer, offset, context, media);
			offset = DvrChunkCreator.writeAtomUUID(fragmentCloseBuffer, offset, context, media);
			offset = DvrChunkCreator.writeStopTRAF(fragmentCloseBuffer, offset, context);
			offset = DvrChunkCreator.writeStopMOOF(fragmentCloseBuffer, offset, context);
			offset = DvrChunkCreator.writeStartMDAT(fragmentCloseBuffer, offset, context);
			// Only the mdat header goes into this buffer, declaring totalMediaSize bytes of media
			// that writeChunkBytes appends right after it.
			offset = DvrChunkCreator.writeStopMDAT(fragmentCloseBuffer, offset, context, totalMediaSize);

			mediaChunkHeader = new DvrChunkHeader();
			mediaChunkHeader.setHeaderData(new PacketFragment(fragmentCloseBuffer, 0, fragmenSize));

		}
		catch (Exception e)
		{
			// Any failure, including an empty packet list when get(0) is read, is logged and
			// leaves the header null.
			WMSLoggerFactory.getLogger(DvrPacketHandler.class).error(Base64.insert("", 319 / 68) + e.toString());
			e.printStackTrace();
		}
		return mediaChunkHeader;
	}

	/**
	 * Writes a moof holding just the metadata uuid atom for the AMF packet, with no mdat after it;
	 * failures are logged and return null.
	 */
	private final DvrChunkHeader buildMetadataChunkHeader(long dvrTimecode, long packetTimecode, AMFPacket amfPkt)
	{
		DvrChunkHeader metadataChunkHeader = null;

		try
		{
			MP4FragmentWriterContext context = new MP4FragmentWriterContext();

			int fragmenSize = DvrOnMetadataChunkWriter.getFragmentSize(amfPkt);

			byte[] chunk = new byte[fragmenSize];

			int offset = 0;
			offset = DvrOnMetadataChunkWriter.writeStartMOOF(chunk, offset, context);
			offset = DvrOnMetadataChunkWriter.writeAtomUUIDMetadataInfo(chunk, offset, context, amfPkt);
			offset = DvrOnMetadataChunkWriter.writeStopMOOF(chunk, offset, context);

			metadataChunkHeader = new DvrChunkHeader();
			metadataChunkHeader.setHeaderData(new PacketFragment(chunk, 0, fragmenSize));

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DvrPacketHandler.class).error(FileChunk.getChars(-14 - 30,"") + e.toString());
			e.printStackTrace();
		}
		return metadataChunkHeader;
	}

	/**
	 * A group holder yields one entry per sub-holder, and a null or empty sub-holder list yields
	 * an empty list; a single holder yields a one-element list.
	 */
	private final List<DvrMediaPacket> collectMediaPackets(DvrPacketHolder packetHolder)
	{
		List<DvrMediaPacket> packets = new ArrayList<DvrMediaPacket>();

		if (packetHolder.isGroup())
		{
			List<DvrPacketHolder> packetHolders = packetHolder.getHolders();

			if (packetHolders != null && !packetHolders.isEmpty())
			{
				for (DvrPacketHolder ph : packetHolders)
				{
					packets.add(toMediaPacket(ph));
				}
			}

		}
		else
		{
			packets.add(toMediaPacket(packetHolder));
		}
		return packets;
	}

	/**
	 * Returns null for a group holder and for packet types toSmoothStreamingPacket doesn't handle;
	 * otherwise wraps the converted packet and copies the holder's 90-based timecode onto it.
	 */
	private final DvrMediaPacket toMediaPacket(DvrPacketHolder packetHolder)
	{		
		DvrMediaPacket mediaPacket = null;

		if (!packetHolder.isGroup())
		{
			SmoothStreamingMediaPacket smoothPacket = toSmoothStreamingPacket(packetHolder.getPacket());
			long utcTimecode90 = packetHolder.getPacketTimecode90();
			
			if (smoothPacket != null)
			{
				mediaPacket = new DvrMediaPacket(smoothPacket);
				mediaPacket.setTimecode90(utcTimecode90);

			}

		}

		return mediaPacket;
	}

	/**
	 * Handles the FLV tag types 9 (video), 8 (audio) and 18 (script data) and returns null for any
	 * other type; the absolute timecode is multiplied by 10000 as in the header.
	 */
	private final SmoothStreamingMediaPacket toSmoothStreamingPacket(AMFPacket packet)
	{
		SmoothStreamingMediaPacket smoothPacket = null;		
		
		int packetType = packet.getType();
		int packetSize = packet.getSize();
		long packetAbsTime = packet.getAbsTimecode() * 10000;
		byte[] packetData = packet.getData();		
		// The first data byte carries the frame type and codec id for video, or the codec id for
		// audio, so the data array must not be empty.
		int packetb0 = packetData[0] & 0xFF;
		
		// video
		if (packetType == 9)
		{
			int videoFrameType = FLVUtils.getFrameType(packetb0);
			int videoCodec = FLVUtils.getVideoCodec(packetb0);
			int cttsSample = 0;

			// H.264 carries a composition time offset
			if (videoCodec == 7 && packetSize >= 5)
			{
				// The composition time offset is scaled by 10000 like the timecode, so an offset
				// of 40 becomes 400,000.
				cttsSample = FLVUtils.getVideoTimecodeOffset(packetData) * 10000;
			}
			
			byte[] hdr = null;
			PacketFragmentList fragList = new PacketFragmentList();
			
			// Skips the five-byte video header (flags byte, AVC packet type and three-byte
			// composition time): a 1,005-byte packet gives a 1,000-byte fragment starting at index
			// 5.
			fragList.addPacketFragment(new PacketFragment(packetData, 5, packetSize - 5));

			smoothPacket = new SmoothStreamingMediaPacket();
			smoothPacket.setType(packetType);
			smoothPacket.getFragmentList().addPacketFragments(fragList);
			smoothPacket.setTimecode(packetAbsTime);
			smoothPacket.setCTTS(cttsSample);
			smoothPacket.setFrameType(videoFrameType);

		}
		// audio
		else if (packetType == 8)
		{
			int audioCodec = FLVUtils.getAudioCodec(packetb0);
			// AAC has a two byte header
			int packetOffset = (audioCodec == 10) ? 2 : 1;

			smoothPacket = new SmoothStreamingMediaPacket();
			smoothPacket.setType(packetType);
			smoothPacket.setTimecode(packetAbsTime);

			PacketFragment frag = new PacketFragment(packetData, packetOffset, packetSize - packetOffset);
			smoothPacket.getFragmentList().addPacketFragment(frag);			
		}
		// data
		else if (packetType == 18)
		{
			smoothPacket = new SmoothStreamingMediaPacket();
			smoothPacket.setType(packetType);
			smoothPacket.setTimecode(packetAbsTime);

			// Data packets keep every byte, since they have no flags byte to strip.
			PacketFragment frag = new PacketFragment(packetData, 0, packetSize);
			smoothPacket.getFragmentList().addPacketFragment(frag);
		}

		return smoothPacket;
	}

	/**
	 * Create a data chunk for storage
	 * 
	 * @param packetHolder
	 *            the packet data
	 * @return the DVR chunk representing the data
	 */
	public DvrChunk createDvrDataChunk(long dvrTimecode, int sequenceNumber, int chunkDuration, DvrPacketHolder packetHolder)
	{
		// Same steps as the audio and video paths, except no codec info is stored on the chunk.
		long packetTimecode = packetHolder.getPacketTimecode();
		long packetTimecode90 = packetHolder.getPacketTimecode90();
		long utcStart = packetHolder.getUtcTimecode();
		List<DvrMediaPacket> mediaPkts = collectMediaPackets(packetHolder);
		DvrChunk chunk = new DvrChunk();
		chunk.setDvrStart(dvrTimecode);
		chunk.setDuration(chunkDuration);
		chunk.setUtcStart(utcStart);
		chunk.setPacketStart(packetTimecode);		
        chunk.setPacketStart90(packetTimecode90);

        int bitrate = computeBitrate(chunkDuration, mediaPkts);

		chunk.setBitrate(bitrate);

		DvrEncryptionInfoHolder dupEncryptions = new DvrEncryptionInfoHolder();

		DvrEncryptionInfoHolder encryptions = packetHolder.getEncryptions();

		if (encryptions != null && !CollectionUtils.isEmpty(encryptions.getEncrypts()))
		{

			for (IDvrEncryptionInfo encryption : encryptions.getEncrypts())
			{
				dupEncryptions.addEncryption(encryption);
			}
		}
		
		chunk.setEncrypts(dupEncryptions);

        DvrChunkHeader chunkHeader = buildMediaChunkHeader(dvrTimecode, sequenceNumber, chunkDuration, bitrate, packetHolder);

       
        byte[] fragmentedMediaData = writeChunkBytes(mediaPkts, chunkHeader);

        chunk.setBytes(fragmentedMediaData);

		return chunk;

	}

	/**
	 * Create an onMetadata chunk for storage
	 * 
	 * @param dvrTimecode
	 *            the DVR start time of the chunk
	 * @param packetTimecode
	 *            the packet timecode
	 * @param amfPkt
	 *            the metadata packet
	 * @return the DVR chunk representing the metadata
	 */
	public DvrChunk createDvrOnMetadataChunk(long dvrTimecode, long packetTimecode, AMFPacket amfPkt)
	{

		// Metadata chunks get duration 0 and no bitrate, UTC start or encryption entries;
		// packetStart90 is the packet timecode times 90, so 1,000 becomes 90,000.
		DvrChunk chunk = new DvrChunk();

		chunk.setPacketStart(packetTimecode);
		chunk.setPacketStart90(packetTimecode * 90);
        chunk.setDvrStart(dvrTimecode);
		chunk.setDuration(0);
				

		DvrChunkHeader chunkHeader = buildMetadataChunkHeader(dvrTimecode, packetTimecode, amfPkt);

		// The chunk bytes are the header fragment's whole backing array, which
		// buildMetadataChunkHeader allocates at exactly fragmenSize.
		byte[] fragmentedMetadata = chunkHeader.getHeaderData().getBuffer();

		chunk.setBytes(fragmentedMetadata);

		return chunk;

	}

	/**
	 * Sums the packet payload sizes and divides by chunkDuration taken as milliseconds: 250,000
	 * bytes over 2,000 gives 250,000 × 8 × 1,000 / 2,000 = 1,000,000 bits per second. A zero or
	 * negative duration yields 0 instead of dividing.
	 */
	private final int computeBitrate(long chunkDuration, List<DvrMediaPacket> mediaPkts)
	{
		int bitrate;
		long totalToCompute = 0;
	
		for (DvrMediaPacket mp : mediaPkts)
		{
			totalToCompute += mp.getSmoothMediaPacket().getSize();
		}

		if (chunkDuration > 0)
		{
			bitrate = (int) (((totalToCompute * 8) * 1000) / chunkDuration);
		}
		else
		{
			bitrate = 0;
		}
		return bitrate;
	}

}
