/*
 * Relays repeater items from a live HTTP-streaming packetizer to a client output stream, framed as
 * RTMP-style chunks. Each call to play(OutputStream, ...) polls the packetizer named by the stream
 * for items after lastSequence. It serializes each SanJoseRepeaterHolder and hands it to
 * packetOutput, which writes a chunk header, an optional extended timestamp and the payload split
 * into pieces of the client's send chunk size. storageObj carries per-chunk-stream header state
 * (source, size, type, timecode) between calls, so later messages can carry a shorter header and a
 * time delta. The first play call locks the repeater streams, and close releases them.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.liverepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerMediaCasterStreamLock;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolderSerialized;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class SanJoseStreamerLiveRepeaterPlayer extends NullLivePlayer
{
    private static final Class<SanJoseStreamerLiveRepeaterPlayer> LOGGER_CLASS = SanJoseStreamerLiveRepeaterPlayer.class;

	private IMediaStream stream = null;
	private String packetizerName = null;
	private String repeaterName = null;


	/**
	 * Sequence to request next from the packetizer; it is -1 after construction and again whenever
	 * the packetizer id changes.
	 */
	private long lastSequence = -1;


	/**
	 * Scratch bytes for building chunk headers, grown by checkWorkBuffer to the send chunk size
	 * and reused across calls; packetOutput places fields up to work[11], so it needs at least 12
	 * bytes.
	 */
	private byte[] workBuffer = null;
	private int sendChunkSize = 0;

	/**
	 * Id of the packetizer last polled; it starts at -1, so the first successful poll always
	 * counts as an id change.
	 */
	private int lastPacketizerId = -1;
	private boolean packetizerFound = true;
	private HTTPStreamerMediaCasterStreamLock streamLock = new HTTPStreamerMediaCasterStreamLock();
	private boolean hasPacketizer = false;
	private IApplicationInstance appInstance = null;

	/**
	 * Makes the stream lock happen on the first play call only.
	 */
	private boolean firstPlay = true;

	
	@Override
	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		super.init(stream, streams);

		this.stream = stream;
		
		this.packetizerName = this.stream.getLiveStreamPacketizer();
		this.repeaterName = this.stream.getLiveStreamRepeater();
		this.appInstance = streams.getAppInstance();
		// The first play locks the repeater streams only when the application holds a packetizer
		// under the repeater name.
		this.hasPacketizer = this.appInstance.containsLiveStreamPacketizer(this.repeaterName);
	}

	
	@Override
	public void close()
	{
		// Releases the lock taken on the first play before the base player closes.
		this.streamLock.unlockRepeaterStreams(this.appInstance); // unlock, release repeater/packetizer streams

		super.close();
	}

	/**
	 * Only grows the buffer: a smaller request keeps the existing larger array.
	 */
	protected void checkWorkBuffer(int size)
	{
		boolean allocate = false;
		if (this.workBuffer == null)
			allocate = true;
		else if (this.workBuffer.length < size)
			allocate = true;
		
		if(allocate)
			this.workBuffer = new byte[size];
	}

	
    public int play(IMediaStream stream, OutputStream os, AMFObj timeObj, AMFObj storageObj, AMFObj rtmpMessageObj, long[] timecode)
	{
		return 0;
	}
	
    /**
     * Polls once per call and returns the count reported by sendRepeaterHolders; it returns 0 when
     * no packetizer is found, and errors are logged rather than rethrown.
     */
    public int play(OutputStream os, AMFObj timeObj, AMFObj storageObj, AMFObj rtmpMessageObj, long[] timecode)
	{
		int sent = 0;
		if(firstPlay)
		{
			// On the first call only, the stream name is mapped to its media caster name, and the
			// repeater streams are locked under it together with the packetizer and repeater
			// names.
			if(this.hasPacketizer!=false)
			{
	            String streamName = stream.getName();
				String videoStreamName = MediaStreamMediaCasterUtils.mapMediaCasterName(this.appInstance, null, streamName);

				String LOCK_STRING = Base64.insert("", 55 * 41);
				this.streamLock.lockRepeaterStreams(videoStreamName, this.appInstance, this.packetizerName, this.repeaterName, LOCK_STRING);
			}
			
			firstPlay = false;
		}
		
		// The chunk size is read again on every call, so a client change applies to the next
		// message.
		this.sendChunkSize = ((Client)this.stream.getClient()).getSendChunkSize();
		checkWorkBuffer(this.sendChunkSize);
		
		try
		{
			String streamName = stream.getName();

	    	// The lookup passes false, so a missing packetizer gives an empty poll instead of
	    	// creating one.
	    	ILiveStreamPacketizer sanJosePacketizer = stream.getStreams().getLiveStreamPacketizer(streamName, this.packetizerName, false);
	    	if(sanJosePacketizer==null)
	    	{
	    		if(this.packetizerFound==true)
	    		{
	    			this.packetizerFound = false;
	    		}

	    		return sent;
	    	}
	    	if (sanJosePacketizer instanceof LiveStreamPacketizerSanJose)
	    	{
	    		this.packetizerFound = true;
	    		List<SanJoseRepeaterHolder> dataList = new ArrayList<SanJoseRepeaterHolder>();
	    		
	    		int packetizerId = sanJosePacketizer.getLiveStreamPacketizerId();
	    		// A new packetizer id restarts the sequence and queues a repeater message ahead of
	    		// the items: one string if a packetizer with id above 0 was seen before, another
	    		// on the first one.
	    		if(this.lastPacketizerId!=packetizerId)
	    		{
	    			// reset stream
	    			this.lastSequence = -1;
	    			dataList.add(SanJoseRepeaterHolder.createRepeaterMessage(this.lastPacketizerId>0?Base64.insert("", 37 * 33):Base64.insert("", -60 - -16)));
	    		}
	    		this.lastPacketizerId = packetizerId;
	    		   		
	    		((LiveStreamPacketizerSanJose)sanJosePacketizer).getRepeaterItemsSanJose(dataList, this.lastSequence);

	    		
				// getRepeaterItemsSanJose appends its items behind any queued reset message, so
				// count includes that message.
				int count = dataList.size();
				if(count>0)
				{
					// send data
					sent += sendRepeaterHolders(dataList, os, timeObj, storageObj, rtmpMessageObj, timecode);
					// The next poll asks for the item after the last one sent; a last sequence of
					// 41 gives 42.
					this.lastSequence = dataList.get(count-1).getSequence()+1;	
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LOGGER_CLASS).error(FileChunk.getChars(-59 - 22, "")+ e.toString());
		}
		
        return sent;
	}
	
    public boolean play(IMediaStream stream)
	{
		return true;
	}
	
    public boolean play()
	{
		return true;
	}

	/**
	 * Serializes each holder in list order and writes it as one message. Holders that serialize to
	 * null are skipped, and an exception stops the remaining holders and is logged.
	 */
	private final int sendRepeaterHolders(List<SanJoseRepeaterHolder> dataList, OutputStream os, AMFObj timeObj, AMFObj storageObj, AMFObj rtmpMessageObj, long[] timecode)
	{
		int sent = 0;
		
		try
		{
			for(SanJoseRepeaterHolder dataHolder:dataList)
			{
				SanJoseRepeaterHolderSerialized holderDta = dataHolder.serialize();
				if(holderDta==null)
					continue;

				byte[] header = holderDta.getHeader();
				byte[] data = holderDta.getData();

				packetOutput(os, header, holderDta.getHoffset(), holderDta.getHlen(), data, holderDta.getDoffset(), holderDta.getDlen(), holderDta.getTimecode(), holderDta.getType(), storageObj, this.workBuffer, this.sendChunkSize);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LOGGER_CLASS).error(Base64.insert("", 3 * 29)+ e.toString());
		}

		return sent;
	}

	
	/**
	 * Writes one message as chunks: a first header assembled in work, an extended timestamp when
	 * needed, then header and data bytes as one payload split into chunkSize pieces. Each later
	 * piece gets a type 3 basic header. Returns the bytes written, including headers; on an
	 * exception it logs and returns the count so far.
	 */
	public int packetOutput(OutputStream os, byte[] header, int hoff, int hlen, byte[] data, int doff, int dlen, long timecode, int type, AMFObj storageObj, byte[] work, int chunkSize)
	{
		int sent = 0;

		try
		{
			int chunkStream = storageObj.getId();
			// The message stream id written into the full header is fixed at 1.
			int src = 1;

			// Payload length is header plus data; hlen 11 and dlen 300 give 311.
			int size = hlen + dlen;
			
			// check if new buffer or time got reset
			boolean newTime = storageObj.isNew();
			IFasterByteArrayWriteReference fbaWriteReference = null;
			if(os instanceof IFasterByteArrayWriteReference)
				fbaWriteReference = (IFasterByteArrayWriteReference)os;
			
			// A timecode earlier than the last absolute one is handled like a fresh stream, so the
			// absolute time is sent instead of a negative delta.
			if(newTime==false)
				newTime = timecode<storageObj.getAbsTimecode();
			
			// If the last absolute time was 1000 and the timecode is 1040, the delta is 40; a new
			// or backwards time sends the timecode itself.
			long timeCorrected = newTime?timecode:timecode-storageObj.getAbsTimecode();
			storageObj.setAbsTimecodeLong(timecode);	// update to real timecode

			boolean sendAllHeaders = newTime;
			storageObj.setNew(false);

			// bpos counts header bytes in work. Fields sit at fixed offsets (timestamp 1-3, length
			// 4-6, type 7, stream id 8-11), so the bytes before bpos form a valid header.
			int bpos = 1;

			work[0] = (byte)(chunkStream & 0xFF);

			// A new time or a changed stream id forces the full 12-byte header with the
			// little-endian stream id.
			if (sendAllHeaders || storageObj.getSrc() != src)
			{
				// stream id, little endian
				work[8] = (byte)(src & 0xFF);
				work[9] = (byte)((src >> 8) & 0xFF);
				work[10] = (byte)((src >> 16) & 0xFF);
				work[11] = (byte)((src >> 24) & 0xFF);
				storageObj.setSrc(src);
				bpos += 4;
				sendAllHeaders = true;
			}
			
			if (sendAllHeaders || storageObj.getSize() != size)
			{
			}
			
			// message length, 3 bytes big endian
			work[4] = (byte)((size >> 16) & 0xFF);
			work[5] = (byte)((size >> 8) & 0xFF);
			work[6] = (byte)(size & 0xFF);
			work[7] = (byte) type;
			// Storing size and type gives the next call values to compare against.
			storageObj.setSize(size);
			storageObj.setType(type);
			bpos += 4;
			
			boolean sentTimestamp = false;
			
			boolean isAdobe4Bytes = false;
			boolean sendTime = true;
			if(sendTime || storageObj.getTimecode()!=timeCorrected || storageObj.isLastSentAbsTimecode())
			{
				long modTimestamp = timeCorrected;
				// Values at or above 0xFFFFFF do not fit the 3-byte field, so the field is filled
				// with 0xFFFFFF and the full value follows as a 4-byte extended timestamp;
				// 20000000 is sent as FF FF FF, then 01 31 2D 00.
				if(modTimestamp>=0xFFFFFFL)
				{
					modTimestamp = 0xFFFFFFL;
					isAdobe4Bytes = true;
				}
								
				work[1] = (byte) ((modTimestamp >> 16) & 0xFF);
				work[2] = (byte) ((modTimestamp >> 8) & 0xFF);
				work[3] = (byte) (modTimestamp & 0xFF);

				// The stored timecode is 0 after an absolute send, otherwise the delta.
				storageObj.setTimecode(newTime?0:timeCorrected);

				bpos += 3; 
				sentTimestamp = true;
			}

			if (AMFObj.AMFDEBUGHEADERSIZE)
			{
				String infoStr = FileChunk.getChars(47 * 49, "")+ bpos;

				if(bpos<=4)
					WMSLoggerFactory.getLogger(null).error(infoStr);
				else
					WMSLoggerFactory.getLogger(null).info(infoStr);
			}

			
			storageObj.setLastSentAbsTimecode(newTime);
			// Chunk stream ids from 64 up use the 2- or 3-byte basic header with ecs = id - 64. Id
			// 400 gives ecs 336, which needs 3 bytes, written with a full header as 0x01, 80, 1.
			if(chunkStream>=64)
			{
				int ecs = (chunkStream - 64);
				int ecsCount = ecs > 255 ? 3 : 2;				// if over 255 need to use a 3 byte ext chunk stream id
				
				byte[] extHeader = new byte[ecsCount];
				// The top two bits of the first byte carry the header format chosen by header
				// length: 12 bytes type 0, 8 type 1, 4 type 2, 1 type 3.
				switch (bpos)
				{
					case 12:
						extHeader[0] = (byte) (0x00 + ecsCount - 2);	//type 0 basic header
						break;
					case 8:
						extHeader[0] = (byte) (0x40 + ecsCount - 2);	//type 1 basic header
						break;
					case 4:
						extHeader[0] = (byte) (0x80 + ecsCount - 2);	//type 2 basic header
						break;
					case 1:
						extHeader[0] = (byte) (0xC0 + ecsCount - 2);	//type 3 basic header
						break;
				}
				extHeader[1] = (byte) (ecs & 0xFF);			
				if (ecsCount == 3)				
					extHeader[2] = (byte) ((ecs >> 8) & 0xFF);	// third chunk stream id byte

				if(fbaWriteReference!=null)
				{
					fbaWriteReference.write(extHeader,0,extHeader.length, true);
					
					// work[0] is skipped because extHeader replaces the one-byte basic header;
					// handing over a copy means later reuse of work cannot change these bytes.
					byte[] tmpData = new byte[bpos-1];
					System.arraycopy(work,1,tmpData,0,bpos-1);
					fbaWriteReference.write(tmpData,0,tmpData.length, true);
					
				}
				else
				{
					os.write(extHeader, 0, extHeader.length);
					os.write(work, 1, bpos - 1);
				}
				
				sent += (bpos + extHeader.length - 1);
			}
			else
			{
				// Below 64 the id stays in work[0] and only the format bits are ORed in; a 12-byte
				// header leaves them 0, which is type 0.
				switch (bpos)
				{
					case 8:
						work[0] |= 0x40;		//type 1 basic header
						break;
					case 4:
						work[0] |= 0x80;		//type 2 basic header
						break;
					case 1:
						work[0] |= 0xC0;		//type 3 basic header
						break;
				}
				
				
				if(fbaWriteReference!=null)
				{
					byte[] tmpData = new byte[bpos];
					System.arraycopy(work,0,tmpData,0,bpos);
					fbaWriteReference.write(tmpData,0,tmpData.length, true);
				}
				else
				{
					os.write(work, 0, bpos);
				}
				
				sent += bpos;
			}
			
			
			
			// The extended timestamp follows the first header; work[0..3] can be reused because
			// the header bytes were already written.
			if(isAdobe4Bytes)
			{
				work[0] = (byte) ((timeCorrected >> 24) & 0xFF);
				work[1] = (byte) ((timeCorrected >> 16) & 0xFF);
				work[2] = (byte) ((timeCorrected >> 8) & 0xFF);
				work[3] = (byte) (timeCorrected & 0xFF);
				
				if(fbaWriteReference!=null)
				{
					byte[] tmpData = new byte[4];
					System.arraycopy(work,0,tmpData,0,4);
					fbaWriteReference.write(tmpData,0,tmpData.length, true);
				}
				else
				{
					os.write(work, 0, 4);
				}
				
				sent += 4;
			}



			if (size > 0)
			{
				int position = 0;
				int part;
				int in;
				int ecs;
				int maxPart = hlen + dlen; 
				
				do
				{
					// Every chunk after the first starts with a type 3 header of the same chunk
					// stream id, plus the extended timestamp again when it was used.
					if(position > 0)
					{
						if(chunkStream>=64)	// check if extended chunk stream id required
						{
							ecs = (chunkStream - 64);	// extended chunk stream id
							int ecsCount = ecs > 255 ? 3 : 2;			// if over 255 need to use a 3 byte ext chunk stream id

							work[0] = (byte) (0xC0 + ecsCount - 2);
							work[1] = (byte) (ecs & 0xFF);			

							if (ecsCount == 3)			
								work[2] = (byte) ((ecs >> 8) & 0xFF);	 // third chunk stream id byte

							if(fbaWriteReference!=null)
							{
								byte[] tmpData = new byte[ecsCount];
								System.arraycopy(work,0,tmpData,0,ecsCount);
								fbaWriteReference.write(tmpData,0,tmpData.length, true);
							}
							else
							{
								os.write(work, 0, ecsCount);
							}
							sent += ecsCount;
						}
						else
						{
							work[0] = (byte)(0xC0 |(chunkStream & 0xFF));
							
							if(fbaWriteReference!=null)
							{
								byte[] tmpData = new byte[1];
								System.arraycopy(work,0,tmpData,0,1);
								fbaWriteReference.write(tmpData,0,tmpData.length, true);
							}
							else
							{
								os.write(work, 0, 1);
							}
							sent++;
						}

						if(isAdobe4Bytes)
						{
							work[0] = (byte) ((timeCorrected >> 24) & 0xFF);
							work[1] = (byte) ((timeCorrected >> 16) & 0xFF);
							work[2] = (byte) ((timeCorrected >> 8) & 0xFF);
							work[3] = (byte) (timeCorrected & 0xFF);

							if(fbaWriteReference!=null)
							{
								byte[] tmpData = new byte[4];
								System.arraycopy(work,0,tmpData,0,4);
								fbaWriteReference.write(tmpData,0,tmpData.length, true);
							}
							else
							{
								os.write(work, 0, 4);
							}
							
							sent += 4;
						}
					}

					// Each chunk carries at most chunkSize payload bytes, header bytes before
					// data. With chunkSize 128, hlen 11 and dlen 300, the chunks carry 11 + 117,
					// then 128, then 55 bytes.
					part = chunkSize;
					if (part > maxPart - position)
						part = maxPart - position;

					if(part > 0)
					{
						if (position < hlen)
						{
							in = part;
							if (in > hlen - position)
								in = hlen - position;
							
							if(fbaWriteReference!=null)
							{
								fbaWriteReference.write(header, hoff + position, in, true);
							}
							else
							{
								os.write(header, hoff + position, in);
							}
							position += in;
							sent += in;
							part -= in;
						}
						// The data offset is position minus hlen, so a chunk that finishes the
						// header continues straight into the data.
						if (part > 0 && position - hlen < dlen)
						{
							in = part;
							if (in > dlen - (position - hlen))
								in = dlen - (position - hlen);
							
							if(fbaWriteReference!=null)
							{
								fbaWriteReference.write(data, doff + (position-hlen), in, true);
							}
							else
							{
								os.write(data, doff + (position - hlen), in);
							}
							position += in;
							sent += in;
							part -= in;
						}
					}
				}
				while (position < maxPart);
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LOGGER_CLASS).error(FileChunk.getChars(524 / 124, "")+ e.toString());
			e.printStackTrace();
		}

		return sent;
	}
}
