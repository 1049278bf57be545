/*
 * Holds the state for one output of a transcoding session: a Publisher for the output stream, the
 * latest encoder codec info, and the source's raw onMetaData payload. The constructor splits the
 * configured output name, and init(stream) expands it, creates and publishes a new Publisher and
 * swaps it in. reset, close and shutdown wind that publisher down by degrees. Metadata moves in
 * two steps: the update methods rebuild a metadata list and park it as pending, then
 * sendOnMetadataUpdate serializes it and hands it to the session's data encoder worker of the same
 * name. The one lock object guards every mutable field.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.util.ModuleUtils;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class TranscoderSessionDestination
{
	private String name = null;
	private TranscoderSession session = null;
	private TranscoderStreamDestination destination = null;
	private String dstStreamName = null;
	private String dstStreamExt = null;
	private String srcStreamName = null;
	private Publisher publisher = null;
	/**
	 * Single monitor for every field below; getLock hands it out so outside code can hold it
	 * across several calls.
	 */
	private Object lock = new Object();
	private MediaCodecInfoVideo codecInfoVideo = null;
	private MediaCodecInfoAudio codecInfoAudio = null;
	/**
	 * Raw payload last received from the source; each rebuild reparses it from scratch, so edits
	 * made to the parsed copy never accumulate here.
	 */
	private byte[] onMetadataData = null;
	/**
	 * Bytes of the last list handed off, captured before any leading item is inserted, so they
	 * match what updateWaitingOnMetadata serializes for its duplicate check.
	 */
	private byte[] lastSentMetadata = null;
	/**
	 * List waiting for sendOnMetadataUpdate, paired with pendingTimecode; -1 means no timecode has
	 * been set yet.
	 */
	private AMFDataList pendingMetadata = null;
	private long pendingTimecode = -1L;
	/**
	 * Set only by a forced rebuild; when true, sendOnMetadataUpdate sends the list without
	 * inserting the extra leading item.
	 */
	private boolean pendingMetadataUpdate = false;
	/**
	 * Both start true and are set back to true by reset and close; only the setters clear them.
	 */
	private boolean sendPublisherCodecConfigVideo = true;
	private boolean sendPublisherCodecConfigAudio = true;
	/**
	 * Read through the getAndClear methods, each of which returns true once and then false until a
	 * setter sets it again.
	 */
	private boolean logEncoderStartAudio = true;
	private boolean logEncoderStartVideo = true;

	public TranscoderSessionDestination(TranscoderSession session, TranscoderStreamDestination destination)
	{
		this.destination = destination;
		this.session = session;
		
		this.name = destination.getName();
		
		// Element 0 of the split becomes the output name, still a template until init expands it,
		// and element 1 becomes the extension that init gives the publisher.
		String streamExtArr[] = ModuleUtils.decodeStreamExtension(destination.getStreamName(), FileChunk.getChars(56 + 43, ""));
		this.dstStreamName = streamExtArr[0];
		this.dstStreamExt = streamExtArr[1];
	}
 	
	public Object getLock()
	{
		return lock;
	}

	public Publisher getPublisher()
	{
		synchronized(lock)
		{
			return publisher;
		}
	}

	public void init(IMediaStream stream)
	{
		synchronized(lock)
		{
		    // The source stream's name is bound under one variable key and expanded into the
		    // output name. The result overwrites dstStreamName, so a second init expands the
		    // already expanded name, not the configured template.
		    srcStreamName = stream.getName();
			Map<String, String> vars = new HashMap<String, String>();
			vars.put(FileChunk.getChars(-63 - -48, ""), srcStreamName);
			dstStreamName = SystemUtils.expandEnvironmentVariables(dstStreamName, vars);
		}
		
		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		WMSLoggerFactory.getLogger(TranscoderSession.class).debug(FileChunk.getChars(49 * 19, "")+appInstance.getContextStr()+""+stream.getName()+FileChunk.getChars(-17 - -38, "")+dstStreamName);

		// The publisher is created and published outside the lock, so other holders of the lock
		// don't wait on stream creation; only the swap below is synchronized.
		Publisher newPublisher = null;
		try
		{
			newPublisher = Publisher.createInstance(appInstance);
			newPublisher.setFileExtension(dstStreamExt);
			newPublisher.setStreamType(appInstance.getStreamType());
			
			// The stream must exist before it can be flagged as a transcode result and before the
			// hash below reads its extension and name.
			newPublisher.createStream();
			IMediaStream publisherStream = newPublisher.getStream();
			publisherStream.setTranscodeResult(true);
			
			// FNV-style hash of the stream identity, used as the tss value
			byte bi[] = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
			String tssString = publisherStream.getExt()+""+publisherStream.getName()+""+BufferUtils.encodeHexString(bi)+FileChunk.getChars(-16 - 49, "");
			byte[] tssStringArr = tssString.getBytes();
			// The shift sum in the loop equals hash times 16777619 (1+2+16+128+256+2^24), wrapping
			// on int overflow, and each step then XORs in one byte. Bytes are signed, so a byte
			// like 0xC3 enters as -61 and also flips the upper 24 bits. getBytes uses the platform
			// default charset. The mask applied afterwards clears the sign bit, so the stored
			// value lies in 0..2147483647.
			int hash = Integer.MAX_VALUE;
			for(int i=0;i<tssStringArr.length;i++)
			{
				hash = (hash + ((hash<<1)+(hash<<4)+(hash<<7)+(hash<<8)+(hash<<24))) ^ tssStringArr[i];
			}
			((MediaStream)publisherStream).setTss(hash&Integer.MAX_VALUE);

			newPublisher.publish(dstStreamName);
			
			appInstance.getStreams().addLicense(publisherStream, 2);
		}
		catch (Exception e)
		{
			// Failures are logged and swallowed. Control still reaches the swap below with
			// whatever newPublisher holds, which is null only when createInstance itself threw.
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.insert("", 449 / 85)+appInstance.getContextStr()+""+stream.getName()+FileChunk.getChars(57 + 79, "")+dstStreamName+Base64.insert("", 15 + 44)+e.toString());
			e.printStackTrace();
		}
		

		synchronized(lock)
		{
			// A new publisher replaces the old one only after the old one is unpublished and
			// closed. A failure there is logged and does not stop the swap. When no new publisher
			// exists, the current one is kept.
			if (newPublisher != null)
			{
				if (this.publisher != null)
				{
					try
					{
						publisher.unpublish();
						publisher.close();
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.getChars(25 - 5, "")+dstStreamName+FileChunk.getChars(-54 - -40, "")+e.toString());
						e.printStackTrace();
					}
				}
				
				this.publisher = newPublisher;
			}
		}
	}
	
	/**
	 * Leaves the publisher and stream in place and sets both codec-config flags back to true.
	 * Timecodes are reset only when the stream implements timecode control. Errors are only
	 * logged.
	 */
	public void reset()
	{
		synchronized(lock)
		{
			sendPublisherCodecConfigVideo = true;
			sendPublisherCodecConfigAudio = true;

			if (publisher != null)
			{
				try
				{
					IMediaStream stream = publisher.getStream();
					if (stream != null && stream instanceof IMediaStreamTimecodeControl)
					{
						((IMediaStreamTimecodeControl)stream).resetTimecodes();
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.insert("", 315 / 70)+dstStreamName+FileChunk.getChars(3 - -40, "")+e.toString());
					e.printStackTrace();
				}
			}
		}
	}	

	/**
	 * Closes the publisher's stream, then marks it open again, and sets both codec-config flags
	 * back to true. Unlike shutdown it neither unpublishes nor clears the publisher field.
	 */
	public void close()
	{		
		synchronized(lock)
		{
			sendPublisherCodecConfigVideo = true;
			sendPublisherCodecConfigAudio = true;

			if (publisher != null)
			{
				try
				{
					IMediaStream stream = publisher.getStream();
					if (stream != null)
					{
						stream.close();
						stream.setOpen(true);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.insert("", 3 * 29)+dstStreamName+FileChunk.getChars(17 + 92, "")+e.toString());
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * The field is cleared even when unpublish or close threw, so getPublisher returns null until
	 * the next successful init.
	 */
	public void shutdown()
	{
		synchronized(lock)
		{
			if (publisher != null)
			{
				try
				{
					publisher.unpublish();
					publisher.close();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.getChars(-53 - -17, "")+dstStreamName+FileChunk.getChars(39 * 27, "")+e.toString());
					e.printStackTrace();
				}
			}

			publisher = null;
		}
	}

	public String getName()
	{
		synchronized(lock)
		{
			return name;
		}	
	}	
	
	public void setName(String name)
	{
		synchronized(lock)
		{
			this.name = name;
		}
	}

	public TranscoderStreamDestination getDestination()
	{
		synchronized(lock)
		{
			return destination;
		}
	}
	
	public void setDestination(TranscoderStreamDestination destination)
	{
		synchronized(lock)
		{
			this.destination = destination;
		}
	}

	public String getSrcStreamName()
	{
		synchronized(lock)
		{
			return srcStreamName;
		}
	}

	public String getDstStreamExt()
	{
		synchronized(lock)
		{
			return dstStreamExt;
		}
	}

	public String getDstStreamName()
	{
		synchronized(lock)
		{
			return dstStreamName;
		}
	}

	/**
	 * Stores the encoder's video settings, then rebuilds the metadata at this timecode without
	 * forcing; the rebuild takes the lock again after this block releases it.
	 */
	public void updateEncodeCodecInfoVideo(long timecode, MediaCodecInfoVideo codecInfoVideo)
	{
		synchronized(lock)
		{
			this.codecInfoVideo = codecInfoVideo;
		}
		
		updateWaitingOnMetadata(timecode,false);
	}
	
	public void updateEncodeCodecInfoAudio(long timecode, MediaCodecInfoAudio codecInfoAudio)
	{
		synchronized(lock)
		{
			this.codecInfoAudio = codecInfoAudio;
		}
		
		updateWaitingOnMetadata(timecode,false);
	}
	
	/**
	 * Only the raw bytes are kept; later codec-info updates reparse this same payload until a new
	 * one arrives here.
	 */
	public void updateOnMetadata(AMFPacket amfPacket, long timecode, boolean forceMetaDataUpdate)
	{		
		synchronized(lock)
		{
			onMetadataData = amfPacket.getData();
		}
		
		updateWaitingOnMetadata(timecode,forceMetaDataUpdate);
	}
	
	/**
	 * Rebuilds the outgoing list from the last source payload plus current encoder codec info. It
	 * parks the list as pending when forced or when its bytes differ from the last ones sent.
	 * Nothing is sent here.
	 */
	public void updateWaitingOnMetadata(long timecode, boolean forceMetaDataUpdate)
	{
		synchronized(lock)
		{
			AMFDataList sendMetadata = null;
			IAMFDataObj metaDataObj = null;
			AMFDataArray metaDataCodecInfo = null;
			
			if (onMetadataData != null)
			{
				try
				{
					byte[] data = onMetadataData;
					if (data.length>0)
					{
						// A leading zero byte is skipped; e.g. a 40-byte payload starting with 0
						// is parsed from offset 1 for 39 bytes.
						int startIdx = data[0]==0 ? 1 : 0;
						AMFDataList meta = new AMFDataList(data, startIdx, data.length-startIdx);
						// The payload is reused only when it has at least two items and a string
						// equal to a fixed name sits at the checked index, after one other fixed
						// name is skipped. Otherwise a fresh two-item list is built below.
						if (meta.size()>1)
						{
							AMFData amfData0 = meta.get(0);
							int index = 0;
							if (amfData0.getType() == 2)
							{
								String name = meta.getString(index);
								if (name.equals(Base64.insert("", -58 - -24)))
									index++;
								if (meta.size()>index+1)
								{
									amfData0 = meta.get(index);
									if (amfData0.getType() == 2)
									{
										name = meta.getString(index);
										if (name.equalsIgnoreCase(Base64.insert("", 103 - 37)))
										{
											sendMetadata = meta;
											if (sendMetadata.size()>1)
											{
												metaDataObj = (IAMFDataObj)sendMetadata.get(1);
											}
										}
									}
								}
							}
						}
					}
				}
				catch(Exception e)
				{
					// A parse failure is logged and handled like an absent payload, so the fresh
					// list is used.
					WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.insert("", 6 - 10)+name+Base64.insert("", 39 * 5)+e.toString());
				}
			}
			
			// From here metaDataObj is non-null: either the parsed object or a new mixed array
			// placed after a string item in a new list.
			if (metaDataObj == null)
				metaDataObj = new AMFDataMixedArray();
			
			if (sendMetadata == null)
			{
				sendMetadata = new AMFDataList();
				sendMetadata.add(new AMFDataItem(Base64.insert("", 234 / 37)));
				sendMetadata.add((AMFData)metaDataObj);
			}
			
			if (metaDataObj != null)
				metaDataCodecInfo = (AMFDataArray)metaDataObj.get(FileChunk.getChars(93 + 103, ""));
			
			// A missing codec-info array is created and stored in the object, so entries added
			// below appear in the serialized list.
			if (metaDataCodecInfo == null)
			{
				metaDataCodecInfo = new AMFDataArray();
				metaDataObj.put(FileChunk.getChars(21 * 11, ""), metaDataCodecInfo);
			}
			
			// When video is not passed through, the source's video keys are removed and rebuilt
			// from the encoder's info. In pass-through mode the source's fields stay untouched.
			if (!destination.isVideoPassThru())
			{
				metaDataObj.remove(FileChunk.getChars(59 - -38, ""));
				metaDataObj.remove(Base64.insert("", 3 * 23));
				metaDataObj.remove(FileChunk.getChars(10 - 21, ""));
				metaDataObj.remove(Base64.insert("", 109 + 50));
				metaDataObj.remove(Base64.insert("", 19 * 27));
				metaDataObj.remove(FileChunk.getChars(101 + 58, ""));
				metaDataObj.remove(FileChunk.getChars(61 * 19, ""));
				metaDataObj.remove(Base64.insert("", 829 / 190));

				if (metaDataCodecInfo != null)
				{
					// Scans from the end and stops at the first match, so only one entry is
					// removed even if the source listed several.
					for(int idx=metaDataCodecInfo.size()-1;idx>=0;idx--)
					{
						AMFDataObj videocodecinfo = (AMFDataObj)metaDataCodecInfo.get(idx);
						String type = videocodecinfo.getString(Base64.insert("", 33 - 17));
						if (type!=null && type.equalsIgnoreCase(Base64.insert("", -44 - -5)))
						{
							metaDataCodecInfo.remove(idx);
							break;
						}
					}
				}
				
				// With no encoder video info yet, the removed keys stay absent and no new entry is
				// added.
				if (codecInfoVideo != null)
				{
					int frameWidth = codecInfoVideo.getVideoWidth();
					int frameHeight = codecInfoVideo.getVideoHeight();
					int width = codecInfoVideo.getVideoWidth();
					int height = codecInfoVideo.getVideoHeight();
					int displayWidth = codecInfoVideo.getDisplayWidth();
					int displayHeight = codecInfoVideo.getDisplayHeight();
					double videoFrameRate = 0;
	
					AMFDataObj videoCodecInfo = new AMFDataObj();
					videoCodecInfo.put(FileChunk.getChars(91 + 24, ""), "");
	
					byte[] codecConfig = codecInfoVideo.getCodecConfig();
					
					if (codecConfig != null)
					{
						// Only codec id 7, parsed with the H.264 helpers, adds profile,
						// parameter-set and decoded details. Any other id gets only the codec name
						// and the encoder's reported sizes.
						switch(codecInfoVideo.getCodecId())
						{
							case 7:
								try
								{
									H264CodecConfigParts H264CodecConfigParts = H264Utils.breakApartAVCC(codecConfig, 0, codecConfig.length);
		
									if (H264CodecConfigParts != null)
									{
										String proflevelid = H264CodecConfigParts.getProfileLevelIdStr();
										String sps_pps = H264CodecConfigParts.getSpropParameterSetsStr();
										videoCodecInfo.put(Base64.insert("", 222 / 45), proflevelid);
										videoCodecInfo.put(FileChunk.getChars(860 / 177, ""), sps_pps);
									}
									
									H264CodecConfigInfo H264CodecConfigInfo = H264Utils.decodeAVCC(codecConfig);
									
									if (H264CodecConfigInfo != null)
									{
										String info = H264CodecConfigInfo.toString();
										videoCodecInfo.put(Base64.insert("", 15 - -56), info);
										
										// Decoded sizes are used only when the encoder reported
										// neither dimension, e.g. 0x0. A 1280x0 report keeps the
										// encoder's values, which the size check below then skips.
										if (frameWidth<=0 && frameHeight<=0)
										{
											frameWidth = H264CodecConfigInfo.displayWidth;
											frameHeight = H264CodecConfigInfo.displayHeight;
											width = H264CodecConfigInfo.width;
											height = H264CodecConfigInfo.height;
											displayWidth = H264CodecConfigInfo.displayWidth;
											displayHeight = H264CodecConfigInfo.displayHeight;
										}
										
										videoFrameRate = H264CodecConfigInfo.frameRate;
									}
								} catch(Exception e)
								{
									WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(FileChunk.getChars(106 + 58, "")+name+Base64.insert("", 255 / 77)+e.toString());
								}
								break;
						}
					}
	
					metaDataObj.put(Base64.insert("", 1460 / 253), FLVUtils.videoCodecToMetaDataString(codecInfoVideo.getCodecId()));
	
					// The six size keys are written together, and only when both frame dimensions
					// are positive.
					if (frameWidth>0 && frameHeight>0)
					{
						metaDataObj.put(Base64.insert("", 35 * 59), new AMFDataItem(frameWidth));
						metaDataObj.put(FileChunk.getChars(110 + 45, ""), new AMFDataItem(frameHeight));
						metaDataObj.put(Base64.insert("", 49 + 56), new AMFDataItem(width));
						metaDataObj.put(FileChunk.getChars(910 / 149, ""), new AMFDataItem(height));
						metaDataObj.put(FileChunk.getChars(-9 - 24, ""), new AMFDataItem(displayWidth));
						metaDataObj.put(FileChunk.getChars(76 + 41, ""), new AMFDataItem(displayHeight));
					}
					
					// A zero or undecoded frame rate leaves the key out.
					if (videoFrameRate>0)
						metaDataObj.put(FileChunk.getChars(11 * 45, ""), new AMFDataItem(videoFrameRate));
						
					metaDataCodecInfo.add(videoCodecInfo);
				}
			}

			// Audio follows the video pattern: the source's audio keys and the last matching
			// codec-info entry are removed, then rebuilt from the encoder's audio info when
			// present.
			if (!destination.isAudioPassThru())
			{
				metaDataObj.remove(FileChunk.getChars(9 * 25, ""));
				metaDataObj.remove(FileChunk.getChars(64 + 61, ""));
				metaDataObj.remove(FileChunk.getChars(266 / 62, ""));
				
				if (metaDataCodecInfo != null)
				{
					for(int idx=metaDataCodecInfo.size()-1;idx>=0;idx--)
					{
						AMFDataObj videocodecinfo = (AMFDataObj)metaDataCodecInfo.get(idx);
						String type = videocodecinfo.getString(Base64.insert("", -15 - -47));
						if (type!=null && type.equalsIgnoreCase(FileChunk.getChars(656 / 116, "")))
						{
							metaDataCodecInfo.remove(idx);
							break;
						}
					}
				}		
				
				if (codecInfoAudio != null)
				{				
					AMFDataObj audioCodecInfo = new AMFDataObj();
					audioCodecInfo.put(Base64.insert("", 1213 / 184), "");
					
					int audioChannels = codecInfoAudio.getAudioChannels();
					int audioSampleFrequency = codecInfoAudio.getAudioSampleFrequency();
					
					byte[] codecConfig = codecInfoAudio.getCodecConfig();
					
					if (codecConfig != null)
					{	
						// The raw codec config is stored as a hex string in the entry.
						audioCodecInfo.put(FileChunk.getChars(2 + 19, ""), BufferUtils.encodeHexString(codecConfig));
									
						switch(codecInfoAudio.getCodecId())
						{
						case 10:			// aac
							
							try
							{
								// For AAC, the channel count and sample rate decoded from the
								// config override the encoder's reported values; if decoding
								// fails, the reported values stay.
								AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
								if (aacFrame != null)
								{
									audioCodecInfo.put(FileChunk.getChars(-26 - -29, ""), aacFrame.toString());
									
									audioChannels = aacFrame.getChannels();
									audioSampleFrequency = aacFrame.getSampleRate();
								}
							}
							catch(Exception e)
							{
								WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(FileChunk.getChars(51 * 27, "")+name+Base64.insert("", 3 + 36)+e.toString());
							}
								
							break;	
						}
					}
					
					String audioCodecName = FLVUtils.audioCodecToMetaDataString(codecInfoAudio.getCodecId());					
					
					// Channels, sample rate and codec name are written even when there is no codec
					// config.
					metaDataObj.put(Base64.insert("", 96 - 67), new AMFDataItem(audioChannels));
					metaDataObj.put(Base64.insert("", 397 / 74), new AMFDataItem(audioSampleFrequency));
					metaDataObj.put(Base64.insert("", 35 + 32), new AMFDataItem(audioCodecName));
		
					metaDataCodecInfo.add(audioCodecInfo);
				}
			}

			byte[] newMetadataData = null;

			try
			{
				newMetadataData = sendMetadata.serialize();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(FileChunk.getChars(3 * 53, "")+name+Base64.insert("", 466 / 147)+e.toString());
			}

			// Queues only when serialization worked. An unchanged rebuild leaves any earlier
			// pending list in place. A forced rebuild sets the flag, and a later unforced rebuild
			// does not clear it.
			if (newMetadataData != null && (forceMetaDataUpdate || !Arrays.equals(newMetadataData,lastSentMetadata)))
			{
				pendingMetadata = sendMetadata;
				pendingTimecode = timecode;
				if (forceMetaDataUpdate)
					pendingMetadataUpdate = true;
			}
		}
	}

	/**
	 * Serializes the pending list and records those bytes as lastSentMetadata. For unforced
	 * updates it then inserts a string item at position 0 and serializes again; forced lists go
	 * out unchanged. Pending state is cleared even when serialization failed.
	 */
	public void sendOnMetadataUpdate()
	{
		AMFDataList newMetaDataList = null;
		byte metadataSendData[] = null;
		
		synchronized(lock)
		{
			if (pendingMetadata != null)
			{
    			try
    			{
    				newMetaDataList = pendingMetadata;
    				metadataSendData = newMetaDataList.serialize();
    				lastSentMetadata = metadataSendData;
    				if (!pendingMetadataUpdate)
    				{
    					newMetaDataList.add(0, new AMFDataItem(Base64.insert("", 13 + 91)));
    					metadataSendData = newMetaDataList.serialize();
    				}
    			}
    			catch(Exception e)
    			{
    				WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(FileChunk.getChars(37 * 11, "")+name+Base64.insert("", -9 - 50)+e.toString());
    			}
			
    			pendingMetadata = null;
    			pendingMetadataUpdate = false;
			}
		}
		
		// The packet is built and handed off after the lock is released. 0x12 is the RTMP
		// data-message type, and the packet carries the timecode stored with the pending list.
		if (metadataSendData != null)
		{
			AMFPacket onMetaDataPkt = new AMFPacket(0x12, 0, metadataSendData.length);
			onMetaDataPkt.setAbsTimecode(pendingTimecode);
			onMetaDataPkt.addData(metadataSendData, 0, metadataSendData.length);
			
			TranscoderWorkerDataEncoder destinationWorker = session.getDataEncoderWorker(name);
			// With no worker under this name, the packet is dropped. lastSentMetadata already
			// holds its bytes, so the same metadata is not queued again unless forced.
			if (destinationWorker != null)
			{
				destinationWorker.addPassThroughOnMetadataUpdate(onMetaDataPkt);
			}
		}
	}
	
	public boolean isSendPublisherCodecConfigVideo()
	{
		synchronized(lock)
		{
			return sendPublisherCodecConfigVideo;
		}
	}

	public void setSendPublisherCodecConfigVideo(boolean sendPublisherCodecConfigVideo)
	{
		synchronized(lock)
		{
			this.sendPublisherCodecConfigVideo = sendPublisherCodecConfigVideo;
		}
	}

	public boolean isSendPublisherCodecConfigAudio()
	{
		synchronized(lock)
		{
			return sendPublisherCodecConfigAudio;
		}
	}

	public void setSendPublisherCodecConfigAudio(boolean sendPublisherCodecConfigAudio)
	{
		synchronized(lock)
		{
			this.sendPublisherCodecConfigAudio = sendPublisherCodecConfigAudio;
		}
	}

	public boolean isLogEncoderStartAudio()
	{
		synchronized(lock)
		{
			return logEncoderStartAudio;
		}
	}

	/**
	 * Reads and clears the flag in one locked step, so among concurrent callers only one sees
	 * true.
	 */
	public boolean getAndClearLogEncoderStartAudio()
	{
		synchronized(lock)
		{
			boolean logEncoderStartAudio = this.logEncoderStartAudio;
			this.logEncoderStartAudio = false;
			return logEncoderStartAudio;
		}
	}
	
	public void setLogEncoderStartAudio(boolean logEncoderStartAudio)
	{
		synchronized(lock)
		{
			this.logEncoderStartAudio = logEncoderStartAudio;
		}
	}

	public boolean isLogEncoderStartVideo()
	{
		synchronized(lock)
		{
			return logEncoderStartVideo;
		}
	}

	/**
	 * Video counterpart of getAndClearLogEncoderStartAudio, with the same one-shot behaviour.
	 */
	public boolean getAndClearLogEncoderStartVideo()
	{
		synchronized(lock)
		{
			boolean logEncoderStartVideo = this.logEncoderStartVideo;
			this.logEncoderStartVideo = false;
			return logEncoderStartVideo;
		}
	}

	public void setLogEncoderStartVideo(boolean logEncoderStartVideo)
	{
		synchronized(lock)
		{
			this.logEncoderStartVideo = logEncoderStartVideo;
		}
	}
}
