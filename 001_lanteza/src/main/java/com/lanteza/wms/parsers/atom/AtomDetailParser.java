/*
 * Decodes the payloads of fragmented-MP4 boxes into small value objects: fragment sequence
 * numbers, track fragment headers, track runs, sample dependency bytes and several uuid layouts.
 * Each static method reads the getData() array of one IAtom through BufferUtils, advancing a local
 * pos cursor, and returns a new result object. No state is shared between calls. Fields must be
 * read in stored order, since each optional field shifts every later offset.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

public class AtomDetailParser
{
	public static UUIDDurationData parseUUIDDurationAtom(IAtom atom)
	{
		byte[] data = atom.getData();
				
        // Offset 20 skips the 16-byte leading block and the 4-byte version/flags word, so the two
        // 8-byte values end at byte 36.
        int startTimePos=20;
        int durationPos=28;
        
        long startTime = BufferUtils.byteArrayToLong(data, startTimePos, 8);
        long duration = BufferUtils.byteArrayToLong(data, durationPos, 8);
        
        // Duration is passed before startTime, the reverse of the read order.
        return new UUIDDurationData(duration,startTime);
	}
	
	public static UUIDReadAheadData parseUUIDReadAheadAtom(IAtom atom)
	{
		byte[] data = atom.getData();
				
		int pos = 20;
				
		// One byte at offset 20 holds the entry count. Each 16-byte entry is a start time then a
		// duration, so a count of 2 reads bytes 21 to 52.
		int numticks = BufferUtils.byteArrayToInt(data, pos, 1);
		pos++;
		long durations[] = new long[numticks];
		long startTimes[] = new long[numticks];
		
		for(int i=0;i<numticks;i++)
		{
			startTimes[i]=BufferUtils.byteArrayToLong(data, pos, 8);
			pos+=8;
			durations[i]=BufferUtils.byteArrayToLong(data, pos, 8);
			pos+=8;
		}		        
		
		return new UUIDReadAheadData(startTimes,durations);
	}
	
	public static SdtpData parseSdtpAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		
		int pos=0;
		int version = data[pos++];
		// skip the 3 flag bytes
		pos+=3;
		
		// Copies everything after the 4-byte header, so the payload needs at least 4 bytes;
		// exactly 4 gives an empty array.
		byte[] sdtpData = new byte[data.length-4];
		System.arraycopy(data, pos, sdtpData, 0, sdtpData.length);
		
		return new SdtpData(version, sdtpData);
	}
	
	public static TrunData parseTrunAtom(IAtom atom)
	{
		int version = -1;
		int flags = 0;
		int sampleCount = 0;
		
		int dataOffset = -1;
		int firstSampleFlags = -1;
		
		List<TrunDataRecord> trunRecords = new ArrayList<TrunDataRecord>();
		
		int duration = 0;
		int size = 0;
		int ct = 0;
		int sampleFlags = 0;

		int pos = 0;
		
		byte[] data = atom.getData();
		
		version = data[pos++];
		flags = BufferUtils.byteArrayToInt(data, pos, 3);
		pos+=3;
		sampleCount = BufferUtils.byteArrayToInt(data, pos, 4);
		pos+=4;
		// Optional header fields follow the sample count in bit order: 0x01 data offset, then 0x04
		// first-sample flags. Absent ones stay -1.
		if ((flags & 0x01)==0x01)
		{
			dataOffset = BufferUtils.byteArrayToInt(data, pos, 4);
			pos+=4;
		}
		if ((flags & 0x04)==0x04)
		{
			firstSampleFlags = BufferUtils.byteArrayToInt(data, pos, 4);
			pos+=4;
		}
		// Records are built only when a bit of 0x0f00 is set; otherwise the list stays empty
		// whatever sampleCount says. Example: flags 0x000301 with 3 samples puts the data offset
		// at 8..11 and three 8-byte duration/size records at 12..35.
		if ((flags & 0x0f00)!=0)
		{
			for(int i=0;i<sampleCount;i++)
			{
				// Reset for each sample so a field absent from the layout reads 0, not the
				// previous sample's value.
				duration = 0;
				size = 0;
				ct = 0;
				sampleFlags = 0;
				if ((flags & 0x0100)==0x0100)
				{
					duration = BufferUtils.byteArrayToInt(data, pos, 4);
					pos+=4;
				}
				if ((flags & 0x0200)==0x0200)
				{
					size = BufferUtils.byteArrayToInt(data, pos, 4);
					pos+=4;
				}
				if ((flags & 0x0400)==0x0400)
				{
					sampleFlags = BufferUtils.byteArrayToInt(data, pos, 4);
					pos+=4;
				}
				if ((flags & 0x0800)==0x0800)
				{
					ct = BufferUtils.byteArrayToInt(data, pos, 4);
					pos+=4;
				}
				
				trunRecords.add(new TrunDataRecord(duration,size,sampleFlags,ct));
			}
		}
		
		return new TrunData(version, flags, dataOffset, firstSampleFlags, trunRecords);
	}
	
	public static MfhdData parseMfhdAtom(IAtom atom)
	{
		// Skips the 4-byte version/flags word; the sequence number is bytes 4 to 7.
		int pos = 4;
		int sequence = BufferUtils.byteArrayToInt(atom.getData(), pos, 4);
		
		return new MfhdData(sequence);
	}
	
	public static TfhdData parseTfhdAtom(IAtom atom)
	{
		int version = -1;
		int flags = 0;
		int trackId = -1;
		long baseDataOffset = -1;
		int sampleDescriptionIndex = -1;
		int defaultSampleDuration = -1;
		int defaultSampleSize = -1;
		int defaultSampleFlags = -1;
		
		int pos = 0;
		
		byte[] data = atom.getData();
		
		version = data[pos++];
		flags = BufferUtils.byteArrayToInt(data, pos, 3);
		pos+=3;
		trackId = BufferUtils.byteArrayToInt(data, pos, 4);
		pos+=4;
		
		// Optional fields follow the track id in bit order: 0x01 base offset (8 bytes), then 0x02,
		// 0x08, 0x10 and 0x20 (4 bytes each); bit 0x04 is not read. Example: flags 0x09 reads the
		// base offset at 8..15 and the default duration at 16..19.
		if ((flags & 0x01)==0x01)
		{
            baseDataOffset = BufferUtils.byteArrayToLong(data, pos, 8);
            pos+=8;
		}
		if ((flags & 0x02)==0x02)
		{
			sampleDescriptionIndex = BufferUtils.byteArrayToInt(data, pos, 4);
			pos+=4;
		}
		if ((flags & 0x08)==0x08)
		{
			defaultSampleDuration = BufferUtils.byteArrayToInt(data, pos, 4);
			pos+=4;
		}
		if ((flags & 0x10)==0x10)
		{
			defaultSampleSize = BufferUtils.byteArrayToInt(data, pos, 4);
			pos+=4;
		}
		if ((flags & 0x20)==0x20)
		{
			defaultSampleFlags = BufferUtils.byteArrayToInt(data, pos, 4);
			pos+=4;
		}
		
		return new TfhdData(version, flags, trackId, baseDataOffset, sampleDescriptionIndex, defaultSampleDuration, defaultSampleSize, defaultSampleFlags);
	}
	
	public static UUIDCodecInfoData parseUUIDCodecAtom(IAtom atom)
	{
		UUIDCodecInfoData data = null;
		
		if (atom != null)
		{
	        byte[] atomData = atom.getData();
	        if (atomData == null)
	        	return null;
	        
	        // From offset 20 the layout is a 2-byte type, a 4-byte codec and a 2-byte size, then
	        // size bytes of codec info starting at 28.
	        int pos=20;
	        
	        int type = BufferUtils.byteArrayToInt(atomData, pos, 2);
	        pos+=2;
	        
			int codec=BufferUtils.byteArrayToInt(atomData, pos, 4);
			pos+=4;
			
	        int size=BufferUtils.byteArrayToInt(atomData, pos, 2);
	        pos+=2;
	        
	        IMediaCodecInfo codecInfo=null;
	        
	        // Type 8 builds audio info and type 9 video info. Any other type, or a size of 0,
	        // leaves codecInfo null while type and codec are still returned.
	        if (size > 0)
	        {
		        if (type==8)
		        {
	        		codecInfo = new MediaCodecInfoAudio();
	        		codecInfo.deserialize(atomData, pos, size);
		        }
		        else if (type==9)
		        {
	        		codecInfo = new MediaCodecInfoVideo();
	        		codecInfo.deserialize(atomData, pos, size);
		        }
	        	pos+=size;
	        }
	        
	        data = new UUIDCodecInfoData(type,codec,codecInfo);
		}
        
        return data;
	}
	
	public static UUIDMetadataData parseUUIDMetadataAtom(IAtom atom)
	{
		UUIDMetadataData data = null;
		
		if (atom != null)
		{
	        byte[] atomData = atom.getData();
	        if (atomData == null)
	        	return null;
	        
	        int pos=20;
	        
			// A 4-byte length at offset 20 precedes the bytes copied from offset 24; a length of 0
			// gives an empty array, not null.
			int length=BufferUtils.byteArrayToInt(atomData, pos, 4);
			pos+=4;
			
			byte[] bytes = new byte[length];
			
			if (length > 0)
			{
				System.arraycopy(atomData, pos, bytes, 0, length);
			}
					        
	        data = new UUIDMetadataData(bytes);
		}
        
        return data;
	}
	
	public static UUIDPlayReadyData parseUUIDPlayreadyAtom(IAtom atom)
	{
		UUIDPlayReadyData data = null;
		
		if (atom != null)
		{
	        byte[] atomData = atom.getData();
	        if (atomData == null)
	        	return null;
	        
	        int pos = 16;
	        
	        int version = atomData[pos++];
	        int flags = BufferUtils.byteArrayToInt(atomData, pos, 3);
	        int algorithmid0 = atomData[pos++];
	        int algorithmid1 = atomData[pos++];
	        
		    int sampleflag = atomData[pos++];
		    
		    int subSampleInfoSize = 0;
		    int subSampleFlags = 0;
		    
		    // Bit 1 of the sample flag byte inserts a 3-byte subsample info size and a 1-byte
		    // subsample flags field before the 4-byte sample count; without it both stay 0.
		    if ((sampleflag & 1)==1)
		    {
		        subSampleInfoSize = BufferUtils.byteArrayToInt(atomData, pos, 3);
		        pos+=3;
		        subSampleFlags = atomData[pos++];
		    }
		    int sampleCount = BufferUtils.byteArrayToInt(atomData, pos, 4);
		    
		    // The array returned by getData is stored whole, not just the parsed fields.
		    data = new UUIDPlayReadyData(version, flags, subSampleInfoSize, subSampleFlags, sampleCount, atomData);
		}
	    
	    return data;
	}
	
	public static UUIDDvrHeaderData parseUUIDDvrHeader(IAtom atom)
	{
		UUIDDvrHeaderData data = null;

		if (atom != null)
		{
			byte[] atomData = atom.getData();
			if (atomData == null)
				return null;

			int version = 0;
			long dvrStart = 0;
			long realStart = 0;
			long localStart = 0;
			long createdOn = 0;
			int duration = 0;
			int bitrate = 0;

			int pos = 16;

			// Only byte 16 is taken as the version; pos += 4 then steps past it and the three
			// bytes after it.
			version = atomData[pos];
			pos += 4;
			// Four 8-byte values sit at offsets 20, 28, 36 and 44, duration at 52 and bitrate at
			// 56, so the fixed part ends at 60.
			dvrStart = BufferUtils.byteArrayToLong(atomData, pos, 8);
			pos += 8;
			realStart = BufferUtils.byteArrayToLong(atomData, pos, 8);
			pos += 8;
			localStart = BufferUtils.byteArrayToLong(atomData, pos, 8);
			pos += 8;
			createdOn = BufferUtils.byteArrayToLong(atomData, pos, 8);
			pos += 8;
			duration = BufferUtils.byteArrayToInt(atomData, pos, 4);
			pos += 4;
			bitrate = BufferUtils.byteArrayToInt(atomData, pos, 4);
			pos += 4;

			DvrEncryptionInfoHolder encrypts = new DvrEncryptionInfoHolder();

			// A version of 1 or less, or a zero length, leaves the holder empty rather than null.
			// Example: version 2 with length 10 copies bytes 64 to 73 into the holder.
			if (version > 1)
			{
				int encryptsLen = BufferUtils.byteArrayToInt(atomData, pos, 4);
				pos += 4;

				if (encryptsLen > 0)
				{
					byte[] bytes = new byte[encryptsLen];
					System.arraycopy(atomData, pos, bytes, 0, encryptsLen);

					pos += encryptsLen;

					encrypts.deserialize(bytes);
				}
			}

			data = new UUIDDvrHeaderData(version, dvrStart, realStart, localStart, createdOn, duration, bitrate, encrypts);
		}

		return data;
	}
}
