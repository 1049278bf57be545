/*
 * Receives DVR repeater messages that arrive as video data on a live stream and applies them to
 * the DVR stream manager that serves as the stream's live packetizer. Video pieces are gathered
 * into one buffer until the announced buffer size is reached. The buffer is then deserialized as a
 * DvrRepeaterHolder, whose type selects a manifest, purge, state, reset or message operation on
 * the manager. The first video data replaces the packetizer with one flagged as repeater edge, and
 * close removes it again. Audio and data bytes are only counted, never stored.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class DvrLiveRepeaterReceiver extends NullLiveReceiver
{
	private static final Class<DvrLiveRepeaterReceiver> logClass = DvrLiveRepeaterReceiver.class;

	/**
	 * Read in init from the application's DVR properties, with false as the default, and gates
	 * every info log in this class.
	 */
	private boolean debugEnabled = false;

	private IMediaStream stream = null;
	/**
	 * Reassembly buffer for one repeater message: null between messages, allocated on the first
	 * piece at that call's bufferSize.
	 */
	private byte[] videoData = null;
	private String streamName = null;
	private String packetizerId = null;
	private IApplicationInstance appInstance = null;
	/**
	 * True until the first video data arrives, which triggers the one-time packetizer reset.
	 */
	private boolean initPending = true;
	/**
	 * True while an encryption or deserialize error may still be logged; it is cleared after the
	 * first such log, so at most one of these errors is logged per receiver.
	 */
	private boolean errorLogged = true;

	public DvrLiveRepeaterReceiver()
	{

	}

	@Override
	public void init(IMediaStream stream)
	{
		super.init(stream);

		this.stream = stream;
		this.appInstance = this.stream.getStreams().getAppInstance();

		this.debugEnabled = appInstance.getDvrProperties().getPropertyBoolean(Base64.insert("", 166), debugEnabled);

		this.streamName = stream.getName();
		// Any alias is stripped first; a remaining name that contains the marker character is
		// treated as URL form and decoded, and if decoding yields null the full stream name, alias
		// included, is kept.
		String nameNoAlias = MediaCasterItem.parseIdString(this.streamName).getName();
		if (nameNoAlias.indexOf(FileChunk.getChars(62, "")) >= 0)
		{
			String decodedStreamName = LiveMediaStreamURL.decodeURLToStreamName(nameNoAlias);
			if (decodedStreamName != null)
				this.streamName = decodedStreamName;
		}
		else
		{
			this.streamName = nameNoAlias;
		}

		// The packetizer id and streamName together key this stream's packetizer for reset, lookup
		// and removal.
		packetizerId = this.stream.getLiveStreamPacketizer();

		if (debugEnabled)
			WMSLoggerFactory.getLogger(logClass).info(
					String.format(Base64.insert("", 127),
							FileChunk.getChars(3717, ""), getContextStr(), this.streamName, packetizerId));

	}

	@Override
	public void close()
	{
		if (debugEnabled)
			WMSLoggerFactory.getLogger(logClass).info(
					String.format(FileChunk.getChars(1131, ""), FileChunk.getChars(351, ""), getContextStr()));

		super.close();

		// Runs after the parent close, so this receiver's packetizer is dropped from the stream
		// map once the receiver itself is closed.
		stream.getStreams().removeLiveStreamPacketizer(this.streamName, packetizerId);
	}

	// Replaces the live stream packetizer with a fresh one marked as repeater edge
	private final void resetPacketizer()
	{
		MediaStreamMap streams = stream.getStreams();
		if (debugEnabled)
			WMSLoggerFactory.getLogger(logClass).info(
					String.format(Base64.insert("", -25),
							FileChunk.getChars(5, ""), getContextStr(), this.streamName, packetizerId));

		// Removal and re-fetch happen under the map's packetizer lock, so other code holding that
		// lock never sees the stream without a packetizer between the two steps.
		synchronized (streams.getLiveStreamPacketizerLock())
		{
			streams.removeLiveStreamPacketizer(streamName, packetizerId);

			ILiveStreamPacketizer streamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerId, true);
			streamPacketizer.setRepeaterEdge(true);
		}

	}

	/**
	 * Bytes still needed to fill an audio buffer: a bufferSize of 1000 with 400 counted returns
	 * 600.
	 */
	public int getAudioMissing(int bufferSize)
	{
		return bufferSize - (super.audioLevel);
	}

	public int getDataMissing(int bufferSize)
	{
		return bufferSize - (super.dataLevel);
	}

	public int getVideoMissing(int bufferSize)
	{
		return bufferSize - (super.videoLevel);
	}

	public void addAudioData(byte[] buffer, int offset, int length, int bufferSize, long timecode)
	{
		// Audio is only counted; the level wraps to 0 once a full buffer has been seen, ready for
		// the next one.
		super.audioLevel += length;
		if (super.audioLevel >= bufferSize)
			super.audioLevel = 0;
	}

	public void addDataData(byte[] buffer, int offset, int length, int bufferSize, long timecode)
	{
		super.dataLevel += length;
		if (super.dataLevel >= bufferSize)
			super.dataLevel = 0;
	}

	private final void allocateVideoBuffer(int size)
	{
		// Allocation happens only at the start of a message, so later pieces of the same message
		// reuse the size passed with the first piece.
		if (videoData == null)
		{
			videoData = new byte[size];
			super.videoLevel = 0;
		}
	}

	public void addVideoData(byte[] buffer, int offset, int length, int bufferSize, long timecode)
	{
		if (initPending)
		{
			resetPacketizer();

			initPending = false;
		}

		allocateVideoBuffer(bufferSize);
		try
		{
			// Each piece is appended at videoLevel, and the level then advances by length.
			System.arraycopy(buffer, offset, this.videoData, super.videoLevel, length);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(
					String.format(FileChunk.getChars(6, ""), FileChunk.getChars(65, ""), getContextStr(), e.toString()));
		}
		super.videoLevel += length;

		try
		{
			// Handling starts only once the accumulated bytes reach bufferSize. For example, a
			// bufferSize of 300 delivered as 100 and then 200 is handled on the second call.
			if (super.videoLevel >= bufferSize)
			{
				if (this.videoData != null)
				{
					MediaStreamMap streams = stream.getStreams();

					ILiveStreamPacketizer streamPacketizer = streams.getLiveStreamPacketizer(this.streamName, packetizerId, true);
					// Repeater messages are applied only when the packetizer is a
					// DvrStreamManagerBase; otherwise the assembled data is dropped.
					if (streamPacketizer != null && streamPacketizer instanceof DvrStreamManagerBase)
					{
						IDvrStreamManager repeaterPacketizer = (DvrStreamManagerBase) streamPacketizer;
						repeaterPacketizer.touch(System.currentTimeMillis());
						String repeaterSharedSecret = repeaterPacketizer.getEncryptionRepeaterSharedSecret();
	
						// An encrypted payload is not deserialized when no shared secret is
						// configured; only a single error is logged.
						if (DvrRepeaterHolder.sniffForEncryption(this.videoData, 0, this.videoData.length) && StringUtils.isEmpty(repeaterSharedSecret))
						{
							if (errorLogged)
							{
								WMSLoggerFactory.getLogger(logClass)
										.error(
												String.format(FileChunk.getChars(333, ""),
														FileChunk.getChars(441, ""), getContextStr(), FileChunk
																.getChars(-65, "")));
								errorLogged = false;
							}
						}
						else
						{
	
							DvrRepeaterHolder repeaterHolder = DvrRepeaterHolder.deserialize(this.videoData, 0,
									this.videoData.length, repeaterSharedSecret);
							if (repeaterHolder == null)
							{
								// A failed deserialize is reported only when a secret is set,
								// since without one the payload was not encrypted.
								if (errorLogged && !StringUtils.isEmpty(repeaterSharedSecret))
								{
									WMSLoggerFactory.getLogger(logClass).error(
											String.format(Base64.insert("", 27),
													FileChunk.getChars(171, ""), getContextStr(), FileChunk
															.getChars(81, "")));
									errorLogged = false;
								}
							}
							else
							{
								String versionedStreamName = repeaterHolder.getVersionedStreamName();
	
								if (debugEnabled)
									WMSLoggerFactory
											.getLogger(logClass)
											.info(
													String.format(
															Base64.insert("", -26),
															getContextStr(),
															DvrRepeaterHolder.repeaterTypeToString(repeaterHolder.getRepeaterType()),
															repeaterHolder));
	
								// The holder type selects the manager operation; types not listed
								// here are ignored.
								switch (repeaterHolder.getRepeaterType())
								{
									case 4 :
	
										repeaterPacketizer.initialManifest(versionedStreamName,
												repeaterHolder.getManifest());
	
										break;
	
									case 5 :
	
										repeaterPacketizer.addManifestEntries(versionedStreamName,
												repeaterHolder.getManifestEntries());
	
										break;
	
									case 3 :
										repeaterPacketizer.resetStream();
	
										break;
	
									case 6 :
	
										DvrManifestEntryRangeGroup dvrManifestEntryRange = repeaterHolder
												.getEntryRanges();
	
										if (debugEnabled)
										{
											WMSLoggerFactory
													.getLogger(logClass)
													.info(
															String.format(
																	Base64.insert("",
																			7),
																	getContextStr(),
																	DvrRepeaterHolder
																			.repeaterTypeToString(repeaterHolder
																					.getRepeaterType()),
																	dvrManifestEntryRange));
										}
	
										repeaterPacketizer.purgeManifestEntries(versionedStreamName,
												dvrManifestEntryRange);
	
										break;
	
									case 8 :
	
										repeaterPacketizer.initialManifestEnd(versionedStreamName);
	
										break;
	
						
									case 7 :
	
										repeaterPacketizer.stateChange(versionedStreamName,
												repeaterHolder.getState());
	
										break;
	
									case 100 :
	
										String message = repeaterHolder.getRepeaterMessage();
	
										// One repeater message recreates the edge packetizer under
										// the lock, as resetPacketizer does, and another adds a
										// heartbeat item; any other message is ignored.
										if (message.equals(Base64.insert("", 473 / 85)))
										{
											synchronized (streams.getLiveStreamPacketizerLock())
											{
												streams.removeLiveStreamPacketizer(this.streamName,
														packetizerId);
	
												streamPacketizer = streams.getLiveStreamPacketizer(
														this.streamName, packetizerId, true);
												streamPacketizer.setRepeaterEdge(true);
	
												repeaterPacketizer = (IDvrStreamManager) streamPacketizer;
											}
										}
										else if (message.equals(Base64.insert("", 608 / 141)))
										{
											repeaterPacketizer.addRepeaterHeartBeatItem();
										}
	
										break;
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// A failure while handling a message is logged and does not skip the buffer reset
			// below.
			WMSLoggerFactory.getLogger(logClass).error(Base64.insert("", 265 / 57) + e.toString());
			e.printStackTrace();
		}

		// After a full message, both the level and the buffer are cleared, so the next piece
		// starts a new message.
		if (super.videoLevel >= bufferSize)
		{
			super.videoLevel = 0;
			this.videoData = null;
		}
	}

	/**
	 * Builds the prefix used in log messages: application, instance and stream name, or a fixed
	 * prefix plus the stream name when no application instance is set.
	 */
	public String getContextStr()
	{
		String ret = "";

		if (appInstance != null)
		{
			ret = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
		}
		else
		{
			ret = FileChunk.getChars(66, "") + streamName;
		}

		return ret;
	}

}
