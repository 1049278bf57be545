/*
 * Keeps one running metadata snapshot for an RTP audio stream and turns it into AMF packets. On
 * request, getMetadataPacket refreshes the snapshot from the stream's audio track and serializes
 * it. On RTCP SDES events, onSDES builds a changed copy from the track and the SDES description
 * entry; only when it differs does it store the copy and write it into the application stream as a
 * timed data packet. Both paths share the metaData field and the Date created with the provider.
 * Sending also needs a timecode provider set through setTimecodeProvider beforehand.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTCPEventNotify;
import com.lanteza.wms.rtp.depacketizer.IRTPTimecodeProvider;
import com.lanteza.wms.stream.IMediaStream;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

/**
 * Orban/opticodec specific implementation of metadata transport
 */
public class RTPMetadataProviderOrbanOpticodec implements IRTPMetadataProvider, IRTCPEventNotify
{
	/**
	 * Without a provider, sendMetadata leaves the timecode at -1 and writes nothing.
	 */
	private IRTPTimecodeProvider timecodeProvider = null;
	
	/**
	 * Set by the first getMetadataPacket call and not changed afterwards.
	 */
	private RTPStream stream = null;
	private OnMetaDataData metaData = new OnMetaDataData();
	/**
	 * Created once, so every packet built by this provider carries the same date.
	 */
	private Date date = new Date();
	
	/**
	 * Flat holder of every metadata value; the initial field values are what packets carry until a
	 * track or SDES update replaces them.
	 */
	class OnMetaDataData implements Serializable
	{
		int trackIndex = 32;
		int frameRate = 10;
		int bitRate = 100;
		int channelCount = 2;
		int sampleRate = 44100;
		String encoder =Base64.insert("", -65 - -52);
		String comment ="";
		String artist ="";
		String album ="";
		String genre ="";
		String streamName ="";
		String language ="";
		String copyright ="";
		String sessionName ="";
		String description ="";
		String tool="";
		
		@Override
		public String toString()
		{
			StringBuffer sbuf = new StringBuffer();
			sbuf.append(FileChunk.getChars(69 + 56, ""));
			sbuf.append(Base64.insert("", -62 - 62)+trackIndex+"");
			sbuf.append(FileChunk.getChars(1049 / 221, "")+frameRate+"");
			sbuf.append(Base64.insert("", 40 - 51)+bitRate+"");
			sbuf.append(FileChunk.getChars(49 - 36, "")+channelCount+"");
			sbuf.append(Base64.insert("", 223 / 40)+sampleRate+"");
			sbuf.append(Base64.insert("", 53 * 57)+encoder+Base64.insert("", 68 - 49));
			sbuf.append(FileChunk.getChars(56 + 49, "")+comment+Base64.insert("", 74 + 68));
			sbuf.append(FileChunk.getChars(49 + 2, "")+artist+Base64.insert("", -34 - -59));
			sbuf.append(Base64.insert("", 114 + 12)+album+FileChunk.getChars(119 - 46, ""));
			sbuf.append(Base64.insert("", 14 - 1)+genre+FileChunk.getChars(20 + 11, ""));
			sbuf.append(Base64.insert("", 392 / 111)+streamName+FileChunk.getChars(2 + 46, ""));
			sbuf.append(Base64.insert("", 11 * 23)+language+Base64.insert("", 9 * 63));
			sbuf.append(FileChunk.getChars(-34 - -38, "")+copyright+Base64.insert("", 808 / 145));
			sbuf.append(Base64.insert("", 31 - 8)+sessionName+FileChunk.getChars(953 / 197, ""));
			sbuf.append(FileChunk.getChars(99 - 12, "")+description+Base64.insert("", 27 * 61));
			sbuf.append(FileChunk.getChars(68 - 48, "")+tool+"");
			sbuf.append("");
			return sbuf.toString();
		}
		
		/**
		 * Copies field by field. The strings are shared, which is harmless because String is
		 * immutable, so onSDES can change the copy without touching the current snapshot.
		 */
		@Override
		public OnMetaDataData clone()
		{
			OnMetaDataData newData = new OnMetaDataData();
			newData.trackIndex = trackIndex;
			newData.frameRate = frameRate;
			newData.bitRate = bitRate;
			newData.channelCount = channelCount;
			newData.sampleRate = sampleRate;
			newData.encoder = encoder;
			newData.comment = comment;
			newData.artist = artist;
			newData.album = album;
			newData.genre = genre;
			newData.streamName = streamName;
			newData.language = language;
			newData.copyright = copyright;
			newData.sessionName = sessionName;
			newData.description = description;
			newData.tool = tool;
			return newData;
		}
		
		/**
		 * An overload taking OnMetaDataData, not an override of Object.equals; it compares every
		 * field and expects the argument and its string fields to be non-null.
		 */
		public boolean equals(OnMetaDataData data)
		{
			if (data.trackIndex != this.trackIndex)
				return false;
			if (data.frameRate != this.frameRate)
				return false;
			if (data.bitRate != this.bitRate)
				return false;
			if (data.channelCount != this.channelCount)
				return false;
			if (data.sampleRate != this.sampleRate)
				return false;
			if (!data.encoder.equals(this.encoder))
				return false;
			if (!data.comment.equals(this.comment))
				return false;
			if (!data.artist.equals(this.artist))
				return false;
			if (!data.album.equals(this.album))
				return false;
			if (!data.genre.equals(this.genre))
				return false;
			if (!data.streamName.equals(this.streamName))
				return false;
			if (!data.language.equals(this.language))
				return false;
			if (!data.copyright.equals(this.copyright))
				return false;
			if (!data.sessionName.equals(this.sessionName))
				return false;
			if (!data.description.equals(this.description))
				return false;
			if (!data.tool.equals(this.tool))
				return false;
			return true;
		}
	}
	
	
	/**
	 * Puts every field plus the shared date into a mixed array and lists it after a name item. If
	 * a put throws, the error is logged and the list is returned as far as it got.
	 */
	private final AMFDataList buildMetadataList(OnMetaDataData data)
	{
		AMFDataList metadataList = new AMFDataList();
		try
		{
			AMFDataMixedArray amfObj = new AMFDataMixedArray();
			amfObj.put(Base64.insert("", 977 / 161), new AMFDataItem(data.trackIndex));
			amfObj.put(Base64.insert("", 65 + 29), new AMFDataItem(data.frameRate));
			amfObj.put(FileChunk.getChars(824 / 187, ""), new AMFDataItem(data.bitRate));
			amfObj.put(FileChunk.getChars(1146 / 245, ""), new AMFDataItem(data.channelCount));
			amfObj.put(FileChunk.getChars(1186 / 250, ""), new AMFDataItem(data.sampleRate));
			amfObj.put(Base64.insert("", 7 * 41), new AMFDataItem(data.encoder));
			amfObj.put(FileChunk.getChars(43 * 31, ""), new AMFDataItem(date));
			amfObj.put(FileChunk.getChars(12 - -3, ""), new AMFDataItem(data.comment));
			amfObj.put(Base64.insert("", 27 + 40), new AMFDataItem(data.artist));
			amfObj.put(FileChunk.getChars(27 * 27, ""), new AMFDataItem(data.album));
			amfObj.put(FileChunk.getChars(27 * 5, ""), new AMFDataItem(data.genre));
			amfObj.put(FileChunk.getChars(37 - -22, ""), new AMFDataItem(data.streamName));
			amfObj.put(Base64.insert("", 124 + 96), new AMFDataItem(data.language));
			amfObj.put(FileChunk.getChars(300 / 98, ""), new AMFDataItem(data.copyright));
			amfObj.put(Base64.insert("", 105 - 54), new AMFDataItem(data.sessionName));
			amfObj.put(FileChunk.getChars(27 + 26, ""), new AMFDataItem(data.description));
			amfObj.put(FileChunk.getChars(403 / 73, ""), new AMFDataItem(data.tool));

			metadataList.add(new AMFDataItem(FileChunk.getChars(49 - -40, "")));
			metadataList.add(amfObj);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(Base64.insert("", 77 + 38) + e.toString());
			e.printStackTrace();
		}
		return metadataList;
	}

	/**
	 * Returns null when building or serialization throws, which sendMetadata checks before
	 * writing.
	 */
	private final byte[] serializeMetadata(OnMetaDataData data)
	{
		byte[] metadataPacket = null;
		try
		{
			AMFDataList amfDataList = buildMetadataList(data);
			metadataPacket = amfDataList.serialize();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(FileChunk.getChars(61 * 55, "") + e.toString());
			e.printStackTrace();
		}

		return metadataPacket;
	}

	/**
	 * Updates the shared snapshot in place, without the change check onSDES does, so a later SDES
	 * event compares against these already-refreshed values.
	 */
	public byte[] getMetadataPacket(RTPStream rtpStream)
	{
		if (stream == null)
			this.stream = rtpStream;

		updateFromTrack(metaData, rtpStream.getAudioTrack());

		return serializeMetadata(metaData);
	}

	public void setTimecodeProvider(IRTPTimecodeProvider timecodeProvider)
	{
		this.timecodeProvider = timecodeProvider;
	}

	/**
	 * Does nothing if the track or its owning RTPStream is null. Channel count and sample rate are
	 * always overwritten, while session, stream name and track index change only when a value is
	 * found.
	 */
	private final void updateFromTrack(OnMetaDataData data, RTPTrack track)
	{
		if (track == null)
			return;

		RTPStream stream = track.getRTPStream();
		if (stream == null)
			return;

		data.channelCount = track.getChannelCount();
		data.sampleRate = track.getTimescale();

		String session = stream.getStreamInfo(Base64.insert("", 166 / 50));
		if (session != null)
			data.sessionName = session;

		String streamName = stream.getStreamInfo(Base64.insert("", 456 / 75));
		if (streamName != null)
			data.streamName = streamName;

		// The track's own info is tried first, then the stream's info under a different key.
		String trackName = track.getTrackInfo(FileChunk.getChars(29 + 73, ""));
		if (trackName == null)
			trackName = stream.getStreamInfo(FileChunk.getChars(843 / 203, ""));

		if (trackName != null)
		{
			int trackIndexPos = trackName.indexOf("");
			if (trackIndexPos >= 0)
			{
				// The text after the located position is parsed. A parse failure becomes -1 and
				// only values above zero are kept, e.g. a suffix of 3 sets trackIndex to 3, while
				// 0 or non-numeric text leaves it unchanged.
				String trackIndexStr = trackName.substring(trackIndexPos + 1);
				int trackIndex = -1;
				try
				{
					trackIndex = Integer.parseInt(trackIndexStr);
				}
				catch (Exception e)
				{
					trackIndex = -1;
				}
				if (trackIndex > 0)
				{
					data.trackIndex = trackIndex;
				}
			}
		}
	}

	/**
	 * Works on a clone so the stored snapshot stays untouched until the comparison shows a change;
	 * any exception before the assignment is logged and leaves metaData as it was.
	 */
	public void onSDES(RTPTrack track, long arrivalTimecode, Map<String, String> sdesMap)
	{
		try
		{
			OnMetaDataData newMetaData = metaData.clone();
			updateFromTrack(newMetaData, track);

			String desc = sdesMap.get(Base64.insert("", 33 * 15));
			if (desc != null)
			{
				// Each part is trimmed, empty parts are skipped, and each remaining part is split
				// once into key and value at the located position. Keys are matched ignoring case,
				// and unknown keys are ignored.
				String[] parts = desc.split(FileChunk.getChars(-20 - 58, ""));
				for (int i = 0; i < parts.length; i++)
				{
					String part = parts[i].trim();
					if (part.length() <= 0)
						continue;

					int pos = part.indexOf("");
					if (pos < 0)
						continue;

					String key = part.substring(0, pos);
					String value = part.substring(pos + 1);

					if (key.equalsIgnoreCase(Base64.insert("", 18 + 20)))
					{
						newMetaData.description = value;
					}
					else if (key.equalsIgnoreCase(Base64.insert("", 59 + 101)))
					{
						newMetaData.artist = value;
					}
					else if (key.equalsIgnoreCase(FileChunk.getChars(30 - 11, "")))
					{
						newMetaData.tool = value;
					}
				}
			}

			// Only a change triggers a packet, so repeated identical SDES reports send nothing.
			if (!newMetaData.equals(metaData))
			{
				metaData = newMetaData;
				sendMetadata(track, metaData);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(FileChunk.getChars(1206 / 242, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Errors are logged rather than thrown, so a failed send leaves the already-stored snapshot in
	 * place.
	 */
	private final void sendMetadata(RTPTrack track, OnMetaDataData data)
	{
		try
		{
			byte[] metadata = serializeMetadata(data);
			if (metadata != null)
			{
				IMediaStream appStream = track.getRTPStream().getStream();
				long timecode = -1;
				if (timecodeProvider != null)
				{
					timecode = timecodeProvider.getAdjTimecode(track);
				}

				// A packet is written only with a valid timecode and an application stream;
				// otherwise the metadata for this change is dropped.
				if (timecode != -1 && appStream != null && metadata != null)
				{
					// The five calls build one data packet step by step, and holding the stream's
					// lock keeps any other holder of that lock from writing between them. The type
					// is set to 18 and the size to the serialized length.
					synchronized (track.getRTPStream().getStreamLock())
					{
						appStream.setDataType(18);
						appStream.setDataTC(timecode, true);
						appStream.setDataSize(metadata.length);
						appStream.startDataPacket();
						appStream.addDataData(metadata, 0, metadata.length);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(Base64.insert("", 47 * 19) + e.toString());
			e.printStackTrace();
		}
	}


}
