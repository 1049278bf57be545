/*
 * Static helpers for media streams: they probe a stored stream's duration and bitrate through a
 * media reader chosen by file extension, serialize one message as a chunked header-plus-body byte
 * sequence, and load stream definitions from an XML file into a StreamList. The two output methods
 * keep per-chunk-stream header state in the passed AMFObj (source, size, type, timecode, new
 * flag), so successive calls with the same AMFObj depend on each other's results. Header bytes are
 * assembled in a caller-supplied scratch buffer at fixed offsets before being written. Every
 * method catches its exceptions, logs them and returns a default or partial result.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.StreamList;

import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds no state; all behaviour is in static methods, so the public constructor only allows
 * instantiation.
 */
public class StreamUtils {

	public StreamUtils() {
	}
	
	/**
	 * Looks up a reader for the stream's extension, initializes it against the application's
	 * storage path and the stream name, and converts the reader's millisecond duration to seconds,
	 * e.g. 90500 ms gives 90.5. Returns 0 when no reader exists for the extension or when any step
	 * throws.
	 */
	public static double getStreamLength(IMediaStream ms)
	{
		double durationSeconds = 0;
		IApplicationInstance appInstance = ms.getStreams().getAppInstance();
		String streamName = ms.getName();
		try
		{
			IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), ms.getExt());
			if(mediaReader!=null)
			{
				String streamStoragePath = appInstance.getStreamStoragePath();
				
				mediaReader.init(appInstance, ms, ms.getExt(), streamStoragePath, ms.getName());
				
				durationSeconds = mediaReader.getDuration()/1000.0;		
				mediaReader.close();
			}
		}
		catch(Exception e) { WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.insert("", -43 - -47)+appInstance+""+streamName+Base64.insert("", 52 - 43)+e.toString()); }
		
		return durationSeconds;
	}
	
	/**
	 * @param	ms	A media stream
	 * @return	The bitrate/bandwidth of the stream as determine by the stream length/stream bytes duration
	 */
	public static double getStreamBitrate(IMediaStream ms)
	{
		// Uses the same reader lookup and init as getStreamLength, then divides total bits by
		// duration in seconds.
		double streamBandwidth = 0;
		IApplicationInstance appInstance = ms.getStreams().getAppInstance();
		String streamName = ms.getName();
		try
		{
			IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), ms.getExt());
			if(mediaReader!=null)
			{
				String streamStoragePath = appInstance.getStreamStoragePath();
				
				mediaReader.init(appInstance, ms, ms.getExt(), streamStoragePath, ms.getName());
				
				double durationSeconds = mediaReader.getDuration()/1000.0;		
				long totalBytes = mediaReader.getLength();
				// A zero duration would divide by zero, so bandwidth stays 0; otherwise 1,500,000
				// bytes over 60 s gives 1,500,000*8/60 = 200,000 bits per second.
				if(durationSeconds!=0.0)
					streamBandwidth = totalBytes*8.0/durationSeconds;
				mediaReader.close();
			}
		}
		catch(Exception e) { WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.getChars(-52 - -54, "")+appInstance+""+streamName+FileChunk.getChars(712 / 153, "")+e.toString()); }
		
		return streamBandwidth;
	}

	/**
	 * @param	appInstance	Application Instance
	 * @param	streamName	Name of Stream
	 * @return	Length of specified stream in seconds
	 */
	public static double getStreamLength(IApplicationInstance appInstance, String streamName)
	{
		// Unlike the IMediaStream overload, only a name is given, so the extension and any query
		// must be parsed out of it before a reader can be chosen.
		double durationSeconds = 0;
		
		String streamParamSeparator = Base64.insert("", 35 * 37);
		String query = "";
		
		// strs[0] is the name without extension and strs[1] the extension that selects the reader
		// below.
		String[] strs = ModuleUtils.decodeStreamExtension(streamName, streamParamSeparator);
		streamName = strs[0];
		String streamExt = strs[1];

		boolean keepWholeName = false;
		// When the name contains this marker the whole name is kept and no query part is split
		// off.
		if(streamName.indexOf(FileChunk.getChars(25 - 22, ""))>=0)
			keepWholeName = true;
		
		int streamQueryParamPos = streamName.indexOf("");
		// Otherwise the text after the found position becomes the query and the text before it the
		// stream name passed to the reader.
		if(!keepWholeName && streamQueryParamPos>=0)
		{
			query = streamName.substring(streamQueryParamPos+1);
			streamName = streamName.substring(0, streamQueryParamPos);
		}
		String oldStreamName = null;
		
		try
		{
			IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), streamExt);
			if(mediaReader!=null)
			{
				MediaStreamMap streams = appInstance.getStreams();
				// No live stream exists for the name, so a disconnected stream is built only to
				// carry name, extension and query into the reader; it must be initialized with the
				// app's stream map before setName.
				IMediaStream stream = new MediaStreamDisconnected();
				stream.init(streams, 0, new WMSProperties());
				stream.setName(streamName, oldStreamName, streamExt, query, 0.0, -1.0, 1);
				
				mediaReader.init(appInstance, stream, streamExt, appInstance.getStreamStoragePath(), streamName);
				
				durationSeconds = mediaReader.getDuration()/1000.0;		
				mediaReader.close();
			}
		}
		catch(Exception e) { WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.getChars(-61 - -54, "")+appInstance+""+streamName+Base64.insert("", -12 - -45)+e.toString()); }
		
		return durationSeconds;
	}

	/**
	 * @param	appInstance	Application Instance
	 * @param	streamName	Name of Stream
	 * @return	Bitrate/Bandwidth of specified stream in bits per second
	 */
	public static double getStreamBitrate(IApplicationInstance appInstance, String streamName)
	{
		// Parses the name exactly like getStreamLength(appInstance, streamName) and differs only
		// in computing bits per second from length and duration.
		double streamBandwidth = 0;
	
		String streamParamSeparator = Base64.insert("", 57 * 59);
		String query = "";
		
		String[] strs = ModuleUtils.decodeStreamExtension(streamName, streamParamSeparator);
		streamName = strs[0];
		String streamExt = strs[1];

		boolean keepWholeName = false;
		if(streamName.indexOf(Base64.insert("", 8 + 13))>=0)
			keepWholeName = true;
		
		int streamQueryParamPos = streamName.indexOf("");
		if(!keepWholeName && streamQueryParamPos>=0)
		{
			query = streamName.substring(streamQueryParamPos+1);
			streamName = streamName.substring(0, streamQueryParamPos);
		}
		String oldStreamName = null;

		try
		{
			IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), streamExt);
			if(mediaReader!=null)
			{
				MediaStreamMap streams = appInstance.getStreams();
				IMediaStream stream = new MediaStreamDisconnected();
				stream.init(streams, 0, new WMSProperties());
				stream.setName(streamName, oldStreamName, streamExt, query, 0.0, -1.0, 1);
				
				mediaReader.init(appInstance, stream, streamExt, appInstance.getStreamStoragePath(), streamName);
				
				double durationSeconds = mediaReader.getDuration()/1000.0;		
				long totalBytes = mediaReader.getLength();
				if(durationSeconds!=0.0)
					streamBandwidth = totalBytes*8.0/durationSeconds;
				mediaReader.close();
			}
		}
		catch(Exception e) { WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.insert("", 833 / 158)+appInstance+""+streamName+FileChunk.getChars(-28 - -6, "")+e.toString()); }
		
		return streamBandwidth;
	}
	
	/**
	 * Writes one message held in data as a header followed by body chunks of at most msgChunkSize
	 * bytes and returns the byte count written. dataSizeTimecode carries type at index 0, size at
	 * 1 and timecode at 2. The scratch layout in buf is: 0 chunk id byte, 1-3 timecode, 4-6 size
	 * big-endian, 7 type, 8-11 source little-endian, so any prefix of it is a valid shorter
	 * header.
	 */
	public static int directOutput(byte[] data, int[] dataSizeTimecode, boolean newAMFObj, int src, OutputStream out, AMFObj packet, byte[] buf, int msgChunkSize)
	{
		int totalBytesSent = 0;
		
		try
		{
			// Masks to an unsigned 32-bit value, so an int of -1 becomes 4294967295 rather than a
			// negative long.
			long sendTimecode = (dataSizeTimecode[2] & 0xFFFFFFFFL);
			int amfObjSize = dataSizeTimecode[1];
			int amfObjType = dataSizeTimecode[0];
	
			int chunkStreamId = packet.getId();
	
			int dataHeaderSize = 1;
			boolean sendData = true; 
			// A new object from either the caller or the AMFObj forces the source field and thus
			// the full 12-byte header.
			boolean newObject = newAMFObj | packet.isNew();
			packet.setNew(false);
			
			buf[0] = (byte)(chunkStreamId & 0xFF);
	
			if(newObject || packet.getSrc()!=src)
			{
				buf[8]  = (byte)(src & 0xFF);
				buf[9]  = (byte)((src >> 8) & 0xFF);
				buf[10] = (byte)((src >> 16) & 0xFF);
				buf[11] = (byte)((src >> 24) & 0xFF);
	
				packet.setSrc(src);
	
				dataHeaderSize+=4;
				sendData = true;
				newObject = true;
			}
	
			if(newObject || packet.getSize()!=amfObjSize)
			{
				sendData = true;
			}
			// Size and type are always written, so dataHeaderSize is at least 5 after this block.
			buf[4]  = (byte)((amfObjSize >> 16) & 0xFF);
			buf[5]  = (byte)((amfObjSize >> 8) & 0xFF);
			buf[6]  = (byte)(amfObjSize & 0xFF);
			buf[7]  = (byte)amfObjType;
	
			packet.setSize(amfObjSize);
			packet.setType(amfObjType);
	
			dataHeaderSize+=4;
	
			boolean sendTimecodeSeparate = false;
			
			// sendData starts true and is never cleared, so this block always runs and the final
			// header size is 8, or 12 when the source field was added.
			if(sendData || packet.getTimecode()!=sendTimecode)
			{
				// Timecodes at or above 0xFFFFFF put 0xFFFFFF into the 3-byte field and the full
				// 32-bit value is written after the header, e.g. 0x01000000 sends the marker and
				// then 01 00 00 00.
				if(sendTimecode>=0x00ffffffL)
				{
					buf[1]  = (byte)0xff;
					buf[2]  = (byte)0xff;
					buf[3]  = (byte)0xff;
					
					sendTimecodeSeparate = true;
				}
				else
				{
					buf[1]  = (byte)(0xffL & (sendTimecode>>16));
					buf[2]  = (byte)(0xffL & (sendTimecode>>8));
					buf[3]  = (byte)(0xffL & (sendTimecode));
				}
				
				packet.setTimecode(sendTimecode);
	
				dataHeaderSize+=3;
				sendData = true;
			}
	
			if(AMFObj.AMFDEBUGHEADERSIZE)
			{
				String headerSizeStr = FileChunk.getChars(-21 - -29, "")+dataHeaderSize;
				if(dataHeaderSize<=4)
					WMSLoggerFactory.getLogger(null).error(headerSizeStr);
				else
					WMSLoggerFactory.getLogger(null).info(headerSizeStr);
			}
	
			// Chunk ids from 64 use a two-byte prefix: the first byte holds only the format bits
			// and the second holds id minus 64, e.g. id 70 gives 6. The remaining header fields
			// then come from buf starting at offset 1.
			if(chunkStreamId>=64)
			{
				byte [] chunkStreamBuf = new byte[2];
	
				 switch(dataHeaderSize)
				 {
				 	case 1:
				 		chunkStreamBuf[0]=(byte)(0xC0);
				 		break;
				 	case 4:
				 		chunkStreamBuf[0]=(byte)(0x80);
				 		break;
					case 8:
						chunkStreamBuf[0]=(byte)(0x40);
						break;
					case 12:
						chunkStreamBuf[0]=(byte)(0x00);
						break;
				 }
				chunkStreamBuf[1]=(byte)((chunkStreamId - 64) & 0xFF);
				
				out.write(chunkStreamBuf, 0, chunkStreamBuf.length);
	
				out.write(buf, 1, dataHeaderSize-1);
	
				totalBytesSent+=(chunkStreamBuf.length+dataHeaderSize-1);
			}
			else
			{
				// Ids below 64 share the first byte with the format bits; a 12-byte header needs
				// no bits because its format value is zero.
				switch(dataHeaderSize)
				{
					case 1:
						buf[0]|=0xC0;
						break;
					case 4:
						buf[0]|=0x80;
						break;
					case 8:
						buf[0]|=0x40;
						break;
				}
				out.write(buf, 0, dataHeaderSize);
	
				totalBytesSent+=(dataHeaderSize);
			}
	
			if(sendTimecodeSeparate)
			{
				buf[0] = (byte)(0xffL & (sendTimecode>>24));
				buf[1] = (byte)(0xffL & (sendTimecode>>16));
				buf[2] = (byte)(0xffL & (sendTimecode>>8));
				buf[3] = (byte)(0xffL & (sendTimecode));
				
				out.write(buf, 0, 4);
				totalBytesSent += 4;
			}
	
			// Body loop: the first chunk follows the full header directly; each later chunk gets a
			// continuation prefix with format bits 0xC0 plus the 4-byte extended timecode when
			// that was used. Example: size 300 with chunk size 128 writes 128, 128 and 44 bytes
			// with two continuation prefixes.
			if(amfObjSize>0)
			{
				int dataBytesSent = 0;
	
				do
				{
					// buf can be overwritten here because the full header was already written
					// before the loop.
					if(dataBytesSent>0)
					{
						if(chunkStreamId>=64)
						{
							buf[0]=(byte)0xC0;
							buf[1]=(byte)((chunkStreamId - 64) & 0xFF);
							
							out.write(buf, 0, 2);
							
							totalBytesSent+=2;
						}
						else
						{
							buf[0]=(byte)((chunkStreamId & 0xFF) | 0xC0);
							
							out.write(buf, 0, 1);
							
							totalBytesSent+=1;
						}
						
						if(sendTimecodeSeparate)
						{
							buf[0] = (byte)(0xffL & (sendTimecode>>24));
							buf[1] = (byte)(0xffL & (sendTimecode>>16));
							buf[2] = (byte)(0xffL & (sendTimecode>>8));
							buf[3] = (byte)(0xffL & (sendTimecode));
							
							out.write(buf, 0, 4);
							totalBytesSent += 4;
						}
					}
					
					int writeSize = msgChunkSize;
					
					// The last chunk is trimmed to the remaining bytes so dataBytesSent reaches
					// exactly amfObjSize and the do-while ends.
					if (writeSize > (amfObjSize - dataBytesSent))
					{
						writeSize = amfObjSize - dataBytesSent;
					}
					
					out.write(data, dataBytesSent, writeSize);
	
					totalBytesSent += writeSize;
					dataBytesSent += writeSize;
				
				} while (dataBytesSent != amfObjSize);	
			}
		} 
		catch (Exception e)
		{
			// On failure the byte count written so far is still returned.
			WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.getChars(61 * 29, "")+e.toString());
			e.printStackTrace();
		}
		
		return totalBytesSent;
	}
	
	/**
	 * Defaults inPlace to true, so a stream that implements the write-reference interface receives
	 * its bytes through that interface.
	 */
	public static int packetOutput(OutputStream out, IMediaStream ms, AMFPacket packet, long dataSequenceData, AMFObj outChunk, byte[] outBuffer, int msgChunkSize)
	{
		return packetOutput(out, ms, packet, dataSequenceData, outChunk, outBuffer, msgChunkSize, true);
	}
	
	/**
	 * Same chunked layout as directOutput, but data, type and size come from the AMFPacket and the
	 * source from the stream, and the timecode is relative. The AMFObj keeps the last absolute
	 * timecode: while timecodes do not go backwards the header carries the delta, otherwise an
	 * absolute value with a full header. Example: previous absolute 1000, now 1040 sends 40; now
	 * 900 starts a new chunk and sends 900.
	 */
	public static int packetOutput(OutputStream out, IMediaStream ms, AMFPacket packet, long dataSequenceData, AMFObj outChunk, byte[] outBuffer, int msgChunkSize, boolean inPlace)
	{
		int totalBytesSent = 0;
	
		try
		{
			byte[] rawPacket = packet.getData();
			int chunkStreamId = outChunk.getId();
			
			int packetSrc = ms.getSrc();
			// A packet without data has size 0, so only the header (and extended timecode) is
			// written.
			int packetSize = (rawPacket != null) ? rawPacket.length : 0;
			int packetType = packet.getType();
			
			boolean newChunk = false;
			// the write-reference interface is used only when allowed and supported by the stream
			boolean sendChunkStartInPlace = inPlace && (out instanceof IFasterByteArrayWriteReference);
			
			if (outChunk.isNew())
			{
				newChunk = true;
			}
			else
			{
				if(dataSequenceData<outChunk.getAbsTimecode())
					newChunk = true;
			}
			
			long sendTimecode = 0;
			if (newChunk)
				sendTimecode = dataSequenceData;
			else
				sendTimecode = dataSequenceData - outChunk.getAbsTimecode();
			
			// Stored before any write, so the next call's delta is measured from this packet even
			// if writing fails.
			outChunk.setAbsTimecodeLong(dataSequenceData);
			// send time code is now the delta/change between this AMF object and the previous except when we are starting a new AMF object
			
			int outChunkSize = 1;
			boolean sendData = true; 
			boolean fullHeader = newChunk;
			outChunk.setNew(false);
	
			outBuffer[0] = (byte)(chunkStreamId & 0xFF);
	
			// fullHeader is true for a new chunk, so a new chunk always sends the source field and
			// gets a 12-byte header; otherwise the header is 8 bytes unless the source changed.
			if(fullHeader || outChunk.getSrc()!=packetSrc)
			{
				outBuffer[8]  = (byte)(packetSrc & 0xFF);
				outBuffer[9]  = (byte)((packetSrc >> 8) & 0xFF);
				outBuffer[10] = (byte)((packetSrc >> 16) & 0xFF);
				outBuffer[11] = (byte)((packetSrc >> 24) & 0xFF);
	
				outChunk.setSrc(packetSrc);
	
				outChunkSize+=4;
				sendData = true;
				fullHeader = true;
			}
	
			if(!fullHeader)
			{
				if(outChunk.getSize()!=packetSize)
				{
					sendData = true;
				}
			}
			outBuffer[4]  = (byte)((packetSize >> 16) & 0xFF);
			outBuffer[5]  = (byte)((packetSize >> 8) & 0xFF);
			outBuffer[6]  = (byte)(packetSize & 0xFF);
			outBuffer[7]  = (byte)packetType;
	
			outChunk.setSize(packetSize);
			outChunk.setType(packetType);
			outChunkSize+=4;
	
			boolean sendTimecodeSeparate = false;
			
			// sendData is still true here, so the timecode field is always included.
			if(sendData || outChunk.getTimecode()!=sendTimecode || outChunk.isLastSentAbsTimecode())
			{
				long bufferTimecode = sendTimecode;
				
				if(bufferTimecode>=0x00ffffffL)
				{ 
					bufferTimecode = 0x00ffffffL; // 0xFFFFFF is the extended timecode marker
					sendTimecodeSeparate = true;
				}
				outBuffer[1]  = (byte)(0xffL & (bufferTimecode>>16));
				outBuffer[2]  = (byte)(0xffL & (bufferTimecode>>8));
				outBuffer[3]  = (byte)(0xffL & (bufferTimecode));
				
				// After an absolute timecode the stored value is reset to 0 instead of the
				// absolute time; otherwise the delta is kept for the next comparison.
				if(newChunk)
					outChunk.setTimecode(0);
				else
					outChunk.setTimecode(sendTimecode);
	
				outChunkSize+=3;
				sendData = true;
			}
			
	
			if(AMFObj.AMFDEBUGHEADERSIZE)
			{
				String headerSizeStr = FileChunk.getChars(98 - 37, "")+outChunkSize;
				if(outChunkSize<=4)
					WMSLoggerFactory.getLogger(null).error(headerSizeStr);
				else
					WMSLoggerFactory.getLogger(null).info(headerSizeStr);
			}
	
			// Records whether this header carried an absolute timecode; the next call reads it
			// back in the timecode condition.
			outChunk.setLastSentAbsTimecode(newChunk);
			
			if(chunkStreamId>=64)
			{
				// Ids 64 to 319 fit one byte after subtracting 64; larger ids need a second byte,
				// signalled by a low format value of 1, e.g. id 400 gives 336 = 0x150, written as
				// 0x50 then 0x01.
				int chunkStreamIdBytes = chunkStreamId-64;
				
				int chunkIdHeaderSize = 2;
				if(chunkStreamIdBytes>255)
					chunkIdHeaderSize++;
				
				byte [] chunkStreamBuf = new byte[chunkIdHeaderSize];
	
				 switch(outChunkSize)
				 {
				 	case 1:
				 		chunkStreamBuf[0]=(byte)(0xC0+(chunkIdHeaderSize-2));
				 		break;
				 	case 4:
				 		chunkStreamBuf[0]=(byte)(0x80+(chunkIdHeaderSize-2));
				 		break;
					case 8:
						chunkStreamBuf[0]=(byte)(0x40+(chunkIdHeaderSize-2));
						break;
					case 12:
						chunkStreamBuf[0]=(byte)(0x00+(chunkIdHeaderSize-2));
						break;
				 }
				
				chunkStreamBuf[1]=(byte)(chunkStreamIdBytes & 0xFF);
				if(chunkIdHeaderSize==3)
				{
					chunkStreamBuf[2]=(byte)((chunkStreamIdBytes >> 8) & 0xFF);
				}
				
				// On the in-place path each header piece goes into its own new array rather than a
				// slice of outBuffer, since later steps of this call overwrite outBuffer.
				if(sendChunkStartInPlace)
				{
					IFasterByteArrayWriteReference iStream = (IFasterByteArrayWriteReference)out;
					iStream.write(chunkStreamBuf, 0, chunkStreamBuf.length, true);
					
					byte[] outBuf = new byte[outChunkSize-1];
					System.arraycopy(outBuffer, 1, outBuf, 0, outChunkSize-1);
					
					iStream.write(outBuf, 0, outBuf.length, true);
				}
				else
				{
					out.write(chunkStreamBuf, 0, chunkStreamBuf.length);
					out.write(outBuffer, 1, outChunkSize-1);
				}
				
				totalBytesSent+=(chunkStreamBuf.length+outChunkSize-1);
			}
			else
			{
				switch(outChunkSize)
				{
					case 1:
						outBuffer[0]|=0xC0;
						break;
					case 4:
						outBuffer[0]|=0x80;
						break;
					case 8:
						outBuffer[0]|=0x40;
						break;
				}
				
				if(sendChunkStartInPlace)
				{
					IFasterByteArrayWriteReference iStream = (IFasterByteArrayWriteReference)out;
					
					byte[] outBuf = new byte[outChunkSize];
					System.arraycopy(outBuffer, 0, outBuf, 0, outChunkSize);

					iStream.write(outBuf, 0, outBuf.length, true);
				}
				else
				{
					out.write(outBuffer, 0, outChunkSize);
				}
				
				totalBytesSent+=(outChunkSize);
			}
	
			if(sendTimecodeSeparate)
			{
				outBuffer[0] = (byte)(0xffL & (sendTimecode>>24));
				outBuffer[1] = (byte)(0xffL & (sendTimecode>>16));
				outBuffer[2] = (byte)(0xffL & (sendTimecode>>8));
				outBuffer[3] = (byte)(0xffL & (sendTimecode));
				
				if(sendChunkStartInPlace)
				{
					IFasterByteArrayWriteReference iStream = (IFasterByteArrayWriteReference)out;
					
					byte[] outBuf = new byte[4];
					System.arraycopy(outBuffer, 0, outBuf, 0, 4);

					iStream.write(outBuf, 0, outBuf.length, true);
				}
				else
				{
					out.write(outBuffer, 0, 4);
				}
				totalBytesSent += 4;
			}
	
			if(packetSize>0)
			{
				// A packet that fits in one chunk is written in a single body write without
				// continuation prefixes.
				if(packetSize<=msgChunkSize)
				{
					if(sendChunkStartInPlace)
					{
						IFasterByteArrayWriteReference iStream = (IFasterByteArrayWriteReference)out;
						
						iStream.write(rawPacket, 0, packetSize, true);
					}
					else
					{
						out.write(rawPacket, 0, packetSize);
					}
					totalBytesSent += packetSize;
				}
				else
				{
					 // Larger packets are split as in directOutput; here srcPos and dataBytesSent
					 // advance together and packetLength equals packetSize.
					 int srcPos = 0;
					 int packetLength = rawPacket.length;
					 int dataBytesSent = 0;
					 boolean needs3Bytes = false;
		
					 do
					 {
						if(dataBytesSent>0)
						{
							if(chunkStreamId>=64)
							{
								int chunkStreamIdBytes = chunkStreamId-64;
								// Continuation prefixes repeat the same two- or three-byte id
								// encoding as the first header, with format bits 0xC0.
								needs3Bytes = (chunkStreamIdBytes>255);
								
								if(needs3Bytes)
								{
									outBuffer[0]=(byte)(0xC0+1);
									outBuffer[1]=(byte)(chunkStreamIdBytes & 0xFF);
									outBuffer[2]=(byte)((chunkStreamIdBytes >> 8) & 0xFF);
								}
								else
								{
									outBuffer[0]=(byte)(0xC0+0);
									outBuffer[1]=(byte)(chunkStreamIdBytes & 0xFF);
								}
								if(sendChunkStartInPlace)
								{
									IFasterByteArrayWriteReference iStream = (IFasterByteArrayWriteReference)out;
									
									byte[] outBuf = new byte[(needs3Bytes ? 3 : 2)];
									System.arraycopy(outBuffer, 0, outBuf, 0, (needs3Bytes ? 3 : 2));

									iStream.write(outBuf, 0, outBuf.length, true);
								}
								else
								{
									out.write(outBuffer, 0, (needs3Bytes ? 3 : 2));
								}
								
								totalBytesSent+=(needs3Bytes ? 3 : 2);
							}
							else
							{
								outBuffer[0]=(byte)((chunkStreamId & 0xFF) | 0xC0);
								
								if(sendChunkStartInPlace)
								{
									IFasterByteArrayWriteReference iStream = (IFasterByteArrayWriteReference)out;
									
									byte[] outBuf = new byte[1];
									System.arraycopy(outBuffer, 0, outBuf, 0, 1);

									iStream.write(outBuf, 0, outBuf.length, true);
								}
								else
								{
									out.write(outBuffer, 0, 1);
								}
								
								totalBytesSent+=1;
							}
							if(sendTimecodeSeparate)
							{
								outBuffer[0] = (byte)(0xffL & (sendTimecode>>24));
								outBuffer[1] = (byte)(0xffL & (sendTimecode>>16));
								outBuffer[2] = (byte)(0xffL & (sendTimecode>>8));
								outBuffer[3] = (byte)(0xffL & (sendTimecode));
								
								if(sendChunkStartInPlace)
								{
									IFasterByteArrayWriteReference iStream = (IFasterByteArrayWriteReference)out;
									
									byte[] outBuf = new byte[4];
									System.arraycopy(outBuffer, 0, outBuf, 0, 4);

									iStream.write(outBuf, 0, outBuf.length, true);
								}
								else
								{
									out.write(outBuffer, 0, 4);
								}

								totalBytesSent += 4;
							}
						}
						
						int writeSize = msgChunkSize;
		
						// Trims the final chunk so srcPos lands exactly on packetLength and the
						// loop ends.
						if (writeSize > packetLength - srcPos)
						{
							writeSize = packetLength - srcPos;
						}
						
						if(sendChunkStartInPlace)
						{
							IFasterByteArrayWriteReference iStream = (IFasterByteArrayWriteReference)out;
							
							iStream.write(rawPacket, srcPos, writeSize, true);
						}
						else
						{
							out.write(rawPacket, srcPos, writeSize);
						}
		
						totalBytesSent += writeSize;
		
						srcPos += writeSize;
	
						dataBytesSent += writeSize;
		
					} while (srcPos != packetLength);
				}
			}
	
		}
		catch(Exception e) 
		{ 
			// As in directOutput, the partial byte count is returned after logging.
			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.insert("", 58 - -30)+e.toString());
			e.printStackTrace();
		} 
		
		return totalBytesSent;
	}
	
	
	
	/**
	 * Parses the file with external entities and external DTD loading disabled, selects stream
	 * item elements by XPath from the root, and adds a StreamItem keyed by name to sl for each
	 * item that has all three required children. Items lacking any of them are skipped without
	 * logging.
	 */
	public static void loadConfigFile(StreamList sl, String streamsFilePath)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.insert("", 29 * 55)+streamsFilePath);
		
		try
		{
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			// external entities and DTDs are not resolved
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		    Document streamsDoc = documentBuilderFactory.newDocumentBuilder().parse(streamsFilePath);
		  	
		  	XPath xpath = XMLUtils.newXPathFactory().newXPath(); 

			String streamItemsStr = Base64.insert("", 26 + 91);				
			String streamItemPropsStr = Base64.insert("", 75 + 101);
			   
		  	if(streamsDoc!=null)
			{
				Element streamsNode = streamsDoc.getDocumentElement();
				
				// Both XPath expressions are compiled once and reused for every item.
				XPathExpression streamItemsExpr = xpath.compile(streamItemsStr);
				XPathExpression streamItemPropsExpr = xpath.compile(streamItemPropsStr);
				
				NodeList streamItems = (NodeList)streamItemsExpr.evaluate(streamsNode, XPathConstants.NODESET);
				if(streamItems!=null)
				{
					for(int i=0; i<streamItems.getLength(); i++)
					{
						Node streamNode = streamItems.item(i);
						
						Element streamDef = (Element)streamNode;
						
						Node streamNameNode = XMLUtils.getNodeByTagName(streamDef, FileChunk.getChars(1161 / 182, ""));
						Node streamNameOldNode = XMLUtils.getNodeByTagName(streamDef, FileChunk.getChars(1394 / 232, ""));
						Node streamPlayModeNode = XMLUtils.getNodeByTagName(streamDef, Base64.insert("", -2 - -48));
						
						if(streamNameNode!=null && streamNameOldNode!=null && streamPlayModeNode!=null)
						{
							String streamName = XMLUtils.getNodeValue(streamNameNode);
							String streamNameOld = XMLUtils.getNodeValue(streamNameOldNode);
							String streamPlayMode = XMLUtils.getNodeValue(streamPlayModeNode);
							// A play mode equal to this keyword, ignoring case, is stored as null
							// in the StreamItem.
							if(streamPlayMode.compareToIgnoreCase(FileChunk.getChars(-40 - -58, ""))==0)
								streamPlayMode = null;
							
							StreamItem streamItem = new StreamItem(streamName, streamNameOld, streamPlayMode);
							// The item is stored before its description and properties are set, so
							// those are applied to the stored object.
							sl.getStreamDefs().put(streamName, streamItem);
					
							Element descriptionNode = (Element)XMLUtils.getNodeByTagName(streamDef, FileChunk.getChars(84 - 60, ""));
							if(descriptionNode!=null)
								streamItem.setDescription(XMLUtils.getNodeValue(descriptionNode));
	
							WMSProperties props = streamItem.getProperties();
							// The property expression is evaluated relative to each stream node,
							// so only that item's properties are loaded.
							NodeList propList = (NodeList)streamItemPropsExpr.evaluate(streamNode, XPathConstants.NODESET);
							if(propList!=null)
								XMLUtils.loadConfigProperies(propList, props);
	
							WMSLoggerFactory.getLogger(StreamUtils.class).debug( streamItem.toString());
						}
					}
				}
				else
				{
					// Logged when the item node set is null; items already added to sl stay there.
					WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.getChars(110 - 16, "")+streamsFilePath+FileChunk.getChars(17 * 47, "")+streamItemsStr+FileChunk.getChars(3 + 94, ""));
				}
			}
		}
		catch (Exception e)
		{
			// Parse, XPath or cast failures end the load; items added before the failure remain in
			// sl.
			WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.getChars(-3 + 32, "")+streamsFilePath+Base64.insert("", 1187 / 253)+e.toString());
			e.printStackTrace();
		}
	}
}
