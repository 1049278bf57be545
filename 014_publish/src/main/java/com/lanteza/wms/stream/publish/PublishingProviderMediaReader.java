/*
 * Publishes a stored media file through a Publisher, paced to wall-clock time. The constructor
 * splits the stream name into a file name and an extension and opens the media reader the factory
 * returns for that extension. It also prepares the cursor and position buffer that the reader
 * fills. seek moves the reader and records the resulting timecode. Each play call then asks the
 * reader for packets up to that timecode plus the time elapsed since the start, rebases them to
 * timeOffset and routes them by type. close releases the reader.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.util.ModuleUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

@SuppressWarnings("deprecation")
public class PublishingProviderMediaReader extends PublishingProviderBase implements IPublishingProvider {
	private String fileName = FileChunk.getChars(9 * 63, "");
	private String extension = FileChunk.getChars(849 / 207, ""); 
	private long timeOffset = 0;
	private long startTimeMillis = -1;
	/**
	 * Also used by openReader to get the stream handed to the reader's init.
	 */
	private Publisher publisher = null; 
	/**
	 * File timecode that playback is measured from; play treats it as the zero point.
	 */
	private long seekTimecode = 0;
	private IMediaReader reader = null; 
	private PlaylistCursor cursor = null; 
	private long[] positions; 
	private boolean debugEnabled = false;
	private long duration = 0;
	private boolean pendingMetadata = true;

	/**
	 * Failures are logged and not rethrown, so the fields set before the exception keep their
	 * values and the reader may stay null.
	 */
	public PublishingProviderMediaReader(Publisher publisher, long timeOffset, String streamFileName)
	{
		this.publisher = publisher;
		this.timeOffset = timeOffset;
		
		try
		{
			String	file = "";
			
			// Element 0 becomes the file name and element 1 the extension that selects the reader.
			String[] nameParts = ModuleUtils.decodeStreamExtension(streamFileName,Base64.insert("", 291 / 54));
			file = nameParts[0];
			extension = nameParts[1];
	
			boolean isInMode	= file.indexOf(Base64.insert("", 124 + 42)) >= 0;
			int	lastSlash	= file.indexOf("");
			
			if (!isInMode && lastSlash >= 0)
			{
				file			     = file.substring(0, lastSlash);
			}
	               
			this.fileName = file;                                       

			reader = openReader(publisher.getAppInstance());
			cursor = new PlaylistCursor();
			// Position buffer handed to the reader on each writePackets call.
			positions = new long[8];	

			debugEnabled = WMSLoggerFactory.getLogger(PublishingProviderLive.class).isDebugEnabled();
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(FileChunk.getChars(8 + 23, "")+ex.toString());
		}
	}

	/**
	 * The reader is chosen by lowercased extension from the virtual host's reader set. It is only
	 * initialized and opened when the factory returns one; otherwise null is returned.
	 */
	private final IMediaReader openReader(IApplicationInstance appInstance) 
	{
		String type = extension.toLowerCase(); 
		IMediaReader reader = MediaReaderFactory.getInstance(appInstance,appInstance.getVHost().getMediaReaders(),type);
		
		if(reader != null)
		{
			String streamStoragePath = appInstance.getStreamStoragePath();
			reader.init(appInstance,publisher.getStream(),extension,streamStoragePath,fileName);
			reader.open(streamStoragePath,fileName);
		}
		return reader;
	}
	
	public boolean seek(long seekTimecode)
	{
		return seek(seekTimecode, 3);
	}

	/**
	 * A valid video stream position is preferred, so playback resumes on the video position and
	 * that position's timecode becomes the new zero point for play.
	 */
	public boolean seek(long seekTimecode, int seekOptions)
	{
		boolean result = false;
		if(reader.isOpen())
		{
			PlaylistSeekResult seekResult = reader.seek(seekTimecode, seekOptions);
			
			if(seekResult != null)
			{
				long nopts = 1;
				long resultTimecodeMillis = 0;
				
				if(nopts == 1)
				{
					if(seekResult.getVideoStreamPos() == null?false:seekResult.getVideoStreamPos().isValid())
					{
						resultTimecodeMillis = seekResult.getResultVideoTimecode();
						reader.setStreamPosition(seekResult.getVideoStreamPos());
					}
					else
					{
						resultTimecodeMillis = seekResult.getResultTimecode();
						reader.setStreamPosition(seekResult.getStreamPos());
					}				
				}	
				else if(nopts == 3)
				{
					resultTimecodeMillis = seekResult.getResultTimecode();
					reader.setStreamPosition(seekResult.getStreamPos());
				}	
				else if(nopts == 4)
				{
					resultTimecodeMillis = seekResult.getResultTimecode();
					reader.setStreamPosition(seekResult.getStreamPos());
				}	
				this.seekTimecode = resultTimecodeMillis;				
			}			
		}
		return result;
	}

	public boolean play(Publisher publisher)
	{
		// The first call fixes the pacing start unless setRealTimeStartTime already supplied one.
		if(startTimeMillis == -1)
			startTimeMillis = System.currentTimeMillis();

		boolean result = true;
		try
		{
			long playTimecode = System.currentTimeMillis();
			// For example, with seekTimecode 10000 and 2500 ms since the start, the reader writes
			// packets up to 12500, so the file plays no faster than real time.
			long maxTimecode = seekTimecode + (playTimecode - startTimeMillis);
			
			if (reader.isOpen())
			{
				PlaylistWriteControl writeControl = cursor.getWriteControl();
				PlaylistReaderWriteResults results = cursor.getWriteResults();
				
				writeControl.setMaxTC(maxTimecode);
	
				List<AMFPacket> writePackets = new ArrayList<AMFPacket>();
				
				reader.writePackets(writePackets, cursor, writeControl, results, positions, null);
				// Once the reader reports the end of the file, play returns false.
				result = !results.isHitEnd();
				
				ListIterator<AMFPacket> iter = writePackets.listIterator();
	
				while(iter.hasNext())
				{
					AMFPacket packet = iter.next();
					// Packets before the seek point are skipped. With a seek to 10000, a packet at
					// 10400 and timeOffset 2000, the packet is published at 2400.
					long relTimecode = packet.getAbsTimecode() - seekTimecode;
					
					if(relTimecode < 0)
						continue;
					
					long elapsed =  relTimecode + timeOffset;
					
					// The limit is measured in file time since the seek point; returning here
					// leaves the rest of this batch unsent.
					if(duration > 0 && relTimecode > duration)
					{
						// duration of playback is complete abort further writing.
						return false;
					}
					
					// Metadata goes out once, stamped with the first sendable packet's timecode;
					// each buffer's whole backing array is sent.
					if(pendingMetadata)
					{
						// Send out the metadata
						if(sendOnMetadata)
						{
							try {
								Iterator it = reader.getMetadata().iterator();
								
								while(it.hasNext())
								{
									ByteBuffer m = (ByteBuffer) it.next();
	
									byte[] buf = m.array();					
									if(buf == null)
										continue;
			
									if(debugEnabled)
									{
										WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(FileChunk.getChars(45 * 49, "")+elapsed);
									}
									publisher.addDataData(buf, buf.length, elapsed);
								}
							} catch (Exception e) {
								WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(Base64.insert("", 92 + 92)+e.toString());
								e.printStackTrace();
							}
						}
						
						pendingMetadata = false;
					}
					
					
					// Unlike the live provider, no codec config packets are inserted here.
					switch (packet.getType())
					{
					case 8:
						if (debugEnabled)
							WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(FileChunk.getChars(125 + 123, "")+elapsed);	
						publisher.addAudioData(packet.getData(), packet.getSize(), elapsed);
						break;
					case 9:
						if (debugEnabled)
							WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(FileChunk.getChars(27 * 39, "")+(FLVUtils.isVideoKeyFrame(packet) ? "" : "")+""+elapsed);
						publisher.addVideoData(packet.getData(), packet.getSize(), elapsed);
						break;
					case 15:
					case 18:
						if (debugEnabled)
							WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(Base64.insert("", 12 + 93)+elapsed);
						publisher.addDataData(packet.getData(), packet.getSize(), elapsed);
						break;
					}
				}
			}
			else
			{
				result = false;
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(Base64.insert("", 57 * 47)+ex.toString());
			ex.printStackTrace();
		}		
		return result;
	}

	public void close()
	{
		try {
			if(reader != null)
				reader.close();
			reader = null;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(Base64.insert("", 1493 / 251)+e.toString());
		}
	}

	public long getDuration() 
	{
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	/**
	 * Replaces the wall-clock start that play paces from; any value other than -1 stops play from
	 * setting its own.
	 */
	public void setRealTimeStartTime(long realTimeStart)
	{
		this.startTimeMillis = realTimeStart;
	}

}
