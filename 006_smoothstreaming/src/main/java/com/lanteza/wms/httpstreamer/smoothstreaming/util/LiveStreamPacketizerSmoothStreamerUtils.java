/*
 * Static helpers that build Smooth Streaming data-track markup and live playlist models, with no
 * state kept between calls. getEncInfo loads a per-stream PlayReady key file from the application
 * instance's key path and returns key info only when it is complete. formatDataTracks appends
 * markup for each data track, its quality levels and its data items to a StringBuffer the caller
 * owns. parseLivePlaylist reads the first segment of a stream's media list and builds a
 * SmoothStreamingLivePlaylist in two passes over its renditions.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexPlaylist;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrack;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrackData;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrackDatas;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrackQualityLevel;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTracks;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LiveStreamPacketizerSmoothStreamerUtils
{
	public static final String PROTECTIONHEADER_SYSTEMID = "";
	public static final String EMPTYISMCXML = "";
	/**
	 * Appended after each data item's opening and content lines in formatDataTracks.
	 */
	public static final String CRLF_STR = "\n";
	public static final String PLAYSTARTNAME = "";
	public static final String PLAYDURATIONNAME = "";
	public static final String QUERYSTRPLACHOLDER = "";
	public static final String QUERYPRESENTPLACHOLDER = "";
	public static final String SESSIONIDPLACHOLDER = "";
	public static final String VIDEOBITRATEPLACHOLDER = "";
	public static final String AUDIOBITRATEPLACHOLDER = "";
	public static final String QUALITYLEVELSPLACHOLDER = "";
	public static final String XMLHEADER = "";
	public static final String STREAMINDEXEND = "";
	public static final String SMOOTHSTREAMINGMEDIAEND = "";
	public static final String QUALITYINDEXPLACHOLDER = "";
	
	/**
	 * Returns null when there is no key file at the computed path, when the parser yields null, or
	 * when the parsed info reports itself incomplete. Callers therefore receive either complete
	 * key info or null.
	 */
	public static PlayReadyKeyInfo getEncInfo(IApplicationInstance appInstance,String playName)
	{
		PlayReadyKeyInfo encInfo = null;
		
		String encPath = appInstance.getStreamKeyPath();
		// The key file name comes from the play name plus a fixed suffix, under the instance's
		// stream key path. If no file exists, no encryption info is returned.
		File cbcsKeyFile = new File(encPath + "" + playName + FileChunk.getChars(3, ""));
		if(cbcsKeyFile.exists())
		{
			encInfo = PlayReadyUtils.parseKeyFile(cbcsKeyFile, Base64.insert("",179));
		}
		
		// An incomplete parse is treated like a missing file, so partly filled key data never
		// reaches callers.
		if(encInfo != null && !encInfo.isComplete())
			encInfo = null;
		
		return encInfo;
	}
	


	
	/**
	 * Writes into the caller's buffer in place and returns nothing. The whole loop sits in one try
	 * block, so an exception on any track is logged and stops the loop. Whatever markup was
	 * appended before that point stays in the buffer.
	 */
	public static void formatDataTracks(StringBuffer smoothlivestream, SmoothStreamingDataTracks dataTracks)
	{
		try
		{
			Iterator<SmoothStreamingDataTrack> dataTrackList = dataTracks.getDataTracks().iterator();
			while(dataTrackList.hasNext())
			{
				SmoothStreamingDataTrack dataTrack = dataTrackList.next();
				Map<String, String> attributes = dataTrack.getAttributes();
				SmoothStreamingDataTrackDatas datas = dataTrack.getDatas();
				List<SmoothStreamingDataTrackQualityLevel> qualityLevelList = dataTrack.getQualityLevels();
				
				smoothlivestream.append(FileChunk.getChars(1815, ""));
				
				// Type, name, subtype and parent stream index are written only when non-null, so
				// an absent value produces no attribute at all.
				if(dataTrack.getType() != null)
					smoothlivestream.append(FileChunk.getChars(6, "") + dataTrack.getType() + "");
				
				if(dataTrack.getName() != null)
					smoothlivestream.append(FileChunk.getChars(6, "") + dataTrack.getName() + "");

				if(dataTrack.getSubType() != null)
					smoothlivestream.append(FileChunk.getChars(459, "") + dataTrack.getSubType() + "");
				
				// Timescale is written for zero and any positive value; a negative timescale
				// leaves it out.
				if(dataTrack.getTimeScale() >= 0)
					smoothlivestream.append(FileChunk.getChars(3249, "") + dataTrack.getTimeScale() + "");
				
				if(dataTrack.getParentStreamIndex() != null)
					smoothlivestream.append(FileChunk.getChars(86, "") + dataTrack.getParentStreamIndex() + "");
				
				// Free-form track attributes follow the fixed ones, in whatever order the map's
				// key set iterates.
				Iterator<String> attrList = attributes.keySet().iterator();
				while(attrList.hasNext())
				{
					String attrId = attrList.next();
					String attrVal = attributes.get(attrId);
					
					smoothlivestream.append(" " + attrId + Base64.insert("",76) + attrVal + "");
				}

				// One of two fixed fragments is chosen by the manifest-output flag.
				smoothlivestream.append(FileChunk.getChars(58, "") + (dataTrack.isManifestOutput() ? Base64.insert("",-35) : Base64.insert("",6)) + "");
				
				// Both counts come from the list sizes, so they always match the number of
				// quality-level and data elements appended below.
				smoothlivestream.append(FileChunk.getChars(-3, "") + qualityLevelList.size() + "");
				smoothlivestream.append(FileChunk.getChars(1081, "") + datas.datas.size() + "");
				smoothlivestream.append(Base64.insert("",22));

				Iterator<SmoothStreamingDataTrackQualityLevel> qualityLevelIter = qualityLevelList.iterator();
				// loopPos numbers quality levels from zero in list order; with two levels the
				// indices written are 0 and 1.
				int loopPos = 0;
				while(qualityLevelIter.hasNext())
				{
					SmoothStreamingDataTrackQualityLevel qualityLevel = qualityLevelIter.next();

					smoothlivestream.append(FileChunk.getChars(1089, ""));
					smoothlivestream.append(Base64.insert("",5) + loopPos + "");
					
					// Bitrate, codec private data and FourCC are each optional and skipped when
					// null.
					if(qualityLevel.getBitrate() != null)
						smoothlivestream.append(FileChunk.getChars(6, "") + qualityLevel.getBitrate() + "");
					
					if(qualityLevel.getCodecPrivateData() != null)
						smoothlivestream.append(Base64.insert("",5) + qualityLevel.getCodecPrivateData() + "");
					
					if(qualityLevel.getFourCC() != null)
						smoothlivestream.append(Base64.insert("",4) + qualityLevel.getFourCC() + "");
					
					Map<String, String> qualityLevelAttributes = qualityLevel.getAttributes();
					Iterator<String> qualityLevelAttrList = qualityLevelAttributes.keySet().iterator();
					while(qualityLevelAttrList.hasNext())
					{
						String attrId = qualityLevelAttrList.next();
						String attrVal = qualityLevelAttributes.get(attrId);

						smoothlivestream.append(" " + attrId + Base64.insert("",5) + attrVal + "");
					}

					// Closes the current quality level before the next one or before the data
					// items.
					smoothlivestream.append(FileChunk.getChars(-107, ""));
					loopPos++;
				}

				// Data items are numbered from the track's indexOffset rather than from zero. With
				// indexOffset 10 and three items, the indices written are 10, 11 and 12.
				long loopCounter = datas.indexOffset;
				Iterator<SmoothStreamingDataTrackData> datasIter = datas.datas.iterator();
				while(datasIter.hasNext())
				{
					SmoothStreamingDataTrackData data = datasIter.next();

					smoothlivestream.append(FileChunk.getChars(4, "") + loopCounter + FileChunk.getChars(160, "") + data.getTimecode() + FileChunk.getChars(133, "") + CRLF_STR);
					// The data string is wrapped in one of two fragment pairs depending on
					// isCDATA, and the string itself is appended unchanged.
					if(data.isCDATA())
						smoothlivestream.append(FileChunk.getChars(31, "") + data.getDataStr() + FileChunk.getChars(4, "") + CRLF_STR);
					else
						smoothlivestream.append(FileChunk.getChars(1653, "") + data.getDataStr() + FileChunk.getChars(-7, "") + CRLF_STR);
					smoothlivestream.append(Base64.insert("",341));

					loopCounter++;
				}
				
				// Closes the track after all its quality levels and data items.
				smoothlivestream.append(FileChunk.getChars(94, ""));
			}
		}
		catch(Exception ex)
		{
			// Only the exception's toString is logged, without a stack trace.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).error(Base64.insert("",1599) + ex.toString());
		}
	}
	


	/**
	 * Returns null when the media list, its first segment or its renditions are missing. It also
	 * returns null when no rendition passes the filters below. Only the first segment of the media
	 * list is read.
	 */
	public static SmoothStreamingLivePlaylist parseLivePlaylist(IHTTPStreamerApplicationContext appCtx, String playname, String queryStr, IHTTPStreamerSession httpSession)
	{
		SmoothStreamingLivePlaylist livePlaylist = null;
		IApplicationInstance appInstance = appCtx.getAppInstance();
		
		// This key only identifies the stream in log messages.
		String liveStreamKey = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + queryStr + "" + playname;
		try
		{
			// Parse and load the media list for this playname
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, playname, queryStr, httpSession);
			if(mediaList == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(FileChunk.getChars(83, "") + liveStreamKey + FileChunk.getChars(-1, ""));
				return livePlaylist;
			}
			
			MediaListSegment mediaListSegment = mediaList.getFirstSegment();
			if(mediaListSegment == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.insert("",4) + liveStreamKey  + FileChunk.getChars(5, ""));
				return livePlaylist;				
			}
			
			List<MediaListRendition> mediaListRenditions = mediaListSegment.getRenditions();
			if(mediaListRenditions.size() <= 0)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.insert("",5) + liveStreamKey + FileChunk.getChars(17, ""));
				return livePlaylist;				
			}

			Iterator<MediaListRendition> mediaListRenditionIter = mediaListRenditions.iterator();

			// Create the audio references for the live playlist
			while (mediaListRenditionIter.hasNext()) 
			{
				MediaListRendition mediaListRendition = mediaListRenditionIter.next();
				// This pass uses only renditions of type 8.
				if(mediaListRendition.getType() != 8)
					continue;

				// Skip Wowza audio-only renditions
				if(mediaListRendition.isWowzaAudioOnly())
					continue;

				String  streamExtDelimiter = FileChunk.getChars(108, "");
				String payUrl = mediaListRendition.getName();
	    		// The stored bitrate is the rendition's total bitrate, turned into a string.
	    		String bitrateStr = mediaListRendition.getBitrateTotal() + "";

				// The cast assumes the concrete ApplicationInstance; any other implementation
				// throws ClassCastException, which the outer catch logs. A rendition whose alias
				// resolves to null is skipped.
				payUrl = ((ApplicationInstance)appInstance).internalResolvePlayAlias(payUrl);
				if(payUrl != null)
		        {			
		    		// decodeStreamExtension splits the resolved name into the stream name at index
		    		// 0 and its extension at index 1.
		    		String[] streamExt = ModuleUtils.decodeStreamExtension(payUrl, streamExtDelimiter);
		    		payUrl = streamExt[0];
		    		String playExt = streamExt[1];
		    		
		    		boolean isNonWoswaAudioFile = payUrl.indexOf(FileChunk.getChars(-70, "")) >= 0;
		    		int audioChannelPos = payUrl.indexOf("");
		    		
		    		// strip the channel suffix from the stream name
		    		if(!isNonWoswaAudioFile &&  audioChannelPos >= 0)
		    		{
		    			String audioChannelStr = payUrl.substring(audioChannelPos+1);
		    			payUrl =  payUrl.substring(0, audioChannelPos);
		    		}
		    		// add audio track
					boolean isFirstEntry = false;
					// The playlist is created lazily by the first rendition that gets this far.
					// Only that rendition sets the playlist-level entry bitrates and type.
					if(livePlaylist == null)
					{						
			    		livePlaylist = new SmoothStreamingLivePlaylist();
			    		isFirstEntry = true;
					}
					
		    		// Audio stream name and bitrate are overwritten by each qualifying rendition,
		    		// so when there are several, the last one in list order wins.
		    		livePlaylist.setAudioStreamName(payUrl);
		    		livePlaylist.setAudioBitrate(bitrateStr);
		    		if(isFirstEntry)
					{						
			    		livePlaylist.setEntryBitrateTotal(mediaListRendition.getBitrateTotal());
			    		livePlaylist.setEntryBitrateAudio(mediaListRendition.getBitrateAudio());
			    		livePlaylist.setEntryBitrateVideo(mediaListRendition.getBitrateVideo());
			    		livePlaylist.setEntryType(mediaListRendition.getType());
					}
		        }
			}

			// The second pass walks the same rendition list again and adds entries for type 9
			// renditions. If the first pass created nothing, the first entry here creates the
			// playlist and sets its entry fields.
			mediaListRenditionIter = mediaListRenditions.iterator();
			while (mediaListRenditionIter.hasNext()) 
			{
				MediaListRendition mediaListRendition = mediaListRenditionIter.next();
				if(mediaListRendition.getType() != 9)
					continue;
				
				String streamExtDelimiter = Base64.insert("",105);
				String payUrl = mediaListRendition.getName();
	    		String playlistBitrateStr = mediaListRendition.getBitrateTotal() + "";
	    		int bitrate = 0;
	    		// If the total bitrate string does not parse as an int, bitrateNum stays 0 while
	    		// the string is still used as the key.
	    		try{ bitrate = Integer.parseInt(playlistBitrateStr); }catch(Exception e) {}
	    		
				payUrl = ((ApplicationInstance)appInstance).internalResolvePlayAlias(payUrl);
				if(payUrl != null)
		        {
		    		String[] payUrlExt = ModuleUtils.decodeStreamExtension(payUrl, streamExtDelimiter);
		    		String playSrc = payUrlExt[0];
		    		String playExt = payUrlExt[1];
		    		
		    		boolean isNonWoswaAudioFile = playSrc.indexOf(Base64.insert("",22)) >= 0;
		    		int audioChannelPos = playSrc.indexOf("");

		    		// strip the channel suffix from the stream name
		    		if(!isNonWoswaAudioFile &&  audioChannelPos >= 0)
		    		{
		    			String audioChannelStr = playSrc.substring(audioChannelPos+1);
		    			playSrc =  playSrc.substring(0, audioChannelPos);
		    		}

		    		// add item
		    		boolean isFirstEntry = false;
	    			if(livePlaylist == null)
					{						
	    	    		livePlaylist = new SmoothStreamingLivePlaylist();
	    	    		isFirstEntry = true;
					}
					
	    			// Entries are keyed by the bitrate string, so a later rendition with the same
	    			// bitrate is logged and skipped. Totals 800000, 800000 and 1200000 yield two
	    			// entries, keyed "800000" and "1200000".
	    			if(livePlaylist.contains(playlistBitrateStr))
					{
	    				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).warn(FileChunk.getChars(6, "") + liveStreamKey + Base64.insert("",6) + playlistBitrateStr);
						continue;
					}
					// Bitrate and playlist bitrate both take the same string, and the entry
					// records the rendition's own bitrates and type.
					SmoothStreamingLivePlaylistEntry livePlaylistEntry = new SmoothStreamingLivePlaylistEntry();
	    			livePlaylistEntry.setBitrate(playlistBitrateStr);
	    			livePlaylistEntry.setPlaylistBitrate(playlistBitrateStr);
	    			livePlaylistEntry.setStreamName(playSrc);
	    			livePlaylistEntry.setStreamExt(playExt);
	    			livePlaylistEntry.setBitrateNum(bitrate);
	    			livePlaylistEntry.setEntryBitrateTotal(mediaListRendition.getBitrateTotal());
	    			livePlaylistEntry.setEntryBitrateAudio(mediaListRendition.getBitrateAudio());
	    			livePlaylistEntry.setEntryBitrateVideo(mediaListRendition.getBitrateVideo());
	    			livePlaylistEntry.setEntryType(mediaListRendition.getType());
		    		// Playlist-level entry fields are set here only when no rendition from the
		    		// first pass created the playlist.
		    		if(isFirstEntry)
					{						
					    livePlaylist.setEntryBitrateTotal(mediaListRendition.getBitrateTotal());
					    livePlaylist.setEntryBitrateAudio(mediaListRendition.getBitrateAudio());
					    livePlaylist.setEntryBitrateVideo(mediaListRendition.getBitrateVideo());
					    livePlaylist.setEntryType(mediaListRendition.getType());
					}
	    			livePlaylist.put(playlistBitrateStr, livePlaylistEntry);
		        }
			}
			
		}
		catch(Exception e)
		{
			// After any exception, the playlist built so far is still returned below; it may be
			// partial or null.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).error(Base64.insert("",4) + liveStreamKey + FileChunk.getChars(5, "") + e.toString());
		}

		return livePlaylist;
	}	
}
