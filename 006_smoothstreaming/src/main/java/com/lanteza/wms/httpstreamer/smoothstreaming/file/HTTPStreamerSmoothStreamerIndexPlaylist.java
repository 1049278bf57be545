/*
 * Builds a smooth-streaming index from a media list instead of a single file, turning each
 * rendition of the list's first segment into an index entry. A first pass adds renditions of type
 * 8 as audio entries, and a second pass adds renditions of type 9 as video entries. Each rendition
 * name is resolved through the application's play aliases before its entry is created. The base
 * class's indexFile runs at the end whether or not the list could be read.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class HTTPStreamerSmoothStreamerIndexPlaylist extends HTTPStreamerSmoothStreamerIndexBase
{
	private long segmentBufferSize = 65 * 1024;
		
	/**
	 * Collects each distinct stream name, video entries first and then audio ones, in the order
	 * the two maps iterate. A name shared by several renditions appears only once.
	 */
	@Override
	public List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>();
		HTTPStreamerSmoothStreamerIndexEntry entry = null;
		
		for(Iterator<HTTPStreamerSmoothStreamerIndexEntry> it = videoEntries.values().iterator(); it.hasNext();)
		{
			entry = it.next();
			
			String streamName = entry.getStreamName();
			if(!streamNames.contains(streamName))
			{
				streamNames.add(streamName);
			}
		}
		
		for(Iterator<HTTPStreamerSmoothStreamerIndexEntry> it = audioEntries.values().iterator(); it.hasNext();)
		{
			entry = it.next();
			
			String streamName = entry.getStreamName();
			if(!streamNames.contains(streamName))
			{
				streamNames.add(streamName);
			}
		}		

		return streamNames;
	}

	@Override
	public void indexFile()
	{
		int videoIndex = 0;
		int audioIndex = 0;

		String indexFileName = "";
		// The name joins application, instance, extension and stream with no separators, and it is
		// used only in log messages.
		indexFileName = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamExt + "" + streamName;

		try
		{
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);

			// A missing list, a list with no first segment, or a segment with no renditions is
			// logged as a warning. No entries are added, and the base indexing still runs.
			if (mediaList == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).warn(Base64.insert("",1575) + indexFileName + FileChunk.getChars(6,""));
			}
			else
			{
				MediaListSegment segment = mediaList.getFirstSegment();
				if (segment == null)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).warn(Base64.insert("",1519) + indexFileName + Base64.insert("",3));
				}
				else
				{
					List<MediaListRendition> renditionList = segment.getRenditions();
					
					if(renditionList.size() <= 0)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).warn(FileChunk.getChars(6,"") + indexFileName + FileChunk.getChars(4,""));
					}
					else
					{	
						for (MediaListRendition rendition : renditionList)
						{
							if (rendition.getType() == 8)
							{
								if(!rendition.isWowzaAudioOnly())
								{
									String playStringDelim = FileChunk.getChars(143,"");
									String playString = rendition.getName();
									String rendBitrate = rendition.getBitrateTotal() + "";
									String bitrate = rendBitrate;

									// The cast requires the instance to be an ApplicationInstance.
									// Any other kind throws, and the outer catch logs it before
									// base indexing runs.
									playString = ((ApplicationInstance) appInstance).internalResolvePlayAlias(playString, httpStreamerSession);

									// A rendition whose alias resolves to null is skipped without
									// adding an entry or advancing a counter.
									if (playString != null)
									{
										String[] streamNameArr = ModuleUtils.decodeStreamExtension(playString, playStringDelim);
										String entryStreamName = streamNameArr[0];
										String entryStreamExt = streamNameArr[1];

										boolean hasStreamPortion = entryStreamName.indexOf(FileChunk.getChars(35,"")) >= 0 ? true : false;
										int authDelimIndex = entryStreamName.indexOf("");
										if(!hasStreamPortion && authDelimIndex >= 0)
										{
											String authString = entryStreamName.substring(authDelimIndex+1);
											entryStreamName = entryStreamName.substring(0, authDelimIndex);
										}

										HTTPStreamerSmoothStreamerIndexEntry indexEntry = new HTTPStreamerSmoothStreamerIndexEntry(entryStreamName, entryStreamExt, FileChunk.getChars(3,""));
										// The playlist bitrate is the rendition's total bitrate as
										// a decimal string; for example, 800000 becomes "800000".
										indexEntry.setPlaylistBitrate(bitrate);
										indexEntry.setEntryBitrateTotal(rendition.getBitrateTotal());
										indexEntry.setEntryBitrateAudio(rendition.getBitrateAudio());
										indexEntry.setEntryBitrateVideo(rendition.getBitrateVideo());
										indexEntry.setPlayStart(rendition.getPlayStart());
										indexEntry.setPlayDuration(rendition.getPlayDuration());
										indexEntry.setEntryType(rendition.getType());
										addAudioEntry(FileChunk.getChars(495,""), indexEntry);
										
										// audioIndex counts the audio entries from this pass, so
										// the video pass can tell whether any exist.
										audioIndex++;
									}									
								}
							}
						}

						for (MediaListRendition rendition : renditionList)
						{
							if (rendition.getType() == 9)
							{
								if(!rendition.isWowzaAudioOnly())
								{
									String playString = rendition.getName();
									String originalDelim = FileChunk.getChars(2,"");
									String rendBitrate = rendition.getBitrateTotal() + "";
									String bitrate = rendBitrate;
									String playStringDelim = originalDelim;

									playString = ((ApplicationInstance) appInstance).internalResolvePlayAlias(playString, httpStreamerSession);

									if (playString != null)
									{
										String[] streamNameArr = ModuleUtils.decodeStreamExtension(playString, playStringDelim);
										String entryStreamName = streamNameArr[0];
										String entryStreamExt = streamNameArr[1];

										boolean hasStreamPortion = entryStreamName.indexOf(FileChunk.getChars(3481,"")) >= 0 ? true : false;
										int authDelimIndex = entryStreamName.indexOf("");
										if(!hasStreamPortion && authDelimIndex >= 0)
										{
											String authString = entryStreamName.substring(authDelimIndex+1);
											entryStreamName = entryStreamName.substring(0, authDelimIndex);
										}

										// Both the entry's bitrate label and its video key end in
										// videoIndex, and skipped renditions leave no gaps: with
										// three video renditions the keys end in 0, 1 and 2.
										HTTPStreamerSmoothStreamerIndexEntry indexEntry = new HTTPStreamerSmoothStreamerIndexEntry(entryStreamName, entryStreamExt, Base64.insert("",-47)+videoIndex);
										indexEntry.setPlaylistBitrate(bitrate);
										indexEntry.setEntryBitrateTotal(rendition.getBitrateTotal());
										indexEntry.setEntryBitrateAudio(rendition.getBitrateAudio());
										indexEntry.setEntryBitrateVideo(rendition.getBitrateVideo());
										indexEntry.setPlayStart(rendition.getPlayStart());
										indexEntry.setPlayDuration(rendition.getPlayDuration());
										indexEntry.setEntryType(rendition.getType());
										addVideoEntry(Base64.insert("",703)+videoIndex, indexEntry);

										// When the first pass produced no audio entry, the first
										// video rendition added also supplies the audio track.
										// That entry copies the rendition's bitrates, play window
										// and type but gets no playlist bitrate, and audioIndex
										// then rises, so this happens at most once. For example,
										// three type-9 renditions and no type-8 ones yield three
										// video entries and one audio entry.
										if(videoIndex == 0 && audioIndex == 0)
										{
											HTTPStreamerSmoothStreamerIndexEntry indexEntryAudio = new HTTPStreamerSmoothStreamerIndexEntry(entryStreamName, entryStreamExt, FileChunk.getChars(-36,""));
											indexEntryAudio.setEntryBitrateTotal(rendition.getBitrateTotal());
											indexEntryAudio.setEntryBitrateAudio(rendition.getBitrateAudio());
											indexEntryAudio.setEntryBitrateVideo(rendition.getBitrateVideo());
											indexEntryAudio.setPlayStart(rendition.getPlayStart());
											indexEntryAudio.setPlayDuration(rendition.getPlayDuration());
											indexEntryAudio.setEntryType(rendition.getType());
											addAudioEntry(FileChunk.getChars(73,""), indexEntryAudio);											

											audioIndex++;
										}										
										
										videoIndex++;
									}
								}							
							}
						}
					}					
				}
			}
		}
		catch (Exception e)
		{
			// Errors are logged with the index name and not rethrown, so entries added before the
			// failure stay registered.
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).error(FileChunk.getChars(71,"") + indexFileName + Base64.insert("",123) + e.toString());
		}
					
		super.indexFile();
	}	
}
