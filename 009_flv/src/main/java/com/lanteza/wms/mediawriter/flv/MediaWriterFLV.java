/*
 * Writes a stream's packets to an FLV file, one batch per writePackets call, opening the file in
 * append or overwrite mode and closing it each time. On the first batch of a new file it prepares
 * the file, writes a header with an info packet filled with missing values and extra metadata, and
 * may add a silent audio chunk. Packets then go either straight to FLVUtils.writePackets or, when
 * waitForVideoKeyFrame is set for a new file, through a mode that drops packets until the first
 * video key frame and rebases timecodes. currentTCs and the wait-mode fields carry state between
 * calls, and the finishing call writes the duration and notifies the application.
 */
package com.lanteza.wms.mediawriter.flv;

import com.lanteza.io.FileChunk;
import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.util.IFLVWriterAdjustTimecode;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;

public class MediaWriterFLV implements IMediaWriter
{
	protected IMediaStream parent = null;;
	protected MediaWriterItem mediaWriterItem = null;
	/**
	 * Running timecodes indexed by FLVUtils.FLV_TCINDEXAUDIO, FLV_TCINDEXVIDEO and
	 * FLV_TCINDEXDATA; reset to the start timecode for each new file and passed to FLVUtils so
	 * they carry over between batches.
	 */
	protected long currentTCs[] = new long[3];
	protected long duration = 0;
	protected Map<String, Object> extraMetadata = new HashMap<String, Object>();
	protected boolean versionFile = false;
	protected boolean waitForVideoKeyFrame = false;
	protected boolean audioWaitForVideoKeyFrame = false;
	protected boolean hitVideoKeyFrame = false;
	protected boolean waitForKeyFrameMode = false;
	/**
	 * Largest timecode written in wait-for-key-frame mode; becomes the file duration there, since
	 * that mode writes packets itself.
	 */
	protected long waitForKeyDuration = 0;
	/**
	 * Offset added to every rebased timecode in wait-for-key-frame mode; equals the file's last
	 * timecode when appending, else 0.
	 */
	protected long waitForKeyStartTC = 0;
	/**
	 * Set by the first packet written in wait-for-key-frame mode; that packet's timecode becomes
	 * firstTC so later packets are relative to it.
	 */
	protected boolean hitFirstRealFrame = false;
	/**
	 * Latest codec config packet held back while waiting; written just before the next packet of
	 * its kind, then cleared.
	 */
	protected AMFPacket audioCodecConfig = null;
	protected AMFPacket videoCodecConfig = null;
	/**
	 * Reset for each new file and cleared after the write-complete notification, so the
	 * application is notified at most once per new file.
	 */
	protected boolean notifyWriteComplete = true;
	
	/**
	 * Timecode of the first written packet in wait-for-key-frame mode; subtracted from every
	 * packet's absolute timecode.
	 */
	private long firstTC = 0;

	public MediaWriterFLV()
	{
	}

	public void setMediaWriterItem(MediaWriterItem mediaWriterItem)
	{
		this.mediaWriterItem = mediaWriterItem;
	}
	
	public void setParent(IMediaStream stream)
	{
		parent = stream;
	}
	
	/**
	 * The lists are parallel, one entry per packet. newFile must be true on the first call for a
	 * file so it is prepared and timecodes reset; finished marks the last call and triggers the
	 * duration write and notification.
	 */
	public void writePackets(List dataList, List typeList, List headerList, List timecodeList, List flagList, List srcStreamList, List extraList, boolean newFile, boolean finished)
	{
		FileOutputStream fos;
		File flvFile = parent.getStreamFileForWrite();
		boolean append = (parent.isAppend());
		long startTC = 0;
		
		// For a new file an existing file is continued (append), versioned or deleted; later
		// batches always append to what earlier calls wrote.
		if (newFile)
		{
			if (flvFile.exists())
			{
				if (append)
				{
					// Appending continues timecodes from the file's last one, so e.g. a file
					// ending at 60000 ms gets new packets from 60000 on.
					startTC = FLVUtils.getLastTC(flvFile);
				}
				else
				{
					if (versionFile)
						FileUtils.versionFile(flvFile);
					else
					{
						try {flvFile.delete();} catch (Exception e) {}
					}
				}
			}
			else
			{
				// append can only be true if the file actually exists
				append = false; 
			}
			currentTCs[FLVUtils.FLV_TCINDEXAUDIO] = startTC; 	// audio
			currentTCs[FLVUtils.FLV_TCINDEXVIDEO] = startTC; 	// video
			currentTCs[FLVUtils.FLV_TCINDEXDATA] = startTC;	// data
			waitForKeyStartTC = startTC;
			
			notifyWriteComplete = true;
		}
		else
			append = true;
				
		// once on, always on for this stream
		if (newFile && waitForVideoKeyFrame)
		{
			// Audio also waits for the key frame only when this first batch has more than two
			// packets.
			audioWaitForVideoKeyFrame = typeList.size() > 2;
			waitForKeyFrameMode = true;
		}
		
		try
		{
			// These checks only log a warning; opening the stream below is still tried and any
			// failure lands in the catch at the end.
			if (flvFile.getParentFile() == null)
			{
				WMSLoggerFactory.getLogger(MediaWriterFLV.class).warn(Base64.insert("", 42 + 91) + flvFile.getPath());
			}
			else if (!flvFile.getParentFile().exists())
			{
				WMSLoggerFactory.getLogger(MediaWriterFLV.class).warn(FileChunk.getChars(-48 - -62, "") + flvFile.getParentFile().getPath());
			}
			else if (flvFile.exists() && !flvFile.canWrite())
			{
				WMSLoggerFactory.getLogger(MediaWriterFLV.class).warn(FileChunk.getChars(53 + 116, "") + flvFile.getPath());
			}
			
			fos = new FileOutputStream(flvFile,append);
			
			if (newFile)
			{
				int vcodec = -1;
				int acodec = -1;
				String serverInfo = null;
				
				
				// Header, info packet and silent audio are written only when the file starts
				// empty, not when appending to an existing file.
				if (!append)
				{
					boolean shouldWriteInfo = true;

					// add missing info values to the first header packet and write it out first
					if(headerList.size() > 0)
					{
						try
						{
							ByteBuffer b = (ByteBuffer)headerList.get(0);
							if (b == null)
								throw new IOException();

							AMFDataList amfList;
							amfList = new AMFDataList(b);
							if(amfList == null)
								throw new IOException();

							if(amfList.size() < 2)
								throw new IOException();

							String firstProp = amfList.getString(0);
							if(firstProp == null)
								throw new IOException();

							// If the first entry matches this name it is removed, and the next
							// entry is checked against the info name below.
							if(firstProp.equalsIgnoreCase(Base64.insert("", 27 - -21)))
							{
								// drop the leading entry
								amfList.remove(0);
								firstProp = amfList.getString(0);
							}
							// The info entry's second element is taken as a mixed array; keys it
							// lacks get default values, and any failure here leaves
							// shouldWriteInfo true so a standard header is written instead.
							if(firstProp.equalsIgnoreCase(Base64.insert("", 104 + 5)))
							{
								// fill in the info values the mixed array doesn't have yet
								AMFDataMixedArray mixedArray = (AMFDataMixedArray)amfList.get(1);
								if(mixedArray != null)
								{
									// A missing value of this key is filled with 0.0; the real
									// duration is written by FLVUtils.writeDuration when the
									// stream finishes.
									if(!mixedArray.containsKey(Base64.insert("", 77 + 42)))
										mixedArray.put(FileChunk.getChars(33 * 39, ""), new AMFDataItem(0.0));
									
									if(!mixedArray.containsKey(FileChunk.getChars(19 * 51, "")))
									{
										String createdDate = "";
										Date now = new Date();
										FastDateFormat df = FastDateFormat.getInstance(Base64.insert("", 116 + 2), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
										createdDate = df.format(now);

										mixedArray.put(FileChunk.getChars(105 + 15, ""), new AMFDataItem(createdDate));
									}

									if(!mixedArray.containsKey(Base64.insert("", 102 + 58)))
									{
										if(vcodec >= 0)
											mixedArray.put(FileChunk.getChars(63 * 23, ""), new AMFDataItem(vcodec));
									}

									if(!mixedArray.containsKey(Base64.insert("", -15 - -2)))
									{
										if(acodec >= 0)
											mixedArray.put(Base64.insert("", 15 + 51), new AMFDataItem(acodec));
									}

									if(!mixedArray.containsKey(Base64.insert("", -43 - 56)))
									{
										if(serverInfo != null)
											mixedArray.put(FileChunk.getChars(33 * 21, ""), new AMFDataItem(serverInfo));
									}

									// The application may add entries to extraMetadata before they
									// are copied in.
									if (parent != null)
										parent.getStreams().getAppInstance().notifyMediaWriterOnFLVAddMetadata(parent, extraMetadata);
									
									if (extraMetadata != null)
									{
										// Each extra value is converted to AMF on its own through
										// a one-element array; values that do not convert are
										// skipped.
										Object items[] = new Object[1];
										for(String propName : extraMetadata.keySet())
										{
											items[0] = extraMetadata.get(propName);
											AMFData[] amfItems = com.lanteza.util.AMFUtils.convertParams(items);
											if(amfItems != null)
												mixedArray.put(propName, amfItems[0]);
										}
									}
									
									int pktType = AMFPacket.TYPE_DATA_AMF0;
									byte[] outputBytes = amfList.serialize();
									int outputSize = outputBytes.length;

									// A short header followed by the enriched info packet as an
									// AMF0 data chunk at timecode 0 replaces the full header from
									// writeHeader.
									FLVUtils.writeShortHeader(fos);
									FLVUtils.writeChunk(fos, ByteBuffer.wrap(outputBytes), outputSize, 0, (byte)pktType);

									shouldWriteInfo = false;
									
									// The consumed header is removed together with its entries in
									// srcStreamList and extraList, keeping those lists in step.
									headerList.remove(0);
									srcStreamList.remove(0);
									if (extraList != null)
										extraList.remove(0);
								}
						 } 		
						} catch (Exception evt) {
						}		
					}		
					
					if(shouldWriteInfo)
						FLVUtils.writeHeader(fos, 0, acodec, vcodec, serverInfo, extraMetadata);

					// Create a silent audio FLV object
					boolean writeSilentAudioObject = true;
					// The silent audio chunk is skipped only when the first data buffer is empty
					// and has timecode 0.
					if(dataList.size() != 0)
					{
						ByteBuffer b = (ByteBuffer)dataList.get(0);
						long firstTC = ((Long)timecodeList.get(0)).longValue();
						if(firstTC == 0 && b.limit() == 0)
							writeSilentAudioObject = false;
					}

					if(writeSilentAudioObject)
						FLVUtils.writeChunk(fos, null, 0, currentTCs[FLVUtils.FLV_TCINDEXAUDIO], (byte)AMFPacket.TYPE_AUDIO);
				}
			}

			if (waitForKeyFrameMode)
			{
				// In this mode, packets before the first video key frame are dropped, except that the most recent
				// codec config packet is kept and written just before the next packet that is written.
				// Timecodes are rebased to the first packet that is written.

				List<AMFPacket> amfList = FLVUtils.interleavePackets(dataList, typeList, headerList, timecodeList, flagList, srcStreamList, extraList, currentTCs);

				// The caller's lists are emptied once their packets are in amfList.
				dataList.clear();
				typeList.clear();
				headerList.clear();
				timecodeList.clear();
				flagList.clear();
				srcStreamList.clear();
				if (extraList != null)
					extraList.clear();
				
				for (AMFPacket packet : amfList)
				{
					// With firstTC still 0 the first packet keeps its absolute time, e.g. 5000,
					// then sets firstTC to 5000 and is written at 0; a packet at 5040 is then
					// written at 40 plus waitForKeyStartTC.
					long timecode = packet.getAbsTimecode() - firstTC;
					if (timecode < 0) timecode = 0;
					
					int size = packet.getSize();
					int packetType = packet.getType();
					int flags = size > 0 ? packet.getFirstByte() : 0;
					
					if (packetType == AMFPacket.TYPE_AUDIO) // audio
					{
						if (audioWaitForVideoKeyFrame)
						{
							// audio is dropped until the first video key frame; only the latest AAC config is kept
							if (size > 1)
							{
								int audioCodec = FLVUtils.getAudioCodec(flags);
								int audioCodecPayload = packet.getSecondByte();
								if (audioCodec == 10 && audioCodecPayload == 0)
									audioCodecConfig = packet;
							}
							continue; // nothing to write
						}
						else
						{
							// Audio reaches this point only when it is not waiting, so it can also
							// be the first real frame.
							if (!hitFirstRealFrame)
							{
								hitFirstRealFrame = true;
								firstTC = timecode;
								timecode = 0;
							}
						}
						
						// A held AAC config is written with the same timecode as the packet it
						// precedes, so the decoder has it first.
						if (audioCodecConfig != null)
						{
							writePacket(fos, audioCodecConfig, timecode+waitForKeyStartTC);
							audioCodecConfig = null;
						}
						writePacket(fos, packet, timecode+waitForKeyStartTC);							
						waitForKeyDuration = Math.max(timecode+waitForKeyStartTC, waitForKeyDuration);
					}
					else if (packetType == AMFPacket.TYPE_VIDEO) // video
					{
						// skip two-byte video info/command frames
						if (size >= 2)
						{
							// A size of exactly 2 with these flag bits and a second byte of 0 or 1
							// marks the info/command frames that are skipped.
							int frameType = flags & 0x50;
							int payload = packet.getSecondByte();
							if (size == 2 && frameType == 0x50 && (payload == 0 || payload == 1))
								continue;
						}
						
						boolean hitKeyFrame = FLVUtils.isVideoKeyFrame(packet);
						
						// Until the first key frame, video frames are dropped; the first key frame
						// also releases audio from waiting.
						if (waitForVideoKeyFrame && !hitVideoKeyFrame)
						{
							if (hitKeyFrame)
							{
								hitVideoKeyFrame = true;
								audioWaitForVideoKeyFrame = false;
							}
							else
							{
								if (size > 1)
								{
									int codec = FLVUtils.getVideoCodec(flags);
									int payload = packet.getSecondByte();
									// Codec 7 with second byte 0 is the AVC sequence header in the
									// FLV format; only the latest one is kept.
									if (codec == 7 && payload == 0)
										videoCodecConfig = packet;
								}								
								continue;										
							}
						}

						if (!hitFirstRealFrame)
						{
							hitFirstRealFrame = true;
							firstTC = timecode;
							timecode = 0;
						}
						
						if (videoCodecConfig != null)
						{
							writePacket(fos, videoCodecConfig, timecode+waitForKeyStartTC);
							videoCodecConfig = null;
						}
						writePacket(fos, packet, timecode+waitForKeyStartTC);							
						waitForKeyDuration = Math.max(timecode+waitForKeyStartTC, waitForKeyDuration);
					}
					else if (packetType == AMFPacket.TYPE_DATA_AMF0 || packetType == AMFPacket.TYPE_DATA_AMF3)
					{
						// Note: data packet modifications are only wanted for metadata and cue points:
						if (!hitFirstRealFrame)
						{
							firstTC = timecode;
							timecode = 0;
							hitFirstRealFrame = true;
						}
						// update and write 
						AMFPacket writePacket = FLVUtils.updateOnCuePointTimecode(packet,timecode+waitForKeyStartTC);
						if (writePacket != null)
							packet = writePacket;
						
						writePacket(fos, packet, timecode+waitForKeyStartTC);							
						waitForKeyDuration = Math.max(timecode+waitForKeyStartTC, waitForKeyDuration);
					}
				}
			}
			else
			{
 				// in this mode, the packets are all written in the single-write call 
				class TimecodeFixer implements IFLVWriterAdjustTimecode
				{
					public ByteBuffer adjustDataTimecode(ByteBuffer data, int type, long timecode)
					{
						return FLVUtils.updateOnCuePointTimecode(data, type, timecode);						
					}
				};
				
				FLVUtils.writePackets(fos, dataList, typeList, headerList, timecodeList, flagList, srcStreamList, extraList, currentTCs, new TimecodeFixer());
			}
			
			fos.flush();
			fos.close();
			
		} catch (Exception ffoe) {
			// Errors while opening or writing are only logged; the duration and notification below
			// still run if finished is true.
			WMSLoggerFactory.getLogger(MediaWriterFLV.class).error(FileChunk.getChars(3 * 7, "") + flvFile.getPath() + FileChunk.getChars(20 - 34, "") + ffoe.toString());
			ffoe.printStackTrace();
		}

		// write duration
		if (finished)
		{
			// E.g. audio 12000, video 12040 and data 5000 ms give a duration of 12040 ms, written
			// as 12.04 seconds.
			if (waitForKeyFrameMode)
				duration = waitForKeyDuration;
			else
				duration = Math.max(Math.max(currentTCs[FLVUtils.FLV_TCINDEXAUDIO], currentTCs[FLVUtils.FLV_TCINDEXVIDEO]), currentTCs[FLVUtils.FLV_TCINDEXDATA]);
			
			FLVUtils.writeDuration(flvFile, duration/1000.0);

			// parent is used unchecked at the start of the method, so this null check only guards
			// the notification itself.
			if (parent != null && notifyWriteComplete)
			{
				parent.getStreams().getAppInstance().notifyMediaWriterOnWriteComplete(parent, flvFile);
				notifyWriteComplete = false;
			}
		}
	}
	
	/**
	 * Writes the whole data buffer up to its limit as one FLV chunk with the given timecode and
	 * the packet's type.
	 */
	private final void writePacket(OutputStream out, AMFPacket packet, long timecode)
	{
		ByteBuffer dataBuffer = packet.getDataBuffer();

		FLVUtils.writeChunk(out, dataBuffer, dataBuffer.limit(), timecode, (byte)packet.getType());
	}
	
	public Map getExtraMetadata() 
	{
		return extraMetadata;
	}

	/**
	 * Replaces the map used for extra metadata; putMetaData then adds to the new map.
	 */
	public void setExtraMetadata(Map map) 
	{
		this.extraMetadata = map;
	}

	public boolean isVersionFile()
	{
		return versionFile;
	}
	
	public void setVersionFile(boolean versionFile)
	{
		this.versionFile = versionFile;
	}
	
	/**
	 * Entries added here are written into the info packet of the next new file.
	 */
	public void putMetaData(String name, AMFData data) 
	{
		extraMetadata.put(name, data);
	}
	
	public boolean isWaitForVideoKeyFrame()
	{
		return waitForVideoKeyFrame;
	}

	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame)
	{
		this.waitForVideoKeyFrame = waitForVideoKeyFrame;
	}

	public long getDuration()
	{
		return duration;
	}

}
