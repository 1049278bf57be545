/*
 * Holds one outgoing message and writes it to a stream in chunks, each chunk behind a binary
 * header. The payload is taken from a raw byte buffer written as is, else from preset message
 * bytes, else from an AMF list body serialized for the peer's object encoding. With an AMFObj
 * attached, header values are tracked on it per chunk stream. Without one, a full twelve-byte
 * header is always written and the matching response AMFObj of the client or connection is
 * updated. The payload is then split into pieces of at most chunkSize bytes, each piece after the
 * first led by a short continuation header.
 */
package com.lanteza.wms.response;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.nio.ByteBuffer;

public class ResponseFunction
{
	/**
	 * AMF items built by the create methods; messageBytes, when set, takes precedence over it in
	 * write.
	 */
	private AMFDataList body = null;
	private byte[] messageBytes = null;
	/**
	 * When set, these bytes are written raw, with no header and no chunking.
	 */
	private ByteBuffer byteBuffer = null;
	private long timecode = 0;
	private int src = 0;
	/**
	 * The default 0x14 (20) is one of the two types write converts when the peer's object encoding
	 * is above 0.
	 */
	private int type = 0x14;
	/**
	 * Chunk stream number used when no AMFObj is attached; the constructors that take an AMFObj
	 * copy its id here.
	 */
	private int retAMFNumber = 3;

	/**
	 * When true, ResponseFunctions.output stops draining its queue after this function, leaving
	 * later ones for the next call.
	 */
	public boolean doBreak = false;

	/**
	 * Per-chunk-stream header state; its presence selects the chunk stream based header in write.
	 */
	private AMFObj amfObj = null;
	private IClient client = null;
	private INetConnection netConnection = null;
	private boolean forceAMF0 = false;

	public ResponseFunction(IClient client)
	{
		this.client = client;
	}

	public ResponseFunction(INetConnection netConnection)
	{
		this.netConnection = netConnection;
	}

	public ResponseFunction(INetConnection netConnection, AMFObj amfObj)
	{
		this.doBreak = false;
		this.amfObj = amfObj;
		this.retAMFNumber = amfObj.getId();
		this.netConnection = netConnection;
	}

	public ResponseFunction(IClient client, AMFObj amfObj)
	{
		this.doBreak = false;
		this.amfObj = amfObj;
		this.retAMFNumber = amfObj.getId();
		this.client = client;
	}

	/**
	 * The stream's client is preferred over its net connection; with neither, only the AMFObj can
	 * supply the object encoding.
	 */
	public ResponseFunction(IMediaStream stream, AMFObj amfObj)
	{
		this.doBreak = false;
		this.amfObj = amfObj;
		this.retAMFNumber = amfObj.getId();
		if (stream.getClient() != null)
		{
			this.client = stream.getClient();
		}
		else if (stream.getNetConnection() != null)
		{
			this.netConnection = stream.getNetConnection();
		}
		
	}	
	
	public void setSrc(int src)
	{
		this.src = src;
	}

	/**
	 * Layout is name, transaction id, then an empty item; names matched by requiresAMF0 force
	 * AMF0, so write leaves their type and encoding unchanged.
	 */
	public void createDefaultMessage(String function, double id)
	{
		this.body = new AMFDataList();
		this.body.add(new AMFDataItem(function));
		this.body.add(new AMFDataItem(id));
		this.body.add(new AMFDataItem());
		if (requiresAMF0(function))
			setForceAMF0(true);
	}

	public void createConnectMessage(String type, double id)
	{
		this.body = new AMFDataList();
		this.body.add(new AMFDataItem(type));
		this.body.add(new AMFDataItem(id));
		if (requiresAMF0(type))
			setForceAMF0(true);
	}

	public void createSeekMessage(String seekType)
	{
		this.body = new AMFDataList();
		this.body.add(new AMFDataItem(seekType));
		if (requiresAMF0(seekType))
			setForceAMF0(true);
	}

	public void createPlayStatusMessage(String playStatus)
	{
		this.body = new AMFDataList();
		this.body.add(new AMFDataItem(playStatus));
		if (requiresAMF0(playStatus))
			setForceAMF0(true);
	}

	public void setMessageBytes(byte[] messageBytes)
	{
		this.messageBytes = messageBytes;
	}

	public void createBroadcastMessage(ByteBuffer byteBuffer)
	{
		// Takes the buffer's whole backing array, regardless of its position or limit.
		this.messageBytes = byteBuffer.array();
	}

	public void createSOMessage(byte[] bytes, int eventType)
	{
		this.messageBytes = bytes;
		this.src = 0;
		// Event type 0 selects type 19 and any other value selects 16; both go out on chunk stream
		// 4 with source id and timecode 0.
		this.type = eventType == 0 ? 19 : 16;
		this.timecode = 0;
		this.retAMFNumber = 4;
	}

	public void createEnhancedSeekMessage(byte[] bytes, int src, int timecode)
	{
		this.messageBytes = bytes;
		this.src = src;
		this.type = 9;
		this.timecode = timecode;
		this.retAMFNumber = 3;
	}

	public void addBody(AMFData data)
	{
		// Requires a body created by a create method first; otherwise body is null and this throws
		// a NullPointerException.
		this.body.add(data);
	}

	public void setBody(int index, AMFData data)
	{
		this.body.set(index, data);
	}

	public void addBytes(byte[] buf)
	{
		byteBuffer = ByteBuffer.wrap(buf);
	}

	public void setRetAMFNumber(int amfNum)
	{
		this.retAMFNumber = amfNum;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getType()
	{
		return type;
	}
	
	public int write(OutputStream stream, int chunkSize)
	{
		return write(stream, false, chunkSize);
	}

	public boolean isForceAMF0()
	{
		return forceAMF0;
	}

	public void setForceAMF0(boolean forceAMF0)
	{
		this.forceAMF0 = forceAMF0;
	}

	private final boolean requiresAMF0(String function)
	{
		return function.equals(Base64.insert("", 45 - 59))
			|| function.equals(Base64.insert("", 877 / 202))
			|| function.equals(FileChunk.getChars(51 - 5, ""));
	}
	
	public int write(OutputStream stream, boolean forceWriteTimecode, int chunkSize)
	{	
		int bytecount = 0;
		
		try
		{
			// A raw buffer takes priority over everything else and returns at once.
			if (byteBuffer != null)
			{
				byte[] data = byteBuffer.array();
				stream.write(data);
				bytecount += data.length;
				return bytecount;
			}

			// With no payload at all, nothing is written and 0 is returned.
			if (body == null && messageBytes == null)
				return 0;
			
			AMFDataList body2 = body;
			long timecode2 = timecode;
			int chunkNum = amfObj != null ? amfObj.getId() : retAMFNumber;
			int srcId = src;
			int size = 0;

			int type2 = getType();

			byte[] bytes = null;

			// Preset bytes are used as is and never re-encoded.
			if (messageBytes != null)
			{
				bytes = messageBytes;
				size = bytes.length;
			}
			else if (body2 != null)
			{
				byte[] handler = null;
				int targetObjectEncoding = 0;
				
				// The encoding comes from the client, else the net connection, else the AMFObj;
				// forcing AMF0 keeps it at 0, which leaves the type and context unchanged.
				if (!isForceAMF0())
				{
					if (client != null)
						targetObjectEncoding = client.getObjectEncoding();
					else if (netConnection != null)
						targetObjectEncoding = netConnection.getObjectEncoding();
					else if (amfObj != null)
						targetObjectEncoding = amfObj.getObjectEncoding();
					else
						targetObjectEncoding = 0;
				}
				
				AMFDataContextSerialize context = AMFData.createContextSerialize(0);
				if(targetObjectEncoding>0)
				{
					// AMF0 command and shared object messages are sent as their AMF3 forms
					if (type2 == 20)
					{
						type2 = 17;
						handler = new byte[1];
						handler[0] = 0;
						context.setTargetEncoding(targetObjectEncoding);
					}
					else if (type2 == 19)
					{
						type2 = 16;
						handler = new byte[1];
						handler[0] = 0;
						context.setTargetEncoding(targetObjectEncoding);
					}
				}
				
				
				bytes = body2.serialize(context, handler);
		        size = bytes.length;				
			}
			
			// Byte 0 is the basic header, 1-3 the timecode (big-endian), 4-6 the size, 7 the type
			// and 8-11 the source id (little-endian).
			byte[] buf = new byte[12];
			
			int lconvTC = 0;
			
			if (amfObj != null)		// chunk stream based header
			{
				boolean debugHeaderSize = AMFObj.AMFDEBUGHEADERSIZE;

				// A new AMFObj or forceWriteTimecode makes this a first message; setNew(false)
				// makes later writes on this AMFObj not first.
				boolean firstTime = amfObj.isNew() | forceWriteTimecode;
				amfObj.setNew(false);

				int headerSize = 1;
				
				buf[0] = (byte) (0xFF & chunkNum);

				// The source id is written on a first message or when it differs from the last id
				// sent on this chunk stream.
				if (firstTime || amfObj.getSrc() != srcId)
				{
					buf[8] = (byte) (0xFF & srcId);
					buf[9] = (byte) (0xFF & srcId >> 8);
					buf[10] = (byte) (0xFF & srcId >> 16);
					buf[11] = (byte) (0xFF & srcId >> 24);
					amfObj.setSrc(srcId);
					firstTime = true;
					headerSize += 4;
				}

				if (!firstTime && amfObj.getSize() == size && amfObj.getType() == type2)
				{
					// size and type are written even when unchanged
				}

				// headerSize ends at 12 (1 + 4 + 4 + 3) when the source id was written, otherwise
				// 8 (1 + 4 + 3), since the timecode is always added too.
				buf[4] = (byte) (0xFF & size >> 16);
				buf[5] = (byte) (0xFF & size >> 8);
				buf[6] = (byte) (0xFF & size);
				buf[7] = (byte) (type2 & 0xFF);
				amfObj.setSize(size);
				amfObj.setType(type2);
				headerSize += 4;

				// the timecode is always written along with the size and type
				firstTime = true;

				if (firstTime || amfObj.getTimecode() != timecode2)
				{
					// Timecodes of 0xFFFFFF or more put FF FF FF in the header and follow it with
					// four full bytes; 0x1000000 gives FF FF FF then 01 00 00 00.
					if ( timecode2 >= 0xFFFFFF )
					{
						buf[1] = (byte)0xFF;
						buf[2] = (byte)0xFF;
						buf[3] = (byte)0xFF;
						lconvTC = 1;
					}
					else
					{
						buf[1] = (byte)(0xFFL & timecode2 >> 16);
						buf[2] = (byte)(0xFFL & timecode2 >> 8);
						buf[3] = (byte)(0xFFL & timecode2);
					}					
					amfObj.setTimecode(timecode2);
					headerSize += 3;
					firstTime = true;
				}
				
				if(debugHeaderSize)
				{
					String outputStr = FileChunk.getChars(700 / 114, "") + headerSize;
					if(headerSize<=4)
						WMSLoggerFactory.getLogger(null).error(outputStr);
					else 
						WMSLoggerFactory.getLogger(null).info(outputStr);
				}
				// Ids of 64 and up use a two-byte basic header holding id - 64, or three bytes
				// (low byte, then high byte) for offsets over 255, with low bits 0 or 1 marking
				// which; the top bits are 0 for a 12-byte header and 64 for 8 bytes. chunkNum 70
				// with 12 bytes writes 00 06.
				if (chunkNum >= 64)
				{
					int off = chunkNum - 64;
					int len = off > 255 ? 3 : 2;
					byte[] chunk2Buf = new byte[len];
					switch (headerSize)
					{
						case 12:
							chunk2Buf[0] = (byte) (0 + len - 2);
							break;
						case 8:
							chunk2Buf[0] = (byte) (64 + len - 2);
							break;
						case 4:
							chunk2Buf[0] = (byte) (128 + len - 2);
							break;
						case 1:
							chunk2Buf[0] = (byte) (192 + len - 2);
							break;
					}
					chunk2Buf[1] = (byte) (0xFF & off);

					if (len == 3)
						chunk2Buf[2] = (byte) (0xFF & off >> 8);

					stream.write(chunk2Buf, 0, len);
					bytecount += len;

					// buf[0] is replaced by chunk2Buf, so only the remaining header bytes follow.
					stream.write(buf, 1, headerSize - 1);
					bytecount += headerSize - 1;
				}
				else
				{
					// For small ids the format bits go into buf[0] itself: a 12-byte header keeps
					// 0, an 8-byte header sets 64.
					switch (headerSize)
					{
						case 1:
							buf[0] |= 192;
							break;
						case 4:
							buf[0] |= 128;
							break;
						case 8:
							buf[0] |= 64;
					}
					stream.write(buf, 0, headerSize);
					bytecount += headerSize;
				}

				if (lconvTC != 0)
				{
					buf[0] = (byte)(0xFFL & timecode >> 24);
					buf[1] = (byte)(0xFFL & timecode >> 16);
					buf[2] = (byte)(0xFFL & timecode >> 8);
					buf[3] = (byte)(0xFFL & timecode);
					stream.write(buf, 0, 4);
					bytecount += 4;
				}
			}
			else					// legacy header
			{
				// A complete header is always sent here, so the response AMFObj for this chunk
				// number gets the values just written.
				AMFObj amfObj2 = null;
				if(client!=null)
					amfObj2 = client.getResponseAMFObj(chunkNum);
				else if(netConnection!=null)
					amfObj2 = netConnection.getResponseAMFObj(chunkNum);

				if(amfObj2!=null)	// keep the response chunk state in step with this header
				{
					amfObj2.setSrc(srcId);
					amfObj2.setSize(size);
					amfObj2.setType(type2);
					amfObj2.setTimecode(timecode2);
				}

				if ( timecode2 >= 0xFFFFFF )
				{
		        	buf[1] = (byte)0xFF;
		        	buf[2] = (byte)0xFF;
		        	buf[3] = (byte)0xFF;
		        	lconvTC = 1;
				}
				else
				{
					buf[1] = (byte)(0xFFL & timecode2 >> 16);
					buf[2] = (byte)(0xFFL & timecode2 >> 8);
					buf[3] = (byte)(0xFFL & timecode2);
				}					

				buf[4] = (byte) (0xFF & size >> 16);
				buf[5] = (byte) (0xFF & size >> 8 );
				buf[6] = (byte) (0xFF & size);
				buf[7] = (byte) (type2 & 0xff);
				
				buf[8] = (byte) (0xFF & srcId);
				buf[9] = (byte) (0xFF & srcId >> 8);
				buf[10] = (byte) (0xFF & srcId >> 16);
				buf[11] = (byte) (0xFF & srcId >> 24);

				if (chunkNum >= 64)
				{
					int off = chunkNum - 64;
					int len = off > 255 ? 3 : 2;			
					
					byte[] chunk2Buf = new byte[len];
					chunk2Buf[0] = (byte) (0 + len - 2);		
					chunk2Buf[1] = (byte) (0xFF & off);	

					if (len == 3)
						chunk2Buf[2] = (byte) (0xFF & off >> 8);

					stream.write(chunk2Buf, 0, len);
					bytecount += len;

					stream.write(buf, 1, buf.length - 1);
					bytecount += buf.length - 1;
				}
				else
				{
					buf[0] = (byte) (0xFF & chunkNum);
					stream.write(buf);
					bytecount += buf.length;
				}

				if (lconvTC != 0)
				{
					buf[0] = (byte)(0xFFL & timecode >> 24);
					buf[1] = (byte)(0xFFL & timecode >> 16);
					buf[2] = (byte)(0xFFL & timecode >> 8);
					buf[3] = (byte)(0xFFL & timecode);
					
					stream.write(buf, 0, 4);
					bytecount += 4;
				}

			}

			// Payload goes out in pieces of at most chunkSize bytes; 300 bytes with chunkSize 128
			// gives 128, 128 and 44, the last two after continuation headers. An empty payload
			// runs once and writes nothing after the header.
			int bytesLef = bytes.length;
			int srcPos = 0;
			int chunk = 0;
		
			do
			{
				if (srcPos > 0)
				{
					// Continuation headers use top bits 192 with no message header, and an
					// extended timecode in use is repeated after each one.
					if (chunkNum >= 64)
					{
						int off = chunkNum - 64;
						int len = off > 255 ? 3 : 2;
						byte[] chunkBuf = new byte[len];
						chunkBuf[0] = (byte) (192 + len - 2);
						chunkBuf[1] = (byte) (0xFF & off);

						if (len == 3)
							chunkBuf[2] = (byte) (0xFF & off >> 8);

						stream.write(chunkBuf, 0, len);
						bytecount += len;
					}
					else
					{
						byte[] chunkBuf = new byte[1];
						chunkBuf[0] = (byte) (0xC0 | 0xFF & chunkNum);
						stream.write(chunkBuf);
						bytecount += chunkBuf.length;
					}
					
					if (lconvTC != 0)
					{
						buf[0] = (byte)(0xFFL & timecode >> 24);
						buf[1] = (byte)(0xFFL & timecode >> 16);
						buf[2] = (byte)(0xFFL & timecode >> 8);
						buf[3] = (byte)(0xFFL & timecode);
						stream.write(buf, 0, 4);
						bytecount += 4;
					}
				}
				
				
				
				int bytesTo = chunkSize;
				
				if ( bytesTo > bytesLef - srcPos )
					bytesTo = bytesLef - srcPos;
				
				stream.write(bytes, srcPos, bytesTo);
				bytecount += bytesTo;
				
				srcPos += bytesTo;
				chunk++;
			}
			while (srcPos != bytesLef);

		}
		catch (Exception e)
		{
			// On failure the error is logged and printed, and the returned count covers only the
			// bytes written before it.
			WMSLoggerFactory.getLogger(ResponseFunction.class).error(FileChunk.getChars(3 - 62, "") + e.toString());
			e.printStackTrace();
		}

		return bytecount;
	}
}
