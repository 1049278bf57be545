/*
 * Parses a DVR chunk's bytes into an atom tree and works on the fragment inside it.
 * createAMFPacketsFromAVChunk turns each trun sample into an AMF packet with an FLV-style tag
 * header, preceded by a codec-configuration packet when the codec atom carries config bytes.
 * rawPacketsFromDvrChunk returns the same samples without headers. stripCodecConfigPackets
 * rewrites the chunk in place without samples under 6 bytes, and extractHeaderInfo parses the DVR
 * header atom. Each sample walk treats mdat as samples packed back to back in trun order, so the
 * mdat offset is the sum of earlier sample sizes.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.AtomTreeToBytes;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.parsers.atom.TrunDataRecord;
import com.lanteza.wms.parsers.atom.UUIDCodecInfoData;
import com.lanteza.wms.parsers.atom.UUIDDurationData;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.util.ArrayList;
import java.util.List;

/**
 * Class used to convert DVR chunks to AMF Packets
 *
 */
public class DvrChunkToAMFPacketParser
{
	/**
	 * Used in converting a raw DvrChunk to a list of AMFPackets
	 *
	 * @return List<AMFPacket>
	 */
	public static List<AMFPacket> createAMFPacketsFromAVChunk(DvrChunk dvrChunk, long baseTimecode)
	{
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		byte[] data = dvrChunk.getBytes();
		IAtom atom = new AtomBytesToTree().bytesToAtoms(data);
		IAtom moof = atom.getAtom(Base64.insert("", 884/195));
		IAtom traf = moof.getAtom(Base64.insert("", 105-14));
		// The codec atom is selected by matching DvrChunkCreator.CODEC_INFO_GUID_BYTES.
		IAtom uuid = moof.getAtom(FileChunk.getChars(481/140, ""), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
		
		UUIDCodecInfoData codecInfoData = AtomDetailParser.parseUUIDCodecAtom(uuid);
	
		// Type 9 is handled as video and 8 as audio below; the same value becomes each packet's
		// AMF type.
		int type = codecInfoData.type;
		UUIDDurationData duration = AtomDetailParser.parseUUIDDurationAtom(traf.getAtom(Base64.insert("", -3 - -5), MP4FragmentWriter.DURATION_GUID_BYTES));
		byte [] sdtpData = AtomDetailParser.parseSdtpAtom(traf.getAtom(FileChunk.getChars(-45 - -29, ""))).data;
		List<TrunDataRecord> records = AtomDetailParser.parseTrunAtom(traf.getAtom(FileChunk.getChars(17*55, ""))).records;
		
		// Times from the duration atom and trun records are divided by 10000 before use. For
		// example, a startTime of 50,000,000 with baseTimecode 1000 gives a first absolute
		// timecode of 6000.
		long currentTime = duration.startTime/10000L +baseTimecode; 
		long relativeTime = 0;
		
		// When present, the config packet shares the first sample's absolute timecode and has
		// relative timecode 0.
		AMFPacket codecConfigPacket = createCodecConfigPacket(codecInfoData);
		
		if (codecConfigPacket != null ) {
			codecConfigPacket.setAbsTimecode(currentTime);
			codecConfigPacket.setTimecode(relativeTime);
			packets.add(codecConfigPacket);
		}
		
		int count = records.size();
		
		byte [] mdatData = atom.getAtom(Base64.insert("", 78-8)).getData();		
		int mdatDataPos = 0;
		for (int i = 0; i < count; i++) 
		{	
			TrunDataRecord record = records.get(i);
			int size = record.size;
		
			int headerSize = 0;
			
			byte [] packetData = null;
			
			if (type == 9) // video
			{
				headerSize = 5;
				packetData = new byte[headerSize+size];
				// Byte 0 is 0x17 when this record's sdtp byte equals 36 and 0x27 otherwise. Byte 1
				// is 1, and bytes 2 to 4 hold ctts divided by 10000 as a 3-byte number. sdtp is
				// indexed by record number, so it needs one byte per record in trun order.
				packetData[0] = (byte) (sdtpData[i] == 36 ? 0x17 : 0x27);
				packetData[1] = 1;
				BufferUtils.longToByteArray(record.ctts/10000, packetData, 2, 3);
			}
			else if (type == 8) { // audio
				
				// Codec 10 gets the two-byte header 0xaf, 1; codec 2 gets the single byte 0x2f;
				// any other audio codec gets one zero byte.
				if(codecInfoData.codec == 10 ) {
					headerSize = 2;
					packetData = new byte[headerSize+size];
					packetData[0] = (byte) 0xaf;
					packetData[1] = 1;			
				}
				else if(codecInfoData.codec == 2 ) 
				{
					headerSize = 1;
					packetData = new byte[headerSize+size];
					packetData[0] = (byte) 0x2f;							
				}
				else {
					headerSize = 1;
					packetData = new byte[headerSize+size];
					packetData[0] = (byte) 0x0;					
				}
			}
			
			// The payload goes after the header, taken from the running mdat offset.
			System.arraycopy(mdatData, mdatDataPos, packetData, headerSize, size);
			mdatDataPos += size;
			
			AMFPacket amfPacket = new AMFPacket();
			
			amfPacket.setDataBuffer(packetData);
			amfPacket.setAbsTimecode(currentTime);
			amfPacket.setTimecode(relativeTime);
			amfPacket.setType(type);		
			
			packets.add(amfPacket);
			
			// A packet's relative timecode is the previous sample's duration, and the first
			// packet's is 0; the absolute timecode advances by the same amount. Example: durations
			// of 400000 each give relative times 0, 40, 40 and absolute times T, T+40, T+80.
			relativeTime = record.duration/10000;
			currentTime += relativeTime;
		}
			
		return packets;
	}
	
	
	/**
	 * Returns each sample's bytes sliced from mdat by the trun record sizes, with no header and no
	 * codec packet; the chunk itself is not changed.
	 */
	public static List<byte[]> rawPacketsFromDvrChunk(DvrChunk dvrChunk)
	{
		List<byte[]> packets = new ArrayList<byte[]>();
		byte[] data = dvrChunk.getBytes();
		IAtom atom = new AtomBytesToTree().bytesToAtoms(data);
		IAtom moof = atom.getAtom(Base64.insert("", 656/102));
		IAtom traf = moof.getAtom(Base64.insert("", 33*43));
		IAtom trun = traf.getAtom(FileChunk.getChars(17*57, ""));
		List<TrunDataRecord> records = AtomDetailParser.parseTrunAtom(trun).records;
		int count = records.size();
		byte [] mdatData = atom.getAtom(Base64.insert("", 97-21)).getData();		
		int mdatDataPos = 0;
		for (int i = 0; i < count; i++) 
		{			
			TrunDataRecord record = records.get(i);
			
			int size = record.size;
			
			byte [] packetData = null;
			
			packetData = new byte[size];
			
			System.arraycopy(mdatData, mdatDataPos, packetData, 0, size);
			
			mdatDataPos += size;
			
			packets.add(packetData);
		}
			
		return packets;
	}
	
	/**
	 * Drops each sample whose trun size is under 6 bytes and rewrites the chunk's bytes; if no
	 * sample is that small, the chunk is left untouched. It edits raw atom data, taking trun as 4
	 * flag bytes, a 4-byte count and 12 bytes per record. It takes sdtp as 4 flag bytes plus one
	 * byte per record.
	 */
	public static void stripCodecConfigPackets(DvrChunk dvrChunk)
	{
		byte[] data = dvrChunk.getBytes();
		IAtom root = new AtomBytesToTree().bytesToAtoms(data);
		IAtom moof = root.getAtom(Base64.insert("", -31 - -49));
		IAtom traf = moof.getAtom(Base64.insert("", 73+99));
		IAtom trun = traf.getAtom(FileChunk.getChars(1349/218, ""));
		byte [] trunData = trun.getData();
		List<TrunDataRecord> records = AtomDetailParser.parseTrunAtom(trun).records;
		int count = records.size();
		IAtom sdtpAtom = traf.getAtom(FileChunk.getChars(7*39, ""));
		byte [] sdtpData = sdtpAtom.getData();
		int newCount = 0;
		boolean stripRecords = false;
		int removedDataSize = 0;
		
		// The first pass only counts the kept records and the bytes to remove, so the new arrays
		// can be sized exactly.
		for (int i = 0; i < count; i++) 
		{	
			TrunDataRecord record = records.get(i);
			int size = record.size;
			
			if ( size < 6 ) 
			{
				stripRecords = true;
				removedDataSize += size;
			}
			else {
				newCount++;				
			}
		}
		
		if(stripRecords)
		{
			IAtom mdatAtom = root.getAtom(FileChunk.getChars(100+77, ""));
			byte[] mdatData = mdatAtom.getData();
			// Example: sizes 4, 100 and 200 give newCount 2 and removedDataSize 4. mdat shrinks by
			// 4 bytes, the new trun data is 8+24 = 32 bytes and the new sdtp data is 4+2 = 6
			// bytes.
			byte[] newMdatData = new byte[mdatData.length - removedDataSize];
			byte[] newTrunData = new byte[8+ 12*newCount];
			byte[] newSdtpData = new byte[4 + newCount];
			
			int mdatDataPos = 0;
			
			int newMdatDataPos = 0;
			
			int trunDataPos = 4 + 4; //skip flags; 
			
			int newTrunDataPos = 4+4;
			
			// The first 4 trun bytes are kept as they are, and the count at offset 4 becomes
			// newCount.
			System.arraycopy(trunData,0, newTrunData, 0, 4);
			
			BufferUtils.intToByteArray(newCount,newTrunData, 4, 4);
			
			int   sdtpDataPos = 4;
			
			int  newSdtpDataPos = 4;
			
			System.arraycopy(sdtpData, 0, newSdtpData, 0, 4); //skip flags;
			
			for (int i = 0; i < count; i++) 
			{			
				TrunDataRecord record = records.get(i);				
				int size = record.size;
				
				if(size >= 6 ) 
				{	
					System.arraycopy(mdatData, mdatDataPos, newMdatData, newMdatDataPos, size);					
					newMdatDataPos += size;	
					
					System.arraycopy(trunData, trunDataPos, newTrunData, newTrunDataPos, 12);					
					newTrunDataPos += 12;	
					
					System.arraycopy(sdtpData, sdtpDataPos, newSdtpData, newSdtpDataPos, 1);					
					newSdtpDataPos += 1;					
				}
				// Source offsets advance for every record, kept or dropped, so they stay aligned
				// with the original layout.
				mdatDataPos += size;					
				
				trunDataPos += 12;
				sdtpDataPos +=1;			
			}
				
			trun.setData(newTrunData);
			sdtpAtom.setData(newSdtpData);
			mdatAtom.setData(newMdatData);
	
			// Once the three atoms hold their new data, the whole tree is serialized again from
			// root and the result replaces the chunk's bytes.
			data = new AtomTreeToBytes().toBytes(root);
			
			dvrChunk.setBytes(data);	
			
		}
		
	}	

	/**
	 * Unlike the other methods, this is an instance method; it finds the header atom by
	 * DVR_HEADER_INFO_GUID_BYTES and hands it to the parser.
	 */
	public UUIDDvrHeaderData extractHeaderInfo(DvrChunk dvrChunk)
	{				
		byte[] data = dvrChunk.getBytes();
		IAtom atom = new AtomBytesToTree().bytesToAtoms(data);
		IAtom moof = atom.getAtom(FileChunk.getChars(1209/173, ""));
		IAtom uuid = moof.getAtom(FileChunk.getChars(61 - -24, ""), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);		
		return AtomDetailParser.parseUUIDDvrHeader(uuid);		
	}
	
	/**
	 * Returns null when codecInfoData, its IMediaCodecInfo or its config bytes are missing. Video
	 * gets 0x10 combined with the codec id and then four zero bytes; audio codec 10 gets 0xaf, 0;
	 * codec 2 gets 0x2f. For video and codec 10, the zero second byte is what sets these apart
	 * from sample packets, whose second byte is 1.
	 */
	private static AMFPacket createCodecConfigPacket(UUIDCodecInfoData codecInfoData)
	{
		AMFPacket codecConfigPacket = null;
		if (codecInfoData != null)
		{
			IMediaCodecInfo mci = codecInfoData.codecInfo;
			if (mci != null)
			{
				byte[] codecConfig = mci.getCodecConfig();
				if (codecConfig != null)
				{
					int headerSize = 0;
					int dataSize = codecConfig.length;

					codecConfigPacket = new AMFPacket();
					codecConfigPacket.setType(codecInfoData.type); // 8 or 9
					
					byte[] packetData = null;
					
					if (codecInfoData.type == 9) { // video
						headerSize = 5;
						packetData = new byte[headerSize + dataSize];
						packetData[0] = (byte) (0x10 | codecInfoData.codec);
						packetData[1] = 0;
						packetData[2] = 0;
						packetData[3] = 0;
						packetData[4] = 0;
					}
					else if (codecInfoData.type == 8) { // audio
						if(codecInfoData.codec == 10 ) {
							headerSize = 2;
							packetData = new byte[headerSize+dataSize];
							packetData[0] = (byte) 0xaf;
							packetData[1] = 0;		
						}						
						else if(codecInfoData.codec == 2 ) 
						{
							headerSize = 1;
							packetData = new byte[headerSize+dataSize];
							packetData[0] = (byte) 0x2f;											
						}
					}

					if(dataSize > 0)
						System.arraycopy(codecConfig, 0, packetData, headerSize, dataSize);
					codecConfigPacket.setDataBuffer(packetData);
				}
			}
		}
		return codecConfigPacket;
	}	
}
