/*
 * Converts recorded DVR content into HTTP streaming responses: binary bootstrap boxes (the abst
 * byte arrays), XML F4M manifests for single and multi-bitrate streams, and playable media chunks.
 * The bootstrap methods first convert the request to the DVR time scale, fetch manifest entries
 * through the base class, turn them into shifted entries and serialize them. Chunk conversion
 * parses stored DVR chunks into AMF packets, wraps each one as a packet holder, optionally
 * encrypts it and appends it to a LiveStreamPacketizerSanJoseChunk. The encryptor and the
 * bootstrap sequence counter are instance state shared by every call on the adapter. Settings such
 * as time scale, mime type and manifest version come from a context object that each playlist
 * builder creates from the DVR properties.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestOnMetadataEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseEncryptor;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJosePacketHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseTSHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class DvrPlayerAdapterSanJose extends DvrPlayerAdapterBase
{
	private static final Class<DvrPlayerAdapterSanJose> logClass = DvrPlayerAdapterSanJose.class;
	
    public static final String SAN_JOSE_DVR_MEDIA_PREFIX                      = "";
    
	/**
	 * Optional encryptor; when non-null, every block added through encryptAndAddHolder is replaced
	 * by its encrypted form before it reaches the chunk.
	 */
	private SanJoseEncryptor encryptor = null;
	/**
	 * Bootstrap info version written into each abst buffer; it is post-incremented on every build,
	 * so successive builds from this instance carry 0, 1, 2 and so on, whichever stream they
	 * serve.
	 */
	private int sequenceNumber = 0;
	
	public DvrPlayerAdapterSanJose()
    {
    }
    
    /**
     * Groups bootstrap bytes with a start and an end value; buildAbstBytes fills one with the same
     * bytes it returns.
     */
    @SuppressWarnings("unused")
	class ABSTData
    {
    	byte[] data = null;
    	/**
    	 * -1 marks a value that was never set; buildAbstBytes leaves both values at -1.
    	 */
    	long startValue = -1;
    	long endValue = -1;
    }

    /**
     * Debug is on when the base class reports it; otherwise a boolean application property is
     * read, with the inherited debug field passed as its default.
     */
    @Override
    protected boolean isDebug(IHTTPStreamerApplicationContext httpAppCtx)
    {
    	if(super.isDebug(httpAppCtx))
    		return true;
        WMSProperties propertiesCtx = httpAppCtx.getProperties();
        return propertiesCtx.getPropertyBoolean(FileChunk.getChars(49 * 25, ""), debug);       
    }

	/*
	 * holder -> block -> chunk
	 */
    private final void appendPacketHolder(LiveStreamPacketizerSanJoseChunk chunk, SanJosePacketHolder holder)
    {
    	// Audio (tag type 8) and video (type 9) holders flagged as codec config are dropped here;
    	// config data reaches the chunk only through holders built with the config flag false, as
    	// generateVideoConfigHolder and generateAudioConfigHolder build them. Every other tag type
    	// is converted whatever its config flag.
    	byte[] block = null;
        if(holder.getType() == 8)
        {
        	if(!holder.isCodecConfig())
        	{            		
        		// holderToRTMPBlock may return null, in which case the packet is skipped and the
        		// chunk's counters are left untouched.
        		block = SanJoseUtilities.holderToRTMPBlock(holder);
        		if(block != null)
            	{
            		// The TS holder spans the whole block (offset 0, full length) and keeps the
            		// holder's payload length separately, because addHolderToChunk adds dataLen,
            		// not the block size, to the chunk's data size.
            		SanJoseTSHolder tsHolder = new SanJoseTSHolder(holder.getType(), holder.getCodec(), block, 0, block.length, holder.getTimecode());
            		tsHolder.setDataLen(holder.getDataLen());
            		encryptAndAddHolder(chunk, tsHolder);
            	}
        	}
        }
        else if(holder.getType() == 9)
        {
        	if(!holder.isCodecConfig())
        	{
        		block = SanJoseUtilities.holderToRTMPBlock(holder);
            	if(block != null)
            	{
            		SanJoseTSHolder tsHolder = new SanJoseTSHolder(holder.getType(), holder.getCodec(), block, 0, block.length, holder.getTimecode());
            		tsHolder.setDataLen(holder.getDataLen());
            		// Copies the key-frame flag so addHolderToChunk can count video key frames.
            		if(holder.getType() == 9)
            			tsHolder.setKey(holder.isKey());
            		encryptAndAddHolder(chunk, tsHolder);
            	}
        	}
        }
        else
        {
    		block = SanJoseUtilities.holderToRTMPBlock(holder);
    		if(block != null)
        	{
        		SanJoseTSHolder tsHolder = new SanJoseTSHolder(holder.getType(), holder.getCodec(), block, 0, block.length, holder.getTimecode());
        		tsHolder.setDataLen(holder.getDataLen());
        		encryptAndAddHolder(chunk, tsHolder);
        	}
        }
        
    }
	
    private final void encryptAndAddHolder(LiveStreamPacketizerSanJoseChunk chunk, SanJoseTSHolder tsHolder)
    {
    	if(tsHolder != null)
    	{
    		// Encrypts only the holder's block range; if encryptChunk returns null, the
    		// unencrypted block is added instead.
    		if(encryptor != null)
    		{
				byte[] encodedBlock = tsHolder.getBlock();
				int boffset = tsHolder.getOffset();
				int blen = tsHolder.getLen();
				
    			byte[] encBlock = encryptor.encryptChunk(encodedBlock, boffset, blen, true);
    			if(encBlock != null)
    			{
    				// The encrypted array replaces the whole range, so the offset resets to 0 and
    				// the length becomes the new array length, which may differ from blen.
    				tsHolder.setBlock(encBlock);
    				tsHolder.setOffset(0);
    				tsHolder.setLen(encBlock.length);
    			}
    		}
            addHolderToChunk(chunk, tsHolder);
    	}
    }
         
    private final void addHolderToChunk(LiveStreamPacketizerSanJoseChunk chunk, SanJoseTSHolder holder)
    {
		// With a null chunk nothing is counted or added.
		if(chunk != null)
		{
			byte[] block = holder.getBlock();
			
			// Type 8 counts as audio and type 9 as video, plus a key count when flagged; other
			// types, such as the header block, only add bytes.
			switch(holder.getType())
			{
			case 8:
				chunk.incAudioCount();
				break;
			case 9:
				chunk.incVideoCount();
				if(holder.isKey())
					chunk.incVideoKeyCount();
				break;
			default:
				break;
			}
			
			// The block bytes (possibly encrypted) go into the chunk, while the data size grows by
			// the payload length recorded on the holder.
			chunk.addBlock(block, holder.getOffset(), holder.getLen());
			chunk.incDataSize(holder.getDataLen());
		}
    }
    
	/**
	 * Builds the bootstrap bytes for one rendition of a multi-bitrate set: when an alignment is
	 * supplied, the entry for this stream name is handed to the shifted-entry step so that
	 * renditions can be lined up. Unlike getPlaylistAbst it passes false as the last getEntries
	 * argument. It returns null when there are no entries or on any exception.
	 */
	public byte[] getMultiBitratePlaylistAbst(IHTTPStreamerApplicationContext httpAppCtx, IDvrStreamStore dvrStore, DvrPlaylistRequest dvrPlaylistRequest, IDvrMbrPlaylistAlignment dvrMbrPlaylistAlignment)
	{
        try
        {
	        DvrPlaylistAlignmentEntry dvrPlaylistAlignmentEntry = null;
	        
	        // dvrPlaylistAlignment is only needed for MBR requests so get dvrPlaylistAlignmentEntry here.
	        if(dvrMbrPlaylistAlignment != null)
	        {
	        	dvrPlaylistAlignmentEntry = dvrMbrPlaylistAlignment.get(dvrStore.getStreamName());
	        }
	        
	        // convert the timecodes from requested timebase to dvr time base before searching in the manifest
        	DvrPlaylistRequest convDvrPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStore.getManifest().getTimeMap(), dvrPlaylistRequest);
	        
	        // get the entries for the request
	        List<DvrManifestEntry> entries = getEntries(dvrStore, convDvrPlaylistRequest, false);
	        
			if(entries == null || entries.isEmpty())
				return null;
	        
			// for MBR requests, dvrPlaylistAlignmentEntry is used to align the renditions
			return buildAbstBytes(httpAppCtx, dvrStore, entries, dvrStore.getStreamName(), convDvrPlaylistRequest, dvrPlaylistAlignmentEntry);            
        }
        catch(Exception e)
        {
        	// Errors are logged with the store's context string and swallowed, so callers only
        	// ever see null.
        	WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(15 * 59, ""), 
        			FileChunk.getChars(1152 / 191, ""), dvrStore.getContextStr()), e);
        	e.printStackTrace();
        	return null;
        }        
	}
	
	
	/**
	 * Single-stream variant: same time scale conversion and entry lookup, but with true passed to
	 * getEntries and no alignment entry handed on.
	 */
	public byte[] getPlaylistAbst(IHTTPStreamerApplicationContext httpAppCtx, IDvrStreamStore dvrStore, DvrPlaylistRequest dvrPlaylistRequest)
	{    
        try
        {
	        // convert the timecodes from requested timebase to dvr time base before searching in the manifest
        	DvrPlaylistRequest convDvrPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStore.getManifest().getTimeMap(), dvrPlaylistRequest);
	        
	        // get the entries for the request
	        List<DvrManifestEntry> entries = getEntries(dvrStore, convDvrPlaylistRequest, true);
	        
			if(entries == null || entries.isEmpty())
				return null;
	        
			return buildAbstBytes(httpAppCtx, dvrStore, entries, dvrStore.getStreamName(), convDvrPlaylistRequest, null);            
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(38 - 39, ""), 
        			FileChunk.getChars(54 + 60, ""), dvrStore.getContextStr()), e);
        	e.printStackTrace();
        	return null;
        }        
	}
	
	/**
	 * Serializes shifted entries into a bootstrap box holding one segment run table and one
	 * fragment run table. The outer box and both tables start with a 4-byte zero size placeholder
	 * whose position is saved and later patched by writeAtomSize, so each table must be complete
	 * before its size is patched. All times stay in DVR milliseconds until written, then they are
	 * scaled by convFromMs.
	 */
	private final byte[] buildAbstBytes(IHTTPStreamerApplicationContext httpAppCtx, 
							        IDvrStreamStore dvrStore,
							        List<DvrManifestEntry> entries,
							        String streamName, 
							        DvrPlaylistRequest dvrPlaylistRequest,
							        DvrPlaylistAlignmentEntry dvrPlaylistAlignmentEntry)
	{
		boolean isRecordDebug = isDebug(httpAppCtx);
		
		// return nil if the entries are empty
		if(CollectionUtils.isEmpty(entries) || dvrStore == null)
			return null;

		// get our context info
		DvrPlayerAdapterContextSanJose contextInfo = createContextInfo(httpAppCtx);

		// conversion factor from dvr milliseconds into the context time scale
		double convFromMs = 1.0 * contextInfo.timeScale / 1000.0;
		
		// Get the shifted entries
		List<DvrMbrShiftedEntry> shiftedEntries = dvrEntriesToShiftedEntries(httpAppCtx, dvrStore, entries, dvrPlaylistRequest, dvrPlaylistAlignmentEntry);
		// The last shifted entry's stop becomes the current media time; the first entry is used
		// only for debug output.
		int shiftedEntryLen = shiftedEntries.size();
		if(shiftedEntryLen <= 0)
			return null;
		
		// Live is advertised only when the store is still live and the request asked for live; if
		// either is false, the live bit in the flag byte stays clear.
		boolean isLiveAdapted = dvrStore.isLive() && dvrPlaylistRequest.isLiveRequest();
		
		SanJoseRandomAccessBuffer byteBuffer = null;
        // These remain -1 and only feed the ABSTData record built at the end.
        long startValue = -1;
        long endValue = -1;
        
        try
        {
	        // One segment run entry is written per count; with 1, that single entry covers all
	        // fragments.
	        int adobeFragmentCount = 1;
	        
			String movieIdentifier = streamName;
			// Each string field below is written as its bytes followed by one zero byte, which
			// matches the string lengths summed into abstBuffLen.
			String qualityEntry = FileChunk.getChars(25 * 45, "");
			String drmData = "";
			String metaData = "";
			String segmentQuality = "";
			String fragmentQuality = "";
			
			// first and last fragment
			DvrMbrShiftedEntry startShiftedEntry = shiftedEntries.get(0);
			DvrMbrShiftedEntry endShiftedEntry = shiftedEntries.get(shiftedEntryLen - 1);
			
			if(isRecordDebug)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.insert("", 63 * 63), startShiftedEntry));
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.insert("", -45 - -7), endShiftedEntry));
			}
			
			// abstBuffLen sums the fixed part of the box field by field, in the order the fields
			// are written below, to size the buffer; any change to the written layout needs a
			// matching change to this sum.
			int abstBuffLen = 0;
			abstBuffLen += 8;	// box size and type
			abstBuffLen += 4;	// version and flags
			abstBuffLen += 4;	// bootstrap info version
			abstBuffLen += 1;	// profile, live, update
			abstBuffLen += 4;	// time scale
			abstBuffLen += 8;	// current media time
			abstBuffLen += 8;	// smpte timecode offset
			abstBuffLen += SanJoseUtilities.getABSTStringLength(movieIdentifier);
			abstBuffLen++;		// server entry count
			abstBuffLen++;		// server entry
			abstBuffLen++;		// quality entry count
			abstBuffLen += SanJoseUtilities.getABSTStringLength(qualityEntry) + SanJoseUtilities.getABSTStringLength(drmData) + SanJoseUtilities.getABSTStringLength(metaData);
			abstBuffLen++;		// segment run table count
			abstBuffLen += 8;	// segment run box size and type
			abstBuffLen += 4;	// version and flags
			abstBuffLen++;		// quality entry count
			abstBuffLen += SanJoseUtilities.getABSTStringLength(segmentQuality);
			abstBuffLen += 4;	// segment run entry count
			// Each segment run entry is 8 bytes (a 4-byte first segment and a 4-byte fragment
			// count), hence count << 3; with one segment this adds 8.
			abstBuffLen += (adobeFragmentCount << 3);
			abstBuffLen++;		// fragment run table count
			abstBuffLen += 8;	// fragment run box size and type
			abstBuffLen += 4;	// version and flags
			abstBuffLen += 4;	// time scale
			abstBuffLen++;		// quality entry count
			abstBuffLen += SanJoseUtilities.getABSTStringLength(fragmentQuality);
			abstBuffLen += 4;	// fragment entry count
	        
			// Each fragment entry is 16 bytes (4-byte id, 8-byte timestamp, 4-byte duration),
			// hence << 4; 10 shifted entries add 160. Consolidation can only drop entries, so this
			// covers every fragment entry actually written.
			byteBuffer = new SanJoseRandomAccessBuffer(abstBuffLen + (shiftedEntryLen << 4));	// fragment entries
			
			// Scratch arrays reused for each 4- and 8-byte field; writes given a length take only
			// the leading bytes.
			byte[] buff4 = new byte[4];
			byte[] buff8 = new byte[8];
			
			// write the size of the box
			long abstStartPos = byteBuffer.getFilePointer();
			// Placeholder for the outer box size, patched at the very end once the full length is
			// known.
			byteBuffer.write(buff4);
	        
			// write the box type
			byteBuffer.write(Base64.insert("", 15 - 20).getBytes());
	        
			// version and flags
			BufferUtils.longToByteArray(1, buff4, 0, 1);
	        byteBuffer.write(buff4, 0, 1);
			BufferUtils.longToByteArray(0, buff4, 0, 3);
	        byteBuffer.write(buff4, 0, 3);
	        
			// bootstrap info version
			BufferUtils.intToByteArray(sequenceNumber++, buff4, 0, 4);
	        byteBuffer.write(buff4);
	        
			// profile, live, update
	        int profile = 0;
	        boolean isFinalSegment = true;
			// Packs the profile into the top two bits, live as 32 and the low bit from
			// isFinalSegment: profile 0 with live gives 33, and without live gives 1.
			int bootstrapinfoByte = (profile << 6) + (isLiveAdapted ? 32 : 0) + (isFinalSegment ? 1 : 0);
			if(isRecordDebug)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(11 * 41, ""), 
	        			profile, isLiveAdapted, isFinalSegment, bootstrapinfoByte));
			}
			
			BufferUtils.intToByteArray(bootstrapinfoByte, buff4, 0, 1);
	        byteBuffer.write(buff4, 0, 1);
			
			// time scale
			BufferUtils.longToByteArray(contextInfo.timeScale, buff8, 0, 4);
	        // The time scale is encoded into the first 4 bytes of buff8 and only those bytes are
	        // written.
	        byteBuffer.write(buff8, 0, 4);
	        
	        // convert manifest timecode to the context time scale
	        long val64 = Math.round(convFromMs * endShiftedEntry.stop);	// use the one with largest offset
			// The current media time is written as a full 8-byte value; a last stop of 60000 ms at
			// convFromMs 1.0 writes 60000.
			BufferUtils.longToByteArray(val64, buff8, 0, 8);
	        byteBuffer.write(buff8);
			if(isRecordDebug)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.insert("", 19 * 43), 
	        			val64));
			}
	        
	        // smpte offset
	        val64 = 0;
			// The SMPTE offset is written as eight zero bytes, reusing val64.
			BufferUtils.longToByteArray(val64, buff8, 0, 8);
	        byteBuffer.write(buff8);

		    // movie identifier
	        byteBuffer.write(movieIdentifier.getBytes());
	        // The zero byte terminates the movie identifier string.
	        byteBuffer.write(0);
	        
	        // server entry count and empty server entry
	        byteBuffer.write(1);
	        // One server entry consisting only of its terminator byte.
	        byteBuffer.write(0);
	        
	        // quality entry count and quality entry
	        byteBuffer.write(1);
	        byteBuffer.write(qualityEntry.getBytes());
	        byteBuffer.write(0);
	        
	        // drm data
	        byteBuffer.write(drmData.getBytes());
	        byteBuffer.write(0);
	        
	        // metadata
	        byteBuffer.write(metaData.getBytes());
	        byteBuffer.write(0);
	        
	        // segment run table count
	        byteBuffer.write(1);
	        
	        // segment run box, size is fixed up later
	        long pos2 = byteBuffer.getFilePointer();
	        // Segment run table placeholder; pos2 is reassigned for the fragment run table later,
	        // so this table must be patched before that happens.
	        byteBuffer.write(buff4);
	        
	        // write the box type
	        byteBuffer.write(Base64.insert("", 49 - 14).getBytes());
	        
			// version and flags
			BufferUtils.longToByteArray(1, buff4, 0, 1);
	        byteBuffer.write(buff4, 0, 1);
			// Here the 3 flag bytes carry 1 when isFinalSegment is set, whereas the outer box's
			// flags were written as 0.
			BufferUtils.longToByteArray(isFinalSegment ? 1 : 0, buff4, 0, 3);
	        byteBuffer.write(buff4, 0, 3);

	        // quality entry count and quality
	        byteBuffer.write(1);
	        byteBuffer.write(segmentQuality.getBytes());
	        byteBuffer.write(0);

	        // segment run entry count
			BufferUtils.longToByteArray(adobeFragmentCount, buff4, 0, 4);
	        byteBuffer.write(buff4);

	        // Segment numbers start at 1; with adobeFragmentCount 1 and 12 shifted entries this
	        // writes the single pair (1, 12).
	        int key = 1;
	        for(int idx = 0; idx < adobeFragmentCount; idx++)
	        {
	            if(isRecordDebug)
	            {
	            	WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.insert("", 1538 / 220), 
	            			idx, key, shiftedEntryLen));
	            }            
	            
				// first segment
				BufferUtils.longToByteArray(key, buff4, 0, 4);
		        byteBuffer.write(buff4);
	            
	            // fragments per segment
				BufferUtils.longToByteArray(shiftedEntryLen, buff4, 0, 4);
		        // Fragments per segment uses the raw shifted entry count, not the consolidated
		        // fragment run count written later.
		        byteBuffer.write(buff4);

	            key++;
	        }
	        
	        // go back and write the length of the segment run box
	        byteBuffer.writeAtomSize(pos2);

	        // fragment run table count
	        byteBuffer.write(1);
	        
	        // fragment run box, size is fixed up later
	        pos2 = byteBuffer.getFilePointer();
	        // Fragment run table placeholder, patched after its entries are written.
	        byteBuffer.write(buff4);

	        // write the box type
	        byteBuffer.write(FileChunk.getChars(81 - 9, "").getBytes());

			// version and flags
			BufferUtils.longToByteArray(1, buff4, 0, 1);
	        byteBuffer.write(buff4, 0, 1);
			BufferUtils.longToByteArray(isFinalSegment ? 1 : 0, buff4, 0, 3);
	        byteBuffer.write(buff4, 0, 3);

	        // time scale
			BufferUtils.intToByteArray(contextInfo.timeScale, buff4, 0, 4);
	        // The time scale is repeated inside the fragment run table, this time through
	        // intToByteArray into buff4.
	        byteBuffer.write(buff4);
	        
	        // quality entry count and quality
	        byteBuffer.write(1);
	        byteBuffer.write(fragmentQuality.getBytes());
	        byteBuffer.write(0);
	        
	        // consolidate the entries
	        {
	        	// Runs of near-equal durations collapse into one entry, so the fragment run count
	        	// written next can be smaller than shiftedEntryLen.
	        	FragmentEntries fragmentEntries = buildFragmentEntries(shiftedEntries, contextInfo.durationTolerance);
	            
	            // write the fragment run count
				BufferUtils.longToByteArray(fragmentEntries.entries.size(), buff4, 0, 4);
		        byteBuffer.write(buff4);
	            
	            for(FragmentEntry shiftedEntry : fragmentEntries.entries)
	            {
					// write the index
					BufferUtils.longToByteArray(shiftedEntry.id, buff4, 0, 4);
			        // The id is the shifted entry index plus one, giving 1-based fragment numbers.
			        byteBuffer.write(buff4);
	                
	                val64 = Math.round(convFromMs * shiftedEntry.startTime);
	    			// Start and duration are scaled and rounded separately, and the duration is
	    			// narrowed to int for its 4-byte field. At a scale of 90.0, a 4000 ms fragment
	    			// starting at 8000 ms writes timestamp 720000 and duration 360000.
	    			int durMs = (int)Math.round(convFromMs * shiftedEntry.duration);
	                
	    			if(isRecordDebug)
	    			{
	    				WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(-18 - 14, ""), 
	    						shiftedEntry.id, shiftedEntry.startTime, val64, shiftedEntry.duration, durMs));
	    			}
	                
	                // write timestamp
					BufferUtils.longToByteArray(val64, buff8, 0, 8);
			        byteBuffer.write(buff8);

	                // write duration
					BufferUtils.intToByteArray(durMs, buff4, 0, 4);
			        byteBuffer.write(buff4);
	            }
	            
	            if(isRecordDebug)
	            {
	            	WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.insert("", 673 / 148), 
	            			fragmentEntries.totalDuration));
	            }
	        }
	        
	        // go back and write the length of the fragment run box
	        byteBuffer.writeAtomSize(pos2);

	        // go back and write the length of the outer box
	        byteBuffer.writeAtomSize(abstStartPos);
	        
	        // clean up 
	        byteBuffer.close();
        }
        catch(Exception e)
        {
        	// Any failure while writing returns null for the whole bootstrap, so no partial box
        	// reaches the caller.
        	WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(-60 - 48, ""), 
        			FileChunk.getChars(47 * 33, ""), streamName), e);
        	e.printStackTrace();
        	return null;
        }
        
        // Wraps the finished bytes and the start and end values, both still -1, in a local
        // ABSTData; the method's result is a separate toArray call on the buffer.
        if(byteBuffer != null)
        {
        	ABSTData abstData = new ABSTData();
        	abstData.data = byteBuffer.toArray();
        	abstData.startValue = startValue;
        	abstData.endValue = endValue;
        }
        
		return byteBuffer.toArray();
        
	}
	
	/**
	 * Run-length consolidation: an entry is emitted only when its duration differs from the last
	 * emitted duration by more than durationTolerance ms. With tolerance 20 and durations 4000,
	 * 4010, 3990, 6000, only 4000 and 6000 are emitted, because 3990 is compared with 4000, not
	 * 4010. totalDuration still sums all four, giving 18000.
	 */
	private final FragmentEntries buildFragmentEntries(List<DvrMbrShiftedEntry> shiftedEntries, int durationTolerance)
	{
		// output array
		FragmentEntries fragmentEntries = new FragmentEntries();
        long totalDurMs = 0;
        
        // duration of the last added fragment entry
        long prevChunkDurMs = -1;
        
        for(DvrMbrShiftedEntry shiftedEntry : shiftedEntries)
        {
        	// chunk duration
        	long chunkDurMs = shiftedEntry.stop - shiftedEntry.start;
            
        	// keep total
            totalDurMs += chunkDurMs;

            // skip chunks whose duration is within the tolerance of the previous entry
            if(prevChunkDurMs != -1 && Math.abs(chunkDurMs - prevChunkDurMs) <= durationTolerance)
            	continue;
            
        	long startTime = shiftedEntry.start;

        	// Shifted entry indexes are 0-based; +1L makes the id 1-based and long.
        	FragmentEntry fragmentEntry = new FragmentEntry(shiftedEntry.index + 1L, startTime, chunkDurMs);
        	
        	fragmentEntries.entries.add(fragmentEntry);

            // Updated only for emitted entries, so drift is measured against the first duration of
            // the current run.
            prevChunkDurMs = chunkDurMs;                                                            
        }

        // total duration
		fragmentEntries.totalDuration = totalDurMs;
		
		return fragmentEntries;		
	}
	
	/**
	 * Builds one playable chunk for a manifest position: video comes from the mux chunk and audio
	 * from the recording chunk, and either side may be absent. Blocks are appended in a fixed
	 * order: a size header block, the video config, the audio config, then all video packets and
	 * then all audio packets, so audio and video are not interleaved by time. timeOffset shifts
	 * the chunk's start and is passed on to the packet parser.
	 */
	public Object convertDvrChunks(IHTTPStreamerApplicationContext httpAppCtx, 
			IDvrStreamStore dvrStore, 
			int manifestIdx, 
			DvrManifestEntry muxEntry,
			DvrChunk muxChunk,
			DvrManifestEntry recordingEntry,
			DvrChunk recordingChunk,
			long timeOffset)
	{
		if(dvrStore == null)
			return null;
		
		boolean isRecordDebug = isDebug(httpAppCtx);
		
		// debug
		if(isRecordDebug)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(113 - 105, ""), 
        			FileChunk.getChars(22 - 50, ""), dvrStore.getContextStr(), manifestIdx, muxEntry, recordingEntry, timeOffset));
		}
		
		boolean hasChunk = false;
		boolean hasRecChunk = false;

		// check which chunks are present
		if(muxEntry != null && muxChunk != null)
			hasChunk = true;
		if(recordingEntry != null && recordingChunk != null)
			hasRecChunk = true;
				
		// A side counts as present only when both its entry and its chunk are non-null; with
		// neither present, the call returns null.
		if(!hasRecChunk && !hasChunk)
			return null;
				    
		// determine the stream mode
		int streamMode = 1;
		
		long startTimecode = 0;
		long stopTimecode = 0;
    	
		// Start and stop come from the mux entry when present, otherwise from the recording entry.
		// For example, start 10000 and stop 14000 give a duration of 4000 and a chunk start of
		// 10000 plus timeOffset.
		if(hasChunk)
		{
			startTimecode = muxEntry.getStartTimecode();
			stopTimecode = muxEntry.getStopTimecode();
		}
		else if(hasRecChunk)
		{
			startTimecode = recordingEntry.getStartTimecode();
			stopTimecode = recordingEntry.getStopTimecode();
		}
		
		LiveStreamPacketizerSanJoseChunk liveChunk = new LiveStreamPacketizerSanJoseChunk(manifestIdx);
		liveChunk.setStartTimecode(startTimecode + timeOffset);
		// No encryption URL or repeater bytes are set on the chunk; block encryption depends only
		// on the encryptor field.
		liveChunk.setCacheable(false);
		liveChunk.setEncUrl(null);
		liveChunk.setEncRepeaterBytes(null);
		liveChunk.setStreamMode(streamMode);
		liveChunk.setDuration(stopTimecode - startTimecode);
    	
		// set the audio info
		if(recordingChunk != null)
		{
			// Audio codec info comes only from the recording chunk and video codec info only from
			// the mux chunk.
			liveChunk.setCodecInfoAudio(recordingChunk.getMediaInfoAudio());
		}
		
		// set the video info
		if(muxChunk != null)
		{
			liveChunk.setCodecInfoVideo(muxChunk.getMediaInfoVideo());
		}
		
		// add the SANJOSE block to the chunk as the first block
		byte[] emptyBlock = new byte[8];
		// The 8-byte header block carries a 4-byte tag in bytes 4 to 7; bytes 0 to 3 stay zero
		// until the chunk size is written into them at the end.
		System.arraycopy(Base64.insert("", 541 / 148).getBytes(), 0, emptyBlock, 4, 4);
		// Tag type 18 with codec -1 marks a data block, so addHolderToChunk counts it as neither
		// audio nor video.
		SanJoseTSHolder emptyHolder = new SanJoseTSHolder(18, -1, emptyBlock, 0, emptyBlock.length, startTimecode + timeOffset);
		// This makes the header block the first block in the chunk's list, which is where the size
		// is written back later.
		encryptAndAddHolder(liveChunk, emptyHolder);
		
		new DvrChunkToAMFPacketParser();
		
		// write the chunk's content into current file
		List<AMFPacket> muxPackets = new ArrayList<AMFPacket>();
		// With a missing chunk the list stays empty, so the config step and packet loop for that
		// side are skipped.
		if(muxChunk != null)
			muxPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(muxChunk, timeOffset);
		
		List<AMFPacket> audioPackets = new ArrayList<AMFPacket>();
		if(recordingChunk != null)
			audioPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(recordingChunk, timeOffset);
		
		// get the video codec info packets
		if(muxPackets != null && !muxPackets.isEmpty())
		{
			// Only packet 0 is examined for codec config, and it must itself be a decodable
			// sequence header for a holder to be produced.
			SanJosePacketHolder videoHolder = generateVideoConfigHolder(startTimecode + timeOffset, muxPackets.get(0));
			if(videoHolder != null)
				appendPacketHolder(liveChunk, videoHolder);
		}
		
		// get the audio codec info packets
		if(audioPackets != null && !audioPackets.isEmpty())
		{
			SanJosePacketHolder audioHolder = generateAudioConfigHolder(startTimecode + timeOffset, audioPackets.get(0));
			if(audioHolder != null)
				appendPacketHolder(liveChunk, audioHolder);
		}
		
		// add all the video packets
		if(muxPackets != null && !muxPackets.isEmpty())
		{
			// Starts at 1 because packet 0 was consumed by the config step above and is not
			// appended itself.
			for(int idx = 1; idx < muxPackets.size(); idx++)
			{
				long packetTimecode = 0;	// absolute timecodes are set on those packets already.
				// With an offset of 0, createPacketHolder keeps each packet's own absolute
				// timecode.
				SanJosePacketHolder holder = createPacketHolder(muxPackets.get(idx), packetTimecode);			
				appendPacketHolder(liveChunk, holder);
			}
		}
		
		// add all the audio packets
		if(audioPackets != null && !audioPackets.isEmpty())
		{
			for(int idx = 1; idx < audioPackets.size(); idx++)
			{
				long packetTimecode = 0;	// absolute timecodes are set on those packets already.
				SanJosePacketHolder holder = createPacketHolder(audioPackets.get(idx), packetTimecode);			
				appendPacketHolder(liveChunk, holder);
			}
		}
		
		// set the chunk size in the emptyBlock for app to find it.
		LiveStreamingSanJoseBlock fblock = liveChunk.getBlockList().get(0);
		// Writes the final chunk size into the header block's first 4 bytes after every block has
		// been added, so the value counts all of them.
		BufferUtils.longToByteArray(liveChunk.getSize(), fblock.getBuffer(), fblock.getOffset(), 4);
		
		if(isRecordDebug)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.insert("", 45 - 15), 
        			FileChunk.getChars(1612 / 244, ""), dvrStore.getContextStr(), liveChunk.getAudioCount(), liveChunk.getVideoCount(), liveChunk.getBlockCount(), liveChunk.getDataSize()));
		}
		
		return liveChunk;
	}
	
    /**
     * Produces a standalone AVC sequence-header holder at the given timecode, or null. It uses
     * createPacketHolder only to decode the packet: codec info is attached there only when the
     * packet is an AVC config packet with a decodable AVCC record, so a first packet that is an
     * ordinary frame yields null.
     */
    protected SanJosePacketHolder generateVideoConfigHolder(long timecode, AMFPacket videoPacket)
    {
    	SanJosePacketHolder videoConfigHolder = null;
    	
    	SanJosePacketHolder videoHolder = createPacketHolder(videoPacket, 0);
    	if(videoHolder.getCodec() == 7)
    	{
    		MediaCodecInfoVideo videoMediaInfo = (MediaCodecInfoVideo)videoHolder.getCodecInfo();
    		if(videoMediaInfo != null)
    		{
	    		// create a FLV video codec config packet
	    		byte[] tag = videoMediaInfo.getCodecConfig();
	    		if(tag != null)
	    		{
	        		// Five header bytes precede the AVCC record: flags, packet type 0 and three
	        		// composition-time bytes left at zero; a 40-byte config makes a 45-byte
	        		// payload.
	        		byte[] avcc = new byte[tag.length + 5];
	        		// The low nibble 7 is the AVC codec id that goes with the key-frame high
	        		// nibble.
	        		avcc[0] = (byte)0x17;	// frameType = key frame
	        		avcc[1] = (byte)0x00;	// h264PacketType
	        		System.arraycopy(tag, 0, avcc, 5, tag.length);
	    			AMFPacket packet = new AMFPacket(9, 0, avcc.length);
	        		packet.setAbsTimecode(timecode);
	        		packet.addData(avcc, 0, avcc.length);
	        		
	        		// The config flag is false so that appendPacketHolder passes this holder
	        		// through to the chunk.
	        		videoConfigHolder = new SanJosePacketHolder(packet, 9, 7, false, timecode);
	        	}
    		}
    	}
    	
    	return videoConfigHolder;
    }

    /**
     * Same pattern for AAC (codec 10): only an AAC config packet whose config decodes carries
     * codec info, so any other first packet yields null.
     */
    protected SanJosePacketHolder generateAudioConfigHolder(long timecode, AMFPacket audioPacket)
    {
    	SanJosePacketHolder audioConfigHolder = null;
    	
    	SanJosePacketHolder audioHolder = createPacketHolder(audioPacket, 0);
        if(audioHolder.getCodec() == 10)
        {
    		MediaCodecInfoAudio audioMediaInfo = (MediaCodecInfoAudio)audioHolder.getCodecInfo();
    		if(audioMediaInfo != null)
    		{
	    		// create a FLV audio codec config packet
	    		byte[] tag = audioMediaInfo.getCodecConfig();
	    		if(tag != null)
	    		{
	        		// Two header bytes precede the AudioSpecificConfig: 0xAF, which is the AAC
	        		// sound format with the rate, sample-size and stereo bits set, and packet type
	        		// 0. A 2-byte config gives a 4-byte payload.
	        		byte[] aacc = new byte[tag.length + 2];
	        		aacc[0] = (byte)0xAF;
	        		aacc[1] = (byte)0x00;
	        		System.arraycopy(tag, 0, aacc, 2, tag.length);
	
	        		AMFPacket packet = new AMFPacket(8, 0, aacc.length);
	        		packet.setAbsTimecode(timecode);
	        		packet.addData(aacc, 0, aacc.length);
	        		
	        		audioConfigHolder = new SanJosePacketHolder(packet, 8, 10, false, timecode);
	        	}
    		}
        }
        
        return audioConfigHolder;
    }
    
	/**
	 * Wraps an AMF packet with its tag type, codec, config flag and key flag, at the packet's
	 * absolute timecode plus the given offset. For config packets it also decodes codec details,
	 * AVC from byte 5 and AAC from byte 2, and stores the bytes after those headers as the codec
	 * config.
	 */
	private final SanJosePacketHolder createPacketHolder(AMFPacket fpacket, long timecode)
	{
		long gcounter = fpacket.getAbsTimecode();

		// A packet counts as config if either the audio or the video check matches; the key flag
		// is taken independently.
		boolean bconfig = FLVUtils.isAudioCodecConfig(fpacket) || FLVUtils.isVideoCodecConfig(fpacket);    		    		
		boolean bkey = FLVUtils.isVideoKeyFrame(fpacket);
		
		int type = fpacket.getType();
		// The codec stays 0 for any type other than 8 or 9.
		int codec = 0;

		if(type == 8)
			codec = FLVUtils.getAudioCodec(fpacket);
		else if(type == 9)
			codec = FLVUtils.getVideoCodec(fpacket);
		
		SanJosePacketHolder holder = new SanJosePacketHolder(fpacket, type, codec, bconfig, gcounter + timecode);
		holder.setKey(bkey);
		
		if(bconfig)
		{
			if(type == 9 && codec == 7)
			{
				H264CodecConfigInfo h264Info = null;
		    	// Packets of 5 bytes or fewer hold no AVCC data and are left without codec info.
		    	if(fpacket.getSize() > 5)
		    	{
		    		h264Info = H264Utils.decodeAVCC(fpacket.getData(), 5);
		    	}
				
				if(h264Info != null)
				{
					// The config length is the size minus 5, so a 45-byte packet stores 40 bytes.
					byte[] config = new byte[fpacket.getSize() - 5];
					System.arraycopy(fpacket.getData(), 5, config, 0, config.length);   		
					
		    		MediaCodecInfoVideo mediaCodecInfo = new MediaCodecInfoVideo();
		    		mediaCodecInfo.setCodecId(7);
		    		mediaCodecInfo.setVideoLevel(h264Info.levelIDC);
		    		mediaCodecInfo.setVideoProfile(h264Info.profileIDC);
		    		mediaCodecInfo.setVideoWidth(h264Info.width);
		    		mediaCodecInfo.setVideoHeight(h264Info.height);
		    		mediaCodecInfo.setDisplayWidth(h264Info.displayWidth);
		    		mediaCodecInfo.setDisplayHeight(h264Info.displayHeight);
		    		mediaCodecInfo.setFrameRate(h264Info.frameRate);
		    		mediaCodecInfo.setCodecConfig(config);
		    		holder.setCodecInfo(mediaCodecInfo);	    				
				}
			}
			else if(type == 8)
			{
				if(codec == 10)
				{
					AACFrame aacFrame = null;
			    	// At least 4 bytes are required: 2 header bytes plus 2 config bytes.
			    	if(fpacket.getSize() >= 4)
			    	{
			    		aacFrame = AACUtils.decodeAACCodecConfig(fpacket.getData(), 2);
			    	}
					
					if(aacFrame != null)
					{
						byte[] config = new byte[fpacket.getSize() - 2];
						System.arraycopy(fpacket.getData(), 2, config, 0, config.length);

			    		MediaCodecInfoAudio mediaCodecInfo = new MediaCodecInfoAudio();
			    		mediaCodecInfo.setCodecId(10);
			    		mediaCodecInfo.setAudioObjectType(aacFrame.getProfileObjectType());
			    		mediaCodecInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
			    		mediaCodecInfo.setAudioChannels(aacFrame.getChannels());
			    		mediaCodecInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
			    		mediaCodecInfo.setCodecConfig(config);
			    		holder.setCodecInfo(mediaCodecInfo);	    				
			    	}
				}
				else if(codec == 2 && fpacket.getSize() >= 5)
				{
		    		// MP3 needs 5 bytes: one flags byte and a 4-byte frame header copied from
		    		// offset 1.
		    		byte[] frameHeaderBuffer = new byte[4];
	    			MP3HeaderData frameHeader = new MP3HeaderData();
	    			
		    		System.arraycopy(fpacket.getData(), 1, frameHeaderBuffer, 0, 4);
		    		// A zero result means no sync header was found, and nothing is decoded.
		    		int header = MP3BufferedDecoder.syncHeader((byte)0x00, frameHeaderBuffer, frameHeader);
		    		
		    		if(header != 0)
		    		{
		    			MP3BufferedDecoder.decodeHeader(header, 0, frameHeader);
		    			
		    			// Mode 3 maps to one channel; every other mode, including unexpected
		    			// values, maps to two.
		    			int channels = 2;
		    			switch (frameHeader.h_mode)
						{
						case 0:
							channels = 2;
							break;
						case 1:
							channels = 2;
							break;
						case 2:
							channels = 2;
							break;
						case 3:
							channels = 1;
							break;
						default:
							break;
						}
				    	
			    		// the MP3 codec info is built but not attached to the holder
			    		MediaCodecInfoAudio mediaCodecInfo = new MediaCodecInfoAudio();
			    		mediaCodecInfo.setCodecId(2);
			    		mediaCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(frameHeader.h_layer));
			    		mediaCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(frameHeader));
			    		mediaCodecInfo.setAudioChannels(channels);
			    		mediaCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(frameHeader));
		    		}
				}
			}
		}
		
		return holder;
	}

	/**
	 * Entry point for a single-stream manifest: fetches entries for the request as given, without
	 * time scale conversion, looks up the codec and metadata entries active at the first entry's
	 * start, and delegates to the overload. It returns null when there is no store, when there are
	 * no entries (after a warning) or on any exception.
	 */
	public String getPlaylistF4M(IHTTPStreamerApplicationContext httpAppCtx, IDvrStreamStore dvrStore, DvrPlaylistRequest dvrPlaylistRequest)
	{
		// return if our caller is not providing a dvrstore
		if(dvrStore == null)
			return null;

		boolean isRecordDebug = isDebug(httpAppCtx);
		
        try
        {
        	List<DvrManifestEntry> entries = getEntries(dvrStore, dvrPlaylistRequest, true);
        	if(entries != null && !entries.isEmpty())
        	{
        		// get the codec entry for this stream
        		long gtimeAt = entries.get(0).getStartTimecode();
        		
        		IDvrManifest dvrManifest = dvrStore.getManifest();
        		DvrManifestCodecEntry codecEntry = null;
        		DvrManifestEntry codecEntryForTime = dvrManifest.getCodecEntryForTime(gtimeAt);
            	// Entries of other types are ignored, which leaves codecEntry null so that the
            	// overload falls back to metadata for dimensions.
            	if(codecEntryForTime != null && codecEntryForTime instanceof DvrManifestCodecEntry)
            		codecEntry = (DvrManifestCodecEntry)codecEntryForTime;
        		
        		DvrManifestOnMetadataEntry onMetaDataEntry = null;
        		DvrManifestEntry metadataEntryForTime = dvrManifest.getMetadataEntryForTime(gtimeAt);
            	if(metadataEntryForTime != null && metadataEntryForTime instanceof DvrManifestOnMetadataEntry)
            		onMetaDataEntry = (DvrManifestOnMetadataEntry)metadataEntryForTime;
            	
            	// construct the manifest
				String streamName = dvrStore.getStreamName();
        		String result = getPlaylistF4M(httpAppCtx, dvrStore, streamName, entries, codecEntry, onMetaDataEntry, dvrPlaylistRequest);
	    		if(isRecordDebug)
	    		{
	    			// In debug mode the manifest goes to standard output here, in addition to the
	    			// overload's own log line.
	    			System.out.println(Base64.insert("", 53 + 60) + result);
	    		}
        		return result;
        	}
        	else
        	{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(11 * 17, ""), 
						FileChunk.getChars(65 + 97, ""), dvrStore.getContextStr()));
        	}
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.insert("", 41 * 3), 
        			FileChunk.getChars(41 * 7, ""), dvrStore.getContextStr()), e);
        	e.printStackTrace();
        	return null;
        }
		return null;
	}
	
    /**
     * Copies the metadata entry's bytes into a new array for the packet. With null or empty data,
     * the packet is returned without a data buffer set; the result itself is never null.
     */
    public AMFPacket createAMFPacketFromMetadataRecord(DvrManifestOnMetadataEntry onMetaDataEntry)
    {
    	byte[] data;
		AMFPacket packet = null;
		packet = new AMFPacket();
		data = onMetaDataEntry.getData();
    	if(data != null)
    	{
    		int dataLen = data.length;
    		if(dataLen > 0)
    		{
    			byte[] buffer = new byte[dataLen];
    			System.arraycopy(data, 0, buffer, 0, dataLen);
    			packet.setDataBuffer(buffer);
    		}
    	}
    	return packet;
	}
	
	/**
	 * A block plus the offset and size of the region that is handed to AMF parsing and Base64
	 * encoding.
	 */
	class MetaBlockHolder
	{
		public byte[] block;
		public int boffset;
		public int bsize;
	}
	
    /**
     * Turns a metadata entry into a block holder at the given timecode, or returns null when there
     * is no entry. The region skips 11 leading bytes and 4 trailing ones, so a 100-byte block
     * gives boffset 11 and bsize 85.
     */
    private final MetaBlockHolder createMetaBlockHolder(DvrManifestOnMetadataEntry onMetaDataEntry, long timecode)
	{
		MetaBlockHolder holder = new MetaBlockHolder();
    	
    	if(onMetaDataEntry == null)
    		return null;
    
    	// create an RTMP packet for the metadata
		AMFPacket packet = createAMFPacketFromMetadataRecord(onMetaDataEntry);
    	
		if(packet == null)
			return null;
		
		// Tag type 18, codec -1 and a false config flag describe a data packet.
		SanJosePacketHolder mediaHolder = new SanJosePacketHolder(packet, 18, -1, false, timecode);
    	
    	// set our values on the holder so we can parse out width, height
		holder.block = SanJoseUtilities.holderToRTMPBlock(mediaHolder);
		holder.boffset = 11;
    	holder.bsize = holder.block.length - 15;
    	
    	// dstPos is not used further
    	int dstPos = 0;
    	if (holder.block[holder.boffset + dstPos] == 0)
    	{
    		dstPos++;
    	}
    	
    	return holder;
	}
	
    /**
     * Reads width and height from element 1 of the AMF list in the holder's region, which must be
     * an object (type 3) or a mixed array (type 8). Any other type, a list shorter than 2 or a
     * parse failure leaves both values at 0.
     */
    private final DimensionHolder parseDimensions(MetaBlockHolder holder)
	{
    	DimensionHolder dimensions = new DimensionHolder(0, 0);
    	
    	// parse out the width/height
    	AMFDataList metaPlist = null;
    	if(holder != null && holder.block != null)
    	{
			try
			{
				// Parse exceptions are swallowed, which leaves metaPlist null and the result at
				// 0x0.
				metaPlist = new AMFDataList(holder.block, holder.boffset, holder.bsize);
			}
			catch(Exception e){}
    	}
    	    	
    	if (metaPlist != null && metaPlist.size() >= 2)
    	{
    		int ptype = metaPlist.getType(1);
    		if (ptype == 3)
	    	{
	   			AMFDataObj pobj = (AMFDataObj)metaPlist.get(1);
	   			dimensions.width = pobj.getInt(FileChunk.getChars(57 * 55, ""));
                dimensions.height = pobj.getInt(FileChunk.getChars(383 / 86, ""));
	   		} 
	    	else if (ptype == 8)
	    	{
	   			AMFDataMixedArray parray = (AMFDataMixedArray)metaPlist.get(1);
	   			dimensions.width = parray.getInt(FileChunk.getChars(115 - 13, ""));
                dimensions.height = parray.getInt(Base64.insert("", -21 - -62));
	   		}
    	}
    	
    	return dimensions;
	}
    
    
	/**
	 * Builds the XML manifest for one stream by appending fixed text fragments filled with values:
	 * the id, width and height when known, mime type, stream type, delivery type, then either a
	 * window length for live or a duration, one media entry with the bitrate, optional metadata
	 * and the footer. Dimensions come from the codec entry first, and from parsed metadata only
	 * while either value is still 0 or below.
	 */
	public String getPlaylistF4M(IHTTPStreamerApplicationContext httpAppCtx, IDvrStreamStore dvrStore, String streamName, List<DvrManifestEntry> entries, DvrManifestCodecEntry codecInfoEntry, DvrManifestOnMetadataEntry onMetaDataEntry, DvrPlaylistRequest dvrPlaylistRequest)
	{
    	if(CollectionUtils.isEmpty(entries))
    		return null;
    	
		boolean isRecordDebug = isDebug(httpAppCtx);
		
		DvrPlayerAdapterContextSanJose contextInfo = createContextInfo(httpAppCtx);

        try
        {
        	// playlistStart begins as the request's raw start and is replaced below by the
        	// converted value when conversion succeeds; it becomes the timecode of the metadata
        	// block.
        	long playlistStart = 0;
        	boolean isLive = dvrStore.isLive() && dvrPlaylistRequest.isLiveRequest();
        	if(dvrPlaylistRequest != null)
        		playlistStart = dvrPlaylistRequest.getPlaylistStart();
            
            String playlistType = isLive ? contextInfo.streamTypeLive : contextInfo.streamTypeRecorded;

            // start timecode/total duration
            long stimecode = 0;
            long ttimecode = 0;
            int duration = 0;
                           
            int entryCount = entries.size();
            // Times are truncated to whole seconds before subtracting: a first start of 12345 ms
            // and a last stop of 72999 ms give 12 and 72, a duration of 60. With a single entry
            // the duration stays 0.
            if(entryCount > 1)
            {
	            // start and stop entries
                DvrManifestEntry entry = entries.get(0);
                stimecode = entry.getStartTimecode() / 1000;
                DvrManifestEntry lastEntry = entries.get(entryCount - 1);
                ttimecode = lastEntry.getStopTimecode() / 1000;
                duration = (int)(ttimecode - stimecode);
                
                if(isRecordDebug)
    			{
    				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.insert("", 795 / 244), entry));
    				WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(534 / 87, ""), lastEntry));
    				WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(1277 / 238, ""), stimecode, ttimecode, duration));
    			}
            }
            
            // string builder for result
            StringBuffer sb = new StringBuffer();
            // DimensionHolder takes the height first, then the width.
            DimensionHolder dimension = new DimensionHolder(0, 0);
            String mediaName = FileChunk.getChars(41 * 49, "");
            
            // check to see if our video codec provides the resolution
            if(codecInfoEntry != null)
            {
            	MediaCodecInfoVideo videoCodecInfo = codecInfoEntry.getVideoCodec();
            	if(videoCodecInfo != null && videoCodecInfo.isVideo())
            	{
            		dimension.width = videoCodecInfo.getVideoWidth();
            		dimension.height = videoCodecInfo.getVideoHeight();
            	}
            }
            
        	// get the cuepoint holder for meta data
        	if(dvrPlaylistRequest != null)
        	{
        		// convert the timecodes to the dvr time scale before looking up the metadata
	        	DvrPlaylistRequest convDvrPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStore, dvrPlaylistRequest);
	        	if(convDvrPlaylistRequest != null)
	        	{
	        		playlistStart = convDvrPlaylistRequest.getPlaylistStart();
	        	}
        	}
        	MetaBlockHolder metaBlockHolder = createMetaBlockHolder(onMetaDataEntry, playlistStart);
        	
        	// check if we still need to discover width and height
        	if((dimension.height <= 0 || dimension.width <= 0) && hasMetaBlock(metaBlockHolder))
        	{
        		// Metadata replaces both values at once, even if the codec entry supplied one of
        		// them.
        		dimension = parseDimensions(metaBlockHolder);
        	}
        	
			String cuepointMetaData = null;
			// The same region that is parsed for dimensions is Base64 encoded into the manifest.
			if(hasMetaBlock(metaBlockHolder))
				cuepointMetaData = Base64.encodeBytes(metaBlockHolder.block, metaBlockHolder.boffset, metaBlockHolder.bsize, 8);
            
            // begin xml header
        	sb.append(Base64.insert("", 65 - 6));
        	sb.append(FileChunk.getChars(532 / 128, "") + contextInfo.manifestVersion + Base64.insert("", 81 + 2) + "\n");        	
            if(streamName != null)
            {
            	// unchanged passes the stream name through exactly as it stands.
            	sb.append(FileChunk.getChars(27 * 37, "") + unchanged(streamName) + Base64.insert("", 46 - 8) + "\n");        	
            }
            if(dimension.width > 0 && dimension.height > 0)
            {
            	sb.append(Base64.insert("", 55 - 34) + dimension.width + Base64.insert("", 620 / 153) + "\n");
            	sb.append(Base64.insert("", 23 - 5) + dimension.height + Base64.insert("", 50 - -10) + "\n");
            }
            sb.append(FileChunk.getChars(61 - 9, "") + contextInfo.mimeType + FileChunk.getChars(20 - -39, "") + "\n");
            sb.append(FileChunk.getChars(53 + 81, "") + playlistType + Base64.insert("", 56 + 50) + "\n");
            sb.append(FileChunk.getChars(629 / 205, "") + contextInfo.deliveryType + FileChunk.getChars(16 + 24, "") + "\n");
            
            String streamLen = FileChunk.getChars(82 + 50, "");
            // For one manifest version the stream length fragment is used as it is; for any other
            // version it is formatted with the store's DVR window in seconds, and a window of zero
            // or less is written as -1.
            if(!Base64.insert("", 593 / 176).equals(contextInfo.manifestVersion))
            {
            	int windowSecs = 0;
            	windowSecs = dvrStore.getDvrStorageWindowSeconds();
                if(windowSecs <= 0)
                	windowSecs = -1;
                streamLen = String.format(FileChunk.getChars(14 - 15, ""), windowSecs);
            }
            
            // Live manifests carry the window length, and recorded ones carry the whole-second
            // duration computed above.
            if(isLive)
            	sb.append("\t" + streamLen + "\n");
            else
                sb.append(FileChunk.getChars(-36 - -4, "") + duration + Base64.insert("", 23 - -13) + "\n");
                
            // The fixed value 125000 is substituted into the media entry through
            // replaceDurationToken and replaceTimecodeToken.
            int bitrate = 125000;
            String druation = "";
            String quality = "";
            if(dimension.width > 0 && dimension.height > 0)
            {
                quality = Base64.insert("", 475 / 92) + dimension.width + Base64.insert("", 24 - -27) + dimension.height + FileChunk.getChars(126 + 38, "");
            }
            sb.append(FileChunk.getChars(93 + 18, "") + quality + druation + FileChunk.getChars(53 - 10, "") + replaceDurationToken(FileChunk.getChars(105 - 23, ""), bitrate) + Base64.insert("", 55 + 10) + "\n");
            
            if(cuepointMetaData != null)
            {
                sb.append(FileChunk.getChars(41 * 59, "") + cuepointMetaData + Base64.insert("", 1013 / 191) + "\n");
            }
            
            // file entry
            sb.append(FileChunk.getChars(-9 - -17, ""));
            // replaceTimecodeToken substitutes its third argument, so this entry receives the
            // bitrate 125000, while stimecode is passed as timecodeBase.
            sb.append(Base64.insert("", 73 - 47) + mediaName + FileChunk.getChars(820 / 211, "") + replaceTimecodeToken(FileChunk.getChars(658 / 140, ""), stimecode, bitrate) + FileChunk.getChars(44 - 45, "") + "\n");

            // footer            
            sb.append(FileChunk.getChars(934 / 198, ""));
            
    		if(isRecordDebug)
    		{
    			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(1240 / 211, ""), sb.toString()));
    		}
            
            return sb.toString();
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(56 + 22, ""), 
        			FileChunk.getChars(781 / 218, ""), streamName), e);
        	e.printStackTrace();
        	return null;
        }
	}
    
	
    /**
     * Mutable width and height pair where 0 means unknown; callers check that both are above 0
     * before writing them.
     */
    class DimensionHolder
    {
    	public int height;
    	public int width;
    	
    	DimensionHolder(int h, int w)
    	{
    		height = h;
    		width = w;
    	}
    }

    /**
     * Each call creates a new context from the current DVR properties and the application context.
     */
    private final DvrPlayerAdapterContextSanJose createContextInfo(IHTTPStreamerApplicationContext httpAppCtx)
    {
        WMSProperties dvrProperties = getDvrProperties(httpAppCtx);
        return new DvrPlayerAdapterContextSanJose(dvrProperties, httpAppCtx);
    }
    
    // timecodeBase is not used
    private final String replaceTimecodeToken(String format, long timecodeBase, long timecode)
	{
		// Replaces every occurrence of the token with the decimal form of timecode; String.replace
		// matches literally, not as a regex.
		return format.replace(Base64.insert("", 76 + 49), "" + timecode);
	}
    
    private final String replaceDurationToken(String format, long duration)
	{
		// Substitutes the value for one token and removes a second token entirely.
		return format.replace(FileChunk.getChars(46 - 10, ""), "" + duration).replace(FileChunk.getChars(-75 + 83, ""), "");
	}
    
    private final String unchanged(String value)
	{
		// Identity: the value comes back exactly as given.
		return value;
	}

    /**
     * One fragment run record: a 1-based id, plus start and duration in DVR milliseconds before
     * time scale conversion.
     */
    protected class FragmentEntry
    {
    	public long id;
		public long startTime;
		public long duration;
		
		public FragmentEntry(long id, long startTime, long duration)
		{
			this.id = id;
			this.startTime = startTime;
			this.duration = duration;
		}
		
		@Override
		public String toString()
		{
			return String.format(Base64.insert("", 1559 / 223), id, startTime, duration);
		}
    }
    
    /**
     * Consolidated fragment records, plus the summed duration of all shifted entries, including
     * those folded into earlier records.
     */
    protected class FragmentEntries
    {
    	public long totalDuration;
		public List<FragmentEntry> entries = new ArrayList<FragmentEntry>();
		
		@Override
		public String toString()
		{
			return String.format(Base64.insert("", 107 - 69), entries.size(), totalDuration);
		}
    }
    
	/**
	 * Builds one manifest for every rendition listed in the index. Names and bitrates are matched
	 * by position, each name is resolved to its session-specific DVR store, and per-rendition
	 * bootstrap and media fragments are accumulated in streamInfo before the header is written
	 * around them. A missing store, or a rendition with no entries or no shifted entries, makes
	 * the whole call return null. The header uses the largest width and height, the shortest
	 * duration and the smallest positive DVR window across renditions.
	 */
	public String getMultibitratePlaylistF4M(IHTTPStreamerApplicationContext httpAppCtx,
			String transportId, 
			IApplicationInstance appInstance, 
			DvrSessionInfo sessionInfo,
			String streamName, 
			IHTTPStreamerSanJoseIndex index, 
			DvrPlaylistRequest playlistRequest,
			IDvrMbrPlaylistAlignment dvrMbrPlaylistAlignment)
	{
		// determine if were dealing with live or vod
        boolean isLiveAdapted = true;
        // Live defaults to true when there is no request; any rendition whose store is not live
        // switches the whole manifest to recorded.
        if(playlistRequest != null)
            isLiveAdapted = playlistRequest.isLiveRequest();
				
		boolean isRecordDebug = isDebug(httpAppCtx);
		
		// get our context info
		DvrPlayerAdapterContextSanJose contextInfo = createContextInfo(httpAppCtx);
        
        // create a string builder
		StringBuffer sb = new StringBuffer();

		if(isRecordDebug)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.insert("", 1226 / 185), 
        			Base64.insert("", 57 * 35), playlistRequest, appInstance.getName(), sessionInfo, streamName));
		}
		
		long endTimecode = -1;
		try
		{
			DimensionHolder quality = new DimensionHolder(0, 0);

			// bitrates.get(idx) below needs at least as many bitrates as stream names; a shorter
			// list throws, and the catch returns null.
			List<Long> bitrates = index.getBitrates();
			List<String> playlistEntries = index.getStreamNames();

			int storageWindowSeconds = 0;
			StringBuffer streamInfo = new StringBuffer();

			for(int idx = 0; idx < playlistEntries.size(); idx++)
			{
				// Dimensions for this rendition only; quality keeps the maxima across renditions.
				DimensionHolder tdim = new DimensionHolder(0, 0);

				// get the stream name
				String entryName = playlistEntries.get(idx);

				// get the stream name with the session in context
				String contextStreamName = sessionInfo.getStreamVersionName(entryName, true);
				
				// get the windowed dvrStore for the context
				IDvrStreamStore dvrStore = DvrStreamManagerUtils.getDvrStore(appInstance, sessionInfo.getDvrManagerId(), contextStreamName);
				if(dvrStore == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(44 - 27, ""), 
							FileChunk.getChars(90 + 58, ""), entryName));

					return null;
				}

				if(!dvrStore.isLive())
					isLiveAdapted = false;
				
				DvrPlaylistAlignmentEntry dvrPlaylistAlignmentEntry = null;
		        
		        // dvrPlaylistAlignment is only needed for MBR requests so get dvrPlaylistAlignmentEntry here.
		        if(dvrMbrPlaylistAlignment != null)
		        {
		        	dvrPlaylistAlignmentEntry = dvrMbrPlaylistAlignment.get(dvrStore.getStreamName());
		        }
				
				// get the index manifest for the playable content
		        IDvrManifest dvrManifest = dvrStore.getManifest();
				
	            // convert the timecodes from requested timebase to dvr time base before searching in the manifest
	        	DvrPlaylistRequest convDvrPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrManifest.getTimeMap(), playlistRequest);
				
		        // get the entries for the request
		        List<DvrManifestEntry> entries = getEntries(dvrStore, convDvrPlaylistRequest, true);
		        
				if(entries == null || entries.isEmpty())
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", 103 - 41), 
		        			FileChunk.getChars(-35 - 1, ""), dvrStore.getContextStr()));
					return null;
				}
				
				// The shifted entries are built from the request as passed in, while the entry
				// lookup above used the converted request.
				List<DvrMbrShiftedEntry> shiftedEntries = dvrEntriesToShiftedEntries(httpAppCtx, dvrStore, entries, playlistRequest, dvrPlaylistAlignmentEntry);
				if(CollectionUtils.isEmpty(shiftedEntries))
					return null;
				
	            // get the codec entry for this stream
	    		long gtimeAt = convDvrPlaylistRequest.getPlaylistStart();
	    		
	    		// The codec and metadata lookups use the converted playlist start, whereas
	    		// getPlaylistF4M uses the first entry's start.
	    		DvrManifestCodecEntry codecEntry = null;
	    		DvrManifestEntry codecEntryForTime = dvrManifest.getCodecEntryForTime(gtimeAt);
	        	if(codecEntryForTime != null && codecEntryForTime instanceof DvrManifestCodecEntry)
	        		codecEntry = (DvrManifestCodecEntry)codecEntryForTime;
	
	        	DvrManifestOnMetadataEntry onMetaDataEntry = null;
        		DvrManifestEntry metadataEntryForTime = dvrManifest.getMetadataEntryForTime(convDvrPlaylistRequest.getPlaylistStart());
	        	if(metadataEntryForTime != null && metadataEntryForTime instanceof DvrManifestOnMetadataEntry)
	        		onMetaDataEntry = (DvrManifestOnMetadataEntry)metadataEntryForTime;
	        	
	        	String mediaName = FileChunk.getChars(-42 + 43, "");

				// check to see if our video codec provides the resolution
	            if(dvrStore.hasVideo() && codecEntry != null)
	            {
	            	// Dimensions are looked up only when the store has video.
	            	MediaCodecInfoVideo videoCodecInfo = codecEntry.getVideoCodec();
	            	if(videoCodecInfo != null && videoCodecInfo.isVideo())
	            	{
	            		tdim.width = videoCodecInfo.getVideoWidth();
	            		tdim.height = videoCodecInfo.getVideoHeight();
	            	}
	            }
	            
	            // create the meta data holder
	        	MetaBlockHolder metaBlockHolder = createMetaBlockHolder(onMetaDataEntry, convDvrPlaylistRequest.getPlaylistStart());
	            
	        	// check if we still need to discover width and height, and if still not set them get them from associated metadata
	        	if(dvrStore.hasVideo() && (tdim.width <= 0 || tdim.height <= 0) && hasMetaBlock(metaBlockHolder))
	        	{
	        		DimensionHolder topMeta = parseDimensions(metaBlockHolder);
			
	        		// Metadata dimensions are taken only if their width exceeds the current one,
	        		// and then both values are copied together.
	        		if(topMeta.width > tdim.width)
	        		{
	        				tdim.width = topMeta.width;
	        				tdim.height = topMeta.height;
	        		}
	        	}
				
				String cuepointMetaData = null;
				if(hasMetaBlock(metaBlockHolder))
					cuepointMetaData = Base64.encodeBytes(metaBlockHolder.block, metaBlockHolder.boffset, metaBlockHolder.bsize, 8);
				
				// set the default duration based on all playlist entries
				long startTimecode = 0;
				int tduration = 0;
                int entryCount = shiftedEntries.size();
                // Duration comes from the shifted entries in whole seconds: a first start of 5000
                // and a last stop of 65000 give start 5 and duration 60. With a single entry both
                // stay 0.
                if(entryCount > 1)
                {
    	            // start and stop entries
    	            long firstTimecode = shiftedEntries.get(0).start;
    	            long lastTimecode = shiftedEntries.get(entryCount - 1).stop;
    	
    	            // get the start timecode and duration in second resolution
    	            startTimecode = Math.round(firstTimecode) / 1000;
    	            tduration = Math.round((lastTimecode - firstTimecode) / 1000L);
                }
  
				// set the duration to whatever is the smallest.
				if(endTimecode == -1)
					endTimecode = tduration;
				
				// endTimecode takes the first rendition's duration and then the minimum with each
				// later one, so 60, 58 and 61 give 58. Once it is 0 it stays 0.
				if(endTimecode > 0)
					endTimecode = Math.min(endTimecode, tduration);
                
				// calculate the mbr bitrate to use in the stream response
                long bitrate = bitrates.get(idx);
                // Divides by 1024 with a floor of 1: 800000 gives 781, and anything below 1024
                // gives 1.
                long mbrBitrate = bitrate / 1024;
                if(mbrBitrate <= 0)
                	mbrBitrate = 1;
                // The raw bitrate text becomes part of the bootstrap id, while mbrStreamTime is
                // the reduced value written into the media entry.
                String streamTime = bitrate + "";
                String mbrStreamTime = mbrBitrate + "";
	        
		        // construct the entry into buffer with media information based on type.
	            String dimension = "";
	            if(tdim.width > 0 && tdim.height > 0)
	            {
	            	dimension = FileChunk.getChars(26 + 22, "") + tdim.width + Base64.insert("", 21 + 22) + tdim.height + FileChunk.getChars(1185 / 241, "");
	            	
	            	// update the largest width and height
	            	if(tdim.width > quality.width)
	            		quality.width = tdim.width;
	            	// The width and height maxima are tracked independently, so they may come from
	            	// different renditions.
	            	if(tdim.height > quality.height)
	            		quality.height = tdim.height;
	            }
	            
                // storageWindowSeconds keeps the smallest positive window; stores reporting 0 or
                // less do not affect it.
                int streamLen = dvrStore.getDvrStorageWindowSeconds();
                if(streamLen > 0)
                {
                	if(storageWindowSeconds == 0)
                		storageWindowSeconds = streamLen;
                	else
                		storageWindowSeconds = Math.min(storageWindowSeconds, streamLen);
                }                
                
	    		// Combines a fixed prefix with the raw bitrate; the same id is written into both
	    		// the bootstrap fragment and the media fragment below.
	    		String bootstrapId = Base64.insert("", 13 * 61) + streamTime;
		        streamInfo.append(FileChunk.getChars(-5 - -21, "") + bootstrapId + FileChunk.getChars(-44 - -50, "") + mediaName + Base64.insert("", 102 + 80) + replaceTimecodeToken(Base64.insert("", 104 - 11), startTimecode, bitrate) + FileChunk.getChars(13 * 35, "") + "\n");
		        streamInfo.append(String.format(FileChunk.getChars(-52 - 29, ""), bootstrapId, dimension, mbrStreamTime, replaceDurationToken(FileChunk.getChars(65 - 26, ""), bitrate)) + "\n");
	            if(cuepointMetaData != null)
	            {
	            	streamInfo.append(FileChunk.getChars(63 - -31, "") + cuepointMetaData + FileChunk.getChars(685 / 113, "") + "\n");
	            }
				
		        streamInfo.append(Base64.insert("", 120 - 85));
			}
			
			// String header
			sb.append(FileChunk.getChars(39 - -1, ""));
			// The header is built only after the loop, because it needs the maxima, the minimum
			// duration and the live state gathered from every rendition.
			sb.append(Base64.insert("", 55 - -62) + contextInfo.manifestVersion + Base64.insert("", 24 - 51) + "\n");
			if(streamName != null)
			{
				sb.append(FileChunk.getChars(11 * 51, "") + unchanged(streamName) + FileChunk.getChars(81 + 98, "") + "\n");        	
			}
			if(quality.width > 0 && quality.height > 0)
            {
	        	sb.append(Base64.insert("", 1372 / 228) + quality.width + FileChunk.getChars(-57 - 4, "") + "\n");
	        	sb.append(FileChunk.getChars(-55 - -10, "") + quality.height + FileChunk.getChars(-8 - -24, "") + "\n");	        	
	        }
	        sb.append(FileChunk.getChars(59 * 3, "") + contextInfo.mimeType + FileChunk.getChars(594 / 114, "") + "\n");
	        String playlistType = isLiveAdapted ? contextInfo.streamTypeLive : contextInfo.streamTypeRecorded;
	        sb.append(FileChunk.getChars(33 * 53, "") + playlistType + Base64.insert("", -55 - 43) + "\n");
	        sb.append(Base64.insert("", 95 + 49) + contextInfo.deliveryType + Base64.insert("", 51 + 27) + "\n");
	        
            String streamLen = Base64.insert("", 92 + 54);
            // Same version rule as the single-stream manifest, but using the smallest window
            // across renditions; when no rendition has a positive window, -1 is written.
            if(!FileChunk.getChars(-64 - 28, "").equals(contextInfo.manifestVersion))
            {
                if(storageWindowSeconds <= 0)
                	storageWindowSeconds = -1;
                streamLen = String.format(Base64.insert("", 45 - -9), storageWindowSeconds);
            }
            
            if(isLiveAdapted)
            	sb.append("\t" + streamLen + "\n");
            else
                sb.append(Base64.insert("", 301 / 87) + endTimecode + FileChunk.getChars(80 + 12, "") + "\n");
                
	        // The per-rendition fragments follow the header in index order, followed by the
	        // footer.
	        sb.append(streamInfo);
	        sb.append(Base64.insert("", -1 - -37));
            
    		if(isRecordDebug)
    		{
    			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.insert("", 17 * 7), sb.toString()));
    		}
    		
    		return sb.toString();
		}
		catch(Exception e)
		{
        	// Errors are logged with the transport id and return null.
        	WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.insert("", -56 - -14), 
        			Base64.insert("", 143 / 31), transportId), e);
        	e.printStackTrace();
        	return null;
		}
	
	}

	/**
	 * A holder counts as having metadata only with a non-null block and a positive region size.
	 */
	private final boolean hasMetaBlock(MetaBlockHolder metaBlockHolder)
    {
    	return (metaBlockHolder != null && metaBlockHolder.block != null && metaBlockHolder.bsize > 0);
    }
}
