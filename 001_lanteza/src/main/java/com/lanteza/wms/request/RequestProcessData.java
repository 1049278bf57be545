/*
 * Turns a block of received bytes into whole chunked messages for one client, keeping partial
 * state on the client between calls. processNextRequest first joins any leftover bytes stored on
 * the client with the new block into one or two ContentChunk segments. It then walks each segment
 * chunk by chunk, collecting payloads into per-channel AMFObj containers kept in the client's
 * request list. When a container fills, media messages go to the stream they name, control
 * messages change client settings, and command-like messages become RequestFunction entries in the
 * caller's list. Bytes of an incomplete chunk are saved back on the client, and functions still
 * marked partial move from the caller's list to the client so the next call can resume them.
 */
package com.lanteza.wms.request;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFObjChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class RequestProcessData
{	
	/**
	 * Window for spotting a wrap of the 24-bit timer: the stored absolute low 24 bits must be at
	 * most 250 and the new timer at least 0xFFFFFF - 249 = 16776966.
	 */
	public static final long TIMEROLLOVERSLOP = 250;

	/**
	 * Logs an error, closes the client's session if it has one, then removes the client from the
	 * vhost by id; if either argument is null only the log happens.
	 */
	private static void disconnectClient(IVHost vhost, Client client)
	{
		WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.insert("", -18 - -17));

		if (vhost != null && client != null)
		{
			IoSession ioSession = client.getIoSession();
			if (ioSession != null)
			{
				try
				{
					// A failure on close is ignored so that the vhost removal below still runs.
					ioSession.close();
				}
				catch(Exception ex)
				{
				}
			}

			vhost.removeClient(client.getClientId());
		}
	}

	/**
	 * The new bytes lie at [start, start+len) in buf's backing array; complete request functions
	 * are appended to rfl; buf is released in the finally block, so the caller must not use it
	 * afterwards.
	 */
	public static void processNextRequest(IVHost vhost, Client client, ByteBuffer buf, int start, int len, List rfl)
	{
		boolean errorFlag = false;
		try
		{
			// prevMem holds the unparsed tail kept by the previous call and prevLength how many
			// more payload bytes its last chunk needed; both are cleared at once so only what this
			// call stores again carries forward.
			byte[] prevMem = client.getLeftOverData();
			int prevLength = client.getLeftOverMissing();
			client.clearLeftOverData();

			buf.position(0);
			int offset = start;
			byte[] mem = buf.array();

			ContentChunk[] chunkList = null;

			if (prevMem != null)
			{
				// the missing part of the leftover data is contained in the current block
				if (prevLength > 0 && prevLength <= len)
				{
					// a second chunk is only needed if data remains after the missing part
					int chunkCount = (prevLength < len) ? 2 : 1;
					// Example: prevMem 10 bytes, prevLength 6, len 20 gives a copied 16-byte
					// segment, then a second segment read in place from start+6 to start+20.
					chunkList = new ContentChunk[chunkCount];
					chunkList[0] = new ContentChunk();
					chunkList[0].myDataLen = prevMem.length + prevLength;
					chunkList[0].myData = new byte[chunkList[0].myDataLen];
					System.arraycopy(prevMem, 0, chunkList[0].myData, 0, prevMem.length);
					System.arraycopy(mem, offset, chunkList[0].myData, prevMem.length, prevLength);

					if (chunkList.length > 1)
					{
						// the rest of the current block, after the missing part
						chunkList[1] = new ContentChunk();
						// myDataLen is an end position inside mem, not a count, because parsing of
						// this segment starts at start+prevLength.
						chunkList[1].myDataLen = start+len;
						chunkList[1].myData = mem;

						int leftOver = start+prevLength;
						chunkList[1].index = leftOver;
					}
				}
				else
				{
					// When the missing count is unknown (0) or larger than this block, the whole
					// block is appended after the leftover in one copied segment.
					chunkList = new ContentChunk[1];
					chunkList[0] = new ContentChunk();
					chunkList[0].myDataLen = prevMem.length + len;
					chunkList[0].myData = new byte[chunkList[0].myDataLen];
					System.arraycopy(prevMem, 0, chunkList[0].myData, 0, prevMem.length);
					System.arraycopy(mem, offset, chunkList[0].myData, prevMem.length, len);
				}
			}
			else
			{
				// No leftover: the new block is parsed in place from start up to start+len.
				chunkList = new ContentChunk[1];
				chunkList[0] = new ContentChunk();
				chunkList[0].myDataLen = start+len;
				chunkList[0].myData = mem;
				chunkList[0].index = start;
			}

			// Partial functions from earlier calls, keyed by channel number, are put back into rfl
			// ahead of this block's messages.
			Map prevFnMap = new HashMap();
			Map fmap = client.getPartialFunctions();
			for(Iterator itf = fmap.keySet().iterator(); itf.hasNext();)
			{
				Integer fk = (Integer)itf.next();
				prevFnMap.put(fk,fmap.get(fk));
				rfl.add(fmap.get(fk));
			}
			client.clearPartialFunctions();

			// Client-owned list indexed by channel number, holding the message being assembled on
			// each channel; it persists across calls.
			List reqAMFObjs = client.getReqAMFObjs();

			IApplicationInstance appInstance = client.getAppInstance();
			MediaStreamMap smap = null;
			if(appInstance!=null)
			{
				smap = appInstance.getStreams();
			}

			// Largest payload per chunk; a type 1 message can change it partway through this
			// block.
			int rcs = client.getReceiveChunkSize();
						
			IMediaStream mediaStream = null;
			// Caches the src of the last stream found so consecutive media messages on one src
			// skip the lookup.
			int lastmediaStreamSrc = -1;
			
			AMFObj obj = null;
			// Channel number of the previous chunk, so obj is only looked up again when the
			// channel changes.
			int lastWMSNumber = -1;
			int type=-1;
			int tos=0;

			for (int cn = 0; cn < chunkList.length; cn++)
			{
				int index = chunkList[cn].index;
				byte[] mem1 = chunkList[cn].myData;

				int len1 = chunkList[cn].myDataLen;
				// Each pass reads one chunk header and at most rcs payload bytes; on short data
				// index is reset to rindex, the chunk's first byte, so the whole chunk becomes
				// leftover.
				do 
				{
					int ohead = 0;
					int rindex = index;
					prevLength = 0;
					int headerSize = 1;

					// The top two bits of the first byte select the header length, counting that
					// byte: 00 gives 12, 01 gives 8, 10 gives 4, 11 gives 1.
					switch (mem1[index] & 0xC0)
					{
						case 0:
							headerSize = 12;
							break;
						case 64:
							headerSize = 8;
							break;
						case 128:
							headerSize = 4;
							break;
						case 192:
							headerSize = 1;
							break;
						default:
						{
							// out of sequence
							String cv = client.getFlashVer();
							if (cv == null)
								cv = Base64.insert("", 57 * 3);

							String data = "";
							if (rindex >= 0)
							{
								int dumpLen = 128;
								if (dumpLen > len1-rindex)
									dumpLen = len1-rindex;
								if (dumpLen > 0)
									data = BufferUtils.encodeHexString(mem1, rindex, dumpLen);
							}

							WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.insert("", 431 / 107) + client.getClientId() + "" + cv + FileChunk.getChars(43 * 51, "") + (mem1[index] & 0xC0) + FileChunk.getChars(52 - 22, "") + data);
									
							if (errorFlag == false)
								errorFlag = true;
										
							disconnectClient(vhost, client);

							break;
						}
					}
					// The low six bits are the channel number; 0 and 1 mean one or two extra bytes
					// follow, read as a value plus 64, so a following byte of 5 gives channel 69.
					int size = (mem1[index] & 0x3F);

					if (size <= 1)
					{
						index++;
						ohead += (size + 1);
						if ((index+ohead) > len1)
						{
							index = rindex;
							break;
						}
						size = 64 + BufferUtils.byteArrayToInt(mem1, index, ohead, true);
						// Leaves index on the last extra byte so the index++ after the header
						// check steps past it.
						index += (ohead - 1);
					}

					// Fetches or creates this channel's container, padding the list with nulls up
					// to the channel index.
					if (lastWMSNumber != size)
					{
						if (size < reqAMFObjs.size())
							obj = (AMFObj)reqAMFObjs.get(size);
						else
							obj = null;

						if (obj == null)
						{
							obj = new AMFObj(size, client.getObjectEncoding());
							while (reqAMFObjs.size() <= size)
								reqAMFObjs.add(null);
							reqAMFObjs.set(size, obj);
						}
						lastWMSNumber = size;
					}
					
					// The whole header must be present before any field is read.
					if ((index + headerSize + ohead) > len1)
					{
						index = rindex;
						break;
					}
					index++;

					long wmsTimer = -1;
					if (headerSize >= 4)
					{
						// A 3-byte timer of 0xFFFFFF flags that a 4-byte extended timer follows
						// the header.
						wmsTimer = BufferUtils.byteArrayToInt(mem1, index, 3, false);
						obj.setLongTimecode(wmsTimer == 0x00FFFFFF);
						index += 3;
					}

					if (headerSize >= 8)
					{
						// 8- and 12-byte headers carry a 3-byte message length and a 1-byte type,
						// which stay on obj for later chunks with shorter headers.
						int wmsSize = BufferUtils.byteArrayToInt(mem1, index, 3, false);
						index += 3;
						obj.setSize(wmsSize);

						int wmsType = 0xFF & ((int)mem1[index]);
						index += 1;
						obj.setType(wmsType);
					}

					int wmsSrc = 0;
					if (headerSize == 12)
					{
						wmsSrc = BufferUtils.byteArrayToInt(mem1, index, 4, true);
						index += 4;
						obj.setSrc(wmsSrc);
					}

					// The flag lives on obj until the message is full, so continuation chunks with
					// 1-byte headers also carry the 4 extended bytes.
					if (obj.isLongTimecode())
					{
						if (index + 4 > len1)
						{
							index = rindex;
							break;
						}
						wmsTimer = BufferUtils.byteArrayToLong(mem1, index, 4, false);
						index += 4;
					}

					// Shorter headers inherit src and type from the channel's container.
					wmsSrc = obj.getSrc();
					type = obj.getType();

					int chunkToRead = rcs;
					// Headers with a timer field start a new message, so bytes collected earlier
					// on this channel are dropped.
					if (headerSize >= 4)
					{
						obj.clearByteContainer();
					}

					// Bytes still missing for the current message; a negative value means the
					// stated length is below what was already collected, which is logged with a
					// hex dump of up to 128 bytes and disconnects the client.
					int readMax = (obj.getSize() - obj.getByteContainerLevel());

					if (readMax < 0)
					{
						String cv = client.getFlashVer();
						if (cv == null)
							cv = FileChunk.getChars(-43 - 3, "");

						String data = "";
						if (rindex >= 0)
						{
							int dumpLen = 128;
							if (dumpLen > len1-rindex)
								dumpLen = len1-rindex;
							if (dumpLen > 0)
								data = BufferUtils.encodeHexString(mem1, rindex, dumpLen);
						}

						WMSLoggerFactory.getLogger(RequestProcessData.class).error(FileChunk.getChars(55 - 47, "") + client.getClientId() + "" + cv + FileChunk.getChars(12 + 20, "") + headerSize + "" + obj.getByteContainerLevel() + "" + data);
						
						if (errorFlag == false)
							errorFlag = true;
								
						disconnectClient(vhost, client);
						
						readMax = 0;
					}

					// Use rcs or full available size, whichever is smaller
					if (chunkToRead > readMax)
					{
						// Don't read past the end of the message
						chunkToRead = readMax;
					}
					// Example: rcs 128, readMax 300 and 50 bytes left gives chunkToRead 128 and
					// prevLength 78, the count the next call uses to complete this chunk.
					if ((index + chunkToRead) > len1)
					{
						// Not enough data: remember how much is missing and keep the rest as leftover
						prevLength = chunkToRead - (len1-index);
						index = rindex;
						break;
					}

					// With a 1-byte header the channel's last timer is reused; 4- and 8-byte
					// headers without an extended timer store theirs on obj.
					if (wmsTimer == -1)
					{
						wmsTimer = obj.getTimecode();
					}
					else
					{
						if (headerSize < 12 && !obj.isLongTimecode())
							obj.setTimecode(wmsTimer);
					}
					
					// The absolute timecode changes only on a message's first chunk: an extended
					// timer sets it, a 12-byte header sets it with the rollover check, and shorter
					// headers add the timer as a delta.
					if (obj.isByteContainerEmpty())
					{
						long preAbsTimer = obj.getAbsTimecode();

						String dbg = "";
						if (obj.isLongTimecode())
						{
							obj.setAbsTimecodeLong(wmsTimer);
							dbg = FileChunk.getChars(-35 - -9, "");
						}
						else if (headerSize == 12)
						{
							long at = obj.getAbsTimecode();
							long at0 = at&0xFF000000;
							long at1 = at&0x00FFFFFF;
							// Example: absolute 0x01000010 and timer 0xFFFFF0 is taken as a late
							// value from before the wrap, so the result is 0x00000000 + 0xFFFFF0.
							if (at0 > 0 && at1 <= TIMEROLLOVERSLOP && wmsTimer >= (0x00FFFFFF-(TIMEROLLOVERSLOP-1)))
							{
								long at2 = at0-0x01000000 + wmsTimer;

								obj.setAbsTimecodeLong(at2);
								dbg = Base64.insert("", 35 + 114);
								
								WMSLoggerFactory.getLogger(RequestProcessData.class).warn(Base64.insert("", 582 / 140)+at0+FileChunk.getChars(10 - -11, "")+at1+FileChunk.getChars(81 - 5, "")+wmsTimer+FileChunk.getChars(20 - 9, "")+at2);

							}
							else
							{
								obj.setAbsTimecodeShort(wmsTimer);
								// A zero absolute timecode before this message also seeds the
								// channel's timer.
								if (preAbsTimer == 0)
									obj.setTimecode(wmsTimer);
								dbg = Base64.insert("", 894 / 135);
							}
						}
						else
						{
							obj.incAbsTimecode(wmsTimer);
							dbg = FileChunk.getChars(-64 - 12, "");
						}
					}

					List byteChunks = null;

					// Per-client counter bumped for every chunk and stored on obj to show how long
					// a partial message has waited.
					long cc = client.incAndGetLastReqChunkCounter();
					AMFObjChunk firstChunk = null;

					obj.addChunk(mem1, index, chunkToRead);
					obj.incByteContainerLevel(chunkToRead);
					obj.setChunkCounter(cc);
					boolean full = obj.isByteContainerFull();
					if (full)
					{
						byteChunks = obj.getChunks();
						if(byteChunks.size()>0)
							firstChunk = (AMFObjChunk)byteChunks.get(0);
						obj.clearByteContainer();
						// Clearing the flag stops the next message's continuation chunks from
						// expecting extended timer bytes.
						obj.setLongTimecode(false);
					}
					
					// Every 100th chunk, sums the bytes buffered by partial messages on channels
					// above 63 that this chunk did not touch, and disconnects the client when that
					// exceeds a positive pending-read limit.
					if((cc%100)==0)
					{
						// check for blocked client
						long blockedLimit = 0;
						long occupiedSize = 0;
						long oldestCounter = 0;
						for (AMFObj tobj : (List<AMFObj>) reqAMFObjs)
						{
							if (tobj == null) continue;
							long level = tobj.getByteContainerLevel();
							if (level <= 0) continue;
							blockedLimit += level;
							if (tobj.getChunkCounter() == cc)
							{
								// current object is not counted as blocked
							}
							else if (tobj.getId() <= 63)
							{
								// ids up to 63 are not counted as blocked
							}
							else
							{
								long waiting = cc - tobj.getChunkCounter();
								if (waiting > oldestCounter)
									oldestCounter = waiting;
								occupiedSize += level;						
							}
						}
						
						long readLimit = client.getMaximumPendingReadBytes();
						if (readLimit>0 && occupiedSize > readLimit)
						{
							String cv = client.getFlashVer();
							if (cv == null)
								cv = Base64.insert("", 19 * 35);
							WMSLoggerFactory.getLogger(RequestProcessData.class).error(FileChunk.getChars(3 * 49, "") + client.getClientId() + "" + cv + Base64.insert("", 1031 / 159) + type + Base64.insert("", 11 * 27) + obj.getSize() + FileChunk.getChars(50 - -6, "") + occupiedSize+""+readLimit);
							disconnectClient(vhost, client);
						}
					}

					if (full)
					{
						// Full messages of type 8, 9, 18 or 15 that name a nonzero src are fed to
						// that src's stream as audio, video or data.
						if ((type == 8 || type == 9 || (type == 18 || type == 15))
								&& wmsSrc > 0)
						{
							// retrieve stream
							if (wmsSrc != lastmediaStreamSrc)
							{
								mediaStream = smap.getStream(client, wmsSrc);
							}
							if (mediaStream != null)
							{
								IClient sclient = mediaStream.getClient();
								// A stream owned by another client is not fed.
								if (sclient != null && sclient.getClientId() != client.getClientId())
								{
									mediaStream = null;
								}
							}
							if (mediaStream != null)
							{
								lastmediaStreamSrc = wmsSrc;

								int sl = obj.getSize();
								if (type == 8)
								{
									mediaStream.setAudioSize(sl);
									mediaStream.setAudioTC(obj.getAbsTimecode());
									mediaStream.setHeaderSize(headerSize);

									mediaStream.startAudioPacket();
									for(Iterator<AMFObjChunk> it=byteChunks.iterator(); it.hasNext();)
									{
										AMFObjChunk abc = it.next();
										mediaStream.addAudioData(abc.buffer, abc.offset, abc.len);
									}
								}
								else if (type == 9)
								{
									mediaStream.setVideoSize(sl);
									mediaStream.setVideoTC(obj.getAbsTimecode());
									mediaStream.setHeaderSize(headerSize);

									mediaStream.startVideoPacket();
									for(Iterator<AMFObjChunk> it=byteChunks.iterator(); it.hasNext();)
									{
										AMFObjChunk abc = it.next();
										mediaStream.addVideoData(abc.buffer, abc.offset, abc.len);
									}
								}
								else if (type == 18 || type == 15)
								{
									mediaStream.setDataType(type);
									mediaStream.setDataSize(sl);
									mediaStream.setDataTC(obj.getAbsTimecode());
									mediaStream.setHeaderSize(headerSize);

									mediaStream.startDataPacket();
									for(Iterator<AMFObjChunk> it=byteChunks.iterator(); it.hasNext();)
									{
										AMFObjChunk abc = it.next();
										mediaStream.addDataData(abc.buffer, abc.offset, abc.len);
									}
								}

								// Estimated wire bytes: payload, header and one byte per extra
								// chunk, so 300 bytes with a 12-byte header and rcs 128 count 314.
								int byteCount = sl + headerSize + (sl / rcs);

								client.incrementMediaInBytes(byteCount);
								mediaStream.incrementMediaInBytes(byteCount);
							}
							else
							{
								lastmediaStreamSrc = -1;
							}
						}
						// Types 18 and 15 reach here as well, so besides any stream they also
						// become request functions below.
						if (type != 8 && type != 9)
						{
							// Type 1 carries a new chunk size in its first 4 bytes; non-positive
							// values are ignored, and the local rcs also governs the rest of this
							// block.
							if (type == 1)
							{
								if (firstChunk!=null)
								{
									int newChunkSize = BufferUtils.byteArrayToInt(firstChunk.buffer, firstChunk.offset);
									if (newChunkSize > 0)
										rcs = newChunkSize;
								}
								client.setReceiveChunkSize(rcs);
							}
							else if (type == 3)
							{
								int bytesRead = 0;
								if (firstChunk!=null)
									bytesRead = BufferUtils.byteArrayToInt(firstChunk.buffer, firstChunk.offset);
							}
							else if (type == 4)
							{
								// Type 4 starts with a 2-byte subtype followed by 4-byte fields
								// read from the first chunk.
								int pingType = 0;
								if (firstChunk!=null)
									pingType = BufferUtils.byteArrayToInt(firstChunk.buffer, firstChunk.offset, 2);
								if (pingType == 3)
								{
									int pingSize = 0;
									int pingPrevSrc = 0;

									if (firstChunk!=null)
									{
										pingPrevSrc = BufferUtils.byteArrayToInt(firstChunk.buffer, firstChunk.offset + 2, 4);
										pingSize = BufferUtils.byteArrayToInt(firstChunk.buffer, firstChunk.offset + 6, 4);
									}

									// A src of 0 sets the client's buffer time; otherwise a type
									// 20 reply carrying the same value is queued on the incoming
									// channel.
									if (pingPrevSrc == 0)
									{
										client.setBufferTime(pingSize);
									}
									else
									{
										// have to send ping back..
										AMFDataList rpmap = new AMFDataList();
										rpmap.add(new AMFDataItem(FileChunk.getChars(1613 / 243, "")));
										rpmap.add(new AMFDataItem(0.0));
										rpmap.add(new AMFDataItem());
										rpmap.add(new AMFDataItem((double) pingSize));
										byte[] pingAckBytes = rpmap.serialize();

										RequestFunction reqFn = new RequestFunction();
										reqFn.setSize(pingAckBytes.length);
										reqFn.setSrc(pingPrevSrc);
										reqFn.setType(20);
										reqFn.setTimecode(obj.getAbsTimecode());
										reqFn.setWmsNumber(size);
										reqFn.addData(pingAckBytes, 0, pingAckBytes.length);
										rfl.add(reqFn);
									}
								}
								else if (pingType == 6)
								{
									int ping = 0;
									if (firstChunk!=null)
										ping = BufferUtils.byteArrayToInt(firstChunk.buffer, firstChunk.offset + 2, 4);

									byte[] pingBytes = new byte[0];

									ResponseFunction nfo = new ResponseFunction(client);
									nfo.addBytes(pingBytes);
									com.lanteza.wms.response.ResponseFunctions pl = client.getRespFunctions();
									pl.add(nfo);
								}
								else if (pingType == 7)
								{
									int ts = 0;
									if (firstChunk!=null)
										ts = BufferUtils.byteArrayToInt(firstChunk.buffer, firstChunk.offset + 2, 4);

									// Subtype 7 passes its 4-byte value to the client as a ping
									// result.
									client.handlePingResult(ts,true);
								}
							}
							else if (type == 20 || type == 17
									|| (type == 18 || (type == 15 || type == 19) || type == 16))
							{
								Integer wmsNumberKey = new Integer(size);
								RequestFunction reqFn = (RequestFunction) prevFnMap.get(wmsNumberKey);

								// A message of non-positive length is logged with its first chunk
								// in hex and the client is disconnected; the function built below
								// is then not added to rfl.
								if (obj.getSize() <= 0)
								{
									String cv = client.getFlashVer();
									if (cv == null)
										cv = Base64.insert("", -62 - 41);

									String data = "";
									if (rindex >= 0 && firstChunk!=null)
									{
										data = BufferUtils.encodeHexString(firstChunk.buffer, firstChunk.offset, firstChunk.len);
									}

									WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.insert("", 35 - 59) + client.getClientId() + "" + cv + FileChunk.getChars(60 + 106, "") + type + Base64.insert("", 49 * 21) + obj.getSize() + "" + data);
	
									if (errorFlag == false)
										errorFlag = true;
	
									disconnectClient(vhost, client);
								}

								// a new function is always created, replacing any partial one
								boolean newFn = (reqFn == null);
								if (!newFn)
								{
									newFn = true;
								}
								if (newFn)
								{
									reqFn = new RequestFunction();
									reqFn.setSize(obj.getSize());
									reqFn.setSrc(obj.getSrc());
									reqFn.setType(type);
									reqFn.setTimecode(obj.getAbsTimecode());
									reqFn.setWmsNumber(size);
									reqFn.setHeaderSize(headerSize);

									prevFnMap.put(wmsNumberKey, reqFn);
									if (obj.getSize() > 0)
									{
										rfl.add(reqFn);
									}
								}
								if (reqFn != null)
								{
									// Copies every collected payload piece into the function in
									// arrival order.
									for(Iterator<AMFObjChunk> it=byteChunks.iterator(); it.hasNext();)
									{
										AMFObjChunk abc = it.next();
										reqFn.addData(abc.buffer, abc.offset, abc.len);
									}
									
									if (full)
									{
										prevFnMap.remove(wmsNumberKey);
									}
								}
								else
								{
									WMSLoggerFactory.getLogger(RequestProcessData.class).error(FileChunk.getChars(33 + 85, ""));
									if (errorFlag == false)
										errorFlag = true;
								}
							}
						}
					}
					// Moves past this chunk's payload to the next header.
					index += chunkToRead;
				} while (index < len1);

				if (index < len1)
				{
					// Stores from the incomplete chunk's first header byte to the segment end,
					// together with the missing payload count, for the next call.
					client.setLeftOverData(mem1, index, len1 - index, prevLength);
				}
			}

			// Functions still marked partial move to the client and leave rfl, so the caller only
			// gets complete ones; they come back in the next call.
			for (Iterator<RequestFunction> it = rfl.iterator(); it.hasNext();)
			{
				RequestFunction nfo = it.next();
				if (nfo.isPartial())
				{
					client.addPartialFunction(new Integer(nfo.getWmsNumber()), nfo);
					it.remove();
				}
			}
		}
		catch (Exception e)
		{
			// Exceptions are logged and not rethrown, and the finally block still releases the
			// buffer.
			WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.insert("", 74 + 51) + e.toString());
			e.printStackTrace();
		}
		finally
		{
			buf.release();
		}
	}

	/**
	 * One segment to parse: myData is the array, index the first position and myDataLen the end
	 * position within that array, not a count from index.
	 */
	public static class ContentChunk
	{
		public byte[] myData = null;
		public int myDataLen = 0;
		public int index = 0;
	}
}
