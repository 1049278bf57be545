/*
 * Streams the audio frames of an MP3 file and describes the file to clients. init builds a
 * random-access reader plus a scheduled read-ahead wrapper over it. open layers a Bitstream on
 * that wrapper and runs readMetadata, which parses the first frame to derive sample rate,
 * channels, frame count and duration, collects ID3 tags and duration into serialized AMF metadata,
 * and fixes the one-byte audio tag header. seek maps a timecode to a byte offset in proportion to
 * the stream size. The two writePackets variants then read frame after frame, either writing them
 * as type 8 chunked messages or queuing AMFPacket objects, with timestamps derived from a running
 * sample count. Shared position state is guarded by lock, and the expected order is
 * setMediaReaderItem, setProperties, init, open, then seek or setStreamPosition followed by
 * writePackets.
 */
package com.lanteza.wms.mediareader.mp3;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.io.ScheduledRandomAccessReaderWrapper;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameAttachedPicture;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.buffered.Bitstream;
import javazoom.jl.decoder.buffered.Header;

import org.farng.mp3.AbstractMP3FragmentBody;
import org.farng.mp3.MP3File;
import org.farng.mp3.id3.AbstractID3v1;
import org.farng.mp3.id3.AbstractID3v2Frame;

public class MediaReaderMP3 implements IMediaReader
{
	/**
	 * Number of bytes seek reads at the estimated offset when it looks for the next frame
	 * boundary.
	 */
	public static final int SYNCBLOCKSIZE = 10240;
	protected IRandomAccessReader fileStream = null;
	/**
	 * Read-ahead wrapper around fileStream; the Bitstream reads through it, so playback position
	 * follows this wrapper's file pointer.
	 */
	protected ScheduledRandomAccessReaderWrapper fileReader = null;
	protected Bitstream bitstream = null;
	protected boolean errorReported = false;
	protected IMediaStream stream = null;
	/**
	 * Monitor for bitstream and position updates; init replaces it with the stream object when one
	 * is given, so other code locking that stream is serialized with this reader.
	 */
	protected Object lock = new Object();
	protected String mediaReaderType = Base64.insert("", 646 / 107);
	protected String mediaReaderExt = FileChunk.getChars((-32 - 51), "");
	/**
	 * Scratch buffers reused on every frame: syncHeader receives the 4 header bytes of the current
	 * frame, packetHeader holds the single audio tag byte, and workBuffer holds a chunk header of
	 * up to 12 bytes.
	 */
	protected byte syncHeader[];
	protected byte packetHeader[];
	protected byte workBuffer[];
	protected MediaReaderItem mediaReaderItem = null;
	protected MediaReaderMP3NodeData nodeData = null;
	protected int frequency = 0;
	protected int bitrate = 0;
	protected int samplesPerFrame = 0;
	/**
	 * streamSize is the file length minus the leading offset before the first frame and the
	 * trailing size reported by the Bitstream, so it counts only audio frame bytes.
	 */
	protected long streamSize = 0;
	protected long headerOffset = 0;
	protected long tailOffset = 0;
	protected long maxFrames = 0;
	/**
	 * A value of -1 means not yet computed; getDuration then measures the file on its own, and
	 * close sets it back to -1.
	 */
	protected long duration = -1;
	protected long length = 0;
	protected int channels = 0;
	protected int layers = 3;
	/**
	 * List of ByteBuffers, each holding one serialized AMF list (a name item followed by a data
	 * object); it is filled by decodeID3V2Tags and readMetadata.
	 */
	protected List metaData = null;
	/**
	 * When set, both writePackets variants report end of stream at once, so the reader only serves
	 * metadata.
	 */
	protected boolean justID3Tags = false;
	protected boolean readID3Tags = true;
	protected boolean readAttachedPictures = true;
	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = FileChunk.getChars((-22 - (-61)), "");
	/**
	 * Number of samples already sent; timestamps are computed from it, so seeking and
	 * setStreamPosition must keep it in step with the file position.
	 */
	protected long currentSample = 0;
	protected boolean bitrateErrorSent = false;
	protected int readAheadSize = 16384;
	/**
	 * The trigger defaults to half the read-ahead size, e.g. 16384 gives 8192; both values are
	 * passed to the read-ahead wrapper in init.
	 */
	protected int readAheadTrigger = (readAheadSize / 2);
	protected String randomAccessReaderClass = FileChunk.getChars((17 * 11), "");
	protected IApplicationInstance appInstance = null;
	/**
	 * When enabled, frame count and duration for constant-bitrate files are recomputed from the
	 * measured spacing of up to window+1 frames instead of the first header alone.
	 */
	protected boolean calculateMoreAccurateFrameSize = false;
	protected int calculateMoreAccurateFrameWindow = 100;
	protected boolean isVBR = false;
	protected long saveLastAudioPos = 0;
	protected int saveLastAudioSize = 0;
	protected Header h = null;
	/**
	 * Pictures from ID3v2 attached-picture frames, keyed by picture type, so a later picture of
	 * the same type replaces an earlier one.
	 */
	protected Map<Integer, ID3V2FrameAttachedPicture> attachedPictures = new HashMap<Integer, ID3V2FrameAttachedPicture>();
	
	/**
	 * Sizes the scratch buffers; the packetHeader value set here is only a starting value, because
	 * readMetadata recomputes it for every opened file.
	 */
	public MediaReaderMP3(){
		syncHeader = new byte[4];
		packetHeader = new byte[1];
		workBuffer = new byte[12];
		packetHeader[0] = (byte)0x2f;
	}
	
	public void setProperties(WMSProperties properties)
    {
		justID3Tags = properties.getPropertyBoolean(FileChunk.getChars((35 * 11), ""), false);
		readID3Tags = properties.getPropertyBoolean(FileChunk.getChars((54 + 65), ""), readID3Tags);
		readAttachedPictures = properties.getPropertyBoolean(FileChunk.getChars((399 / 71), ""), readAttachedPictures);
		readAheadSize = properties.getPropertyInt(FileChunk.getChars((7 * 7), ""), readAheadSize);
		// Resetting the trigger to half the new size first means that a configured read-ahead size
		// without an explicit trigger keeps the one-half ratio, e.g. 32768 gives 16384.
		readAheadTrigger = readAheadSize/2;
		readAheadTrigger = properties.getPropertyInt(Base64.insert("", (31  - (-55))), readAheadTrigger);
		randomAccessReaderClass = properties.getPropertyStr(Base64.insert("", (1363 / 196)), randomAccessReaderClass);
		calculateMoreAccurateFrameSize = properties.getPropertyBoolean(FileChunk.getChars((33 * 45), ""), calculateMoreAccurateFrameSize);
		calculateMoreAccurateFrameWindow = properties.getPropertyInt(Base64.insert("", (7 * 55)), calculateMoreAccurateFrameWindow);
		
		if(WMSLoggerFactory.getLogger(MediaReaderMP3.class).isDebugEnabled())
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.insert("", (625 / 92))+readAheadSize);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.insert("", (118 + 24))+readAheadTrigger);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.insert("", (48 + 103))+justID3Tags);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.insert("", (785 / 221))+readID3Tags);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.getChars((483 / 146), "")+readAttachedPictures);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.insert("", (35 - 26))+randomAccessReaderClass);
		}
    }
	
	/**
	 * Must be called before init, because init reads the file extension from this item.
	 */
	public void setMediaReaderItem(MediaReaderItem mr)
	{
		mediaReaderItem = mr;
	}
	
	/* IMediaReader */
	/**
	 * Initialize the MediaReader.  Called after the MediaReader has been instantiated.
	 * @param stream MediaStream that this MediaReader is associated with.
	 * @param readerType Type of MediaReader.  Each MediaReader can be associated with a string identifier (example: 'smil').
	 * This parameter is that MediaReader specific string.
	 */
	public void init(IApplicationInstance instance,IMediaStream stream, String readerType, String basePath, String mediaName)
	{
		appInstance = instance;
		this.stream = stream;
		// With no stream the private lock object stays in use.
		this.lock = stream != null ? stream : this.lock;
		mediaReaderType = mediaReaderType.toLowerCase();
		mediaReaderExt = mediaReaderType;
		
		this.basePath = basePath;
		this.mediaName = mediaName;
		
		// Throws a NullPointerException if setMediaReaderItem was not called first.
		this.mediaExtension = mediaReaderItem.getFileExtension();
		fileStream = RandomAccessReaderFactory.createInstance(appInstance,randomAccessReaderClass, this.basePath, this.mediaName, mediaExtension, this.stream);
		// Creating the wrapper does not open the file; open() opens fileStream and then this
		// wrapper, in that order.
		fileReader = new ScheduledRandomAccessReaderWrapper(this.stream, fileStream, readAheadSize, readAheadTrigger);

		appInstance.notifyMediaReaderInit(this, stream);
	}

	/* IMediaReader */
	public void open(String filePath, String type)
	{
		synchronized(lock)
		{
			// Reopening an open reader closes it first, which also resets the derived values and
			// fires the close notification.
			if (fileStream.isOpen())
				this.close();

			try
			{
				fileStream.open();
				
				//init buffered file stream
				fileReader.open();
				
				//init MP3 bit stream
				bitstream = new Bitstream(fileReader);

				errorReported = false;
				
				appInstance.notifyMediaReaderOpen(this, stream);

				// Throws when no positive duration can be derived; the catch below logs this only
				// once per open because of errorReported.
				readMetadata();
				
				appInstance.notifyMediaReaderExtractMetaData(this, stream);
			}
			catch(Exception e)
			{
				if(!errorReported)
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.insert("", (58 - -44)) + e.toString());
				errorReported=true;
			}
		}
	}
	
	/* IMediaReader */
	public void close()
	{
		try
		{
			synchronized(lock)
			{
				// Close runs from the decoder outward: Bitstream, then the read-ahead wrapper,
				// then the raw reader. Each step has its own catch so that a failure does not skip
				// the later ones.
				if(bitstream != null)
					bitstream.close();
				bitstream = null;
	
				try
				{
					if(fileReader!= null)
					{
						WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars((923 / 166), ""));
						fileReader.close();
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error((Base64.insert("", (-48 - (-63)))) + e.toString());
				}
	
				try
				{
					if(fileStream != null)
					{
						WMSLoggerFactory.getLogger(null).debug(Base64.insert("", (1034 / 166)));
						fileStream.close();
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.insert("", (49 * 57)) + e.toString());
				}
	
				frequency = 0;
				samplesPerFrame = 0;
				streamSize = 0;
				maxFrames = 0;
				headerOffset = 0;
				tailOffset = 0;
				// Resetting to -1 rather than 0 makes getDuration measure the file again instead
				// of returning a stale value.
				duration = -1;
				length = 0;
				bitrate = 0;
			}
			// The notification is sent outside the lock, and also after a failed close of the
			// wrapper or the reader, because those failures are caught inside.
			appInstance.notifyMediaReaderClose(this,  stream);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.getChars((64 - 39), "") + e.toString());
			e.printStackTrace();
		}
	}

	public boolean isOpen()
	{
		if(fileStream != null)
			return fileStream.isOpen();
		return false;
	}

	protected void readMetadata() throws Exception
	{
		Header header;
		try
		{
			// Reads the first frame to get the stream parameters; headerOffset is where that frame
			// begins, and tailOffset is the trailing byte count excluded from the audio.
			length = fileStream.length();
			header = bitstream.readFrame();
			if (header != null)
			{
				frequency = header.frequency();
				bitrate = header.bitrate();
				samplesPerFrame = header.samples_per_frame();
				headerOffset = bitstream.header_pos();
				tailOffset = bitstream.tail_size();
				// Example: a 4,001,128-byte file with headerOffset 1000 and tailOffset 128 gives
				// streamSize 4,000,000.
				streamSize = length - headerOffset - tailOffset;
				isVBR = header.vbr();
				// The stream size is cast to int for the frame estimate, so files above 2 GB do
				// not fit this call.
				maxFrames = header.max_number_of_frames((int)streamSize);
				// Example: 1152 samples per frame, 10000 frames and 44100 Hz give
				// round(11,520,000,000 / 44100) = 261224 ms. Because duration is positive only
				// when frequency is positive, sample2TC never divides by zero during playback.
				if (frequency > 0)
					duration = java.lang.Math.round( (1000.0*samplesPerFrame*maxFrames)/(double)frequency );
				else
					duration = 0;
				// Modes not listed leave channels at its previous value, which starts at 0.
				switch (header.mode())
				{
					case Header.STEREO:
						channels = 2;
						break;
					case Header.JOINT_STEREO:
						channels = 2;

						break;
					case Header.DUAL_CHANNEL:
						channels = 2;

						break;
					case Header.SINGLE_CHANNEL:
						channels = 1;

						break;
				}
				layers = header.layer();

				// Tags are decoded before the duration block below, because decodeID3V2Tags resets
				// metaData; the duration entry must be appended after it to survive.
				if(readID3Tags)
				{
					decodeID3V2Tags();
				}
			
				bitstream.closeFrame();
			}
		}
		catch(Exception e)
		{
			if(!errorReported)
				WMSLoggerFactory.getLogger(MediaReaderMP3.class).error((Base64.insert("", (57 * 35))) + e.toString());
			errorReported=true;
		}
		
		if(calculateMoreAccurateFrameSize == true && isVBR == false)
		{
			try
			{
				long lastPos = -1;
				int totalSize = 0;
				int avgCount = 0;
				// Rewinding makes the measurement start again from the first frame, since the
				// header read above has already moved the stream past it.
				bitstream.rewind();
				
				while(true)
				{
					if(lastPos > 0)
					{
						// The distance the file pointer moved while one frame was read counts as
						// that frame's size on disk; the first pass only records the starting
						// position.
						int chunkSize = (int)(fileReader.getFilePointer()-lastPos);
						totalSize += chunkSize;
						avgCount++;
						
						// The loop stops after window+1 measured frames, e.g. 101 with the default
						// of 100, or earlier at end of stream.
						if(avgCount > calculateMoreAccurateFrameWindow)
							break;
					}
					
					lastPos = fileReader.getFilePointer();
					
					header = bitstream.readFrame();

					if(header != null)
						bitstream.closeFrame();
					else
						break;
				}
				
				if(avgCount > 0)
				{
					double frameSize = (double)totalSize/(double)avgCount;
					if(frameSize > 0)
					{
						// Example: streamSize 4,000,000 with an average frame of 417.96 bytes
						// gives 9570 frames, and duration is then recomputed with the same formula
						// as above.
						maxFrames = (int)Math.round((double)streamSize/frameSize);
						if (frequency > 0)
							duration = java.lang.Math.round( (1000.0*samplesPerFrame*maxFrames)/(double)frequency );
					}
				}
			}
			catch(Exception e)
			{
				if(!errorReported)
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error((Base64.insert("", (12 - 50))) + e.toString());
				errorReported=true;
			}
		}
		
		// Appends a second AMF list carrying duration in seconds, sample rate and a byte-rate
		// figure; it is skipped when the duration is not positive.
		if (duration > 0)
		{
			if(metaData == null)
				metaData = new ArrayList();
			AMFDataObj data = new AMFDataObj();
			double durationSeconds = ((double) duration)/1000.0;
			data.put(Base64.insert("", (-1 - (-60))), new AMFDataItem(durationSeconds));
			data.put(FileChunk.getChars((423 / 118), ""), new AMFDataItem(FileChunk.getChars((100 + 72), "")));
			if (frequency > 0)
				data.put(Base64.insert("", (1483 / 223)), new AMFDataItem(frequency));
			if (streamSize > 0 && duration > 0)
				data.put(Base64.insert("", (94 + 90)), new AMFDataItem(streamSize*1000/(duration*1024)));
			AMFDataList dataList = new AMFDataList();
			dataList.add(new AMFDataItem(FileChunk.getChars((1373 / 233), "")));
			dataList.add(data);
			byte[] metaDataBin = dataList.serialize();
			metaData.add(ByteBuffer.wrap(metaDataBin));
		}

		try
		{
			// Rewinds so that playback begins at the first frame after header and ID3 parsing.
			bitstream.rewind();
			// The byte follows the FLV audio tag layout: high nibble 2 for MP3, bits 2-3 the rate
			// class, bit 1 the 16-bit flag, bit 0 stereo. Example: stereo at 44100 Hz gives 0x22+1
			// = 0x23, then OR 0x0c gives 0x2f; mono at 22050 Hz gives 0x22 OR 0x08 = 0x2a.
			packetHeader[0] = (byte)0x22;
			packetHeader[0] += channels-1;
			
			if (frequency >= 32000)
			 	packetHeader[0] = (byte)(packetHeader[0] | 0x0c);
			else if (frequency >= 22050)
				packetHeader[0] = (byte)(packetHeader[0] | 0x08);
			else if (frequency >= 11025)
				packetHeader[0] = (byte)(packetHeader[0] | 0x04);
			
			// When the client passes the version test, the rate class is forced to the highest
			// value (0x2e), and the stereo bit is set for two or more channels.
			if(isConfigDecodeCapable(stream))
			{
				packetHeader[0] = (byte)0x2e;
				if(channels >= 2)
					packetHeader[0] |= (byte)0x01;
			}
		}
		catch(Exception e)
		{
			if(!errorReported)
				WMSLoggerFactory.getLogger(MediaReaderMP3.class).error((Base64.insert("", (62 - 34))) + e.toString());
			errorReported=true;
		}
		
		// A missing or zero duration makes open fail; writePackets also refuses to send frames
		// while duration is not positive.
		if(duration <= 0)
			throw new Exception(FileChunk.getChars((43 * 41), "") + mediaName);
	}
	
	/**
	 * Returns true only when the stream has a client and that client's testFlashVersion returns a
	 * non-negative verdict for the empty minimum-version array.
	 */
	protected boolean isConfigDecodeCapable(IMediaStream stream)
	{
		if (stream != null)
		{
			IClient fc = stream.getClient();
			if (fc != null)
			{
				int minimumRequiredVersion[] = new int[] { };
				int verdict = fc.testFlashVersion(minimumRequiredVersion);
				if (verdict >= 0)
					return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Collects ID3v2 frames, and after them ID3v1 fields, into one AMF object, renaming keys
	 * through the virtual host's tag map. It also stores attached pictures and replaces metaData
	 * with a list holding one serialized entry when any tag was found.
	 */
	protected void decodeID3V2Tags()
	{
		IRandomAccessReader ioStream = null;

		try
		{
			int tagCount = 0;
			AMFDataObj frameAMFData = new AMFDataObj();
			// The tag parser needs a java.io.File, so a second reader is opened only to resolve
			// the path; it is closed at the end, even after a failure.
			ioStream = RandomAccessReaderFactory.createInstance(appInstance,randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
			ioStream.open();
			MP3File mp3File = new MP3File(new java.io.File(ioStream.getPath()),false);
			if (mp3File != null)
			{
				Iterator it;
				Object tagobj;
				// Without a stream an empty map is used, so every tag keeps its raw frame
				// identifier as its key.
				Map tagMap = stream != null ? stream.getStreams().getVHost().getMp3TagMap() : new HashMap();

				if (mp3File.hasID3v2Tag())
				{
					AbstractID3v2Frame frame;
					it = mp3File.getID3v2Tag().iterator();
					
					while (it.hasNext())
					{
						// These initial values are only shown in the log messages when reading a
						// frame fails.
						String frameId = Base64.insert("", (893/185));
						String value = FileChunk.getChars((50-47), "");
						try
						{
							frame = (AbstractID3v2Frame) it.next();
							AbstractMP3FragmentBody tagBody = frame.getBody();
							if (tagBody != null)
							{
								// Get a description of the body
								frameId = frame.getIdentifier();
								String frameIdBase = frameId;
								// Identifiers longer than four characters are cut to four for the
								// picture check and the tag map lookup, while the unmapped key
								// keeps the full identifier.
								if(frameIdBase.length() > 4)
									frameIdBase = frameIdBase.substring(0, 4);
								
								value = tagBody.getBriefDescription();
								if(value != null)
								{	                            						
	                            // Picture fields are read one by one inside their own try, so a
	                            // missing or mistyped field leaves the defaults, and the picture
	                            // is stored only if its data bytes were read.
	                            if(readAttachedPictures && frameIdBase.equals(Base64.insert("", (120+73))) )	//Check for supported frame
	                            {
	                            	int pictureTextEncoding = 0;
	    	                		int pictureType = 0x10;
	    	                		String pictureMimeType = null;
	    	                		String pictureDescription = null;
	    	                		byte[] pictureData = null;
	    	                		try
	    	                		{
	    		                		Long pictureTextEncodingObj = (Long) tagBody.getObject(FileChunk.getChars((-40 - 35), ""));
	    		                		if(pictureTextEncodingObj != null)
	    		                			pictureTextEncoding = pictureTextEncodingObj.intValue();
	    		                		
	    		                		Long pictureTypeObj = (Long) tagBody.getObject(Base64.insert("", (1423/254)));
	    		                		if(pictureTypeObj != null)
	    		                			pictureType = pictureTypeObj.intValue();
	    		                		
	    		                		pictureMimeType = (String) tagBody.getObject(FileChunk.getChars((1 + 93), ""));
	    		                		pictureDescription = (String) tagBody.getObject(FileChunk.getChars((-9 - 59), ""));
	    		                		pictureData = (byte[])tagBody.getObject(Base64.insert("", (59 - 44)));
	    	                		}
	    	                		catch(Exception e)
	    	                		{}
	    	                		
	    	                		if(pictureData != null)
	    	                		{
	    	                			ID3V2FrameAttachedPicture attachedPicture = new ID3V2FrameAttachedPicture();
	    	                			attachedPicture.setTextEncoding(pictureTextEncoding);
	    	                			attachedPicture.setPictureType(pictureType);
	    	                			attachedPicture.setPictureData(pictureData);
	    	                			if(pictureMimeType != null)
	    	                				attachedPicture.setMimeType(pictureMimeType);
	    	                			if(pictureDescription != null)
	    	                				attachedPicture.setDescription(pictureDescription);
	    	                			// Keyed by picture type, so a second picture of the same
	    	                			// type replaces the first.
	    	                			attachedPictures.put(new Integer(pictureType), attachedPicture);
	    	                		}
	                            } 
	                            
								// A tag map entry is itself a map; its output-name entry, when
								// present, becomes the AMF key, otherwise the frame identifier is
								// used.
								tagobj = tagMap.get(frameIdBase);
								
			                	if(tagobj != null)
			                	{
			                		Map tagObjMap = (Map)tagobj;
			                		Object outKey = tagObjMap.get(FileChunk.getChars((11 - (-63)), ""));
	        		                if(outKey != null)
	        		                	frameAMFData.put((String)outKey, new AMFDataItem(value));
	        		                else
	        		                	frameAMFData.put(frameId, new AMFDataItem(value));
			                	}
			                	else
			                		frameAMFData.put(frameId, new AMFDataItem(value));
								tagCount++;
								}
							}
						}
						catch (UnsupportedOperationException e)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.getChars((49 + 94), "") + frameId + Base64.insert("", (61 - 46)) + value + Base64.insert("", (13 * 55)) + e.toString());
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.insert("", (15 - (-32))) + frameId + FileChunk.getChars((354 / 97), "") + value + Base64.insert("", (89 + 56)) + e.toString());
						}
					}
				}

				// ID3v1 fields are added after the ID3v2 frames, so a v1 field whose key matches
				// an earlier v2 key overwrites its value in frameAMFData. Empty or null fields are
				// skipped.
				if (mp3File.hasID3v1Tag())
				{
					AbstractID3v1 mp3tag = mp3File.getID3v1Tag();

					String frameId;
					// Extract the SongName tag
					try
					{
						if (mp3tag.getSongTitle() != null)
						{
							if (mp3tag.getSongTitle().length() > 0)
							{
								frameId = FileChunk.getChars((465/106), "");
								String value = mp3tag.getSongTitle();
								tagobj = tagMap.get(frameId);
			                	if(tagobj != null)
			                	{
			                		Map tagObjMap = (Map)tagobj;
			                		// Unlike the ID3v2 path, the mapped output name is used here
			                		// without a fallback when the map entry exists.
			                		frameAMFData.put((String)tagObjMap.get(FileChunk.getChars((-63-62), "")), new AMFDataItem(value));
			                	}
			                	else
			                		frameAMFData.put(frameId, new AMFDataItem(value));
								tagCount++;
							}
						}
					}
					catch (UnsupportedOperationException e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.insert("", (51*45)) + e.toString());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.insert("", (26 - 48)) + e.toString());
					}
					
					// Extract the SongArtist tag
					try
					{	
						if (mp3tag.getLeadArtist() != null)
						{
							if (mp3tag.getLeadArtist().length() > 0)
							{
								frameId = Base64.insert("", (113+58));
								String value = mp3tag.getLeadArtist();
			                	tagobj = tagMap.get(frameId);
			                	if(tagobj != null)
			                	{
			                		Map tagObjMap = (Map)tagobj;
			                		frameAMFData.put((String)tagObjMap.get(FileChunk.getChars((132 / 35), "")), new AMFDataItem(value));
			                	}
			                	else
			                		frameAMFData.put(frameId, new AMFDataItem(value));
								tagCount++;
							}
						}
					}
					catch (UnsupportedOperationException e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.insert("", (74+84)) + e.toString());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.getChars((117+103), "") + e.toString());
					}
					
					// Extract the SongAlbum tag
					try
					{	
						if (mp3tag.getAlbumTitle() != null)
						{
							if (mp3tag.getAlbumTitle().length() > 0)
							{
								frameId = FileChunk.getChars((678 / 143), "");
								String value = mp3tag.getAlbumTitle();
								tagobj = tagMap.get(frameId);
			                	if(tagobj != null)
			                	{
			                		Map tagObjMap = (Map)tagobj;
			                		frameAMFData.put((String)tagObjMap.get(FileChunk.getChars((55 * 7), "")), new AMFDataItem(value));
			                	}
			                	else
			                		frameAMFData.put(frameId, new AMFDataItem(value));
								tagCount++;
							}
						}
					}
					catch (UnsupportedOperationException e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.getChars((57 * 21), "") + e.toString());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.getChars((3 * 13), "") + e.toString());
					}

					// Extract the SongYear tag
					try
					{
						if (mp3tag.getYearReleased() != null)
						{
							if (mp3tag.getYearReleased().length() > 0)
							{
								frameId = FileChunk.getChars((27 * 45), "");
								String value = mp3tag.getYearReleased();
								tagobj = tagMap.get(frameId);
			                	if(tagobj != null)
			                	{
			                		Map tagObjMap = (Map)tagobj;
			                		frameAMFData.put((String)tagObjMap.get(FileChunk.getChars((88 + 2), "")), new AMFDataItem(value));
			                	}
			                	else
			                		frameAMFData.put(frameId, new AMFDataItem(value));
								tagCount++;
							}
						}
					}
					catch (UnsupportedOperationException e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.getChars((53 * 63), "") + e.toString());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.getChars((114 - 66), "") + e.toString());
					}

					// Extract the SongComment tag
					try
					{
						if (mp3tag.getSongComment() != null)
						{
							if (mp3tag.getSongComment().length() > 0)
							{
								frameId = Base64.insert("", (-18 - 55));
								String value = mp3tag.getSongComment();
								tagobj = tagMap.get(frameId);
			                	if(tagobj != null)
			                	{
			                		Map tagObjMap = (Map)tagobj;
			                		frameAMFData.put((String)tagObjMap.get(Base64.insert("", (-24 - (-3)))), new AMFDataItem(value));
			                	}
			                	else
			                		frameAMFData.put(frameId, new AMFDataItem(value));
								tagCount++;
							}
						}
					}
					catch (UnsupportedOperationException e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.getChars((364 / 82), "") + e.toString());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.getChars((326 / 108), "") + e.toString());
					}
					
					// Extract the SongGenre tag
					try
					{
						if (mp3tag.getSongGenre() != null)
						{
							if (mp3tag.getSongGenre().length() > 0)
							{
								frameId = Base64.insert("", (-59 - 59));
								String value = mp3tag.getSongGenre();
								tagobj = tagMap.get(frameId);
			                	if(tagobj != null)
			                	{
			                		Map tagObjMap = (Map)tagobj;
			                		frameAMFData.put((String)tagObjMap.get(FileChunk.getChars((82 + 86), "")), new AMFDataItem(value));
			                	}
			                	else
			                		frameAMFData.put(frameId, new AMFDataItem(value));
								tagCount++;
							}
						}
					}
					catch (UnsupportedOperationException e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.getChars((-31 - 58), "") + e.toString());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.getChars((41 * 53), "") + e.toString());
					}
					
					// Extract the SongTrackNumberOnAlbum tag
					try
					{
						if (mp3tag.getTrackNumberOnAlbum() != null)
						{
							if (mp3tag.getTrackNumberOnAlbum().length() > 0)
							{
								frameId = FileChunk.getChars((237 / 67), "");
								String value = mp3tag.getTrackNumberOnAlbum();
								tagobj = tagMap.get(frameId);
			                	if(tagobj != null)
			                	{
			                		Map tagObjMap = (Map)tagobj;
			                		frameAMFData.put((String)tagObjMap.get(FileChunk.getChars((59 - 17), "")), new AMFDataItem(value));
			                	}
			                	else
			                		frameAMFData.put(frameId, new AMFDataItem(value));
								tagCount++;
							}
						}
					}
					catch (UnsupportedOperationException e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.getChars((27 * 43), "") + e.toString());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.getChars((21 * 29), "") + e.toString());
					}
				}
			}

			// The logger is kept only when debug logging is on, so the per-tag dump below runs
			// only then.
			WMSLogger rl = WMSLoggerFactory.getLogger(MediaReaderMP3.class);
			if(!rl.isDebugEnabled())
				rl = null;
			
			// Clearing the list discards metadata from an earlier open; readMetadata appends the
			// duration entry afterwards.
			metaData = null;
			
			if (tagCount > 0)
			{
				if(metaData == null)
					metaData = new ArrayList();
				
				if(rl != null)
				{
					// Walks the first tagCount keys by position to log each tag with its value.
					for(int i=0;i<tagCount;i++)
					{
						String key = frameAMFData.getKey(i);
						AMFDataItem value = (AMFDataItem)frameAMFData.get(key);
						rl.debug(FileChunk.getChars((107 + 116), "")+key+""+value.toString());
					}
				}
				
				// Serialized as an AMF list of a name item followed by the tag object, the same
				// shape as the duration entry.
				AMFDataList dataList = new AMFDataList();
				dataList.add(new AMFDataItem(FileChunk.getChars((3*63), "")));
				dataList.add(frameAMFData);
				byte[] metaDataBin = dataList.serialize();
				metaData.add(ByteBuffer.wrap(metaDataBin));
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.getChars((336 / 50), "") + e.toString());
			e.printStackTrace();

		}
		
		// Runs after either outcome of the main try, so the temporary path reader is closed even
		// when parsing failed.
		try
		{
			if (ioStream != null)
				ioStream.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.getChars((23 * 55), "") + e.toString());
		}
	}

	public List getMetadata()
	{
		return metaData;
	}

	/**
	 * Returns quietly before open or after close, when there is no bitstream.
	 */
	public void rewind()
	{
		if(bitstream == null)
			return;
		
		synchronized(lock)
		{
			bitstream.rewind();
		}
	}

	/**
	 * Converts a sample count to milliseconds, truncating; e.g. 1152 samples at 44100 Hz give 26
	 * ms. frequency must be nonzero.
	 */
	protected long sample2TC(long sample)
	{
		return sample*1000L/frequency;
	}

	/**
	 * Inverse of sample2TC, also truncating; e.g. 1000 ms at 44100 Hz give 44100 samples.
	 */
	protected long tc2Sample(long timecode)
	{
		return timecode*frequency/1000L;
	}
	
	/**
	 * Calls touch() on the stream's client, if any; seek uses it between its blocking read and
	 * decode steps.
	 */
	public void touchClient()
	{
		if (stream != null) {
			IClient fc = stream.getClient();
			if (fc != null)
				fc.touch();
		}		
	}

	/* IMediaReader */
	
	public PlaylistSeekResult seek(long timecode, int flags)
	{
		PlaylistSeekResult seekResult = null;
		
		// Negative timecodes are clamped to zero; if the file no longer exists, null is returned
		// instead of a result.
		if(timecode <= 0)
			timecode = 0;
		
		if(!fileStream.exists())
			return null;
		
		if (duration > 0)
		{
			// Timecodes past the end are clamped to the duration, so a seek beyond the end goes to
			// the end of the stream.
			if(timecode > duration)
				timecode = duration;

			long filePos = -1;
			long sample = 0;
			IRandomAccessReader working = null;
			
			if (timecode <= 0)
			{
				filePos = headerOffset;
				sample = 0;
			}
			else
			{
				// Proportional byte estimate, e.g. headerOffset 1000, streamSize 4,000,000,
				// duration 250,000 and timecode 125,000 give 1000 + 2,000,000 = 2,001,000.
				long seekPos = headerOffset+(streamSize*timecode)/duration;
		
				if ( seekPos >= headerOffset+streamSize) 
				{
					// If here, seek to end of stream
					filePos = headerOffset+streamSize;
					sample = maxFrames*samplesPerFrame;
				}
				else
				{
					try {
						working = RandomAccessReaderFactory.createInstance(appInstance,randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
						working.open();
						long readAmt = SYNCBLOCKSIZE;
						
						// Near the end there are fewer than 10240 bytes left to read, so the start
						// moves back by one average frame (or 256 bytes when the frame count is
						// zero) and the read covers the rest of the file.
						if ((seekPos+readAmt) > working.length())
						{
							long avg = 0;
							if(maxFrames > 0)
								avg = streamSize / maxFrames;
							else
								avg = 256;
							if (avg > 0 && avg < seekPos)
								seekPos -= avg;
							readAmt = working.length()-seekPos;
						}
						working.seek(seekPos);
						byte[] buffer = new byte[(int)readAmt];
						touchClient();
						working.read(buffer,0,buffer.length);
						touchClient();
						// Looks for the first frame in the block; a non-negative result is an
						// offset from seekPos where playback can start.
						int foffset = MP3Utils.decodeFirstChunkMP3(buffer,0,buffer.length,bitrate);
						touchClient();
						// If a frame is found, the sample is computed in proportion to the
						// timecode, e.g. 10000 frames × 1152 × 125,000 / 250,000 = 5,760,000. If
						// no frame is found past 95% of the duration, the seek goes to the end;
						// otherwise filePos stays -1 and the start-of-stream result below is used.
						if (foffset >= 0)
						{
							filePos = seekPos + foffset;
							sample = maxFrames*samplesPerFrame*timecode/duration;
						}
						else if ( (timecode*100.0/(double)duration) > 95)
						{
							filePos = headerOffset+streamSize;
							sample = maxFrames*samplesPerFrame;
						}
					}
					catch (Exception e) {}
				}
			}

			// The separate reader is closed whether or not the seek succeeded, and close errors
			// are ignored.
			try
			{
				if (working != null)
					working.close();
			} catch (Exception e) {}
			working = null;
			
			if (filePos >= 0)
			{			
				seekResult = new PlaylistSeekResult(0);
				// The timecode reported is derived from the chosen sample, not from the requested
				// timecode, so it can differ slightly from the request.
				seekResult.setResults(new MP3StreamPosition(filePos, sample), sample2TC(sample), 8, 0);
				seekResult.setVideoStreamPos(null);
			}
		}

		// Any failure, or a zero duration, falls back to the first frame at sample 0.
		if(seekResult == null)
		{
			seekResult = new PlaylistSeekResult(0);
			seekResult.setResults(new MP3StreamPosition(headerOffset,0), 0, 8, 0);
			seekResult.setVideoStreamPos(null);
		}
		
		return seekResult;
	}
	
	/**
	 * Reports the sample count together with the raw reader's file pointer, while
	 * setStreamPosition seeks the read-ahead wrapper.
	 */
	public IMediaReaderStreamPosition getStreamPosition()
	{
		MP3StreamPosition sp = new MP3StreamPosition();
		try
		{
			sp.setSample(currentSample);
			if(fileStream != null)
				sp.setFilePos(fileStream.getFilePointer());
		}
		catch(Exception e)
		{ 
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.getChars((11 + 91), "") + e.toString());
		}
		
		return sp;
	}

	/**
	 * The argument must be an MP3StreamPosition, or the cast throws before the try. The sample
	 * count is restored together with the file offset, so the next timestamps follow from the new
	 * position.
	 */
	public void setStreamPosition(IMediaReaderStreamPosition streamPosition)
	{
		MP3StreamPosition sp = (MP3StreamPosition)streamPosition;
		try
		{
			if(fileReader != null)
				fileReader.seek(sp.getFilePos());
			
			currentSample = sp.getSample();
		}
		catch(Exception e)
		{ 
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.getChars((124 + 20), "") + e.toString());
		}
	}
	
	/**
	 * Sends nothing and reports zero bytes written.
	 */
	public int rewriteLastPacket(int packetId, long timecode, boolean restart, IMediaStream stream, OutputStream outputStream, AMFObj amf, PlaylistCursor cursor,
			long[] packetCounts, FastPlaySettings fastPlaySettings)
	{
		return 0;
	}
	
	public void startPlayback()
	{
		return;
	}
	
	/**
	 * Sends nothing and reports zero bytes written.
	 */
	public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream outputStream, AMFObj amf, AMFObj amfPrimer, AMFObj audioPrimer, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results,
			long[] packetCounts, FastPlaySettings fastPlaySettings, boolean seek)
	{
		return 0;
	}
	
	/* IMediaReader */
	public int writePackets(IMediaStream stream, OutputStream outputStream, AMFObj amf, AMFObj amfPrimer, AMFObj audioPrimer, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results,
			long[] packetCounts, FastPlaySettings fastPlaySettings, boolean zeroTimecode)
	{
		// Writes frames as chunked type 8 messages directly to outputStream until the end of the
		// file, a loop break from the cursor, or the maximum timecode, and returns the number of
		// bytes written.
		int results_packetbytes = 0;
		
		if(justID3Tags)
		{
			results.setHitEnd(true);				// Flag EOF for reader
			return results_packetbytes;
		}
		
		if (duration <= 0)
		{
			results.setHitEnd(true);				// Flag EOF for reader
			return results_packetbytes;
		}

		// The null check takes the lock, but later readFrame calls run outside it; only the
		// per-frame processing below is locked.
		synchronized(lock)
		{
			if(bitstream== null)
			{
				results.setHitEnd(true);				// Flag EOF for reader
				return results_packetbytes;
			}
		}
		
		Header header = null;
		int totalPackets = 0;

		// A maximum of 0 makes the loop send a single frame per call.
		long maxAllowedTC = writeControl.getMaxTC();
		long timecode = cursor.getLastAudioTC();
		// A local copy is advanced per frame and copied back to currentSample after each sent
		// frame.
		long currentSample2 = currentSample;
		try
		{
			while (true)
			{
				header = bitstream.readFrame();
				if (header == null)
					break;
				
				synchronized(lock)
				{
					if(cursor.isBreakLoop())
						break;
					
					boolean sendAbsTC = cursor.isSendAbsAudioTC();
					// A frame size of zero or less stops sending and is logged once per reader.
					if (bitstream.framesize > 0)
					{
						int chunkStreamId = amf.getId();
						int streamId = this.stream.getSrc();
						// The payload is one audio tag byte, the four header bytes and framesize
						// bytes of frame data.
						int payloadSize = bitstream.framesize + 4 + 1;//5
						int type = 8;
						// A new chunk stream object also forces a full header that carries the
						// stream id.
						sendAbsTC = amf.isNew() | sendAbsTC;
						amf.setNew(false);

						long deltaTime = 0;
						// After a seek or restart, the first frame carries an absolute time
						// (sample time plus start offset). A negative result drops that frame, and
						// the following frames use deltas.
						if (cursor.isSendAbsAudioTC())
						{
							cursor.setSendAbsAudioTC(false);
	
							deltaTime = sample2TC(currentSample2) + cursor.getStartTCOffset();
							if(deltaTime < 0)
							{
								bitstream.closeFrame();
								continue;
							}
						}
						else
						{
							// Deltas are taken from the sample clock rather than summed per frame,
							// so truncation does not drift: at 44100 Hz with 1152 samples per
							// frame, sample 1152 gives 26 ms and sample 2304 gives 52 ms, so the
							// deltas are 26 and 26.
							deltaTime = sample2TC(currentSample2) - timecode;
						}
											
						timecode += deltaTime;
						currentSample2 += samplesPerFrame;
						
						// Keep stats
						cursor.setLastAudioTC(timecode);
						cursor.incAudioPacketCount();
						cursor.setLastTC(timecode);
		
						// Update current position
						currentSample = currentSample2;
		
						// Keep results
						results.setLastTC(timecode);
						results.incAudioPackets();
						totalPackets++;
						
						// Header size counts the first basic-header byte, plus 4 for the stream id
						// when needed, plus 4 for length and type, plus 3 for the timestamp, so it
						// is always 8 or 12 here.
						int packetHeaderSize = 1;
		
						// Zeroing happens after timecode and cursor were updated, so only the
						// value written on the wire becomes 0.
						if (zeroTimecode)
							deltaTime = 0;
						
						// workBuffer layout: [0] basic header, [1..3] timestamp, [4..6] payload
						// length, [7] message type, [8..11] stream id in little-endian order.
						workBuffer[0] = (byte) (chunkStreamId & 0xff);
						// The stream id is written only for a full 12-byte header, needed on
						// absolute timestamps or when this chunk stream last carried another
						// stream.
						if (sendAbsTC || (amf.getSrc() != streamId))
						{
							workBuffer[8] = (byte) (streamId & 0xff);
							workBuffer[9] = (byte) ((streamId >> 8) & 0xff);
							workBuffer[10] = (byte) ((streamId >> 16) & 0xff);
							workBuffer[11] = (byte) ((streamId >> 24) & 0xff);
							amf.setSrc(streamId);
							sendAbsTC = true;
							packetHeaderSize += 4;
						}

						workBuffer[4] = (byte) ((payloadSize >> 16) & 0xff);
						workBuffer[5] = (byte) ((payloadSize >> 8) & 0xff);
						workBuffer[6] = (byte) ((payloadSize) & 0xff);
						workBuffer[7] = (byte) (type & 0xff);
						amf.setSize(payloadSize);
						amf.setType(type);
						packetHeaderSize += 4;
		
						boolean hasExtendedTC = false;
						// Values of 0xFFFFFF or more are marked by three 0xff bytes and sent as a
						// 4-byte extended timestamp after the header.
						if(deltaTime >= 0xFFFFFF)
						{
							workBuffer[1] = (byte) 0xff;
							workBuffer[2] = (byte) 0xff;
							workBuffer[3] = (byte) 0xff;
							hasExtendedTC = true;
						}
						else
						{
							workBuffer[1] = (byte) ((deltaTime >> 16) & 0xff);
							workBuffer[2] = (byte) ((deltaTime >> 8) & 0xff);
							workBuffer[3] = (byte) ((deltaTime) & 0xff);
						}
						amf.setTimecode(deltaTime);
						packetHeaderSize += 3;
	
						if(AMFObj.AMFDEBUGHEADERSIZE)
						{
		            		String infoStr = Base64.insert("", (800/126))+packetHeaderSize;
		            		if(packetHeaderSize <= 4)
		            			WMSLoggerFactory.getLogger(null).error(infoStr);
		            		else
		            			WMSLoggerFactory.getLogger(null).info(infoStr);
						}
							
						// Chunk stream ids of 64 or more use a two-byte basic header, whose second
						// byte holds the id minus 64; workBuffer is then written from index 1, so
						// the total is still packetHeaderSize + 1 bytes.
						if (chunkStreamId >= 64)
						{
							byte[] basicHeader = new byte[2];
							switch (packetHeaderSize)
							{
								case 1:
									basicHeader[0] = (byte) 0xc0;
									break;
								case 4:
									basicHeader[0] = (byte) 0x80;
									break;
								case 8:
									basicHeader[0] = (byte) 0x40;
									break;
								case 12:
									basicHeader[0] = (byte) 0x00;
									break;
							}
							basicHeader[1] = (byte) ((chunkStreamId - 64) & 0xff);
							outputStream.write(basicHeader, 0, 2);
							outputStream.write(workBuffer, 1, packetHeaderSize - 1);
							results_packetbytes += (packetHeaderSize + 1);
						}
						else
						{
							// For ids below 64 the format bits are ORed into workBuffer[0]: 0x40
							// for the 8-byte header; the 12-byte header keeps bits 00.
							switch (packetHeaderSize)
							{
								case 1:
									workBuffer[0] |= (byte) 0xc0;
									break;
								case 4:
									workBuffer[0] |= (byte) 0x80;
									break;
								case 8:
									workBuffer[0] |= (byte) 0x40;
									break;
							}
							outputStream.write(workBuffer, 0, packetHeaderSize);
							results_packetbytes += (packetHeaderSize);
						}
						// The extended timestamp follows the message header directly.
						if (hasExtendedTC)
						{
							workBuffer[0] = (byte) ((deltaTime >> 24) & 0xff);
							workBuffer[1] = (byte) ((deltaTime >> 16) & 0xff);
							workBuffer[2] = (byte) ((deltaTime >> 8) & 0xff);
							workBuffer[3] = (byte) ((deltaTime) & 0xff);
							outputStream.write(workBuffer, 0, 4);
							results_packetbytes += 4;
						}
						// The audio tag byte and the frame's four header bytes start the payload
						// and count as its first 5 bytes.
						header.getSyncHeader(syncHeader);
						outputStream.write(packetHeader, 0, 1);
						results_packetbytes += 1;
						outputStream.write(syncHeader, 0, 4);
						results_packetbytes += 4;
						packetCounts[1]++;
		
						if (payloadSize > 0)
						{
							int n = bitstream.framesize;
							int packetOffset = 0;
							// The first chunk already carries 5 payload bytes, so its frame-data
							// share is the chunk size minus 5; later chunks get a one-byte or
							// two-byte continuation header and a full chunk.
							int totalSize = 4 + 1;
							do 
							{		
								// continuation chunks need their own one-byte or two-byte chunk header
								if (totalSize == 0)
								{
									if (chunkStreamId >= 64)
									{
										workBuffer[0] = (byte) 0xc0;
										workBuffer[1] = (byte) ((chunkStreamId - 64) & 0xff);
										outputStream.write(workBuffer, 0, 2);
										results_packetbytes += 2;
									}
									else
									{
										workBuffer[0] = (byte) ((0xc0) | (chunkStreamId & 0xff));
										outputStream.write(workBuffer, 0, 1);
										results_packetbytes += 1;
									}
									if (hasExtendedTC)
									{
										workBuffer[0] = (byte) ((deltaTime >> 24) & 0xff);
										workBuffer[1] = (byte) ((deltaTime >> 16) & 0xff);
										workBuffer[2] = (byte) ((deltaTime >> 8) & 0xff);
										workBuffer[3] = (byte) ((deltaTime) & 0xff);
										outputStream.write(workBuffer, 0, 4);
										results_packetbytes += 4;
									}
								}
								// Example: chunk size 128 and framesize 417 give pieces of 123,
								// 128, 128 and 38 bytes. A failed write is logged and skipped, and
								// the offset still advances, so the loop always ends at n.
								int chunkSize = cursor.getWriteControl().getChunkSize() - totalSize;
		
								if (chunkSize > (n - packetOffset))
									chunkSize = (n - packetOffset);
								try
								{
									outputStream.write(bitstream.frame_bytes, packetOffset, chunkSize);
									results_packetbytes += chunkSize;
								}						
								catch(Exception e)
								{
									WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.getChars((678/166), "") + packetOffset + "" + chunkSize + Base64.insert("", (206/37)) + e.toString());
								}
								packetOffset += (chunkSize);
								totalSize = 0;
							} while (packetOffset != n);
						}
						
						bitstream.closeFrame();
						
						// Stops after one frame when no maximum is set, or once the sent timecode
						// reaches the maximum.
						if (maxAllowedTC == 0)
							break;
					
						if (timecode >= maxAllowedTC)
							break;
					}
					else
					{
						if(!bitrateErrorSent)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.insert("", (1204/193)) + bitstream.framesize + Base64.insert("", (-61  - (-12))));
							bitrateErrorSent = true;
						}
						break;
					}
				}
			}
			
			// End of stream is flagged only when the decoder ran out of frames, not when the loop
			// ended on the cursor, the maximum timecode or a bad frame size.
			if (header == null)
				results.setHitEnd(true);				// Flag EOF for reader
			
		}		
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.insert("", (-38 - (-19))) + e.toString());
			e.printStackTrace();
		}
		
		results.setTotalSize(results_packetbytes);
		packetCounts[0] += results_packetbytes;
		
		return results_packetbytes;      
	}
	
	/**
	 * When duration is unknown, measures the file on a separate reader and Bitstream, using the
	 * same formulas as readMetadata, without changing any field. Errors leave the result at 0 or
	 * at the estimate from the first header.
	 */
	public long getDuration()
	{
		// duration already calculated
		if(duration >= 0)
			return duration;
	
		long fileDuration = 0;
		long computedDuration = 0;
		
		int sampleRate = 0;
		int samplesPerFrame = 0;
		long streamSize = 0;
		long maxFrames = 0;
		boolean vbr=false;

		IRandomAccessReader ras = null;
		Bitstream bitstreamTD = null;
		try{
			long headerOffset = 0;
			long tailOffset = 0;
	
			ras = RandomAccessReaderFactory.createInstance(appInstance,randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
			ras.open();
	
			bitstreamTD = new Bitstream(ras);
			
			Header header = bitstreamTD.readFrame();
	
			if (header != null)
			{
				sampleRate = header.frequency();
				samplesPerFrame = header.samples_per_frame();
				headerOffset = bitstreamTD.header_pos();
				tailOffset = bitstreamTD.tail_size();
				long fileSize = ras.length();
				streamSize = fileSize - headerOffset - tailOffset;
				vbr = header.vbr();
				maxFrames = header.max_number_of_frames((int)streamSize);
				
				if (sampleRate > 0)
					computedDuration = java.lang.Math.round( (1000.0*samplesPerFrame*maxFrames)/(double)sampleRate);
				else
					computedDuration = 0;
				bitstreamTD.closeFrame();
			}
			
			bitstreamTD.close();
			ras.close();
			fileDuration = computedDuration;
		}
		catch(Exception e){
			
		}
		
		// Same frame-spacing refinement as readMetadata, on the separate Bitstream; the measured
		// result replaces the first-header estimate.
		if(calculateMoreAccurateFrameSize == true && vbr == false)
		{
			try
			{
				long lastPos = -1;
				int totalSize = 0;
				int avgCount = 0;
				bitstreamTD.rewind();
				
				while(true)
				{
					if(lastPos > 0)
					{
						int chunkSize = (int)(ras.getFilePointer()-lastPos);
						totalSize += chunkSize;
						avgCount++;
						
						if(avgCount > calculateMoreAccurateFrameWindow)
							break;
					}
					
					lastPos = ras.getFilePointer();
					Header header = bitstreamTD.readFrame();
					
					if(header != null)
						bitstreamTD.closeFrame();
					else
						break;
				}
				
				if(avgCount > 0)
				{
					double frameSize = (double)totalSize/(double)avgCount;
					if(frameSize > 0)
					{
						int maxFramesVal = (int)Math.round((double)streamSize/frameSize);
						if (sampleRate > 0)
							computedDuration = java.lang.Math.round( (1000.0*samplesPerFrame*maxFramesVal)/(double)sampleRate);
						fileDuration = computedDuration;
					}
				}
			}
			catch(Exception e)
			{
				
			}
		}
		
		try
		{
			if (ras != null)
				ras.close();
			ras = null;			
		} 
		catch (Exception e) {}

		return fileDuration;
	}
	
	public long getLength()
	{
		if(fileStream != null)
			return fileStream.length();
		return 0;
	}
	
	public String getPath()
	{
		return fileStream.getPath();
	}
	
	public String getMediaExtension()
	{
		return mediaExtension;
	}

    public int sendZeroLengthPacket(int packetId, int timecode, boolean restart, IMediaStream mediaStream, OutputStream outputStream, AMFObj amf, PlaylistCursor cursor, PlaylistWriteControl writeControl,
			PlaylistReaderWriteResults results, long[] packetCounts, boolean skipFirst)
	{
    	return 0;
	}
	

	/* IMediaReader */
	public int writePackets(List<AMFPacket> toSend, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] packetCounts, FastPlaySettings fastPlaySettings)
	{
		// Same frame loop and timing as the byte-writing variant, but each frame becomes an
		// AMFPacket with an absolute timecode appended to toSend, so no chunk headers are built
		// here.
		int results_packetbytes = 0;
		
		if(justID3Tags)
		{
			results.setHitEnd(true);				// Flag EOF for reader
			return results_packetbytes;
		}
		
		if (duration <= 0)
		{
			results.setHitEnd(true);				// Flag EOF for reader
			return results_packetbytes;
		}

		synchronized(lock)
		{
			if(bitstream== null)
			{
				results.setHitEnd(true);				// Flag EOF for reader
				return results_packetbytes;
			}
		}
		
		Header header = null;
		int totalPackets = 0;

		long maxAllowedTC = writeControl.getMaxTC();
		long timecode = cursor.getLastAudioTC();
		long currentSample2 = currentSample;
		try
		{
			while (true)
			{
				header = bitstream.readFrame();
				if (header == null)
					break;
				
				synchronized(lock)
				{
					if(cursor.isBreakLoop())
						break;
					
					if (bitstream.framesize > 0)
					{
						long deltaTime = 0;
						if (cursor.isSendAbsAudioTC())
						{
							cursor.setSendAbsAudioTC(false);
	
							deltaTime = sample2TC(currentSample2) + cursor.getStartTCOffset();
							if(deltaTime < 0)
							{
								bitstream.closeFrame();
								continue;
							}
						}
						else
						{
							deltaTime = sample2TC(currentSample2) - timecode;
						}
											
						timecode += deltaTime;
						currentSample2 += samplesPerFrame;
						
						// Keep stats
						cursor.setLastAudioTC(timecode);
						cursor.incAudioPacketCount();
						cursor.setLastTC(timecode);
		
						// Update current position
						currentSample = currentSample2;
		
						// Keep results
						results.setLastTC(timecode);
						results.incAudioPackets();
						totalPackets++;
						
						// The packet gets the running absolute timecode, not the delta.
						AMFPacket packet = this.createPacket(header);
						packet.setAbsTimecode(timecode);
						toSend.add(packet);
						
						int size = packet.getSize();
						
						results_packetbytes += size;
						packetCounts[0] += size;
						packetCounts[1]++;
						
						bitstream.closeFrame();
						
						if (maxAllowedTC == 0)
							break;
					
						if (timecode >= maxAllowedTC)
							break;
					}
					else
					{
						if(!bitrateErrorSent)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.getChars((337/66), "") + bitstream.framesize + FileChunk.getChars((49*29), ""));
							bitrateErrorSent = true;
						}
						break;
					}
				}
			}
			
			if (header == null)
				results.setHitEnd(true);				// Flag EOF for reader
			
		}		
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.getChars((590/158), "") + e.toString());
			e.printStackTrace();
		}
		
		results.setTotalSize(results_packetbytes);
		packetCounts[0] += results_packetbytes;
		
		return results_packetbytes;      
	}
	
	/**
	 * Builds a type 8 packet of framesize + 5 bytes: the audio tag byte at offset 0, the 4 header
	 * bytes copied to offset 1, and the frame data copied to offset 5. Errors are logged, and the
	 * partly filled packet is still returned.
	 */
	protected AMFPacket createPacket(Header header)
	{
		AMFPacket packet = new AMFPacket(8,0,bitstream.framesize + 4 + 1);
		
		try
		{
			byte[] packetData = packet.getData();
			packetData[0] = packetHeader[0];
			header.getSyncHeader(syncHeader);
			
			packet.addDataEx(syncHeader, 0, 1, 4);
			byte[] data = bitstream.frame_bytes;
			packet.addDataEx(data, 0, 5, bitstream.framesize);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.insert("", (-48 - (-62))) + e.toString());
			e.printStackTrace();
		}
		
		return packet;
	}

}
