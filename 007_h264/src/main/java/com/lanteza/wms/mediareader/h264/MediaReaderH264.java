/*
 * Streams the samples of a parsed QuickTime/MP4 container to a client, either as RTMP chunks it
 * builds itself and writes to an OutputStream, or as AMFPacket objects added to a list. init
 * creates two random-access readers over the same file. open parses the container through one of
 * them, builds an H264Cursor that walks the audio, video and data samples, and has readMetadata
 * turn the track atoms into a serialized AMF metadata list. Each write loop takes the cursor's
 * current sample and fetches its bytes through a chain of asynchronous read-ahead requests. It
 * sends a codec config packet first whenever the sample description changes, and encodes relative
 * or absolute timecodes kept in the PlaylistCursor. The cursor, the read-ahead requests and
 * chunkWorkBuffer are shared across calls; the loops touch them inside synchronized(lock), and
 * init makes that lock the stream.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.io.ScheduledRandomAccessReaderWrapper;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IFasterByteArrayWriteControl;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GData;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GFont;
import com.lanteza.wms.mediareader.h264.util.QTParseContext;
import com.lanteza.wms.mediareader.h264.util.QTUtils;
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
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Level;

/**
 * Reads QuickTime/MP4 files with H.264 video, audio and data tracks and writes their samples
 * either as RTMP chunks or as AMF packets, using a read-ahead cursor over the sample tables.
 */

public class MediaReaderH264 implements IMediaReader, IQTDataDataToAMF
{
	/**
	 * Must be set through setMediaReaderItem before init, because init reads the file extension
	 * from it.
	 */
	protected MediaReaderItem mediaReaderItem = null;
	protected IMediaStream stream = null;

	/**
	 * Monitor held by every write loop for each sample step. init replaces it with the stream, so
	 * the stream and this reader serialize on the same object.
	 */
	protected Object lock = new Object();
	protected String mediaReaderType = FileChunk.getChars(522 / 163, "");
	protected String mediaReaderExt = Base64.insert("", 111 / 36);
	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = FileChunk.getChars(474 / 101, "");
	protected QTMediaContainer container = null;
	protected H264Cursor cursor = null;
	/**
	 * Passed to the H264Cursor built in open; set it before open for it to take effect.
	 * debugPackets uses type 1, and the read-ahead cursor is built with the constructor that takes
	 * no type.
	 */
	protected int cursorType = 2;

	// Read-Ahead
	protected H264Cursor cursorReadAhead = null;
	/**
	 * currReadAhead is the request whose packets are being consumed now. nextReadAhead is a
	 * request already scheduled for the samples after it, or null when none has been triggered
	 * yet.
	 */
	protected H264ReadAheadRequest currReadAhead = null;
	protected H264ReadAheadRequest nextReadAhead = null;
	/**
	 * When true, spent requests are added to readAheadCache and later cleared and reused by
	 * tiggerNextReadAhead instead of being allocated again.
	 */
	protected boolean cacheReadAhead = false;
	protected List<H264ReadAheadRequest> readAheadCache = new ArrayList<H264ReadAheadRequest>();
	/**
	 * Byte budget per read-ahead request. Planning stops only after the summed sample sizes exceed
	 * it, so one request can hold up to one sample more than this.
	 */
	protected int readAheadSize = 65536;
	/**
	 * Default is half the budget, 65536 / 2 = 32768. Packets a request marks isAfterTrigger cause
	 * getReadAheadPacket to schedule the following request.
	 */
	protected int readAheadTrigger = readAheadSize / 2;

	/**
	 * Handed to the parse context, and used as the buffer size (with half of it as the second
	 * argument) of the scheduled wrapper when bufferSeekIO is set.
	 */
	protected int indexBufferSize = 16 * 1024;
	protected boolean useDisplaySize = true;

	/**
	 * videoFileStream serves every sample read, including the metadata scan in readMetadata.
	 * metaFileStream is the index reader that open parses from; open closes and nulls it when no
	 * parsed atom holds a reference to it.
	 */
	protected IRandomAccessReader videoFileStream = null;
	protected IRandomAccessReader metaFileStream = null;

	/**
	 * Raw list of ByteBuffers holding serialized AMF. It is null before readMetadata runs and
	 * again after close.
	 */
	protected List metaData = null;
	/**
	 * Milliseconds. -1 means not yet known, which makes getDuration parse the file on its own.
	 */
	protected long duration = -1;
	/**
	 * Per-track sample counts copied from the cursor in open. -1 means unknown. videoSampleCount
	 * is used to spot the last video sample.
	 */
	protected long length = 0;
	protected long videoSampleCount = -1;
	protected long audioSampleCount = -1;
	protected long dataSampleCount = -1;

	/**
	 * Scratch buffer for chunk headers and the 5-byte video prefix. checkWorkBuffer grows it to
	 * the chunk size and never shrinks it.
	 */
	protected byte[] chunkWorkBuffer = null;
	protected int[] chunkHeaderValues = new int[5]; // 0=type,1=size,2=timecode,3=first byte

	/**
	 * Set by startPlayback. Only doSendEnhanceSeek is read here: writeGeneratedKeyFrame consumes
	 * it and clears it.
	 */
	protected boolean doSendVideoTrakInfo = false;
	protected boolean doSendAudioTrakInfo = false;
	protected boolean doSendEnhanceSeek = false;

	/**
	 * Keeps repeated open failures to a single warning. A successful open of both readers resets
	 * it.
	 */
	protected boolean errorReported = false;

	/**
	 * audioType is the first byte of every audio tag and audioExtraSize is the number of prefix
	 * bytes put before audio payloads. readMetadata can switch them to 47 and 1 for some audio
	 * sample descriptions.
	 */
	protected int audioType = 175;
	protected int audioExtraSize = 2;
	protected String randomAccessReaderClass = FileChunk.getChars(55 * 39, "");

	protected IApplicationInstance appInstance = null;

	/**
	 * The write loops compare these against 7 and 10. readMetadata sets audioCodec to 2 in the
	 * same case that changes audioType.
	 */
	protected int videoCodec = 7;
	protected int audioCodec = 10;
	protected boolean openAudioTrack = true;
	protected boolean openVideoTrack = true;

	/**
	 * Pick which track of each kind is used, counting from 0. open, readMetadata, the codec-config
	 * lookups and the read-ahead cursor all read them, so a change affects the next open.
	 */
	protected int trackIndexVideo = 0;
	protected int trackIndexAudio = 0;
	protected int trackIndexData = 0;
	protected String trackDataCharSet = FileChunk.getChars(580 / 170, "");
	/**
	 * Index of the data sample whose metadata readMetadata already merged into metaData. All three
	 * write loops skip that sample so it is not sent twice. -1 means none was found.
	 */
	protected long onMetadataSample = -1;
	/**
	 * When true, open parses the index through a ScheduledRandomAccessReaderWrapper instead of
	 * reading metaFileStream directly.
	 */
	protected boolean bufferSeekIO = false;
	/**
	 * Handed to each new read-ahead request so it can turn data-track samples into AMF. By default
	 * this reader's own dataDataToAMF does that.
	 */
	protected IQTDataDataToAMF dataDataToAMFHandler = this;

	public MediaReaderH264()
	{
	}

	static long noSample = -1;

	/**
	 * The trigger is reset to half the new size before its own property is read. So a custom size
	 * with no trigger property gives half of it; for example 131072 gives 65536.
	 */
	public void setProperties(WMSProperties props)
	{
		readAheadSize = props.getPropertyInt(FileChunk.getChars(47 - 3, ""), readAheadSize);
		readAheadTrigger = readAheadSize / 2;
		readAheadTrigger = props.getPropertyInt(FileChunk.getChars(60 + 31, ""), readAheadTrigger);

		indexBufferSize = props.getPropertyInt(FileChunk.getChars(781 / 146, ""), indexBufferSize);
		cacheReadAhead = props.getPropertyBoolean(Base64.insert("", 557 / 132), cacheReadAhead);
		randomAccessReaderClass = props.getPropertyStr(Base64.insert("", 60 - 46), randomAccessReaderClass);
		useDisplaySize = props.getPropertyBoolean(Base64.insert("", 53 + 116), useDisplaySize);
		bufferSeekIO = props.getPropertyBoolean(FileChunk.getChars(7 + 50, ""), bufferSeekIO);
		// bufferSeekIO is read under two property names. The first result is the default for the
		// second, so the second name wins whenever it is present.
		bufferSeekIO = props.getPropertyBoolean(Base64.insert("", 15 * 55), bufferSeekIO);

		if (WMSLoggerFactory.getLogger(MediaReaderH264.class).isDebugEnabled())
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.insert("", 27 - 17) + readAheadSize);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(FileChunk.getChars(-25 - -6, "") + readAheadTrigger);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.insert("", -8 - 9) + indexBufferSize);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.insert("", 37 + 22) + randomAccessReaderClass);
		}
	}

	public void setMediaReaderItem(MediaReaderItem mediaReaderItem)
	{
		this.mediaReaderItem = mediaReaderItem;
	}

	/**
	 * Builds two separate readers of the same class over the same file, so index parsing and
	 * sample reads keep their own file positions. Neither reader is opened here; open does that.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String readerType, String basePath, String mediaName)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		// Later synchronized blocks in the write loops use the stream itself as the monitor when
		// there is one.
		lock = (stream != null) ? stream : lock;

		this.mediaReaderType = this.mediaReaderType.toLowerCase();
		this.mediaReaderExt = this.mediaReaderType;

		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaReaderItem.getFileExtension();

		this.metaFileStream = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
		this.videoFileStream = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
		appInstance.notifyMediaReaderInit(this, stream);
	}

	/**
	 * Reopens from scratch: if the index reader is already open, close resets the cursor, metadata
	 * and counters first. On any failure container stays null, isOpen returns false and every
	 * write method returns 0.
	 */
	public void open(String baseName, String extension)
	{
		synchronized (lock)
		{
			if (metaFileStream.isOpen())
				close();

			try
			{
				metaFileStream.open();
				videoFileStream.open();

				errorReported = false;
			}
			catch (Exception e)
			{
				if (errorReported == false)
				{

					// Logs once with status 404 when either reader cannot be opened. The parse
					// below is then skipped because metaFileStream is not open.
					WMSLoggerFactory.getLogger(MediaReaderH264.class).log(Level.WARN, FileChunk.getChars(571 / 98, "") + e.toString(), null, FileChunk.getChars(575 / 135, ""), "", 404, mediaName); // 404=Content not found
				}
				errorReported = true;
			}

			if ((metaFileStream != null) && metaFileStream.isOpen())
			{
				try
				{
					length = metaFileStream.length();

					// The context carries the client id, the index buffer size and which track
					// kinds to parse. After parsing it also reports whether atoms still reference
					// the index reader.
					QTParseContext context = new QTParseContext();
					context.setClientId(stream.getClientId());
					context.setIndexBufferSize(indexBufferSize);
					context.setParseAudioTrack(openAudioTrack);
					context.setParseVideoTrack(openVideoTrack);

					context.setIndexFilePtr(metaFileStream);

					IRandomAccessReader indexFileStream = metaFileStream;

					// Only the temporary wrapper is closed after parsing; metaFileStream itself
					// stays open for the check on the index reference count below.
					if (bufferSeekIO)
					{
						indexFileStream = new ScheduledRandomAccessReaderWrapper(stream, metaFileStream, indexBufferSize, indexBufferSize / 2);
						indexFileStream.open();
					}

					container = QTUtils.parseQTMediaContainer(indexFileStream, indexFileStream.length(), context);

					if (indexFileStream != metaFileStream)
					{
						indexFileStream.close();
						indexFileStream = null;
					}

					if (container != null)
					{
						appInstance.notifyMediaReaderOpen(this, stream);

						QTAtommoov moovAtom = container.getMoovAtom();

						QTAtomtrak videoAtom = moovAtom.getVideoTrack(trackIndexVideo);
						QTAtomtrak audioAtom = moovAtom.getAudioTrack(trackIndexAudio);
						QTAtomtrak dataAtom = moovAtom.getDataTrack(trackIndexData);
						// The atoms may be null for track kinds the file lacks; the cursor is
						// built with whatever exists.
						cursor = new H264Cursor(videoAtom, audioAtom, dataAtom, cursorType);

						if (cursor != null)
						{
							videoSampleCount = cursor.getVideoSampleCount();
							audioSampleCount = cursor.getAudioSampleCount();
							dataSampleCount = cursor.getDataSampleCount();
						}

						// Must run after the cursor exists, because it scans the first data
						// samples through the cursor and then restores the cursor's position.
						readMetadata();

						appInstance.notifyMediaReaderExtractMetaData(this, stream);

						// When no parsed atom kept a reference to the index reader, it is closed
						// and nulled. Otherwise it stays open so sample tables can still be read
						// from it later.
						if (context.getIndexRefCount() <= 0)
						{
							metaFileStream.close();
							metaFileStream = null;
						}
					}

					// Parsing that returns no container is logged once with status 500, separately
					// from the exception path below.
					if (container == null)
					{
						if (errorReported == false)
						{

							WMSLoggerFactory.getLogger(MediaReaderH264.class).log(Level.WARN,
									Base64.insert("", 568 / 128), null, FileChunk.getChars(-47 - -37, ""), "", 500, mediaName);
						}
						errorReported = true;
					}
				}
				catch (Exception e)
				{
					if (errorReported == false)
					{

						WMSLoggerFactory.getLogger(MediaReaderH264.class).log(Level.WARN,
								FileChunk.getChars(1056 / 204, "") + e.toString(), null, Base64.insert("", 436 / 68), "", 404, mediaName);
					}
					errorReported = true;
					// Clears a partly built container so isOpen reports false after a parse
					// exception.
					container = null;
				}
			}
		}
	}

	public boolean isOpen()
	{
		return (container != null);
	}

	public void close()
	{
		// Cleared first so isOpen turns false before the readers are closed.
		container = null;

		try
		{
			if (videoFileStream != null)
				videoFileStream.close();
			if (metaFileStream != null)
				metaFileStream.close();
			if (cursor != null)
				cursor.close();
		}
		catch (Exception e)
		{
			// A failure while closing is logged, and the counters below are still reset and the
			// close notification still sent.
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.insert("", 5 + 79) + e.toString());
		}

		metaData = null;
		duration = -1;
		videoSampleCount = -1;
		dataSampleCount = -1;
		audioSampleCount = -1;
		cursor = null;
		length = 0;
		onMetadataSample = -1;

		appInstance.notifyMediaReaderClose(this, stream);
	}

	/**
	 * Builds one AMF mixed array of stream properties from the moov atom, serializes it as a
	 * two-element AMF list and stores it as the only entry of metaData. It also caches duration in
	 * milliseconds and may switch the audio tag header.
	 */
	protected void readMetadata()
	{
		if (container == null)
		{
			metaData = null;
			return;
		}

		metaData = new ArrayList();
		AMFDataMixedArray mixed = new AMFDataMixedArray();

		QTAtommoov moovAtom = container.getMoovAtom();

		QTAtomtrak videoAtom = moovAtom.getVideoTrack(trackIndexVideo);
		QTAtomstbl videoStblAtom = (videoAtom == null) ? null : videoAtom.getMdiaAtom().getMinfAtom().getStblAtom();
		QTAtomtrak audioAtom = moovAtom.getAudioTrack(trackIndexAudio);
		QTAtomstbl audioStblAtom = (audioAtom == null) ? null : audioAtom.getMdiaAtom().getMinfAtom().getStblAtom();

		// look for a metadata packet at the start of the data track
		if ((cursor != null) && (cursor.getDataSampleCount() > 0))
		{
			IMediaReaderStreamPosition streamPos = getStreamPosition();
			// Scans at most 10 samples and stops at the first sample with time above 0. Each data
			// sample is read straight from videoFileStream under that reader's monitor, not
			// through read-ahead, because read-ahead state is for playback.
			for (int i = 0; i < 10; i++)
			{
				int packetType = cursor.getCurrentType();
				if (cursor.getTimeMillis() > 0)
					break;

				if ((packetType == 18) || (packetType == 15))
				{
					try
					{
						long fileLoc = cursor.getFileLoc();
						long packetSize = cursor.getSize();

						if (packetSize > 0)
						{
							byte[] buff = new byte[(int) packetSize];
							int rsize = 0;
							synchronized (videoFileStream)
							{
								videoFileStream.seek(fileLoc);
								rsize = videoFileStream.read(buff, 0, (int) packetSize);
							}
							if (rsize == packetSize)
							{
								AMFDataList amfdl = new AMFDataList(buff);
								// The first list entry must be an AMF string (AMF0 type 2) for its
								// name to be compared. A leading marker entry is dropped so the
								// message name becomes entry 0.
								if ((amfdl != null) && (amfdl.size() > 1) && (amfdl.get(0).getType() == 2))
								{
									// drop a leading marker entry before the message name
									String msgName = amfdl.getString(0);
									if (msgName.equals(FileChunk.getChars(23 * 47, "")))
									{
										amfdl.remove(0);
									}
									if ((amfdl.size() > 1) && (amfdl.get(0).getType() == 2) && amfdl.getString(0).equalsIgnoreCase(Base64.insert("", 88 + 1)))
									{
										int pktVType = amfdl.get(1).getType();
										// AMF0 type 3 is an object and type 8 is a mixed (ECMA)
										// array. Their keys are copied into `mixed` first, so the
										// properties put later overwrite keys of the same name.
										if ((pktVType == 3) || (pktVType == 8))
										{
											if (pktVType == 3)
											{
												AMFDataObj mobj = (AMFDataObj) amfdl.get(1);
												for (String mkey : (List<String>) (List) mobj.getKeys())
													mixed.put(mkey, mobj.get(mkey));
											}
											else if (pktVType == 8)
											{
												AMFDataMixedArray marray = (AMFDataMixedArray) amfdl.get(1);
												for (String mkey : (List<String>) (List) marray.getKeys())
													mixed.put(mkey, marray.get(mkey));
											}
											// Remembers which sample carried the metadata so the
											// write loops skip it; the scan then stops at the
											// check below.
											onMetadataSample = cursor.getSample();
										}
									}
								}
							}
						}
					}
					catch (Exception e)
					{
					}
				}

				if (onMetadataSample >= 0)
					break;

				cursor.moveNextSample();
				if (cursor.isAtEnd())
					break;
			}
			// Puts the cursor back where it was before the scan, so playback still starts at the
			// first sample.
			setStreamPosition(streamPos);
		}

		// tracks
		AMFDataArray tracks = new AMFDataArray();
		int tc = moovAtom.getTrakCount();
		for (int i = 0; i < tc; i++)
		{
			// One object per track holds its timescale, its duration, its language (a fixed string
			// when the track has none) and an array of its content types.
			QTAtomtrak trak = moovAtom.getTrak(i);
			if (trak != null)
			{
				AMFDataObj trackObj = new AMFDataObj();
				trackObj.put(FileChunk.getChars(4 - 53, ""), new AMFDataItem(trak.getMdiaAtom().getTimescale()));
				trackObj.put(FileChunk.getChars(521 / 78, ""), new AMFDataItem(trak.getMdiaAtom().getDuration()));
				String trackLang = trak.getLanguageStr();
				if (trackLang.length() <= 0)
					trackLang = Base64.insert("", 39 * 47);
				trackObj.put(FileChunk.getChars(15 * 25, ""), new AMFDataItem(trackLang));

				AMFDataArray contentArray = new AMFDataArray();
				Iterator contentTypes = trak.getMdiaAtom().getMinfAtom().getStblAtom().getDataTypes().iterator();
				while (contentTypes.hasNext())
				{
					AMFDataObj contentTypeObj = new AMFDataObj();
					String contentType = (String) contentTypes.next();
					
					contentTypeObj.put(FileChunk.getChars(101 - 86, ""), new AMFDataItem(contentType));
					
					if (contentType.equals(FileChunk.getChars(55 - -1, "")) == true)
					{
						// Only one particular content type gets text style details from the
						// track's QTTX3GData, and only when that data exists. The style, box and
						// font values go into nested objects.
						QTTX3GData tx3gData = trak.getMdiaAtom().getMinfAtom().getStblAtom().getTX3GData();
						if (tx3gData != null)
						{
							AMFDataObj fsd = new AMFDataObj();
							contentTypeObj.put(FileChunk.getChars(-17 - -49, ""), fsd);
							
							AMFDataObj bd = new AMFDataObj();
							contentTypeObj.put(Base64.insert("", 721 / 116), bd);
							
							contentTypeObj.put(Base64.insert("", 223 / 53), new AMFDataItem(tx3gData.displayFlags));
							contentTypeObj.put(FileChunk.getChars(35 * 35, ""), new AMFDataItem(tx3gData.justificationHoriz));
							contentTypeObj.put(FileChunk.getChars(13 - -11, ""), new AMFDataItem(tx3gData.justificationVert));
							contentTypeObj.put(FileChunk.getChars(-54 - 41, ""), new AMFDataItem(tx3gData.backgroundColor));
	
							// textBox entries are stored in the order 0, 3, 1, 2 under four
							// different keys.
							bd.put(Base64.insert("", 24 + 16), new AMFDataItem(tx3gData.textBox[0]));
							bd.put(FileChunk.getChars(53 * 43, ""), new AMFDataItem(tx3gData.textBox[3]));
							bd.put(FileChunk.getChars(1685 / 248, ""), new AMFDataItem(tx3gData.textBox[1]));
							bd.put(FileChunk.getChars(40 - 34, ""), new AMFDataItem(tx3gData.textBox[2]));
	
							fsd.put(Base64.insert("", 291 / 45), new AMFDataItem(tx3gData.startChar));
							fsd.put(FileChunk.getChars(46 - -56, ""), new AMFDataItem(tx3gData.endChar));
							fsd.put(FileChunk.getChars(26 - -17, ""), new AMFDataItem(tx3gData.fontId));
							fsd.put(Base64.insert("", -7 - -11), new AMFDataItem(tx3gData.faceStyleFlags));
							fsd.put(FileChunk.getChars(-3 - -23, ""), new AMFDataItem(tx3gData.fontSize));
							fsd.put(Base64.insert("", 264 / 45), new AMFDataItem(tx3gData.textColor));
							
							if (tx3gData.fonts.size() > 0)
							{
								AMFDataObj fd = new AMFDataObj();
								contentTypeObj.put(FileChunk.getChars(59 * 19, ""), fd);
								// The font table maps each font id, written as a decimal string
								// key, to its font name.
								for(Integer fontId: tx3gData.fonts.keySet())
								{
									QTTX3GFont qttx3gFont = tx3gData.fonts.get(fontId);
									fd.put(qttx3gFont.fontId+"", new AMFDataItem(qttx3gFont.fontName));
								}
							}
							
						}
					}
					contentArray.add(contentTypeObj);
				}

				trackObj.put(Base64.insert("", 716 / 105), contentArray);
				tracks.add(trackObj);
			}
		}
		mixed.put(FileChunk.getChars(-26 - -49, ""), tracks);

		// audio object

		if (audioStblAtom != null)
		{
			mixed.put(Base64.insert("", 94 - 23), new AMFDataItem(audioStblAtom.getAudioChannels()));
			mixed.put(Base64.insert("", 41 * 53), new AMFDataItem(audioAtom.getMdiaAtom().getTimescale()));
		}

		if (videoStblAtom != null)
		{
			long videoTimescale = videoAtom.getMdiaAtom().getTimescale();
			double videoFrameRate = 0.0;
			if (videoStblAtom.getTimeToSample() != null)
				videoFrameRate = (double) videoTimescale / (long) videoStblAtom.getTimeToSample().get(0, 1);

			mixed.put(FileChunk.getChars(37 + 116, ""), new AMFDataItem(videoFrameRate));
		}

		mixed.put(FileChunk.getChars(51 + 1, ""), new AMFDataItem(2.0));

		// video object
		if (videoStblAtom != null)
		{
			AVCCData avccData = videoStblAtom.getAVCCData();
			if (avccData != null)
			{
				mixed.put(Base64.insert("", 15 * 15), new AMFDataItem(avccData.getAvcLevel()));
				mixed.put(FileChunk.getChars(-8 - 26, ""), new AMFDataItem(avccData.getAvcProfile()));
			}
		}

		if (audioStblAtom != null)
			mixed.put(Base64.insert("", 8 - 59), new AMFDataItem(audioStblAtom.getDataTypes().get(0)));

		if (videoStblAtom != null)
			mixed.put(FileChunk.getChars(75 + 47, ""), new AMFDataItem(videoStblAtom.getDataTypes().get(0)));

		if (videoStblAtom != null)
		{
			// useDisplaySize picks display or frame dimensions for the first width/height pair.
			// Both sets of dimensions are also written under their own keys.
			if (useDisplaySize)
			{
				mixed.put(FileChunk.getChars(-38 - 38, ""), new AMFDataItem(videoStblAtom.getDisplayWidth()));
				mixed.put(FileChunk.getChars(61 * 33, ""), new AMFDataItem(videoStblAtom.getDisplayHeight()));
			}
			else
			{
				mixed.put(FileChunk.getChars(38 - 21, ""), new AMFDataItem(videoStblAtom.getFrameWidth()));
				mixed.put(Base64.insert("", 610 / 144), new AMFDataItem(videoStblAtom.getFrameHeight()));
			}
			mixed.put(FileChunk.getChars(-33 - -28, ""), new AMFDataItem(videoStblAtom.getFrameWidth()));
			mixed.put(FileChunk.getChars(-52 - -42, ""), new AMFDataItem(videoStblAtom.getFrameHeight()));
			mixed.put(Base64.insert("", 27 * 29), new AMFDataItem(videoStblAtom.getDisplayWidth()));
			mixed.put(Base64.insert("", 254 / 40), new AMFDataItem(videoStblAtom.getDisplayHeight()));

			double framerate = videoStblAtom.getFrameRate();
			if (framerate > 0)
				mixed.put(FileChunk.getChars(95 - 64, ""), new AMFDataItem(framerate));
		}

		// The offset 8 bytes past the start of the moov atom, which skips its 4-byte size and
		// 4-byte type fields.
		mixed.put(FileChunk.getChars(861 / 187, ""), new AMFDataItem(container.getMoovAtom().getOffset() + 8));

		// other meta data
		double audioDuration = 0.0;
		if (audioAtom != null)
		{
			long audioTimescale = audioAtom.getMdiaAtom().getTimescale();
			long audioTrackDuration = audioAtom.getMdiaAtom().getDuration();
			audioDuration = (double) audioTrackDuration / (double) audioTimescale;
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.insert("", 27 * 7) + audioDuration + "" + audioTimescale + "" + audioTrackDuration);
		}

		double videoDuration = 0.0;
		if (videoAtom != null)
		{
			long videoTimescale = videoAtom.getMdiaAtom().getTimescale();
			long videoTrackDuration = videoAtom.getMdiaAtom().getDuration();
			videoDuration = (double) videoTrackDuration / (double) videoTimescale;
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(FileChunk.getChars(19 * 41, "") + videoDuration + "" + videoTimescale + "" + videoTrackDuration);
		}

		WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(FileChunk.getChars(21 * 45, "") + Math.max(audioDuration, videoDuration));
		double mediaDuration = Math.max(audioDuration, videoDuration);
		duration = Math.round(mediaDuration * 1000);
		mixed.put(Base64.insert("", 63 * 41), new AMFDataItem(mediaDuration));

		AMFDataList onMetaData = new AMFDataList();
		// The serialized list is a name string followed by the mixed array. It is wrapped in a
		// ByteBuffer and returned as is by getMetadata.
		onMetaData.add(new AMFDataItem(Base64.insert("", 61 * 13)));
		onMetaData.add(mixed);

		byte[] metaDataSerialized = onMetaData.serialize();
		metaData.add(ByteBuffer.wrap(metaDataSerialized));

		if (audioStblAtom != null)
		{
			List dataTypes = audioStblAtom.getDataTypes();
			byte[] audioCodecConfig = getAudioCodecConfig(0);

			// If the audio sample description lists one particular data type, or another one while
			// having no ESDS codec config, all tags switch to a one-byte audio header with first
			// byte 47 and audioCodec 2.
			if (dataTypes.contains(FileChunk.getChars(85 - 57, "")) || (dataTypes.contains(Base64.insert("", -36 - 42)) && (audioCodecConfig == null)))
			{
				audioType = 47;
				audioExtraSize = 1;
				audioCodec = 2;
			}
		}
	}

	/**
	 * Returns the cached value once readMetadata has run. Otherwise it parses the whole container
	 * through a fresh reader that it closes afterwards. Any exception, including a null container,
	 * leaves the duration at 0, so the result is 0.
	 */
	public long getDuration()
	{
		if (duration >= 0)
			return duration;

		double mediaDuration = 0.0;
		IRandomAccessReader fileReader = null;
		try
		{

			fileReader = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
			fileReader.open();

			QTParseContext context = new QTParseContext();
			context.setClientId(stream.getClientId());
			context.setIndexFilePtr(fileReader);

			QTMediaContainer container = QTUtils.parseQTMediaContainer(fileReader, fileReader.length(), context);
			QTAtomtrak videoAtom = container.getMoovAtom().getVideoTrack(trackIndexVideo);
			QTAtomtrak audioAtom = container.getMoovAtom().getAudioTrack(trackIndexAudio);

			double audioDuration = 0.0;
			if (audioAtom != null)
			{
				long audioTimescale = audioAtom.getMdiaAtom().getTimescale();
				long audioTrackDuration = audioAtom.getMdiaAtom().getDuration();
				audioDuration = (double) audioTrackDuration / (double) audioTimescale;
				WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.insert("", -29 - 57) + audioDuration + "" + audioTimescale + "" + audioTrackDuration);
			}

			double videoDuration = 0.0;
			if (videoAtom != null)
			{
				long videoTimescale = videoAtom.getMdiaAtom().getTimescale();
				long videoTrackDuration = videoAtom.getMdiaAtom().getDuration();
				videoDuration = (double) videoTrackDuration / (double) videoTimescale;
				WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(FileChunk.getChars(-4 - 13, "") + videoDuration + "" + videoTimescale + "" + videoTrackDuration);
			}

			mediaDuration = Math.max(audioDuration, videoDuration);
		}
		catch (Exception e)
		{
		}
		if (fileReader != null)
		{
			try
			{
				fileReader.close();
			}
			catch (Exception e)
			{
			}
			fileReader = null;
		}

		return Math.round(mediaDuration * 1000);
	}

	/**
	 * The data sample is reported as -1 when the cursor is past the last data sample, so restoring
	 * the position puts the data track back at its end. A reader that is not open returns a
	 * default position.
	 */
	public IMediaReaderStreamPosition getStreamPosition()
	{
		if (container == null)
			return new H264StreamPosition();
		return new H264StreamPosition(cursor.getAudioSample(), cursor.getVideoSample(), cursor.isAtDataEnd() ? -1 : cursor.getDataSample());
	}

	/**
	 * Negative audio or video samples leave that track where it is. A negative data sample moves
	 * the data track to its end instead.
	 */
	public void setStreamPosition(IMediaReaderStreamPosition streamPos)
	{
		if (container == null)
			return;
		H264StreamPosition h264StreamPos = (H264StreamPosition) streamPos;
		long audioSamp = h264StreamPos.getAudioSample();
		long videoSamp = h264StreamPos.getVideoSample();
		long dataSamp = h264StreamPos.getDataSample();
		if (audioSamp >= 0)
			cursor.setAudioSample(audioSamp);
		if (videoSamp >= 0)
			cursor.setVideoSample(videoSamp);
		if (dataSamp >= 0)
			cursor.setDataSample(dataSamp);
		else
			cursor.setDataAtEnd();
	}

	public long getLength()
	{
		return (videoFileStream != null) ? videoFileStream.length() : 0;
	}

	public String getMediaExtension()
	{
		return mediaExtension;
	}

	public List getMetadata()
	{
		return metaData;
	}

	public String getPath()
	{
		return this.basePath;
	}

	/**
	 * Moves all three tracks back to their first sample. Nothing happens when the reader is not
	 * open.
	 */
	public void rewind()
	{
		if (container == null)
			return;

		cursor.setAudioSample(0);
		cursor.setVideoSample(0);
		cursor.setDataSample(0);
	}

	/**
	 * Negative timecodes are clamped to 0 before seeking.
	 */
	public PlaylistSeekResult seek(long tc, int seekType)
	{
		if (tc <= 0)
			tc = 0;
		return internalSeek(tc, seekType);
	}

	/**
	 * Maps a time in milliseconds to a sample for each track. The video start is snapped to a key
	 * frame found according to seekType, and the audio and data starts are aligned to that key
	 * frame's time. The PlaylistSeekResult gets both a key-frame stream position and the raw
	 * per-track positions.
	 */
	protected PlaylistSeekResult internalSeek(long requestedTC, int seekType)
	{
		PlaylistSeekResult result = new PlaylistSeekResult(requestedTC);
		if (container == null)
			return result;

		long audioSample = -1;
		long keySample = -1;
		long videoSample = -1;
		long dataSample = -1;

		if (cursor.containsAudio())
		{
			audioSample = cursor.audioTimecodeToSample(cursor.audioTimeMillisToTimecode(requestedTC));
		}

		if (cursor.containsData())
		{
			dataSample = cursor.dataTimecodeToSample(cursor.dataTimeMillisToTimecode(requestedTC));

			// step forward (up to 10 samples) to the first data sample at or after the requested time
			if (dataSample >= 0)
			{
				// Example: a request for 5000 ms whose data sample sits at 4900 ms moves on to the
				// next sample if it is valid, up to 10 steps. Running past the last valid sample
				// sets the data sample to -1, which later means the data track is at its end.
				for (int i = 0; i < 10; i++)
				{
					long dTC = cursor.dataSampleToTimecode(dataSample);
					long dTCMS = cursor.dataTimecodeToTimeMillis(dTC);

					if (dTCMS >= requestedTC)
						break;
					if (!cursor.getDataSampleValid(dataSample + 1))
					{
						dataSample = -1;
						break;
					}
					else
						dataSample += 1;
				}
			}
		}

		if (cursor.containsVideo())
		{
			videoSample = cursor.videoTimecodeToSample(cursor.videoTimeMillisToTimecode(requestedTC));
			// seekType 1, 2 and 3 pass their value on to videoFindKeySample. Any other value
			// leaves keySample at -1, so the result's video position becomes (-1, -1, -1).
			switch (seekType)
			{
				case 1:
					keySample = cursor.videoFindKeySample(videoSample, 1);
					break;
				case 2:
					keySample = cursor.videoFindKeySample(videoSample, 2);
					break;
				case 3:
					keySample = cursor.videoFindKeySample(videoSample, 3);
					break;
			}
		}

		long endTC = 0;

		if (keySample >= 0)
		{
			// The key frame's time in milliseconds (mstc) is converted into each other track's
			// timescale, so audio and data start at the key frame rather than at the requested
			// time.
			long videoTC = cursor.videoSampleToTimecode(keySample);
			long mstc = cursor.videoTimecodeToTimeMillis(videoTC);
			long audioTC = cursor.audioTimeMillisToTimecode(mstc);

			long endAudioSample = cursor.audioTimecodeToSample(audioTC);
			long endDataSample = cursor.dataTimecodeToSample(cursor.dataTimeMillisToTimecode(mstc));

			// step forward (up to 10 samples) to the first data sample at or after the key frame time
			if (endDataSample >= 0)
			{
				for (int i = 0; i < 10; i++)
				{
					long dTC = cursor.dataSampleToTimecode(endDataSample);
					long dTCMS = cursor.dataTimecodeToTimeMillis(dTC);

					if (dTCMS >= mstc)
						break;
					if (!cursor.getDataSampleValid(endDataSample + 1))
					{
						endDataSample = -1;
						break;
					}
					else
						endDataSample += 1;
				}
			}

			audioTC = cursor.audioSampleToTimecode(endAudioSample);
			// If the audio sample found starts before the key frame, the next valid audio sample
			// is used. For example, key frame 4004 ms and audio sample 3994 ms move to the sample
			// at about 4017 ms.
			if (cursor.audioTimecodeToTimeMillis(audioTC) < mstc && cursor.getAudioSampleValid(endAudioSample + 1))
			{
				endAudioSample += 1;
				audioTC = cursor.audioSampleToTimecode(endAudioSample);
			}

			result.setVideoStreamPos(new H264StreamPosition(endAudioSample, keySample, endDataSample));

			// The reported video timecode is the earlier of the audio start and the key-frame time
			// when audio exists; otherwise it is the key-frame time.
			if (audioSample >= 0)
				result.setResultVideoTimecode(Math.min(cursor.audioTimecodeToTimeMillis(audioTC), mstc));
			else
				result.setResultVideoTimecode(mstc);

			cursor.resetVideoAtEnd();
		}
		else
		{
			result.setVideoStreamPos(new H264StreamPosition(-1, -1, -1));
		}

		if ((audioSample >= 0) && (videoSample >= 0))
		{
			long audioTC = cursor.audioSampleToTimecode(audioSample);
			long audioTCMS = cursor.audioTimecodeToTimeMillis(audioTC);
			long videoTC = cursor.videoSampleToTimecode(videoSample);
			long videoTCMS = cursor.videoTimecodeToTimeMillis(videoTC);

			// endTC is the earlier of the raw audio and video sample times. Each track that has a
			// position gets its at-end flag cleared so the cursor can move again after hitting the
			// end.
			endTC = Math.min(audioTCMS, videoTCMS);

			cursor.resetAudioAtEnd();
			cursor.resetVideoAtEnd();
		}
		else if (videoSample >= 0)
		{
			long videoTC = cursor.videoSampleToTimecode(videoSample);
			endTC = cursor.videoTimecodeToTimeMillis(videoTC);

			cursor.resetVideoAtEnd();
		}
		else if (audioSample >= 0)
		{
			long audioTC = cursor.audioSampleToTimecode(audioSample);
			endTC = cursor.audioTimecodeToTimeMillis(audioTC);

			cursor.resetAudioAtEnd();
		}

		if (dataSample >= 0)
			cursor.resetDataAtEnd();

		result.setResults(new H264StreamPosition(audioSample, videoSample, dataSample), endTC, 8, 1);
		result.setResultTimecode(endTC);
		result.setSearchTimecode(requestedTC);

		return result;
	}

	/**
	 * Grows the work buffer to at least chunkSize and keeps a larger one as it is, so repeated
	 * calls with the same size allocate nothing.
	 */
	protected void checkWorkBuffer(int chunkSize)
	{
		boolean needNewBuffer = false;
		if (chunkWorkBuffer == null)
			needNewBuffer = true;
		else if (chunkWorkBuffer.length < chunkSize)
			needNewBuffer = true;
		if (needNewBuffer)
			chunkWorkBuffer = new byte[chunkSize];
	}

	public void startPlayback()
	{
		this.doSendVideoTrakInfo = true;
		this.doSendAudioTrakInfo = true;
		doSendEnhanceSeek = true;
	}

	/**
	 * Asks the client to test its player version against reqVersion; any non-negative result
	 * counts as capable. Streams without a client are never capable.
	 */
	protected boolean isEnhancedSeekCapable(IMediaStream stream)
	{
		IClient client = stream.getClient();
		if (client != null)
		{
			int[] reqVersion = new int[]
			{
			};
			int version = client.testFlashVersion(reqVersion);
			return version >= 0;
		}
		return false;
	}

	/**
	 * Prefers the sample description stored in the read-ahead packet. This call also goes through
	 * getReadAheadPacket, which may block on or schedule I/O, and the later directOutput call for
	 * the same sample then finds the packet already loaded.
	 */
	protected long getSampleDesc(H264Cursor cursor, long sample, int packetType)
	{

		long sampleDesc = 0;
		H264ReadAheadPacket readAheadPacket = getReadAheadPacket(packetType, sample);
		if (readAheadPacket != null)
			sampleDesc = readAheadPacket.getSampleDesc();
		else
			sampleDesc = cursor.getSampleDesc();
		return sampleDesc;
	}

	/**
	 * Writes one video frame for a seek, or under seek target 4 keeps writing until the video
	 * sample reaches the seek start position; audio and data samples are stepped over without
	 * being sent. When the client is capable and enhanced seek is pending, the frames are
	 * bracketed by command 87 with direction 0 before and 1 after.
	 */
	public int writeGeneratedKeyFrame(IMediaStream mediaStream, OutputStream outStream, AMFObj audioAMFObj, AMFObj videoAMFObj, AMFObj broadcastAMFObj, PlaylistCursor playlistCursor,
			PlaylistWriteControl playlistwritecontrol, PlaylistReaderWriteResults playlistreaderwriteresults, long[] traffic, FastPlaySettings fastPlaySettings, boolean useAudioTC)
	{

		if (container == null)
			return 0;

		int totalSize = 0;
		int videoPacketsWritten = 0;
		boolean enhancedSeek = doSendEnhanceSeek;
		doSendEnhanceSeek = false;

		long seekToSample = (playlistCursor.getSeekStartStreamPos() == null) ? -1 : ((H264StreamPosition) playlistCursor.getSeekStartStreamPos()).getVideoSample();
		int ntSeekModeOptions = playlistCursor.getSeekTarget();

		// The forced video timecode is read once and then cleared, so later write calls fall back
		// to the cursor's own times.
		long currPts = playlistCursor.getForceVideoTC();
		playlistCursor.setForceVideoTC(-1);

		boolean enhancedSeekCapable = isEnhancedSeekCapable(mediaStream);

		int chunkSize = playlistCursor.getWriteControl().getChunkSize();
		checkWorkBuffer(chunkSize);

		videoFileStream.setDirecton(1);
		boolean firstVideoPacket = true;
		while (true)
		{
			// The lock is taken per sample rather than around the whole loop, so other threads
			// holding the same monitor can interleave between samples.
			synchronized (this.lock)
			{
				if (playlistCursor.isBreakLoop())
					break;

				if (this.cursor.isAtEnd())
				{
					playlistreaderwriteresults.setHitEnd(true);
					break;
				}
				chunkHeaderValues[2] = (int) this.cursor.getTimeMillis();
				chunkHeaderValues[0] = this.cursor.getCurrentType();

				chunkHeaderValues[3] = this.getFirstByte(this.cursor);

				long sampleCount = this.cursor.getSample();
				long sampleDesc = this.getSampleDesc(this.cursor, sampleCount, chunkHeaderValues[0]);

				switch (chunkHeaderValues[0])
				{
					case 9: // video
					{
						if (!mediaStream.isReceiveVideo())
							break;

						boolean sendAbsVideoTC = playlistCursor.isSendAbsVideoTC();
						if (sendAbsVideoTC)
						{
							// Only the first frame sent with the absolute flag carries the
							// absolute time (forced PTS plus start offset); the flag is then
							// cleared and later frames use 0.
							chunkHeaderValues[2] = (int) ((currPts) + playlistCursor.getStartTCOffset());
							playlistCursor.setSendAbsVideoTC(false);
						}
						else
						{
							chunkHeaderValues[2] = 0;
						}
						playlistCursor.setLastVideoTC(currPts);

						playlistCursor.incVideoPacketCount();

						if (useAudioTC)
							chunkHeaderValues[2] = 0;

						if (firstVideoPacket)
						{
							if (enhancedSeekCapable && enhancedSeek)
								totalSize += writeEnhancedCmd(87, 0, chunkHeaderValues[2], sendAbsVideoTC, mediaStream, outStream, videoAMFObj, traffic, chunkSize);
							firstVideoPacket = false;
						}

						// A new sample description whose config differs from the one the client
						// already has makes the config go out first. The frame is then sent with
						// timecode 0 and without the absolute flag.
						if (sampleDesc != playlistCursor.getVideoSampleDesc())
						{
							byte[] videoCodecConfig = this.getVideoCodecConfig(sampleDesc);
							if (playlistCursor.compareAndSetVideoCodecConfig(videoCodecConfig) == false)
							{
								if (sendVideoTrakData(chunkHeaderValues[2], sendAbsVideoTC, mediaStream, outStream, videoAMFObj, playlistCursor, playlistwritecontrol, playlistreaderwriteresults, traffic,
										useAudioTC, videoCodecConfig) > 0)
								{
									sendAbsVideoTC = false;
									chunkHeaderValues[2] = 0;
								}
							}

							playlistCursor.setVideoSampleDesc(sampleDesc);
						}

						int packetSize = this.directOutput(chunkHeaderValues, sampleCount, sendAbsVideoTC, mediaStream.getSrc(), outStream, videoAMFObj, chunkWorkBuffer, chunkSize, this.cursor, false);
						totalSize += packetSize;
						playlistreaderwriteresults.incVideoPackets();

						playlistreaderwriteresults.setLastTC(currPts);
						traffic[2] += packetSize;
						traffic[3]++;
						videoPacketsWritten++;
						break;
					}
				}
				this.cursor.moveNextSample();

				// Except in seek target mode 4, the loop ends after the first video packet. In
				// mode 4 it ends once the cursor's video sample reaches seekToSample, even if no
				// video packet was written.
				if (ntSeekModeOptions != 4)
				{
					if (videoPacketsWritten > 0)
						break;
				}
				else if (this.cursor.getVideoSample() >= seekToSample)
				{
					break;
				}
			}
		}

		// The closing command is sent only when an opening one could have gone out, that is, when
		// at least one video sample was reached.
		if (!firstVideoPacket && enhancedSeekCapable && (enhancedSeek))
		{
			totalSize += writeEnhancedCmd(87, 1, 0, false, mediaStream, outStream, videoAMFObj, traffic, chunkSize);
		}

		playlistreaderwriteresults.setTotalSize(totalSize);
		return totalSize;
	}

	/**
	 * Audio uses audioType. Video uses 23 for key frames and 39 otherwise; FLVUtils.getFrameType
	 * reads these as frame types 1 and 2 from the high nibble. Data types 15 and 18 and unknown
	 * types use 0.
	 */
	public byte getFirstByte(H264Cursor cursor)
	{
		byte firstByte = 0;
		switch (cursor.getCurrentType())
		{
			case 8:
				firstByte = (byte) audioType;
				break;
			case 9:
				firstByte = (byte) (cursor.isKeyFrame() ? 23 : 39);
				break;
			case 15:
			case 18:
				firstByte = 0;
				break;
		}
		return firstByte;
	}

	/**
	 * Sends a 2-byte video message holding the command and direction. When the output supports
	 * write control, the write is bracketed by writeControl calls using mode 1 for direction 0 and
	 * 2 for other directions. Errors are logged and give a size of 0.
	 */
	protected int writeEnhancedCmd(int cmdType, int direction, int timecode, boolean forceHeader, IMediaStream mediaStream, OutputStream outStream, AMFObj videoAMFObj, long[] traffic, int chunkSize)
	{
		int totalSize = 0;
		IClient client = mediaStream.getClient();
		if (client == null)
			return 0;
		IFasterByteArrayWriteControl byteWriteControl = (outStream instanceof IFasterByteArrayWriteControl) ? (IFasterByteArrayWriteControl) outStream : null;
		try
		{
			if (byteWriteControl != null)
				byteWriteControl.writeControl(mediaStream.getSrc(), true, (direction == 0) ? 1 : 2, null);
			int[] enhancedCmdHeader = new int[5];
			enhancedCmdHeader[1] = 0;

			enhancedCmdHeader[2] = timecode;
			enhancedCmdHeader[0] = 9;

			byte[] cmdData = new byte[2];
			cmdData[0] = (byte) cmdType;
			cmdData[1] = (byte) (0xFF & direction);

			enhancedCmdHeader[1] = cmdData.length;

			int packetSize = directOutputBuf(enhancedCmdHeader, forceHeader, mediaStream.getSrc(), outStream, videoAMFObj, chunkWorkBuffer, chunkSize, cmdData);
			totalSize += packetSize;
			traffic[2] += packetSize;
			traffic[3]++;

			if (byteWriteControl != null)
				byteWriteControl.writeControl(mediaStream.getSrc(), false, (direction == 0) ? 1 : 2, null);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.insert("", 1326 / 230) + e.toString());
		}
		return totalSize;
	}

	/**
	 * Only video (type 9) is handled; other types write nothing and return 0. The body is the
	 * 5-byte AVC prefix with packet type 1 and no NAL data, sent with the given timecode.
	 */
	public int sendZeroLengthPacket(int packetType, int timecode, boolean forceHeader, IMediaStream mediaStream, OutputStream outStream, AMFObj videoAMFObj, PlaylistCursor playlistCursor,
			PlaylistWriteControl playlistwritecontrol, PlaylistReaderWriteResults playlistreaderwriteresults, long[] traffic, boolean useAudioTC)
	{
		int totalSize = 0;

		switch (packetType)
		{
			case 9: // video
			{
				byte[] vheader = null;

				QTAtommoov moovAtom = container.getMoovAtom();
				if (moovAtom != null)
				{
					QTAtomtrak videoAtom = moovAtom.getVideoTrack(trackIndexVideo);
					if (videoAtom != null)
					{
						QTAtommdia mdiaAtom = videoAtom.getMdiaAtom();
						if (mdiaAtom != null)
						{
							QTAtomminf minfAtom = mdiaAtom.getMinfAtom();
							if (minfAtom != null)
							{
								QTAtomstbl stblAtom = minfAtom.getStblAtom();
								if (stblAtom != null)
								{
									long sampleIndex = playlistCursor.getVideoSampleDesc();
									if (sampleIndex < 0)
										sampleIndex = 0;
									AVCCData avccData = stblAtom.getAVCCData((int) sampleIndex);
									if (avccData != null)
									{
										vheader = avccData.getAvccBytes();
									}
								}
							}
						}
					}
				}

				int chunkSize = playlistCursor.getWriteControl().getChunkSize();
				checkWorkBuffer(chunkSize);
				byte[] packetHeader = new byte[5];
				int extraSize = 0;

				int[] feedHeader = new int[5];
				feedHeader[1] = 0;
				feedHeader[2] = timecode;
				feedHeader[0] = 9;

				packetHeader[0] = 23;
				packetHeader[1] = 1; // 1=data,0=header
				packetHeader[2] = 0; // composition time offset
				packetHeader[3] = 0;
				packetHeader[4] = 0;

				feedHeader[1] = 5;

				int packetSize = directOutputBuf(feedHeader, forceHeader, mediaStream.getSrc(), outStream, videoAMFObj, chunkWorkBuffer, chunkSize, packetHeader);
				totalSize += packetSize;
				traffic[2] += packetSize;
				traffic[3]++;
				break;
			}
		}
		return totalSize;
	}

	/**
	 * Walks moov, trak, mdia, minf and stbl for the selected video track and returns the AVCC
	 * bytes of the given sample description. It returns null when any level is missing. The reader
	 * must be open, because container is used without a null check.
	 */
	protected byte[] getVideoCodecConfig(long sampleDesc)
	{
		byte[] vheader = null;

		QTAtommoov moovAtom = container.getMoovAtom();
		if (moovAtom != null)
		{
			QTAtomtrak videoAtom = moovAtom.getVideoTrack(trackIndexVideo);
			if (videoAtom != null)
			{
				QTAtommdia mdiaAtom = videoAtom.getMdiaAtom();
				if (mdiaAtom != null)
				{
					QTAtomminf minfAtom = mdiaAtom.getMinfAtom();
					if (minfAtom != null)
					{
						QTAtomstbl stblAtom = minfAtom.getStblAtom();
						if (stblAtom != null)
						{
							AVCCData avccData = stblAtom.getAVCCData((int) sampleDesc);
							if (avccData != null)
							{
								vheader = avccData.getAvccBytes();
							}
						}
					}
				}
			}
		}

		return vheader;
	}

	/**
	 * Writes the AVCC config behind a 5-byte header whose second byte 0 marks a header. The
	 * timecode is overwritten with 0 and the full header is not forced, whatever the caller
	 * passed. When vheader is null nothing is written and the result is 0, which callers use to
	 * keep their pending absolute timecode.
	 */
	public int sendVideoTrakData(int timecode, boolean forceHeader, IMediaStream mediaStream, OutputStream outStream, AMFObj videoAMFObj, PlaylistCursor playlistCursor,
			PlaylistWriteControl playlistwritecontrol, PlaylistReaderWriteResults playlistreaderwriteresults, long[] traffic, boolean useAudioTC, byte[] vheader)
	{

		int totalSize = 0;
		boolean dataSent = false;

		int chunkSize = playlistCursor.getWriteControl().getChunkSize();
		checkWorkBuffer(chunkSize);
		byte[] packetHeader = new byte[5 + ((vheader == null) ? 0 : vheader.length)];
		int extraSize = 0;

		int[] feedHeader = new int[5];
		feedHeader[1] = 0;
		feedHeader[2] = timecode;
		feedHeader[0] = 9;

		if (vheader != null)
		{
			packetHeader[0] = 23;
			packetHeader[1] = 0; // 1=data,0=header
			packetHeader[2] = 0; // composition time offset
			packetHeader[3] = 0;
			packetHeader[4] = 0;

			System.arraycopy(vheader, 0, packetHeader, 5, vheader.length);
			feedHeader[1] = vheader.length + 5;

			feedHeader[2] = 0;
			int loopCount = dataSent ? 2 : 1;
			forceHeader = false;
			for (int i = 0; i < loopCount; i++)
			{
				int packetSize = directOutputBuf(feedHeader, forceHeader, mediaStream.getSrc(), outStream, videoAMFObj, chunkWorkBuffer, chunkSize, packetHeader);
				totalSize += packetSize;
				traffic[2] += packetSize;
				traffic[3]++;
			}
		}
		return totalSize;
	}

	/**
	 * Same lookup as getVideoCodecConfig, but for the selected audio track's ESDS specData.
	 * readMetadata treats a null result as there being no codec config.
	 */
	protected byte[] getAudioCodecConfig(long sampleDesc)
	{
		byte[] vheader = null;

		QTAtommoov moovAtom = container.getMoovAtom();
		if (moovAtom != null)
		{
			QTAtomtrak audioAtom = moovAtom.getAudioTrack(trackIndexAudio);
			if (audioAtom != null)
			{
				QTAtommdia mdiaAtom = audioAtom.getMdiaAtom();
				if (mdiaAtom != null)
				{
					QTAtomminf minfAtom = mdiaAtom.getMinfAtom();
					if (minfAtom != null)
					{
						QTAtomstbl stblAtom = minfAtom.getStblAtom();
						if (stblAtom != null)
						{
							ESDSData esdsData = stblAtom.getESDSData((int) sampleDesc);
							if (esdsData != null)
							{
								vheader = esdsData.specData;
							}
						}
					}
				}
			}
		}

		return vheader;
	}

	/**
	 * Writes the audio config behind a 2-byte header: 0xAF, then 0 for the config packet. For
	 * example, a 2-byte config gives a 4-byte message. The counts go into traffic[0] and
	 * traffic[1], the audio slots.
	 */
	public int sendAudioTrakData(int timecode, boolean forceHeader, IMediaStream mediaStream, OutputStream outStream, AMFObj audioAMFObj, PlaylistCursor playlistCursor,
			PlaylistWriteControl playlistwritecontrol, PlaylistReaderWriteResults playlistreaderwriteresults, long[] traffic, boolean useAudioTC, byte[] vheader)
	{
		int totalSize = 0;

		if (vheader != null)
		{
			int chunkSize = playlistCursor.getWriteControl().getChunkSize();
			checkWorkBuffer(chunkSize);

			int[] feedHeader = new int[5];
			feedHeader[1] = 0;
			feedHeader[2] = timecode;
			feedHeader[0] = 8;

			byte[] packetHeader = new byte[vheader.length + 2];
			packetHeader[0] = (byte) 0xAF;
			packetHeader[1] = 0;

			System.arraycopy(vheader, 0, packetHeader, 2, vheader.length);
			feedHeader[1] = vheader.length + 2;

			int packetSize = directOutputBuf(feedHeader, forceHeader, mediaStream.getSrc(), outStream, audioAMFObj, chunkWorkBuffer, chunkSize, packetHeader);
			totalSize += packetSize;
			traffic[0] += packetSize;
			traffic[1]++;
		}

		return totalSize;
	}

	/**
	 * With no fast-play settings, or with direction 0, this is normal forward playback. Any other
	 * direction goes to writePacketsFastPlay.
	 */
	public int writePackets(IMediaStream mediaStream, OutputStream outStream, AMFObj audioAMFObj, AMFObj videoAMFObj, AMFObj broadcastAMFObj, PlaylistCursor playlistCursor,
			PlaylistWriteControl playlistwritecontrol, PlaylistReaderWriteResults playlistreaderwriteresults, long[] traffic, FastPlaySettings fastPlaySettings, boolean useAudioTC)
	{
		if (container == null)
			return 0;

		if (fastPlaySettings != null)
		{
			if (fastPlaySettings.getDirection() == 0)
				return this.writePackets(mediaStream, outStream, audioAMFObj, videoAMFObj, broadcastAMFObj, playlistCursor, playlistwritecontrol, playlistreaderwriteresults, traffic, useAudioTC);
			else
				return this.writePacketsFastPlay(mediaStream, outStream, audioAMFObj, videoAMFObj, broadcastAMFObj, playlistCursor, playlistwritecontrol, playlistreaderwriteresults, traffic,
						fastPlaySettings, useAudioTC);
		}

		return this.writePackets(mediaStream, outStream, audioAMFObj, videoAMFObj, broadcastAMFObj, playlistCursor, playlistwritecontrol, playlistreaderwriteresults, traffic, useAudioTC);
	}

	/**
	 * Writes samples as RTMP chunks until the loop stops. With maxTC 0 it stops after a video
	 * packet or after more than 20 samples; otherwise it stops once a sample's time reaches maxTC.
	 * The traffic slots are 0–1 audio bytes and count, 2–3 video, 4–5 data, and 6–7 skipped video
	 * frames.
	 */
	public int writePackets(IMediaStream mediaStream, OutputStream outStream, AMFObj audioAMFObj, AMFObj videoAMFObj, AMFObj broadcastAMFObj, PlaylistCursor playlistCursor,
			PlaylistWriteControl playlistwritecontrol, PlaylistReaderWriteResults playlistreaderwriteresults, long[] traffic, boolean useAudioTC)
	{
		int totalSize = 0;
		boolean videoPacketWritten = false;
		int samplesRead = 0;

		long maxTC = playlistwritecontrol.getMaxTC();

		videoFileStream.setDirecton(1);

		int chunkSize = playlistCursor.getWriteControl().getChunkSize();
		checkWorkBuffer(chunkSize);

		while (true)
		{
			synchronized (lock)
			{
				if (playlistCursor.isBreakLoop())
					break;

				if (this.cursor.isAtEnd())
				{
					playlistreaderwriteresults.setHitEnd(true);
					break;
				}
				chunkHeaderValues[2] = (int) this.cursor.getTimeMillis();
				chunkHeaderValues[0] = this.cursor.getCurrentType();

				chunkHeaderValues[3] = this.getFirstByte(this.cursor);

				long sampleCount = this.cursor.getSample();
				long sampleDesc = this.getSampleDesc(this.cursor, sampleCount, chunkHeaderValues[0]);

				// The cursor time is read as unsigned 32 bits, so it stays correct past the int
				// range.
				long timeMS = 0xFFFFFFFFL & chunkHeaderValues[2];

				if ((maxTC > 0) && (timeMS >= maxTC))
					break;

				switch (chunkHeaderValues[0])
				{
					case 8: // audio
					{

						if (!mediaStream.isReceiveAudio())
							break;

						if (playlistwritecontrol.isSkipAudio() || playlistwritecontrol.isAudioFilter())
							break;

						boolean sendAbsAudioTC = playlistCursor.isSendAbsAudioTC();
						if (playlistCursor.isSendAbsAudioTC())
						{

							// On the first audio tag after a reset, the absolute time (sample time
							// plus start offset) is sent and the flag cleared. Without the flag
							// the tag carries the delta from the last audio time: for example,
							// last 1000 ms and now 1023 ms gives 23.
							chunkHeaderValues[2] = (int) ((chunkHeaderValues[2] + playlistCursor.getStartTCOffset()));
							if (chunkHeaderValues[2] < 0)
								break;

							playlistCursor.setSendAbsAudioTC(false);
						}
						else
						{
							chunkHeaderValues[2] = (int) (timeMS - playlistCursor.getLastAudioTC() & 0xFFFFFFFFL);
						}

						// A time that went backwards wraps into a negative int and the sample is
						// skipped. For example, last 1000 and now 900 gives (-100 & 0xFFFFFFFF),
						// which is -100 as an int.
						if (chunkHeaderValues[2] < 0)
							break;

						if (useAudioTC)
							chunkHeaderValues[2] = 0;

						if (sampleDesc != playlistCursor.getAudioSampleDesc())
						{
							byte[] audioCodecConfig = this.getAudioCodecConfig(sampleDesc);
							if (playlistCursor.compareAndSetAudioCodecConfig(audioCodecConfig) == false)
							{
								if (sendAudioTrakData(chunkHeaderValues[2], sendAbsAudioTC, mediaStream, outStream, audioAMFObj, playlistCursor, playlistwritecontrol, playlistreaderwriteresults,
										traffic, useAudioTC, audioCodecConfig) > 0)
								{
									sendAbsAudioTC = false;
									chunkHeaderValues[2] = 0;
								}
							}
							playlistCursor.setAudioSampleDesc(sampleDesc);
						}

						playlistCursor.setLastAudioTC(timeMS);
						playlistCursor.incAudioPacketCount();

						int packetSize = this.directOutput(chunkHeaderValues, sampleCount, sendAbsAudioTC, mediaStream.getSrc(), outStream, audioAMFObj, chunkWorkBuffer, chunkSize,
								this.cursor, false);
						totalSize += packetSize;
						playlistreaderwriteresults.incAudioPackets();
						traffic[0] += packetSize;
						traffic[1]++;
						break;
					}
					case 9: // video
					{
						// Video is skipped when the stream does not receive video, unless
						// videoCodec is 7. In that case the frame still goes out with an empty
						// payload (skipData), as set below.
						if (!mediaStream.isReceiveVideo() && (videoCodec != 7))
							break;

						// After a seek or reset, all frames up to the next key frame are dropped.
						// The flag is then cleared, so the stream resumes at a decodable frame.
						if (playlistCursor.isWaitForKeyFrame())
						{
							if (FLVUtils.getFrameType(chunkHeaderValues[3]) != 1) // 1=key frame
								break;

							playlistCursor.setWaitForKeyFrame(false);
						}

						boolean sendAbsVideoTC = playlistCursor.isSendAbsVideoTC();
						if (playlistCursor.isSendAbsVideoTC())
						{
							// get the timecode from the playlist item
							long packetTC = playlistCursor.getForceVideoTC();

							if (packetTC >= 0)
							{
								chunkHeaderValues[2] = (int) ((packetTC + playlistCursor.getStartTCOffset()));
								timeMS = packetTC;
							}
							else
							{
								chunkHeaderValues[2] = (int) (chunkHeaderValues[2] + playlistCursor.getStartTCOffset());
							}

							if (chunkHeaderValues[2] < 0)
								break;

							playlistCursor.setForceVideoTC(-1);

							playlistCursor.setSendAbsVideoTC(false);
						}
						else
						{
							chunkHeaderValues[2] = (int) (timeMS - playlistCursor.getLastVideoTC() & 0xFFFFFFFFL);
						}

						// The write control may reject frames, for example by frame type. A
						// rejected frame is counted in traffic[6] and traffic[7] instead of being
						// sent.
						boolean testVideoFrame = playlistwritecontrol.testVideoFrame(chunkHeaderValues[3]);

						if (chunkHeaderValues[2] >= 0 && testVideoFrame == true)
						{
							if (useAudioTC)
								chunkHeaderValues[2] = 0;

							if (sampleDesc != playlistCursor.getVideoSampleDesc())
							{
								byte[] videoCodecConfig = this.getVideoCodecConfig(sampleDesc);
								if (playlistCursor.compareAndSetVideoCodecConfig(videoCodecConfig) == false)
								{
									int size = sendVideoTrakData(chunkHeaderValues[2], sendAbsVideoTC, mediaStream, outStream, videoAMFObj, playlistCursor, playlistwritecontrol, playlistreaderwriteresults,
											traffic, useAudioTC, videoCodecConfig);
									if (size > 0)
									{
										sendAbsVideoTC = false;
										chunkHeaderValues[2] = 0;
									}
									totalSize += size;
								}

								playlistCursor.setVideoSampleDesc(sampleDesc);
							}

							playlistCursor.setLastVideoTC(timeMS);
							playlistCursor.incVideoPacketCount();

							// With skipData, directOutput writes the 5-byte prefix and no sample
							// bytes, so the client keeps the video timeline without the picture
							// data.
							boolean skipData = !mediaStream.isReceiveVideo() && (videoCodec == 7);
							int packetSize = this.directOutput(chunkHeaderValues, sampleCount, sendAbsVideoTC, mediaStream.getSrc(), outStream, videoAMFObj, chunkWorkBuffer, chunkSize, this.cursor,
									skipData);
							totalSize += packetSize;
							playlistreaderwriteresults.incVideoPackets();

							// the last video sample is followed by an empty packet
							if (videoSampleCount > 0 && sampleCount == videoSampleCount - 1)
							{
								// The extra packet reuses the same header values with skipData
								// true. It carries only the 5-byte prefix and a delta computed for
								// the last frame.
								totalSize += this.directOutput(chunkHeaderValues, sampleCount, sendAbsVideoTC, mediaStream.getSrc(), outStream, videoAMFObj, chunkWorkBuffer, chunkSize, this.cursor,
										true);
								playlistreaderwriteresults.incVideoPackets();
							}

							videoPacketWritten = true;
							traffic[2] += packetSize;
							traffic[3]++;
						}
						else
						{
							if (testVideoFrame == false)
							{
								traffic[6] += chunkHeaderValues[1];
								traffic[7]++;
							}
						}
						break;
					}
					case 15:
					case 18: // data
					{
						// Skips the data sample that readMetadata already merged into the metadata
						// list.
						if (onMetadataSample >= 0)
						{
							if (sampleCount == onMetadataSample)
								break;
						}

						boolean sendAbsBroadcastTC = playlistCursor.isSendAbsBroadcastTC();
						if (playlistCursor.isSendAbsBroadcastTC())
						{

							chunkHeaderValues[2] = (int) ((chunkHeaderValues[2] + playlistCursor.getStartTCOffset()));
							if (chunkHeaderValues[2] < 0)
								break;

							playlistCursor.setSendAbsBroadcastTC(false);
						}
						else
						{
							chunkHeaderValues[2] = (int) (timeMS - playlistCursor.getLastBroadcastTC() & 0xFFFFFFFFL);
						}

						playlistCursor.setLastBroadcastTC(timeMS);
						playlistCursor.incDataPacketCount();

						if (useAudioTC)
							chunkHeaderValues[2] = 0;

						int packetSize = this.directOutput(chunkHeaderValues, sampleCount, sendAbsBroadcastTC, mediaStream.getSrc(), outStream, broadcastAMFObj, chunkWorkBuffer, chunkSize,
								this.cursor, false);
						totalSize += packetSize;
						traffic[4] += packetSize;
						traffic[5]++;
						break;
					}
				}

				playlistreaderwriteresults.setLastTC(timeMS);
				samplesRead++;
				// The cursor moves on even when a sample was skipped, so skipped samples are never
				// retried.
				this.cursor.moveNextSample();

				if (maxTC == 0)
				{
					if (videoPacketWritten || (samplesRead > 20))
						break;
				}
				else
				{
					if (timeMS >= maxTC)
						break;
				}
			}
		}

		playlistreaderwriteresults.setTotalSize(totalSize);
		return totalSize;
	}

	/**
	 * Fast forward or reverse playback. Only key frames are sent, with timecodes scaled by the
	 * multiplier, and the cursor walks backward when direction is negative. The loop ends after
	 * the first frame when maxTC is 0, or once the adjusted time of a sent frame reaches maxTC.
	 * Audio samples are stepped over without being sent.
	 */
	public int writePacketsFastPlay(IMediaStream mediaStream, OutputStream outStream, AMFObj audioAMFObj, AMFObj videoAMFObj, AMFObj broadcastAMFObj, PlaylistCursor playlistCursor,
			PlaylistWriteControl playlistwritecontrol, PlaylistReaderWriteResults playlistreaderwriteresults, long[] traffic, FastPlaySettings fastPlaySettings, boolean useAudioTC)
	{
		int totalSize = 0;

		double multiplyer = fastPlaySettings.getMultiplier();
		int direction = fastPlaySettings.getDirection();
		int interval = (int) Math.round((double) 1000 / fastPlaySettings.getFps());
		long startTC = fastPlaySettings.getStartTC();

		videoFileStream.setDirecton(direction);

		// In reverse, both frame flags are turned off at the start, and the flag updates below run
		// only when moving forward.
		if (direction < 0)
		{
			playlistCursor.setVideoCanDFrame(false);
			playlistCursor.setVideoCanPFrame(false);
		}

		int chunkSize = playlistCursor.getWriteControl().getChunkSize();
		checkWorkBuffer(chunkSize);

		boolean bFound = false;

		long maxTC = playlistwritecontrol.getMaxTC();

		while (true)
		{
			synchronized (lock)
			{
				if (playlistCursor.isBreakLoop())
					break;

				if (this.cursor.isAtEnd())
				{
					playlistreaderwriteresults.setHitEnd(true);
					break;
				}
				chunkHeaderValues[2] = (int) this.cursor.getTimeMillis();
				chunkHeaderValues[0] = this.cursor.getCurrentType();

				chunkHeaderValues[3] = this.getFirstByte(this.cursor);

				long sampleCount = this.cursor.getSample();
				long sampleDesc = this.getSampleDesc(this.cursor, sampleCount, chunkHeaderValues[0]);

				long timeMS = 0xFFFFFFFFL & chunkHeaderValues[2];

				if ((maxTC > 0) && (timeMS >= maxTC))
					break;

				switch (chunkHeaderValues[0])
				{
					case 9: // video
					{
						int frameType = FLVUtils.getFrameType(chunkHeaderValues[3]);

						if (playlistCursor.isWaitForKeyFrame())
						{
							if (frameType != 1) // 1=key frame
								break;

							playlistCursor.setWaitForKeyFrame(false);
						}

						boolean sendFrame = true;

						boolean sendAbsVideoTC = playlistCursor.isSendAbsVideoTC();
		
						if (sendAbsVideoTC)
						{
							// get the timecode from the playlist item
							long packetTC = playlistCursor.getForceVideoTC();

							if (packetTC >= 0)
							{
								chunkHeaderValues[2] = (int) ((packetTC + playlistCursor.getStartTCOffset()));
								timeMS = packetTC;
							}
							else
							{
								chunkHeaderValues[2] = (int) (chunkHeaderValues[2] + playlistCursor.getStartTCOffset());
							}

							if (chunkHeaderValues[2] < 0)
								break;

							playlistCursor.setForceVideoTC(-1);

							playlistCursor.setSendAbsVideoTC(false);
							playlistCursor.setLastVideoFastTC(timeMS);
						}
						else
						{
							// The delta is the scaled distance from startTC minus what has already
							// been sent. For example, startTC 10000 with multiplier 4: a key frame
							// at 12000 gives target 500 and delta 500; the next key frame at 14000
							// gives target 1000 and, with 500 sent, delta 500. Reverse works the
							// same way through Math.abs.
							long pktTC = (playlistCursor.getLastVideoFastTC() - startTC);
							long targetTC = Math.round(Math.abs(startTC - timeMS) / multiplyer);
							long delta = targetTC - pktTC;

							// only key frames are sent while fast playing
							sendFrame = frameType == 1;

							if (sendFrame)
							{
								chunkHeaderValues[2] = (int) (delta & 0xFFFFFFFFL);
								playlistCursor.incLastVideoFastTC(delta);
							}							
						}

						if(sendFrame)
						{
							if (useAudioTC)
								chunkHeaderValues[2] = 0;
	
							if (sampleDesc != playlistCursor.getVideoSampleDesc())
							{
								byte[] videoCodecConfig = this.getVideoCodecConfig(sampleDesc);
								if (playlistCursor.compareAndSetVideoCodecConfig(videoCodecConfig) == false)
								{
									if (sendVideoTrakData(chunkHeaderValues[2], sendAbsVideoTC, mediaStream, outStream, videoAMFObj, playlistCursor, playlistwritecontrol, playlistreaderwriteresults,
											traffic, useAudioTC, videoCodecConfig) > 0)
									{
										sendAbsVideoTC = false;
										chunkHeaderValues[2] = 0;
									}
								}
								playlistCursor.setVideoSampleDesc(sampleDesc);
							}
	
							playlistCursor.setLastVideoTC(timeMS);
							playlistCursor.incVideoPacketCount();
	
							int packetSize = this.directOutput(chunkHeaderValues, sampleCount, sendAbsVideoTC, mediaStream.getSrc(), outStream, videoAMFObj, chunkWorkBuffer, chunkSize, this.cursor, false);
							totalSize += packetSize;
							bFound = true;
							traffic[2] += packetSize;
							traffic[3]++;
							playlistreaderwriteresults.incVideoPackets();
	
							if ((direction) > 0)
							{
								playlistCursor.setVideoCanPFrame(true);
								if (frameType == 1)
									playlistCursor.setVideoCanDFrame(true);
							}
						}
						else
						{
							if ((direction > 0))
							{
								playlistCursor.setVideoCanPFrame(false);
								if (frameType == 1)
									playlistCursor.setVideoCanDFrame(false);
							}
						}
						break;
					}
					case 15:
					case 18: // data
					{
						if (onMetadataSample >= 0)
						{
							if (sampleCount == onMetadataSample)
								break;
						}

						boolean sendAbsBroadcastTC = true;

						// Data samples always carry an absolute time. Their time plus the start
						// offset goes through calcTCAdj, and negative results are skipped.
						long adjTimeMS = (chunkHeaderValues[2] & 0xFFFFFFFFL) + playlistCursor.getStartTCOffset();
						if (adjTimeMS < 0)
							break;

						chunkHeaderValues[2] = (int) (playlistCursor.calcTCAdj(adjTimeMS)  & 0xFFFFFFFFL);					
	
						if (useAudioTC)
							chunkHeaderValues[2] = 0; 
						int packetSize = this.directOutput(chunkHeaderValues, sampleCount, sendAbsBroadcastTC, mediaStream.getSrc(), outStream, broadcastAMFObj, chunkWorkBuffer, chunkSize,
								this.cursor, false);
						totalSize += packetSize;
						playlistCursor.setLastBroadcastTC(timeMS);
						playlistCursor.incDataPacketCount();

						traffic[4] += packetSize;
						traffic[5]++;
						break;
					}
				}

				playlistreaderwriteresults.setLastTC(timeMS);

				if (direction < 0)
					this.cursor.movePrevSample();
				else
					this.cursor.moveNextSample();

				// bFound becomes true only after a video frame has been written, so data-only
				// stretches never end the loop.
				if (bFound && ((maxTC == 0) || playlistCursor.calcTCAdj(timeMS) >= maxTC))
					break;
			}
		}

		playlistreaderwriteresults.setTotalSize(totalSize);
		return totalSize;
	}

	/**
	 * Writes one sample as an RTMP message split into chunkSize pieces: a basic header and message
	 * header, an optional extended timestamp, then the payload. Each later piece has a one-byte
	 * (or longer) continuation header. The payload comes from the read-ahead packet for the
	 * sample. Video gets a 5-byte prefix and audio gets audioExtraSize prefix bytes, both built
	 * from `cursor`. The return value counts header and payload bytes.
	 */
	protected int directOutput(int[] feedHeader, long sampleCount, boolean sendAbsTC, int src, OutputStream outStream, AMFObj rtpAMFObj, byte[] chunkWorkBuffer, int chunkSize, H264Cursor cursor,
			boolean skipData)
	{
		int totalSize = 0;

		try
		{
			long timecode = 0xFFFFFFFFL & feedHeader[2];
			int type = feedHeader[0];
			int packetSize = 0;
			byte[] dataToWrite = null;
			int dataToWriteOffset = 0;
			int extraSizeCTTS = 0;
			H264ReadAheadPacket rateaheadPacket = getReadAheadPacket(type, sampleCount);
			if (rateaheadPacket != null)
			{
				dataToWrite = rateaheadPacket.getBuffer();
				dataToWriteOffset = rateaheadPacket.getBufferOffet();
				packetSize = (int) rateaheadPacket.getSize();
				if ((packetSize > 0))
				{
					// A data payload whose first byte is 0x00 is sent as message type 15 instead
					// of 18.
					if (((type == 18) || (type == 15)) && (dataToWrite[dataToWriteOffset] == 0x00))
						type = 15;
				}
			}
			
			if(skipData)
				packetSize = 0;
			
			feedHeader[1] = packetSize;
			int extraSize = 0;
			if (type == 8)
				extraSize = audioExtraSize;
			else if (type == 9)
				extraSize = 5;

			// For example, a 300-byte video sample gives dataSize 305, the 5-byte prefix plus the
			// sample. A sample with no read-ahead packet gives dataSize equal to the prefix alone.
			int dataSize = extraSize + packetSize;

			int channelID = rtpAMFObj.getId();
			// A new channel object or an absolute timecode forces the full 12-byte header, so the
			// client sees an absolute timestamp and the stream id.
			boolean forceHeader = rtpAMFObj.isNew() | sendAbsTC;

			rtpAMFObj.setNew(false);

			int headerSize = 0;
			headerSize = 1;

			chunkWorkBuffer[0] = (byte) (0xFF & channelID);

			// Bytes 8–11 hold the message stream id in little-endian order. They are added when
			// the full header is forced or when the source differs from the channel's last one,
			// and either case forces the full header.
			if (forceHeader || rtpAMFObj.getSrc() != src)
			{
				chunkWorkBuffer[8] = (byte) (0xFF & src);
				chunkWorkBuffer[9] = (byte) (0xFF & (src >> 8));
				chunkWorkBuffer[10] = (byte) (0xFF & (src >> 16));
				chunkWorkBuffer[11] = (byte) (0xFF & (src >> 24));
				rtpAMFObj.setSrc(src);
				headerSize += 4;
				forceHeader = true;
			}

			boolean sendSize = false;
			if (!forceHeader && ((rtpAMFObj.getSize() != dataSize) || (rtpAMFObj.getType() != type)))
				sendSize = true;

			// Bytes 4–6 hold the 24-bit message length and byte 7 the message type. Size and
			// timestamp are always written, so headerSize ends up as 8 (1+4+3) or 12 (1+4+4+3).
			chunkWorkBuffer[4] = (byte) (0xFF & (dataSize >> 16)); // 3 byte size
			chunkWorkBuffer[5] = (byte) (0xFF & (dataSize >> 8)); //
			chunkWorkBuffer[6] = (byte) (0xFF & (dataSize)); //
			chunkWorkBuffer[7] = (byte) type;
			rtpAMFObj.setSize(dataSize);
			rtpAMFObj.setType(type);

			headerSize += 4;

			boolean sendTimecode = true;

			boolean sendExtendedTS = false;
			if (sendTimecode)
			{

				// Timecodes at or above 0xFFFFFF put 0xFFFFFF in the 3-byte field. The full 32-bit
				// value then follows the header, and again after each continuation header.
				if (timecode >= 0xFFFFFFL)
				{
					chunkWorkBuffer[1] = (byte) 0xFF;
					chunkWorkBuffer[2] = (byte) 0xFF;
					chunkWorkBuffer[3] = (byte) 0xFF;
					sendExtendedTS = true;
				}
				else
				{
					chunkWorkBuffer[1] = (byte) (0xFFL & (timecode >> 16)); // 3 byte time
					chunkWorkBuffer[2] = (byte) (0xFFL & (timecode >> 8)); //
					chunkWorkBuffer[3] = (byte) (0xFFL & (timecode)); //
				}
				rtpAMFObj.setTimecode(timecode);
				headerSize += 3;
			}

			boolean testSize = true;
			if (testSize)
			{
				if (AMFObj.AMFDEBUGHEADERSIZE)
				{
					String msg = FileChunk.getChars(33 * 13, "") + headerSize;
					if (headerSize > 4)
						WMSLoggerFactory.getLogger(null).info(msg);
					else
						WMSLoggerFactory.getLogger(null).error(msg);
				}
			}

			int firstHeaderSize = headerSize;
			// Channel ids of 64 and above use a 2-byte basic header, or a 3-byte one when id - 64
			// exceeds 255. The basic header byte holds the format bits plus 0 or 1 as the id
			// marker. For example, 70 becomes [fmt, 6], and 400 becomes [fmt+1, 80, 1], since
			// 1*256 + 80 + 64 = 400.
			if (channelID >= 64)
			{
				int cID = channelID - 64;
				int sz = 2;
				if (cID > 0xFF)
					sz = 3;
				byte[] extHeader = new byte[sz];
				switch (headerSize)
				{
					case 12:
						extHeader[0] = (byte) (0 + (sz - 2));
						break;
					case 8:
						extHeader[0] = (byte) (64 + (sz - 2));
						break;
					case 4:
						extHeader[0] = (byte) (128 + (sz - 2));
						break;
					case 1:
						extHeader[0] = (byte) (192 + (sz - 2));
						break;
				}

				extHeader[1] = (byte) (0xFF & cID);
				if (sz == 3)
					extHeader[2] = (byte) (0xFF & (cID >> 8));

				outStream.write(extHeader, 0, sz);
				totalSize += headerSize + 1;

				outStream.write(chunkWorkBuffer, 1, headerSize - 1);

			}
			else
			{
				// For small channel ids the format goes into the top two bits of byte 0: 0x00 for
				// the 12-byte header and 0x40 for the 8-byte header without stream id.
				switch (headerSize)
				{
					case 12: // use only for extra id
						break;
					case 8:
						chunkWorkBuffer[0] = (byte) (chunkWorkBuffer[0] | (byte) 0x40);
						break;
					case 4:
						chunkWorkBuffer[0] = (byte) (chunkWorkBuffer[0] | (byte) 0x80);
						break;
					case 1:
						chunkWorkBuffer[0] = (byte) (chunkWorkBuffer[0] | (byte) 0xC0);
						break;
				}
				outStream.write(chunkWorkBuffer, 0, headerSize);
				totalSize += headerSize;
			}

			if (sendExtendedTS)
			{
				chunkWorkBuffer[0] = (byte) (0xFFL & (timecode >> 24));
				chunkWorkBuffer[1] = (byte) (0xFFL & (timecode >> 16));
				chunkWorkBuffer[2] = (byte) (0xFFL & (timecode >> 8));
				chunkWorkBuffer[3] = (byte) (0xFFL & (timecode));

				outStream.write(chunkWorkBuffer, 0, 4);
				totalSize += 4;
			}

			boolean firstChunk = true;
			if (dataSize > 0)
			{
				int dataOffset = 0;
				int chunkPos = 0;
				byte[] bdata = dataToWrite;
				int boffset = dataToWriteOffset;
				// Example with chunkSize 128 and dataSize 305: the first piece writes the header
				// and 128 bytes (a 5-byte prefix plus 123 sample bytes). The next two pieces each
				// start with a 0xC0|channel byte and carry 128 and then 49 bytes.
				do
				{
					if (chunkPos > 0)
					{
						if (channelID >= 64)
						{
							int cID = channelID - 64;
							int sz = 2;
							if (cID > 0xFF)
								sz = 3;
							chunkWorkBuffer[0] = (byte) (192 + (sz - 2));
							chunkWorkBuffer[1] = (byte) (0xFF & cID);
							if (sz == 3)
								chunkWorkBuffer[2] = (byte) (0xFF & (cID >> 8));
							outStream.write(chunkWorkBuffer, 0, sz);
							totalSize += sz;
						}
						else
						{
							chunkWorkBuffer[0] = (byte) ((0xFF & channelID) | 0xC0);
							outStream.write(chunkWorkBuffer, 0, 1);
							totalSize += 1;
						}

						if (sendExtendedTS)
						{
							chunkWorkBuffer[0] = (byte) (0xFFL & (timecode >> 24));
							chunkWorkBuffer[1] = (byte) (0xFFL & (timecode >> 16));
							chunkWorkBuffer[2] = (byte) (0xFFL & (timecode >> 8));
							chunkWorkBuffer[3] = (byte) (0xFFL & (timecode));

							outStream.write(chunkWorkBuffer, 0, 4);
							totalSize += 4;
						}
					}
					int writeSize = chunkSize;
					if ((dataSize - chunkPos) < writeSize)
						writeSize = dataSize - chunkPos;

					try
					{
						// The prefix goes only into the first piece, so that piece carries
						// writeSize - extraSize sample bytes. For video, bytes 2–4 hold the
						// composition time offset of the cursor's current sample as a 24-bit
						// value.
						if ((extraSize > 0) && (firstChunk))
						{
							chunkWorkBuffer[0] = this.getFirstByte(cursor);
							chunkWorkBuffer[1] = 1;

							if ((extraSize >= 5) && (cursor.getCurrentType() == 9))
							{
								int tsOffset = cursor.getCTTSMillis();
								chunkWorkBuffer[2] = (byte) ((tsOffset >> 16) & 0xFF);
								chunkWorkBuffer[3] = (byte) ((tsOffset >> 8) & 0xFF);
								chunkWorkBuffer[4] = (byte) (tsOffset & 0xFF);
							}
							outStream.write(chunkWorkBuffer, 0, extraSize);
						}

						if (bdata != null)
						{
							int dataWriteSize = writeSize;
							if (firstChunk)
								dataWriteSize -= extraSize;
							outStream.write(bdata, boffset, dataWriteSize);
							boffset += dataWriteSize;
						}
						firstChunk = false;
					}
					catch (Exception e)
					{
						// A failed piece write is logged, and the counters still advance, so the
						// loop ends after the expected number of pieces.
						WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.insert("", 125 + 95) + e.toString());
						e.printStackTrace();
					}

					totalSize += writeSize;
					dataOffset += writeSize;
					chunkPos += writeSize;
				}
				while (chunkPos != dataSize);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(FileChunk.getChars(71 - 12, "") + e.toString());
			e.printStackTrace();
		}

		return totalSize;
	}

	/**
	 * Same chunking and header rules as directOutput, but the whole payload comes from `data`,
	 * sized by feedHeader[1], with no prefix added. Config packets, the zero-length frame and
	 * enhanced commands are written through it.
	 */
	protected int directOutputBuf(int[] feedHeader, boolean forceTC, int src, OutputStream outStream, AMFObj rtpAMFObj, byte[] chunkWorkBuffer, int chunkSize, byte[] data)
	{

		int totalSize = 0;

		try
		{
			long timecode = 0xFFFFFFFFL & feedHeader[2];
			int packetSize = feedHeader[1];
			int type = feedHeader[0];
			int channelID = rtpAMFObj.getId();
			boolean forceHeader = rtpAMFObj.isNew() | forceTC;

			rtpAMFObj.setNew(false);

			int headerSize = 0;
			headerSize = 1;

			chunkWorkBuffer[0] = (byte) (0xFF & channelID);

			if (forceHeader || rtpAMFObj.getSrc() != src)
			{
				chunkWorkBuffer[8] = (byte) (0xFF & src);
				chunkWorkBuffer[9] = (byte) (0xFF & (src >> 8));
				chunkWorkBuffer[10] = (byte) (0xFF & (src >> 16));
				chunkWorkBuffer[11] = (byte) (0xFF & (src >> 24));
				rtpAMFObj.setSrc(src);
				headerSize += 4;
				forceHeader = true;
			}

			boolean sendSize = false;
			if (!forceHeader && ((rtpAMFObj.getSize() != packetSize) || (rtpAMFObj.getType() != type)))
				sendSize = true;

			chunkWorkBuffer[4] = (byte) (0xFF & (packetSize >> 16)); // 3 byte size
			chunkWorkBuffer[5] = (byte) (0xFF & (packetSize >> 8)); //
			chunkWorkBuffer[6] = (byte) (0xFF & (packetSize)); //
			chunkWorkBuffer[7] = (byte) type;
			rtpAMFObj.setSize(packetSize);
			rtpAMFObj.setType(type);
			headerSize += 4;

			boolean sendTimecode = true;

			boolean sendExtendedTS = false;
			if (sendTimecode || rtpAMFObj.getTimecode() != timecode)
			{

				if (timecode >= 0xFFFFFFL)
				{
					chunkWorkBuffer[1] = (byte) 0xFF;
					chunkWorkBuffer[2] = (byte) 0xFF;
					chunkWorkBuffer[3] = (byte) 0xFF;
					sendExtendedTS = true;
				}
				else
				{
					chunkWorkBuffer[1] = (byte) (0xFFL & (timecode >> 16)); // 3 byte time
					chunkWorkBuffer[2] = (byte) (0xFFL & (timecode >> 8)); //
					chunkWorkBuffer[3] = (byte) (0xFFL & (timecode)); //
				}
				rtpAMFObj.setTimecode(timecode);
				headerSize += 3;
			}

			boolean testSize = true;
			if (testSize)
			{
				if (AMFObj.AMFDEBUGHEADERSIZE)
				{
					String msg = FileChunk.getChars(743 / 115, "") + headerSize;
					if (headerSize > 4)
						WMSLoggerFactory.getLogger(null).info(msg);
					else
						WMSLoggerFactory.getLogger(null).error(msg);
				}
			}

			int firstHeaderSize = headerSize;
			if (channelID >= 64)
			{
				int cID = channelID - 64;
				int sz = 2;
				if (cID > 0xFF)
					sz = 3;
				byte[] extHeader = new byte[sz];
				switch (headerSize)
				{
					case 12:
						extHeader[0] = (byte) (0 + (sz - 2));
						break;
					case 8:
						extHeader[0] = (byte) (64 + (sz - 2));
						break;
					case 4:
						extHeader[0] = (byte) (128 + (sz - 2));
						break;
					case 1:
						extHeader[0] = (byte) (192 + (sz - 2));
						break;
				}

				extHeader[1] = (byte) (0xFF & cID);
				if (sz == 3)
					extHeader[2] = (byte) (0xFF & (cID >> 8));

				outStream.write(extHeader, 0, sz);
				totalSize += headerSize + 1;

				outStream.write(chunkWorkBuffer, 1, headerSize - 1);

			}
			else
			{
				switch (headerSize)
				{
					case 12: // use only for extra id
						break;
					case 8:
						chunkWorkBuffer[0] = (byte) (chunkWorkBuffer[0] | (byte) 0x40);
						break;
					case 4:
						chunkWorkBuffer[0] = (byte) (chunkWorkBuffer[0] | (byte) 0x80);
						break;
					case 1:
						chunkWorkBuffer[0] = (byte) (chunkWorkBuffer[0] | (byte) 0xC0);
						break;
				}
				outStream.write(chunkWorkBuffer, 0, headerSize);
				totalSize += headerSize;
			}

			if (sendExtendedTS)
			{
				chunkWorkBuffer[0] = (byte) (0xFFL & (timecode >> 24));
				chunkWorkBuffer[1] = (byte) (0xFFL & (timecode >> 16));
				chunkWorkBuffer[2] = (byte) (0xFFL & (timecode >> 8));
				chunkWorkBuffer[3] = (byte) (0xFFL & (timecode));

				outStream.write(chunkWorkBuffer, 0, 4);
				totalSize += 4;
			}

			if (packetSize > 0)
			{
				int dataOffset = 0;
				int chunkPos = 0;
				do
				{
					if (chunkPos > 0)
					{
						if (channelID >= 64)
						{
							int cID = channelID - 64;
							int sz = 2;
							if (cID > 0xFF)
								sz = 3;
							// Continuation headers for extended channel ids use format 3 (192)
							// with the same 2- or 3-byte id encoding as the first header.
							byte[] extHeader = new byte[sz];
							extHeader[0] = (byte) (192 + (sz - 2));
							extHeader[1] = (byte) (0xFF & cID);
							if (sz == 3)
								extHeader[2] = (byte) (0xFF & (cID >> 8));
							outStream.write(extHeader, 0, sz);
							totalSize += sz;
						}
						else
						{
							chunkWorkBuffer[0] = (byte) ((0xFF & channelID) | 0xC0);
							outStream.write(chunkWorkBuffer, 0, 1);
							totalSize += 1;
						}

						if (sendExtendedTS)
						{
							chunkWorkBuffer[0] = (byte) (0xFFL & (timecode >> 24));
							chunkWorkBuffer[1] = (byte) (0xFFL & (timecode >> 16));
							chunkWorkBuffer[2] = (byte) (0xFFL & (timecode >> 8));
							chunkWorkBuffer[3] = (byte) (0xFFL & (timecode));

							outStream.write(chunkWorkBuffer, 0, 4);
							totalSize += 4;
						}
					}
					int writeSize = chunkSize;
					if ((packetSize - chunkPos) < writeSize)
						writeSize = packetSize - chunkPos;

					try
					{
						outStream.write(data, chunkPos, writeSize);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.insert("", 93 + 79) + e.toString());
					}
					totalSize += writeSize;
					dataOffset += writeSize;
					chunkPos += writeSize;
				}
				while (chunkPos != packetSize);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(FileChunk.getChars(22 - 9, "") + e.toString());
			e.printStackTrace();
		}

		return totalSize;
	}

	/**
	 * Walks every sample with a fresh cursor of type 1 and logs each sample whose size is 0 or
	 * less or at least mtu. It then logs how many times the cursor moved without reaching the end.
	 * The playback cursor is not disturbed.
	 */
	public void debugPackets(int mtu)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(MediaReaderH264.class);
		QTAtomtrak videoAtom = container.getMoovAtom().getVideoTrack(trackIndexVideo);
		QTAtomtrak audioAtom = container.getMoovAtom().getAudioTrack(trackIndexAudio);
		QTAtomtrak dataAtom = container.getMoovAtom().getDataTrack(trackIndexData);
		H264Cursor cursor = new H264Cursor(videoAtom, audioAtom, dataAtom, 1);
		int sampleCount = 0;
		while (true)
		{
			int size = (int) cursor.getSize();
			long offset = cursor.getTimeMillis();
			if ((size <= 0) || size >= mtu)
				logger.info(FileChunk.getChars(691 / 115, "") + size + "" + mtu);

			cursor.moveNextSample();
			if (cursor.isAtEnd())
				break;
			sampleCount++;
		}
		logger.info(Base64.insert("", -43 + 64) + sampleCount);
	}

	/**
	 * Plans and schedules the next read-ahead request. Planning starts where lastReadAhead ended,
	 * or at the playback cursor when there is none, and adds samples until their total size
	 * exceeds readAheadSize. The request is handed to the vhost's I/O scheduler and runs
	 * asynchronously, so callers must waitForComplete before reading its packets. It returns null
	 * when there is nothing left to read.
	 */
	protected H264ReadAheadRequest tiggerNextReadAhead(H264ReadAheadRequest lastReadAhead)
	{
		H264ReadAheadRequest nextReadAhead = null;

		QTAtomtrak videoAtom = container.getMoovAtom().getVideoTrack(trackIndexVideo);
		QTAtomtrak audioAtom = container.getMoovAtom().getAudioTrack(trackIndexAudio);
		QTAtomtrak dataAtom = container.getMoovAtom().getDataTrack(trackIndexData);

		if (cursorReadAhead == null)
			cursorReadAhead = new H264Cursor(videoAtom, audioAtom, dataAtom);

		if (lastReadAhead != null)
			cursorReadAhead.setCurrentPosition(lastReadAhead.getCursorPosition());
		else
			cursorReadAhead.setCurrentPosition(cursor.getCurrentPosition());

		if (cursorReadAhead.isAtEnd())
			return null;

		// Reuses a cached request after clearing it; such a request keeps its data track and
		// handler. New requests get both set once.
		if (readAheadCache.size() > 0)
		{
			nextReadAhead = readAheadCache.remove(0);
			nextReadAhead.clear();
		}
		else
		{
			nextReadAhead = new H264ReadAheadRequest();
			nextReadAhead.setDataTrack(dataAtom);
			nextReadAhead.setDataDataToAMFHandler(dataDataToAMFHandler);
		}

		nextReadAhead.setFileStream(videoFileStream);

		nextReadAhead.setReadAheadTrigger(readAheadTrigger);

		long dataSize = 0;
		// Always adds at least one sample. For example, samples of 40000 and 30000 bytes add up to
		// 70000 > 65536, so the request stops after both.
		do
		{
			long size = cursorReadAhead.getSize();
			int packetType = cursorReadAhead.getCurrentType();
			long sampleCount = cursorReadAhead.getSample();
			long sampleDesc = cursorReadAhead.getSampleDesc();
			nextReadAhead.addPacket(packetType, sampleCount, cursorReadAhead.getFileLoc(), size, sampleDesc);
			dataSize += size;
			cursorReadAhead.moveNextSample();
		}
		while ((dataSize <= readAheadSize) && (cursorReadAhead.isAtEnd() == false));

		if (nextReadAhead != null)
		{
			// The position after the last planned sample is stored, so the following request
			// continues there without overlap.
			nextReadAhead.setCursorPosition(cursorReadAhead.getCurrentPosition());

			if (stream != null)
				stream.getStreams().getVHost().getIOScheduler().executeRaw(nextReadAhead);
		}

		return nextReadAhead;
	}

	/**
	 * Finds the loaded bytes for a sample. It looks first in the current request, then in the
	 * scheduled next one, and finally in a new request started at the playback cursor. Each
	 * request is waited on until complete. A request that does not hold the sample is dropped, or
	 * cached when cacheReadAhead is set. Consumption is assumed to move forward; after a seek the
	 * lookup falls through to a fresh request.
	 */
	protected H264ReadAheadPacket getReadAheadPacket(int type, long sampleCount)
	{
		H264ReadAheadPacket rateaheadPacket = null;

		if (currReadAhead != null)
		{
			currReadAhead.waitForComplete();
			rateaheadPacket = currReadAhead.getReadAheadPacket(type, sampleCount);
			if (rateaheadPacket == null)
			{
				// return to cache
				if (cacheReadAhead)
					readAheadCache.add(currReadAhead);
				currReadAhead = null;
			}
		}

		if (rateaheadPacket == null)
		{
			currReadAhead = nextReadAhead;
			nextReadAhead = null;
			if (currReadAhead != null)
			{
				currReadAhead.waitForComplete();
				rateaheadPacket = currReadAhead.getReadAheadPacket(type, sampleCount);
				if (rateaheadPacket == null)
				{
					// return to cache
					if (cacheReadAhead)
						readAheadCache.add(currReadAhead);
					currReadAhead = null;
				}
			}

			if (rateaheadPacket == null)
			{
				// start a new read-ahead at the current cursor position
				currReadAhead = tiggerNextReadAhead(null);
				if (currReadAhead != null)
				{
					currReadAhead.waitForComplete();
					rateaheadPacket = currReadAhead.getReadAheadPacket(type, sampleCount);
					if (rateaheadPacket == null)
					{
						// return to cache
						if (cacheReadAhead)
							readAheadCache.add(currReadAhead);
						currReadAhead = null;
					}
				}
			}
		}
		if (rateaheadPacket != null)
		{
			// Reaching a packet past the current request's trigger point schedules the next
			// request. It then loads while the rest of the current one is consumed.
			if (nextReadAhead == null && rateaheadPacket.isAfterTrigger)
				nextReadAhead = tiggerNextReadAhead(currReadAhead);
		}

		return rateaheadPacket;
	}

	/**
	 * Same sample loop as the RTMP writePackets, but each sample becomes an AMFPacket with its
	 * absolute time set and added to amfPacketList, so timecodes are not encoded here. Audio and
	 * video reception are checked on the stream field rather than on a passed-in stream. With
	 * maxTC 0 the loop stops after a video packet or after more than 20 packets.
	 */
	public int writePackets(List<AMFPacket> amfPacketList, PlaylistCursor playlistCursor, PlaylistWriteControl playlistwritecontrol, PlaylistReaderWriteResults playlistreaderwriteresults, long[] traffic,
			FastPlaySettings fastPlaySettings)
	{
		int totalSize = 0;
		boolean videoPacketWritten = false;

		long maxTC = playlistwritecontrol.getMaxTC();

		videoFileStream.setDirecton(1);

		int packetsWritten = 0;

		while (true)
		{
			synchronized (lock)
			{
				if (playlistCursor.isBreakLoop() || (this.cursor == null))
					break;

				if (this.cursor.isAtEnd())
				{
					playlistreaderwriteresults.setHitEnd(true);
					break;
				}
				chunkHeaderValues[2] = (int) this.cursor.getTimeMillis();
				chunkHeaderValues[0] = this.cursor.getCurrentType();

				chunkHeaderValues[3] = this.getFirstByte(this.cursor);

				long sampleCount = this.cursor.getSample();
				long sampleDesc = this.getSampleDesc(this.cursor, sampleCount, chunkHeaderValues[0]);

				long timeMS = 0xFFFFFFFFL & chunkHeaderValues[2];

				if ((maxTC > 0) && (timeMS >= maxTC))
					break;

				switch (chunkHeaderValues[0])
				{
					case 8: // audio
					{

						if (!stream.isReceiveAudio())
							break;

						if (playlistwritecontrol.isSkipAudio() || playlistwritecontrol.isAudioFilter())
							break;

						playlistCursor.setLastAudioTC(timeMS);
						playlistCursor.incAudioPacketCount();

						// Audio config packets are made only when audioCodec is 10. The sample
						// description is recorded only when a config packet was actually created,
						// so a missing config is looked up again for the next sample.
						if ((audioCodec == 10) && (sampleDesc != playlistCursor.getAudioSampleDesc()))
						{
							byte[] audioCodecConfig = this.getAudioCodecConfig(sampleDesc);
							if (playlistCursor.compareAndSetAudioCodecConfig(audioCodecConfig) == false)
							{
								AMFPacket amfPacketConfig = createAudioConfigPacket(chunkHeaderValues[2], audioCodecConfig);
								if (amfPacketConfig != null)
								{
									amfPacketConfig.setAbsTimecode(timeMS);
									amfPacketList.add(amfPacketConfig);
									packetsWritten++;
									totalSize += amfPacketConfig.getSize();
									traffic[0] += amfPacketConfig.getSize();
									traffic[1]++;
									playlistCursor.setAudioSampleDesc(sampleDesc);
								}
							}
						}

						AMFPacket amfPacket = getFramePacket(chunkHeaderValues, sampleCount);

						if (amfPacket != null)
						{
							amfPacket.setAbsTimecode(timeMS);
							amfPacketList.add(amfPacket);
							packetsWritten++;
							totalSize += amfPacket.getSize();
							playlistreaderwriteresults.incAudioPackets();
							videoPacketWritten = false;
							traffic[0] += amfPacket.getSize();
							traffic[1]++;
						}
						break;
					}
					case 9: // video
					{
						if (!stream.isReceiveVideo())
							break;

						if (playlistCursor.isWaitForKeyFrame())
						{
							if (FLVUtils.getFrameType(chunkHeaderValues[3]) != 1) // 1=key frame
								break;

							playlistCursor.setWaitForKeyFrame(false);
						}

						boolean testVideoFrame = playlistwritecontrol.testVideoFrame(chunkHeaderValues[3]);
						if(testVideoFrame)
						{
							if (sampleDesc != playlistCursor.getVideoSampleDesc())
							{
								byte[] videoCodecConfig = getVideoCodecConfig(sampleDesc);
								if (playlistCursor.compareAndSetVideoCodecConfig(videoCodecConfig) == false)
								{
									AMFPacket amfPacketConfig = createVideoConfigPacket(chunkHeaderValues[2], videoCodecConfig);
									if (amfPacketConfig != null)
									{
										amfPacketConfig.setAbsTimecode(timeMS);
										amfPacketList.add(amfPacketConfig);
										packetsWritten++;
										totalSize += amfPacketConfig.getSize();
										playlistreaderwriteresults.incVideoPackets();
										traffic[2] += amfPacketConfig.getSize();
										traffic[3]++;
										playlistCursor.setVideoSampleDesc(sampleDesc);
									}
								}
							}
	
							playlistCursor.setLastVideoTC(timeMS);
							playlistCursor.incVideoPacketCount();
	
							AMFPacket amfPacket = getFramePacket(chunkHeaderValues, sampleCount);
							if (amfPacket != null)
							{
								amfPacket.setAbsTimecode(timeMS);
								amfPacketList.add(amfPacket);
								packetsWritten++;
								totalSize += amfPacket.getSize();
								playlistreaderwriteresults.incVideoPackets();
								traffic[2] += amfPacket.getSize();
								traffic[3]++;
								videoPacketWritten = true;
							}
						}
						else
						{
							// Like the RTMP loop, a frame the write control rejects is counted in
							// the skipped-video slots instead of being added.
							traffic[6] += chunkHeaderValues[1];
							traffic[7]++;
						}
						break;
					}
					case 15:
					case 18: // data
					{
						if (onMetadataSample >= 0)
						{
							if (sampleCount == onMetadataSample)
								break;
						}

						playlistCursor.incDataPacketCount();

						AMFPacket amfPacket = getFramePacket(chunkHeaderValues, sampleCount);
						if (amfPacket != null)
						{
							amfPacket.setAbsTimecode(timeMS);
							amfPacketList.add(amfPacket);
							packetsWritten++;
							totalSize += amfPacket.getSize();
							playlistreaderwriteresults.incDataPackets();
							videoPacketWritten = false;
							traffic[4] += amfPacket.getSize();
							traffic[5]++;
						}
						break;
					}
				}

				playlistreaderwriteresults.setLastTC(timeMS);
				this.cursor.moveNextSample();

				if (maxTC == 0)
				{
					if (videoPacketWritten || (packetsWritten > 20))
						break;
				}
				else
				{
					if (timeMS >= maxTC)
						break;
				}
			}
		}
		playlistreaderwriteresults.setTotalSize(totalSize);
		return totalSize;
	}

	/**
	 * Builds a video message of 5 + config length bytes. Byte 0 is 23, byte 1 is 0 for the header,
	 * the composition offset is zero, and the AVCC bytes follow the prefix. It returns null when
	 * vheader is null. The timecode argument is not used, since callers set the absolute time on
	 * the packet.
	 */
	final private AMFPacket createVideoConfigPacket(int timecode, byte[] vheader)
	{
		AMFPacket amfPacket = null;
		if (vheader != null)
		{
			amfPacket = new AMFPacket(9, 0, 5 + vheader.length);
			byte[] packetHeader = amfPacket.getData();

			packetHeader[0] = 23;
			packetHeader[1] = 0; // 1=data,0=header
			packetHeader[2] = 0; // composition time offset
			packetHeader[3] = 0;
			packetHeader[4] = 0;

			amfPacket.addDataEx(vheader, 0, 5, vheader.length);
		}
		return amfPacket;
	}

	/**
	 * Builds an audio message whose two header bytes, 0xAF and 0, are followed by the config
	 * bytes. It returns null when aheader is null.
	 */
	final private AMFPacket createAudioConfigPacket(int timecode, byte[] aheader)
	{
		AMFPacket amfPacket = null;

		if (aheader != null)
		{
			amfPacket = new AMFPacket(8, 0, 2 + aheader.length);
			byte[] packetHeader = amfPacket.getData();

			packetHeader[0] = (byte) 0xAF;
			packetHeader[1] = 0;
			amfPacket.addDataEx(aheader, 0, 2, aheader.length);
		}
		return amfPacket;
	}

	/**
	 * Returns null for samples with no read-ahead packet or with zero size. The prefix is 5 bytes
	 * for video, audioExtraSize for audio and 0 for data. Byte 0 comes from the shared
	 * chunkHeaderValues, which every caller passes as feedHeader. The composition offset is read
	 * from the playback cursor, so this must be called while the cursor is still on that sample.
	 */
	protected AMFPacket getFramePacket(int[] feedHeader, long sampleCount)
	{
		AMFPacket amfPacket = null;

		try
		{
			int type = feedHeader[0];
			int packetSize = 0;
			H264ReadAheadPacket rateaheadPacket = getReadAheadPacket(type, sampleCount);
			if (rateaheadPacket != null)
				packetSize = (int) rateaheadPacket.getSize();

			if (packetSize > 0)
			{
				int extraSize = 5;
				if (type == 8)
					extraSize = audioExtraSize;
				else if ((type == 18) || (type == 15))
					extraSize = 0;

				amfPacket = new AMFPacket(feedHeader[0], 0, extraSize + packetSize);

				byte[] amfHeaderData = amfPacket.getData();

				amfHeaderData[0] = (byte) chunkHeaderValues[3];

				if (extraSize > 1)
					amfHeaderData[1] = 1;

				if (extraSize == 5)
				{
					int tsOffset = cursor.getCTTSMillis();
					amfHeaderData[2] = (byte) ((tsOffset >> 16) & 0xFF);
					amfHeaderData[3] = (byte) ((tsOffset >> 8) & 0xFF);
					amfHeaderData[4] = (byte) (tsOffset & 0xFF);
				}

				byte[] bdata = null;
				int boffset = 0;

				if (rateaheadPacket != null)
				{
					bdata = rateaheadPacket.getBuffer();
					boffset = rateaheadPacket.boffset;
				}

				amfPacket.addDataEx(bdata, boffset, extraSize, packetSize);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.insert("", -20 - -6) + e.toString());
			e.printStackTrace();
		}

		return amfPacket;
	}

	public int getTrackIndexVideo()
	{
		return trackIndexVideo;
	}

	public void setTrackIndexVideo(int trackIndex)
	{
		this.trackIndexVideo = trackIndex;
	}

	public int getTrackIndexAudio()
	{
		return trackIndexAudio;
	}

	public void setTrackIndexAudio(int trackIndex)
	{
		this.trackIndexAudio = trackIndex;
	}

	public int getTrackIndexData()
	{
		return trackIndexData;
	}

	public void setTrackIndexData(int trackIndex)
	{
		this.trackIndexData = trackIndex;
	}

	/**
	 * The track count getters return 0, and the language getters an empty string, when the reader
	 * is not open.
	 */
	public int getTrackCountVideo()
	{
		int trackCount = 0;
		if (container != null)
			trackCount = container.getMoovAtom().getVideoTrackCount();
		return trackCount;
	}

	public int getTrackCountAudio()
	{
		int trackCount = 0;
		if (container != null)
			trackCount = container.getMoovAtom().getAudioTrackCount();
		return trackCount;
	}

	public int getTrackCountData()
	{
		int trackCount = 0;
		if (container != null)
			trackCount = container.getMoovAtom().getDataTrackCount();
		return trackCount;

	}

	public String getTrackLanguageAudio(int trackIndex)
	{
		String lang = "";
		if (container != null)
			lang = container.getMoovAtom().getAudioTrackLanguage(trackIndex);
		return lang;
	}

	public String getTrackLanguageData(int trackIndex)
	{
		String lang = "";
		if (container != null)
			lang = container.getMoovAtom().getDataTrackLanguage(trackIndex);
		return lang;
	}

	/**
	 * The track id and dimension getters return -1, and the atom getters null, when the reader is
	 * not open or no track of that kind exists at the index.
	 */
	public long getTrackDataTrackId(int trackIndex)
	{
		long trackID = -1;
		if (container != null)
		{
			QTAtomtrak trackAtom = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_DATA, trackIndex);
			if (trackAtom != null)
				trackID = trackAtom.getTkhdAtom().getTrackId();
		}
		return trackID;
	}

	public long getTrackAudioTrackId(int trackIndex)
	{
		long trackID = -1;
		if (container != null)
		{
			QTAtomtrak trackAtom = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_AUDIO, trackIndex);
			if (trackAtom != null)
				trackID = trackAtom.getTkhdAtom().getTrackId();
		}
		return trackID;
	}

	public QTAtomtrak getTrackDataAtom(int trackIndex)
	{
		QTAtomtrak trackAtom = null;
		if (container != null)
		{
			trackAtom = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_DATA, trackIndex);
		}
		return trackAtom;
	}

	public QTAtomtrak getTrackAudioAtom(int trackIndex)
	{
		QTAtomtrak trackAtom = null;
		if (container != null)
		{
			trackAtom = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_AUDIO, trackIndex);
		}
		return trackAtom;
	}

	public QTAtomtrak getTrackVideoAtom(int trackIndex)
	{
		QTAtomtrak trackAtom = null;
		if (container != null)
		{
			trackAtom = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, trackIndex);
		}
		return trackAtom;
	}

	public long getTrackVideoTrackId(int trackIndex)
	{
		long trackID = -1;
		if (container != null)
		{
			QTAtomtrak trackAtom = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, trackIndex);
			if (trackAtom != null)
				trackID = trackAtom.getTkhdAtom().getTrackId();
		}
		return trackID;
	}

	public long getTrackVideoWidth(int trackIndex)
	{
		long width = -1;
		if (container != null)
		{
			QTAtomtrak trackAtom = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, trackIndex);
			if (trackAtom != null)
				width = trackAtom.getTkhdAtom().getTrackWidth();
		}
		return width;
	}

	public long getTrackVideoHeight(int trackIndex)
	{
		long height = -1;
		if (container != null)
		{
			QTAtomtrak trackAtom = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, trackIndex);
			if (trackAtom != null)
				height = trackAtom.getTkhdAtom().getTrackHeight();
		}
		return height;
	}

	public String getTrackDataCharSet()
	{
		return trackDataCharSet;
	}

	public void setTrackDataCharSet(String trackDataCharSet)
	{
		this.trackDataCharSet = trackDataCharSet;
	}

	/**
	 * Converts one data-track sample into a serialized AMF list of a name string and an object
	 * holding three fields, plus a text field when present. Only data tracks whose type is 2 are
	 * handled; any other track, or a null track, gives null.
	 */
	public byte[] dataDataToAMF(QTAtomtrak dataTrackAtom, byte[] dataArray, int boffset, int size)
	{
		byte[] data = null;

		AMFDataList dataObj = null;

		QTAtomstbl stbl = (dataTrackAtom == null) ? null : dataTrackAtom.getMdiaAtom().getMinfAtom().getStblAtom();
		if ((stbl != null) && (stbl.getDataTrackType() == 2))
		{
			dataObj = new AMFDataList();
			AMFDataObj amfDataObj = new AMFDataObj();

			dataObj.add(new AMFDataItem(FileChunk.getChars(-3 - -37, "")));
			dataObj.add(amfDataObj);

			String language = dataTrackAtom.getLanguageStr();

			amfDataObj.put(FileChunk.getChars(-60 - -31, ""), new AMFDataItem(""));
			amfDataObj.put(FileChunk.getChars(5 + 38, ""), new AMFDataItem(dataTrackAtom.getTrackIndex()));
			amfDataObj.put(FileChunk.getChars(452 / 80, ""), new AMFDataItem(language));

			if (size >= 2)
			{
				int offset = 0;
				// 2 byte text length followed by the text
				int textSize = BufferUtils.byteArrayToInt(dataArray, boffset, 2);
				offset += 2;
				// The text is taken only when its length is positive and fits in the sample. For
				// example, size 7 with length 5 passes, while length 6 does not. A charset that
				// fails to decode leaves the text empty.
				if ((textSize > 0) && (textSize <= size - offset))
				{
					String textData = "";
					try
					{
						textData = new String(dataArray, boffset + offset, textSize, trackDataCharSet);
					}
					catch (Exception e)
					{

					}
					amfDataObj.put(Base64.insert("", 32 + 60), new AMFDataItem(textData));
				}
			}
		}

		if (dataObj != null)
			data = dataObj.serialize(0);

		return data;
	}

	public int getCursorType()
	{
		return cursorType;
	}

	/**
	 * Read only when open builds the playback cursor, so a change takes effect at the next open.
	 */
	public void setCursorType(int cursorType)
	{
		this.cursorType = cursorType;
	}

}
