/*
 * Buffers the output of several response streams separately, then writes them out one message at a
 * time from each stream in turn, so that no single stream's messages all go out ahead of the
 * others. The control callbacks drive it in order. startResponseStreams turns interleaving on only
 * when there is more than one stream, and it sizes the stream table. startStreamPlay then adds one
 * StreamInfo with its own growable buffer per stream, and writes made meanwhile go into the buffer
 * added last. Finally stopResponseStreams calls writeInterleaved to copy everything to the parent
 * stream and switches interleaving off. With one stream or none, every write passes straight to
 * the parent class.
 */
package com.lanteza.util;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.response.IMediaStreamOutputControl;
import com.lanteza.wms.response.ResponseStreams;
import com.lanteza.wms.stream.IMediaStream;

import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;

public class FasterByteArrayOutputStreamInterleave extends FasterByteArrayOutputStream implements IMediaStreamOutputControl{

	private boolean interleaving=false;
	/**
	 * Target of all writes while interleaving; each addStreamInfo call replaces it, so it holds
	 * the buffer of the stream added last.
	 */
	private ByteBuffer buffer=null;
	StreamInfo[] streamInfos;
	int streamCount=0;

	/**
	 * While interleaving, splits len bytes at chunkSize boundaries measured from offset, writes
	 * byte c before each piece that starts on a boundary past zero, and returns the bytes written
	 * including those markers. Example: offset 100, len 200, chunkSize 128 gives 28 bytes, c, 128
	 * bytes, c, 44 bytes, returning 202.
	 */
	public int write(byte[] b, int off, int len, int offset, byte c, int chunkSize)
	{
		if(interleaving)
		{
			int rc=0;
			int pos=0;
			int left=len;
			do {
				int prechunkbytes=chunkSize-(offset%chunkSize);

				// A piece starts exactly on a boundary when the remainder is zero; offset 0 is the
				// very first chunk, which gets no marker.
				if(prechunkbytes == chunkSize && offset > 0)
				{
					write(new byte[] {c}, 0, 1);
					rc++;
				}
				
				int chunksize=left>prechunkbytes?prechunkbytes:left;
				// Goes through the overridden three-argument write, so these bytes land in the
				// current ByteBuffer rather than in the parent's storage.
				write(b, off+pos, chunksize);
				pos+=chunksize;
				offset+=chunksize;
				left-=chunksize;
				rc+=chunksize;
			} while(left != 0);
			
			return rc;
		}
		else
			return super.write(b, off, len, offset, c, chunkSize);
	}

	
	@Override
	public void write(byte[] b,int off,int len)
	{
		if(!interleaving)
			super.write(b, off, len);
		else
			buffer.put(b, off, len);
	}

	@Override
	public void write(int b)
	{
		write(new byte[]{(byte)b}, 0, 1);
	}

	@Override
	public void write(byte[] b)
	{
		write(b, 0, b.length);
	}

	public void startResponseStreams(IClient client, ResponseStreams responseStreams)
	{
		// A single response stream has nothing to interleave with, so it keeps the direct path.
		interleaving=(responseStreams.size() > 1);
		if(interleaving)
		{
			int l=responseStreams.size();
			streamInfos=new StreamInfo[l];
			streamCount=0;
			
			WMSLoggerFactory.getLogger(FasterByteArrayOutputStreamInterleave.class).debug(Base64.insert("", 19 + 15)+l);
		}
	}

	public void stopResponseStreams(IClient client, ResponseStreams responseStreams)
	{
		if(interleaving)
			writeInterleaved();
		interleaving=false;
	}

	public void startStreamPlay(IMediaStream stream)
	{
		if(interleaving) {
			addStreamInfo(stream);
		}
	}


	public void stopStreamPlay(IMediaStream stream)
	{
		if(interleaving)
			removeStreamInfo(stream);
	}
	
	/**
	 * Each slot of streamInfos must be filled by startStreamPlay before this runs, because every
	 * entry up to the array length is read.
	 */
	private final void writeInterleaved()
	{
		int streamcnt=streamInfos.length;
		
		for(int i=0;i<streamcnt;i++)
		{
			StreamInfo streamInfo=streamInfos[i];
			// flip switches each buffer from writing to reading, so limit marks the end of the
			// written bytes; the backing array is then read directly.
			streamInfo.buffer.flip();
			
			streamInfo.readPos=0;
			streamInfo.limit=streamInfo.buffer.limit();
			streamInfo.data=streamInfo.buffer.array();
		}

		byte[] b;
		int startPos;
		AMFObj amfObj;
		
		// Each pass copies one whole message, with all its continuation chunks, from every stream
		// that still has bytes, and the loop stops once a pass leaves no stream with bytes
		// remaining.
		do
		{
			int count=0;
			for(int i=0;i<streamcnt;i++)
			{
				StreamInfo streamInfo=streamInfos[i];
					
				b=streamInfo.data;
				startPos=streamInfo.readPos;
				
				if(startPos == streamInfo.limit)
					continue;
	
				int hsize=0;	// header size
				int bpos=startPos;
				int v;
				
				int hcode=(b[bpos] & 0xff);
				// The top two bits of the first header byte select the header length of 12, 8, 4
				// or 1 bytes, counting this byte itself.
				switch(hcode & 0xC0)
				{
				    case 0x00: hsize=12; break;
				    case 0x40: hsize=8; break;
				    case 0x80: hsize=4; break;
				    case 0xC0: hsize=1; break;
				}
	
				// The low six bits hold the chunk stream id; 0 and 1 mean the id is 64 plus the
				// value in the next one or two bytes, and csize becomes the full basic header
				// length, which is used again for each continuation chunk.
				v=b[bpos] & 0x3f;
				bpos++;
				
				int csize=1;
				
				// extended chunk stream id stored in the following 1 or 2 bytes
				if(v<=1)
				{
					int idSize=v+1;
					csize += idSize;
					v=64+BufferUtils.byteArrayToInt(b, bpos, idSize, true); 
					bpos+=idSize;
				}	
				
				// The per-stream map keeps the last size, timecode and type seen for each chunk
				// stream id, so shorter headers that omit the size can reuse it.
				amfObj=(AMFObj) streamInfo.amfObjects.get(new Integer(v));
				if(amfObj == null)
				{
					amfObj=new AMFObj(v);
					streamInfo.amfObjects.put(new Integer(v), amfObj);
				}				
				
				int dsize=amfObj.getSize();

				int timecode=-1;
				
				if(hsize >= 4)
				{
					timecode=BufferUtils.byteArrayToInt(b, bpos, 3, false);
					// 0xFFFFFF in the three-byte field means a four-byte timestamp follows the
					// header instead.
					if(timecode != 0xFFFFFF)
						amfObj.setTimecode(timecode);
					bpos+=3;
				}
	
				if(hsize >= 8)
				{
					dsize=BufferUtils.byteArrayToInt(b, bpos, 3, false);
					bpos+=3;
					amfObj.setSize(dsize);
					amfObj.setType(0xFF&b[bpos]);
					bpos+=1;
				}
				
				if(hsize == 12)
				{
					amfObj.setSrc(BufferUtils.byteArrayToInt(b, bpos, 4, true));
					bpos+=4;
				}
	
				int exTimestampSize=0;
				if(timecode == 0xFFFFFF)
				{
					amfObj.setTimecode(BufferUtils.byteArrayToInt(b, bpos, 4, false));
					bpos+=4;
					hsize+=4;
					exTimestampSize+=4;
				}
				
				// Counts the continuation chunks after the first: dsize 300 with chunkSize 128
				// gives 2 (128+128+44), an exact multiple such as 256 gives 1, and 0 gives 0.
				int chunks=dsize / streamInfo.chunkSize;
				
				if(dsize>0 && (dsize % streamInfo.chunkSize) == 0)
					chunks--;
	
				// calculate # of bytes to write to output stream
				int bytesToWrite=hsize + (csize-1)+(chunks*csize)+(chunks*exTimestampSize)+dsize;
	
				// hsize already includes the first header byte, so csize-1 adds any extended id
				// bytes, and each continuation chunk adds csize header bytes plus a repeated
				// extended timestamp if present. Example: hsize 12, csize 1, dsize 300, chunkSize
				// 128 writes 12+0+2+0+300 = 314 bytes. Calling the parent's write bypasses the
				// interleaving override.
				FasterByteArrayOutputStreamInterleave.super.write(b, streamInfo.readPos, bytesToWrite);
															
				streamInfo.readPos+=bytesToWrite;
				// Only streams with bytes still left keep the outer loop going.
				if(streamInfo.readPos < streamInfo.limit)
					count++;
				
			}
			
			if(count == 0)
				break;
			
		} while(true);
		
	}
	
	private final void removeStreamInfo(IMediaStream stream)
	{
	}

	private final void addStreamInfo(IMediaStream stream)
	{
		Client client=(Client) stream.getClient();
		
		AMFObj respAMFAudioObj=client.getRespAMFAudioObj(stream);
		AMFObj respAMFVideoObj=client.getRespAMFVideoObj(stream);
		AMFObj respAMFDataObj=client.getRespAMFDataObj(stream);

		// Each stream gets a fresh 64 KB buffer that grows on demand, and this buffer becomes the
		// target of later writes.
		buffer=ByteBuffer.allocate(64*1024, false);
		buffer.setAutoExpand(true);

		StreamInfo si=new StreamInfo(buffer, respAMFAudioObj, respAMFVideoObj, respAMFDataObj, client);
		streamInfos[streamCount++]=si;
	}

	/**
	 * Per-stream read state for writeInterleaved: its buffer, the chunk stream table keyed by
	 * Integer id, and the chunk size that splits message bodies.
	 */
	class StreamInfo {
		ByteBuffer buffer=null;
		AMFObj audioObj;
		AMFObj videoObj;
		AMFObj dataObj;
		Map amfObjects=new HashMap();

		byte[] data;
		int readPos;
		int limit;
		
		int chunkSize=128;

		public StreamInfo(ByteBuffer buffer, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, Client client)
		{
			this.buffer=buffer;
			
			// Copies the client's audio, video and data objects rather than sharing them, so
			// header parsing here updates only the copies; the copies seed the map, so the first
			// short headers for these ids already have a size.
			this.audioObj=new AMFObj(audioObj.getId());
			this.audioObj.setSize(audioObj.getSize());
			this.audioObj.setTimecode(audioObj.getTimecode());
			amfObjects.put(new Integer(audioObj.getId()), this.audioObj);

			this.videoObj=new AMFObj(videoObj.getId());
			this.videoObj.setSize(videoObj.getSize());
			this.videoObj.setTimecode(videoObj.getTimecode());
			amfObjects.put(new Integer(videoObj.getId()), this.videoObj);

			this.dataObj=new AMFObj(dataObj.getId());
			this.dataObj.setSize(dataObj.getSize());
			this.dataObj.setTimecode(dataObj.getTimecode());
			amfObjects.put(new Integer(dataObj.getId()), this.dataObj);
			
			// Replaces the default of 128 with the client's send chunk size, which is the divisor
			// used when counting continuation chunks.
			chunkSize=client.getSendChunkSize();
		}
	}

}
