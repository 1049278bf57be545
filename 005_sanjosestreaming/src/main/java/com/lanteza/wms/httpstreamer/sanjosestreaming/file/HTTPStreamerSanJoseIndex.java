/*
 * Builds an index of one or more renditions of a requested stream and turns it into a binary
 * bootstrap box and a playlist document for HTTP delivery. init creates a disconnected stream
 * bound to the session, then either parses a media list into one index item per qualifying
 * rendition or adds a single item for the requested name. The order list drives every loop (names,
 * bitrates, open, close, indexing, playlist), while the items map, keyed by bitrate string, is
 * read only for lookups. getABSTData and getChunk pick an item the same way: the sole item if
 * there is one, otherwise the item whose key matches. getPlaylistStr walks order, builds a
 * bootstrap buffer for each item and embeds it, sharing identical buffers by CRC32.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

public class HTTPStreamerSanJoseIndex extends HTTPStreamerSanJoseIndexBase
{
	/**
	 * Keys are the decimal string of a rendition's total bitrate; the map is filled only in
	 * playlist mode, so it stays empty for a single file. A later rendition with the same bitrate
	 * replaces the earlier one here, while both remain in order.
	 */
	protected Map<String, HTTPStreamerSanJoseIndexItem> items = new HashMap<String, HTTPStreamerSanJoseIndexItem>();
	/**
	 * Every index item in insertion order; both writes in this class happen inside
	 * synchronized(items), but the loops that read it take no lock.
	 */
	protected List<HTTPStreamerSanJoseIndexItem> order = new ArrayList<HTTPStreamerSanJoseIndexItem>();
	
	/**
	 * After base initialisation, sets up a stream object not tied to a live source, named after
	 * the request and bound to this session, then fills the index from either a parsed playlist or
	 * the single named stream.
	 */
	@Override
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String httpContext, String streamExt, String streamName,
			long playStart, long playDuration)
	{
		super.init(appContext, httpStreamerSession, httpContext, streamExt, streamName, playStart, playDuration);

		MediaStreamMap streams = appInstance.getStreams();
		stream = new MediaStreamDisconnected();
		stream.init(streams, 0, new WMSProperties());
		stream.setName(streamName, null, streamExt, null, 0, -1.0, 1);
		stream.setHTTPStreamerSession(httpStreamerSession);

    	// A content type of 2 selects playlist parsing; any other value indexes the one named
    	// stream.
    	int mrt = appInstance.getMediaReaderContentType(streamExt);
    	if (mrt == 2)
			indexPlaylist();
		else
		{
			HTTPStreamerSanJoseIndexItem indexItem = new HTTPStreamerSanJoseIndexItem(this);
			// Extension and name are joined with no separator; this item gets no bitrate and is
			// never put in items, so lookups by bitrate string cannot reach it.
			indexItem.setStreamName(streamExt+""+streamName);
			// The single item takes the request's start and duration, whereas playlist items take
			// each rendition's own values.
			indexItem.setPlayStart(this.getPlayStart());
			indexItem.setPlayDuration(this.getPlayDuration());
			synchronized(items)
			{
				order.add(indexItem);
			}
		}
	}

	/**
	 * Returns names exactly as stored, one per item, so positions line up with getBitrates.
	 */
	public List<String> getStreamNamesRaw()
	{
		List<String> streamNames = new ArrayList<String>();
		for (HTTPStreamerSanJoseIndexItem indexItem : order)
		{
			streamNames.add(indexItem.getStreamName());
		}
		return streamNames;
	}
	
	/**
	 * Names pass through adjustStreamName and nulls are dropped, so this list can be shorter than
	 * order and its positions may not match getBitrates.
	 */
	public List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>();
		for (HTTPStreamerSanJoseIndexItem indexItem : order)
		{
			String streamName = this.adjustStreamName(indexItem.getStreamName());
			if (streamName != null)
				streamNames.add(streamName);
		}
		return streamNames;
	}
		
	public List<Long> getBitrates()
	{
		List<Long> bitrates = new ArrayList<Long>();
		for (HTTPStreamerSanJoseIndexItem indexItem : order)
		{
			long bitrate = indexItem.getBitrate();
			bitrates.add(new Long(bitrate));
		}
		return bitrates;
	}

	/**
	 * Only items is searched, so in single-stream mode every key gives null; the key must equal
	 * the stored decimal string exactly, e.g. "800000".
	 */
	public String bitrateStrToStreamName(String bitrateStr)
	{
		String streamName = null;
		
		HTTPStreamerSanJoseIndexItem indexItem = items.get(bitrateStr);
		if (indexItem != null)
			streamName = adjustStreamName(indexItem.getStreamName());
		
		return streamName;
	}
	
	public void indexPlaylist()
	{
		// Used only in the log messages below.
		String uniqueStreamName = appInstance.getApplication().getName() + "" + appInstance.getName() + "" +  streamExt + "" +  streamName;

		try
		{
			// A null list, a missing first segment or an empty rendition list each logs a warning
			// and leaves the index empty.
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
			if (mediaList == null)
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(Base64.insert("", 1036 / 183)+ uniqueStreamName +  Base64.insert("", 61 * 29));
			else
			{
				MediaListSegment mediaListSegment = mediaList.getFirstSegment();
				if (mediaListSegment == null)
					WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(Base64.insert("", 259 / 47)+ uniqueStreamName +  Base64.insert("", 50 + 29));
				else
				{
					List<MediaListRendition> renditions = mediaListSegment.getRenditions();
					if (renditions.size() <= 0)
						WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(Base64.insert("", 59 - 9)+ uniqueStreamName +  FileChunk.getChars(39 * 51, ""));
					else
					{
						// Only renditions of the first segment are indexed, and only those of type
						// 9 for which the check on the next branch is false.
						for (MediaListRendition rendition : renditions)
						{
							if (rendition.getType() == 9)
							{
								if (!rendition.isWowzaAudioOnly())
								{
									String name = rendition.getName();
									long bitrate = rendition.getBitrateTotal();
									HTTPStreamerSanJoseIndexItem indexItem = new HTTPStreamerSanJoseIndexItem(this);
									indexItem.setStreamName(name);
									indexItem.setBitrate(bitrate);
									// Playlist items resolve play aliases; the single-stream item
									// built in init does not.
									indexItem.setResolvePlayAlias(true);
									indexItem.setPlayStart(rendition.getPlayStart());
									indexItem.setPlayDuration(rendition.getPlayDuration());
									synchronized(items)
									{
										items.put(bitrate + "", indexItem);
										order.add(indexItem);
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
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(FileChunk.getChars(11 * 11, "") + uniqueStreamName +  FileChunk.getChars(-3 - -17, "") + e.toString());
		}
	}

	public void indexFile(IHTTPStreamerSession httpStreamerSession)
	{
		// Each item is indexed in turn; a failure is logged and the loop continues, so some items
		// can end up indexed and others not.
		for (HTTPStreamerSanJoseIndexItem indexItem : order)
		{
			String uniqueStreamName = appInstance.getContextStr() + "" +  indexItem.getStreamName();
			try
			{
				indexItem.indexFile(httpStreamerSession);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(Base64.insert("", 49 - 4) + uniqueStreamName + Base64.insert("", -3 - -50) + e.toString());
			}
		}
	}

	/**
	 * Closes every item, logging and skipping any that throw so the rest still close.
	 */
	public void close()
	{
		for (HTTPStreamerSanJoseIndexItem indexItem : order)
		{
			String uniqueStreamName = appInstance.getContextStr() + "" + indexItem.getStreamName();
			try
			{
				indexItem.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(FileChunk.getChars(103 + 38, "") + uniqueStreamName + Base64.insert("", 47 * 39) + e.toString());
			}
		}
	}
	
	/**
	 * Opens every item, logging and skipping failures like close does.
	 */
	public void open()
	{
		for (HTTPStreamerSanJoseIndexItem indexItem : order)
		{
			String uniqueStreamName = appInstance.getContextStr() + "" + indexItem.getStreamName();
			try
			{
				indexItem.open();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(FileChunk.getChars(77 + 5, "") + uniqueStreamName + Base64.insert("", 27 * 19) + e.toString());
			}
		}
	}	

	/**
	 * With exactly one item, bitrateStr is ignored; with several, it must match an items key; an
	 * empty index, a null key or no match returns null.
	 */
	public byte[] getABSTData(String bitrateStr)
	{
		init();

		byte[] abstData = null;
		HTTPStreamerSanJoseIndexItem indexItem = null;
		
		if (order.size() == 1)
		{
			indexItem = order.get(0);
		}
		else if (bitrateStr != null && order.size() > 1)
		{
			indexItem = items.get(bitrateStr);
		}
		
		if (indexItem != null)
			abstData = getABSTData(indexItem);
		
		return abstData;
	}
	
	/**
	 * Returns null when the item is null, has no index entries, or building throws.
	 */
	public byte[] getABSTData(HTTPStreamerSanJoseIndexItem indexItem)
	{
		init();
		
		byte[] abstData = null;
		
		if (indexItem != null)
		{
			SanJoseRandomAccessBuffer abst = null;
			int abstSize = 0;

			try
			{						
				int idxCount = indexItem.getIndexCount();
				if (idxCount > 0)
				{
					// One segment run covers all fragments, and there is one fragment per index
					// entry.
					int segPointCount = 1;
					
					String bootstrapInfoId = "";
					String qualityModifier = "";
					String drmData = "";
					String metaData = "";
					String segPointsFormat = "";
					String fragPointsFormat = "";
					
					int fragPointCount = idxCount;
										
					// ABST ATOM
					abstSize += 8;	// size + type
					abstSize += 4;	// version + flags
					abstSize += 4;	// Bootstrap info version
					abstSize++;		// Profile, Live, Update, Reserved
					abstSize += 4;	// Time Scale  MSEC
					abstSize += 8;	// Current Media Time(MSEC)
					abstSize += 8;	// SmpteTimeCodeOffset 
					abstSize += SanJoseUtilities.getABSTStringLength(bootstrapInfoId);
					abstSize++;
					abstSize++;
					abstSize++;
					abstSize += SanJoseUtilities.getABSTStringLength(qualityModifier)+SanJoseUtilities.getABSTStringLength(drmData)
							+SanJoseUtilities.getABSTStringLength(metaData);
					abstSize++;		// segment table count

					// Segment table
					abstSize += 8;	// size + type
					abstSize += 4;	// version + flags
					abstSize++;		// quality count
					abstSize += SanJoseUtilities.getABSTStringLength(segPointsFormat);
					abstSize += 4;	// segpoints count
					abstSize += (8*segPointCount);
					
					abstSize++;		// fragment table count

					// Fragment table
					abstSize += 8;	// size + type
					abstSize += 4;	// version + flags
					abstSize += 4;	// time scale
					abstSize++;		// quality count
					abstSize += SanJoseUtilities.getABSTStringLength(fragPointsFormat);
					abstSize += 4;	// FragPoint Count
					
					// Adds 16 bytes per fragment entry (4 for its number, 8 for its timestamp, 4
					// for its duration); e.g. 10 entries add 160 bytes.
					abst = new SanJoseRandomAccessBuffer(abstSize + 16*fragPointCount);
					
					byte[] buffer4 = new byte[4];
					byte[] buffer8 = new byte[8];
					
					//Write Abst atom
					long fstAbstAtomStart = abst.getFilePointer();
					// Four zero bytes hold the place of the box size, which the writeAtomSize call
					// for this start offset fills once the full length is known.
					abst.write(buffer4);
					abst.write(FileChunk.getChars(-8 - 29, "").getBytes());
				
					// Version 1 in one byte, then three zero flag bytes; the same pattern recurs
					// in both inner tables.
					BufferUtils.longToByteArray(1, buffer4, 0, 1);	// Write Version
					abst.write(buffer4, 0, 1);
					BufferUtils.longToByteArray(0, buffer4, 0, 3);	// Write flags
					abst.write(buffer4, 0, 3);

					BufferUtils.intToByteArray(1, buffer4, 0, 4);	// Bootstrap info version
					abst.write(buffer4);

					// profile, live and update bits all off
					BufferUtils.intToByteArray((0 << 6) + (0 != 0 ? 32 : 0) + (0 != 0 ? 1 : 0), buffer4, 0, 1);
					abst.write(buffer4, 0, 1);
						
					// With 1000 units per second every time below is in milliseconds; only the
					// first four bytes of buffer8 are filled and written.
					BufferUtils.longToByteArray(1000, buffer8, 0, 4);	// always 1000(MSec)
					abst.write(buffer8, 0, 4);	// time scale ms

					// Current media time is the stop timecode of the last index entry, i.e. the
					// end of the covered range.
					BufferUtils.longToByteArray(indexItem.getIndexItem(idxCount-1).getStopTimecode(), buffer8, 0, 8);
					abst.write(buffer8);	//Media Time in ms 

					BufferUtils.longToByteArray(0, buffer8, 0, buffer8.length);
					abst.write(buffer8);	// smpteTimeCodeOffset - 0
						
					abst.write(bootstrapInfoId.getBytes());
					abst.write(0x00); 	// NULL
						
					// One server entry, written as an empty string (just its terminating zero).
					abst.write(1);		// server count
					abst.write(0x00); 	// empty server entry
					
					abst.write(1);		// quality count

					// Quality
					abst.write(qualityModifier.getBytes());
					abst.write(0x00); 	// NULL

					abst.write(drmData.getBytes());
					abst.write(0x00); 	// NULL

					abst.write(metaData.getBytes());
					abst.write(0x00); 	// NULL

					abst.write(1);		// segment table count
					
					// Segment Table =================================
					long segTableStart = abst.getFilePointer();
					abst.write(buffer4);
					abst.write(FileChunk.getChars(35 - 51, "").getBytes());
				
					BufferUtils.longToByteArray(1, buffer4, 0, 1);	// Write Version
					abst.write(buffer4, 0, 1);
					BufferUtils.longToByteArray(0, buffer4, 0, 3);	// Write flags
					abst.write(buffer4, 0, 3);
					
					//Write Asrt
					abst.write(1);// Write Quality
					abst.write(segPointsFormat.getBytes());
					abst.write(0x00); 	// NULL

					BufferUtils.longToByteArray(segPointCount, buffer4, 0, 4);	// Seg Points Count
					abst.write(buffer4);
					
				    // The loop runs once: its single entry states that segment 1 holds idxCount
				    // fragments; the incremented value is not used again.
				    int firstFragment = 1;
					for(int ii=0; ii<segPointCount; ii++)
					{
				    	BufferUtils.longToByteArray(firstFragment, buffer4, 0, 4);
				    	abst.write(buffer4);
						
				    	BufferUtils.longToByteArray(idxCount, buffer4, 0, 4);
				    	abst.write(buffer4);
				    	
				    	firstFragment++;
					}

					// need to write the SegPoint structure size
					abst.writeAtomSize(segTableStart);

					abst.write(1);		// fragment table count
					
					// Fragment Table ========================================
					long fragTableStart = abst.getFilePointer();
					abst.write(buffer4);
					
					abst.write(FileChunk.getChars(22 - 5, "").getBytes());
					
					BufferUtils.longToByteArray(1, buffer4, 0, 1);	// Write Version
					abst.write(buffer4, 0, 1);
					BufferUtils.longToByteArray(0, buffer4, 0, 3);	// Write flags
					abst.write(buffer4, 0, 3);
					
					BufferUtils.longToByteArray(1000, buffer4, 0, 4);	// time scale
					abst.write(buffer4);
					
					abst.write(1);// Write Quality
					abst.write(fragPointsFormat.getBytes());
					abst.write(0x00); 	// NULL
						
					BufferUtils.longToByteArray(fragPointCount, buffer4, 0, 4);	// frag points count
					abst.write(buffer4);
					
					// Fragments are numbered from 1 with an 8-byte start and a 4-byte duration of
					// stop minus start; e.g. entry ii=2 spanning 4000 to 6000 is written as
					// fragment 3, time 4000, duration 2000.
					for (int ii = 0; ii < idxCount; ii++)
					{						
						int firstFrag = ii+1;
						IHTTPStreamerSanJoseIndexItem idxItem1= indexItem.getIndexItem(ii);
					    long startTime = idxItem1.getStartTimecode();
						long duration = idxItem1.getStopTimecode() - idxItem1.getStartTimecode();
						
						BufferUtils.longToByteArray(firstFrag, buffer4, 0, 4);
						abst.write(buffer4);
						
						BufferUtils.longToByteArray(startTime, buffer8, 0, buffer8.length); // frag timestamp
						abst.write(buffer8);

						BufferUtils.longToByteArray(duration, buffer4, 0, buffer4.length); // frag duration
						abst.write(buffer4);
					}

					//Write Fragtag size
					abst.writeAtomSize(fragTableStart);
					
					//Write Abst size
					abst.writeAtomSize(fstAbstAtomStart);
					
					abst.close();
					abstData = abst.toArray();
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.insert("", 31 - 16) + e.toString());
				e.printStackTrace();
			}
		}
		
		return abstData;
		
	}
	
	/**
	 * Returns the document built so far even if an exception cuts it short; the exception is only
	 * logged.
	 */
	public String getPlaylistStr()
	{
		init();

		StringBuffer outputBuffer = new StringBuffer();
		
		int maxW = -1;
		int maxH = -1;
		long maxDuration = -1;
		String type = null;
		// The header size comes from the first item whose width and height both exceed the current
		// maximum, so 1280x720 followed by 1920x700 keeps 1280x720. Duration comes from the first
		// item whose trimmed duration is not negative, and the type from the first non-null mime
		// type.
		for (HTTPStreamerSanJoseIndexItem indexItem : order)	
		{
			int w = indexItem.getWidth();
			int h = indexItem.getHeight();
			if (h > 0 && w > 0)
			{
				if (w > maxW && h > maxH)
				{
					maxW = w;
					maxH = h;
				}
			}
			if (maxDuration < 0)
				maxDuration = indexItem.getTrimmedDuration();
			if (type == null)
				type = indexItem.getMimeType();   
		}
				
		try
		{
			outputBuffer.append(FileChunk.getChars(5 * 63, ""));
			outputBuffer.append(FileChunk.getChars(539 / 131, ""));
			if(this.streamName != null)
				outputBuffer.append(Base64.insert("", 768 / 241)+xmlCleanStr(streamName)+Base64.insert("", 51 * 27)+"\n");
			if (maxW > 0 && maxH > 0)
			{
				outputBuffer.append(Base64.insert("", 5 * 47)+maxW+FileChunk.getChars(29 + 29, "")+"\n");
				outputBuffer.append(FileChunk.getChars(16 + 125, "")+maxH+Base64.insert("", 317 / 88)+"\n");
			}
			if (maxDuration > 0)
			{
				// Milliseconds become seconds, e.g. 90500 gives 90.5; a duration of zero is left
				// out.
				outputBuffer.append(FileChunk.getChars(974 / 177, "")+(((double)maxDuration)/1000.0)+FileChunk.getChars(8 + 44, "")+"\n");
			}
			if (type != null)
				outputBuffer.append(FileChunk.getChars(61 * 13, "")+type+Base64.insert("", 3 - 7)+"\n");
			outputBuffer.append(Base64.insert("", 1164 / 179));

			outputBuffer.append(Base64.insert("", 90 + 4));
		
			// This local iterator shadows the items field for the rest of the block.
			Iterator<HTTPStreamerSanJoseIndexItem> items = order.iterator();
			int x = 1;
			Map<String, HTTPStreamerSanJoseIndexBase.ABSTCacheItem> abstCache = new HashMap<String, HTTPStreamerSanJoseIndexBase.ABSTCacheItem>();
			int abstId = 1;
			while(items.hasNext())
			{
				HTTPStreamerSanJoseIndexItem indexItem = items.next();
				// Bitrate falls back from the stored value to the calculated one, then to 125000.
				// The shift by 10 divides by 1024, so 800000 gives 781 and 125000 gives 122;
				// anything under 1024 gives 0 and is clamped to 1.
				long bitrateTS = indexItem.getBitrate();
				if (bitrateTS <= 0)
				{
					long calcBitrate = indexItem.getCalculatedBitrate();
					if (calcBitrate > 0)
						bitrateTS = calcBitrate;
					else
						bitrateTS = 1000*125;
				}
				long bitrateKbps = bitrateTS>>10;
				if (bitrateKbps <= 0)
					bitrateKbps = 1;
		
				String bitratePS = bitrateTS+"";
				String bitrateKbpsPS = bitrateKbps+"";
				// Each item's bootstrap is rebuilt here on every playlist request.
				byte[] abstByteArray = getABSTData(indexItem);
				
				String bootstrapInfoIdType = Base64.insert("", 522 / 161);
		
				int bootstrapInfoIdValue = 0;
				if (abstByteArray != null)
				{
					// With several items, the CRC32 of the bootstrap bytes (prefixed by the type
					// string) keys a per-call cache. Each new checksum is written once with the
					// next id from 1, and items whose bytes match reuse that id instead of writing
					// the data again.
					if (order.size() > 1)
					{
						Checksum checksum = null;
						checksum = new CRC32();
						checksum.update(abstByteArray, 0, abstByteArray.length);
						long checkSumValue = checksum.getValue();
		
						// identical bootstrap data is written once and shared by id
						HTTPStreamerSanJoseIndexBase.ABSTCacheItem abstCacheItem = abstCache.get(bootstrapInfoIdType + "" + checkSumValue);
						if (abstCacheItem == null)
						{
							abstCacheItem = new HTTPStreamerSanJoseIndexBase.ABSTCacheItem(abstId++, Base64.encodeBytes(abstByteArray, 8));
							abstCache.put(bootstrapInfoIdType + "" + checkSumValue, abstCacheItem);
		
							outputBuffer.append(Base64.insert("", 29 * 11)+bootstrapInfoIdType+FileChunk.getChars(49 * 41, "")+abstCacheItem.sequence+FileChunk.getChars(6 + 119, "")+abstCacheItem.payload+FileChunk.getChars(60 + 114, "")+"\n");
						}
						bootstrapInfoIdValue = abstCacheItem.sequence;
					}
					else
					{
						// With a single item, id 1 is used and the bootstrap is always written
						// inline.
						bootstrapInfoIdValue = 1;
						outputBuffer.append(FileChunk.getChars(-29 - 41, "")+bootstrapInfoIdType+Base64.insert("", 29 * 23)+bootstrapInfoIdValue+FileChunk.getChars(369 / 95, "")+Base64.encodeBytes(abstByteArray, 8)+FileChunk.getChars(98 - 28, "")+"\n");
					}
				}
				else
				{
					// With no bootstrap data, id 0 is used and no bootstrap entry is written.
					bootstrapInfoIdValue = 0;
				}
			
				String resolutionStr = "";
				int w = indexItem.getWidth();
				int h = indexItem.getHeight();
				// The resolution attribute appears only when both width and height are positive.
				if (w > 0 && h > 0)
				{
					resolutionStr = FileChunk.getChars(176 / 51, "")+w+FileChunk.getChars(59 - 54, "")+h+Base64.insert("", -28 - -50);
				}

				// Placeholders in the URL template are substituted in turn: play start and play
				// duration are filled in when positive and removed otherwise, then the bitrate in
				// bits per second (not the kbps value) is inserted.
				String templateStart = FileChunk.getChars(-26 - -54, "");
			
				String templateMid1 = "";
				if (playStart > 0)
					templateMid1 = templateStart.replace(FileChunk.getChars(43 * 27, ""), Base64.insert("", 63 - 10)+playStart);
				else
					templateMid1 = templateStart.replace(FileChunk.getChars(99 - 38, ""), "");
									
				String templateMid2 = "";
				if (playDuration > 0)
					templateMid2 = templateMid1.replace(FileChunk.getChars(31 * 29, ""), Base64.insert("", 21 * 17)+playDuration);
				else
					templateMid2 = templateMid1.replace(Base64.insert("", 19 * 37), "");
									
				String templateEnd = templateMid2.replace(FileChunk.getChars(710 / 116, ""), bitratePS);
									
				// One entry per item, numbered from 1, carrying the bootstrap id, the optional
				// resolution, the kbps value and the finished template.
				outputBuffer.append(FileChunk.getChars(17 + 29, "")+x+FileChunk.getChars(35 * 63, "")+bootstrapInfoIdValue+Base64.insert("", -14 - 27)+resolutionStr+Base64.insert("", 249 / 70)+bitrateKbpsPS+FileChunk.getChars(761 / 246, "")+templateEnd+FileChunk.getChars(62 + 62, "")+"\n");
				
				// The item's metadata is added only when it is non-null.
				String metadata = indexItem.getMetaData();
				if (metadata != null)
				{
					outputBuffer.append(FileChunk.getChars(-29 - -41, "") + metadata + FileChunk.getChars(9 - -26, "") + "\n");
				}
				
				outputBuffer.append(FileChunk.getChars(101 - 26, ""));
				x++;
			}
			outputBuffer.append(Base64.insert("", 275 / 85));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(Base64.insert("", 72 + 87)+ e.toString());
		}
		
		return outputBuffer.toString();
	}
	
	/**
	 * A bitrate of zero or below leaves the key null, so only a single-item index can answer.
	 * Otherwise the key is the plain decimal of bitrate and must equal the total bitrate string
	 * stored in items; a missing item yields null.
	 */
	public LiveStreamPacketizerSanJoseChunk getChunk(int bitrate, long chunkPosition)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;
		String bitrateKbps = null;
		if(bitrate>0)
			bitrateKbps=bitrate+"";
		
		HTTPStreamerSanJoseIndexItem indexItem = null;
		
		if (order.size() == 1)
		{
			indexItem = order.get(0);
		}
		else if (bitrateKbps != null && order.size() > 1)
		{
			indexItem = items.get(bitrateKbps);
		}

		if (indexItem != null)
			chunk = indexItem.getChunk(chunkPosition);

		return chunk;
	}
}
