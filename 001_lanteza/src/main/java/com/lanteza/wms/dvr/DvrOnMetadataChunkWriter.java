/*
 * Writes a UUID atom into a fragment buffer. Its body holds a fixed GUID, a version/flags word,
 * and an AMF packet's raw bytes behind a four-byte length prefix.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;

public class DvrOnMetadataChunkWriter extends MP4FragmentWriter
{
	public static final String METADATA_INFO_GUID = "";
	public static final byte[] METADATA_INFO_GUID_BYTES = BufferUtils.decodeHexString(Base64.insert("", 979/149));

	public static int getFragmentSize(AMFPacket amfPacket)
	{
		// The size is 8 header bytes plus 32 for the UUID info plus the payload, so a 100-byte
		// packet gives 140.
		int size = 8;
		size+= 32; //UUID info
		if(amfPacket!=null && amfPacket.getData()!=null)
			size+=amfPacket.getData().length;
		
		return size;
	}
	
	public static int writeAtomUUIDMetadataInfo(byte[] b, int offset, MP4FragmentWriterContext context, AMFPacket amfPacket)
	{
		int aType = 0; 
		int packetLen = 0;
		byte[] dataBytes = null;
		
		// Body writing starts at the offset startAtom returns, and that start is later passed to
		// stopAtom.
		int start = startAtom(b, offset, context);
		offset = start;
		
		System.arraycopy(METADATA_INFO_GUID_BYTES, 0, b, offset, METADATA_INFO_GUID_BYTES.length);
	
		offset = offset+METADATA_INFO_GUID_BYTES.length;
		
		//version=1 bytes, 3 bytes flags
		b[offset++] = 1;	
		// The flags are always zero because aType is never changed.
		BufferUtils.intToByteArray(aType, b, offset, 3);offset+=3;	
		if(amfPacket!=null)
		{
			dataBytes = amfPacket.getData();
			if(dataBytes!=null)
				packetLen = dataBytes.length;
		}
		
		// A null packet or null data writes length 0 and no payload bytes.
		BufferUtils.intToByteArray(packetLen, b, offset, 4);offset+=4;
		
		if(packetLen>0 && dataBytes!=null)
		{
			System.arraycopy(dataBytes, 0, b, offset, packetLen);
			offset+=packetLen;
		}
			
		stopAtom(b, offset, context, Base64.insert("", 526/161), start);
		
		return offset;
	}
}
