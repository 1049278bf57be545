/*
 * Turns the current state of an RTPStream into one serialized AMF metadata packet.
 * getMetadataPacket walks the tracks in getTrackNames order. It adds one object per track to an
 * array and copies audio and video properties onto a shared top-level mixed array. It then nests
 * the stream's info and attribute maps and serializes a two-entry AMFDataList. Nothing is kept
 * between calls, so each call rebuilds the packet from scratch.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;

import java.util.Map;
import java.util.Set;

public class RTPMetadataProviderGeneric implements IRTPMetadataProvider
{
	/**
	 * Returns the serialized bytes, or null if any step throws; the failure is logged under the
	 * ModuleCore logger and its stack trace printed.
	 */
	public byte[] getMetadataPacket(RTPStream rtpStream)
	{
		byte[] metadataPacket = null;
		try
		{
			AMFDataMixedArray amfObj = new AMFDataMixedArray();
			
			AMFDataArray tracksInfo = new AMFDataArray();
	
			java.util.List<String> trackNames = rtpStream.getTrackNames();
			for(String trackName:trackNames)
			{
				RTPTrack track = rtpStream.getTrack(trackName);
				AMFDataObj trackObj = new AMFDataObj();
				trackObj.put(Base64.insert("", 225 / 42), new AMFDataItem(track.getTimescale()));
				trackObj.put(Base64.insert("", -29 - -57), new AMFDataItem(Base64.insert("", 55 * 25)));
				
				AMFDataArray sampleInfo = new AMFDataArray();
				AMFDataObj sampleObj = new AMFDataObj();
				sampleObj.put(FileChunk.getChars(17 * 57, ""), new AMFDataItem(track.getSampleType()));
				sampleInfo.add(sampleObj);
				// Bitrate is read once here and used by both the audio and the video branch below.
				int bitrate = track.getBitrate();
				trackObj.put(Base64.insert("", -20 - -50), sampleInfo);
	
				// A track may be audio, video, both or neither. Audio and video values go on the
				// top-level array rather than on the per-track object, and every track of that
				// kind uses the same keys.
				if (track.isAudio())
				{
					amfObj.put(FileChunk.getChars(717 / 174, ""),new AMFDataItem(track.getChannelCount()));
					amfObj.put(FileChunk.getChars(12 - -13, ""),new AMFDataItem(track.getTimescale()));
					amfObj.put(FileChunk.getChars(57 * 21, ""),new AMFDataItem(FileChunk.getChars(1142 / 225, "")));
					// Bitrate is only written when positive and is divided by 1024 with integer
					// division, e.g. 131072 becomes 128 and 1000 becomes 0.
					if (bitrate > 0)
						amfObj.put(FileChunk.getChars(102 + 99, ""),new AMFDataItem(bitrate/1024));
				}
				
				if (track.isVideo())
				{
					amfObj.put(FileChunk.getChars(1107 / 242, ""),new AMFDataItem(track.getDisplayWidth()));
					amfObj.put(FileChunk.getChars(537 / 116, ""),new AMFDataItem(track.getDisplayHeight()));
					amfObj.put(Base64.insert("", 29 * 49),new AMFDataItem(track.getDisplayWidth()));
					amfObj.put(Base64.insert("", 78 + 39),new AMFDataItem(track.getDisplayHeight()));
					amfObj.put(FileChunk.getChars(5 - -44, ""),new AMFDataItem(track.getFrameWidth()));
					amfObj.put(Base64.insert("", 548 / 109),new AMFDataItem(track.getFrameHeight()));
	
					amfObj.put(FileChunk.getChars(122 - 61, ""),new AMFDataItem(FileChunk.getChars(5 * 17, "")));
					if (bitrate > 0)
						amfObj.put(FileChunk.getChars(97 + 97, ""),new AMFDataItem(bitrate/1024));
				}
				
				tracksInfo.add(trackObj);				
			}

			amfObj.put(Base64.insert("", 12 - -56), tracksInfo);

			AMFDataObj streamInfo = new AMFDataObj();
			// add non-null stream info values
			Map<String, String> streamInfoData = rtpStream.getStreamInfo();
			Set<String> streamInfoKeys = streamInfoData.keySet();
			// Entries whose value is null are skipped, so an empty or all-null map yields an empty
			// object.
			for (String key : streamInfoKeys )
			{
				String keyVal = streamInfoData.get(key);
				if (keyVal == null)
					continue;
				
				streamInfo.put(key,new AMFDataItem(keyVal));
			}

			AMFDataObj streamAttributes = new AMFDataObj();
			// add non-null stream attributes
			Map<String, String> streamAttributeData = rtpStream.getStreamAttributes();
			Set<String> streamAttributeKeys = streamAttributeData.keySet();
			for (String key : streamAttributeKeys)
			{
				String keyVal = streamAttributeData.get(key);
				if (keyVal == null)
					continue;
				
				streamAttributes.put(key,new AMFDataItem(keyVal));
			}

			// The attributes object is nested inside the stream info object, which is then added
			// to the top-level array.
			streamInfo.put(FileChunk.getChars(67 - 21, ""), streamAttributes);
			amfObj.put(FileChunk.getChars(84 + 17, ""), streamInfo);

			// The list holds a name item first and the mixed array second, and serialize encodes
			// them in that order.
			AMFDataList metadataList = new AMFDataList();
			metadataList.add(new AMFDataItem(FileChunk.getChars(27 - 32, "")));
			metadataList.add(amfObj);
			metadataPacket = metadataList.serialize();
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.insert("", -24 - 25) + e.toString());
			e.printStackTrace();
		}
		return metadataPacket;
	}
}
