/*
 * Turns newly read socket bytes into complete messages, using a chunk layout in which the first
 * byte's top two bits select a 12-, 8-, 4- or 1-byte header and its low six bits give the chunk
 * stream id. Bytes left over from the previous call are put in front of the new ones. Each chunk's
 * payload is added to the AMFObj kept for its id in the connection's `reqAMFObjs` list, and state
 * carried in that object lets short headers reuse the length, type, source and timecode from
 * earlier headers. Once a message is complete it goes to a media stream (types 8, 9, 15, 18),
 * changes the receive chunk size (type 1), handles user events (type 4) or is run as a function
 * through NetConnectionProcessFunctions. A header or payload that is cut short stops the loop, and
 * the unread tail is stored back on the connection for the next call.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFObjChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;

public class NetConnectionProcessData
{
	/**
	 * `totalBytesRead` counts the newest bytes, which end at `databuffer.limit()`.
	 * `responseFunctions` collects the requests still pending for this connection, and
	 * `databuffer` is released on every exit path.
	 */
	public static void processNextRequest(INetConnection conn,ByteBuffer databuffer,int msgLen,int totalBytesRead,List responseFunctions)
	{
		int offset = 0;
		int reqPos = 0;
		
		try
		{
		
			int dataSize = 0;
			
			byte buf[] = null;
			int bytesRead = 0; 
			
			// Leftover bytes are taken and cleared at once, so each one is consumed in exactly one
			// call.
			byte lastBuf[] = conn.getLeftOverData();
			conn.clearLeftOverData();
			
			
			if (lastBuf != null)
			{
			   // `buf` is always null at this point, so a new array is made: 5 leftover bytes plus
			   // 100 new ones give 105 bytes, with the leftover at 0..4 and the new data at
			   // 5..104.
			   if (buf==null || buf.length < lastBuf.length+totalBytesRead)
			   {
				   buf = new byte[(lastBuf.length+totalBytesRead)];
			   }
			   System.arraycopy(lastBuf, 0, buf, 0, lastBuf.length);
	
				databuffer.position(databuffer.limit()-totalBytesRead);
				databuffer.get(buf, lastBuf.length, totalBytesRead);
				dataSize = lastBuf.length + totalBytesRead;
			}
			else
			{
	
				dataSize = totalBytesRead;
				
				// Without leftover, the buffer's backing array is used in place. `offset` marks
				// where the new bytes begin and `dataSize` becomes an end index: with limit 300
				// and 100 new bytes, parsing covers 200..299. If `array()` throws, the exception
				// is swallowed and the copy below is used instead.
				try
				{	
					if (buf == null || buf.length < dataSize)
					{
						buf = databuffer.array();
						offset = databuffer.limit()-totalBytesRead;
						dataSize+=offset;					
					}
				}
				catch(Exception e) { }
				
				if (buf == null)
				{
					buf = new byte[totalBytesRead];
					databuffer.position(databuffer.limit()-totalBytesRead);
					databuffer.get(buf);
				}
			}
			
			reqPos=offset;
			bytesRead=dataSize-offset; 

			// Partial functions saved by the last call are restored to a local map keyed by chunk
			// stream id and queued again in `responseFunctions`. The tail of this method hands any
			// that are still partial back to the connection.
			Map pendingFunctionMap = new HashMap();
			Map currentFunctionMap = conn.getPartialFunctions();
			
			Set customKeySet = currentFunctionMap.keySet();
			Iterator keysIterator = customKeySet.iterator();
			while(keysIterator.hasNext())
			{
				Integer key = (Integer)keysIterator.next();
				pendingFunctionMap.put(key, currentFunctionMap.get(key));
				responseFunctions.add(currentFunctionMap.get(key));
			}
			conn.clearPartialFunctions();
			
			List reqAMFObjs = conn.getReqAMFObjs();
			
			IMediaStream stream = null;
			
			MediaStreamMap streams = conn.getStreams();

			int chunkSize = conn.getReceiveChunkSize();

			// `lastObjId` lets consecutive chunks on the same id skip the list lookup; `lastSrc`
			// plays the same role for the media stream lookup.
			int lastObjId = -1;
			int lastSrc = -1;
			
			AMFObj amfObj = null;
			boolean connClosed = false;
			do
			{
				// read header
				int readOffset = reqPos;
							
				int headerType = ((int)(buf[reqPos]))&0x0C0;		
							
				int headerSize = 1;		
				
				// the two top bits of the first byte select the header length
				switch(headerType)
				{
					case 0x00: 	headerSize=12; break;
					case 0x40: 	headerSize= 8; break;
					case 0x80:	headerSize= 4; break;
					case 0xC0:	headerSize= 1; break;
					default:
						String hexString = Integer.toHexString(0xFF&((int)(buf[reqPos])));
						WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(Base64.insert("", 43 - -23)+hexString+FileChunk.getChars(-4 + 104, "")+reqPos);
						if (!connClosed)
							conn.close();
						connClosed = true;						
				}
		
				int type = -1;
				long timecode = -1;
				
				int extSize = 0;
				// Ids 0 and 1 mean one or two more id bytes follow, and the id becomes 64 plus
				// their value; with a zero-length extra value, for example, the id is 64.
				int objId = ((int)(buf[reqPos]))&0x03F;
				
				// ids 0 and 1 mean the id continues in one or two extra bytes
				if (objId <= 1)
				{
					reqPos++;
					extSize += objId+1;
					if (reqPos+extSize > dataSize)
					{
						// Rewinding to `readOffset` and breaking leaves `reqPos < dataSize`, so
						// the incomplete header is saved as leftover rather than lost.
						reqPos = readOffset;
						break;
					}
					objId = 64+BufferUtils.byteArrayToInt(buf, reqPos, extSize, true);
					// `reqPos` is left on the last id byte so the shared `reqPos++` below steps
					// past the whole basic header.
					reqPos += extSize-1;
				}
		
				// A missing AMFObj is created and the list is padded with nulls up to its id.
				// These objects persist on the connection, so a message split across calls keeps
				// its state.
				if (lastObjId != objId)
				{
					amfObj = null;
					if (objId < reqAMFObjs.size())
						amfObj = (AMFObj)reqAMFObjs.get(objId);
					if (amfObj == null)
					{
						amfObj = new AMFObj(objId, conn.getObjectEncoding());
						while(reqAMFObjs.size() <= objId)
							reqAMFObjs.add(null);
						reqAMFObjs.set(objId,amfObj);
					}
					lastObjId = objId;
				}
		
				if (reqPos+headerSize+extSize > dataSize)
				{
					reqPos = readOffset;
					break;
				}
				
				reqPos++;
				
				// 4+ byte headers carry a 3-byte timecode, where 0xFFFFFF means a 4-byte extended
				// timecode follows the header. 8+ byte headers add a 3-byte length and a 1-byte
				// type, and 12-byte headers add a 4-byte source.
				if (headerSize >= 4)
				{
					timecode = BufferUtils.byteArrayToInt(buf, reqPos, 3, false);
					amfObj.setLongTimecode((timecode==0xFFFFFF));
					reqPos += 3;
				}
				
				if (headerSize >= 8)
				{
					int size = BufferUtils.byteArrayToInt(buf, reqPos, 3, false);
					reqPos += 3;
					
					type = 0xFF&((int)(buf[reqPos++]));
					
					amfObj.setSize(size);
					amfObj.setType(type);
				}
		
				if (headerSize == 12)
				{
					int src = BufferUtils.byteArrayToInt(buf, reqPos, 4, true);
					
					reqPos += 4;
					
					amfObj.setSrc(src);
				}
				
				// The long-timecode flag stays set on the AMFObj until its message completes, so
				// 1-byte continuation headers also read the 4-byte extension.
				if (amfObj.isLongTimecode())
				{
					if (reqPos+4 > dataSize)
					{
						reqPos = readOffset;
						break;
					}
					
					timecode = BufferUtils.byteArrayToLong(buf, reqPos, 4, false);
					amfObj.setTimecode(timecode);
					
					reqPos += 4;
					
				}

				int src = amfObj.getSrc();
				type = amfObj.getType();
				
				int processChunkSize = chunkSize;
				// A header of 4 bytes or more starts a new message and discards any partial
				// payload; 1-byte headers keep adding to it.
				if (headerSize >= 4)
					amfObj.clearByteContainer();					

				
				// The payload is the smaller of the chunk size and what the message still needs:
				// length 300, chunk size 128 and 256 already held give 44 bytes.
				int requestedBytes = amfObj.getSize()-amfObj.getByteContainerLevel();
				
				if (requestedBytes < 0)
				{
					WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.insert("", -7 - -16)+requestedBytes);
					if (!connClosed)
					{
						conn.close();
						connClosed = true;
						break;
					}
					requestedBytes = 0;
				}
				
				if (processChunkSize > requestedBytes)
					processChunkSize = requestedBytes;

				// An incomplete payload rewinds to the header so that the whole chunk is read
				// again on the next call.
				if (reqPos+processChunkSize > dataSize)
				{
					reqPos = readOffset;
					break;
				}
				
				long longtimecode = timecode;
				
				
				// A timecode of -1 means a 1-byte header, so the stored timecode is reused; 4- and
				// 8-byte headers store theirs as the new per-message value.
				if (longtimecode == -1)
					longtimecode = amfObj.getTimecode();
				else if (headerSize < 12 && !amfObj.isLongTimecode())
					amfObj.setTimecode(longtimecode);
					
				
				
				// The absolute timecode changes only on a message's first chunk. A 12-byte header
				// normally sets it outright, but when the stored high bits are nonzero, the low 24
				// bits are at most 250 and the new value is at least 16776966, the value is
				// treated as just before a 24-bit wrap. For example, stored 0x1000064 and new
				// 16777000 give 0x1000000 - 0x1000000 + 16777000 = 16777000. Shorter headers add
				// the value as a delta.
				if (amfObj.isByteContainerEmpty())
				{
					long abstc = amfObj.getAbsTimecode();
					String test = "";
					if (amfObj.isLongTimecode())
					{
						amfObj.setAbsTimecodeLong(longtimecode);
						test = FileChunk.getChars(116 - 66, "");
					}
					else if (headerSize == 12)
					{
						long abstch = amfObj.getAbsTimecode()&~0x0FFFFFFl;
						long abstcl = amfObj.getAbsTimecode()&0x000000000FFFFFFl;
						if (abstch > 0 && abstcl <= 250 && longtimecode >= 16776966L)
						{
							long newtimecode = abstch-0x1000000+longtimecode;
							amfObj.setAbsTimecodeLong(newtimecode);
							test = FileChunk.getChars(2 - 40, "");
							
							WMSLoggerFactory.getLogger(RequestProcessData.class).warn(Base64.insert("", -34 - -19)+abstch+Base64.insert("", 61 - 26)+abstcl+Base64.insert("", 47 * 43)+longtimecode+FileChunk.getChars(7 * 41, "")+newtimecode);							
						}
						else
						{
							amfObj.setAbsTimecodeShort(longtimecode);
							if (abstc == 0)
								amfObj.setTimecode(longtimecode);
							
							test = Base64.insert("", 27 * 25);
						}
					}
					else
					{
						amfObj.incAbsTimecode(longtimecode);
						test = Base64.insert("", 15 * 61);
					}
				}
		
				AMFObjChunk amfChunk = null;

				List byteChunks = null;
				
				amfObj.addChunk(buf, reqPos, processChunkSize);
				
				amfObj.incByteContainerLevel(processChunkSize);
				
				boolean isByteCountFull = amfObj.isByteContainerFull();
				
				// On a complete message the first chunk is kept for control-message parsing, and
				// the container and long-timecode flag are reset for the next message on this id.
				if (isByteCountFull)
				{					
					byteChunks = amfObj.getChunks();
					if (byteChunks.size() > 0)
						amfChunk = (AMFObjChunk)byteChunks.get(0);						
					
					amfObj.clearByteContainer();					
					amfObj.setLongTimecode(false);
				}
				
				
				if (isByteCountFull)
				{	
					// Media messages with a nonzero source go to a stream. The connection's target
					// stream wins over a lookup by source, and the lookup is repeated only when
					// the source changes; `conn` must be a NetConnection for these casts.
					if ((type == 8 || type == 9 || type == 18 || type == 15) && src > 0)
					{
						if (src != lastSrc)
						{
							stream = ((NetConnection)conn).getTargetStream();
							if (stream == null)
								stream = streams.getStream(conn, src);
						}
						
						if (stream != null)
						{
							lastSrc = src;
							
							int size = amfObj.getSize();
							// Each kind sets its size and absolute timecode, starts a packet, then
							// feeds every chunk in order and adds its length to the media-in byte
							// count.
							if (type == 8)
							{
								stream.setAudioSize(size);
								stream.setAudioTC(amfObj.getAbsTimecode());
								
								stream.startAudioPacket();

								Iterator i = byteChunks.iterator();
								while(i.hasNext())
								{
									amfChunk = (AMFObjChunk)i.next();
									stream.addAudioData(amfChunk.buffer,amfChunk.offset,amfChunk.len);
									((NetConnection)conn).incrementMediaInBytes(amfChunk.len);
								}
							}
							else if (type == 9)
							{
								stream.setVideoSize(size);
								stream.setVideoTC(amfObj.getAbsTimecode());
								
								stream.startVideoPacket();
								
								Iterator i = byteChunks.iterator();
								while(i.hasNext())
								{
									amfChunk = (AMFObjChunk)i.next();
									stream.addVideoData(amfChunk.buffer,amfChunk.offset,amfChunk.len);
									((NetConnection)conn).incrementMediaInBytes(amfChunk.len);
								}
							}
							else if (type == 18 || type == 15)
							{
								stream.setDataType(type);
								stream.setDataSize(size);
								stream.setDataTC(amfObj.getAbsTimecode());
								stream.startDataPacket();
								Iterator i = byteChunks.iterator();
								while(i.hasNext())
								{
									amfChunk = (AMFObjChunk)i.next();
									stream.addDataData(amfChunk.buffer,amfChunk.offset,amfChunk.len);
									((NetConnection)conn).incrementMediaInBytes(amfChunk.len);
								}
							}
						}
						else
							lastSrc = -1;
					}
					
					// Types 15 and 18 reach this block as well as the media block, so they are
					// also run as functions.
					if (type != 8 && type != 9)
					{
						// The new chunk size is read from the start of the first chunk and takes
						// effect for later chunks in this same call; a value of zero or less
						// closes the connection and stops parsing.
						if (type == 1)
						{
							int newChunkSize = chunkSize;
							if (amfChunk != null)
								newChunkSize = BufferUtils.byteArrayToInt(amfChunk.buffer,amfChunk.offset);
							if (newChunkSize <= 0)
							{
								WMSLoggerFactory.getLogger(RequestProcessData.class).error("Invalid chunk size: "+newChunkSize);
								if (!connClosed)
								{
									conn.close();
									connClosed = true;
								}
								break;
							}
							conn.setReceiveChunkSize(newChunkSize);
							chunkSize = newChunkSize;

							WMSLoggerFactory.getLogger(RequestProcessData.class).debug(FileChunk.getChars(37 * 63, "")+newChunkSize);
						}
						else if (type == 3)
						{
							int abortSrc = 0;
							if (amfChunk != null)
								abortSrc = BufferUtils.byteArrayToInt(amfChunk.buffer,amfChunk.offset);				
						}
						else if (type == 4)
						{
							// For user events, the event type is taken from the first two payload
							// bytes.
							int eventType = 0;
							if (amfChunk != null)
								eventType = BufferUtils.byteArrayToInt(amfChunk.buffer,amfChunk.offset,2);
					
							// Event 3 reads 4-byte values at payload offsets 2 and 6. It builds a
							// four-item AMF list that is serialized into a type 20 request with
							// the first value as source and the second as the last list item, and
							// runs it at once.
							if (eventType == 3)
							{
								int val1 = 0;
								int val2 = 0;
								
								if (amfChunk != null)
								{
									val1 = BufferUtils.byteArrayToInt(amfChunk.buffer,amfChunk.offset+2,4);
									val2 = BufferUtils.byteArrayToInt(amfChunk.buffer,amfChunk.offset+6,4);
								}
			
								AMFDataList resultsList = new AMFDataList();				
								resultsList.add(new AMFDataItem(FileChunk.getChars(12 + 105, "")));
								resultsList.add(new AMFDataItem(0.0));
								resultsList.add(new AMFDataItem());
								resultsList.add(new AMFDataItem((double)val2));
			
								byte[] buf2 = resultsList.serialize();
								int len = buf2.length;
								
								RequestFunction reqFunction = new RequestFunction();
								reqFunction.setSize(len);
								reqFunction.setSrc(val1);
								reqFunction.setType(20);
								reqFunction.setTimecode(amfObj.getAbsTimecode());
								reqFunction.setWmsNumber(objId);
			
								reqFunction.addData(buf2,0,buf2.length);
								
								List funcList = new ArrayList();
								funcList.add(reqFunction);
								NetConnectionProcessFunctions.processFunctions(conn,funcList);					
							}
							else if (eventType == 6)
							{
								int val1 = 0;
								if (amfChunk != null)
									val1 = BufferUtils.byteArrayToInt(amfChunk.buffer,amfChunk.offset+2,4);
								
								byte[] respData = {};
								ResponseFunction respFunction = new ResponseFunction(conn);
								respFunction.addBytes(respData);
								conn.getRespFunctions().add(respFunction);
							}
							else if (eventType == 7)
							{
								int val1 = 0;
								if (amfChunk != null)
									val1 = BufferUtils.byteArrayToInt(amfChunk.buffer,amfChunk.offset+2,4);
								
								conn.handlePingResult(val1,true);
							}							
						}
						else if (type == 20 || type == 17 || type == 18 || type == 15 || type == 19 || type == 16)
						{
							RequestFunction currentFunction = (RequestFunction)pendingFunctionMap.get(new Integer(objId));
							
							// A function message with zero or negative length closes the
							// connection and ends parsing, unless the connection was already
							// closed earlier in this call.
							if (amfObj.getSize() <= 0)
							{
								WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(FileChunk.getChars(1061 / 217, "")+type+Base64.insert("", -59 - 26)+amfObj.getSize());
								if (!connClosed)
								{
									conn.close();
									connClosed = true;
									break;
								}
							}
							
							boolean isResuming = currentFunction==null;							
							
							if (!isResuming)						
								isResuming = true;
							
							if (isResuming)
							{
								// A RequestFunction is built from the message's length, source,
								// type, absolute timecode and chunk stream id. Only messages with
								// a positive length are queued in `responseFunctions`.
								currentFunction = new RequestFunction();
								currentFunction.setSize(amfObj.getSize());
								currentFunction.setSrc(amfObj.getSrc());
								currentFunction.setType(type);
								currentFunction.setTimecode(amfObj.getAbsTimecode());
								currentFunction.setWmsNumber(objId);
			
								pendingFunctionMap.put(new Integer(objId), currentFunction);
								if (amfObj.getSize() > 0) // only add non-zero byte packets to the queue
									responseFunctions.add(currentFunction);
							}

							if (currentFunction != null)
							{						
								Iterator i = byteChunks.iterator();
								while(i.hasNext())
								{
									amfChunk = (AMFObjChunk)i.next();
									currentFunction.addData(amfChunk.buffer,amfChunk.offset,amfChunk.len);
								}
								
								// The message is complete here, so the function runs at once and
								// is then dropped from both the queue and the pending map.
								if (isByteCountFull) // process only when byte container is full
								{
									List responseList = new ArrayList();
									responseList.add(currentFunction);
									NetConnectionProcessFunctions.processFunctions(conn,responseList);
		
									responseFunctions.remove(currentFunction);
								
									pendingFunctionMap.remove(new Integer(objId));
								}
							}
							else
							{
								WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(Base64.insert("", 69 + 20));							
							}					
						}
					}
				}
				// The loop ends only once every byte is parsed or a `break` leaves an incomplete
				// chunk.
				reqPos += processChunkSize;
			}while(reqPos < dataSize);			
			
			// Any unparsed tail, such as 10 bytes when a 12-byte header is needed, is stored on
			// the connection and put in front of the next call's bytes.
			if (reqPos < dataSize)
				conn.setLeftOverData(buf,reqPos,dataSize-reqPos);
		
			// Requests still marked partial are moved from `responseFunctions` back onto the
			// connection, keyed by their chunk stream id.
			Iterator i = responseFunctions.iterator();
			while(i.hasNext())
			{
				RequestFunction reqFunction = (RequestFunction)i.next();
				if (reqFunction.isPartial())
				{
					conn.addPartialFunction(new Integer(reqFunction.getWmsNumber()), reqFunction);
					i.remove();
				}
			}		
		}
		catch(Exception e)
		{
			// Any exception during parsing is logged and swallowed, so the caller gets no error
			// signal.
			WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(FileChunk.getChars(59 * 11, "")+e.toString());
			e.printStackTrace();
		}
		finally
		{
			databuffer.release();			
		}
	}
}
