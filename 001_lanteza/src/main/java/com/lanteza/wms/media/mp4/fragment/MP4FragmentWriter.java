package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;

import java.util.ArrayList;
import java.util.List;

public class MP4FragmentWriter
{
	/**
	 * Copied verbatim after the box header by writeAtomPlayReadyTrackUUID, while getPlayReadySize
	 * counts GUIDESIZE (16) bytes for it, so this must decode to exactly 16 bytes for the computed
	 * size to match the written box.
	 */
	public static final byte[] PLAYREADY_GUID_BYTES = BufferUtils.decodeHexString(FileChunk.getChars(107 + 96, ""));
	public static final String DURATION_GUID = "";
	/**
	 * Decoded once when the class loads, from a hex string returned by FileChunk.getChars.
	 */
	public static final byte[] DURATION_GUID_BYTES = BufferUtils.decodeHexString(FileChunk.getChars(524 / 100, ""));
	/**
	 * Both offsets match writeAtomUUIDDuration's layout measured from the end of the 8-byte
	 * header: a 16-byte GUID plus 4 version/flags bytes puts the 8-byte start time at 20, and
	 * adding those 8 bytes puts the 8-byte duration at 28.
	 */
	public static final int DURATION_BUFFER_OFFSET_TO_START = 20;
	public static final int DURATION_BUFFER_OFFSET_TO_DURATION = 28;

	public static final String READ_AHEAD_GUID = "";
	/**
	 * Copied verbatim after the header by writeAtomUUIDReadAhead, and every size method counts
	 * GUIDESIZE for it, so it must decode to 16 bytes.
	 */
	public static final byte[] READ_AHEAD_GUID_BYTES = BufferUtils.decodeHexString(FileChunk.getChars(64 + 72, ""));

	/**
	 * Every box begins with these 8 bytes; startAtom skips over them and stopAtom fills them in
	 * afterwards.
	 */
	public static final int ATOMHEADERSIZE = 8;						// int(4),String(4)
	public static final int VERSIONFLAGSSIZE = 4;					// version(1),flags(3)
	public static final int GUIDESIZE = 16;							// bytes(16)

	/**
	 * Bits of the 24-bit trun flags field. The first two each add one 4-byte field to the trun
	 * header, and the last four each add 4 bytes per sample; getTRUNSize and writeAtomTRUNDASH
	 * test the same bits, so their sizes stay in step.
	 */
	public static final int MP4_TRUN_DATA_OFFSET = 0x0001;
	public static final int MP4_TRUN_FIRST_FLAGS = 0x0004;
	public static final int MP4_TRUN_SAMPLE_DURATION = 0x0100;
	public static final int MP4_TRUN_SAMPLE_SIZE = 0x0200;
	public static final int MP4_TRUN_SAMPLE_FLAGS = 0x0400;
	public static final int MP4_TRUN_SAMPLE_TIME_OFFSET = 0x0800;

	/**
	 * Sums the byte sizes of all packets; an empty packet list gives 0.
	 */
	public static int getMediaSize(MP4FragmentWriterMedia media)
	{
		int ret = 0;
		for(IMP4MediaPacket packet : media.packets)
		{
			ret += packet.getSize();
		}
		return ret;
	}

	public static int getFragmentSize(MP4FragmentWriterMedia media)
	{
		return getFragmentSize(media,true);
	}
	
	/**
	 * Predicts the byte length of the single-track fragment built from writeAtomMFHD,
	 * writeAtomTFHD, writeAtomTRUN, writeAtomSDTP, the uuid writers and the PlayReady writer, plus
	 * the mdat box. Example with three packets of 100, 200 and 300 bytes, no uuid and no PlayReady
	 * data: 8 + 16 + 8 + 16 + (16 + 36) + (12 + 3) + (8 + 600) = 723.
	 */
	public static int getFragmentSize(MP4FragmentWriterMedia media, boolean includeMDAT)
	{
		int ret = 0;
		
		int sampleCount = media.packets.size();
		
		int mdatSize = 0;
		// With includeMDAT false the payload bytes are left out but the 8-byte mdat header below
		// is still counted.
		if(includeMDAT)
		{
			for(IMP4MediaPacket packet : media.packets)
			{
				mdatSize+=packet.getSize();
			}
		}
		
		ret += ATOMHEADERSIZE;											//	'moof'
		
		// mfhd
		ret += (ATOMHEADERSIZE+VERSIONFLAGSSIZE);						//	'mfhd'
		ret += 4;														//	sequenceNumber
		
		// traf
		ret += ATOMHEADERSIZE;											// 'traf'
		
		// tfhd
		ret += (ATOMHEADERSIZE+VERSIONFLAGSSIZE);						// 'tfhd'
		ret += 4;														// trackId
		
		// trun
		ret += (ATOMHEADERSIZE+VERSIONFLAGSSIZE);						// 'trun'
		ret += 4;														// sample_count
		// Twelve bytes per sample match writeAtomTRUN, which always sets flags 0xB00 (duration,
		// size and composition offset) and writes three 4-byte fields per sample.
		ret += (12*sampleCount);										// duration,size,time offset
		// writeAtomSDTP writes one dependency byte per sample after its version and flags.
		ret += (ATOMHEADERSIZE+VERSIONFLAGSSIZE+sampleCount);			// sdtp

		// The first term is the 44-byte box from writeAtomUUIDDuration and the second is
		// writeAtomUUIDReadAhead's box: 29 bytes plus 16 per read-ahead entry, so two entries make
		// 61.
		if(media.writeUUID)
		{
			ret += (ATOMHEADERSIZE+GUIDESIZE+VERSIONFLAGSSIZE+8+8);		// duration uuid size
			ret += (ATOMHEADERSIZE+GUIDESIZE+VERSIONFLAGSSIZE+1+(16*media.readAheadDurations.length));	// readahead uuid size
		}
		
		// Adds nothing when no PlayReady data is attached.
		ret += getPlayReadySize(media.playReadySampleData);

		ret += (ATOMHEADERSIZE+mdatSize);								// mdat
		
		return ret;
	}

	/**
	 * Predicts the size of the init segment: ftyp, then a moov holding mvhd, iods and an mvex with
	 * one trex per track, then one trak per track with empty stts, stsc, stsz and stco tables. At
	 * least one of the two media arguments must be non-null.
	 */
	public static int getDashInitFileSize(MP4FragmentWriterMedia videoMedia, MP4FragmentWriterMedia audioMedia)
	{
		int ret=0;

		// The ftyp, mvhd and iods sizes use audio when present and otherwise video, while
		// getSTYPSize prefers video; the brand and version fields must agree between the two for
		// the results to be interchangeable.
		MP4FragmentWriterMedia firstMedia = audioMedia!=null?audioMedia:videoMedia;
		
		// Null media are dropped here, so the trex and trak sizes below are counted only for the
		// tracks that exist, audio before video.
		List<MP4FragmentWriterMedia> mediaList = new ArrayList<MP4FragmentWriterMedia>();
		if(audioMedia!=null)
			mediaList.add(audioMedia);
		if(videoMedia!=null)
			mediaList.add(videoMedia);
		
		ret += getFTYPSize(firstMedia);											// 'ftyp'

		ret += ATOMHEADERSIZE;													// 'moov'
		
		ret += getMVHDSize(firstMedia);											// 'mvhd'

		ret += getIODSSize(firstMedia);											// 'iods'

		ret += ATOMHEADERSIZE;													// 'mvex'
		
		for(MP4FragmentWriterMedia media : mediaList)
		{
			ret += getTREXSize(media);												// 'trex'
		}
		
		// Each track contributes its own nested container headers plus the leaf boxes sized by the
		// matching get*Size methods; trackType and trackCodec choose the tkhd, media header and
		// stsd sizes.
		for(MP4FragmentWriterMedia media : mediaList)
		{
			ret += ATOMHEADERSIZE;													// 'trak'
			
			ret += getTKHDSize(media);												// 'tkhd'
			
			ret += ATOMHEADERSIZE;													// 'mdia'
			
			ret += getMDHDSize(media);												// 'mdhd'
			ret += getHDLRSize(media);												// 'hdlr'
			
			ret += ATOMHEADERSIZE;													// 'minf'
			
			ret += getVMHDSMHDSize(media);											// 'vmhd' 'smhd'
			
			ret += ATOMHEADERSIZE;													// 'dinf'
			
			ret += getDREFSize(media);												// 'dref'
			
			ret += ATOMHEADERSIZE;													// 'stbl'
			
			ret += getSTSDSize(media);												// 'stsd'
			
			ret += getSTTSEmpty(media);												// 'stts'
			
			ret += getSTSCEmpty(media);												// 'stsc'
			
			ret += getSTSZEmpty(media);												// 'stsz'
			
			ret += getSTCOEmpty(media);												// 'stco'
		}
		
		return ret;
	}
	
	/**
	 * Size of the segment prefix written by writeAtomSTYP and writeAtomSIDX; the sidx part is a
	 * fixed 44 bytes, so only the brand strings vary.
	 */
	public static int getDashFragmentFileHeaderSize(MP4FragmentWriterMedia videoMedia, MP4FragmentWriterMedia audioMedia)
	{
		int ret=0;
		
		ret += getSTYPSize(videoMedia, audioMedia);									// 'styp'
		
		ret += getSIDXSize(videoMedia, audioMedia);								// 'sidx'

        return ret;
	}
	
	/**
	 * Predicts the bytes from the start of moof up to and including the mdat header, for up to two
	 * tracks. Example with one track whose trunFlags are 0x301 and which has two packets: 8 + 16 +
	 * 8 + 16 + 16 + (16 + 4 + 8 + 8) + 8 = 108.
	 */
	public static int getDashFragmentMOOFHeaderSize(MP4FragmentWriterMedia videoMedia, MP4FragmentWriterMedia audioMedia)
	{
		int ret=0;
		
		ret += ATOMHEADERSIZE;													// 'moof'
		
		// mfhd
		ret += (ATOMHEADERSIZE+VERSIONFLAGSSIZE);								// 'mfhd'
		ret += 4;																	// 'moof' index
		
		// Visits video then audio and skips a null one, so a single-track fragment only counts one
		// traf.
		for(int i=0; i<2; i++)
		{
			MP4FragmentWriterMedia media = null;
			switch(i)
			{
				case 0:
					media = videoMedia;
					break;
				case 1:
					media = audioMedia;
					break;
			}
			if(media==null)
				continue;
			
	        ret += ATOMHEADERSIZE;												// 'traf'

	        ret += (ATOMHEADERSIZE+VERSIONFLAGSSIZE);							// 'tfhd'
	        ret += 4;																// trackid

			ret += (ATOMHEADERSIZE+VERSIONFLAGSSIZE);							// 'tfdt'
	        ret += 4;	              														// tfdt base offset
	        
			ret += getTRUNSize(media);											// 'trun'
			
			// The same uuid terms as getFragmentSize, added per track that has writeUUID set.
			if(media.writeUUID)
			{
				ret += (ATOMHEADERSIZE+GUIDESIZE+VERSIONFLAGSSIZE+8+8);		// duration uuid
				
				ret += (ATOMHEADERSIZE+GUIDESIZE+VERSIONFLAGSSIZE+1+(16*media.readAheadDurations.length));	// readahead uuid size
			}
			
			ret += getPlayReadySize(media.playReadySampleData);
		}
		
        // Only the mdat header is counted; the sample payload follows and is not part of this
        // total.
        ret += ATOMHEADERSIZE;													// mdat
        
		return ret;
	}
	
	/**
	 * The single-track form of getDashFragmentMOOFHeaderSize; it throws if media is null.
	 */
	public static int getDashMediaHeaderSize(MP4FragmentWriterMedia media)
	{
		int ret=0;
		
		ret += ATOMHEADERSIZE;													// 'moof'
		
		// mfhd
		ret += (ATOMHEADERSIZE+VERSIONFLAGSSIZE);								// 'mfhd'
		ret += 4;																	// 'moof' index
		
        ret += ATOMHEADERSIZE;													// 'traf'

        ret += (ATOMHEADERSIZE+VERSIONFLAGSSIZE);								// 'tfhd'
        ret += 4;																	// trackid

		ret += (ATOMHEADERSIZE+VERSIONFLAGSSIZE);								// 'tfdt'
        ret += 4;	              														// tfdt base offset
        
		ret += getTRUNSize(media);												// 'trun'
		
		if(media.writeUUID)
		{
			ret += (ATOMHEADERSIZE+GUIDESIZE+VERSIONFLAGSSIZE+8+8);		// duration uuid
			
			ret += (ATOMHEADERSIZE+GUIDESIZE+VERSIONFLAGSSIZE+1+(16*media.readAheadDurations.length));	// readahead uuid size
		}
		
		ret += getPlayReadySize(media.playReadySampleData);

        ret += ATOMHEADERSIZE;													// mdat
        
        return ret;
	}
	
	/**
	 * Size of the box from writeAtomPlayReadyTrackUUID: 28 bytes for header, GUID and
	 * version/flags, 20 more when a key id is present, 4 for the count, plus the sample data size.
	 * Example with a key id and 64 bytes of data: 28 + 20 + 4 + 64 = 116.
	 */
	public static int getPlayReadySize(PlayReadySampleData playReadySampleData)
	{
		int ret = 0;
		if(playReadySampleData!=null)
		{
	        ret += (ATOMHEADERSIZE+GUIDESIZE+VERSIONFLAGSSIZE);					// uuid,version,flags				
			
			byte[] keyID = playReadySampleData.getKeyId();
			// The writer emits 3 algorithm bytes, 1 IV length byte and the whole key id, so the
			// fixed 20 only matches when the key id is 16 bytes long.
			ret += keyID == null?0:20;										// AlgorithmId(3),IvLen(1),KeyId(16)
			
			ret += 4;															// count
			
	        // Must equal the total length of the fragments that the writer copies out.
	        ret += playReadySampleData.getSize();								// fragment data

		}
		return ret;	
	}
	
	/**
	 * Leaves the 8 header bytes untouched and returns the body offset; callers keep that value and
	 * later pass it to stopAtom, which locates the header 8 bytes before it.
	 */
	public static int startAtom(byte[] atomData, int offset, MP4FragmentWriterContext context)
	{
		// leave room for size and type, filled in by stopAtom
		offset += ATOMHEADERSIZE;
		
		return offset;
	}

	/**
	 * Back-fills the header once the body is written. Example: for a body started at 108 and
	 * ending at offset 120, the body is 12 bytes, so size 20 goes into bytes 100 to 103 and the
	 * first four type bytes into bytes 104 to 107. The type string must encode to at least four
	 * bytes or the copy throws.
	 */
	public static void stopAtom(byte[] atomData, int offset, MP4FragmentWriterContext context,String atomString, int atomOffset)
	{
		int atomSize = offset - atomOffset;
		BufferUtils.intToByteArray(atomSize+ATOMHEADERSIZE,atomData,atomOffset-ATOMHEADERSIZE,4);
		// write atom string
		System.arraycopy(atomString.getBytes(), 0, atomData, atomOffset-4, 4);
	}

	/**
	 * Unlike the other overload, this one writes the header in the 8 bytes just before offset and
	 * takes the size from dataSize rather than from positions in the buffer. The header lands in
	 * the reserved slot only when offset is the body start returned by the matching start call,
	 * which lets the box size be declared before its payload is written.
	 */
	public static void stopAtom(byte[] atomData, int offset, MP4FragmentWriterContext context,String atomString, int startOffset, int dataSize)
	{
		// header sits directly before offset, the size covers the header plus dataSize
		int headerOffset = offset - ATOMHEADERSIZE;
		BufferUtils.intToByteArray(dataSize+ATOMHEADERSIZE,atomData,headerOffset,4);
		// write atom string
		System.arraycopy(atomString.getBytes(), 0, atomData, headerOffset+4, 4);
	}

	/**
	 * Pushes the body offset so that the matching writeStop call can find the header after nested
	 * boxes have been written.
	 */
	public static int writeStartMOOF(byte[] atomData, int offset, MP4FragmentWriterContext context)
	{
		int startOffset = startAtom(atomData,offset,context);
		context.pushStartLoc(startOffset);
		return startOffset;
	}

	/**
	 * Pops whichever offset is on top of the context stack, so it closes the most recently opened
	 * box; an unmatched or misordered stop call writes its header over the wrong box.
	 */
	public static int writeStopMOOF(byte[] atomData, int offset, MP4FragmentWriterContext context)
	{
		// Fill in atom size
		stopAtom(atomData, offset, context, Base64.insert("", 31 * 51), context.popStartLoc());
		return offset;
	}

	public static int writeStartMOOV(byte[] atomData, int offset, MP4FragmentWriterContext context)
	{
		int startOffset = startAtom(atomData,offset,context);
		context.pushStartLoc(startOffset);
		return startOffset;
	}

	public static int writeStopMOOV(byte[] atomData, int offset, MP4FragmentWriterContext context)
	{
		// Fill in atom size
		stopAtom(atomData, offset, context, FileChunk.getChars(16 - -13, ""), context.popStartLoc());
		return offset;
	}

	public static int writeStartTRAK(byte[] atomData, int offset, MP4FragmentWriterContext context)
	{
		int startOffset = startAtom(atomData,offset,context);
		context.pushStartLoc(startOffset);
		return startOffset;
	}

	public static int writeStopTRAK(byte[] atomData, int offset, MP4FragmentWriterContext context)
	{
		// Fill in atom size
		stopAtom(atomData, offset, context, FileChunk.getChars(3 * 9, ""), context.popStartLoc());
		return offset;
	}

	/**
	 * Returns the offset where sample payload bytes begin; the matching stop call pops the same
	 * entry.
	 */
	public static int writeStartMDAT(byte[] atomData, int offset, MP4FragmentWriterContext context)
	{
		int startOffset = startAtom(atomData,offset,context);
		context.pushStartLoc(startOffset);
		return startOffset;
	}
	
	/**
	 * Like every stop method here, it closes whatever box was opened last, whichever start method
	 * opened it.
	 */
	public static int writeStopMDIA(byte[] atomData, int offset, MP4FragmentWriterContext context)
	{
		// Fill in atom size
		stopAtom(atomData, offset, context, FileChunk.getChars(476 / 127, ""), context.popStartLoc());
		return offset;
	}

	public static int writeStartMDIA(byte[] atomData, int offset, MP4FragmentWriterContext context)
	{
		int startOffset = startAtom(atomData,offset,context);
		context.pushStartLoc(startOffset);
		return startOffset;
	}

	public static int writeStopMVEX(byte[] atomData, int offset, MP4FragmentWriterContext context)
	{
		// Fill in atom size
		stopAtom(atomData, offset, context, Base64.insert("", 43 * 41), context.popStartLoc());
		return offset;
	}

	public static int writeStartMVEX(byte[] atomData, int offset, MP4FragmentWriterContext context)
	{
		int startOffset = startAtom(atomData,offset,context);
		context.pushStartLoc(startOffset);
		return startOffset;
	}

	public static int writeStopMINF(byte[] atomData, int offset, MP4FragmentWriterContext context)
	{
		// Fill in atom size
		stopAtom(atomData, offset, context, FileChunk.getChars(36 + 111, ""), context.popStartLoc());
		return offset;
	}

	public static int writeStartMINF(byte[] atomData, int offset, MP4FragmentWriterContext context)
	{
		int startOffset = startAtom(atomData,offset,context);
		context.pushStartLoc(startOffset);
		return startOffset;
	}
	
	public static int writeStopDINF(byte[] atomData, int offset, MP4FragmentWriterContext context)
	{
		// Fill in atom size
		stopAtom(atomData, offset, context, Base64.insert("", -40 - 28), context.popStartLoc());
		return offset;
	}

	public static int writeStartSTBL(byte[] atomData, int offset, MP4FragmentWriterContext context)
	{
		int startOffset = startAtom(atomData,offset,context);
		context.pushStartLoc(startOffset);
		return startOffset;
	}

	public static int writeStopSTBL(byte[] atomData, int offset, MP4FragmentWriterContext context)
	{
		// Fill in atom size
		stopAtom(atomData, offset, context, FileChunk.getChars(23 * 21, ""), context.popStartLoc());
		return offset;
	}

	public static int writeStartDINF(byte[] atomData, int offset, MP4FragmentWriterContext context)
	{
		int startOffset = startAtom(atomData,offset,context);
		context.pushStartLoc(startOffset);
		return startOffset;
	}

	public static int writeStopMDAT(byte[] atomData, int offset, MP4FragmentWriterContext context)
	{
		// Fill in atom size
		stopAtom(atomData, offset, context, FileChunk.getChars(55 * 53, ""), context.popStartLoc());
		return offset;
	}
	
	/**
	 * Declares mdatSize bytes of payload without them being in the buffer: the header is placed
	 * just before offset, so offset must still be the body start returned by writeStartMDAT.
	 */
	public static int writeStopMDAT(byte[] atomData, int offset, MP4FragmentWriterContext context, int mdatSize)
	{
		// Fill in atom size
		stopAtom(atomData, offset, context, Base64.insert("", 51 * 31), context.popStartLoc(), mdatSize);
		return offset;
	}

	public static int writeStartTRAF(byte[] atomData, int offset, MP4FragmentWriterContext context)
	{
		int startOffset = startAtom(atomData,offset,context);
		context.pushStartLoc(startOffset);
		return startOffset;
	}

	public static int writeStopTRAF(byte[] atomData, int offset, MP4FragmentWriterContext context)
	{
		// Fill in atom size
		stopAtom(atomData, offset, context, Base64.insert("", 1 + 75), context.popStartLoc());
		return offset;
	}

	/*===================================================================================
	* 'styp'
	====================================================================================*/
	public static int getSTYPSize(MP4FragmentWriterMedia videoMedia, MP4FragmentWriterMedia audioMedia)
	{
		// Eight header bytes plus 4 for the brand version, plus the encoded length of each brand
		// string. Example with a 4-byte major brand and two 4-byte compatible brands: 8 + 4 + 4 +
		// 8 = 24.
		int ret = ATOMHEADERSIZE + 4;
		MP4FragmentWriterMedia media = videoMedia!=null?videoMedia:audioMedia;		
		ret += media.majorBrand.getBytes().length;
		for(int i=0; i<media.compatibleBrands.length; i++)
			ret += media.compatibleBrands[i].getBytes().length;		
		return ret;
	}
	
	public static int writeAtomSTYP(byte[] atomData, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia videoMedia, MP4FragmentWriterMedia audioMedia)
	{
		// As in every writer below, any exception, for example from a buffer that is too small or
		// a null media field, is printed and the offset reached so far is returned, leaving that
		// box's header unfilled.
		try
		{
			int atomOffset = offset = startAtom(atomData, offset, context);

	        // Video wins when both are present; with both null the field access throws and lands
	        // in the catch below.
	        MP4FragmentWriterMedia media = videoMedia!=null?videoMedia:audioMedia;
	        
			String majorBrand = media.majorBrand;
			byte[] majorBrandBytes = majorBrand.getBytes();
			System.arraycopy(majorBrandBytes, 0, atomData, offset, majorBrandBytes.length);
			offset += majorBrandBytes.length;
			// The 4-byte version sits between the major brand and the compatible brands.
			BufferUtils.intToByteArray(media.majorBrandVersion, atomData, offset, 4);
			offset += 4;
			
			for(int i=0; i<media.compatibleBrands.length; i++)
			{
				String compatibleBrand = media.compatibleBrands[i];
				byte[] compatibleBrandBytes = compatibleBrand.getBytes();
				System.arraycopy(compatibleBrandBytes, 0, atomData, offset, compatibleBrandBytes.length);
				offset += compatibleBrandBytes.length;
			}
			
			stopAtom(atomData, offset, context, Base64.insert("", 33 * 25), atomOffset);
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.getChars(1693 / 249, "")+e.toString());
		}
		return offset;
	}
	
	/*===================================================================================
	* 'ftyp' Boxes
	====================================================================================*/
	public static int getFTYPSize(MP4FragmentWriterMedia media)
	{
		// Same sum as getSTYPSize, but for a single media; writeAtomFTYP lays out the same fields.
		int ret = ATOMHEADERSIZE + 4;
		ret += media.majorBrand.getBytes().length;
		for(int i=0; i<media.compatibleBrands.length; i++)
			ret += media.compatibleBrands[i].getBytes().length;		
		return ret;
	}
	
	public static int writeAtomFTYP(byte[] atomData, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			int atomOffset = offset = startAtom(atomData, offset, context);

			String majorBrand = media.majorBrand;
			byte[] majorBrandBytes = majorBrand.getBytes();
			System.arraycopy(majorBrandBytes, 0, atomData, offset, majorBrandBytes.length);
			offset += majorBrandBytes.length;
			BufferUtils.intToByteArray(media.majorBrandVersion, atomData, offset, 4);
			offset += 4;
			
			for(int i=0; i<media.compatibleBrands.length; i++)
			{
				String compatibleBrand = media.compatibleBrands[i];
				byte[] compatibleBrandBytes = compatibleBrand.getBytes();
				System.arraycopy(compatibleBrandBytes, 0, atomData, offset, compatibleBrandBytes.length);
				offset += compatibleBrandBytes.length;
			}
			
			stopAtom(atomData, offset, context, Base64.insert("", 49 * 53), atomOffset);
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.getChars(15 * 61, "")+e.toString());
		}
		return offset;
	}

	/*===================================================================================
    * 'sidx' Boxes
    ====================================================================================*/
    
    public static int getSIDXSize(MP4FragmentWriterMedia videoMedia, MP4FragmentWriterMedia audioMedia)
    {
    	// Fixed size of a version-0 sidx with exactly one reference: 8 + 4 + 4 + 4 + 4 + 4 + 2 + 2
    	// + 4 + 4 + 4 = 44 bytes, whatever media is passed.
    	return ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4 + 4 + 4 + 4 + 2 + 2 + 4 + 4 + 4;
    }
    
    /**
     * Writes a version-0 segment index with a single reference covering this segment's moof and
     * both tracks' media. The reference id, timescale, first offset and subsegment duration come
     * from video when present, else audio.
     */
    public static int writeAtomSIDX(byte[] atomData, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia videoMedia, MP4FragmentWriterMedia audioMedia, int moofSize)
    {
    	try
    	{
			int atomOffset = offset = startAtom(atomData, offset, context);

			MP4FragmentWriterMedia media = videoMedia!=null?videoMedia:audioMedia;
	        
			atomData[offset++] = 0;	
			//version=0,flags=0
			BufferUtils.intToByteArray(0,atomData,offset,3);				
			offset+=3;
			
			// reference id
			BufferUtils.intToByteArray(media.sidxReferenceId,atomData,offset,4);
			offset+=4;
			
			// timescale
			BufferUtils.longToByteArray(media.timescale,atomData,offset,4);
			offset+=4;
			
			// earliest_presentation_time
			long earliestTimeCode = Long.MAX_VALUE;
			int referenceSize = moofSize;
			if(videoMedia!=null)
			{
				referenceSize+=videoMedia.mediaSize;
				if(videoMedia.startTimecode<earliestTimeCode)
					earliestTimeCode = videoMedia.startTimecode;
			}
			if(audioMedia!=null)
			{
				referenceSize+=audioMedia.mediaSize;
				if(audioMedia.startTimecode<earliestTimeCode)
					earliestTimeCode = audioMedia.startTimecode;
			}
			// Version 0 stores the earliest time in 4 bytes, so only its low 32 bits are kept.
			BufferUtils.longToByteArray(earliestTimeCode,atomData,offset,4);
			offset+=4;
			
			// first_offset
			BufferUtils.longToByteArray(media.sidxFirstOffset,atomData,offset,4);
			offset+=4;
			
			// reserved = 0
			BufferUtils.intToByteArray(0x0000,atomData,offset,2);
			offset+=2;
			
			// reference_count = 1 (one sample reference)
			BufferUtils.intToByteArray(0x0001,atomData,offset,2);
			offset+=2;
			
			// reference_type=0, size_of_referenced_media (moof+mdat size)
			BufferUtils.intToByteArray(referenceSize,atomData,offset,4);
			offset+=4;
			
			// subsegment duration
			BufferUtils.longToByteArray(media.duration,atomData,offset,4);
			offset+=4;
			
			// The top bit of this last word is the starts-with-SAP flag; it is set only when audio
			// media is present, and the SAP type and delta stay zero.
			long sapInfo = 0;
			if(audioMedia!=null)
			{
				// starts_with_sap=1, sap_type=0, sap_delta_time=0
				sapInfo = (0x80000000);	
			}
			BufferUtils.longToByteArray(sapInfo,atomData,offset,4);
			offset+=4;
			
			stopAtom(atomData, offset, context, Base64.insert("", 55 * 23), atomOffset);
		}
		catch (Exception e)
		{
			System.out.println(Base64.insert("", 43 - 44)+e.toString());
		}
		return offset;
    }

	/*===================================================================================
	* 'mfhd' Boxes
	====================================================================================*/
    
	public static int writeAtomMFHD(byte[] atomData, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		// Writes the 16-byte mfhd that getFragmentSize and the DASH moof sizes count:
		// version/flags 0 followed by the 4-byte sequence number.
		try
		{
			int atomOffset = offset = startAtom(atomData, offset, context);

			atomData[offset++] = 0;	
			//version=0,flags=0
			BufferUtils.intToByteArray(0,atomData,offset,3);				
			offset+=3;
			
			BufferUtils.intToByteArray(media.sequenceNumber,atomData,offset,4);
			offset+=4;
			
			stopAtom(atomData, offset, context, FileChunk.getChars(48 - 63, ""), atomOffset);
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.getChars(558 / 98, "")+e.toString());
		}
		return offset;
	}

	/*===================================================================================
	* 'tfhd' Boxes
	====================================================================================*/
    
	public static int writeAtomTFHD(byte[] atomData, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		// With flags 0 no optional tfhd fields are present, so the box is always 16 bytes:
		// version/flags plus the 4-byte track id.
		try
		{
			int atomOffset = offset = startAtom(atomData, offset, context);

			atomData[offset++] = 0;	
			//version=0,flags=0
			BufferUtils.intToByteArray(0,atomData,offset,3);				
			offset+=3;
			
			BufferUtils.intToByteArray(media.trackId,atomData,offset,4);
			offset+=4;
			
			stopAtom(atomData, offset, context, FileChunk.getChars(378 / 78, ""), atomOffset);
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.getChars(-77 + 99, "")+e.toString());
		}
		return offset;
	}

	/*===================================================================================
	* 'stts' Boxes (empty)
	====================================================================================*/

	public static int getSTTSEmpty(MP4FragmentWriterMedia media)
	{
		// A table header with a zero entry count, 16 bytes in all; the fragmented layout keeps
		// per-sample timing in trun rather than here.
		return ATOMHEADERSIZE+VERSIONFLAGSSIZE+4;
	}
	
	/**
	 * Writes the stts table with no entries, matching getSTTSEmpty.
	 */
	public static int writeAtomSTTSEmpty(byte[] atomData, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			int atomOffset = offset = startAtom(atomData, offset, context);

			atomData[offset++] = 0;	
			//version=0,flags=0
			BufferUtils.intToByteArray(0,atomData,offset,3);				
			offset+=3;
			
			// entry_count (always zero)
			BufferUtils.intToByteArray(0, atomData, offset, 4);
			offset += 4;
			
			stopAtom(atomData, offset, context, Base64.insert("", 49 * 7), atomOffset);
		}
		catch (Exception e)
		{
			System.out.println(Base64.insert("", -13 - -40)+e.toString());
		}
		return offset;
	}

	/*===================================================================================
	* 'stsc' Boxes (empty)
	====================================================================================*/

	public static int getSTSCEmpty(MP4FragmentWriterMedia media)
	{
		// Sixteen bytes for an stsc table with no entries; writeAtomSTSCEmpty matches it.
		return ATOMHEADERSIZE+VERSIONFLAGSSIZE+4;
	}
	
	public static int writeAtomSTSCEmpty(byte[] atomData, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			int atomOffset = offset = startAtom(atomData, offset, context);

			atomData[offset++] = 0;	
			//version=0,flags=0
			BufferUtils.intToByteArray(0,atomData,offset,3);				
			offset+=3;
			
			// entry_count (always zero)
			BufferUtils.intToByteArray(0, atomData, offset, 4);
			offset += 4;
			
			stopAtom(atomData, offset, context, Base64.insert("", 59 + 121), atomOffset);
		}
		catch (Exception e)
		{
			System.out.println(Base64.insert("", -11 - 13)+e.toString());
		}
		return offset;
	}

	/*===================================================================================
	* 'stsz' Boxes (empty)
	====================================================================================*/

	public static int getSTSZEmpty(MP4FragmentWriterMedia media)
	{
		// Twenty bytes: after version/flags come a zero default sample size and a zero sample
		// count.
		return ATOMHEADERSIZE+VERSIONFLAGSSIZE+4+4;
	}
	
	public static int writeAtomSTSZEmpty(byte[] atomData, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			int atomOffset = offset = startAtom(atomData, offset, context);

			atomData[offset++] = 0;	
			//version=0,flags=0
			BufferUtils.intToByteArray(0,atomData,offset,3);				
			offset+=3;
			
			// sample_size (always zero)
			BufferUtils.intToByteArray(0, atomData, offset, 4);
			offset += 4;
			
			// sample_count (always zero)
			BufferUtils.intToByteArray(0, atomData, offset, 4);
			offset += 4;
			
			stopAtom(atomData, offset, context, Base64.insert("", 31 * 31), atomOffset);
		}
		catch (Exception e)
		{
			System.out.println(Base64.insert("", 25 * 3)+e.toString());
		}
		return offset;
	}

	/*===================================================================================
	* 'stco' Boxes (empty)
	====================================================================================*/
	
	public static int getSTCOEmpty(MP4FragmentWriterMedia media)
	{
		// Sixteen bytes for an stco table with no chunk offsets.
		return ATOMHEADERSIZE+VERSIONFLAGSSIZE+4;
	}
	
	public static int writeAtomSTCOEmpty(byte[] atomData, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			int atomOffset = offset = startAtom(atomData, offset, context);

			atomData[offset++] = 0;	
			//version=0,flags=0
			BufferUtils.intToByteArray(0,atomData,offset,3);				
			offset+=3;
			
			// entry_count (always zero)
			BufferUtils.intToByteArray(0, atomData, offset, 4);
			offset += 4;
			
			stopAtom(atomData, offset, context, Base64.insert("", 45 - -20), atomOffset);
		}
		catch (Exception e)
		{
			System.out.println(Base64.insert("", 37 - -50)+e.toString());
		}
		return offset;
	}

	/*===================================================================================
	* 'iods' Boxes
	====================================================================================*/

	public static int getIODSSize(MP4FragmentWriterMedia media)
	{
		// Fixed at 21 bytes: 12 for header and version/flags, a 2-byte descriptor header for the
		// 7-byte payload, then 2 + 5 payload bytes.
		return (ATOMHEADERSIZE+VERSIONFLAGSSIZE+2+1+1+1+1+1+getDescriptorHeaderSize(0x10,7));
	}
	
	/**
	 * The descriptor payload is the 2-byte value plus five profile bytes, 7 in all, which is the
	 * length passed to writeDescriptorHeader. The third and fourth profile bytes switch from 0xff
	 * to 0xfe when videoMedia and audioMedia respectively are non-null.
	 */
	public static int writeAtomIODS(byte[] atomData, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia videoMedia, MP4FragmentWriterMedia audioMedia)
	{
		try
		{
			int atomOffset = offset = startAtom(atomData, offset, context);

			atomData[offset++] = 0;	
			//version=0,flags=0
			BufferUtils.intToByteArray(0,atomData,offset,3);				
			offset+=3;
			
			// descriptor header
			offset = writeDescriptorHeader(atomData, offset, 0x10, 7);
	
			BufferUtils.intToByteArray(0x0000004f, atomData, offset, 2);
			offset += 2;
				
			atomData[offset++] = (byte)0xff; //od profile
			atomData[offset++] = (byte)0xff; //scene profile
			atomData[offset++] = (byte)(videoMedia != null ? 0xfe : 0xff); //audio profile
			atomData[offset++] = (byte)(audioMedia != null ? 0xfe : 0xff); //video profile
			atomData[offset++] = (byte)0xff; //graphics profile
	
			stopAtom(atomData, offset, context, Base64.insert("", -48 + 102), atomOffset);
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.getChars(27 * 11, "")+e.toString());
		}
		return offset;
	}

	/*===================================================================================
	* 'trex' Boxes
	====================================================================================*/

	public static int getTREXSize(MP4FragmentWriterMedia media)
	{
		// A fixed 32 bytes: 12 for header and version/flags, then the track id and four 4-byte
		// defaults.
		return ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4 + 4 + 4 + 4 + 4;
	}
	
	public static int writeAtomTREX(byte[] atomData, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			int atomOffset = offset = startAtom(atomData, offset, context);

			atomData[offset++] = 0;	
			//version=0,flags=0
			BufferUtils.intToByteArray(0,atomData,offset,3);				
			offset+=3;
			
			BufferUtils.intToByteArray(media.trackId,atomData,offset,4);
			offset+=4;
			
			//default sample description, dd, ds, df
			BufferUtils.intToByteArray(1,atomData,offset,4);
			offset+=4;
			BufferUtils.intToByteArray(1,atomData,offset,4);
			offset+=4;
			BufferUtils.intToByteArray(1,atomData,offset,4);
			offset+=4;
			
			// Default sample flags: trackType 9 gets 0, any other type gets bit 16 set, which ISO
			// base media sample flags define as the non-sync-sample bit.
			BufferUtils.intToByteArray(media.trackType==9?0x00:0x10000,atomData,offset,4);
			offset+=4;
			
			stopAtom(atomData, offset, context, FileChunk.getChars(461 / 112, ""), atomOffset);
		}
		catch (Exception e)
		{
			System.out.println(Base64.insert("", -14 - 48)+e.toString());
		}
		return offset;
	}

	/*===================================================================================
	* 'mvhd' Boxes
	====================================================================================*/

	public static int getMVHDSize(MP4FragmentWriterMedia media)
	{
		// Version 0 gives 108 bytes and version 1 gives 120, because the two times grow from 4 to
		// 8 bytes each and the duration from 4 to 8.
		return (ATOMHEADERSIZE+VERSIONFLAGSSIZE+(media.mvhdVersion>0?16:8)+4+(media.mvhdVersion>0?8:4)+4+2+2+4+4+36+24+4);
	}
	
	public static int writeAtomMVHD(byte[] atomData, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			int atomOffset = offset = startAtom(atomData, offset, context);

			// The version byte chooses 4- or 8-byte time fields below and must agree with
			// getMVHDSize.
			atomData[offset++] = (byte)media.mvhdVersion;
			//flags=0
			BufferUtils.intToByteArray(0,atomData,offset,3);
			offset+=3;
			
			// creation and modification time
			if(media.mvhdVersion>0)
			{
				BufferUtils.longToByteArray(media.createTime,atomData,offset,8);
				offset+=8;
				BufferUtils.longToByteArray(media.createTime,atomData,offset,8);
				offset+=8;
			}
			else
			{
				BufferUtils.longToByteArray(media.createTime,atomData,offset,4);
				offset+=4;
				BufferUtils.longToByteArray(media.createTime,atomData,offset,4);
				offset+=4;
			}
			
			BufferUtils.longToByteArray(media.timescale,atomData,offset,4);
			offset+=4;
			
			if(media.mvhdVersion>0)
			{
				BufferUtils.longToByteArray(media.duration,atomData,offset,8);
				offset+=8;
			}
			else
			{
				BufferUtils.longToByteArray(media.duration,atomData,offset,4);
				offset+=4;
			}
			
			// rate
			BufferUtils.longToByteArray(0x00010000L,atomData,offset,4);
			offset+=4;
			// volume
			BufferUtils.longToByteArray(0x0100L,atomData,offset,2);
			offset+=2;
			// reserved
			BufferUtils.longToByteArray(0L,atomData,offset,2);
			offset+=2;
			BufferUtils.longToByteArray(0L,atomData,offset,4);
			offset+=4;
			BufferUtils.longToByteArray(0L,atomData,offset,4);
			offset+=4;
			
			// matrix
			BufferUtils.longToByteArray(0x00010000L,atomData,offset,4);
			offset+=4;
			BufferUtils.longToByteArray(0L,atomData,offset,4);
			offset+=4;
			BufferUtils.longToByteArray(0L,atomData,offset,4);
			offset+=4;
			BufferUtils.longToByteArray(0L,atomData,offset,4);
			offset+=4;
			BufferUtils.longToByteArray(0x00010000L,atomData,offset,4);
			offset+=4;
			BufferUtils.longToByteArray(0L,atomData,offset,4);
			offset+=4;
			BufferUtils.longToByteArray(0L,atomData,offset,4);
			offset+=4;
			BufferUtils.longToByteArray(0L,atomData,offset,4);
			offset+=4;
			BufferUtils.longToByteArray(0x40000000L,atomData,offset,4);
			offset+=4;
			
			// pre_defined
			BufferUtils.longToByteArray(0L,atomData,offset,4);
			offset+=4;
			BufferUtils.longToByteArray(0L,atomData,offset,4);
			offset+=4;
			BufferUtils.longToByteArray(0L,atomData,offset,4);
			offset+=4;
			BufferUtils.longToByteArray(0L,atomData,offset,4);
			offset+=4;
			BufferUtils.longToByteArray(0L,atomData,offset,4);
			offset+=4;
			BufferUtils.longToByteArray(0L,atomData,offset,4);
			offset+=4;
			
			// next track id
			BufferUtils.longToByteArray(media.trackId,atomData,offset,4);
			offset+=4;
			
			stopAtom(atomData, offset, context, FileChunk.getChars(9 * 61, ""), atomOffset);
		}
		catch (Exception e)
		{
			System.out.println(Base64.insert("", -64 - 3)+e.toString());
		}
		return offset;
	}

	/*===================================================================================
	* 'tkhd' Boxes
	====================================================================================*/

	public static int getTKHDSize(MP4FragmentWriterMedia media)
	{
		// Version 0 gives 92 bytes and version 1 gives 104; the 12 bytes of reserved, layer and
		// alternate group are written as three zero words.
		return (ATOMHEADERSIZE+VERSIONFLAGSSIZE+(media.tkhdVersion>0?16:8)+4+4+(media.tkhdVersion>0?8:4)+4+4+4+2+2+36+4+4);
	}
	
	public static int writeAtomTKHD(byte[] atomData, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			int atomOffset = offset = startAtom(atomData, offset, context);

			atomData[offset++] = (byte)media.tkhdVersion;
			
			// track enabled, plus in movie and in preview for audio and video
			int flags = 0x01;
			// Types 9 and 8 get flags 0x07 and any other type gets only the enabled bit 0x01.
			if(media.trackType==9 || media.trackType==8)
				flags |= 0x06;
			BufferUtils.intToByteArray(flags,atomData,offset,3);
			offset+=3;
			
			// creation and modification time
			if(media.tkhdVersion>0)
			{
				BufferUtils.longToByteArray(media.createTime,atomData,offset,8);
				offset+=8;
				BufferUtils.longToByteArray(media.createTime,atomData,offset,8);
				offset+=8;
			}
			else
			{
				BufferUtils.longToByteArray(media.createTime,atomData,offset,4);
				offset+=4;
				BufferUtils.longToByteArray(media.createTime,atomData,offset,4);
				offset+=4;
			}
			
			BufferUtils.longToByteArray(media.trackId,atomData,offset,4);
			offset+=4;
			// reserved
			BufferUtils.longToByteArray(0L,atomData,offset,4);
			offset+=4;
			
			if(media.tkhdVersion>0)
			{
				BufferUtils.longToByteArray(media.trackDuration,atomData,offset,8);
				offset+=8;
			}
			else
			{
				BufferUtils.longToByteArray(media.trackDuration,atomData,offset,4);
				offset+=4;
			}
			
			// reserved, layer, alternate group
			BufferUtils.longToByteArray(0L,atomData,offset,4);
			offset+=4;
			BufferUtils.longToByteArray(0L,atomData,offset,4);
			offset+=4;
			BufferUtils.longToByteArray(0L,atomData,offset,4);
			offset+=4;
			// volume
			BufferUtils.longToByteArray(0x0100L,atomData,offset,2);
			offset+=2;
			// reserved
			BufferUtils.longToByteArray(0L,atomData,offset,2);
			offset+=2;
			
			// matrix
			BufferUtils.longToByteArray(0x00010000L,atomData,offset,4);
			offset+=4;
			BufferUtils.longToByteArray(0L,atomData,offset,4);
			offset+=4;
			BufferUtils.longToByteArray(0L,atomData,offset,4);
			offset+=4;
			BufferUtils.longToByteArray(0L,atomData,offset,4);
			offset+=4;
			BufferUtils.longToByteArray(0x00010000L,atomData,offset,4);
			offset+=4;
			BufferUtils.longToByteArray(0L,atomData,offset,4);
			offset+=4;
			BufferUtils.longToByteArray(0L,atomData,offset,4);
			offset+=4;
			BufferUtils.longToByteArray(0L,atomData,offset,4);
			offset+=4;
			BufferUtils.longToByteArray(0x40000000L,atomData,offset,4);
			offset+=4;
			
			// width and height in 16.16 fixed point
			if(media.trackType==9)
			{
				BufferUtils.longToByteArray(media.trackWidth<<16,atomData,offset,4);
				offset+=4;
				BufferUtils.longToByteArray(media.trackHeight<<16,atomData,offset,4);
				offset+=4;
			}
			else
			{
				BufferUtils.longToByteArray(0L,atomData,offset,4);
				offset+=4;
				BufferUtils.longToByteArray(0L,atomData,offset,4);
				offset+=4;
			}
			
			stopAtom(atomData, offset, context, Base64.insert("", 17 - -59), atomOffset);
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.getChars(84 - 50, "")+e.toString());
		}
		return offset;
	}

	/*===================================================================================
	* 'mdhd' Boxes
	====================================================================================*/

	public static int getMDHDSize(MP4FragmentWriterMedia media)
	{
		// Version 0 gives 32 bytes and version 1 gives 44.
		return (ATOMHEADERSIZE+VERSIONFLAGSSIZE+(media.mdhdVersion>0?16:8)+4+(media.mdhdVersion>0?8:4)+2+2);
	}
	
	public static int writeAtomMDHD(byte[] atomData, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			int atomOffset = offset = startAtom(atomData, offset, context);

			atomData[offset++] = (byte)media.mdhdVersion;
			//flags=0
			BufferUtils.intToByteArray(0,atomData,offset,3);
			offset+=3;
			
			// creation and modification time
			if(media.mdhdVersion>0)
			{
				BufferUtils.longToByteArray(media.createTime,atomData,offset,8);
				offset+=8;
				BufferUtils.longToByteArray(media.createTime,atomData,offset,8);
				offset+=8;
			}
			else
			{
				BufferUtils.longToByteArray(media.createTime,atomData,offset,4);
				offset+=4;
				BufferUtils.longToByteArray(media.createTime,atomData,offset,4);
				offset+=4;
			}
			
			// Uses trackTimescale and trackDuration, unlike mvhd, which uses the movie timescale
			// and duration.
			BufferUtils.longToByteArray(media.trackTimescale,atomData,offset,4);
			offset+=4;
			
			if(media.mdhdVersion>0)
			{
				BufferUtils.longToByteArray(media.trackDuration,atomData,offset,8);
				offset+=8;
			}
			else
			{
				BufferUtils.longToByteArray(media.trackDuration,atomData,offset,4);
				offset+=4;
			}
			
			// language
			BufferUtils.longToByteArray(5575L,atomData,offset,2);
			offset+=2;
			// pre_defined
			BufferUtils.longToByteArray(0L,atomData,offset,2);
			offset+=2;
			
			stopAtom(atomData, offset, context, Base64.insert("", 147 / 47), atomOffset);
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.getChars(213 / 43, "")+e.toString());
		}
		return offset;
	}

	/*===================================================================================
	* 'hdlr' Boxes
	====================================================================================*/

	public static int getHDLRSize(MP4FragmentWriterMedia media)
	{
		// Thirty-two fixed bytes plus the component name and its terminating zero. Example: a
		// 10-byte name gives 43.
		return (ATOMHEADERSIZE+VERSIONFLAGSSIZE+4+4+12+(media.componentName.getBytes().length+1));
	}
	
	public static int writeAtomHDLR(byte[] atomData, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			int atomOffset = offset = startAtom(atomData, offset, context);

			atomData[offset++] = (byte)0;
			//version=0,flags=0
			BufferUtils.intToByteArray(0,atomData,offset,3);
			offset+=3;
			
			// pre_defined
			BufferUtils.intToByteArray(0,atomData,offset,4);
			offset+=4;
			
			// handler type
			byte[] handlerTypeBytes;
			// trackType 8, 9 and any other value each get a different handler string from a
			// lookup; the size method counts 4 bytes here, so each must encode to exactly 4 bytes.
			switch(media.trackType)
			{
				case 8:
					handlerTypeBytes = Base64.insert("", 243 / 76).getBytes();
					break;
				case 9:
					handlerTypeBytes = FileChunk.getChars(31 * 41, "").getBytes();
					break;
				default:
					handlerTypeBytes = FileChunk.getChars(51 * 57, "").getBytes();
					break;
			}
			System.arraycopy(handlerTypeBytes, 0, atomData, offset, handlerTypeBytes.length);
			offset += handlerTypeBytes.length;
			
			// reserved
			BufferUtils.intToByteArray(0,atomData,offset,4);
			offset+=4;
			BufferUtils.intToByteArray(0,atomData,offset,4);
			offset+=4;
			BufferUtils.intToByteArray(0,atomData,offset,4);
			offset+=4;
			
			// null terminated name
			byte[] componentNameBytes = media.componentName.getBytes();
			System.arraycopy(componentNameBytes, 0, atomData, offset, componentNameBytes.length);
			offset += componentNameBytes.length;
			atomData[offset++] = 0;
			
			stopAtom(atomData, offset, context, Base64.insert("", -61 - 5), atomOffset);
		}
		catch (Exception e)
		{
			System.out.println(Base64.insert("", -27 - 61)+e.toString());
		}
		return offset;
	}

	/*===================================================================================
	* 'vmhd' 'smhd' Boxes
	====================================================================================*/

	public static int getVMHDSMHDSize(MP4FragmentWriterMedia media)
	{
		// trackType 9 adds 8 bytes, trackType 8 adds 4, and any other type adds none to the 12
		// bytes of header and version/flags.
		int ret = ATOMHEADERSIZE+VERSIONFLAGSSIZE;
		if(media.trackType==9)
			ret += 8;
		else if(media.trackType==8)
			ret += 4;
		return ret;
	}
	
	/**
	 * Writes one of two media header layouts depending on trackType: type 8 gets two 2-byte
	 * fields, and any other type gets four. Both use flags 1.
	 */
	public static int writeAtomVMHDSMHD(byte[] atomData, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			int atomOffset = offset = startAtom(atomData, offset, context);

			atomData[offset++] = (byte)0;
			//version=0,flags=1
			BufferUtils.intToByteArray(1,atomData,offset,3);
			offset+=3;
			
			if(media.trackType==8)
			{
				// balance, reserved
				BufferUtils.intToByteArray(0,atomData,offset,2);
				offset+=2;
				BufferUtils.intToByteArray(0,atomData,offset,2);
				offset+=2;
				
				stopAtom(atomData, offset, context, Base64.insert("", 589 / 132), atomOffset);
			}
			else
			{
				// graphics mode, opcolor
				BufferUtils.intToByteArray(0,atomData,offset,2);
				offset+=2;
				BufferUtils.intToByteArray(0,atomData,offset,2);
				offset+=2;
				BufferUtils.intToByteArray(0,atomData,offset,2);
				offset+=2;
				BufferUtils.intToByteArray(0,atomData,offset,2);
				offset+=2;
				
				stopAtom(atomData, offset, context, Base64.insert("", 61 - 30), atomOffset);
			}
		}
		catch (Exception e)
		{
			System.out.println(Base64.insert("", 27 * 15)+e.toString());
		}
		return offset;
	}

	/*===================================================================================
	* 'smhd' Boxes
	====================================================================================*/

	public static int getSMHDSize(MP4FragmentWriterMedia media)
	{
		// A fixed 16 bytes, for a box with flags 0; writeAtomSMHD writes the same layout without
		// the trackType switch.
		return ATOMHEADERSIZE+VERSIONFLAGSSIZE+2+2;
	}
	
	public static int writeAtomSMHD(byte[] atomData, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			int atomOffset = offset = startAtom(atomData, offset, context);

			atomData[offset++] = (byte)0;
			//version=0,flags=0
			BufferUtils.intToByteArray(0,atomData,offset,3);
			offset+=3;
			
			// balance, reserved
			BufferUtils.intToByteArray(0,atomData,offset,2);
			offset+=2;
			BufferUtils.intToByteArray(0,atomData,offset,2);
			offset+=2;
			
			stopAtom(atomData, offset, context, Base64.insert("", 432 / 142), atomOffset);
		}
		catch (Exception e)
		{
			System.out.println(Base64.insert("", 1 + 56)+e.toString());
		}
		return offset;
	}

	/*===================================================================================
	* 'dref' Boxes
	====================================================================================*/

	public static int getDREFSize(MP4FragmentWriterMedia media)
	{
		// Twenty-eight bytes: the table's header, version/flags and count, plus one nested 12-byte
		// entry.
		return ATOMHEADERSIZE+VERSIONFLAGSSIZE+4+ATOMHEADERSIZE+VERSIONFLAGSSIZE;
	}
	
	/**
	 * The entry box is opened with startAtom but never pushed on the context, and it is closed
	 * before the outer box at the same end offset, so the inner header is filled first.
	 */
	public static int writeAtomDREF(byte[] atomData, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			int atomOffset = offset = startAtom(atomData, offset, context);

			atomData[offset++] = (byte)0;
			//version=0,flags=0
			BufferUtils.intToByteArray(0,atomData,offset,3);
			offset+=3;
			
			// entry_count
			BufferUtils.intToByteArray(1,atomData,offset,4);
			offset+=4;
			
			// single entry, flags=1 (media data in same file)
			int entryOffset = offset = startAtom(atomData, offset, context);
			atomData[offset++] = (byte)0;
			BufferUtils.intToByteArray(1,atomData,offset,3);
			offset+=3;
			
			stopAtom(atomData, offset, context, FileChunk.getChars(796 / 172, ""), entryOffset);
			stopAtom(atomData, offset, context, FileChunk.getChars(-55 - 34, ""), atomOffset);
		}
		catch (Exception e)
		{
			System.out.println(Base64.insert("", 753 / 211)+e.toString());
		}
		return offset;
	}

	/*===================================================================================
	* Descriptors
	====================================================================================*/

	// total size of a descriptor: tag, length bytes (7 bits each) and payload
	static int getDescriptorSize(int size)
	{
		// Counts how many 7-bit groups are needed for size, then adds one tag byte. Example: size
		// 7 gives 9 (7 + 1 + 1), and size 200 needs two length bytes and gives 203.
		int lengthBytes;
		for(lengthBytes=1; (size >> (7*lengthBytes)) > 0; lengthBytes++) {}
		return size+1+lengthBytes;
	}
	
	/**
	 * Returns one tag byte plus the number of length bytes; the tag argument does not affect the
	 * result. Example: size 7 gives 2 and size 200 gives 3.
	 */
	static int getDescriptorHeaderSize(int tag, int size)
	{
		int ret = 2;
		try
		{
			for(int extraBytes=getDescriptorSize(size)-size-2; extraBytes>0; extraBytes--)
				ret++;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.insert("", 17 + 38)+e.toString());
		}
		return ret;
	}
	
	/**
	 * Writes the tag, then each higher 7-bit group with the continuation bit 0x80 set, then the
	 * low 7 bits. Example: tag 5 with size 200 writes 0x05, 0x81, 0x48.
	 */
	static int writeDescriptorHeader(byte[] atomData, int offset, int tag, int size)
	{
		try
		{
			int extraBytes = getDescriptorSize(size)-size-2;
			atomData[offset++] = (byte)tag;
			for(; extraBytes>0; extraBytes--)
				atomData[offset++] = (byte)((size >> (7*extraBytes)) | 0x80);
			atomData[offset++] = (byte)(size & 0x7f);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.getChars(564 / 166, "")+e.toString());
		}
		return offset;
	}

	/*===================================================================================
	* 'stsd' Boxes
	====================================================================================*/

	public static int getSTSDSize(MP4FragmentWriterMedia media)
	{
		// Sizes the sample description for three trackType/codec pairs; any other pair gets the
		// 16-byte empty table. Example for type 8, codec 10 with a 2-byte AAC config: the 36-byte
		// entry, 12 for the esds header, then descriptors totalling 27 bytes, so the result is 16
		// + 75 = 91.
		int ret = ATOMHEADERSIZE+VERSIONFLAGSSIZE+4;
		if(media.trackType==9 && media.trackCodec==7)
		{
			// The 86 bytes are the 8-byte entry header and 78 bytes of fields written in
			// writeAtomSTSD's first branch, which include the 32-byte compressor name.
			ret += 86;
			if(media.trackAVCCBytes!=null)
				ret += ATOMHEADERSIZE+media.trackAVCCBytes.length;
		}
		else if(media.trackType==8 && media.trackCodec==10)
		{
			ret += 36;
			ret += ATOMHEADERSIZE+VERSIONFLAGSSIZE;
			
			byte[] aacConfigBytes = media.trackAACConfigBytes;
			int aacConfigDescriptorSize = aacConfigBytes!=null?getDescriptorSize(aacConfigBytes.length):0;
			
			// The ES descriptor payload is 3 bytes of id and flags, the full decoder config
			// descriptor and the 3-byte SL descriptor; each nested length here must match the one
			// writeAtomSTSD passes to writeDescriptorHeader.
			ret += getDescriptorHeaderSize(3, 3+getDescriptorSize(13+aacConfigDescriptorSize)+getDescriptorSize(1));
			ret += 2;
			ret++;
			ret += getDescriptorHeaderSize(4, 13+aacConfigDescriptorSize);
			ret++;
			ret++;
			ret += 3;
			ret += 4;
			ret += 4;
			if(aacConfigBytes!=null)
				ret += getDescriptorHeaderSize(5, aacConfigBytes.length)+aacConfigBytes.length;
			ret += getDescriptorHeaderSize(6, 1);
			ret++;
		}
		else if(media.trackType==8 && media.trackCodec==2)
		{
			ret += 36;
		}
		return ret;
	}
	
	/**
	 * Writes one sample entry for the recognised trackType/codec pairs, nesting each entry box,
	 * and for AVC an optional config box, by direct startAtom/stopAtom calls on local offsets
	 * instead of the context stack.
	 */
	public static int writeAtomSTSD(byte[] atomData, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			int atomOffset = offset = startAtom(atomData, offset, context);

			atomData[offset++] = (byte)0;
			//version=0,flags=0
			BufferUtils.intToByteArray(0,atomData,offset,3);
			offset+=3;
			
			if(media.trackType==9 && media.trackCodec==7)
			{
				// entry_count
				BufferUtils.intToByteArray(1,atomData,offset,4);
				offset+=4;
				
				String sampleEntryType = FileChunk.getChars(776 / 156, "");
				int sampleEntryOffset = offset = startAtom(atomData, offset, context);
				
				// reserved, data_reference_index
				BufferUtils.intToByteArray(0,atomData,offset,4);
				offset+=4;
				BufferUtils.intToByteArray(0,atomData,offset,2);
				offset+=2;
				BufferUtils.intToByteArray(1,atomData,offset,2);
				offset+=2;
				
				// pre_defined, reserved
				BufferUtils.intToByteArray(0,atomData,offset,2);
				offset+=2;
				BufferUtils.intToByteArray(0,atomData,offset,2);
				offset+=2;
				BufferUtils.intToByteArray(0,atomData,offset,4);
				offset+=4;
				BufferUtils.intToByteArray(0,atomData,offset,4);
				offset+=4;
				BufferUtils.intToByteArray(0,atomData,offset,4);
				offset+=4;
				
				BufferUtils.intToByteArray(media.trackWidth,atomData,offset,2);
				offset+=2;
				BufferUtils.intToByteArray(media.trackHeight,atomData,offset,2);
				offset+=2;
				
				// horizontal and vertical resolution (72 dpi)
				BufferUtils.intToByteArray(0x00480000,atomData,offset,4);
				offset+=4;
				BufferUtils.intToByteArray(0x00480000,atomData,offset,4);
				offset+=4;
				
				// reserved
				BufferUtils.intToByteArray(0,atomData,offset,4);
				offset+=4;
				
				// frame_count
				BufferUtils.intToByteArray(1,atomData,offset,2);
				offset+=2;
				
				// compressor name: length byte plus 31 bytes
				byte[] componentNameBytes = media.componentName.getBytes();
				atomData[offset++] = (byte)(componentNameBytes.length & 0xff);
				System.arraycopy(componentNameBytes, 0, atomData, offset, componentNameBytes.length);
				offset += 31;
				
				// depth
				BufferUtils.intToByteArray(0x0018,atomData,offset,2);
				offset+=2;
				// pre_defined
				BufferUtils.intToByteArray(0xffff,atomData,offset,2);
				offset+=2;
				
				// The config bytes are copied as-is into their own box inside the sample entry;
				// getSTSDSize adds the same 8 + length.
				if(media.trackAVCCBytes!=null)
				{
					int avccOffset = offset = startAtom(atomData, offset, context);
					System.arraycopy(media.trackAVCCBytes, 0, atomData, offset, media.trackAVCCBytes.length);
					offset += media.trackAVCCBytes.length;
					stopAtom(atomData, offset, context, Base64.insert("", 43 - 29), avccOffset);
				}
				
				stopAtom(atomData, offset, context, sampleEntryType, sampleEntryOffset);
			}
			else if(media.trackType==8 && media.trackCodec==10)
			{
				// entry_count
				BufferUtils.intToByteArray(1,atomData,offset,4);
				offset+=4;
				
				String sampleEntryType = Base64.insert("", 338 / 76);
				int sampleEntryOffset = offset = startAtom(atomData, offset, context);
				
				// reserved, data_reference_index
				BufferUtils.intToByteArray(0,atomData,offset,4);
				offset+=4;
				BufferUtils.intToByteArray(0,atomData,offset,2);
				offset+=2;
				BufferUtils.intToByteArray(1,atomData,offset,2);
				offset+=2;
				
				// reserved
				BufferUtils.intToByteArray(0,atomData,offset,2);
				offset+=2;
				BufferUtils.intToByteArray(0,atomData,offset,2);
				offset+=2;
				BufferUtils.intToByteArray(0,atomData,offset,4);
				offset+=4;
				
				BufferUtils.intToByteArray(media.trackAudioChannelCount,atomData,offset,2);
				offset+=2;
				// sample size
				BufferUtils.intToByteArray(16,atomData,offset,2);
				offset+=2;
				BufferUtils.intToByteArray(media.trackAudioSampleRate,atomData,offset,2);
				offset+=2;
				BufferUtils.intToByteArray(0,atomData,offset,2);
				offset+=2;
				BufferUtils.longToByteArray(media.trackTimescale,atomData,offset,2);
				offset+=2;
				BufferUtils.intToByteArray(0,atomData,offset,2);
				offset+=2;
				
				int esdsOffset = offset = startAtom(atomData, offset, context);
				//version=0,flags=0
				BufferUtils.intToByteArray(0,atomData,offset,4);
				offset+=4;
				
				byte[] aacConfigBytes = media.trackAACConfigBytes;
				int aacConfigDescriptorSize = aacConfigBytes!=null?getDescriptorSize(aacConfigBytes.length):0;
				
				// ES descriptor
				offset = writeDescriptorHeader(atomData, offset, 3, 3+getDescriptorSize(13+aacConfigDescriptorSize)+getDescriptorSize(1));
				// The ES id written is trackId + 1, followed by a zero flags byte.
				BufferUtils.intToByteArray(media.trackId+1,atomData,offset,2);
				offset+=2;
				atomData[offset++] = 0;
				
				// decoder config descriptor
				offset = writeDescriptorHeader(atomData, offset, 4, 13+aacConfigDescriptorSize);
				// 0x40 is the MPEG-4 audio object type indication, and 0x15 packs stream type 5
				// (audio) shifted left by two bits with the reserved bit set.
				atomData[offset++] = 0x40;
				atomData[offset++] = 0x15;
				
				// Buffer size and both bitrates are always zero, giving the 11 bytes of the
				// 13-byte decoder config payload that follow the two type bytes.
				int bufferSize = 0;
				int maxBitrate = 0;
				int avgBitrate = 0;
				BufferUtils.intToByteArray(bufferSize,atomData,offset,3);
				offset+=3;
				BufferUtils.intToByteArray(maxBitrate,atomData,offset,4);
				offset+=4;
				BufferUtils.intToByteArray(avgBitrate,atomData,offset,4);
				offset+=4;
				
				// decoder specific info
				if(aacConfigBytes!=null)
				{
					offset = writeDescriptorHeader(atomData, offset, 5, aacConfigBytes.length);
					System.arraycopy(aacConfigBytes, 0, atomData, offset, aacConfigBytes.length);
					offset += aacConfigBytes.length;
				}
				
				// SL config descriptor
				offset = writeDescriptorHeader(atomData, offset, 6, 1);
				atomData[offset++] = 2;
				
				// The esds box closes before the sample entry, both at the same end offset,
				// keeping the nesting order.
				stopAtom(atomData, offset, context, Base64.insert("", 59 * 47), esdsOffset);
				stopAtom(atomData, offset, context, sampleEntryType, sampleEntryOffset);
			}
			else if(media.trackType==8 && media.trackCodec==2)
			{
				// entry_count
				BufferUtils.intToByteArray(1,atomData,offset,4);
				offset+=4;
				
				String sampleEntryType = Base64.insert("", 1 + 102);
				int sampleEntryOffset = offset = startAtom(atomData, offset, context);
				
				// reserved, data_reference_index
				BufferUtils.intToByteArray(0,atomData,offset,4);
				offset+=4;
				BufferUtils.intToByteArray(0,atomData,offset,2);
				offset+=2;
				BufferUtils.intToByteArray(1,atomData,offset,2);
				offset+=2;
				
				// reserved
				BufferUtils.intToByteArray(0,atomData,offset,2);
				offset+=2;
				BufferUtils.intToByteArray(0,atomData,offset,2);
				offset+=2;
				BufferUtils.intToByteArray(0,atomData,offset,4);
				offset+=4;
				
				BufferUtils.intToByteArray(media.trackAudioChannelCount,atomData,offset,2);
				offset+=2;
				BufferUtils.intToByteArray(0,atomData,offset,2);
				offset+=2;
				BufferUtils.intToByteArray(0,atomData,offset,2);
				offset+=2;
				BufferUtils.intToByteArray(0,atomData,offset,2);
				offset+=2;
				BufferUtils.intToByteArray(media.trackAudioSampleRate,atomData,offset,2);
				offset+=2;
				BufferUtils.intToByteArray(0,atomData,offset,2);
				offset+=2;
				
				stopAtom(atomData, offset, context, sampleEntryType, sampleEntryOffset);
			}
			else
			{
				// entry_count
				BufferUtils.intToByteArray(0,atomData,offset,4);
				offset+=4;
			}
			
			stopAtom(atomData, offset, context, FileChunk.getChars(36 + 98, ""), atomOffset);
		}
		catch (Exception e)
		{
			System.out.println(Base64.insert("", 44 - -38)+e.toString());
		}
		return offset;
	}

	/*===================================================================================
	* 'trun' Boxes
	====================================================================================*/

	public static int getTRUNSize(MP4FragmentWriterMedia media)
	{
		// A base of 16 bytes, plus 4 for each header-level flag present, plus 4 per packet for
		// each per-sample flag. Example with flags 0x301 and two packets: 16 + 4 + 8 + 8 = 36.
		int ret =0;
		// base size
		ret += (ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4);

		int trunFlags = media.trunFlags;
		// optional sections
		if((trunFlags&MP4_TRUN_DATA_OFFSET)==MP4_TRUN_DATA_OFFSET)
			ret+=4;
		if((trunFlags&MP4_TRUN_FIRST_FLAGS)==MP4_TRUN_FIRST_FLAGS)
			ret+=4;			
		
		int packetCount = media.packets.size();
		
		if((trunFlags&MP4_TRUN_SAMPLE_DURATION)==MP4_TRUN_SAMPLE_DURATION)
			ret += (packetCount*4); 
		if((trunFlags&MP4_TRUN_SAMPLE_SIZE)==MP4_TRUN_SAMPLE_SIZE)
			ret += (packetCount*4); 
		if((trunFlags&MP4_TRUN_SAMPLE_FLAGS)==MP4_TRUN_SAMPLE_FLAGS)
			ret += (packetCount*4); 
		if((trunFlags&MP4_TRUN_SAMPLE_TIME_OFFSET)==MP4_TRUN_SAMPLE_TIME_OFFSET)
			ret += (packetCount*4); 
		
		return ret;
	}
	
	/**
	 * Writes a trun whose optional fields follow media.trunFlags, so it matches getTRUNSize rather
	 * than the fixed 12-byte-per-sample layout of writeAtomTRUN. The moofSize argument is written
	 * unchanged as the data offset, and first-sample flags and per-sample flags are always zero.
	 */
	public static int writeAtomTRUNDASH(byte[] atomData, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media, long moofSize)
	{
		try
		{
			int atomOffset = offset = startAtom(atomData, offset, context);

			atomData[offset++] = 0;	
			
			int trunFlags = media.trunFlags;
			// flags
			BufferUtils.intToByteArray(trunFlags,atomData,offset,3);				
			offset+=3;
			
			int sampleCount = media.packets.size();
			// sample count
			BufferUtils.intToByteArray(sampleCount,atomData,offset,4);
			offset+=4;
			
			// data offset
			if((trunFlags&MP4_TRUN_DATA_OFFSET)==MP4_TRUN_DATA_OFFSET)
			{
				BufferUtils.longToByteArray(moofSize,atomData,offset,4);
				offset+=4;			
			}

			// first_sample_flags
			if((trunFlags&MP4_TRUN_FIRST_FLAGS)==MP4_TRUN_FIRST_FLAGS)
			{
				BufferUtils.intToByteArray(0,atomData,offset,4);
				offset+=4;
			}
	
			int tz = 0;
			for(int i=0; i< sampleCount; i++)
			{
				long duration;
				// Each duration is the gap to the next packet's timecode, and the last packet runs
				// to media.lastTimecode. Example: timecodes 0, 40 and 80 with lastTimecode 120
				// give durations of 40, 40 and 40.
				if(i==sampleCount-1)
				{
					duration = media.lastTimecode - media.packets.get(i).getTimecode();
				}
				else
				{
					duration = media.packets.get(i+1).getTimecode() - media.packets.get(i).getTimecode();
				}
				
				int size = media.packets.get(i).getSize();
				long cts = media.packets.get(i).getCTTS();
				int flags = 0;
				
				tz+=duration;
				
				if((trunFlags&MP4_TRUN_SAMPLE_DURATION)==MP4_TRUN_SAMPLE_DURATION)
				{
					BufferUtils.longToByteArray(duration,atomData,offset,4);
					offset+=4;		
				}
				if((trunFlags&MP4_TRUN_SAMPLE_SIZE)==MP4_TRUN_SAMPLE_SIZE)
				{
					BufferUtils.intToByteArray(size,atomData,offset,4);
					offset+=4;
				}
				if((trunFlags&MP4_TRUN_SAMPLE_FLAGS)==MP4_TRUN_SAMPLE_FLAGS)
				{
					BufferUtils.intToByteArray(flags,atomData,offset,4);
					offset+=4;
				}
				if((trunFlags&MP4_TRUN_SAMPLE_TIME_OFFSET)==MP4_TRUN_SAMPLE_TIME_OFFSET)
				{
					BufferUtils.longToByteArray(cts,atomData,offset,4);
					offset+=4;
				}				    
            }
			
			stopAtom(atomData, offset, context, Base64.insert("", 15 * 31), atomOffset);
		}
		catch (Exception e)
		{
			System.out.println(Base64.insert("", 360 / 97)+e.toString());
		}
		return offset;
	}
	
	/**
	 * Always sets flags 0xB00, so each sample gets duration, size and composition offset with no
	 * data offset, matching the 12 bytes per sample in getFragmentSize.
	 */
	public static int writeAtomTRUN(byte[] atomData, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			int atomOffset = offset = startAtom(atomData, offset, context);

			atomData[offset++] = 0;	
			// flags: sample duration, size and composition time offset present
			BufferUtils.intToByteArray(0x00000B00,atomData,offset,3);				
			offset+=3;
			
			int sampleCount = media.packets.size();
			// sample count
			BufferUtils.intToByteArray(sampleCount,atomData,offset,4);
			offset+=4;
	
			int tz = 0;
			for(int i=0; i< sampleCount; i++)
			{
				long duration;
				if(i==sampleCount-1)
				{
					duration = media.lastTimecode - media.packets.get(i).getTimecode();
				}
				else
				{
					duration = media.packets.get(i+1).getTimecode() - media.packets.get(i).getTimecode();
				}
				// Durations and composition offsets are scaled by media.timescaleAdjust, which the
				// DASH variant does not do. Example: a 40-unit gap with an adjust of 90 is written
				// as 3600.
				duration*=media.timescaleAdjust;
				
				int size = media.packets.get(i).getSize();
				long cts = media.packets.get(i).getCTTS();
				cts*=media.timescaleAdjust;
				
				tz+=duration;
				
				BufferUtils.longToByteArray(duration,atomData,offset,4);
				offset+=4;		
				BufferUtils.intToByteArray(size,atomData,offset,4);
				offset+=4;
				BufferUtils.longToByteArray(cts,atomData,offset,4);
				offset+=4;				    
			}

			stopAtom(atomData, offset, context, FileChunk.getChars(95 + 45, ""), atomOffset);
		}
		catch (Exception e)
		{
			System.out.println(Base64.insert("", 796 / 237)+e.toString());
		}
		return offset;
	}
	
	/**
	 * One byte per packet after version/flags, matching the sdtp term sized in getFragmentSize.
	 */
	public static int writeAtomSDTP(byte[] atomData, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			int atomOffset = offset = startAtom(atomData, offset, context);

			atomData[offset++] = 0;	
			//version=0,flags=0
			BufferUtils.intToByteArray(0x00000000,atomData,offset,3);				
			offset+=3;
			
			int sampleCount = media.packets.size();
			for(int i=0; i< sampleCount; i++)
			{
				IMP4MediaPacket mediaPacket = media.packets.get(i);
				
				// In the byte's 2-bit fields, 0x24 sets depends-on to 2 (depends on no other
				// sample) and 0x14 sets it to 1; both mark the sample as depended on. Frame type 1
				// gets 0x24.
				long sdtpFlags = mediaPacket.getFrameType()==1?0x24:0x14;

				BufferUtils.longToByteArray(sdtpFlags,atomData,offset,1);				
				offset++;
			}

			stopAtom(atomData, offset, context, Base64.insert("", 126 - 53), atomOffset);
		}
		catch (Exception e)
		{
			System.out.println(Base64.insert("", 1194 / 187)+e.toString());
		}
		return offset;
	}
	
	/*===================================================================================
	* 'tfdt' Boxes
	====================================================================================*/

	public static int getTFDTSize(MP4FragmentWriterMedia media)
	{
		// Sixteen bytes: the version-0 form, which stores a 4-byte decode time.
		return ATOMHEADERSIZE+VERSIONFLAGSSIZE+4;
	}
	
	public static int writeAtomTFDT(byte[] atomData, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			int atomOffset = offset = startAtom(atomData, offset, context);

			atomData[offset++] = 0;	
			//version=0,flags=0
			BufferUtils.intToByteArray(0,atomData,offset,3);				
			offset+=3;
			
			// With version 0 only the low 32 bits of startTimecode fit in the field.
			BufferUtils.longToByteArray(media.startTimecode,atomData,offset,4);
			offset+=4;
			
			stopAtom(atomData, offset, context, Base64.insert("", 39 * 27), atomOffset);
		}
		catch (Exception e)
		{
			System.out.println(Base64.insert("", 10 + 14)+e.toString());
		}
		return offset;
	}

	/*===================================================================================
	* 'uuid' Boxes
	====================================================================================*/

	public static int writeAtomPlayReadyTrackUUID(byte[] atomData, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		// Writes the PlayReady sample box: GUID, version 0, flags, an optional
		// algorithm/IV-length/key-id block, the sample count and the raw fragment bytes, so its
		// length must match getPlayReadySize. It reads media.playReadySampleData without a null
		// check, so it is only for media that carry that data.
		try
		{
			int atomOffset = offset = startAtom(atomData, offset, context);

			System.arraycopy(PLAYREADY_GUID_BYTES, 0, atomData, offset, PLAYREADY_GUID_BYTES.length);
			offset += PLAYREADY_GUID_BYTES.length;
			
			// version
			atomData[offset++] = 0;
			
			// flags
			byte[] keyID = media.playReadySampleData.getKeyId();
			// Flag bit 1 marks a key id block and bit 2 marks subsample data, so both present
			// gives 3.
			int psshFlags = 0;
			if(keyID != null)
				psshFlags += 1;
			if(media.playReadySampleData.isSubSamples())
				psshFlags += 2;
				
			BufferUtils.intToByteArray(psshFlags,atomData,offset,3);				
			offset+=3;

			if(keyID != null)
			{
				int algorithmId = media.playReadySampleData.getAlgorithmId();
				int ivLen = media.playReadySampleData.getIvLen();
				BufferUtils.intToByteArray(algorithmId,atomData,offset,3);				
				offset+=3;

				BufferUtils.intToByteArray(ivLen,atomData,offset,1);				
				offset++;

				System.arraycopy(keyID, 0, atomData, offset, keyID.length);
				offset += keyID.length;
			}
			
			BufferUtils.intToByteArray(media.playReadySampleData.getCount(),atomData,offset,4);				
			offset+=4;
			
			// Fragments are copied back to back in list order with no length prefixes.
			for(PacketFragment fragment : media.playReadySampleData.getFragments())
			{
				System.arraycopy(fragment.getBuffer(), fragment.getOffset(), atomData, offset, fragment.getLen());
				offset+=fragment.getLen();
			}
			
			stopAtom(atomData, offset, context, Base64.insert("", 75 + 41), atomOffset);
			
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.getChars(472 / 71, "")+e.toString());
		}
		return offset;
	}

	/**
	 * Writes the duration box and then the read-ahead box back to back, the same order and sizes
	 * that the writeUUID terms in the size methods assume.
	 */
	public static int writeAtomUUID(byte[] atomData, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		try
		{
			offset = writeAtomUUIDDuration(atomData, offset, context, media);
			offset = writeAtomUUIDReadAhead(atomData, offset, context, media);
		}
		catch (Exception e)
		{
			System.out.println(Base64.insert("", 8 - -41)+e.toString());
		}
		return offset;
	}
	
	// uuid box with the fragment start time and duration (64 bit each)
	public static int writeAtomUUIDDuration(byte[] atomData, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		// The GUID comes from a decoded lookup string and must be 16 bytes for the 44-byte size
		// counted elsewhere to hold; version 1 carries 8-byte start and duration fields.
		try
		{
			int atomOffset = offset = startAtom(atomData, offset, context);

			byte[] uuid = BufferUtils.decodeHexString(Base64.insert("", 8 + 33));
			System.arraycopy(uuid, 0, atomData, offset, uuid.length);
			offset += uuid.length;
			
			atomData[offset++] = 1;	
			//version=1,flags=0
			BufferUtils.intToByteArray(0,atomData,offset,3);				
			offset+=3;

			BufferUtils.longToByteArray(media.startTimecode,atomData,offset,8);
			offset+=8;
			
			BufferUtils.longToByteArray(media.duration,atomData,offset,8);
			offset+=8;
			
			stopAtom(atomData, offset, context, Base64.insert("", 37 * 63), atomOffset);
		}
		catch (Exception e)
		{
			System.out.println(Base64.insert("", -24 - -52)+e.toString());
		}
		return offset;
	}
	
	// uuid box with an entry count (8 bit) followed by start time and duration (64 bit each) per read-ahead fragment
	public static int writeAtomUUIDReadAhead(byte[] atomData, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		// The count is written into a single byte, so more than 255 entries cannot be represented;
		// readAheadStartTimes must have at least as many entries as readAheadDurations, whose
		// length sets the count.
		try
		{
			int atomOffset = offset = startAtom(atomData, offset, context);

			System.arraycopy(READ_AHEAD_GUID_BYTES, 0, atomData, offset, READ_AHEAD_GUID_BYTES.length);
			offset += READ_AHEAD_GUID_BYTES.length;
			
			atomData[offset++] = 1;	
			//version=1,flags=0
			BufferUtils.intToByteArray(0,atomData,offset,3);				
			offset+=3;

			// packets
			int entries = media.readAheadDurations.length;
			BufferUtils.intToByteArray(entries,atomData,offset,1);
			offset++;

			for(int i=0; i<entries; i++)
			{
				BufferUtils.longToByteArray(media.readAheadStartTimes[i],atomData,offset,8);
				offset+=8;
				
				BufferUtils.longToByteArray(media.readAheadDurations[i],atomData,offset,8);
				offset+=8;
			}
			
			stopAtom(atomData, offset, context, Base64.insert("", 57 * 9), atomOffset);
		}
		catch (Exception e)
		{
			System.out.println(Base64.insert("", 63 * 47)+e.toString());
		}
		return offset;
	}
}
