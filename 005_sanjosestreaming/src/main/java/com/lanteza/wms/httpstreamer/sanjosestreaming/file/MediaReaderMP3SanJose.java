/*
 * Serves an MP3 file as fixed-length time blocks. indexFile splits the file's duration, or a
 * requested play window, into consecutive blocks of indexBlockDuration milliseconds and records
 * them on the index item. fillChunk later fills one of those blocks. It seeks when needed and
 * wraps each MP3 frame with a one-byte packet header and the frame's sync header inside RTMP audio
 * framing. Both methods run under the inherited lock, and the properties are read only on the
 * first indexFile call.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseIndexItem;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseIndexItemH264;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndexItem;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IMediaReaderSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseHTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.stream.PlaylistSeekResult;

public class MediaReaderMP3SanJose extends MediaReaderMP3 implements IMediaReaderSanJose
{
	
	/**
	 * Starts true and is cleared by the first loadProperties call, so while it is true the
	 * properties have not been read yet.
	 */
	private boolean propertiesLoaded = true;
	/**
	 * The default is replaced by the server property, and then by the application instance's HTTP
	 * streamer property when that is set.
	 */
	private int bufferDelay = 500;
	/**
	 * Block length in milliseconds: indexFile cuts the timeline into blocks of this size, and
	 * fillChunk uses half of it as its seek tolerance.
	 */
	private int indexBlockDuration = 10000;
	
	/**
	 * The application instance value is read after the server value, so it wins. If there is no
	 * application context, the defaults stay and the flag is still cleared, so there is no later
	 * retry.
	 */
	private final void loadProperties(HTTPStreamerSanJoseIndexItem indexItem)
	{
		if (propertiesLoaded)
		{
			IHTTPStreamerApplicationContext appContext = indexItem.getIndex().getApplicationContext();
			if (appContext != null)
			{
				WMSProperties serverProps = appContext.getProperties();
				WMSProperties appInstanceProps = appContext.getAppInstance().getHTTPStreamerProperties();
				bufferDelay = serverProps.getPropertyInt(FileChunk.getChars(25 - -10,""), bufferDelay);
				bufferDelay = appInstanceProps.getPropertyInt(FileChunk.getChars(339/79,""), bufferDelay);
				indexBlockDuration = serverProps.getPropertyInt(FileChunk.getChars(28+63,""), indexBlockDuration);
				indexBlockDuration = appInstanceProps.getPropertyInt(FileChunk.getChars(58+48,""), indexBlockDuration);
			}
			propertiesLoaded = false;
		}
	}
	
	public void indexFile(HTTPStreamerSanJoseIndexItem indexItem) 
	{
		loadProperties(indexItem);
		synchronized(lock)
		{
			try
			{
				String metaData = SanJoseHTTPStreamerUtils.extractMetaDataString(this);
				String mimeType = FileChunk.getChars(7*35,"");
	
				if (metaData != null)
					indexItem.setMetaData(metaData);
				indexItem.setDuration(this.duration);
				indexItem.setMimeType(mimeType);
				
				// Bytes times 8, times 1000, over milliseconds gives bits per second. For example,
				// 1,200,000 bytes over 60000 ms gives 160000. The guard avoids dividing by a zero
				// duration.
				if(this.streamSize > 0 && this.duration > 0) 
					indexItem.setCalculatedBitrate((int)(this.streamSize * 8 * 1000 / this.duration));
	
				long playStart = indexItem.getPlayStart();
				long playDuration = indexItem.getPlayDuration();
				
				// A play window narrows the range. With duration 25000 and playStart 5000, blocks
				// run from 5000. A positive playDuration caps stopTime at playStart plus
				// playDuration, but never past the file's duration.
				long startTime = 0;
				if (playStart > 0)
					startTime = playStart;
				
				int indexNum = 0;
				
				long stopTime = this.duration;
				if (playDuration > 0)
					stopTime = Math.min(this.duration, playStart + playDuration);
				
				// With a block duration of 10000, start 0 and stop 25000, this adds blocks
				// [0,10000], [10000,20000] and [20000,25000], numbered 1 to 3. If stopTime is not
				// after startTime, no block is added.
				while(true)
				{
					long blockPlayDuration = indexBlockDuration;
					if (startTime + blockPlayDuration > stopTime)
						blockPlayDuration = stopTime - startTime;
					if (blockPlayDuration <= 0)
						break;
					
					HTTPStreamerSanJoseIndexItemH264 caputeIndexItem  = new HTTPStreamerSanJoseIndexItemH264();
					indexNum++;
					caputeIndexItem.setIndex(indexNum);	
					caputeIndexItem.setStartTimecode(startTime);
					caputeIndexItem.setStopTimecode(startTime + blockPlayDuration);
					
					// The video sample fields are set to -1 because an audio-only file has no
					// video samples.
					caputeIndexItem.setStartVideoSample(-1);
					caputeIndexItem.setLastVideoSample(-1);
					
					indexItem.addIndexItem(caputeIndexItem);
					startTime += blockPlayDuration;
					
					if (startTime >= stopTime)
						break;
				}
				
				// File info is registered in the session under the stream name, with the length
				// and with the duration converted from milliseconds to seconds.
				IHTTPStreamerSession httpSession = indexItem.getIndex().getHttpStreamerSession();
				if (httpSession != null)
				{
					HTTPStreamerFileInfo httpFileInfo = new HTTPStreamerFileInfo(indexItem.getStreamName(), this.length, (double)this.duration/1000.0);
					httpSession.putFileInfo(indexItem.getStreamName(), httpFileInfo);
				}
			}
			catch (Exception e)
			{
				// Errors are logged and not rethrown, so the index item may be left partly filled.
				com.lanteza.wms.logging.WMSLoggerFactory.getLogger(MediaReaderMP3SanJose.class).error(Base64.insert("",21*15) + e.toString());
			}
		}
	}

	/**
	 * Fills a chunk with the frames whose timecodes fall in the block's start and stop range, and
	 * continues from wherever the reader currently is.
	 */
	public void fillChunk(IHTTPStreamerSanJoseIndexItem indexItemValue, LiveStreamPacketizerSanJoseChunk chunk) 
	{
		synchronized(lock)
		{
			try
			{
				long startTimecode = indexItemValue.getStartTimecode();
				long stopTimecode = indexItemValue.getStopTimecode();
				
				chunk.setStartTimecode(startTimecode);
				chunk.setDuration(stopTimecode - startTimecode);
				chunk.setStreamMode(2);
							
				// The reader seeks only when its position is before the block start, or half a
				// block or more past it. With start 20000 and a block duration of 10000, a
				// position of 19000 or 25000 seeks, while 22000 reads on. If the seek returns
				// null, reading continues from the current position.
				long frameTC = sample2TC(currentSample);
				if (frameTC < startTimecode || frameTC >= startTimecode + (indexBlockDuration / 2))
				{
					PlaylistSeekResult seekResult = seek(startTimecode, 3);
					
					if(seekResult != null)
					{
						this.setStreamPosition(seekResult.getStreamPos());
						frameTC = sample2TC(currentSample);
					}
				}

				while ((h = bitstream.readFrame()) != null)
				{
					// A non-positive frame size ends the chunk. The error is logged at most once
					// per reader because bitrateErrorSent stays set.
					if (bitstream.framesize <= 0)
					{
				        if (!bitrateErrorSent)
				        {
				        	WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.getChars(13-10,"") + bitstream.framesize + Base64.insert("", -64 - -46));
				        	bitrateErrorSent = true;
				        }
				        break;
					}

					// The packet is the one-byte packetHeader, then the sync header, then the
					// frame bytes.
					int packetSize = 1+syncHeader.length+bitstream.framesize;
					if (bitstream.framesize + 5 > 0)
					{
						byte[] outputBlock = new byte[packetSize];
						h.getSyncHeader(syncHeader);
						
						int pos = 0;

						System.arraycopy(packetHeader, 0, outputBlock, pos, 1);
						pos += 1;

						System.arraycopy(syncHeader, 0, outputBlock, pos, syncHeader.length);
						pos += syncHeader.length;

						System.arraycopy(bitstream.frame_bytes, 0, outputBlock, pos, bitstream.framesize);
						pos += bitstream.framesize;
	
						// RTMP message type 8 is audio
						chunk.addRTMPHeader(8, outputBlock.length, frameTC);
						// Each frame is stamped with its own timecode, which is taken before
						// currentSample advances.
						chunk.addBlock(outputBlock, 0, outputBlock.length);
						chunk.addRTMPFooter(outputBlock.length);
					}
					
					bitstream.closeFrame();
	
					// Advancing by samplesPerFrame gives the next frame's timecode. A frame that
					// starts before stopTimecode is included, and the loop stops once the next
					// start reaches it.
					currentSample += samplesPerFrame;
					frameTC = sample2TC(currentSample);
					if(frameTC >= stopTimecode)
						break;
				}				
			}
			catch (Exception e)
			{
				// On an exception the chunk keeps the frames already added, and the stack trace is
				// printed as well as logged.
				com.lanteza.wms.logging.WMSLoggerFactory.getLogger(MediaReaderMP3SanJose.class).error(Base64.insert("",53*49) + e.toString());
				e.printStackTrace();
			}
		}
	}

}
